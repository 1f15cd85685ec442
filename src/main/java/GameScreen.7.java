import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intTable;
    private static int tableOffset;
    private static int tableLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean imageReady = false;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[23103];
    private static int imageLength;
    private static byte[] backBuffer = new byte[23103];
    private static int readPosition;
    private static int readLimit;
    private static int loadStep = 0;
    private static byte[] resourceData;
    private static int progressLimit = 100;
    private static boolean loadFinished = false;
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int previousIndex = -1;
    private static int pendingIndex = -1;
    private static int originX;
    private static int originY;
    private static int frameCount;
    private static int tick;
    private static int lastTick;
    private static int keyState;
    private static int keysPressed;
    private static byte[] settings;
    private static boolean storeOpen;
    private static DataInputStream resourceStream;
    private static boolean[] keyFlags = new boolean[20];
    private static boolean paused;
    private static boolean sessionActive;
    private static boolean redrawNeeded;
    private static boolean layoutReady;
    private static int dialogState;
    private static boolean loading;
    private static boolean returnPending;
    private static boolean pageStackEnabled;
    private static int scrollOffset;
    /**
     * pageStack holds at most 5 pages, and pageTop indexes the top one.
     */
    private static int[] pageStack = new int[5];
    private static int[] slotValues = new int[9];
    private static int pageTop;
    private static int displayMode;
    private static boolean eventsEnabled;
    private static Actor[] actors;
    private static int[] eventArgs;
    private static MapEvent[] mapEvents;
    private static int mapEventCount;
    private static int currentPage;
    private static boolean resetPending;
    private static int selectedItem;
    private static int nextScreen;
    private static int scrollTarget;

    // Advances an actor's motion in 8-bit fixed point, then does the same for its children.
    private static void updateMotion(Actor actor) {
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
            int startX = posX;
            int startY = posY;
            int inputDeltaX = inputX - lastInputX;
            int inputDeltaY = inputY - lastInputY;
            // Push displacement comes from clampDeltaX and clampDeltaY. It counts only when flag
            // 0x100 (X) or 0x200 (Y) is set.
            int pushX = clampDeltaX(actor, posX);
            int pushY = clampDeltaY(actor, posY);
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
                        Actor cell = actors[findItemIndex(aheadHit)];
                        // motion[27] is written before event 65536 fires, so handlers already see
                        // the new cell. eventArgs[0] carries the child id.
                        if (snapCell != currentHit) {
                            setEventArg(0, aheadHit);
                            actor.motion[27] = aheadHit;
                            fireEvent(actor.id, 65536);
                            snapCell = currentHit;
                        }
                        if (actor.mode == 0 || actor.mode == 1) {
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
                        int aheadSnap = alignToStep(biasX + posX + (int) brakeX, step);
                        int currentSnap = alignToStep(biasX + posX, step);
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
                        if (aheadSnap == currentSnap && (actor.mode == 0 || actor.mode == 1)) {
                            snapPullX = aheadSnap - posX;
                        }
                    }
                    if (snapMode == 3) {
                        int aheadSnap = alignToStep(biasY + posY + (int) brakeY, step);
                        int currentSnap = alignToStep(biasY + posY, step);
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
                        if (aheadSnap == currentSnap && (actor.mode == 0 || actor.mode == 1)) {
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
            int previousX = startX;
            int previousY = startY;
            actor.motion[2] = previousX;
            actor.motion[3] = previousY;
            actor.motion[6] = inputX;
            actor.motion[7] = inputY;
            actor.motion[0] = newPosX;
            actor.motion[1] = newPosY;
            actor.motion[27] = snapCell;
        }
        // Children update after the parent, even when the parent has no motion state.
        for (int child = 0; child < actor.childCount; child++) {
            updateMotion(actors[childId(actor, child)]);
        }
    }

    private static int getVelocityX(int id) {
        return actors[findItemIndex(id)].motion[34];
    }

    private static int getVelocityY(int id) {
        return actors[findItemIndex(id)].motion[35];
    }

    /**
     * Switches to display mode 1 and shows currentPage, or page 0 when currentPage is -1. Does
     * nothing when already in mode 1.
     */
    private static void enterMainMode(int ignored) {
        if (1 != displayMode) {
            int previousMode = displayMode;
            displayMode = 1;
            if (currentPage != -1) {
                showPage(currentPage);
            } else {
                showPage(0);
            }
            if (previousMode == 1) {
                showPage(-1);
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
        Actor actor = actors[findItemIndex(actorId)];
        if ((event & actor.eventMask) == 0) {
            fireEvent(actor.parentId, event);
            return;
        }
        int bits = event;
        // Stamps the current tick into eventTimes for each of bits 0 to 23 that is set in event.
        for (int bit = 0; bit < 24; bit++) {
            if ((bits & 1) == 1) {
                actor.eventTimes[bit] = tick;
            }
            bits >>= 1;
        }
        // Events 128 and 4096 record the anchor samples that updateMotion uses for the snap bias.
        if (event == 128) {
            actor.motion[30] = getLeftSample(actorId);
        }
        if (event == 4096) {
            actor.motion[31] = getRightSample(actorId);
        }
        int removeEvent = event;
        int ownerId = actorId;
        // Event 131072 drops every map event owned by this actor. Entries are compacted by copying
        // fields down, so the MapEvent objects stay in their slots. index is decremented so the
        // slot that just received the next entry is checked again.
        if (removeEvent == 131072) {
            for (int index = 0; index < mapEventCount; index++) {
                if (mapEvents[index].ownerId == ownerId) {
                    int removed = index;
                    mapEventCount--;
                    for (int slot = removed; slot < mapEventCount; slot++) {
                        int next = slot + 1;
                        int current = slot;
                        mapEvents[current].code = mapEvents[next].code;
                        mapEvents[current].ownerId = mapEvents[next].ownerId;
                        mapEvents[current].firstArg = mapEvents[next].firstArg;
                        mapEvents[current].secondArg = mapEvents[next].secondArg;
                    }
                    index--;
                }
            }
        }
        if (actor.kind != 0) {
            int kindEvent = event;
            int kindActorId = actorId;
            Actor widget;
            switch ((widget = actors[findItemIndex(kindActorId)]).kind) {
                case 1:
                    {
                        int widgetEvent = kindEvent;
                        int widgetId = kindActorId;
                        int type = getType(kindActorId);
                        // Event 4194304 writes property 3 into settings at the index held in
                        // property 0. A negative index skips both the write and the save. Setting
                        // 2 also drives settings[0]: zero turns it off, while any other value
                        // turns it on and starts music. The volume then follows settings[2].
                        if (widgetEvent == 4194304) {
                            int settingIndex = getProperty(widgetId, 0);
                            int settingActor = widgetId;
                            byte settingValue = (byte) getProperty(widgetId, 3);
                            if (settingIndex >= 0) {
                                settings[settingIndex] = settingValue;
                                if (settingIndex == 2) {
                                    if (settings[2] == 0) {
                                        settings[0] = 0;
                                    } else {
                                        settings[0] = 1;
                                        startMusic();
                                    }
                                    setVolume(settings[2]);
                                }
                                saveSetting(settingIndex);
                            }
                        }
                        // Event 65536 syncs unless the widget type is 3. Events 256 and 8192
                        // always sync.
                        if (widgetEvent == 65536 ? type != 3 : widgetEvent == 256 || widgetEvent == 8192) {
                            syncValue(widgetId);
                        }
                        // Event 2097152 reads eventArgs[0] and eventArgs[1] as a swipe, and only
                        // the dominant axis chosen by property 4 counts. Vertically, negative Y
                        // increases; horizontally, positive X increases. Equal magnitudes change
                        // nothing. The offset moves by property 5.
                        if (widgetEvent == 2097152) {
                            int argX = eventArgs[0];
                            int argY = eventArgs[1];
                            int vertical = getProperty(widgetId, 4) != 0 ? 1 : 0;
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
                            int stepSize = getProperty(widgetId, 5);
                            if (increase != 0) {
                                setOffset(widgetId, getOffset(widgetId) + stepSize);
                            }
                            if (decrease != 0) {
                                setOffset(widgetId, getOffset(widgetId) - stepSize);
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        int widgetEvent = kindEvent;
                        int widgetId = kindActorId;
                        if (widgetEvent == 64) {
                            setVisible(widgetId, !isVisible(widgetId));
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        int[] actorAction = actor.action;
        int actionEvent = event;
        int[] action = actorAction;
        int actionActorId = actorId;
        int actionType;
        if ((actionType = action[0]) == 7) {
            int selectEvent = actionEvent;
            int selectActorId = actionActorId;
            // A selection is applied only when it differs from selectedItem, so repeating the same
            // one does nothing.
            if (selectEvent == 8388608) {
                int selection = getSelection(selectActorId);
                if (selectedItem != selection) {
                    selectedItem = selection;
                    applySelection(getItemValue(selection, 1));
                }
            }
        }
        if (actionEvent == 64) {
            switch (actionType) {
                case 2:
                    {
                        int screen = action[1];
                        // Opens the screen unless a flagged current item consumes key 44 for the
                        // top page.
                        if (!isCurrentItemFlagged() || !handleKey(44, pageStackEnabled && pageTop >= 0 ? pageStack[pageTop] : 0)) {
                            openScreen(screen, 1);
                        }
                        if ((pageStackEnabled && pageTop >= 0 ? pageStack[pageTop] : 0) == 1) {
                            return;
                        }
                        break;
                    }
                case 3:
                    openScreen(12, 1);
                    return;
                case 4:
                    openScreen(11, 1);
                    return;
                case 5:
                    {
                        // pageStackEnabled && pageTop >= 0 ? pageStack[pageTop] : 0 reads the top
                        // page, giving 0 when the stack is off or empty. nextScreen is chosen from
                        // the top page before any pop.
                        if ((pageStackEnabled && pageTop >= 0 ? pageStack[pageTop] : 0) == 1) {
                            leavePage();
                        }
                        int page;
                        switch (page = pageStackEnabled && pageTop >= 0 ? pageStack[pageTop] : 0) {
                            case 1:
                                nextScreen = 2;
                                break;
                            case 3:
                                nextScreen = 3;
                                break;
                            case 5:
                                nextScreen = 15;
                                break;
                            case 6:
                                // Leaving page 6 while resetPending is set returns to page 0 and
                                // rebuilds the scene once.
                                if (resetPending) {
                                    setCurrentPage(0, true);
                                    initScene();
                                    resetPending = false;
                                }
                                nextScreen = 16;
                                break;
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                                {
                                    int itemValue;
                                    switch (itemValue = getItemValue(selectedItem, 1)) {
                                        case 0:
                                            nextScreen = 17;
                                            break;
                                        case 1:
                                            nextScreen = 18;
                                            break;
                                        case 2:
                                            nextScreen = 19;
                                            break;
                                        case 3:
                                            nextScreen = 20;
                                            break;
                                        case 4:
                                            nextScreen = 21;
                                            break;
                                        default:
                                            nextScreen = 22;
                                            break;
                                    }
                                    break;
                                }
                            case 15:
                                nextScreen = 27;
                                break;
                            case 16:
                                nextScreen = 26;
                                break;
                            case 17:
                                nextScreen = 1;
                                break;
                            case 19:
                                nextScreen = 32;
                                break;
                            default:
                                nextScreen = -1;
                                break;
                        }
                        // If key 43 is not consumed, this pops when more than one page is stacked.
                        // Otherwise it opens screen 4 when no session is active, or else sets
                        // returnPending.
                        if (!isCurrentItemFlagged() || !handleKey(43, pageStackEnabled && pageTop >= 0 ? pageStack[pageTop] : 0)) {
                            if (pageTop > 0) {
                                popPage();
                                break;
                            }
                            if (!sessionActive) {
                                openScreen(4, 1);
                                break;
                            }
                            returnPending = true;
                        }
                        return;
                    }
                case 6:
                    return;
                case 9:
                    openOptions();
                    return;
                case 1010:
                    {
                        stepSelection(3);
                        return;
                    }
                case 1011:
                    {
                        stepSelection(1);
                        return;
                    }
                case 1013:
                    slideBack();
                    return;
                case 1014:
                    slideForward();
                    return;
                case 1015:
                    // The new target is offset by 36 + 8 = 44 from scrollTarget's right sample
                    // read now; 1016 uses the opposite direction.
                    setTargetPosition(scrollTarget, 0, getRightSample(scrollTarget) + 36 + 8);
                    return;
                case 1016:
                    setTargetPosition(scrollTarget, 0, getRightSample(scrollTarget) - 36 - 8);
                    return;
                default:
                    break;
            }
        }
    }
}
