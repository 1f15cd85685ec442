import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] pixelData;
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static byte[] pngBuffer = new byte[23103];
  private static int pngLength = 0;
  private static int frameTime;
  private static int frameStart;
  private static int deltaTime;
  private static int frameCount;
  public static boolean gameActive;
  private static GameMidlet midlet;
  public static Thread gameThread;
  private static boolean initialized;
  private static int menuIndex;
  private static int menuOffset;
  private static String message;
  private static boolean frozen;
  private static int[] valueTable;
  private static int gameMode;
  private static boolean inputLocked;
  private static boolean limitedBoard;
  private static short boardWidth;
  private static int gameState;
  private static RecordState state;
  private static int cursorCol;
  private static int cursorRow;
  private static int boardX;
  private static int boardY;
  private static int launchY;
  private static int offsetY;
  private static int offsetX;
  private static int bounceTimer;
  private static int comboTimer;
  private static FlagSet[] tiles;
  private static int[] neighbors;
  private static int[] connections;
  private static int selectedTile;
  private static int hoverTile;
  private static int[] frameTable;
  private static int shotSpeed;
  private static Achievement[] shots;

private static void updateSprites() {
		if ( state.secondFlag ) {
			return;
		}
		for(int ib = 0; ib < tiles.length; ib++) {
			// Hex grid: even columns sit half a row lower
			int i8 = tiles[ib].col << 5;
			// Column 2, row 0 gives x 64 and y 38+19+19 = 76.
			int ia = (tiles[ib].row + 1) * 38;
			ia += 19;
			if ((tiles[ib].col & 1) == 0)
				ia += 19;
			int i7;
			// lift is scaled by 1024 on the 0..8192 height scale; a lift>>10 of 4096 raises the
			// tile 160 pixels.
			int i6 = ia - ((i7 = tiles[ib].lift >> 10) * 320) / 8192;
			
			// From here ia and i8 hold the pixel x and y, swapped from their earlier roles.
			ia = i8 + ( boardX + offsetX );
			i8 = i6 + ( boardY + offsetY );
			
			// Positions are stored on a 0..8192 scale across 240 by 320 pixels, so x=120 gives
			// 4096.
			tiles[ib].screenX = ( ia << 13) / 240;
			tiles[ib].screenY = ( i8 << 13 ) / 320;
			if ( tiles[ib].screenY < 0 ) {
				tiles[ib].screenY = 0;
			}
			if ( ( ( state.fifteenthShortValue > 0 || state.sixteenthShortValue > 0 ) && tiles[ib].type < 5 ) || ( limitedBoard && tiles[ib].col > 0 ) || ( tiles[ib].type >= 5 && ( !state.eighthFlag || tiles[ib].type != 8 ) ) || ( tiles[ib].type == 8 && i8 < 20 ) ) {
				continue;
			}
			int i4 = i8;
			int i3 = ia;
			int i2 = ib;
			int i0 = 0;
			// Tiles whose col+row agree mod 7 flash together, so the highlight sweeps diagonally
			// as seventeenthShortValue advances by 128.
			if ( state.seventeenthShortValue > 0 && (state.seventeenthShortValue / 128) % 7 == (128 - (tiles[i2].col + 2 + (tiles[i2].row + 2))) % 7 ) {
				drawFrame( 963, i3, i4, 3, i0 );
			} else
			if ( tiles[i2].lit && ( state.sixthFlag == false || tiles[i2].type == 8 ) ) {
				if ( tiles[i2].glowing ) {
					drawFrame( 964, i3, i4, 3, i0 );
				} else {
					drawFrame( 960, i3, i4, 3, i0 );
				}
			} else
			if ( i2 == selectedTile || i2 == hoverTile ) {
				if ( tiles[i2].glowing ) {
					drawFrame( 963, i3, i4, 3, i0 );
				} else {
					drawFrame( 962, i3, i4, 3, i0 );
				}
			} else {
			if ( ( gameMode == 189 || limitedBoard || state.fourteenthFlag || state.nineteenthShortValue > 0 ) && state.eighteenthShortValue <= 0 && tiles[i2].hinted && state.sixthFlag == false && state.seventhShortValue == 0 ) {
				if ( tiles[i2].glowing ) {
					drawFrame( 963, i3, i4, 3, i0 );
				} else {
					drawFrame( 962, i3, i4, 3, i0 );
				}
			} else {
			if ( tiles[i2].glowing ) {
				drawFrame( 963, i3, i4, 3, i0 );
			} else {
				drawFrame( 959, i3, i4, 3, i0 );
			}
			}
			}
			int i1;
			if ( tiles[ib].type == 8 ) {
				// Phase of the countdown in 1024ths of a frame: timer*6<<10 over the period spans
				// six frames. A timer at half of eleventhCount gives 3072, plus the 3072 offset is
				// 6144, so the frame is (6%6)+18 = 18 and the table index is 36.
				int i9 = (tiles[ib].timer * 6 << 10) / state.eleventhCount;
				if ( state.eleventhCount <= 2000 || tiles[ib].cooldown > 0 ) {
					i9 = 0;
				}
				i9 += 3072;
				if ( tiles[ib].lit ) {
					i9 = 3072;
				}
				// The shift binds after the addition, so the frame number is doubled into an index
				// of frameTable pairs.
				i1 = ( i9 >> 10 ) % 6 + 18 << 1;
			} else {
				// frameTable holds two ints per entry, a frame and the last drawFrame argument;
				// type 2 at rotation 3 is entry 15, index 30.
				i1 = (tiles[ib].type * 6 + tiles[ib].rotation << 1);
			}
			int i10 = frameTable[ i1 ];
			int i5 = frameTable[ i1 + 1 ];
			if ( tiles[ ib ].lit  ) {
				if ( state.sixthFlag == false ) {
					i10 += 31;
				}
			}
			// -1 in frameTable means the tile has no overlay sprite.
			if ( i10 != -1 ) {
				drawFrame( i10, i3, i4, 3, i5 );
			}
			
		}
	}

