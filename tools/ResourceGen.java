/*
 * Writes the game's binary resource files into the directory given as the first argument, each
 * through one shared buffer: begin() replaces buf and out, writers append to out, and save()
 * stores the bytes under a name, so every file needs begin(), its writes and save() in that order.
 * Pictures are pixel functions, clipped by box and outlined or haloed by border and near, that
 * frame() serializes. G is filled step by step and written into "i" with H and R, after writing
 * "l" has set R[0..3].
 */
import java.io.*;
import java.nio.file.*;

/**
 * Generator of the game's resource files i, l, p, g0..g8, b0 and s, as specified in
 * design/resources.md. Usage: java tools/ResourceGen.java OUTPUT_DIR. The pictures are placeholder
 * art (plain shapes and the X11 misc-fixed 6x10 font); the sounds are silent but one MIDI note.
 */
public class ResourceGen {
   /**
    * Returns the palette index at (x, y); box, border and near treat 0 as empty.
    */
   interface F {
      int at(int x, int y);
   }

   /**
    * Glyph bitmaps in hex, 20 digits per glyph as glyph() reads them; main draws the first 95 in
    * order.
    */
   static final String GLYPHS =
      "00F88888888888F800000020202020200020000000505050000000000000005050F850F850500000002070A07028702000000048A8502050A8900000"
      + "0040A0A040A89068000000202020000000000000001020404040201000000040201010102040000000008850F8508800000000002020F82020000000"
      + "0000000000003020400000000000F80000000000000000000000207020000008081020408080000000205088888850200000002060A0202020F80000"
      + "00708808304080F8000000F808103008887000000010305090F81010000000F880B0C8088870000000304080B0C88870000000F80810102040400000"
      + "0070888870888870000000708898680810600000000020702000207020000000207020003020400000081020402010080000000000F800F800000000"
      + "004020100810204000000070881020200020000000708898A8B0807000000020508888F88888000000F04848704848F0000000708880808088700000"
      + "00F04848484848F0000000F88080F08080F8000000F88080F080808000000070888080988870000000888888F8888888000000702020202020700000"
      + "00381010101090600000008890A0C0A09088000000808080808080F80000008888D8A88888880000008888C8A8988888000000708888888888700000"
      + "00F08888F08080800000007088888888A870080000F08888F0A0908800000070888070088870000000F8202020202020000000888888888888700000"
      + "0088888850505020000000888888A8A8D8880000008888502050888800000088885020202020000000F80810204080F8000000704040404040700000"
      + "0080804020100808000000701010101010700000002050880000000000000000000000000000F8002010000000000000000000000070087888780000"
      + "008080B0C888C8B0000000000070888088700000000808689888986800000000007088F88070000000304840F0404040000000000078888878088870"
      + "008080B0C8888888000000200060202020700000000800180808084848300080808890E09088000000602020202020700000000000D0A8A8A8880000"
      + "000000B0C8888888000000000070888888700000000000B0C888C8B0808000000068988898680808000000B0C8808080000000000070807008F00000"
      + "004040F040404830000000000088888898680000000000888850502000000000008888A8A85000000000008850205088000000000088889868088870"
      + "000000F8102040F800000018201060102018000000202020202020200000006010201820106000000048A890000000000000";
   /**
    * Strings of "l" by index: an Integer sets the index of the next string and each string takes
    * the one after, so 2, "Yes", "No" puts "Yes" at 2 and "No" at 3.
    */
   static final Object[] TEXTS = {
      2, "Yes", "No", "%1?", "Select", "Back", 8, "Exit", "Resume", 12, "Options", 18, "Continue",
      "Please wait", "Help", "Sound", "Vibration", "Main menu", "Web link", "Trophies", 27,
      "Web link page. Fire opens the link, Back returns.", 31, ",", "Volume", 36, "Goal",
      "Controls", "Drops", "Scoring", "Levels", "Modes",
      "Turn the tiles so that pipes join an outlet at the bottom to a source at the top or to a dead end. The joined path lights up and drops flow down it.",
      "Arrows or 2 4 6 8: move the cursor.\nFire or 5: turn the tile.\nLeft soft key: change the turn direction.\n0: speed up a flow, or show a hint.\nRight soft key: pause.",
      "The row of drops is your supply. Sources release drops from it. Drops that reach an outlet or a dead end come back, drops that spill are lost. The game ends when the supply is empty.",
      "Lit tiles and delivered drops score points, multiplied by the number of drops sent down the lit path.",
      "In Levels, a full bar adds an orange level tile. Light a path through it to go up a level. There are 40 levels.",
      "Relaxed, Normal and Fast differ in drop rate. Endless has no drop limit and no score. Small board uses three columns.",
      "Arrows move, Fire turns, 0 shows a hint, right soft key pauses.", "About",
      "Tile puzzle: turn the tiles to guide the drops into the outlets.", "Version 1.0", 56,
      "Play through 40 levels.", "Relaxed, Normal, Fast and Small board.",
      "Slow drop rate, hints shown.", "Medium drop rate.", "Fast drop rate.", "No drop limit.", 63,
      "On", "Off", "Close", "Menu", "\nTier 1 trophy\n", "\nTier 2 trophy\n", "\nTier 3 trophy\n",
      "\nTier 4 trophy\n", 75, "Light a path on the small board.",
      "Reach multiplier 3 on the small board.", "Light all outlets on the small board.",
      "Score over 2500 in Relaxed.", "Score over 5000 in Relaxed.", "Score over 7500 in Relaxed.",
      "Score over 10000 in Relaxed.", "Score over 15000 in Relaxed.", "Score over 2500 in Normal.",
      "Score over 5000 in Normal.", "Score over 7500 in Normal.", "Score over 10000 in Normal.",
      "Score over 15000 in Normal.", "Score over 2000 in Fast.", "Score over 3000 in Fast.",
      "Score over 4000 in Fast.", "Score over 5000 in Fast.", "Score over 6000 in Fast.", 105,
      "Make 3 chain reactions in a row.", "Make 4 chain reactions in a row.",
      "Make 5 chain reactions in a row.", 110, "Reach multiplier 10.", "Reach multiplier 20.",
      "Reach multiplier 25.", "Complete all 40 levels.", "Complete level 5.", "Complete level 15.",
      "Complete level 25.", "Complete level 30.", "Complete level 35.", "Reach multiplier 30.",
      "Reach multiplier 35.", 125, "\u00130:Small board flow", "\u00130:Small board x3",
      "\u00130:Small board outlets", "\u00130:Relaxed 2500", "\u00130:Relaxed 5000",
      "\u00130:Relaxed 7500", "\u00130:Relaxed 10000", "\u00130:Relaxed 15000",
      "\u00130:Normal 2500", "\u00130:Normal 5000", "\u00130:Normal 7500", "\u00130:Normal 10000",
      "\u00130:Normal 15000", "\u00130:Fast 2000", "\u00130:Fast 3000", "\u00130:Fast 4000",
      "\u00130:Fast 5000", "\u00130:Fast 6000", 155, "\u00130:3 chains", "\u00130:4 chains",
      "\u00130:5 chains", 160, "\u00130:Multiplier 10", "\u00130:Multiplier 20",
      "\u00130:Multiplier 25", "\u00130:Level 40", "\u00130:Level 5", "\u00130:Level 15",
      "\u00130:Level 25", "\u00130:Level 30", "\u00130:Level 35", "\u00130:Multiplier 30",
      "\u00130:Multiplier 35", 172, "Enable sound", "OK", 182, "Modes", "Levels", "Restart levels",
      "Continue levels", "More modes", 188, "Small board", "Relaxed", "Normal", "Fast", "Endless",
      194, "Play", "Controls", 198, "No moves: new tiles", "All outlets +25", "Chain reaction",
      "Bonus +99", "Out of drops. Game over.", "Out of drops at level %1.", "Trial over",
      "A level tile appeared. Light a path through it to reach the next level.", 208,
      "Tip: press 0 to show a hint.", 210, "Level %1", "All 40 levels complete!", "3", "2", "1",
      "Go!", 223, "Results", "\nFlow drops: %1", "\nBest multiplier: %1", "\nTiles cleared: %1",
      "\nScore: %1", "\nDrops delivered: %1", "Saved game resumed: Relaxed",
      "Saved game resumed: Normal", "Saved game resumed: Fast", "Saved game resumed: Endless",
      "Saved game resumed at level %1.", "Starting at level %1."
   };

