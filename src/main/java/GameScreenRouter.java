/*
 * Routes each event for the current game state to that state's code. The codes are 0 to
 * initialise, 1 to update from the pressed keys, 2 to draw into the shared graphics, 3 on exit and
 * 6 on a pause. All data lives in static fields inherited from GameState, so a state hands over to
 * the next by setting fields such as stateAfterLoad, loadMode, selectedWorld or menuSelections and
 * then calling GameEngine.setStage. Dialogs answer later: a state opens one with startDialog or
 * startConfirmDialog, and a later update reads dialogClosed, dialogId and dialogAccepted. Only the
 * shop, level list, mode list, in-game, summary, results and pause states have code here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Event/render dispatcher for game states
 */
final class GameScreenRouter extends GameState {

	/**
	 * Geometry.runScreenAction runs for every event before the switch, whatever the state. Each
	 * state block then tests the event code itself, so a call can run no branch at all, for
	 * example event 6 in any state other than 16. States without a case fall to default and do
	 * nothing more.
	 */
	public static void handleEvent(int event) {
		Geometry.runScreenAction(event);
		switch (currentState) {
		// mapNodes holds five ints per shop entry: the item id at offset 0, its price at 1, and
		// its draw position at offsets 3 and 4. itemCount gives the number of entries, and
		// selectedIndex is an entry index, not an item id.
		case 12: {// Shop
			if (event == 0) {// 0 - Init
				menuAnimation.reset(0);
				GameEngine.initScrollList(1, mapNodeLabels, 4);
				// A negative saved choice means none was stored, so the first available item is
				// wanted. The loop maps that item id to its entry index, and the last match wins.
				// If no entry has the id, selectedIndex keeps its old value.
				int wantedItem = menuSelections[1] < 0 ? GameState.firstAvailableItem() : menuSelections[1];
				for (int i = 0; i < itemCount; i++) {
					if (wantedItem == mapNodes[5 * i]) {
						selectedIndex = i;
					}
				}
				HudPainter.updateScroll(selectedIndex, -1);
				SceneController.setSoftKeys(1, 2, true);
				// When the low four bits of save byte 54 are zero, text 209 is shown and bit 0 is
				// set and saved, so the text appears only on the first visit. The same bits also
				// gate the counter in the drawing code.
				if ((saveData[54] & 0xf) == 0) {
					SceneController.startText(texts[209], 2);
					SceneController.setSoftKeys(0, 2, true);
					saveData[54] = (byte) (saveData[54] | 1);
					GameState.saveProfile(true);
				}
			}
			if (event == 3) {// 3 - Exiting
				menuSelections[1] = selectedIndex;
			}
			if (event == 1) {// 1 - Updating
				if (dialogClosed) {
					dialogClosed = false;
					// Dialog 186 is the purchase confirmation opened further down. Price and id
					// are read again from selectedIndex, so the purchase applies to whatever entry
					// is selected when the dialog closes. Stat 8 pays the price before the item is
					// unlocked and the profile saved.
					if (dialogId == 186 && dialogAccepted) {
						GameState.setStat(8, GameState.getStat(8) - mapNodes[5 * selectedIndex + 1]);
						GameState.unlockItem(mapNodes[5 * selectedIndex]);
						GameState.saveProfile(true);
						GameState.playSound(11, true);
					}
				}

				// Key sequence cheat
				boolean cheatEntered;
				// A pressed key matching the current mask of cheatSequence advances cheatProgress.
				// Any other key press restarts it at 0, while frames with no key pressed keep the
				// progress. With a four-mask sequence, the fourth match wraps progress to 0, adds
				// 1000 to stats 12 and 8, saves, and opens dialog 184.
				if ((keysPressed & cheatSequence[cheatProgress]) != 0) {
					if (++cheatProgress == cheatSequence.length) {
						cheatProgress = 0;
						GameState.setStat(12, GameState.getStat(12) + 1000);
						GameState.setStat(8, GameState.getStat(8) + 1000);
						GameState.saveProfile(true);
						cheatEntered = true;
					} else {
						cheatEntered = false;
					}
				} else {
					if (keysPressed != 0) {
						cheatProgress = 0;
					}
					cheatEntered = false;
				}
				if (cheatEntered) {
					GameEngine.startDialog(184);
					// dialogValue is set after startDialog returns, so whatever the dialog shows
					// from it must be read on a later frame, not during startDialog.
					dialogValue = 1000;
				}

				SceneController.updateTimers();
				// While the text panel runs, the keys go only to it. When updateText returns false
				// the panel closes and the list soft keys come back.
				if (textActive) {
					if (!(textActive = SceneController.updateText())) {
						SceneController.setSoftKeys(1, 2, true);
					}
				} else {
					if ((keysPressed & 0x20100) != 0) {
						// Moving to the previous entry: the index is clamped at 0, and if the
						// entry landed on is hidden the move is undone, so the selection never
						// rests on a hidden item. At index 0 with item 0 hidden, the increment
						// moves the selection to 1. The sound plays only when the move stuck.
						if (--selectedIndex < 0) {
							selectedIndex = 0;
						}
						if (GameState.isItemHidden(mapNodes[5 * selectedIndex])) {
							selectedIndex++;
						} else {
							GameState.playSound(-1, true);
						}
					}
					if ((keysPressed & 0x4004) != 0) {
						// The mirror of the move above: the index is clamped at itemCount - 1, and
						// a hidden entry is stepped back from.
						if (++selectedIndex == itemCount) {
							selectedIndex = itemCount - 1;
						}
						if (GameState.isItemHidden(mapNodes[5 * selectedIndex])) {
							selectedIndex--;
						} else {
							GameState.playSound(-1, true);
						}
					}

					// Select, or offer to buy, the current item
					int itemId;
					// The && short-circuits, so itemId is only assigned when a key in 0x42020 is
					// pressed. Hidden entries cannot be chosen.
					if ((keysPressed & 0x42020) != 0 && !GameState.isItemHidden(itemId = mapNodes[5 * selectedIndex])) {
						// Item 2 is refused with text 190 until GameState.hasUnlock returns true.
						// This check comes before ownership and price are looked at.
						if (itemId == 2 && !GameState.hasUnlock()) {
							GameState.playSound(-1, true);
							SceneController.startText(texts[190], 1);
							SceneController.setSoftKeys(0, 2, true);
						} else if ((GameState.getStat(2) & 1 << itemId) == 0) {
							if (GameState.getStat(8) < mapNodes[5 * selectedIndex + 1]) {
								GameState.playSound(-1, true);
								GameEngine.startDialog(189);
							} else {
								GameEngine.startConfirmDialog(186, false);
								dialogValue = mapNodes[5 * selectedIndex + 1];
							}
						} else {
							GameState.playSound(0, true);
							menuSelections[3] = 0;
							// Item 8 does not stand for a world. It resets menu selection 10 and
							// goes to state 22.
							if (itemId == 8) {
								menuSelections[10] = 0;
								GameEngine.setStage(22);
							} else {
								selectedWorld = itemId;
								activeLayer = 0;
								// Items 0 to 3 open the mode list (state 14) only when the item
								// with id + 4 is not hidden. Every other world loads level 0
								// directly through the loading state 3, which moves on to state 16
								// because stateAfterLoad is 16.
								if (itemId < 4 && !GameState.isItemHidden(itemId + 4)) {
									GameEngine.setStage(14);
								} else {
									selectedLevel = 0;
									loadMode = 1;
									stateAfterLoad = 16;
									GameState.setLevel(selectedWorld, selectedLevel);
									GameEngine.setStage(3);
								}
							}
						}
					}

					HudPainter.updateScroll(selectedIndex, 55705);
					// A key in 0x1000 leaves the shop for state 5, and only when no text is
					// active.
					if ((keysPressed & 0x1000) != 0) {
						GameState.playSound(0, true);
						GameEngine.setStage(5);
					}
				}
			}
			if (event == 2) {// 2 - Drawing
				// Drawing order: the background, menu frames 0 and 2, the counter once the save
				// flag is set, then frame 1 on top. With text active only the text panel follows,
				// and the break leaves the switch, which here ends the call like the return would.
				HudPainter.drawBackground(graphics);
				menuIcons[0].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
				menuIcons[0].drawFrame(graphics, 2, 0, 0, 0, 0, 0);
				if ((saveData[54] & 0xf) != 0) {
					HudPainter.drawCounter(graphics);
				}
				menuIcons[0].drawFrame(graphics, 1, 0, 0, 0, 0, 0);
				if (textActive) {
					HudPainter.drawTextPanel(graphics);
					break;
				}
				byte bestRank = 0;
				// The label is placed from the entry's position at offsets 3 and 4. The 220 and
				// mapScroll shift it into screen space.
				int baseX = mapNodes[5 * selectedIndex + 3];
				int baseY = mapNodes[5 * selectedIndex + 4] + 220;
				if (8 != mapNodes[5 * selectedIndex]) {
					// Item 8 (the shop) has no best rank; each world has four bytes of save
					// data starting at 57, the first its best rank.
					bestRank = saveData[57 + 4 * mapNodes[5 * selectedIndex]];
				}
				// A best rank pushes the label 10 px to the right so the rank icon drawn at the
				// box's right edge fits.
				int iconShift = bestRank == 0 ? 0 : 10;
				font.measure(texts[menuItems[selectedIndex]]);
				int offsetX = 0;
				int centerX = baseX + iconShift;
				int centerY = baseY + 20 + mapScroll;
				int width = 10 + Font.measuredWidth;
				// Keep the label box on screen
				if (centerX - width / 2 < 18) {
					// Worked example: centerX 20 and width 50 put the left edge at -5, so offsetX
					// = 18 - 20 + 25 = 23 and the box starts at x 18. The right-edge test runs
					// second, so for a box wider than 143 px it decides the offset.
					offsetX = 18 - centerX + width / 2;
				}
				if (centerX + width / 2 > 161) {
					offsetX = 161 - centerX - width / 2;
				}
				HudPainter.drawTrack(graphics, centerX + offsetX, centerY, width);
				font.drawString(graphics, texts[menuItems[selectedIndex]], baseX + offsetX, baseY + 20 + mapScroll, 3);

				// Shine
				int shine = -3 + (7 * MathUtil.cos(90 - frameCounter * 14) >> 12);
				// The >> 12 brings the product of 7 and the cosine back from a 4096 scale. The
				// icon therefore bobs by up to 7 px around -3, with the angle stepping 14 per
				// frameCounter tick.
				menuIcons[0].drawFrame(graphics, 4, offsetX + centerX - width / 2, baseY + mapScroll + 10 + shine, 0, 0, 0);

				// Arrows
				int bob = -1 + (2 * MathUtil.cos(90 - frameCounter * 14) >> 12);
				// The next-entry arrow needs a next entry that is not hidden. The previous-entry
				// arrow only needs selectedIndex > 0. Each arrow shows its pressed frame on a
				// frame where a key of the matching move mask is pressed.
				if (selectedIndex < mapNodes.length / 5 - 1 && !GameState.isItemHidden(mapNodes[5 * (selectedIndex + 1)])) {
					if ((keysPressed & 0x4004) != 0) {
						arrowSprite.drawFrame(graphics, 9, offsetX + centerX, centerY - 7 + bob, 0, 0, 0);
					} else {
						arrowSprite.drawFrame(graphics, 8, offsetX + centerX, centerY - 7 + bob, 0, 0, 0);
					}
				}
				if (selectedIndex > 0) {
					if ((keysPressed & 0x20100) != 0) {
						arrowSprite.drawFrame(graphics, 7, offsetX + centerX, centerY + 7 - bob, 0, 0, 0);
					} else {
						arrowSprite.drawFrame(graphics, 6, offsetX + centerX, centerY + 7 - bob, 0, 0, 0);
					}
				}

				// Best rank icon
				if (bestRank > 0) {
					// The icon sheet has frames for ranks 1..4 only, so higher ranks are drawn
					// as 4.
					if (bestRank > 4) {
						bestRank = 4;
					}
					// The rank icon sits on the right edge of the label box, vertically level with
					// the label text.
					rankSprite.drawFrame(graphics, bestRank, offsetX + centerX + width / 2, baseY + 20 + mapScroll, 0, 0, 0);
				}
			}
			return;
		}
		case 13: {// Level list
			if (event == 0) {// 0 - Init
				SceneController.setSoftKeys(1, 2, true);
				GameEngine.initScrollList(3, levelMenuItems, 4);
				// itemCount is reset from levelData for the selected world, replacing whatever
				// initScrollList left.
				itemCount = levelData[selectedWorld].length;
				// A stored selection beyond the level count falls back to the first level. A value
				// equal to itemCount passes this test.
				if (selectedIndex > itemCount) {
					selectedIndex = 0;
				}
				// needsRedraw makes the first draw paint the full background. Later frames only
				// repaint the banner and the list over it.
				needsRedraw = true;
			}
			if (event == 3) {// 3 - Exiting
				menuSelections[3] = selectedIndex;
			}
			if (event == 1) {// 1 - Updating
				GameEngine.updateScroll();
				if ((keysPressed & 0x1000) != 0) {
					GameState.playSound(0, true);
					GameEngine.setStage(14);
				}
				// Levels started from this list set levelReplay. In state 16 that flag makes the
				// end of the level ask with dialog 188 instead of moving on to the summary or
				// results.
				if ((keysPressed & 0x42020) != 0 && itemCount > 0) {
					GameState.playSound(0, true);
					selectedLevel = selectedIndex;
					loadMode = 1;
					stateAfterLoad = 16;
					GameState.setLevel(selectedWorld, selectedLevel);
					levelReplay = true;
					GameEngine.setStage(3);
				}
			}
			if (event == 2) {// 2 - Drawing
				if (needsRedraw) {
					HudPainter.drawBackground(graphics);
					menuIcons[0].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
					HudPainter.drawCounter(graphics);
					menuIcons[0].drawFrame(graphics, 1, 0, 0, 0, 0, 0);
					needsRedraw = false;
				}
				HudPainter.drawBanner(graphics, 29, 36, 118, 128);
				HudPainter.drawScrollList(graphics, 100, false);
			}
			return;
		}
		case 14: {// Mode selection
			if (event == 0) {// 0 - Init
				GameEngine.initScrollList(2, modeMenuItems, 4);
				SceneController.setSoftKeys(1, 2, true);
				needsRedraw = true;
			}
			if (event == 3) {// 3 - Exiting
				menuSelections[2] = selectedIndex;
			}
			if (event == 1) {// 1 - Updating
				GameEngine.updateScroll();
				if ((keysPressed & 0x1000) != 0) {
					GameState.playSound(0, true);
					// Going back stores the world, so the shop opens with it selected.
					menuSelections[1] = selectedWorld;
					GameEngine.setStage(12);
				}
				if ((keysPressed & 0x42020) != 0 && itemCount > 0) {
					GameState.playSound(0, true);
					// Only the menu items with ids 31 and 32 act. 31 loads level 0 of the world,
					// 32 opens the level list (state 13), and any other item only plays the sound.
					if (menuItems[selectedIndex] == 31) {
						activeLayer = 0;
						selectedLevel = 0;
						loadMode = 1;
						stateAfterLoad = 16;
						GameState.setLevel(selectedWorld, selectedLevel);
						GameEngine.setStage(3);
					} else if (menuItems[selectedIndex] == 32) {
						activeLayer = 0;
						GameEngine.setStage(13);
					}
				}
			}
			if (event == 2) {// 2 - Drawing
				if (needsRedraw) {
					HudPainter.drawBackground(graphics);
					menuIcons[0].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
					HudPainter.drawCounter(graphics);
					menuIcons[0].drawFrame(graphics, 1, 0, 0, 0, 0, 0);
					needsRedraw = false;
				}
				HudPainter.drawBanner(graphics, 29, 58, 118, 84);
				HudPainter.drawScrollList(graphics, 100, false);
			}
			return;
		}
		case 16: {// In game
			if (event == 0) {// 0 - Init
				// Three ways into play: back from the pause menu or map (paused set), back from a
				// bonus stage (bonusStage at 0 or above), or a fresh level start, which resets
				// every per-level flag.
				if (paused) {
					if (!mapOverlay) {
						// resumeTime is taken only when returning from the pause menu, not from
						// the map overlay. Both flags are then cleared.
						resumeTime = System.currentTimeMillis();
					}
					paused = false;
					mapOverlay = false;
				} else if (bonusStage >= 0) {
					bonusStage = -1;
					// bonusStage is set to -1 before initWave so the bonus branch runs once per
					// return.
					GameEngine.initWave(false);
					// Back from the bonus stage: the ball comes out at the exit of the gate it crossed.
					pageSub = gateIndex;
					SceneController.setPageData();
					// In mode 1 the trail samples are zeroed. If a script is loaded, the next
					// course block is loaded; after the last block the campaign is marked complete
					// and the round restarts. Either way the player is stopped and reset to state
					// 0.
					if (gameMode == 1) {
						Vehicle player = Entity.player;
						for (int i = 0; i < player.sampleCapacity; i++) {
							player.sampleX[i] = 0;
							player.sampleY[i] = 0;
						}
						player.sampleCount = 0;
						if (Entity.hasScript) {
							if (Entity.level + 1 < Entity.blockCount) {
								GameWorld.clearList();
								GameWorld.loadLevel(Entity.level + 1);
								Entity.courseStarted = false;
								for (int i = 0; i < Entity.listCount; i++) {
									// Clears bits 8 to 11 of the flag word of each entity in the
									// list, so those entities lose that part of their state in the
									// new block.
									Entity.frames[Entity.list[i].index] &= ~0xf00;
								}
							} else {
								campaignComplete = true;
								resultPageShown = false;
								SceneController.endLevel(true);
								replayActive = false;
								Entity.player.active = false;
								GameWorld.startRound(true);
							}
							MathUtil.setVec(Entity.player.velocity, 0, 0, 0);
							Entity.player.landed = false;
							Entity.player.rollDirection = 8;
							Entity.player.setState(0, true);
						}
						Entity.courseChanged = false;
					}
				} else {
					levelEnded = false;
					levelWon = false;
					replayActive = false;
					paused = false;
					mapOverlay = false;
					exitReached = false;
					summaryDone = false;
					alarmTriggered = false;
					moveCount = 0;
					// Par for the level comes from index 11 of its levelData row.
					parMoves = levelData[currentWorld][currentLevel][11];
					hudVisible[3] = false;
					hudOffsets[3] = hudOffsetMax[3];
					wantedTrailSteps = 5;
					resultShown = false;
					bonusScore = 0;
					bonusCombo = 0;
					hudVisible[3] = false;
					hudOffsets[3] = hudOffsetMax[3];
					hudVisible[4] = false;
					hudOffsets[4] = hudOffsetMax[4];
					if (levelData != null) {
						renderMode = 1;
					}
					// The trail step count is set for both the wanted and the current value, so no
					// zoom change is seen on the first update. Mode 0 starts at 5 steps and other
					// modes at 8.
					if (gameMode != 0) {
						wantedTrailSteps = 8;
						trailSteps = 8;
					} else {
						wantedTrailSteps = 5;
						trailSteps = 5;
					}
					Entity.player.respawn(true);
					introStarted = false;
					levelStartTime = System.currentTimeMillis();
				}
				// stopShake runs on all three entry paths.
				GameEngine.stopShake();
			}

			if (event == 6) {// 6 - Pausing
				// The system pause opens the pause menu (state 21) only when no script, text,
				// dialog or replay is running. pausedBySystem marks this. onPause and stopShake
				// run in every case.
				if (!GameEngine.hasScript() && !textActive && !inDialog && !replayActive) {
					paused = true;
					pausedBySystem = true;
					GameEngine.setStage(21);
				}
				GameState.onPause();
				GameEngine.stopShake();
			}

			// The world waits while the wave of a warp runs (drawn below).
			if (event == 1 && waveDir != 0) {
				// While a wave runs, no script, timer or world update happens. The drawing branch
				// below keeps the wave moving.
				return;
			}
			if (event == 1) {// 1 - Updating
				// Two debug keys end the level at once, as a win with mask 0x800 and as a loss
				// with 0x400.
				if (debugControls && (keysPressed & 0x800) != 0) {
					SceneController.endLevel(true);
				}
				if (debugControls && (keysPressed & 0x400) != 0) {
					SceneController.endLevel(false);
				}
				// The script, the timers and the world are advanced before any dialog answer or
				// key is read, so these checks see this frame's world state.
				GameEngine.runScript();
				SceneController.updateTimers();
				GameWorld.updateWorld();

				if (dialogClosed) {
					dialogClosed = false;
					// Dialog 188 follows a replayed level. Accepting reloads the same level back
					// into play; refusing loads with mode 0 into the level list (state 13). The
					// break skips the rest of this update.
					if (dialogId == 188) {
						if (dialogAccepted) {
							selectedWorld = currentWorld;
							selectedLevel = currentLevel;
							stateAfterLoad = 16;
							loadMode = 1;
						} else {
							stateAfterLoad = 13;
							loadMode = 0;
						}
						GameEngine.setStage(3);
						break;
					}
				}

				// The intro sound plays once per level, on the first update with no script
				// running.
				if (!introStarted && !GameEngine.hasScript()) {
					introStarted = true;
					GameState.playSound(16, false);
				}

				if (levelEnded) {
					// Replay the finished level from its start or checkpoint
					if ((keysPressed & 0x1000) != 0 && !replayActive && levelWon && resultPageShown && gameMode == 0) {
						// A replay needs a won level in mode 0, with the result page shown and no
						// replay already running. It puts the player, entities and actors back to
						// where the run began.
						Vehicle player = Entity.player;
						// checkpointIndex -1 means no checkpoint was taken. The player returns to
						// savedStart in state 1; otherwise the player starts at the checkpoint in
						// state 0.
						if (Entity.checkpointIndex == -1) {
							MathUtil.copy(player.world, player.savedStart);
						} else {
							MathUtil.copy(player.world, Entity.checkpointPosition);
						}
						player.heading = player.savedHeading;
						player.tilt = player.savedTilt;
						player.phase = player.savedPhase;
						player.active = true;
						player.autoPilot = false;
						player.visible = true;
						if (Entity.checkpointIndex == -1) {
							player.state = 1;
						} else {
							player.state = 0;
						}
						// collectedMask keeps the collected entities. Bits 0 to 19 hold kind 79
						// entities by index and bits 20 to 29 hold kind 80 entities by index; a
						// kind 80 entity with index 3 is restored when bit 23 is set. The top two
						// bits select kind 87 entities by their mode.
						int restoreMask = player.collectedMask;
						for (Entity entity = Entity.head; entity != null; entity = entity.next) {
							if (entity.kind == 79) {
								if ((restoreMask & 0xfffff & 1 << entity.index) != 0) {
									entity.active = true;
									entity.visible = true;
									entity.mode = 2;
									entity.dirty = true;
									entity.setState(2, true);
								}
							} else if (entity.kind == 80) {
								if (((restoreMask & 0x3ff00000) >> 20 & 1 << entity.index) != 0) {
									entity.active = true;
									entity.visible = true;
									entity.mode = 2;
									entity.dirty = true;
									entity.setState(4, true);
								}
							} else if (entity.kind == 87 && ((restoreMask & 0xc0000000) >> 30 & 1 << entity.mode) != 0) {
								// Clearing the low two bits of sub puts the kind 87 entity back to
								// the base state of its group.
								entity.setState(entity.sub & ~3, true);
							}
						}
						// Only actors on the active layer are returned to their saved position and
						// reset.
						for (int i = 0; i < Actor.count; i++) {
							if (Actor.actors[i].layer == activeLayer) {
								Actor actor = Actor.actors[i];
								MathUtil.copy(actor.world, actor.savedPosition);
								actor.heading = actor.savedHeading;
								actor.tilt = actor.savedTilt;
								actor.phase = actor.savedPhase;
								actor.visible = true;
								actor.reset();
							}
						}
						// Loops over flags.length, so entities and prevFlags must
						// be at least as long.
						for (int i = 0; i < Entity.flags.length; i++) {
							// Each entity's saved sub, frame, offset and timer come back, and its
							// flag word is copied from prevFlags.
							if (Entity.entities[i] != null) {
								Entity entity = Entity.entities[i];
								entity.sub = entity.savedSub;
								entity.frame = entity.savedFrame;
								entity.offset = entity.savedOffset;
								entity.timer = entity.savedTimer;
							}
							Entity.flags[i] = Entity.prevFlags[i];
						}
						for (int i = 0; i < Entity.destroyedCount; i++) {
							// Destroyed entities are revived: bits 4 to 7 of their flag word are
							// set to the value 1, and kinds 94 and 95 also restart at state 0.
							int entityIndex = Entity.destroyedIds[i];
							Entity entity = Entity.entities[entityIndex];
							entity.active = true;
							Entity.flags[entityIndex] &= ~0xf0;
							Entity.flags[entityIndex] |= 0x10;
							if (entity.kind == 95) {
								entity.setState(0, true);
							} else if (entity.kind == 94) {
								entity.setState(0, true);
							}
						}
						// The flagstick is active again only if it was standing when the run
						// began.
						Entity.flagstick.active = Entity.flagstickStood;
						if (Entity.flagstick.active) {
							Entity.flagstick.setState(0, true);
						}
						replayActive = true;
						hudVisible[3] = false;
						hudOffsets[3] = hudOffsetMax[3];
						// The camera is centred on the player's screen position and then eased
						// with speed 1000 in camera state 1.
						SceneController.isoToScreen(Entity.player.world, Entity.player.screen);
						GameEngine.centerCamera(Entity.player.screen);
						cameraSpeed = 1000;
						cameraState = 1;
						// Without a checkpoint the player is simply launched again. With one, the
						// velocity, ground normal and last tile data are restored and the
						// checkpoint entity becomes the touched one.
						if (Entity.checkpointIndex == -1) {
							player.launch();
						} else {
							MathUtil.copy(Entity.player.velocity, Entity.checkpointVelocity);
							MathUtil.copy(Entity.player.lastGroundNormal, Entity.checkpointNormal);
							Entity.entities[Entity.checkpointIndex].screen[0] = Entity.checkpointScreenPos[0];
							Entity.entities[Entity.checkpointIndex].screen[1] = Entity.checkpointScreenPos[1];
							Entity.touched = Entity.entities[Entity.checkpointIndex];
							Entity.player.index = -1;
							Entity.player.lastTileType = Entity.checkpointTileType;
							Entity.player.lastTileIndex = Entity.checkpointTileIndex;
							Entity.player.lastHeight = Entity.checkpointGroundHeight;
							Entity.player.autoPilot = false;
							// The low nibble of the checkpoint entity's flags picks its state:
							// status 0, 2, 4 or 6 gives state 1, 5, 9 or 13, which is 2 × status +
							// 1. Any other status leaves the state as it is.
							int status = Entity.flags[Entity.checkpointIndex] & 0xf;
							if (status == 0) {
								Entity.entities[Entity.checkpointIndex].setState(1, true);
							} else if (status == 2) {
								Entity.entities[Entity.checkpointIndex].setState(5, true);
							} else if (status == 4) {
								Entity.entities[Entity.checkpointIndex].setState(9, true);
							} else if (status == 6) {
								Entity.entities[Entity.checkpointIndex].setState(13, true);
							}
						}
						// Clearing textActive hides the result text while the replay runs.
						textActive = false;
					}
					if (replayActive) {
						SceneController.updateCamera();
					}
				}

				// Text is not updated during a replay. messagePending ends once HUD slot 3 has
				// slid fully in (offset 0).
				if (textActive && !replayActive) {
					textActive = SceneController.updateText();
					SceneController.updateCamera();
					if (messagePending && hudOffsets[3] == 0) {
						messagePending = false;
					}
					// When the text ends after the level: a replayed level asks dialog 188, and a
					// lost round in a non-zero mode starts again. Anything else goes to the
					// summary (state 17) in mode 0 or to the results (state 18) in other modes.
					// Text that ends during the level hands control back to the script.
					if (!textActive) {
						if (levelEnded) {
							if (levelReplay) {
								GameEngine.startConfirmDialog(188, false);
							} else if (gameMode != 0 && !levelWon) {
								// A lost round in mode 1 starts the round again; any other
								// non-zero mode restarts the whole game from course 0.
								if (gameMode == 1) {
									// GameWorld.startLevel restarts the round in mode 1.
									GameWorld.startLevel();
								} else {
									levelEnded = false;
									campaignComplete = false;
									resultPageShown = false;
									replayActive = false;
									Entity.player.active = true;
									GameWorld.endRace(false);
									// The race restarts from course 0 with the player set back to
									// aiming (state 1, phase -1) at its start heading. Camera
									// clamps of 86 and 108 are set.
									Entity.level = 0;
									GameWorld.initRace();
									scriptPos = 0;
									MenuScreens.setViewMode(2);
									flashEnabled = false;
									shakeAmount = 0;
									effectTimer = 0;
									Entity.player.state = 1;
									Entity.player.phase = -1;
									Entity.player.heading = Entity.player.startHeading;
									SceneController.setDirection(Entity.player.startHeading);
									Entity.player.begin(false, true, true);
									SceneController.isoToScreen(Entity.player.launchPoint, Entity.player.screen);
									SceneController.isoToScreen(Entity.player.launchPoint, Entity.player.shadowScreen);
									camClampX = 86;
									camClampY = 108;
								}
							} else {
								GameEngine.setStage(gameMode != 0 ? 18 : 17);
							}
						} else {
							GameEngine.runScript();
						}
					} else if (levelEnded && (keysPressed & 0x1000) != 0 && gameMode != 0 && !levelWon) {
						// While the text of a lost round still shows, the 0x1000 key leaves for
						// the shop (state 12) with the world selected. The load starts only when
						// checkPendingLoad returns false.
						menuSelections[1] = currentWorld;
						if (!GameEngine.checkPendingLoad()) {
							loadMode = 0;
							stateAfterLoad = 12;
							GameEngine.setStage(3);
						}
					}
				} else if (levelEnded) {
					// With no text showing after the level, the result text is started once,
					// guarded by resultShown. A confirm key then asks the replay question or moves
					// on.
					resultPageShown = true;
					if (!resultShown && !replayActive) {
						String resultText;
						if (gameMode != 0) {
							resultText = levelWon ? texts[278] : texts[279];
						} else if (levelWon) {
							int resultIndex;
							// Mode 0 rating for a won level, with par 4: 1 move gives 0, 3 gives
							// 1, 4 gives 2, 5 gives 3, and 6 or more gives 4. One move is tested
							// first, so it wins even when par is 1.
							if (moveCount == 1) {
								resultIndex = 0;
							} else if (moveCount == parMoves) {
								resultIndex = 2;
							} else if (moveCount < parMoves) {
								resultIndex = 1;
							} else if (moveCount - parMoves < 2) {
								resultIndex = 3;
							} else {
								resultIndex = 4;
							}
							resultText = texts[resultMessageIds[resultIndex]];
						} else {
							resultText = texts[280];
						}
						SceneController.startText(resultText, 0);
						MenuScreens.setViewMode(0);
						resultShown = true;
						if (moveCount == 1 || travelDistance > 262144 || elapsedTime > 6000L) {
							resultPageShown = true;
						}
					} else if ((keysPressed & 0x42020) != 0) {
						// A replayed level asks dialog 188 again. Otherwise the key goes to the
						// summary or results, as at the end of the text.
						if (levelReplay) {
							GameEngine.startConfirmDialog(188, false);
						} else {
							GameState.playSound(0, true);
							GameEngine.setStage(gameMode != 0 ? 18 : 17);
						}
					}
				} else {
					if (!GameEngine.hasScript()) {
						// inputLock blocks only the pause key 0x2000. The 0x1000 key still opens
						// the pause menu as a map overlay. Neither works while a script runs.
						if (inputLock == 0 && (keysPressed & 0x2000) != 0) {
							paused = true;
							GameState.playSound(0, true);
							GameEngine.setStage(21);
						}
						if ((keysPressed & 0x1000) != 0) {
							GameState.playSound(0, true);
							mapOverlay = true;
							paused = true;
							GameEngine.setStage(21);
						}
					}
					if (viewMode == 1) {
						// Map scrolling
						int step = scrollSpeed / 2;
						// Each held frame adds 1 to scrollSpeed, and the step is half of it. After
						// 6 frames of holding, the speed is 10 and the step is 5 px. Mask 0x3c154
						// is the union of the four direction masks, so releasing all of them sets
						// the speed back to 4.
						if (((keysPressed | keysHeld) & 0x10040) != 0) {
							scrollX += step;
						}
						if (((keysPressed | keysHeld) & 0x8010) != 0) {
							scrollX -= step;
						}
						if (((keysPressed | keysHeld) & 0x4004) != 0) {
							scrollY -= step;
						}
						if (((keysPressed | keysHeld) & 0x20100) != 0) {
							scrollY += step;
						}
						if (((keysPressed | keysHeld) & 0x3c154) != 0) {
							scrollSpeed++;
						} else {
							scrollSpeed = 4;
						}
						GameEngine.clampMapScroll();
						// A key in 0x40020 leaves the map view for normal play.
						if ((keysPressed & 0x40020) != 0) {
							MenuScreens.setViewMode(0);
						}
					} else if (viewMode == 2) {
						// Skip to the next script section on any key
						SceneController.updateCamera();
						if (keysPressed != 0) {
							// Runs only the type-7 commands up to the next 6 marker, stepping over
							// whole instructions, then steps over the marker and the byte after it;
							// reaching the end of the script leaves the script view. The wait that
							// was running ends too.
							while (scriptPos < script.length && script[scriptPos] != 6) {
								if (script[scriptPos] == 7) {
									GameEngine.skipBlock();
								} else {
									scriptPos += GameEngine.getScriptOpLength();
								}
							}
							scriptPos += 2;
							waitType = 0;
							if (scriptPos >= script.length) {
								viewMode = 0;
								// Leaving the script view sets the camera to ease with speed 5 in
								// state 2.
								cameraSpeed = 5;
								cameraState = 2;
							}
						}
					} else if (viewMode == 0) {
						Vehicle player;
						// Aiming is state 1 with phase below 0. Phase 0 or above means the power
						// meter is running.
						if ((player = Entity.player).state == 1) {
							if (player.phase < 0) {
								// Steering, faster while held
								if (((keysPressed | keysHeld) & 0x18050) != 0) {
									// The first frame turns 1 degree. The next two frames of
									// holding turn nothing. From the fourth frame on the turn is 2
									// degrees per frame, and 7 once steerRepeat passes 14. Keys in
									// 0x8010 lower the heading and the others in 0x18050 raise it.
									if (player.steerRepeat == -1) {
										player.steerRepeat = 0;
										player.heading -= ((keysPressed | keysHeld) & 0x8010) != 0 ? 1 : -1;
									} else if (player.steerRepeat > 14) {
										player.heading -= ((keysPressed | keysHeld) & 0x8010) != 0 ? 7 : -7;
									} else if (player.steerRepeat > 2) {
										player.heading -= ((keysPressed | keysHeld) & 0x8010) != 0 ? 2 : -2;
									}
									player.steerRepeat++;
								} else {
									player.steerRepeat = -1;
								}
								// Snap to 45 degree steps
								if ((keysPressed & 0xa) != 0) {
									// With heading 100, the remainder is 10: key 8 snaps up to 135
									// and key 2 snaps down to 90. When both keys are pressed in
									// one frame, both use the same remainder. A negative heading
									// gives a negative remainder under Java's %.
									int remainder = player.heading % 45;
									if ((keysPressed & 8) != 0) {
										if (remainder == 0) {
											player.heading += 45;
										} else {
											player.heading += 45 - remainder;
										}
									}
									if ((keysPressed & 2) != 0) {
										if (remainder == 0) {
											player.heading -= 45;
										} else {
											player.heading -= remainder;
										}
									}
								}
								// Mode 1 keeps the heading within 181..359 and mode 2 within
								// 135..315. The heading is then wrapped into 0..360, where 360
								// itself stays, and begin recomputes the aim for it.
								if (((keysPressed | keysHeld) & 0x1805a) != 0) {
									if (gameMode == 1) {
										if (player.heading > 359) {
											player.heading = 359;
										}
										if (player.heading < 181) {
											player.heading = 181;
										}
									} else if (gameMode == 2) {
										if (player.heading > 315) {
											player.heading = 315;
										}
										if (player.heading < 135) {
											player.heading = 135;
										}
									}
									if (player.heading < 0) {
										player.heading += 360;
									} else if (player.heading > 360) {
										player.heading -= 360;
									}
									player.begin(false, false, false);
								}
							}
							if ((keysPressed & 0x40020) != 0) {
								// In mode 0 the first press starts the meter at phase 0 and slides
								// in HUD slot 2. The next press saves the player state, launches
								// and counts a move. Other modes launch straight away with phase
								// 26.
								if (player.phase < 0) {
									if (gameMode != 0) {
										player.phase = 26;
										player.launch();
										moveCount++;
									} else {
										player.phase = 0;
										hudVisible[2] = true;
										hudOffsets[2] = 0;
									}
								} else if (player.phase >= 0 && !player.finished) {
									player.saveState();
									player.launch();
									moveCount++;
								}
							}
							if (player.phase >= 0 && !player.finished) {
								// While charging, the phase cycles 0..51, so phase 51 wraps to 0.
								player.phase = (player.phase + 1) % 52;
							}
						}
						if (Entity.player.phase < 0) {
							// Zoom
							if ((keysPressed & 0x20100) != 0 && (wantedTrailSteps -= 4) < 5) {
								// The zoom keys move the wanted step count by 4 between 5 and 8,
								// so only those two values occur. The aim is recomputed only while
								// the player is in state 1.
								wantedTrailSteps = 5;
							}
							if ((keysPressed & 0x4004) != 0 && (wantedTrailSteps += 4) > 8) {
								wantedTrailSteps = 8;
							}
							if (trailSteps != wantedTrailSteps) {
								trailSteps = wantedTrailSteps;
								if (Entity.player.state == 1) {
									Entity.player.begin(false, false, false);
								}
							}
						}
						SceneController.updateCamera();
					}
					if (Entity.player.state == 1 || Entity.player.state == 2) {
						// While aiming, key 1 switches between normal and map view. While
						// charging, key 1 or any steering key cancels the meter and eases the
						// camera back.
						if (Entity.player.phase < 0) {
							if ((keysPressed & 1) != 0) {
								if (viewMode == 1) {
									MenuScreens.setViewMode(0);
								} else if (viewMode == 0) {
									MenuScreens.setViewMode(1);
								}
							}
						} else if (!Entity.player.finished && ((keysPressed & 1) != 0 || (keysPressed & 0x1805a) != 0)) {
							Entity.player.phase = -1;
							hudVisible[2] = false;
							cameraSpeed = 5;
							cameraState = 2;
						}
					}
					// Screen shake
					if (effectTimer > 0) {
						// Java % keeps the dividend's sign, so each axis moves by a random amount
						// in -(shakeAmount - 1)..shakeAmount - 1. When the timer runs out,
						// resetScroll puts the scroll back.
						effectTimer--;
						scrollX += random.nextInt() % shakeAmount;
						scrollY += random.nextInt() % shakeAmount;
						if (effectTimer == 0) {
							GameEngine.resetScroll();
						}
					}
				}

				// Soft keys
				if (textActive) {
					// The soft key pair is chosen on every update from the text, level-end, replay
					// and script flags, in that order of precedence.
					if (levelWon && resultPageShown && gameMode == 0) {
						SceneController.setSoftKeys(6, 3, true);
					} else if (gameMode != 0 && !levelWon && levelEnded) {
						SceneController.setSoftKeys(10, 9, true);
					} else {
						SceneController.setSoftKeys(0, 3, true);
					}
				} else if (levelEnded) {
					if (replayActive) {
						SceneController.setSoftKeys(0, 3, false);
					} else if (levelWon && resultPageShown && gameMode == 0) {
						SceneController.setSoftKeys(6, 3, true);
					} else {
						SceneController.setSoftKeys(0, 3, true);
					}
				} else if (GameEngine.hasScript()) {
					SceneController.setSoftKeys(0, 0, false);
				} else {
					SceneController.setSoftKeys(-8, -5, false);
				}

				if (introPending) {
					// The intro waits 600 ms in camera state 0, then moves to state 1. Once
					// introRunning is false, the camera speeds up and the player becomes active.
					if (cameraState == 0) {
						if (System.currentTimeMillis() - introStartTime > 600L) {
							cameraState = 1;
						}
					} else if (!introRunning) {
						cameraSpeed = 1000;
						introPending = false;
						Entity.player.active = true;
					}
				}
			}

			// A warp's wave: when the wave in ends, the bonus stage of the page begins.
			if (event == 2 && waveDir != 0) {
				// The stage switch happens when drawWave returns true and waveAmp is above 20. The
				// page's mode becomes both bonusStage and worldMode, and its level and gate are
				// copied for the return to this state.
				if (GameEngine.drawWave(graphics) && waveAmp > 20) {
					bonusStage = worldMode = pageMode;
					levelIndex = pageIndex;
					gateIndex = pageSub;
					GameEngine.setStage(28);
				}
				return;
			}
			if (event == 2) {// 2 - Drawing
				// Render modes other than 0 and 1 skip the tile map and fill the 176 × 220 screen
				// with grey.
				if (renderMode != 0 && renderMode != 1) {
					graphics.setColor(0x444444);
					graphics.fillRect(0, 0, 176, 220);
				} else {
					// The back buffer holds the map wrapped every 192 × 240 px, which is 12
					// columns of 16 px tiles and 30 rows of 8 px tiles. With viewLeft 100,
					// firstCol is 6 and lastCol is 276 / 16 + 1 = 18. The last column and row are
					// exclusive, with one tile of margin.
					Graphics bufferGraphics = backBuffer.getGraphics();
					int viewLeft = cameraX + scrollX;
					int viewTop = cameraY + scrollY;
					int firstCol = viewLeft / 16;
					int firstRow = viewTop / 8;
					int lastCol = (viewLeft + 176) / 16 + 1;
					int lastRow = (viewTop + 220) / 8 + 1;
					// Only tiles that scrolled into view are redrawn into the wrapping buffer
					if (firstCol < drawnFirstCol) {
						// Only strips outside the range drawn last frame are painted. Column
						// strips span the full new row range, so on a diagonal move the corner
						// cells are drawn by both a column and a row strip.
						for (int col = firstCol; col < drawnFirstCol; col++) {
							for (int row = firstRow; row < lastRow; row++) {
								if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
									int cell = col + row * mapWidth;
									// 255 marks an empty layer cell. The base tile is drawn only
									// under a middle index of 124 or more, and the top tile is
									// skipped only when it equals both other layers. The target
									// wraps: column 13 lands at (13 << 4) % 192 = 16.
									if ((baseLayer[cell] & 0xff) != 255 && (middleLayer[cell] & 0xff) >= 124) {
										tileSet.drawTile(bufferGraphics, baseLayer[cell] & 0xff, (col << 4) % 192, (row << 3) % 240, 0);
									}
									if ((middleLayer[cell] & 0xff) != 255) {
										tileSet.drawTile(bufferGraphics, middleLayer[cell] & 0xff, (col << 4) % 192, (row << 3) % 240, 0);
									}
									if ((topLayer[cell] & 0xff) != 255
											&& (topLayer[cell] != baseLayer[cell] || topLayer[cell] != middleLayer[cell])) {
										tileSet.drawTile(bufferGraphics, topLayer[cell] & 0xff, (col << 4) % 192, (row << 3) % 240, 0);
									}
								}
							}
						}
					}
					if (lastCol > drawnLastCol) {
						for (int col = drawnLastCol; col < lastCol; col++) {
							for (int row = firstRow; row < lastRow; row++) {
								if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
									int cell = col + row * mapWidth;
									if ((baseLayer[cell] & 0xff) != 255 && (middleLayer[cell] & 0xff) >= 124) {
										tileSet.drawTile(bufferGraphics, baseLayer[cell] & 0xff, (col << 4) % 192, (row << 3) % 240, 0);
									}
									if ((middleLayer[cell] & 0xff) != 255) {
										tileSet.drawTile(bufferGraphics, middleLayer[cell] & 0xff, (col << 4) % 192, (row << 3) % 240, 0);
									}
									if ((topLayer[cell] & 0xff) != 255
											&& (topLayer[cell] != baseLayer[cell] || topLayer[cell] != middleLayer[cell])) {
										tileSet.drawTile(bufferGraphics, topLayer[cell] & 0xff, (col << 4) % 192, (row << 3) % 240, 0);
									}
								}
							}
						}
					}
					if (firstRow < drawnFirstRow) {
						for (int row = firstRow; row < drawnFirstRow; row++) {
							for (int col = firstCol; col < lastCol; col++) {
								if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
									int cell = col + row * mapWidth;
									if ((baseLayer[cell] & 0xff) != 255 && (middleLayer[cell] & 0xff) >= 124) {
										tileSet.drawTile(bufferGraphics, baseLayer[cell] & 0xff, (col << 4) % 192, (row << 3) % 240, 0);
									}
									if ((middleLayer[cell] & 0xff) != 255) {
										tileSet.drawTile(bufferGraphics, middleLayer[cell] & 0xff, (col << 4) % 192, (row << 3) % 240, 0);
									}
									if ((topLayer[cell] & 0xff) != 255
											&& (topLayer[cell] != baseLayer[cell] || topLayer[cell] != middleLayer[cell])) {
										tileSet.drawTile(bufferGraphics, topLayer[cell] & 0xff, (col << 4) % 192, (row << 3) % 240, 0);
									}
								}
							}
						}
					}
					if (lastRow > drawnLastRow) {
						for (int row = drawnLastRow; row < lastRow; row++) {
							for (int col = firstCol; col < lastCol; col++) {
								if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
									int cell = col + row * mapWidth;
									if ((baseLayer[cell] & 0xff) != 255 && (middleLayer[cell] & 0xff) >= 124) {
										tileSet.drawTile(bufferGraphics, baseLayer[cell] & 0xff, (col << 4) % 192, (row << 3) % 240, 0);
									}
									if ((middleLayer[cell] & 0xff) != 255) {
										tileSet.drawTile(bufferGraphics, middleLayer[cell] & 0xff, (col << 4) % 192, (row << 3) % 240, 0);
									}
									if ((topLayer[cell] & 0xff) != 255
											&& (topLayer[cell] != baseLayer[cell] || topLayer[cell] != middleLayer[cell])) {
										tileSet.drawTile(bufferGraphics, topLayer[cell] & 0xff, (col << 4) % 192, (row << 3) % 240, 0);
									}
								}
							}
						}
					}
					// The range is stored so the next frame repaints only what scrolled in.
					drawnFirstCol = firstCol;
					drawnLastCol = lastCol;
					drawnFirstRow = firstRow;
					drawnLastRow = lastRow;

					// Blit the wrapping buffer in up to four pieces
					// Java's % keeps the sign of the dividend, so tileX and tileY are in -191..0
					// and -239..0; a negative value means the buffer's left or top edge is off
					// screen and the wrapped copies below fill the gap.
					int tileX = -viewLeft % 192;
					// With viewLeft 200 and viewTop 10, tileX = -8 and tileY = -10. The buffer is
					// drawn at (-8, -10), a copy at x 184 fills the right gap, and two copies at y
					// 230 fill the bottom.
					int tileY = -viewTop % 240;
					graphics.drawImage(backBuffer, tileX, tileY, 0);
					if (tileX < 0) {
						graphics.drawImage(backBuffer, tileX + 192, tileY, 0);
						if (tileY < 0) {
							graphics.drawImage(backBuffer, tileX, tileY + 240, 0);
							graphics.drawImage(backBuffer, tileX + 192, tileY + 240, 0);
						}
					} else if (tileY < 0) {
						graphics.drawImage(backBuffer, tileX, tileY + 240, 0);
					}
					// The white flash covers the screen on every even effectTimer value while the
					// flash is enabled.
					if (flashEnabled && effectTimer > 0 && effectTimer % 2 == 0) {
						graphics.setColor(0xFFFFFF);
						graphics.fillRect(0, 0, 176, 220);
					}
				}