private static void updateSprite( int pi ) {
		if ( ( state.firstFlag && state.secondByteValue > 5  ) || inputLocked ) {
			return;
		}
		int i4;
		int i2;
		
		if ( tiles[ pi ].lift != 0 || tiles[ pi ].liftSpeed != 0) {
			state.sixthFlag = true;
		}
		if (state.fifteenthShortValue <= 0 && state.sixteenthShortValue <= 0) {
			// lift integrates liftSpeed over deltaTime; hitting the floor reverses the speed at a
			// third, so -3000 becomes 1000.
			tiles[ pi ].lift += tiles[ pi ].liftSpeed * deltaTime;
			if ( tiles[ pi ].lift <= 0 ) {
				tiles[ pi ].lift = 0;
				tiles[ pi ].liftSpeed = -tiles[ pi ].liftSpeed / 3;
				// Only a rebound above 1024 counts as a landing; a step with deltaTime over 150
				// ends the bounce outright.
				if ( absValue( tiles[ pi ].liftSpeed ) > 1024 ) {
					if ( deltaTime > 150 ) {
						tiles[ pi ].liftSpeed = 0;
					}
					tiles[ pi ].landed = true;
					if ( bounceTimer >= 512 ) {
						bounceTimer = 0;
					}
				}
			}
			if ( tiles[ pi ].liftSpeed != 0 ) {
				// Speed falls by 40 per unit of deltaTime. Once the remaining speed is within one
				// step of that at the floor, the tile stops instead of jittering.
				tiles[ pi ].liftSpeed += -40 * deltaTime;
				state.thirdCount = 300;
				i2 = 40 * deltaTime;
				if ( absValue( tiles[ pi ].liftSpeed ) <= i2 && tiles[ pi ].lift == 0 ) {
					tiles[ pi ].liftSpeed = 0;
				}
			}
			if ( tiles[ pi ].liftSpeed == 0 ) {
				tiles[ pi ].lift = 0;
			}
		}
		int i3;
		int i1 = ( i3 = pi ) * 6;
		
		// Open sides of the tile, one slot per hex direction
		for(int i7 = 0; i7 < 6; i7++) {
			// Each tile's slots start at pi*6 and are cleared before its type sets them, so a
			// rotation leaves no stale sides.
			connections[ i7 + i1] = 0;
		}
		int i6;
		switch ( tiles[ i3 ].type ) {
			case 1:
				connections[ i1 + tiles[ i3 ].rotation ] = 1;
				connections[ i1 + wrapDirection( tiles[ i3 ].rotation + 2 ) ] = 1;
				connections[ i1 + wrapDirection( tiles[ i3 ].rotation + 3 ) ] = 1;
				connections[ i1 + wrapDirection( tiles[ i3 ].rotation + 5 ) ] = 1;
				break;
			case 7:
				connections[ i1 + tiles[ i3 ].rotation ] = 1;
				break;
			// Type 0 opens two opposite sides, 2 two sides one apart, 4 every other side, 1 four
			// sides, and 3 and 7 one.
			case 0:
				connections[ i1 + tiles[ i3 ].rotation ] = 1;
				connections[ i1 + wrapDirection( tiles[ i3 ].rotation + 3 ) ] = 1;
				break;
			case 2:
				connections[ i1 + tiles[ i3 ].rotation ] = 1;
				connections[ i1 + wrapDirection( tiles[ i3 ].rotation + 2 ) ] = 1;
				break;
			case 3:
				connections[ i1 + tiles[ i3 ].rotation ] = 1;
				break;
			case 4:
				connections[ i1 + tiles[ i3 ].rotation ] = 1;
				connections[ i1 + wrapDirection( tiles[ i3 ].rotation + 2 ) ] = 1;
				connections[ i1 + wrapDirection( tiles[ i3 ].rotation + 4 ) ] = 1;
				break;
			
			case 8:
				if ( frozen || state.fifteenthShortValue > 0 || state.sixteenthShortValue > 0 ) {
					break;
				}
				// Type 8 opens only the side opposite its rotation, and none while frozen or while
				// either of those two values is positive.
				connections[ i1 + wrapDirection( tiles[ i3 ].rotation + 3 ) ] = 1;
				if ( gameState == 7 ) {
					if ( tiles[ i3 ].cooldown <= 0 ) {
						tiles[ i3 ].timer -= deltaTime;
						if ( tiles[ i3 ].timer <= 0 ) {
							tiles[ i3 ].timer = state.eleventhCount;
							// fired makes each reload fire once; it clears only on a later step
							// while the timer is still running.
							if ( tiles[ i3 ].fired == false ) {
								tiles[ i3 ].shootPending = true;
								tiles[ i3 ].fired = true;
							}
							// Cooldown shrinks as shots speed up: a shotSpeed of 512<<10 gives
							// (4096-512)/6 = 597.
							tiles[ i3 ].cooldown = (4096 - (shotSpeed>>10)) / 6;
						} else {
							tiles[ i3 ].fired = false;
						}
						
					} else {
						tiles[ i3 ].cooldown -= deltaTime;
					}
				}
				break;
		}
		if ( tiles[ i3 ].landed ) {
			// The landing sound plays only when there is no tile in direction 3 or that tile is
			// resting.
			if ( (i4 = neighbors[i1 + 3]) == -1 || tiles[ i4 ].lift == 0 ) {
				playSound( 10, 128, 1 );
			}
			tiles[ i3 ].landed = false;
			if ( state.fourthCount == 199 ) {
				state.fourthCount = 0;
			}
		}
		if ( gameState == 7 && state.thirdCount <= 0 ) {
			if ( state.fifthFlag ) {
				
			} else {
			if ( tiles[ i3 ].type == 7 ) {
				tiles[ i3 ].charge += triggerLink(i3,0);
				if ( tiles[ i3 ].charge > 0  ) {
					if ( tiles[ neighbors[ i1 + 0 ] ].scored ) {
						nextRandom();
					}
				}
				
			}
			if ( tiles[ i3 ].type == 3 ) {
				if (  hasLink(i3, 0) ) {
					tiles[ i3 ].charge += triggerLink(i3, 0 );
				}
				if (  hasLink(i3, 1) ) {
					tiles[ i3 ].charge += triggerLink(i3, 1 );
				}
				if (  hasLink(i3, 5) ) {
					tiles[ i3 ].charge += triggerLink(i3, 5);
				}
			}
			if ( state.ninthFlag && state.thirdFlag ) {
				state.fourthByteValue++;
				if ( state.fifteenthShortValue <= 0 ) {
					state.thirteenthShortValue = 3000;
					state.fourthCount = 200;
					state.fifthCount = 8192;
				}
				vibrate(70);
				playSound( 15, 128, 1 );
				state.ninthFlag = false;
			}
			if ( limitedBoard == false || tiles[ pi ].col < 0 ) {
				i6 = pi;
				if ( tiles[ i6  ].type == 8 ) {
					if ( tiles[ i6 ].shootPending ) {
						tiles[ i6 ].shootPending = false;
						shootProcess(i6, 3, false, i6);
					}
				}
				
				if ( tiles[ i6 ].type == 3 ) {
					if ( tiles[ i6 ].shootPending ) {
						if ( tiles[ i6  ].rotation == 2 ) {
							tiles[ i6 ].shootPending = false;
							shootProcess(i6, 2, false, i6);
						}
						if ( tiles[ i6  ].rotation == 3 ) {
							tiles[ i6 ].shootPending = false;
							shootProcess(i6, 3, false, i6);
						}
						if ( tiles[ i6  ].rotation == 4 ) {
							tiles[ i6 ].shootPending = false;
							shootProcess(i6, 4, false, i6);
						}
					}
					
				}
			}
			}
		}
		checkShot(pi,false);
	}