   static String dir;
   static ByteArrayOutputStream buf;
   static DataOutputStream out;
   /**
    * 4040 shorts written into "i" after H; G[1349..1353] also choose which strings of "l" get
    * offsets in R.
    */
   static short[] G = new short[4040];
   /**
    * SHAPE holds a pipe's open sides as bits 0..5, PER its count of distinct turns: 9, sides 0 and
    * 3, is straight and repeats after 3 turns.
    */
   static final int[] PER = {3, 3, 6, 6, 2}, SHAPE = {9, 45, 5, 1, 21};
   /**
    * Spoke end points, clockwise from the top centre (16, 0), around the hub at (16, 19) of a
    * 33×39 pipe frame.
    */
   static final int[] EX = {16, 32, 32, 16, 0, 0}, EY = {0, 10, 28, 38, 28, 10};
   /**
    * On row 19 |x - 21| <= 21 spans the full width; on row 0 the bound 209 / 19 = 11 keeps x =
    * 10..32.
    */
   static final F HEX = box(43, 39, (x, y) -> 19 * Math.abs(x - 21) <= 399 - 10 * Math.abs(y - 19) ? 1 : 0);
   static final F HEX_EDGE = (x, y) -> border(HEX, x, y) ? 1 : 0;

   static void begin() {
      buf = new ByteArrayOutputStream();
      out = new DataOutputStream(buf);
   }