				// The contour grid is drawn in world space: the translate by minus the scroll
				// offset must be undone by the matching translate after the loops.
				if (renderMode == 0 || renderMode == 2 || renderMode == 3) {
					// Grid contours
					graphics.translate(-scrollX, -scrollY);
					int[][] corners = new int[5][];
					for (int i = 0; i < 5; i++) {
						corners[i] = new int[2];
					}
					for (int column = 0; column < gridWidth; column++) {
						for (int row = 0; row < gridHeight; row++) {
							// Geometry.isOpen takes 16.16 coordinates, so column 3 is passed as
							// 196608.
							if (Geometry.isOpen(column * 65536, row * 65536)) {
								for (int corner = 0; corner < 5; corner++) {
									SceneController.isoToScreen(Geometry.makeTerrainVertex(column, row, corner), corners[corner]);
								}
								// A cell is drawn only if its corner projections fall within 32 px
								// horizontally and 16 px vertically of the 176 × 220 view.
								if (corners[3][0] - scrollX > -32 && corners[1][0] - scrollX < 208 && corners[0][1] - scrollY > -16
										&& corners[2][1] - scrollY < 236) {
									int cell = row * gridWidth + column;
									// Cells of tile group 0 are filled as two triangles that share
									// the edge from corner 3 to corner 1.
									if (Geometry.tileGroup(cell) == 0) {
										graphics.setColor(0xFF00000A);
										Geometry.fillTriangle(graphics, corners[0][0], corners[0][1], corners[3][0], corners[3][1],
												corners[1][0], corners[1][1]);
										Geometry.fillTriangle(graphics, corners[2][0], corners[2][1], corners[3][0], corners[3][1],
												corners[1][0], corners[1][1]);
									}
									graphics.setColor(0xFFFFFFF5);
									int edges;
									// tileMask uses two bits per edge: bits 0–1 for corners 0–1,
									// 2–3 for 1–2, 4–5 for 2–3 and 6–7 for 3–0. Neither bit gives
									// the base colour, only the low bit gives 0xFFFFA900, and the
									// high bit gives 0xFFFFFF00. Bits 8–9 and 10–11 add the two
									// diagonals.
									if ((edges = Geometry.tileMask(cell)) == 0) {
										graphics.setColor(0xFFFFFFF5);
										graphics.drawLine(corners[0][0], corners[0][1], corners[1][0], corners[1][1]);
										graphics.drawLine(corners[1][0], corners[1][1], corners[2][0], corners[2][1]);
										graphics.drawLine(corners[2][0], corners[2][1], corners[3][0], corners[3][1]);
										graphics.drawLine(corners[3][0], corners[3][1], corners[0][0], corners[0][1]);
									} else {
										graphics.setColor((edges & 3) == 0 ? 0xFFFFFFF5 : (edges & 2) == 0 ? 0xFFFFA900 : 0xFFFFFF00);
										graphics.drawLine(corners[0][0], corners[0][1], corners[1][0], corners[1][1]);
										graphics.setColor((edges & 0xc) == 0 ? 0xFFFFFFF5 : (edges & 8) == 0 ? 0xFFFFA900 : 0xFFFFFF00);
										graphics.drawLine(corners[1][0], corners[1][1], corners[2][0], corners[2][1]);
										graphics.setColor((edges & 0x30) == 0 ? 0xFFFFFFF5 : (edges & 0x20) == 0 ? 0xFFFFA900 : 0xFFFFFF00);
										graphics.drawLine(corners[2][0], corners[2][1], corners[3][0], corners[3][1]);
										graphics.setColor((edges & 0xc0) == 0 ? 0xFFFFFFF5 : (edges & 0x80) == 0 ? 0xFFFFA900 : 0xFFFFFF00);
										graphics.drawLine(corners[3][0], corners[3][1], corners[0][0], corners[0][1]);
										if ((edges & 0x300) != 0) {
											graphics.setColor((edges & 0x200) == 0 ? 0xFFFFA900 : 0xFFFFFF00);
											graphics.drawLine(corners[0][0], corners[0][1], corners[2][0], corners[2][1]);
										}
										if ((edges & 0xc00) != 0) {
											graphics.setColor((edges & 0x800) == 0 ? 0xFFFFA900 : 0xFFFFFF00);
											graphics.drawLine(corners[3][0], corners[3][1], corners[1][0], corners[1][1]);
										}
									}
								}
							}
						}
					}
					graphics.translate(scrollX, scrollY);
				}

