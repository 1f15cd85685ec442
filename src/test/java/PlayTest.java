import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class PlayTest {
   @Test
   public void cursorTurnsAndAJoinedPathFlowsScoresThenTheGameEndsWhenTheDropsRunOut() throws Exception {
      Phone.toMainMenu();
      Phone.choose(1);
      Phone.choose(32);
      Phone.choose(35);
      // During the countdown tiles turn but no path lights yet. The cursor starts on tile 12
      // (column 0, row 0); Fire turns it against the turn direction (1 or -1), which the left soft
      // key flips.
      long end = System.currentTimeMillis() + 10000;
      while (Phone.i("playState") < 3 || Phone.is("dialogVisible")) {
         assertTrue(System.currentTimeMillis() < end);
         if (Phone.is("dialogVisible")) {
            closeDialog();
         }
         Thread.sleep(20);
      }
      int before = n(tile(12), "rotation"), direction = n(state(), "turnDirection");
      Phone.key(Phone.FIRE);
      // One Fire press takes the rotation to before - direction; the + 6 keeps Java's % from going
      // negative.
      assertEquals((before - direction + 6) % 6, n(tile(12), "rotation"));
      Phone.key(Phone.LEFT_SOFT);
      assertEquals(-direction, n(state(), "turnDirection"));
      Phone.key(Phone.FIRE);
      // The flipped direction turns it back, so two presses in opposite directions cancel.
      assertEquals(before, n(tile(12), "rotation"));
      assertTrue(Phone.i("playState") < 7);

      play(() -> Phone.i("playState") == 7 && quiet(), 20000);
      // Presses past an edge are ignored: Down stops at row 2, Right at column 2, Up at row -1
      // above tiles 0 to 4, Left at column -2.
      for (int n = 0; n < 4; n++) {
         Phone.key(Phone.DOWN);
      }
      assertEquals(2, Phone.i("cursorRow"));
      for (int n = 0; n < 5; n++) {
         Phone.key(Phone.RIGHT);
      }
      assertEquals(2, Phone.i("cursorCol"));
      for (int n = 0; n < 4; n++) {
         Phone.key(Phone.UP);
      }
      assertEquals(-1, Phone.i("cursorRow"));
      for (int n = 0; n < 5; n++) {
         Phone.key(Phone.LEFT);
      }
      assertEquals(-2, Phone.i("cursorCol"));
      // Key 0 outside a flow sets hintTimer; during a flow the same key boosts it, as checked
      // below.
      Phone.key(Phone.KEY_0);
      assertTrue(n(state(), "hintTimer") > 2000);

      play(() -> flowing(), 30000);
      assertTrue(litTiles() > 1);
      assertTrue(n(state(), "flowDropsSent") > 0);
      assertTrue(n(state(), "multiplier") > 0);
      Phone.key(Phone.KEY_0);
      assertTrue(b(state(), "flowBoosted") || n(state(), "boostedFlows") > 0);
      play(() -> quiet() && n(state(), "score") > 0, 20000);
      assertTrue(n(state(), "bestMultiplier") > 0);

      // The supply runs out by itself only after minutes of lost drops; with no drop in flight,
      // the remaining-drops counter is set to 0 to shorten that wait.
      play(() -> quiet() && shotsInFlight() == 0, 20000);
      // The cast is needed: the field is a short, and Field.set does not narrow an Integer to it.
      setState("dropsLeft", (short) 0);
      Phone.waitFor(() -> Phone.is("dialogVisible"), 5000);
      assertEquals("Out of drops. Game over.", Phone.get("dialogMessage"));
      closeDialog();
      Phone.waitFor(() -> Phone.is("dialogVisible"), 5000);
      assertTrue(((String) Phone.get("dialogMessage")).startsWith("Results\nScore: "));
      closeDialog();
      Phone.waitFor(() -> !Phone.is("inGame") && Phone.i("menuDepth") == 0 && Phone.menu() == 0, 5000);
   }

   @Test
   public void inLevelsAFullBarBringsALevelTileAndAPathThroughItRaisesTheLevel() throws Exception {
      Phone.toMainMenu();
      for (int game = 1; ; game++) {
         Phone.choose(1);
         // With stored progress the Play menu offers Continue and Restart instead of 28; 30
         // restarts from level 1.
         Phone.choose(Phone.setting(4) == 0 ? 28 : 30);
         if (Phone.is("confirmActive")) {
            Phone.key(Phone.FIRE);
         }
         Phone.waitFor(() -> Phone.get("gameState") != null && Phone.get("levelScores") != null, 5000);
         // The test profile of resources.md section 6: lower thresholds, so that levels pass quickly.
         int[] levelScores = (int[]) Phone.get("levelScores");
         for (int k = 0; k < levelScores.length; k++) {
            // Thresholds 10, 20, 30 and so on, so a few lit paths fill the bar.
            levelScores[k] = 10 * (k + 1);
         }
         try {
            play(() -> Phone.i("playState") == 7 && quiet(), 20000);
            assertTrue(Phone.is("limitedBoard"));
            // On the small board Right stops at column 0.
            for (int n = 0; n < 3; n++) {
               Phone.key(Phone.RIGHT);
            }
            assertEquals(0, Phone.i("cursorCol"));
            play(() -> Phone.is("dialogVisible") && levelTile() != -1, 60000);
            assertEquals("A level tile appeared. Light a path through it to reach the next level.", Phone.get("dialogMessage"));
            assertTrue(n(state(), "thresholdsPassed") > 0);
            // The level tile comes first; the level stays 1 until a path passes through it.
            assertEquals(1, n(state(), "level"));
            // Each queued level tile that passes raises the level by one.
            play(() -> n(state(), "level") > 1, 45000);
            // Passing a level stores it in settings[4].
            assertEquals(n(state(), "level"), Phone.setting(4));
            return;
         } catch (NoMove e) {
            // The small board sometimes leaves no move but a dead end facing down onto an
            // outlet, which would flow for ever (known). And the headless host runs thousands of
            // frames a second: with frames of 0 to 2 ms the game's per-frame steps can round to
            // nothing, so a drop or a settling tile may stop short of its place. A new game is
            // dealt then.
            if (game == 3) {
               // A third NoMove ends the test.
               throw e;
            }
            Phone.quitGame();
         }
      }
   }

   /**
    * A subclass of AssertionError so only these board failures are caught for a new deal; any
    * other failed assert ends the test.
    */
   private static class NoMove extends AssertionError {
      NoMove(String what, String board) {
         super(what + "\n" + board);
      }
   }

   /**
    * Like BooleanSupplier but may throw, since conditions call quiet().
    */
   private interface Condition {
      boolean holds() throws Exception;
   }

   /**
    * Open sides of tile types 0 to 4 at rotation 0; sides 0 to 5 go round a tile, 0 up, 3 down, 1
    * and 2 right, 4 and 5 left, and rotation r adds r to each.
    */
   private static final int[][] OPEN = { {0, 3}, {0, 2, 3, 5}, {0, 2}, {0}, {0, 2, 4} };
   /**
    * Sides that lead toward the sources; paths are searched upward only, from outlets and dead
    * ends.
    */
   private static final int[] UPWARD = {0, 1, 5};
   /**
    * Indexed by tile 0 to 29: t % 5 is the column and t / 5 the row; links[t * 6 + side] is the
    * neighbour on that side or -1.
    */
   private static int[] type = new int[30], rot = new int[30], links;
   private static boolean[] lit = new boolean[30];
   private static boolean small;
   /**
    * One Fire press adds step to a rotation; mustPass is the tile a path has to cross, or -1.
    */
   private static int step, mustPass;
   private static int[] bestTiles, bestRots;
   /**
    * Presses of the best path found so far; costlier branches are cut off.
    */
   private static int bestCost;

   /**
    * Plays as a player would until the condition holds: closes dialogs, turns away a dead end that
    * faces down in an outlet's column (a known trait: once above an outlet it keeps a flow going for
    * ever), and otherwise turns tiles with Fire until a path joins an outlet or an upward dead end
    * to a source, through the level tile when there is one.
    */
   private static void play(Condition done, long millis) throws Exception {
      // Long.MAX_VALUE marks a timer not started; each restarts when its condition lapses.
      long end = System.currentTimeMillis() + millis, stuckSince = Long.MAX_VALUE, litSince = Long.MAX_VALUE;
      while (!done.holds()) {
         boolean busy = litTiles() > 0 || flowing();
         // litSince holds the start of the current busy stretch; 15 s of it unbroken counts as a
         // flow that never ends.
         litSince = busy ? Math.min(litSince, System.currentTimeMillis()) : Long.MAX_VALUE;
         if (System.currentTimeMillis() - litSince > 15000) {
            throw new NoMove("a flow that does not end", board());
         }
         if (System.currentTimeMillis() > end) {
            throw new NoMove("timed out on the board", board());
         }
         if (Phone.is("dialogVisible")) {
            // The dialog may be what the caller waits for, so the condition is checked before
            // closing it.
            if (done.holds()) {
               return;
            }
            closeDialog();
            continue;
         }
         int target = -1, goal = -1;
         // The board is read only when quiet, when it changes only through the keys sent here.
         if (quiet()) {
            read();
            // A dead end facing down in an outlet's column is turned away first; goal 3 + step is
            // one press on from 3.
            for (int t = 5; t < 25 && target == -1; t++) {
               if (type[t] == 3 && rot[t] == 3 && outletColumn(t) && reachable(t)) {
                  target = t;
                  goal = (3 + step) % 6;
               }
            }
            // The planned path is set from its last, topmost tile back toward its start.
            if (target == -1 && Phone.i("playState") == 7 && plan()) {
               for (int p = bestTiles.length - 1; p >= 0 && target == -1; p--) {
                  if (rot[bestTiles[p]] != bestRots[p]) {
                     target = bestTiles[p];
                     goal = bestRots[p];
                  }
               }
            }
         }
         if (target == -1) {
            // Stuck only while playing, quiet and with no plan; 3 s of that throws NoMove.
            boolean noMove = Phone.i("playState") == 7 && quiet() && !plan();
            stuckSince = noMove ? Math.min(stuckSince, System.currentTimeMillis()) : Long.MAX_VALUE;
            if (System.currentTimeMillis() - stuckSince > 3000) {
               throw new NoMove("no move but a dead end onto an outlet", board());
            }
            Thread.sleep(40);
            continue;
         }
         stuckSince = Long.MAX_VALUE;
         // Tile index to cursor coordinates: tile 12 is column 0, row 0 and tile 7 column 0, row
         // -1.
         int col = target % 5 - 2, row = target / 5 - 2;
         int cursorCol = Phone.i("cursorCol"), cursorRow = Phone.i("cursorRow");
         boolean downOnTheWay = false;
         // Walks the presses from the current rotation to goal, goal excluded, to see whether one
         // stops on 3; step is 1 or -1, so goal is always reached.
         for (int r = (rot[target] + step + 6) % 6; r != goal; r = (r + step + 6) % 6) {
            downOnTheWay |= r == 3;
         }
         // One key per round, with the state read afresh: column, then row, then the left soft key
         // to reverse the turn when it would face down over an outlet, else Fire.
         Phone.key(cursorCol < col ? Phone.RIGHT : cursorCol > col ? Phone.LEFT
               : cursorRow < row ? Phone.DOWN : cursorRow > row ? Phone.UP
               : downOnTheWay && type[target] == 3 && outletColumn(target) ? Phone.LEFT_SOFT : Phone.FIRE);
      }
   }

   /** Columns -2, 0 and 2 end in an outlet. */
   private static boolean outletColumn(int t) {
      // Index columns 0, 2 and 4 are board columns -2, 0 and 2.
      return t % 5 % 2 == 0;
   }

   /** Waits out the dialog's close delay, then closes it with the left soft key (Fire would also turn a tile). */
   private static void closeDialog() throws Exception {
      Phone.waitFor(() -> Phone.i("closeDelay") <= 0, 3000);
      Phone.key(Phone.LEFT_SOFT);
   }

   private static boolean reachable(int t) {
      // The small board keeps index columns 0 to 2, board columns -2 to 0.
      return !small || t % 5 <= 2;
   }

   private static boolean opens(int kind, int rotation, int side) {
      for (int open : OPEN[kind]) {
         // For example kind 0, open on 0 and 3, at rotation 1 opens sides 1 and 4.
         if ((open + rotation) % 6 == side) {
            return true;
         }
      }
      return false;
   }

   /** The side limits of hasLink. */
   private static boolean linkable(int t, int side) {
      int col = t % 5 - 2;
      // On the small board nothing right of column 0 links, and column 0 links nothing on its
      // right sides 1 and 2.
      if (small && (col > 0 || col == 0 && (side == 1 || side == 2))) {
         return false;
      }
      // The edge columns have no neighbours on their outer sides.
      return !(col == -2 && (side == 4 || side == 5) || col == 2 && (side == 1 || side == 2));
   }

   /**
    * The fewest presses of Fire that join a path from an outlet, or from a dead end turned upward,
    * to a source: through the level tile when there is one and such a path exists.
    */
   private static boolean plan() {
      read();
      // The first pass needs the level tile; if it finds nothing, a second pass with mustPass -1
      // takes any path, and with no level tile the first pass is already that one.
      for (mustPass = levelTile(); ; mustPass = -1) {
         bestCost = Integer.MAX_VALUE;
         bestTiles = null;
         for (int outlet = 25; outlet < 30; outlet++) {
            if (type[outlet] == 7) {
               // An outlet's path starts at the tile above it, entered from below on side 3.
               search(links[outlet * 6], 3, new ArrayList<>(), new ArrayList<>(), 0);
            }
         }
         // A path may also start at an unlit dead end turned to an upward side, costing the
         // presses for that turn.
         for (int t = 5; t < 25; t++) {
            if (type[t] == 3 && !lit[t] && reachable(t)) {
               for (int d : UPWARD) {
                  if (linkable(t, d) && links[t * 6 + d] != -1) {
                     List<Integer> path = new ArrayList<>(), rots = new ArrayList<>();
                     path.add(t);
                     rots.add(d);
                     next(t, d, path, rots, turns(t, d));
                  }
               }
            }
         }
         // Ends after a pass that found a path, or after the pass without a required tile.
         if (bestTiles != null || mustPass == -1) {
            return bestTiles != null;
         }
      }
   }

   private static int levelTile() {
      for (int t = 5; t < 25; t++) {
         if (b(tile(t), "levelTile") && reachable(t)) {
            return t;
         }
      }
      return -1;
   }

   private static int turns(int t, int to) {
      // Presses to turn tile t to rotation to; the + 6 keeps Java's % non-negative, so rot 1, to 4
      // and step -1 give -3 + 6 = 3 presses.
      return ((to - rot[t]) * step % 6 + 6) % 6;
   }

   private static void search(int t, int entry, List<Integer> path, List<Integer> rots, int cost) {
      // Only types 0 to 4, the kinds OPEN knows, on the playing rows, unlit, not already on the
      // path and linkable on the entry side.
      if (t < 5 || t > 24 || lit[t] || type[t] > 4 || !reachable(t) || path.contains(t) || !linkable(t, entry)) {
         return;
      }
      // Entries are always 2, 3 or 4, the opposites of the upward sides, so an exit never reuses
      // the entry and a dead end here ends the branch.
      for (int r = 0; r < 6; r++) {
         if (opens(type[t], r, entry)) {
            path.add(t);
            rots.add(r);
            for (int d : UPWARD) {
               if (opens(type[t], r, d) && linkable(t, d) && links[t * 6 + d] != -1) {
                  next(t, d, path, rots, cost + turns(t, r));
               }
            }
            // Undone after each rotation, as the same lists serve the whole search.
            path.remove(path.size() - 1);
            rots.remove(rots.size() - 1);
         }
      }
   }

   private static void next(int t, int d, List<Integer> path, List<Integer> rots, int cost) {
      int m = links[t * 6 + d];
      // Pruned once as costly as the best; cost never falls as a path grows.
      if (cost >= bestCost) {
         return;
      }
      int back = (d + 3) % 6;
      // Only a move up through side 0 reaches a source.
      if (type[m] == 8 && d == 0) {
         found(path, rots, cost);
      } else if (type[m] == 3 && m >= 5 && m < 25 && !lit[m] && !path.contains(m) && reachable(m) && linkable(m, back)
            && !(back == 3 && outletColumn(m)) && m != mustPass) {
         // A dead end turned toward the path ends it too, but no drop passes it, so it is never
         // the level tile; one facing down in an outlet's column would fall onto the outlet.
         path.add(m);
         rots.add(back);
         // Six extra presses mean a dead-end ending is picked over a path to a source only when it
         // needs six or more fewer turns.
         found(path, rots, cost + turns(m, back) + 6);
         path.remove(path.size() - 1);
         rots.remove(rots.size() - 1);
      } else {
         // Otherwise the search carries on into m, entered from the side facing back.
         search(m, back, path, rots, cost);
      }
   }

   private static void found(List<Integer> path, List<Integer> rots, int cost) {
      // With a required tile set, only paths that cross it count.
      if (cost < bestCost && (mustPass == -1 || path.contains(mustPass))) {
         bestCost = cost;
         // Copied, since the lists keep changing as the search backs out.
         bestTiles = path.stream().mapToInt(x -> x).toArray();
         bestRots = rots.stream().mapToInt(x -> x).toArray();
      }
   }

   private static void read() {
      links = (int[]) Phone.get("neighbors");
      small = Phone.is("limitedBoard");
      // Fire takes a rotation to rotation - turnDirection, so one press adds step.
      step = -n(state(), "turnDirection");
      for (int t = 0; t < 30; t++) {
         type[t] = n(tile(t), "type");
         rot[t] = n(tile(t), "rotation");
         lit[t] = b(tile(t), "lit");
      }
   }

   private static String board() {
      read();
      StringBuilder text = new StringBuilder();
      for (int t = 0; t < 30; t++) {
         // type/rotation, a star when lit, five tiles to a line.
         text.append(String.format(" %d/%d%s%s", type[t], rot[t], lit[t] ? "*" : " ", t % 5 == 4 ? "\n" : ""));
      }
      return text.toString();
   }

   /** No tile moves, no path is lit and no dialog shows: the board changes only when a tile is turned. */
   private static boolean quiet() throws InterruptedException {
      // Three checks 100 ms apart, so a short gap between a settle and a flow is not taken as
      // quiet.
      for (int n = 0; n < 3; n++) {
         if (!atRest() || litTiles() > 0 || flowing() || Phone.is("dialogVisible")) {
            return false;
         }
         Thread.sleep(100);
      }
      return true;
   }

   private static boolean atRest() {
      return n(state(), "settleTimer") <= 0;
   }

   private static boolean flowing() {
      return n(state(), "flowDropsInFlight") > 0;
   }

   private static int litTiles() {
      int count = 0;
      // Counts from tile 5, leaving out the top row, 0 to 4.
      for (int t = 5; t < 30; t++) {
         count += b(tile(t), "lit") ? 1 : 0;
      }
      return count;
   }

   private static int shotsInFlight() {
      int count = 0;
      for (Object shot : (Object[]) Phone.get("shots")) {
         count += b(shot, "active") ? 1 : 0;
      }
      return count;
   }

   private static Object state() {
      return Phone.get("gameState");
   }

   private static Object tile(int t) {
      return ((Object[]) Phone.get("tiles"))[t];
   }

   private static void setState(String name, Object value) throws Exception {
      Phone.setMember(state(), name, value);
   }

   private static int n(Object owner, String name) {
      return Phone.n(owner, name);
   }

   private static boolean b(Object owner, String name) {
      return (Boolean) Phone.member(owner, name);
   }
}
