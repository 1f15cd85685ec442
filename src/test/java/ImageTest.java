/*
 * Decodes one sprite frame straight from the palette resource "/p" and the sheet resource "/g2",
 * then starts a game so that the game loads its own frames. It compares the game's frame at slot
 * 129, pixel by pixel, with that expected decoding, and its neighbour at slot 130 with the frame
 * mirrored left to right.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import org.junit.Test;

public class ImageTest {
   private static final int CURSOR_SLOT = 129;

   /** The pixels of a frame as the host decoded them, in ARGB. */
   private static int[] pixels(Object image, int width, int height) throws Exception {
      // The frames come from the host's class loader, so getRGB is looked up and called by
      // reflection.
      int[] argb = new int[width * height];
      Method getRGB = image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class);
      getRGB.invoke(image, argb, 0, width, 0, 0, width, height);
      return argb;
   }

   @Test
   public void aFrameAndItsMirrorAreDecodedFromTheSheetData() throws Exception {
      // The first byte is skipped and the second gives the colour count; entry 0 stays 0 and
      // stands for a transparent pixel.
      DataInputStream palette = new DataInputStream(ImageTest.class.getResourceAsStream("/p"));
      palette.readUnsignedByte();
      int[] colours = new int[palette.readUnsignedByte()];
      for (int e = 1; e < colours.length; e++) {
         // Each colour is RGB565, widened to 8 bits per channel by repeating the top bits; for
         // example r = 31 gives 248 + 7 = 255.
         int c = palette.readShort();
         int r = c >> 11 & 31, g = c >> 5 & 63, b = c & 31;
         colours[e] = 0xff000000 | ((r << 3) + (r >> 2)) << 16 | ((g << 2) + (g >> 4)) << 8 | (b << 3) + (b >> 2);
      }
      // Records hold width, height, one skipped byte and the pixel indices, then a byte whose low
      // four bits count extra bytes to skip. Each record takes 1 + that count slots from slot 112,
      // and the loop stops once the count passes 129, so the last record read is the one that
      // covers slot 129.
      DataInputStream sheet = new DataInputStream(ImageTest.class.getResourceAsStream("/g2"));
      int slot = 112, width, height;
      byte[] indices;
      do {
         width = sheet.readUnsignedShort();
         height = sheet.readUnsignedShort();
         sheet.readUnsignedByte();
         indices = new byte[width * height];
         sheet.readFully(indices);
         int copies = sheet.readByte() & 15;
         sheet.skipBytes(copies);
         slot += 1 + copies;
      } while (slot <= CURSOR_SLOT);

      Phone.toMainMenu();
      Phone.choose(1);
      Phone.choose(28);
      // Frames load while the game starts, so the test waits until the mirror at slot 130 is
      // there.
      Phone.waitFor(() -> ((Object[]) Phone.get("frames"))[CURSOR_SLOT + 1] != null, 5000);
      Object[] frames = (Object[]) Phone.get("frames");
      Object frame = frames[CURSOR_SLOT], mirror = frames[CURSOR_SLOT + 1];
      assertEquals(width, frame.getClass().getMethod("getWidth").invoke(frame));
      assertEquals(height, frame.getClass().getMethod("getHeight").invoke(frame));
      int[] decoded = pixels(frame, width, height), mirrored = pixels(mirror, width, height);
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            int index = indices[y * width + x];
            int expected = index == 0 ? 0 : colours[index];
            // For index 0 only the alpha byte is checked, and it must be zero; every other pixel
            // must match its palette colour exactly.
            assertEquals(expected, index == 0 ? decoded[y * width + x] >>> 24 : decoded[y * width + x]);
            // Column x of the frame equals column width - 1 - x of the mirror.
            assertEquals(decoded[y * width + x], mirrored[y * width + width - 1 - x]);
         }
      }
   }
}