				// Entities are drawn over the tiles and the grid and under the HUD.
				Entity.drawAll(graphics);
				graphics.setColor(0xFF000000);

				// Map mode
				if (viewMode == 1) {
					// Bit 9 of the millisecond clock switches every 512 ms, so the four edge
					// markers blink at about once per second.
					if ((System.currentTimeMillis() & 0x200L) != 0L) {
						HudPainter.drawMarker(graphics, 88, 7, 0, false);
						HudPainter.drawMarker(graphics, 88, 199, 2, false);
						HudPainter.drawMarker(graphics, 7, 110, 3, false);
						HudPainter.drawMarker(graphics, 169, 110, 1, false);
					}
					if (!paused) {
						font.drawString(graphics, texts[194], 88, 219, 33);
					}
				} else if (viewMode == 0) {
					// The trail is always painted in normal view. The aim hint only appears while
					// aiming, before the level ends or during a replay.
					Entity.player.paintTrail(graphics);
					if ((!levelEnded || replayActive) && Entity.player.state == 1) {
						Entity.player.paintHint(graphics);
					}
					if (Entity.player.state != 0) {
						HudPainter.drawMeter(graphics, Entity.player.phase);
						HudPainter.drawStatsRow(graphics);
					}
					if (gameMode != 0) {
						// Time left
						int minutes = Entity.timeLeft / 60000;
						// With 95000 ms left, minutes is 1 and seconds is 35, shown as "01:35".
						// Values below 10 get a leading zero.
						int seconds = (Entity.timeLeft - minutes * 60 * 1000) / 1000;
						String time = GameEngine.formatArgs("%0:%1",
								new String[] { minutes < 10 ? "0" + minutes : "" + minutes,
										seconds < 10 ? "0" + seconds : "" + seconds });
						font.drawString(graphics, time, 25, 12, 20);
						// Splits the time limit into five equal bands and picks frame 0..4 as time
						// runs out; with a 100000 ms limit and 30000 ms left, (29999 / 20000) is 1
						// and the frame is 3. An Entity.timeMax under 5 gives a division by zero.
						int timerFrame = 4 - (Entity.timeLeft - 1) / (Entity.timeMax / 5);
						// Blink during the last ten seconds
						if (minutes != 0 || seconds <= 0 || seconds >= 10 || frameCounter % 10 > 3) {
							// The blink applies only with no full minute left and 1 to 9 seconds
							// left. The icon is then shown when frameCounter % 10 is 4 to 9, which
							// is six frames in ten.
							timerIcons.drawFrame(graphics, timerFrame, 0, 0, 0, 0, 0);
						}
					}
				}

