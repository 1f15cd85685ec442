import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SaveTest {
   /** The save-game record: the one record store beside the options' "ropt". */
   private static byte[] saved() throws Exception {
      for (String name : Phone.recordStores()) {
         if (!name.equals("ropt")) {
            return Phone.record(name);
         }
      }
      // No store besides "ropt" means no save exists; the tests expect this after a resume and
      // after a finished game.
      return null;
   }

   /** Kind and turn of the cells a save keeps (5..24). */
   private static String board() {
      Object[] tiles = (Object[]) Phone.get("tiles");
      StringBuilder text = new StringBuilder();
      for (int i = 5; i < 25; i++) {
         text.append(Phone.member(tiles[i], "type")).append('/').append(Phone.member(tiles[i], "rotation")).append(' ');
      }
      return text.toString();
   }

   private static String dialogBox() {
      return Phone.i("boxX") + "," + Phone.i("boxY") + "," + Phone.i("boxWidth") + " text at " + Phone.i("textX") + "," + Phone.i("textY");
   }

   /** Boots to the main menu with Continue levels at level 3 in the Play menu. */
   private static void toMainMenuAtLevel3() throws Exception {
      Phone.toMainMenuAtLevel(3);
      waitForMainMenu();
   }

   private static void quitToMainMenu() throws Exception {
      Phone.key(Phone.RIGHT_SOFT);
      Phone.choose(9);
      assertEquals("Main menu?", Phone.get("dialogText"));
      Phone.key(Phone.FIRE);
      waitForMainMenu();
   }

   /** Waits until the game has ended and the main menu is built (one frame after it is pushed). */
   private static void waitForMainMenu() throws Exception {
      Phone.waitFor(() -> !Phone.is("inGame") && !Phone.is("gameStarted") && Phone.i("menuDepth") == 0
            && ((int[]) Phone.get("menuStack"))[0] == 0, 5000);
      // This waits for two frame ticks, because the frame running when the menu appeared may have
      // started before the menu was built.
      int frame = Phone.i("frameCount");
      Phone.waitFor(() -> Phone.i("frameCount") > frame + 1, 3000);
   }

   /** Closes in-game dialogs as they come, once each may close, until play or the menu is reached. */
   private static void closeDialogsUntil(int playState) throws Exception {
      // At most five dialogs are closed; if more come, the method returns with one still open.
      for (int n = 0; n < 5; n++) {
         Phone.waitFor(() -> !Phone.is("inGame") || Phone.i("playState") == playState && !Phone.is("dialogVisible")
               || Phone.is("dialogVisible") && Phone.i("closeDelay") <= 0, 10000);
         // This is reached when play is left, or when the wanted state shows with no dialog;
         // otherwise a dialog is open and may now close.
         if (!Phone.is("inGame") || !Phone.is("dialogVisible")) {
            return;
         }
         Phone.key(Phone.FIRE);
      }
   }

   @Test
   public void mainMenuSavesTheGameContinueResumesItAndAFinishedGameLeavesNoSave() throws Exception {
      toMainMenuAtLevel3();
      Phone.choose(1);
      Phone.choose(29);
      closeDialogsUntil(7);
      // Stands for points scored at level 3 (between the level 2 and level 3 thresholds, 215 and 345).
      Phone.setMember(Phone.get("gameState"), "score", 250);
      // Every cell dealt: none is still vacant (kind 9).
      Phone.waitFor(() -> !board().contains("9/"), 5000);
      String board = board();
      quitToMainMenu();
      // A save record is exactly 105 bytes.
      assertEquals(105, saved().length);
      // Item 0, which resumes the save, is listed only while a save exists.
      assertEquals("[0, 1, 2, 3, 26, 16, 4]", Phone.items());

      Phone.choose(0);
      Phone.waitFor(() -> Phone.is("inGame") && Phone.is("dialogVisible"), 5000);
      assertEquals("Saved game resumed at level 3.", Phone.get("dialogMessage"));
      Object state = Phone.get("gameState");
      assertEquals(183, Phone.i("gameMode"));
      assertEquals((byte) 3, Phone.member(state, "level"));
      assertEquals(250, Phone.member(state, "score"));
      assertEquals(board, board());
      // Resuming removes the save record.
      assertNull(saved());

      closeDialogsUntil(7);
      // Runs out of drops at once instead of waiting out 14 of them: the counter is emptied while
      // no drop is in flight and neither source is about to release one.
      Phone.waitFor(() -> {
         for (Object shot : (Object[]) Phone.get("shots")) {
            if ((Boolean) Phone.member(shot, "active")) {
               return false;
            }
         }
         Object[] tiles = (Object[]) Phone.get("tiles");
         return (Integer) Phone.member(tiles[1], "releaseTimer") > 1000 && (Integer) Phone.member(tiles[3], "releaseTimer") > 1000;
      }, 10000);
      // dropsLeft is a short member, so the value is boxed as a Short.
      Phone.setMember(state, "dropsLeft", (short) 0);
      Phone.waitFor(() -> Phone.is("dialogVisible"), 3000);
      assertEquals("Out of drops at level 3.", Phone.get("dialogMessage"));
      closeDialogsUntil(-1);
      waitForMainMenu();
      // A game that ended by running out of drops leaves no record, and item 0 is gone from the
      // menu.
      assertEquals("[1, 2, 3, 26, 16, 4]", Phone.items());
      assertNull(saved());
   }

   @Test
   public void dialogsAtGameStartAreLaidOutInTheGameBox() throws Exception {
      toMainMenuAtLevel3();
      Phone.choose(1);
      Phone.choose(29);
      Phone.waitFor(() -> Phone.is("inGame") && Phone.is("dialogVisible"), 5000);
      assertEquals("Starting at level 3.", Phone.get("dialogMessage"));
      String starting = dialogBox();
      quitToMainMenu();
      Phone.choose(0);
      Phone.waitFor(() -> Phone.is("inGame") && Phone.is("dialogVisible"), 5000);
      assertEquals("Saved game resumed at level 3.", Phone.get("dialogMessage"));
      String resumed = dialogBox();
      // Pausing queues the open dialog; Resume reopens it through the in-game code.
      Phone.key(Phone.RIGHT_SOFT);
      Phone.choose(8);
      Phone.waitFor(() -> Phone.is("inGame") && Phone.is("dialogVisible"), 3000);
      String inGame = dialogBox();
      // The box and text position are the same whichever way the dialog opened: at start, on
      // resume, or reopened after a pause.
      assertEquals(inGame, resumed);
      assertEquals(inGame, starting);
   }
}