private static void checkShot( int pi, boolean pe ) {
		// Lit tiles past index 4 never absorb shots.
		if ( pi > 4 && tiles[ pi ].lit ) {
			return;
		}
		for(int i8 = 0; i8 < 50; i8++) {
			if ( shots[ i8 ].active ) {
				boolean i7 = false;
				int i0;
				if ( ( tiles[ shots[ i8 ].source ].type == 9 || tiles[ shots[ i8 ].target ].type == 9 || pe ) ) {
					// A shot within 486 units of the tile, on the 8192 scale, is absorbed; a
					// returning one adds a penalty.
					if ( ( i0 = (tileDistance((tiles[ pi ].screenX - shots[ i8 ].x) << 16, (tiles[ pi ].screenY - shots[ i8 ].y) << 16)) >> 16 ) < 486 ) {
						i7 = true;
					}
				}
				if ( i7 ) {
					playSound( 13, 128, 1 );
					shots[ i8 ].active = false;
					if ( shots[ i8 ].returning ) {
						addPenalty();
					}
				}
			}
		}
		
	}

private static boolean hasLink( int pi, int pww ) {
		int i0 = 0;
		byte i1 = 0;
		i1 = tiles[ pi ].col;
		// A limited board links nothing right of column 0, and there column 0 has no sides 1 and
		// 2. Column -2 has no sides 4 and 5, and column 2 has no sides 1 and 2.
		if ( i1 > 0 && limitedBoard ) {
			
			return false;
		}
		if ( i1 == 0 && limitedBoard && ( pww == 1 || pww == 2  ) ) {
			
			return false;
		}
		if ( tiles[ pi ].col == -2 ) {
			if ( pww == 5 || pww == 4 ) {
				
				return false;
			}
		}
		if ( tiles[ pi ].col == 2 ) {
			if ( pww == 2 || pww == 1 ) {
				
				return false;
			}
		}
		if ( connections[( pi * 6) + pww ] != 0 ) {
			i0 = 1;
		}
		if ( i0 != 0 ) {
			return true;
		}
		
		return false;
	}

