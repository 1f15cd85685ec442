/*
 * Changes sound, vibration and volume in the options menu and checks the ropt record and the
 * settings after a restart in the same host. It also checks that the volume slider stops at 64.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
   @Test
   public void soundVolumeAndVibrationChangeAndAreKeptInRoptAcrossARestart() throws Exception {
      Phone.toMainMenu();
      Phone.choose(2);
      assertEquals(1, Phone.menu());
      Phone.key(Phone.DOWN);
      Phone.key(Phone.LEFT);
      Phone.key(Phone.LEFT);
      Phone.key(Phone.RIGHT);
      // Starting from the 48 that ExitTest finds saved untouched, two Lefts and one Right ending
      // on 40 means a step of 8.
      assertEquals(40, Phone.setting(2));
      Phone.key(Phone.UP);
      // Items 5 and 7 switch sound (setting 0) and vibration (setting 1) off.
      Phone.choose(5);
      assertEquals(0, Phone.setting(0));
      Phone.choose(7);
      assertEquals(0, Phone.setting(1));
      Phone.key(Phone.RIGHT_SOFT);
      assertEquals(0, Phone.menu());
      byte[] options = Phone.record("ropt");
      assertEquals(0, options[0]);
      assertEquals(0, options[1]);
      assertEquals(40, options[2]);
      // launch keeps the record stores, so the options set above are read back from ropt.
      Phone.launch();
      // The sound prompt asks again at each start; its Yes turns sound on at the kept volume.
      Phone.key(Phone.FIRE);
      Phone.waitFor(() -> !Phone.is("soundPromptActive") && Phone.menu() == 0, 3000);
      assertEquals(1, Phone.setting(0));
      assertEquals(0, Phone.setting(1));
      assertEquals(40, Phone.setting(2));
   }

   @Test
   public void volumeSliderRightEndIs64() throws Exception {
      Phone.toMainMenu();
      Phone.choose(2);
      Phone.key(Phone.DOWN);
      for (int n = 0; n < 3; n++) {
         Phone.key(Phone.RIGHT);
      }
      // Three steps of 8 from 48 would pass 64, so the slider stops there.
      assertEquals(64, Phone.setting(2));
   }
}
