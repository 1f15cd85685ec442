import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All game state is held in static fields shared by every instance of this canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable {
private static int[] intBuffer;
private static int bufferCount;
private static int lastTick;
private static byte[] paletteChunk = "PLTE".getBytes();
private static byte[] iendTag = "IEND".getBytes();
private static byte[] idatTag = "IDAT".getBytes();
private static short[][] palettes;
private static byte[] readBuffer = new byte[4096];
private static byte[] imageData = new byte[23103];
private static int cameraX;
private static byte[] backBuffer = new byte[23103];
private static Image[] frames = new Image[1054];
private static int currentIndex = 0;
private static int frameCounter = 0;
private static byte[] chunkData;
private static Player music;
private static int volume = 100;
private static Object[] commandSlots;
private static boolean paused2 = false;
/**
 * Proportional bold fonts in small, medium and large sizes, plus the plain system small font.
 */
private static Font fontSmall = Font.getFont(64, 1, 8);
private static Font mediumFont = Font.getFont(64, 1, 0);
private static Font largeFont = Font.getFont(64, 1, 16);
private static Font smallFont = Font.getFont(0, 0, 8);
private static int lastKey2 = -1;
private static int heldKey = -1;
private static Graphics graphicsCtx = null;
private static int bytesRead;
private static int cameraY2;
private static int clipWidth;
private static int clipHeight;
private static int cameraX2;
private static int bitsLeft;
private static int menuIndex2;
private static int frameDelta;
private static boolean fireHeld;
private static int lives;
private static boolean jumpHeld;
private static int countdown;
private static int cursorCol;
private static int hitTimer;
private static int bonusTimer2;
private static int animPhase;
private static int[] lanes = new int[4];
private static byte[] settings;
private static byte[] bitTable;
private static short[] gameFlags;
private static int[] colorTable;
private static boolean initialized;
private static boolean ready;
private static boolean pendingSave;
private static int cursorIndex;
private static String[] strings = new String[235];
private static int keyQueueSize = 0;
private static Graphics graphics;
private static ByteArrayOutputStream byteOut;
private static boolean hasSound;
private static boolean inDialog;
public static boolean gameOver2;
private static boolean canContinue;
private static boolean timerActive;
private static boolean confirmed;
private static boolean autoScroll;
private static boolean hasOverlay;
private static boolean hasInputFocus;
private static int[] counters = new int[5];
private static int activeIndex;
private static int itemScroll;
private static int[] actorTimers;
private static int foundNode;
private static int aaState;
private static int abState;
private static int adState;
private static int aeState;
private static int coins;
private static int menuIndex;
private static int kills;
private static int menuScroll;
private static boolean clearPopups;
private static int softKeyLeft;
private static String hintText;
private static byte soundState;
private static String statusText;
private static int[] menuIcons;
private static int bonusCounter;
private static boolean hardMode;
private static boolean bossAlive;
private static boolean climbing;
private static RecordState gameState;
private static int hitsTaken;
private static int missCount;
private static int coinCount;
private static int ammo;
private static int shotsFired;
private static int enemiesKilled;
private static int deathCount;
private static int pickupCount;
private static int jumpsMade;
private static int comboCount2;
private static int dirY;
private static int lastDir;
private static boolean canFire;
private static int laneBaseY;
private static int laneBaseX;
private static int bossX;
private static int bossY;
private static int clickCount;
private static int selectedSlot;
private static FlagSet[] sprites;
private static int frameSkip;

private static void loadSounds() {
   if (!paused2) {
      initVolume();
   }

   for (int group = 0; group < 2; group++) {
      // chunkData holds the load state of each sound group: 1 is queued, 2 is loaded, and 0 or
      // less is not requested. A queued group is marked loaded even if some of its sounds failed.
      if (chunkData[group] == 1) {
         short first = gameFlags[group + 2430];
         short count = gameFlags[group + 2428];
         loadResource("s", colorTable[first + 4]);
         // Sound data is read sequentially from the "s" resource into new arrays, so garbage is
         // collected first.
         System.gc();
         int index = first;

         while (index < first + count) {
            tickTimers(3, index);
            byte type;
            if ((type = bitTable[index + 3890]) != 0) {
               int size = colorTable[index + 58];
               short slot = gameFlags[index + 2432];

               try {
                  byte[] data = new byte[size];
                  readFully(0, size, data);

                  try {
                     if (type == 0) {
                        commandSlots[slot] = null;
                     } else if (type != 3) {
                        commandSlots[slot] = data;
                     } else {
                        // Type 3 sounds get their own prefetched Player, which is reused on every
                        // play. Other types keep raw bytes and are played through the shared music
                        // player.
                        commandSlots[slot] = Manager.createPlayer(new ByteArrayInputStream((byte[])data), getMimeType(type));
                        ((Player)commandSlots[slot]).prefetch();

                        try {
                           ((VolumeControl)((Player)commandSlots[slot]).getControl("VolumeControl")).setLevel(volume);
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

         chunkData[group] = 2;
      }
   }
}

private static void queueSound(int group) {
   if (!paused2) {
      initVolume();
   }

   if (chunkData[group] <= 0) {
      chunkData[group] = 1;
      // Loading happens now only when settings[0] is set. Otherwise the group stays queued until
      // loadSounds runs.
      if (settings[0] != 0) {
         loadSounds();
      }
   }
}

private static void playSound(int sound, int unusedA, int unusedB) {
   byte type = bitTable[sound + 3890];
   if (settings[0] != 0 && type != 0) {
      // Non-looping effects wait until the previous one has finished
      if (type != 3 && 128 < frameCounter && bitsLeft < currentIndex) {
         return;
      }

      if (type != 3) {
         // Records when this effect ends in smoothed time, using the per-sound length in
         // colorTable.
         currentIndex = bitsLeft + colorTable[sound + 31];
         frameCounter = 128;
      }

      short slot = gameFlags[sound + 2432];
      if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
         try {
            if (commandSlots[slot] instanceof Player) {
               ((Player)commandSlots[slot]).setMediaTime(0L);
               ((Player)commandSlots[slot]).start();
               return;
            }

            // Only one raw-byte sound plays at a time, because starting one closes the previous
            // music player.
            if (music != null) {
               music.close();
            }

            music = Manager.createPlayer(new ByteArrayInputStream((byte[])commandSlots[slot]), getMimeType(type));
            // Volume is set between realize and prefetch, so playback starts at the stored level.
            music.realize();

            try {
               ((VolumeControl)((Controllable)music).getControl("VolumeControl")).setLevel(volume);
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

private static void stopSound(int group) {
   // Only loaded groups are stopped, and only while paused2 is set.
   if (chunkData[group] == 2) {
      short first = gameFlags[group + 2430];
      short count = gameFlags[group + 2428];
      int index = first;

      while (index < first + count) {
         int current = index++;
         short slot = gameFlags[current + 2432];
         byte type = bitTable[current + 3890];
         if (paused2 && (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15)) {
            if (type != 3) {
               // Moves the recorded end time far into the past, so the next effect is not held
               // back by one that was cut off.
               currentIndex = -2147483647;
            }

            try {
               if (commandSlots[slot] instanceof Player) {
                  ((Player)commandSlots[slot]).stop();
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
   // Does nothing unless paused2 is set.
   if (paused2) {
      for (int group = 0; group < 2; group++) {
         stopSound(group);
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

   Graphics target = graphics;
   int fontStyle = style & 127;
   // The font is set again only when the Graphics, the frame count cameraX2 or the style changes,
   // so it is refreshed at least once per frame.
   if (graphicsCtx != target || heldKey != cameraX2 || lastKey2 != fontStyle) {
      graphicsCtx = target;
      heldKey = cameraX2;
      lastKey2 = fontStyle;
      target.setFont(getFont(fontStyle));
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
      String source = text;
      int fontStyle = style & 127;
      int width = 0;

      for (int position = 0; position < source.length(); position++) {
         int glyph = charGlyphIndex(fontStyle, source.charAt(position));
         // Bitmap text width is the sum of per-glyph advances stored in bitTable at the font's
         // offset from gameFlags. A null text is not allowed here.
         width += bitTable[0 + (gameFlags[30 + (fontStyle - 3)] + glyph)];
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
         return fontSmall;
      case 1:
         return mediumFont;
      case 2:
         return largeFont;
      case 16:
         return smallFont;
      default:
         return null;
   }
}

private static int getFontHeight(int style) {
   int fontStyle = style & 127;
   if (fontStyle >= 3) {
      return bitTable[3885 + (fontStyle - 3)];
   } else {
      switch (fontStyle) {
         case 0:
            return fontSmall.getHeight();
         case 1:
            return mediumFont.getHeight();
         case 2:
            return largeFont.getHeight();
         case 16:
            return smallFont.getHeight();
         default:
            return -1;
      }
   }
}

private static void setClipRect(int x, int y, int width, int height) {
   // The clip is stored so applyClip can put it back after drawing that changes it.
   bytesRead = x;
   cameraY2 = y;
   clipWidth = width;
   clipHeight = height;
   applyClip();
}

private static void applyClip() {
   graphics.setClip(bytesRead, cameraY2, clipWidth, clipHeight);
}

private static void resetFrameTiming() {
   cameraX2 = 0;
   hitTimer = 0;
   frameDelta = 0;
   menuIndex2 = 0;
   jumpHeld = false;
   // Restarts the smoothed clock at the current time and clears the samples, so the next average
   // is built from fresh frames only.
   bitsLeft = (int) System.currentTimeMillis() - animPhase;
   int index = 0;

   while (index < 4) {
      lanes[index++] = 0;
   }

   fireHeld = true;
   lives = 0;
}

private static void updateTiming() {
   cameraX2++;
   cursorCol = bitsLeft;
   countdown = (int) System.currentTimeMillis() - animPhase;
   int elapsed = countdown - cursorCol;
   int index = 0;

   // Keep the last four frame times to average the frame interval
   while (index < 3) {
      lanes[index] = lanes[index + 1];
      index++;
   }

   lanes[3] = countdown;
   // hitTimer counts the valid samples, capped at 4, so the average never reads slots that
   // resetFrameTiming cleared.
   if (hitTimer < 4) {
      hitTimer++;
   }

   if (hitTimer > 1) {
      // Average interval over the stored samples, from the oldest kept time to the newest. For
      // example, times 0, 40, 80 and 120 with hitTimer 4 give (120 - 0) / 3 = 40.
      bonusTimer2 = (countdown - lanes[4 - hitTimer]) / (hitTimer - 1);
   } else {
      bonusTimer2 = 0;
   }

   frameDelta = bitsLeft;
   // The right operand reads bitsLeft after the left assignment, so the quarter correction uses
   // the predicted time. For example, old bitsLeft 1000, average 50 and countdown 1070 give a
   // prediction of 1050, plus (1070 - 1050) >> 2 = 5, so bitsLeft becomes 1055 and frameDelta
   // becomes 55.
   frameDelta = (bitsLeft = (bitsLeft += bonusTimer2) + (countdown - bitsLeft >> 2)) - frameDelta;
   // A raw gap of more than a second either way, such as a long stall or a clock change, is
   // replaced by a nominal step of 10 so the game does not jump.
   if (elapsed < -1000 || elapsed > 1000) {
      frameDelta = 10;
   }

   if (frameDelta < 0) {
      frameDelta = 0;
   }

   if (hasSound) {
      menuIndex2 += frameDelta;
   }

   // Toggle the blink flag every 300 ms
   if (bitsLeft - lives > 300) {
      fireHeld = !fireHeld;
      lives = bitsLeft;
   }
}

private static void saveOptions() {
   writeRecord("ropt", settings);
}

private static void renderFrame() {
   if (inDialog) {
      if (pendingSave) {
         String message = strings[19];

         // Shows one to three dots, cycling each time the message is drawn.
         for (int dot = 0; dot < 1 + cursorIndex % 3; dot++) {
            message = message + ".";
         }

         cursorIndex++;
         int textWidth;
         // The box is sized for the message with all three dots, plus a quarter margin, so it
         // keeps its size while the dots animate. For example, a text width of 80 gives a box of
         // 100.
         int boxWidth = (textWidth = measureText(0, ((strings[19]) + ("...")))) + (textWidth >> 2);
         int lineHeight = fontSmall.getHeight();
         int boxY = 160 - (lineHeight >> 1) - lineHeight;
         graphics.setColor(0);
         graphics.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, lineHeight << 1);
         graphics.setColor(7829367);
         graphics.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, lineHeight << 1);
         graphics.setColor(16777215);
         graphics.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, lineHeight << 1);
         // Anchor 36 is BOTTOM|LEFT at the left edge of the centred full text, so added dots grow
         // to the right without shifting the message.
         drawStyledText(0, message, 120 - (measureText(0, ((strings[19]) + ("..."))) >> 1), 160, 36);
         // Cleared so the message is drawn only once per request.
         pendingSave = false;
      } else {
         drawLoadingSpinner();
      }
   } else if (!hasSound) {
      setClipRect(0, 0, 240, 320);
      if (!hasOverlay) {
         if (!autoScroll) {
            timerActive = true;
            drawSlot(hasInputFocus && activeIndex >= 0 ? counters[activeIndex] : 0);
         }
      } else {
         drawSlot(hasInputFocus && activeIndex >= 0 ? counters[activeIndex] : 0);
      }
   } else {
      int skyTop;
      switch (selectedSlot) {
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
      switch (selectedSlot) {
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
      drawBottomRow();
      int upperColor = 0;
      int middleColor = 0;
      int lowerColor = 64509;
      // The first condition that matches picks the three target colours, in this order.
      if (gameState.firstCount <= 3) {
         upperColor = 0;
         middleColor = 16711680;
         lowerColor = 16711680;
      } else if (gameState.fifteenthCount > 0) {
         upperColor = 0;
         middleColor = 4238335;
         lowerColor = 14683135;
      } else if (gameState.twelfthShortValue > 0) {
         upperColor = 16739842;
         middleColor = 16776960;
         lowerColor = 16739842;
      } else if (gameState.thirteenthShortValue > 0) {
         upperColor = 65280;
         middleColor = 0;
         lowerColor = 0;
      } else if (gameState.seventhShortValue > 0 || gameState.eleventhShortValue > 0) {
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
      hitsTaken += ((upperRed << 10) - hitsTaken) / 16;
      missCount += ((upperGreen << 10) - missCount) / 16;
      coinCount += ((upperBlue << 10) - coinCount) / 16;
      ammo += ((middleRed << 10) - ammo) / 16;
      shotsFired += ((middleGreen << 10) - shotsFired) / 16;
      enemiesKilled += ((middleBlue << 10) - enemiesKilled) / 16;
      deathCount += ((lowerRed << 10) - deathCount) / 16;
      pickupCount += ((lowerGreen << 10) - pickupCount) / 16;
      jumpsMade += ((lowerBlue << 10) - jumpsMade) / 16;
      int upperBlend = hitsTaken >> 10 << 16 | missCount >> 10 << 8 | coinCount >> 10;
      int middleBlend = ammo >> 10 << 16 | shotsFired >> 10 << 8 | enemiesKilled >> 10;
      int lowerBlend = deathCount >> 10 << 16 | pickupCount >> 10 << 8 | jumpsMade >> 10;
      fillGradient(0, 118, 240, 67, upperBlend, middleBlend, 32);
      fillGradient(0, 185, 240, 59, middleBlend, lowerBlend, 32);
      fillGradient(0, 244, 240, 76, lowerBlend, 0, 32);
      // Leaves side bars of 51 pixels in hard mode and 20 otherwise. They are drawn over the
      // gradient, and the right bar is one pixel wider.
      int sideWidth = 120;
      if (hardMode) {
         sideWidth -= 69;
      } else {
         sideWidth -= 100;
      }

      graphics.setColor(getBackColor());
      graphics.fillRect(0, 118, sideWidth, 202);
      graphics.fillRect(240 - sideWidth - 1, 118, sideWidth + 1, 202);
      if (hardMode) {
         drawFrame(getSecondSpriteIndex(), 120, 320, 40, 4);
         drawFrame(getSecondSpriteIndex(), 120, 320, 36, 0);
      } else {
         drawFrame(getFirstSpriteIndex(), 120, 320, 40, 4);
         drawFrame(getFirstSpriteIndex(), 120, 320, 36, 0);
      }

      drawSeparators();
      // Each column is 32 pixels wide, offset by laneBaseY. The third marker is drawn only outside
      // hard mode.
      int markerX = (sprites[20].firstByteValue << 5) + laneBaseY;
      graphics.setColor(getTextColor());
      graphics.fillRect(markerX - 5 - 2, 317, 15, 3);
      graphics.setColor(0);
      graphics.fillRect(markerX - 5, 315, 11, 5);
      markerX = (sprites[22].firstByteValue << 5) + laneBaseY;
      graphics.setColor(getTextColor());
      graphics.fillRect(markerX - 5 - 2, 317, 15, 3);
      graphics.setColor(0);
      graphics.fillRect(markerX - 5, 315, 11, 5);
      if (!hardMode) {
         markerX = (sprites[24].firstByteValue << 5) + laneBaseY;
         graphics.setColor(getTextColor());
         graphics.fillRect(markerX - 5 - 2, 317, 15, 3);
         graphics.setColor(0);
         graphics.fillRect(markerX - 5, 315, 11, 5);
      }

      if (bonusCounter != 192) {
         int labelHeight = getFontHeight(7);
         gameState.seventhCount = 127;
         gameState.eighthCount = 42;
         gameState.ninthCount = 127;
         gameState.tenthCount = 44;
         int overflow;
         // If the label is 42 pixels or taller, the bar and its partner row move down so the bar
         // sits one pixel below the label. For example, a height of 45 moves eighthCount to 46.
         if ((overflow = gameState.eighthCount - labelHeight) <= 0) {
            overflow--;
            gameState.eighthCount -= overflow;
            gameState.tenthCount -= overflow;
         }

         int barY = gameState.eighthCount - 2;
         graphics.setColor(12189697);
         graphics.fillRect(gameState.seventhCount, barY, 94, 4);
         int percent;
         if (bonusCounter == 183) {
            int previous = 0;
            // Index 40 always counts as complete. Otherwise progress runs between the previous and
            // the next menuIcons threshold, and a zero span is treated as 1 to avoid dividing by
            // zero.
            if (gameState.firstByteValue == 40) {
               percent = 100;
            } else {
               int next = menuIcons[gameState.firstByteValue];
               if (gameState.firstByteValue > 0) {
                  previous = menuIcons[gameState.firstByteValue - 1];
               }

               if (gameState.secondCount > next) {
                  percent = 100;
               } else {
                  int span;
                  if ((span = next - previous) == 0) {
                     span = 1;
                  }

                  if ((percent = (gameState.secondCount - previous) * 100 / span) > 100) {
                     percent = 100;
                  }
               }
            }
         } else {
            percent = 0;
         }

         // The shown fill rises one percent per frame towards the target and is never lowered
         // here.
         if (percent > clickCount) {
            clickCount++;
         }

         // At most 92 pixels, leaving a one-pixel border inside the 94-pixel bar.
         int fill = 92 * clickCount / 100;
         graphics.setColor(16750848);
         graphics.fillRect(gameState.seventhCount + 1, barY + 1, fill, 2);
         graphics.setColor(16711679);
         graphics.fillArc(gameState.seventhCount + 1 + fill, barY, 4, 4, 0, 360);
      }

      drawLanes();
      updateSprites();
      if (!clearPopups) {
         if (dirY >= -1 && dirY <= 2 && comboCount2 >= -2 && comboCount2 <= 2 && gameState.fourthShortValue <= 0) {
            if (hardMode && comboCount2 > 0) {
               canFire = false;
            } else {
               canFire = true;
               // Cells are 32 by 38 pixels, and dirY starts at row -1. Adding 16 and 19 afterwards
               // moves the point to the cell centre.
               int cellX = comboCount2 << 5;
               int cellY = (dirY + 1) * 38;
               int cursorX = cellX - 16 + (laneBaseY + bossY);
               int cursorY = cellY + (laneBaseX + bossX);
               // Even columns sit half a cell lower
               if ((comboCount2 & 1) == 0) {
                  cursorY += 19;
               }

               cursorX += 16;
               cursorY += 19;
               int frameFlags = 0;
               // Flag 4 is passed when thirdByteValue equals lastDir.
               if (gameState.thirdByteValue == lastDir) {
                  frameFlags = 4;
               }

               drawFrame(1037, cursorX, cursorY, 3, frameFlags);
            }
         } else {
            canFire = false;
         }

         drawEnemies();
      }

      drawMenu();
      drawHud2();
      if (bossAlive) {
         if (clearPopups) {
            drawHud();
         }

         drawStatus();
         renderRoot();
      }

      if (!clearPopups) {
         drawPopups();
      }
   }
}

private static void tickTimers(int stage, int step) {
   if (!initialized) {
      return;
   }

   updateTiming();
   // If the smoothed clock has moved back past frameSkip, push frameSkip a second behind so the
   // check below fires at once instead of stalling.
   if (frameSkip > bitsLeft) {
      frameSkip = bitsLeft - 1000;
   }

   // pauseGame runs at most once per 100 ms of smoothed time. It is also reached between sound
   // loads through tickTimers.
   if (bitsLeft - frameSkip > 100) {
      pauseGame();
      frameSkip = bitsLeft;
   }
}

public final void hideNotify() {
   softKeyLeft = 100;
   if (autoScroll && !hasOverlay) {
      confirmed = true;
   }

   stopAllSounds();
   if (hasSound) {
      endLevel();
   }

   // gameOver2 is true while the canvas is hidden and is cleared again by showNotify.
   gameOver2 = true;
}

public final void showNotify() {
   if (ready && soundState > 0) {
      climbing = true;
   }

   resetKeys();
   canContinue = true;
   // Auto-scroll without an overlay asks for confirmation after the canvas returns.
   if (autoScroll && !hasOverlay) {
      confirmed = true;
   }

   gameOver2 = false;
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
}
