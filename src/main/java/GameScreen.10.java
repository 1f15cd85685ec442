import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

   private static int[] rgbData;
   private static int pngWidth;
   private static int pngHeight;
   private static byte[] iendTag = "IEND".getBytes();
   private static byte[] idatTag = "IDAT".getBytes();
   private static boolean imageReady = false;
   private static byte[] readBuffer = new byte[4096];
   private static byte[] imageData = new byte[23103];
   private static int imageDataLength;
   private static int backBufferLength;
   private static byte[] backBuffer = new byte[23103];
   private static int chunkOffset;
   private static int bufferCount = 0;
   private static byte[] chunkData;
   private static int frameDelay = 100;
   private static Object[] fonts;
   private static boolean fontsLoaded = false;
   /**
    * Proportional face, bold style, large size, in Font constant terms.
    */
   private static Font boldFont = Font.getFont(64, 1, 16);
   private static int pendingState = -1;
   private static int tickCount;
   private static int lastTime;
   private static int cameraX;
   private static int cameraY;
   private static int viewWidth;
   private static int viewHeight;
   private static int frameDelta;
   private static int keyState;
   private static int lastKey;
   private static int pointerX;
   private static int pointerY;
   private static byte[] settings;
   private static byte[] saveData;
   private static short[] gameFlags;
   private static boolean paused;
   private static String[] strings = new String[235];
   private static int stateTimer = 0;
   private static Graphics graphics;
   private static boolean repaintPending = false;
   private static boolean soundOn;
   private static ByteArrayOutputStream byteOut;
   private static ByteArrayInputStream loadBuffer;
   private static DataInputStream input;
   private static boolean hasSave;
   private static boolean hasSound;
   private static boolean hasOverlay;
   private static boolean hasInputFocus;
   private static int[] counters = new int[5];
   private static int activeIndex;
   private static int itemFlags;
   private static String tooltipText;
   private static UiNode[] actors;
   private static int[] nodeOrder;
   private static int menuMode;
   private static int contentHeight;
   private static int adState;
   private static short[] eventQueue = new short[80];
   private static int anchorX;
   private static int anchorY;
   private static int anchorMode;
   private static String dialogText2;
   private static int dialogId;
   private static boolean dialogFlag;
   private static boolean pendingDialog;
   private static boolean clearPopups;
   private static String dialogText3;
   private static int dialogTarget;
   private static int fadeTimer;
   private static boolean dialogAllowsClose;
   private static int backColor;
   private static int bgX;
   private static int bgStep;
   private static int overrideId;
   private static int lineHeight;
   private static int bonusTimer;
   private static String hintText;
   private static String labelRight;
   private static boolean hasTitle;
   private static byte soundState;
   private static String categoryTitle;
   private static int frameOffset2;
   private static int frameStart;
   private static int menuIndex2;
   private static int frameLimit;
   private static int[] layoutBuffer;
   private static boolean drawingMenu;

   /**
    * Always returns true. A nonzero visibleFlag skips drawing altogether. Each special item type
    * draws its own widget and returns early.
    */
   private static boolean drawMenuEntry(int i, int[] entry, int visibleFlag, int x, int y, int w,
         int h) {
      if (visibleFlag != 0) {
         return true;
      }

      int itemType = getPair(i, 0);
      int highlighted = 0;
      // Item records sit at 2583 with four shorts each: kind, sub-id, a value where 2 hides the
      // item from lists, and a string index. Item 3 therefore spans 2595 to 2598.
      short dataA = gameFlags[2583 + (entry[1] << 2)];
      short dataB = gameFlags[2583 + (entry[1] << 2) + 1];

      drawTrophyEntry(i, x, y, w, h);

      if (getType(i) == 1 || getType(i) == 2) {
         highlighted = 1;
      }

      // The category is 0 unless input has focus and activeIndex is non-negative.
      int activeCategory = (hasInputFocus && activeIndex >= 0 ? counters[activeIndex] : 0);
      if (isNoneKey(activeCategory)) {
         String label = getLabel(i);

         if (itemType == 6) {
            addMessage(3, label, 17, computeHudLeft(), 20);
            return true;
         }

         if (itemType == 5) {
            addMessage(3, label, 223, computeHudRight(), 24);
            return true;
         }
      }

      if (itemType == 5 || itemType == 6) {
         drawKeyIcons(itemType);
         return true;
      }

      if (itemType == 1012) {
         int lineH = getLineSpacing(5);
         // Centres the slider on the 240-pixel screen, with a backing bar 18 pixels wider on each
         // side; w = 180 gives sliderX = 30.
         int sliderX = 120 - (w >> 1);

         if (highlighted != 0) {
            graphics.setColor(0x00FBBA37);
            graphics.fillRect(sliderX - 18, y, w + 36, h);
            addMessage(6, strings[32], sliderX + (w >> 1), y + ((h - lineH) >> 1) + 4 - (h >> 2), 17);
         } else {
            graphics.setColor(0x00C61A00);
            graphics.fillRect(sliderX - 18, y, w + 36, h);
            addMessage(5, strings[32], sliderX + (w >> 1), y + ((h - lineH) >> 1) + 4 - (h >> 2), 17);
         }

         int sliderY = y + 9 + 4 + (h / 3);
         graphics.setColor(highlighted != 0 ? 0x00C61A00 : 0x00FBBA37);
         graphics.fillRect(sliderX, sliderY + 9 - 2, w - 2, 4);

         int sliderValue = computeValue(i, 0);
         graphics.setColor(highlighted != 0 ? 0x00C61A00 : 0x00FBBA37);
         // computeValue is used directly as a pixel offset along the track, and the 16-pixel knob
         // sits 9 pixels left of it.
         graphics.fillRect(sliderX + sliderValue - 9, sliderY - 9 + 9, 16, 18);
         return true;
      }

      if (itemType == 1010) {
         // The indicator is hidden only while popups are clearing and fadeTimer is still under
         // 1000.
         if (!clearPopups || fadeTimer >= 1000) {
            drawFrame(43, x + 16, y + 16, 20, 0);
         }
         return true;
      }

      if (itemType == 1011) {
         if (!clearPopups || fadeTimer >= 1000) {
            drawFrame(44, x + 16, y + 16, 20, 0);
         }
         return true;
      }

      if (itemType == 1015) {
         // 1015 sits above the list and 1016 below it, as placed in openMenu. Each appears only
         // while the scroll offset leaves content hidden on that side.
         if (absValue(getRightSample(menuIndex2)) > 1) {
            drawFrame(43, x + 16, y + 16, 20, 0);
         }
         return true;
      }

      if (itemType == 1016) {
         if (getRightSample(menuIndex2) > getNodeHeight(menuIndex2) - frameLimit) {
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
         buildHintText(getLabel(i));
      }

      // Size the row to the widest option of its choice list
      if (itemType == 3 || itemType == 4) {
         // The width is rebuilt purely from the options, each padded by 42. With no options the
         // loop is skipped and w stays 0.
         w = 0;
         int node = findItemIndex(i);
         int count = actors[getNodeSlot(node)].scrollOffset;
         int j = 0;
         int child = (count > 0 ? actors[getNodeSlot(node)].lineSpacing[0] : -1);

         while (j < count) {
            String optionLabel = getLabel(child);
            int optionWidth = measureText(3, optionLabel) + 42;
            if (optionWidth > w) {
               w = optionWidth;
            }
            // (j + 1) % count wraps to the first option on the last pass, which is harmless
            // because the loop then ends.
            child = actors[getNodeSlot(node)].lineSpacing[(j + 1) % count];
            j++;
         }

         x = 120 - (w >> 1);
      }

      // Unlike types 3 and 4, the incoming w is kept as a minimum, options are padded by 51, and
      // null labels are skipped.
      if (itemType == 2) {
         int node = findItemIndex(i);
         int count = actors[getNodeSlot(node)].scrollOffset;
         int j = 0;
         int child = (count > 0 ? actors[getNodeSlot(node)].lineSpacing[0] : -1);

         while (j < count) {
            String optionLabel = getLabel(child);
            if (optionLabel != null) {
               int optionWidth = measureText(3, getLabel(child)) + 51;
               if (optionWidth > w) {
                  w = optionWidth;
               }
            }
            child = actors[getNodeSlot(node)].lineSpacing[(j + 1) % count];
            j++;
         }

         x = 120 - (w >> 1);
      }

      String rowLabel;
      byte musicSetting = settings[0];
      byte sfxSetting = settings[1];
      // Kinds 4 and 5 append a suffix chosen by sub-id: 0 reads musicSetting as any positive
      // value, while 1 needs sfxSetting to equal exactly 1.
      boolean usesSettingLabel = (dataA == 4 || dataA == 5);

      if (!usesSettingLabel) {
         rowLabel = getLabel(i);
      } else {
         switch (dataB) {
            case 0:
               rowLabel = getLabel(i) + " " + (musicSetting > 0 ? strings[63] : strings[64]);
               break;
            case 1:
               rowLabel = getLabel(i) + " " + (sfxSetting == 1 ? strings[63] : strings[64]);
               break;
            default:
               rowLabel = getLabel(i);
               break;
         }
      }

      int contentH = getLineSpacing(5);

      if (highlighted != 0) {
         graphics.setColor(0x00FBBA37);
         graphics.fillRect(x, y, w, h);
         addMessage(6, rowLabel, x + (w >> 1), y + ((h - contentH) >> 1) + 4, 17);
      } else {
         graphics.setColor(0x00C61A00);
         graphics.fillRect(x, y, w, h);
         addMessage(5, rowLabel, x + (w >> 1), y + ((h - contentH) >> 1) + 4, 17);
      }

      return true;
   }

   private static boolean isActionKey(int i) {
      return i == 7 || i == 8 || i == 9 || i == 10 || i == 11 || i == 12 || i == 16;
   }

   private static void openMenu(int i) {
      // Without a title, nothing is built.
      if (!hasTitle) {
         return;
      }

      initScene();

      // Opening menu 2 while popups clear queues the stored dialog, unless bonusTimer is 15 or a
      // dialog is already pending.
      if (i == 2 && clearPopups && bonusTimer != 15 && !pendingDialog) {
         dialogText2 = dialogText3;
         dialogId = dialogTarget;
         dialogFlag = dialogAllowsClose;
         pendingDialog = true;
      }

      // Types 1 and 4 are not lists. Action keys 7 to 12 open trophy list 6 at pages 0 to 5 and
      // key 16 opens list 33; anything else opens a dialog with tooltipText.
      if (getItemType(i) == 1 || getItemType(i) == 4) {
         if (isActionKey(i)) {
            switch (i) {
               case 7:
                  openTrophyList(6, 0, true);
                  break;
               case 8:
                  openTrophyList(6, 1, true);
                  break;
               case 9:
                  openTrophyList(6, 2, true);
                  break;
               case 10:
                  openTrophyList(6, 3, true);
                  break;
               case 11:
                  openTrophyList(6, 4, true);
                  break;
               case 12:
                  openTrophyList(6, 5, true);
                  break;
               case 16:
                  openTrophyList(33, 0, true);
                  break;
            }
         } else {
            String inputText = tooltipText;
            int listType = 0;
            boolean suppressClose = false;
            boolean highlightOnly = false;
            openDialog(inputText, listType, suppressClose, highlightOnly);
         }
      } else {
         int activeCategory = (hasInputFocus && activeIndex >= 0 ? counters[activeIndex] : 0);
         // Leave room for the hint ticker at the bottom
         int tickerHeight = 0;
         if (activeCategory == 19 || activeCategory == 17) {
            tickerHeight = getLineSpacing(3);
            tickerHeight += 13;
         }

         // Shift binds looser than +, so the top edge is (L + L/2) << 1 with L =
         // getLineSpacing(5); for L = 16 that is 48 and the height is 285 - 48 - tickerHeight. The
         // box runs 7 + 226 + 7 across the 240-pixel screen.
         menuIndex2 = createNode(1, 0, 7, getLineSpacing(5) + (getLineSpacing(5) >> 1) << 1, 226,
               285 - (getLineSpacing(5) + (getLineSpacing(5) >> 1) << 1) - tickerHeight, true);
         int parent = menuIndex2;
         // List records start at 2459 + listIndex. Slot 0 is the kind, slot 2 the item count, and
         // item ids start at slot 3. Only kinds 5 and 0 produce rows; any other kind leaves limit
         // at 0 and the menu empty.
         int listIndex = gameFlags[i + 2563];
         int limit = 0;
         if (gameFlags[2459 + listIndex] == 5 || gameFlags[2459 + listIndex] == 0) {
            for (int j = 3; j < 3 + gameFlags[2459 + listIndex + 2]; j++) {
               int itemId = gameFlags[2459 + listIndex + j];
               if (itemId != -1 && gameFlags[2583 + (itemId << 2) + 2] != 2) {
                  limit++;
               }
            }
         }

         int parentWidth = getNodeWidth(parent);
         if (i == 0) {
            fadeTimer = -1;
            clearPopups = false;
         }
         if (i == 17) {
            gameFlags[2713] = 0;
            gameFlags[2677] = 2;
            gameFlags[2737] = 0;
            gameFlags[2681] = 2;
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
            int listId = gameFlags[i + 2563];
            int found = 0;
            int itemId = -1;

            for (int k = 3; k < 3 + gameFlags[2459 + listId + 2]; k++) {
               int candidate = gameFlags[2459 + listId + k];
               if (candidate != -1 && gameFlags[2583 + (candidate << 2) + 2] != 2) {
                  if (found == rank) {
                     itemId = candidate;
                     break;
                  }
                  found++;
               }
            }

            int labelType = gameFlags[2583 + (itemId << 2) + 3];
            int nodeId;

            // Kind 5 becomes a 63-step slider that starts from settings[2] and takes 80 pixels of
            // row space. Other kinds take 44: a 36-pixel row plus an 8-pixel gap.
            if (gameFlags[2583 + (itemId << 2)] == 5) {
               byte sfxLevel = settings[2];
               int sliderWidth = rowWidth - 36;
               int sliderId = createNode(1012, parent, (parentWidth - rowWidth >> 1) + 18, row, sliderWidth,
                     72, true);
               actors[getNodeSlot(sliderId)].pageIndex = 1;
               setProperty(sliderId, 0, 2);
               setProperty(sliderId, 1, 0);
               setProperty(sliderId, 2, 64);
               setProperty(sliderId, 3, sfxLevel);
               setProperty(sliderId, 4, 0);
               setProperty(sliderId, 5, 8);
               setAttribute(sliderId, 21, 2);
               // Step size in 8.8 fixed point for 63 steps; a 150-pixel track gives (150 << 8) /
               // 63 = 609, about 2.38 pixels per step.
               setAttribute(sliderId, 24, (sliderWidth << 8) / 63);
               setMask(sliderId, 896);
               setLimits(sliderId, 0, 0, sliderWidth, 0);
               setMask(sliderId, 1 << 22);
               setOffset(sliderId, settings[2]);
               nodeId = sliderId;
               row += 80;
               setFlag(nodeId, 128, true);
            } else {
               nodeId = createLabeledNode(2, parent, strings[labelType], parentWidth - rowWidth >> 1, row, rowWidth,
                     36);
               setNodeData(nodeId, 1, itemId);
               row += 44;
            }

            // && binds tighter than ||. The first row is taken when nothing is remembered,
            // otherwise the remembered item. bonusTimer is then cleared so only one row is
            // selected.
            if (bonusTimer == -1 && j == 0 || itemId == bonusTimer && nodeId >= 0) {
               selectNode(nodeId);
               selected = nodeId;
               bonusTimer = -1;
            }
         }

         paintCell(parent, 1);
         computeBounds(parent);
         // frameLimit keeps the content height that the 1016 indicator compares against.
         frameLimit = contentHeight;
         menuMode = 1;
         // Scroll arrows when the list does not fit its box
         if (getNodeHeight(parent) < frameLimit) {
            setMask(parent, 29568);
            frameOffset2 = createLabeledNode(1015, 0, "", getNodeX(parent, 0) + getNodeWidth(parent) / 2 - 16 - 9,
                  sumChainHeight(parent, 0) - 16 - 18, 50, 50);
            frameStart = createLabeledNode(1016, 0, "", getNodeX(parent, 0) + getNodeWidth(parent) / 2 - 16 - 9,
                  sumChainHeight(parent, 0) + getNodeHeight(parent) - 16, 50, 50);
            setFlag(frameOffset2, 128, false);
            setFlag(frameStart, 128, false);
            setPriority(frameOffset2, 43962);
            setPriority(frameStart, 43962);
         }

         // Bring the selected entry into view
         if (selected != -1 && getNodeHeight(menuIndex2) < getNodeTop(selected) + getNodeHeight(selected)) {
            // A negative offset scrolls the selected row up to the top of the box.
            scrollNode(menuIndex2, 0, -getNodeTop(selected));
         }
      }

      // Trophy lists and menu 6 get no screen-state label at the top right.
      if (i != 7 && i != 8 && i != 9 && i != 10
            && i != 11 && i != 12 && i != 6 && i != 16) {
         if (getScreenState() != -1) {
            int width = measureText(3, strings[getScreenState()]);
            width += 32;
            int nodeId = createLabeledNode(6, 0, strings[getScreenState()], 240 - width, 0, width, 32);
            setFlag(nodeId, 128, false);
            sortChild(nodeId);
         }
      }

      // Menu 2 gets no soft labels.
      if (i != 2) {
         if (getMenuState() != -1) {
            int width = measureText(3, strings[getMenuState()]);
            width += 32;
            int nodeId = createLabeledNode(5, 0, strings[getMenuState()], 0, 0, width, 32);
            setFlag(nodeId, 128, false);
            sortChild(nodeId);
            addEvent(nodeId, 43, 1);
         }

         int activeCategory = (hasInputFocus && activeIndex >= 0 ? counters[activeIndex] : 0);
         if (isNoneKey(activeCategory) && getScreenState() != -1) {
            int width = measureText(3, strings[getScreenState()]);
            width += 32;
            int nodeId = createLabeledNode(6, 0, strings[getScreenState()], 0, 0, width, 32);
            setFlag(nodeId, 128, false);
            sortChild(nodeId);
            addEvent(nodeId, 196616, 1);
         }
      }
   }

   private static void updateSoundState(int i) {
      // Only index 2 reacts. soundState remembers settings[0] so the next call can compare against
      // it.
      if (i == 2) {
         byte soundIndex = settings[i];
         if (hasSound || !hasSave) {
            if (soundIndex > 0 && soundState == 0) {
               clearState();
            }
         } else if (soundIndex > 0) {
            playEffect(7, 128, 1);
         }

         // A zero settings[0] always clears state and resets keys, whichever branch ran above.
         if (settings[0] == 0) {
            clearState();
            resetKeys();
         }

         soundState = settings[0];
      }
   }

   private static void paintMenu(int i) {
      drawingMenu = false;
      drawHud(0, 0, 240, 320, 29629, 65535, 64);

      int spacing = getLineSpacing(5);
      String text;

      if (hasTitle) {
         int activeCategory = (hasInputFocus && activeIndex >= 0 ? counters[activeIndex] : 0);
         switch (activeCategory) {
            case 0:
            case 2: {
               // Bouncing title offset
               if (bgStep != 0) {
                  // bgX acts as a velocity and backColor as the offset it moves.
                  bgX += bgStep * frameDelta;
                  backColor += bgX * frameDelta;
               }

               if (backColor > 5) {
                  backColor = 5;
                  // Rebound at 70 percent with the direction reversed (20 becomes -14). Motion
                  // stops once the speed falls below 5.
                  bgX = -(bgX * 70 / 100);
                  if (absValue(bgX) < 5) {
                     bgStep = 0;
                  }
               }

               addMessage(5, strings[66].toUpperCase(), 120, getLineSpacing(5) + (getLineSpacing(5) >> 1), 33);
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
               int titleCategory = (hasInputFocus && activeIndex >= 0 ? counters[activeIndex] : 0);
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
                     int currentName = itemFlags;
                     // -1 means no current name, so an empty title is drawn.
                     text = (currentName == -1 ? "" : strings[currentName]);
                  }
                     break;
               }

               addMessage(5, text.toUpperCase(), 120, getLineSpacing(5) + (getLineSpacing(5) >> 1), 33);
               int tickerCategory = (hasInputFocus && activeIndex >= 0 ? counters[activeIndex] : 0);
               if ((tickerCategory == 19 || tickerCategory == 17) && !hintText.equals(null)) {
                  // Hint text scrolling along the bottom of the screen
                  int textWidth = measureText(3, hintText);
                  int h2 = getLineSpacing(3);
                  if (!hintText.equals(labelRight)) {
                     lineHeight = 160;
                     labelRight = hintText;
                     // lineHeight is an x position in 13-bit fixed point scaled by 240, read back
                     // as (lineHeight * 240) >> 13. A new text restarts it at 160 pixels.
                     lineHeight = (lineHeight << 13) / 240;
                  }
                  lineHeight -= 3 * frameDelta;
                  // Once the text is wholly off the left edge, jump right by textWidth + 240
                  // pixels. For textWidth 300 the value drops below -10240 and gains 18432, moving
                  // x from -300 to 240.
                  if (lineHeight < ((-textWidth) << 13) / 240) {
                     lineHeight += ((textWidth + 240) << 13) / 240;
                  }
                  graphics.setColor(0x0000B9DE);
                  graphics.fillRect(0, 289, 240, h2);
                  drawText(3, hintText, (lineHeight * 240) >> 13, 290, 20);
               }
            }
               break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
               addMessage(5, categoryTitle, 120, getLineSpacing(5) + (getLineSpacing(5) >> 1), 33);
               break;
            default:
               break;
         }
      }

      int type = getItemType(i);
      if (type == 1 || type == 4) {
         graphics.setColor(0x00FFFFFF);
         if (!isActionKey(i) && clearPopups) {
            drawBanner();
         }
      }

      renderRoot();

      if (hasOverlay) {
         int infoLineH = getLineSpacing(5);
         infoLineH = getLineSpacing(5);
         infoLineH = getLineSpacing(5);
         infoLineH = getLineSpacing(5);
         infoLineH = getLineSpacing(5);
         infoLineH = getLineSpacing(5);
         infoLineH = getLineSpacing(5);
         graphics.setColor(0x00FFFFFF);
         paintText(anchorMode, anchorX, anchorY, adState >> 10);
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

      int activeCategory = (hasInputFocus && activeIndex >= 0 ? counters[activeIndex] : 0);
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

   private static void handleKeyAction(int i) {
      // paintMenu clears drawingMenu at the start of every paint, so keys are ignored only while
      // it is set elsewhere.
      if (drawingMenu) {
         return;
      }

      // 196616 and 43 are the event ids attached to the soft-label nodes in openMenu, so these
      // branches answer those labels.
      if (keyMatches(i, 196616) || keyMatches(i, 196625)) {
         handleAction(11, 1);
      } else if (keyMatches(i, 43) || keyMatches(i, 43)) {
         handleAction(12, 1);
      }
   }
}
