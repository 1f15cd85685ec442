/*
 * Drives the main menu with keys: Up and Down move the focus between items, Fire opens item 2's
 * menu and the right soft key goes back. It checks that Exit only asks "Exit?" first, and that
 * declining leaves the game running on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
   @Test
   public void upDownMoveFireOpensBackReturnsAndExitAsksFirst() throws Exception {
      Phone.toMainMenu();
      assertEquals(1, Phone.focusedItem());
      Phone.key(Phone.DOWN);
      assertEquals(2, Phone.focusedItem());
      Phone.key(Phone.UP);
      assertEquals(1, Phone.focusedItem());
      Phone.choose(2);
      assertEquals(1, Phone.menu());
      Phone.key(Phone.RIGHT_SOFT);
      assertEquals(0, Phone.menu());
      Phone.choose(4);
      assertTrue(Phone.is("confirmActive"));
      assertEquals("Exit?", Phone.get("dialogText"));
      Phone.key(Phone.RIGHT_SOFT);
      assertFalse(Phone.is("confirmActive"));
      // The game thread is still set, so answering No did not shut the game down.
      assertNotNull(Phone.get("gameThread"));
      assertEquals(0, Phone.menu());
   }
}