private static int moveSprite( int i0, int i1, int i8 ) {
		int i7;
		state.ninthFlag = false;
		state.fourthByteValue = 0;
		
		// The index is col plus row times boardWidth and must fall within the 30 tiles.
		if ( ( i7 = i0 + (i1 * boardWidth) ) < 0 || i7 >= 30 ) {
			
			return -1;
		}
		if ( tiles[ i7 ].lit ) {
			
			return -1;
		}
		if ( tiles[ i7 ].lit == false ) {
			int i3;
			// Rows -2 and 3 never rotate.
			if ( tiles[ ( i3 = i7 ) ].row != -2 && tiles[ i3 ].row != 3 && tiles[ i3 ].lit == false ) {
				playSound( 9, 128, 1 );
				tiles[ i3 ].rotation -= i8;
				tiles[ i3 ].rotation = wrapDirection(tiles[ i3 ].rotation);
			}
		}
		if ( tiles[ i7 ].type < 5 ) {
			// The cursor is stored offset by two, so an i0 of 2 stores column 0.
			cursorCol = i0 - 2;
			cursorRow = i1 - 2;
		}
		
		checkShot( i7, true );
		return i7;
	}

private static int triggerLink( int pi, int pft) {
	int i5 = 0;
		if ( ( i5 = neighbors[( pi * 6) + pft ] ) == -1 ) {
			return 0;
		}
		if ( tiles[ i5 ].col > 0 && limitedBoard ) {
			return 0;
		}
		// The neighbour must open the side facing back, direction pft+3 wrapped, for the link to
		// hold.
		int i7 = wrapDirection( pft + 3 );
		
		if (  hasLink(i5, i7 ) ) {
			// Propagation goes on only through sides 0, 1 and 5 of each reached tile.
			if (  hasLink(i5, 0) ) {
				triggerLink(i5, 0 );
			}
			if (  hasLink(i5, 1 ) ) {
				triggerLink(i5, 1 );
			}
			if (  hasLink(i5, 5 ) ) {
				triggerLink(i5, 5);
			}
			tiles[ i5 ].charge++;
			if ( tiles[ i5 ].type == 8 || tiles[ i5 ].type == 3 || tiles[ i5 ].lit) {
				if ( tiles[ i5 ].lit == false && tiles[ i5 ].launched == false ) {
					shootProcess(i5, wrapDirection(pft + 3),true,i5);
					tiles[ i5 ].launched = true;
					tiles[ i5 ].shotCount++;
				} else
				if ( ( tiles[ i5 ].type == 8 || tiles[ i5 ].type == 3 ) && tiles[ i5 ].shotCount < tiles[ i5 ].charge ) {
					shootProcess(i5, wrapDirection(pft + 3),true,i5);
					tiles[ i5 ].shotCount++;
				}
				
				if ( tiles[ i5 ].scored == false ) {
					tiles[ i5 ].scored = true;
					state.firstCount++;
					addPopup(tiles[ i5 ].screenX, tiles[ i5 ].screenY, 1);
				}
				tiles[ i5 ].lit = true;
				tiles[ pi ].lit = true;
				state.thirdFlag = true;
			}
			return 1;
		}
		
		return 0;
	}

