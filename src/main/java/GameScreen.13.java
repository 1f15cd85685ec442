import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared by every method. The save record "droplitzSavegame" is written by
 * saveGame, checked by checkSaveVersion, and read once and then deleted by loadGame.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rgbPixels;
    private static int rgbWidth;
    private static int rgbHeight;
    private static boolean pngHasAlpha;
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static boolean pngLoaded = false;
    private static byte[] pngBuffer = new byte[23103];
    private static int pngBufferLength;
    private static byte[] inflateBuffer = new byte[23103];
    private static int readOffset = 0;
    private static int loadPercent = 100;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int pressedKey = -1;
    private static int releasedKey = -1;
    private static int startTime;
    private static int lastTime;
    private static int animationTick;
    private static int frameDelta;
    private static int pauseTime;
    private static int sleepTime;
    private static byte[] settings;
    private static short[] gameFlags;
    private static int stringCount;
    private static String[] strings = new String[235];
    private static int textScroll = 0;
    private static Graphics graphics;
    private static ByteArrayOutputStream outBStream;
    private static DataOutputStream out;
    private static ByteArrayInputStream inBStream;
    private static DataInputStream in;
    private static boolean soundOn;
    private static int menuIndex;
    private static int menuCount;
    private static int[] menuItems;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int scrollOffset;
    private static int scrollMax;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTimer;
    private static int cursorState;
    private static String dialogText;
    private static short[] lineBreaks = new short[300];
    private static short[] lineWidths = new short[80];
    private static boolean isSelectMode;
    private static String leftSoftKeyText;
    private static String rightSoftKeyText;
    private static String titleText;
    private static String messageText;
    private static boolean commandSent;
    private static short[] sineTable;
    private static int bonusCounter;
    private static boolean gameOver;
    private static boolean hardMode;
    private static int bannerState;
    private static boolean resumeFlag;
    private static GameState gameState;
    private static int laneBaseY;
    private static int laneBaseX;
    private static int portraitX;
    private static int portraitY;
    private static int hudBaseY;
    private static int livesRowY;
    private static int bossHp;
    private static int bossX;
    private static int bossY;
    private static int recoil;
    private static int bannerTimer;
    private static int selectedSlot;
    private static boolean frameLock;
    private static boolean menuOpen;
    private static FlagSet[] sprites;
    private static int[] laneX;
    private static int[] neighbors;
    private static int sceneId;
    private static Achievement[] achievements;

    private static void drawBanner(int y, boolean stay) {
        int h = getFontHeight(5);

        if (isSelectMode) {
            gameState.tenthShortValue = 0;
            gameState.eleventhShortValue = 0;
            gameState.twelfthShortValue = 0;
            gameState.thirteenthShortValue = 0;
            gameState.fifteenthShortValue = 0;
            gameState.fourteenthShortValue = 0;
            // Any value below -8192 marks the banner as hidden, so select mode clears the timers
            // and hides it.
            gameState.fifthCount = -8192 - 1;
            return;
        }

        if (gameState.fourthCount == 0 || gameState.fifthCount < -8192) {
            return;
        }

        // Without stay the banner parks at the centre; with stay it keeps moving and slides out to
        // the left.
        if (gameState.fifthCount <= 0 && !stay) {
            gameState.fifthCount = 0;
        } else {
            // At 30 per frameDelta unit it takes about 273 units to travel from 8192 to the
            // centre.
            gameState.fifthCount -= 30 * frameDelta;
        }

        // fifthCount slides from 8192 down to -8192; scaled to pixels that is 240 (off right),
        // through 0 (centred), to -240 (off left).
        int spriteY = gameState.fifthCount * 240 / 8192;
        if (gameState.fourthCount == 210) {
            y = 160;
        }
        // The strip is full height when centred and shrinks to zero at either edge; at spriteY 120
        // it is half of h.
        int heightSpr = h * (240 - absValue(spriteY)) / 240;

        int c1;
        int c2;

        if (gameState.fourthCount == 210) {
            c1 = 0x01080D;
            c2 = 0x0896FF;
        } else {
            c1 = 0xBC0400;
            c2 = 0xF4B700;
        }

        fillGradient(0, y - (heightSpr >> 1) + h / 3, 240, heightSpr, c1, c2, 16);

        fillGradient(0, y - (heightSpr >> 1) + h / 3 - 5, 240, 5, c2, c1, 8);
        fillGradient(0, y - (heightSpr >> 1) + h / 3 + heightSpr, 240, 5, c2, c1, 8);

        graphics.setColor(0x00ffffff);

        if (gameState.fourthCount != 210) {
            addMessage(5, strings[gameState.fourthCount], spriteY + 120, y, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // Banner 210 substitutes the level number. The icon is placed using the width of the raw
        // template so it stays left of the text.
        String s = replaceToken(strings[210], "" + gameState.secondByteValue, 1);
        int dotY = y - (heightSpr >> 1) + h / 3 + (heightSpr >> 1);
        int dotX = spriteY + 120 - textWidth(5, strings[210]);
        drawFrame(963, dotX, dotY, Graphics.VCENTER | Graphics.LEFT, 0);

        addMessage(5, s, spriteY + 120, y, Graphics.TOP | Graphics.HCENTER);
    }

    private static void drawHud2() {
        switch (bannerState) {
            case 3: {
                addMessage(5, strings[212], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }

            case 4: {
                addMessage(5, strings[213], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }

            case 5: {
                addMessage(5, strings[214], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
            case 6: {
                addMessage(5, strings[215], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
        }

        if (bonusCounter != 192) {
            short mult;
            if (gameState.sixthShortValue == 0) {
                mult = 1;
            } else {
                mult = gameState.sixthShortValue;
            }
            String levelBestStr = formatNumber(gameState.secondCount);

            String S2 = formatNumber(gameState.firstCount);
            String A = S2 + " x" + mult;

            addMessage(7, levelBestStr, gameState.seventhCount, gameState.eighthCount, Graphics.BOTTOM | Graphics.LEFT);

            if (bannerTimer > 0) {
                // Bit 128 of the timer switches between fonts 5 and 7, so the score blinks every
                // 128 units.
                if ((bannerTimer & 128) == 0) {
                    addMessage(5, A, gameState.ninthCount, gameState.tenthCount, Graphics.TOP | Graphics.LEFT);
                } else {
                    addMessage(7, A, gameState.ninthCount, gameState.tenthCount, Graphics.TOP | Graphics.LEFT);
                }

                bannerTimer -= frameDelta;
            } else {
                addMessage(7, A, gameState.ninthCount, gameState.tenthCount, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (gameState.tenthShortValue > 0) {
            gameState.tenthShortValue -= frameDelta;
            // When the tenth timer runs out while the fifteenth is still running, banner 210
            // starts sliding in from the right.
            if (gameState.tenthShortValue <= 0 && gameState.fifteenthShortValue > 0) {
                gameState.fourthCount = 210;
                gameState.fifthCount = 8192;
            }
        } else if (gameState.fourthShortValue > 0) {
            // gameOver makes sure the level message is shown only once.
            if (!gameOver) {
                gameOver = true;

                if (gameState.firstFlag) {
                    // With firstFlag set, the message appears only up to level 5; otherwise only
                    // below level 40.
                    if (gameState.secondByteValue <= 5) {
                        showLevelMessage();
                    }
                } else if (gameState.secondByteValue < 40) {
                    showLevelMessage();
                }
            }
        } else {
            if (gameState.eleventhShortValue > 0) {
                gameState.eleventhShortValue -= frameDelta;
            }

            if (gameState.twelfthShortValue > 0) {
                gameState.twelfthShortValue -= frameDelta;
            }

            if (gameState.thirteenthShortValue > 0) {
                gameState.thirteenthShortValue -= frameDelta;
            }

            if (gameState.fifteenthShortValue > 0) {
                gameState.fifteenthShortValue -= frameDelta;
            }

            // The timer is reset to zero instead of counting down whenever the fifteenth timer is
            // active or select mode is on.
            if (gameState.seventeenthShortValue > 0 && gameState.fifteenthShortValue == 0 && !isSelectMode) {
                gameState.seventeenthShortValue -= frameDelta;
            } else {
                gameState.seventeenthShortValue = 0;
            }

            if (gameState.sixteenthShortValue > 0) {
                gameState.sixteenthShortValue -= frameDelta;
            }

            if (gameState.fourteenthShortValue > 0) {
                gameState.fourteenthShortValue -= frameDelta;
            }
        }

        drawBackdrop();

        // Nothing is drawn past level 40.
        if (gameState.secondByteValue <= 40) {
            if (isSelectMode) {
                drawHud();
            }
            drawStatus();
            renderRoot();
        }
    }

    private static boolean checkReady() {

        if (!sprites[6].secondFlag) {
            return false;
        }

        // Sprites 8 and 29 are not required in hard mode.
        if (!sprites[8].secondFlag && !hardMode) {
            return false;
        }

        if (!sprites[25].secondFlag) {
            return false;
        }

        if (!sprites[27].secondFlag) {
            return false;
        }

        if (!sprites[29].secondFlag && !hardMode) {
            return false;
        }

        // The 25-point award is skipped while banner 199 shows or the cooldown runs. The 3000-unit
        // cooldown and the banner start only when the fifteenth timer is not running.
        if (gameState.twelfthShortValue <= 0 && gameState.fourthCount != 199) {
            playCue(15, 128, 1);
            vibrate(70);
            gameState.firstCount += 25;

            if (gameState.fifteenthShortValue <= 0) {
                gameState.twelfthShortValue = 3000;
                gameState.fourthCount = 199;
                gameState.fifthCount = 8192;
            }
        }

        return true;
    }

    private static void saveGame() {
        try {
            outBStream = new ByteArrayOutputStream();
            out = new DataOutputStream(outBStream);
            // save format marker
            out.writeInt(1401102);
            out.writeInt(bonusCounter);
            out.writeInt(gameState.eleventhCount);
            out.writeInt(gameState.twelfthCount);
            out.writeInt(gameState.thirteenthCount);
            out.writeInt(gameState.fourteenthCount);
            out.writeInt(gameState.fifteenthCount);
            out.writeInt(gameState.sixteenthCount);
            out.writeInt(gameState.secondCount);
            out.writeByte(gameState.firstByteValue);
            out.writeByte(gameState.secondByteValue);
            out.writeBoolean(gameState.eleventhFlag);
            out.writeBoolean(hardMode);

            // Stored as a byte: the base value plus one for each of the 50 achievements that is
            // both unlocked and claimed, capped at 14.
            byte r = (byte) gameState.firstShortValue;
            for (int k = 0; k < 50; k++) {
                if (achievements[k].unlocked && achievements[k].claimed) {
                    r++;
                }
            }

            if (r > 14) {
                r = 14;
            }
            out.writeByte(r);
            // The marker is written a second time between the header and the sprite block;
            // loadGame skips both copies.
            out.writeInt(1401102);
            // Only sprites 5 to 24 are stored: 20 entries of three values each, 60 bytes after the
            // second marker.
            for (int i = 5; i < 25; i++) {
                out.writeByte(sprites[i].thirdByteValue);
                out.writeByte(sprites[i].firstCount);
                out.writeBoolean(sprites[i].eighthFlag);
            }

        } catch (Exception ex) {
        }
        byte[] raw = outBStream.toByteArray();
        outBStream = null;
        out = null;
        storeResource("droplitzSavegame", raw);
    }

    private static void checkSaveVersion() {
        byte[] raw = readResource("droplitzSavegame");
        if (raw == null) {
            return;
        }
        boolean invalid = false;
        try {
            inBStream = new ByteArrayInputStream(raw);
            in = new DataInputStream(inBStream);

            in.readInt();
            // The second int is bonusCounter; only 183 and 189 to 192 are accepted, and any other
            // value leaves flags and settings untouched.
            switch (in.readInt()) {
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
            inBStream = null;
            in = null;
        } catch (Exception ex) {
        }
        // A read error leaves invalid false, so the flags below are still applied.
        if (invalid) {
            return;
        }

        gameFlags[2585] = 0;

        if (settings[14] == 1) {
            commandSent = false;
            resumeFlag = true;
            soundOn = true;
        }
    }

    private static boolean loadGame() {
        byte[] raw = readResource("droplitzSavegame");
        if (raw == null) {
            return false;
        }
        try {

            inBStream = new ByteArrayInputStream(raw);
            in = new DataInputStream(inBStream);

            // Fields must be read in exactly the order saveGame writes them; both marker ints are
            // read and discarded.
            in.readInt();
            bonusCounter = in.readInt();
            gameState.eleventhCount = in.readInt();
            gameState.twelfthCount = in.readInt();
            gameState.thirteenthCount = in.readInt();
            gameState.fourteenthCount = in.readInt();
            gameState.fifteenthCount = in.readInt();
            gameState.sixteenthCount = in.readInt();
            gameState.secondCount = in.readInt();

            gameState.firstByteValue = in.readByte();
            gameState.secondByteValue = in.readByte();
            gameState.eleventhFlag = in.readBoolean();
            hardMode = in.readBoolean();
            // The theme follows the level in a cycle of six: level 1 gives theme 0, level 8 gives
            // theme 1, level 6 gives theme 5.
            setTheme((gameState.secondByteValue - 1) % 6);

            gameState.firstShortValue = (short) in.readByte();
            // Starting the shown count equal to the target stops drawLanes from sliding items in
            // after a load.
            gameState.secondShortValue = gameState.firstShortValue;
            in.readInt();
            for (int i = 5; i < 25; i++) {
                sprites[i].thirdByteValue = in.readByte();
                sprites[i].firstCount = in.readByte();
                // A kind-9 sprite is rebuilt from its current color and extra bytes, which
                // overwrites the kind and firstCount just read.
                if (sprites[i].thirdByteValue == 9) {
                    initSprite(i, sprites[i].firstByteValue, sprites[i].secondByteValue);
                }
                // Read after initSprite on purpose: initSprite clears eighthFlag, so reading it
                // earlier would lose the saved value of any re-initialised kind-9 sprite.
                sprites[i].eighthFlag = in.readBoolean();
            }
            inBStream = null;
            in = null;

        } catch (Exception ex) {
        }
        // the saved game is used only once
        deleteSave();

        // Returns false on every path, including a successful load.
        return false;
    }

    private static void deleteSave() {
        String sname = "droplitzSavegame";
        try {
            RecordStore.deleteRecordStore(sname);
        } catch (Exception ex) {
        }
        // Set even when the delete throws, for example when no store exists; checkSaveVersion sets
        // the same entry back to 0.
        gameFlags[2585] = 2;
    }

    private static void drawMenu() {

        hudBaseY = 111;

        int W = computeHudLeft();

        drawFrame(36, 17, W, Graphics.HCENTER | Graphics.VCENTER, 0);

        if (gameState.thirdByteValue == 1) {
            drawFrame(25, 17, W, Graphics.HCENTER | Graphics.VCENTER, 0);
        } else {
            drawFrame(30, 17, W, Graphics.HCENTER | Graphics.VCENTER, 0);
        }

        // Frame priority: 9 if fourthFlag is set, else 8 while the seventh timer runs, else 10.
        // Frame 10 is replaced by 11 or 12 once thirdCount has run out, outside hard mode and
        // bonus mode 189.
        int rot = 10;

        if (gameState.fourthFlag) {
            rot = 9;
        } else if (gameState.seventhShortValue > 0) {
            rot = 8;
        }
        if (rot == 10 && gameState.thirdCount <= 0 && bonusCounter != 189 && !hardMode) {
            if (gameState.nineteenthShortValue > 0) {
                rot = 12;
            } else {
                rot = 11;
            }

            // The hint opens only while settings[5] is 0. updateWaves sets it to 1 once menuOpen
            // is handled, so the hint shows once.
            if (settings[5] == 0 && !isSelectMode) {
                String hint = new StringBuffer().append(strings[208]).toString();

                openDialog(hint, 1235, true, false);

                menuOpen = true;
            }
        }

        portraitX = 26;
        portraitY = 111;

        drawFrame(rot, portraitX, portraitY, Graphics.TOP | Graphics.HCENTER, 0);

        if (gameState.tenthShortValue <= 0 && gameState.eleventhShortValue <= 0 && gameState.twelfthShortValue <= 0
                && gameState.thirteenthShortValue <= 0 && gameState.fifteenthShortValue <= 0
                && gameState.fourteenthShortValue <= 0) {
            // Once all timers have expired, the banner is drawn only to finish sliding out;
            // otherwise it holds at the centre.
            if (gameState.fifthCount > -8192) {
                drawBanner(96, true);
            }
            return;
        }
        drawBanner(96, false);
    }

    private static void drawSeparators() {

        int i = 100;

        if (hardMode) {
            i = 69;
        }

        // Tiles start 20 pixels either side of the centre, or 51 in hard mode, and repeat outward
        // as mirrored pairs.
        int x = 120 - i;

        do {
            drawFrame(getThirdSpriteIndex(), x, 118, Graphics.TOP | Graphics.RIGHT, 0);
            drawFrame(getThirdSpriteIndex(), 240 - x - 1, 118, Graphics.TOP | Graphics.LEFT, 0);
        } while ((x -= getFrameWidth(getThirdSpriteIndex())) > 0);
    }

    private static void updateWaves() {
        if (menuOpen) {
            settings[5] = 1;
            applyMenuChoice();

            menuOpen = false;
        }

        frameLock = false;

        if (recoil < 512) {
            recoil += frameDelta << 2;
            // recoil grows by 4 per frameDelta unit until it reaches 512, indexing the 512-entry
            // sine table from offset 170.
            bossX = sineTable[(170 + recoil) % 512] >> 14;
            bossY = bossX >> 1;
        } else {
            bossX = 0;
            bossY = 0;
        }

        laneBaseY = 120;

        if (hardMode) {
            // Hard mode moves the lanes 32 pixels down.
            laneBaseY += 32;
        }

        laneBaseX = 141;
    }

    private static void drawBottomRow() {

        int ay = 22;
        int xpos = 6042;
        int imageId;

        switch (selectedSlot) {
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

        int i = 0;
        int j = 0;

        if (imageId == 1063) {
            xpos = 7509;
            ay = 40;
        } else if (imageId != 1043) {
            // Aligns the frame's bottom edge with y 118.
            ay = 118 - getFrameHeight(imageId);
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

        } else if (selectedSlot != 5 && selectedSlot != 2) {
            // xpos is in 1/8192 of the screen width: 6042 gives x 177, and 7509 gives 219.
            drawFrame(imageId, xpos * 240 >> 13, ay, Graphics.TOP | Graphics.RIGHT, 0);
        } else {
            i = xpos;
            j = ay;
        }

        if (selectedSlot == 5 || selectedSlot == 2) {
            drawFrame(imageId, i * 240 >> 13, j, Graphics.TOP | Graphics.RIGHT, 0);
        }
    }

    private static void drawLanes() {
        if (bonusCounter == 192) {
            return;
        }

        if (gameState.secondShortValue > gameState.firstShortValue) {

            // sixthCount runs from 0 to 122880 (15 << 13). Shifted right by 14, that is a 0 to 7
            // pixel slide, covered in 240 frameDelta units at 512 each.
            gameState.sixthCount -= frameDelta << 9;
            // Reaching zero drops one shown item and resets the slide for the next one.
            if (gameState.sixthCount <= 0) {
                gameState.sixthCount = 122880;
                gameState.secondShortValue--;
            }
        } else if (gameState.secondShortValue < gameState.firstShortValue) {

            gameState.sixthCount += frameDelta << 9;

            if (gameState.sixthCount >= 122880) {
                gameState.sixthCount = 122880;
                gameState.secondShortValue++;
            }
        }

        livesRowY = 79;

        if (bossHp > 0) {
            bossHp -= frameDelta;
        }

        int xRight;
        // An even count starts at the centre and an odd one 8 pixels left, so the row stays
        // centred. Offsets run 0, -15, 15, -30 or -8, 8, -23, 23.
        if ((gameState.secondShortValue & 1) == 0) {
            xRight = 0;
        } else {
            xRight = -8;
        }

        for (int yy2 = 0; yy2 < gameState.secondShortValue; yy2++) {
            int baseX = xRight + 120 - 7;
            int xLeft;
            if (xRight >= 0) {
                xLeft = baseX + (gameState.sixthCount >> 13 >> 1);
            } else {
                xLeft = baseX - (gameState.sixthCount >> 13 >> 1);
                xLeft += 15;
            }

            // The first item is hidden while the shown count is above the target.
            if (yy2 != 0 || gameState.secondShortValue <= gameState.firstShortValue) {
                if (bossHp > 0) {
                    int yLeft = livesRowY
                            - (absValue(sineTable[(yy2 * 50 + animationTick) % 512]) >> 13) * bossHp * 3 / 1000;

                    // Bits of bossHp pick the frame for each item, so the mix changes as bossHp
                    // counts down.
                    if ((yy2 & (bossHp >> 8)) != 0) {
                        drawFrame(4, xLeft, yLeft, Graphics.TOP | Graphics.LEFT, 0);
                    } else if ((yy2 & (bossHp >> 6)) != 0 && (yy2 & 1) == 0) {
                        drawFrame(5, xLeft, yLeft, Graphics.TOP | Graphics.LEFT, 0);
                    } else {
                        drawFrame(5, xLeft, yLeft, Graphics.TOP | Graphics.LEFT, 4);
                    }
                } else {
                    int yLeft = livesRowY;

                    if (gameState.fifteenthShortValue > 0) {
                        yLeft -= (absValue(sineTable[(yy2 * 50 + animationTick) % 512]) >> 13)
                                * gameState.fifteenthShortValue * 3 / 4000;
                    }
                    drawFrame(2, xLeft, yLeft, Graphics.TOP | Graphics.LEFT, 0);
                }
            }

            // alternate the next item between the right and the left side
            if (yy2 < gameState.secondShortValue) {
                if (xRight >= 0) {
                    xRight = -(xRight + 15);
                } else {
                    xRight = -xRight;
                }
            }
        }
    }

    /**
     * Each theme owns four consecutive frame ids: this one, getSecondSpriteIndex,
     * getThirdSpriteIndex and the image in drawBottomRow. For example, theme 1 uses 1048 to 1051.
     * Keep all four switches in step.
     */
    private static int getFirstSpriteIndex() {
        switch (selectedSlot) {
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

    private static int getSecondSpriteIndex() {
        switch (selectedSlot) {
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

    private static int getThirdSpriteIndex() {
        switch (selectedSlot) {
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
        switch (selectedSlot) {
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

    private static int getTextColor() {
        switch (selectedSlot) {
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
    private static void setTheme(int i) {
        if (i == selectedSlot) {
            return;
        }
        releaseTheme();

        selectedSlot = i;

        switch (i) {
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
        if (selectedSlot == -1) {
            return;
        }

        unloadSprite(4);
        unloadSprite(5);
        unloadSprite(6);
        unloadSprite(7);
        unloadSprite(8);
        unloadSprite(3);
        selectedSlot = -1;
    }

    private static void initSprite(int i, byte color, byte extra) {
        sprites[i].secondByteValue = extra;
        sprites[i].firstByteValue = color;
        sprites[i].sixthCount = -2048;
        // The starting value grows with color: color 2 gives (8192 + 1024) << 10 = 9437184.
        sprites[i].seventhCount = (8192 + (color << 9)) << 10;
        sprites[i].thirdFlag = false;
        sprites[i].fourthByteValue = 0;
        sprites[i].fourthCount = 0;
        sprites[i].fifthCount = 0;
        sprites[i].fourthFlag = false;
        sprites[i].secondFlag = false;
        sprites[i].firstCount = 0;
        sprites[i].fifthFlag = false;
        sprites[i].secondCount = 0;

        sprites[i].firstFlag = false;
        sprites[i].sixthFlag = false;
        sprites[i].seventhFlag = false;
        sprites[i].ninthFlag = false;
        sprites[i].eighthFlag = false;

        if (extra == -2) {
            if ((color & 1) == 1) {
                sprites[i].thirdByteValue = 8;
                // sceneId alternates between 0 and 1, so successive odd-colored sprites of this
                // kind get the full eleventhCount and then half of it.
                sprites[i].fourthCount = gameState.eleventhCount >> sceneId;
                sceneId = (sceneId + 1) & 1;
                sprites[i].sixthCount = 0;
                sprites[i].seventhCount = 0;
                return;
            }
            sprites[i].thirdByteValue = 6;
            return;
        }

        if (extra == 3) {
            if ((color & 1) == 1) {
                sprites[i].thirdByteValue = 6;
                return;
            }
            sprites[i].thirdByteValue = 7;
            return;
        }

        FlagSet v = sprites[i];

        // weighted random pick of the kind
        int r = nextRandom() & 0x3ff;

        byte rval = 0;

        for (byte j = 0; j < 5; j++) {
            if (r < laneX[j]) {
                rval = j;
                break;
            }

            r -= laneX[j];
        }

        v.thirdByteValue = rval;
        sprites[i].firstCount = nextRandom() % 6;

        int j;
        // neighbors holds six entries per sprite, with -1 for none. A kind-8 first neighbor forces
        // firstCount to 0.
        if ((j = neighbors[i * 6]) != -1 && sprites[j].thirdByteValue == 8) {
            sprites[i].firstCount = 0;
        }
    }
}
