import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static int[] intTable;
	private static int readOffset;
	private static int readLength;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static byte[] imageData = new byte[23103];
	private static int imageDataLength;
	private static byte[] imageDataCopy = new byte[23103];
	private static int imageDataCopyLength;
	private static int tickCount = 0;
	private static Font boldFont = Font.getFont(64, 1, 16);
	private static int pressedKey = -1;
	private static int releasedKey = -1;
	private static int elapsedTime;
	private static int lastTime;
	private static int frameDelta;
	private static int frameTime;
	private static byte[] settings;
	private static byte[] fontBytes;
	private static short[] fontData;
	private static int[] valueTable;
	private static int loadIndex;
	private static String[] strings = new String[235];
	private static int loadCount = 0;
	private static Graphics graphics;
	private static ByteArrayOutputStream byteOut;
	private static DataOutputStream dataOut;
	private static boolean hasSave;
	private static boolean hasSound;
	private static int pendingAction;
	private static boolean pauseRequested;
	private static boolean hasInputFocus;
	private static int inputState;
	private static int[] counters = new int[5];
	private static int[] menuHistory = new int[9];
	private static int activeIndex;
	private static int overlayState;
	private static Actor[] actors;
	private static int sceneState;
	private static int scrollOffset;
	private static String statusText;
	private static short[] lineOffsets = new short[300];
	private static short[] digitTable = new short[80];
	private static int heightCount;
	private static int lineTotal;
	private static int stepTolerance;
	private static int lastPageIndex;
	private static int boundsH;
	private static int anchorX;
	private static int anchorY;
	private static int anchorMode;
	private static int pageIndex;
	private static Random random;
	private static String promptText;
	private static boolean isSelectMode;
	private static String helpText;
	private static int dialogTarget;
	private static int dialogId2;
	private static int fadeTimer;
	private static int scrollUpButton;
	private static int scrollDownButton;
	private static int closeDelay;
	private static int contentHeight;
	private static boolean dialogAllowsClose;
	private static int sliderNode;
	private static int sliderTop;
	private static int sliderBottom;
	private static int menuLeft;
	private static int menuRight;
	private static int menuTop;
	private static int currentTrophy;
	private static int arrowLeft;
	private static int arrowRight;
	private static int pageCount;
	private static int sliderInset;
	private static int detailTop;
	private static int overrideId;
	private static int[] iconData;
	private static int[] cellData;
	private static short[] sineTable;
	private static int[] scratchInts;
	private static boolean gameOver;
	private static int bannerState;
	private static GameState gameState;
	private static int[] buttonIds;

	private static boolean stepSelection(int mode)
	{
		if (mode == 1)
		{
			// Forward step: scans for the first line more than stepTolerance below the current
			// top, or past lastPageIndex, then backs up one line so the new top is the last line
			// still within reach. If the scan runs off the end, nothing moves and false is
			// returned.
			for (int i = pageIndex + 1; i < lineTotal; i++)
			{
				if (((lineOffsets[i] - lineOffsets[pageIndex]) <= stepTolerance) && (i <= lastPageIndex))
				{
					continue;
				}
				i--;
				if (pageIndex != i)
				{
					pageIndex = i;
				}
				else
				{
					// When even the next line is out of reach, advance by one anyway so each step
					// always moves.
					pageIndex += 1;
				}
				// Scroll positions are in 10-bit fixed point, and the argument is the distance
				// from the current scrollOffset rather than an absolute target.
				startScroll(500, (lineOffsets[pageIndex] << 10) - scrollOffset);

				return true;
			}
		}
		if (mode == 3)
		{
			if (pageIndex == 0)
			{
				return false;
			}
			int i;
			i = pageIndex;
			// Backward step mirrors mode 1: walk up until a line lies more than stepTolerance
			// above the old top, then come back one line.
			while (pageIndex > 0)
			{
				pageIndex -= 1;
				if ((lineOffsets[i] - lineOffsets[pageIndex]) > stepTolerance)
				{
					pageIndex += 1;
					// Guarantees at least one line of movement when the previous line alone
					// exceeds the tolerance.
					if (i == pageIndex)
					{
						pageIndex += -1;
					}
					startScroll(500, (lineOffsets[pageIndex] << 10) - scrollOffset);
					return true;
				}
			}
			// Reached the top without exceeding the tolerance, so land exactly on line 0.
			pageIndex = 0;
			startScroll(500, (lineOffsets[pageIndex] << 10) - scrollOffset);

			return true;
		}

		return false;
	}

	private static int charGlyphIndex(int index, char c)
	{
		// fontData holds per-font start offsets with font 3 stored first, so index must be 3 or
		// more. Consecutive entries bound the glyph range of one font.
		for (int i = 0; i < (fontData[48 + (index + 1 - 3)] - fontData[48 + (index - 3)]); i++)
		{
			if (fontData[54 + (fontData[48 + (index - 3)] + i)] == c)
			{
				return i;
			}
		}
		// A character missing from the font falls back to glyph 0.
		return 0;
	}

	private static void drawText(int index, String text, int x, int y)
	{
		for (int i = 0; i < text.length(); i++)
		{
			int index2;
			index2 = charGlyphIndex(index, text.charAt(i));
			short frame;
			// Frame numbers are stored plus one. A value of 0 means the glyph has no image, but
			// its advance still moves x.
			if ((frame = fontData[2745 + (fontData[2739 + (index - 3)] + index2)]) > 0)
			{
				drawFrame(frame - 1, x + fontBytes[1295 + (fontData[36 + (index - 3)] + index2)],
					y + fontBytes[2590 + (fontData[42 + (index - 3)] + index2)], 20,
					0);
			}

			x += fontBytes[0 + (fontData[30 + (index - 3)] + index2)];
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
	private static int tileDistance(int a, int b)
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
		String result;

		result = buffer.toString();
		return result;
	}

	private static String formatGrouped(int value, String sep)
	{
		return groupDigits((new StringBuffer()).append("").append(value).toString(), sep);
	}

	private static void openDialog(String text, int dialogId, boolean allowClose, boolean flag)
	{
		if (dialogId == 1234)
		{
			return;
		}
		fadeTimer = 0;
		contentHeight = 0;
		dialogId2 = dialogId;
		closeDelay = 1000;
		dialogTarget = dialogId;
		helpText = text;
		dialogAllowsClose = allowClose;

		initScene();
		StringBuffer buffer;
		(buffer = new StringBuffer()).append('\u0016');
		buffer.append(text);
		int top = 125;
		int bottom = 260;
		int left = 28;
		int right = 204;
		if (dialogId2 == 1234 || dialogId2 == 1235)
		{
			top = 78;
		}
		// This reduces to hasSave && hasSound. Unless that holds or flag is set, the dialog uses a
		// wider box starting three line spacings down.
		if (!((hasSave && ((hasSound) || !hasSave)) || flag))
		{
			top = lineSpacing(5) +
				(lineSpacing(5) >> 1) << 1;

			bottom = 285;
			left = 20;
			right = 220;
		}
		layoutText(3, buffer.toString(), left + 8, top, right - left - 16, bottom - top, 0, 0, 8, true);
		// contentHeight must be captured here, before createButtons places the buttons from it.
		contentHeight = boundsH;

		setCurrentPage(-1, true);
		isSelectMode = true;

		initScene();
		createButtons(top, top + contentHeight);
		if (allowClose)
		{
			textWidth(3, strings[65]);
			// The close button is right-aligned in the top bar with 16 px of padding on each side
			// of its label.
			int width = textWidth(3, strings[getScreenState()]) + 32;
			int node;
			setFlag(node = createLabeledNode(6, 0, strings[getScreenState()], 240 - width, 0, width, 32), 128, false);

			addEvent(node, 65536 * 3 + 8, 1);
		}
	}

	private static void drawBackdrop()
	{
		if (!(isSelectMode || gameOver))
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
				// Tiles frame 1 every 35 px across the 240x320 screen. With isSelectMode alone,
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

	private static void drawHud()
	{
		int offset = 0;
		if (isNoneKey(hasInputFocus && activeIndex >= 0 ? counters[activeIndex] : 0))
		{
			return;
		}
		// The shrink-in animation only runs while frames take under 150 ms and both hasSave and
		// hasSound are set. Otherwise it jumps straight to the finished state.
		if (frameDelta < 150 && hasSave && !(!hasSound && hasSave))
		{
			if (fadeTimer < 1000)
			{
				short wave = sineTable[fadeTimer % sineTable.length];

				fadeTimer += frameDelta;
				int scale = wave / 724;
				int h;
				int w;
				// The box inset shrinks towards 0 as fadeTimer approaches 1000, scaled by the
				// current sine sample.
				offset = (h = ((w = (1000 - fadeTimer) * scale / 1000) << 8)) / 362;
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
		if (dialogId2 == 1234 || dialogId2 == 1235)
		{
			top = offset + 62;
		}
		int height = contentHeight + 32 - offset * 2;
		if (!hasSave || !hasSound && hasSave)
		{
			left = 12;
			top = (lineSpacing(5) + (lineSpacing(5) >> 1) << 1) -
				16;
			width = 216;
		}

		graphics.setColor(12982784);
		graphics.fillRect(left, top, width, height);
		graphics.setColor(16777215);
		paintText(anchorMode, anchorX, anchorY, scrollOffset >> 10);

		setFlag(scrollUpButton, 64, scrollOffset > 0);
		// Bit 64 shows each scroll button only while text remains in that direction. heightCount
		// must be at least 1.
		setFlag(scrollDownButton, 64, scrollOffset < (lineOffsets[heightCount - 1] << 10));
	}

	private static void closeDialog()
	{
		// closeDelay, set to 1000 on open, must run down to 0 before the dialog can close.
		if (closeDelay > 0)
		{
			return;
		}
		setCurrentPage(0, true);

		initScene();
		isSelectMode = false;
		// Both delays are re-armed inside this branch so it does not fire again on the next close.
		if ((gameState.progress > 40 && bannerState != 8) && gameState.promptCooldown <= 0)
		{
			closeDelay = 1000;
			settings[4] = 0;
			deleteSave();

			resetScreen();
			showHelpMessage();

			gameState.promptCooldown = 2000;
		}
	}

	private static void openTrophyList(int count, int selected, boolean flag)
	{
		int unit = lineSpacing(5);

		detailTop = (lineSpacing(5) +
			(lineSpacing(5) >> 1) << 1) - unit + (unit >> 2);
		sliderInset = 0;
		pageCount = count;
		sliderTop = detailTop;
		sliderBottom = 285;
		menuLeft = 0;
		menuRight = 240;
		currentTrophy = 0;

		setLabel(
			sliderNode = createNode(7, 0, menuLeft, sliderTop - 8, menuRight - menuLeft,
				sliderBottom - sliderTop + 16, true),
			"trophyslider");
		int slider = sliderNode;
		int i2 = 1;
		int i3;
		i3 = 1;
		int i4 = slider;
		setMask(slider, i3);
		setFlag(sliderNode, 128, false);

		int listH = sliderBottom - sliderTop + 16;
		int x;
		x = 0;
		// Each entry is a full-screen-wide page placed side by side inside the slider, at x = i *
		// 240.
		for (int i = 0; i < count; i += i2)
		{
			int item;
			setPair(item = createLabeledNode(8, sliderNode, strings[getMenuState()], x, 0, 240, listH), 1, i);
			x += menuRight;

			setFlag(item, 128, false);
			if (i == selected)
			{
				currentTrophy = item;
			}
		}

		paintCell(sliderNode, 1);

		setMask(sliderNode, 896);
		setAttribute(sliderNode, 21, 1);
		setAttribute(sliderNode, 24, 20);
		setAttribute(sliderNode, 25, 0);

		arrowLeft = createLabeledNode(1013, 0, "", -16 + sliderInset,
			sliderTop + ((sliderBottom - sliderTop) >> 1) - 25, 50, 50);
		arrowRight = createLabeledNode(1014, 0, "", (206 - sliderInset),
			sliderTop + ((sliderBottom - sliderTop) >> 1) - 25, 50, 50);

		setFlag(arrowLeft, 128, false);
		setFlag(arrowRight, 128, false);

		createButtons(sliderTop, sliderBottom);
		setPriority(arrowLeft, 1234);
		setPriority(arrowRight, 1234);
		int cur;
		Actor lg;
		// Shifts the slider left so the selected page starts on screen.
		setPosition(sliderNode, -((cur = currentTrophy) == -1 ? 0 : (lg = actors[findItemIndex(cur)]).offsetX), 0);

		// menuTop keeps the slider's target x. slideBack and slideForward move it by one page
		// width.
		menuTop = getLeftSample(sliderNode);
		drawTrophyDetail(getPair(currentTrophy, 1));
		return;
	}

	private static void drawTrophyEntry(int node, int x, int y, int width, int height)
	{
		int kind;
		if ((kind = getPair(node, 0)) == 7)
		{
			setFlag(scrollUpButton, 64, scrollOffset > 0);
			setFlag(scrollDownButton, 64, scrollOffset < (lineOffsets[heightCount - 1] << 10));

			// The arrows hide on the first and last page.
			setFlag(arrowLeft, 64, getPair(currentTrophy, 1) != 0);
			setFlag(arrowRight, 64, getPair(currentTrophy, 1) != pageCount - 1);
		}

		// Only pages that overlap the 240 px screen horizontally are painted.
		if (kind == 8 && x < 240 && x > 0 - width)
		{
			graphics.setColor(12982784);
			graphics.fillRect(x + 8 + sliderInset, y,
				width - 16 - 2 * sliderInset,
				height);
			int textY;
			textY = y;
			textY += 8;
			if ((hasInputFocus && activeIndex >= 0 ? counters[activeIndex] : 0) == 0x10)
			{
				int idx = getPair(node, 1);
				int glyph;
				int code;
				int icon;
				switch (code = (glyph = iconData[idx] - 1) + 1)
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
					icon = ((settings[10] & 64) != 0) ? 69 : 71;
					break;
				case 39:
					icon = ((settings[7] & 16) != 0) ? 67 : 71;
					break;
				case 40:
					icon = ((settings[8] & 128) != 0) ? 68 : 71;
					break;
				case 41:
					icon = ((settings[10] & 128) != 0) ? 69 : 71;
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
				int iconCode = icon;
				int mid = (menuRight - menuLeft) / 2;
				// The first three characters of the title string are dropped, so those strings
				// need at least three characters.
				drawTextAnchored(3, strings[glyph + 122].substring(3), x + mid, textY, 17);

				textY += lineSpacing(3);
				int iconIndex = -1;
				switch (iconCode)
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

				drawFrame(iconIndex, x + mid, textY, 17, 0);

				// 86 px is reserved for the icon. drawTrophyDetail adds the same 86 plus a line
				// spacing, so the two must stay in step.
				textY += 86;
			}

			if (node == currentTrophy)
			{
				graphics.setColor(8947848);
				paintText(anchorMode, x + 24 + sliderInset, textY, scrollOffset >> 10);
			}
		}
	}

	private static void slideBack()
	{
		if (getPair(currentTrophy, 1) == 0)
		{
			return;
		}
		// Moves one page width to the right and does nothing on the first page.
		menuTop = getLeftSample(sliderNode) + (menuRight - menuLeft);
		setTargetPosition(sliderNode, menuTop, 0);
	}

	private static void slideForward()
	{
		if (getPair(currentTrophy, 1) >= pageCount - 1)
		{
			return;
		}
		menuTop = getLeftSample(sliderNode) - (menuRight - menuLeft);
		setTargetPosition(sliderNode, menuTop, 0);
	}

	private static void drawTrophyDetail(int index)
	{
		int top;
		top = detailTop;
		int kind;
		String text;
		if ((kind = hasInputFocus && activeIndex >= 0 ? counters[activeIndex] : 0) == 0x10)
		{
			// The index wraps at 33 iconData entries.
			int i3 = index % 33;
			int i4 = iconData[i3] - 1;
			StringBuffer buffer;
			(buffer = new StringBuffer()).append(strings[i4 + 72]);
			String s2;
			text = s2 = buffer.toString();
			top += 86 + lineSpacing(3);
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
				text = getUnitLabel(kind);
				break;
			}
			default:
				// Other modes lay out no detail text.
				return;
			}
		}
		layoutText(3, text, 7 + sliderInset, top, 194 - (sliderInset << 1), 285 - top, 0, 0, 8, true);

		setCurrentPage(-1, true);
		return;
	}

	private static void drawKeyIcons(int kind)
	{
		if (kind == 5)
		{
			// Kind 5 draws the right-hand key icon and kind 6 the left. Anchor 3 centres the frame
			// on the point. overrideId, when not -1, replaces the state key.
			int y5 = computeHudRight();
			int icon;
			icon = -1;
			int key;
			key = getMenuState();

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
				drawFrame(26, 223, y5, 3, 0);
				drawFrame(icon, 223, y5, 3, 0);
			}
			return;
		}
		if (kind == 6)
		{
			int y6 = computeHudLeft();
			int icon;
			icon = -1;
			int key;
			key = getScreenState();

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
				drawFrame(27, 17, y6, 3, 0);
				drawFrame(icon, 17, y6, 3, 0);
			}
		}
	}
}