   static void save(String name) throws IOException {
      Files.write(Paths.get(dir, name), buf.toByteArray());
   }

   static void hex(String s) throws IOException {
      for (int i = 0; i < s.length(); i += 2) out.write(Integer.parseInt(s.substring(i, i + 2), 16));
   }

   static void put(int at, int... v) {
      for (int x : v) G[at++] = (short) x;
   }

   /**
    * Outside w×h the result is 0, so neighbour tests at an edge see empty pixels.
    */
   static F box(int w, int h, F in) {
      return (x, y) -> x >= 0 && y >= 0 && x < w && y < h ? in.at(x, y) : 0;
   }

   /**
    * A set pixel whose four neighbours are not all set: the product is 0 if any factor is, so a
    * set pixel on the box edge always counts.
    */
   static boolean border(F in, int x, int y) {
      return in.at(x, y) > 0 && in.at(x - 1, y) * in.at(x + 1, y) * in.at(x, y - 1) * in.at(x, y + 1) == 0;
   }

   /**
    * d walks the 3×3 block, d % 3 - 1 and d / 3 - 1 each running -1..1.
    */
   static boolean near(F in, int x, int y) {
      for (int d = 0; d < 9; d++)
         if (in.at(x + d % 3 - 1, y + d / 3 - 1) > 0) return true;
      return false;
   }

   static F rectImage(int w, int h, int f, int b) {
      return (x, y) -> x == 0 || y == 0 || x == w - 1 || y == h - 1 ? b : f;
   }

   /**
    * Width and height as shorts, a 0 byte, w×h palette bytes row by row, then a count byte and
    * that many trailing bytes; only the low 8 bits of each value are kept.
    */
   static void frame(int w, int h, F p, int... t) throws IOException {
      out.writeShort(w);
      out.writeShort(h);
      out.write(0);
      for (int y = 0; y < h; y++)
         for (int x = 0; x < w; x++)
            out.write(p.at(x, y));
      out.write(t.length);
      for (int c : t) out.write(c);
   }

   static void rect(int w, int h, int f, int b, int... t) throws IOException {
      frame(w, h, rectImage(w, h, f, b), t);
   }

   /**
    * Row y (1..10) comes from hex digits 2y - 2 and 2y - 1, and bit 0x80 >> (x - 1) lights column
    * x (1..6), so row 80 lights only column 1 and bits below 0x04 are never read; lit pixels get
    * 2, their neighbours 1.
    */
   static void glyph(String rows) throws IOException {
      F on = box(8, 12, (x, y) -> x >= 1 && x <= 6 && y >= 1 && y <= 10
            && (Integer.parseInt(rows.substring(2 * y - 2, 2 * y), 16) & 0x80 >> x - 1) != 0 ? 1 : 0);
      frame(8, 12, (x, y) -> on.at(x, y) > 0 ? 2 : near(on, x, y) ? 1 : 0);
   }

