/*
 * Checks that Exit on the main menu, answered Yes with Fire, ends the game thread and MIDlet, and
 * that leaving writes the options record ropt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
   @Test
   public void exitDestroysTheMidletAndSavesTheOptions() throws Exception {
      Phone.toMainMenu();
      // A fresh phone has no ropt record, so the record read below can only have been written on
      // the way out.
      assertNull(Phone.record("ropt"));
      Phone.choose(4);
      Phone.key(Phone.FIRE);
      Phone.waitForExit();
      byte[] options = Phone.record("ropt");
      assertEquals(1, options[0]);
      assertEquals(48, options[2]);
   }
}