				if (textActive) {
					HudPainter.drawTextPanel(graphics);
				}
				if (Entity.player.state == 2 && viewMode != 1 && !paused) {
					font.drawString(graphics, texts[195], 88, 219, 33);
				}
				// Entering the script view sets HUD slot 4 visible with its offset at the maximum,
				// the hidden position. Leaving it sets the offset to 0. Text 196 shows only while
				// the offset differs from the maximum.
				if (viewMode == 2) {
					if (!hudVisible[4]) {
						hudVisible[4] = true;
						hudOffsets[4] = hudOffsetMax[4];
					}
				} else if (hudVisible[4]) {
					hudVisible[4] = false;
					hudOffsets[4] = 0;
				}
				if (hudOffsets[4] != hudOffsetMax[4] && hudVisible[4] && !textActive) {
					font.drawString(graphics, texts[196], 88, 220 + hudOffsets[4] - 2, 33);
				}
			}

			if (event == 3) {// 3 - Exiting
				// Exit cleanup runs only outside bonus stages. When paused, renderScene is called
				// with the map overlay flag and level data are kept.
				if (bonusStage < 0) {
					if (paused) {
						SceneController.renderScene(mapOverlay, true);
					} else {
						// Leaving play for good drops the level buffers, sleeps 100 ms after
						// System.gc, and loads the menu background. A failed load is ignored, so
						// menuBackground keeps its previous image.
						backBuffer = null;
						GameEngine.resetState();
						mapData = null;
						entityData = null;
						levelBuffer = null;
						if (selectedWorld == 5) {
							GameWorld.endRace(true);
						}
						try {
							System.gc();
							Thread.sleep(100L);
						} catch (Exception ex) {
						}
						try {
							menuBackground = Image.createImage("/menu_bg.png");
						} catch (Exception ex) {
						}
					}
					// Tile data are cleared only when not paused, since the pause menu returns
					// into the same level.
					if (!paused) {
						Geometry.clearTileData();
					}
				}
				GameEngine.stopShake();
			}
			return;
		}
		case 17: {// Level summary
			if (event == 0) {// 0 - Init
				SceneController.setSoftKeys(1, 3, true);
				Entity.coinEffect.setState(3, true);
				Entity.gemEffect.setState(5, true);
				bonusActive = false;
				// Stars are the set bits of the level's star mask plus its star count. A one-move
				// level adds one more unit.
				int stars = SceneController.countBits(starMasks[currentLevel]) + starCounts[currentLevel];
				int holeInOne = levelMoves[currentLevel] == 1 ? 1 : 0;
				bonusTimer = 2;
				bonusPoints = previousScore;
				int gained = score - previousScore;
				// Both factors are 16.16 fixed point. With 3 stars, a one-move level and
				// scoreFactor 98304 (1.5): 4 × 65536 × 98304 >> 16 is 393216, and >> 16 gives 6
				// full cells. partCells is the remaining gain after 3 points per full cell. From
				// world 4 the split comes straight from the score.
				int fullCells = (int) ((long) ((stars + holeInOne) * 65536) * scoreFactor >> 16) >> 16;
				int partCells = gained - fullCells * 3;
				if (currentWorld >= 4) {
					fullCells = score / 3;
					partCells = score % 3;
				}
				// The first partCells drops start at 0 and the rest at 4.
				bonusDrops = new int[fullCells + partCells];
				for (int i = partCells; i < fullCells + partCells; i++) {
					bonusDrops[i] = 4;
				}
				// rankStart is the rank before this level. The drawing code shows it until the
				// rank animation runs.
				rankStart = SceneController.rankIndex(currentWorld, previousScore);
				rankAnimating = false;
				rankSkipped = false;
				rankForward = true;
				rankDelay = 0;
				summaryDone = false;
				if (levelWon) {
					GameState.playSound(14, false);
				} else {
					GameState.playSound(15, false);
				}
				SceneController.finishScene();
			}

			if (event == 1) {// 1 - Updating
				if (dialogClosed) {
					dialogClosed = false;
					// Dialog 179 returns to the shop with the world selected. With a non-zero
					// loadMode the load starts at once; otherwise it starts only when no load is
					// pending.
					if (dialogId == 179 && dialogAccepted) {
						menuSelections[1] = currentWorld;
						stateAfterLoad = 12;
						if (loadMode != 0) {
							resumeFlag = false;
							loadMode = 0;
							GameEngine.setStage(3);
						} else if (!GameEngine.checkPendingLoad()) {
							GameEngine.setStage(3);
						}
					}
				}
				if ((keysPressed & 0x1000) != 0) {
					GameState.playSound(0, true);
					GameEngine.startConfirmDialog(179, false);
				}
				if ((keysPressed & 0x42020) != 0) {
					if (!summaryDone) {
						// Skip the summary animation
						bonusPoints = score;
						// The first confirm press finishes the animation: the points reach the
						// score, every drop's low two bits become 2, and the timer jumps 50000 ms
						// past every row threshold. The rank animation is also turned off. A later
						// press, once summaryDone is set, moves on.
						bonusTimer = 41;
						for (int i = 0; i < bonusDrops.length; i++) {
							bonusDrops[i] &= ~3;
							bonusDrops[i] |= 2;
						}
						stateTimer += 50000L;
						rankDelay = -1;
						rankSkipped = true;
					} else {
						GameState.playSound(0, true);
						// Load mode 0 goes to the results (state 18). Other modes load through
						// state 3 unless a load is pending.
						if (loadMode == 0) {
							GameEngine.setStage(18);
						} else if (!GameEngine.checkPendingLoad()) {
							GameEngine.setStage(3);
						}
					}
				}
			}

			if (event == 2) {// 2 - Drawing
				graphics.drawImage(menuBackground, 0, 0, 20);
				HudPainter.drawDivider(graphics, 0, 220, 0);
				HudPainter.drawCardBoard(graphics, 25, 190, 125, 30);

				// Rank, animated between the old and the new one
				int rank = SceneController.rankIndex(currentWorld, score);
				// While the rank has changed and its animation is allowed, the old rank
				// (rankStart) is shown until the animation runs. After that rankStart - 1 is
				// shown.
				if (rank != SceneController.rankIndex(currentWorld, previousScore) && rankDelay != -1 && !rankSkipped) {
					if (!rankAnimating && rankForward) {
						rank = rankStart;
					} else {
						rank = rankStart - 1;
					}
				}
				font.drawString(graphics, texts[293] + ":", 32, 200, 6);
				if (rank >= 0) {
					font.drawString(graphics, texts[281 + rank], 32, 212, 6);
					rankSprite.drawFrame(graphics, rank, 128, 206, 0, 0, 0);
				}

				boolean bonusDone = HudPainter.updateBonusScreen(graphics);
				// Par and moves are read for the entry levelBase + levelOffset - 1, the level just
				// played.
				int par = levelData[currentWorld][levelBase + levelOffset - 1][11];
				int moves = levelMoves[levelBase + levelOffset - 1];
				int difference = par - moves;
				font.drawString(graphics, texts[291] + ":", 16, 42, 6);
				font.drawString(graphics, "" + moves, 99, 42, 3);

				// Rows appear one after another as the timer runs
				summary: {
					// Each row appears once stateTimer passes its time: par at 500, difference at
					// 1000, coins at 2000, stars at 2500, the one-move row at 3000, then 500 more
					// for each further row. The labelled break stops at the first row that is not
					// yet due.
					if (stateTimer >= 500) {
						font.drawString(graphics, texts[292] + ":", 16, 54, 6);
						font.drawString(graphics, "" + par, 99, 54, 3);
						if (stateTimer >= 1000) {
							graphics.setColor(0xFFFFFF00);
							graphics.drawLine(88, 54, 92, 54);
							HudPainter.drawSeparatorLines(graphics, 6, 60, 109, 60);
							font.drawString(graphics, texts[290] + ":", 16, 68, 6);
							font.drawString(graphics, "" + (difference < 0 ? -difference : difference), 99, 68, 3);
							// Over par (negative difference) gets a plus shape in 0xFFFF0000.
							// Under par gets a single horizontal line in 0xFF00FF00.
							if (difference < 0) {
								graphics.setColor(0xFFFF0000);
								graphics.drawLine(88, 68, 92, 68);
								graphics.drawLine(90, 66, 90, 70);
							} else if (difference > 0) {
								graphics.setColor(0xFF00FF00);
								graphics.drawLine(88, 68, 92, 68);
							}
							if (stateTimer >= 2000) {
								int rowY = 90;
								int coins = SceneController.countBits(coinMasks[levelBase + levelOffset - 1])
										+ coinCounts[levelBase + levelOffset - 1];
								int starsCollected = SceneController.countBits(starMasks[levelBase + levelOffset - 1])
										+ starCounts[levelBase + levelOffset - 1];
								Entity.coinEffect.draw(graphics, hudIcons, 21, 100, 0, 0, 0, true);
								font.drawString(graphics, "X " + coins, 59, 92, 3);
								font.drawString(graphics, "" + coins, 99, 92, 3);
								rowY += 20;
								if (stateTimer >= 2500) {
									Entity.gemEffect.draw(graphics, hudIcons, 21, 120, 0, 0, 0, true);
									font.drawString(graphics, "X " + starsCollected, 59, 110, 3);
									// Each star is worth 3 points in this row. Each coin is worth
									// 1 in the row above.
									font.drawString(graphics, "" + starsCollected * 3, 99, 110, 3);
									rowY += 20;
									int threshold = 3000;
									if (stateTimer >= 3000) {
										if (moves == 1) {
											font.drawString(graphics, texts[297], 16, 130, 6);
											font.drawString(graphics, "5", 99, 130, 3);
											rowY += 20;
											threshold = 3500;
											if (stateTimer < 3500) {
												break summary;
											}
										}
										int multiplier;
										// 65536 is 1.0 in 16.16, so the multiplier row appears
										// only when the par difference changes the score. 655 is
										// about 0.01 in 16.16 and is added before formatting with
										// one decimal.
										if ((multiplier = GameState.scoreMultiplier(-difference)) != 65536) {
											if (multiplier > 65536) {
												graphics.setColor(0xFF00FF00);
												graphics.drawLine(14, rowY, 18, rowY);
											} else if (difference < 65536) {
												graphics.setColor(0xFFFF0000);
												graphics.drawLine(14, rowY, 18, rowY);
												graphics.drawLine(16, rowY - 2, 16, rowY + 2);
											}
											graphics.drawLine(88, rowY - 2, 92, rowY + 2);
											graphics.drawLine(88, rowY + 2, 92, rowY - 2);
											font.drawString(graphics, (difference < 0 ? -difference : difference) + " " + texts[290] + "=", 21,
													rowY, 6);
											font.drawString(graphics, MathUtil.toFixedString(multiplier + 655, 1), 104, rowY, 3);
											rowY += 20;
											threshold += 500;
											if (stateTimer < threshold) {
												break summary;
											}
										}
										HudPainter.drawSeparatorLines(graphics, 6, rowY - 10, 109, rowY - 10);
										rowY += 2;
										int extra = score - previousScore;
										font.drawString(graphics, texts[289], 16, rowY, 6);
										hudIcons.drawFrame(graphics, 5, 82, rowY, 0, 0, 0);
										font.drawString(graphics, "" + extra, 99, rowY, 3);
										bonusActive = true;
										// While the bonus counter has not finished, stateTimer is
										// pulled back by frameDelta each frame, holding it at this
										// row. Once the counter is done and 500 ms more have
										// passed, summaryDone is set, and the sound plays if the
										// rank is above 3.
										if (!bonusDone) {
											stateTimer -= frameDelta;
										} else {
											threshold += 500;
											if (stateTimer >= threshold) {
												if (SceneController.rankIndex(currentWorld, score) > 3 && !summaryDone) {
													GameState.playSound(-1, true);
												}
												summaryDone = true;
											}
										}
									}
								}
							}
						}
					}
				}

				font.drawString(graphics, GameEngine.format(texts[155], "" + (levelBase + levelOffset)), 88, 14, 3);

				// Move the rank icon back into place
				if (rankAnimating && rankDelay >= 0 && !rankSkipped) {
					// After rankDelay frames of waiting, the icon eases in. With rankIconX at 168,
					// the offset 40 becomes 40 × 49152 / 65536 = 30, giving 158. The test uses
					// signed offsets, so a negative offset also ends the animation at once.
					if (rankDelay > 0) {
						rankDelay--;
					} else {
						// Eases the rank icon a quarter of the way back to its slot each frame:
						// 49152L is 0.75 in 16.16, applied to the offset.
						rankIconX = 128 + ((int) ((rankIconX - 128) * 65536 * 49152L >> 16) >> 16);
						rankIconY = 206 + ((int) ((rankIconY - 206) * 65536 * 49152L >> 16) >> 16);
					}
					if (rankIconX - 128 < 2 && rankIconY - 206 < 2) {
						rankAnimating = false;
						rankDelay = -1;
					}
				}
			}
			return;
		}
		case 18: {// Results
			if (event == 0) {// 0 - Init
				// From world 4, finishScene runs here, since those results skip the summary state.
				// The achievement sprite is built only once.
				SceneController.setSoftKeys(0, 3, true);
				Entity.coinEffect.setState(3, true);
				Entity.gemEffect.setState(5, true);
				if (currentWorld >= 4) {
					SceneController.finishScene();
				}
				GameEngine.prepareResults();
				if (achievementIcons == null) {
					achievementIcons = GameEngine.buildSprite(12, 1, true);
				}
				if (campaignComplete) {
					GameState.playSound(12, true);
				} else {
					GameState.playSound(13, true);
				}
				resultPageShown = false;
				highscorePageShown = false;
			}

			if (event == 1 && (keysPressed & 0x42020) != 0) {// 1 - Updating
				// Confirm presses step through pages: the achievements page when any are new, then
				// the page shown only for world 2, then a mode 0 load with returnFlag 1 unless a
				// load is pending.
				if (!resultPageShown && newAchievements != 0L) {
					resultPageShown = true;
				} else if (!highscorePageShown && currentWorld == 2) {
					highscorePageShown = true;
				} else {
					returnFlag = 1;
					if (!GameEngine.checkPendingLoad()) {
						loadMode = 0;
						GameEngine.setStage(3);
					}
				}
			}

			if (event == 2) {// 2 - Drawing
				graphics.drawImage(menuBackground, 0, 0, 20);
				HudPainter.drawDivider(graphics, 0, 220, 0);
				if (resultPageShown && !highscorePageShown) {
					// Achievements
					HudPainter.drawFullBanner(graphics, 0, 32);
					// Bit i of newAchievements marks achievement i as new. achievementInfo[i]
					// holds its icon frame minus one and its text id, and each shown entry takes
					// 55 px of height.
					font.drawString(graphics, texts[204], 88, 16, 3);
					int rowY = 57;
					for (int i = 0; i < achievementCount; i++) {
						if ((newAchievements & 1 << i) != 0L) {
							achievementIcons.drawFrame(graphics, achievementInfo[i][0] + 1, 88, rowY, 0, 0, 0);
							rowY += 23;
							font.drawString(graphics, texts[achievementInfo[i][1]], 88, rowY, 3);
							rowY += 32;
						}
					}
					break;
				}
				if (highscorePageShown) {
					HudPainter.drawFullBanner(graphics, 0, 32);
					font.drawString(graphics, texts[204], 88, 16, 3);
					font.drawWrapped(graphics, texts[172], 88, 120, 3, 0, 10);
					break;
				}
				if (currentWorld >= 4) {
					HudPainter.drawFullBanner(graphics, 0, 32);
					// Race results: the time left, the points spent, the points remaining at 3 per
					// icon, then the total and the rank card.
					int minutes = Entity.timeLeft / 60000;
					int seconds = (Entity.timeLeft - minutes * 60 * 1000) / 1000;
					String time = GameEngine.formatArgs("%0:%1",
							new String[] { minutes < 10 ? "0" + minutes : "" + minutes,
									seconds < 10 ? "0" + seconds : "" + seconds });
					font.drawString(graphics, texts[299], 5, 54, 6);
					font.drawString(graphics, time, 116, 54, 10);
					font.drawString(graphics, texts[298], 5, 94, 6);
					font.drawString(graphics, "" + Entity.spentPoints, 116, 94, 10);
					hudIcons.drawFrame(graphics, 14, 16, 119, 0, 0, 0);
					font.drawString(graphics, "x" + (score - Entity.spentPoints) / 3, 30, 109, 6);
					font.drawString(graphics, "" + (score - Entity.spentPoints), 116, 109, 10);
					graphics.setColor(0xFFFFFFFF);
					graphics.drawLine(5, 121, 116, 121);
					font.drawString(graphics, texts[289], 5, 133, 6);
					font.drawString(graphics, "" + score, 116, 133, 10);
					HudPainter.drawCardBoard(graphics, 25, 190, 125, 30);
					int rank = SceneController.rankIndex(currentWorld, score);
					if (rank != SceneController.rankIndex(currentWorld, previousScore) && rankDelay != -1 && !rankSkipped) {
						if (!rankAnimating && rankForward) {
							rank = rankStart;
						} else {
							rank = rankStart - 1;
						}
					}
					// A rank below 0 is shown as rank 0 on this page, unlike the summary page,
					// which leaves it out.
					if (rank < 0) {
						rank = 0;
					}
					font.drawString(graphics, texts[293] + ":", 32, 200, 6);
					if (rank >= 0) {
						font.drawString(graphics, texts[281 + rank], 32, 212, 6);
						rankSprite.drawFrame(graphics, rank, 128, 206, 0, 0, 0);
					}
					// The world name is looked up with currentWorld % 4, so world 4 shares the
					// name of world 0.
					font.drawString(graphics, GameEngine.format(texts[177], texts[worldNameIds[currentWorld % 4]]), 88, 16, 3);
					break;
				}
				HudPainter.drawResults(graphics);
			}
			return;
		}
		case 21: {// Pause menu
			if (event == 0) {// 0 - Init
				needsRedraw = true;
				// Coming from play (16) or a bonus stage (28) opens the pause list, or only sets
				// soft keys for the map overlay. Coming back from an info page (27) restores the
				// options list and its selection. Any other previous state only sets needsRedraw.
				if (previousState != 16 && previousState != 28) {
					if (previousState == 27) {
						needsRedraw = true;
						GameEngine.initScrollList(-1, optionsMenuItems, 5);
						selectedIndex = menuSelections[12];
						SceneController.setSoftKeys(1, 2, true);
					}
				} else if (!mapOverlay) {
					if (pauseSprite == null) {
						pauseSprite = GameEngine.buildSprite(27, 1, false);
					}
					GameEngine.initScrollList(6, pauseMenuItems, 5);
					SceneController.setSoftKeys(1, 2, true);
					menuSelections[6] = 0;
					selectedIndex = 0;
				} else {
					SceneController.setSoftKeys(1, 0, true);
				}
			}

			if (event == 3) {// 3 - Exiting
				// Returning to play or the bonus stage resets the scroll. Going to the loading
				// state drops the pause sprite and the paused flag, and from a bonus stage it runs
				// MenuScreens.runBonusStage(3). Going to an info page remembers the options
				// selection.
				if (nextState != 16 && nextState != 28) {
					if (nextState == 3) {
						pauseSprite = null;
						paused = false;
						if (previousState == 28) {
							resumingWorld = false;
							MenuScreens.runBonusStage(3);
						}
					} else if (nextState == 27) {
						menuSelections[12] = selectedIndex;
					}
				} else {
					GameEngine.resetScroll();
				}
			}

			if (event == 1) {// 1 - Updating
				if (!mapOverlay) {
					GameEngine.updateScroll();
					if (dialogClosed) {
						dialogClosed = false;
						needsRedraw = true;
						// Dialog 180 exits to the menu and returns at once. Dialog 179 quits the
						// level to state 5 when item 78 is selected, or to the shop with the world
						// selected otherwise.
						if (dialogId == 180 && dialogAccepted) {
							GameState.exitToMenu();
							return;
						}
						if (dialogId == 179 && dialogAccepted) {
							if (menuItems[selectedIndex] == 78) {
								stateAfterLoad = 5;
							} else {
								menuSelections[1] = currentWorld;
								stateAfterLoad = 12;
							}
							loadMode = 0;
							GameEngine.setStage(3);
							MenuScreens.setViewMode(0);
						}
					}
					if ((keysPressed & 0x40020) != 0 || (keysPressed & 0x2000) != 0) {
						// Menu entries are told apart by their text id. 77 resumes, 16 and 13
						// switch the list to the sound or options sub-list, 35 to 37 open that
						// info page in state 27, 78 and 12 ask dialog 179, and 17 asks dialog 180.
						// Any other id goes to onMenuOption. The click sound plays after every
						// choice.
						if (menuItems[selectedIndex] == 77) {
							if (bonusStage == -1) {
								GameEngine.setStage(16);
							} else {
								GameEngine.setStage(28);
							}
						} else if (menuItems[selectedIndex] == 16) {
							menuSelections[6] = selectedIndex;
							GameEngine.initScrollList(-1, soundMenuItems, 5);
							SceneController.setSoundLabel(soundEnabled);
							SceneController.setVibrationLabel(saveData[56] != 0);
						} else if (menuItems[selectedIndex] == 13) {
							menuSelections[6] = selectedIndex;
							GameEngine.initScrollList(-1, optionsMenuItems, 5);
						} else if (menuItems[selectedIndex] == 35) {
							infoPage = 35;
							GameEngine.setStage(27);
						} else if (menuItems[selectedIndex] == 36) {
							infoPage = 36;
							GameEngine.setStage(27);
						} else if (menuItems[selectedIndex] == 37) {
							infoPage = 37;
							GameEngine.setStage(27);
						} else if (menuItems[selectedIndex] == 78) {
							GameEngine.startConfirmDialog(179, false);
						} else if (menuItems[selectedIndex] == 12) {
							GameEngine.startConfirmDialog(179, false);
						} else if (menuItems[selectedIndex] == 17) {
							GameEngine.startConfirmDialog(180, false);
						} else {
							SceneController.onMenuOption(menuItems[selectedIndex]);
						}
						GameState.playSound(0, true);
					}
					if ((keysPressed & 0x1000) != 0) {
						GameState.playSound(0, true);
						// The check compares array references, so it holds only while
						// initScrollList has set menuItems to pauseMenuItems itself. On the main
						// list, back resumes play or the bonus stage; in a sub-list, it returns to
						// the main list at the saved entry.
						if (menuItems == pauseMenuItems) {
							if (bonusStage == -1) {
								GameEngine.setStage(16);
							} else {
								GameEngine.setStage(28);
							}
						} else {
							GameEngine.initScrollList(6, pauseMenuItems, 5);
							selectedIndex = menuSelections[6];
						}
					}
				} else if ((keysPressed & 0x1000) != 0) {
					GameState.playSound(0, true);
					GameEngine.setStage(16);
				}
			}

			if (event == 2) {// 2 - Drawing
				if (needsRedraw) {
					// The underlying scene is redrawn only while needsRedraw is set. Bonus stage 0
					// uses LevelRenderer, and other bonus stages draw nothing beneath the menu.
					if (bonusStage == -1) {
						GameEngine.drawBackground(graphics);
					} else if (bonusStage == 0) {
						LevelRenderer.render(graphics);
					}
				}
				if (!mapOverlay) {
					HudPainter.drawCardBoard(graphics, 31, 23, 114, 170);
					pauseSprite.drawFrame(graphics, 0, 88, 23, 0, 0, 0);
					HudPainter.drawScrollList(graphics, 105, false);
					return;
				}
				// Overview map with markers
				int originX = mapOriginX;
				// The map overlay marks active entities at their scaled screen positions. Kinds 79
				// and 80 get a 0xFFFFA900 dot and kind 100 a red square. Kind 71 gets a blue dot
				// at the player, or at the launch point once the player has left state 0. Kind 70
				// gets a wide dot at the anchor.
				int originY = mapOriginY;
				int[] point = new int[2];
				for (Entity entity = Entity.head; entity != null; entity = entity.next) {
					if (entity.active) {
						if (entity.kind == 80 || entity.kind == 79) {
							SceneController.isoToScreenScaled(entity.world, point);
							graphics.setColor(0xFFFFA900);
							graphics.fillArc(point[0] + originX - 2, point[1] + originY - 2, 4, 4, 0, 360);
						}
						if (entity.kind == 100) {
							SceneController.isoToScreenScaled(entity.world, point);
							graphics.setColor(0xFFFF0000);
							graphics.fillRect(point[0] + originX - 2, point[1] + originY - 2, 4, 4);
						}
						if (entity.kind == 71) {
							if (Entity.player.state == 0) {
								SceneController.isoToScreenScaled(Entity.player.world, point);
							} else {
								SceneController.isoToScreenScaled(Entity.player.launchPoint, point);
							}
							graphics.setColor(0xFF0000FF);
							graphics.fillArc(point[0] + originX - 2, point[1] + originY - 2, 4, 4, 0, 360);
						}
						if (entity.kind == 70) {
							SceneController.isoToScreenScaled(Entity.anchor.world, point);
							graphics.setColor(0xFF000000);
							graphics.fillArc(point[0] + originX - 4, point[1] + originY - 2, 8, 4, 0, 360);
						}
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}

}
