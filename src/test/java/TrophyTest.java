import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrophyTest {
   private static final int LOCKED = 0x424142, TIER_2 = 0xc6c3c6, TIER_3 = 0x844100;

   /** Waits for the trophy icon on the page in view to show in the colour. */
   private static void icon(int colour) throws Exception {
      // This reads one pixel of the icon; the mask drops alpha so the colour compares as 0xRRGGBB.
      Phone.waitFor(() -> (Phone.screen().getRGB(120, 58) & 0xffffff) == colour, 3000);
   }

   /** Holds a member of gameState at the value until the settings bit of a trophy is set. */
   private static void hold(String member, Object value, int setting, int bit) throws Exception {
      // The value is rewritten each pass so it is still there when the game checks it; after about
      // 3 s (300 × 10 ms) the loop gives up and the assertion fails.
      for (int n = 0; n < 300 && (Phone.setting(setting) & bit) == 0; n++) {
         Phone.setMember(Phone.get("gameState"), member, value);
         Thread.sleep(10);
      }
      assertEquals(bit, Phone.setting(setting) & bit);
   }

   private static void turnTo(int target) throws Exception {
      // This only pages right; a target at or below the current page skips the loop.
      while (Phone.page() < target) {
         int from = Phone.page();
         Phone.key(Phone.RIGHT);
         Phone.waitFor(() -> Phone.page() == from + 1, 3000);
      }
      // Pages are 240 pixels apart, so page 20 settles at x = -4800; the icon is read only after
      // the slide ends.
      Phone.waitFor(() -> (Integer) Phone.call("interpolatedX", Phone.i("sliderNode")) == -240 * target, 3000);
   }

   @Test
   public void trophyReachedInPlayShowsItsDialogAndTheListShowsItUnlocked() throws Exception {
      Phone.toMainMenu();
      Phone.choose(1);
      Phone.choose(32);
      Phone.choose(34);
      Phone.waitFor(() -> Phone.i("playState") == 7, 10000);
      // Five chain reactions in a row, then multiplier 25, held as a long flow holds them.
      hold("chainStreak", (byte) 5, 10, 128);
      assertTrue(Phone.is("dialogVisible"));
      assertTrue(((String) Phone.get("dialogMessage")).contains("5 chains"));
      Phone.waitFor(() -> Phone.i("closeDelay") <= 0, 3000);
      Phone.key(Phone.FIRE);
      Phone.waitFor(() -> !Phone.is("dialogVisible"), 3000);
      // The board does not rest, so the multiplier is not banked and cleared, while a path is lit.
      Phone.setMember(Phone.get("gameState"), "pathLit", true);
      hold("multiplier", (short) 25, 11, 1);
      assertEquals(128, Phone.setting(9) & 128);
      Phone.waitFor(() -> Phone.i("closeDelay") <= 0, 3000);
      Phone.key(Phone.FIRE);
      Phone.quitGame();
      Phone.choose(26);
      turnTo(20);
      icon(TIER_3);
      turnTo(22);
      icon(TIER_2);
      turnTo(23);
      icon(TIER_3);
      turnTo(24);
      icon(LOCKED);
   }

   @Test
   public void theTrophyListPagesThroughEveryTrophy() throws Exception {
      Phone.toMainMenu();
      Phone.choose(26);
      assertEquals(16, Phone.menu());
      turnTo(31);
      icon(LOCKED);
      Phone.key(Phone.RIGHT);
      // Pressing Right on the last page, 31, must leave it there.
      Thread.sleep(300);
      assertEquals(31, Phone.page());
      // The game thread still runs after paging past the end.
      assertNotEquals(null, Phone.get("gameThread"));
      Phone.key(Phone.RIGHT_SOFT);
      assertEquals(0, Phone.menu());
   }
}
