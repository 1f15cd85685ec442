/*
 * Starts games from the Play menu and checks what each mode sets up: the mode number, board size,
 * theme, the loaded sheet, release interval, level and score. It then follows playState through
 * the countdown into play. start drives the menus and closes any dialogs until the countdown
 * begins, and quitGame returns to the main menu between modes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class NewGameTest {
   @Test
   public void levelsStartsTheSmallBoardAndCountsDownThreeTwoOneToPlay() throws Exception {
      Phone.toMainMenu();
      Phone.choose(1);
      // Play opens menu 17; on a fresh phone, item 28 starts the levels game.
      assertEquals(17, Phone.menu());
      Phone.choose(28);
      Phone.waitFor(() -> Phone.is("inGame") && Phone.get("gameState") != null, 5000);
      assertBoard(183, true, 0, 10000);
      assertEquals(1, level());
      List<Integer> states = new ArrayList<>();
      long end = System.currentTimeMillis() + 15000;
      // Collects each new playState from 3 upward as it changes, sampling every 10 ms, and stops
      // at 7 or after 15 s. The state it ended on is appended, so a timeout shows where the
      // countdown stopped.
      while (Phone.i("playState") != 7 && System.currentTimeMillis() < end) {
         int state = Phone.i("playState");
         if (state >= 3 && (states.isEmpty() || states.get(states.size() - 1) != state)) {
            states.add(state);
         }
         Thread.sleep(10);
      }
      // 3, 4, 5, 6 and then 7 must appear in that order with no step missed.
      states.add(Phone.i("playState"));
      assertEquals("[3, 4, 5, 6, 7]", states.toString());
      assertTrue(Phone.is("inGame"));
   }

   @Test
   public void everyModeOfThePlayMenuStartsItsBoardAndTheCountdown() throws Exception {
      // As if level 2 was passed in an earlier game (reaching it by play takes minutes), so the
      // Play menu offers Continue and Restart levels.
      Phone.toMainMenuAtLevel(3);

      assertEquals("Starting at level 3.", start(29));
      assertBoard(183, true, 0, 10000);
      assertEquals(3, level());
      // Level 3 starts from the score that completes level 2 (levelScores[1]).
      assertEquals(((int[]) Phone.get("levelScores"))[1], score());
      Phone.quitGame();

      // Item 30 restarts the levels from level 1 and sets the stored level progress, setting 4,
      // back to 0.
      start(30);
      assertBoard(183, true, 0, 10000);
      assertEquals(1, level());
      assertEquals(0, Phone.setting(4));
      Phone.quitGame();

      // Items 34 to 37 of the submenu under item 32, and item 38, each start their own mode. The
      // board, theme and release interval differ by mode, with the interval running from 10000
      // down to 6000.
      start(32, 34);
      assertBoard(189, false, 0, 10000);
      Phone.quitGame();
      start(32, 35);
      assertBoard(190, false, 2, 8000);
      Phone.quitGame();
      start(32, 36);
      assertBoard(191, false, 4, 6000);
      Phone.quitGame();
      start(32, 37);
      assertBoard(188, true, 0, 10000);
      Phone.quitGame();
      start(38);
      assertBoard(192, false, 1, 6000);
   }

   /**
    * Play, then the items, Yes at a confirmation; closes a dialog (the first one is returned) and
    * waits for the countdown.
    */
   private static String start(int... items) throws Exception {
      Phone.choose(1);
      for (int item : items) {
         Phone.choose(item);
      }
      // A confirmation is answered Yes with Fire.
      if (Phone.is("confirmActive")) {
         Phone.key(Phone.FIRE);
      }
      Phone.waitFor(() -> Phone.is("inGame") && Phone.get("gameState") != null, 5000);
      String dialog = null;
      long end = System.currentTimeMillis() + 10000;
      while (Phone.i("playState") < 3) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("no countdown");
         }
         // Fire is pressed only once closeDelay has run out. Only the first message is kept,
         // because later dialogs may follow it before playState reaches 3.
         if (Phone.is("dialogVisible") && Phone.i("closeDelay") <= 0) {
            dialog = dialog == null ? (String) Phone.get("dialogMessage") : dialog;
            Phone.key(Phone.FIRE);
         }
         Thread.sleep(20);
      }
      return dialog;
   }

   private static void assertBoard(int mode, boolean small, int theme, int dropInterval) throws Exception {
      assertEquals(mode, Phone.i("gameMode"));
      assertEquals(small, Phone.is("limitedBoard"));
      assertEquals(theme, Phone.i("currentTheme"));
      // The theme's sprite sheet (3..8) is loaded: its first slot holds a frame.
      int sheet = new int[] {3, 5, 8, 4, 7, 6}[theme];
      // Entry 1354 plus the sheet number of gameTable gives the slot of the sheet's first frame;
      // for theme 2, for example, that is sheet 8 and entry 1362.
      assertNotNull(((Object[]) Phone.get("frames"))[((short[]) Phone.get("gameTable"))[1354 + sheet]]);
      assertEquals(dropInterval, stateInt("releaseInterval"));
   }

   private static int level() throws Exception {
      return stateInt("level");
   }

   private static int score() throws Exception {
      return stateInt("score");
   }

   /**
    * Fields of the running game are read from the gameState object, not from statics.
    */
   private static int stateInt(String name) {
      return Phone.n(Phone.get("gameState"), name);
   }
}
