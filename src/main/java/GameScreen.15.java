import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] blockBuffer;
  private static int bufferCount;
  private static int lastTick;
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] imageData = new byte[23103];
  private static byte[] backBuffer = new byte[23103];
  private static int frameCounter = 0;
  private static int timeLimit = 100;
  private static int itemCount;
  private static int cursorX;
  private static byte[] stateData;
  private static boolean ready;
  private static String[] strings = new String[235];
  private static Graphics graphics;
  private static ByteArrayOutputStream pngStream;
  private static boolean enabledFlag;
  private static int menuIndex;
  private static int kills;
  private static int attackRate;
  private static int menuScroll;
  private static boolean clearPopups;
  private static int itemBottom;
  private static int hitX;
  private static short[] sineTable;
  private static int bonusCounter;
  private static boolean bonusEnabled;
  private static RecordState gameState;
  private static int[] laneX;
  private static Achievement[] achievements;
  private static Particle[] particles;

  private static void drawEnemies() {
    int i = 0;
    int screenX;
    int j;
    int l;
    for (; i < achievements.length; i++) {
      if (achievements[i].unlocked
          && !gameState.secondFlag) {
        j = achievements[i].x;
        l = achievements[i].y;
        // Positions are fixed point, 0..8192 across the screen, so x * 240 >> 13 gives a pixel
        // column; for example x = 4096 gives 4096 * 240 >> 13 = 120, and y = 4096 gives 160.
        screenX = (j = j * 240) >> 13;
        j = (l = l * 320) >> 13;
        // When big is set it wins over rare; other unlocked entries use frame 2.
        if (achievements[i].big) drawFrame(6, screenX, j, 3, 0);
        else if (achievements[i].rare)
          drawFrame(4, screenX, j, 3, 0);
        else drawFrame(2, screenX, j, 3, 0);
      }
    }
  }

  /**
   * This takes the first slot whose timer has run out. If all slots are busy, the popup is dropped
   * without notice.
   */
  private static void addPopup(int x, int y, int text) {
    for (int i = 0; i < particles.length; i++) {
      if (particles[i].timer <= 0) {
        particles[i].x = x;
        particles[i].y = y;
        particles[i].timer = 600;
        particles[i].value = text;
        return;
      }
    }
  }

  private static void drawPopups() {
    for (int i = 0; i < particles.length; i++) {
      // Clearing comes before the timer test, so no popup is drawn in the frame that clears them.
      if (clearPopups) {
        particles[i].timer = 0;
      }
      if (particles[i].timer > 0) {
        int x = particles[i].x;
        int y = particles[i].y;
        // This uses the same 0..8192 to pixel mapping as drawEnemies.
        int screenX = (x = x * 240) >> 13;
        y = (y = y * 320) >> 13;
        // Appending to an empty buffer turns the int value into its decimal text.
        addMessage(7,
            new StringBuffer()
                .append("")
                .append(particles[i].value)
                .toString(),
            screenX, y, 33);
      }
    }
  }

  /**
   * Each unlock tests its own bit in stateData bytes 6..13 and fires only while that bit is clear.
   * bonusCounter picks which counter thresholds apply; the checks after the switch run on every
   * call.
   */
  private static void checkUnlocks() {
    switch (bonusCounter) {
      case 183:
        if (gameState.secondShortValue > 5
            && (stateData[7] & 4) == 0)
          showUnlock(1, 4, 164, 114);
        if (gameState.secondShortValue > 15
            && (stateData[7] & 8) == 0)
          showUnlock(1, 8, 165, 115);
        if (gameState.secondShortValue > 25
            && (stateData[9] & 1) == 0)
          showUnlock(3, 1, 166, 116);
        if (gameState.secondShortValue > 30
            && (stateData[11] & 2) == 0)
          showUnlock(5, 2, 167, 117);
        if (gameState.secondShortValue > 35
            && (stateData[11] & 4) == 0)
          showUnlock(5, 4, 168, 118);
        if (gameState.secondShortValue > 40
            && (stateData[13] & 2) == 0)
          showUnlock(7, 2, 163, 113);
        break;
      case 189:
        if ((stateData[6] & 4) == 0
            && gameState.secondCount > 2500)
          showUnlock(0, 4, 128, 78);
        if ((stateData[6] & 8) == 0
            && gameState.secondCount > 5000)
          showUnlock(0, 8, 129, 79);
        if ((stateData[8] & 2) == 0
            && gameState.secondCount > 7500)
          showUnlock(2, 2, 130, 80);
        if ((stateData[10] & 2) == 0
            && gameState.secondCount > 10000)
          showUnlock(4, 2, 131, 81);
        if ((stateData[12] & 1) == 0
            && gameState.secondCount > 15000)
          showUnlock(6, 1, 132, 82);
        break;
      case 190:
        if ((stateData[6] & 0x10) == 0
            && gameState.secondCount > 2500)
          showUnlock(0, 16, 133, 83);
        if ((stateData[8] & 4) == 0
            && gameState.secondCount > 5000)
          showUnlock(2, 4, 134, 84);
        if ((stateData[10] & 4) == 0
            && gameState.secondCount > 7500)
          showUnlock(4, 4, 135, 85);
        if ((stateData[10] & 8) == 0
            && gameState.secondCount > 10000)
          showUnlock(4, 8, 136, 86);
        if ((stateData[12] & 2) == 0
            && gameState.secondCount > 15000)
          showUnlock(6, 2, 137, 87);
        break;
      case 191:
        if ((stateData[6] & 0x20) == 0
            && gameState.secondCount > 2000)
          showUnlock(0, 32, 138, 88);
        if ((stateData[8] & 8) == 0
            && gameState.secondCount > 3000)
          showUnlock(2, 8, 139, 89);
        if ((stateData[10] & 0x10) == 0
            && gameState.secondCount > 4000)
          showUnlock(4, 16, 140, 90);
        if ((stateData[12] & 4) == 0
            && gameState.secondCount > 5000)
          showUnlock(6, 4, 141, 91);
        if ((stateData[12] & 8) == 0
            && gameState.secondCount > 6000)
          showUnlock(6, 8, 142, 92);
        break;
    }
    if (gameState.fourthByteValue >= 3
        && (stateData[7] & 2) == 0)
      showUnlock(1, 2, 155, 105);
    if (gameState.fourthByteValue >= 4
        && (stateData[8] & 0x40) == 0)
      showUnlock(2, 64, 156, 106);
    if (gameState.fourthByteValue >= 5
        && (stateData[10] & 0x80) == 0)
      showUnlock(4, 128, 157, 107);
    if ((stateData[7] & 0x10) == 0
        && gameState.sixthShortValue >= 10)
      showUnlock(1, 16, 160, 110);
    if ((stateData[9] & 0x80) == 0
        && gameState.sixthShortValue >= 20)
      showUnlock(3, 128, 161, 111);
    if ((stateData[11] & 1) == 0
        && gameState.sixthShortValue >= 25)
      showUnlock(5, 1, 162, 112);
    if ((stateData[13] & 4) == 0
        && gameState.sixthShortValue >= 30)
      showUnlock(7, 4, 169, 119);
    if ((stateData[13] & 8) == 0
        && gameState.sixthShortValue >= 35)
      showUnlock(7, 8, 170, 120);
    if (bonusEnabled) {
      if (gameState.twelfthShortValue > 0
          && (stateData[10] & 1) == 0)
        showUnlock(4, 1, 127, 77);
      // Because of the else, only one of these two can fire per call. When sixthShortValue is 3 or
      // more and bit 1 of byte 8 is still clear, the lower unlock has to wait for a later call.
      if (gameState.sixthShortValue >= 3
          && (stateData[8] & 1) == 0)
        showUnlock(2, 1, 126, 76);
      else if (gameState.sixthShortValue >= 1
          && (stateData[6] & 2) == 0)
        showUnlock(0, 2, 125, 75);
      // While fourteenthShortValue stays at 0 or below, this adds 99 to firstCount on every call.
      // Setting it to 3000 ends that, but only when fifteenthShortValue is at 0 or below.
      if (gameState.sixthShortValue > 0
          && gameState.fourteenthShortValue <= 0) {
        playSound(15, 128, 1);
        vibrate(70);
        gameState.firstCount += 99;
        if (gameState.fifteenthShortValue <= 0) {
          gameState.fourteenthShortValue = 3000;
          gameState.fourthCount = 201;
          gameState.fifthCount = 8192;
        }
      }
    }
  }

  /**
   * Group g sets a bit in stateData[6 + g], so the same check in checkUnlocks never fires again.
   * Groups share description strings in pairs: 0-1 use 67, 2-3 use 68, 4-5 use 69 and 6-7 use 70.
   * Any other group sets no bit and uses 67.
   */
  private static void showUnlock(int group, int bit, int titleIndex, int bodyIndex) {
    resetKeys();
    playSound(21, 128, 1);
    vibrate(200);
    switch (group) {
      case 0:
        stateData[6] |= bit;
        showMessage(strings[titleIndex],
            strings[67], strings[bodyIndex]);
        break;
      case 1:
        stateData[7] |= bit;
        showMessage(strings[titleIndex],
            strings[67], strings[bodyIndex]);
        break;
      case 2:
        stateData[8] |= bit;
        showMessage(strings[titleIndex],
            strings[68], strings[bodyIndex]);
        break;
      case 3:
        stateData[9] |= bit;
        showMessage(strings[titleIndex],
            strings[68], strings[bodyIndex]);
        break;
      case 4:
        stateData[10] |= bit;
        showMessage(strings[titleIndex],
            strings[69], strings[bodyIndex]);
        break;
      case 5:
        stateData[11] |= bit;
        showMessage(strings[titleIndex],
            strings[69], strings[bodyIndex]);
        break;
      case 6:
        stateData[12] |= bit;
        showMessage(strings[titleIndex],
            strings[70], strings[bodyIndex]);
        break;
      case 7:
        stateData[13] |= bit;
        showMessage(strings[titleIndex],
            strings[70], strings[bodyIndex]);
        break;
      default:
        showMessage(strings[titleIndex],
            strings[67], strings[bodyIndex]);
        break;
    }
    finishUnlock();
  }

  private static void showMessage(String title, String description, String name) {
    initScene();
    StringBuffer sb;
    (sb = new StringBuffer())
        .append('\u0016');
    sb.append(title);
    sb.append(description);
    sb.append(name);
    title = sb.toString();
    openDialog(title, 1235, true, false);
  }

  private static void createButtons(int width, int height) {
    int uiMargin = 18;
    itemBottom = createLabeledNode(1010, 0, "", 95,
        width - uiMargin - 24, 50, 50);
    hitX = createLabeledNode(1011, 0, "", 95, height - 8, 50, 50);
    setFlag(itemBottom, 128, false);
    setFlag(hitX, 128, false);
    setPriority(itemBottom, 1234);
    setPriority(hitX, 1234);
  }

  /**
   * Levels 1 to 5 map to frames 3 to 7. Any other level falls back to frame 3.
   */
  private static int levelFrame(int level) {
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
      int dx = (sineTable[((itemCount >> 2) + offset) % 512] * 30) >> 14;
      // Adding 128, a quarter of the table, gives the cosine. With the >> 14 and the factor of 30,
      // the dots sit on a radius of about 30 px around 120,240.
      int dy = (sineTable[((itemCount >> 2) + offset + 128) % 512] * 30) >> 14;
      graphics.setColor(color);
      graphics.fillArc(120 + dx, 240 + dy, 7, 7, 0, 360);
    }
    // The text is drawn only once ready is set; until then only the spinner shows.
    if (!ready)
      return;
    addMessage(0, strings[19], 120, 40, 33);
  }
}