   /**
    * Apex at the top for d = 0, bottom 1, right 2, left 3; for d = 0 row y keeps |2x - 17| <= y +
    * 1, so x = 8, 9 on row 0 and the full width on row 17.
    */
   static void triangle(int d) throws IOException {
      F in = box(18, 18, (x, y) -> Math.abs(2 * (d < 2 ? x : y) - 17)
            <= (d == 0 ? y : d == 1 ? 17 - y : d == 2 ? 17 - x : x) + 1 ? 1 : 0);
      frame(18, 18, (x, y) -> in.at(x, y) == 0 ? 0 : border(in, x, y) ? 1 : 8);
   }

   /**
    * A hub of radius 3 plus, for each set bit d, a spoke 3 pixels wide to end point d; past the
    * end point's projection a disc of radius 1.5 rounds it off, and dot > 0 stops the spoke at the
    * hub.
    */
   static int stroke(int open, int x, int y) {
      int px = x - 16, py = y - 19;
      if (px * px + py * py <= 9) return 1;
      for (int d = 0; d < 6; d++) {
         int vx = EX[d] - 16, vy = EY[d] - 19, len = vx * vx + vy * vy, dot = px * vx + py * vy;
         int cross = px * vy - py * vx, qx = px - vx, qy = py - vy;
         // Squared and times 4 to stay in integers: 4 cross² <= 9 len means distance to the
         // spoke's line <= 1.5, and 4 |q|² <= 9 means |q| <= 1.5.
         if ((open >> d & 1) != 0 && (dot >= len ? 4 * (qx * qx + qy * qy) <= 9 : dot > 0 && 4 * cross * cross <= 9 * len))
            return 1;
      }
      return 0;
   }

