import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] pixelBuffer;
	private static int imageWidth;
	private static int imageHeight;
	private static byte[] iendChunk = "IEND".getBytes();
	private static byte[] idatChunk = "IDAT".getBytes();
	private static byte[] inflateWindow = new byte[4096];
	private static byte[] imageData = new byte[23103];
	private static boolean imageDecoded;
	private static byte[] imageDataCopy = new byte[23103];
	private static int canvasWidth;
	private static int canvasHeight;
	private static int scrollX = 0;
	private static int scrollY = 0;
	private static int volume = 100;
	private static boolean paused = false;
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static int pendingKey = -1;
	private static int lastKey = -1;
	private static int pointerX;
	private static int pointerY;
	private static int pointerState;
	private static int itemCount;
	private static boolean pointerDown;
	private static int tickCount;
	private static boolean running;
	private static byte[] stateData;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static byte loadStage;
	private static DataInputStream resourceStream;
	private static int[] keyQueue = new int[20];
	private static boolean repaintPending;
	private static boolean layoutDirty = false;
	private static boolean inputLocked;
	private static boolean keyRepeat;
	private static boolean exitRequested;
	private static int[] softKeys = new int[5];
	private static Actor[] actors;
	private static int nodeTotal;
	private static int[] actorCounts;
	private static int lastId;
	private static int[] freeList;
	private static int freeCount;
	private static int focusId;
	private static int navigationMode;
	private static int foundNode;
	private static EventEntry[] entityList;
	private static int eventCount;
	private static int levelIndex;
	private static int anchorId;
	private static int abState;
	private static int upwardOffset;

	private static void steerUnit(int dx, int dy) {
		if (focusId == -1) {
			return;
		}
		
		int bits = dx * dx + dy * dy;
		int pos = 0;
		int step = 0;
		// Halve the root (quarter the square) until it is below 32768, so candidate squared stays
		// within int range; step counts the halvings restored on line 79.
		while (bits >= 32768) {
			bits >>= 2;
			step++;
		}
		// integer square root of the squared length
		for (int shift = 15; shift >= 0; shift--) {
			int candidate = pos | 1 << shift;
			if (candidate * candidate <= bits) {
				pos |= candidate;
			}
		}
		pos <<= step;
		
		// Unit direction in 8.8 fixed point, e.g. (3,4) gives pos 5 and velocity (153,204). A
		// (0,0) input makes pos 0 here, so callers must pass a nonzero vector.
		int velX = (dx << 8) / pos;
		int velY = (dy << 8) / pos;
		
		Actor a = actors[findItemIndex(focusId)];
		actorCounts[0] = velX;
		actorCounts[1] = velY;
		dispatchEvent(a.id, 0x200000);
		
		int handlerNode = focusId;
		int newNode;
		if (handlerNode == -1) {
			newNode = -1;
		} else {
			newNode = invokeHandler(handlerNode, 2, new int[] {velX, velY});
		}
		// Integer.MIN_VALUE from the handler means "not handled"; any other value is the node to
		// focus, and -1 leaves focus alone.
		if (newNode != Integer.MIN_VALUE) {
			if (newNode != focusId) {
				setFocus(newNode);
			}
			return;
		}
		
		newNode = focusId;
		a = actors[findItemIndex(newNode)];
		int focusX = a.width >> 1;
		int focusY = a.height >> 1;
		int collideCheck = -1;
		
		if (navigationMode == 0) {
			// walk up the parent chain until a node in that direction is found
			for (int node = newNode; collideCheck == -1 && node != -1; node = actors[findItemIndex(node)].parentId) {
				collideCheck = findNearestNode(node, focusX, focusY, velX, velY, 128, navigationMode);
				focusX += actors[findItemIndex(node)].x;
				focusY += actors[findItemIndex(node)].y;
			}
		} else {
			collideCheck = findNearestNode(newNode, focusX, focusY, velX, velY, 128, navigationMode);
		}
		
		if (collideCheck == -1) {
			// nothing found: search again from the opposite edge (wrap around)
			a = actors[findItemIndex(0)];
			int backX = -velX;
			int backY = -velY;
			
			int moveX = focusX;
			int moveY = focusY;
				
			if (navigationMode == 0) {
				if (backX < 0) {
					moveX = a.x;
				}
				if (backX > 0) {
					moveX = a.x + a.width;
				}
				if (backY < 0) {
					moveY = a.y;
				}
				if (backY > 0) {
					moveY = a.y + a.height;
				}
				if (velY != 0) {
					// Slide the point along the travel line onto the root's opposite edge so the
					// wrapped search starts from where that line enters.
					moveX = (velX * (moveY - focusY) + focusX * velY) / velY;
				}
				if (velX != 0) {
					moveY = (velY * (moveX - focusX) + focusY * velX) / velX;
				}
			} else {
				if (velY < 0) {
					// Mode 1 restarts from far beyond the opposite side, so every node lies ahead
					// of the point.
					moveY = 25600000;
				}
				if (velY > 0) {
					moveY = -25600000;
				}
				if (velX < 0) {
					moveX = 25600000;
				}
				if (velX > 0) {
					moveX = -25600000;
				}
			}
			collideCheck = findNearestNode(0, moveX, moveY, velX, velY, 128, navigationMode);
		}
		
		newNode = collideCheck;
		
		if (collideCheck != -1) {
			setFocus(newNode);
		}
	}

	private static void keepInBounds(int nodeId) {
		Actor node;

		// Scroll each ancestor in turn so the node stays inside it, stopping at the first ancestor
		// without a slot array. Slots 0 and 1 are 8.8 scroll values.
		while ((node = actors[findItemIndex(nodeId)]).parentId != -1) {
			Actor parent = actors[findItemIndex(node.parentId)];

			if (parent.pixelDataB == null) {
				return;
			}
			
			int offX = chooseHorizontal(node.id, parent.pixelDataB[0] >> 8);
			int offY = chooseVertical(node.id, parent.pixelDataB[1] >> 8);
			
			if (node.x + offX < 0) {
				// Integer.MIN_VALUE is passed for the axis not being adjusted.
				setTargetPosition(node.parentId, -node.x, Integer.MIN_VALUE);
			
			} else if (node.x + node.width + offX > parent.width) {
				setTargetPosition(node.parentId, parent.width - node.width - node.x, Integer.MIN_VALUE);
			}

			if (node.y + offY < 0) {
				setTargetPosition(node.parentId, Integer.MIN_VALUE, -node.y);
			
			} else if (node.y + node.height + offY > parent.height) {
				setTargetPosition(node.parentId, Integer.MIN_VALUE, parent.height - node.height - node.y);
			}

			nodeId = node.parentId;
		}
	}

	/**
	 * Despite the names, the 2nd/3rd arguments are the search point, the 4th/5th the 8.8
	 * direction, step the flag bits a candidate must all have, and deltaY the navigation mode.
	 */
	private static int findNearestNode(int parentId, int velX, int velY, int destX, int destY, int step, int deltaY) {
		foundNode = -1;
		
		switch (deltaY) {
			case 0: {
				scanHits(parentId, velX, velY, destX, destY, step, Integer.MIN_VALUE);
				break;
			}
			case 1: {
				int nearest = Integer.MAX_VALUE;
				int bestX = -1;
				
				int brakeX = sumChainWidth(parentId, 0) + velX;
				int brakeY = sumChainHeight(parentId, 0) + velY;
				
				boolean horizontal = ((destX < 0) ? -destX : destX) > ((destY < 0) ? -destY : destY);
				
				int index = actors[0].id;
				
				for (int i = 0; i < 250; i++) {
					if (!actors[i].free && index != parentId 
							&& (actors[findItemIndex(index)].flags & step) == step) {
						int dist;
						
						if (horizontal) {
							int midX = sumChainWidth(index, 0) + (getNodeWidth(index) >> 1);
							
							// Only nodes whose centre is strictly ahead count; distance is
							// measured along the dominant axis only.
							if ((destX <= 0 || midX > brakeX) && (destX >= 0 || midX < brakeX)) {
								dist = ((brakeX - midX < 0) ? -(brakeX - midX) : brakeX - midX);
								
								if (dist < nearest) {
									nearest = dist;
									bestX = index;
								}
							}
						} else {
							int midY = sumChainHeight(index, 0) + (getNodeHeight(index) >> 1);
							
							if ((destY <= 0 || midY > brakeY) && (destY >= 0 || midY < brakeY)) {
								dist = ((brakeY - midY < 0) ? -(brakeY - midY) : brakeY - midY);
								
								if (dist < nearest) {
									nearest = dist;
									bestX = index;
								}
							}
						}
					}
					// Read the id for the next iteration; free slots are skipped by the free
					// check.
					index = actors[(i + 1) % 250].id;
				}
				foundNode = bestX;
				break;
			}
			default:
				break;
		}
		return foundNode;
	}

	private static int scanHits(int parentId, int velX, int velY, int destX, int destY, int automated, int flag) {
		Actor parent = actors[findItemIndex(parentId)];
		
		for (int i = 0; i < parent.childCount; i++) {
			Actor a = actors[findItemIndex(parent.childIds[i])];
		
			if (a.id == focusId || isSpriteType(a.id)) {
				continue;
			}
		
			int i0 = a.x;
			int i1 = a.y;
			int i2 = a.width;
			int i3 = a.height;
			int i4 = i0 + i2;
			int i5 = i0 + (i2 >> 1);
			int i6 = i1 + (i3 >> 1);
			
			if ((a.flags & automated) == automated) {
				int relX = velX - i5;
				int relY = velY - i6;
				
				if (relX != 0 || relY != 0) {
					int i7 = i4 - i5;
					int i8 = i1 - i6;
					// which diagonal sector of the node the point lies in
					boolean posX = i7 * relY < i8 * relX;
					boolean negX = i7 * relY < -i8 * relX;
					boolean valid = (posX && negX ? destY > 0 : !posX && !negX ? destY < 0 : posX && !negX ? destX > 0 : destX < 0);
					
					if (valid) {
						int toX = -relX;
						int toY = -relY;
						int distSq = toX * toX + toY * toY;
						
						if (distSq != 0) {
							int relY_x = toX * destX + toY * destY;
							// Score favours nodes close to and aligned with the direction: with
							// direction (256,0), a node 10 px ahead scores 6553 and one 20 px
							// ahead 3276. flag carries the best score through the recursion.
							int score = (relY_x << 8) / distSq;
							
							if (score >= 0 && score > flag) {
								flag = score;
								foundNode = a.id;
							}
						}
					}
				}
			} else {
				updateLayout(a.id);
				
				int offX = 0;
				int offY = 0;
				
				if ((destY < 0 ? -destY : destY) > (destX < 0 ? -destX : destX)) {
					if (destY > 0) {
						offY += anchorId;
					} else {
						offY += upwardOffset;
					}

				} else {
					if (destX > 0) {
						offX += levelIndex;
					} else {
						offX += abState;
					}
				}
				
				// Child without all the mask bits is a container: recurse with the point
				// translated into its coordinates plus a per-direction offset.
				flag = scanHits(a.id, velX - i0 + offX, velY - i1 + offY, destX, destY, automated, flag);
			}
		}
		return flag;
	}

	private static void resetEvents() {
		eventCount = 0;
	}

	private static void addEvent(int type, int id, int priority) {
		entityList[eventCount].id = id;
		entityList[eventCount].type = type;
		entityList[eventCount].count = 1;
		entityList[eventCount].stamp = itemCount;
		eventCount++;
	}

	private static void applyToNode(int destX, int destY, int step, int velX, int velY, int automated) {
		applyAlongPath(destX, actors[findItemIndex(destX)].ancestors, destY, step, velX, velY, automated);
	}

	private static int computeValue(int nodeId, int index) {
		Actor a = actors[findItemIndex(nodeId)];
		int value = 0;
		
		switch (a.type) {
			case 1:
				switch (0) {
					case 0:
						int flag = getProperty(nodeId, 4) != 0 ? 1 : 0;
						
						if (flag == 0) {
							if (getLeftSample(nodeId) < 0) {
								value = 0;
							} else if (getLeftSample(nodeId) > actors[findItemIndex(nodeId)].width) {
								value = actors[findItemIndex(nodeId)].width;
							} else {
								value = getLeftSample(nodeId);
							}
						} else {
							if (getRightSample(nodeId) < 0) {
								value = 0;
							} else if (getRightSample(nodeId) > actors[findItemIndex(nodeId)].height) {
								value = actors[findItemIndex(nodeId)].height;
							} else {
								value = getRightSample(nodeId);
							}
						}
						
						break;
					case 1:
						int maxValue = getProperty(nodeId, 3);
						value = maxValue;
						break;
					default:
						value = 0;
						break;
				}
				break;
			case 2:
				value = 0;
				break;
			case 3:
				value = 0;
				break;
			default:
				break;
		}
		return value;
	}

	private static int clampedPosition(int nodeId) {
		Actor a = actors[findItemIndex(nodeId)];
		
		int dX = getProperty(nodeId, 1);
		int dY = getProperty(nodeId, 2);
		int cellWidth = a.pixelDataB[24];
		int inval_x = getLeftSample(nodeId);
		// Rounded conversion from pixels to steps with slot 24 as the 8.8 step size: offset 30
		// with slot 24 at 2560 gives 3. Slot 24 must be nonzero. Result is clamped to [property 1,
		// property 2].
		int value_x = ((inval_x << 8) + (cellWidth >> 1)) / cellWidth;
		
		return value_x + dX < dX 
			? dX 
			: value_x + dX > dY 
			? dY 
			: value_x + dX;
	}

	private static void syncValue(int nodeId) {
		int current = getProperty(nodeId, 3);
		int clamped = clampedPosition(nodeId);
		
		if (current != clamped) {
			setProperty(nodeId, 3, clamped);
			// Old value travels in actorCounts[0]; the event fires only on an actual change.
			actorCounts[0] = current;
			dispatchEvent(nodeId, 0x400000);
		}
	}

	private static void setOffset(int nodeId, int progress) {
		int deltaValue = progress - getProperty(nodeId, 1);
		int flag = getProperty(nodeId, 4) != 0 ? 1 : 0;
		
		Actor a = actors[findItemIndex(nodeId)];
		int value = a.pixelDataB[24];
		
		if (flag != 0) {
			// Inverse of clampedPosition: 3 steps above the minimum with step 2560 give 30 px.
			setPosition(nodeId, getLeftSample(nodeId), (deltaValue * value) >> 8);
			return;
		}
		setPosition(nodeId, (deltaValue * value) >> 8, getRightSample(nodeId));
	}

	private static boolean isVisible(int nodeId) {
		if (getProperty(nodeId, 1) != 0) {
			return true;
		}
		return false;
	}

	private static void setVisible(int nodeId, boolean visible) {
		int on = visible ? 1 : 0;
		
		if (on != getProperty(nodeId, 1)) {
			setProperty(nodeId, 1, on);
			dispatchEvent(nodeId, 0x400000);
			
			int id = getProperty(nodeId, 0);
			
			// Negative property 0 means the node is not tied to a stored setting.
			if (id >= 0) {
				stateData[id] = (byte) on;
				
				if (id == 1 && on > 0) {
					vibrate(70);
				}
				
				storeSetting(id);
				refreshAll();
			}
		}
	}

	private static void setFlag(int nodeId, int automated, boolean on) {
		if (on) {
			addFlag(nodeId, automated);
			return;
		}
		actors[findItemIndex(nodeId)].flags &= ~automated;
	}

	private static void addFlag(int nodeId, int automated) {
		actors[findItemIndex(nodeId)].flags |= automated;
	}

	private static void setMask(int nodeId, int flag) {
		Actor a = actors[findItemIndex(nodeId)];
		
		// These flag bits need the slot array, so it is allocated before the bits are set.
		if ((flag & 0x7380) != 0) {
			ensureSlots(a);
		}
		a.colorValue |= flag;
	}

	private static void removeNode(int nodeId, boolean fromGroup) {
		// Dispatch first, while the node is still linked and its children still exist.
		dispatchEvent(nodeId, 0x20000);
		
		Actor a = actors[findItemIndex(nodeId)];
		
		for (int i = 0; i < a.childCount; i++) {
			// Children pass true so they leave this node's child list untouched while it is being
			// iterated.
			removeNode(a.childIds[i], true);
		}

		if (focusId == nodeId) {
			int newNode = focusId;
			
			if (newNode != 0) {
				// move focus to the nearest ancestor with flag 0x80, or the root
				while ((newNode = actors[findItemIndex(newNode)].parentId) != 0) {
					if ((actors[findItemIndex(newNode)].flags & 0x80) != 0) {
						break;
					}
				}
			}
			setFocus(newNode);
		}
		
		Actor p = actors[findItemIndex(a.parentId)];
		
		if (a.parentId != -1 && !fromGroup) {
			for (int i = 0; i < p.childCount; i++) {
				if (p.childIds[i] == nodeId) {
					for (int j = i; j < p.childCount - 1; j++) {
						p.childIds[j] = p.childIds[j + 1];
					}
					p.childCount--;
					break;
				}
			}
		}
		
		// The slot index, not the id, goes back on the free list.
		freeList[freeCount] = findItemIndex(nodeId);
		freeCount++;
		
		releaseBuffers(a);
		nodeTotal--;
	}

	private static int childId(Actor a, int i) {
		return findItemIndex(a.childIds[i]);
	}

	private static void setPriority(int nodeId, int priority) {
		Actor a = actors[findItemIndex(nodeId)];
		
		boolean flag = priority > a.priority ? true : false;
		a.priority = priority;

		if (flag) {
			sortChild(nodeId);
		}
	}

	private static void sortChild(int nodeId) {
		int minStartIndex, minDestIndex;
		Actor a;
		
		do {
			a = actors[findItemIndex(nodeId)];
			
			if (a.parentId == -1) {
				break;
			}
			Actor groupParent = actors[findItemIndex(a.parentId)];
			
			minStartIndex = -1;
			for (int i = 0; i < groupParent.childCount; i++) {
				if (groupParent.childIds[i] == a.id) {
					minStartIndex = i;
					break;
				}
			}
			
			minDestIndex = -1;
			// Move the node left past siblings of equal or lower priority, stopping behind the
			// first with higher priority; repeated for each ancestor. Only leftward moves are
			// made, so callers use it after a priority rise or on entering state 2.
			for (int i = minStartIndex; i >= 0; i--) {
				if (i == 0 || actors[findItemIndex(groupParent.childIds[i - 1])].priority > a.priority) {
					minDestIndex = i;
					break;
				}
			}
			for (int i = minStartIndex; i > minDestIndex; i--) {
				groupParent.childIds[i] = groupParent.childIds[i - 1];
			}

			groupParent.childIds[minDestIndex] = a.id;
			nodeId = a.parentId;
			
		} while (a.parentId != -1);
	}

	private static void ensureSlots(Actor a) {
		if (a.pixelDataB == null) {
			// Allocated once, lazily; slots not set here stay 0. 256 is 1.0 in the 8.8 format read
			// with >>8 elsewhere.
			a.pixelDataB = new int[37];
		
			a.pixelDataB[0] = a.pixelDataB[1] = 0;
			a.pixelDataB[2] = a.pixelDataB[3] = 0;
			a.pixelDataB[4] = a.pixelDataB[5] = 0;
			a.pixelDataB[6] = a.pixelDataB[7] = 0;
			
			// Paired MIN/MAX defaults mean "no limit set" for these bounds.
			a.pixelDataB[9] = a.pixelDataB[11] = Integer.MIN_VALUE;
			a.pixelDataB[8] = a.pixelDataB[10] = Integer.MAX_VALUE;
			
			a.pixelDataB[28] = a.pixelDataB[29] = Integer.MIN_VALUE;
			
			a.pixelDataB[12] = 1024;
			a.pixelDataB[13] = 1024;
			a.pixelDataB[32] = 0;
			a.pixelDataB[33] = 0;
			
			a.pixelDataB[14] = 256; a.pixelDataB[15] = 256;
			a.pixelDataB[16] = 256; a.pixelDataB[17] = 256;
			a.pixelDataB[18] = 256; a.pixelDataB[19] = 1024;
			a.pixelDataB[20] = 1024; a.pixelDataB[21] = 0;
			a.pixelDataB[22] = 256; a.pixelDataB[23] = 256;
		}
	}

	private static Actor createNode(int depth, int parentId) {
		Actor a;
		// freeCount must be above zero. Ids come from lastId and are never reused, so slot and id
		// differ and lookups go through findItemIndex.
		int slot = freeList[freeCount - 1];
		freeCount--;
		a = actors[slot];
		
		a.free = false;
		a.id = lastId++;
		
		a.parentId = parentId;
		
		a.ancestors = null;
		a.pathCount = 0;
		a.extraData = null;
		a.extraCount = 0;
		
		if (a.ancestors == null || a.pathCount >= a.ancestors.length) {
			a.ancestors = growArray(a.ancestors);
		}
		a.ancestors[a.pathCount] = depth;
		a.pathCount++;

		a.type = 0;
		a.animData = null;
		a.priority = 0;
		
		a.height = 0;
		a.width = 0;
		a.y = 0;
		a.x = 0;
		a.depth = 0;
		a.tagData = null;
		
		a.flags = 0x0000033f;
		a.colorValue = 0xbf0c7f;
		a.lockId = -1;
		
		a.pixelDataB = null;
		a.frameCounter = 0;
		a.childIds = null;
		a.childCount = 0;
		a.keys = new int[24];
		
		nodeTotal++;
		// -1 first, so setState(0) sees a change and fires its events.
		a.selectedItem = -1;
		
		setState(a.id, 0);
		
		if (parentId != -1) {
			Actor parent = actors[findItemIndex(parentId)];
			Actor child = actors[findItemIndex(a.id)];
			child.parentId = parent.id;
			
			if (parent.childIds == null || parent.childCount >= parent.childIds.length) {
				parent.childIds = growArray(parent.childIds);
			}
			parent.childIds[parent.childCount] = child.id;
			parent.childCount++;
		}
		// Creation event fires only after the node is linked into its parent.
		dispatchEvent(a.id, 0x400);
		
		return a;
	}

	private static int findClosestChild(int parentId, int edgeX, int edgeY, int flag) {
		Actor parent = actors[findItemIndex(parentId)];
		
		int i0 = parent.pixelDataB[0] >> 8;
		int i1 = parent.pixelDataB[1] >> 8;
		// long keeps squared distances from overflowing; a child farther than
		// sqrt(Integer.MAX_VALUE) is never chosen, and -1 is returned with no children.
		long minDiff = 2147483647L;
		int bestX = -1;
		
		for (int i = 0; i < parent.childCount; i++) {
			Actor a = actors[findItemIndex(parent.childIds[i])];
			
			int x = a.x + chooseHorizontal(a.id, i0);
			int y = a.y + chooseVertical(a.id, i1);
			
			// Flag bits pick the anchor: 0x1 centre x, 0x8 right edge, 0x2 centre y, 0x20 bottom
			// edge.
			if ((flag & 0x1) != 0) {
				x += a.width >> 1;
			}
			if ((flag & 0x8) != 0) {
				x += a.width;
			}
			if ((flag & 0x2) != 0) {
				y += a.height >> 1;
			}
			if ((flag & 0x20) != 0) {
				y += a.height;
			}

			long dX = x - edgeX;
			long dY = y - edgeY;
			long cDistanceSq;
			
			if ((cDistanceSq = (dX * dX + dY * dY)) < minDiff) {
				minDiff = cDistanceSq;
				bestX = a.id;
			}
		}
		return bestX;
	}

	private static void setState(int nodeId, int newState) {
		if (nodeId == -1) {
			return;
		}
		Actor a = actors[findItemIndex(nodeId)];
		
		// State 4 is final: once reached, no further change is accepted.
		if (a.selectedItem == 4) {
			return;
		}
		if (a.selectedItem != newState) {
			int oldState = a.selectedItem;
			
			if (newState == 4) {
				dispatchEvent(nodeId, 0x800);
			}
			if (newState == 5) {
				dispatchEvent(nodeId, 0x80000);
			} else if (a.selectedItem == 5) {
				dispatchEvent(nodeId, 0x40000);
			}
			
			// Entering state 3 allocates slots and, when slot 21 is set, stores a scroll offset in
			// slot 36; transitions out of state 3 fire no entry/exit pair.
			if (newState == 3) {
				ensureSlots(actors[findItemIndex(a.id)]);
				
				if (actors[findItemIndex(a.id)].pixelDataB[21] != 0) {
					a.pixelDataB[36] = computeScrollOffset(a.id);
				}
			} else if (a.selectedItem != 3) {
				if (a.selectedItem == 2) {
					if (newState != 1 && newState == 0) {
						dispatchEvent(nodeId, 0x20);
					}
				} else if (a.selectedItem == 0) {
					if (newState == 1) {
						dispatchEvent(nodeId, 0x4);
					} else if (newState == 2) {
						dispatchEvent(nodeId, 0x10);
					}
				} else if (a.selectedItem == 1) {
					if (newState == 0) {
						dispatchEvent(nodeId, 0x8);
					} else if (newState == 2) {
						dispatchEvent(nodeId, 0x10);
					}
				}
			}
			
			if (newState == 2) {
				sortChild(a.id);
			}
			// Assigned after the transition events so their handlers still see the old state.
			a.selectedItem = newState;
			
			if (isValid(nodeId)) {
				// Old and new state travel in actorCounts for the 0x100000 event.
				actorCounts[0] = oldState;
				actorCounts[1] = newState;
				dispatchEvent(nodeId, 0x100000);
			}
		}
	}
}
