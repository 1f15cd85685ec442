/*
 * Walks the help pages and the About text through the real key handlers. It checks which string
 * each page shows, how paging stops at the last page, where the back key returns focus, and how
 * text is scrolled and laid out. Two tests overwrite entry 50 of the game's shared strings table
 * before opening About, so the text to lay out is known.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
   private static String text(int index) {
      // Reads the game's strings table itself, so expected texts follow whatever the game loaded
      // rather than copies kept in the test.
      return ((String[]) Phone.get("strings"))[index];
   }

   @Test
   public void everyHelpPageOpensAndPagesTurnWithLeftAndRight() throws Exception {
      Phone.toMainMenu();
      Phone.choose(3);
      assertEquals(3, Phone.menu());
      Phone.choose(17);
      assertEquals(7, Phone.menu());
      assertEquals(0, Phone.page());
      // Page n shows string 42 + n, so the six pages run from string 42 to 47.
      assertEquals(text(42), Phone.get("textContent"));
      for (int next = 1; next < 6; next++) {
         Phone.key(Phone.RIGHT);
         final int expected = next;
         Phone.waitFor(() -> Phone.page() == expected, 3000);
         assertEquals(text(42 + next), Phone.get("textContent"));
      }
      // A Right on page 5 gives no page change to wait for, so a short sleep stands in before
      // checking that the page stayed at 5.
      Phone.key(Phone.RIGHT);
      Thread.sleep(300);
      assertEquals(5, Phone.page());
      Phone.key(Phone.LEFT);
      Phone.waitFor(() -> Phone.page() == 4, 3000);
      // The right soft key leaves the pages and puts the focus back on item 21, the row that was
      // used to get there.
      Phone.key(Phone.RIGHT_SOFT);
      assertEquals(3, Phone.menu());
      assertEquals(21, Phone.focusedItem());
      // Item 22 opens menu 12 directly at page 5.
      Phone.choose(22);
      assertEquals(12, Phone.menu());
      assertEquals(5, Phone.page());
   }

   @Test
   public void aboutShowsItsTextAndLongTextScrollsWithUpAndDown() throws Exception {
      Phone.toMainMenu();
      // A text longer than the screen, as a longer About text would be.
      ((String[]) Phone.get("strings"))[50] = new String(new char[40]).replace("\0", "A line of the about text. ");
      Phone.choose(16);
      assertEquals(6, Phone.menu());
      assertTrue(((String) Phone.get("textContent")).endsWith(text(51)));
      // Down is pressed and released by hand instead of through Phone.key, so the key stays held
      // while textScroll moves.
      Phone.call("keyPressed", Phone.DOWN);
      Phone.waitFor(() -> Phone.i("textScroll") > 0, 3000);
      Phone.call("keyReleased", Phone.DOWN);
      int scrolled = Phone.i("textScroll");
      Phone.call("keyPressed", Phone.UP);
      Phone.waitFor(() -> Phone.i("textScroll") < scrolled, 3000);
      Phone.call("keyReleased", Phone.UP);
   }

   @Test
   public void aTabAndUnusedControlCodesInATextAreLaidOut() throws Exception {
      Phone.toMainMenu();
      ((String[]) Phone.get("strings"))[50] = "Turn\tthe\u0017\u0018\u001a tiles.";
      Phone.choose(16);
      assertEquals(6, Phone.menu());
      int at = ((String) Phone.get("textContent")).indexOf("Turn\t");
      short[] runs = (short[]) Phone.get("glyphRuns");
      int turn = 0;
      // glyphRuns holds six-entry run records, each starting with the text index of its first
      // character; a negative entry takes one slot and is stepped over, so the walk stops on the
      // run that starts at "Turn".
      while (runs[turn] != at) {
         turn += runs[turn] < 0 ? 1 : 6;
      }
      // The tab is a gap between the words on one line; the three codes are dropped.
      assertEquals(at + 5, runs[turn + 6]);
      // Entry 3 is the same in both runs, which is how the test tells that the two words share a
      // line.
      assertEquals(runs[turn + 3], runs[turn + 9]);
      // The second run's entry 8 lies beyond entry 2 plus entry 4 of the first, leaving the gap
      // the tab makes.
      assertTrue(runs[turn + 8] > runs[turn + 2] + runs[turn + 4]);
      // "the" covers at + 5 to at + 7, the three codes sit at at + 8 to at + 10 and the space at
      // at + 11, so the third run starts at "tiles." at at + 12.
      assertEquals(at + 12, runs[turn + 12]);
   }
}