   public static void main(String[] args) throws IOException {
      dir = args[0];
      Files.createDirectories(Paths.get(dir));
      begin();
      hex("01100000FFFF84104208F80007E0001FFFE007FFF81FFC00641F00108200C618");
      save("p");
      begin();
      hex("4D546864000000060000000100604D54726B0000000C009048643080480000FF2F00");
      save("s");

      begin();
      // b0: 138 zero bytes, then 36 int pairs, 965..994 for the first 30 and -1 for the last 6,
      // each followed by 0; ids 965..994 get G slots from 1364 + 965 below.
      out.write(new byte[138]);
      for (int e = 0; e < 36; e++) {
         out.writeInt(e < 30 ? 965 + e : -1);
         out.writeInt(0);
      }
      // Running totals of 100 + 15k: 100, 215, 345, up to 15700 at k = 39.
      for (int k = 0, sum = 0; k < 40; k++) out.writeInt(sum += 100 + 15 * k);
      for (int k = 4; k < 22; k++) out.writeInt(k);
      for (int k : new int[] {34, 35, 36, 39, 40, 41, 48, 49, 43, 44, 45, 46, 47, 42}) out.writeInt(k);
      save("b0");

      // G[1349..1352] name the strings whose offsets in "l" go to R[0..3]; G[1353] = 235 equals
      // the string count and so never matches.
      put(1349, 0, 172, 174, 196, 235);
      String[] text = new String[235];
      for (int i = 0; i < 235; i++) text[i] = i >= 122 && i < 172 ? "\u00130:" : "";
      for (int i = 0, k = 0; i < TEXTS.length; i++)
         if (TEXTS[i] instanceof Integer) k = (Integer) TEXTS[i];
         else text[k++] = (String) TEXTS[i];
      int[] R = new int[85];
      begin();
      // The offset is read before writeUTF, so R[g] is where string i's two-byte length starts;
      // string 0 gives 0.
      for (int i = 0; i < 235; i++) {
         for (int g = 0; g < 4; g++)
            if (i == G[1349 + g]) R[g] = out.size();
         out.writeUTF(text[i]);
      }
      save("l");

      // Written first in "i": runs of 96 at 0, 1295 and 2590, plus 3885..3889 and 3893; the rest
      // stay 0.
      byte[] H = new byte[3917];
      for (int g = 0; g < 96; g++) {
         H[g] = 6;
         H[1295 + g] = H[2590 + g] = -1;
         // Five blocks 96 apart from G[54], each 0 at g = 0 and 31 + g after, so entry 1 of each
         // is 32; G[48..53] below step by the same 96.
         for (int f = 0; f < 5; f++) G[54 + 96 * f + g] = (short) (g == 0 ? 0 : 31 + g);
         G[2745 + g] = (short) (g == 0 ? 101 : g == 1 ? 0 : 101 + g);
      }
      for (int f = 0; f < 5; f++) H[3885 + f] = 11;
      H[3893] = 1;
      put(0, 49, 100, 48, 106, 47, 102, 46, 104, 45, 103, 44, 45, 103, 49, 100, 48, 106, 45, 103, 44,
            999, 999, 999, 999, 999, 999, 999, 999, 999, 999);
      for (int b : new int[] {30, 36, 42, 2739}) G[b + 5] = 96;
      put(48, 0, 96, 192, 288, 384, 480);
      put(1354, 0, 111, 112, 171, 177, 183, 189, 195, 201, 207);
      // Pairs of id and value, each value landing at G[1364 + id], so id 1 gives G[1365] = 112.
      int[] slot = {1, 112, 2, 113, 4, 114, 5, 115, 6, 117, 25, 15, 26, 1, 27, 1, 29, 123, 30, 14, 31, 2,
            32, 2, 33, 3, 34, 4, 35, 5, 36, 1, 37, 6, 100, 16, 959, 124, 960, 125, 962, 126, 963, 127,
            964, 128, 1037, 129};
      for (int i = 0; i < slot.length; i += 2) G[1364 + slot[i]] = (short) slot[i + 1];
      for (int id = 8; id <= 12; id++) G[1364 + id] = (short) (110 + id);
      for (int id = 38; id <= 46; id++) G[1364 + id] = (short) (id - 31);
      for (int id = 102; id <= 195; id++) G[1364 + id] = (short) (id - 85);
      // Six turn slots per shape from ids 965 + 6k and 996 + 6k: off sums PER before k (0, 3, 6,
      // 12, 18), and r % PER[k] wraps turns past the distinct ones, so k = 4, r = 5 gives 131 + 18
      // + 1 = 150.
      for (int k = 0, off = 0; k < 5; off += PER[k++])
         for (int r = 0; r < 6; r++) {
            G[1364 + 965 + 6 * k + r] = (short) (131 + off + r % PER[k]);
            G[1364 + 996 + 6 * k + r] = (short) (151 + off + r % PER[k]);
         }
      // min(2j, 5) adds 0, 2, 4 and 5; the last slot, G[2427], sits just before the next fill.
      for (int s = 0; s < 6; s++)
         for (int j = 0; j < 4; j++) G[1364 + 1040 + 4 * s + j] = (short) (171 + 6 * s + Math.min(2 * j, 5));
      put(2428, 9, 18, 0, 9);
      for (int i = 0; i < 27; i++) G[2432 + i] = (short) (i < 25 ? i : i - 7);
      put(2459, 0, 66, 8, 0, 1, 2, 3, 26, 16, 4, -1, 0, 12, 3, 5, 14, 7, 0, 66, 4, 8, 15, 2, 9,
            0, 20, 6, 17, 18, 19, 20, 21, 22, -32767, 24, 1, 27, 1, 49, 1, 50, 1, -1, 0, 0, 1, 195, 3, 13,
            0, 182, 0, 1, 25, 0, 0, 0, 194, 5, 28, 29, 30, 32, 38, 0, 186, 4, 34, 35, 36, 37);
      for (int i = 2530; i < 2563; i++) G[i] = -1;
      put(2563, 0, 11, 17, 24, 33, 24, 37, 41, 41, 41, 41, 41, 41, 45, 45, 49, 52, 56, 49, 64);
      // Records of four shorts, record r at 2583 + 4r: this call fills 0..16, the loop 17..22 and
      // the next call 23..38, ending at G[2738].
      put(2583, 3, 0, 2, 18, 1, 17, 0, 194, 1, 1, 0, 12, 1, 3, 0, 20, 2, 1, 0, 8, 4, 0, 0, 21,
            2, 1, 0, 172, 4, 1, 0, 22, 2, 0, 0, 9, 3, 1, 0, 23, 2, 0, 0, 6, 2, 0, 0, 2, 2, 0, 0, 3,
            0, 0, 0, 24, 5, 0, 0, 32, 1, 5, 0, 20, 1, 6, 0, 49);
      for (int j = 0; j < 6; j++) put(2583 + 4 * (17 + j), 1, 7 + j, 0, 36 + j);
      put(2583 + 4 * 23, 0, 0, 2, 0, 0, 0, 2, 0, 1, 13, 2, 195, 1, 16, 0, 25, 1, 15, 2, 182,
            3, 0, 0, 183, 3, 0, 2, 185, 3, 1, 2, 184, 0, 0, 2, 0, 1, 19, 0, 186, 0, 0, 2, 0,
            3, 0, 0, 189, 3, 0, 0, 190, 3, 0, 0, 191, 3, 0, 0, 188, 3, 0, 0, 192);
      // R[0..3] keep the offsets from "l", so "l" must be written before "i".
      for (int i = 8; i <= 30; i++) R[i] = 34;
      R[34] = 250;
      R[61] = 34;
      // H, then G as big-endian shorts, then R as ints: 3917 + 8080 + 340 = 12337 bytes.
      begin();
      out.write(H);
      for (short v : G) out.writeShort(v);
      for (int v : R) out.writeInt(v);
      save("i");

      begin();
      rect(8, 8, 10, 1);
      rect(30, 30, 4, 2);
      for (int f : new int[] {8, 5, 6, 11, 9}) rect(16, 16, f, 1);
      for (int f : new int[] {8, 15, 14, 12, 4}) rect(48, 48, f, 1);
      for (int d = 0; d < 4; d++) triangle(d);
      for (int g = 0; g < 95; g++) glyph(GLYPHS.substring(20 * g, 20 * g + 20));
      save("g0");
      begin();
      frame(1, 1, (x, y) -> 0);
      save("g1");

      begin();
      // Then four 12×14 tiles, five 20×40 boxes, a barred 16×16 box, five hexagons, the hexagon
      // rim and 40 pipe frames.
      frame(35, 35, (x, y) -> (x + y) % 2 == 0 ? 1 : 0);
      rect(12, 14, 12, 13);
      rect(12, 14, 9, 13);
      F drop = rectImage(12, 14, 7, 13);
      frame(12, 14, (x, y) -> x >= 2 && x <= 4 && y >= 2 && y <= 4 ? 2 : drop.at(x, y), 4);
      rect(12, 14, 3, 1);
      for (int f : new int[] {8, 6, 15, 11, 5}) rect(20, 40, f, 1);
      F pause = rectImage(16, 16, 15, 1);
      frame(16, 16, (x, y) -> (x >= 4 && x <= 6 || x >= 9 && x <= 11) && y >= 3 && y <= 12 ? 1 : pause.at(x, y));
      for (int f : new int[] {4, 13, 3, 11, 8})
         frame(43, 39, (x, y) -> HEX.at(x, y) == 0 ? 0 : border(HEX, x, y) ? 1 : f);
      // Palette 8 on hexagon pixels within one step of its outline, plus a right-pointing
      // triangle: 2|y - 3| <= 40 - x keeps y = 1..5 at x = 36 and only y = 3 at x = 40.
      frame(43, 39, (x, y) -> HEX.at(x, y) > 0 && near(HEX_EDGE, x, y)
            || x >= 36 && x <= 40 && y >= 1 && y <= 5 && 2 * Math.abs(y - 3) <= 40 - x ? 8 : 0, 4);
      // Every turn of every shape in 15, then again in 9: 3 + 3 + 6 + 6 + 2 = 20 frames each.
      for (int c : new int[] {15, 9})
         for (int k = 0; k < 5; k++)
            for (int r = 0; r < PER[k]; r++) {
               // Rotates the six side bits left by r: 5 (sides 0, 2) with r = 1 becomes 10 (sides
               // 1, 3).
               int open = (SHAPE[k] << r | SHAPE[k] >> 6 - r) & 63;
               F in = box(33, 39, (x, y) -> stroke(open, x, y));
               frame(33, 39, (x, y) -> in.at(x, y) > 0 ? c : near(in, x, y) ? 1 : 0);
            }
      save("g2");

      // g3..g8 share one layout and differ only in the theme colour.
      int[] theme = {6, 8, 12, 11, 10, 14};
      for (int s = 0; s < 6; s++) {
         begin();
         rect(100, 12, theme[s], 1, 4);
         rect(69, 12, theme[s], 1, 4);
         rect(10, 20, theme[s], 1);
         rect(80, 40, 0, theme[s]);
         save("g" + (3 + s));
      }
   }
}
