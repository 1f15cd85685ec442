import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
   @Test
   public void exitDestroysTheMidletAndSavesTheOptions() throws Exception {
      Phone.toMainMenu();
      assertNull(Phone.record("ropt"));
      Phone.choose(4);
      Phone.key(Phone.FIRE);
      Phone.waitFor(() -> Phone.get("gameThread") == null, 3000);
      Phone.waitFor(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"), 3000);
      byte[] options = Phone.record("ropt");
      assertEquals(1, options[0]);
      assertEquals(48, options[2]);
   }
}
