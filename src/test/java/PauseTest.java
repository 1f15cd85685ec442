import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Test;

public class PauseTest {
   private static Object field(Object owner, String name) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   private static void setField(Object owner, String name, Object value) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      field.set(owner, value);
   }

   /** Kind and turn of every cell. */
   private static String board() throws Exception {
      StringBuilder text = new StringBuilder();
      for (Object tile : (Object[]) Phone.get("tiles")) {
         text.append(field(tile, "thirdByteValue")).append('/').append(field(tile, "firstCount")).append(' ');
      }
      return text.toString();
   }

   /** Score, drops left and the sources' reload timers. */
   private static String clock() {
      try {
         StringBuilder text = new StringBuilder(field(Phone.get("gameState"), "secondCount") + " " + field(Phone.get("gameState"), "firstShortValue"));
         for (Object tile : (Object[]) Phone.get("tiles")) {
            text.append(' ').append(field(tile, "fourthCount"));
         }
         return text.toString();
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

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
      Phone.waitFor(() -> Phone.is("inGame") && Phone.i("playState") == 7, 10000);
      Object state = Phone.get("gameState");
      // Stands for points that lighting a path scores (a long wait otherwise); nothing reads it in Relaxed.
      setField(state, "secondCount", 407);

      Phone.key(Phone.RIGHT_SOFT);
      assertFalse(Phone.is("inGame"));
      assertEquals(2, Phone.menu());
      assertEquals("[8, 15, 2, 9]", Arrays.toString(Arrays.copyOf((int[]) Phone.get("visibleItems"), Phone.i("menuItemCount"))));
      String board = board();
      String paused = clock();
      waitFrames(30);
      assertEquals(paused, clock());

      Phone.choose(8);
      Phone.waitFor(() -> Phone.is("inGame"), 3000);
      assertSame(state, Phone.get("gameState"));
      assertEquals(7, Phone.i("playState"));
      assertEquals(407, field(state, "secondCount"));
      assertEquals(board, board());
      Phone.waitFor(() -> !clock().equals(paused), 3000);

      Phone.call("hideNotify");
      assertTrue(Phone.is("suspended"));
      assertFalse(Phone.is("inGame"));
      assertEquals(2, Phone.menu());
      Phone.call("showNotify");
      assertFalse(Phone.is("suspended"));
      Phone.choose(8);
      Phone.waitFor(() -> Phone.is("inGame"), 3000);
      assertSame(state, Phone.get("gameState"));
      assertEquals(407, field(state, "secondCount"));
   }
}