/**
 * Corrects a single wrap only, so the input must lie in -6..11; -1 gives 5 and 7 gives 1.
 */
private static int wrapDirection( int pw ) {
		int i0 = 0;
		
		if ( ( i0 = pw ) < 0 ) {
			i0 += 6;
		}
		if ( i0 > 5 ) {
			i0 -= 6;
		}
		
		return i0;
	}

  private static boolean updateShot(int pm, int pai) {
    int i;
    switch (gameMode) {
      case 183:
        i = 512 + ((state.secondByteValue - 1) * 6);
        state.eleventhCount = 10000 - ((state.secondByteValue - 1) / 5) * 100;
        state.eleventhCount -= state.seventeenthCount * 40;
        if ( state.eleventhCount < 1000  ) {
        	state.eleventhCount = 1000;
        }
        i += state.seventeenthCount * 10;
        break;
      case 188:
      case 189:
        i = 512 + (state.sixteenthCount * 10);
        break;
      case 190:
        i = 768 + (state.sixteenthCount * 15);
        break;
      case 191:
        i = 1024 + (state.sixteenthCount * 20);
        break;
      case 192:
        i = 1024;
        break;
      default:
        i = 512;
        break;
    }
    // The per-mode speed grows with progress and is capped at 4096 before scaling by pai.
    if ( i > 4096) {
      i = 4096;
    }
    shotSpeed = i * pai;
    int i2 = shotSpeed;
    if (shots[pm].curving) {
      i2 = 4608 * pai;
    }
    int i0 = shots[pm].targetX - shots[pm].x;
    int i1 = shots[pm].targetY - shots[pm].y;
    int i5;
    // Zero distance becomes 1 so the per-axis step never divides by zero.
    if ((i5 = tileDistance(i0 << 16, i1 << 16) >> 16) == 0) {
      i5 = 1;
    }
    // A shot heading up with more than 648 left jumps to its target and takes no step in this
    // call.
    if ((i1 < 0) && (i5 > 648)) {
      shots[pm].x = shots[pm].targetX;
      shots[pm].y = shots[pm].targetY;
      i2 = 0;
      i5 = 0;
    }
    if (i5 < 648) {
      shots[pm].arrived = true;
    } else {
      shots[pm].arrived = false;
    }
    if ( shots[pm].returning) {
      i2 *= 2;
    } else {
    	i2 *= 1;
    }
    if ( (state.fourthFlag) && (shots[pm].returning)) {
      i2 <<= 2;
    }
    shots[pm].travelled += i2;
    // The step is scaled to length i2>>10 along the line to the target: dx 1000, dy 0 and an i2 of
    // 10240 give a step of 10.
    int i3 = (i0 * i2) >> 10;
    int i4 = (i1 * i2) >> 10;
    if (i5 != 0) {
      i3 /= i5;
      i4 /= i5;
    }
    i2 = i2 >> 10;
    // A curving shot rises while progress is below 200 and falls after, and its sideways step is
    // doubled.
    if (( shots[pm].curving) && (shots[pm].progress < 400)) {
      shots[pm].progress += pai;
      if (shots[pm].progress < 400) {
        i4 = -(((200 - shots[pm].progress) * i2) / 200);
      } else {
        i4 = (((shots[pm].progress - 200) * i2) / 200);
      }
      i3 = (i3 * 100 / 50);
    }
    shots[pm].x += i3;
    shots[pm].y += i4;
    if ( (i4 > 324)) {
      shots[pm].arrived = true;
    }
    // At the end of its arc a curving shot is re-aimed at the target tile's centre and keeps
    // flying. Only a straight shot returns true on arrival.
    if (i5 <= i2) {
      if (shots[pm].curving) {
        shots[pm].curving = false;
        int i7 = tiles[shots[pm].target].row + 1;
        i7 *= 38;
        i7 += 19;
        if ((tiles[shots[pm].target].col & 1) == 0) {
          i7 += 19;
        }
        int i8 = (i7 + (boardY + offsetY));
        int i9 = (i8 << 13) / 320;
        shots[pm].targetY = i9;
        return false;
      }
      return true;
    }
    return false;
  }

  private static void shootProcess(int pro, int pnf, boolean purn, int ptar) {
    if (((state.firstShortValue > 0) && ( state.eleventhCount != 0)) || (purn)) {
      if ( state.sixthFlag) {
       return;
      }
      if (( tiles[pro].shotCount > 0) && (!purn)) {
        return;
      }
      int i8 = tiles[pro].screenX;
      int i9 = tiles[pro].screenY;
      // Shots come from a fixed pool of 50. The first idle slot is used, and when all are busy
      // nothing fires.
      for (int i10 = 0; i10 < 50; i10++) {
        if (!shots[i10].active) {
          shots[i10].source = pro;
          shots[i10].target = neighbors[(pro * 6) + pnf];
          // With no neighbour in that direction the slot stays idle and nothing is launched.
          if (shots[i10].target == -1) {
            playSound(13, 128, 1);
            shots[i10].active = false;
            if ( shots[i10].returning) {
              addPenalty();
            }
            return;
          }
          shots[i10].active = true;
          shots[i10].x = i8;
          shots[i10].y = i9;
          shots[i10].hit = false;
          shots[i10].curving = false;
          shots[i10].progress = 0;
          shots[i10].direction = pnf;
          int i3 = (tiles[shots[i10].target].col << 5);
          int i4 = (tiles[shots[i10].target].row + 1) * 38;
          if ((gameMode != 192) && (!purn) && (state.firstShortValue > 0) && (tiles[pro].type == 8)) {
            i4 -= 19;
          }
          i4 += 19;
          if ((tiles[shots[i10].target].col & 1) == 0) {
            i4 = (i4 + 19);
          }
          int i1 = (i3 + ( boardX + offsetX ) );
          int i2 = (i4 + (boardY + offsetY ));
          int i5 = (i1 << 13) / 240;
          int i6 = (i2 << 13) / 320;
          shots[i10].targetX = i5;
          shots[i10].targetY = i6;
          shots[i10].returning = purn;
          shots[i10].tag = ptar;
          shots[i10].source = ptar;
          shots[i10].started = true;
          if (( tiles[pro].type == 8) || ( tiles[pro].type == 3)) {
            if (purn) {
              playSound(14, 128, 1);
              state.sixthShortValue++;
              if (state.sixthShortValue > state.thirteenthCount) {
                state.thirteenthCount = state.sixthShortValue;
              }
              state.twelfthCount++;
              state.seventeenthCount++;
              if (state.sixthShortValue > 1) {
                comboTimer = 1250;
              }
              nextRandom();
              state.seventhShortValue++;
              // After a type 8 tile fires, the other of tiles 1 and 3 is set half a period ahead,
              // so the two alternate.
              if (tiles[pro].type == 8) {
                tiles[pro].timer = 0;
                if (pro == 1) {
                  tiles[3].timer = (state.eleventhCount >> 1);
                } else {
                  tiles[1].timer = (state.eleventhCount >> 1);
                }
                tiles[1].cooldown = 0;
                tiles[3].cooldown = 0;
              }
            } else {
              playSound(12, 128, 1);
            }
            // Each non-returning launch spends one firstShortValue; addPenalty gives them back up
            // to 14.
            if ((gameMode != 192) && (state.firstShortValue > 0) && (!purn)) {
              state.firstShortValue--;
              if ( deltaTime < 150) {
                // Such a shot starts at x 4096, mid-width, at launchY, not at its tile.
                shots[i10].x = 4096;
                shots[i10].y = ((launchY << 13) / 320);
                if (tiles[pro].type == 8) {
                  shots[i10].curving = true;
                  shots[i10].progress = 0;
                }
              }
            }
          }
          return;
        }
      }
    }
  }

  private static void addPenalty() {
    state.firstShortValue++;
    if (state.firstShortValue > 14) {
      state.firstShortValue = 14;
    }
  }

  private static boolean canShoot(int pil, int pt, int pdit, int pmod) {
	  boolean i5 = false;
    int i4 = neighbors[(pt * 6) + pdit];
    if ((tiles[pt].col == 0) && (limitedBoard)) {
      if ((pdit == 1) || (pdit == 2)) {
        return false;
      }
    }
    if (i4 == -1) {
      return false;
    }
    if ( hasLink(pt, pdit) ) {
      if (!shots[pil].returning) {
        i5 = true;
      } else
      if ((tiles[i4].lit) && ((pmod == 1) || ((tiles[i4].charge - tiles[i4].incoming) > 0))) {
        i5 = true;
      }
    }
    return i5;
  }

  private static boolean assignTarget(int pi, int ptt, int pffa) {
    boolean i4 = false;
    int i3 = neighbors[(ptt * 6) + pffa];
    // The old target becomes the source even when the new neighbour is -1.
    shots[pi].source = shots[pi].target;
    shots[pi].target = i3;
    if (shots[pi].target != -1) {
      shots[pi].direction = pffa;
      int i0 = (tiles[shots[pi].target].col << 5);
      int i1 = (tiles[shots[pi].target].row + 1) * 38;
      i1 += 19;
      if ((tiles[shots[pi].target].col & 1) == 0) {
        i1 = (i1 + 19);
      }
      int i = (i0 + (boardX + offsetX));
      int i2 = (i1 + (boardY + offsetY));
      int i5 = (i << 13) / 240;
      int i6 = (i2 << 13) / 320;
      shots[pi].targetX = i5;
      shots[pi].targetY = i6;
      i4 = true;
      if ( shots[pi].returning) {
        // incoming counts the returning shots bound for a tile; canShoot subtracts it from charge.
        tiles[shots[pi].target].incoming++;
      }
    }
    return i4;
  }

}
