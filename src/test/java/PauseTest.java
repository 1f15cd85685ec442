/*
 * Pauses a running Relaxed game with the right soft key and checks that the pause menu shows.
 * Score, drops left and the reload timers must stay still over 30 frames. Resume must carry on the
 * same gameState object with the same board and score. Hiding the canvas pauses as well, and
 * showing it again keeps the pause menu until Resume is chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
   /** Kind and turn of every cell. */
   private static String board() {
      StringBuilder text = new StringBuilder();
      for (Object tile : (Object[]) Phone.get("tiles")) {
         text.append(Phone.member(tile, "type")).append('/').append(Phone.member(tile, "rotation")).append(' ');
      }
      return text.toString();
   }

   /** Score, drops left and the sources' reload timers. */
   private static String clock() {
      // Joins score, dropsLeft and every tile's releaseTimer into one string, so a single
      // comparison shows whether any of them moved.
      StringBuilder text = new StringBuilder(Phone.member(Phone.get("gameState"), "score") + " " + Phone.member(Phone.get("gameState"), "dropsLeft"));
      for (Object tile : (Object[]) Phone.get("tiles")) {
         text.append(' ').append(Phone.member(tile, "releaseTimer"));
      }
      return text.toString();
   }

   /**
    * Waits by frames drawn, not by time, so 30 frames pass even on a slow host.
    */
   private static void waitFrames(int frames) throws InterruptedException {
      int end = Phone.i("frameCount") + frames;
      Phone.waitFor(() -> Phone.i("frameCount") >= end, 5000);
   }

   @Test
   public void rightSoftKeyPausesResumeContinuesTheSameGameAndHidingTheCanvasPauses() throws Exception {
      Phone.toMainMenu();
      Phone.choose(1);
      Phone.choose(32);
      Phone.choose(34);
      // Waiting for playState 7 puts the test past the countdown, into play.
      Phone.waitFor(() -> Phone.is("inGame") && Phone.i("playState") == 7, 10000);
      Object state = Phone.get("gameState");
      // Stands for points that lighting a path scores (a long wait otherwise); nothing reads it in Relaxed.
      Phone.setMember(state, "score", 407);

      Phone.key(Phone.RIGHT_SOFT);
      assertFalse(Phone.is("inGame"));
      assertEquals(2, Phone.menu());
      assertEquals("[8, 15, 2, 9]", Phone.items());
      String board = board();
      String paused = clock();
      // Thirty frames pass while paused, and the clock string must not change.
      waitFrames(30);
      assertEquals(paused, clock());

      Phone.choose(8);
      Phone.waitFor(() -> Phone.is("inGame"), 3000);
      // The same object, not a new game, is resumed.
      assertSame(state, Phone.get("gameState"));
      assertEquals(7, Phone.i("playState"));
      assertEquals(407, Phone.member(state, "score"));
      assertEquals(board, board());
      // The clock moving again shows that play went on after Resume.
      Phone.waitFor(() -> !clock().equals(paused), 3000);

      // hideNotify alone sets suspended, leaves the game and opens the pause menu 2.
      Phone.call("hideNotify");
      assertTrue(Phone.is("suspended"));
      assertFalse(Phone.is("inGame"));
      assertEquals(2, Phone.menu());
      // showNotify clears suspended but stays in the pause menu; play resumes only through item 8.
      Phone.call("showNotify");
      assertFalse(Phone.is("suspended"));
      Phone.choose(8);
      Phone.waitFor(() -> Phone.is("inGame"), 3000);
      assertSame(state, Phone.get("gameState"));
      assertEquals(407, Phone.member(state, "score"));
   }
}
