import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Part 11 of 15 of the GameScreen class: static state, text and layout helpers,
// game start and teardown, and the per-frame game update.
public final class GameScreen
    extends GameCanvas
    implements Runnable
{
    private static int[] crcTable;
    private static int crcValue;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean imageHasAlpha;
    /**
     * PNG chunk type names as bytes.
     */
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean palettesReady = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] inflateBuffer = new byte[23103];
    private static int inflateLength;
    private static boolean inflateDone;
    private static int inflatePos;
    private static int inflateBits;
    private static byte[] outputBuffer = new byte[23103];
    private static int outputLength;
    private static int[] pixelBuffer = new int[1054];
    private static int pixelCount;
    private static int loadStep = 0;
    private static int loadTotal = 0;
    private static byte[] audioStates;
    private static int volume = 100;
    private static Object[] resources;
    private static boolean soundEnabled = false;
    /**
     * Proportional, bold, large font for titles. The other is the small, plain system font.
     */
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    /**
     * -1 means no key.
     */
    private static int pendingKey = -1;
    private static int lastKey = -1;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static int frameCount;
    private static int lastFrameTime;
    private static int frameDelta;
    private static boolean paused;
    private static boolean shown;
    private static int elapsedTime;
    private static int idleTime;
    private static byte[] saveData;
    private static byte[] gameData;
    private static short[] gameTable;
    private static int[] colorTable;
    private static boolean needsRepaint;
    private static boolean loading;
    private static boolean exiting;
    /**
     * texts holds 235 entries, and indexes up to 234 are used below.
     */
    private static String[] texts = new String[235];
    private static int[] keyQueue = new int[20];
    private static boolean keyHeld;
    private static boolean keyRepeat = false;
    private static boolean vibrationEnabled;
    private static DataOutputStream saveStream;
    private static boolean saveDirty;
    private static boolean musicEnabled;
    private static boolean musicPlaying;
    private static boolean frameUpdated;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static boolean running;
    private static boolean softkeyLayoutActive;
    private static int[] softkeyLayouts = new int[5];
    private static int softkeyLayoutIndex;
    private static int touchX;
    private static int touchY;
    private static int touchStartX;
    private static int touchStartY;
    private static int dragDistance;
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    private static int menuScroll;
    private static int menuOffset;
    private static int listIndex;
    private static int listTop;
    private static int listCount;
    private static int listScroll;
    private static int textScroll;
    private static int textLineCount;
    private static int textPage;
    private static int textPageCount;
    private static short[] textOffsets = new short[300];
    private static short[] digitTable = new short[80];
    private static String playerName;
    private static String statusText;
    private static boolean dialogVisible;
    private static String messageText;
    private static int messageTimer;
    private static int menuSelection;
    private static String itemTitle;
    private static int[] messageLines;
    private static boolean updateBlocked;
    private static short[] layoutData;
    private static int[] levelScores;
    private static int gameMode;
    private static boolean shotsFrozen;
    private static boolean levelEndShown;
    private static boolean levelEndStarted;
    private static boolean firstFrame;
    private static boolean hintsEnabled;
    private static short startRows;
    private static int shotStep;
    private static int comboCount;
    private static boolean savePending;
    private static boolean refreshPending;
    private static int playState;
    private static boolean introPending;
    private static LevelState level;
    private static int shotsFired;
    private static int targetsHit;
    private static int chainsMade;
    private static int bonusesTaken;
    private static int bestChain;
    private static int levelTime;
    private static int totalTime;
    private static int missCount;
    private static int dropCount;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static boolean shaking;
    private static int aimTimer;
    private static int aimX;
    private static int aimY;
    private static int aimAngle;
    private static int aimSpeed;
    private static int aimDirection;
    private static int heldKey;
    private static boolean aimLocked;
    private static Target[] targets;
    private static int[] spawnPoints;
    private static int[] trailX;
    private static int[] trailY;
    private static int nextColor;
    private static int selectedTarget;
    private static int hoverTarget;
    private static int[] pathTable;
    private static boolean bonusActive;
    private static boolean bonusShown;
    private static int bonusCount;
    private static Shot[] shots;
    private static Popup[] popups;
    private static int popupIndex;

    // A separator text of "X" stands for a plain space.
    private static String formatNumber(int value) {
        String text;
        // texts[31] must already be loaded. A null entry throws here before any grouping.
        if (texts[31].equals("X")) {
            text = groupDigits(value, " ");
        } else {
            text = groupDigits(value, texts[31]);
        }
        return text;
    }

    // Returns the description of an item and sets its title where it has one.
    private static String itemDescription(int item) {
        // Items 13 and 14 share one description and leave itemTitle as the last call set it, as
        // does any unknown item.
        switch (item) {
            case 7:
                itemTitle = texts[36].toUpperCase();
                return texts[42];
            case 8:
                itemTitle = texts[37].toUpperCase();
                return texts[43];
            case 9:
                itemTitle = texts[38].toUpperCase();
                return texts[44];
            case 10:
                itemTitle = texts[39].toUpperCase();
                return texts[45];
            case 11:
                itemTitle = texts[40].toUpperCase();
                return texts[46];
            case 12:
                itemTitle = texts[41].toUpperCase();
                return texts[47];
            case 13:
                return texts[48];
            case 14:
                return texts[48];
            default:
                return "";
        }
    }

    private static int contentBottom() {
        int height = 17;
        // The bar height works out to softkeyBarHeight(3) plus 1. A bar of 20 gives 21, so the
        // bottom is 299 instead of 303 with the default 17. An index below 0 means no layout and
        // is checked before indexing.
        if (hasSoftkeyBar(softkeyLayoutActive && softkeyLayoutIndex >= 0 ? softkeyLayouts[softkeyLayoutIndex] : 0)) {
            height = 320 - (319 - softkeyBarHeight(3));
        }
        return 320 - height;
    }

    private static int listBottom() {
        int height = 17;
        // This gives the same result as contentBottom.
        if (hasSoftkeyBar(softkeyLayoutActive && softkeyLayoutIndex >= 0 ? softkeyLayouts[softkeyLayoutIndex] : 0)) {
            height = 320 - (319 - softkeyBarHeight(3));
        }
        return 320 - height;
    }

    private static void startGame() {
        resetInput();
        loadTextBank(3);
        heldKey = -1;
        updateTiming();
        loadImageBank(2);
        loadSoundBank(1);
        updateBlocked = false;
        level = new LevelState();
        // updateGame and endGame loop over fixed counts of 30 targets, 50 shots and 10 popups, so
        // these sizes must stay in step with them.
        targets = new Target[30];
        for (int index = 0; index < targets.length; index++) {
            targets[index] = new Target();
        }
        (spawnPoints = new int[5])[0] = 142;
        spawnPoints[1] = 239;
        spawnPoints[2] = 286;
        spawnPoints[3] = 95;
        spawnPoints[4] = 262;
        trailX = new int[180];
        trailY = new int[180];
        // -1 marks an empty trail slot.
        for (int index = 0; index < trailX.length; index++) {
            trailX[index] = -1;
            trailY[index] = -1;
        }
        pathTable = loadTable(0, 138, 288, (int[]) null);
        nextColor = 1;
        selectedTarget = -1;
        hoverTarget = -1;
        shots = new Shot[50];
        for (int index = 0; index < shots.length; index++) {
            shots[index] = new Shot();
        }
        bonusActive = false;
        bonusShown = false;
        bonusCount = 0;
        popups = new Popup[10];
        for (int index = 0; index < popups.length; index++) {
            popups[index] = new Popup();
        }
        // levelScores must be loaded before the resume branch below reads it.
        levelScores = loadTable(0, 426, 160, (int[]) null);
        aimAngle = 512;
        aimX = 0;
        aimY = 0;
        aimSpeed = 0;
        aimTimer = 0;
        aimDirection = 0;
        aimLocked = false;
        shakeX = 0;
        shakeY = 0;
        shakeTime = 0;
        shaking = false;
        popupIndex = 0;
        startRows = 5;
        shotStep = 0;
        playState = 0;
        firstFrame = false;
        dialogVisible = false;
        comboCount = 0;
        savePending = false;
        refreshPending = false;
        level.timeLimit = 0;
        level.hardMode = false;
        // remaining starts equal to total. The level counts as cleared once remaining reaches 0
        // with no shot in flight.
        level.remaining = 14;
        level.total = 14;
        level.penalty = 0;
        level.settling = true;
        level.countdown = 1000;
        level.scoringHeld = false;
        level.bonusReady = false;
        level.endTimer = 0;
        level.hardTimer = 0;
        level.multiplier = 0;
        level.bonusPoints = 0;
        level.frozen = false;
        level.pendingPoints = 0;
        level.score = 0;
        level.motionTimer = 0;
        level.activePlayerShots = 0;
        level.hitTargets = 0;
        level.busy = false;
        level.cleared = false;
        level.idleTimer = 2000;
        level.lastTarget = -1;
        level.chainLength = 0;
        level.bestChain = 0;
        level.bonusHits = 0;
        level.hits = 0;
        level.misses = 0;
        level.drops = 0;
        level.levelIndex = 0;
        level.levelNumber = 1;
        level.settled = false;
        level.comboLevel = 0;
        level.comboPending = false;
        level.comboTimer = 0;
        level.comboShown = false;
        level.wasMoving = true;
        level.finished = false;
        level.skipIdle = false;
        level.failed = false;
        level.flashTimer = 0;
        level.effectX = 0;
        level.effectY = 0;
        level.effectTime = 0;
        level.effectType = 0;
        level.fadeLevel = 0;
        level.blockTimer = 0;
        level.pauseTimer = 0;
        level.bonusTimer = 0;
        level.warningTimer = 0;
        level.speed = 8192;
        level.launchX = 0;
        level.launchY = 0;
        level.launchAngle = 0;
        level.launchPower = 0;
        shotsFired = 0;
        targetsHit = 0;
        chainsMade = 0;
        bonusesTaken = 0;
        bestChain = 0;
        levelTime = 0;
        totalTime = 0;
        missCount = 0;
        dropCount = 0;
        // Mode 185 continues from the saved level.
        if (gameMode == 185) {
            // Switching to 183 here makes the time-limit switch below treat a resumed game as mode
            // 183.
            gameMode = 183;
            level.levelNumber = saveData[4];
            // Level 1 has index 0 and starts from a score of 0. Level 3 starts from
            // levelScores[1], and an index outside the table keeps a score of 0.
            level.levelIndex = (byte) (level.levelNumber - 1);
            if (level.levelIndex > 0 && level.levelIndex < levelScores.length) {
                level.score = levelScores[level.levelIndex - 1];
            }
            // hardMode was just set to false, so hints turn on only for level numbers below 5.
            if (level.levelNumber < 5 && (!level.hardMode || level.levelNumber < 3)) {
                hintsEnabled = true;
            } else {
                hintsEnabled = false;
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append(replaceToken(texts[234], new StringBuffer().append("").append(level.levelNumber).toString(), 1));
            String message = buffer.toString();
            boolean modal = true;
            int messageFlags = 1235;
            showMessage(message, messageFlags, modal, false);
        }
        switch (gameMode) {
            case 183:
                level.timeLimit = 10000;
                break;
            case 188:
            case 189:
                level.timeLimit = 10000;
                break;
            case 191:
                level.timeLimit = 6000;
                break;
            case 192:
                level.timeLimit = 6000;
                break;
            default:
                level.timeLimit = 8000;
                break;
        }
        level.started = true;
        initTargets();
        initBoard();
        // Without a pending intro no message is shown, and firstFrame marks the first update
        // instead.
        if (introPending) {
            prepareIntro();
            switch (gameMode) {
                case 188:
                    hintsEnabled = true;
                    break;
                default:
                    break;
            }
            StringBuffer buffer = new StringBuffer();
            switch (gameMode) {
                case 183:
                    {
                        buffer.append(replaceToken(texts[233], new StringBuffer().append("").append(level.levelNumber).toString(), 1));
                        if (level.levelNumber < 5 && (!level.hardMode || level.levelNumber < 3)) {
                            hintsEnabled = true;
                            break;
                        }
                        hintsEnabled = false;
                        break;
                    }
                case 189:
                    {
                        buffer.append(texts[229]);
                        break;
                    }
                case 190:
                    {
                        buffer.append(texts[230]);
                        break;
                    }
                case 191:
                    {
                        buffer.append(texts[231]);
                        break;
                    }
                case 192:
                    {
                        buffer.append(texts[232]);
                        break;
                    }
                default:
                    break;
            }
            String message = buffer.toString();
            boolean modal = true;
            int messageFlags = 1235;
            showMessage(message, messageFlags, modal, false);
            introPending = false;
        } else {
            firstFrame = true;
        }
        refreshScreen();
        shotsFrozen = false;
        levelEndShown = false;
        levelEndStarted = false;
        // saveData[14] is set before saveProgress so the stored data carries it.
        saveData[14] = 1;
        saveProgress();
    }

    private static void endGame() {
        if (playState != 8) {
            gameTable[2585] = 0;
        } else {
            gameTable[2585] = 2;
        }
        if (saveData[4] > 0) {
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
        for (int index = 0; index < targets.length; index++) {
            targets[index] = null;
        }
        targets = null;
        spawnPoints = null;
        trailX = null;
        trailY = null;
        pathTable = null;
        for (int index = 0; index < shots.length; index++) {
            shots[index] = null;
        }
        shots = null;
        for (int index = 0; index < popups.length; index++) {
            popups[index] = null;
        }
        popups = null;
        level = null;
        refreshScreen();
        stopMusic();
        unloadTextBank(3);
        unloadImageBank(2);
        if (soundEnabled) {
            unloadSoundBank(1);
            // Players are closed only when audio bank 1 is in state 2, and only for resource types
            // 1, 3, 4, 9, 15 and 16 in the range the table gives.
            if (audioStates[1] == 2) {
                short first = gameTable[2431];
                short count = gameTable[2429];
                for (int index = first; index < first + count; index++) {
                    byte type;
                    if ((type = gameData[index + 3890]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                        short resource = gameTable[index + 2432];
                        try {
                            // A failed close is ignored so every remaining resource in the range
                            // is still released.
                            if (resources[resource] instanceof Player) {
                                ((Player) resources[resource]).close();
                            }
                            resources[resource] = null;
                        } catch (Exception ignored) {}
                    }
                }
            }
            audioStates[1] = 0;
        }
        refreshScreen();
        // refreshPending makes the next updateGame call refreshScreen once more.
        refreshPending = true;
        menuSelection = -1;
    }

    // Advances the game by one frame; returns false once the game has ended.
    private static boolean updateGame() {
        // A blocked update reports the same result as an ended game.
        if (updateBlocked) {
            return false;
        }
        frameUpdated = true;
        // While the board moves, idleTimer is held at 2000, so the idle countdown only runs once
        // everything is still.
        if (level.motionTimer > 0) {
            level.motionTimer -= frameDelta;
            level.idleTimer = 2000;
        }
        if (refreshPending) {
            refreshPending = false;
            refreshScreen();
        }
        updateTiming();
        if (messageTimer > 0) {
            messageTimer -= frameDelta;
        }
        if (level.idleTimer > 0) {
            // skipIdle zeroes the timer before the subtraction, so it ends one frameDelta below
            // zero.
            if (level.skipIdle) {
                level.idleTimer = 0;
            }
            level.idleTimer -= frameDelta;
        }
        if (level.flashTimer > 0) {
            level.flashTimer -= frameDelta;
        }
        // These per-frame counts are cleared before the state switch recounts them. The loops
        // assume exactly 30 targets and 50 shots, as allocated in startGame.
        level.activePlayerShots = 0;
        level.hitTargets = 0;
        for (int index = 0; index < 30; index++) {
            targets[index].hitCount = 0;
            targets[index].touched = false;
        }
        // State 0 only marks the board as settling and moves straight to state 2 on the next
        // frame.
        switch (playState) {
            case 0:
                level.settling = true;
                playState = 2;
                break;
            case 2:
                level.busy = false;
                for (int index = 0; index < 30; index++) {
                    targets[index].moveX = 0;
                    targets[index].moveY = 0;
                    updateTarget(index);
                    // Any target whose offset, shifted down by 10 bits, exceeds 256 times
                    // frameDelta holds motionTimer at 300. With frameDelta 20 the limit is 5120.
                    // Play begins only after that timer runs out with no intro or dialog pending.
                    if (absValue(targets[index].offset >> 10) > 256 * frameDelta) {
                        level.motionTimer = 300;
                    }
                }
                level.settling = false;
                if (level.motionTimer <= 0 && !introPending && !dialogVisible) {
                    playState = 3;
                    playSound(17, 128, 1);
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                level.busy = false;
                for (int index = 0; index < 30; index++) {
                    updateTarget(index);
                }
                // States 3 to 6 each wait 1000 of countdown, so play reaches state 7 after 4000 in
                // all. The countdown pauses while a dialog shows.
                if (level.countdown <= 0) {
                    playState++;
                    level.countdown = 1000;
                    if (playState == 7) {}
                } else if (!dialogVisible) {
                    level.countdown -= frameDelta;
                }
                updateEffects();
                break;
            case 7:
                {
                    // The hard-mode timer only runs past level 5. Crossing zero starts the
                    // level-end sequence with 2000 on endTimer.
                    if (level.hardMode && level.levelNumber > 5 && level.hardTimer > 0) {
                        level.hardTimer -= frameDelta;
                        if (level.hardTimer <= 0) {
                            level.endTimer = 2000;
                        }
                    }
                    // While a dialog shows, targets keep updating but shots, scoring, popups,
                    // level end, aim and effects all wait.
                    if (dialogVisible) {
                        for (int index = 0; index < 30; index++) {
                            updateTarget(index);
                        }
                        break;
                    }
                    if (dialogVisible) {
                        for (int index = 0; index < 30; index++) {
                            updateTarget(index);
                        }
                        break;
                    }
                    // wasBusy keeps the previous frame's flag, so settled is set only on the frame
                    // busy goes from true to false.
                    boolean wasBusy = level.busy;
                    level.busy = false;
                    for (int index = 0; index < 30; index++) {
                        updateTarget(index);
                        if (absValue(targets[index].offset) > 256 * frameDelta) {
                            level.motionTimer = 300;
                        }
                        if (targets[index].hit) {
                            level.hitTargets++;
                        }
                    }
                    if (level.comboPending && !level.busy) {
                        applyCombo();
                        level.comboPending = false;
                    }
                    // Bank the pending points once the board has come to rest.
                    if (!level.scoringHeld && level.motionTimer <= 0) {
                        if (level.pendingPoints > 0) {
                            short factor;
                            // A multiplier of 0 counts as 1. For example, 5 pending points bank 5
                            // at multiplier 0 and 15 at multiplier 3.
                            if (level.multiplier == 0) {
                                factor = 1;
                            } else {
                                factor = level.multiplier;
                            }
                            level.score += level.pendingPoints * factor;
                            level.pendingPoints = 0;
                        }
                        // The multiplier is cleared whenever banking is allowed, even with nothing
                        // pending, so it never carries past this rest.
                        level.multiplier = 0;
                    }
                    if (wasBusy && !level.busy) {
                        level.settled = true;
                    }
                    // No shot moves or is counted while pauseTimer or blockTimer is above zero, so
                    // activePlayerShots stays 0 on such frames.
                    if (level.pauseTimer <= 0 && level.blockTimer <= 0) {
                        shotStep = frameDelta;
                        for (int index = 0; index < 50; index++) {
                            int shot = index;
                            // In hard mode past level 5, or while shotsFrozen is set, shots do not
                            // move at all, yet active player shots are still counted below.
                            if ((!level.hardMode || level.levelNumber <= 5) && !shotsFrozen) {
                                boolean attached = false;
                                int current = shot;
                                int arrived;
                                if (shots[current].active) {
                                    if (shots[current].phase >= 100) {
                                        shots[current].phase -= 100;
                                    }
                                    // Long frames advance the shot at once, short ones in steps of 16.
                                    if (shotStep > 16) {
                                        if (advanceShot(current, shotStep)) {
                                            arrived = 1;
                                        } else {
                                            arrived = 0;
                                        }
                                    } else {
                                        // Starting from 0 with frameDelta 10, stepTime goes 10,
                                        // then 20, which steps by 16 and keeps 4, then 14, then
                                        // 24, which steps and keeps 8. The leftover carries over,
                                        // so no time is lost between steps.
                                        shots[current].stepTime += shotStep;
                                        if (shots[current].stepTime > 16) {
                                            shots[current].stepTime -= 16;
                                            if (advanceShot(current, 16)) {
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
                                    shots[shot].x = shots[shot].nextX;
                                    shots[shot].y = shots[shot].nextY;
                                    int target = shots[shot].target;
                                    if (shots[shot].fromPlayer) {
                                        targets[target].hit = true;
                                    }
                                    // Targets of kind 7 or 3 take the shot in without any
                                    // attaching. An active shot scores 2 pending points when fired
                                    // by the player and 1 otherwise.
                                    if (targets[target].kind != 7 && targets[target].kind != 3) {
                                        int attempt = 0;
                                        // Each pass tries directions 3, 2 and 4 in that order. The
                                        // first direction that attaches takes this shot, and every
                                        // later match in the same pass spawns a new shot with the
                                        // same owner and colour and stops this one moving. A
                                        // second pass, with attempt 1, runs only when the first
                                        // attached nothing, so at most two passes run.
                                        do {
                                            if (canAttach(shot, target, 3, attempt)) {
                                                attached = attachShot(shot, target, 3);
                                            }
                                            if (canAttach(shot, target, 2, attempt)) {
                                                if (!attached) {
                                                    attached = attachShot(shot, target, 2);
                                                } else {
                                                    spawnShot(target, 2, shots[shot].fromPlayer, shots[shot].color);
                                                    shots[shot].moving = false;
                                                }
                                            }
                                            if (canAttach(shot, target, 4, attempt)) {
                                                if (!attached) {
                                                    attached = attachShot(shot, target, 4);
                                                } else {
                                                    spawnShot(target, 4, shots[shot].fromPlayer, shots[shot].color);
                                                    shots[shot].moving = false;
                                                }
                                            }
                                            attempt++;
                                        } while (!attached && attempt == 1);
                                        // When the target has no neighbour in any of the three
                                        // directions, the shot ends here even if it has just
                                        // attached.
                                        if (!hasNeighbour(target, 3) && !hasNeighbour(target, 4) && !hasNeighbour(target, 2)) {
                                            playSound(13, 128, 1);
                                            shots[shot].active = false;
                                            if (shots[shot].fromPlayer) {
                                                onPlayerShotDone();
                                            }
                                        }
                                    } else {
                                        playSound(16, 128, 1);
                                        if (shots[shot].fromPlayer) {
                                            if (shots[shot].active) {
                                                if (!dialogVisible) {
                                                    playSound(25, 128, 1);
                                                }
                                                level.hits++;
                                                level.pendingPoints += 2;
                                                addPopup(shots[shot].x, shots[shot].y, 2);
                                                shots[shot].active = false;
                                                onPlayerShotDone();
                                            }
                                        } else if (shots[shot].active) {
                                            level.hits++;
                                            level.pendingPoints++;
                                            addPopup(shots[shot].x, shots[shot].y, 1);
                                            shots[shot].active = false;
                                            onPlayerShotDone();
                                        }
                                    }
                                } else {
                                    // stalled is recomputed on every frame a shot does not arrive,
                                    // so it stays true only while the check below keeps failing.
                                    shots[shot].stalled = false;
                                    // A shot with no target, or whose target has no neighbour in
                                    // the direction wrapDirection gives for its own direction plus
                                    // 3, ends if it is fragile and otherwise stalls in place.
                                    if ((shots[shot].target == -1 || !hasNeighbour(shots[shot].target, wrapDirection(shots[shot].direction + 3))) && shots[shot].active) {
                                        if (shots[shot].fragile) {
                                            playSound(13, 128, 1);
                                            shots[shot].active = false;
                                            if (shots[shot].fromPlayer) {
                                                onPlayerShotDone();
                                            }
                                        } else {
                                            shots[shot].stalled = true;
                                        }
                                    }
                                }
                            }
                            if (shots[index].fromPlayer && shots[index].active) {
                                level.activePlayerShots++;
                            }
                        }
                    }
                    // Popups rise by 3 per unit of frameDelta while their time runs down. At
                    // frameDelta 20 a popup moves up 60.
                    for (int index = 0; index < 10; index++) {
                        int popup = index;
                        if (popups[popup].time > 0) {
                            popups[popup].time -= frameDelta;
                            popups[popup].y -= 3 * frameDelta;
                        }
                    }
                    updateBoard();
                    if (level.motionTimer > 0) {
                        level.wasMoving = true;
                    }
                    // wasMoving starts true, so onBoardSettled fires on the first still frame
                    // after start and then once each time motion stops.
                    if (level.motionTimer <= 0 && level.wasMoving) {
                        level.wasMoving = false;
                        onBoardSettled();
                    }
                    levelEnd: {
                        if (level.endTimer > 0) {
                            // endTimer stands still while a dialog shows or pauseTimer is above
                            // zero.
                            if (!dialogVisible && level.pauseTimer <= 0) {
                                level.endTimer -= frameDelta;
                            }
                            // In hard mode, the first frame with endTimer set calls startLevelEnd
                            // and restarts endTimer at 1750, so the end screen shows 250 later, at
                            // 1500. Otherwise the end screen shows at 1750, which is 250 after a
                            // 2000 start.
                            if (level.hardMode) {
                                if (level.endTimer > 0 && !levelEndStarted) {
                                    startLevelEnd();
                                    levelEndStarted = true;
                                    level.endTimer = 1750;
                                }
                                if (level.endTimer <= 1500 && !levelEndShown) {
                                    showLevelEnd();
                                    levelEndShown = true;
                                }
                            } else if (level.endTimer <= 1750 && !levelEndShown) {
                                showLevelEnd();
                                levelEndShown = true;
                            }
                            // endTimer is clamped to 0, so the countdown branch above stops after
                            // finishLevel.
                            if (level.endTimer <= 0) {
                                level.endTimer = 0;
                                finishLevel();
                            }
                        } else if (level.remaining <= 0) {
                            // The level is cleared only once no shot is still flying.
                            for (int index = 0; index < 50; index++) {
                                if (shots[index].active) {
                                    // break levelEnd leaves only this block, so aim, effects and
                                    // the timer below still run.
                                    break levelEnd;
                                }
                            }
                            if (level.endTimer <= 0) {
                                level.endTimer = 2000;
                                onLevelCleared();
                            }
                        }
                    }
                    updateAim();
                    updateEffects();
                    if (gameMode == 183) {
                        updateTimer();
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
        updateScroll();
        if (gameMode == 183 && savePending) {
            saveGame();
        }
        return true;
    }
}
