import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
	// CRC-32 lookup table, built on first use
	private static int[] blockBuffer;
	/**
	 * Running CRC register, shared by updateCrc and writeChunk.
	 */
	private static int crc;
	/**
	 * Next write position in imageData.
	 */
	private static int bufferCount;
	private static int encodedLen;
	// true when the current frame holds 4-byte RGBA pixels instead of palette indices
	private static boolean bufferReady;
	private static byte[] ihdrType = "IHDR".getBytes();
	private static byte[] paletteChunk = "PLTE".getBytes();
	private static byte[] pngTransparencyTag = "tRNS".getBytes();
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static short[][] palettes;
	// true once the palettes have been loaded
	private static boolean paused = false;
	/**
	 * Staging area for one chunk's data; its 4096 bytes bound every chunk size.
	 */
	private static byte[] readBuffer = new byte[4096];
	/**
	 * PNG output from offset 0; the raw frame sits at the end.
	 */
	private static byte[] imageData = new byte[23103];
	/**
	 * Palette index of the current frame; 255 means RGBA.
	 */
	private static int frameCounter;
	// true when width and height are swapped in the encoded image
	private static boolean dirty;
	private static int cameraX;
	private static int cameraY;
	private static byte[] backBuffer = new byte[23103];
	private static int activeNode;
	private static Image[] frames = new Image[1054];
	private static int[] cellTable = new int[1054];
	private static int limitOffset;
	private static int value1 = 0;
	private static int value2 = 0;
	private static byte[] chunkData;
	private static Player music;
	/**
	 * Always kept within 0..100.
	 */
	private static int volume = 100;
	private static Object[] commandSlots;
	private static boolean paused2 = false;
	private static Font smallBoldFont = Font.getFont(64, 1, 8);
	private static Font mediumBoldFont = Font.getFont(64, 1, 0);
	private static Font largeBoldFont = Font.getFont(64, 1, 16);
	private static Font smallPlainFont = Font.getFont(0, 0, 8);
	private static int value3 = -1;
	private static int value4 = -1;
	private static Graphics auxGraphics = null;
	private static int value5;
	private static int value6;
	private static int value7;
	private static int value8;
	private static int value9;
	private static int value10;
	private static int value11;
	private static int value12;
	private static boolean flag1;
	private static int value13;
	private static boolean flag2;
	private static int value14;
	private static int value15;
	private static int value16;
	private static int value17;
	private static int value18;
	private static int[] intTable1 = new int[4];
	private static byte[] bytes1;
	private static byte[] bytes2;
	private static short[] gameFlags;
	private static int[] intTable2;
	private static boolean flag3;
	private static boolean flag4;
	private static byte byteValue1;
	private static boolean flag5;
	private static int value19;
	private static DataInputStream dataStream;
	private static String[] texts = new String[235];
	private static int[] intTable3 = new int[20];
	private static boolean[] flagTable1 = new boolean[111];
	private static boolean[] flagTable2 = new boolean[20];
	private static int value20 = 0;
	private static boolean flag6;
	private static Graphics graphics;
	private static boolean flag7 = false;
	private static boolean flag8;
	private static ByteArrayOutputStream byteOut;
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream byteIn;
	private static DataInputStream dataIn;
	private static boolean flag9;
	private static boolean flag10;
	private static boolean flag11;
	public static boolean flag12;
	private static boolean flag13;
	private static GameMidlet midlet;
	public static Thread gameThread;
	private static GameScreen instance;
	private static int value21;
	private static Object lock = new Object();
	private static boolean flag14;
	private static boolean flag15;
	private static boolean flag16;
	private static boolean flag17;
	private static boolean flag18;
	private static boolean flag19;
	private static boolean flag20;
	private static int value22;
	private static String text1;
	private static int[] intTable4 = new int[5];
	private static int[] intTable5 = new int[5];
	private static int[] intTable6 = new int[9];
	private static int value23;
	private static int value24;
	private static int value25;
	private static int value26;
	private static int value27;
	private static int value28;
	private static int value29;
	private static int value30;
	private static int value31;
	private static String text2;
	private static int value32;
	private static int value33;
	private static boolean flag21;
	private static Entity[] entities;
	private static int value34;
	private static int[] intTable7;
	private static int value35;
	private static int[] intTable8;
	private static int value36;
	private static int value37;
	private static int value38;
	private static int value39;
	private static int value40;
	private static Item[] items;
	private static int value41;
	private static int value42;
	private static int value43;
	private static int value44;
	private static int value45;
	private static int value46;
	private static int value47;
	private static int value48;
	private static int value49;
	private static int value50;
	private static int value51;
	private static int value52;
	private static int value53;
	private static int value54;
	private static int value55;
	private static int value56;
	private static String text3;
	private static short[] shortTable1 = new short[1800];
	private static short[] shortTable2 = new short[300];
	private static short[] shortTable3 = new short[80];
	private static int value57;
	private static int value58;
	private static int value59;
	private static int value60;
	private static int value61;
	private static int value62;
	private static int value63;
	private static int value64;
	private static int value65;
	private static int value66;
	private static int value67;
	private static int value68;
	private static int value69;
	private static int value70;
	private static int value71;
	private static String text4;
	private static boolean flag22;
	private static int value72;
	private static int value73;
	private static int value74;
	private static int value75;
	private static int value76;
	private static int value77;
	private static int value78;
	private static int value79;
	private static int value80;
	private static int value81;
	private static int value82;
	private static int value83;
	private static int value84;
	private static int value85;
	private static int value86;
	private static boolean flag23;
	private static Random random;
	private static String text5;
	private static int value87;
	private static boolean flag24;
	private static boolean flag25;
	private static boolean flag26;
	private static String text6;
	private static int value88;
	private static int value89;
	private static int value90;
	private static int value91;
	private static int value92;
	private static int value93;
	private static int value94;
	private static boolean flag27;
	private static int value95;
	private static int value96;
	private static int value97;
	private static int value98;
	private static int value99;
	private static int value100;
	private static int value101;
	private static int value102;
	private static int value103;
	private static int value104;
	private static int value105;
	private static int value106;
	private static int value107;
	private static int value108;
	private static int value109;
	private static int value110;
	private static int value111;
	private static int value112;
	private static int value113;
	private static String text7;
	private static String text8;
	private static boolean flag28;
	private static byte byteValue2;
	private static int[] intTable9;
	private static String text9;
	private static int value114;
	private static int value115;
	private static int value116;
	private static int value117;
	private static int[] intTable10;
	private static boolean flag29;
	private static int value118;
	private static boolean flag30;
	private static short[] shortTable4;
	private static boolean flag31;
	private static int[] intTable11;
	private static int value119;
	private static boolean flag32;
	private static boolean flag33;
	private static boolean flag34;
	private static boolean flag35;
	private static boolean flag36;
	private static short shortValue1;
	private static int value120;
	private static int value121;
	private static boolean flag37;
	private static boolean flag38;
	private static int value122;
	private static boolean flag39;
	private static Panel panel;
	private static int value123;
	private static int value124;
	private static int value125;
	private static int value126;
	private static int value127;
	private static int value128;
	private static int value129;
	private static int value130;
	private static int value131;
	private static int value132;
	private static int value133;
	private static int value134;
	private static boolean flag40;
	private static int value135;
	private static int value136;
	private static int value137;
	private static int value138;
	private static int value139;
	private static int value140;
	private static int value141;
	private static int value142;
	private static int value143;
	private static int value144;
	private static int value145;
	private static int value146;
	private static int value147;
	private static boolean flag41;
	private static boolean flag42;
	private static Zone[] zones;
	private static int[] intTable12;
	private static int[] intTable13;
	private static int[] intTable14;
	private static int value148;
	private static int value149;
	private static int value150;
	private static int[] intTable15;
	private static boolean flag43;
	private static boolean flag44;
	private static int value151;
	private static Effect[] effects;
	private static Projectile[] projectiles;
	private static int value152;
	private static int value153;

	private static void updateCrc(byte[] data, int len) {
		if (blockBuffer == null) {
			blockBuffer = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					if ((c & 1) != 0) {
						c = 0xEDB88320 ^ (c >>> 1);
					} else {
						c >>>= 1;
					}
				}
				blockBuffer[n] = c;
			}
		}

		for (int i = 0; i < len; i++) {
			// Masking with 0xFF discards the sign extension of data[i].
			crc = blockBuffer[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
		}

	}

	/**
	 * Big-endian, as PNG requires.
	 */
	private static void putIntAt(int i, int j) {
		readBuffer[i + 0] = (byte) (j >> 24);
		readBuffer[i + 1] = (byte) (j >>> 16);
		readBuffer[i + 2] = (byte) (j >>> 8);
		readBuffer[i + 3] = (byte) (j);
	}

	private static void appendBytes(byte abyte0[], int i) {
		for (int j = 0; j < i; j++)
			imageData[bufferCount++] = abyte0[j];

	}

	private static void appendInt(int i) {
		imageData[bufferCount++] = (byte) (i >> 24);
		imageData[bufferCount++] = (byte) (i >>> 16);
		imageData[bufferCount++] = (byte) (i >>> 8);
		imageData[bufferCount++] = (byte) i;
	}

	private static void writeChunk(byte abyte0[], int i) {
		// The CRC covers the type and data but not the length. It starts at all ones and is
		// inverted when written.
		crc = -1;
		appendInt(i);
		appendBytes(abyte0, 4);
		appendBytes(readBuffer, i);
		updateCrc(abyte0, 4);
		updateCrc(readBuffer, i);

		appendInt(~crc);
	}

	// Builds a PNG at the start of imageData from the raw frame data at offset i,
	// storing the pixels in uncompressed deflate blocks.
	private static int encodePng(int i) {
		bufferCount = 0;
		byte[] signature;
		// Fixed 8-byte PNG file signature.
		appendBytes(signature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
		// Width and height are swapped in the header after copyRotated, because that leaves the
		// pixels transposed.
		int j = dirty ? cameraY : cameraX;
		int k = dirty ? cameraX : cameraY;
		int l = frameCounter;

		putIntAt(0, j);
		putIntAt(4, k);

		readBuffer[8] = 8;
		// Palette index 255 selects truecolour with alpha (type 6); any other index selects
		// indexed colour (type 3). Bit depth 8; compression, filter and interlace are all 0.
		bufferReady = l == 255;
		if (bufferReady) {
			readBuffer[9] = 6;
		} else {
			readBuffer[9] = 3;
		}
		readBuffer[10] = 0;
		readBuffer[11] = 0;
		readBuffer[12] = 0;
		
		writeChunk(ihdrType, 13);
		if (l != 255) {
			for (int p = 1; p < palettes[l].length; p++) {
				short word0 = palettes[l][p];
				int r = word0 >> 11 & 0x1f;
				// Expands RGB565 channels to 8 bits by repeating the high bits. For example, r=31
				// gives 248+7 = 255 and g=63 gives 252+15 = 255.
				readBuffer[p * 3] = (byte) ((r << 3) + (r >> 2));
				int g = word0 >> 5 & 0x3f;
				readBuffer[p * 3 + 1] = (byte) ((g << 2) + (g >> 4));
				int b = word0 & 0x1f;
				readBuffer[p * 3 + 2] = (byte) ((b << 3) + (b >> 2));
			}

			writeChunk(paletteChunk, palettes[l].length * 3 + 3);
			// readBuffer[0] still holds the top byte of the width from IHDR. Width is at most
			// 65535, so that byte is 0 and palette index 0 is fully transparent. Indices beyond
			// the tRNS length stay opaque.
			writeChunk(pngTransparencyTag, 1);
		}
		// The raw data's offset from activeNode; it is 0 when called with activeNode.
		limitOffset = i - activeNode;
		// Two-byte zlib stream header, sent as its own IDAT chunk before the stored blocks.
		readBuffer[0] = (byte) 120;
		readBuffer[1] = (byte) 218;
		
		writeChunk(idatTag, 2);
		int adlerA = 1;
		int adlerB = 0;
		// Counts output positions, not bytes: one per pixel plus one filter byte per row. For
		// example, width 10 and height 4 give (10+1)*4 = 44.
		int remaining = (j + 1) * k;
		int position = 0;
		// A do-while, so even when there are no positions one empty final block is still written.
		do {
			int n = remaining;
			// Caps each stored block so it fits readBuffer after the 5-byte header. RGBA positions
			// take up to 4 bytes each, so 1015*4+5 = 4065. Indexed positions take 1 byte each, so
			// 4087+5 = 4092.
			if (l == 255 && n> 1015) {
				n = 1015;
			} else if (n > 4087) {
				n = 4087;
			}
			remaining -= n;
			if (l == 255) {
				int pc = 0;
				for (int p = 0; p < n; p++) {
					// the first byte of each row is the filter byte
					int alpha = 0;
					// Position 0 of every row of j+1 positions is the filter byte. It is written
					// as 0 (no filter) and consumes no source data.
					if (position % (j + 1) != 0) {
						int r = imageData[i++];
						int g = imageData[i++];
						int b = imageData[i++];
						alpha = imageData[i++];

						if (alpha < 0)
							alpha += 256;
						if (b < 0)
							b += 256;
						if (g < 0)
							g += 256;
						if (r < 0) {
							r += 256;
						}

						// The first three source bytes of a pixel are written in reverse order.
						// The fourth (alpha) stays last.
						readBuffer[pc + 5] = (byte) b;
						adlerA = adlerA + b;
						adlerB = adlerB + adlerA;
						adlerA %= 65521;
						adlerB %= 65521;
						pc++;

						readBuffer[pc + 5] = (byte) g;
						adlerA = adlerA + g;
						adlerB = adlerB + adlerA;
						adlerA %= 65521;
						adlerB %= 65521;
						pc++;

						readBuffer[pc + 5] = (byte) r;
						adlerA = adlerA + r;
						adlerB = adlerB + adlerA;
						adlerA %= 65521;
						adlerB %= 65521;
						pc++;
					}
					position++;

					// For a filter position alpha is still 0, so this one write emits the filter
					// byte. For a pixel it emits the alpha byte.
					readBuffer[pc + 5] = (byte) alpha;
					int i2 = alpha;
					if (i2 < 0) {
						i2 += 256;
					}
					// Adler-32 runs over the uncompressed stream, filter bytes included. Bytes are
					// widened to 0..255 first because Java bytes are signed.
					adlerA = adlerA + i2;
					adlerB = adlerB + adlerA;
					adlerA %= 65521;
					adlerB %= 65521;
					pc++;
				}
				n = pc;
			} else {
				for (int pc = 0; pc < n; pc++) {
					int q = 0;
					if (position % (j + 1) != 0) {
						q = imageData[i++];
					}
					position++;

					readBuffer[pc + 5] = (byte) q;
					int i2 = q;
					if (i2 < 0) {
						i2 += 256;
					}
					adlerA = adlerA + i2;
					adlerB = adlerB + adlerA;
					adlerA %= 65521;
					adlerB %= 65521;
				}
			}
			// Deflate stored block header: BFINAL is set only on the last block, and BTYPE is 00.
			if (remaining == 0) {
				readBuffer[0] = (byte) 1;
			} else {
				readBuffer[0] = (byte) 0;
			}
			// LEN is little-endian, followed by NLEN, its ones' complement. n stays at or below
			// 4087, so both fit in 16 bits.
			readBuffer[1] = (byte) n;
			readBuffer[2] = (byte) (n >>> 8);
			readBuffer[3] = (byte) (65535 - n);
			readBuffer[4] = (byte) (65535 - n >>> 8);

			writeChunk(idatTag, n + 5);
		} while (remaining > 0);
		// The Adler-32 trailer goes big-endian in its own IDAT chunk after the last block.
		putIntAt(0, (adlerB << 16) + adlerA);

		writeChunk(idatTag, 4);

		writeChunk(iendTag, 0);


		encodedLen = bufferCount;
		// The read position just past this frame's raw data.
		return i;
	}

	private static Image createImage(byte[] data, int offset, int len) {
		Image image = null;
		

		// Decodes the PNG from the start of data.
		image = Image.createImage(data, 0, len);

		return image;
	}

	private static void copyFlipped(boolean flipH, boolean flipV) {
		dirty = false;
		int step = 1;
		int dWidth = 0;
		int dstOffset = activeNode + limitOffset;
		int srcOffset = limitOffset;
		if (flipH) {
			step = -1;
			// With flipH the copy starts at the row end and steps back; adding 2*width then jumps
			// to the end of the next row. For example, width 3 writes 2,1,0 and then 5,4,3.
			dstOffset += bufferReady ? ((cameraX - 1) << 2) : (cameraX - 1);
			if (!flipV) {
				dWidth = cameraX << 1;
			}
		}
		if (flipV) {
			dstOffset += bufferReady ? (cameraX * (cameraY - 1) << 2) : (cameraX * (cameraY - 1));
			if (!flipH) {
				dWidth = -cameraX << 1;
			}
		}
		for (int row = 0; row < cameraY; row++) {
			for (int col = 0; col < cameraX; col++) {
				imageData[dstOffset] = backBuffer[srcOffset];
				if (bufferReady) {
					imageData[dstOffset + 1] = backBuffer[srcOffset + 1];
					imageData[dstOffset + 2] = backBuffer[srcOffset + 2];
					imageData[dstOffset + 3] = backBuffer[srcOffset + 3];
					dstOffset += step << 2;
					srcOffset += 4;
				} else {
					dstOffset += step;
					srcOffset++;
				}
			}

			dstOffset += bufferReady ? (dWidth << 2) : dWidth;
		}

	}

	private static void copyRotated(boolean rotateLeft, boolean flipVertical) {
		dirty = true;
		int dMultiplier = cameraY;
		// Output rows are cameraY wide. Source (r,c) lands at c*h+r by default, c*h+(h-1-r) with
		// rotateLeft, (w-1-c)*h+r with flipVertical, and (w-1-c)*h+(h-1-r) with both. For example,
		// w=3, h=2, (1,2) lands at 5.
		int dHeight = -cameraX * cameraY + 1;
		int dstOffset = activeNode + limitOffset;
		int srcOffset = limitOffset;
		if (rotateLeft && flipVertical) {
			dMultiplier = -cameraY;
			dHeight = cameraY * cameraX - 1;
			dstOffset += bufferReady ? (cameraX * cameraY - 1 << 2) : (cameraX * cameraY - 1);
		} else if (rotateLeft) {
			dHeight = -cameraY * cameraX - 1;
			dstOffset += bufferReady ? ((cameraY - 1) << 2) : (cameraY - 1);
		} else if (flipVertical) {
			dHeight = cameraY * cameraX + 1;
			dMultiplier = -cameraY;
			dstOffset += bufferReady ? (cameraY * (cameraX - 1) << 2) : (cameraY * (cameraX - 1));
		}
		for (int row = 0; row < cameraY; row++) {
			for (int col = 0; col < cameraX; col++) {
				
				imageData[dstOffset] = backBuffer[srcOffset];
				if (bufferReady) {
					imageData[dstOffset + 1] = backBuffer[srcOffset + 1];
					imageData[dstOffset + 2] = backBuffer[srcOffset + 2];
					imageData[dstOffset + 3] = backBuffer[srcOffset + 3];
					dstOffset += dMultiplier << 2;
					srcOffset += 4;
				} else {
					dstOffset += dMultiplier;
					srcOffset++;
				}
			}

			dstOffset += bufferReady ? (dHeight << 2) : dHeight;
		}

	}

	private static int findFrame(int frameIndex, int kind) {
		int frame = gameFlags[frameIndex + 1364];
		if (kind != 0) {
			int item;
			// A non-zero kind scans tags from the base slot and returns the slot after a match.
			// Without a match the scan stops at the 15 marker.
			while ((item = cellTable[frame]) != 15) {
				frame++;
				if (item == kind) {

					return frame;
				}
			}
		}
		return frame;
	}

	private static int getFrameHeight(int frameIndex) {
		int frame = findFrame(frameIndex, 0);
		return frames[frame].getHeight();
	}

	private static int getFrameWidth(int frameIndex) {
		int frame = findFrame(frameIndex, 0);
		return frames[frame].getWidth();
	}

	private static void loadSpriteSheet(int sheet) {
		int frame = gameFlags[sheet + 1354];
		if (!paused) {
			try {
				loadResource("p", 0L);
				// Format: a palette count, then per palette an entry count followed by count-1
				// shorts. Entry 0 is not stored and stays 0.
				palettes = new short[dataStream.readUnsignedByte()][];
				for (int p = 0; p < palettes.length; p++) {
					palettes[p] = new short[dataStream.readUnsignedByte()];
					for (int e = 1; e < palettes[p].length; e++) {
						palettes[p][e] = dataStream.readShort();
					}
				}
				// Set only after a full read, so a failed load is retried on the next call.
				paused = true;
			} catch (Exception exception) {
			}
		}
		// Only the first slot of the sheet is checked to decide whether it is loaded.
		if (frames[frame] != null) {
			return;
		}
		try {
			loadResource(new StringBuffer().append("g").append(sheet).toString(), 0L);
			
			while (frame < gameFlags[1354 + (sheet + 1)]) {
				loadFrameType(2, frame);
				frame = loadFrames(frame);
			}
			closeStream();
		} catch (Exception exception) {
		}
	}

	private static void unloadSprite(int sheet) {
		// Clears the sheet's slots so the next loadSpriteSheet reloads them. Palettes stay loaded.
		for (int frame = gameFlags[sheet + 1354]; frame < gameFlags[1354 + (sheet + 1)]; frame++) {
			frames[frame] = null;
		}

	}

	private static int loadFrames(int frameIndex) {
		try {
			cameraX = dataStream.readUnsignedShort();
			cameraY = dataStream.readUnsignedShort();
			frameCounter = dataStream.readUnsignedByte();
			int i2 = (frameCounter == 255 ? cameraX << 2 : cameraX) * cameraY;
			// Places the raw frame at the end of imageData so the PNG, written from offset 0,
			// grows toward it. For example, a 40x30 indexed frame gives i2=1200 and k=21902.
			int k = 23103 - i2 - 1;
			readBlock(k, i2, imageData);
			dirty = false;
			activeNode = k;
			
			// Keeps an untouched copy, because every transform rebuilds from the original and the
			// encoder overwrites the start of imageData.
			for (int j1 = 0; j1 < i2; j1++) {
				backBuffer[j1] = imageData[j1 + k];
			}
			encodePng(k);
			frames[frameIndex] = createImage(imageData, 0, encodedLen);
			byte byte0 = dataStream.readByte();
			// Only the low 4 bits count transform codes, so there are at most 15.
			int i1 = byte0 & 0xf;
			if (i1 > 0) {
				int transforms[] = new int[i1];
				for (int l1 = 0; l1 < i1; l1++) {
					transforms[l1] = dataStream.readByte();
				}

				for (int i = 0; i < i1; i++) {
					int j = transforms[i];
					for (int k1 = 0; k1 < limitOffset; k1++) {
						imageData[k1 + activeNode] = backBuffer[k1];
					}

					switch (j) {
						case 1 : // '\001'
							copyRotated(true, false);
							break;

						case 2 : // '\002'
							copyFlipped(true, true);
							break;

						case 3 : // '\003'
							copyRotated(false, true);
							break;

						case 4 : // '\004'
							copyFlipped(true, false);
							break;

						case 5 : // '\005'
							copyFlipped(false, true);
							break;

						case 6 : // '\006'
							copyRotated(false, false);
							break;

						case 7 : // '\007'
							copyRotated(true, true);
							break;
					}
					encodePng(activeNode);
					frames[frameIndex + 1] = createImage(imageData, 0, encodedLen);
					// cellTable[s] tags the image stored in slot s+1 with its transform code.
					cellTable[frameIndex] = transforms[i];
					frameIndex++;
				}

				// 15 ends the tag list that findFrame scans.
				cellTable[frameIndex] = 15;
			}
		} catch (Exception exception) {
		}
		// Returns the first slot after this frame and its transformed copies, even when reading
		// failed.
		return frameIndex + 1;
	}

	private static void drawFrame(int frameIndex, int x, int y, int anchor, int rotation) {
		int w = getFrameWidth(frameIndex);
		int h = getFrameHeight(frameIndex);
		// These codes produce transposed images, so alignment uses the swapped size.
		if (rotation == 1 || rotation == 3 || rotation == 6 || rotation == 7) {
			int temp = w;
			w = h;
			h = temp;
		}
		x -= alignOffsetX(anchor, w);
		y -= alignOffsetY(anchor, h);
		int frame = findFrame(frameIndex, rotation);
		graphics.drawImage(frames[frame], x, y, 0);

	}

	private static String getMimeType(int i) {
		switch (i) {
			case 1 : // '\001'
				return "audio/midi";

			case 3 : // '\003'
				return "audio/x-wav";

			case 4 : // '\004'
				return "audio/amr";

			case 9 : // '\t'
				return "audio/mpeg";

			case 15 : // '\017'
				return "audio/aac";

			case 16 : // '\020'
				return "audio/mp4";
		}
		return null;
	}

	private static void setVolume(int level) {
		if (!paused2) {
			initVolume();
		}
		// Scales 0..64 to 0..100, so 64 gives 100 and 32 gives 50. The result is clamped
		// afterwards.
		level = level * 100 >> 6 << 8 >> 8;
		if (level > 100) {
			level = 100;
		} else if (level < 0) {
			level = 0;
		}
		volume = level;
		for (int l = 0; l < 25; l++) {
			if (commandSlots[l] instanceof Player) {
				try {
					((VolumeControl) ((Player) commandSlots[l]).getControl("VolumeControl")).setLevel(volume);
				} catch (Exception exception1) {
				}
			}
		}

		// instanceof is false for null, so this also skips when no music is set.
		if (music instanceof Player) {
			try {
				((VolumeControl) ((Controllable) music).getControl("VolumeControl")).setLevel(volume);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Runs once, guarded by paused2, and must run before commandSlots is read.
	 */
	private static void initVolume() {
		chunkData = new byte[2];
		commandSlots = new Object[25];
		for (int i = 0; i < 2; i++) {
			chunkData[i] = 0;
		}

		paused2 = true;
	}
}
