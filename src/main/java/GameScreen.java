import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	// CRC-32 lookup table, built on first use
	private static int[] crcTable;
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
	private static boolean imageHasAlpha;
	private static byte[] chunkIhdr = "IHDR".getBytes();
	private static byte[] chunkPlte = "PLTE".getBytes();
	private static byte[] chunkTrns = "tRNS".getBytes();
	private static byte[] chunkIend = "IEND".getBytes();
	private static byte[] chunkIdat = "IDAT".getBytes();
	private static short[][] palettes;
	// true once the palettes have been loaded
	private static boolean palettesReady = false;
	/**
	 * Staging area for one chunk's data; its 4096 bytes bound every chunk size.
	 */
	private static byte[] chunkBuffer = new byte[4096];
	/**
	 * PNG output from offset 0; the raw frame sits at the end.
	 */
	private static byte[] imageData = new byte[23103];
	/**
	 * Palette index of the current frame; 255 means RGBA.
	 */
	private static int framePalette;
	// true when width and height are swapped in the encoded image
	private static boolean frameTransposed;
	private static int rawFrameWidth;
	private static int rawFrameHeight;
	private static byte[] imageDataCopy = new byte[23103];
	private static int rawDataOffset;
	private static Image[] frames = new Image[1054];
	private static int[] frameTransforms = new int[1054];
	private static int rawDataDelta;
	private static int soundEndTime = 0;
	private static int soundPriority = 0;
	private static byte[] audioStates;
	private static Player music;
	/**
	 * Always kept within 0..100.
	 */
	private static int volume = 100;
	private static Object[] soundResources;
	private static boolean soundInitialized = false;
	/**
 * Proportional bold fonts in small, medium and large sizes, plus the plain system small font.
 */
	private static Font smallBoldFont = Font.getFont(64, 1, 8);
	private static Font mediumBoldFont = Font.getFont(64, 1, 0);
	private static Font largeBoldFont = Font.getFont(64, 1, 16);
	private static Font smallPlainFont = Font.getFont(0, 0, 8);
	private static int cachedFontStyle = -1;
	private static int cachedFontFrame = -1;
	private static Graphics cachedFontGraphics = null;
	// Current clip rectangle
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int frameCount;
	private static int currentTime;
	private static int gameTime;
	private static int frameDelta;
	private static boolean blinkOn;
	private static int lastBlinkTime;
	private static boolean timingFlag;
	private static int rawTime;
	private static int previousTime;
	private static int timeSampleCount;
	private static int averageFrameTime;
	private static int timeBase;
	private static int[] frameTimeSamples = new int[4];
	private static byte[] settings;
	private static byte[] headerData;
	private static short[] gameTable;
	private static int[] resourceOffsets;
	private static boolean initialized;
	private static boolean started;
	private static byte savedVolume;
	private static boolean waitMessagePending;
	private static int waitDotCounter;
	private static DataInputStream dataStream;
	/**
     * strings holds 235 entries, and indexes up to 234 are used below.
     */
	private static String[] strings = new String[235];
	private static int[] keyQueue = new int[20];
	private static boolean[] keyDown = new boolean[111];
	private static boolean[] keyQueuePressed = new boolean[20];
	private static int keyQueueSize = 0;
	private static boolean keyEvent;
	private static Graphics graphics;
	private static boolean repaintRequested = false;
	private static boolean paintDone;
	private static ByteArrayOutputStream byteOut;
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream byteIn;
	private static DataInputStream dataIn;
	private static boolean gameStarted;
	private static boolean inGame;
	private static boolean forcedPaint;
	public static boolean suspended;
	private static boolean needsRepaint;
	private static GameMidlet midlet;
	public static Thread gameThread;
	private static GameScreen instance;
	private static int lastKeyTime;
	private static Object keyLock = new Object();
	private static boolean idle;
	private static boolean soundPromptPending;
	private static boolean exitRequested;
	private static boolean soundPromptActive;
	private static boolean confirmActive;
	private static boolean soundPromptShown;
	private static boolean menusInitialized;
	private static int confirmedItem;
	private static String dialogText;
	/**
     * menuStack holds at most 5 pages, and menuDepth indexes the top one.
     */
	private static int[] menuStack = new int[5];
	private static int[] selectionStack = new int[5];
	private static int[] visibleItems = new int[9];
	private static int menuDepth;
	private static int selectedIndex;
	private static int menuItemCount;
	private static int menuType;
	private static int menuTitle;
	private static int firstVisible;
	private static int pendingMenu;
	private static int resumeMenu;
	private static int visibleRows;
	private static String menuText;
	private static int lastDelta;
	private static int focusMode;
	private static boolean eventsEnabled;
	// Node pool; freeSlots holds the unused slot indices
	private static UiNode[] nodes;
	private static int nodeTotal;
	private static int[] eventArgs;
	private static int nextNodeId;
	private static int[] freeSlots;
	private static int freeSlotCount;
	private static int tickAccumulator;
	private static int focusId;
	private static int navigationMode;
	private static int foundNode;
	private static KeyBinding[] bindings;
	private static int bindingCount;
	private static int requestedFocus;
	// Bounding box of a node's children, filled by computeChildBounds
	private static int childrenMinX;
	private static int childrenMinY;
	private static int childrenMaxX;
	private static int childrenMaxY;
	private static int textScroll;
	private static int scrollStart;
	private static int scrollDuration;
	private static int scrollStartTime;
	private static int scrollDistance;
	private static int scrollVelocity;
	private static int scrollAccumulator;
	private static int spareScrollState;
	private static int textScrollMode;
	private static int savedTextScrollMode;
	private static String textContent;
	private static short[] glyphRuns = new short[1800];
	private static short[] lineOffsets = new short[300];
	private static short[] imageRuns = new short[80];
	private static int runCount;
	private static int imageRunCount;
	private static int scrollLines;
	private static int lineCount;
	private static int viewHeight;
	private static int textHeight;
	private static int textSourceId;
	private static int savedSourceId;
	private static int stopLine;
	private static int linesPerPage;
	private static int textPageCount;
	private static int lastLine;
	private static int savedFont;
	private static int savedLineWidth;
	private static int savedViewHeight;
	private static String savedText;
	private static boolean savedCentered;
	private static int savedBoxX;
	private static int savedBoxY;
	private static int savedBoxWidth;
	private static int savedBoxHeight;
	private static int savedTextX;
	private static int savedTextY;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int textX;
	private static int textY;
	private static int maxLineWidth;
	private static int boxFont;
	private static int topLine;
	private static boolean layoutReady;
	private static Random random;
	private static String queuedMessage;
	private static int queuedMessageId;
	private static boolean queuedMessageFlag;
	private static boolean messageQueued;
	private static boolean dialogVisible;
	private static String dialogMessage;
	private static int dialogTarget;
	private static int dialogId;
	private static int fadeTimer;
	private static int scrollUpButton;
	private static int scrollDownButton;
	private static int closeDelay;
	private static int dialogContentHeight;
	private static boolean dialogAllowsClose;
	private static int sliderNode;
	private static int sliderTop;
	private static int sliderBottom;
	private static int sliderLeft;
	private static int sliderRight;
	private static int sliderTargetX;
	private static int sliderSpare;
	private static int currentTrophy;
	private static int arrowLeft;
	private static int arrowRight;
	private static int trophyPageCount;
	private static int sliderInset;
	private static int detailTop;
	private static int titleOffset;
	private static int titleVelocity;
	private static int titleAccel;
	private static int overrideId;
	private static int tickerX;
	private static int preselectedItem;
	private static String hintText;
	private static String lastHintText;
	private static boolean menuReady;
	private static byte savedSoundFlag;
	private static int[] trophyIds;
	private static String categoryTitle;
	private static int listUpArrow;
	private static int listDownArrow;
	private static int menuListNode;
	private static int menuContentHeight;
	private static int[] iconFrames;
	private static boolean loginPending;
	private static int defaultServiceScreen;
	private static boolean updateBlocked;
	private static short[] sineTable;
	private static boolean awaitingRepaint;
	private static int[] levelScores;
	private static int gameMode;
	private static boolean gameOver;
	private static boolean gameEndShown;
	private static boolean gameEndStarted;
	private static boolean firstFrame;
	private static boolean limitedBoard;
	private static short boardWidth;
	private static int shotStep;
	private static int completionTimer;
	private static boolean limitReached;
	private static boolean musicUpdatePending;
	private static int playState;
	private static boolean resumeFlag;
	private static RecordState gameState;
	private static int easedUpperRed;
	private static int easedUpperGreen;
	private static int easedUpperBlue;
	private static int easedMiddleRed;
	private static int easedMiddleGreen;
	private static int easedMiddleBlue;
	private static int easedLowerRed;
	private static int easedLowerGreen;
	private static int easedLowerBlue;
	private static int cursorCol;
	private static int cursorRow;
	private static int cursorFlipDir;
	private static boolean canRotate;
	private static int boardX;
	private static int boardY;
	private static int portraitX;
	private static int portraitY;
	private static int hudBaseY;
	private static int supplyRowY;
	private static int supplyBounceTimer;
	private static int shakeOffsetY;
	private static int shakeOffsetX;
	private static int shakePhase;
	private static int comboTimer;
	private static int shownProgress;
	private static int currentTheme;
	private static boolean frameLock;
	private static boolean hintDialogOpen;
	private static FlagSet[] tiles;
	private static int[] tileKindWeights;
	private static int[] neighbors;
	private static int[] connections;
	private static int sourcePhaseToggle;
	private static int selectedTile;
	private static int hoverTile;
	private static int[] frameTable;
	private static boolean bonusActive;
	private static boolean bonusShown;
	private static int shotSpeed;
	private static Shot[] shots;
	private static Popup[] popups;
	private static int popupIndex;
	private static int lastTickTime;

	private static void updateCrc(byte[] data, int len) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					if ((c & 1) != 0) {
						c = 0xEDB88320 ^ (c >>> 1);
					} else {
						c >>>= 1;
					}
				}
				crcTable[n] = c;
			}
		}

		for (int i = 0; i < len; i++) {
			// Masking with 0xFF discards the sign extension of data[i].
			crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
		}

	}

	/**
	 * Big-endian, as PNG requires.
	 */
	private static void putIntAt(int offset, int value) {
		chunkBuffer[offset + 0] = (byte) (value >> 24);
		chunkBuffer[offset + 1] = (byte) (value >>> 16);
		chunkBuffer[offset + 2] = (byte) (value >>> 8);
		chunkBuffer[offset + 3] = (byte) (value);
	}

	private static void appendBytes(byte bytes[], int count) {
		for (int j = 0; j < count; j++)
			imageData[bufferCount++] = bytes[j];

	}

	private static void appendInt(int value) {
		imageData[bufferCount++] = (byte) (value >> 24);
		imageData[bufferCount++] = (byte) (value >>> 16);
		imageData[bufferCount++] = (byte) (value >>> 8);
		imageData[bufferCount++] = (byte) value;
	}

	private static void writeChunk(byte type[], int length) {
		// The CRC covers the type and data but not the length. It starts at all ones and is
		// inverted when written.
		crc = -1;
		appendInt(length);
		appendBytes(type, 4);
		appendBytes(chunkBuffer, length);
		updateCrc(type, 4);
		updateCrc(chunkBuffer, length);

		appendInt(~crc);
	}

	// Builds a PNG at the start of imageData from the raw frame data at offset readPos,
	// storing the pixels in uncompressed deflate blocks.
	private static int encodePng(int readPos) {
		bufferCount = 0;
		// Fixed 8-byte PNG file signature.
		appendBytes(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
		// Width and height are swapped in the header after copyRotated, because that leaves the
		// pixels transposed.
		int width = frameTransposed ? rawFrameHeight : rawFrameWidth;
		int height = frameTransposed ? rawFrameWidth : rawFrameHeight;

		putIntAt(0, width);
		putIntAt(4, height);

		chunkBuffer[8] = 8;
		// Palette index 255 selects truecolour with alpha (type 6); any other index selects
		// indexed colour (type 3). Bit depth 8; compression, filter and interlace are all 0.
		imageHasAlpha = framePalette == 255;
		if (imageHasAlpha) {
			chunkBuffer[9] = 6;
		} else {
			chunkBuffer[9] = 3;
		}
		chunkBuffer[10] = 0;
		chunkBuffer[11] = 0;
		chunkBuffer[12] = 0;
		
		writeChunk(chunkIhdr, 13);
		if (framePalette != 255) {
			for (int p = 1; p < palettes[framePalette].length; p++) {
				short color = palettes[framePalette][p];
				int r = color >> 11 & 0x1f;
				// Expands RGB565 channels to 8 bits by repeating the high bits. For example, r=31
				// gives 248+7 = 255 and g=63 gives 252+15 = 255.
				chunkBuffer[p * 3] = (byte) ((r << 3) + (r >> 2));
				int g = color >> 5 & 0x3f;
				chunkBuffer[p * 3 + 1] = (byte) ((g << 2) + (g >> 4));
				int b = color & 0x1f;
				chunkBuffer[p * 3 + 2] = (byte) ((b << 3) + (b >> 2));
			}

			writeChunk(chunkPlte, palettes[framePalette].length * 3 + 3);
			// chunkBuffer[0] still holds the top byte of the width from IHDR. Width is at most
			// 65535, so that byte is 0 and palette index 0 is fully transparent. Indices beyond
			// the tRNS length stay opaque.
			writeChunk(chunkTrns, 1);
		}
		// The raw data's offset from rawDataOffset; it is 0 when called with rawDataOffset.
		rawDataDelta = readPos - rawDataOffset;
		// Two-byte zlib stream header, sent as its own IDAT chunk before the stored blocks.
		chunkBuffer[0] = (byte) 120;
		chunkBuffer[1] = (byte) 218;
		
		writeChunk(chunkIdat, 2);
		int adlerA = 1;
		int adlerB = 0;
		// Counts output positions, not bytes: one per pixel plus one filter byte per row. For
		// example, width 10 and height 4 give (10+1)*4 = 44.
		int remaining = (width + 1) * height;
		int position = 0;
		// A do-while, so even when there are no positions one empty final block is still written.
		do {
			int blockLength = remaining;
			// Caps each stored block so it fits chunkBuffer after the 5-byte header. RGBA positions
			// take up to 4 bytes each, so 1015*4+5 = 4065. Indexed positions take 1 byte each, so
			// 4087+5 = 4092.
			if (framePalette == 255 && blockLength> 1015) {
				blockLength = 1015;
			} else if (blockLength > 4087) {
				blockLength = 4087;
			}
			remaining -= blockLength;
			if (framePalette == 255) {
				int outPos = 0;
				for (int p = 0; p < blockLength; p++) {
					// the first byte of each row is the filter byte
					int alpha = 0;
					// Position 0 of every row of width+1 positions is the filter byte. It is written
					// as 0 (no filter) and consumes no source data.
					if (position % (width + 1) != 0) {
						int r = imageData[readPos++];
						int g = imageData[readPos++];
						int b = imageData[readPos++];
						alpha = imageData[readPos++];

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
						chunkBuffer[outPos + 5] = (byte) b;
						adlerA = adlerA + b;
						adlerB = adlerB + adlerA;
						adlerA %= 65521;
						adlerB %= 65521;
						outPos++;

						chunkBuffer[outPos + 5] = (byte) g;
						adlerA = adlerA + g;
						adlerB = adlerB + adlerA;
						adlerA %= 65521;
						adlerB %= 65521;
						outPos++;

						chunkBuffer[outPos + 5] = (byte) r;
						adlerA = adlerA + r;
						adlerB = adlerB + adlerA;
						adlerA %= 65521;
						adlerB %= 65521;
						outPos++;
					}
					position++;

					// For a filter position alpha is still 0, so this one write emits the filter
					// byte. For a pixel it emits the alpha byte.
					chunkBuffer[outPos + 5] = (byte) alpha;
					int unsignedByte = alpha;
					if (unsignedByte < 0) {
						unsignedByte += 256;
					}
					// Adler-32 runs over the uncompressed stream, filter bytes included. Bytes are
					// widened to 0..255 first because Java bytes are signed.
					adlerA = adlerA + unsignedByte;
					adlerB = adlerB + adlerA;
					adlerA %= 65521;
					adlerB %= 65521;
					outPos++;
				}
				blockLength = outPos;
			} else {
				for (int outPos = 0; outPos < blockLength; outPos++) {
					int pixel = 0;
					if (position % (width + 1) != 0) {
						pixel = imageData[readPos++];
					}
					position++;

					chunkBuffer[outPos + 5] = (byte) pixel;
					int unsignedByte = pixel;
					if (unsignedByte < 0) {
						unsignedByte += 256;
					}
					adlerA = adlerA + unsignedByte;
					adlerB = adlerB + adlerA;
					adlerA %= 65521;
					adlerB %= 65521;
				}
			}
			// Deflate stored block header: BFINAL is set only on the last block, and BTYPE is 00.
			if (remaining == 0) {
				chunkBuffer[0] = (byte) 1;
			} else {
				chunkBuffer[0] = (byte) 0;
			}
			// LEN is little-endian, followed by NLEN, its ones' complement. blockLength stays at or below
			// 4087, so both fit in 16 bits.
			chunkBuffer[1] = (byte) blockLength;
			chunkBuffer[2] = (byte) (blockLength >>> 8);
			chunkBuffer[3] = (byte) (65535 - blockLength);
			chunkBuffer[4] = (byte) (65535 - blockLength >>> 8);

			writeChunk(chunkIdat, blockLength + 5);
		} while (remaining > 0);
		// The Adler-32 trailer goes big-endian in its own IDAT chunk after the last block.
		putIntAt(0, (adlerB << 16) + adlerA);

		writeChunk(chunkIdat, 4);

		writeChunk(chunkIend, 0);


		encodedLen = bufferCount;
		// The read position just past this frame's raw data.
		return readPos;
	}

	private static Image createImage(byte[] data, int offset, int len) {
		Image image;
		

		// Decodes the PNG from the start of data.
		image = Image.createImage(data, 0, len);

		return image;
	}

	private static void copyFlipped(boolean flipH, boolean flipV) {
		frameTransposed = false;
		int step = 1;
		int rowStep = 0;
		int dstOffset = rawDataOffset + rawDataDelta;
		int srcOffset = rawDataDelta;
		if (flipH) {
			step = -1;
			// With flipH the copy starts at the row end and steps back; adding 2*width then jumps
			// to the end of the next row. For example, width 3 writes 2,1,0 and then 5,4,3.
			dstOffset += imageHasAlpha ? ((rawFrameWidth - 1) << 2) : (rawFrameWidth - 1);
			if (!flipV) {
				rowStep = rawFrameWidth << 1;
			}
		}
		if (flipV) {
			dstOffset += imageHasAlpha ? (rawFrameWidth * (rawFrameHeight - 1) << 2) : (rawFrameWidth * (rawFrameHeight - 1));
			if (!flipH) {
				rowStep = -rawFrameWidth << 1;
			}
		}
		for (int row = 0; row < rawFrameHeight; row++) {
			for (int col = 0; col < rawFrameWidth; col++) {
				imageData[dstOffset] = imageDataCopy[srcOffset];
				if (imageHasAlpha) {
					imageData[dstOffset + 1] = imageDataCopy[srcOffset + 1];
					imageData[dstOffset + 2] = imageDataCopy[srcOffset + 2];
					imageData[dstOffset + 3] = imageDataCopy[srcOffset + 3];
					dstOffset += step << 2;
					srcOffset += 4;
				} else {
					dstOffset += step;
					srcOffset++;
				}
			}

			dstOffset += imageHasAlpha ? (rowStep << 2) : rowStep;
		}

	}

	private static void copyRotated(boolean rotateLeft, boolean flipVertical) {
		frameTransposed = true;
		int step = rawFrameHeight;
		// Output rows are rawFrameHeight wide. Source (r,c) lands at c*h+r by default, c*h+(h-1-r) with
		// rotateLeft, (w-1-c)*h+r with flipVertical, and (w-1-c)*h+(h-1-r) with both. For example,
		// w=3, h=2, (1,2) lands at 5.
		int rowStep = -rawFrameWidth * rawFrameHeight + 1;
		int dstOffset = rawDataOffset + rawDataDelta;
		int srcOffset = rawDataDelta;
		if (rotateLeft && flipVertical) {
			step = -rawFrameHeight;
			rowStep = rawFrameHeight * rawFrameWidth - 1;
			dstOffset += imageHasAlpha ? (rawFrameWidth * rawFrameHeight - 1 << 2) : (rawFrameWidth * rawFrameHeight - 1);
		} else if (rotateLeft) {
			rowStep = -rawFrameHeight * rawFrameWidth - 1;
			dstOffset += imageHasAlpha ? ((rawFrameHeight - 1) << 2) : (rawFrameHeight - 1);
		} else if (flipVertical) {
			rowStep = rawFrameHeight * rawFrameWidth + 1;
			step = -rawFrameHeight;
			dstOffset += imageHasAlpha ? (rawFrameHeight * (rawFrameWidth - 1) << 2) : (rawFrameHeight * (rawFrameWidth - 1));
		}
		for (int row = 0; row < rawFrameHeight; row++) {
			for (int col = 0; col < rawFrameWidth; col++) {
				
				imageData[dstOffset] = imageDataCopy[srcOffset];
				if (imageHasAlpha) {
					imageData[dstOffset + 1] = imageDataCopy[srcOffset + 1];
					imageData[dstOffset + 2] = imageDataCopy[srcOffset + 2];
					imageData[dstOffset + 3] = imageDataCopy[srcOffset + 3];
					dstOffset += step << 2;
					srcOffset += 4;
				} else {
					dstOffset += step;
					srcOffset++;
				}
			}

			dstOffset += imageHasAlpha ? (rowStep << 2) : rowStep;
		}

	}

	private static int findFrame(int frameIndex, int kind) {
		int frame = gameTable[frameIndex + 1364];
		if (kind != 0) {
			int item;
			// A non-zero kind scans tags from the base slot and returns the slot after a match.
			// Without a match the scan stops at the 15 marker.
			while ((item = frameTransforms[frame]) != 15) {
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
		int frame = gameTable[sheet + 1354];
		if (!palettesReady) {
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
				palettesReady = true;
			} catch (Exception exception) {
			}
		}
		// Only the first slot of the sheet is checked to decide whether it is loaded.
		if (frames[frame] != null) {
			return;
		}
		try {
			loadResource(new StringBuffer().append("g").append(sheet).toString(), 0L);
			
			while (frame < gameTable[1354 + (sheet + 1)]) {
				tickLoadingScreen(2, frame);
				frame = loadFrames(frame);
			}
			closeStream();
		} catch (Exception exception) {
		}
	}

	private static void unloadSpriteSheet(int sheet) {
		// Clears the sheet's slots so the next loadSpriteSheet reloads them. Palettes stay loaded.
		for (int frame = gameTable[sheet + 1354]; frame < gameTable[1354 + (sheet + 1)]; frame++) {
			frames[frame] = null;
		}

	}

	private static int loadFrames(int frameIndex) {
		try {
			rawFrameWidth = dataStream.readUnsignedShort();
			rawFrameHeight = dataStream.readUnsignedShort();
			framePalette = dataStream.readUnsignedByte();
			int rawSize = (framePalette == 255 ? rawFrameWidth << 2 : rawFrameWidth) * rawFrameHeight;
			// Places the raw frame at the end of imageData so the PNG, written from offset 0,
			// grows toward it. For example, a 40x30 indexed frame gives rawSize=1200 and rawStart=21902.
			int rawStart = 23103 - rawSize - 1;
			readFully(rawStart, rawSize, imageData);
			frameTransposed = false;
			rawDataOffset = rawStart;
			
			// Keeps an untouched copy, because every transform rebuilds from the original and the
			// encoder overwrites the start of imageData.
			for (int i = 0; i < rawSize; i++) {
				imageDataCopy[i] = imageData[i + rawStart];
			}
			encodePng(rawStart);
			frames[frameIndex] = createImage(imageData, 0, encodedLen);
			byte countByte = dataStream.readByte();
			// Only the low 4 bits count transform codes, so there are at most 15.
			int transformCount = countByte & 0xf;
			if (transformCount > 0) {
				int transforms[] = new int[transformCount];
				for (int t = 0; t < transformCount; t++) {
					transforms[t] = dataStream.readByte();
				}

				for (int i = 0; i < transformCount; i++) {
					int transform = transforms[i];
					for (int n = 0; n < rawDataDelta; n++) {
						imageData[n + rawDataOffset] = imageDataCopy[n];
					}

					switch (transform) {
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
					encodePng(rawDataOffset);
					frames[frameIndex + 1] = createImage(imageData, 0, encodedLen);
					// frameTransforms[s] tags the image stored in slot s+1 with its transform code.
					frameTransforms[frameIndex] = transforms[i];
					frameIndex++;
				}

				// 15 ends the tag list that findFrame scans.
				frameTransforms[frameIndex] = 15;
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
		x -= horizontalOffset(anchor, w);
		y -= verticalOffset(anchor, h);
		int frame = findFrame(frameIndex, rotation);
		graphics.drawImage(frames[frame], x, y, 0);

	}

	private static String getMimeType(int type) {
		switch (type) {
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
		if (!soundInitialized) {
			initSoundTables();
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
		for (int slot = 0; slot < 25; slot++) {
			if (soundResources[slot] instanceof Player) {
				try {
					((VolumeControl) ((Player) soundResources[slot]).getControl("VolumeControl")).setLevel(volume);
				} catch (Exception exception1) {
				}
			}
		}

		// instanceof is false for null, so this also skips when no music is set.
		if (music instanceof Player) {
			try {
				((VolumeControl) music.getControl("VolumeControl")).setLevel(volume);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Runs once, guarded by soundInitialized, and must run before soundResources is read.
	 */
	private static void initSoundTables() {
		audioStates = new byte[2];
		soundResources = new Object[25];
		for (int i = 0; i < 2; i++) {
			audioStates[i] = 0;
		}

		soundInitialized = true;
	}

private static void loadSounds() {
   if (!soundInitialized) {
      initSoundTables();
   }

   for (int group = 0; group < 2; group++) {
      // audioStates holds the load state of each sound group: 1 is queued, 2 is loaded, and 0 or
      // less is not requested. A queued group is marked loaded even if some of its sounds failed.
      if (audioStates[group] == 1) {
         short first = gameTable[group + 2430];
         short count = gameTable[group + 2428];
         loadResource("s", resourceOffsets[first + 4]);
         // Sound data is read sequentially from the "s" resource into new arrays, so garbage is
         // collected first.
         System.gc();
         int index = first;

         while (index < first + count) {
            tickLoadingScreen(3, index);
            byte type;
            if ((type = headerData[index + 3890]) != 0) {
               int size = resourceOffsets[index + 58];
               short slot = gameTable[index + 2432];

               try {
                  byte[] data = new byte[size];
                  readFully(0, size, data);

                  try {
                     if (type == 0) {
                        soundResources[slot] = null;
                     } else if (type != 3) {
                        soundResources[slot] = data;
                     } else {
                        // Type 3 sounds get their own prefetched Player, which is reused on every
                        // play. Other types keep raw bytes and are played through the shared music
                        // player.
                        soundResources[slot] = Manager.createPlayer(new ByteArrayInputStream(data), getMimeType(type));
                        ((Player)soundResources[slot]).prefetch();

                        try {
                           ((VolumeControl)((Player)soundResources[slot]).getControl("VolumeControl")).setLevel(volume);
                        } catch (Exception volumeError) {
                        }
                     }
                  } catch (Exception playerError) {
                  }
               } catch (Exception readError) {
               }
            }

            index++;
         }

         audioStates[group] = 2;
      }
   }
}

private static void requestSoundGroup(int group) {
   if (!soundInitialized) {
      initSoundTables();
   }

   if (audioStates[group] <= 0) {
      audioStates[group] = 1;
      // Loading happens now only when settings[0] is set. Otherwise the group stays queued until
      // loadSounds runs.
      if (settings[0] != 0) {
         loadSounds();
      }
   }
}

private static void playSound(int sound, int unusedA, int unusedB) {
   byte type = headerData[sound + 3890];
   if (settings[0] != 0 && type != 0) {
      // Non-looping effects wait until the previous one has finished
      if (type != 3 && 128 < soundPriority && currentTime < soundEndTime) {
         return;
      }

      if (type != 3) {
         // Records when this effect ends in smoothed time, using the per-sound length in
         // resourceOffsets.
         soundEndTime = currentTime + resourceOffsets[sound + 31];
         soundPriority = 128;
      }

      short slot = gameTable[sound + 2432];
      if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
         try {
            if (soundResources[slot] instanceof Player) {
               ((Player)soundResources[slot]).setMediaTime(0L);
               ((Player)soundResources[slot]).start();
               return;
            }

            // Only one raw-byte sound plays at a time, because starting one closes the previous
            // music player.
            if (music != null) {
               music.close();
            }

            music = Manager.createPlayer(new ByteArrayInputStream((byte[])soundResources[slot]), getMimeType(type));
            // Volume is set between realize and prefetch, so playback starts at the stored level.
            music.realize();

            try {
               ((VolumeControl)music.getControl("VolumeControl")).setLevel(volume);
            } catch (Exception volumeError) {
            }

            music.prefetch();
            music.setMediaTime(0L);
            music.start();
         } catch (Exception playError) {
         }
      }
   }
}

private static void stopSoundGroup(int group) {
   // Only loaded groups are stopped, and only while soundInitialized is set.
   if (audioStates[group] == 2) {
      short first = gameTable[group + 2430];
      short count = gameTable[group + 2428];
      int index = first;

      while (index < first + count) {
         int current = index++;
         short slot = gameTable[current + 2432];
         byte type = headerData[current + 3890];
         if (soundInitialized && (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15)) {
            if (type != 3) {
               // Moves the recorded end time far into the past, so the next effect is not held
               // back by one that was cut off.
               soundEndTime = -2147483647;
            }

            try {
               if (soundResources[slot] instanceof Player) {
                  ((Player)soundResources[slot]).stop();
               } else if (music != null) {
                  music.close();
               }
            } catch (Exception stopError) {
            }
         }
      }
   }
}

private static void stopAllSounds() {
   // Does nothing unless soundInitialized is set.
   if (soundInitialized) {
      for (int group = 0; group < 2; group++) {
         stopSoundGroup(group);
      }
   }
}

/**
 * The anchor bits are the Graphics constants HCENTER (1) and RIGHT (8). Anything else, LEFT
 * included, gives 0. For example, a centred 50-pixel string shifts by 25.
 */
private static int horizontalOffset(int anchor, int width) {
   if ((anchor & 1) != 0) {
      return width >> 1;
   } else if ((anchor & 8) != 0) {
      return width;
   } else {
      return 0;
   }
}

/**
 * The anchor bits are VCENTER (2) and BOTTOM (32). TOP and BASELINE both give 0.
 */
private static int verticalOffset(int anchor, int height) {
   if ((anchor & 2) != 0) {
      return height >> 1;
   } else if ((anchor & 32) != 0) {
      return height;
   } else {
      return 0;
   }
}

/**
 * The low 7 bits of style pick the font, and bit 1024 adds a black outline. The current colour is
 * restored before the main text is drawn.
 */
private static void drawStyledText(int style, String text, int x, int y, int anchor) {
   if (text == null) {
      text = "";
   }

   // Bitmap fonts (style 3 and up) are positioned here instead of by the anchor
   if ((style & 127) >= 3) {
      x -= horizontalOffset(anchor, measureText(style, text));
      y -= verticalOffset(anchor, getFontHeight(style));
   }

   int fontStyle = style & 127;
   // The font is set again only when the Graphics, the frame count frameCount or the style changes,
   // so it is refreshed at least once per frame.
   if (cachedFontGraphics != graphics || cachedFontFrame != frameCount || cachedFontStyle != fontStyle) {
      cachedFontGraphics = graphics;
      cachedFontFrame = frameCount;
      cachedFontStyle = fontStyle;
      if (getFont(fontStyle) != null) {
         graphics.setFont(getFont(fontStyle));
      }
   }

   int color = graphics.getColor();
   graphics.setColor(0);
   // Outline: draw the text in black offset by one pixel in each direction
   if ((style & 1024) != 0) {
      if ((style & 127) >= 3) {
         drawText(style & 127, text, x - 1, y);
      } else {
         graphics.drawString(text, x - 1, y, anchor);
      }

      if ((style & 127) >= 3) {
         drawText(style & 127, text, x, y - 1);
      } else {
         graphics.drawString(text, x, y - 1, anchor);
      }

      if ((style & 127) >= 3) {
         drawText(style & 127, text, x + 1, y);
      } else {
         graphics.drawString(text, x + 1, y, anchor);
      }

      if ((style & 127) >= 3) {
         drawText(style & 127, text, x, y + 1);
      } else {
         graphics.drawString(text, x, y + 1, anchor);
      }
   }

   graphics.setColor(color);
   if ((style & 127) >= 3) {
      drawText(style & 127, text, x, y);
   } else {
      graphics.drawString(text, x, y, anchor);
   }
}

private static int measureText(int style, String text) {
   if ((style & 127) >= 3) {
      int fontStyle = style & 127;
      int width = 0;

      for (int position = 0; position < text.length(); position++) {
         int glyph = charGlyphIndex(fontStyle, text.charAt(position));
         // Bitmap text width is the sum of per-glyph advances stored in headerData at the font's
         // offset from gameTable. A null text is not allowed here.
         width += headerData[0 + (gameTable[30 + (fontStyle - 3)] + glyph)];
      }

      return width;
   } else {
      Font font = getFont(style);
      return font.stringWidth(text);
   }
}

private static Font getFont(int style) {
   switch (style & 127) {
      case 0:
         return smallBoldFont;
      case 1:
         return mediumBoldFont;
      case 2:
         return largeBoldFont;
      case 16:
         return smallPlainFont;
      default:
         return null;
   }
}

private static int getFontHeight(int style) {
   int fontStyle = style & 127;
   if (fontStyle >= 3) {
      return headerData[3885 + (fontStyle - 3)];
   } else {
      switch (fontStyle) {
         case 0:
            return smallBoldFont.getHeight();
         case 1:
            return mediumBoldFont.getHeight();
         case 2:
            return largeBoldFont.getHeight();
         case 16:
            return smallPlainFont.getHeight();
         default:
            return -1;
      }
   }
}

private static void setClipRect(int x, int y, int width, int height) {
   // The clip is stored so applyClip can put it back after drawing that changes it.
   clipX = x;
   clipY = y;
   clipWidth = width;
   clipHeight = height;
   applyClip();
}

private static void applyClip() {
   graphics.setClip(clipX, clipY, clipWidth, clipHeight);
}

private static void resetFrameTiming() {
   frameCount = 0;
   timeSampleCount = 0;
   frameDelta = 0;
   gameTime = 0;
   timingFlag = false;
   // Restarts the smoothed clock at the current time and clears the samples, so the next average
   // is built from fresh frames only.
   currentTime = (int) System.currentTimeMillis() - timeBase;
   int index = 0;

   while (index < 4) {
      frameTimeSamples[index++] = 0;
   }

   blinkOn = true;
   lastBlinkTime = 0;
}

private static void updateTiming() {
   frameCount++;
   previousTime = currentTime;
   rawTime = (int) System.currentTimeMillis() - timeBase;
   int elapsed = rawTime - previousTime;
   int index = 0;

   // Keep the last four frame times to average the frame interval
   while (index < 3) {
      frameTimeSamples[index] = frameTimeSamples[index + 1];
      index++;
   }

   frameTimeSamples[3] = rawTime;
   // timeSampleCount counts the valid samples, capped at 4, so the average never reads slots that
   // resetFrameTiming cleared.
   if (timeSampleCount < 4) {
      timeSampleCount++;
   }

   if (timeSampleCount > 1) {
      // Average interval over the stored samples, from the oldest kept time to the newest. For
      // example, times 0, 40, 80 and 120 with timeSampleCount 4 give (120 - 0) / 3 = 40.
      averageFrameTime = (rawTime - frameTimeSamples[4 - timeSampleCount]) / (timeSampleCount - 1);
   } else {
      averageFrameTime = 0;
   }

   frameDelta = currentTime;
   // The right operand reads currentTime after the left assignment, so the quarter correction uses
   // the predicted time. For example, old currentTime 1000, average 50 and rawTime 1070 give a
   // prediction of 1050, plus (1070 - 1050) >> 2 = 5, so currentTime becomes 1055 and frameDelta
   // becomes 55.
   frameDelta = (currentTime = (currentTime += averageFrameTime) + (rawTime - currentTime >> 2)) - frameDelta;
   // A raw gap of more than a second either way, such as a long stall or a clock change, is
   // replaced by a nominal step of 10 so the game does not jump.
   if (elapsed < -1000 || elapsed > 1000) {
      frameDelta = 10;
   }

   if (frameDelta < 0) {
      frameDelta = 0;
   }

   if (inGame) {
      gameTime += frameDelta;
   }

   // Toggle the blink flag every 300 ms
   if (currentTime - lastBlinkTime > 300) {
      blinkOn = !blinkOn;
      lastBlinkTime = currentTime;
   }
}

private static void saveOptions() {
   writeRecord("ropt", settings);
}

private static void renderFrame() {
   if (forcedPaint) {
      if (waitMessagePending) {
         String message = strings[19];

         // Shows one to three dots, cycling each time the message is drawn.
         for (int dot = 0; dot < 1 + waitDotCounter % 3; dot++) {
            message = message + ".";
         }

         waitDotCounter++;
         int textWidth;
         // The box is sized for the message with all three dots, plus a quarter margin, so it
         // keeps its size while the dots animate. For example, a text width of 80 gives a box of
         // 100.
         int panelWidth = (textWidth = measureText(0, ((strings[19]) + ("...")))) + (textWidth >> 2);
         int lineHeight = smallBoldFont.getHeight();
         int panelY = 160 - (lineHeight >> 1) - lineHeight;
         graphics.setColor(0);
         graphics.fillRect(120 - (panelWidth >> 1) - 1, panelY + 2, panelWidth, lineHeight << 1);
         graphics.setColor(7829367);
         graphics.fillRect(120 - (panelWidth >> 1), panelY, panelWidth, lineHeight << 1);
         graphics.setColor(16777215);
         graphics.drawRect(120 - (panelWidth >> 1), panelY, panelWidth, lineHeight << 1);
         // Anchor 36 is BOTTOM|LEFT at the left edge of the centred full text, so added dots grow
         // to the right without shifting the message.
         drawStyledText(0, message, 120 - (measureText(0, ((strings[19]) + ("..."))) >> 1), 160, 36);
         // Cleared so the message is drawn only once per request.
         waitMessagePending = false;
      } else {
         drawLoadingSpinner();
      }
   } else if (!inGame) {
      setClipRect(0, 0, 240, 320);
      if (!confirmActive) {
         if (!soundPromptActive) {
            idle = true;
            paintMenu(menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
         }
      } else {
         paintMenu(menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
      }
   } else {
      int skyTop;
      switch (currentTheme) {
         case 1:
            skyTop = 255;
            break;
         case 2:
            skyTop = 65535;
            break;
         case 3:
            skyTop = 65535;
            break;
         case 4:
            skyTop = 2301728;
            break;
         case 5:
            skyTop = 65535;
            break;
         default:
            skyTop = 29629;
      }

      int skyBottom;
      switch (currentTheme) {
         case 1:
            skyBottom = 65535;
            break;
         case 2:
            skyBottom = 65535;
            break;
         case 3:
            skyBottom = 65535;
            break;
         case 4:
            skyBottom = 29116;
            break;
         case 5:
            skyBottom = 65535;
            break;
         default:
            skyBottom = 60652;
      }

      fillGradient(0, 0, 240, 118, skyTop, skyBottom, 32);
      drawThemeScenery();
      int upperColor = 0;
      int middleColor = 0;
      int lowerColor = 64509;
      // The first condition that matches picks the three target colours, in this order.
      if (gameState.dropsLeft <= 3) {
         upperColor = 0;
         middleColor = 16711680;
         lowerColor = 16711680;
      } else if (gameState.levelUpTimer > 0) {
         upperColor = 0;
         middleColor = 4238335;
         lowerColor = 14683135;
      } else if (gameState.allOutletsTimer > 0) {
         upperColor = 16739842;
         middleColor = 16776960;
         lowerColor = 16739842;
      } else if (gameState.chainReactionTimer > 0) {
         upperColor = 65280;
         middleColor = 0;
         lowerColor = 0;
      } else if (gameState.flowDropsInFlight > 0 || gameState.eleventhShortValue > 0) {
         upperColor = 0;
         middleColor = 16711926;
         lowerColor = 16711926;
      }

      int upperRed = upperColor >> 16 & 255;
      int upperGreen = upperColor >> 8 & 255;
      int upperBlue = upperColor & 255;
      int middleRed = middleColor >> 16 & 255;
      int middleGreen = middleColor >> 8 & 255;
      int middleBlue = middleColor & 255;
      int lowerRed = lowerColor >> 16 & 255;
      int lowerGreen = lowerColor >> 8 & 255;
      int lowerBlue = lowerColor & 255;
      // Ease each channel (10-bit fixed point) towards its target colour
      easedUpperRed += ((upperRed << 10) - easedUpperRed) / 16;
      easedUpperGreen += ((upperGreen << 10) - easedUpperGreen) / 16;
      easedUpperBlue += ((upperBlue << 10) - easedUpperBlue) / 16;
      easedMiddleRed += ((middleRed << 10) - easedMiddleRed) / 16;
      easedMiddleGreen += ((middleGreen << 10) - easedMiddleGreen) / 16;
      easedMiddleBlue += ((middleBlue << 10) - easedMiddleBlue) / 16;
      easedLowerRed += ((lowerRed << 10) - easedLowerRed) / 16;
      easedLowerGreen += ((lowerGreen << 10) - easedLowerGreen) / 16;
      easedLowerBlue += ((lowerBlue << 10) - easedLowerBlue) / 16;
      int upperBlend = easedUpperRed >> 10 << 16 | easedUpperGreen >> 10 << 8 | easedUpperBlue >> 10;
      int middleBlend = easedMiddleRed >> 10 << 16 | easedMiddleGreen >> 10 << 8 | easedMiddleBlue >> 10;
      int lowerBlend = easedLowerRed >> 10 << 16 | easedLowerGreen >> 10 << 8 | easedLowerBlue >> 10;
      fillGradient(0, 118, 240, 67, upperBlend, middleBlend, 32);
      fillGradient(0, 185, 240, 59, middleBlend, lowerBlend, 32);
      fillGradient(0, 244, 240, 76, lowerBlend, 0, 32);
      // Leaves side bars of 51 pixels on the small board and 20 otherwise. They are drawn over the
      // gradient, and the right bar is one pixel wider.
      int sideWidth = 120;
      if (limitedBoard) {
         sideWidth -= 69;
      } else {
         sideWidth -= 100;
      }

      graphics.setColor(getBackColor());
      graphics.fillRect(0, 118, sideWidth, 202);
      graphics.fillRect(240 - sideWidth - 1, 118, sideWidth + 1, 202);
      if (limitedBoard) {
         drawFrame(getThemeSmallBaseFrame(), 120, 320, 40, 4);
         drawFrame(getThemeSmallBaseFrame(), 120, 320, 36, 0);
      } else {
         drawFrame(getThemeBaseFrame(), 120, 320, 40, 4);
         drawFrame(getThemeBaseFrame(), 120, 320, 36, 0);
      }

      drawSideWallTiles();
      // Each column is 32 pixels wide, offset by boardX. The third marker is drawn only outside
      // the small board.
      int markerX = (tiles[20].column << 5) + boardX;
      graphics.setColor(getMarkerColor());
      graphics.fillRect(markerX - 5 - 2, 317, 15, 3);
      graphics.setColor(0);
      graphics.fillRect(markerX - 5, 315, 11, 5);
      markerX = (tiles[22].column << 5) + boardX;
      graphics.setColor(getMarkerColor());
      graphics.fillRect(markerX - 5 - 2, 317, 15, 3);
      graphics.setColor(0);
      graphics.fillRect(markerX - 5, 315, 11, 5);
      if (!limitedBoard) {
         markerX = (tiles[24].column << 5) + boardX;
         graphics.setColor(getMarkerColor());
         graphics.fillRect(markerX - 5 - 2, 317, 15, 3);
         graphics.setColor(0);
         graphics.fillRect(markerX - 5, 315, 11, 5);
      }

      if (gameMode != 192) {
         int labelHeight = getFontHeight(7);
         gameState.scoreX = 127;
         gameState.scoreY = 42;
         gameState.pendingX = 127;
         gameState.pendingY = 44;
         int overflow;
         // If the label is 42 pixels or taller, the bar and its partner row move down so the bar
         // sits one pixel below the label. For example, a height of 45 moves gameState.scoreY to 46.
         if ((overflow = gameState.scoreY - labelHeight) <= 0) {
            overflow--;
            gameState.scoreY -= overflow;
            gameState.pendingY -= overflow;
         }

         int barY = gameState.scoreY - 2;
         graphics.setColor(12189697);
         graphics.fillRect(gameState.scoreX, barY, 94, 4);
         int percent;
         if (gameMode == 183) {
            int previous = 0;
            // Index 40 always counts as complete. Otherwise progress runs between the previous and
            // the next levelScores threshold, and a zero span is treated as 1 to avoid dividing by
            // zero.
            if (gameState.thresholdsPassed == 40) {
               percent = 100;
            } else {
               int next = levelScores[gameState.thresholdsPassed];
               if (gameState.thresholdsPassed > 0) {
                  previous = levelScores[gameState.thresholdsPassed - 1];
               }

               if (gameState.score > next) {
                  percent = 100;
               } else {
                  int span;
                  if ((span = next - previous) == 0) {
                     span = 1;
                  }

                  if ((percent = (gameState.score - previous) * 100 / span) > 100) {
                     percent = 100;
                  }
               }
            }
         } else {
            percent = 0;
         }

         // The shown fill rises one percent per frame towards the target and is never lowered
         // here.
         if (percent > shownProgress) {
            shownProgress++;
         }

         // At most 92 pixels, leaving a one-pixel border inside the 94-pixel bar.
         int fill = 92 * shownProgress / 100;
         graphics.setColor(16750848);
         graphics.fillRect(gameState.scoreX + 1, barY + 1, fill, 2);
         graphics.setColor(16711679);
         graphics.fillArc(gameState.scoreX + 1 + fill, barY, 4, 4, 0, 360);
      }

      drawDropSupply();
      drawBoardTiles();
      if (!dialogVisible) {
         if (cursorRow >= -1 && cursorRow <= 2 && cursorCol >= -2 && cursorCol <= 2 && gameState.gameEndTimer <= 0) {
            if (limitedBoard && cursorCol > 0) {
               canRotate = false;
            } else {
               canRotate = true;
               // Cells are 32 by 38 pixels, and cursorRow starts at row -1. Adding 16 and 19 afterwards
               // moves the point to the cell centre.
               int cellX = cursorCol << 5;
               int cellY = (cursorRow + 1) * 38;
               int cursorX = cellX - 16 + (boardX + shakeOffsetX);
               int cursorY = cellY + (boardY + shakeOffsetY);
               // Even columns sit half a cell lower
               if ((cursorCol & 1) == 0) {
                  cursorY += 19;
               }

               cursorX += 16;
               cursorY += 19;
               int frameFlags = 0;
               // Flag 4 is passed when gameState.turnDirection equals cursorFlipDir.
               if (gameState.turnDirection == cursorFlipDir) {
                  frameFlags = 4;
               }

               drawFrame(1037, cursorX, cursorY, 3, frameFlags);
            }
         } else {
            canRotate = false;
         }

         drawDrops();
      }

      drawPlayIndicators();
      drawPlayHud();
      if (limitReached) {
         if (dialogVisible) {
            drawDialogBox();
         }

         drawPauseKeyIcon();
         paintRoot();
      }

      if (!dialogVisible) {
         drawPopups();
      }
   }
}

private static void tickLoadingScreen(int stage, int step) {
   if (!initialized) {
      return;
   }

   updateTiming();
   // If the smoothed clock has moved back past lastTickTime, push lastTickTime a second behind so the
   // check below fires at once instead of stalling.
   if (lastTickTime > currentTime) {
      lastTickTime = currentTime - 1000;
   }

   // forceRepaint runs at most once per 100 ms of smoothed time. It is also reached between sound
   // loads through tickLoadingScreen.
   if (currentTime - lastTickTime > 100) {
      forceRepaint();
      lastTickTime = currentTime;
   }
}

public final void hideNotify() {
   closeDelay = 100;
   if (soundPromptActive && !confirmActive) {
      soundPromptPending = true;
   }

   stopAllSounds();
   if (inGame) {
      pauseGame();
   }

   // suspended is true while the canvas is hidden and is cleared again by showNotify.
   suspended = true;
}

public final void showNotify() {
   if (started && savedSoundFlag > 0) {
      musicUpdatePending = true;
   }

   clearKeys();
   needsRepaint = true;
   // Auto-scroll without an overlay asks for confirmation after the canvas returns.
   if (soundPromptActive && !confirmActive) {
      soundPromptPending = true;
   }

   suspended = false;
}

private static byte[] readRecord(String name) {
   RecordStore store = null;
   byte[] data = null;

   try {
      // Opening without create throws when the store does not exist, so a missing store returns
      // null. Only record 1 is read.
      store = RecordStore.openRecordStore(name, false);
      data = store.getRecord(1);
   } catch (Exception readError) {
   }

   try {
      if (store != null) {
         store.closeRecordStore();
      }
   } catch (Exception closeError) {
   }

   return data;
}

private static boolean writeRecord(String name, byte[] data) {
   RecordStore store = null;
   boolean success = true;

   try {
      store = RecordStore.openRecordStore(name, true);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(data, 0, data.length);
      byte[] bytes = stream.toByteArray();
      // A fresh store gets its first record through addRecord. Later writes overwrite record 1, so
      // each store holds a single record.
      if (store.getNumRecords() == 0) {
         store.addRecord(bytes, 0, bytes.length);
      } else {
         store.setRecord(1, bytes, 0, bytes.length);
      }
   } catch (Exception writeError) {
      // Any failure while opening or writing returns false. Errors when closing are ignored.
      success = false;
   }

   try {
      if (store != null) {
         store.closeRecordStore();
      }
   } catch (Exception closeError) {
   }

   return success;
}

  private static void closeStream() {
    if (dataStream != null) {
      try {
        dataStream.close();
      } catch (Exception e) {}

      dataStream = null;
    }
  }

  private static void loadResource(String name, long offset) {
    try {
      tickLoadingScreen(4, (int)offset);
      closeStream();
      DataInputStream stream = new DataInputStream(instance.getClass()
          .getResourceAsStream("/" + name));
      // skip() may skip fewer bytes than requested, so this repeats until the whole offset has
      // been consumed.
      for (; offset > 0L; offset -= stream.skip(offset)) {}
      dataStream = stream;
    } catch (Exception e) {}
  }

  private static void readFully(int off, int len, byte[] data)
    throws IOException {
    while (len > 0) {
      int n = dataStream.read(data, off, len);
      off += n;
      len -= n;
    }
  }

  /**
   * On any failure the returned array still has the requested size, with the unread bytes left at
   * zero.
   */
  private static byte[] loadChunk(int id, int offset, int size, byte[] bytes) {
    byte[] data = new byte[size];

    try {
      loadResource("b" + id, offset);
      readFully(0, size, data);
      closeStream();
    } catch (Exception e) {}

    return data;
  }

  /**
   * Packs each group of four bytes big-endian, so bytes should be a multiple of 4. For example, 00
   * 00 01 02 gives 258.
   */
  private static int[] loadIntTable(int id, int offset, int bytes, int[] ints) {
    int[] content = new int[bytes >> 2];
    byte[] data = loadChunk(0, offset, bytes, null);

    for (int i = 0; i < bytes; i += 4) {
      content[i >> 2] =
        (data[i] & 0xFF) << 24 |
        (data[i + 1] & 0xFF) << 16 |
        (data[i + 2] & 0xFF) << 8 |
        (data[i + 3] & 0xFF);
    }

    return content;
  }

  private static void vibrate(int millis) {
    if (settings[1] != 0) {
      try {
        // Stops any running vibration first, so the new duration replaces it instead of being
        // ignored. Nothing happens when settings[1] is 0.
        DeviceControl.stopVibra();
        DeviceControl.startVibra(50, millis);
      } catch (Exception e) {}
    }
  }

  private static void clearStrings(int index) {
    for (int i = gameTable[index + 1349]; i < gameTable[1349 + (index + 1)]; i++) {
      strings[i] = null;
    }
  }

  /**
   * String group index covers strings[gameTable[1349 + index]] up to, but not including,
   * strings[gameTable[1350 + index]]. The group counts as already loaded when its first entry is
   * non-null.
   */
  private static void loadStrings(int index) {
    if (strings[gameTable[index + 1349]] != null) {
      return;
    }

    try {
      loadResource("l", resourceOffsets[index + 0]);

      for (int i = gameTable[index + 1349]; i < gameTable[1349 + (index + 1)]; i++) {
        strings[i] = dataStream.readUTF();
      }

      closeStream();
    } catch (Exception ex) {}
  }

  /**
   * Only the first "%1" is replaced, whatever the order. The input comes back unchanged when it
   * has no "%1".
   */
  private static String replaceToken(String text, String replacement, int order) {
    String key = "%" + 1;
    int index = text.indexOf(key);

    if (index == -1) {
      return text;
    } else {
      text = text.substring(0, index) + replacement + text.substring(index + key.length(), text.length());
      return text;
    }
  }

  private static void clearKeys() {
    keyQueueSize = 0;
    for (int i = 0; i < 111; i++) {
      keyDown[i] = false;
    }
  }

  // Key codes are shifted by 50 so that they index the key state arrays.
  public final void keyPressed(int keyCode) {
    lastKeyTime = (int) System.currentTimeMillis();
    int tooHigh;
    int tooLow;
    synchronized (keyLock) {
      // Wakes the idle wait in run() so that a key press ends the sleep at once.
      keyLock.notifyAll();
      // Only codes from -50 to 60 are accepted, which maps them to indices 0 to 110 of keyDown.
      tooHigh = keyCode + 50 >= 111 ? 1 : 0;
      tooLow = keyCode < -50 ? 1 : 0;
    }
    if ((tooHigh | tooLow) != 0) {
      return;
    }
    keyEvent = true;
    // The queue holds 20 entries. When it is nearly full, everything is dropped, including keys
    // marked as held, rather than overflowing.
    if (keyQueueSize >= 19) {
      clearKeys();
    }
    keyCode += 50;
    keyQueue[keyQueueSize] = keyCode;
    keyQueuePressed[keyQueueSize] = true;
    keyQueueSize++;
  }

  /**
   * Unlike keyPressed, a release neither refreshes lastKeyTime nor wakes the idle wait.
   */
  public final void keyReleased(int keyCode) {
    if (((keyCode + 50 >= 111 ? 1 : 0) | (keyCode < -50 ? 1 : 0)) != 0) {
      return;
    }
    keyEvent = true;
    if (keyQueueSize >= 19) {
      clearKeys();
    }
    keyCode += 50;
    keyQueue[keyQueueSize] = keyCode;
    keyQueuePressed[keyQueueSize] = false;
    keyQueueSize++;
  }

  // A key above 0xffff packs a count (high half) and an index into gameTable (low half).
  private static boolean isKeyHeld(int key) {
    if (key < 1<<16) {
      if (key < 111) {
        return keyDown[key];
      }
    } else {
      for (int i = 0; i < key>>16; i++) {
        short boundKey;
        if ((boundKey=gameTable[(key&0xffff)+i]) < 111 && keyDown[boundKey]) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Same packing as isKeyHeld. Values below 0x10000, such as 43, 44 or 98, are compared directly
   * with the shifted key index.
   */
  private static boolean keyMatches(int actual, int keyCode) {
    if (keyCode < 1<<16) {
      return actual == keyCode;
    }

    for (int i = 0; i < keyCode>>16; i++) {
      if (gameTable[(keyCode&0xffff)+i] == actual) {
        return true;
      }
    }

    return false;
  }

  private void requestPaint() {
    paintDone = false;
    repaintRequested = true;
    repaint();
    // Blocks until paint() has run for this request.
    serviceRepaints();
  }

  public final void paint(Graphics graphics) {
    // The Graphics object may differ between calls, so the cached colour is invalidated on every
    // paint.
    cachedFontStyle = -1;
    // Paints not started by requestPaint, such as system repaints, draw nothing.
    if (!repaintRequested) {
      return;
    }
    repaintRequested = false;
    DirectUtils.getDirectGraphics(graphics);
    GameScreen.graphics = graphics;
    renderFrame();
    paintDone = true;
  }

  /**
   * Does nothing while an earlier paint is still pending. Otherwise it spins until the new paint
   * has finished.
   */
  private static void forceRepaint() {
    if (!paintDone) {
      return;
    }
    needsRepaint = false;
    forcedPaint = true;
    instance.requestPaint();
    do {
      try {
        Thread.yield();
      } catch (Exception e) {}
    } while (!paintDone);
    forcedPaint = false;
  }

  public GameScreen() {
    super(false);
  }

  public GameScreen(GameMidlet midlet) {
    super(false);
    GameScreen.midlet = midlet;
    instance = this;
    setFullScreenMode(true);
    gameThread = new Thread(this);
  }

  private static boolean openUrl(String url) {
    try {
      // A true result means the MIDlet must exit before the platform can handle the request.
      if (midlet.platformRequest(url)) {
        exitApp();
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public final void run() {
    initialized = false;
    paintDone = true;
    textScrollMode = 0;
    startScroll(0, 0);
    textScroll = 0;
    spareScrollState = 0;
    scrollStart = 0;
    textContent = null;
    try {
      // The header resource holds 3917 raw bytes, then 4040 shorts, then 85 ints, and is read in
      // that order. If reading fails, the arrays stay partly filled.
      loadResource("i", 0L);
      headerData = new byte[3917];
      readFully(0, 3917, headerData);
      gameTable = new short[4040];
      for (int i = 0; i < 4040; i++) {
        gameTable[i] = dataStream.readShort();
      }
      resourceOffsets = new int[85];
      for (int i = 0; i < 85; i++) {
        resourceOffsets[i] = dataStream.readInt();
      }
      closeStream();
    } catch (Exception e) {}
    gameStarted = false;
    inGame = false;
    forcedPaint = false;
    needsRepaint = false;
    if (!initialized) {
      timeBase = (int) System.currentTimeMillis();
      currentTime = 0;
      rawTime = 0;
      previousTime = 0;
      resetFrameTiming();
      // Falls back to defaults when no record exists or its length is not exactly 16.
      if ((settings = readRecord("ropt")) == null || settings.length != 16) {
        settings = new byte[16];
        for (int i = 0; i < 16; i++) {
          settings[i] = 0;
        }
        settings[0] = 1;
        settings[1] = 1;
        settings[2] = 0;
      }
      // The stored values of slots 0 and 2 are not used as they are: slot 2 is kept in savedVolume
      // and then cleared.
      settings[0] = 0;
      savedVolume = settings[2];
      settings[2] = 0;
      requestSoundGroup(0);
      eventsEnabled = true;
      nodes = new UiNode[250];
      for (int i = 0; i < 250; i++) {
        nodes[i] = new UiNode();
      }
      freeSlots = new int[250];
      freeSlotCount = 0;
      eventArgs = new int[4];
      bindings = new KeyBinding[25];
      for (int i = 0; i < 25; i++) {
        bindings[i] = new KeyBinding();
      }
      clearKeyBindings();
      nextNodeId = 1;
      resetNodes();
      soundPromptPending = false;
      soundPromptActive = true;
      pendingMenu = -1;
      soundPromptShown = false;
      menusInitialized = false;
      menuTitle = -1;
      resumeMenu = -1;
      confirmActive = false;
      awaitingRepaint = false;
      resumeFlag = false;
      updateBlocked = false;
      loginPending = false;
      // 512-entry sine table in 2.14 fixed point, built by recurrence over the first quarter
      short[] table = new short[512];
      // Starts from 1.0 in 2.30 fixed point (2^30). 2147321946 is exactly twice 1073660973, so
      // each step computes next = 2·cos(step)·current − previous. Shifting right by 16 turns 2.30
      // into 2.14.
      long previous = 1073741824L;
      long current = 1073660973L;
      // Index 0 is 1.0 in 2.14 (16384), so the values follow the cosine of the index.
      table[0] = 16384;
      table[1] = 16382;
      for (int i = 2; i < 128; i++) {
        long next = (current * 2147321946L >> 30) - previous;
        table[i + 0 & 0x1ff] = (short) (int) (next >> 16);
        previous = current;
        current = next;
      }
      // Mirrors the first quarter into indices 129 to 256 with the sign flipped. Index 128 is
      // never written and keeps its default of 0.
      for (int i = 127; i >= 0; i--) {
        table[256 - i & 0x1ff] = (short) -table[i + 0 & 0x1ff];
      }
      // Fills indices 257 to 511 as the negative of indices 1 to 255, completing one full period.
      // The mask keeps every index within 0 to 511.
      for (int i = 255; i > 0; i--) {
        table[i + 256 & 0x1ff] = (short) -table[i + 0 & 0x1ff];
      }
      sineTable = table;
      loadStrings(0);
      initialized = true;
      loadSpriteSheet(0);
      started = true;
    }
    gameStarted = false;
    inGame = false;
    forcedPaint = false;
    needsRepaint = false;
    waitMessagePending = false;
    suspended = false;
    enterMenu();
    clearKeys();
    while (gameThread != null) {
      idle = false;
      while (suspended) {
        try {
          Thread.sleep(100L);
        } catch (Exception e) {}
        if (gameThread == null) {
          return;
        }
      }
      updateTiming();
      // Presses and releases are replayed in arrival order, so keyDown matches the order in which
      // the keys were actually pressed.
      for (int event = 0; event < keyQueueSize; event++) {
        int keyCode = keyQueue[event];
        if (keyQueuePressed[event]) {
          keyDown[keyCode] = true;
          // while text scrolling is on, the scroll keys move the text
          if (textScrollMode != 0) {
            int handled;
            if ((textScrollMode & 1) == 1) {
              if (keyMatches(keyCode, 131085)) {
                scrollTextLine(4);
                handled = 1;
              } else if (keyMatches(keyCode, 131087)) {
                scrollTextLine(2);
                handled = 1;
              } else {
                handled = 0;
              }
            } else {
              handled = 0;
            }
            if (handled != 0) {
              continue;
            }
          }
          if (!dispatchUiKey(keyCode, true)) {
            if (!inGame) {
              if (!exitRequested) {
                if (confirmActive) {
                  handleConfirmKey(keyCode);
                }
                if (!confirmActive) {
                  if (soundPromptActive) {
                    if (soundPromptShown) {
                      finishSoundPrompt();
                    }
                  } else {
                    switch (menuType) {
                      case 1:
                        if (handleWebLinkPageKey(keyCode, menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0)) {}
                        break;
                      default:
                        break;
                    }
                  }
                }
              }
            } else {
              if (keyMatches(keyCode, 43)) {
                pauseGame();
              }
              if (keyMatches(keyCode, 196616) && dialogVisible) {
                closeDialog();
              }
              if (!dialogVisible && gameState.levelUpTimer <= 0 && gameState.sixteenthShortValue <= 0) {
                if (keyMatches(keyCode, 131074)) {
                  // Vertical aim stays within -1 to 2. Horizontal aim stays within -2 to 2, or -2
                  // to 0 when restricted. rotateTileAt receives these shifted by 2, giving 0 to 4 and
                  // 1 to 4.
                  if (cursorRow < 2) {
                    cursorRow++;
                  }
                } else if (keyMatches(keyCode, 131072)) {
                  if (cursorRow > -1) {
                    cursorRow--;
                  }
                } else if (keyMatches(keyCode, 131076)) {
                  if (cursorCol > -2) {
                    cursorCol--;
                  }
                } else if (keyMatches(keyCode, 131078)) {
                  if (limitedBoard) {
                    if (cursorCol < 0) {
                      cursorCol++;
                    }
                  } else if (cursorCol < 2) {
                    cursorCol++;
                  }
                } else {
                  if (keyMatches(keyCode, 131083) && gameState.settleTimer <= 0 && canRotate) {
                    rotateTileAt(cursorCol + 2, cursorRow + 2, gameState.turnDirection);
                  }
                  // The shot and the facing flip use the same gameState.settleTimer and canRotate
                  // conditions, so neither can happen while a shot is cooling down.
                  if (keyMatches(keyCode, 44) && gameState.settleTimer <= 0 && canRotate) {
                    if (gameState.turnDirection == 1) {
                      gameState.turnDirection = -1;
                    } else {
                      gameState.turnDirection = 1;
                    }
                  }
                  if (gameState.flowDropsInFlight > 0 && !gameState.flowBoosted && keyMatches(keyCode, 98)) {
                    playSound(24, 128, 1);
                    gameState.flowBoosted = true;
                  } else if (gameMode != 189 && !limitedBoard && keyMatches(keyCode, 98)) {
                    gameState.hintTimer = 3000;
                    gameState.hintDelay = 0;
                  }
                }
              }
            }
          }
        } else if (keyDown[keyCode]) {
          // A release is ignored unless the key was recorded as down, so a release without a
          // matching press has no effect.
          keyDown[keyCode] = false;
          int releasedKey = keyCode;
          if (!dispatchUiKey(keyCode, false)) {
            if (!inGame) {
              int currentMenu = menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0;
              if (isPagedMenu(currentMenu)) {
                if (keyMatches(keyCode, 131076)) {
                  slideBack();
                } else if (keyMatches(keyCode, 131078)) {
                  slideForward();
                }
              }
              if (confirmActive) {
                handleConfirmKey(keyCode);
              }
            } else {
              if (!dialogVisible && gameState.levelUpTimer <= 0 && gameState.sixteenthShortValue <= 0) {
                // Any release during play arms the next shot and also clears every held key.
                cursorFlipDir = 1;
                clearKeys();
              }
            }
          }
        }
      }
      // Events were copied out above, so the queue restarts empty for the next frame.
      keyQueueSize = 0;
      if (gameThread == null) {
        return;
      }
      if (textScrollMode != 0 && (textScrollMode & 1) != 0) {
        if (isKeyHeld(131085) && !isAnimating() && textScroll > 0) {
          addScrollImpulse(-frameDelta * 48);
        }
        // The right limit is the last track position shifted left by 10, which requires
        // scrollLines to be at least 1.
        if (isKeyHeld(131087) && !isAnimating() && textScroll < lineOffsets[scrollLines - 1] << 10) {
          addScrollImpulse(frameDelta * 48);
        }
      }
      int delta = frameDelta;
      tickAccumulator += frameDelta;
      // fixed 16 ms logic steps
      while (tickAccumulator >= 16) {
        if (focusMode == 1 && !nodeExists(focusId)) {
          focusId = 0;
        }
        updateNode(nodes[0]);
        updateMotion(nodes[0]);
        tickAccumulator -= 16;
      }
      updateMotionState(nodes[0]);
      lastDelta = delta;
      if (inGame) {
        if (!updateGame()) {
          if (gameThread == null) {
            return;
          }
          endGame();
          resetFrameTiming();
          gameStarted = false;
          inGame = false;
          needsRepaint = false;
          enterMenu();
          clearKeys();
        }
      } else if (!updateMenuState()) {
        if (gameThread == null) {
          return;
        }
        needsRepaint = false;
        inGame = true;
        if (!gameStarted) {
          startGame();
          resetFrameTiming();
          gameStarted = true;
          releaseMenuResources();
        } else if (savedText != null) {
          buildTextLayout(savedSourceId, savedFont, savedText, savedLineWidth, savedViewHeight, false, savedCentered);
          boxX = savedBoxX;
          boxY = savedBoxY;
          boxWidth = savedBoxWidth;
          boxHeight = savedBoxHeight;
          textX = savedTextX;
          textY = savedTextY;
          textScrollMode = savedTextScrollMode;
        }
        clearKeys();
      }
      if (gameThread == null) {
        return;
      }
      updateScroll();
      if (needsRepaint) {
        instance.requestPaint();
        // Keeps waiting while a key event arrives during the paint, so input and drawing settle
        // before the next frame.
        do {
          keyEvent = false;
          try {
            Thread.yield();
          } catch (Exception e) {}
        } while (!paintDone || keyEvent);
        needsRepaint = false;
      } else {
        if (gameThread == null) {
          return;
        }
        try {
          Thread.yield();
        } catch (Exception e) {}
      }
      // outside a game, sleep after ten seconds without key input
      if (!inGame & idle & lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
        synchronized (keyLock) {
          try {
            // Woken early by keyPressed. If interrupted, the key timer is reset so the loop does
            // not go straight back to sleep.
            keyLock.wait(10000L);
          } catch (Exception e) {
            lastKeyTime = (int) System.currentTimeMillis();
          }
        }
      }
    }
  }

  public static void shutdown() {
    // Clearing gameThread makes run() return at its next check. Audio is stopped and the options
    // are saved after that.
    gameThread = null;
    stopAllSounds();
    saveOptions();
  }

  private static void exitApp() {
    midlet.destroyApp(false);
  }

  private static void pauseGame() {
    stopAllSounds();
    inGame = false;
    enterMenu();
  }

    private static void enterMenu() {
        // Sound prompt screen: turn sound off first and show the confirmation.
        if (soundPromptActive) {
            loadStrings(1);
            settings[0] = 0;
            requestConfirmation(6);
            return;
        }
        // A depth of -1 empties the menu stack, so the next pushMenu sends no close event.
        exitRequested = false;
        menuDepth = -1;
        if (gameStarted) {
            if (resumeMenu != -1) {
                pushMenu(resumeMenu);
                // resumeMenu is used only once and then reset to -1.
                resumeMenu = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadSpriteSheet(1);
        loadStrings(2);
        if (!menusInitialized) {
            // Hides item 13 when there is no portal URL.
            try {
                String portalUrl;
                if ((portalUrl = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || portalUrl.equals("")
                        || portalUrl.equals("GMGL")) {
                    // 2637 is item 13's hidden flag (2583 + 13 * 4 + 2). Setting it to 2 keeps
                    // item 13 out of buildMenu's list.
                    gameTable[2637] = 2;
                }
            } catch (Exception e1) {
                gameTable[2637] = 2;
            }
            // Inserts item 13 into root menu 0, just before the item that follows item 16. The
            // shift loop moves the entries after that point up by one slot, but the slot count is
            // not raised, so whatever was in the last slot is overwritten. buildMenu skips slots
            // that hold -1.
            int searchedSlot = indexOfItem(0, 16);
            short rootOffset = gameTable[2563];
            short nextItem = gameTable[2459 + (rootOffset + 4 + searchedSlot)];
            int insertedItem = 13;
            int insertPos = indexOfItem(0, nextItem);
            short menuOffset = gameTable[0 + 2563];
            for (int slot = gameTable[2459 + (menuOffset + 2)] - 1; slot > insertPos; slot--) {
                gameTable[2459 + (menuOffset + slot + 3)] = gameTable[2459 + (menuOffset + slot + 2)];
            }
            gameTable[2459 + (menuOffset + insertPos + 3)] = (short) insertedItem;
            if (!menusInitialized) {
                // Together these two calls put item 1 in whichever of the two slots comes first.
                // If item 1 is already earlier, the first call turns it into 13 and the second
                // turns it back. If it is later, the second call finds the newly inserted 13
                // first, and the two items trade places.
                replaceItem(0, 13, 1);
                replaceItem(0, 1, 13);
                popupIndex = 0;
                loginPending = false;
                gameMode = 189;
                limitedBoard = false;
                levelScores = null;
                trophyIds = null;
                iconFrames = null;
                canRotate = false;
                titleOffset = -40960;
                titleVelocity = 0;
                titleAccel = 1;
                preselectedItem = -1;
                listUpArrow = 0;
                listDownArrow = 0;
                menuListNode = 0;
                menuContentHeight = 0;
                categoryTitle = "";
                overrideId = -1;
                resumeFlag = false;
                hintText = null;
                playState = 9;
                // Fixed point with 13 fractional bits: (160 << 13) / 240 = 1310720 / 240 = 5461,
                // about 2/3 of 8192.
                tickerX = (160 << 13) / 240;
                lastHintText = null;
                buildHintText("empty");
                messageQueued = false;
                queuedMessage = null;
                queuedMessageId = -1;
                queuedMessageFlag = false;
                dialogVisible = false;
                dialogMessage = null;
                dialogTarget = -1;
                dialogId = -1;
                fadeTimer = -1;
                scrollUpButton = -1;
                scrollDownButton = -1;
                closeDelay = -1;
                dialogContentHeight = -1;
                dialogAllowsClose = false;
                sliderNode = -1;
                sliderTop = -1;
                sliderBottom = -1;
                sliderLeft = -1;
                sliderRight = -1;
                sliderTargetX = -1;
                sliderSpare = -1;
                currentTrophy = -1;
                arrowLeft = -1;
                arrowRight = -1;
                trophyPageCount = -1;
                sliderInset = -1;
                detailTop = -1;
                checkSavedGame();
                if (!resumeFlag) {
                    stopAllSounds();
                }
                menuReady = true;
                defaultServiceScreen = 189;
                savedSoundFlag = settings[0];
                // Sets the hidden flag of each menu item.
                gameTable[2725] = 0;
                gameTable[2729] = 0;
                gameTable[2733] = 0;
                gameTable[2721] = 0;
                gameTable[2737] = 0;
                gameTable[2713] = 0;
                gameTable[2677] = 2;
                gameTable[2681] = 2;
                byte savedProgress;
                // A saved progress of 1 to 40 hides item 28 and shows items 29 to 31. Zero,
                // negative or larger values do the opposite.
                if ((savedProgress = settings[4]) > 0 && savedProgress < 41) {
                    gameTable[2697] = 2;
                    gameTable[2701] = 0;
                    gameTable[2705] = 0;
                    gameTable[2709] = 0;
                } else {
                    gameTable[2697] = 0;
                    gameTable[2701] = 2;
                    gameTable[2705] = 2;
                    gameTable[2709] = 2;
                }
                trophyIds = loadIntTable(0, 586, 128, null);
                iconFrames = loadIntTable(0, 62, 76, null);
                menusInitialized = true;
            }
        }
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static void releaseMenuResources() {
        unloadSpriteSheet(1);
        clearStrings(2);
        dialogText = null;
    }

    private static boolean updateMenuState() {
        if (soundPromptActive) {
            if (!soundPromptShown && !confirmActive) {
                overrideId = -1;
                resetNodes();
                if (getLeftSoftKey() != -1) {
                    int labelWidth = measureText(3, strings[getLeftSoftKey()]) + 32;
                    int labelNode;
                    // The soft key label sits at the right edge and is its text width plus 32
                    // pixels wide.
                    setFlag(labelNode = createNamedNode(6, 0, strings[getLeftSoftKey()], 240 - labelWidth, 0, labelWidth, 32), 128, false);
                    addKeyBinding(labelNode, 196616, 1);
                }
                savedSoundFlag = settings[0];
                soundPromptPending = true;
                soundPromptShown = true;
            }
            if (soundPromptPending) {
                finishSoundPrompt();
                return true;
            }
            needsRepaint = true;
            return true;
        }
        if (exitRequested) {
            // This is the only path that returns false, and it sends close event 1 with param 1 to
            // the top menu.
            handleMenuEvent(menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 1, 1);
            return false;
        }
        if (musicUpdatePending && started) {
            musicUpdatePending = false;
            stopAllSounds();
        }
        needsRepaint = true;
        return true;
    }

    private static void handleMenuEvent(int menuId, int event, int param) {
        switch (event) {
            case 0:
                playSound(7, 128, 1);
                break;
            case 1:
                playSound(8, 128, 1);
                break;
            default:
                break;
        }
        // On a close event, a nonzero param on menu 2 shows any queued message instead of
        // resetting the selection.
        if (event == 1) {
            int confirmed = param != 0 ? 1 : 0;
            resetNodes();
            if (menuId == 2 && confirmed != 0) {
                musicUpdatePending = true;
                if (messageQueued) {
                    messageQueued = false;
                    openDialog(queuedMessage, queuedMessageId, queuedMessageFlag, true);
                    return;
                }
            }
            setTextScrollMode(0, true);
            return;
        }
        if (event != 0 && event != 4) {
            if (event == 2) {
                awaitingRepaint = true;
                resetNodes();
                clearKeys();
                // The shift binds after the addition, so this is (h + h / 2) * 2. For a font
                // height of 16 that gives 48.
                int textTop = getFontHeight(5) + (getFontHeight(5) >> 1) << 1;
                int lineHeight = getFontHeight(5);
                int textWidthPx = measureText(5, dialogText);
                // The dialog top is held to the first third of the area below the header. With
                // height 16: 48 + (285 - 48) / 3 = 127.
                int maxTop = (getFontHeight(5) + (getFontHeight(5) >> 1) << 1) + (285 - (getFontHeight(5) + (getFontHeight(5) >> 1) << 1)) / 3;
                // Text wider than the 240-pixel screen is assumed to wrap onto two lines, so the
                // space reserved above maxTop is doubled.
                if (textWidthPx > 240) {
                    lineHeight <<= 1;
                }
                if (textTop + lineHeight > maxTop) {
                    textTop = maxTop - lineHeight;
                }
                layoutText(5, dialogText, 0, textTop, 240, 320 - textTop, 0, 0, 8, true);
                return;
            }
            if (event == 3) {
                openMenu(menuId);
            }
            return;
        }
        openMenu(menuId);
    }

    /**
     * Returns true when the item may act now: either it needs no confirmation (mode is not 1) or a
     * confirmation is already open. Otherwise it saves the focus, builds the dialog text and
     * returns false.
     */
    private static boolean requestConfirmation(int itemId) {
        // Each item record is four shorts starting at gameTable[2583 + itemId * 4]: kind, param (also
        // used as the confirm mode), hidden flag (2 means hidden) and text id.
        short confirmMode = gameTable[2583 + ((itemId << 2) + 1)];
        if (!confirmActive && confirmMode == 1) {
            confirmActive = true;
            confirmedItem = itemId;
            savedTextScrollMode = textScrollMode;
            dialogText = replaceToken(strings[4], strings[gameTable[2583 + ((itemId << 2) + 3)]], 1);
            handleMenuEvent(menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 2, itemId);
            return false;
        }
        return true;
    }

    private static void activateItem(int itemId, int source) {
        short itemKind = gameTable[2583 + (itemId << 2)];
        short itemParam = gameTable[2583 + ((itemId << 2) + 1)];
        if (1 == 1 && itemId == 13) {
            openPortalIfAvailable();
        }
        if (itemKind == 1) {
            pushMenu(itemParam);
        }
        // Switch (on/off) setting items
        if (itemKind == 4) {
            // Switch settings hold 0 or 1, and each press flips the value.
            settings[itemParam] = (byte) (1 - settings[itemParam]);
            saveOptions();
            if (itemParam == 0) {
                stopAllSounds();
                loadSounds();
                playSound(3, 128, 1);
            }
            // Setting 1 vibrates for 200 ms only when it is switched on.
            if (itemParam == 1 && settings[1] != 0) {
                vibrate(200);
            }
            updateSoundState(itemParam);
        }
        // Volume setting item
        if (itemKind == 5) {
            // step is fixed at 100, so volume flips between 0 and 64. Sound on (settings[0])
            // follows whether the volume is nonzero.
            int step = 100;
            if (itemParam == 0) {
                byte oldVolume = settings[2];
                if (step == 100) {
                    if (settings[2] > 0) {
                        settings[2] = 0;
                    } else {
                        settings[2] = 64;
                    }
                } else if (step > 0) {
                    if ((settings[2] += 8) > 64) {
                        settings[2] = 0;
                    }
                } else if ((settings[2] -= 8) < 0) {
                    settings[2] = 64;
                }
                if (settings[2] == 0) {
                    settings[0] = 0;
                } else {
                    settings[0] = 1;
                    loadSounds();
                }
                // updateSoundState(2) is called only when the volume crosses zero in either
                // direction.
                if (settings[2] == 0 && oldVolume != 0 || settings[2] != 0 && oldVolume == 0) {
                    updateSoundState(2);
                }
                setVolume(settings[2]);
                playSound(3, 128, 1);
            }
            if (itemParam == 0 && settings[itemParam] == 0) {
                stopAllSounds();
            }
            saveOptions();
            updateSoundState(itemParam);
        }
        if (itemKind == 2 && requestConfirmation(itemId)) {
            if (itemId == 8) {
                exitRequested = true;
            }
            if (itemId == 4) {
                exitApp();
            }
            if (itemId == 10) {
                popMenu();
            }
            if (itemId == 11) {
                if (confirmedItem != -1) {
                    // confirmActive is still true during this call, so requestConfirmation lets
                    // the confirmed item run instead of opening the dialog again. It must be
                    // cleared only afterwards.
                    activateItem(confirmedItem, 1);
                    confirmActive = false;
                    setTextScrollMode(savedTextScrollMode, false);
                } else {
                    confirmActive = false;
                }
                handleMenuEvent(menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 3, confirmedItem);
            }
            if (itemId == 12) {
                confirmActive = false;
                if (confirmedItem != -1) {
                    setTextScrollMode(savedTextScrollMode, false);
                }
                // Cancelling passes the item on only when it was 6, and -1 otherwise.
                handleMenuEvent(menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 3, confirmedItem != 6 ? -1 : confirmedItem);
            }
            if (itemId == 6) {
                settings[2] = savedVolume;
                // If the saved volume is zero, sound comes back at 48 rather than staying silent.
                if (settings[2] == 0) {
                    settings[2] = 48;
                }
                settings[0] = 1;
                setVolume(settings[2]);
                loadSounds();
            }
        }
        if (itemKind == 3 && requestConfirmation(itemId)) {
            switch (gameTable[2583 + ((itemId << 2) + 3)]) {
                case 18:
                    loginPending = false;
                    resumeFlag = true;
                    exitRequested = true;
                    break;
                case 183:
                case 184:
                case 185:
                case 188:
                case 189:
                case 190:
                case 191:
                case 192:
                    // The item's text id becomes the service screen. 184 also clears settings[4]
                    // and then becomes 183, and only 183 and 188 set limitedBoard.
                    gameMode = gameTable[2583 + ((itemId << 2) + 3)];
                    loginPending = false;
                    if (gameMode == 184) {
                        settings[4] = 0;
                        saveOptions();
                        gameMode = 183;
                    }
                    if (gameMode != 183 && gameMode != 188) {
                        limitedBoard = false;
                    } else {
                        limitedBoard = true;
                    }
                    resumeFlag = false;
                    exitRequested = true;
                    break;
                default:
                    break;
            }
            if (itemId == 9) {
                exitRequested = true;
                settings[14] = 0;
                saveOptions();
                // The game is saved only while gameState.gameEndTimer is 0 and playState is
                // not 8.
                if (gameState.gameEndTimer == 0 && playState != 8) {
                    saveGame();
                }
                updateBlocked = true;
            }
        }
    }

    private static void finishSoundPrompt() {
        soundPromptActive = false;
        clearStrings(1);
        enterMenu();
        clearKeys();
    }

    private static int getMenuType(int menuId) {
        short menuOffset = gameTable[menuId + 2563];
        return (short) (gameTable[2459 + menuOffset] & ~0x8000);
    }

    private static boolean currentMenuHandlesKeys() {
        // Bit 0x8000 of a menu's first word is a flag. getMenuType and buildMenu mask it off to
        // get the type.
        short menuOffset = gameTable[2563 + (menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0)];
        if ((gameTable[2459 + menuOffset] & 0x8000) != 0) {
            return true;
        }
        return false;
    }

    private static void buildMenu() {
        int menuId = menuStack[menuDepth];
        // Menu records start at gameTable[2459 + gameTable[2563 + menuId]]: type word, title, slot
        // count, then the item slots.
        short menuOffset = gameTable[menuId + 2563];
        menuType = (short) (gameTable[2459 + menuOffset] & ~0x8000);
        menuTitle = gameTable[2459 + (menuOffset + 1)];
        menuItemCount = 0;
        firstVisible = 0;
        setTextScrollMode(0, false);
        int rowHeight = getFontHeight(3);
        visibleRows = (285 - (getFontHeight(5) + (getFontHeight(5) >> 1) << 1)) / rowHeight;
        if (selectedIndex >= visibleRows) {
            getFontHeight(3);
        }
        // Keeps the selection in view: with 5 visible rows and selection 7, firstVisible becomes
        // 3.
        if (firstVisible > selectedIndex) {
            firstVisible = selectedIndex;
        }
        if (firstVisible <= selectedIndex - visibleRows) {
            firstVisible = selectedIndex - visibleRows + 1;
        }
        // Type 0 is a list menu, type 1 is a text page.
        if (menuType == 0) {
            for (int slot = 3; slot < gameTable[2459 + (menuOffset + 2)] + 3; slot++) {
                short item;
                // Empty slots (-1) and items whose hidden flag is 2 are left out, so menuItemCount can
                // be smaller than the slot count.
                if ((item = gameTable[2459 + (menuOffset + slot)]) != -1 && gameTable[2583 + ((item << 2) + 2)] != 2) {
                    visibleItems[menuItemCount] = item;
                    menuItemCount++;
                }
            }
        } else if (menuType == 1) {
            String text = "";
            short contentKind = gameTable[2459 + (menuOffset + 2)];
            short contentId = gameTable[2459 + (menuOffset + 3)];
            switch (contentKind) {
                case 1:
                    text = strings[contentId];
                    if (menuId == 6) {
                        text = new StringBuffer().append(text).append("\n\n").append(strings[51]).toString();
                    }
                    break;
                case 3:
                    // Dynamic text is fetched only for ids below 256. Otherwise the page stays
                    // empty.
                    if (contentId < 256) {
                        text = itemDescription(contentId);
                    }
                    break;
                default:
                    break;
            }
            menuText = text;
            // A text page counts as a single item.
            menuItemCount++;
        }
        if (!soundPromptActive && !confirmActive) {
            handleMenuEvent(menuId, 0, 0);
        }
        if (menuType == 0) {
            getFontHeight(3);
            getFontHeight(5);
            getFontHeight(5);
        }
    }

    /**
     * The menu being covered gets a close event first. With menuDepth at -1 that step is skipped,
     * which is how enterMenu starts a fresh stack. menuStack holds at most 5 levels.
     */
    private static void pushMenu(int menuId) {
        if (menuDepth >= 0) {
            handleMenuEvent(menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 1, 0);
        }
        menuDepth++;
        menuStack[menuDepth] = menuId;
        selectedIndex = 0;
        buildMenu();
    }

    /**
     * Needs menuDepth of at least 1, because the restored selection is read from the level below.
     */
    private static void popMenu() {
        handleMenuEvent(menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 1, 0);
        menuDepth--;
        selectedIndex = selectionStack[menuDepth];
        buildMenu();
    }

    private static int indexOfItem(int menuId, int item) {
        short menuOffset = gameTable[menuId + 2563];
        for (int slot = 0; slot < gameTable[2459 + (menuOffset + 2)]; slot++) {
            if (gameTable[2459 + (menuOffset + 3 + slot)] == item) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Always edits menu 0, whatever menuId is, and only changes the first slot that holds oldItem.
     */
    private static void replaceItem(int menuId, int newItem, int oldItem) {
        int slot = indexOfItem(0, oldItem);
        gameTable[2459 + (gameTable[2563] + 3 + slot)] = (short) newItem;
    }

    private static boolean handleWebLinkPageKey(int key, int menuKind) {
        if (menuKind == 4) {
            int currentMenu = menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0;
            if (keyMatches(key, 131087)) {
                // textScroll is compared with the last line offset shifted left by 10, so it is
                // kept in units 1024 times finer than lineOffsets. scrollLines must be at least 1.
                if (textScroll < lineOffsets[scrollLines - 1] << 10) {
                    scrollTextLine(2);
                }
            } else if (keyMatches(key, 131085)) {
                if (textScroll > 0) {
                    scrollTextLine(4);
                }
            } else if (keyMatches(key, 43)) {
                popMenu();
            } else if (keyMatches(key, 196625)) {
                if (currentMenu == 4) {
                    openPortalIfAvailable();
                } else {
                    exitApp();
                }
            }
            return true;
        }
        return false;
    }

    private static void openPortalIfAvailable() {
        if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            exitApp();
        }
    }

    /**
     * -1 is the value that marks a field as unset.
     */
    private static boolean isUnset(int value) {
        switch (value) {
            case -1:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns a text id for the soft key label, or -1 when soft keys are off.
     */
    private static int getLeftSoftKey() {
        if (!started) {
            return -1;
        }
        if (soundPromptActive) {
            return 173;
        }
        if (confirmActive) {
            return 2;
        }
        return 5;
    }

    private static int getRightSoftKey() {
        if (!started) {
            return -1;
        }
        if (confirmActive) {
            return 3;
        }
        if (menuDepth > 0) {
            return 6;
        }
        if (gameStarted) {
            return 9;
        }
        return 8;
    }

    /**
     * Doubles the array and copies the old values. null gives a new array of 8.
     */
    private static int[] grow(int[] values) {
        int[] grown;
        if (values != null) {
            grown = new int[values.length << 1];
            for (int index = 0; index < values.length; index++) {
                grown[index] = values[index];
            }
        } else {
            grown = new int[8];
        }
        return grown;
    }

    private static int roundToMultiple(int value, int step) {
        // Java's % keeps the sign of the value, so negative values get a separate formula that
        // keeps the remainder in 0..step-1. For -7 with step 4 the remainder is 1, and the result
        // is -8.
        int remainder = value >= 0 ? value % step : value - step * ((value + 1) / step - 1);
        // Exact halves round up: 10 with step 4 gives 12, and -6 with step 4 gives -4.
        if (remainder * 2 < step) {
            return value - remainder;
        }
        return value - remainder + step;
    }

    private static int findNode(int nodeId) {
        // A node with a given id is looked for first at slots id % 250 and below, then above that
        // slot. Removed nodes are skipped, and -1 means not found.
        for (int index = nodeId % 250; index >= 0; index--) {
            if (!nodes[index].free && nodes[index].id == nodeId) {
                return index;
            }
        }
        for (int index = nodeId % 250 + 1; index < 250; index++) {
            if (!nodes[index].free && nodes[index].id == nodeId) {
                return index;
            }
        }
        return -1;
    }

    private static void setHighlightedNode(int nodeId) {
        if (nodeExists(focusId) && focusId != -1) {
            int previous;
            setState(previous = focusId, 0);
            // Walks the chain of parentId values from the old node and clears every linked node
            // still in state 1. The chain ends at -1.
            for (int linked = nodes[findNode(previous)].parentId; linked != -1; linked = nodes[findNode(linked)].parentId) {
                if (getNodeState(linked) == 1) {
                    setState(linked, 0);
                }
            }
        }
        // Only nodes with flag 0x80 that are not locked get state 1. focusId is still
        // updated for any id, and -1 clears it.
        if (nodeId != -1 && (nodes[findNode(nodeId)].flags & 0x80) != 0 && !isNodeInactive(nodeId)) {
            setState(nodeId, 1);
            for (int linked = nodes[findNode(nodeId)].parentId; linked != -1; linked = nodes[findNode(linked)].parentId) {
                if (getNodeState(linked) == 0) {
                    setState(linked, 1);
                }
            }
        }
        focusId = nodeId;
        if (nodeId != -1) {
            scrollIntoView(focusId);
        }
    }

	private static void moveFocus(int dx, int dy) {
		if (focusId == -1) {
			return;
		}
		
		int lengthSq = dx * dx + dy * dy;
		int length = 0;
		int halvings = 0;
		// Halve the root (quarter the square) until it is below 32768, so candidate squared stays
		// within int range; halvings counts the halvings, undone after the square root.
		while (lengthSq >= 32768) {
			lengthSq >>= 2;
			halvings++;
		}
		// integer square root of the squared length
		for (int shift = 15; shift >= 0; shift--) {
			int candidate = length | 1 << shift;
			if (candidate * candidate <= lengthSq) {
				length |= candidate;
			}
		}
		length <<= halvings;
		
		// Unit direction in 8.8 fixed point, e.g. (3,4) gives length 5 and velocity (153,204). A
		// (0,0) input makes length 0 here, so callers must pass a nonzero vector.
		int velX = (dx << 8) / length;
		int velY = (dy << 8) / length;
		
		UiNode a = nodes[findNode(focusId)];
		eventArgs[0] = velX;
		eventArgs[1] = velY;
		fireEvent(a.id, 0x200000);
		
		int newNode;
		if (focusId == -1) {
			newNode = -1;
		} else {
			newNode = queryNode(focusId, 2, new int[] {velX, velY});
		}
		// Integer.MIN_VALUE from the handler means "not handled"; any other value is the node to
		// focus, and -1 leaves focus alone.
		if (newNode != Integer.MIN_VALUE) {
			if (newNode != focusId) {
				setHighlightedNode(newNode);
			}
			return;
		}
		
		newNode = focusId;
		a = nodes[findNode(newNode)];
		int focusX = a.width >> 1;
		int focusY = a.height >> 1;
		int nextNode = -1;
		
		if (navigationMode == 0) {
			// walk up the parent chain until a node in that direction is found
			for (int node = newNode; nextNode == -1 && node != -1; node = nodes[findNode(node)].parentId) {
				nextNode = findNearestNode(node, focusX, focusY, velX, velY, 128, navigationMode);
				focusX += nodes[findNode(node)].x;
				focusY += nodes[findNode(node)].y;
			}
		} else {
			nextNode = findNearestNode(newNode, focusX, focusY, velX, velY, 128, navigationMode);
		}
		
		if (nextNode == -1) {
			// nothing found: search again from the opposite edge (wrap around)
			a = nodes[findNode(0)];
			int backX = -velX;
			int backY = -velY;
			
			int moveX = focusX;
			int moveY = focusY;
				
			if (navigationMode == 0) {
				if (backX < 0) {
					moveX = a.x;
				}
				if (backX > 0) {
					moveX = a.x + a.width;
				}
				if (backY < 0) {
					moveY = a.y;
				}
				if (backY > 0) {
					moveY = a.y + a.height;
				}
				if (velY != 0) {
					// Slide the point along the travel line onto the root's opposite edge so the
					// wrapped search starts from where that line enters.
					moveX = (velX * (moveY - focusY) + focusX * velY) / velY;
				}
				if (velX != 0) {
					moveY = (velY * (moveX - focusX) + focusY * velX) / velX;
				}
			} else {
				if (velY < 0) {
					// Mode 1 restarts from far beyond the opposite side, so every node lies ahead
					// of the point.
					moveY = 25600000;
				}
				if (velY > 0) {
					moveY = -25600000;
				}
				if (velX < 0) {
					moveX = 25600000;
				}
				if (velX > 0) {
					moveX = -25600000;
				}
			}
			nextNode = findNearestNode(0, moveX, moveY, velX, velY, 128, navigationMode);
		}
		
		if (nextNode != -1) {
			setHighlightedNode(nextNode);
		}
	}

	private static void scrollIntoView(int nodeId) {
		UiNode node;

		// Scroll each ancestor in turn so the node stays inside it, stopping at the first ancestor
		// without a slot array. Slots 0 and 1 are 8.8 scroll values.
		while ((node = nodes[findNode(nodeId)]).parentId != -1) {
			UiNode parent = nodes[findNode(node.parentId)];

			if (parent.motion == null) {
				return;
			}
			
			int offX = offsetX(node.id, parent.motion[0] >> 8);
			int offY = offsetY(node.id, parent.motion[1] >> 8);
			
			if (node.x + offX < 0) {
				// Integer.MIN_VALUE is passed for the axis not being adjusted.
				setTarget(node.parentId, -node.x, Integer.MIN_VALUE);
			
			} else if (node.x + node.width + offX > parent.width) {
				setTarget(node.parentId, parent.width - node.width - node.x, Integer.MIN_VALUE);
			}

			if (node.y + offY < 0) {
				setTarget(node.parentId, Integer.MIN_VALUE, -node.y);
			
			} else if (node.y + node.height + offY > parent.height) {
				setTarget(node.parentId, Integer.MIN_VALUE, parent.height - node.height - node.y);
			}

			nodeId = node.parentId;
		}
	}

	/**
	 * pointX/pointY are the search point, dirX/dirY the 8.8 direction, requiredFlags the flag
	 * bits a candidate must all have, and mode the navigation mode.
	 */
	private static int findNearestNode(int parentId, int pointX, int pointY, int dirX, int dirY, int requiredFlags, int mode) {
		foundNode = -1;
		
		switch (mode) {
			case 0: {
				scanFocusCandidates(parentId, pointX, pointY, dirX, dirY, requiredFlags, Integer.MIN_VALUE);
				break;
			}
			case 1: {
				int bestDist = Integer.MAX_VALUE;
				int bestNode = -1;
				
				int originX = absoluteX(parentId, 0) + pointX;
				int originY = absoluteY(parentId, 0) + pointY;
				
				boolean horizontal = ((dirX < 0) ? -dirX : dirX) > ((dirY < 0) ? -dirY : dirY);
				
				int nodeId = nodes[0].id;
				
				for (int i = 0; i < 250; i++) {
					if (!nodes[i].free && nodeId != parentId 
							&& (nodes[findNode(nodeId)].flags & requiredFlags) == requiredFlags) {
						int dist;
						
						if (horizontal) {
							int midX = absoluteX(nodeId, 0) + (getWidth(nodeId) >> 1);
							
							// Only nodes whose centre is strictly ahead count; distance is
							// measured along the dominant axis only.
							if ((dirX <= 0 || midX > originX) && (dirX >= 0 || midX < originX)) {
								dist = ((originX - midX < 0) ? -(originX - midX) : originX - midX);
								
								if (dist < bestDist) {
									bestDist = dist;
									bestNode = nodeId;
								}
							}
						} else {
							int midY = absoluteY(nodeId, 0) + (getHeight(nodeId) >> 1);
							
							if ((dirY <= 0 || midY > originY) && (dirY >= 0 || midY < originY)) {
								dist = ((originY - midY < 0) ? -(originY - midY) : originY - midY);
								
								if (dist < bestDist) {
									bestDist = dist;
									bestNode = nodeId;
								}
							}
						}
					}
					// Read the id for the next iteration; free slots are skipped by the free
					// check.
					nodeId = nodes[(i + 1) % 250].id;
				}
				foundNode = bestNode;
				break;
			}
			default:
				break;
		}
		return foundNode;
	}

	private static int scanFocusCandidates(int parentId, int pointX, int pointY, int dirX, int dirY, int requiredFlags, int bestScore) {
		UiNode parent = nodes[findNode(parentId)];
		
		for (int i = 0; i < parent.childCount; i++) {
			UiNode child = nodes[findNode(parent.children[i])];
		
			if (child.id == focusId || isNodeInactive(child.id)) {
				continue;
			}
		
			int right = child.x + child.width;
			int centerX = child.x + (child.width >> 1);
			int centerY = child.y + (child.height >> 1);
			
			if ((child.flags & requiredFlags) == requiredFlags) {
				int relX = pointX - centerX;
				int relY = pointY - centerY;
				
				if (relX != 0 || relY != 0) {
					int cornerDx = right - centerX;
					int cornerDy = child.y - centerY;
					// which diagonal sector of the node the point lies in
					boolean posX = cornerDx * relY < cornerDy * relX;
					boolean negX = cornerDx * relY < -cornerDy * relX;
					boolean valid = (posX && negX ? dirY > 0 : !posX && !negX ? dirY < 0 : posX && !negX ? dirX > 0 : dirX < 0);
					
					if (valid) {
						int toX = -relX;
						int toY = -relY;
						int distSq = toX * toX + toY * toY;
						
						if (distSq != 0) {
							int dot = toX * dirX + toY * dirY;
							// Score favours nodes close to and aligned with the direction: with
							// direction (256,0), a node 10 px ahead scores 6553 and one 20 px
							// ahead 3276. bestScore carries the best score through the recursion.
							int score = (dot << 8) / distSq;
							
							if (score >= 0 && score > bestScore) {
								bestScore = score;
								foundNode = child.id;
							}
						}
					}
				}
			} else {
				computeChildBounds(child.id);
				
				int offX = 0;
				int offY = 0;
				
				if ((dirY < 0 ? -dirY : dirY) > (dirX < 0 ? -dirX : dirX)) {
					if (dirY > 0) {
						offY += childrenMinY;
					} else {
						offY += childrenMaxY;
					}

				} else {
					if (dirX > 0) {
						offX += childrenMinX;
					} else {
						offX += childrenMaxX;
					}
				}
				
				// Child without all the mask bits is a container: recurse with the point
				// translated into its coordinates plus a per-direction offset.
				bestScore = scanFocusCandidates(child.id, pointX - child.x + offX, pointY - child.y + offY, dirX, dirY, requiredFlags, bestScore);
			}
		}
		return bestScore;
	}

	private static void clearKeyBindings() {
		bindingCount = 0;
	}

	private static void addKeyBinding(int type, int id, int priority) {
		bindings[bindingCount].key = id;
		bindings[bindingCount].nodeId = type;
		bindings[bindingCount].action = 1;
		bindings[bindingCount].createdTime = currentTime;
		bindingCount++;
	}

	private static void paintWidget(int nodeId, int pass, int x, int y, int width, int height) {
		drawMenuEntry(nodeId, nodes[findNode(nodeId)].userData, pass, x, y, width, height);
	}

	private static int sliderKnobOffset(int nodeId, int index) {
		UiNode node = nodes[findNode(nodeId)];
		int value = 0;
		
		switch (node.widgetType) {
			case 1:
				switch (0) {
					case 0:
						int vertical = getParam(nodeId, 4) != 0 ? 1 : 0;
						
						if (vertical == 0) {
							if (interpolatedX(nodeId) < 0) {
								value = 0;
							} else if (interpolatedX(nodeId) > nodes[findNode(nodeId)].width) {
								value = nodes[findNode(nodeId)].width;
							} else {
								value = interpolatedX(nodeId);
							}
						} else {
							if (interpolatedY(nodeId) < 0) {
								value = 0;
							} else if (interpolatedY(nodeId) > nodes[findNode(nodeId)].height) {
								value = nodes[findNode(nodeId)].height;
							} else {
								value = interpolatedY(nodeId);
							}
						}
						
						break;
					case 1:
						value = getParam(nodeId, 3);
						break;
					default:
						value = 0;
						break;
				}
				break;
			case 2:
				value = 0;
				break;
			case 3:
				value = 0;
				break;
			default:
				break;
		}
		return value;
	}

	private static int sliderValueAtKnob(int nodeId) {
		UiNode node = nodes[findNode(nodeId)];
		
		int min = getParam(nodeId, 1);
		int max = getParam(nodeId, 2);
		int stepSize = node.motion[24];
		int offset = interpolatedX(nodeId);
		// Rounded conversion from pixels to steps with slot 24 as the 8.8 step size: offset 30
		// with slot 24 at 2560 gives 3. Slot 24 must be nonzero. Result is clamped to [property 1,
		// property 2].
		int steps = ((offset << 8) + (stepSize >> 1)) / stepSize;
		
		return steps + min < min 
			? min 
			: steps + min > max 
			? max 
			: steps + min;
	}

	private static void syncValue(int nodeId) {
		int current = getParam(nodeId, 3);
		int clamped = sliderValueAtKnob(nodeId);
		
		if (current != clamped) {
			setParam(nodeId, 3, clamped);
			// Old value travels in eventArgs[0]; the event fires only on an actual change.
			eventArgs[0] = current;
			fireEvent(nodeId, 0x400000);
		}
	}

	private static void moveSliderKnobTo(int nodeId, int progress) {
		int deltaValue = progress - getParam(nodeId, 1);
		int vertical = getParam(nodeId, 4) != 0 ? 1 : 0;
		
		UiNode node = nodes[findNode(nodeId)];
		int stepSize = node.motion[24];
		
		if (vertical != 0) {
			// Inverse of sliderValueAtKnob: 3 steps above the minimum with step 2560 give 30 px.
			setPosition(nodeId, interpolatedX(nodeId), (deltaValue * stepSize) >> 8);
			return;
		}
		setPosition(nodeId, (deltaValue * stepSize) >> 8, interpolatedY(nodeId));
	}

	private static boolean isToggleOn(int nodeId) {
		if (getParam(nodeId, 1) != 0) {
			return true;
		}
		return false;
	}

	private static void setToggleOn(int nodeId, boolean visible) {
		int on = visible ? 1 : 0;
		
		if (on != getParam(nodeId, 1)) {
			setParam(nodeId, 1, on);
			fireEvent(nodeId, 0x400000);
			
			int settingIndex = getParam(nodeId, 0);
			
			// Negative property 0 means the node is not tied to a stored setting.
			if (settingIndex >= 0) {
				settings[settingIndex] = (byte) on;
				
				if (settingIndex == 1 && on > 0) {
					vibrate(70);
				}
				
				updateSoundState(settingIndex);
				saveOptions();
			}
		}
	}

	private static void setFlag(int nodeId, int bits, boolean on) {
		if (on) {
			addFlag(nodeId, bits);
			return;
		}
		nodes[findNode(nodeId)].flags &= ~bits;
	}

	private static void addFlag(int nodeId, int bits) {
		nodes[findNode(nodeId)].flags |= bits;
	}

	private static void addEventMask(int nodeId, int bits) {
		UiNode node = nodes[findNode(nodeId)];
		
		// These flag bits need the slot array, so it is allocated before the bits are set.
		if ((bits & 0x7380) != 0) {
			ensureSlots(node);
		}
		node.eventMask |= bits;
	}

	private static void removeNode(int nodeId, boolean fromGroup) {
		// Dispatch first, while the node is still linked and its children still exist.
		fireEvent(nodeId, 0x20000);
		
		UiNode node = nodes[findNode(nodeId)];
		
		for (int i = 0; i < node.childCount; i++) {
			// Children pass true so they leave this node's child list untouched while it is being
			// iterated.
			removeNode(node.children[i], true);
		}

		if (focusId == nodeId) {
			int newNode = focusId;
			
			if (newNode != 0) {
				// move focus to the nearest ancestor with flag 0x80, or the root
				while ((newNode = nodes[findNode(newNode)].parentId) != 0) {
					if ((nodes[findNode(newNode)].flags & 0x80) != 0) {
						break;
					}
				}
			}
			setHighlightedNode(newNode);
		}
		
		UiNode parent = nodes[findNode(node.parentId)];
		
		if (node.parentId != -1 && !fromGroup) {
			for (int i = 0; i < parent.childCount; i++) {
				if (parent.children[i] == nodeId) {
					for (int j = i; j < parent.childCount - 1; j++) {
						parent.children[j] = parent.children[j + 1];
					}
					parent.childCount--;
					break;
				}
			}
		}
		
		// The slot index, not the id, goes back on the free list.
		freeSlots[freeSlotCount] = findNode(nodeId);
		freeSlotCount++;
		
		resetNode(node);
		nodeTotal--;
	}

	private static int childSlot(UiNode node, int index) {
		return findNode(node.children[index]);
	}

	private static void setPriority(int nodeId, int priority) {
		UiNode node = nodes[findNode(nodeId)];
		
		boolean raised = priority > node.priority ? true : false;
		node.priority = priority;

		if (raised) {
			sortChild(nodeId);
		}
	}

	private static void sortChild(int nodeId) {
		int fromIndex, toIndex;
		UiNode node;
		
		do {
			node = nodes[findNode(nodeId)];
			
			if (node.parentId == -1) {
				break;
			}
			UiNode parent = nodes[findNode(node.parentId)];
			
			fromIndex = -1;
			for (int i = 0; i < parent.childCount; i++) {
				if (parent.children[i] == node.id) {
					fromIndex = i;
					break;
				}
			}
			
			toIndex = -1;
			// Move the node left past siblings of equal or lower priority, stopping behind the
			// first with higher priority; repeated for each ancestor. Only leftward moves are
			// made, so callers use it after a priority rise or on entering state 2.
			for (int i = fromIndex; i >= 0; i--) {
				if (i == 0 || nodes[findNode(parent.children[i - 1])].priority > node.priority) {
					toIndex = i;
					break;
				}
			}
			for (int i = fromIndex; i > toIndex; i--) {
				parent.children[i] = parent.children[i - 1];
			}

			parent.children[toIndex] = node.id;
			nodeId = node.parentId;
			
		} while (node.parentId != -1);
	}

	private static void ensureSlots(UiNode node) {
		if (node.motion == null) {
			// Allocated once, lazily; slots not set here stay 0. 256 is 1.0 in the 8.8 format read
			// with >>8 elsewhere.
			node.motion = new int[37];
		
			node.motion[0] = node.motion[1] = 0;
			node.motion[2] = node.motion[3] = 0;
			node.motion[4] = node.motion[5] = 0;
			node.motion[6] = node.motion[7] = 0;
			
			// Paired MIN/MAX defaults mean "no limit set" for these bounds.
			node.motion[9] = node.motion[11] = Integer.MIN_VALUE;
			node.motion[8] = node.motion[10] = Integer.MAX_VALUE;
			
			node.motion[28] = node.motion[29] = Integer.MIN_VALUE;
			
			node.motion[12] = 1024;
			node.motion[13] = 1024;
			node.motion[32] = 0;
			node.motion[33] = 0;
			
			node.motion[14] = 256; node.motion[15] = 256;
			node.motion[16] = 256; node.motion[17] = 256;
			node.motion[18] = 256; node.motion[19] = 1024;
			node.motion[20] = 1024; node.motion[21] = 0;
			node.motion[22] = 256; node.motion[23] = 256;
		}
	}

	private static UiNode allocateNode(int kind, int parentId) {
		UiNode node;
		// freeSlotCount must be above zero. Ids come from nextNodeId and are never reused, so slot and id
		// differ and lookups go through findNode.
		int slot = freeSlots[freeSlotCount - 1];
		freeSlotCount--;
		node = nodes[slot];
		
		node.free = false;
		node.id = nextNodeId++;
		
		node.parentId = parentId;
		
		node.userData = null;
		node.userDataCount = 0;
		node.params = null;
		node.paramCount = 0;
		
		if (node.userData == null || node.userDataCount >= node.userData.length) {
			node.userData = grow(node.userData);
		}
		node.userData[node.userDataCount] = kind;
		node.userDataCount++;

		node.widgetType = 0;
		node.attachment = null;
		node.priority = 0;
		
		node.height = 0;
		node.width = 0;
		node.y = 0;
		node.x = 0;
		node.reserved = 0;
		node.name = null;
		
		node.flags = 0x0000033f;
		node.eventMask = 0xbf0c7f;
		node.expireTime = -1;
		
		node.motion = null;
		node.motionState = 0;
		node.children = null;
		node.childCount = 0;
		node.eventTimes = new int[24];
		
		nodeTotal++;
		// -1 first, so setState(0) sees a change and fires its events.
		node.state = -1;
		
		setState(node.id, 0);
		
		if (parentId != -1) {
			UiNode parent = nodes[findNode(parentId)];
			UiNode child = nodes[findNode(node.id)];
			child.parentId = parent.id;
			
			if (parent.children == null || parent.childCount >= parent.children.length) {
				parent.children = grow(parent.children);
			}
			parent.children[parent.childCount] = child.id;
			parent.childCount++;
		}
		// Creation event fires only after the node is linked into its parent.
		fireEvent(node.id, 0x400);
		
		return node;
	}

	private static int findClosestChild(int parentId, int pointX, int pointY, int anchorFlags) {
		UiNode parent = nodes[findNode(parentId)];
		
		int scrollX = parent.motion[0] >> 8;
		int scrollY = parent.motion[1] >> 8;
		// long keeps squared distances from overflowing; a child farther than
		// sqrt(Integer.MAX_VALUE) is never chosen, and -1 is returned with no children.
		long minDistSq = 2147483647L;
		int bestId = -1;
		
		for (int i = 0; i < parent.childCount; i++) {
			UiNode child = nodes[findNode(parent.children[i])];
			
			int x = child.x + offsetX(child.id, scrollX);
			int y = child.y + offsetY(child.id, scrollY);
			
			// Flag bits pick the anchor: 0x1 centre x, 0x8 right edge, 0x2 centre y, 0x20 bottom
			// edge.
			if ((anchorFlags & 0x1) != 0) {
				x += child.width >> 1;
			}
			if ((anchorFlags & 0x8) != 0) {
				x += child.width;
			}
			if ((anchorFlags & 0x2) != 0) {
				y += child.height >> 1;
			}
			if ((anchorFlags & 0x20) != 0) {
				y += child.height;
			}

			long dX = x - pointX;
			long dY = y - pointY;
			long distSq;
			
			if ((distSq = (dX * dX + dY * dY)) < minDistSq) {
				minDistSq = distSq;
				bestId = child.id;
			}
		}
		return bestId;
	}

	private static void setState(int nodeId, int newState) {
		if (nodeId == -1) {
			return;
		}
		UiNode node = nodes[findNode(nodeId)];
		
		// State 4 is final: once reached, no further change is accepted.
		if (node.state == 4) {
			return;
		}
		if (node.state != newState) {
			int oldState = node.state;
			
			if (newState == 4) {
				fireEvent(nodeId, 0x800);
			}
			if (newState == 5) {
				fireEvent(nodeId, 0x80000);
			} else if (node.state == 5) {
				fireEvent(nodeId, 0x40000);
			}
			
			// Entering state 3 allocates slots and, when slot 21 is set, stores a scroll offset in
			// slot 36; transitions out of state 3 fire no entry/exit pair.
			if (newState == 3) {
				ensureSlots(nodes[findNode(node.id)]);
				
				if (nodes[findNode(node.id)].motion[21] != 0) {
					node.motion[36] = getSnappedCell(node.id);
				}
			} else if (node.state != 3) {
				if (node.state == 2) {
					if (newState != 1 && newState == 0) {
						fireEvent(nodeId, 0x20);
					}
				} else if (node.state == 0) {
					if (newState == 1) {
						fireEvent(nodeId, 0x4);
					} else if (newState == 2) {
						fireEvent(nodeId, 0x10);
					}
				} else if (node.state == 1) {
					if (newState == 0) {
						fireEvent(nodeId, 0x8);
					} else if (newState == 2) {
						fireEvent(nodeId, 0x10);
					}
				}
			}
			
			if (newState == 2) {
				sortChild(node.id);
			}
			// Assigned after the transition events so their handlers still see the old state.
			node.state = newState;
			
			if (nodeExists(nodeId)) {
				// Old and new state travel in eventArgs for the 0x100000 event.
				eventArgs[0] = oldState;
				eventArgs[1] = newState;
				fireEvent(nodeId, 0x100000);
			}
		}
	}

    private static int getNodeState(int id) {
        if (id == -1) {
            return -1;
        }
        return nodes[findNode(id)].state;
    }

    private static int getParent(int id) {
        if (id == -1) {
            // Id -1 maps to 0, the root id, while getNodeState returns -1 for it.
            return 0;
        }
        return nodes[findNode(id)].parentId;
    }

    private static int getY(int id) {
        if (id == -1) {
            return 0;
        }
        return nodes[findNode(id)].y;
    }

    private static int getWidth(int id) {
        if (id == -1) {
            return 0;
        }
        return nodes[findNode(id)].width;
    }

    private static int getHeight(int id) {
        if (id == -1) {
            return 0;
        }
        return nodes[findNode(id)].height;
    }

    // Returns the node id when it accepts the drag delta, Integer.MIN_VALUE otherwise
    private static int queryNode(int id, int query, int[] delta) {
        if (id == -1) {
            return -1;
        }
        int result = Integer.MIN_VALUE;
        switch (nodes[findNode(id)].widgetType) {
            case 1:
                {
                    // A nonzero param 4 makes the slider vertical, so it claims drags whose y part
                    // dominates. Otherwise it claims drags whose x part dominates.
                    boolean vertical = getParam(id, 4) != 0;
                    int sliderResult;
                    if (query == 2) {
                        int dx = delta[0];
                        int dy = delta[1];
                        if (vertical) {
                            if ((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy)) {
                                sliderResult = id;
                            } else {
                                sliderResult = Integer.MIN_VALUE;
                            }
                        } else if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                            sliderResult = id;
                        } else {
                            sliderResult = Integer.MIN_VALUE;
                        }
                    } else {
                        sliderResult = Integer.MIN_VALUE;
                    }
                    result = sliderResult;
                    break;
                }
            case 2:
                result = Integer.MIN_VALUE;
                break;
            case 3:
                result = Integer.MIN_VALUE;
                break;
            default:
                break;
        }
        int value = result;
        // A drag with a larger x than y part is accepted by any node, including a vertical slider
        // that refused it above.
        if (result == Integer.MIN_VALUE) {
            int fallback;
            if (query == 2) {
                int dx = delta[0];
                int dy = delta[1];
                if (absValue(dx) > absValue(dy)) {
                    fallback = id;
                } else {
                    fallback = Integer.MIN_VALUE;
                }
            } else {
                fallback = Integer.MIN_VALUE;
            }
            value = fallback;
        }
        return value;
    }

    private static int offsetX(int id, int defaultValue) {
        int result;
        // For queries 0 and 1 every branch of queryNode yields Integer.MIN_VALUE, so the default
        // is kept. For id -1 the result is -1, which replaces the default.
        if ((result = queryNode(id, 0, null)) != Integer.MIN_VALUE) {
            defaultValue = result;
        }
        return defaultValue;
    }

    private static int offsetY(int id, int defaultValue) {
        int result;
        if ((result = queryNode(id, 1, null)) != Integer.MIN_VALUE) {
            defaultValue = result;
        }
        return defaultValue;
    }

    // Blends current and previous x position by the interpolation step
    private static int interpolatedX(int id) {
        UiNode node;
        if ((node = nodes[findNode(id)]).motion == null) {
            return 0;
        }
        long weight = ((long) tickAccumulator << 8) / 16L;
        // Motion values are fixed point with 8 fraction bits, and weight runs 0..256 as the step
        // runs 0..16, so shifting by 16 drops both scales. Step 8 gives weight 128; current 2560
        // (10 units) and previous 0 give 5. Long math keeps the products from overflowing.
        return (int) (node.motion[0] * weight + node.motion[2] * (256L - weight) >> 16);
    }

    private static int interpolatedY(int id) {
        UiNode node;
        if ((node = nodes[findNode(id)]).motion == null) {
            return 0;
        }
        long weight = ((long) tickAccumulator << 8) / 16L;
        return (int) (node.motion[1] * weight + node.motion[3] * (256L - weight) >> 16);
    }

    // Sums x offsets up the parent chain
    private static int absoluteX(int id, int x) {
        int parent;
        for (; id != -1; id = parent) {
            UiNode node = nodes[findNode(id)];
            int offset = 0;
            if (node.parentId != -1) {
                // Each level adds the node's own x and its parent's interpolated motion x. The
                // root has parent -1 and adds no offset.
                offset = offsetX(node.id, interpolatedX(node.parentId));
            }
            parent = node.parentId;
            x = x + node.x + offset;
        }
        return x;
    }

    private static int absoluteY(int id, int y) {
        int parent;
        for (; id != -1; id = parent) {
            UiNode node = nodes[findNode(id)];
            int offset = 0;
            if (node.parentId != -1) {
                offset = offsetY(node.id, interpolatedY(node.parentId));
            }
            parent = node.parentId;
            y = y + node.y + offset;
        }
        return y;
    }

    private static void resetNode(UiNode node) {
        if (node.children != null) {
            node.children = null;
        }
        if (node.userData != null) {
            node.userData = null;
            node.userDataCount = 0;
        }
        if (node.params != null) {
            node.params = null;
            node.paramCount = 0;
        }
        if (node.attachment != null) {
            node.attachment = null;
        }
        if (node.motion != null) {
            node.motion = null;
        }
        if (node.name != null) {
            node.name = null;
        }
        node.free = true;
    }

    private static void setFocus(int id) {
        requestedFocus = id;
        // Focus activates the node only in focus mode 1, and not while a modal node carrying 0x80
        // is open.
        if (focusMode == 1 && requestedFocus != -1 && (focusId == -1 || (nodes[findNode(focusId)].flags & 0x80) == 0)) {
            setHighlightedNode(requestedFocus);
        }
    }

    private static void resetNodes() {
        for (int i = 0; i < 250; i++) {
            resetNode(nodes[i]);
        }
        freeSlotCount = 0;
        // Slots are pushed high to low, leaving slot 0 on top of the stack.
        for (int i = 249; i >= 0; i--) {
            freeSlots[freeSlotCount] = i;
            freeSlotCount++;
        }
        lastDelta = 0;
        nodeTotal = 0;
        tickAccumulator = 0;
        UiNode root;
        (root = allocateNode(0, -1)).id = 0;
        root.y = 0;
        root.x = 0;
        // The root covers 240 by 320.
        root.width = 240;
        root.height = 320;
        setFlag(0, 1024, true);
        setName(0, "ROOT");
        focusMode = 1;
        // With a -1 id, setFocus only clears requestedFocus; activation needs a real id.
        setFocus(-1);
        focusMode = 0;
        focusId = -1;
        setHighlightedNode(0);
        enterFocusMode(1);
        bindingCount = 0;
        requestedFocus = -1;
        navigationMode = 0;
    }

    private static void setName(int id, String name) {
        // Appending to "" always stores a new String. A null name is stored as "null".
        nodes[findNode(id)].name = new StringBuffer().append("").append(name).toString();
    }

    private static String getName(int id) {
        return nodes[findNode(id)].name;
    }

    private static void setParam(int id, int index, int value) {
        if (nodes[findNode(id)].paramCount <= index) {
            // Each pass appends a zero and grows the array when it is full. Values already held
            // keep their places.
            for (int i = 0; i <= index; i++) {
                if (nodes[findNode(id)].params == null || nodes[findNode(id)].paramCount >= nodes[findNode(id)].params.length) {
                    nodes[findNode(id)].params = grow(nodes[findNode(id)].params);
                }
                nodes[findNode(id)].params[nodes[findNode(id)].paramCount] = 0;
                nodes[findNode(id)].paramCount++;
            }
        }
        nodes[findNode(id)].params[index] = value;
    }

    private static int getParam(int id, int index) {
        return nodes[findNode(id)].params[index];
    }

    private static void setProperty(int id, int index, int value) {
        if (nodes[findNode(id)].userDataCount <= 1) {
            for (int i = 0; i <= 1; i++) {
                if (nodes[findNode(id)].userData == null || nodes[findNode(id)].userDataCount >= nodes[findNode(id)].userData.length) {
                    nodes[findNode(id)].userData = grow(nodes[findNode(id)].userData);
                }
                nodes[findNode(id)].userData[nodes[findNode(id)].userDataCount] = 0;
                nodes[findNode(id)].userDataCount++;
            }
        }
        nodes[findNode(id)].userData[1] = value;
    }

    private static int getProperty(int id, int index) {
        // Returns 0 for a node without properties or with an index past userDataCount.
        if (nodes[findNode(id)].userData != null && nodes[findNode(id)].userDataCount > index) {
            return nodes[findNode(id)].userData[index];
        }
        return 0;
    }

    // Paints a visible node, clipping its children to its bounds
    private static void paintNode(UiNode node) {
        if ((node.flags & 1) != 0) {
            int savedClipX = clipX;
            int savedClipY = clipY;
            int savedClipWidth = clipWidth;
            int savedClipHeight = clipHeight;
            int left = absoluteX(node.id, 0);
            int top = absoluteY(node.id, 0);
            if ((node.flags & 0x40) != 0) {
                if (node.widgetType != 0) {
                    paintWidget(node.id, 0, left, top, node.width, node.height);
                } else {
                    drawMenuEntry(node.id, node.userData, 0, left, top, node.width, node.height);
                }
            }
            int clipRight = clipX + clipWidth;
            int clipBottom = clipY + clipHeight;
            int newLeft = left;
            int newTop = top;
            int newRight = left + (node.width + 1);
            int newBottom = top + (node.height + 1);
            if (left < clipX) {
                newLeft = clipX;
            }
            if (newRight > clipRight) {
                newRight = clipRight;
            }
            if (top < clipY) {
                newTop = clipY;
            }
            if (newBottom > clipBottom) {
                newBottom = clipBottom;
            }
            // Children are clipped to the intersection of the current clip and the node box. The
            // box is widened by one pixel on the right and bottom.
            setClipRect(newLeft, newTop, newRight - newLeft, newBottom - newTop);
            // Children are painted last to first, so the child at index 0 is drawn on top.
            for (int i = node.childCount - 1; i >= 0; i--) {
                paintNode(nodes[childSlot(node, i)]);
            }
            // The saved clip is restored before pass 1, so the after-children paint is not held to
            // the node's box.
            setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            if ((node.flags & 0x40) != 0) {
                if (node.widgetType != 0) {
                    paintWidget(node.id, 1, left, top, node.width, node.height);
                    return;
                }
                drawMenuEntry(node.id, node.userData, 1, left, top, node.width, node.height);
            }
        }
    }

    // Removes the first node whose expire time has passed
    private static void expireNodes() {
        int index = 0;
        int id = nodes[0].id;
        while (index < 250) {
            UiNode node;
            // Expire time -1 means never and -2 means at once. The subtraction stays correct when
            // currentTime wraps past Integer.MAX_VALUE.
            if (!nodes[index].free && (node = nodes[findNode(id)]).expireTime != -1 && (currentTime - node.expireTime >= 0 || node.expireTime == -2)) {
                // At most one node goes per call. updateNode calls this before and after its
                // children to clear more.
                removeNode(node.id, false);
                return;
            }
            index++;
            // The modulo keeps the read in range on the last pass, when index reaches 250.
            id = nodes[index % 250].id;
        }
    }

    private static void updateMotionState(UiNode node) {
        int index = 0;
        int child = nodes[findNode(node.id)].childCount > 0 ? nodes[findNode(node.id)].children[0] : -1;
        while (true) {
            if (index >= nodes[findNode(node.id)].childCount) {
                break;
            }
            updateMotionState(nodes[findNode(child)]);
            index++;
            // The modulo keeps the read in range when index reaches childCount on the final pass.
            child = nodes[findNode(node.id)].children[index % nodes[findNode(node.id)].childCount];
        }
        if (node.motion != null) {
            // Kind 3 always counts as moving. Any other node counts as moving only at a speed of
            // 128 or more on that axis.
            boolean movingX = (getVelocityX(node.id) < 0 ? -getVelocityX(node.id) : getVelocityX(node.id)) >= 128 || getNodeState(node.id) == 3;
            boolean movingY = (getVelocityY(node.id) < 0 ? -getVelocityY(node.id) : getVelocityY(node.id)) >= 128 || getNodeState(node.id) == 3;
            boolean moving = movingX || movingY;
            boolean wasMoving = (node.motionState & 1) != 0;
            // Notify when the node has come to rest
            if (!moving && wasMoving) {
                fireEvent(node.id, 8388608);
            }
            // Bit 0 of state holds this frame's moving result, for comparison on the next call.
            node.motionState &= ~1;
            if (moving) {
                node.motionState |= 1;
            }
        }
    }

    private static void updateNode(UiNode node) {
        expireNodes();
        // expireNodes may just have removed this node.
        if (node.free) {
            return;
        }
        switch (nodes[findNode(node.id)].widgetType) {
            case 1:
                syncValue(node.id);
                break;
            case 3:
                {
                    int settingIndex;
                    // Param 0 indexes settings; -1 leaves the toggle unlinked.
                    if ((settingIndex = getParam(node.id, 0)) != -1) {
                        setToggleOn(node.id, settings[settingIndex] != 0);
                    }
                    break;
                }
            default:
                break;
        }
        // childCount is read on each pass, since expiry during a child's update can remove
        // children.
        for (int i = 0; i < node.childCount; i++) {
            updateNode(nodes[childSlot(node, i)]);
        }
        expireNodes();
    }

    private static void computeChildBounds(int id) {
        // With no children the sentinels stay, leaving min above max. The bounds use the
        // children's own x and y, not motion or parent offsets.
        childrenMinX = Integer.MAX_VALUE;
        childrenMinY = Integer.MAX_VALUE;
        childrenMaxX = Integer.MIN_VALUE;
        childrenMaxY = Integer.MIN_VALUE;
        UiNode node = nodes[findNode(id)];
        for (int i = 0; i < node.childCount; i++) {
            UiNode child = nodes[findNode(node.children[i])];
            if (childrenMinX > child.x) {
                childrenMinX = child.x;
            }
            if (childrenMinY > child.y) {
                childrenMinY = child.y;
            }
            if (childrenMaxX < child.x + child.width) {
                childrenMaxX = child.x + child.width;
            }
            if (childrenMaxY < child.y + child.height) {
                childrenMaxY = child.y + child.height;
            }
        }
    }

    private static void paintRoot() {
        paintNode(nodes[0]);
    }

    private static int createNode(int kind, int parent, int x, int y, int width, int height, boolean flag) {
        UiNode node;
        (node = allocateNode(kind, parent)).x = x;
        node.y = y;
        node.width = width;
        node.height = height;
        // 0x40 makes paintNode call the node's painter before and after its children.
        node.flags |= 0x40;
        return node.id;
    }

    private static int createNamedNode(int kind, int parent, String name, int x, int y, int width, int height) {
        int id;
        setName(id = createNode(kind, parent, x, y, width, height, true), name);
        // 128 is the 0x80 bit that setFocus tests on the modal node to skip activation.
        addFlag(id, 128);
        return id;
    }

    private static boolean isNodeInactive(int id) {
        int kind;
        // Only kinds 4 and 5 are groups.
        if ((kind = getNodeState(id)) != 5 && kind != 4) {
            return false;
        }
        return true;
    }

    private static void setMotionBounds(int id, int minX, int minY, int maxX, int maxY) {
        UiNode node;
        ensureSlots(node = nodes[findNode(id)]);
        // Bounds are in whole units, while positions are fixed point; overflowX and overflowY
        // shift them by 8 before comparing. Integer.MIN_VALUE and Integer.MAX_VALUE mean no limit.
        node.motion[8] = maxX;
        node.motion[10] = maxY;
        node.motion[9] = minX;
        node.motion[11] = minY;
    }

    private static boolean nodeExists(int id) {
        if (findNode(id) != -1) {
            return true;
        }
        return false;
    }

    // Bit 0x8000 in the index marks a value given in whole units
    private static void setMotionValue(int id, int index, int value) {
        // Index 0x8000 with value 5 writes 1280 to motion[0].
        if ((index & 0x8000) != 0) {
            index &= ~0x8000;
            value <<= 8;
        }
        ensureSlots(nodes[findNode(id)]);
        nodes[findNode(id)].motion[index] = value;
    }

    private static int overflowY(UiNode node, int position) {
        int overflow = 0;
        if (node.motion != null) {
            int min = node.motion[11];
            int max = node.motion[10];
            if (position < min << 8 && min != Integer.MIN_VALUE) {
                // The result is the signed distance back inside the bounds. With min 10 and
                // position 2000 it is 2560 - 2000 = 560; it is 0 inside the bounds or without
                // motion.
                overflow = (min << 8) - position;
            }
            if (position > max << 8 && max != Integer.MAX_VALUE) {
                overflow = (max << 8) - position;
            }
        }
        return overflow;
    }

    private static int overflowX(UiNode node, int position) {
        int overflow = 0;
        if (node.motion != null) {
            int min = node.motion[9];
            int max = node.motion[8];
            if (position < min << 8 && min != Integer.MIN_VALUE) {
                overflow = (min << 8) - position;
            }
            if (position > max << 8 && max != Integer.MAX_VALUE) {
                overflow = (max << 8) - position;
            }
        }
        return overflow;
    }

    private static void setPosition(int id, int x, int y) {
        // The motion array must already exist; unlike setMotionBounds, this does not create it.
        // Integer.MIN_VALUE leaves that axis alone.
        UiNode node = nodes[findNode(id)];
        if (x != Integer.MIN_VALUE) {
            if (x < node.motion[9]) {
                x = node.motion[9];
            }
            if (x > node.motion[8]) {
                x = node.motion[8];
            }
            // Setting previous equal to current stops interpolation from showing a slide. Storing
            // MIN_VALUE in the target slot clears any pending target.
            node.motion[2] = node.motion[0] = x << 8;
            node.motion[28] = Integer.MIN_VALUE;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < node.motion[11]) {
                y = node.motion[11];
            }
            if (y > node.motion[10]) {
                y = node.motion[10];
            }
            node.motion[3] = node.motion[1] = y << 8;
            node.motion[29] = Integer.MIN_VALUE;
        }
    }

    private static void setTarget(int id, int x, int y) {
        UiNode node = nodes[findNode(id)];
        if (x != Integer.MIN_VALUE) {
            if (x < node.motion[9]) {
                x = node.motion[9];
            }
            if (x > node.motion[8]) {
                x = node.motion[8];
            }
            // The target is clamped to the same whole-unit bounds, then stored in fixed point.
            node.motion[28] = x << 8;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < node.motion[11]) {
                y = node.motion[11];
            }
            if (y > node.motion[10]) {
                y = node.motion[10];
            }
            node.motion[29] = y << 8;
        }
    }

    private static int getSnappedCell(int id) {
        UiNode node;
        int value = (node = nodes[findNode(id)]).motion[27];
        switch (node.motion[21]) {
            case 1:
                return value;
            case 2:
            case 3:
                // Modes 2 and 3 divide by motion[24] in whole units, so motion[24] must be at
                // least 256 or the division throws.
                return value / (node.motion[24] >> 8);
            default:
                return 0;
        }
    }

    // Advances an actor's motion in 8-bit fixed point, then does the same for its children.
    private static void updateMotion(UiNode actor) {
        if (actor.motion != null) {
            int posX = actor.motion[0];
            int posY = actor.motion[1];
            int inputX = actor.motion[6];
            int inputY = actor.motion[7];
            int lastInputX = actor.motion[4];
            int lastInputY = actor.motion[5];
            int minSnapX = actor.motion[9];
            int maxSnapX = actor.motion[8];
            int minSnapY = actor.motion[11];
            int maxSnapY = actor.motion[10];
            int prevX = actor.motion[2];
            int prevY = actor.motion[3];
            int targetX = actor.motion[28];
            int targetY = actor.motion[29];
            int inputWeightX = actor.motion[12];
            int inputWeightY = actor.motion[13];
            int pushWeightX = actor.motion[14];
            int pushWeightY = actor.motion[15];
            int frictionX = actor.motion[16];
            int frictionY = actor.motion[17];
            int frictionScale = actor.motion[18];
            int snapWeightX = actor.motion[22];
            int snapWeightY = actor.motion[23];
            int snapCell = actor.motion[27];
            // Positions are 8-bit fixed point. Anchors are stored in whole units and shifted up to
            // match.
            int anchorX = actor.motion[30] << 8;
            int anchorY = actor.motion[31] << 8;
            int pushYEnabled = (actor.flags & 0x200) != 0 ? 1 : 0;
            int pushXEnabled = (actor.flags & 0x100) != 0 ? 1 : 0;
            int inputDeltaX = inputX - lastInputX;
            int inputDeltaY = inputY - lastInputY;
            // Push displacement comes from overflowX and overflowY. It counts only when flag
            // 0x100 (X) or 0x200 (Y) is set.
            int pushX = overflowX(actor, posX);
            int pushY = overflowY(actor, posY);
            if (pushYEnabled == 0) {
                pushY = 0;
            }
            if (pushXEnabled == 0) {
                pushX = 0;
            }
            int velocityX = posX - prevX;
            int velocityY = posY - prevY;
            long pushForceY = pushWeightY * pushY;
            long inputForceY = inputWeightY * inputDeltaY;
            long pushForceX = pushWeightX * pushX;
            long inputForceX = inputWeightX * inputDeltaX;
            int snapMode;
            int snapping = (snapMode = actor.motion[21]) != 0 ? 1 : 0;
            int snapPullX = 0;
            int snapPullY = 0;
            if (snapping != 0) {
                int snapOriginY = actor.motion[26];
                int snapOriginX = actor.motion[25];
                // Snapping needs nonzero frictionX and frictionY, because these lines divide by
                // them. excess takes one friction step off the speed, and brake is half of excess
                // squared over friction, with the sign of the velocity. This estimates how far the
                // actor coasts before friction stops it. Velocity 1024 with friction 256 gives
                // excess 768 and brake 1152, which is 4.5 whole units.
                long excessX = velocityX - (long) (velocityX == 0 ? 0 : velocityX < 0 ? -1 : 1) * frictionX;
                long excessY = velocityY - (long) (velocityY == 0 ? 0 : velocityY < 0 ? -1 : 1) * frictionY;
                long brakeX = (velocityX == 0 ? 0 : velocityX < 0 ? -1 : 1) * (excessX * excessX / frictionX) >> 1;
                long brakeY = (velocityY == 0 ? 0 : velocityY < 0 ? -1 : 1) * (excessY * excessY / frictionY) >> 1;
                int biasX = 0;
                int biasY = 0;
                // The bias shifts both probes toward the anchor by motion[32] (X) or motion[33]
                // (Y) whole units. The anchor is set by events 128 and 4096. There is no bias when
                // the position is exactly on the anchor.
                if (posX - anchorX > 0) {
                    biasX = -actor.motion[32] << 8;
                }
                if (posX - anchorX < 0) {
                    biasX = actor.motion[32] << 8;
                }
                if (posY - anchorY > 0) {
                    biasY = -actor.motion[33] << 8;
                }
                if (posY - anchorY < 0) {
                    biasY = actor.motion[33] << 8;
                }
                // Mode 1 snaps to a child actor. It probes for the closest child at the predicted
                // rest point and at the current snap origin, and pulls only when both probes hit
                // the same child. The pull therefore never starts toward a child the actor will
                // coast past.
                if (snapMode == 1) {
                    int aheadX = (snapOriginX << 8) - (int) brakeX;
                    int aheadY = (snapOriginY << 8) - (int) brakeY;
                    int snapFlags = actor.motion[24];
                    int aheadHit = findClosestChild(actor.id, biasX + aheadX >> 8, biasY + aheadY >> 8, snapFlags);
                    int currentHit = findClosestChild(actor.id, (biasX >> 8) + snapOriginX, (biasY >> 8) + snapOriginY, snapFlags);
                    if (aheadHit != -1 && currentHit != -1 && aheadHit == currentHit) {
                        UiNode cell = nodes[findNode(aheadHit)];
                        // motion[27] is written before event 65536 fires, so handlers already see
                        // the new cell. eventArgs[0] carries the child id.
                        if (snapCell != currentHit) {
                            setEventArg(0, aheadHit);
                            actor.motion[27] = aheadHit;
                            fireEvent(actor.id, 65536);
                            snapCell = currentHit;
                        }
                        if (actor.state == 0 || actor.state == 1) {
                            int cellX = cell.x + (posX >> 8);
                            int cellY = cell.y + (posY >> 8);
                            if ((snapFlags & 1) != 0) {
                                cellX += cell.width >> 1;
                            }
                            if ((snapFlags & 8) != 0) {
                                cellX += cell.width;
                            }
                            if ((snapFlags & 2) != 0) {
                                cellY += cell.height >> 1;
                            }
                            if ((snapFlags & 0x20) != 0) {
                                cellY += cell.height;
                            }
                            snapPullX = snapOriginX - cellX << 8;
                            snapPullY = snapOriginY - cellY << 8;
                        }
                    }
                }
                // Modes 2 and 3 snap to a grid of size step along X or Y. Both probes are clamped
                // to the min/max snap range in whole units. The pull applies only when the rest
                // point and the current position align to the same value.
                if (snapMode == 2 || snapMode == 3) {
                    int step = actor.motion[24];
                    if (snapMode == 2) {
                        int aheadSnap = roundToMultiple(biasX + posX + (int) brakeX, step);
                        int currentSnap = roundToMultiple(biasX + posX, step);
                        if (aheadSnap >> 8 < minSnapX) {
                            aheadSnap = minSnapX << 8;
                        }
                        if (currentSnap >> 8 < minSnapX) {
                            currentSnap = minSnapX << 8;
                        }
                        if (aheadSnap >> 8 > maxSnapX) {
                            aheadSnap = maxSnapX << 8;
                        }
                        if (currentSnap >> 8 > maxSnapX) {
                            currentSnap = maxSnapX << 8;
                        }
                        if (snapCell != aheadSnap >> 8) {
                            // eventArgs[0] gets aheadSnap / step, while snapCell keeps aheadSnap
                            // in whole units. The event fires only when that whole-unit value
                            // changes.
                            setEventArg(0, aheadSnap / step);
                            fireEvent(actor.id, 65536);
                            snapCell = aheadSnap >> 8;
                        }
                        if (aheadSnap == currentSnap && (actor.state == 0 || actor.state == 1)) {
                            snapPullX = aheadSnap - posX;
                        }
                    }
                    if (snapMode == 3) {
                        int aheadSnap = roundToMultiple(biasY + posY + (int) brakeY, step);
                        int currentSnap = roundToMultiple(biasY + posY, step);
                        if (aheadSnap >> 8 < minSnapY) {
                            aheadSnap = minSnapY << 8;
                        }
                        if (currentSnap >> 8 < minSnapY) {
                            currentSnap = minSnapY << 8;
                        }
                        if (aheadSnap >> 8 > maxSnapY) {
                            aheadSnap = maxSnapY << 8;
                        }
                        if (currentSnap >> 8 > maxSnapY) {
                            currentSnap = maxSnapY << 8;
                        }
                        if (snapCell != aheadSnap >> 8) {
                            setEventArg(0, aheadSnap / step);
                            fireEvent(actor.id, 65536);
                            snapCell = aheadSnap >> 8;
                        }
                        if (aheadSnap == currentSnap && (actor.state == 0 || actor.state == 1)) {
                            snapPullY = aheadSnap - posY;
                        }
                    }
                }
            }
            int targetDeltaX = 0;
            int targetDeltaY = 0;
            // Integer.MIN_VALUE means no target. The target clears once targetX - posX lies in
            // 0..255, so that its shift by 8 is zero. A small negative delta shifts to -1 and
            // keeps the target.
            if (targetX != Integer.MIN_VALUE && (targetDeltaX = targetX - posX) >> 8 == 0) {
                actor.motion[28] = Integer.MIN_VALUE;
            }
            if (targetY != Integer.MIN_VALUE && (targetDeltaY = targetY - posY) >> 8 == 0) {
                actor.motion[29] = Integer.MIN_VALUE;
            }
            // An active target overrides snapping on that axis. The target pull reuses the snap
            // weight.
            if (targetDeltaX != 0) {
                snapPullX = 0;
            }
            if (targetDeltaY != 0) {
                snapPullY = 0;
            }
            long snapForceX = snapWeightX * snapPullX;
            long snapForceY = snapWeightY * snapPullY;
            long targetForceX = snapWeightX * targetDeltaX;
            long targetForceY = snapWeightY * targetDeltaY;
            // Each force is a weight times a fixed-point displacement, so the weights act as 8-bit
            // fractions. The sum shifted right by 8 is an acceleration in position units.
            int accelX = (int) (inputForceX + pushForceX + snapForceX + targetForceX >> 8);
            int accelY = (int) (inputForceY + pushForceY + snapForceY + targetForceY >> 8);
            // Acceleration and final velocity are each capped at 35 times motion[19] (motion[20]
            // for Y). For example, motion[19] of 2 caps them at 70, a little over a quarter unit
            // per update.
            int maxSpeedX = 35 * actor.motion[19];
            int maxSpeedY = 35 * actor.motion[20];
            int clampedAccelX = accelX < -maxSpeedX ? -maxSpeedX : accelX > maxSpeedX ? maxSpeedX : accelX;
            int clampedAccelY = accelY < -maxSpeedY ? -maxSpeedY : accelY > maxSpeedY ? maxSpeedY : accelY;
            int newVelocityX = velocityX + clampedAccelX;
            int newVelocityY = velocityY + clampedAccelY;
            int dragX = frictionX;
            int dragY = frictionY;
            // Friction is multiplied by frictionScale while the axis is pushed or its input
            // changed.
            if (pushX != 0 || inputDeltaX != 0) {
                dragX = frictionX * frictionScale;
            }
            if (pushY != 0 || inputDeltaY != 0) {
                dragY = frictionY * frictionScale;
            }
            int dragStepX = dragX * -(newVelocityX == 0 ? 0 : newVelocityX < 0 ? -1 : 1);
            int dragStepY = dragY * -(newVelocityY == 0 ? 0 : newVelocityY < 0 ? -1 : 1);
            // Drag can bring velocity to zero but never reverses it.
            if ((dragStepX < 0 ? -dragStepX : dragStepX) > (newVelocityX < 0 ? -newVelocityX : newVelocityX)) {
                dragStepX = -newVelocityX;
            }
            if ((dragStepY < 0 ? -dragStepY : dragStepY) > (newVelocityY < 0 ? -newVelocityY : newVelocityY)) {
                dragStepY = -newVelocityY;
            }
            int dampedX = newVelocityX + dragStepX;
            int dampedY = newVelocityY + dragStepY;
            // The divisor adds up only the weights of forces active this update, and inputWeightY
            // always counts. If that sum is zero, the long division throws ArithmeticException.
            int averageForceY = (int) ((targetForceY + snapForceY + pushForceY + inputForceY)
                    / ((pushY != 0 ? pushWeightY : 0) + inputWeightY + (snapPullY != 0 ? snapWeightY : 0) + (targetDeltaY != 0 ? snapWeightY : 0)));
            int speedY;
            // When the half-step move heads the same way as the weighted average pull but is
            // longer than it, acceleration and velocity are both scaled by |average| / speed and
            // then halved, so the move cannot run past where the forces point. For example,
            // averageForceY 100, dampedY 380 and clampedAccelY 40 give speed 400, a new
            // acceleration of 4 and a new velocity of 47, so the step is 49 instead of 400.
            if (clampedAccelY != 0
                    && (dampedY + (clampedAccelY >> 1) == 0 ? 0 : dampedY + (clampedAccelY >> 1) < 0 ? -1 : 1) == (averageForceY == 0 ? 0 : averageForceY < 0 ? -1 : 1)
                    && (averageForceY < 0 ? -averageForceY : averageForceY) < (dampedY + (clampedAccelY >> 1) < 0 ? -(dampedY + (clampedAccelY >> 1)) : dampedY + (clampedAccelY >> 1))
                    && (speedY = dampedY + (clampedAccelY >> 1) < 0 ? -(dampedY + (clampedAccelY >> 1)) : dampedY + (clampedAccelY >> 1)) > 0) {
                // The product is shifted right and back left by 8 bits, which drops its fraction
                // before the division.
                clampedAccelY = (int) (((long) (int) ((long) (averageForceY < 0 ? -averageForceY : averageForceY) * clampedAccelY >> 8) << 8) / speedY) >> 1;
                dampedY = (int) (((long) (int) ((long) (averageForceY < 0 ? -averageForceY : averageForceY) * dampedY >> 8) << 8) / speedY) >> 1;
            }
            // Same rule as for Y: inputWeightX plus the weights of active forces must not sum to
            // zero.
            int averageForceX = (int) ((targetForceX + snapForceX + pushForceX + inputForceX)
                    / ((pushX != 0 ? pushWeightX : 0) + inputWeightX + (snapPullX != 0 ? snapWeightX : 0) + (targetDeltaX != 0 ? snapWeightX : 0)));
            int speedX;
            if (clampedAccelX != 0
                    && (dampedX + (clampedAccelX >> 1) == 0 ? 0 : dampedX + (clampedAccelX >> 1) < 0 ? -1 : 1) == (averageForceX == 0 ? 0 : averageForceX < 0 ? -1 : 1)
                    && (averageForceX < 0 ? -averageForceX : averageForceX) < (dampedX + (clampedAccelX >> 1) < 0 ? -(dampedX + (clampedAccelX >> 1)) : dampedX + (clampedAccelX >> 1))
                    && (speedX = dampedX + (clampedAccelX >> 1) < 0 ? -(dampedX + (clampedAccelX >> 1)) : dampedX + (clampedAccelX >> 1)) > 0) {
                clampedAccelX = (int) (((long) (int) ((long) (averageForceX < 0 ? -averageForceX : averageForceX) * clampedAccelX >> 8) << 8) / speedX) >> 1;
                dampedX = (int) (((long) (int) ((long) (averageForceX < 0 ? -averageForceX : averageForceX) * dampedX >> 8) << 8) / speedX) >> 1;
            }
            int finalX = dampedX < -maxSpeedX ? -maxSpeedX : dampedX > maxSpeedX ? maxSpeedX : dampedX;
            int finalY = dampedY < -maxSpeedY ? -maxSpeedY : dampedY > maxSpeedY ? maxSpeedY : dampedY;
            // The step is the capped velocity plus half the acceleration. It is stored in
            // motion[34] and motion[35] for getVelocityX and getVelocityY. The start position
            // becomes the previous position, so the next update reads this step back as its
            // velocity.
            int stepX = finalX + (clampedAccelX >> 1);
            int stepY = finalY + (clampedAccelY >> 1);
            actor.motion[34] = stepX;
            actor.motion[35] = stepY;
            int newPosX = posX + stepX;
            int newPosY = posY + stepY;
            actor.motion[2] = posX;
            actor.motion[3] = posY;
            actor.motion[4] = inputX;
            actor.motion[5] = inputY;
            actor.motion[0] = newPosX;
            actor.motion[1] = newPosY;
            actor.motion[27] = snapCell;
        }
        // Children update after the parent, even when the parent has no motion state.
        for (int child = 0; child < actor.childCount; child++) {
            updateMotion(nodes[childSlot(actor, child)]);
        }
    }

    private static int getVelocityX(int id) {
        return nodes[findNode(id)].motion[34];
    }

    private static int getVelocityY(int id) {
        return nodes[findNode(id)].motion[35];
    }

    /**
     * Switches to display mode 1 and shows requestedFocus, or page 0 when requestedFocus is -1. Does
     * nothing when already in mode 1.
     */
    private static void enterFocusMode(int ignored) {
        if (1 != focusMode) {
            int previousMode = focusMode;
            focusMode = 1;
            if (requestedFocus != -1) {
                setHighlightedNode(requestedFocus);
            } else {
                setHighlightedNode(0);
            }
            if (previousMode == 1) {
                setHighlightedNode(-1);
            }
        }
    }

    private static void setEventArg(int index, int value) {
        eventArgs[index] = value;
    }

    // Delivers an event bit to the actor, or to the nearest ancestor whose mask accepts it.
    private static void fireEvent(int actorId, int event) {
        if (!eventsEnabled) {
            return;
        }
        // -1 ends the bubbling past the root. With eventsEnabled false, nothing is recorded or
        // dispatched.
        if (actorId == -1) {
            return;
        }
        UiNode actor = nodes[findNode(actorId)];
        if ((event & actor.eventMask) == 0) {
            fireEvent(actor.parentId, event);
            return;
        }
        int bits = event;
        // Stamps the current tick into eventTimes for each of bits 0 to 23 that is set in event.
        for (int bit = 0; bit < 24; bit++) {
            if ((bits & 1) == 1) {
                actor.eventTimes[bit] = currentTime;
            }
            bits >>= 1;
        }
        // Events 128 and 4096 record the anchor samples that updateMotion uses for the snap bias.
        if (event == 128) {
            actor.motion[30] = interpolatedX(actorId);
        }
        if (event == 4096) {
            actor.motion[31] = interpolatedY(actorId);
        }
        // Event 131072 drops every map event owned by this actor. Entries are compacted by copying
        // fields down, so the KeyBinding objects stay in their slots. index is decremented so the
        // slot that just received the next entry is checked again.
        if (event == 131072) {
            for (int index = 0; index < bindingCount; index++) {
                if (bindings[index].nodeId == actorId) {
                    bindingCount--;
                    for (int slot = index; slot < bindingCount; slot++) {
                        int next = slot + 1;
                        bindings[slot].key = bindings[next].key;
                        bindings[slot].nodeId = bindings[next].nodeId;
                        bindings[slot].action = bindings[next].action;
                        bindings[slot].createdTime = bindings[next].createdTime;
                    }
                    index--;
                }
            }
        }
        if (actor.widgetType != 0) {
            switch (nodes[findNode(actorId)].widgetType) {
                case 1:
                    {
                        int type = getNodeState(actorId);
                        // Event 4194304 writes property 3 into settings at the index held in
                        // property 0. A negative index skips both the write and the save. Setting
                        // 2 also drives settings[0]: zero turns it off, while any other value
                        // turns it on and starts music. The volume then follows settings[2].
                        if (event == 4194304) {
                            int settingIndex = getParam(actorId, 0);
                            byte settingValue = (byte) getParam(actorId, 3);
                            if (settingIndex >= 0) {
                                settings[settingIndex] = settingValue;
                                if (settingIndex == 2) {
                                    if (settings[2] == 0) {
                                        settings[0] = 0;
                                    } else {
                                        settings[0] = 1;
                                        loadSounds();
                                    }
                                    setVolume(settings[2]);
                                }
                                updateSoundState(settingIndex);
                            }
                        }
                        // Event 65536 syncs unless the widget type is 3. Events 256 and 8192
                        // always sync.
                        if (event == 65536 ? type != 3 : event == 256 || event == 8192) {
                            syncValue(actorId);
                        }
                        // Event 2097152 reads eventArgs[0] and eventArgs[1] as a swipe, and only
                        // the dominant axis chosen by property 4 counts. Vertically, negative Y
                        // increases; horizontally, positive X increases. Equal magnitudes change
                        // nothing. The offset moves by property 5.
                        if (event == 2097152) {
                            int argX = eventArgs[0];
                            int argY = eventArgs[1];
                            int vertical = getParam(actorId, 4) != 0 ? 1 : 0;
                            int increase = 0;
                            int decrease = 0;
                            if (vertical != 0) {
                                if ((argX < 0 ? -argX : argX) < (argY < 0 ? -argY : argY)) {
                                    if (argY < 0) {
                                        increase = 1;
                                    }
                                    if (argY > 0) {
                                        decrease = 1;
                                    }
                                }
                            } else if ((argX < 0 ? -argX : argX) > (argY < 0 ? -argY : argY)) {
                                if (argX > 0) {
                                    increase = 1;
                                }
                                if (argX < 0) {
                                    decrease = 1;
                                }
                            }
                            int stepSize = getParam(actorId, 5);
                            if (increase != 0) {
                                moveSliderKnobTo(actorId, sliderValueAtKnob(actorId) + stepSize);
                            }
                            if (decrease != 0) {
                                moveSliderKnobTo(actorId, sliderValueAtKnob(actorId) - stepSize);
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        if (event == 64) {
                            setToggleOn(actorId, !isToggleOn(actorId));
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        int[] action = actor.userData;
        int actionType;
        if ((actionType = action[0]) == 7) {
            // A selection is applied only when it differs from currentTrophy, so repeating the same
            // one does nothing.
            if (event == 8388608) {
                int selection = getSnappedCell(actorId);
                if (currentTrophy != selection) {
                    currentTrophy = selection;
                    layoutSliderPageText(getProperty(selection, 1));
                }
            }
        }
        if (event == 64) {
            switch (actionType) {
                case 2:
                    {
                        int screen = action[1];
                        // Opens the screen unless a flagged current item consumes key 44 for the
                        // top page.
                        if (!currentMenuHandlesKeys() || !handleWebLinkPageKey(44, menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0)) {
                            activateItem(screen, 1);
                        }
                        if ((menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 1) {
                            return;
                        }
                        break;
                    }
                case 3:
                    activateItem(12, 1);
                    return;
                case 4:
                    activateItem(11, 1);
                    return;
                case 5:
                    {
                        // menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0 reads the top
                        // page, giving 0 when the stack is off or empty. preselectedItem is chosen from
                        // the top page before any pop.
                        if ((menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 1) {
                            saveOptions();
                        }
                        switch (menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0) {
                            case 1:
                                preselectedItem = 2;
                                break;
                            case 3:
                                preselectedItem = 3;
                                break;
                            case 5:
                                preselectedItem = 15;
                                break;
                            case 6:
                                // Leaving page 6 while dialogVisible is set returns to page 0 and
                                // rebuilds the scene once.
                                if (dialogVisible) {
                                    setTextScrollMode(0, true);
                                    resetNodes();
                                    dialogVisible = false;
                                }
                                preselectedItem = 16;
                                break;
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                                {
                                    switch (getProperty(currentTrophy, 1)) {
                                        case 0:
                                            preselectedItem = 17;
                                            break;
                                        case 1:
                                            preselectedItem = 18;
                                            break;
                                        case 2:
                                            preselectedItem = 19;
                                            break;
                                        case 3:
                                            preselectedItem = 20;
                                            break;
                                        case 4:
                                            preselectedItem = 21;
                                            break;
                                        default:
                                            preselectedItem = 22;
                                            break;
                                    }
                                    break;
                                }
                            case 15:
                                preselectedItem = 27;
                                break;
                            case 16:
                                preselectedItem = 26;
                                break;
                            case 17:
                                preselectedItem = 1;
                                break;
                            case 19:
                                preselectedItem = 32;
                                break;
                            default:
                                preselectedItem = -1;
                                break;
                        }
                        // If key 43 is not consumed, this pops when more than one page is stacked.
                        // Otherwise it runs item 4 when no game is started, or else sets
                        // exitRequested.
                        if (!currentMenuHandlesKeys() || !handleWebLinkPageKey(43, menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0)) {
                            if (menuDepth > 0) {
                                popMenu();
                                break;
                            }
                            if (!gameStarted) {
                                activateItem(4, 1);
                                break;
                            }
                            exitRequested = true;
                        }
                        return;
                    }
                case 6:
                    return;
                case 9:
                    openPortalIfAvailable();
                    return;
                case 1010:
                    {
                        scrollTextPage(3);
                        return;
                    }
                case 1011:
                    {
                        scrollTextPage(1);
                        return;
                    }
                case 1013:
                    slideBack();
                    return;
                case 1014:
                    slideForward();
                    return;
                case 1015:
                    // The new target is offset by 36 + 8 = 44 from menuListNode's right sample
                    // read now; 1016 uses the opposite direction.
                    setTarget(menuListNode, 0, interpolatedY(menuListNode) + 36 + 8);
                    return;
                case 1016:
                    setTarget(menuListNode, 0, interpolatedY(menuListNode) - 36 - 8);
                    return;
                default:
                    break;
            }
        }
    }

	private static boolean dispatchUiKey(int key, boolean pressed) {
		int startFocus = focusId;
		int startMode = focusMode;

		enterFocusMode(1);
		eventArgs[0] = key;
		fireEvent(focusId, pressed ? 1 : 2);

		int result = 0;
		if (startMode == 1) {
			int moveResult = 0;

			if (pressed) {
				boolean foundAny = false;
				int matchIndex = 0;
				int id;
				// Each pass rescans every binding and acts only on the matchIndex-th match, so
				// actions run in table order even if an earlier action changes focus or state. The
				// loop ends on the first pass with no match at that index.
				do {
					int lastId = -1;
					int found = 0;

					// run the binding whose position among the matching ones equals matchIndex
					for (int i = 0; i < bindingCount; ++i) {
						if (keyMatches(key, bindings[i].key)
								&& nodeExists(bindings[i].nodeId)
								&& currentTime > bindings[i].createdTime) {
							if (found == matchIndex) {
								int targetId = bindings[i].nodeId;
								int type = bindings[i].action;
								if (!isNodeInactive(targetId)) {
									switch (type) {
									case 0:
										if (focusMode == 1) {
											setHighlightedNode(targetId);
										}
										break;
									case 1:
										int w = getWidth(targetId);
										eventArgs[2] = w >> 1;
										int h = getHeight(targetId);
										eventArgs[3] = h >> 1;
										fireEvent(targetId, 64);
										break;
									default:
										break;
									}
								}

								lastId = bindings[i].nodeId;
							}
							++found;
						}
					}

					id = lastId;
					if (id != -1) {
						foundAny = true;
						// 2 when the bound node lacks flag 1024; 3 when it has the flag or is no
						// longer valid.
						if (nodeExists(id) && (nodes[findNode(id)].flags & 1024) == 0) {
							moveResult = 2;
						} else {
							moveResult = 3;
						}
					}

					++matchIndex;
				} while (id != -1);

				if (!foundAny) {
					boolean moved = false;
					int oldFocus = focusId;
					if (keyMatches(key, 131074)) {
						moveFocus(0, 1);
						moved = true;
					} else if (keyMatches(key, 131072)) {
						moveFocus(0, -1);
						moved = true;
					} else if (keyMatches(key, 131076)) {
						moveFocus(-1, 0);
						moved = true;
					} else if (keyMatches(key, 131078)) {
						moveFocus(1, 0);
						moved = true;
					} else if (keyMatches(key, 196616)) {
						fireEvent(focusId, 64);
					}

					// After a fallback move: 3 if both the old and new focus have flag 1024, else
					// 1. If focus did not change, the result stays 0.
					if (moved && oldFocus != focusId) {
						boolean inWaterBefore = (nodes[findNode(oldFocus)].flags & 1024) != 0;
						boolean inWaterAfter = (nodes[findNode(focusId)].flags & 1024) != 0;
						if (inWaterBefore && inWaterAfter) {
							moveResult = 3;
						} else {
							moveResult = 1;
						}
					}
				}
			}
			result = moveResult;
		}

		boolean wasInWater = false;
		if (startFocus != -1 && nodeExists(startFocus)) {
			wasInWater = (nodes[findNode(startFocus)].flags & 1024) != 0;
		}

		expireNodes();
		// Parsed as (result == 3 || wasInWater) ? result == 1 : true. Once the move ends on, or
		// starts from, a node with flag 1024, only a result of 1 returns true.
		return result == 3 || wasInWater ? result == 1 : true;
	}

	private static void fitScrollBoundsToChildren(int id, int side) {
		computeChildBounds(id);
		int nodeHeight = getHeight(id);
		int nodeWidth = getWidth(id);
		int negTop = -childrenMinY;
		int deltaY = nodeHeight - childrenMaxY;
		int negLeft = -childrenMinX;
		int deltaX = nodeWidth - childrenMaxX;
		// Each limit lies at least one pixel past the edge. Width 100 with content reaching 120
		// gives -21; content starting at x -5 gives 6.
		setMotionBounds(
				id,
				deltaX < 0 ? deltaX - 1 : -1,
				deltaY < 0 ? deltaY - 1 : -1,
				negLeft > 0 ? negLeft + 1 : 1,
				negTop > 0 ? negTop + 1 : 1);
	}

	private static boolean isAnimating() {
		if (scrollStartTime + scrollDuration > currentTime) {
			return true;
		} else {
			return false;
		}
	}

	private static void startScroll(int duration, int distance) {
		scrollStart = textScroll;
		scrollStartTime = currentTime;
		scrollDistance = distance;
		scrollDuration = duration;
		scrollVelocity = 0;
	}

	/**
	 * Switches to momentum. A zero scrollDistance stops updateScroll from snapping to an old
	 * target.
	 */
	private static void addScrollImpulse(int impulse) {
		scrollVelocity += impulse;
		scrollDistance = 0;
	}

	/**
	 * textScroll is fixed point with 10 fraction bits (pixels × 1024). It is held between 0 and the
	 * offset of the last line the view may scroll to.
	 */
	private static void clampScroll() {
		if (textScroll < 0) {
			textScroll = 0;
		} else if (scrollLines > 0 && textScroll > lineOffsets[scrollLines - 1] << 10) {
			textScroll = lineOffsets[scrollLines - 1] << 10;
		}
	}

	private static void updateScroll() {
		if (textContent == null) {
			return;
		}

		if (scrollStartTime + scrollDuration > currentTime && scrollDuration != 0) {
			// eased movement towards the target over the scroll duration
			int progress = currentTime - scrollStartTime;
			int fromMiddle = progress - (scrollDuration >> 1);
			int absFromMiddle = fromMiddle < 0 ? -fromMiddle : fromMiddle;
			int remaining = (scrollDuration >> 1) - absFromMiddle;
			// Ease in and out. With duration 250: at 0 ms t = 0, at 62 ms t = 30 (about 12%), at
			// 125 ms t = 125 (half).
			int curve = remaining * remaining / (scrollDuration >> 1);
			int offset = (scrollDuration >> 1) - curve;
			if (fromMiddle < 0) {
				offset = -offset;
			}

			int t = offset + (scrollDuration >> 1);
			textScroll = scrollStart + t * scrollDistance / scrollDuration;
			return;
		}

		if (scrollVelocity != 0) {
			scrollAccumulator += frameDelta;
			// Momentum advances in fixed 10 ms steps, keeping 920/1024 (about 90%) of the velocity
			// per step whatever the frame rate. Leftover time carries over to the next frame.
			while (scrollAccumulator > 10) {
				scrollStart = textScroll += scrollVelocity;
				// friction; stop once the velocity gets small
				if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
					scrollVelocity = 0;
				}

				clampScroll();
				scrollAccumulator -= 10;
			}
		} else {
			// Snaps to the exact target once the eased phase ends, since the formula stops short
			// of t == scrollDuration. After momentum, scrollStart tracks textScroll and
			// scrollDistance is 0, so textScroll stays put.
			textScroll = scrollStart + scrollDistance;
		}

		clampScroll();

		for (int line = 0; line < scrollLines; ++line) {
			if (lineOffsets[line] <= textScroll >> 10 && lineOffsets[line + 1] > textScroll >> 10) {
				topLine = line;
				return;
			}
		}
	}

	/**
	 * force also records the style as savedTextScrollMode.
	 */
	private static void setTextScrollMode(int style, boolean force) {
		if (force) {
			savedTextScrollMode = style;
		}

		textScrollMode = style;
	}

	/**
	 * glyphRuns takes 6-short records (text start, length, x, y, width, height) mixed with single
	 * negative tags: -(id+1) for a font, -(id+1+16383) for a color. imageRuns takes 4-short
	 * records (frame id, x, y, height), and lineOffsets takes each line's top y. The tables hold
	 * 1800, 80 and 300 shorts, and every position must fit in a short.
	 */
	private static void buildTextLayout(int sourceId, int font, String text, int lineWidth, int pageHeight, boolean remember, boolean centered) {
		topLine = 0;
		lineCount = 0;
		textScroll = 0;
		startScroll(0, 0);

		int startTime = (int) System.currentTimeMillis();
		int baseFont = font;
		layoutReady = false;
		if (remember) {
			savedSourceId = sourceId;
			savedFont = font;
			savedLineWidth = lineWidth;
			savedViewHeight = pageHeight;
			savedText = text;
			savedCentered = centered;
		}

		textSourceId = sourceId;
		textContent = null;
		textContent = text;
		viewHeight = pageHeight;
		runCount = 0;
		scrollLines = 0;
		maxLineWidth = 0;
		stopLine = -1;
		int glyphIdx = 0;
		int pos = 0;
		int itemStart = 0;
		int lineY = 0;
		int lineH = getFontHeight(font);
		int spaceW = measureText(font, " ");
		int lineMaxH = 0;
		int curAlignCode = centered ? 2 : 0;
		lineOffsets[0] = 0;
		int lineNo = 1;
		int xCur = 0;
		int xLimit = lineWidth;
		int imageIdx = 0;
		int lineStartX = 0;
		int lineLimit = lineWidth;
		int bottomY = -1;
		int valignImageIdx = 0;
		int halignImageIdx = 0;
		int lastWordW = 0;
		int valignGlyphIdx = 0;
		boolean alignChanged = false;
		int halignGlyphIdx = 0;
		int alignStartX = 0;
		int lineEndX = 0;
		int pendingAlignCode = curAlignCode;
		int textLen = text.length();

		while (pos < textLen) {
			// keep the screen alive during long layouts
			if ((!gameStarted || !inGame && gameStarted) && (int) (System.currentTimeMillis() - startTime) > 250) {
				waitMessagePending = true;
				forceRepaint();
				startTime = (int) System.currentTimeMillis();
			}

			char ch = text.charAt(pos);
			pos++;
			boolean newLine = false;
			boolean breakPage = false;
			switch (ch) {
				case '\n':
					// Places lineY so that adding lineMaxH starts the next line at bottomY, below
					// any floating image.
					if (lineY < bottomY - lineMaxH) {
						lineY = bottomY - lineMaxH;
					}

					bottomY = -1;
					newLine = true;
					breakPage = true;
					break;
				case '\u0013':
				case '\u0019':
				case '\u001b':
				case '\u001c': {
					// tag of the form <code><number>:
					int spanPos = pos - 1;
					int frameId = 0;
					// The number is read as decimal digits up to ':'. A tag without ':' reads past
					// the end of the text.
					for (; text.charAt(pos) != ':'; pos++) {
						frameId = frameId * 10 + (text.charAt(pos) - 48);
					}

					pos++;
					if (ch != '\u0019' && ch != '\u001c') {
						if (ch == '\u001b') {
							glyphRuns[glyphIdx++] = (short) -(frameId + 1 + 16383);
							break;
						}

						glyphRuns[glyphIdx++] = (short) -(frameId + 1);
						// Font tag 0 goes back to the font the text started with, as paintText draws it.
						font = frameId == 0 ? baseFont : fontStyleForTag(frameId);
						spaceW = measureText(font, " ");
						lineH = getFontHeight(font);
						if (xCur == alignStartX) {
							lineMaxH = lineH;
						}
						break;
					}

					// Ids of 100 and up get a fixed size instead of a frame size, and paintText
					// never draws them. Lower ids index iconFrames starting from 1.
					int packedDims = frameId >= 100
							? 0xe20000 | getFontHeight(4) << 1
							: getFrameWidth(iconFrames[frameId - 1]) << 16 | getFrameHeight(iconFrames[frameId - 1]);
					int iconW = packedDims >> 16 & 0xffff;
					int iconH = packedDims & 0xffff;
					if (ch == '\u0019') {
						// inline icon
						itemStart = xCur;
						// An overflowing icon moves to the next line by rewinding to its tag,
						// unless it is wider than a whole line.
						if ((xCur += iconW) > xLimit && lineWidth >= iconW) {
							pos = spanPos;
							newLine = true;
							xCur -= iconW;
							break;
						}

						imageRuns[imageIdx++] = (short) frameId;
						imageRuns[imageIdx++] = (short) itemStart;
						imageRuns[imageIdx++] = (short) lineY;
						imageRuns[imageIdx++] = (short) iconH;
						if (lineMaxH < iconH) {
							lineMaxH = iconH;
						}

						lineEndX = xCur;
						if (pos == textLen) {
							newLine = true;
						}
						break;
					}

					if (xCur == 0) {
						// floating image at the start of a line
						switch (curAlignCode) {
							case 0:
								itemStart = 0;
								// Left float: following lines start right of the image until lineY
								// passes bottomY.
								lineStartX = iconW;
								xCur = iconW;
								break;
							case 1: {
								int rightX = lineWidth - iconW;
								itemStart = rightX;
								lineLimit = rightX;
								xLimit = rightX;
								break;
							}
							case 2:
								itemStart = (lineWidth - iconW) / 2;
								lineMaxH = iconH;
								newLine = true;
								breakPage = true;
								// A centered image takes whole lines. One extra line offset per
								// lineH of its height keeps scrolling line by line.
								for (int extraY = lineH; extraY < iconH; extraY += lineH) {
									lineOffsets[lineNo] = (short) (lineY + extraY);
									++lineNo;
								}
								break;
							default:
								break;
						}

						alignStartX = xCur;
						// Leaves 2 pixels below the image. Narrowed margins last until lineY
						// passes this.
						bottomY = lineY + iconH + 2;
						imageRuns[imageIdx++] = (short) frameId;
						imageRuns[imageIdx++] = (short) itemStart;
						imageRuns[imageIdx++] = (short) lineY;
						imageRuns[imageIdx++] = (short) iconH;
						valignImageIdx = imageIdx;
						halignImageIdx = imageIdx;
						break;
					}

					// A floating image is only placed at line start. Elsewhere the line ends and
					// the tag is parsed again on the next line.
					newLine = true;
					breakPage = true;
					pos = spanPos;
					break;
				}
				case '\u0014':
				case '\u0015':
				case '\u0016':
					alignChanged = true;
					// Codes 20, 21, 22 give alignment 0 (left), 1 (right), 2 (center), matching
					// the shift applied below.
					pendingAlignCode = ch - 20;
					if (centered && curAlignCode == 1 && pendingAlignCode == 0 && xCur > alignStartX) {
						newLine = true;
					}

					if (curAlignCode == 2 && pendingAlignCode != 2 && xCur > alignStartX) {
						newLine = true;
					}

					break;
				case '\u0017':
				case '\u0018':
				case '\u001a':
					// Codes without a meaning in a text are dropped.
					break;
				case '\t':
				case ' ':
					// Spaces at the start of a segment are dropped, and a run of spaces counts as
					// one. A tab counts as a space.
					if (xCur > alignStartX) {
						xCur += spaceW;
					}

					while (pos < textLen && text.charAt(pos) == ' ') {
						++pos;
					}
					break;
				default: {
					--pos;
					int spanStart = pos;
					int bestPos = -1;
					int bestW = xLimit - xCur;
					boolean oversized = false;
					int remainingW = lineLimit - lineStartX;

					// Extends the run over as many space-separated words as fit in bestW. Any
					// other break character ends it, after trailing spaces are trimmed.
					for (; pos <= textLen; ++pos) {
						int charCode = pos == textLen ? -1 : (int) text.charAt(pos);
						if (charCode == 32 || charCode == 10 || charCode == 9 || charCode >= 19 && charCode <= 28 || charCode == -1) {
							int w = measureText(font, text.substring(spanStart, pos));
							if (w > bestW) {
								if (bestPos >= 0) {
									pos = bestPos;
									// The next word would fit on a fresh line, so the line ends
									// after this run.
									if (charCode == 32 && w - lastWordW < remainingW) {
										oversized = true;
									}
									break;
								}

								// The word fits on a fresh, wider line: break and parse it again
								// there.
								if (bestW < remainingW && w < remainingW) {
									pos = spanStart;
									newLine = true;
									break;
								}

								// the word does not fit on any line: split it by characters
								pos = spanStart + 1;
								int fitW;
								int oldW = fitW = measureText(font, text.substring(spanStart, pos));
								for (; fitW < bestW; fitW = measureText(font, text.substring(spanStart, pos))) {
									++pos;
									oldW = fitW;
								}

								lastWordW = oldW;
								// Not even one character fits. Break if a fresh line is wider,
								// otherwise place one character anyway so pos always advances.
								if (spanStart == --pos) {
									if (fitW < remainingW) {
										newLine = true;
										break;
									}

									++pos;
									lastWordW = measureText(font, text.substring(spanStart, pos));
								}
								break;
							}

							bestPos = pos;
							lastWordW = w;
							if (charCode != 32) {
								while (text.charAt(pos - 1) == ' ') {
									--pos;
								}

								lastWordW = pos > spanStart ? measureText(font, text.substring(spanStart, pos)) : 0;
								break;
							}
						}
					}

					if (!newLine) {
						itemStart = xCur;
						lineEndX = xCur += lastWordW;
						glyphRuns[glyphIdx++] = (short) spanStart;
						glyphRuns[glyphIdx++] = (short) (pos - spanStart);
						glyphRuns[glyphIdx++] = (short) itemStart;
						glyphRuns[glyphIdx++] = (short) lineY;
						glyphRuns[glyphIdx++] = (short) lastWordW;
						glyphRuns[glyphIdx++] = (short) lineH;
						if (oversized) {
							newLine = true;
						}

						if (lineMaxH < lineH) {
							lineMaxH = lineH;
						}
					}
					break;
				}
			}

			if (pos == textLen) {
				newLine = true;
			}

			if (alignChanged || newLine) {
				if (maxLineWidth < xCur) {
					maxLineWidth = xCur;
				}

				if (curAlignCode != 0) {
					// shift the runs of this segment for right or center alignment
					int shift = xLimit - lineEndX;
					if (curAlignCode == 2) {
						// Rounds up: 7 spare pixels shift the segment by 4.
						shift = (shift + 1) / 2;
					}

					while (halignGlyphIdx < glyphIdx) {
						if (glyphRuns[halignGlyphIdx] >= 0) {
							glyphRuns[halignGlyphIdx + 2] += shift;
							halignGlyphIdx += 6;
							continue;
						}
						halignGlyphIdx++;
					}

					for (; halignImageIdx < imageIdx; halignImageIdx += 4) {
						imageRuns[halignImageIdx + 1] += shift;
					}

					if (curAlignCode == 1) {
						maxLineWidth = xLimit;
						xCur = alignStartX;
						// Text after a right-aligned segment fills the gap to its left.
						xLimit = alignStartX + shift;
					} else if (pendingAlignCode == 1) {
						xCur = lineEndX;
					} else {
						xCur = alignStartX;
						xLimit -= lineEndX;
					}
				} else {
					halignGlyphIdx = glyphIdx;
					halignImageIdx = imageIdx;
				}

				alignStartX = xCur;
				alignChanged = false;
				curAlignCode = pendingAlignCode;
			}

			if (newLine) {
				// center the runs of the finished line vertically
				while (valignGlyphIdx < glyphIdx) {
					if (glyphRuns[valignGlyphIdx] >= 0) {
						// A 12-pixel run on a 20-pixel line moves down 4.
						glyphRuns[valignGlyphIdx + 3] += (lineMaxH - glyphRuns[valignGlyphIdx + 5]) / 2;
						valignGlyphIdx += 6;
						continue;
					}
					valignGlyphIdx++;
				}

				for (; valignImageIdx < imageIdx; valignImageIdx += 4) {
					imageRuns[valignImageIdx + 2] += (lineMaxH - imageRuns[valignImageIdx + 3]) / 2;
				}

				lineY += lineMaxH;
				lineMaxH = lineH;
				if (lineY > bottomY) {
					xCur = 0;
					xLimit = lineWidth;
					lineStartX = 0;
					lineLimit = lineWidth;
				} else {
					xCur = lineStartX;
					xLimit = lineLimit;
				}

				alignStartX = xCur;
				lineEndX = xCur;
				lineOffsets[lineNo] = (short) lineY;
				++lineNo;
			}
		}

		// Adds lines so the view can scroll past the bottom of a trailing floating image.
		while (lineY <= bottomY) {
			lineY += lineH;
			lineOffsets[lineNo] = (short) lineY;
			++lineNo;
		}

		textHeight = lineY;
		runCount = glyphIdx;
		imageRunCount = imageIdx;
		lineCount = lineNo;

		// last line the view may scroll to
		while (lineNo > 1) {
			--lineNo;
			// Offsets 0, 20, 40, 60, 80 with pageHeight 50 give scrollLines 3: line 2 is the last
			// top line and shows 40..80. If everything fits, only line 0 remains.
			if (lineOffsets[lineCount - 1] - lineOffsets[lineNo - 1] > pageHeight) {
				++lineNo;
				break;
			}
		}

		scrollLines = lineNo;
		layoutReady = true;
		waitMessagePending = false;
	}

	private static void paintText(int font, int drawX, int drawY, int scrollY) {
		if (!layoutReady) {
			return;
		}

		int origColor = graphics.getColor();
		int baseFont = font;
		int glyphIdx = 0;
		int cx = clipX;
		int cy = clipY;
		int cw = clipWidth;
		int ch = clipHeight;
		int clipRight = cx + cw;
		int clipBottom = cy + ch;
		int top = drawY - 1;
		// Clip covers the box minus the text margins above and below, plus 1 pixel each side, and
		// at most 240 pixels wide. The caller's clip and color are restored at the end.
		int bottom = top + boxHeight - (textY - boxY << 1) + 2;
		int safeX = cx < 0 ? 0 : cx;
		int safeY = top > cy ? top : cy;
		setClipRect(
				safeX,
				safeY,
				(240 < clipRight ? 240 : clipRight) - safeX,
				(bottom < clipBottom ? bottom : clipBottom) - safeY);
		// scrollY is a pixel offset subtracted from each run's y. It is clamped so the view
		// never scrolls past the end of the text.
		int scrollOffset = scrollY;
		int stopY = stopLine >= 0 ? (int) lineOffsets[stopLine] : viewHeight + 1;
		int overflow = textHeight - viewHeight;
		if (overflow > 0 && scrollY > overflow) {
			scrollOffset = overflow;
		}

		while (glyphIdx < runCount) {
			// Tags above the view still apply, so the font and color in effect stay correct.
			if (glyphRuns[glyphIdx] < 0) {
				// font or color tag
				int tag = -glyphRuns[glyphIdx] - 1;
				if (tag < 16383) {
					font = tag == 0 ? baseFont : fontStyleForTag(tag);
				} else {
					tag -= 16383;
					int color;
					// Color tag 0 restores the color in effect on entry.
					if (tag == 0) {
						color = origColor;
					} else {
						switch (tag) {
							case 1:
								color = 16777215;
								break;
							case 2:
								color = 16770629;
								break;
							case 3:
								color = 16777215;
								break;
							case 4:
								color = 12189696;
								break;
							case 5:
								color = 16777215;
								break;
							default:
								color = 16777215;
								break;
						}
					}
					graphics.setColor(color);
				}

				++glyphIdx;
				continue;
			}

			int rowY = glyphRuns[glyphIdx + 3] - scrollOffset;
			if (rowY >= stopY) {
				break;
			}

			if (rowY > -glyphRuns[glyphIdx + 5] && rowY <= viewHeight) {
				int textTop = rowY + drawY;
				int textLeft = drawX + glyphRuns[glyphIdx + 2];
				short spanStart = glyphRuns[glyphIdx];
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				drawStyledText(font, textContent.substring(spanStart, spanStart + glyphRuns[glyphIdx + 1]), textLeft, textTop, 20);
			} else if (rowY >= 0) {
				// Runs are stored in y order, so the first run below the view ends the loop.
				break;
			}

			glyphIdx += 6;
		}

		int rowY;
		for (int imageIdx = 0; imageIdx < imageRunCount && (rowY = imageRuns[imageIdx + 2] - scrollOffset) < stopY; imageIdx += 4) {
			if (rowY >= -imageRuns[imageIdx + 3] && rowY < viewHeight) {
				int imageX = drawX + imageRuns[imageIdx + 1];
				short imageId = imageRuns[imageIdx];
				int imageY = rowY + drawY;
				if (imageId < 100) {
					drawFrame(iconFrames[imageId - 1], imageX, imageY, 20, 0);
				}
			} else if (rowY >= 0) {
				break;
			}
		}

		setClipRect(cx, cy, cw, ch);
		graphics.setColor(origColor);
	}

	private static void layoutText(int font, String text, int startX, int startY, int areaWidth, int areaHeight, int spare1, int spare2, int spare3, boolean spareFlag) {
		// Lines are 2 pixels narrower than the area.
		buildTextLayout(-1, font, text, areaWidth - 2, areaHeight, true, true);
		if ((linesPerPage = areaHeight / getFontHeight(font)) < 1) {
			linesPerPage = 1;
		}

		textPageCount = 1;

		for (int i = 1; i < lineCount; ++i) {
			// topLine serves as the page start here and is reset to 0 below. A new page starts on
			// the line before the one that would reach viewHeight.
			if (lineOffsets[i] - lineOffsets[topLine] >= viewHeight) {
				topLine = i - 1;
				++textPageCount;
			}
		}

		lastLine = scrollLines - 1;
		boxX = startX;
		boxY = startY;
		boxWidth = areaWidth;
		boxHeight = areaHeight;
		textX = boxX;
		textY = boxY;
		// Shorter text is centered in the box. A single page instead shrinks the box to the text
		// height and keeps the text at the top.
		if (textHeight < boxHeight) {
			textY += boxHeight - textHeight >> 1;
		}

		if (textPageCount == 1) {
			textY = boxY;
			boxHeight = textHeight;
		}

		boxFont = font;
		topLine = 0;
		savedBoxX = boxX;
		savedBoxY = boxY;
		savedBoxWidth = boxWidth;
		savedBoxHeight = boxHeight;
		savedTextX = textX;
		savedTextY = textY;
	}

	private static boolean scrollTextLine(int key) {
		// Key 4 moves up, key 2 down. Moving up while textScroll has a sub-pixel fraction first
		// settles back onto the current top line.
		if (key == 4 && (textScroll & 1023) != 0 && !isAnimating()) {
			startScroll(250, -(textScroll - (lineOffsets[topLine] << 10)));
			return true;
		}

		// Returns false at either end, with topLine kept in range.
		if (key == 2 && ++topLine > lastLine) {
			topLine = lastLine;
			return false;
		}

		if (key == 4 && --topLine < 0) {
			topLine = 0;
			return false;
		}

		startScroll(250, (lineOffsets[topLine] << 10) - textScroll);
		return true;
	}

	private static boolean scrollTextPage(int mode)
	{
		if (mode == 1)
		{
			// Forward step: scans for the first line more than viewHeight below the current
			// top, or past lastLine, then backs up one line so the new top is the last line
			// still within reach. If the scan runs off the end, nothing moves and false is
			// returned.
			for (int i = topLine + 1; i < lineCount; i++)
			{
				if (((lineOffsets[i] - lineOffsets[topLine]) <= viewHeight) && (i <= lastLine))
				{
					continue;
				}
				i--;
				if (topLine != i)
				{
					topLine = i;
				}
				else
				{
					// When even the next line is out of reach, advance by one anyway so each step
					// always moves.
					topLine += 1;
				}
				// Scroll positions are in 10-bit fixed point, and the argument is the distance
				// from the current textScroll rather than an absolute target.
				startScroll(500, (lineOffsets[topLine] << 10) - textScroll);

				return true;
			}
		}
		if (mode == 3)
		{
			if (topLine == 0)
			{
				return false;
			}
			int oldTop;
			oldTop = topLine;
			// Backward step mirrors mode 1: walk up until a line lies more than viewHeight
			// above the old top, then come back one line.
			while (topLine > 0)
			{
				topLine -= 1;
				if ((lineOffsets[oldTop] - lineOffsets[topLine]) > viewHeight)
				{
					topLine += 1;
					// Guarantees at least one line of movement when the previous line alone
					// exceeds the tolerance.
					if (oldTop == topLine)
					{
						topLine += -1;
					}
					startScroll(500, (lineOffsets[topLine] << 10) - textScroll);
					return true;
				}
			}
			// Reached the top without exceeding the tolerance, so land exactly on line 0.
			topLine = 0;
			startScroll(500, (lineOffsets[topLine] << 10) - textScroll);

			return true;
		}

		return false;
	}

	private static int charGlyphIndex(int font, char c)
	{
		// gameTable holds per-font start offsets with font 3 stored first, so font must be 3 or
		// more. Consecutive entries bound the glyph range of one font.
		for (int i = 0; i < (gameTable[48 + (font + 1 - 3)] - gameTable[48 + (font - 3)]); i++)
		{
			if (gameTable[54 + (gameTable[48 + (font - 3)] + i)] == c)
			{
				return i;
			}
		}
		// A character missing from the font falls back to glyph 0.
		return 0;
	}

	private static void drawText(int font, String text, int x, int y)
	{
		for (int i = 0; i < text.length(); i++)
		{
			int glyph;
			glyph = charGlyphIndex(font, text.charAt(i));
			short frame;
			// Frame numbers are stored plus one. A value of 0 means the glyph has no image, but
			// its advance still moves x.
			if ((frame = gameTable[2745 + (gameTable[2739 + (font - 3)] + glyph)]) > 0)
			{
				drawFrame(frame - 1, x + headerData[1295 + (gameTable[36 + (font - 3)] + glyph)],
					y + headerData[2590 + (gameTable[42 + (font - 3)] + glyph)], 20,
					0);
			}

			x += headerData[0 + (gameTable[30 + (font - 3)] + glyph)];
		}
		return;
	}

	private static void fillGradient(int x, int y, int w, int h, int from, int to, int steps)
	{
		if (x >= 240 || x + w < 0 || y >= 320 || y + h < 0 || w < 0 || h < 0)
			return;
		int stepSize;
		// Band height in 8.8 fixed point, so steps must be positive. For h=100 and steps=30 this
		// is 853, about 3.33 rows.
		stepSize = ((h << 8) / steps);
		// One extra row makes truncated band positions overlap instead of leaving gaps, so the
		// example above paints 4-row bands.
		int rowStep = (((h << 8) / steps) >> 8) + 1;
		int r = (from >> 16) & 0xff;
		int g = (from >> 8) & 0xff;
		int b = from & 0xff;
		int dr = (((to >> 16) & 0xff) - r << 8) / steps;
		int dg = (((to >> 8) & 0xff) - g << 8) / steps;
		int db = ((to & 0xff) - b << 8) / steps;

		// colour channels are kept in 8.8 fixed point
		int fr = r << 8;
		int fg = g << 8;
		int fb = b << 8;
		for (int py = y << 8; py < (y + h << 8); py += stepSize)
		{
			// Stops at the bottom of the 240x320 screen.
			if ((py >> 8) >= 320)
				return;
			// Takes the integer part of each 8.8 channel and places it in its RGB byte.
			graphics.setColor(
				(fr << 8) & 0xff0000
					| fg & 0xff00
					| (fb >> 8) & 0xff);
			graphics.fillRect(x, py >> 8, w, rowStep);
			fr += dr;
			fg += dg;
			fb += db;
		}
	}

	private static int nextRandom()
	{
		if (random == null)
		{
			random = new Random();
		}
		// Clearing the sign bit keeps the result in 0..2^31-1, so % on it never yields a negative
		// value.
		return random.nextInt() & 0x7fffffff;
	}

	private static int absValue(int v)
	{
		if (v < 0)
			return -v;
		return v;
	}

	// approximate distance between two fixed-point deltas
	private static int approxDistance(int a, int b)
	{
		a = (a < 0 ? -a : a) >> 10;
		b = (b < 0 ? -b : b) >> 10;
		int lo = a < b ? a : b;
		int hi = a < b ? b : a;
		// The result is scaled by about 1024. For deltas of 3 and 4 whole units this gives 1323 +
		// 4028 - 160 = 5191, roughly 5 x 1024. Fractional parts are dropped before combining.
		int dist = lo * 441 + hi * 1007;
		// The correction only applies when the smaller axis is more than 1/16 of the larger one.
		if (hi < (lo << 4))
			dist -= hi * 40;
		return dist;
	}

	private static String groupDigits(String text, String sep)
	{
		StringBuffer buffer = new StringBuffer();
		int length;
		// The first group takes the leftover length % 3 digits, so "1234567" becomes "1,234,567".
		// When the length is divisible by 3, no separator comes first.
		int start = (length = text.length()) % 3;
		buffer.append(text.substring(0, start));
		for (; start < length; start += 3)
		{
			if (start > 0)
			{
				buffer.append(sep);
			}
			buffer.append(text.substring(start, start + 3));
		}

		return buffer.toString();
	}

	private static String formatGrouped(int value, String sep)
	{
		return groupDigits((new StringBuffer()).append("").append(value).toString(), sep);
	}

	private static void openDialog(String text, int dialogId, boolean allowClose, boolean forceGameLayout)
	{
		if (dialogId == 1234)
		{
			return;
		}
		fadeTimer = 0;
		dialogContentHeight = 0;
		GameScreen.dialogId = dialogId;
		closeDelay = 1000;
		dialogTarget = dialogId;
		dialogMessage = text;
		dialogAllowsClose = allowClose;

		resetNodes();
		StringBuffer buffer;
		(buffer = new StringBuffer()).append('\u0016');
		buffer.append(text);
		int top = 125;
		int bottom = 260;
		int left = 28;
		int right = 204;
		if (GameScreen.dialogId == 1234 || GameScreen.dialogId == 1235)
		{
			top = 78;
		}
		// This reduces to gameStarted && inGame. Unless that holds or forceGameLayout is set, the
		// dialog uses a wider box starting three line spacings down.
		if (!((gameStarted && ((inGame) || !gameStarted)) || forceGameLayout))
		{
			top = getFontHeight(5) +
				(getFontHeight(5) >> 1) << 1;

			bottom = 285;
			left = 20;
			right = 220;
		}
		layoutText(3, buffer.toString(), left + 8, top, right - left - 16, bottom - top, 0, 0, 8, true);
		// dialogContentHeight must be captured here, before createScrollButtons places the buttons from it.
		dialogContentHeight = boxHeight;

		setTextScrollMode(-1, true);
		dialogVisible = true;

		resetNodes();
		createScrollButtons(top, top + dialogContentHeight);
		if (allowClose)
		{
			measureText(3, strings[65]);
			// The close button is right-aligned in the top bar with 16 px of padding on each side
			// of its label.
			int width = measureText(3, strings[getLeftSoftKey()]) + 32;
			int node;
			setFlag(node = createNamedNode(6, 0, strings[getLeftSoftKey()], 240 - width, 0, width, 32), 128, false);

			addKeyBinding(node, 65536 * 3 + 8, 1);
		}
	}

	private static void drawBackdrop()
	{
		if (!(dialogVisible || gameOver))
		{
			return;
		}
		if (gameOver)
		{
			int x;
			x = 0;
			int y;
			y = 0;
			do
			{
				// Tiles frame 1 every 35 px across the 240x320 screen. With dialogVisible alone,
				// nothing is drawn.
				drawFrame(1, x, y, 20, 0);

				x += 35;
				if (x >= 240)
				{
					x = 0;
					y += 35;
					if (y >= 320)
					{
						return;
					}
				}

			}
			while (true);
		}
		return;
	}

	private static void drawDialogBox()
	{
		int offset = 0;
		if (isUnset(menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0))
		{
			return;
		}
		// The shrink-in animation only runs while frames take under 150 ms and both gameStarted and
		// inGame are set. Otherwise it jumps straight to the finished state.
		if (frameDelta < 150 && gameStarted && !(!inGame && gameStarted))
		{
			if (fadeTimer < 1000)
			{
				short wave = sineTable[fadeTimer % sineTable.length];

				fadeTimer += frameDelta;
				int scale = wave / 724;
				// The box inset shrinks towards 0 as fadeTimer approaches 1000, scaled by the
				// current sine sample.
				offset = ((1000 - fadeTimer) * scale / 1000 << 8) / 362;
			}
		}
		else
		{
			fadeTimer = 1000;
		}
		int x0 = offset + 20;
		int right = 220 - offset;
		int left = x0;
		int top = offset + 109;
		int width = right - x0;
		if (dialogId == 1234 || dialogId == 1235)
		{
			top = offset + 62;
		}
		int height = dialogContentHeight + 32 - offset * 2;
		if (!gameStarted || !inGame && gameStarted)
		{
			left = 12;
			top = (getFontHeight(5) + (getFontHeight(5) >> 1) << 1) -
				16;
			width = 216;
		}

		graphics.setColor(12982784);
		graphics.fillRect(left, top, width, height);
		graphics.setColor(16777215);
		paintText(boxFont, textX, textY, textScroll >> 10);

		setFlag(scrollUpButton, 64, textScroll > 0);
		// Bit 64 shows each scroll button only while text remains in that direction. scrollLines
		// must be at least 1.
		setFlag(scrollDownButton, 64, textScroll < (lineOffsets[scrollLines - 1] << 10));
	}

	private static void closeDialog()
	{
		// closeDelay, set to 1000 on open, must run down to 0 before the dialog can close.
		if (closeDelay > 0)
		{
			return;
		}
		setTextScrollMode(0, true);

		resetNodes();
		dialogVisible = false;
		// Both delays are re-armed inside this branch so it does not fire again on the next close.
		if ((gameState.level > 40 && playState != 8) && gameState.gameEndTimer <= 0)
		{
			closeDelay = 1000;
			settings[4] = 0;
			deleteSave();

			markGameFinished();
			showAllLevelsCompleteMessage();

			gameState.gameEndTimer = 2000;
		}
	}

	private static void openPageSlider(int count, int selected, boolean flag)
	{
		int unit = getFontHeight(5);

		detailTop = (getFontHeight(5) +
			(getFontHeight(5) >> 1) << 1) - unit + (unit >> 2);
		sliderInset = 0;
		trophyPageCount = count;
		sliderTop = detailTop;
		sliderBottom = 285;
		sliderLeft = 0;
		sliderRight = 240;
		currentTrophy = 0;

		setName(
			sliderNode = createNode(7, 0, sliderLeft, sliderTop - 8, sliderRight - sliderLeft,
				sliderBottom - sliderTop + 16, true),
			"trophyslider");
		addEventMask(sliderNode, 1);
		setFlag(sliderNode, 128, false);

		int listH = sliderBottom - sliderTop + 16;
		int x;
		x = 0;
		// Each entry is a full-screen-wide page placed side by side inside the slider, at x = i *
		// 240.
		for (int i = 0; i < count; i += 1)
		{
			int item;
			setProperty(item = createNamedNode(8, sliderNode, strings[getRightSoftKey()], x, 0, 240, listH), 1, i);
			x += sliderRight;

			setFlag(item, 128, false);
			if (i == selected)
			{
				currentTrophy = item;
			}
		}

		fitScrollBoundsToChildren(sliderNode, 1);

		addEventMask(sliderNode, 896);
		setMotionValue(sliderNode, 21, 1);
		setMotionValue(sliderNode, 24, 20);
		setMotionValue(sliderNode, 25, 0);

		arrowLeft = createNamedNode(1013, 0, "", -16 + sliderInset,
			sliderTop + ((sliderBottom - sliderTop) >> 1) - 25, 50, 50);
		arrowRight = createNamedNode(1014, 0, "", (206 - sliderInset),
			sliderTop + ((sliderBottom - sliderTop) >> 1) - 25, 50, 50);

		setFlag(arrowLeft, 128, false);
		setFlag(arrowRight, 128, false);

		createScrollButtons(sliderTop, sliderBottom);
		setPriority(arrowLeft, 1234);
		setPriority(arrowRight, 1234);
		// Shifts the slider left so the selected page starts on screen.
		setPosition(sliderNode, -(currentTrophy == -1 ? 0 : nodes[findNode(currentTrophy)].x), 0);

		// sliderTargetX keeps the slider's target x. slideBack and slideForward move it by one page
		// width.
		sliderTargetX = interpolatedX(sliderNode);
		layoutSliderPageText(getProperty(currentTrophy, 1));
		return;
	}

	private static void drawSliderPage(int node, int x, int y, int width, int height)
	{
		int kind;
		if ((kind = getProperty(node, 0)) == 7)
		{
			setFlag(scrollUpButton, 64, textScroll > 0);
			setFlag(scrollDownButton, 64, textScroll < (lineOffsets[scrollLines - 1] << 10));

			// The arrows hide on the first and last page.
			setFlag(arrowLeft, 64, getProperty(currentTrophy, 1) != 0);
			setFlag(arrowRight, 64, getProperty(currentTrophy, 1) != trophyPageCount - 1);
		}

		// Only pages that overlap the 240 px screen horizontally are painted.
		if (kind == 8 && x < 240 && x > 0 - width)
		{
			graphics.setColor(12982784);
			graphics.fillRect(x + 8 + sliderInset, y,
				width - 16 - 2 * sliderInset,
				height);
			int contentY;
			contentY = y;
			contentY += 8;
			if ((menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 0x10)
			{
				int idx = getProperty(node, 1);
				int trophyId;
				int icon;
				switch ((trophyId = trophyIds[idx] - 1) + 1)
				{
				case 4:
					// Each case checks one bit in settings. An unset bit or an unlisted id gives
					// 71, which maps to frame 42 below.
					icon = ((settings[6] & 2) != 0) ? 67 : 71;
					break;
				case 5:
					icon = ((settings[8] & 1) != 0) ? 68 : 71;
					break;
				case 6:
					icon = ((settings[10] & 1) != 0) ? 69 : 71;
					break;
				case 7:
					icon = ((settings[6] & 4) != 0) ? 67 : 71;
					break;
				case 8:
					icon = ((settings[6] & 8) != 0) ? 67 : 71;
					break;
				case 9:
					icon = ((settings[8] & 2) != 0) ? 68 : 71;
					break;
				case 10:
					icon = ((settings[10] & 2) != 0) ? 69 : 71;
					break;
				case 11:
					icon = ((settings[12] & 1) != 0) ? 70 : 71;
					break;
				case 12:
					icon = ((settings[6] & 16) != 0) ? 67 : 71;
					break;
				case 13:
					icon = ((settings[8] & 4) != 0) ? 68 : 71;
					break;
				case 14:
					icon = ((settings[10] & 4) != 0) ? 69 : 71;
					break;
				case 15:
					icon = ((settings[10] & 8) != 0) ? 69 : 71;
					break;
				case 16:
					icon = ((settings[12] & 2) != 0) ? 70 : 71;
					break;
				case 17:
					icon = ((settings[6] & 32) != 0) ? 67 : 71;
					break;
				case 18:
					icon = ((settings[8] & 8) != 0) ? 68 : 71;
					break;
				case 19:
					icon = ((settings[10] & 16) != 0) ? 69 : 71;
					break;
				case 20:
					icon = ((settings[12] & 4) != 0) ? 70 : 71;
					break;
				case 21:
					icon = ((settings[12] & 8) != 0) ? 70 : 71;
					break;
				case 34:
					icon = ((settings[7] & 2) != 0) ? 67 : 71;
					break;
				case 35:
					icon = ((settings[8] & 64) != 0) ? 68 : 71;
					break;
				case 36:
					icon = ((settings[10] & 128) != 0) ? 69 : 71;
					break;
				case 39:
					icon = ((settings[7] & 16) != 0) ? 67 : 71;
					break;
				case 40:
					icon = ((settings[9] & 128) != 0) ? 68 : 71;
					break;
				case 41:
					icon = ((settings[11] & 1) != 0) ? 69 : 71;
					break;
				case 42:
					icon = ((settings[13] & 2) != 0) ? 70 : 71;
					break;
				case 43:
					icon = ((settings[7] & 4) != 0) ? 67 : 71;
					break;
				case 44:
					icon = ((settings[7] & 8) != 0) ? 67 : 71;
					break;
				case 45:
					icon = ((settings[9] & 1) != 0) ? 68 : 71;
					break;
				case 46:
					icon = ((settings[11] & 2) != 0) ? 69 : 71;
					break;
				case 47:
					icon = ((settings[11] & 4) != 0) ? 69 : 71;
					break;
				case 48:
					icon = ((settings[13] & 4) != 0) ? 70 : 71;
					break;
				case 49:
					icon = ((settings[13] & 8) != 0) ? 70 : 71;
					break;
				default:
					icon = 71;
					break;
				}
				int mid = (sliderRight - sliderLeft) / 2;
				// The first three characters of the title string are dropped, so those strings
				// need at least three characters.
				drawLabel(3, strings[trophyId + 122].substring(3), x + mid, contentY, 17);

				contentY += getFontHeight(3);
				int iconIndex = -1;
				switch (icon)
				{
				case 67:
					iconIndex = 38;
					break;
				case 68:
					iconIndex = 39;
					break;
				case 69:
					iconIndex = 40;
					break;
				case 70:
					iconIndex = 41;
					break;
				case 71:
					iconIndex = 42;
					break;
				}

				drawFrame(iconIndex, x + mid, contentY, 17, 0);

				// 86 px is reserved for the icon. layoutSliderPageText adds the same 86 plus a line
				// spacing, so the two must stay in step.
				contentY += 86;
			}

			if (node == currentTrophy)
			{
				graphics.setColor(8947848);
				paintText(boxFont, x + 24 + sliderInset, contentY, textScroll >> 10);
			}
		}
	}

	private static void slideBack()
	{
		if (getProperty(currentTrophy, 1) == 0)
		{
			return;
		}
		// Moves one page width to the right and does nothing on the first page.
		sliderTargetX = interpolatedX(sliderNode) + (sliderRight - sliderLeft);
		setTarget(sliderNode, sliderTargetX, 0);
	}

	private static void slideForward()
	{
		if (getProperty(currentTrophy, 1) >= trophyPageCount - 1)
		{
			return;
		}
		sliderTargetX = interpolatedX(sliderNode) - (sliderRight - sliderLeft);
		setTarget(sliderNode, sliderTargetX, 0);
	}

	private static void layoutSliderPageText(int index)
	{
		int top;
		top = detailTop;
		int kind;
		String text;
		if ((kind = menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 0x10)
		{
			// The index wraps at the 32 trophyIds entries.
			int slot = index % 32;
			int trophyId = trophyIds[slot] - 1;
			StringBuffer buffer;
			(buffer = new StringBuffer()).append(strings[trophyId + 72]);
			text = buffer.toString();
			top += 86 + getFontHeight(3);
		}
		else
		{
			switch (kind)
			{
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			{
				// Pages 0 to 5 select kinds 7 to 12. Any other index keeps the current kind.
				switch (index)
				{
				case 0:
					kind = 7;
					break;
				case 1:
					kind = 8;
					break;
				case 2:
					kind = 9;
					break;
				case 3:
					kind = 10;
					break;
				case 4:
					kind = 11;
					break;
				case 5:
					kind = 12;
					break;
				default:
					break;
				}
				text = itemDescription(kind);
				break;
			}
			default:
				// Other modes lay out no detail text.
				return;
			}
		}
		layoutText(3, text, 7 + sliderInset, top, 194 - (sliderInset << 1), 285 - top, 0, 0, 8, true);

		setTextScrollMode(-1, true);
		return;
	}

	private static void drawKeyIcons(int kind)
	{
		if (kind == 5)
		{
			// Kind 5 draws the right-hand key icon and kind 6 the left. Anchor 3 centres the frame
			// on the point. overrideId, when not -1, replaces the state key.
			int iconY = rightSoftKeyY();
			int icon;
			icon = -1;
			int key;
			key = getRightSoftKey();

			if (overrideId != -1)
			{
				key = overrideId;
			}
			switch (key)
			{
			case 6:
				icon = 31;
				break;
			case 26:
				icon = 32;
				break;
			case 8:
				icon = 33;
				break;
			case 3:
				icon = 35;
				break;
			case 173:
				icon = 37;
				break;
			default:
				break;
			}
			if (icon != -1)
			{
				// The key background is drawn first so the icon lands on top of it.
				drawFrame(26, 223, iconY, 3, 0);
				drawFrame(icon, 223, iconY, 3, 0);
			}
			return;
		}
		if (kind == 6)
		{
			int iconY = leftSoftKeyY();
			int icon;
			icon = -1;
			int key;
			key = getLeftSoftKey();

			if (overrideId != -1)
			{
				key = overrideId;
			}
			switch (key)
			{
			case 2:
				icon = 34;
				break;
			case 5:
				icon = 34;
				break;
			case 173:
				icon = 37;
				break;
			default:
				break;
			}
			if (icon != -1)
			{
				drawFrame(27, 17, iconY, 3, 0);
				drawFrame(icon, 17, iconY, 3, 0);
			}
		}
	}

   /**
    * Always returns true. A nonzero visibleFlag skips drawing altogether. Each special item type
    * draws its own widget and returns early.
    */
   private static boolean drawMenuEntry(int itemNode, int[] entry, int visibleFlag, int x, int y, int w,
         int h) {
      if (visibleFlag != 0) {
         return true;
      }

      int itemType = getProperty(itemNode, 0);
      int highlighted = 0;
      // KeyBinding records sit at 2583 with four shorts each: kind, sub-id, a value where 2 hides the
      // item from lists, and a string index. KeyBinding 3 therefore spans 2595 to 2598.
      short bindingKind = gameTable[2583 + (entry[1] << 2)];
      short bindingSubId = gameTable[2583 + (entry[1] << 2) + 1];

      drawSliderPage(itemNode, x, y, w, h);

      if (getNodeState(itemNode) == 1 || getNodeState(itemNode) == 2) {
         highlighted = 1;
      }

      // The category is 0 unless input has focus and menuDepth is non-negative.
      int activeCategory = (menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
      if (isUnset(activeCategory)) {
         String label = getName(itemNode);

         if (itemType == 6) {
            drawLabel(3, label, 17, leftSoftKeyY(), 20);
            return true;
         }

         if (itemType == 5) {
            drawLabel(3, label, 223, rightSoftKeyY(), 24);
            return true;
         }
      }

      if (itemType == 5 || itemType == 6) {
         drawKeyIcons(itemType);
         return true;
      }

      if (itemType == 1012) {
         int lineH = getFontHeight(5);
         // Centres the slider on the 240-pixel screen, with a backing bar 18 pixels wider on each
         // side; w = 180 gives sliderX = 30.
         int sliderX = 120 - (w >> 1);

         if (highlighted != 0) {
            graphics.setColor(0x00FBBA37);
            graphics.fillRect(sliderX - 18, y, w + 36, h);
            drawLabel(6, strings[32], sliderX + (w >> 1), y + ((h - lineH) >> 1) + 4 - (h >> 2), 17);
         } else {
            graphics.setColor(0x00C61A00);
            graphics.fillRect(sliderX - 18, y, w + 36, h);
            drawLabel(5, strings[32], sliderX + (w >> 1), y + ((h - lineH) >> 1) + 4 - (h >> 2), 17);
         }

         int sliderY = y + 9 + 4 + (h / 3);
         graphics.setColor(highlighted != 0 ? 0x00C61A00 : 0x00FBBA37);
         graphics.fillRect(sliderX, sliderY + 9 - 2, w - 2, 4);

         int sliderValue = sliderKnobOffset(itemNode, 0);
         graphics.setColor(highlighted != 0 ? 0x00C61A00 : 0x00FBBA37);
         // sliderKnobOffset is used directly as a pixel offset along the track, and the 16-pixel knob
         // sits 9 pixels left of it.
         graphics.fillRect(sliderX + sliderValue - 9, sliderY - 9 + 9, 16, 18);
         return true;
      }

      if (itemType == 1010) {
         // The indicator is hidden only while popups are clearing and fadeTimer is still under
         // 1000.
         if (!dialogVisible || fadeTimer >= 1000) {
            drawFrame(43, x + 16, y + 16, 20, 0);
         }
         return true;
      }

      if (itemType == 1011) {
         if (!dialogVisible || fadeTimer >= 1000) {
            drawFrame(44, x + 16, y + 16, 20, 0);
         }
         return true;
      }

      if (itemType == 1015) {
         // 1015 sits above the list and 1016 below it, as placed in openMenu. Each appears only
         // while the scroll offset leaves content hidden on that side.
         if (absValue(interpolatedY(menuListNode)) > 1) {
            drawFrame(43, x + 16, y + 16, 20, 0);
         }
         return true;
      }

      if (itemType == 1016) {
         if (interpolatedY(menuListNode) > getHeight(menuListNode) - menuContentHeight) {
            drawFrame(44, x + 16, y + 16, 20, 0);
         }
         return true;
      }

      if (itemType == 1013) {
         drawFrame(46, x + 16, y + 16, 20, 0);
         return true;
      }

      if (itemType == 1014) {
         drawFrame(45, x + 16, y + 16, 20, 0);
         return true;
      }

      // Only types 2, 3, 4, 999 and, once fadeTimer reaches 1000, type 9 get a drawn row. Type 5
      // has already returned above.
      if (itemType != 2 && itemType != 3 && itemType != 4 && itemType != 5
            && (itemType != 9 || fadeTimer < 1000) && itemType != 999) {
         return true;
      }

      if (highlighted == 1) {
         buildHintText(getName(itemNode));
      }

      // Size the row to the widest option of its choice list
      if (itemType == 3 || itemType == 4) {
         // The width is rebuilt purely from the options, each padded by 42. With no options the
         // loop is skipped and w stays 0.
         w = 0;
         int node = getParent(itemNode);
         int count = nodes[findNode(node)].childCount;
         int j = 0;
         int child = (count > 0 ? nodes[findNode(node)].children[0] : -1);

         while (j < count) {
            String optionLabel = getName(child);
            int optionWidth = measureText(3, optionLabel) + 42;
            if (optionWidth > w) {
               w = optionWidth;
            }
            // (j + 1) % count wraps to the first option on the last pass, which is harmless
            // because the loop then ends.
            child = nodes[findNode(node)].children[(j + 1) % count];
            j++;
         }

         x = 120 - (w >> 1);
      }

      // Unlike types 3 and 4, the incoming w is kept as a minimum, options are padded by 51, and
      // null labels are skipped.
      if (itemType == 2) {
         int node = getParent(itemNode);
         int count = nodes[findNode(node)].childCount;
         int j = 0;
         int child = (count > 0 ? nodes[findNode(node)].children[0] : -1);

         while (j < count) {
            String optionLabel = getName(child);
            if (optionLabel != null) {
               int optionWidth = measureText(3, getName(child)) + 51;
               if (optionWidth > w) {
                  w = optionWidth;
               }
            }
            child = nodes[findNode(node)].children[(j + 1) % count];
            j++;
         }

         x = 120 - (w >> 1);
      }

      String rowLabel;
      byte musicSetting = settings[0];
      byte sfxSetting = settings[1];
      // Kinds 4 and 5 append a suffix chosen by sub-id: 0 reads musicSetting as any positive
      // value, while 1 needs sfxSetting to equal exactly 1.
      boolean usesSettingLabel = (bindingKind == 4 || bindingKind == 5);

      if (!usesSettingLabel) {
         rowLabel = getName(itemNode);
      } else {
         switch (bindingSubId) {
            case 0:
               rowLabel = getName(itemNode) + " " + (musicSetting > 0 ? strings[63] : strings[64]);
               break;
            case 1:
               rowLabel = getName(itemNode) + " " + (sfxSetting == 1 ? strings[63] : strings[64]);
               break;
            default:
               rowLabel = getName(itemNode);
               break;
         }
      }

      int contentH = getFontHeight(5);

      if (highlighted != 0) {
         graphics.setColor(0x00FBBA37);
         graphics.fillRect(x, y, w, h);
         drawLabel(6, rowLabel, x + (w >> 1), y + ((h - contentH) >> 1) + 4, 17);
      } else {
         graphics.setColor(0x00C61A00);
         graphics.fillRect(x, y, w, h);
         drawLabel(5, rowLabel, x + (w >> 1), y + ((h - contentH) >> 1) + 4, 17);
      }

      return true;
   }

   private static boolean isPagedMenu(int menuId) {
      return menuId == 7 || menuId == 8 || menuId == 9 || menuId == 10 || menuId == 11 || menuId == 12 || menuId == 16;
   }

   private static void openMenu(int menuId) {
      // Without a title, nothing is built.
      if (!menuReady) {
         return;
      }

      resetNodes();

      // Opening menu 2 while popups clear queues the stored dialog, unless preselectedItem is 15 or a
      // dialog is already pending.
      if (menuId == 2 && dialogVisible && preselectedItem != 15 && !messageQueued) {
         queuedMessage = dialogMessage;
         queuedMessageId = dialogTarget;
         queuedMessageFlag = dialogAllowsClose;
         messageQueued = true;
      }

      // Types 1 and 4 are not lists. Action keys 7 to 12 open trophy list 6 at pages 0 to 5 and
      // key 16 opens the list of 32; anything else opens a dialog with menuText.
      if (getMenuType(menuId) == 1 || getMenuType(menuId) == 4) {
         if (isPagedMenu(menuId)) {
            switch (menuId) {
               case 7:
                  openPageSlider(6, 0, true);
                  break;
               case 8:
                  openPageSlider(6, 1, true);
                  break;
               case 9:
                  openPageSlider(6, 2, true);
                  break;
               case 10:
                  openPageSlider(6, 3, true);
                  break;
               case 11:
                  openPageSlider(6, 4, true);
                  break;
               case 12:
                  openPageSlider(6, 5, true);
                  break;
               case 16:
                  openPageSlider(32, 0, true);
                  break;
            }
         } else {
            openDialog(menuText, 0, false, false);
         }
      } else {
         int activeCategory = (menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
         // Leave room for the hint ticker at the bottom
         int tickerHeight = 0;
         if (activeCategory == 19 || activeCategory == 17) {
            tickerHeight = getFontHeight(3);
            tickerHeight += 13;
         }

         // Shift binds looser than +, so the top edge is (L + L/2) << 1 with L =
         // getFontHeight(5); for L = 16 that is 48 and the height is 285 - 48 - tickerHeight. The
         // box runs 7 + 226 + 7 across the 240-pixel screen.
         menuListNode = createNode(1, 0, 7, getFontHeight(5) + (getFontHeight(5) >> 1) << 1, 226,
               285 - (getFontHeight(5) + (getFontHeight(5) >> 1) << 1) - tickerHeight, true);
         int parent = menuListNode;
         // List records start at 2459 + listIndex. Slot 0 is the kind, slot 2 the item count, and
         // item ids start at slot 3. Only kinds 5 and 0 produce rows; any other kind leaves limit
         // at 0 and the menu empty.
         int listIndex = gameTable[menuId + 2563];
         int limit = 0;
         if (gameTable[2459 + listIndex] == 5 || gameTable[2459 + listIndex] == 0) {
            for (int j = 3; j < 3 + gameTable[2459 + listIndex + 2]; j++) {
               int itemId = gameTable[2459 + listIndex + j];
               if (itemId != -1 && gameTable[2583 + (itemId << 2) + 2] != 2) {
                  limit++;
               }
            }
         }

         int parentWidth = getWidth(parent);
         if (menuId == 0) {
            fadeTimer = -1;
            dialogVisible = false;
         }
         if (menuId == 17) {
            gameTable[2713] = 0;
            gameTable[2677] = 2;
            gameTable[2737] = 0;
            gameTable[2681] = 2;
         }

         // Rows are 32 narrower than the box and never wider than 256.
         int rowWidth = parentWidth - 32;
         if (rowWidth > 256) {
            rowWidth = 256;
         }

         int selected = -1;
         int row = 0;
         for (int j = 0; j < limit; j++) {
            // Rescan for the rank-th visible item using the same filter as the count above, so
            // itemId is always set inside this loop.
            int rank = j;
            int listId = gameTable[menuId + 2563];
            int found = 0;
            int itemId = -1;

            for (int k = 3; k < 3 + gameTable[2459 + listId + 2]; k++) {
               int candidate = gameTable[2459 + listId + k];
               if (candidate != -1 && gameTable[2583 + (candidate << 2) + 2] != 2) {
                  if (found == rank) {
                     itemId = candidate;
                     break;
                  }
                  found++;
               }
            }

            int labelType = gameTable[2583 + (itemId << 2) + 3];
            int nodeId;

            // Kind 5 becomes a 64-step slider that starts from settings[2] and takes 80 pixels of
            // row space. Other kinds take 44: a 36-pixel row plus an 8-pixel gap.
            if (gameTable[2583 + (itemId << 2)] == 5) {
               byte sfxLevel = settings[2];
               int sliderWidth = rowWidth - 36;
               int sliderId = createNode(1012, parent, (parentWidth - rowWidth >> 1) + 18, row, sliderWidth,
                     72, true);
               nodes[findNode(sliderId)].widgetType = 1;
               setParam(sliderId, 0, 2);
               setParam(sliderId, 1, 0);
               setParam(sliderId, 2, 64);
               setParam(sliderId, 3, sfxLevel);
               setParam(sliderId, 4, 0);
               setParam(sliderId, 5, 8);
               setMotionValue(sliderId, 21, 2);
               // Step size in 8.8 fixed point for 64 steps; a 150-pixel track gives (150 << 8) /
               // 64 = 600, about 2.34 pixels per step.
               setMotionValue(sliderId, 24, (sliderWidth << 8) / 64);
               addEventMask(sliderId, 896);
               setMotionBounds(sliderId, 0, 0, sliderWidth, 0);
               addEventMask(sliderId, 1 << 22);
               moveSliderKnobTo(sliderId, settings[2]);
               nodeId = sliderId;
               row += 80;
               setFlag(nodeId, 128, true);
            } else {
               nodeId = createNamedNode(2, parent, strings[labelType], parentWidth - rowWidth >> 1, row, rowWidth,
                     36);
               setProperty(nodeId, 1, itemId);
               row += 44;
            }

            // && binds tighter than ||. The first row is taken when nothing is remembered,
            // otherwise the remembered item. preselectedItem is then cleared so only one row is
            // selected.
            if (preselectedItem == -1 && j == 0 || itemId == preselectedItem && nodeId >= 0) {
               setFocus(nodeId);
               selected = nodeId;
               preselectedItem = -1;
            }
         }

         fitScrollBoundsToChildren(parent, 1);
         computeChildBounds(parent);
         // menuContentHeight keeps the content height that the 1016 indicator compares against.
         menuContentHeight = childrenMaxY;
         navigationMode = 1;
         // Scroll arrows when the list does not fit its box
         if (getHeight(parent) < menuContentHeight) {
            addEventMask(parent, 29568);
            listUpArrow = createNamedNode(1015, 0, "", absoluteX(parent, 0) + getWidth(parent) / 2 - 16 - 9,
                  absoluteY(parent, 0) - 16 - 18, 50, 50);
            listDownArrow = createNamedNode(1016, 0, "", absoluteX(parent, 0) + getWidth(parent) / 2 - 16 - 9,
                  absoluteY(parent, 0) + getHeight(parent) - 16, 50, 50);
            setFlag(listUpArrow, 128, false);
            setFlag(listDownArrow, 128, false);
            setPriority(listUpArrow, 43962);
            setPriority(listDownArrow, 43962);
         }

         // Bring the selected entry into view
         if (selected != -1 && getHeight(menuListNode) < getY(selected) + getHeight(selected)) {
            // A negative offset scrolls the selected row up to the top of the box.
            setPosition(menuListNode, 0, -getY(selected));
         }
      }

      // Trophy lists and menu 6 get no screen-state label at the top right.
      if (menuId != 7 && menuId != 8 && menuId != 9 && menuId != 10
            && menuId != 11 && menuId != 12 && menuId != 6 && menuId != 16) {
         if (getLeftSoftKey() != -1) {
            int width = measureText(3, strings[getLeftSoftKey()]);
            width += 32;
            int nodeId = createNamedNode(6, 0, strings[getLeftSoftKey()], 240 - width, 0, width, 32);
            setFlag(nodeId, 128, false);
            sortChild(nodeId);
         }
      }

      // Menu 2 gets no soft labels.
      if (menuId != 2) {
         if (getRightSoftKey() != -1) {
            int width = measureText(3, strings[getRightSoftKey()]);
            width += 32;
            int nodeId = createNamedNode(5, 0, strings[getRightSoftKey()], 0, 0, width, 32);
            setFlag(nodeId, 128, false);
            sortChild(nodeId);
            addKeyBinding(nodeId, 43, 1);
         }

         int activeCategory = (menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
         if (isUnset(activeCategory) && getLeftSoftKey() != -1) {
            int width = measureText(3, strings[getLeftSoftKey()]);
            width += 32;
            int nodeId = createNamedNode(6, 0, strings[getLeftSoftKey()], 0, 0, width, 32);
            setFlag(nodeId, 128, false);
            sortChild(nodeId);
            addKeyBinding(nodeId, 196616, 1);
         }
      }
   }

   private static void updateSoundState(int settingIndex) {
      // Only index 2 reacts. savedSoundFlag remembers settings[0] so the next call can compare against
      // it.
      if (settingIndex == 2) {
         byte settingValue = settings[settingIndex];
         if (inGame || !gameStarted) {
            if (settingValue > 0 && savedSoundFlag == 0) {
               stopAllSounds();
            }
         } else if (settingValue > 0) {
            playSound(7, 128, 1);
         }

         // A zero settings[0] always clears state and resets keys, whichever branch ran above.
         if (settings[0] == 0) {
            stopAllSounds();
            clearKeys();
         }

         savedSoundFlag = settings[0];
      }
   }

   private static void paintMenu(int menuId) {
      awaitingRepaint = false;
      fillGradient(0, 0, 240, 320, 29629, 65535, 64);

      String text;

      if (menuReady) {
         int activeCategory = (menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
         switch (activeCategory) {
            case 0:
            case 2: {
               // Bouncing title offset
               if (titleAccel != 0) {
                  // titleVelocity acts as a velocity and titleOffset as the offset it moves.
                  titleVelocity += titleAccel * frameDelta;
                  titleOffset += titleVelocity * frameDelta;
               }

               if (titleOffset > 5) {
                  titleOffset = 5;
                  // Rebound at 70 percent with the direction reversed (20 becomes -14). Motion
                  // stops once the speed falls below 5.
                  titleVelocity = -(titleVelocity * 70 / 100);
                  if (absValue(titleVelocity) < 5) {
                     titleAccel = 0;
                  }
               }

               drawLabel(5, strings[66].toUpperCase(), 120, getFontHeight(5) + (getFontHeight(5) >> 1), 33);
            }
               break;
            case 1:
            case 3:
            case 5:
            case 6:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
               int titleCategory = (menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
               switch (titleCategory) {
                  case 1:
                     text = strings[12];
                     break;
                  case 6:
                     text = strings[49];
                     break;
                  case 7:
                     text = strings[36];
                     break;
                  case 8:
                     text = strings[37];
                     break;
                  case 9:
                     text = strings[38];
                     break;
                  case 10:
                     text = strings[39];
                     break;
                  case 11:
                     text = strings[40];
                     break;
                  case 12:
                     text = strings[41];
                     break;
                  case 13:
                  case 14:
                     text = strings[195];
                     break;
                  case 15:
                     text = strings[182];
                     break;
                  case 17:
                     text = strings[194];
                     break;
                  default: {
                     // A menuTitle of -1 means no title, so an empty title is drawn.
                     text = (menuTitle == -1 ? "" : strings[menuTitle]);
                  }
                     break;
               }

               drawLabel(5, text.toUpperCase(), 120, getFontHeight(5) + (getFontHeight(5) >> 1), 33);
               int tickerCategory = (menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
               if ((tickerCategory == 19 || tickerCategory == 17) && !hintText.equals(null)) {
                  // Hint text scrolling along the bottom of the screen
                  int textWidth = measureText(3, hintText);
                  int lineHeight = getFontHeight(3);
                  if (!hintText.equals(lastHintText)) {
                     lastHintText = hintText;
                     // tickerX is an x position in 13-bit fixed point scaled by 240, read back
                     // as (tickerX * 240) >> 13. A new text restarts it at 160 pixels.
                     tickerX = (160 << 13) / 240;
                  }
                  tickerX -= 3 * frameDelta;
                  // Once the text is wholly off the left edge, jump right by textWidth + 240
                  // pixels. For textWidth 300 the value drops below -10240 and gains 18432, moving
                  // x from -300 to 240.
                  if (tickerX < ((-textWidth) << 13) / 240) {
                     tickerX += ((textWidth + 240) << 13) / 240;
                  }
                  graphics.setColor(0x0000B9DE);
                  graphics.fillRect(0, 289, 240, lineHeight);
                  drawStyledText(3, hintText, (tickerX * 240) >> 13, 290, 20);
               }
            }
               break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
               drawLabel(5, categoryTitle, 120, getFontHeight(5) + (getFontHeight(5) >> 1), 33);
               break;
            default:
               break;
         }
      }

      int type = getMenuType(menuId);
      if (type == 1 || type == 4) {
         graphics.setColor(0x00FFFFFF);
         if (!isPagedMenu(menuId) && dialogVisible) {
            drawDialogBox();
         }
      }

      paintRoot();

      if (confirmActive) {
         graphics.setColor(0x00FFFFFF);
         paintText(boxFont, textX, textY, textScroll >> 10);
         overrideId = -1;
         drawKeyIcons(5);
         // overrideId is 2 only while drawing the type 6 icons and is restored to -1 afterwards.
         overrideId = 2;
         drawKeyIcons(6);
         overrideId = -1;
      }
   }

   private static void buildHintText(String name) {
      StringBuffer buffer = new StringBuffer();

      int activeCategory = (menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0);
      // A matching name shows only its own entry. Any other name shows all three entries,
      // separated by five spaces. Categories other than 19 and 17 produce an empty string.
      if (activeCategory == 19) {
         if (name.equals(strings[189])) {
            buffer.append(strings[189]);
            buffer.append(":  ");
            buffer.append(strings[58]);
         } else if (name.equals(strings[190])) {
            buffer.append(strings[190]);
            buffer.append(":  ");
            buffer.append(strings[59]);
         } else if (name.equals(strings[191])) {
            buffer.append(strings[191]);
            buffer.append(":  ");
            buffer.append(strings[60]);
         } else {
            buffer.append(strings[189]);
            buffer.append(":  ");
            buffer.append(strings[58]);
            buffer.append("     ");
            buffer.append(strings[190]);
            buffer.append(":  ");
            buffer.append(strings[59]);
            buffer.append("     ");
            buffer.append(strings[191]);
            buffer.append(":  ");
            buffer.append(strings[60]);
            buffer.append("     ");
         }
      } else if (activeCategory == 17) {
         if (name.equals(strings[186])) {
            buffer.append(strings[186]);
            buffer.append(":  ");
            buffer.append(strings[57]);
         } else if (name.equals(strings[183])) {
            buffer.append(strings[183]);
            buffer.append(":  ");
            buffer.append(strings[56]);
         } else if (name.equals(strings[192])) {
            buffer.append(strings[192]);
            buffer.append(":  ");
            buffer.append(strings[61]);
         } else {
            buffer.append(strings[183]);
            buffer.append(":  ");
            buffer.append(strings[56]);
            buffer.append("     ");
            buffer.append(strings[186]);
            buffer.append(":  ");
            buffer.append(strings[57]);
            buffer.append("     ");
            buffer.append(strings[192]);
            buffer.append(":  ");
            buffer.append(strings[61]);
            buffer.append("     ");
         }
      }

      hintText = buffer.toString();
   }

   private static void handleConfirmKey(int key) {
      // paintMenu clears awaitingRepaint at the start of every paint, so keys are ignored only while
      // it is set elsewhere.
      if (awaitingRepaint) {
         return;
      }

      // 196616 and 43 are the event ids attached to the soft-label nodes in openMenu, so these
      // branches answer those labels.
      if (keyMatches(key, 196616) || keyMatches(key, 196625)) {
         activateItem(11, 1);
      } else if (keyMatches(key, 43)) {
         activateItem(12, 1);
      }
   }

    // A separator text of "X" stands for a plain space.
    private static String formatNumber(int value) {
        String text;
        // strings[31] must already be loaded. A null entry throws here before any grouping.
        if (strings[31].equals("X")) {
            text = formatGrouped(value, " ");
        } else {
            text = formatGrouped(value, strings[31]);
        }
        return text;
    }

    // Returns the description of an item and sets its title where it has one.
    private static String itemDescription(int item) {
        // Items 13 and 14 share one description and leave categoryTitle as the last call set it, as
        // does any unknown item.
        switch (item) {
            case 7:
                categoryTitle = strings[36].toUpperCase();
                return strings[42];
            case 8:
                categoryTitle = strings[37].toUpperCase();
                return strings[43];
            case 9:
                categoryTitle = strings[38].toUpperCase();
                return strings[44];
            case 10:
                categoryTitle = strings[39].toUpperCase();
                return strings[45];
            case 11:
                categoryTitle = strings[40].toUpperCase();
                return strings[46];
            case 12:
                categoryTitle = strings[41].toUpperCase();
                return strings[47];
            case 13:
                return strings[48];
            case 14:
                return strings[48];
            default:
                return "";
        }
    }

    private static int leftSoftKeyY() {
        int height = 17;
        // The bar height works out to getFontHeight(3) plus 1. A bar of 20 gives 21, so the
        // bottom is 299 instead of 303 with the default 17. An index below 0 means no layout and
        // is checked before indexing.
        if (isUnset(menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0)) {
            height = 320 - (319 - getFontHeight(3));
        }
        return 320 - height;
    }

    private static int rightSoftKeyY() {
        int height = 17;
        // This gives the same result as leftSoftKeyY.
        if (isUnset(menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0)) {
            height = 320 - (319 - getFontHeight(3));
        }
        return 320 - height;
    }

    private static void startGame() {
        releaseMenuResources();
        loadStrings(3);
        currentTheme = -1;
        updateTheme();
        loadSpriteSheet(2);
        requestSoundGroup(1);
        updateBlocked = false;
        gameState = new RecordState();
        // updateGame and endGame loop over fixed counts of 30 targets, 50 shots and 10 popups, so
        // these sizes must stay in step with them.
        tiles = new FlagSet[30];
        for (int index = 0; index < tiles.length; index++) {
            tiles[index] = new FlagSet();
        }
        (tileKindWeights = new int[5])[0] = 142;
        tileKindWeights[1] = 239;
        tileKindWeights[2] = 286;
        tileKindWeights[3] = 95;
        tileKindWeights[4] = 262;
        neighbors = new int[180];
        connections = new int[180];
        // -1 marks an empty trail slot.
        for (int index = 0; index < neighbors.length; index++) {
            neighbors[index] = -1;
            connections[index] = -1;
        }
        frameTable = loadIntTable(0, 138, 288, null);
        sourcePhaseToggle = 1;
        selectedTile = -1;
        hoverTile = -1;
        shots = new Shot[50];
        for (int index = 0; index < shots.length; index++) {
            shots[index] = new Shot();
        }
        bonusActive = false;
        bonusShown = false;
        shotSpeed = 0;
        popups = new Popup[10];
        for (int index = 0; index < popups.length; index++) {
            popups[index] = new Popup();
        }
        // levelScores must be loaded before the resume branch below reads it.
        levelScores = loadIntTable(0, 426, 160, null);
        shakePhase = 512;
        shakeOffsetY = 0;
        shakeOffsetX = 0;
        comboTimer = 0;
        supplyBounceTimer = 0;
        shownProgress = 0;
        frameLock = false;
        cursorCol = 0;
        cursorRow = 0;
        cursorFlipDir = 0;
        canRotate = false;
        popupIndex = 0;
        boardWidth = 5;
        shotStep = 0;
        playState = 0;
        firstFrame = false;
        dialogVisible = false;
        completionTimer = 0;
        limitReached = false;
        musicUpdatePending = false;
        gameState.releaseInterval = 0;
        gameState.firstFlag = false;
        // gameState.dropsLeft starts equal to gameState.shownDrops. The level counts as
        // cleared once gameState.dropsLeft reaches 0 with no shot in flight.
        gameState.dropsLeft = 14;
        gameState.shownDrops = 14;
        gameState.bannerTextId = 0;
        gameState.boardHidden = true;
        gameState.countdownTimer = 1000;
        gameState.pathLit = false;
        gameState.flowBoosted = false;
        gameState.gameEndTimer = 0;
        gameState.fifthShortValue = 0;
        gameState.multiplier = 0;
        gameState.bannerOffset = 0;
        gameState.tilesRemoved = false;
        gameState.pendingPoints = 0;
        gameState.score = 0;
        gameState.settleTimer = 0;
        gameState.flowDropsInFlight = 0;
        gameState.reachedCellCount = 0;
        gameState.tilesMoving = false;
        gameState.rightSourceFirst = false;
        gameState.hintDelay = 2000;
        gameState.turnDirection = -1;
        gameState.flowDropsSent = 0;
        gameState.bestMultiplier = 0;
        gameState.boostedFlows = 0;
        gameState.dropsDelivered = 0;
        gameState.tilesCleared = 0;
        gameState.levelFlowDrops = 0;
        gameState.thresholdsPassed = 0;
        gameState.level = 1;
        gameState.settledSinceTurn = false;
        gameState.chainStreak = 0;
        gameState.outletCheckPending = false;
        gameState.supplySlide = 0;
        gameState.levelTileTipShown = false;
        gameState.pathCheckPending = true;
        gameState.thirteenthFlag = false;
        gameState.alwaysShowHints = false;
        gameState.fifteenthFlag = false;
        gameState.hintTimer = 0;
        gameState.ninthShortValue = 0;
        gameState.noMovesTimer = 0;
        gameState.eleventhShortValue = 0;
        gameState.allOutletsTimer = 0;
        gameState.chainReactionTimer = 0;
        gameState.sixteenthShortValue = 0;
        gameState.levelUpTimer = 0;
        gameState.bonusTimer = 0;
        gameState.levelTileFlashTimer = 0;
        gameState.scoreX = 8192;
        gameState.scoreY = 0;
        gameState.pendingX = 0;
        gameState.pendingY = 0;
        gameState.levelTilesPending = 0;
        easedUpperRed = 0;
        easedUpperGreen = 0;
        easedUpperBlue = 0;
        easedMiddleRed = 0;
        easedMiddleGreen = 0;
        easedMiddleBlue = 0;
        easedLowerRed = 0;
        easedLowerGreen = 0;
        easedLowerBlue = 0;
        // Mode 185 continues from the saved level.
        if (gameMode == 185) {
            // Switching to 183 here makes the time-limit switch below treat a resumed game as mode
            // 183.
            gameMode = 183;
            gameState.level = settings[4];
            // Level 1 has index 0 and starts from a score of 0. Level 3 starts from
            // levelScores[1], and an index outside the table keeps a score of 0.
            gameState.thresholdsPassed = (byte) (gameState.level - 1);
            if (gameState.thresholdsPassed > 0 && gameState.thresholdsPassed < levelScores.length) {
                gameState.score = levelScores[gameState.thresholdsPassed - 1];
            }
            // gameState.firstFlag was just set to false, so limitedBoard is set only for level numbers
            // below 5.
            if (gameState.level < 5 && (!gameState.firstFlag || gameState.level < 3)) {
                limitedBoard = true;
            } else {
                limitedBoard = false;
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append(replaceToken(strings[234], new StringBuffer().append("").append(gameState.level).toString(), 1));
            String message = buffer.toString();
            openDialog(message, 1235, true, true);
        }
        switch (gameMode) {
            case 183:
                gameState.releaseInterval = 10000;
                break;
            case 188:
            case 189:
                gameState.releaseInterval = 10000;
                break;
            case 191:
                gameState.releaseInterval = 6000;
                break;
            case 192:
                gameState.releaseInterval = 6000;
                break;
            default:
                gameState.releaseInterval = 8000;
                break;
        }
        gameState.sourcesVisible = true;
        resetBoard();
        linkNeighbours();
        // Without a pending intro no message is shown, and firstFrame marks the first update
        // instead.
        if (resumeFlag) {
            loadGame();
            switch (gameMode) {
                case 188:
                    limitedBoard = true;
                    break;
                default:
                    break;
            }
            StringBuffer buffer = new StringBuffer();
            switch (gameMode) {
                case 183:
                    {
                        buffer.append(replaceToken(strings[233], new StringBuffer().append("").append(gameState.level).toString(), 1));
                        if (gameState.level < 5 && (!gameState.firstFlag || gameState.level < 3)) {
                            limitedBoard = true;
                            break;
                        }
                        limitedBoard = false;
                        break;
                    }
                case 189:
                    {
                        buffer.append(strings[229]);
                        break;
                    }
                case 190:
                    {
                        buffer.append(strings[230]);
                        break;
                    }
                case 191:
                    {
                        buffer.append(strings[231]);
                        break;
                    }
                case 192:
                    {
                        buffer.append(strings[232]);
                        break;
                    }
                default:
                    break;
            }
            String message = buffer.toString();
            openDialog(message, 1235, true, true);
            resumeFlag = false;
        } else {
            firstFrame = true;
        }
        forceRepaint();
        gameOver = false;
        gameEndShown = false;
        gameEndStarted = false;
        // settings[14] is set before saveOptions so the stored data carries it.
        settings[14] = 1;
        saveOptions();
    }

    private static void endGame() {
        if (playState != 8) {
            gameTable[2585] = 0;
        } else {
            gameTable[2585] = 2;
        }
        if (settings[4] > 0) {
            gameTable[2697] = 2;
            gameTable[2701] = 0;
            gameTable[2705] = 0;
            gameTable[2709] = 0;
        } else {
            gameTable[2697] = 0;
            gameTable[2701] = 2;
            gameTable[2705] = 2;
            gameTable[2709] = 2;
        }
        if (levelScores != null) {
            levelScores = null;
        }
        // endGame reads these arrays without null checks, so it must only run after startGame.
        for (int index = 0; index < tiles.length; index++) {
            tiles[index] = null;
        }
        tiles = null;
        tileKindWeights = null;
        neighbors = null;
        connections = null;
        frameTable = null;
        for (int index = 0; index < shots.length; index++) {
            shots[index] = null;
        }
        shots = null;
        for (int index = 0; index < popups.length; index++) {
            popups[index] = null;
        }
        popups = null;
        gameState = null;
        forceRepaint();
        stopAllSounds();
        clearStrings(3);
        unloadSpriteSheet(2);
        if (soundInitialized) {
            stopSoundGroup(1);
            // Players are closed only when audio bank 1 is in state 2, and only for resource types
            // 1, 3, 4, 9, 15 and 16 in the range the table gives.
            if (audioStates[1] == 2) {
                short first = gameTable[2431];
                short count = gameTable[2429];
                for (int index = first; index < first + count; index++) {
                    byte type;
                    if ((type = headerData[index + 3890]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                        short resource = gameTable[index + 2432];
                        try {
                            // A failed close is ignored so every remaining resource in the range
                            // is still released.
                            if (soundResources[resource] instanceof Player) {
                                ((Player) soundResources[resource]).close();
                            }
                            soundResources[resource] = null;
                        } catch (Exception ignored) {}
                    }
                }
            }
            audioStates[1] = 0;
        }
        forceRepaint();
        // musicUpdatePending makes the next updateGame call forceRepaint once more.
        musicUpdatePending = true;
        preselectedItem = -1;
    }

    // Advances the game by one frame; returns false once the game has ended.
    private static boolean updateGame() {
        // A blocked update reports the same result as an ended game.
        if (updateBlocked) {
            return false;
        }
        needsRepaint = true;
        // While the board moves, gameState.hintDelay is held at 2000, so the idle
        // countdown only runs once everything is still.
        if (gameState.settleTimer > 0) {
            gameState.settleTimer -= frameDelta;
            gameState.hintDelay = 2000;
        }
        if (musicUpdatePending) {
            musicUpdatePending = false;
            forceRepaint();
        }
        updateTheme();
        if (closeDelay > 0) {
            closeDelay -= frameDelta;
        }
        if (gameState.hintDelay > 0) {
            // gameState.alwaysShowHints zeroes the timer before the subtraction, so it ends one
            // frameDelta below zero.
            if (gameState.alwaysShowHints) {
                gameState.hintDelay = 0;
            }
            gameState.hintDelay -= frameDelta;
        }
        if (gameState.hintTimer > 0) {
            gameState.hintTimer -= frameDelta;
        }
        // These per-frame counts are cleared before the state switch recounts them. The loops
        // assume exactly 30 targets and 50 shots, as allocated in startGame.
        gameState.flowDropsInFlight = 0;
        gameState.reachedCellCount = 0;
        for (int index = 0; index < 30; index++) {
            tiles[index].litLinkCount = 0;
            tiles[index].lit = false;
        }
        // State 0 only marks the board as settling and moves straight to state 2 on the next
        // frame.
        switch (playState) {
            case 0:
                gameState.boardHidden = true;
                playState = 2;
                break;
            case 2:
                gameState.tilesMoving = false;
                for (int index = 0; index < 30; index++) {
                    tiles[index].flowDropsLaunched = 0;
                    tiles[index].incomingFlowDrops = 0;
                    updateTile(index);
                    // Any target whose offset, shifted down by 10 bits, exceeds 256 times
                    // frameDelta holds gameState.settleTimer at 300. With frameDelta 20 the limit is
                    // 5120.
                    // Play begins only after that timer runs out with no intro or dialog pending.
                    if (absValue(tiles[index].liftVelocity >> 10) > 256 * frameDelta) {
                        gameState.settleTimer = 300;
                    }
                }
                gameState.boardHidden = false;
                if (gameState.settleTimer <= 0 && !resumeFlag && !dialogVisible) {
                    playState = 3;
                    playSound(17, 128, 1);
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                gameState.tilesMoving = false;
                for (int index = 0; index < 30; index++) {
                    updateTile(index);
                }
                // States 3 to 6 each wait 1000 of countdown, so play reaches state 7 after 4000 in
                // all. The countdown pauses while a dialog shows.
                if (gameState.countdownTimer <= 0) {
                    playState++;
                    gameState.countdownTimer = 1000;
                } else if (!dialogVisible) {
                    gameState.countdownTimer -= frameDelta;
                }
                expireNodes();
                break;
            case 7:
                {
                    // The hard-mode timer only runs past level 5. Crossing zero starts the
                    // level-end sequence with 2000 on gameState.gameEndTimer.
                    if (gameState.firstFlag && gameState.level > 5 && gameState.fifthShortValue > 0) {
                        gameState.fifthShortValue -= frameDelta;
                        if (gameState.fifthShortValue <= 0) {
                            gameState.gameEndTimer = 2000;
                        }
                    }
                    // While a dialog shows, targets keep updating but shots, scoring, popups,
                    // level end, aim and effects all wait.
                    if (dialogVisible) {
                        for (int index = 0; index < 30; index++) {
                            updateTile(index);
                        }
                        break;
                    }
                    // wasBusy keeps the previous frame's gameState.tilesMoving, so gameState.settledSinceTurn
                    // is set only on the frame gameState.tilesMoving goes from true to false.
                    boolean wasBusy = gameState.tilesMoving;
                    gameState.tilesMoving = false;
                    for (int index = 0; index < 30; index++) {
                        updateTile(index);
                        if (absValue(tiles[index].liftVelocity) > 256 * frameDelta) {
                            gameState.settleTimer = 300;
                        }
                        if (tiles[index].dropReached) {
                            gameState.reachedCellCount++;
                        }
                    }
                    if (gameState.outletCheckPending && !gameState.tilesMoving) {
                        checkAllOutletsLit();
                        gameState.outletCheckPending = false;
                    }
                    // Bank the pending points once the board has come to rest.
                    if (!gameState.pathLit && gameState.settleTimer <= 0) {
                        if (gameState.pendingPoints > 0) {
                            short factor;
                            // A multiplier of 0 counts as 1. For example, 5 pending points bank 5
                            // at multiplier 0 and 15 at multiplier 3.
                            if (gameState.multiplier == 0) {
                                factor = 1;
                            } else {
                                factor = gameState.multiplier;
                            }
                            gameState.score += gameState.pendingPoints * factor;
                            gameState.pendingPoints = 0;
                        }
                        // The multiplier is cleared whenever banking is allowed, even with nothing
                        // pending, so it never carries past this rest.
                        gameState.multiplier = 0;
                    }
                    if (wasBusy && !gameState.tilesMoving) {
                        gameState.settledSinceTurn = true;
                    }
                    // No shot moves or is counted while gameState.levelUpTimer or
                    // gameState.sixteenthShortValue is above zero, so gameState.flowDropsInFlight
                    // stays 0 on such frames.
                    if (gameState.levelUpTimer <= 0 && gameState.sixteenthShortValue <= 0) {
                        shotStep = frameDelta;
                        for (int shot = 0; shot < 50; shot++) {
                            // In hard mode past level 5, or while gameOver is set, shots do not
                            // move at all, yet active player shots are still counted below.
                            if ((!gameState.firstFlag || gameState.level <= 5) && !gameOver) {
                                boolean attached = false;
                                int arrived;
                                if (shots[shot].active) {
                                    if (shots[shot].travelled >= 100) {
                                        shots[shot].travelled -= 100;
                                    }
                                    // Long frames advance the shot at once, short ones in steps of 16.
                                    if (shotStep > 16) {
                                        if (moveDrop(shot, shotStep)) {
                                            arrived = 1;
                                        } else {
                                            arrived = 0;
                                        }
                                    } else {
                                        // Starting from 0 with frameDelta 10, stepRemainder goes 10,
                                        // then 20, which steps by 16 and keeps 4, then 14, then
                                        // 24, which steps and keeps 8. The leftover carries over,
                                        // so no time is lost between steps.
                                        shots[shot].stepRemainder += shotStep;
                                        if (shots[shot].stepRemainder > 16) {
                                            shots[shot].stepRemainder -= 16;
                                            if (moveDrop(shot, 16)) {
                                                arrived = 1;
                                            } else {
                                                arrived = 0;
                                            }
                                        } else {
                                            arrived = 0;
                                        }
                                    }
                                } else {
                                    arrived = 0;
                                }
                                if (arrived != 0) {
                                    // An arriving shot snaps to its next position first, so popups
                                    // and spawned shots use that position.
                                    shots[shot].x = shots[shot].targetX;
                                    shots[shot].y = shots[shot].targetY;
                                    int target = shots[shot].toTile;
                                    if (shots[shot].fromPath) {
                                        tiles[target].dropReached = true;
                                    }
                                    // Targets of kind 7 or 3 take the shot in without any
                                    // attaching. An active shot scores 2 pending points when fired
                                    // by the player and 1 otherwise.
                                    if (tiles[target].type != 7 && tiles[target].type != 3) {
                                        int attempt = 0;
                                        // Each pass tries directions 3, 2 and 4 in that order. The
                                        // first direction that attaches takes this shot, and every
                                        // later match in the same pass spawns a new shot with the
                                        // same owner and colour and stops this one moving. A
                                        // second pass, with attempt 1, runs only when the first
                                        // attached nothing, so at most two passes run.
                                        do {
                                            if (canDropFlow(shot, target, 3, attempt)) {
                                                attached = routeDrop(shot, target, 3);
                                            }
                                            if (canDropFlow(shot, target, 2, attempt)) {
                                                if (!attached) {
                                                    attached = routeDrop(shot, target, 2);
                                                } else {
                                                    launchDrop(target, 2, shots[shot].fromPath, shots[shot].fromTile);
                                                    shots[shot].unsplit = false;
                                                }
                                            }
                                            if (canDropFlow(shot, target, 4, attempt)) {
                                                if (!attached) {
                                                    attached = routeDrop(shot, target, 4);
                                                } else {
                                                    launchDrop(target, 4, shots[shot].fromPath, shots[shot].fromTile);
                                                    shots[shot].unsplit = false;
                                                }
                                            }
                                            attempt++;
                                        } while (!attached && attempt == 1);
                                        // When the target has no neighbour in any of the three
                                        // directions, the shot ends here even if it has just
                                        // attached.
                                        if (!isSideOpen(target, 3) && !isSideOpen(target, 4) && !isSideOpen(target, 2)) {
                                            playSound(13, 128, 1);
                                            shots[shot].active = false;
                                            if (shots[shot].fromPath) {
                                                returnDropToSupply();
                                            }
                                        }
                                    } else {
                                        playSound(16, 128, 1);
                                        if (shots[shot].fromPath) {
                                            if (shots[shot].active) {
                                                if (!dialogVisible) {
                                                    playSound(25, 128, 1);
                                                }
                                                gameState.dropsDelivered++;
                                                gameState.pendingPoints += 2;
                                                addPopup(shots[shot].x, shots[shot].y, 2);
                                                shots[shot].active = false;
                                                returnDropToSupply();
                                            }
                                        } else if (shots[shot].active) {
                                            gameState.dropsDelivered++;
                                            gameState.pendingPoints++;
                                            addPopup(shots[shot].x, shots[shot].y, 1);
                                            shots[shot].active = false;
                                            returnDropToSupply();
                                        }
                                    }
                                } else {
                                    // blocked is recomputed on every frame a shot does not arrive,
                                    // so it stays true only while the check below keeps failing.
                                    shots[shot].blocked = false;
                                    // A shot with no target, or whose target has no neighbour in
                                    // the direction wrapDirection gives for its own direction plus
                                    // 3, ends if nearTarget is set and otherwise stalls in place.
                                    if ((shots[shot].toTile == -1 || !isSideOpen(shots[shot].toTile, wrapDirection(shots[shot].direction + 3))) && shots[shot].active) {
                                        if (shots[shot].nearTarget) {
                                            playSound(13, 128, 1);
                                            shots[shot].active = false;
                                            if (shots[shot].fromPath) {
                                                returnDropToSupply();
                                            }
                                        } else {
                                            shots[shot].blocked = true;
                                        }
                                    }
                                }
                            }
                            if (shots[shot].fromPath && shots[shot].active) {
                                gameState.flowDropsInFlight++;
                            }
                        }
                    }
                    // Popups rise by 3 per unit of frameDelta while their time runs down. At
                    // frameDelta 20 a popup moves up 60.
                    for (int popup = 0; popup < 10; popup++) {
                        if (popups[popup].timer > 0) {
                            popups[popup].timer -= frameDelta;
                            popups[popup].y -= 3 * frameDelta;
                        }
                    }
                    clearLitPathAndRefill();
                    if (gameState.settleTimer > 0) {
                        gameState.pathCheckPending = true;
                    }
                    // gameState.pathCheckPending starts true, so findHintPathOrRedeal fires on the first still frame
                    // after start and then once each time motion stops.
                    if (gameState.settleTimer <= 0 && gameState.pathCheckPending) {
                        gameState.pathCheckPending = false;
                        findHintPathOrRedeal();
                    }
                    levelEnd: {
                        if (gameState.gameEndTimer > 0) {
                            // gameState.gameEndTimer stands still while a dialog shows or
                            // gameState.levelUpTimer is above zero.
                            if (!dialogVisible && gameState.levelUpTimer <= 0) {
                                gameState.gameEndTimer -= frameDelta;
                            }
                            // In hard mode, the first frame with gameState.gameEndTimer set calls
                            // showTitleMessage and restarts it at 1750, so the end screen shows 250
                            // later, at 1500. Otherwise the end screen shows at 1750, which is 250 after
                            // a 2000 start.
                            if (gameState.firstFlag) {
                                if (gameState.gameEndTimer > 0 && !gameEndStarted) {
                                    showTitleMessage();
                                    gameEndStarted = true;
                                    gameState.gameEndTimer = 1750;
                                }
                                if (gameState.gameEndTimer <= 1500 && !gameEndShown) {
                                    showStatsMessage();
                                    gameEndShown = true;
                                }
                            } else if (gameState.gameEndTimer <= 1750 && !gameEndShown) {
                                showStatsMessage();
                                gameEndShown = true;
                            }
                            // gameState.gameEndTimer is clamped to 0, so the countdown branch above
                            // stops after markGameFinished.
                            if (gameState.gameEndTimer <= 0) {
                                gameState.gameEndTimer = 0;
                                markGameFinished();
                            }
                        } else if (gameState.dropsLeft <= 0) {
                            // The level is cleared only once no shot is still flying.
                            for (int index = 0; index < 50; index++) {
                                if (shots[index].active) {
                                    // break levelEnd leaves only this block, so aim, effects and
                                    // the timer below still run.
                                    break levelEnd;
                                }
                            }
                            if (gameState.gameEndTimer <= 0) {
                                gameState.gameEndTimer = 2000;
                                deleteSave();
                            }
                        }
                    }
                    checkUnlocks();
                    expireNodes();
                    if (gameMode == 183) {
                        checkLevelTileEarned();
                    }
                    firstFrame = false;
                    break;
                }
            case 8:
                // The game ends only once no dialog is showing, so a final message stays up until
                // it is dismissed.
                if (!dialogVisible) {
                    return false;
                }
                break;
            default:
                break;
        }
        updateBoardOffsets();
        if (gameMode == 183 && limitReached) {
            tickCompletionTimer();
        }
        return true;
    }

    private static void drawLabel(int style, String text, int x, int y, int anchor)
    {
        if(style == 7)
        {
            drawStyledText(style, text, x, y - 2 + 2, anchor);
            return;
        } else
        {
            drawStyledText(style, text, x, y, anchor);
            return;
        }
    }

    /**
     * The counts 30, 50 and 10 are fixed here, so each array must hold at least that many entries.
     * -1 marks an unset position, index or timer.
     */
    private static void resetBoard()
    {
        for(int i = 0; i < 30; i++)
        {
            tiles[i].row = 0;
            tiles[i].column = 0;
            tiles[i].landed = false;
            tiles[i].lit = false;
            tiles[i].releaseLatch = false;
            tiles[i].flowLaunched = false;
            tiles[i].dropReached = false;
            tiles[i].levelTile = false;
            tiles[i].scored = false;
            tiles[i].onHintPath = false;
            tiles[i].releaseDue = false;
            tiles[i].releaseTimer = 0;
            tiles[i].releaseCooldown = 0;
            tiles[i].litLinkCount = 0;
            tiles[i].flowLaunched = false;
            tiles[i].flowDropsLaunched = 0;
            tiles[i].incomingFlowDrops = 0;
            tiles[i].type = 0;
            tiles[i].rotation = -1;
            tiles[i].liftVelocity = -1;
            tiles[i].lift = -1;
            tiles[i].screenX = -1;
            tiles[i].screenY = -1;
        }

        for(int j = 0; j < 50; j++)
        {
            shots[j].active = false;
            shots[j].unsplit = false;
            shots[j].originTile = 0;
            shots[j].x = -1;
            shots[j].y = -1;
            shots[j].targetX = -1;
            shots[j].targetY = -1;
            shots[j].arcTime = 0;
            shots[j].toTile = -1;
            shots[j].fromTile = -1;
            shots[j].direction = -1;
            shots[j].travelled = 0;
            shots[j].stepRemainder = 0;
            shots[j].fromPath = false;
            shots[j].curving = false;
            shots[j].blocked = false;
            shots[j].nearTarget = false;
        }

        for(int k = 0; k < 10; k++)
        {
            popups[k].timer = 0;
            popups[k].x = -1;
            popups[k].y = -1;
            popups[k].value = 0;
        }

    }

    /**
     * Picks the theme from the mode in gameMode. In mode 183 with level thresholds loaded, the
     * level count maps 6–12 to 1, 13–18 to 2, 19–24 to 3, 25–30 to 5 and above 30 to 4. Level 5
     * and below, a null table and unlisted modes give 0. Example: level 20 gives theme 3.
     */
    private static void updateTheme()
    {
        switch(gameMode)
        {
        case 183:
            if(levelScores != null)
            {
                if(gameState.level > 5)
                {
                    if(gameState.level <= 12)
                    {
                        setTheme(1);
                        return;
                    }
                    if(gameState.level <= 18)
                    {
                        setTheme(2);
                        return;
                    }
                    if(gameState.level <= 24)
                    {
                        setTheme(3);
                        return;
                    }
                    if(gameState.level <= 30)
                    {
                        setTheme(5);
                        return;
                    }
                    setTheme(4);
                    return;
                }
                break;
            }
            setTheme(0);
            return;

        case 189:
            setTheme(0);
            return;

        case 190:
            setTheme(2);
            return;

        case 191:
            setTheme(4);
            return;

        case 192:
            setTheme(1);
            return;

        default:
            break;
        }
        setTheme(0);
    }

    private static void drawPauseKeyIcon()
    {
        int bottom = rightSoftKeyY();
        drawFrame(26, 223, bottom, 3, 0);
        drawFrame(29, 223, bottom, 3, 0);
    }

    /**
     * Builds the link table. Each cell has index cell = column + row * boardWidth over six rows,
     * and its link n is stored at neighbors[cell * 6 + n]. Odd columns sit half a cell higher than
     * even ones, which is why the diagonal offsets depend on column parity. The fixed offsets 4, 5
     * and 6 and the last-column test column == 4 match a board five cells wide.
     */
    private static void linkNeighbours()
    {
        for(int column = 0; column < boardWidth; column++)
        {
            for(int row = 0; row < 6; row++)
            {
                int cell = column + row * boardWidth;
                initTile(cell, (byte)(column - 2), (byte)(row - 2));
                // six links per cell: 0 above, 3 below, 1 and 2 on the right, 4 and 5 on the left
                if(row == 0)
                    neighbors[cell * 6 + 0] = -1;
                else
                    neighbors[cell * 6 + 0] = cell - 5;
                if(row == 5)
                    neighbors[cell * 6 + 3] = -1;
                else
                    neighbors[cell * 6 + 3] = cell + 5;
                if(column == 4)
                {
                    neighbors[cell * 6 + 1] = -1;
                    neighbors[cell * 6 + 2] = -1;
                } else
                if((column & 1) == 1)
                {
                    if(row == 0)
                        neighbors[cell * 6 + 1] = -1;
                    else
                        neighbors[cell * 6 + 1] = cell - 4;
                    neighbors[cell * 6 + 2] = cell + 1;
                } else
                {
                    neighbors[cell * 6 + 1] = cell + 1;
                    if(row == 5)
                        neighbors[cell * 6 + 2] = -1;
                    else
                        neighbors[cell * 6 + 2] = cell + 6;
                }
                if(column == 0)
                {
                    neighbors[cell * 6 + 5] = -1;
                    neighbors[cell * 6 + 4] = -1;
                } else
                if((column & 1) == 1)
                {
                    if(row == 0)
                        neighbors[cell * 6 + 5] = -1;
                    else
                        neighbors[cell * 6 + 5] = cell - 6;
                    neighbors[cell * 6 + 4] = cell - 1;
                } else
                {
                    neighbors[cell * 6 + 5] = cell - 1;
                    if(row == 5)
                        neighbors[cell * 6 + 4] = -1;
                    else
                        neighbors[cell * 6 + 4] = cell + 4;
                }
                int above;
                // Within a column, rows are visited top to bottom, so the cell above has already
                // been set up when it is checked here.
                if((above = neighbors[cell * 6 + 0]) != -1 && tiles[above].type == 8)
                    tiles[cell].rotation = 0;
            }

        }

    }

    /**
     * In mode 183 the level number is substituted into strings[203]. All these dialogs open with
     * the same id 1235 and flags.
     */
    private static void showOutOfDropsMessage()
    {
        StringBuffer buffer = new StringBuffer();
        if(gameMode == 183)
        {
            String levelText = "";
            levelText = levelText + gameState.level;
            buffer.append(replaceToken(strings[203], levelText, 1));
        } else
        {
            buffer.append(strings[202]);
        }
        String text = buffer.toString();
        openDialog(text, 1235, true, false);
    }

    /**
     * The header comes first, then score, flow drops, best multiplier, drops delivered and tiles
     * cleared, each substituted into its own string.
     */
    private static void showStatsMessage()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(strings[223]);
        buffer.append(replaceToken(strings[227], formatNumber(gameState.score), 1));
        buffer.append(replaceToken(strings[224], formatNumber(gameState.flowDropsSent), 1));
        buffer.append(replaceToken(strings[225], formatNumber(gameState.bestMultiplier), 1));
        buffer.append(replaceToken(strings[228], formatNumber(gameState.dropsDelivered), 1));
        buffer.append(replaceToken(strings[226], formatNumber(gameState.tilesCleared), 1));
        String text = buffer.toString();
        openDialog(text, 1235, true, false);
    }

    private static void showAllLevelsCompleteMessage()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(strings[211]);
        String text = buffer.toString();
        openDialog(text, 1235, true, false);
    }

    private static void showTitleMessage()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(strings[204]);
        String s = stringbuffer.toString();
        boolean flag = true;
        int i = 1235;
        s = s;
        openDialog(s, i, flag, false);
    }

    /**
     * Runs only when gameState.flowDropsInFlight is 0 and gameState.reachedCellCount is positive.
     * Lit tiles that a drop reached are cleared first, then tiles fall one row into vacant cells. Vacant
     * cells are refilled only on a call that starts with gameState.settleTimer at or below zero.
     * Every clear or fall in this call resets gameState.settleTimer to 300, which defers the refill.
     */
    private static void clearLitPathAndRefill()
    {
        if(gameState.flowDropsInFlight != 0 || gameState.reachedCellCount <= 0)
            return;
        gameState.pathLit = false;
        for(int i = 0; i < 30; i++)
        {
            tiles[i].flowDropsLaunched = 0;
            tiles[i].incomingFlowDrops = 0;
        }

        for(int col = 0; col < boardWidth; col++)
        {
            for(int row = 5; row >= 0; row--)
            {
                int cell = col + row * boardWidth;
                if(tiles[cell].lit && tiles[cell].dropReached)
                {
                    if(tiles[cell].type < 5)
                    {
                        if(tiles[cell].type != 9)
                        {
                            tiles[cell].type = 9;
                            tiles[cell].scored = false;
                            if(gameMode == 183 && tiles[cell].levelTile)
                                onLevelTileCleared(cell);
                            gameState.tilesCleared++;
                            playSound(11, 128, 1);
                            gameState.tilesRemoved = true;
                            gameState.settleTimer = 300;
                            gameState.rightSourceFirst = !gameState.rightSourceFirst;
                            collectDropsOnClearedTiles();
                        }
                    } else
                    {
                        tiles[cell].lit = false;
                        tiles[cell].dropReached = false;
                    }
                }
            }

        }

        // cell picked to carry the next level tile
        int chosen = -1;
        for(int col = 0; col < boardWidth; col++)
        {
            for(int row = 5; row >= 0; row--)
            {
                int cell = col + row * boardWidth;
                int below;
                // Rows run bottom to top, so a tile moves down at most one row per call: the
                // tile above can only fall into the cell this one just left. A tile that lands
                // gets lift 972 << 10 = 995,328, which is above the 0x80000 (524,288)
                // limit, so it cannot fall again until that value drops back.
                if(tiles[cell].type <= 5 && tiles[cell].lift <= 0x80000 && (below = neighbors[cell * 6 + 3]) != -1 && tiles[below].type == 9)
                {
                    tiles[below].type = tiles[cell].type;
                    tiles[below].releaseTimer = tiles[cell].releaseTimer;
                    tiles[below].rotation = tiles[cell].rotation;
                    tiles[below].levelTile = tiles[cell].levelTile;
                    tiles[below].lit = tiles[cell].lit;
                    tiles[below].lift = 972 << 10;
                    // liftVelocity has ten fraction bits (it is read as liftVelocity >> 10), so subtracting 2048
                    // lowers it by 2.
                    tiles[below].liftVelocity = tiles[cell].liftVelocity - 2048;
                    if(!tiles[cell].scored)
                    {
                        gameState.pendingPoints++;
                        addPopup(tiles[cell].screenX, tiles[cell].screenY, 1);
                    }
                    tiles[cell].type = 9;
                    tiles[cell].scored = false;
                    playSound(11, 128, 1);
                    gameState.tilesCleared++;
                    collectDropsOnClearedTiles();
                    gameState.tilesRemoved = true;
                    gameState.settleTimer = 300;
                }
            }

        }

        if(gameState.settleTimer <= 0)
        {
            if(gameState.tilesRemoved)
            {
                switch(gameMode)
                {
                case 183:
                    break;

                case 188:
                case 189:
                    gameState.releaseInterval -= 150;
                    break;

                case 191:
                    gameState.releaseInterval -= 200;
                    break;

                case 192:
                    break;

                default:
                    gameState.releaseInterval -= 175;
                    break;
                }
                // Example: in a default mode, releaseInterval 1100 drops to 925 and is then raised
                // to the floor of 1000.
                if(gameState.releaseInterval < 1000)
                    gameState.releaseInterval = 1000;
            }
            if(gameState.flowBoosted)
            {
                gameState.outletCheckPending = true;
                gameState.boostedFlows++;
            }
            gameState.flowBoosted = false;
            gameState.tilesRemoved = false;
            gameState.ninthShortValue = 0;
            for(int col = 0; col < boardWidth; col++)
            {
                for(int row = 5; row >= 0; row--)
                {
                    int cell = col + row * boardWidth;
                    if(tiles[cell].type != 9)
                        continue;
                    initTile(cell, (byte)(col - 2), (byte)(row - 2));
                    // Among eligible vacant cells, a later one replaces the current choice on a
                    // coin flip, so cells later in the scan are more likely to win. Only the final
                    // choice keeps levelTile. On the small board only columns 0 to 2 qualify.
                    if(gameState.levelTilesPending > 0 && (!limitedBoard || col <= 2) && (chosen == -1 || (nextRandom() & 1) == 1))
                    {
                        if(chosen != -1)
                            tiles[chosen].levelTile = false;
                        chosen = cell;
                        tiles[cell].levelTile = true;
                    }
                    boolean belowIsZero = true;
                    // From playState 4 on, a refilled cell in row 1 becomes 4 or 1 at even odds
                    // when the cell beneath it holds 0.
                    if(row == 1 && playState > 3)
                    {
                        for(int n = 0; n < 3; n++)
                            if(tiles[col + (row + 1) * 5].type != 0)
                                belowIsZero = false;

                        if(belowIsZero)
                            if((nextRandom() & 1) == 1)
                                tiles[cell].type = 4;
                            else
                                tiles[cell].type = 1;
                    }
                    gameState.settleTimer = 300;
                }

            }

        }
        // chosen is set only during a refill, so a pending level tile is spent only on a call that
        // actually placed one. The level-1 hint appears once, guarded by levelTileTipShown.
        if(gameState.levelTilesPending > 0 && chosen != -1)
        {
            if(!gameState.levelTileTipShown && gameState.level == 1)
            {
                StringBuffer hintBuffer = new StringBuffer();
                hintBuffer.append(strings[205]);
                String hint = hintBuffer.toString();
                openDialog(hint, 1235, true, false);
                gameState.levelTileTipShown = true;
                playSound(22, 128, 1);
            }
            gameState.levelTilesPending--;
            gameState.levelTileFlashTimer = 3000;
            shownProgress = 0;
        }
    }

    /**
     * Passes at most one level threshold per call, and only when the score strictly exceeds it.
     * With a threshold of 100, a total of 100 does nothing and 101 passes. Each threshold passed
     * adds one to levelTilesPending, which clearLitPathAndRefill spends.
     */
    private static void checkLevelTileEarned()
    {
        if(gameState.thresholdsPassed < 0 || gameState.thresholdsPassed >= levelScores.length)
            return;
        int threshold = levelScores[gameState.thresholdsPassed];
        if(gameState.score + gameState.pendingPoints > threshold)
        {
            gameState.thresholdsPassed++;
            gameState.levelTilesPending++;
        }
    }

    /**
     * Called when a level tile is cleared. Raises the level count, turns every pipe tile (type
     * below 5) into a vacant cell and queues a refill. If the end popup is up and the level is past 5,
     * the end delay starts instead.
     */
    private static void onLevelTileCleared(int cell)
    {
        tiles[cell].levelTile = false;
        gameState.level++;
        gameState.levelFlowDrops = 0;
        playSound(22, 128, 1);
        for(int j = 0; j < 30; j++)
        {
            if(tiles[j].type >= 5)
                continue;
            tiles[j].type = 9;
            if(gameMode == 183 && tiles[j].levelTile)
            {
                tiles[cell].levelTile = false;
                gameState.level++;
            }
            tiles[j].scored = false;
            tiles[j].dropReached = true;
            tiles[j].levelTile = false;
            collectDropsOnClearedTiles();
        }

        if(gameState.firstFlag && gameState.level > 5)
        {
            gameState.fifthShortValue = 2000;
            gameState.settleTimer = 0x1f4000;
        } else
        {
            gameState.tilesRemoved = true;
            gameState.settleTimer = 300;
            settings[4] = gameState.level;
            // limitedBoard ends from level 5 on, or from level 3 once the end popup has been shown.
            if(gameState.level >= 5 || gameState.firstFlag && gameState.level >= 3)
                limitedBoard = false;
            // playState 8, which markGameFinished sets, keeps this over-40 branch from running. The
            // bit with value 2 in settings[13] chooses between checkUnlocks and the help message
            // that clears the stored level and deletes the save.
            if(gameState.level > 40 && playState != 8)
            {
                completionTimer = 500;
                limitReached = true;
                if((settings[13] & 2) == 0)
                {
                    checkUnlocks();
                } else
                {
                    if(gameState.level > 40 && playState != 8)
                    {
                        showAllLevelsCompleteMessage();
                        gameState.gameEndTimer = 2000;
                        settings[4] = 0;
                        deleteSave();
                    }
                }
            }
            if(gameState.level <= 40)
            {
                // The sound and vibration play only when levelUpTimer has run out. Re-arming
                // it to 4000 keeps landings in quick succession quiet.
                if(gameState.levelUpTimer <= 0)
                {
                    playSound(15, 128, 1);
                    vibrate(70);
                    if(gameState.noMovesTimer <= 0)
                    {
                        gameState.bannerTextId = 210;
                        gameState.bannerOffset = 0x2000;
                    }
                }
                gameState.levelUpTimer = 4000;
            }
            forceRepaint();
        }
    }

    private static void markGameFinished()
    {
        deleteSave();
        playState = 8;
    }

    /**
     * completionTimer counts down by frameDelta per tick and wraps by adding 500 once. On a coin flip
     * the generator is advanced three more times, so each tick consumes either one or four random
     * values.
     */
    private static void tickCompletionTimer()
    {
        if((completionTimer -= frameDelta) <= 0)
            completionTimer += 500;
        if((nextRandom() & 1) == 0)
        {
            nextRandom();
            nextRandom();
            nextRandom();
        }
    }

    /**
     * For each active drop, finds the nearest cell from 5 to 24 (rows 1 to 4 of a five-wide
     * board) closer than 38. approxDistance takes deltas as 16.16 fixed point, and the result is
     * shifted back to whole units. The drop is removed and scored if that cell is vacant (9)
     * or its |liftVelocity >> 10| exceeds 256 * frameDelta. Otherwise it is removed if the closer of its
     * two linked cells, fromTile or toTile, is vacant; a distance tie goes to toTile.
     */
    private static void collectDropsOnClearedTiles()
    {
        for(int i = 0; i < 50; i++)
        {
            if(!shots[i].active)
                continue;
            boolean removeShot = false;
            int nearest = -1;
            int nearestDist = 38;
            for(int cell = 5; cell < 25; cell++)
            {
                int cellX = tiles[cell].screenX;
                int cellY = tiles[cell].screenY;
                int dist;
                if((dist = approxDistance(cellX - shots[i].x << 16, cellY - shots[i].y << 16) >> 16) < nearestDist)
                {
                    nearestDist = dist;
                    nearest = cell;
                }
            }

            // nearest stays -1 when nothing is within 38, and cell 0 is never scanned, so nearest
            // > 0 means a cell was found.
            if(nearest > 0 && (tiles[nearest].type == 9 || absValue(tiles[nearest].liftVelocity >> 10) > 256 * frameDelta))
                removeShot = true;
            if(!removeShot)
                if(tiles[shots[i].fromTile].type == 9 || tiles[shots[i].toTile].type == 9)
                {
                    int nodeX = tiles[shots[i].fromTile].screenX - 546;
                    int nodeY = tiles[shots[i].fromTile].screenY - 546;
                    int otherX = tiles[shots[i].toTile].screenX - 546;
                    int otherY = tiles[shots[i].toTile].screenY - 546;
                    if(approxDistance(shots[i].x - nodeX << 16, shots[i].y - nodeY << 16) >> 16 < approxDistance(shots[i].x - otherX << 16, shots[i].y - otherY << 16) >> 16)
                    {
                        if(tiles[shots[i].fromTile].type == 9)
                            removeShot = true;
                    } else
                    if(tiles[shots[i].toTile].type == 9)
                        removeShot = true;
                }
            if(removeShot)
            {
                returnDropToSupply();
                shots[i].active = false;
                // A path drop is worth 2 points and any other drop 1; both count as delivered.
                if(shots[i].fromPath)
                {
                    gameState.dropsDelivered++;
                    gameState.pendingPoints += 2;
                    addPopup(shots[i].x, shots[i].y, 2);
                } else
                {
                    gameState.dropsDelivered++;
                    gameState.pendingPoints++;
                    addPopup(shots[i].x, shots[i].y, 1);
                }
            }
        }

    }

    /**
     * Waits until settleTimer has run out. A startCell value of 3 or 1 here is a cell index, and the search
     * heads down from it. Outside limitedBoard the other of the two cells is tried next. Failing both,
     * any cell holding 3 is tried going down or down-sideways. If no path exists, every pipe tile
     * (type below 5) is cleared and a refill is queued.
     */
    private static void findHintPathOrRedeal()
    {
        if(gameState.settleTimer > 0)
            return;
        for(int i = 0; i < 30; i++)
            tiles[i].onHintPath = false;

        int startCell;
        if(gameState.rightSourceFirst && !limitedBoard)
            startCell = 3;
        else
            startCell = 1;
        if(startCell == 3 && limitedBoard)
            return;
        boolean pathFound = traceHintPath(startCell, 3);
        if(!pathFound && !limitedBoard)
        {
            if(gameState.rightSourceFirst)
                startCell = 1;
            else
                startCell = 3;
            pathFound = traceHintPath(startCell, 3);
        }
        if(!pathFound)
            for(startCell = 0; startCell < 30; startCell++)
            {
                if(tiles[startCell].type != 3 || !traceHintPath(startCell, 3) && !traceHintPath(startCell, 4) && !traceHintPath(startCell, 2))
                    continue;
                pathFound = true;
                break;
            }

        if(pathFound)
            tiles[startCell].onHintPath = true;
        if(!pathFound)
        {
            if(gameState.bannerTextId != 198)
            {
                gameState.noMovesTimer = 3000;
                gameState.bannerTextId = 198;
                gameState.bannerOffset = 0x2000;
            }
            // A running levelUpTimer is pushed to 7000; one that has already run out stays
            // out.
            if(gameState.levelUpTimer > 0)
                gameState.levelUpTimer = 7000;
            playSound(11, 128, 1);
            for(int cell = 0; cell < 30; cell++)
                if(tiles[cell].type < 5)
                {
                    tiles[cell].type = 9;
                    if(gameMode == 183 && tiles[cell].levelTile)
                        onLevelTileCleared(cell);
                    tiles[cell].scored = false;
                    tiles[cell].dropReached = true;
                    collectDropsOnClearedTiles();
                }

            gameState.tilesRemoved = true;
            gameState.settleTimer = 300;
        }
    }

    /**
     * Follows link from cell and reports whether a chain of cells leads to a cell holding 3,
     * or to a 7 entered from above. Cells are marked onHintPath only on the way back from a path
     * that succeeds, so failed branches leave no locks behind.
     */
    private static boolean traceHintPath(int cell, int link)
    {
        int nextCell;
        if((nextCell = neighbors[cell * 6 + link]) == -1)
            return false;
        // links 0, 1 and 5 are never followed
        if(link == 0 || link == 1 || link == 5)
            return false;
        // On the small board, a link with either end right of column 0 blocks the path.
        if(limitedBoard)
            if(tiles[nextCell].column > 0 || tiles[cell].column > 0)
                return false;
        // The neighbour's value decides the turn. 0 goes straight on. 2 and 4 must bend one link
        // either way. 1 tries straight, then one link either way, then two.
        switch(tiles[nextCell].type)
        {
        case 3:
            tiles[cell].onHintPath = true;
            tiles[nextCell].onHintPath = true;
            return true;

        case 2:
        case 4:
            if(traceHintPath(nextCell, wrapDirection(link + 1)))
            {
                tiles[cell].onHintPath = true;
                return true;
            }
            if(traceHintPath(nextCell, wrapDirection(link - 1)))
            {
                tiles[cell].onHintPath = true;
                return true;
            }
            break;

        case 1:
            if(traceHintPath(nextCell, wrapDirection(link)))
            {
                tiles[cell].onHintPath = true;
                return true;
            }
            if(traceHintPath(nextCell, wrapDirection(link + 1)))
            {
                tiles[cell].onHintPath = true;
                return true;
            }
            if(traceHintPath(nextCell, wrapDirection(link - 1)))
            {
                tiles[cell].onHintPath = true;
                return true;
            }
            if(traceHintPath(nextCell, wrapDirection(link + 2)))
            {
                tiles[cell].onHintPath = true;
                return true;
            }
            if(traceHintPath(nextCell, wrapDirection(link - 2)))
            {
                tiles[cell].onHintPath = true;
                return true;
            }
            break;

        case 7:
            if(link == 3)
            {
                tiles[cell].onHintPath = true;
                tiles[nextCell].onHintPath = true;
                return true;
            }
            break;

        case 0:
            if(traceHintPath(nextCell, link))
            {
                tiles[cell].onHintPath = true;
                return true;
            }
            break;

        default:
            break;
        }
        return false;
    }

    private static void drawBanner(int y, boolean stay) {
        int h = getFontHeight(5);

        if (dialogVisible) {
            gameState.noMovesTimer = 0;
            gameState.eleventhShortValue = 0;
            gameState.allOutletsTimer = 0;
            gameState.chainReactionTimer = 0;
            gameState.levelUpTimer = 0;
            gameState.bonusTimer = 0;
            // Any value below -8192 marks the banner as hidden, so select mode clears the timers
            // and hides it.
            gameState.bannerOffset = -8192 - 1;
            return;
        }

        if (gameState.bannerTextId == 0 || gameState.bannerOffset < -8192) {
            return;
        }

        // Without stay the banner parks at the centre; with stay it keeps moving and slides out to
        // the left.
        if (gameState.bannerOffset <= 0 && !stay) {
            gameState.bannerOffset = 0;
        } else {
            // At 30 per frameDelta unit it takes about 273 units to travel from 8192 to the
            // centre.
            gameState.bannerOffset -= 30 * frameDelta;
        }

        // bannerOffset slides from 8192 down to -8192; scaled to pixels that is 240 (off right),
        // through 0 (centred), to -240 (off left).
        int slideX = gameState.bannerOffset * 240 / 8192;
        if (gameState.bannerTextId == 210) {
            y = 160;
        }
        // The strip is full height when centred and shrinks to zero at either edge; at slideX 120
        // it is half of h.
        int stripHeight = h * (240 - absValue(slideX)) / 240;

        int c1;
        int c2;

        if (gameState.bannerTextId == 210) {
            c1 = 0x01080D;
            c2 = 0x0896FF;
        } else {
            c1 = 0xBC0400;
            c2 = 0xF4B700;
        }

        fillGradient(0, y - (stripHeight >> 1) + h / 3, 240, stripHeight, c1, c2, 16);

        fillGradient(0, y - (stripHeight >> 1) + h / 3 - 5, 240, 5, c2, c1, 8);
        fillGradient(0, y - (stripHeight >> 1) + h / 3 + stripHeight, 240, 5, c2, c1, 8);

        graphics.setColor(0x00ffffff);

        if (gameState.bannerTextId != 210) {
            drawLabel(5, strings[gameState.bannerTextId], slideX + 120, y, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // Banner 210 substitutes the level number. The icon is placed using the width of the raw
        // template so it stays left of the text.
        String text = replaceToken(strings[210], "" + gameState.level, 1);
        int dotY = y - (stripHeight >> 1) + h / 3 + (stripHeight >> 1);
        int dotX = slideX + 120 - measureText(5, strings[210]);
        drawFrame(963, dotX, dotY, Graphics.VCENTER | Graphics.LEFT, 0);

        drawLabel(5, text, slideX + 120, y, Graphics.TOP | Graphics.HCENTER);
    }

    private static void drawPlayHud() {
        switch (playState) {
            case 3: {
                drawLabel(5, strings[212], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }

            case 4: {
                drawLabel(5, strings[213], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }

            case 5: {
                drawLabel(5, strings[214], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
            case 6: {
                drawLabel(5, strings[215], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
        }

        if (gameMode != 192) {
            short mult;
            if (gameState.multiplier == 0) {
                mult = 1;
            } else {
                mult = gameState.multiplier;
            }
            String levelBestStr = formatNumber(gameState.score);

            String scoreStr = formatNumber(gameState.pendingPoints);
            String scoreText = scoreStr + " x" + mult;

            drawLabel(7, levelBestStr, gameState.scoreX, gameState.scoreY, Graphics.BOTTOM | Graphics.LEFT);

            if (comboTimer > 0) {
                // Bit 128 of the timer switches between fonts 5 and 7, so the score blinks every
                // 128 units.
                if ((comboTimer & 128) == 0) {
                    drawLabel(5, scoreText, gameState.pendingX, gameState.pendingY, Graphics.TOP | Graphics.LEFT);
                } else {
                    drawLabel(7, scoreText, gameState.pendingX, gameState.pendingY, Graphics.TOP | Graphics.LEFT);
                }

                comboTimer -= frameDelta;
            } else {
                drawLabel(7, scoreText, gameState.pendingX, gameState.pendingY, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (gameState.noMovesTimer > 0) {
            gameState.noMovesTimer -= frameDelta;
            // When the tenth timer runs out while the fifteenth is still running, banner 210
            // starts sliding in from the right.
            if (gameState.noMovesTimer <= 0 && gameState.levelUpTimer > 0) {
                gameState.bannerTextId = 210;
                gameState.bannerOffset = 8192;
            }
        } else if (gameState.gameEndTimer > 0) {
            // gameOver makes sure the level message is shown only once.
            if (!gameOver) {
                gameOver = true;

                if (gameState.firstFlag) {
                    // With firstFlag set, the message appears only up to level 5; otherwise only
                    // below level 40.
                    if (gameState.level <= 5) {
                        showOutOfDropsMessage();
                    }
                } else if (gameState.level < 40) {
                    showOutOfDropsMessage();
                }
            }
        } else {
            if (gameState.eleventhShortValue > 0) {
                gameState.eleventhShortValue -= frameDelta;
            }

            if (gameState.allOutletsTimer > 0) {
                gameState.allOutletsTimer -= frameDelta;
            }

            if (gameState.chainReactionTimer > 0) {
                gameState.chainReactionTimer -= frameDelta;
            }

            if (gameState.levelUpTimer > 0) {
                gameState.levelUpTimer -= frameDelta;
            }

            // The timer is reset to zero instead of counting down whenever the fifteenth timer is
            // active or select mode is on.
            if (gameState.levelTileFlashTimer > 0 && gameState.levelUpTimer == 0 && !dialogVisible) {
                gameState.levelTileFlashTimer -= frameDelta;
            } else {
                gameState.levelTileFlashTimer = 0;
            }

            if (gameState.sixteenthShortValue > 0) {
                gameState.sixteenthShortValue -= frameDelta;
            }

            if (gameState.bonusTimer > 0) {
                gameState.bonusTimer -= frameDelta;
            }
        }

        drawBackdrop();

        // Nothing is drawn past level 40.
        if (gameState.level <= 40) {
            if (dialogVisible) {
                drawDialogBox();
            }
            drawPauseKeyIcon();
            paintRoot();
        }
    }

    private static boolean checkAllOutletsLit() {

        if (!tiles[6].lit) {
            return false;
        }

        // Tiles 8 and 29 are not required on the small board.
        if (!tiles[8].lit && !limitedBoard) {
            return false;
        }

        if (!tiles[25].lit) {
            return false;
        }

        if (!tiles[27].lit) {
            return false;
        }

        if (!tiles[29].lit && !limitedBoard) {
            return false;
        }

        // The 25-point award is skipped while banner 199 shows or the cooldown runs. The 3000-unit
        // cooldown and the banner start only when the fifteenth timer is not running.
        if (gameState.allOutletsTimer <= 0 && gameState.bannerTextId != 199) {
            playSound(15, 128, 1);
            vibrate(70);
            gameState.pendingPoints += 25;

            if (gameState.levelUpTimer <= 0) {
                gameState.allOutletsTimer = 3000;
                gameState.bannerTextId = 199;
                gameState.bannerOffset = 8192;
            }
        }

        return true;
    }

    private static void saveGame() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // save format marker
            dataOut.writeInt(1401102);
            dataOut.writeInt(gameMode);
            dataOut.writeInt(gameState.releaseInterval);
            dataOut.writeInt(gameState.flowDropsSent);
            dataOut.writeInt(gameState.bestMultiplier);
            dataOut.writeInt(gameState.boostedFlows);
            dataOut.writeInt(gameState.dropsDelivered);
            dataOut.writeInt(gameState.tilesCleared);
            dataOut.writeInt(gameState.score);
            dataOut.writeByte(gameState.thresholdsPassed);
            dataOut.writeByte(gameState.level);
            dataOut.writeBoolean(gameState.levelTileTipShown);
            dataOut.writeBoolean(limitedBoard);

            // Stored as a byte: the drops left plus one for each of the 50 drops that is in
            // flight on a lit path, capped at 14.
            byte storedCount = (byte) gameState.dropsLeft;
            for (int k = 0; k < 50; k++) {
                if (shots[k].active && shots[k].fromPath) {
                    storedCount++;
                }
            }

            if (storedCount > 14) {
                storedCount = 14;
            }
            dataOut.writeByte(storedCount);
            // The marker is written a second time between the header and the tile block;
            // loadGame skips both copies.
            dataOut.writeInt(1401102);
            // Only tiles 5 to 24 are stored: 20 entries of three values each, 60 bytes after the
            // second marker.
            for (int i = 5; i < 25; i++) {
                dataOut.writeByte(tiles[i].type);
                dataOut.writeByte(tiles[i].rotation);
                dataOut.writeBoolean(tiles[i].levelTile);
            }

        } catch (Exception ex) {
        }
        byte[] raw = byteOut.toByteArray();
        byteOut = null;
        dataOut = null;
        writeRecord("droplitzSavegame", raw);
    }

    private static void checkSavedGame() {
        byte[] raw = readRecord("droplitzSavegame");
        if (raw == null) {
            return;
        }
        boolean invalid = false;
        try {
            byteIn = new ByteArrayInputStream(raw);
            dataIn = new DataInputStream(byteIn);

            dataIn.readInt();
            // The second int is gameMode; only 183 and 189 to 192 are accepted, and any other
            // value leaves flags and settings untouched.
            switch (dataIn.readInt()) {
                case 183:
                case 189:
                case 190:
                case 191:
                case 192:
                    break;
                default:
                    invalid = true;
                    break;
            }
            byteIn = null;
            dataIn = null;
        } catch (Exception ex) {
        }
        // A read error leaves invalid false, so the flags below are still applied.
        if (invalid) {
            return;
        }

        gameTable[2585] = 0;

        if (settings[14] == 1) {
            updateBlocked = false;
            resumeFlag = true;
            exitRequested = true;
        }
    }

    private static boolean loadGame() {
        byte[] raw = readRecord("droplitzSavegame");
        if (raw == null) {
            return false;
        }
        try {

            byteIn = new ByteArrayInputStream(raw);
            dataIn = new DataInputStream(byteIn);

            // Fields must be read in exactly the order saveGame writes them; both marker ints are
            // read and discarded.
            dataIn.readInt();
            gameMode = dataIn.readInt();
            gameState.releaseInterval = dataIn.readInt();
            gameState.flowDropsSent = dataIn.readInt();
            gameState.bestMultiplier = dataIn.readInt();
            gameState.boostedFlows = dataIn.readInt();
            gameState.dropsDelivered = dataIn.readInt();
            gameState.tilesCleared = dataIn.readInt();
            gameState.score = dataIn.readInt();

            gameState.thresholdsPassed = dataIn.readByte();
            gameState.level = dataIn.readByte();
            gameState.levelTileTipShown = dataIn.readBoolean();
            limitedBoard = dataIn.readBoolean();
            // The theme follows the level in a cycle of six: level 1 gives theme 0, level 8 gives
            // theme 1, level 6 gives theme 5.
            setTheme((gameState.level - 1) % 6);

            gameState.dropsLeft = (short) dataIn.readByte();
            // Starting the shown count equal to the target stops drawDropSupply from sliding items in
            // after a load.
            gameState.shownDrops = gameState.dropsLeft;
            dataIn.readInt();
            for (int i = 5; i < 25; i++) {
                tiles[i].type = dataIn.readByte();
                tiles[i].rotation = dataIn.readByte();
                // A type-9 tile is rebuilt from its column and row, which overwrites the type and
                // rotation just read.
                if (tiles[i].type == 9) {
                    initTile(i, tiles[i].column, tiles[i].row);
                }
                // Read after initTile on purpose: initTile clears levelTile, so reading it
                // earlier would lose the saved value of any re-initialised type-9 tile.
                tiles[i].levelTile = dataIn.readBoolean();
            }
            byteIn = null;
            dataIn = null;

        } catch (Exception ex) {
        }
        // the saved game is used only once
        deleteSave();

        // Returns false on every path, including a successful load.
        return false;
    }

    private static void deleteSave() {
        String storeName = "droplitzSavegame";
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ex) {
        }
        // Set even when the delete throws, for example when no store exists; checkSavedGame sets
        // the same entry back to 0.
        gameTable[2585] = 2;
    }

    private static void drawPlayIndicators() {

        hudBaseY = 111;

        int centerY = leftSoftKeyY();

        drawFrame(36, 17, centerY, Graphics.HCENTER | Graphics.VCENTER, 0);

        if (gameState.turnDirection == 1) {
            drawFrame(25, 17, centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
        } else {
            drawFrame(30, 17, centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
        }

        // Frame priority: 9 if flowBoosted is set, else 8 while flowDropsInFlight is above 0, else 10.
        // Frame 10 is replaced by 11 or 12 once settleTimer has run out, outside the small board and
        // Relaxed mode 189.
        int portraitFrame = 10;

        if (gameState.flowBoosted) {
            portraitFrame = 9;
        } else if (gameState.flowDropsInFlight > 0) {
            portraitFrame = 8;
        }
        if (portraitFrame == 10 && gameState.settleTimer <= 0 && gameMode != 189 && !limitedBoard) {
            if (gameState.hintTimer > 0) {
                portraitFrame = 12;
            } else {
                portraitFrame = 11;
            }

            // The hint opens only while settings[5] is 0. updateBoardOffsets sets it to 1 once hintDialogOpen
            // is handled, so the hint shows once.
            if (settings[5] == 0 && !dialogVisible) {
                String hint = new StringBuffer().append(strings[208]).toString();

                openDialog(hint, 1235, true, false);

                hintDialogOpen = true;
            }
        }

        portraitX = 26;
        portraitY = 111;

        drawFrame(portraitFrame, portraitX, portraitY, Graphics.TOP | Graphics.HCENTER, 0);

        if (gameState.noMovesTimer <= 0 && gameState.eleventhShortValue <= 0 && gameState.allOutletsTimer <= 0
                && gameState.chainReactionTimer <= 0 && gameState.levelUpTimer <= 0
                && gameState.bonusTimer <= 0) {
            // Once all timers have expired, the banner is drawn only to finish sliding out;
            // otherwise it holds at the centre.
            if (gameState.bannerOffset > -8192) {
                drawBanner(96, true);
            }
            return;
        }
        drawBanner(96, false);
    }

    private static void drawSideWallTiles() {

        int centerOffset = 100;

        if (limitedBoard) {
            centerOffset = 69;
        }

        // Tiles start 20 pixels either side of the centre, or 51 on the small board, and repeat outward
        // as mirrored pairs.
        int x = 120 - centerOffset;

        do {
            drawFrame(getThemeWallFrame(), x, 118, Graphics.TOP | Graphics.RIGHT, 0);
            drawFrame(getThemeWallFrame(), 240 - x - 1, 118, Graphics.TOP | Graphics.LEFT, 0);
        } while ((x -= getFrameWidth(getThemeWallFrame())) > 0);
    }

    private static void updateBoardOffsets() {
        if (hintDialogOpen) {
            settings[5] = 1;
            saveOptions();

            hintDialogOpen = false;
        }

        frameLock = false;

        if (shakePhase < 512) {
            shakePhase += frameDelta << 2;
            // shakePhase grows by 4 per frameDelta unit until it reaches 512, indexing the 512-entry
            // sine table from offset 170.
            shakeOffsetY = sineTable[(170 + shakePhase) % 512] >> 14;
            shakeOffsetX = shakeOffsetY >> 1;
        } else {
            shakeOffsetY = 0;
            shakeOffsetX = 0;
        }

        boardX = 120;

        if (limitedBoard) {
            // The small board sits 32 pixels further right.
            boardX += 32;
        }

        boardY = 141;
    }

    private static void drawThemeScenery() {

        int imageY = 22;
        int xpos = 6042;
        int imageId;

        switch (currentTheme) {
            case 1:
                imageId = 1051;
                break;

            case 2:
                imageId = 1063;
                break;

            case 3:
                imageId = 1047;
                break;

            case 4:
                imageId = 1059;
                break;

            case 5:
                imageId = 1055;
                break;

            default:
                imageId = 1043;
                break;
        }

        if (imageId == 1063) {
            xpos = 7509;
            imageY = 40;
        } else if (imageId != 1043) {
            // Aligns the frame's bottom edge with y 118.
            imageY = 118 - getFrameHeight(imageId);
        }

        if (imageId == 1059) {
            int tileX = 0;
            int tileY = 0;

            // tile the image over the top area
            while (true) {
                drawFrame(imageId, tileX, tileY, Graphics.TOP | Graphics.LEFT, 0);

                tileX += 233;
                if (tileX >= 240) {
                    tileX = 0;
                    // Tiles of 233 by 58 fill two columns and three rows (y 0, 58, 116) before
                    // tileY reaches 118.
                    tileY += 58;

                    if (tileY >= 118) {
                        break;
                    }
                }
            }

        } else if (currentTheme != 5 && currentTheme != 2) {
            // xpos is in 1/8192 of the screen width: 6042 gives x 177, and 7509 gives 219.
            drawFrame(imageId, xpos * 240 >> 13, imageY, Graphics.TOP | Graphics.RIGHT, 0);
        }

        if (currentTheme == 5 || currentTheme == 2) {
            drawFrame(imageId, xpos * 240 >> 13, imageY, Graphics.TOP | Graphics.RIGHT, 0);
        }
    }

    private static void drawDropSupply() {
        if (gameMode == 192) {
            return;
        }

        if (gameState.shownDrops > gameState.dropsLeft) {

            // supplySlide runs from 0 to 122880 (15 << 13). Shifted right by 14, that is a 0 to 7
            // pixel slide, covered in 240 frameDelta units at 512 each.
            gameState.supplySlide -= frameDelta << 9;
            // Reaching zero drops one shown item and resets the slide for the next one.
            if (gameState.supplySlide <= 0) {
                gameState.supplySlide = 122880;
                gameState.shownDrops--;
            }
        } else if (gameState.shownDrops < gameState.dropsLeft) {

            gameState.supplySlide += frameDelta << 9;

            if (gameState.supplySlide >= 122880) {
                gameState.supplySlide = 122880;
                gameState.shownDrops++;
            }
        }

        supplyRowY = 79;

        if (supplyBounceTimer > 0) {
            supplyBounceTimer -= frameDelta;
        }

        int offset;
        // An even count starts at the centre and an odd one 8 pixels left, so the row stays
        // centred. Offsets run 0, -15, 15, -30 or -8, 8, -23, 23.
        if ((gameState.shownDrops & 1) == 0) {
            offset = 0;
        } else {
            offset = -8;
        }

        for (int item = 0; item < gameState.shownDrops; item++) {
            int baseX = offset + 120 - 7;
            int itemX;
            if (offset >= 0) {
                itemX = baseX + (gameState.supplySlide >> 13 >> 1);
            } else {
                itemX = baseX - (gameState.supplySlide >> 13 >> 1);
                itemX += 15;
            }

            // The first item is hidden while the shown count is above the target.
            if (item != 0 || gameState.shownDrops <= gameState.dropsLeft) {
                if (supplyBounceTimer > 0) {
                    int itemY = supplyRowY
                            - (absValue(sineTable[(item * 50 + gameTime) % 512]) >> 13) * supplyBounceTimer * 3 / 1000;

                    // Bits of supplyBounceTimer pick the frame for each item, so the mix changes as supplyBounceTimer
                    // counts down.
                    if ((item & (supplyBounceTimer >> 8)) != 0) {
                        drawFrame(4, itemX, itemY, Graphics.TOP | Graphics.LEFT, 0);
                    } else if ((item & (supplyBounceTimer >> 6)) != 0 && (item & 1) == 0) {
                        drawFrame(5, itemX, itemY, Graphics.TOP | Graphics.LEFT, 0);
                    } else {
                        drawFrame(5, itemX, itemY, Graphics.TOP | Graphics.LEFT, 4);
                    }
                } else {
                    int itemY = supplyRowY;

                    if (gameState.levelUpTimer > 0) {
                        itemY -= (absValue(sineTable[(item * 50 + gameTime) % 512]) >> 13)
                                * gameState.levelUpTimer * 3 / 4000;
                    }
                    drawFrame(2, itemX, itemY, Graphics.TOP | Graphics.LEFT, 0);
                }
            }

            // alternate the next item between the right and the left side
            if (item < gameState.shownDrops) {
                if (offset >= 0) {
                    offset = -(offset + 15);
                } else {
                    offset = -offset;
                }
            }
        }
    }

    /**
     * Each theme owns four consecutive frame ids: this one, getThemeSmallBaseFrame,
     * getThemeWallFrame and the image in drawThemeScenery. For example, theme 1 uses 1048 to 1051.
     * Keep all four switches in step.
     */
    private static int getThemeBaseFrame() {
        switch (currentTheme) {
            case 1: {
                return 1048;
            }
            case 2: {
                return 1060;
            }
            case 3: {
                return 1044;
            }
            case 4: {
                return 1056;
            }
            case 5: {
                return 1052;
            }
            default: {
                return 1040;
            }
        }
    }

    private static int getThemeSmallBaseFrame() {
        switch (currentTheme) {
            case 1: {
                return 1049;
            }
            case 2: {
                return 1061;
            }
            case 3: {
                return 1045;
            }
            case 4: {
                return 1057;
            }
            case 5: {
                return 1053;
            }
            default: {
                return 1041;
            }
        }
    }

    private static int getThemeWallFrame() {
        switch (currentTheme) {
            case 1: {
                return 1050;
            }
            case 2: {
                return 1062;
            }
            case 3: {
                return 1046;
            }
            case 4: {
                return 1058;
            }
            case 5: {
                return 1054;
            }
            default: {
                return 1042;
            }
        }
    }

    private static int getBackColor() {
        switch (currentTheme) {
            case 1: {
                return 0x71BC;
            }
            case 2: {
                return 0x603813;
            }
            case 3: {
                return 0xFCEE21;
            }
            case 4: {
                return 0x9245;
            }
            case 5: {
                return 0xAB00;
            }
            default: {
                return 0xAB00;
            }
        }
    }

    private static int getMarkerColor() {
        switch (currentTheme) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                return 0xFFFFFF;
            }
            default: {
                return 0xFF00;
            }
        }
    }

    /**
     * Slot -1 means no sheet is loaded. Asking for the current theme again does nothing; otherwise
     * every theme sheet (3 to 8) is unloaded before the new one loads.
     */
    private static void setTheme(int theme) {
        if (theme == currentTheme) {
            return;
        }
        releaseTheme();

        currentTheme = theme;

        switch (theme) {
            case 1:
                loadSpriteSheet(5);
                return;

            case 2:
                loadSpriteSheet(8);
                return;

            case 3:
                loadSpriteSheet(4);
                return;

            case 4:
                loadSpriteSheet(7);
                return;

            case 5:
                loadSpriteSheet(6);
                return;

            default:
                loadSpriteSheet(3);
                return;
        }
    }

    private static void releaseTheme() {
        if (currentTheme == -1) {
            return;
        }

        unloadSpriteSheet(4);
        unloadSpriteSheet(5);
        unloadSpriteSheet(6);
        unloadSpriteSheet(7);
        unloadSpriteSheet(8);
        unloadSpriteSheet(3);
        currentTheme = -1;
    }

    private static void initTile(int cell, byte column, byte row) {
        tiles[cell].row = row;
        tiles[cell].column = column;
        tiles[cell].liftVelocity = -2048;
        // The starting value grows with column: column 2 gives (8192 + 1024) << 10 = 9437184.
        tiles[cell].lift = (8192 + (column << 9)) << 10;
        tiles[cell].releaseLatch = false;
        tiles[cell].flowDropsLaunched = 0;
        tiles[cell].releaseTimer = 0;
        tiles[cell].releaseCooldown = 0;
        tiles[cell].flowLaunched = false;
        tiles[cell].lit = false;
        tiles[cell].rotation = 0;
        tiles[cell].dropReached = false;
        tiles[cell].incomingFlowDrops = 0;

        tiles[cell].landed = false;
        tiles[cell].scored = false;
        tiles[cell].onHintPath = false;
        tiles[cell].releaseDue = false;
        tiles[cell].levelTile = false;

        if (row == -2) {
            if ((column & 1) == 1) {
                tiles[cell].type = 8;
                // sourcePhaseToggle alternates between 0 and 1, so successive sources in odd columns
                // get the full releaseInterval and then half of it.
                tiles[cell].releaseTimer = gameState.releaseInterval >> sourcePhaseToggle;
                sourcePhaseToggle = (sourcePhaseToggle + 1) & 1;
                tiles[cell].liftVelocity = 0;
                tiles[cell].lift = 0;
                return;
            }
            tiles[cell].type = 6;
            return;
        }

        if (row == 3) {
            if ((column & 1) == 1) {
                tiles[cell].type = 6;
                return;
            }
            tiles[cell].type = 7;
            return;
        }

        // weighted random pick of the kind
        int roll = nextRandom() & 0x3ff;

        byte kind = 0;

        for (byte j = 0; j < 5; j++) {
            if (roll < tileKindWeights[j]) {
                kind = j;
                break;
            }

            roll -= tileKindWeights[j];
        }

        tiles[cell].type = kind;
        tiles[cell].rotation = nextRandom() % 6;

        int firstNeighbor;
        // neighbors holds six entries per tile, with -1 for none. A type-8 first neighbor forces
        // rotation to 0.
        if ((firstNeighbor = neighbors[cell * 6]) != -1 && tiles[firstNeighbor].type == 8) {
            tiles[cell].rotation = 0;
        }
    }

private static void drawBoardTiles() {
		if ( gameState.boardHidden ) {
			return;
		}
		for(int tileIndex = 0; tileIndex < tiles.length; tileIndex++) {
			// Hex grid: even columns sit half a row lower
			int i8 = tiles[tileIndex].column << 5;
			// Column 2, row 0 gives x 64 and y 38+19+19 = 76.
			int ia = (tiles[tileIndex].row + 1) * 38;
			ia += 19;
			if ((tiles[tileIndex].column & 1) == 0)
				ia += 19;
			// lift is scaled by 1024 on the 0..8192 height scale; a lift>>10 of
			// 4096 raises the tile 160 pixels.
			int liftedY = ia - ((tiles[tileIndex].lift >> 10) * 320) / 8192;
			
			// From here ia and i8 hold the pixel x and y, swapped from their earlier roles.
			ia = i8 + ( boardX + shakeOffsetX );
			i8 = liftedY + ( boardY + shakeOffsetY );
			
			// Positions are stored on a 0..8192 scale across 240 by 320 pixels, so x=120 gives
			// 4096.
			tiles[tileIndex].screenX = ( ia << 13) / 240;
			tiles[tileIndex].screenY = ( i8 << 13 ) / 320;
			if ( tiles[tileIndex].screenY < 0 ) {
				tiles[tileIndex].screenY = 0;
			}
			if ( ( ( gameState.levelUpTimer > 0 || gameState.sixteenthShortValue > 0 ) && tiles[tileIndex].type < 5 ) || ( limitedBoard && tiles[tileIndex].column > 0 ) || ( tiles[tileIndex].type >= 5 && ( !gameState.sourcesVisible || tiles[tileIndex].type != 8 ) ) || ( tiles[tileIndex].type == 8 && i8 < 20 ) ) {
				continue;
			}
			// Tiles whose col+row agree mod 7 flash together, so the highlight sweeps diagonally
			// as levelTileFlashTimer advances by 128.
			if ( gameState.levelTileFlashTimer > 0 && (gameState.levelTileFlashTimer / 128) % 7 == (128 - (tiles[tileIndex].column + 2 + (tiles[tileIndex].row + 2))) % 7 ) {
				drawFrame( 963, ia, i8, 3, 0 );
			} else
			if ( tiles[tileIndex].lit && ( gameState.tilesMoving == false || tiles[tileIndex].type == 8 ) ) {
				if ( tiles[tileIndex].levelTile ) {
					drawFrame( 964, ia, i8, 3, 0 );
				} else {
					drawFrame( 960, ia, i8, 3, 0 );
				}
			} else
			if ( tileIndex == selectedTile || tileIndex == hoverTile ) {
				if ( tiles[tileIndex].levelTile ) {
					drawFrame( 963, ia, i8, 3, 0 );
				} else {
					drawFrame( 962, ia, i8, 3, 0 );
				}
			} else {
			if ( ( gameMode == 189 || limitedBoard || gameState.alwaysShowHints || gameState.hintTimer > 0 ) && gameState.hintDelay <= 0 && tiles[tileIndex].onHintPath && gameState.tilesMoving == false && gameState.flowDropsInFlight == 0 ) {
				if ( tiles[tileIndex].levelTile ) {
					drawFrame( 963, ia, i8, 3, 0 );
				} else {
					drawFrame( 962, ia, i8, 3, 0 );
				}
			} else {
			if ( tiles[tileIndex].levelTile ) {
				drawFrame( 963, ia, i8, 3, 0 );
			} else {
				drawFrame( 959, ia, i8, 3, 0 );
			}
			}
			}
			int tableIndex;
			if ( tiles[tileIndex].type == 8 ) {
				// Phase of the countdown in 1024ths of a frame: timer*6<<10 over the period spans
				// six frames. A timer at half of releaseInterval gives 3072, plus the 3072 offset is
				// 6144, so the frame is (6%6)+18 = 18 and the table index is 36.
				int phase = (tiles[tileIndex].releaseTimer * 6 << 10) / gameState.releaseInterval;
				if ( gameState.releaseInterval <= 2000 || tiles[tileIndex].releaseCooldown > 0 ) {
					phase = 0;
				}
				phase += 3072;
				if ( tiles[tileIndex].lit ) {
					phase = 3072;
				}
				// The shift binds after the addition, so the frame number is doubled into an index
				// of frameTable pairs.
				tableIndex = ( phase >> 10 ) % 6 + 18 << 1;
			} else {
				// frameTable holds two ints per entry, a frame and the last drawFrame argument;
				// type 2 at rotation 3 is entry 15, index 30.
				tableIndex = (tiles[tileIndex].type * 6 + tiles[tileIndex].rotation << 1);
			}
			int frame = frameTable[ tableIndex ];
			int rotation = frameTable[ tableIndex + 1 ];
			if ( tiles[ tileIndex ].lit  ) {
				if ( gameState.tilesMoving == false ) {
					frame += 31;
				}
			}
			// -1 in frameTable means the tile has no overlay sprite.
			if ( frame != -1 ) {
				drawFrame( frame, ia, i8, 3, rotation );
			}
			
		}
	}

private static void updateTile( int tileIndex ) {
		if ( ( gameState.firstFlag && gameState.level > 5  ) || gameOver ) {
			return;
		}
		int neighbor;
		int speedDrop;
		
		if ( tiles[ tileIndex ].lift != 0 || tiles[ tileIndex ].liftVelocity != 0) {
			gameState.tilesMoving = true;
		}
		if (gameState.levelUpTimer <= 0 && gameState.sixteenthShortValue <= 0) {
			// lift integrates liftVelocity over frameDelta; hitting the floor reverses the
			// speed at a third, so -3000 becomes 1000.
			tiles[ tileIndex ].lift += tiles[ tileIndex ].liftVelocity * frameDelta;
			if ( tiles[ tileIndex ].lift <= 0 ) {
				tiles[ tileIndex ].lift = 0;
				tiles[ tileIndex ].liftVelocity = -tiles[ tileIndex ].liftVelocity / 3;
				// Only a rebound above 1024 counts as a landing; a step with frameDelta over 150
				// ends the bounce outright.
				if ( absValue( tiles[ tileIndex ].liftVelocity ) > 1024 ) {
					if ( frameDelta > 150 ) {
						tiles[ tileIndex ].liftVelocity = 0;
					}
					tiles[ tileIndex ].landed = true;
					if ( shakePhase >= 512 ) {
						shakePhase = 0;
					}
				}
			}
			if ( tiles[ tileIndex ].liftVelocity != 0 ) {
				// Speed falls by 40 per unit of frameDelta. Once the remaining speed is within one
				// step of that at the floor, the tile stops instead of jittering.
				tiles[ tileIndex ].liftVelocity += -40 * frameDelta;
				gameState.settleTimer = 300;
				speedDrop = 40 * frameDelta;
				if ( absValue( tiles[ tileIndex ].liftVelocity ) <= speedDrop && tiles[ tileIndex ].lift == 0 ) {
					tiles[ tileIndex ].liftVelocity = 0;
				}
			}
			if ( tiles[ tileIndex ].liftVelocity == 0 ) {
				tiles[ tileIndex ].lift = 0;
			}
		}
		int slotBase = tileIndex * 6;
		
		// Open sides of the tile, one slot per hex direction
		for(int side = 0; side < 6; side++) {
			// Each tile's slots start at tileIndex*6 and are cleared before its type sets them, so a
			// rotation leaves no stale sides.
			connections[ side + slotBase] = 0;
		}
		switch ( tiles[ tileIndex ].type ) {
			case 1:
				connections[ slotBase + tiles[ tileIndex ].rotation ] = 1;
				connections[ slotBase + wrapDirection( tiles[ tileIndex ].rotation + 2 ) ] = 1;
				connections[ slotBase + wrapDirection( tiles[ tileIndex ].rotation + 3 ) ] = 1;
				connections[ slotBase + wrapDirection( tiles[ tileIndex ].rotation + 5 ) ] = 1;
				break;
			case 7:
				connections[ slotBase + tiles[ tileIndex ].rotation ] = 1;
				break;
			// Type 0 opens two opposite sides, 2 two sides one apart, 4 every other side, 1 four
			// sides, and 3 and 7 one.
			case 0:
				connections[ slotBase + tiles[ tileIndex ].rotation ] = 1;
				connections[ slotBase + wrapDirection( tiles[ tileIndex ].rotation + 3 ) ] = 1;
				break;
			case 2:
				connections[ slotBase + tiles[ tileIndex ].rotation ] = 1;
				connections[ slotBase + wrapDirection( tiles[ tileIndex ].rotation + 2 ) ] = 1;
				break;
			case 3:
				connections[ slotBase + tiles[ tileIndex ].rotation ] = 1;
				break;
			case 4:
				connections[ slotBase + tiles[ tileIndex ].rotation ] = 1;
				connections[ slotBase + wrapDirection( tiles[ tileIndex ].rotation + 2 ) ] = 1;
				connections[ slotBase + wrapDirection( tiles[ tileIndex ].rotation + 4 ) ] = 1;
				break;
			
			case 8:
				if ( dialogVisible || gameState.levelUpTimer > 0 || gameState.sixteenthShortValue > 0 ) {
					break;
				}
				// Type 8 opens only the side opposite its rotation, and none while frozen or while
				// either of those two values is positive.
				connections[ slotBase + wrapDirection( tiles[ tileIndex ].rotation + 3 ) ] = 1;
				if ( playState == 7 ) {
					if ( tiles[ tileIndex ].releaseCooldown <= 0 ) {
						tiles[ tileIndex ].releaseTimer -= frameDelta;
						if ( tiles[ tileIndex ].releaseTimer <= 0 ) {
							tiles[ tileIndex ].releaseTimer = gameState.releaseInterval;
							// releaseLatch makes each reload fire once; it clears only on a later step
							// while the timer is still running.
							if ( tiles[ tileIndex ].releaseLatch == false ) {
								tiles[ tileIndex ].releaseDue = true;
								tiles[ tileIndex ].releaseLatch = true;
							}
							// Cooldown shrinks as shots speed up: a shotSpeed of 512<<10 gives
							// (4096-512)/6 = 597.
							tiles[ tileIndex ].releaseCooldown = (4096 - (shotSpeed>>10)) / 6;
						} else {
							tiles[ tileIndex ].releaseLatch = false;
						}
						
					} else {
						tiles[ tileIndex ].releaseCooldown -= frameDelta;
					}
				}
				break;
		}
		if ( tiles[ tileIndex ].landed ) {
			// The landing sound plays only when there is no tile in direction 3 or that tile is
			// resting.
			if ( (neighbor = neighbors[slotBase + 3]) == -1 || tiles[ neighbor ].lift == 0 ) {
				playSound( 10, 128, 1 );
			}
			tiles[ tileIndex ].landed = false;
			if ( gameState.bannerTextId == 199 ) {
				gameState.bannerTextId = 0;
			}
		}
		if ( playState == 7 && gameState.settleTimer <= 0 ) {
			if ( gameState.tilesRemoved ) {
				
			} else {
			if ( tiles[ tileIndex ].type == 7 ) {
				tiles[ tileIndex ].litLinkCount += lightPathFrom(tileIndex,0);
				if ( tiles[ tileIndex ].litLinkCount > 0  ) {
					if ( tiles[ neighbors[ slotBase + 0 ] ].scored ) {
						nextRandom();
					}
				}
				
			}
			if ( tiles[ tileIndex ].type == 3 ) {
				if (  isSideOpen(tileIndex, 0) ) {
					tiles[ tileIndex ].litLinkCount += lightPathFrom(tileIndex, 0 );
				}
				if (  isSideOpen(tileIndex, 1) ) {
					tiles[ tileIndex ].litLinkCount += lightPathFrom(tileIndex, 1 );
				}
				if (  isSideOpen(tileIndex, 5) ) {
					tiles[ tileIndex ].litLinkCount += lightPathFrom(tileIndex, 5);
				}
			}
			if ( gameState.settledSinceTurn && gameState.pathLit ) {
				gameState.chainStreak++;
				if ( gameState.levelUpTimer <= 0 ) {
					gameState.chainReactionTimer = 3000;
					gameState.bannerTextId = 200;
					gameState.bannerOffset = 8192;
				}
				vibrate(70);
				playSound( 15, 128, 1 );
				gameState.settledSinceTurn = false;
			}
			if ( limitedBoard == false || tiles[ tileIndex ].column < 0 ) {
				if ( tiles[ tileIndex  ].type == 8 ) {
					if ( tiles[ tileIndex ].releaseDue ) {
						tiles[ tileIndex ].releaseDue = false;
						launchDrop(tileIndex, 3, false, tileIndex);
					}
				}
				
				if ( tiles[ tileIndex ].type == 3 ) {
					if ( tiles[ tileIndex ].releaseDue ) {
						if ( tiles[ tileIndex  ].rotation == 2 ) {
							tiles[ tileIndex ].releaseDue = false;
							launchDrop(tileIndex, 2, false, tileIndex);
						}
						if ( tiles[ tileIndex  ].rotation == 3 ) {
							tiles[ tileIndex ].releaseDue = false;
							launchDrop(tileIndex, 3, false, tileIndex);
						}
						if ( tiles[ tileIndex  ].rotation == 4 ) {
							tiles[ tileIndex ].releaseDue = false;
							launchDrop(tileIndex, 4, false, tileIndex);
						}
					}
					
				}
			}
			}
		}
		removeDropsAtTile(tileIndex,false);
	}

private static void removeDropsAtTile( int tileIndex, boolean forced ) {
		// Lit tiles past index 4 never absorb shots.
		if ( tileIndex > 4 && tiles[ tileIndex ].lit ) {
			return;
		}
		for(int shot = 0; shot < 50; shot++) {
			if ( shots[ shot ].active ) {
				boolean absorbed = false;
				if ( ( tiles[ shots[ shot ].fromTile ].type == 9 || tiles[ shots[ shot ].toTile ].type == 9 || forced ) ) {
					// A shot within 486 units of the tile, on the 8192 scale, is absorbed; a
					// returning one adds a penalty.
					if ( ( (approxDistance((tiles[ tileIndex ].screenX - shots[ shot ].x) << 16, (tiles[ tileIndex ].screenY - shots[ shot ].y) << 16)) >> 16 ) < 486 ) {
						absorbed = true;
					}
				}
				if ( absorbed ) {
					playSound( 13, 128, 1 );
					shots[ shot ].active = false;
					if ( shots[ shot ].fromPath ) {
						returnDropToSupply();
					}
				}
			}
		}
		
	}

private static boolean isSideOpen( int tileIndex, int side ) {
		int linked = 0;
		byte column = tiles[ tileIndex ].column;
		// A limited board links nothing right of column 0, and there column 0 has no sides 1 and
		// 2. Column -2 has no sides 4 and 5, and column 2 has no sides 1 and 2.
		if ( column > 0 && limitedBoard ) {
			
			return false;
		}
		if ( column == 0 && limitedBoard && ( side == 1 || side == 2  ) ) {
			
			return false;
		}
		if ( tiles[ tileIndex ].column == -2 ) {
			if ( side == 5 || side == 4 ) {
				
				return false;
			}
		}
		if ( tiles[ tileIndex ].column == 2 ) {
			if ( side == 2 || side == 1 ) {
				
				return false;
			}
		}
		if ( connections[( tileIndex * 6) + side ] != 0 ) {
			linked = 1;
		}
		if ( linked != 0 ) {
			return true;
		}
		
		return false;
	}

private static int rotateTileAt( int col, int row, int turn ) {
		int tileIndex;
		gameState.settledSinceTurn = false;
		gameState.chainStreak = 0;
		
		// The index is col plus row times boardWidth and must fall within the 30 tiles.
		if ( ( tileIndex = col + (row * boardWidth) ) < 0 || tileIndex >= 30 ) {
			
			return -1;
		}
		if ( tiles[ tileIndex ].lit ) {
			
			return -1;
		}
		if ( tiles[ tileIndex ].lit == false ) {
			// Rows -2 and 3 never rotate.
			if ( tiles[ tileIndex ].row != -2 && tiles[ tileIndex ].row != 3 && tiles[ tileIndex ].lit == false ) {
				playSound( 9, 128, 1 );
				tiles[ tileIndex ].rotation -= turn;
				tiles[ tileIndex ].rotation = wrapDirection(tiles[ tileIndex ].rotation);
			}
		}
		if ( tiles[ tileIndex ].type < 5 ) {
			// The cursor is stored offset by two, so a col of 2 stores column 0.
			cursorCol = col - 2;
			cursorRow = row - 2;
		}
		
		removeDropsAtTile( tileIndex, true );
		return tileIndex;
	}

private static int lightPathFrom( int tileIndex, int side) {
	int neighbor;
		if ( ( neighbor = neighbors[( tileIndex * 6) + side ] ) == -1 ) {
			return 0;
		}
		if ( tiles[ neighbor ].column > 0 && limitedBoard ) {
			return 0;
		}
		// The neighbour must open the side facing back, direction side+3 wrapped, for the link to
		// hold.
		int backSide = wrapDirection( side + 3 );
		
		if (  isSideOpen(neighbor, backSide ) ) {
			// Propagation goes on only through sides 0, 1 and 5 of each reached tile.
			if (  isSideOpen(neighbor, 0) ) {
				lightPathFrom(neighbor, 0 );
			}
			if (  isSideOpen(neighbor, 1 ) ) {
				lightPathFrom(neighbor, 1 );
			}
			if (  isSideOpen(neighbor, 5 ) ) {
				lightPathFrom(neighbor, 5);
			}
			tiles[ neighbor ].litLinkCount++;
			if ( tiles[ neighbor ].type == 8 || tiles[ neighbor ].type == 3 || tiles[ neighbor ].lit) {
				if ( tiles[ neighbor ].lit == false && tiles[ neighbor ].flowLaunched == false ) {
					launchDrop(neighbor, wrapDirection(side + 3),true,neighbor);
					tiles[ neighbor ].flowLaunched = true;
					tiles[ neighbor ].flowDropsLaunched++;
				} else
				if ( ( tiles[ neighbor ].type == 8 || tiles[ neighbor ].type == 3 ) && tiles[ neighbor ].flowDropsLaunched < tiles[ neighbor ].litLinkCount ) {
					launchDrop(neighbor, wrapDirection(side + 3),true,neighbor);
					tiles[ neighbor ].flowDropsLaunched++;
				}
				
				if ( tiles[ neighbor ].scored == false ) {
					tiles[ neighbor ].scored = true;
					gameState.pendingPoints++;
					addPopup(tiles[ neighbor ].screenX, tiles[ neighbor ].screenY, 1);
				}
				tiles[ neighbor ].lit = true;
				tiles[ tileIndex ].lit = true;
				gameState.pathLit = true;
			}
			return 1;
		}
		
		return 0;
	}

/**
 * Corrects a single wrap only, so the input must lie in -6..11; -1 gives 5 and 7 gives 1.
 */
private static int wrapDirection( int direction ) {
		int wrapped;
		
		if ( ( wrapped = direction ) < 0 ) {
			wrapped += 6;
		}
		if ( wrapped > 5 ) {
			wrapped -= 6;
		}
		
		return wrapped;
	}

  private static boolean moveDrop(int shotIndex, int elapsed) {
    int speed;
    switch (gameMode) {
      case 183:
        speed = 512 + ((gameState.level - 1) * 6);
        gameState.releaseInterval = 10000 - ((gameState.level - 1) / 5) * 100;
        gameState.releaseInterval -= gameState.levelFlowDrops * 40;
        if ( gameState.releaseInterval < 1000  ) {
        	gameState.releaseInterval = 1000;
        }
        speed += gameState.levelFlowDrops * 10;
        break;
      case 188:
      case 189:
        speed = 512 + (gameState.tilesCleared * 10);
        break;
      case 190:
        speed = 768 + (gameState.tilesCleared * 15);
        break;
      case 191:
        speed = 1024 + (gameState.tilesCleared * 20);
        break;
      case 192:
        speed = 1024;
        break;
      default:
        speed = 512;
        break;
    }
    // The per-mode speed grows with progress and is capped at 4096 before scaling by elapsed.
    if ( speed > 4096) {
      speed = 4096;
    }
    shotSpeed = speed * elapsed;
    int step = shotSpeed;
    if (shots[shotIndex].curving) {
      step = 4608 * elapsed;
    }
    int dx = shots[shotIndex].targetX - shots[shotIndex].x;
    int dy = shots[shotIndex].targetY - shots[shotIndex].y;
    int distance;
    // Zero distance becomes 1 so the per-axis step never divides by zero.
    if ((distance = approxDistance(dx << 16, dy << 16) >> 16) == 0) {
      distance = 1;
    }
    // A shot heading up with more than 648 left jumps to its target and takes no step in this
    // call.
    if ((dy < 0) && (distance > 648)) {
      shots[shotIndex].x = shots[shotIndex].targetX;
      shots[shotIndex].y = shots[shotIndex].targetY;
      step = 0;
      distance = 0;
    }
    if (distance < 648) {
      shots[shotIndex].nearTarget = true;
    } else {
      shots[shotIndex].nearTarget = false;
    }
    if ( shots[shotIndex].fromPath) {
      step *= 2;
    }
    if ( (gameState.flowBoosted) && (shots[shotIndex].fromPath)) {
      step <<= 2;
    }
    shots[shotIndex].travelled += step;
    // The step is scaled to length step>>10 along the line to the target: dx 1000, dy 0 and a step
    // of 10240 give a stepX of 10.
    int stepX = (dx * step) >> 10;
    int stepY = (dy * step) >> 10;
    if (distance != 0) {
      stepX /= distance;
      stepY /= distance;
    }
    step = step >> 10;
    // A curving shot rises while progress is below 200 and falls after, and its sideways step is
    // doubled.
    if (( shots[shotIndex].curving) && (shots[shotIndex].arcTime < 400)) {
      shots[shotIndex].arcTime += elapsed;
      if (shots[shotIndex].arcTime < 400) {
        stepY = -(((200 - shots[shotIndex].arcTime) * step) / 200);
      } else {
        stepY = (((shots[shotIndex].arcTime - 200) * step) / 200);
      }
      stepX = (stepX * 100 / 50);
    }
    shots[shotIndex].x += stepX;
    shots[shotIndex].y += stepY;
    if ( (stepY > 324)) {
      shots[shotIndex].nearTarget = true;
    }
    // At the end of its arc a curving shot is re-aimed at the target tile's centre and keeps
    // flying. Only a straight shot returns true on arrival.
    if (distance <= step) {
      if (shots[shotIndex].curving) {
        shots[shotIndex].curving = false;
        int tileY = tiles[shots[shotIndex].toTile].row + 1;
        tileY *= 38;
        tileY += 19;
        if ((tiles[shots[shotIndex].toTile].column & 1) == 0) {
          tileY += 19;
        }
        int screenY = (tileY + (boardY + shakeOffsetY));
        int targetY = (screenY << 13) / 320;
        shots[shotIndex].targetY = targetY;
        return false;
      }
      return true;
    }
    return false;
  }

  private static void launchDrop(int sourceTile, int direction, boolean returning, int originTile) {
    if (((gameState.dropsLeft > 0) && ( gameState.releaseInterval != 0)) || (returning)) {
      if ( gameState.tilesMoving) {
       return;
      }
      if (( tiles[sourceTile].flowDropsLaunched > 0) && (!returning)) {
        return;
      }
      int startX = tiles[sourceTile].screenX;
      int startY = tiles[sourceTile].screenY;
      // Shots come from a fixed pool of 50. The first idle slot is used, and when all are busy
      // nothing fires.
      for (int slot = 0; slot < 50; slot++) {
        if (!shots[slot].active) {
          shots[slot].fromTile = sourceTile;
          shots[slot].toTile = neighbors[(sourceTile * 6) + direction];
          // With no neighbour in that direction the slot stays idle and nothing is launched.
          if (shots[slot].toTile == -1) {
            playSound(13, 128, 1);
            shots[slot].active = false;
            if ( shots[slot].fromPath) {
              returnDropToSupply();
            }
            return;
          }
          shots[slot].active = true;
          shots[slot].x = startX;
          shots[slot].y = startY;
          shots[slot].blocked = false;
          shots[slot].curving = false;
          shots[slot].arcTime = 0;
          shots[slot].direction = direction;
          int tileX = (tiles[shots[slot].toTile].column << 5);
          int tileY = (tiles[shots[slot].toTile].row + 1) * 38;
          if ((gameMode != 192) && (!returning) && (gameState.dropsLeft > 0) && (tiles[sourceTile].type == 8)) {
            tileY -= 19;
          }
          tileY += 19;
          if ((tiles[shots[slot].toTile].column & 1) == 0) {
            tileY = (tileY + 19);
          }
          int pixelX = (tileX + ( boardX + shakeOffsetX ) );
          int pixelY = (tileY + (boardY + shakeOffsetY ));
          int targetX = (pixelX << 13) / 240;
          int targetY = (pixelY << 13) / 320;
          shots[slot].targetX = targetX;
          shots[slot].targetY = targetY;
          shots[slot].fromPath = returning;
          shots[slot].originTile = originTile;
          shots[slot].fromTile = originTile;
          shots[slot].unsplit = true;
          if (( tiles[sourceTile].type == 8) || ( tiles[sourceTile].type == 3)) {
            if (returning) {
              playSound(14, 128, 1);
              gameState.multiplier++;
              if (gameState.multiplier > gameState.bestMultiplier) {
                gameState.bestMultiplier = gameState.multiplier;
              }
              gameState.flowDropsSent++;
              gameState.levelFlowDrops++;
              if (gameState.multiplier > 1) {
                comboTimer = 1250;
              }
              nextRandom();
              gameState.flowDropsInFlight++;
              // After a type 8 tile fires, the other of tiles 1 and 3 is set half a period ahead,
              // so the two alternate.
              if (tiles[sourceTile].type == 8) {
                tiles[sourceTile].releaseTimer = 0;
                if (sourceTile == 1) {
                  tiles[3].releaseTimer = (gameState.releaseInterval >> 1);
                } else {
                  tiles[1].releaseTimer = (gameState.releaseInterval >> 1);
                }
                tiles[1].releaseCooldown = 0;
                tiles[3].releaseCooldown = 0;
              }
            } else {
              playSound(12, 128, 1);
            }
            // Each non-returning launch spends one dropsLeft; returnDropToSupply gives them back up
            // to 14.
            if ((gameMode != 192) && (gameState.dropsLeft > 0) && (!returning)) {
              gameState.dropsLeft--;
              if ( frameDelta < 150) {
                // Such a shot starts at x 4096, mid-width, at supplyRowY, not at its tile.
                shots[slot].x = 4096;
                shots[slot].y = ((supplyRowY << 13) / 320);
                if (tiles[sourceTile].type == 8) {
                  shots[slot].curving = true;
                  shots[slot].arcTime = 0;
                }
              }
            }
          }
          return;
        }
      }
    }
  }

  private static void returnDropToSupply() {
    gameState.dropsLeft++;
    if (gameState.dropsLeft > 14) {
      gameState.dropsLeft = 14;
    }
  }

  private static boolean canDropFlow(int shotIndex, int tileIndex, int side, int attempt) {
	  boolean allowed = false;
    int neighbor = neighbors[(tileIndex * 6) + side];
    if ((tiles[tileIndex].column == 0) && (limitedBoard)) {
      if ((side == 1) || (side == 2)) {
        return false;
      }
    }
    if (neighbor == -1) {
      return false;
    }
    if ( isSideOpen(tileIndex, side) ) {
      if (!shots[shotIndex].fromPath) {
        allowed = true;
      } else
      if ((tiles[neighbor].lit) && ((attempt == 1) || ((tiles[neighbor].litLinkCount - tiles[neighbor].incomingFlowDrops) > 0))) {
        allowed = true;
      }
    }
    return allowed;
  }

  private static boolean routeDrop(int shotIndex, int tileIndex, int side) {
    boolean assigned = false;
    int neighbor = neighbors[(tileIndex * 6) + side];
    // The old target becomes the source even when the new neighbour is -1.
    shots[shotIndex].fromTile = shots[shotIndex].toTile;
    shots[shotIndex].toTile = neighbor;
    if (shots[shotIndex].toTile != -1) {
      shots[shotIndex].direction = side;
      int tileX = (tiles[shots[shotIndex].toTile].column << 5);
      int tileY = (tiles[shots[shotIndex].toTile].row + 1) * 38;
      tileY += 19;
      if ((tiles[shots[shotIndex].toTile].column & 1) == 0) {
        tileY = (tileY + 19);
      }
      int pixelX = (tileX + (boardX + shakeOffsetX));
      int pixelY = (tileY + (boardY + shakeOffsetY));
      int targetX = (pixelX << 13) / 240;
      int targetY = (pixelY << 13) / 320;
      shots[shotIndex].targetX = targetX;
      shots[shotIndex].targetY = targetY;
      assigned = true;
      if ( shots[shotIndex].fromPath) {
        // incomingFlowDrops counts the returning shots bound for a tile; canDropFlow subtracts it from litLinkCount.
        tiles[shots[shotIndex].toTile].incomingFlowDrops++;
      }
    }
    return assigned;
  }

  private static void drawDrops() {
    int i = 0;
    int screenX;
    int screenY;
    for (; i < shots.length; i++) {
      if (shots[i].active
          && !gameState.boardHidden) {
        // Positions are fixed point, 0..8192 across the screen, so x * 240 >> 13 gives a pixel
        // column; for example x = 4096 gives 4096 * 240 >> 13 = 120, and y = 4096 gives 160.
        screenX = (shots[i].x * 240) >> 13;
        screenY = (shots[i].y * 320) >> 13;
        // When blocked is set it wins over fromPath; other shots use frame 2.
        if (shots[i].blocked) drawFrame(6, screenX, screenY, 3, 0);
        else if (shots[i].fromPath)
          drawFrame(4, screenX, screenY, 3, 0);
        else drawFrame(2, screenX, screenY, 3, 0);
      }
    }
  }

  /**
   * This takes the first slot whose timer has run out. If all slots are busy, the popup is dropped
   * without notice.
   */
  private static void addPopup(int x, int y, int text) {
    for (int i = 0; i < popups.length; i++) {
      if (popups[i].timer <= 0) {
        popups[i].x = x;
        popups[i].y = y;
        popups[i].timer = 600;
        popups[i].value = text;
        return;
      }
    }
  }

  private static void drawPopups() {
    for (int i = 0; i < popups.length; i++) {
      // Clearing comes before the timer test, so no popup is drawn in the frame that clears them.
      if (dialogVisible) {
        popups[i].timer = 0;
      }
      if (popups[i].timer > 0) {
        int x = popups[i].x;
        int y = popups[i].y;
        // This uses the same 0..8192 to pixel mapping as drawDrops.
        int screenX = (x * 240) >> 13;
        y = (y * 320) >> 13;
        // Appending to an empty buffer turns the int value into its decimal text.
        drawLabel(7,
            new StringBuffer()
                .append("")
                .append(popups[i].value)
                .toString(),
            screenX, y, 33);
      }
    }
  }

  /**
   * Each unlock tests its own bit in settings bytes 6..13 and fires only while that bit is clear.
   * gameMode picks which counter thresholds apply; the checks after the switch run on every
   * call.
   */
  private static void checkUnlocks() {
    switch (gameMode) {
      case 183:
        if (gameState.level > 5
            && (settings[7] & 4) == 0)
          showUnlock(1, 4, 164, 114);
        if (gameState.level > 15
            && (settings[7] & 8) == 0)
          showUnlock(1, 8, 165, 115);
        if (gameState.level > 25
            && (settings[9] & 1) == 0)
          showUnlock(3, 1, 166, 116);
        if (gameState.level > 30
            && (settings[11] & 2) == 0)
          showUnlock(5, 2, 167, 117);
        if (gameState.level > 35
            && (settings[11] & 4) == 0)
          showUnlock(5, 4, 168, 118);
        if (gameState.level > 40
            && (settings[13] & 2) == 0)
          showUnlock(7, 2, 163, 113);
        break;
      case 189:
        if ((settings[6] & 4) == 0
            && gameState.score > 2500)
          showUnlock(0, 4, 128, 78);
        if ((settings[6] & 8) == 0
            && gameState.score > 5000)
          showUnlock(0, 8, 129, 79);
        if ((settings[8] & 2) == 0
            && gameState.score > 7500)
          showUnlock(2, 2, 130, 80);
        if ((settings[10] & 2) == 0
            && gameState.score > 10000)
          showUnlock(4, 2, 131, 81);
        if ((settings[12] & 1) == 0
            && gameState.score > 15000)
          showUnlock(6, 1, 132, 82);
        break;
      case 190:
        if ((settings[6] & 0x10) == 0
            && gameState.score > 2500)
          showUnlock(0, 16, 133, 83);
        if ((settings[8] & 4) == 0
            && gameState.score > 5000)
          showUnlock(2, 4, 134, 84);
        if ((settings[10] & 4) == 0
            && gameState.score > 7500)
          showUnlock(4, 4, 135, 85);
        if ((settings[10] & 8) == 0
            && gameState.score > 10000)
          showUnlock(4, 8, 136, 86);
        if ((settings[12] & 2) == 0
            && gameState.score > 15000)
          showUnlock(6, 2, 137, 87);
        break;
      case 191:
        if ((settings[6] & 0x20) == 0
            && gameState.score > 2000)
          showUnlock(0, 32, 138, 88);
        if ((settings[8] & 8) == 0
            && gameState.score > 3000)
          showUnlock(2, 8, 139, 89);
        if ((settings[10] & 0x10) == 0
            && gameState.score > 4000)
          showUnlock(4, 16, 140, 90);
        if ((settings[12] & 4) == 0
            && gameState.score > 5000)
          showUnlock(6, 4, 141, 91);
        if ((settings[12] & 8) == 0
            && gameState.score > 6000)
          showUnlock(6, 8, 142, 92);
        break;
    }
    if (gameState.chainStreak >= 3
        && (settings[7] & 2) == 0)
      showUnlock(1, 2, 155, 105);
    if (gameState.chainStreak >= 4
        && (settings[8] & 0x40) == 0)
      showUnlock(2, 64, 156, 106);
    if (gameState.chainStreak >= 5
        && (settings[10] & 0x80) == 0)
      showUnlock(4, 128, 157, 107);
    if ((settings[7] & 0x10) == 0
        && gameState.multiplier >= 10)
      showUnlock(1, 16, 160, 110);
    if ((settings[9] & 0x80) == 0
        && gameState.multiplier >= 20)
      showUnlock(3, 128, 161, 111);
    if ((settings[11] & 1) == 0
        && gameState.multiplier >= 25)
      showUnlock(5, 1, 162, 112);
    if ((settings[13] & 4) == 0
        && gameState.multiplier >= 30)
      showUnlock(7, 4, 169, 119);
    if ((settings[13] & 8) == 0
        && gameState.multiplier >= 35)
      showUnlock(7, 8, 170, 120);
    if (limitedBoard) {
      if (gameState.allOutletsTimer > 0
          && (settings[10] & 1) == 0)
        showUnlock(4, 1, 127, 77);
      // Because of the else, only one of these two can fire per call. When multiplier is 3 or
      // more and bit 1 of byte 8 is still clear, the lower unlock has to wait for a later call.
      if (gameState.multiplier >= 3
          && (settings[8] & 1) == 0)
        showUnlock(2, 1, 126, 76);
      else if (gameState.multiplier >= 1
          && (settings[6] & 2) == 0)
        showUnlock(0, 2, 125, 75);
      // While bonusTimer stays at 0 or below, this adds 99 to pendingPoints on every call.
      // Setting it to 3000 ends that, but only when levelUpTimer is at 0 or below.
      if (gameState.multiplier > 0
          && gameState.bonusTimer <= 0) {
        playSound(15, 128, 1);
        vibrate(70);
        gameState.pendingPoints += 99;
        if (gameState.levelUpTimer <= 0) {
          gameState.bonusTimer = 3000;
          gameState.bannerTextId = 201;
          gameState.bannerOffset = 8192;
        }
      }
    }
  }

  /**
   * Group g sets a bit in settings[6 + g], so the same check in checkUnlocks never fires again.
   * Groups share description strings in pairs: 0-1 use 67, 2-3 use 68, 4-5 use 69 and 6-7 use 70.
   * Any other group sets no bit and uses 67.
   */
  private static void showUnlock(int group, int bit, int titleIndex, int bodyIndex) {
    clearKeys();
    playSound(21, 128, 1);
    vibrate(200);
    switch (group) {
      case 0:
        settings[6] |= bit;
        showMessage(strings[titleIndex],
            strings[67], strings[bodyIndex]);
        break;
      case 1:
        settings[7] |= bit;
        showMessage(strings[titleIndex],
            strings[67], strings[bodyIndex]);
        break;
      case 2:
        settings[8] |= bit;
        showMessage(strings[titleIndex],
            strings[68], strings[bodyIndex]);
        break;
      case 3:
        settings[9] |= bit;
        showMessage(strings[titleIndex],
            strings[68], strings[bodyIndex]);
        break;
      case 4:
        settings[10] |= bit;
        showMessage(strings[titleIndex],
            strings[69], strings[bodyIndex]);
        break;
      case 5:
        settings[11] |= bit;
        showMessage(strings[titleIndex],
            strings[69], strings[bodyIndex]);
        break;
      case 6:
        settings[12] |= bit;
        showMessage(strings[titleIndex],
            strings[70], strings[bodyIndex]);
        break;
      case 7:
        settings[13] |= bit;
        showMessage(strings[titleIndex],
            strings[70], strings[bodyIndex]);
        break;
      default:
        showMessage(strings[titleIndex],
            strings[67], strings[bodyIndex]);
        break;
    }
    saveOptions();
  }

  private static void showMessage(String title, String description, String name) {
    resetNodes();
    StringBuffer sb;
    (sb = new StringBuffer())
        .append('\u0016');
    sb.append(title);
    sb.append(description);
    sb.append(name);
    title = sb.toString();
    openDialog(title, 1235, true, false);
  }

  private static void createScrollButtons(int width, int height) {
    int uiMargin = 18;
    scrollUpButton = createNamedNode(1010, 0, "", 95,
        width - uiMargin - 24, 50, 50);
    scrollDownButton = createNamedNode(1011, 0, "", 95, height - 8, 50, 50);
    setFlag(scrollUpButton, 128, false);
    setFlag(scrollDownButton, 128, false);
    setPriority(scrollUpButton, 1234);
    setPriority(scrollDownButton, 1234);
  }

  /**
   * Levels 1 to 5 map to frames 3 to 7. Any other level falls back to frame 3.
   */
  private static int fontStyleForTag(int level) {
    switch (level) {
      case 1:
        return 3;
      case 2:
        return 4;
      case 3:
        return 5;
      case 4:
        return 6;
      case 5:
        return 7;
      default:
        return 3;
    }
  }

  private static void drawLoadingSpinner() {
    fillGradient(0, 0, 240, 320, 0x73BD, 0xFFFF, 64);
    for (int i = 0; i < 8; i++) {
      // Red and green stay full while blue fades with i. At i = 0 blue is 255, and at i = 7 it is
      // 255 * 1 / 8 = 31.
      int color = 0xFFFF00 | (255 * (8 - i) / 8);
      // Each step of 32 entries is 1/16 of the 512-entry table, so the 8 dots cover half a turn.
      int offset = (i << 5);
      int dx = (sineTable[((currentTime >> 2) + offset) % 512] * 30) >> 14;
      // Adding 128, a quarter of the table, gives the cosine. With the >> 14 and the factor of 30,
      // the dots sit on a radius of about 30 px around 120,240.
      int dy = (sineTable[((currentTime >> 2) + offset + 128) % 512] * 30) >> 14;
      graphics.setColor(color);
      graphics.fillArc(120 + dx, 240 + dy, 7, 7, 0, 360);
    }
    // The text is drawn only once initialized is set; until then only the spinner shows.
    if (!initialized)
      return;
    drawLabel(0, strings[19], 120, 40, 33);
  }
}
