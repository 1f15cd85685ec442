import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

// 游戏主画布
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] decodedPixels;
    private static int decodedWidth;
    private static int decodedHeight;
    private static boolean decodedHasAlpha;
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static boolean inflateDone = false;
    private static byte[] inflateInput = new byte[23103];
    private static int inflateInputPos;
    private static int bitBuffer;
    private static int bitCount;
    private static byte[] inflateOutput = new byte[23103];
    private static int inflateOutputPos;
    private static int[] huffmanTable = new int[1054];
    private static int readPos = 0;
    private static int readEnd = 0;
    private static byte[] resourceData;
    private static int loadProgress = 100;
    private static Object[] resourceCache;
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font mediumFont = Font.getFont(64, 1, 0);
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static int currentFont = -1;
    private static Graphics screenGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameCounter;
    private static int keyStates;
    private static int pressedKeys;
    private static byte[] settings;
    private static short[] menuData;
    private static int[] paletteColors;
    private static boolean softKeysEnabled;
    private static byte savedVolume;
    private static String[] texts = new String[235];
    private static int[] soundIds = new int[20];
    private static boolean[] soundLoaded = new boolean[20];
    private static Graphics bufferGraphics;
    private static ByteArrayInputStream resourceStream;
    private static boolean gameStarted;
    private static boolean menuClosed;
    private static GameMidlet midlet;
    private static boolean soundPromptPending;
    private static boolean exitRequested;
    private static boolean soundPromptActive;
    private static boolean confirmActive;
    private static boolean soundPromptShown;
    private static boolean menusInitialized;
    private static int confirmedItem;
    private static String dialogText;
    private static int[] menuStack = new int[5];
    private static int[] selectionStack = new int[5];
    private static int[] visibleItems = new int[9];
    private static int menuDepth;
    private static int selectedIndex;
    private static int itemCount;
    private static int menuType;
    private static int menuTitle;
    private static int firstVisible;
    private static int pendingMenu;
    private static int resumeMenu;
    private static int visibleRows;
    private static String menuText;
    private static SceneNode[] nodes;
    private static int highlightedNode;
    private static int viewX;
    private static int viewY;
    private static int textScroll;
    private static int focusIndex;
    private static int savedFocusIndex;
    private static short[] lineOffsets = new short[300];
    private static int lineCount;
    private static String queuedMessage;
    private static int queuedMessageId;
    private static boolean queuedMessageFlag;
    private static boolean messageQueued;
    private static boolean messageShown;
    private static String lastMessage;
    private static int leaderboardRank;
    private static int leaderboardScore;
    private static int leaderboardCount;
    private static int leaderboardPage;
    private static int leaderboardFirst;
    private static int leaderboardLast;
    private static int leaderboardSelected;
    private static boolean leaderboardLoaded;
    private static int challengeId;
    private static int challengeScore;
    private static int challengeRank;
    private static int challengeLevel;
    private static int challengeTime;
    private static int challengeOpponent;
    private static int challengeState;
    private static int challengeRound;
    private static int challengeResult;
    private static int challengeReward;
    private static int challengeBonus;
    private static int challengeLimit;
    private static int challengeCount;
    private static int offsetX;
    private static int offsetY;
    private static int zoom;
    private static int selectedOption;
    private static int scale;
    private static int requestId;
    private static String statusText;
    private static String errorText;
    private static boolean sessionStarted;
    private static byte savedSoundFlag;
    private static int[] itemImage;
    private static String inputText;
    private static int inputCursor;
    private static int inputLength;
    private static int inputOffset;
    private static int inputFlags;
    private static int[] iconImage;
    private static boolean loginPending;
    private static int defaultServiceScreen;
    private static boolean serviceRequested;
    private static boolean dialogVisible;
    private static int[] resultData;
    private static int serviceScreen;
    private static boolean accountMode;
    private static boolean refreshAfterDialog;
    private static int connectionState;
    private static boolean musicSuppressed;
    private static OnlineSession session;
    private static boolean uploadDone;
    private static int retryCount;

    private static void enterMenu() {
        // 声音提示界面：先关闭声音并弹出确认
        if (soundPromptActive) {
            showLayer(1);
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
            updateMusic();
            return;
        }
        enableLayer(1);
        showLayer(2);
        if (!menusInitialized) {
            // 没有门户地址时隐藏第13项
            try {
                String portalUrl;
                if ((portalUrl = ((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL")) == null || portalUrl.equals("")
                        || portalUrl.equals("GMGL")) {
                    // 2637 is item 13's hidden flag (2583 + 13 * 4 + 2). Setting it to 2 keeps
                    // item 13 out of buildMenu's list.
                    menuData[2637] = 2;
                }
            } catch (Exception e1) {
                menuData[2637] = 2;
            }
            int searchedItem = 16;
            int newItem = 13;
            int rootMenu = 0;
            // Inserts item 13 into root menu 0, just before the item that follows item 16. The
            // shift loop moves the entries after that point up by one slot, but the slot count is
            // not raised, so whatever was in the last slot is overwritten. buildMenu skips slots
            // that hold -1.
            int searchedSlot = indexOfItem(0, 16);
            short rootOffset = menuData[2563];
            short nextItem = menuData[2459 + (rootOffset + 4 + searchedSlot)];
            int insertedItem = 13;
            int insertPos = indexOfItem(0, nextItem);
            int itemValue = insertedItem;
            short menuOffset = menuData[0 + 2563];
            for (int slot = menuData[2459 + (menuOffset + 2)] - 1; slot > insertPos; slot--) {
                menuData[2459 + (menuOffset + slot + 3)] = menuData[2459 + (menuOffset + slot + 2)];
            }
            menuData[2459 + (menuOffset + insertPos + 3)] = (short) itemValue;
            if (!menusInitialized) {
                // Together these two calls put item 1 in whichever of the two slots comes first.
                // If item 1 is already earlier, the first call turns it into 13 and the second
                // turns it back. If it is later, the second call finds the newly inserted 13
                // first, and the two items trade places.
                replaceItem(0, 13, 1);
                replaceItem(0, 1, 13);
                retryCount = 0;
                loginPending = false;
                serviceScreen = 189;
                accountMode = false;
                resultData = null;
                itemImage = null;
                iconImage = null;
                uploadDone = false;
                offsetX = -40960;
                offsetY = 0;
                zoom = 1;
                requestId = -1;
                inputCursor = 0;
                inputLength = 0;
                inputOffset = 0;
                inputFlags = 0;
                inputText = "";
                selectedOption = -1;
                musicSuppressed = false;
                statusText = null;
                connectionState = 9;
                scale = 160;
                // Fixed point with 13 fractional bits: (160 << 13) / 240 = 1310720 / 240 = 5461,
                // about 2/3 of 8192.
                scale = (scale = 160 << 13) / 240;
                errorText = null;
                String statusKey = "empty";
                setStatus("empty");
                messageQueued = false;
                queuedMessage = null;
                queuedMessageId = -1;
                queuedMessageFlag = false;
                messageShown = false;
                lastMessage = null;
                leaderboardRank = -1;
                leaderboardScore = -1;
                leaderboardCount = -1;
                leaderboardPage = -1;
                leaderboardFirst = -1;
                leaderboardLast = -1;
                leaderboardSelected = -1;
                leaderboardLoaded = false;
                challengeId = -1;
                challengeScore = -1;
                challengeRank = -1;
                challengeLevel = -1;
                challengeTime = -1;
                challengeOpponent = -1;
                challengeState = -1;
                challengeRound = -1;
                challengeResult = -1;
                challengeReward = -1;
                challengeBonus = -1;
                challengeLimit = -1;
                challengeCount = -1;
                resetOnlineState();
                if (!musicSuppressed) {
                    updateMusic();
                }
                sessionStarted = true;
                defaultServiceScreen = 189;
                savedSoundFlag = settings[0];
                // 设置各菜单项的隐藏标志
                menuData[2725] = 0;
                menuData[2729] = 0;
                menuData[2733] = 0;
                menuData[2721] = 0;
                menuData[2737] = 0;
                menuData[2713] = 0;
                menuData[2713] = 0;
                menuData[2677] = 2;
                menuData[2737] = 0;
                menuData[2681] = 2;
                byte savedProgress;
                // A saved progress of 1 to 40 hides item 28 and shows items 29 to 31. Zero,
                // negative or larger values do the opposite.
                if ((savedProgress = settings[4]) > 0 && savedProgress < 41) {
                    menuData[2697] = 2;
                    menuData[2701] = 0;
                    menuData[2705] = 0;
                    menuData[2709] = 0;
                } else {
                    menuData[2697] = 0;
                    menuData[2701] = 2;
                    menuData[2705] = 2;
                    menuData[2709] = 2;
                }
                itemImage = loadPixels(0, 586, 128, (int[]) null);
                iconImage = loadPixels(0, 62, 76, (int[]) null);
                menusInitialized = true;
            }
        }
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static void closeMenu() {
        disableLayer(1);
        hideLayer(2);
        dialogText = null;
    }

    private static boolean updateMenuState() {
        if (soundPromptActive) {
            if (!soundPromptShown && !confirmActive) {
                selectedOption = -1;
                clearTextLayers();
                if (getLeftSoftKey() != -1) {
                    int labelWidth = textWidth(3, texts[getLeftSoftKey()]) + 32;
                    int layer;
                    // The soft key label sits at the right edge and is its text width plus 32
                    // pixels wide.
                    setLayerOpacity(layer = createTextLayer(6, 0, texts[getLeftSoftKey()], 240 - labelWidth, 0, labelWidth, 32), 128, false);
                    setLayerAction(layer, 196616, 1);
                }
                savedSoundFlag = settings[0];
                soundPromptPending = true;
                soundPromptShown = true;
            }
            if (soundPromptPending) {
                finishSoundPrompt();
                return true;
            }
            menuClosed = true;
            return true;
        }
        if (exitRequested) {
            // This is the only path that returns false, and it sends close event 1 with param 1 to
            // the top menu.
            handleMenuEvent(menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 1, 1);
            return false;
        }
        if (refreshAfterDialog && softKeysEnabled) {
            refreshAfterDialog = false;
            updateMusic();
        }
        menuClosed = true;
        return true;
    }

    private static void handleMenuEvent(int menu, int event, int param) {
        int arg = param;
        int type = event;
        int menuId = menu;
        switch (type) {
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
        if (type == 1) {
            int confirmed = arg != 0 ? 1 : 0;
            clearTextLayers();
            if (menuId == 2 && confirmed != 0) {
                refreshAfterDialog = true;
                if (messageQueued) {
                    messageQueued = false;
                    showMessage(queuedMessage, queuedMessageId, queuedMessageFlag, true);
                    return;
                }
            }
            selectItem(0, true);
            return;
        }
        if (type != 0 && type != 4) {
            if (type == 2) {
                dialogVisible = true;
                clearTextLayers();
                requestRedraw();
                // The shift binds after the addition, so this is (h + h / 2) * 2. For a font
                // height of 16 that gives 48.
                int textTop = fontHeight(5) + (fontHeight(5) >> 1) << 1;
                int lineHeight = fontHeight(5);
                int textWidthPx = textWidth(5, dialogText);
                // The dialog top is held to the first third of the area below the header. With
                // height 16: 48 + (285 - 48) / 3 = 127.
                int maxTop = (fontHeight(5) + (fontHeight(5) >> 1) << 1) + (285 - (fontHeight(5) + (fontHeight(5) >> 1) << 1)) / 3;
                // Text wider than the 240-pixel screen is assumed to wrap onto two lines, so the
                // space reserved above maxTop is doubled.
                if (textWidthPx > 240) {
                    lineHeight <<= 1;
                }
                if (textTop + lineHeight > maxTop) {
                    textTop = maxTop - lineHeight;
                }
                createTextBox(5, dialogText, 0, textTop, 240, 320 - textTop, 0, 0, 8, true);
                return;
            }
            if (type == 3) {
                redrawMenu(menuId);
            }
            return;
        }
        redrawMenu(menuId);
    }

    /**
     * Returns true when the item may act now: either it needs no confirmation (mode is not 1) or a
     * confirmation is already open. Otherwise it saves the focus, builds the dialog text and
     * returns false.
     */
    private static boolean requestConfirmation(int itemId) {
        int item = itemId;
        // Each item record is four shorts starting at menuData[2583 + item * 4]: kind, param (also
        // used as the confirm mode), hidden flag (2 means hidden) and text id.
        short confirmMode = menuData[2583 + ((item << 2) + 1)];
        if (!confirmActive && confirmMode == 1) {
            confirmActive = true;
            confirmedItem = item;
            savedFocusIndex = focusIndex;
            dialogText = insertText(texts[4], texts[menuData[2583 + ((item << 2) + 3)]], 1);
            handleMenuEvent(menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 2, item);
            return false;
        }
        return true;
    }

    private static void activateItem(int itemId, int source) {
        short itemKind = menuData[2583 + (itemId << 2)];
        short itemParam = menuData[2583 + ((itemId << 2) + 1)];
        if (1 == 1 && itemId == 13) {
            openPortalIfAvailable();
        }
        if (itemKind == 1) {
            pushMenu(itemParam);
        }
        // 开关类设置项
        if (itemKind == 4) {
            // Switch settings hold 0 or 1, and each press flips the value.
            settings[itemParam] = (byte) (1 - settings[itemParam]);
            saveSettings();
            if (itemParam == 0) {
                updateMusic();
                playSound(3, 128, 1);
            }
            // Setting 1 vibrates for 200 ms only when it is switched on.
            if (itemParam == 1 && settings[1] != 0) {
                vibrate(200);
            }
            onSettingChanged(itemParam);
        }
        // 音量设置项
        if (itemKind == 5) {
            // step is fixed at 100, so volume flips between 0 and 64. Sound on (settings[0])
            // follows whether the volume is nonzero.
            int step = 100;
            short setting = itemParam;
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
                    playMusic();
                }
                // onSettingChanged(2) is called only when the volume crosses zero in either
                // direction.
                if (settings[2] == 0 && oldVolume != 0 || settings[2] != 0 && oldVolume == 0) {
                    onSettingChanged(2);
                }
                setVolume(settings[2]);
                playSound(3, 128, 1);
            }
            if (itemParam == 0 && settings[itemParam] == 0) {
                updateMusic();
            }
            saveSettings();
            onSettingChanged(itemParam);
        }
        if (itemKind == 2 && requestConfirmation(itemId)) {
            int item = itemId;
            if (itemId == 8) {
                exitRequested = true;
            }
            if (item == 4) {
                openPortal();
            }
            if (item == 10) {
                popMenu();
            }
            if (item == 11) {
                if (confirmedItem != -1) {
                    // confirmActive is still true during this call, so requestConfirmation lets
                    // the confirmed item run instead of opening the dialog again. It must be
                    // cleared only afterwards.
                    activateItem(confirmedItem, 1);
                    confirmActive = false;
                    selectItem(savedFocusIndex, false);
                } else {
                    confirmActive = false;
                }
                handleMenuEvent(menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 3, confirmedItem);
            }
            if (item == 12) {
                confirmActive = false;
                if (confirmedItem != -1) {
                    selectItem(savedFocusIndex, false);
                }
                // Cancelling passes the item on only when it was 6, and -1 otherwise.
                handleMenuEvent(menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0, 3, confirmedItem != 6 ? -1 : confirmedItem);
            }
            if (item == 6) {
                settings[2] = savedVolume;
                // If the saved volume is zero, sound comes back at 48 rather than staying silent.
                if (settings[2] == 0) {
                    settings[2] = 48;
                }
                settings[0] = 1;
                setVolume(settings[2]);
                playMusic();
            }
        }
        if (itemKind == 3 && requestConfirmation(itemId)) {
            int item = itemId;
            switch (menuData[2583 + ((item << 2) + 3)]) {
                case 18:
                    loginPending = false;
                    musicSuppressed = true;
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
                    // and then becomes 183, and only 183 and 188 set accountMode.
                    serviceScreen = menuData[2583 + ((item << 2) + 3)];
                    loginPending = false;
                    if (serviceScreen == 184) {
                        settings[4] = 0;
                        saveSettings();
                        serviceScreen = 183;
                    }
                    if (serviceScreen != 183 && serviceScreen != 188) {
                        accountMode = false;
                    } else {
                        accountMode = true;
                    }
                    musicSuppressed = false;
                    exitRequested = true;
                    break;
                default:
                    break;
            }
            if (item == 9) {
                exitRequested = true;
                settings[14] = 0;
                saveSettings();
                // A connection is started only when the session is in state 0 and connectionState
                // is not 8.
                if (session.state == 0 && connectionState != 8) {
                    startConnection();
                }
                serviceRequested = true;
            }
        }
    }

    private static void finishSoundPrompt() {
        soundPromptActive = false;
        hideLayer(1);
        enterMenu();
        requestRedraw();
    }

    private static int getMenuType(int menuId) {
        short menuOffset = menuData[menuId + 2563];
        return (short) (menuData[2459 + menuOffset] & ~0x8000);
    }

    private static boolean currentMenuHasFlag() {
        // Bit 0x8000 of a menu's first word is a flag. getMenuType and buildMenu mask it off to
        // get the type.
        short menuOffset = menuData[2563 + (menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0)];
        if ((menuData[2459 + menuOffset] & 0x8000) != 0) {
            return true;
        }
        return false;
    }

    private static void buildMenu() {
        int row = 0;
        int menuId = menuStack[menuDepth];
        // Menu records start at menuData[2459 + menuData[2563 + menuId]]: type word, title, slot
        // count, then the item slots.
        short menuOffset = menuData[menuId + 2563];
        menuType = (short) (menuData[2459 + menuOffset] & ~0x8000);
        menuTitle = menuData[2459 + (menuOffset + 1)];
        itemCount = 0;
        firstVisible = 0;
        selectItem(0, false);
        int rowHeight = fontHeight(3);
        visibleRows = (285 - (fontHeight(5) + (fontHeight(5) >> 1) << 1)) / rowHeight;
        if (selectedIndex >= visibleRows) {
            fontHeight(3);
        }
        // Keeps the selection in view: with 5 visible rows and selection 7, firstVisible becomes
        // 3.
        if (firstVisible > selectedIndex) {
            firstVisible = selectedIndex;
        }
        if (firstVisible <= selectedIndex - visibleRows) {
            firstVisible = selectedIndex - visibleRows + 1;
        }
        // 类型0为列表菜单，类型1为文本页
        if (menuType == 0) {
            for (int slot = 3; slot < menuData[2459 + (menuOffset + 2)] + 3; slot++) {
                short item;
                // Empty slots (-1) and items whose hidden flag is 2 are left out, so itemCount can
                // be smaller than the slot count.
                if ((item = menuData[2459 + (menuOffset + slot)]) != -1 && menuData[2583 + ((item << 2) + 2)] != 2) {
                    visibleItems[itemCount] = item;
                    itemCount++;
                }
            }
        } else if (menuType == 1) {
            String text = "";
            short contentKind = menuData[2459 + (menuOffset + 2)];
            short contentId = menuData[2459 + (menuOffset + 3)];
            switch (contentKind) {
                case 1:
                    text = texts[contentId];
                    if (menuId == 6) {
                        text = new StringBuffer().append(text).append("\n\n").append(texts[51]).toString();
                    }
                    break;
                case 3:
                    // Dynamic text is fetched only for ids below 256. Otherwise the page stays
                    // empty.
                    if (contentId < 256) {
                        text = getDynamicText(contentId);
                    }
                    break;
                default:
                    break;
            }
            menuText = text;
            // A text page counts as a single item.
            itemCount++;
        }
        if (!soundPromptActive && !confirmActive) {
            handleMenuEvent(menuId, 0, 0);
        }
        if (menuType == 0) {
            fontHeight(3);
            fontHeight(5);
            fontHeight(5);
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
        short menuOffset = menuData[menuId + 2563];
        for (int slot = 0; slot < menuData[2459 + (menuOffset + 2)]; slot++) {
            if (menuData[2459 + (menuOffset + 3 + slot)] == item) {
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
        menuData[2459 + (menuData[2563] + 3 + slot)] = (short) newItem;
    }

    private static boolean handleScrollKeys(int key, int menuKind) {
        if (menuKind == 4) {
            int currentMenu = menusInitialized && menuDepth >= 0 ? menuStack[menuDepth] : 0;
            int keyCode = key;
            if (isKey(key, 131087)) {
                // textScroll is compared with the last line offset shifted left by 10, so it is
                // kept in units 1024 times finer than lineOffsets. lineCount must be at least 1.
                if (textScroll < lineOffsets[lineCount - 1] << 10) {
                    scrollText(2);
                }
            } else if (isKey(keyCode, 131085)) {
                if (textScroll > 0) {
                    scrollText(4);
                }
            } else if (isKey(keyCode, 43)) {
                popMenu();
            } else if (isKey(keyCode, 196625)) {
                int menu = currentMenu;
                if (currentMenu == 4) {
                    openPortalIfAvailable();
                } else {
                    openPortal();
                }
            }
            return true;
        }
        return false;
    }

    private static void openPortalIfAvailable() {
        boolean available;
        if (available = isValidUrl(((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL"))) {
            openPortal();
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
        if (!softKeysEnabled) {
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
        if (!softKeysEnabled) {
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
            if (!nodes[index].removed && nodes[index].id == nodeId) {
                return index;
            }
        }
        for (int index = nodeId % 250 + 1; index < 250; index++) {
            if (!nodes[index].removed && nodes[index].id == nodeId) {
                return index;
            }
        }
        return -1;
    }

    private static void setHighlightedNode(int nodeId) {
        if (isNodeHighlighted(highlightedNode) && highlightedNode != -1) {
            int previous;
            setNodeState(previous = highlightedNode, 0);
            // Walks the chain of linkedId values from the old node and clears every linked node
            // still in state 1. The chain ends at -1.
            for (int linked = nodes[findNode(previous)].linkedId; linked != -1; linked = nodes[findNode(linked)].linkedId) {
                if (getNodeState(linked) == 1) {
                    setNodeState(linked, 0);
                }
            }
        }
        SceneNode node;
        // Only nodes with flag 0x80 that are not locked get state 1. highlightedNode is still
        // updated for any id, and -1 clears it.
        if (nodeId != -1 && ((node = nodes[findNode(nodeId)]).flags & 0x80) != 0 && !isNodeLocked(nodeId)) {
            int current = nodeId;
            setNodeState(nodeId, 1);
            for (int linked = nodes[findNode(current)].linkedId; linked != -1; linked = nodes[findNode(linked)].linkedId) {
                if (getNodeState(linked) == 0) {
                    setNodeState(linked, 1);
                }
            }
        }
        highlightedNode = nodeId;
        if (nodeId != -1) {
            onNodeFocused(highlightedNode);
        }
    }
}
