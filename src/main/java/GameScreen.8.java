import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] lookupTable;
	private static int bitBuffer;
	private static int bitCount;
	private static byte[] iendTag = "IEND".getBytes();
	private static boolean resourcesLoaded;
	private static int loadProgress;
	private static int loadStep;
	private static int volume = 100;
	private static Object[] resourceCache;
	private static int selection = -1;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int currentTime;
	private static int frameDelta;
	private static int tickCount;
	private static int frameCount;
	private static int levelNumber;
	private static int[] softKeys = new int[4];
	private static boolean layoutBusy;
	private static int[] keyQueue = new int[20];
	private static boolean[] eventFlags = new boolean[111];
	private static boolean keyPressed;
	private static Graphics graphics;
	private static boolean soundEnabled = false;
	private static boolean vibrationEnabled;
	private static boolean displayActive;
	private static boolean framePainted;
	private static boolean needsRepaint;
	private static boolean menuOpen;
	private static boolean gameOver;
	private static int[] timerValues = new int[5];
	private static int[] timerLimits = new int[5];
	private static int controlMode;
	private static Node[] nodes;
	private static int[] eventArgs;
	private static int focusedNode;
	private static KeyBinding[] bindings;
	private static int bindingCount;
	private static int boundsMinX;
	private static int boundsMinY;
	private static int boundsMaxX;
	private static int boundsMaxY;
	private static int scrollY;
	private static int scrollStart;
	private static int scrollDuration;
	private static int scrollStartTime;
	private static int scrollDistance;
	private static int scrollVelocity;
	private static int scrollAccumulator;
	private static int activeStyle;
	private static int savedStyle;
	private static String textContent;
	private static short[] glyphRuns = new short[1800];
	private static short[] lineOffsets = new short[300];
	private static short[] imageRuns = new short[80];
	private static int runCount;
	private static int imageRunCount;
	private static int scrollLines;
	private static int lineCount;
	private static int viewHeight;
	private static int textHeight;
	private static int textSourceId;
	private static int savedSourceId;
	private static int stopLine;
	private static int linesPerPage;
	private static int pageCount;
	private static int lastLine;
	private static int savedFont;
	private static int savedLineWidth;
	private static int savedViewHeight;
	private static String savedText;
	private static boolean savedCentered;
	private static int savedBoxX;
	private static int savedBoxY;
	private static int savedBoxWidth;
	private static int savedBoxHeight;
	private static int savedTextX;
	private static int savedTextY;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int textX;
	private static int textY;
	private static int maxLineWidth;
	private static int boxFont;
	private static int topLine;
	private static boolean layoutReady;
	private static int[] iconFrames;

	private static boolean resolveMove(int target, boolean fast) {
		int startFocus = focusedNode;
		int startMode = controlMode;

		resetEvents(1);
		eventArgs[0] = target;
		dispatchEvent(focusedNode, fast ? 1 : 2);

		int result = 0;
		if (startMode == 1) {
			int moveResult = 0;

			if (fast) {
				boolean foundAny = false;
				int matchIndex = 0;
				int id;
				// Each pass rescans every binding and acts only on the matchIndex-th match, so
				// actions run in table order even if an earlier action changes focus or state. The
				// loop ends on the first pass with no match at that index.
				do {
					int lastId = -1;
					int found = 0;

					// run the binding whose position among the matching ones equals matchIndex
					for (int i = 0; i < bindingCount; ++i) {
						if (keyMatches(target, bindings[i].keyMask)
								&& isNodeValid(bindings[i].nodeId)
								&& currentTime > bindings[i].minTime) {
							if (found == matchIndex) {
								int targetId = bindings[i].nodeId;
								int type = bindings[i].action;
								if (!isNodeDisabled(targetId)) {
									switch (type) {
									case 0:
										if (controlMode == 1) {
											setFocus(targetId);
										}
										break;
									case 1:
										int w = getNodeWidth(targetId);
										eventArgs[2] = w >> 1;
										int h = getNodeHeight(targetId);
										eventArgs[3] = h >> 1;
										dispatchEvent(targetId, 64);
										break;
									default:
										break;
									}
								}

								lastId = bindings[i].nodeId;
							}
							++found;
						}
					}

					id = lastId;
					if (id != -1) {
						foundAny = true;
						// 2 when the bound node lacks flag 1024; 3 when it has the flag or is no
						// longer valid.
						if (isNodeValid(id) && (nodes[nodeIndex(id)].flags & 1024) == 0) {
							moveResult = 2;
						} else {
							moveResult = 3;
						}
					}

					++matchIndex;
				} while (id != -1);

				if (!foundAny) {
					boolean moved = false;
					int oldFocus = focusedNode;
					if (keyMatches(target, 131074)) {
						moveFocus(0, 1);
						moved = true;
					} else if (keyMatches(target, 131072)) {
						moveFocus(0, -1);
						moved = true;
					} else if (keyMatches(target, 131076)) {
						moveFocus(-1, 0);
						moved = true;
					} else if (keyMatches(target, 131078)) {
						moveFocus(1, 0);
						moved = true;
					} else if (keyMatches(target, 196616)) {
						dispatchEvent(focusedNode, 64);
					}

					// After a fallback move: 3 if both the old and new focus have flag 1024, else
					// 1. If focus did not change, the result stays 0.
					if (moved && oldFocus != focusedNode) {
						boolean inWaterBefore = (nodes[nodeIndex(oldFocus)].flags & 1024) != 0;
						boolean inWaterAfter = (nodes[nodeIndex(focusedNode)].flags & 1024) != 0;
						if (inWaterBefore && inWaterAfter) {
							moveResult = 3;
						} else {
							moveResult = 1;
						}
					}
				}
			}
			result = moveResult;
		}

		boolean wasInWater = false;
		if (startFocus != -1 && isNodeValid(startFocus)) {
			wasInWater = (nodes[nodeIndex(startFocus)].flags & 1024) != 0;
		}

		processTimers();
		// Parsed as (result == 3 || wasInWater) ? result == 1 : true. Once the move ends on, or
		// starts from, a node with flag 1024, only a result of 1 returns true.
		return result == 3 || wasInWater ? result == 1 : true;
	}

	private static void clampNodeLimits(int id, int side) {
		computeBounds(id);
		int nodeHeight = getNodeHeight(id);
		int nodeWidth = getNodeWidth(id);
		int negTop = -boundsMinY;
		int deltaY = nodeHeight - boundsMaxY;
		int negLeft = -boundsMinX;
		int deltaX = nodeWidth - boundsMaxX;
		// Each limit lies at least one pixel past the edge. Width 100 with content reaching 120
		// gives -21; content starting at x -5 gives 6.
		setLimits(
				id,
				deltaX < 0 ? deltaX - 1 : -1,
				deltaY < 0 ? deltaY - 1 : -1,
				negLeft > 0 ? negLeft + 1 : 1,
				negTop > 0 ? negTop + 1 : 1);
	}

	private static boolean isAnimating() {
		if (scrollStartTime + scrollDuration > currentTime) {
			return true;
		} else {
			return false;
		}
	}

	private static void startScroll(int duration, int distance) {
		scrollStart = scrollY;
		scrollStartTime = currentTime;
		scrollDistance = distance;
		scrollDuration = duration;
		scrollVelocity = 0;
	}

	/**
	 * Switches to momentum. A zero scrollDistance stops updateScroll from snapping to an old
	 * target.
	 */
	private static void addScrollImpulse(int impulse) {
		scrollVelocity += impulse;
		scrollDistance = 0;
	}

	/**
	 * scrollY is fixed point with 10 fraction bits (pixels × 1024). It is held between 0 and the
	 * offset of the last line the view may scroll to.
	 */
	private static void clampScroll() {
		if (scrollY < 0) {
			scrollY = 0;
		} else if (scrollLines > 0 && scrollY > lineOffsets[scrollLines - 1] << 10) {
			scrollY = lineOffsets[scrollLines - 1] << 10;
		}
	}

	private static void updateScroll() {
		if (textContent == null) {
			return;
		}

		if (scrollStartTime + scrollDuration > currentTime && scrollDuration != 0) {
			// eased movement towards the target over the scroll duration
			int progress = currentTime - scrollStartTime;
			int fromMiddle = progress - (scrollDuration >> 1);
			int absP = fromMiddle < 0 ? -fromMiddle : fromMiddle;
			int remaining = (scrollDuration >> 1) - absP;
			// Ease in and out. With duration 250: at 0 ms t = 0, at 62 ms t = 30 (about 12%), at
			// 125 ms t = 125 (half).
			int curve = remaining * remaining / (scrollDuration >> 1);
			int offset = (scrollDuration >> 1) - curve;
			if (fromMiddle < 0) {
				offset = -offset;
			}

			int t = offset + (scrollDuration >> 1);
			scrollY = scrollStart + t * scrollDistance / scrollDuration;
			return;
		}

		if (scrollVelocity != 0) {
			scrollAccumulator += frameDelta;
			// Momentum advances in fixed 10 ms steps, keeping 920/1024 (about 90%) of the velocity
			// per step whatever the frame rate. Leftover time carries over to the next frame.
			while (scrollAccumulator > 10) {
				scrollStart = scrollY += scrollVelocity;
				// friction; stop once the velocity gets small
				if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
					scrollVelocity = 0;
				}

				clampScroll();
				scrollAccumulator -= 10;
			}
		} else {
			// Snaps to the exact target once the eased phase ends, since the formula stops short
			// of t == scrollDuration. After momentum, scrollStart tracks scrollY and
			// scrollDistance is 0, so scrollY stays put.
			scrollY = scrollStart + scrollDistance;
		}

		clampScroll();

		for (int line = 0; line < scrollLines; ++line) {
			if (lineOffsets[line] <= scrollY >> 10 && lineOffsets[line + 1] > scrollY >> 10) {
				topLine = line;
				return;
			}
		}
	}

	/**
	 * force also records the style as savedStyle.
	 */
	private static void setActiveStyle(int style, boolean force) {
		if (force) {
			savedStyle = style;
		}

		activeStyle = style;
	}

	/**
	 * glyphRuns takes 6-short records (text start, length, x, y, width, height) mixed with single
	 * negative tags: -(id+1) for a font, -(id+1+16383) for a color. imageRuns takes 4-short
	 * records (frame id, x, y, height), and lineOffsets takes each line's top y. The tables hold
	 * 1800, 80 and 300 shorts, and every position must fit in a short.
	 */
	private static void loadText(int sourceId, int font, String text, int lineWidth, int pageHeight, boolean remember, boolean centered) {
		topLine = 0;
		lineCount = 0;
		scrollY = 0;
		startScroll(0, 0);

		int startTime = (int) System.currentTimeMillis();
		layoutReady = false;
		if (remember) {
			savedSourceId = sourceId;
			savedFont = font;
			savedLineWidth = lineWidth;
			savedViewHeight = pageHeight;
			savedText = text;
			savedCentered = centered;
		}

		textSourceId = sourceId;
		textContent = null;
		textContent = text;
		viewHeight = pageHeight;
		runCount = 0;
		scrollLines = 0;
		maxLineWidth = 0;
		stopLine = -1;
		int glyphIdx = 0;
		int pos = 0;
		int itemStart = 0;
		int lineY = 0;
		int lineH = lineSpacing(font);
		int spaceW = measureText(font, " ");
		int lineMaxH = 0;
		int curAlignCode = centered ? 2 : 0;
		lineOffsets[0] = 0;
		int lineNo = 1;
		int xCur = 0;
		int xLimit = lineWidth;
		int dIdx = 0;
		int lineStartX = 0;
		int lineLimit = lineWidth;
		int bottomY = -1;
		int valignImageIdx = 0;
		int halignImageIdx = 0;
		int lastWordW = 0;
		int valignGlyphIdx = 0;
		boolean alignChanged = false;
		int halignGlyphIdx = 0;
		int alignStartX = 0;
		int lineEndX = 0;
		int pendingAlignCode = curAlignCode;
		int textLen = text.length();

		while (pos < textLen) {
			// keep the screen alive during long layouts
			if ((!displayActive || !framePainted && displayActive) && (int) (System.currentTimeMillis() - startTime) > 250) {
				layoutBusy = true;
				refreshScreen();
				startTime = (int) System.currentTimeMillis();
			}

			char ch = text.charAt(pos);
			pos++;
			boolean newLine = false;
			boolean breakPage = false;
			switch (ch) {
				case '\n':
					// Places lineY so that adding lineMaxH starts the next line at bottomY, below
					// any floating image.
					if (lineY < bottomY - lineMaxH) {
						lineY = bottomY - lineMaxH;
					}

					bottomY = -1;
					newLine = true;
					breakPage = true;
					break;
				case '\u0013':
				case '\u0019':
				case '\u001b':
				case '\u001c': {
					// tag of the form <code><number>:
					int spanPos = pos - 1;
					int frameId = 0;
					// The number is read as decimal digits up to ':'. A tag without ':' reads past
					// the end of the text.
					for (; text.charAt(pos) != ':'; pos++) {
						frameId = frameId * 10 + (text.charAt(pos) - 48);
					}

					pos++;
					if (ch != '\u0019' && ch != '\u001c') {
						if (ch == '\u001b') {
							glyphRuns[glyphIdx++] = (short) -(frameId + 1 + 16383);
							break;
						}

						glyphRuns[glyphIdx++] = (short) -(frameId + 1);
						font = fontById(frameId);
						spaceW = measureText(font, " ");
						lineH = lineSpacing(font);
						if (xCur == alignStartX) {
							lineMaxH = lineH;
						}
						break;
					}

					// Ids of 100 and up get a fixed size instead of a frame size, and paintText
					// never draws them. Lower ids index iconFrames starting from 1.
					int packedDims = frameId >= 100
							? 0xe20000 | lineSpacing(4) << 1
							: getFrameWidth(iconFrames[frameId - 1]) << 16 | getFrameHeight(iconFrames[frameId - 1]);
					int iconW = packedDims >> 16 & 0xffff;
					int iconH = packedDims & 0xffff;
					if (ch == '\u0019') {
						// inline icon
						itemStart = xCur;
						// An overflowing icon moves to the next line by rewinding to its tag,
						// unless it is wider than a whole line.
						if ((xCur += iconW) > xLimit && lineWidth >= iconW) {
							pos = spanPos;
							newLine = true;
							xCur -= iconW;
							break;
						}

						imageRuns[dIdx++] = (short) frameId;
						imageRuns[dIdx++] = (short) itemStart;
						imageRuns[dIdx++] = (short) lineY;
						imageRuns[dIdx++] = (short) iconH;
						if (lineMaxH < iconH) {
							lineMaxH = iconH;
						}

						lineEndX = xCur;
						if (pos == textLen) {
							newLine = true;
						}
						break;
					}

					if (xCur == 0) {
						// floating image at the start of a line
						switch (curAlignCode) {
							case 0:
								itemStart = 0;
								// Left float: following lines start right of the image until lineY
								// passes bottomY.
								lineStartX = iconW;
								xCur = iconW;
								break;
							case 1: {
								int rightX = lineWidth - iconW;
								itemStart = rightX;
								lineLimit = rightX;
								xLimit = rightX;
								break;
							}
							case 2:
								itemStart = (lineWidth - iconW) / 2;
								lineMaxH = iconH;
								newLine = true;
								breakPage = true;
								// A centered image takes whole lines. One extra line offset per
								// lineH of its height keeps scrolling line by line.
								for (int extraY = lineH; extraY < iconH; extraY += lineH) {
									lineOffsets[lineNo] = (short) (lineY + extraY);
									++lineNo;
								}
								break;
							default:
								break;
						}

						alignStartX = xCur;
						// Leaves 2 pixels below the image. Narrowed margins last until lineY
						// passes this.
						bottomY = lineY + iconH + 2;
						imageRuns[dIdx++] = (short) frameId;
						imageRuns[dIdx++] = (short) itemStart;
						imageRuns[dIdx++] = (short) lineY;
						imageRuns[dIdx++] = (short) iconH;
						valignImageIdx = dIdx;
						halignImageIdx = dIdx;
						break;
					}

					// A floating image is only placed at line start. Elsewhere the line ends and
					// the tag is parsed again on the next line.
					newLine = true;
					breakPage = true;
					pos = spanPos;
					break;
				}
				case '\u0014':
				case '\u0015':
				case '\u0016':
					alignChanged = true;
					// Codes 20, 21, 22 give alignment 0 (left), 1 (right), 2 (center), matching
					// the shift applied below.
					pendingAlignCode = ch - 20;
					if (centered && curAlignCode == 1 && pendingAlignCode == 0 && xCur > alignStartX) {
						newLine = true;
					}

					if (curAlignCode == 2 && pendingAlignCode != 2 && xCur > alignStartX) {
						newLine = true;
					}

					break;
				case ' ':
					// Spaces at the start of a segment are dropped, and a run of spaces counts as
					// one.
					if (xCur > alignStartX) {
						xCur += spaceW;
					}

					while (pos < textLen && text.charAt(pos) == ' ') {
						++pos;
					}
					break;
				default: {
					--pos;
					int spanStart = pos;
					int bestPos = -1;
					int bestW = xLimit - xCur;
					boolean oversized = false;
					int remainingW = lineLimit - lineStartX;

					// Extends the run over as many space-separated words as fit in bestW. Any
					// other break character ends it, after trailing spaces are trimmed.
					for (; pos <= textLen; ++pos) {
						int charCode = pos == textLen ? -1 : (int) text.charAt(pos);
						if (charCode == 32 || charCode == 10 || charCode == 9 || charCode >= 19 && charCode <= 28 || charCode == -1) {
							int w = measureText(font, text.substring(spanStart, pos));
							if (w > bestW) {
								if (bestPos >= 0) {
									pos = bestPos;
									// The next word would fit on a fresh line, so the line ends
									// after this run.
									if (charCode == 32 && w - lastWordW < remainingW) {
										oversized = true;
									}
									break;
								}

								// The word fits on a fresh, wider line: break and parse it again
								// there.
								if (bestW < remainingW && w < remainingW) {
									pos = spanStart;
									newLine = true;
									break;
								}

								// the word does not fit on any line: split it by characters
								pos = spanStart + 1;
								int fitW;
								int oldW = fitW = measureText(font, text.substring(spanStart, pos));
								for (; fitW < bestW; fitW = measureText(font, text.substring(spanStart, pos))) {
									++pos;
									oldW = fitW;
								}

								lastWordW = oldW;
								// Not even one character fits. Break if a fresh line is wider,
								// otherwise place one character anyway so pos always advances.
								if (spanStart == --pos) {
									if (fitW < remainingW) {
										newLine = true;
										break;
									}

									++pos;
									lastWordW = measureText(font, text.substring(spanStart, pos));
								}
								break;
							}

							bestPos = pos;
							lastWordW = w;
							if (charCode != 32) {
								while (text.charAt(pos - 1) == ' ') {
									--pos;
								}

								lastWordW = pos > spanStart ? measureText(font, text.substring(spanStart, pos)) : 0;
								break;
							}
						}
					}

					if (!newLine) {
						itemStart = xCur;
						lineEndX = xCur += lastWordW;
						glyphRuns[glyphIdx++] = (short) spanStart;
						glyphRuns[glyphIdx++] = (short) (pos - spanStart);
						glyphRuns[glyphIdx++] = (short) itemStart;
						glyphRuns[glyphIdx++] = (short) lineY;
						glyphRuns[glyphIdx++] = (short) lastWordW;
						glyphRuns[glyphIdx++] = (short) lineH;
						if (oversized) {
							newLine = true;
						}

						if (lineMaxH < lineH) {
							lineMaxH = lineH;
						}
					}
					break;
				}
			}

			if (pos == textLen) {
				newLine = true;
			}

			if (alignChanged || newLine) {
				if (maxLineWidth < xCur) {
					maxLineWidth = xCur;
				}

				if (curAlignCode != 0) {
					// shift the runs of this segment for right or center alignment
					int shift = xLimit - lineEndX;
					if (curAlignCode == 2) {
						// Rounds up: 7 spare pixels shift the segment by 4.
						shift = (shift + 1) / 2;
					}

					while (halignGlyphIdx < glyphIdx) {
						if (glyphRuns[halignGlyphIdx] >= 0) {
							glyphRuns[halignGlyphIdx + 2] += shift;
							halignGlyphIdx += 6;
							continue;
						}
						halignGlyphIdx++;
					}

					for (; halignImageIdx < dIdx; halignImageIdx += 4) {
						imageRuns[halignImageIdx + 1] += shift;
					}

					if (curAlignCode == 1) {
						maxLineWidth = xLimit;
						xCur = alignStartX;
						// Text after a right-aligned segment fills the gap to its left.
						xLimit = alignStartX + shift;
					} else if (pendingAlignCode == 1) {
						xCur = lineEndX;
					} else {
						xCur = alignStartX;
						xLimit -= lineEndX;
					}
				} else {
					halignGlyphIdx = glyphIdx;
					halignImageIdx = dIdx;
				}

				alignStartX = xCur;
				alignChanged = false;
				curAlignCode = pendingAlignCode;
			}

			if (newLine) {
				// center the runs of the finished line vertically
				while (valignGlyphIdx < glyphIdx) {
					if (glyphRuns[valignGlyphIdx] >= 0) {
						// A 12-pixel run on a 20-pixel line moves down 4.
						glyphRuns[valignGlyphIdx + 3] += (lineMaxH - glyphRuns[valignGlyphIdx + 5]) / 2;
						valignGlyphIdx += 6;
						continue;
					}
					valignGlyphIdx++;
				}

				for (; valignImageIdx < dIdx; valignImageIdx += 4) {
					imageRuns[valignImageIdx + 2] += (lineMaxH - imageRuns[valignImageIdx + 3]) / 2;
				}

				lineY += lineMaxH;
				lineMaxH = lineH;
				if (lineY > bottomY) {
					xCur = 0;
					xLimit = lineWidth;
					lineStartX = 0;
					lineLimit = lineWidth;
				} else {
					xCur = lineStartX;
					xLimit = lineLimit;
				}

				alignStartX = xCur;
				lineEndX = xCur;
				lineOffsets[lineNo] = (short) lineY;
				++lineNo;
			}
		}

		// Adds lines so the view can scroll past the bottom of a trailing floating image.
		while (lineY <= bottomY) {
			lineY += lineH;
			lineOffsets[lineNo] = (short) lineY;
			++lineNo;
		}

		textHeight = lineY;
		runCount = glyphIdx;
		imageRunCount = dIdx;
		lineCount = lineNo;

		// last line the view may scroll to
		while (lineNo > 1) {
			--lineNo;
			// Offsets 0, 20, 40, 60, 80 with pageHeight 50 give scrollLines 3: line 2 is the last
			// top line and shows 40..80. If everything fits, only line 0 remains.
			if (lineOffsets[lineCount - 1] - lineOffsets[lineNo - 1] > pageHeight) {
				++lineNo;
				break;
			}
		}

		scrollLines = lineNo;
		layoutReady = true;
		layoutBusy = false;
	}

	private static void paintText(int font, int drawX, int drawY, int startLine) {
		if (!layoutReady) {
			return;
		}

		int origColor = graphics.getColor();
		int baseFont = font;
		int startGlyph = 0;
		int cx = clipX;
		int cy = clipY;
		int cw = clipWidth;
		int ch = clipHeight;
		int clipRight = cx + cw;
		int clipBottom = cy + ch;
		int top = drawY - 1;
		// Clip covers the box minus the text margins above and below, plus 1 pixel each side, and
		// at most 240 pixels wide. The caller's clip and color are restored at the end.
		int bottom = top + boxHeight - (textY - boxY << 1) + 2;
		int safeX = cx < 0 ? 0 : cx;
		int safeY = top > cy ? top : cy;
		setClip(
				safeX,
				safeY,
				(240 < clipRight ? 240 : clipRight) - safeX,
				(bottom < clipBottom ? bottom : clipBottom) - safeY);
		// startLine is a pixel offset subtracted from each run's y. It is clamped so the view
		// never scrolls past the end of the text.
		int firstRel = startLine;
		int lastRel = stopLine >= 0 ? (int) lineOffsets[stopLine] : viewHeight + 1;
		int overflow = textHeight - viewHeight;
		if (overflow > 0 && startLine > overflow) {
			firstRel = overflow;
		}

		while (startGlyph < runCount) {
			// Tags above the view still apply, so the font and color in effect stay correct.
			if (glyphRuns[startGlyph] < 0) {
				// font or color tag
				int tag = -glyphRuns[startGlyph] - 1;
				if (tag < 16383) {
					font = tag == 0 ? baseFont : fontById(tag);
				} else {
					tag -= 16383;
					int color;
					// Color tag 0 restores the color in effect on entry.
					if (tag == 0) {
						color = origColor;
					} else {
						switch (tag) {
							case 1:
								color = 16777215;
								break;
							case 2:
								color = 16770629;
								break;
							case 3:
								color = 16777215;
								break;
							case 4:
								color = 12189696;
								break;
							case 5:
								color = 16777215;
								break;
							default:
								color = 16777215;
								break;
						}
					}
					graphics.setColor(color);
				}

				++startGlyph;
				continue;
			}

			int rowY = glyphRuns[startGlyph + 3] - firstRel;
			if (rowY >= lastRel) {
				break;
			}

			if (rowY > -glyphRuns[startGlyph + 5] && rowY <= viewHeight) {
				int textTop = rowY + drawY;
				int textLeft = drawX + glyphRuns[startGlyph + 2];
				short spanStart = glyphRuns[startGlyph];
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				drawTextLine(font, textContent.substring(spanStart, spanStart + glyphRuns[startGlyph + 1]), textLeft, textTop, 20);
			} else if (rowY >= 0) {
				// Runs are stored in y order, so the first run below the view ends the loop.
				break;
			}

			startGlyph += 6;
		}

		int rowY;
		for (int startDigit = 0; startDigit < imageRunCount && (rowY = imageRuns[startDigit + 2] - firstRel) < lastRel; startDigit += 4) {
			if (rowY >= -imageRuns[startDigit + 3] && rowY < viewHeight) {
				int imageX = drawX + imageRuns[startDigit + 1];
				short imageId = imageRuns[startDigit];
				int imageY = rowY + drawY;
				if (imageId < 100) {
					drawFrame(iconFrames[imageId - 1], imageX, imageY, 20, 0);
				}
			} else if (rowY >= 0) {
				break;
			}
		}

		setClip(cx, cy, cw, ch);
		graphics.setColor(origColor);
	}

	private static void layoutText(int font, String text, int startX, int startY, int areaWidth, int areaHeight, int spare1, int spare2, int spare3, boolean spareFlag) {
		// Lines are 2 pixels narrower than the area.
		loadText(-1, font, text, areaWidth - 2, areaHeight, true, true);
		if ((linesPerPage = areaHeight / lineSpacing(font)) < 1) {
			linesPerPage = 1;
		}

		pageCount = 1;

		for (int i = 1; i < lineCount; ++i) {
			// topLine serves as the page start here and is reset to 0 below. A new page starts on
			// the line before the one that would reach viewHeight.
			if (lineOffsets[i] - lineOffsets[topLine] >= viewHeight) {
				topLine = i - 1;
				++pageCount;
			}
		}

		lastLine = scrollLines - 1;
		boxX = startX;
		boxY = startY;
		boxWidth = areaWidth;
		boxHeight = areaHeight;
		textX = boxX;
		textY = boxY;
		int textH = textHeight;
		// Shorter text is centered in the box. A single page instead shrinks the box to the text
		// height and keeps the text at the top.
		if (textH < boxHeight) {
			textY += boxHeight - textH >> 1;
		}

		if (pageCount == 1) {
			textY = boxY;
			boxHeight = textH;
		}

		boxX = boxX;
		boxY = boxY;
		boxWidth = boxWidth;
		boxHeight = boxHeight;
		boxFont = font;
		topLine = 0;
		savedBoxX = boxX;
		savedBoxY = boxY;
		savedBoxWidth = boxWidth;
		savedBoxHeight = boxHeight;
		savedTextX = textX;
		savedTextY = textY;
	}

	private static boolean handleScrollKey(int key) {
		// Key 4 moves up, key 2 down. Moving up while scrollY has a sub-pixel fraction first
		// settles back onto the current top line.
		if (key == 4 && (scrollY & 1023) != 0 && !isAnimating()) {
			startScroll(250, -(scrollY - (lineOffsets[topLine] << 10)));
			return true;
		}

		// Returns false at either end, with topLine kept in range.
		if (key == 2 && ++topLine > lastLine) {
			topLine = lastLine;
			return false;
		}

		if (key == 4 && --topLine < 0) {
			topLine = 0;
			return false;
		}

		startScroll(250, (lineOffsets[topLine] << 10) - scrollY);
		return true;
	}
}
