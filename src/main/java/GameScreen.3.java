import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] intData;
  private static boolean statusFlag;
  private static byte[] chunkPlte = "PLTE".getBytes();
  private static byte[] chunkIend = "IEND".getBytes();
  private static byte[] chunkIdat = "IDAT".getBytes();
  private static boolean decodeFlag = false;
  private static byte[] pngBuffer = new byte[4096];
  private static byte[] imageData = new byte[23103];
  private static int imageDataLength;
  private static byte[] inflateBuffer = new byte[23103];
  private static int readPos = 0;
  private static int writePos = 0;
  private static Player player;
  private static int volume = 100;
  private static Object[] resources;
  private static Font boldFont = Font.getFont(64, 1, 8);
  private static Font plainFont = Font.getFont(0, 0, 8);
  private static int cachedColor = -1;
  private static int cachedState = -1;
  private static Graphics bufferGraphics = null;
  private static int screenWidth;
  private static int screenHeight;
  private static int centerX;
  private static int centerY;
  private static int lastTime;
  private static int frameCount;
  private static int frameDelta;
  private static int frameRate;
  private static int elapsedTime;
  private static int idleTime;
  private static int startTime;
  private static int[] clipRect = new int[4];
  private static byte[] settings;
  private static byte[] headerData;
  private static short[] gameFlags;
  private static int[] resourceOffsets;
  private static boolean initialized;
  private static boolean started;
  private static byte savedOption;
  private static boolean finished;
  private static DataInputStream dataInputStream;
  private static String[] strings = new String[235];
  private static int[] keyQueue = new int[20];
  private static boolean[] keyDown = new boolean[111];
  private static boolean[] keyQueuePressed = new boolean[20];
  private static int keyQueueSize = 0;
  private static boolean keyEvent;
  private static Graphics screenGraphics;
  private static boolean repaintRequested = false;
  private static boolean paintDone;
  private static boolean gameLoaded;
  private static boolean inGame;
  private static boolean forcedPaint;
  public static boolean paused;
  private static boolean needsRepaint;
  private static GameMidlet gameMidlet;
  public static Thread gameThread;
  private static GameScreen gameScreen;
  private static int lastKeyTime;
  private static Object keyLock = new Object();
  private static boolean idle;
  private static boolean transitioning;
  private static boolean inputBlocked;
  private static boolean messageShown;
  private static boolean dialogOpen;
  private static boolean messageConfirmable;
  private static boolean menuVisible;
  private static int menuCount;
  private static int[] menuItems = new int[5];
  private static int[] menuPositions = new int[5];
  private static int menuIndex;
  private static int menuTop;
  private static int menuLength;
  private static int menuType;
  private static int selectedItem;
  private static int pendingScreen;
  private static int highlighted;
  private static int lastDelta;
  private static int sequenceMode;
  private static boolean firstRun;
  private static Actor[] actors;
  private static int[] actorSlots;
  private static int level;
  private static int[] actorOrder;
  private static int actorCount;
  private static int tickAccumulator;
  private static int sequenceIndex;
  private static MapEvent[] events;
  private static int cameraX;
  private static int cameraY;
  private static int cameraTarget;
  private static int cameraMode;
  private static int savedCameraMode;
  private static String caption;
  private static short[] trackPositions = new short[300];
  private static int trackLength;
  private static int messageX;
  private static int messageY;
  private static int messageWidth;
  private static int messageHeight;
  private static String messageText;
  private static boolean messageCentered;
  private static int savedLeft;
  private static int savedTop;
  private static int savedRight;
  private static int savedBottom;
  private static int savedScrollX;
  private static int savedScrollY;
  private static int viewLeft;
  private static int viewTop;
  private static int viewRight;
  private static int viewBottom;
  private static int scrollX;
  private static int scrollY;
  private static boolean popupOpen;
  private static boolean gameWon;
  private static boolean gameLost;
  private static short[] sineTable;
  private static boolean bonusActive;
  private static int currentArea;
  private static boolean restricted;
  private static boolean demoMode;
  private static Hero hero;
  private static int aimX;
  private static int aimY;
  private static int shotReady;
  private static boolean canShoot;

  private static void closeStream() {
    if (dataInputStream != null) {
      try {
        dataInputStream.close();
      } catch (Exception e) {}

      dataInputStream = null;
    }
  }

  private static void loadResource(String name, long offset) {
    try {
      skipBytes(4, (int)offset);
      closeStream();
      DataInputStream s = new DataInputStream(gameScreen.getClass()
          .getResourceAsStream("/" + name));
      // skip() may skip fewer bytes than requested, so this repeats until the whole offset has
      // been consumed.
      for (; offset > 0L; offset -= s.skip(offset)) {}
      dataInputStream = s;
    } catch (Exception e) {}
  }

  private static void readFully(int off, int len, byte[] data)
    throws IOException {
    while (len > 0) {
      int n = dataInputStream.read(data, off, len);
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
    for (int i = gameFlags[index + 1349]; i < gameFlags[1349 + (index + 1)]; i++) {
      strings[i] = null;
    }
  }

  /**
   * String group index covers strings[gameFlags[1349 + index]] up to, but not including,
   * strings[gameFlags[1350 + index]]. The group counts as already loaded when its first entry is
   * non-null.
   */
  private static void loadStrings(int index) {
    if (strings[gameFlags[index + 1349]] != null) {
      return;
    }

    try {
      loadResource("l", resourceOffsets[index + 0]);

      for (int i = gameFlags[index + 1349]; i < gameFlags[1349 + (index + 1)]; i++) {
        strings[i] = dataInputStream.readUTF();
      }

      closeStream();
    } catch (Exception ex) {}
  }

  /**
   * Only the first "%1" is replaced, whatever the order. The input comes back unchanged when it
   * has no "%1".
   */
  private static String replaceToken(String s, String replacement, int order) {
    String key = "%" + 1;
    int index = s.indexOf(key);

    if (index == -1) {
      return s;
    } else {
      s = s.substring(0, index) + replacement + s.substring(index + key.length(), s.length());
      return s;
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

  // A key above 0xffff packs a count (high half) and an index into gameFlags (low half).
  private static boolean isKeyHeld(int key) {
    if (key < 1<<16) {
      if (key < 111) {
        return keyDown[key];
      }
    } else {
      for (int i = 0; i < key>>16; i++) {
        short k;
        if ((k=gameFlags[(key&0xffff)+i]) < 111 && keyDown[k]) {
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
      if (gameFlags[(keyCode&0xffff)+i] == actual) {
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
    cachedColor = -1;
    // Paints not started by requestPaint, such as system repaints, draw nothing.
    if (!repaintRequested) {
      return;
    }
    repaintRequested = false;
    DirectUtils.getDirectGraphics(graphics);
    screenGraphics = graphics;
    drawScreen();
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
    gameScreen.requestPaint();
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
    gameMidlet = midlet;
    gameScreen = this;
    setFullScreenMode(true);
    gameThread = new Thread(this);
  }

  private static boolean openUrl(String url) {
    try {
      // A true result means the MIDlet must exit before the platform can handle the request.
      if (gameMidlet.platformRequest(url)) {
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
    cameraMode = 0;
    setCamera(0, 0);
    cameraX = 0;
    cameraTarget = 0;
    cameraY = 0;
    caption = null;
    try {
      // The header resource holds 3917 raw bytes, then 4040 shorts, then 85 ints, and is read in
      // that order. If reading fails, the arrays stay partly filled.
      loadResource("i", 0L);
      headerData = new byte[3917];
      readFully(0, 3917, headerData);
      gameFlags = new short[4040];
      for (int i = 0; i < 4040; i++) {
        gameFlags[i] = dataInputStream.readShort();
      }
      resourceOffsets = new int[85];
      for (int i = 0; i < 85; i++) {
        resourceOffsets[i] = dataInputStream.readInt();
      }
      closeStream();
    } catch (Exception e) {}
    gameLoaded = false;
    inGame = false;
    forcedPaint = false;
    needsRepaint = false;
    if (!initialized) {
      startTime = (int) System.currentTimeMillis();
      frameCount = 0;
      elapsedTime = 0;
      idleTime = 0;
      resetClock();
      // Falls back to defaults when no record exists or its length is not exactly 16.
      if ((settings = loadRecord("ropt")) == null || settings.length != 16) {
        settings = new byte[16];
        for (int i = 0; i < 16; i++) {
          settings[i] = 0;
        }
        settings[0] = 1;
        settings[1] = 1;
        settings[2] = 0;
      }
      // The stored values of slots 0 and 2 are not used as they are: slot 2 is kept in savedOption
      // and then cleared.
      settings[0] = 0;
      savedOption = settings[2];
      settings[2] = 0;
      applyOptions(0);
      firstRun = true;
      actors = new Actor[250];
      for (int i = 0; i < 250; i++) {
        actors[i] = new Actor();
      }
      actorOrder = new int[250];
      actorCount = 0;
      actorSlots = new int[4];
      events = new MapEvent[25];
      for (int i = 0; i < 25; i++) {
        events[i] = new MapEvent();
      }
      resetEvents();
      level = 1;
      resetWorld();
      transitioning = false;
      messageShown = true;
      pendingScreen = -1;
      messageConfirmable = false;
      menuVisible = false;
      selectedItem = -1;
      highlighted = -1;
      dialogOpen = false;
      bonusActive = false;
      demoMode = false;
      gameLost = false;
      gameWon = false;
      int start = 0;
      int steps = 14;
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
      setState(0);
      started = true;
    }
    gameLoaded = false;
    inGame = false;
    forcedPaint = false;
    needsRepaint = false;
    finished = false;
    paused = false;
    showMenu();
    clearKeys();
    while (gameThread != null) {
      idle = false;
      while (paused) {
        try {
          Thread.sleep(100L);
        } catch (Exception e) {}
        if (gameThread == null) {
          return;
        }
      }
      updateClock();
      // Presses and releases are replayed in arrival order, so keyDown matches the order in which
      // the keys were actually pressed.
      for (int event = 0; event < keyQueueSize; event++) {
        int keyCode = keyQueue[event];
        if (keyQueuePressed[event]) {
          keyDown[keyCode] = true;
          // in free camera mode, left/right keys step the camera
          if (cameraMode != 0) {
            if (cameraMode == 0) {
              continue;
            }
            int cameraKey = keyCode;
            int handled;
            if ((cameraMode & 1) == 1) {
              if (keyMatches(cameraKey, 131085)) {
                stepCamera(4);
                handled = 1;
              } else if (keyMatches(cameraKey, 131087)) {
                stepCamera(2);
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
          int pressedKey = keyCode;
          if (!handleSystemKey(keyCode, true)) {
            if (!inGame) {
              int menuKey = keyCode;
              if (!inputBlocked) {
                int dialogKey = menuKey;
                if (dialogOpen) {
                  handleDialogKey(dialogKey);
                }
                if (!dialogOpen) {
                  if (messageShown) {
                    if (messageConfirmable) {
                      confirmMessage();
                    }
                  } else {
                    switch (menuType) {
                      case 1:
                        if (handleMenuKey(menuKey, menuVisible && menuIndex >= 0 ? menuItems[menuIndex] : 0)) {}
                        break;
                      default:
                        break;
                    }
                  }
                }
              }
            } else {
              int gameKey = keyCode;
              if (keyMatches(keyCode, 43)) {
                leaveGame();
              }
              int actionKey = gameKey;
              if (keyMatches(gameKey, 196616) && popupOpen) {
                closePopup();
              }
              if (!popupOpen && hero.lockTimer <= 0 && hero.hitTimer <= 0) {
                if (keyMatches(actionKey, 131074)) {
                  // Vertical aim stays within -1 to 2. Horizontal aim stays within -2 to 2, or -2
                  // to 0 when restricted. fireShot receives these shifted by 2, giving 0 to 4 and
                  // 1 to 4.
                  if (aimY < 2) {
                    aimY++;
                  }
                } else if (keyMatches(actionKey, 131072)) {
                  if (aimY > -1) {
                    aimY--;
                  }
                } else if (keyMatches(actionKey, 131076)) {
                  if (aimX > -2) {
                    aimX--;
                  }
                } else if (keyMatches(actionKey, 131078)) {
                  if (restricted) {
                    if (aimX < 0) {
                      aimX++;
                    }
                  } else if (aimX < 2) {
                    aimX++;
                  }
                } else {
                  if (keyMatches(actionKey, 131083) && hero.shotDelay <= 0 && canShoot) {
                    fireShot(aimX + 2, aimY + 2, hero.facing);
                  }
                  // The shot and the facing flip use the same shotDelay and canShoot conditions,
                  // so neither can happen while a shot is cooling down.
                  if (keyMatches(actionKey, 44) && hero.shotDelay <= 0 && canShoot) {
                    if (hero.facing == 1) {
                      hero.facing = -1;
                    } else {
                      hero.facing = 1;
                    }
                  }
                  if (hero.specialCount > 0 && !hero.specialUsed && keyMatches(actionKey, 98)) {
                    playSound(24, 128, 1);
                    hero.specialUsed = true;
                  } else if (currentArea != 189 && !restricted && keyMatches(actionKey, 98)) {
                    hero.chargeTime = 3000;
                    hero.chargeStep = 0;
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
          if (!handleSystemKey(keyCode, false)) {
            if (!inGame) {
              int menuKey = keyCode;
              int selected = menuVisible && menuIndex >= 0 ? menuItems[menuIndex] : 0;
              int selectorKey = menuKey;
              int selectedEntry = selected;
              if (isSelectorItem(selected)) {
                int arrowKey = selectorKey;
                if (keyMatches(selectorKey, 131076)) {
                  selectPrevious();
                } else if (keyMatches(arrowKey, 131078)) {
                  selectNext();
                }
              }
              if (dialogOpen) {
                handleDialogKey(selectorKey);
              }
            } else {
              int gameKey = keyCode;
              if (!popupOpen && hero.lockTimer <= 0 && hero.hitTimer <= 0 && (!popupOpen && hero.lockTimer <= 0 && hero.hitTimer <= 0)) {
                // Any release during play arms the next shot and also clears every held key.
                shotReady = 1;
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
      if (cameraMode != 0 && (cameraMode & 1) != 0) {
        if (isKeyHeld(131085) && !isCameraLocked() && cameraX > 0) {
          scrollCamera(-frameDelta * 48);
        }
        // The right limit is the last track position shifted left by 10, which requires
        // trackLength to be at least 1.
        if (isKeyHeld(131087) && !isCameraLocked() && cameraX < trackPositions[trackLength - 1] << 10) {
          scrollCamera(frameDelta * 48);
        }
      }
      int delta = frameDelta;
      tickAccumulator += frameDelta;
      // fixed 16 ms logic steps
      while (tickAccumulator >= 16) {
        if (sequenceMode == 1 && !isSequenceValid(sequenceIndex)) {
          sequenceIndex = 0;
        }
        updateActor(actors[0]);
        moveActor(actors[0]);
        tickAccumulator -= 16;
      }
      interpolateActor(actors[0]);
      lastDelta = delta;
      if (inGame) {
        if (!updateGame()) {
          if (gameThread == null) {
            return;
          }
          endGame();
          resetClock();
          gameLoaded = false;
          inGame = false;
          needsRepaint = false;
          showMenu();
          clearKeys();
        }
      } else if (!updateMenu()) {
        if (gameThread == null) {
          return;
        }
        needsRepaint = false;
        inGame = true;
        if (!gameLoaded) {
          startGame();
          resetClock();
          gameLoaded = true;
          beginLevel();
        } else if (messageText != null) {
          showMessage(messageX, messageY, messageText, messageWidth, messageHeight, false, messageCentered);
          viewLeft = savedLeft;
          viewTop = savedTop;
          viewRight = savedRight;
          viewBottom = savedBottom;
          scrollX = savedScrollX;
          scrollY = savedScrollY;
          cameraMode = savedCameraMode;
        }
        clearKeys();
      }
      if (gameThread == null) {
        return;
      }
      updateAudio();
      if (needsRepaint) {
        gameScreen.requestPaint();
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
    stopAudio();
    saveOptions();
  }

  private static void exitApp() {
    gameMidlet.destroyApp(false);
  }

  private static void leaveGame() {
    int mode = 1;
    stopAudio();
    inGame = false;
    showMenu();
  }
}
