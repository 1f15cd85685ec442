import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] valueTable;
    private static int stepCounter;
    private static byte[] IMG_IEND_TEMPLATE = "IEND".getBytes();
    private static byte[] IMG_IDAT_TEMPLATE = new byte[23103];
    private static byte[] IMG_HEADER = new byte[23103];
    private static int DEBUG_LOG_ELAPSED = 0;
    private static int textOffset;
    private static int buildMenu;
    private static int imgSize;
    private static int stateCurrent;
    private static byte[] stateData;
    private static String[] strings = new String[235];
    private static boolean soundOn;
    private static int optInnerH;
    private static int statsGridCols;
    private static int helpTextRight;
    private static int comboDisplayBase;
    private static int lastHit;
    private static int burstDuration;
    private static int timeOfLastContact;
    private static int collisionRadius;
    private static int paddingRatio;
    private static int itemCount;
    private static int lastKey;
    private static int bonusTimer2;
    private static int itemCount2;
    private static int lastKey2;
    private static int hitCount;
    private static int loadStage;
    private static int remainingMs;
    private static String dialogText;
    private static short[] digitGlyphs = new short[300];
    private static String dialogText2;
    private static int[] waveThresholds;
    private static int bonusCounter;
    private static boolean hardMode;
    private static short tableCols;
    private static int bonusTimer;
    private static boolean limitReached;
    private static int bannerState;
    private static RecordState gameState;
    private static int mapScrollY;
    private static FlagSet[] sprites;
    private static int[] neighbors;
    private static Achievement[] achievements;
    private static Particle[] particles;

    private static void setRegionMedium(int style, String text, int x, int y, int anchor)
    {
        if(style == 7)
        {
            setRegionSlow(style, text, x, y - 2 + 2, anchor);
            return;
        } else
        {
            setRegionSlow(style, text, x, y, anchor);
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
            sprites[i].stepCounter = 0;
            sprites[i].busyTimer = 0;
            sprites[i].isMoving = false;
            sprites[i].isPending = false;
            sprites[i].isFading = false;
            sprites[i].isDying = false;
            sprites[i].isOffGrid = false;
            sprites[i].isActive = false;
            sprites[i].isEmpty = false;
            sprites[i].isLocked = false;
            sprites[i].isBurning = false;
            sprites[i].nodeIndex = 0;
            sprites[i].animFrame = 0;
            sprites[i].animTime = 0;
            sprites[i].isDying = false;
            sprites[i].scoreLevel = 0;
            sprites[i].rowIndex = 0;
            sprites[i].levelIndex = 0;
            sprites[i].eatInterval = -1;
            sprites[i].fMax = -1;
            sprites[i].popProgress = -1;
            sprites[i].screenX = -1;
            sprites[i].screenY = -1;
        }

        for(int j = 0; j < 50; j++)
        {
            achievements[j].active = false;
            achievements[j].pending = false;
            achievements[j].chainDepth = 0;
            achievements[j].x = -1;
            achievements[j].y = -1;
            achievements[j].dx = -1;
            achievements[j].dy = -1;
            achievements[j].initialDx = 0;
            achievements[j].chainMultiple = -1;
            achievements[j].nodeIdx = -1;
            achievements[j].bounceCountdown = -1;
            achievements[j].bounceRadiusLog = 0;
            achievements[j].stepCount = 0;
            achievements[j].chainAwarded = false;
            achievements[j].friendlyFire = false;
            achievements[j].hitRemoved = false;
            achievements[j].reflecting = false;
        }

        for(int k = 0; k < 10; k++)
        {
            particles[k].duration = 0;
            particles[k].elapsed = -1;
            particles[k].frameOfs = -1;
            particles[k].burstTick = 0;
        }

    }

    /**
     * Picks the theme from the mode in bonusCounter. In mode 183 with wave thresholds loaded, the
     * level count maps 6–12 to 1, 13–18 to 2, 19–24 to 3, 25–30 to 5 and above 30 to 4. Level 5
     * and below, a null table and unlisted modes give 0. Example: level 20 gives theme 3.
     */
    private static void updateSpeed()
    {
        switch(bonusCounter)
        {
        case 183:
            if(waveThresholds != null)
            {
                if(gameState.levelLifes > 5)
                {
                    if(gameState.levelLifes <= 12)
                    {
                        setTheme(1);
                        return;
                    }
                    if(gameState.levelLifes <= 18)
                    {
                        setTheme(2);
                        return;
                    }
                    if(gameState.levelLifes <= 24)
                    {
                        setTheme(3);
                        return;
                    }
                    if(gameState.levelLifes <= 30)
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

    private static void drawStatus()
    {
        int i = computeHudRight();
        drawFrame(26, 223, i, 3, 0);
        drawFrame(29, 223, i, 3, 0);
    }

    /**
     * Builds the link table. Cell k = column + row * tableCols over six rows, and link n of cell k
     * is stored at neighbors[k * 6 + n]. Odd columns sit half a cell higher than even ones, which
     * is why the diagonal offsets depend on column parity. The fixed offsets 4, 5 and 6 and the
     * last-column test i == 4 match a board five cells wide.
     */
    private static void linkNeighbours()
    {
        for(int i = 0; i < tableCols; i++)
        {
            for(int j = 0; j < 6; j++)
            {
                int k = i + j * tableCols;
                initSprite(k, (byte)(i - 2), (byte)(j - 2));
                // six links per cell: 0 above, 3 below, 1 and 2 on the right, 4 and 5 on the left
                if(j == 0)
                    neighbors[k * 6 + 0] = -1;
                else
                    neighbors[k * 6 + 0] = k - 5;
                if(j == 5)
                    neighbors[k * 6 + 3] = -1;
                else
                    neighbors[k * 6 + 3] = k + 5;
                if(i == 4)
                {
                    neighbors[k * 6 + 1] = -1;
                    neighbors[k * 6 + 2] = -1;
                } else
                if((i & 1) == 1)
                {
                    if(j == 0)
                        neighbors[k * 6 + 1] = -1;
                    else
                        neighbors[k * 6 + 1] = k - 4;
                    neighbors[k * 6 + 2] = k + 1;
                } else
                {
                    neighbors[k * 6 + 1] = k + 1;
                    if(j == 5)
                        neighbors[k * 6 + 2] = -1;
                    else
                        neighbors[k * 6 + 2] = k + 6;
                }
                if(i == 0)
                {
                    neighbors[k * 6 + 5] = -1;
                    neighbors[k * 6 + 4] = -1;
                } else
                if((i & 1) == 1)
                {
                    if(j == 0)
                        neighbors[k * 6 + 5] = -1;
                    else
                        neighbors[k * 6 + 5] = k - 6;
                    neighbors[k * 6 + 4] = k - 1;
                } else
                {
                    neighbors[k * 6 + 5] = k - 1;
                    if(j == 5)
                        neighbors[k * 6 + 4] = -1;
                    else
                        neighbors[k * 6 + 4] = k + 4;
                }
                int above;
                // Within a column, rows are visited top to bottom, so the cell above has already
                // been set up when it is checked here.
                if((above = neighbors[k * 6 + 0]) != -1 && sprites[above].levelIndex == 8)
                    sprites[k].eatInterval = 0;
            }

        }

    }

    /**
     * In mode 183 the level number is substituted into strings[203]. All these dialogs open with
     * the same id 1235 and flags.
     */
    private static void showLevelMessage()
    {
        StringBuffer stringbuffer = new StringBuffer();
        if(bonusCounter == 183)
        {
            String s = "";
            s = s + gameState.levelLifes;
            stringbuffer.append(replaceToken(strings[203], s, 1));
        } else
        {
            stringbuffer.append(strings[202]);
        }
        String text = stringbuffer.toString();
        boolean flag = true;
        int i = 1235;
        text = text;
        openDialog(text, i, flag, false);
    }

    /**
     * The header comes first, then points, blow-ups, tongue-ups, tanks and monkey-ups, each
     * substituted into its own string.
     */
    private static void showStatsMessage()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(strings[223]);
        stringbuffer.append(replaceToken(strings[227], formatNumber(gameState.lastHitPoints), 1));
        stringbuffer.append(replaceToken(strings[224], formatNumber(gameState.blowUps), 1));
        stringbuffer.append(replaceToken(strings[225], formatNumber(gameState.tongueUps), 1));
        stringbuffer.append(replaceToken(strings[228], formatNumber(gameState.tanks), 1));
        stringbuffer.append(replaceToken(strings[226], formatNumber(gameState.monkeyUps), 1));
        String s = stringbuffer.toString();
        boolean flag = true;
        int i = 1235;
        s = s;
        openDialog(s, i, flag, false);
    }

    private static void showHelpMessage()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(strings[211]);
        String s = stringbuffer.toString();
        boolean flag = true;
        int i = 1235;
        s = s;
        openDialog(s, i, flag, false);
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
     * Runs only when speedXp is 0 and turnTimer is positive. Marked off-grid pieces are cleared
     * first, then pieces fall one row into vacant cells. Vacant cells are refilled only on a call
     * that starts with animTimer at or below zero. Every clear or fall in this call resets
     * animTimer to 300, which defers the refill.
     */
    private static void advanceTurn()
    {
        if(gameState.speedXp != 0 || gameState.turnTimer <= 0)
            return;
        gameState.mobPushing = false;
        for(int i = 0; i < 30; i++)
        {
            sprites[i].scoreLevel = 0;
            sprites[i].rowIndex = 0;
        }

        for(int j = 0; j < tableCols; j++)
        {
            for(int k = 5; k >= 0; k--)
            {
                int cell = j + k * tableCols;
                if(sprites[cell].isPending && sprites[cell].isOffGrid)
                {
                    if(sprites[cell].levelIndex < 5)
                    {
                        if(sprites[cell].levelIndex != 9)
                        {
                            sprites[cell].levelIndex = 9;
                            sprites[cell].isEmpty = false;
                            if(bonusCounter == 183 && sprites[cell].isActive)
                                onPieceLanded(cell);
                            gameState.monkeyUps++;
                            playSound(11, 128, 1);
                            gameState.needsShuffle = true;
                            gameState.animTimer = 300;
                            gameState.isCarousel = !gameState.isCarousel;
                            updateProjectiles();
                        }
                    } else
                    {
                        sprites[cell].isPending = false;
                        sprites[cell].isOffGrid = false;
                    }
                }
            }

        }

        // cell picked to carry the next marked piece
        int chosen = -1;
        for(int l = 0; l < tableCols; l++)
        {
            for(int row = 5; row >= 0; row--)
            {
                int cell = l + row * tableCols;
                int below;
                // Rows run bottom to top, so a piece moves down at most one row per call: the
                // piece above can only fall into the cell this one just left. A piece that lands
                // gets popProgress 972 << 10 = 995,328, which is above the 0x80000 (524,288)
                // limit, so it cannot fall again until that value drops back.
                if(sprites[cell].levelIndex <= 5 && sprites[cell].popProgress <= 0x80000 && (below = neighbors[cell * 6 + 3]) != -1 && sprites[below].levelIndex == 9)
                {
                    sprites[below].levelIndex = sprites[cell].levelIndex;
                    sprites[below].nodeIndex = sprites[cell].nodeIndex;
                    sprites[below].eatInterval = sprites[cell].eatInterval;
                    sprites[below].isActive = sprites[cell].isActive;
                    sprites[below].isPending = sprites[cell].isPending;
                    sprites[below].popProgress = 972 << 10;
                    // fMax has ten fraction bits (it is read as fMax >> 10), so subtracting 2048
                    // lowers it by 2.
                    sprites[below].fMax = sprites[cell].fMax - 2048;
                    if(!sprites[cell].isEmpty)
                    {
                        gameState.bonusPoints++;
                        addPopup(sprites[cell].screenX, sprites[cell].screenY, 1);
                    }
                    sprites[cell].levelIndex = 9;
                    sprites[cell].isEmpty = false;
                    playSound(11, 128, 1);
                    gameState.monkeyUps++;
                    updateProjectiles();
                    gameState.needsShuffle = true;
                    gameState.animTimer = 300;
                }
            }

        }

        if(gameState.animTimer <= 0)
        {
            if(gameState.needsShuffle)
            {
                switch(bonusCounter)
                {
                case 183:
                    break;

                case 188:
                case 189:
                    gameState.eleventhCount -= 150;
                    break;

                case 191:
                    gameState.eleventhCount -= 200;
                    break;

                case 192:
                    gameState.eleventhCount = gameState.eleventhCount;
                    break;

                default:
                    gameState.eleventhCount -= 175;
                    break;
                }
                // Example: in a default mode, eleventhCount 1100 drops to 925 and is then raised
                // to the floor of 1000.
                if(gameState.eleventhCount < 1000)
                    gameState.eleventhCount = 1000;
            }
            if(gameState.addTriangle)
            {
                gameState.loseAnim = true;
                gameState.animSpeed++;
            }
            gameState.addTriangle = false;
            gameState.needsShuffle = false;
            gameState.polyX = 0;
            for(int col = 0; col < tableCols; col++)
            {
                for(int row = 5; row >= 0; row--)
                {
                    int cell = col + row * tableCols;
                    if(sprites[cell].levelIndex != 9)
                        continue;
                    initSprite(cell, (byte)(col - 2), (byte)(row - 2));
                    // Among eligible vacant cells, a later one replaces the current choice on a
                    // coin flip, so cells later in the scan are more likely to win. Only the final
                    // choice keeps isActive. In hard mode only columns 0 to 2 qualify.
                    if(gameState.comboTimer > 0 && (!hardMode || col <= 2) && (chosen == -1 || (nextRandom() & 1) == 1))
                    {
                        if(chosen != -1)
                            sprites[chosen].isActive = false;
                        chosen = cell;
                        sprites[cell].isActive = true;
                    }
                    boolean flag = true;
                    // From bannerState 4 on, a refilled cell in row 1 becomes 4 or 1 at even odds
                    // when the cell beneath it holds 0.
                    if(row == 1 && bannerState > 3)
                    {
                        for(int n = 0; n < 3; n++)
                            if(sprites[col + (row + 1) * 5].levelIndex != 0)
                                flag = false;

                        if(flag)
                            if((nextRandom() & 1) == 1)
                                sprites[cell].levelIndex = 4;
                            else
                                sprites[cell].levelIndex = 1;
                    }
                    gameState.animTimer = 300;
                }

            }

        }
        // chosen is set only during a refill, so a combo charge is spent only on a call that
        // actually placed a marked piece. The level-1 hint appears once, guarded by isHintMode.
        if(gameState.comboTimer > 0 && chosen != -1)
        {
            if(!gameState.isHintMode && gameState.levelLifes == 1)
            {
                StringBuffer stringbuffer = new StringBuffer();
                stringbuffer.append(strings[205]);
                String s = stringbuffer.toString();
                boolean flag1 = true;
                int dialogId = 1235;
                s = s;
                openDialog(s, dialogId, flag1, false);
                gameState.isHintMode = true;
                playSound(22, 128, 1);
            }
            gameState.comboTimer--;
            gameState.generatorProgress = 3000;
            mapScrollY = 0;
        }
    }

    /**
     * Advances at most one wave per call, and only when the score strictly exceeds the threshold.
     * With a threshold of 100, a total of 100 does nothing and 101 advances. Each wave grants one
     * comboTimer charge, which advanceTurn spends.
     */
    private static void checkWave()
    {
        if(gameState.activeWave < 0 || gameState.activeWave >= waveThresholds.length)
            return;
        int i = waveThresholds[gameState.activeWave];
        if(gameState.lastHitPoints + gameState.bonusPoints > i)
        {
            gameState.activeWave++;
            gameState.comboTimer++;
        }
    }

    /**
     * Called when the marked piece lands. Raises the level count, turns every piece below 5 into
     * an off-grid vacant cell and queues a refill. If the end popup is up and the level is past 5,
     * the end delay starts instead.
     */
    private static void onPieceLanded(int i)
    {
        sprites[i].isActive = false;
        gameState.levelLifes++;
        gameState.frenzyTimer = 0;
        playSound(22, 128, 1);
        for(int j = 0; j < 30; j++)
        {
            if(sprites[j].levelIndex >= 5)
                continue;
            sprites[j].levelIndex = 9;
            if(bonusCounter == 183 && sprites[j].isActive)
            {
                sprites[i].isActive = false;
                gameState.levelLifes++;
            }
            sprites[j].isEmpty = false;
            sprites[j].isOffGrid = true;
            sprites[j].isActive = false;
            updateProjectiles();
        }

        if(gameState.isGameEndPopupDisplayed && gameState.levelLifes > 5)
        {
            gameState.endDelay = 2000;
            gameState.animTimer = 0x1f4000;
        } else
        {
            gameState.needsShuffle = true;
            gameState.animTimer = 300;
            stateData[4] = gameState.levelLifes;
            // hardMode ends from level 5 on, or from level 3 once the end popup has been shown.
            if(gameState.levelLifes >= 5 || gameState.isGameEndPopupDisplayed && gameState.levelLifes >= 3)
                hardMode = false;
            // bannerState 8, which restartGame sets, keeps this over-40 branch from running. The
            // bit with value 2 in stateData[13] chooses between checkUnlocks and the help message
            // that clears the stored level and deletes the save.
            if(gameState.levelLifes > 40 && bannerState != 8)
            {
                bonusTimer = 500;
                limitReached = true;
                if((stateData[13] & 2) == 0)
                {
                    checkUnlocks();
                } else
                {
                    if(gameState.levelLifes > 40 && bannerState != 8)
                    {
                        showHelpMessage();
                        gameState.launchCooldown = 2000;
                        stateData[4] = 0;
                        deleteSave();
                    }
                }
            }
            if(gameState.levelLifes <= 40)
            {
                // The sound and vibration play only when pokemonSpawnTimer has run out. Re-arming
                // it to 4000 keeps landings in quick succession quiet.
                if(gameState.pokemonSpawnTimer <= 0)
                {
                    playSound(15, 128, 1);
                    vibrate(70);
                    if(gameState.starUnlockCooldown <= 0)
                    {
                        gameState.unlockPanelTimer = 210;
                        gameState.starUnlockIndex = 0x2000;
                    }
                }
                gameState.pokemonSpawnTimer = 4000;
            }
            refreshScreen();
        }
    }

    private static void restartGame()
    {
        deleteSave();
        bannerState = 8;
    }

    /**
     * bonusTimer counts down by buildMenu per tick and wraps by adding 500 once. On a coin flip
     * the generator is advanced three more times, so each tick consumes either one or four random
     * values.
     */
    private static void tickTimer()
    {
        if((bonusTimer -= buildMenu) <= 0)
            bonusTimer += 500;
        if((nextRandom() & 1) == 0)
        {
            nextRandom();
            nextRandom();
            nextRandom();
        }
    }

    /**
     * For each active projectile, finds the nearest cell from 5 to 24 (rows 1 to 4 of a five-wide
     * board) closer than 38. tileDistance takes deltas as 16.16 fixed point, and the result is
     * shifted back to whole units. The projectile is removed and scored if that cell is vacant (9)
     * or its |fMax >> 10| exceeds 256 * buildMenu. Otherwise it is removed if the closer of its
     * two linked cells, nodeIdx or chainMultiple, is vacant; a distance tie goes to chainMultiple.
     */
    private static void updateProjectiles()
    {
        for(int i = 0; i < 50; i++)
        {
            if(!achievements[i].active)
                continue;
            boolean flag = false;
            int j = i;
            int nearest = -1;
            int nearestDist = 38;
            for(int cell = 5; cell < 25; cell++)
            {
                int cellX = sprites[cell].screenX;
                int cellY = sprites[cell].screenY;
                int dist;
                if((dist = tileDistance(cellX - achievements[j].x << 16, cellY - achievements[j].y << 16) >> 16) < nearestDist)
                {
                    nearestDist = dist;
                    nearest = cell;
                }
            }

            int k = nearest;
            // nearest stays -1 when nothing is within 38, and cell 0 is never scanned, so nearest
            // > 0 means a cell was found.
            if(nearest > 0 && (sprites[k].levelIndex == 9 || absValue(sprites[k].fMax >> 10) > 256 * buildMenu))
                flag = true;
            if(!flag)
                if(sprites[achievements[i].nodeIdx].levelIndex == 9 || sprites[achievements[i].chainMultiple].levelIndex == 9)
                {
                    int nodeX = sprites[achievements[i].nodeIdx].screenX - 546;
                    int nodeY = sprites[achievements[i].nodeIdx].screenY - 546;
                    int otherX = sprites[achievements[i].chainMultiple].screenX - 546;
                    int otherY = sprites[achievements[i].chainMultiple].screenY - 546;
                    if(tileDistance(achievements[i].x - nodeX << 16, achievements[i].y - nodeY << 16) >> 16 < tileDistance(achievements[i].x - otherX << 16, achievements[i].y - otherY << 16) >> 16)
                    {
                        if(sprites[achievements[i].nodeIdx].levelIndex == 9)
                            flag = true;
                    } else
                    if(sprites[achievements[i].chainMultiple].levelIndex == 9)
                        flag = true;
                }
            if(flag)
            {
                addPenalty();
                achievements[i].active = false;
                // A chained hit is worth 2 bonus points and any other hit 1; both add one tank.
                if(achievements[i].chainAwarded)
                {
                    gameState.tanks++;
                    gameState.bonusPoints += 2;
                    addPopup(achievements[i].x, achievements[i].y, 2);
                } else
                {
                    gameState.tanks++;
                    gameState.bonusPoints++;
                    addPopup(achievements[i].x, achievements[i].y, 1);
                }
            }
        }

    }

    /**
     * Waits until animTimer has run out. A j value of 3 or 1 here is a cell index, and the search
     * heads down from it. Outside hardMode the other of the two cells is tried next. Failing both,
     * any cell holding 3 is tried going down or down-sideways. If no path exists, every piece
     * below 5 is cleared and a refill is queued.
     */
    private static void spawnEnemy()
    {
        if(gameState.animTimer > 0)
            return;
        for(int i = 0; i < 30; i++)
            sprites[i].isLocked = false;

        int j;
        if(gameState.isCarousel && !hardMode)
            j = 3;
        else
            j = 1;
        if(j == 3 && hardMode)
            return;
        boolean flag = false;
        flag = canReachTarget(j, 3);
        if(!flag && !hardMode)
        {
            if(gameState.isCarousel)
                j = 1;
            else
                j = 3;
            flag = canReachTarget(j, 3);
        }
        if(!flag)
            for(j = 0; j < 30; j++)
            {
                if(sprites[j].levelIndex != 3 || !canReachTarget(j, 3) && !canReachTarget(j, 4) && !canReachTarget(j, 2))
                    continue;
                flag = true;
                break;
            }

        if(flag)
            sprites[j].isLocked = true;
        if(!flag)
        {
            if(gameState.unlockPanelTimer != 198)
            {
                gameState.starUnlockCooldown = 3000;
                gameState.unlockPanelTimer = 198;
                gameState.starUnlockIndex = 0x2000;
            }
            // A running pokemonSpawnTimer is pushed to 7000; one that has already run out stays
            // out.
            if(gameState.pokemonSpawnTimer > 0)
                gameState.pokemonSpawnTimer = 7000;
            playSound(11, 128, 1);
            for(int l = 0; l < 30; l++)
                if(sprites[l].levelIndex < 5)
                {
                    sprites[l].levelIndex = 9;
                    if(bonusCounter == 183 && sprites[l].isActive)
                        onPieceLanded(l);
                    sprites[l].isEmpty = false;
                    sprites[l].isOffGrid = true;
                    updateProjectiles();
                }

            gameState.needsShuffle = true;
            gameState.animTimer = 300;
        }
    }

    /**
     * Follows link j from cell i and reports whether a chain of cells leads to a cell holding 3,
     * or to a 7 entered from above. Cells are marked isLocked only on the way back from a path
     * that succeeds, so failed branches leave no locks behind.
     */
    private static boolean canReachTarget(int i, int j)
    {
        int k;
        if((k = neighbors[i * 6 + j]) == -1)
            return false;
        // links 0, 1 and 5 are never followed
        if(j == 0 || j == 1 || j == 5)
            return false;
        // In hard mode, a running busyTimer on either end of the link blocks the path.
        if(hardMode)
            if(sprites[k].busyTimer > 0 || sprites[i].busyTimer > 0)
                return false;
        // The neighbour's value decides the turn. 0 goes straight on. 2 and 4 must bend one link
        // either way. 1 tries straight, then one link either way, then two.
        switch(sprites[k].levelIndex)
        {
        case 3:
            sprites[i].isLocked = true;
            sprites[k].isLocked = true;
            return true;

        case 2:
        case 4:
            if(canReachTarget(k, wrapDirection(j + 1)))
            {
                sprites[i].isLocked = true;
                return true;
            }
            if(canReachTarget(k, wrapDirection(j - 1)))
            {
                sprites[i].isLocked = true;
                return true;
            }
            break;

        case 1:
            if(canReachTarget(k, wrapDirection(j)))
            {
                sprites[i].isLocked = true;
                return true;
            }
            if(canReachTarget(k, wrapDirection(j + 1)))
            {
                sprites[i].isLocked = true;
                return true;
            }
            if(canReachTarget(k, wrapDirection(j - 1)))
            {
                sprites[i].isLocked = true;
                return true;
            }
            if(canReachTarget(k, wrapDirection(j + 2)))
            {
                sprites[i].isLocked = true;
                return true;
            }
            if(canReachTarget(k, wrapDirection(j - 2)))
            {
                sprites[i].isLocked = true;
                return true;
            }
            break;

        case 7:
            if(j == 3)
            {
                sprites[i].isLocked = true;
                sprites[k].isLocked = true;
                return true;
            }
            break;

        case 0:
            if(canReachTarget(k, j))
            {
                sprites[i].isLocked = true;
                return true;
            }
            break;

        default:
            break;
        }
        return false;
    }

}
