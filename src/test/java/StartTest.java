/*
 * Boots the game and answers its start prompt: Fire leaves setting 0 at 1 and setting 2 at 48,
 * with menu 0 holding six items, while the right soft key leaves setting 0 at 0 and menu 0 in
 * view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void soundPromptYesTurnsSoundOnThenTheMainMenuIsBuilt() throws Exception {
      Phone.boot();
      assertTrue(Phone.is("soundPromptActive"));
      Phone.key(Phone.FIRE);
      Phone.waitFor(() -> !Phone.is("soundPromptActive"), 3000);
      assertEquals(1, Phone.setting(0));
      assertEquals(48, Phone.setting(2));
      assertEquals(0, Phone.menu());
      assertEquals("[1, 2, 3, 26, 16, 4]", Phone.items());
   }

   @Test
   public void soundPromptNoLeavesSoundOff() throws Exception {
      Phone.boot();
      Phone.key(Phone.RIGHT_SOFT);
      Phone.waitFor(() -> !Phone.is("soundPromptActive"), 3000);
      assertEquals(0, Phone.setting(0));
      assertEquals(0, Phone.menu());
   }
}
