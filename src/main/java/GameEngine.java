/*
 * Loads resources step by step, builds tile maps, moves a camera, scrolls menu lists, runs scene
 * scripts and draws a wave transition, all through static methods working on shared static fields.
 * updateLoading is called once per frame and runs one numbered step per call. loadMode 0 fills the
 * menu sprites. loadMode 1 reads the current level's entities, three tile layers and a filtered
 * tile set, then uses releaseUnused and advanceLoad to swap the entity sprites selected by the
 * keep bitmasks. When step reaches stepLimit, loadFinished is set, and checkPendingLoad then
 * switches to stateAfterLoad. buildSprite turns a resource into an Animation and prepares module
 * images only for the sets named in its mask.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static and works on static fields inherited from GameState, so the order of
 * calls is what carries data between methods.
 */
final class GameEngine extends GameState {
	

	/**
	 * Drops every loaded resource whose bit is not set in the keep masks,
	 * runs the garbage collector and clears the loaded bits of the
	 * dropped resources.
	 */
	public static void releaseUnused() {
		// releaseUnused sets the lock to 1, and resetState puts it back to 0.
		Animation.setLock(1);
		for (int i = 0; i < entitySprites.length; i++) {
			// Bit i of keep1 protects entitySprites[i]; a clear bit drops the reference.
			if ((keep1 & (1 << i)) == 0) {
				entitySprites[i] = null;
			}
		}
		for (int i = 0; i < sprites2.length; i++) {
			if ((keep2 & (1 << i)) == 0) {
				if (sprites2[i] != null) {
					// sprites2 entries are finished before the reference is dropped; entitySprites
					// entries are only dropped.
					sprites2[i].finish();
				}
				sprites2[i] = null;
			}
		}
		try {
			// The collector runs with a 100 ms pause, and the exception that sleep can throw is
			// ignored; the same gc-and-sleep pair recurs in the loading steps.
			System.gc();
			Thread.sleep(100L);
		} catch (Exception ignored) { }
		// Only the kept bits stay marked as loaded, for example loaded1 0b1011 with keep1 0b0011
		// leaves 0b0011.
		loaded1 &= keep1;
		loaded2 &= keep2;
	}
	
	/**
	 * Loads the next resource still missing for the given phase: phase 0
	 * fills entitySprites, phase 1 fills sprites2, one sprite per call.
	 *
	 * Returns true once nothing is left to load for the phase.
	 */
	private static boolean advanceLoad(int phase) {
		if (phase == 0) {
			// From here keep1 means wanted but not yet loaded, for example keep1 0b0110 with
			// loaded1 0b0010 leaves 0b0100, so only entry 2 gets built.
			keep1 &= ~loaded1;
			for (int i = loadIndex; i < entitySprites.length; i++) {
				if ((keep1 & (1 << i)) != 0) {
					// Entries 0..29 map to resources 33..62 and entries from 30 on map to 56
					// upward, so entry 31 reads resource 57.
					if (i >= 30) {
						entitySprites[i] = buildSprite(56 + (i - 30), 1, false);
					} else {
						entitySprites[i] = buildSprite(33 + i, 1, false);
					}
					loaded1 |= (1 << i);
					// The bit is cleared and loadIndex points past this entry, so the next call
					// resumes the scan there and each loading step builds one sprite.
					keep1 &= ~(1 << i);
					loadIndex = i + 1;
					return false;
				}
			}
			// loadIndex is shared by both phases, so it is reset to 0 when a phase runs out,
			// letting the next scan start at entry 0.
			loadIndex = 0;
			return true;
		}
		if (phase == 1) {
			keep2 &= ~loaded2;
			for (int i = loadIndex; i < sprites2.length; i++) {
				if ((keep2 & (1 << i)) != 0) {
					// Entry i of sprites2 reads resource 58 + i and is left unprepared (noInit).
					sprites2[i] = loadSpriteNoInit(58 + i, 1, false, true);
					loaded2 |= (1 << i);
					keep2 &= ~(1 << i);
					loadIndex = i + 1;
					return false;
				}
			}
			loadIndex = 0;
			return true;
		}
		return true;
	}
	

	
	public static void setStage(int code) {
		// The request is only recorded in nextState and the two flags; nothing changes stage here.
		nextState = code;
		stageChanged = true;
		stagePending = true;
	}
	
	/**
	 * Each buffer starts with a width byte and a height byte, followed by width*height tile bytes.
	 * The middle and top buffers are read at the same offsets, so they must have the same header
	 * size and at least as many cells. Every tile index used in any layer is flagged in tileFlags,
	 * so that a later filtered buildSprite prepares only those modules.
	 */
	private static void loadTileMap(byte[] baseData, byte[] middleData,
			byte[] topData, byte[] extraData) {
		tileFlags = new byte[256];
		for (int i = 0; i < tileFlags.length; i++) {
			tileFlags[i] = 0;
		}
		int pos = 0;
		pos++;
		// The & 0xFF reads the size bytes as 0..255 instead of as signed values.
		mapWidth = baseData[0] & 0xFF;
		pos++;
		mapHeight = baseData[1] & 0xFF;
		int count = mapWidth * mapHeight;
		// maxWidth holds the largest cell count seen so far, not a width, and it is printed each
		// time it grows.
		if (maxWidth < count) {
			maxWidth = count;
			System.out.println(new StringBuffer().append("cGame.m_bgWidth: ").append(maxWidth).append(" ").append(mapWidth).toString());
		}
		// The three layers are allocated once at 3200 bytes and reused until resetState nulls
		// them, so width*height must not exceed 3200, for example 40 by 80.
		if (baseLayer == null) {
			baseLayer = new byte[3200];
			middleLayer = new byte[3200];
			topLayer = new byte[3200];
		}
		tileCount = 0;
		for (int i = 0; i < count; i++) {
			baseLayer[i] = baseData[pos];
			middleLayer[i] = middleData[pos];
			topLayer[i] = topData[pos];
			pos++;
			// Masking turns negative tile bytes into indexes 128..255, which stay inside the
			// 256-entry flag table.
			tileFlags[baseLayer[i] & 0xFF] = 1;
			tileFlags[middleLayer[i] & 0xFF] = 1;
			tileFlags[topLayer[i] & 0xFF] = 1;
		}
		// The extra layer uses the same two-byte header, but its array is sized to fit each time.
		if (extraData != null) {
			pos = 0;
			pos++;
			int cols = extraData[0] & 0xFF;
			pos++;
			int rows = extraData[1] & 0xFF;
			int extraCount = cols * rows;
			extraLayer = new byte[extraCount];
			for (int i = 0; i < extraCount; i++) {
				extraLayer[i] = extraData[pos];
				pos++;
			}
		}
	}
	
	/**
	 * Same header format as loadTileMap. width and height are kept apart from mapWidth and
	 * mapHeight, and mapData is newly sized on every call.
	 */
	public static void loadMapData(byte[] data) {
		int pos = 0;
		pos++;
		width = data[0] & 0xFF;
		pos++;
		height = data[1] & 0xFF;
		int count = width * height;
		mapData = new byte[count];
		for (int i = 0; i < count; i++) {
			mapData[i] = data[pos];
			// tileFlags is null after level step 16, so map data loaded afterwards marks nothing.
			if (tileFlags != null && data[pos] != 255) {
				tileFlags[mapData[i] & 0xFF] = 1;
			}
			pos++;
		}
	}
	
	/**
	 * Nulling the layers makes the next loadTileMap allocate them again. tileSetId -1 matches
	 * neither 72 nor 73, so no map data is reloaded until a new id is set.
	 */
	public static void resetState() {
		baseLayer = null;
		middleLayer = null;
		topLayer = null;
		mapData = null;
		Animation.setLock(0);
		tileSet = null;
		overlay = null;
		tileSetId = -1;
		offsetX = 0;
		offsetY = 0;
		mapWidth = 0;
		mapHeight = 0;
		resetScroll();
	}
	
	/**
	 * Clears the recorded range of drawn columns and rows together with any pending scroll offset.
	 */
	public static void resetScroll() {
		drawnFirstCol = 0;
		drawnFirstRow = 0;
		drawnLastCol = 0;
		drawnLastRow = 0;
		scrollX = scrollY = 0;
	}
	
	public static void drawBackground(Graphics g) {
		// In MIDP an anchor of 0 is taken as TOP|LEFT, so the buffer is drawn at the screen's
		// top-left corner.
		g.drawImage(backBuffer, 0, 0, 0);
	}
	
	/**
	 * Applies a dead zone of camClampX at each side of the 176-pixel view. With camClampX 40 and
	 * cameraX 0: a target at 30 gives -10 and moves left; a target at 100 gives 60, then
	 * 100+40-176 = -36, which becomes 0, so there is no move; a target at 150 gives 150+40-176 =
	 * 14 and moves right.
	 */
	public static void moveCamera(int[] target) {
		int delta = target[0] - cameraX - camClampX;
		if (delta > 0) {
			delta = target[0] - cameraX + camClampX - 176;
			if (delta < 0) {
				delta = 0;
			}
		}
		if (delta != 0) {
			int abs = delta < 0 ? -delta : delta;
			// Movement per call is capped at cameraSpeed pixels in either direction.
			if (abs > cameraSpeed) {
				delta = (delta < 0 ? -1 : 1) * cameraSpeed;
			}
			cameraX += delta;
		}
		// The same dead zone is applied vertically, against the 220-pixel view height.
		delta = target[1] - cameraY - camClampY;
		if (delta > 0) {
			delta = target[1] - cameraY + camClampY - 220;
			if (delta < 0) {
				delta = 0;
			}
		}
		if (delta != 0) {
			int abs;
			if ((abs = delta < 0 ? -delta : delta) > cameraSpeed) {
				delta = (delta < 0 ? -1 : 1) * cameraSpeed;
			}
			cameraY += delta;
		}
		clampCamera();
	}
	
	/**
	 * 88 and 110 are half of 176 and 220, so the target lands in the middle of the view before
	 * clamping.
	 */
	public static void centerCamera(int[] target) {
		cameraX = target[0] - 88;
		cameraY = target[1] - 110;
		clampCamera();
		resetScroll();
	}
	
	public static void clampCamera() {
		// The lower limits are applied first and the upper limits last. On a map narrower than the
		// view, for example mapWidth 10 (160 px), the camera ends at 160-176-offsetX =
		// -16-offsetX.
		if (cameraX < -offsetX) {
			cameraX = -offsetX;
		}
		// Map width in pixels is mapWidth * 16; with 20 columns the camera x stops at 320 - 176 -
		// offsetX.
		if (cameraX > (-offsetX - 176 + (mapWidth << 4))) {
			cameraX = (-offsetX - 176 + (mapWidth << 4));
		}
		if (cameraY < -offsetY) {
			cameraY = -offsetY;
		}
		// Rows count as 8 pixels, so mapHeight 40 spans 320 px and caps cameraY at 100 - offsetY.
		if (cameraY > (-offsetY - 220 + (mapHeight << 3))) {
			cameraY = (-offsetY - 220 + (mapHeight << 3));
		}
	}
	
	/**
	 * Keeps the map view, the camera moved by scrollX and scrollY, inside the limits of
	 * clampCamera.
	 */
	public static void clampMapScroll() {
		// The scroll is applied to the camera as a trial, and scrollX/scrollY are cut down to the
		// movement clampCamera allows. For example, cameraX 140, scrollX 10 and a limit of 144
		// leave scrollX 4. The camera itself is then restored.
		int cx = cameraX;
		int cy = cameraY;
		cameraX += scrollX;
		cameraY += scrollY;
		clampCamera();
		scrollX = cameraX - cx;
		scrollY = cameraY - cy;
		cameraX = cx;
		cameraY = cy;
	}
	
	public static boolean isInView(int[] target) {
		int relX = target[0] - cameraX;
		int relY = target[1] - cameraY;
		// Both edges count as inside, so x from 0 to 176 and y from 0 to 220 relative to the
		// camera.
		if (relX >= 0 && relX <= 176 && relY >= 0 && relY <= 220) {
			return true;
		}
		return false;
	}
	
	public static void startShake(byte ticks, byte amount, boolean flash) {
		// The three effect fields are only stored here; stopShake zeroes the same fields.
		effectTimer = ticks;
		shakeAmount = amount;
		flashEnabled = flash;
	}
	
	public static void stopShake() {
		effectTimer = 0;
		shakeAmount = 0;
		flashEnabled = false;
	}
	
	public static void resetTouch() {
		keysPressed = 0;
		touchY = 0;
		touchId = -1;
	}
	
	/**
	 * Reports a level stream whose header is not 155; the load goes on.
	 */
	private static void fail() {
		System.out.println("bad level header");
	}
	
	public static boolean checkPendingLoad() {
		// Both a pending request and a completed load are needed. stateAfterLoad goes back to -1
		// after it is passed to setStage.
		if (loadRequested && loadFinished) {
			setStage(stateAfterLoad);
			loadRequested = false;
			stateAfterLoad = -1;
			return true;
		}
		return false;
	}
	
	/**
	 * Runs one loading step. Phase 0 loads the shared menu resources,
	 * phase 1 the resources of the current level. Each call advances
	 * step until stepLimit is reached.
	 */
	public static void updateLoading() {
		int i;
		if (loadMode == 0) {
			// Most menu steps build their sprite only when the field is null, so running this
			// sequence again keeps what is already loaded. Steps 0 to 2, 15 and 17 do nothing.
			switch (step) {
				case 0:
				case 1:
				case 2:
				default:
					break;
				case 3:
					if (bgSprite == null) {
						bgSprite = buildSprite(1, 1, false);
						break;
					}
					break;
				case 4:
					if (arrowSprite == null) {
						arrowSprite = buildSprite(2, 1, false);
						break;
					}
					break;
				case 5:
					// characterSprites are rebuilt on every pass from the even entries of
					// spriteIds, since spriteIds holds two ids per character.
					for (i = 0; i < characterSprites.length; i++) {
						characterSprites[i] = buildSprite(spriteIds[i << 1], 1, false);
					}
					break;
				case 6:
					if (titleSprite == null) {
						titleSprite = loadSpriteNoInit(3, 1, false, false);
						break;
					}
					break;
				case 7:
					if (rankSprite == null) {
						rankSprite = buildSprite(28, 1, true);
						break;
					}
					break;
				case 8:
					// If checkReady(false) returns false, needsClear is set, the settings are
					// reset and checkReady is called again with true.
					if (!(needsClear = !checkReady(false))) {
						break;
					} else {
						resetSettings();
						checkReady(true);
						break;
					}
				case 9:
					if (medalSprite == null) {
						medalSprite = buildSprite(5, 1, false);
						break;
					}
					break;
				case 10:
					if (logoSprite == null) {
						logoSprite = buildSprite(6, 1, false);
						break;
					}
					break;
				case 11:
					if (itemSprite == null) {
						itemSprite = buildSprite(7, 1, false);
						break;
					}
					break;
				case 12:
					if (timerIcons == null) {
						timerIcons = loadSpriteNoInit(8, 1, false, true);
						break;
					}
					break;
				case 13:
					// The two effect entities are created once, but their states are reset on
					// every pass; startConfirmDialog also resets the coin effect to state 3.
					if (Entity.coinEffect == null) {
						Entity.coinEffect = new Entity((byte)79, (byte)0, 0, 0, 0);
						Entity.coinEffect.mode = 0;
					}
					if (Entity.gemEffect == null) {
						Entity.gemEffect = new Entity((byte)80, (byte)0, 0, 0, 0);
						Entity.gemEffect.mode = 0;
					}
					Entity.coinEffect.setState(3, true);
					Entity.gemEffect.setState(5, true);
					break;
				case 14:
					if (effectSprite == null) {
						effectSprite = buildSprite(9, 1, false);
						break;
					}
					break;
				case 15:
					break;
				case 16:
					loadHud();
					if (Entity.player == null) {
						Entity.player = new Vehicle(0, 0, 0);
						break;
					}
					break;
				case 17:
					break;
				case 18:
					if (achievementIcons == null) {
						achievementIcons = buildSprite(12, 1, false);
						break;
					}
					break;
				case 19:
					if (hudIcons == null) {
						hudIcons = loadSpriteNoInit(24, 1, false, true);
						break;
					}
					break;
				case 20:
					if (overlaySprite == null) {
						overlaySprite = buildSprite(25, 1, false);
						break;
					}
					break;
				case 21:
					// digits[0] is the marker that the whole array is built. Mask 15 prepares sets
					// 0 to 3 of each of the resources from 31 on.
					if (digits[0] == null) {
						for (i = 0; i < digits.length; i++) {
							digits[i] = buildSprite(31 + i, 15, false);
						}
						break;
					}
					break;
				case 22:
					SceneController.closeResourceStream();
					// Tiles 0 to 16 come from resources 173 to 189; index 17 is skipped.
					for (i = 0; i < 18; i++) {
						if (i != 17 && tiles[i] == null) {
							tiles[i] = SceneController.readResource(173 + i, true);
						}
					}
					break;
				case 23:
					try {
						try {
							System.gc();
							Thread.sleep(100L);
						}
						catch (Exception ignored) { }
						if (menuBackground != null) {
							break;
						}
						// A level background that is already loaded is reused as the menu
						// background. If the image fails to load, the exception is swallowed and
						// menuBackground stays null.
						if (background != null) {
							menuBackground = background;
							break;
						}
						menuBackground = Image.createImage("/menu_bg.png");
					} catch (Exception ignored) {
						break;
					}
					break;
				case 24:
					loadButtons();
					break;
				case 25:
					SceneController.closeResourceStream();
					System.gc();
					break;
			}
		} else if (loadMode == 1) {
			// Fields of the level row used by these steps: [0] level stream resource, [1] tile set
			// id (negative for none), [9] and [10] pixel offsets, [11] parMoves, [14] data-block
			// resource or negative, [15] offset of the entity block in resource 74.
			int[] level = levelData[currentWorld][currentLevel];
			offsetX = level[9];
			offsetY = level[10];
			switch (step) {
				case 0:
					tileSet = null;
					System.gc();
					try {
						Thread.sleep(100L);
					} catch (Exception ignored) { }
					if (backBuffer == null) {
						// The back buffer is 192 by 240, which is 16 and 20 pixels larger than the
						// 176 by 220 view.
						backBuffer = Image.createImage(192, 240);
						break;
					}
					break;
				case 1:
					loadHud();
					// Worlds 4 and 5 use popupSprite in step 2 instead of terrainSprite.
					if (terrainSprite == null && currentWorld != 4 && currentWorld != 5) {
						terrainSprite = buildSprite(21, 1, false);
						liftFrames = terrainSprite;
					}
					break;
				case 2:
					if (popupSprite == null && (currentWorld == 4 || currentWorld == 5)) {
						popupSprite = buildSprite(22, 1, false);
						liftFrames = popupSprite;
					}
					if (pauseSprite == null) {
						pauseSprite = buildSprite(27, 1, false);
						break;
					}
					break;
				case 3:
					if (playerSprite == null) {
						playerSprite = buildSprite(23, 1, false);
						// the bonus stage draws the ball with frame 0 of the ball's sprite
						ballSprite = playerSprite;
					}
					break;
				case 4:
					if (hudIcons == null && currentWorld != 4 && currentWorld != 5) {
						// World 1 stage 3 skips loading hudIcons.
						if (currentWorld == 1 && currentLevel == 3) {
							break;
						}
						hudIcons = loadSpriteNoInit(24, 1, false, true);
						break;
					}
					break;
				case 5:
					if (currentWorld == 4) {
						swirlSprite = buildSprite(26, 1, false);
						// the swirl of the bonus stage plays channel 0 of this sprite
						swirlSprite.animId[0] = 0;
						swirlSprite.frameIndex[0] = 0;
						swirlSprite.frameTicks[0] = 0;
						swirlSprite.looping[0] = true;
						break;
					}
					break;
				case 6:
					if (overlaySprite == null) {
						overlaySprite = buildSprite(25, 1, false);
					}
					break;
				case 7:
					if (golferSprite == null) {
						// saveData holds two bytes per character starting at offset 38; the low nibble
						// or the high nibble of the second byte selects the set, depending on
						// whether the first byte (the plan) is zero.
						int character = saveData[26] & 0xFF;
						int plan = saveData[38 + (character << 1)] & 0xFF;
						int set = saveData[38 + (character << 1) + 1] & 0xFF;
						set = plan == 0 ? set & 0x0F : set >> 4;
						// Only the chosen set is prepared, through mask 1 << set. For character 2,
						// bytes 42 and 43 are read. With plan 0 and byte 0x31, set 1 is used and
						// the id comes from spriteIds[4]; with a non-zero plan, set 3 is used and
						// the id comes from spriteIds[5].
						golferSprite = buildSprite(spriteIds[(character << 1) + (plan == 0 ? 0 : 1)], 1 << set, false);
						golferSprite.selectSet(set);
						break;
					}
					break;
				case 8: {
					byte[] data = SceneController.readResource(74, false);
					// The block holds two count bytes, then 6-byte records: type, little-endian x,
					// little-endian y, then a state byte. The first count creates entities with
					// second argument 0 and the second count with 99. Positions are shifted by the
					// level offsets, as the camera is.
					int off = dataOffset + level[15];
					byte g1 = data[off++];
					byte g2 = data[off++];
					for (i = 0; i < g1; i++) {
						byte type = data[off++];
						short x = readShort(data, off); off += 2;
						short y = readShort(data, off); off += 2;
						int set = data[off++] & 0xFF;
						Entity ent = new Entity(type, (byte)0, x, y);
						ent.screen[0] -= offsetX;
						ent.screen[1] -= offsetY;
						ent.setState(set, true);
					}
					for (i = 0; i < g2; i++) {
						byte type = data[off++];
						short x = readShort(data, off); off += 2;
						short y = readShort(data, off); off += 2;
						int set = data[off++] & 0xFF;
						Entity ent = new Entity(type, (byte)99, x, y);
						ent.screen[0] -= offsetX;
						ent.screen[1] -= offsetY;
						ent.setState(set, true);
					}
					break;
				}
				case 9:
					resetScroll();
					if (level[1] < 0) {
						resetState();
					}
					// The raw level stream is read now and parsed in step 10, which releases it.
					pendingData = SceneController.readResource(level[0], false);
					break;
				case 10: {
					DataInputStream is = new DataInputStream(new ByteArrayInputStream(pendingData));
					try {
						levelStream = is;
						// A 4-byte header int is skipped before the short that is compared with
						// 155. Any exception thrown while parsing is swallowed, and loading
						// continues with the data blocks.
						is.readInt();
						short magic;
						if ((magic = levelStream.readShort()) != 155) {
							fail();
						}
						Geometry.loadLevelData();
						if (levelStream != null) {
							levelStream.close();
							levelStream = null;
						}
					}
					catch (Exception ignored) { }
					if (level[14] >= 0) {
						SceneController.loadDataBlocks(SceneController.readResource(level[14], true));
					}
					// parMoves comes from field 11 of the level row.
					parMoves = level[11];
					pendingData = null;
					System.gc();
					break;
				}
				case 11:
					if (currentWorld == 4) {
						// The base, middle and top layers are three consecutive resources: id,
						// id+1 and id+2. Worlds 4 and 5 take their ids from row 3 of levelIds.
						pendingData = SceneController.readResource(levelIds[3][0], false);
						break;
					} else if (currentWorld == 5) {
						pendingData = SceneController.readResource(levelIds[3][1], false);
						break;
					} else {
						pendingData = SceneController.readResource(levelIds[currentWorld][currentLevel], false);
						break;
					}
				case 12:
					if (currentWorld == 4) {
						tileDataB = SceneController.readResource(levelIds[3][0] + 1, false);
						break;
					} else if (currentWorld == 5) {
						tileDataB = SceneController.readResource(levelIds[3][1] + 1, false);
						break;
					} else {
						tileDataB = SceneController.readResource(levelIds[currentWorld][currentLevel] + 1, false);
						break;
					}
				case 13:
					if (currentWorld == 4) {
						tileDataC = SceneController.readResource(levelIds[3][0] + 2, false);
						break;
					} else if (currentWorld == 5) {
						tileDataC = SceneController.readResource(levelIds[3][1] + 2, false);
						break;
					} else {
						tileDataC = SceneController.readResource(levelIds[currentWorld][currentLevel] + 2, true);
						break;
					}
				case 14:
					// The raw layer buffers are dropped right after parsing. loadTileMap also
					// rebuilds tileFlags, which step 15 and step 16 rely on.
					loadTileMap(pendingData, tileDataB, tileDataC, null);
					pendingData = null;
					tileDataB = null;
					tileDataC = null;
					tileDataD = null;
					break;
				case 15:
					if (stageSprite == null && currentWorld != 4 && currentWorld != 5) {
						stageSprite = buildSprite(10, 1, false);
					}
					Entity.hero = new Entity((byte)72, (byte)0, Entity.player.world);
					// Tile sets 72 and 73 load map data from resources 70 and 71; any other value
					// leaves pendingData null and loads nothing.
					if ((tileSetId = level[1]) == 72) {
						pendingData = SceneController.readResource(70, true);
					} else if (tileSetId == 73) {
						pendingData = SceneController.readResource(71, true);
					}
					if (pendingData != null) {
						loadMapData(pendingData);
					}
					pendingData = null;
					break;
				case 16:
					if (level[1] >= 0) {
						mapData = null;
						// filterByTiles is on only around this one build, so only tile set modules
						// flagged by the layers and map data are prepared in set blockId.
						// tileFlags is then released.
						filterByTiles = true;
						tileSet = buildSprite(level[1], 1 << blockId, true);
						tileSet.selectSet(blockId);
						filterByTiles = false;
						tileFlags = null;
					}
					break;
				case 17:
					if (!LevelRenderer.isLoaded()) {
						// The chunks from resource 69 are loaded only while the renderer reports
						// nothing loaded.
						LevelRenderer.loadChunks(pendingData = SceneController.readResource(69, false));
						pendingData = null;
					}
					if (mapData == null) {
						if (tileSetId == 72) {
							pendingData = SceneController.readResource(70, true);
						} else if (tileSetId == 73) {
							pendingData = SceneController.readResource(71, true);
						}
						if (pendingData != null) {
							loadMapData(pendingData);
						}
					}
					break;
				case 18:
					Entity.targetMarker = new Entity((byte)76, (byte)0, 0, 0, 0);
					Entity.targetMarker.active = false;
					break;
				case 19:
					// Sprites not requested in the keep masks are dropped before steps 20 and on
					// load the missing ones. loadIndex is zeroed so phase 0 scans from entry 0.
					releaseUnused();
					loadIndex = 0;
					System.gc();
					break;
				case 55:
					System.gc();
					break;
				case 56:
					break;
				default:
					// steps 20..42 load entitySprites, steps 43..54 load sprites2
					if (step >= 20 && step < 43 && advanceLoad(0)) {
						step = 42;
					}
					if (step >= 43 && advanceLoad(1)) {
						step = 54;
					}
					break;
			}
		}
		// Every call that is not finished advances step by one and pauses about 100 ms. The
		// resource stream is closed and loadFinished set once step reaches stepLimit.
		if (!loadFinished) {
			step++;
			try {
				System.gc();
				Thread.sleep(100L);
			}
			catch (Exception ignored) { }
			if (step >= stepLimit) {
				SceneController.closeResourceStream();
				loadFinished = true;
			}
		}
	}
	
	public static Animation buildSprite(int resId, int mask, boolean closeAfter) {
		// Builds with frameOffset 0 and the modules prepared.
		return buildSprite(resId, mask, 0, closeAfter, false);
	}
	
	private static Animation loadSpriteNoInit(int resId, int mask, boolean keep, boolean noInit) {
		// The keep argument is ignored and mask is always 1; when noInit is true the frames are left
		// unprepared.
		return buildSprite(resId, 1, 0, false, noInit);
	}
	
	/**
	 * Builds an animation from a resource id. Unless noInit is set, the
	 * modules of every set whose bit is in mask are prepared and the
	 * animation is finished; while filterByTiles is on, only modules
	 * flagged in tileFlags are prepared.
	 */
	private static Animation buildSprite(int resId, int mask, int frameOffset, boolean closeAfter, boolean noInit) {
		Animation anim = new Animation(SceneController.readResource(resId, closeAfter), 0, 0);
		if (!noInit) {
			// Bit n of mask selects set n, so 1 << 3 prepares only set 3 and 15 prepares sets 0 to
			// 3. Sets outside mask keep null module arrays.
			for (int set = 0; set < anim.setCount; set++) {
				if (((mask >> set) & 1) != 0) {
					if (anim.moduleCount != 0) {
						int last = anim.moduleCount - 1;
						if (anim.moduleImages == null) {
							anim.moduleImages = new Image[anim.setCount][];
						}
						if (anim.moduleImages[set] == null) {
							anim.moduleImages[set] = new Image[anim.moduleCount];
						}
						if (Animation.scratch == null) {
							// A single 4096-int scratch buffer is created once in Animation and
							// shared by all builds.
							Animation.scratch = new int[4096];
						}
						// The set being prepared becomes current for the getFrameData calls, and
						// the caller's selected set is restored afterwards.
						int savedSet = anim.currentSet;
						anim.currentSet = set;
						for (int module = 0; module <= last; module++) {
							// Modules whose index is not flagged as used by the map are skipped, so
							// they stay null.
							if (filterByTiles && tileFlags != null && tileFlags[module] <= 0) {
								continue;
							}
							int w = anim.moduleWidths[module] & 0xFF;
							int h = anim.moduleHeights[module] & 0xFF;
							// Modules with a zero width or height, and modules for which
							// getFrameData returns null, are left empty.
							if (w > 0 && h > 0) {
								int[] pixels = anim.getFrameData(module);
								if (pixels != null) {
									// Mode 0 turns the pixels into an Image. Other modes keep the
									// raw pixel array, with alpha 255 and flag 0 for each module.
									if (anim.mode == 0) {
										anim.moduleImages[set][module] = Animation.buildImage(pixels, w, h, anim.transparent);
									} else {
										if (anim.modulePixels == null) {
											anim.modulePixels = new int[anim.setCount][][];
											anim.moduleAlpha = new int[anim.setCount][];
											anim.moduleFlags = new byte[anim.setCount][];
										}
										if (anim.modulePixels[anim.currentSet] == null) {
											anim.modulePixels[anim.currentSet] = new int[anim.moduleCount][];
											anim.moduleAlpha[anim.currentSet] = new int[anim.moduleCount];
											anim.moduleFlags[anim.currentSet] = new byte[anim.moduleCount];
										}
										anim.modulePixels[anim.currentSet][module] = pixels;
										anim.moduleAlpha[anim.currentSet][module] = 255;
										anim.moduleFlags[anim.currentSet][module] = 0;
									}
								}
							}
						}
						anim.currentSet = savedSet;
					}
				}
			}
			// finish runs whenever noInit is false, even if mask selected no set.
			anim.finish();
		}
		return anim;
	}
	
	private static void loadHud() {
		// Byte 27 of saveData selects the HUD set. The HUD sprite is rebuilt only when that set
		// differs from the one already selected, and menu step 16 and level step 1 both call this.
		int setNo = saveData[27] & 0xFF;
		if (hudSprite != null && hudSprite.currentSet != setNo) {
			hudSprite = null;
		}
		if (hudSprite == null) {
			hudSprite = buildSprite(11, 1 << setNo, false);
			hudSprite.selectSet(setNo);
		}
	}
	
	public static void loadButtons() {
		// menuIcons[0] is the marker that the buttons are built. Each of the 8 buttons reads
		// resource 13 + i, and a button whose mask stays 0 is not built.
		if (menuIcons[0] == null) {
			SceneController.closeResourceStream();
			for (int i = 0; i < 8; i++) {
				int flags = 0;
				if (i < 2) {
					flags = 1;
				}
				else {
					// Buttons 0 and 1 always use set 0. For the others, the masks of all matching
					// nodes are ORed: a button with an unlocked item and a locked item 6 gets 2|4
					// = 6, which prepares sets 1 and 2.
					for (int j = 0; j < mapNodes.length / 5; j++) {
						if (mapNodes[5 * j + 2] == i) {
							// Each map node record is 5 ints; field 2 picks the button and field 0
							// the item. Unlocked items request set 2, item 6 set 4 when locked,
							// and other items set 1.
							flags |= isUnlocked(mapNodes[5 * j]) ? (2) : (mapNodes[5 * j] == 6 ? 4 : 1);
						}
					}
				}
				if (flags != 0) {
					menuIcons[i] = buildSprite(13 + i, flags, false);
				}
			}
			menuAnimation = menuIcons[0];
		}
	}
	
	public static void initScrollList(int menuId, int[] entries, int visible) {
		menuItems = entries;
		itemCount = entries.length;
		visibleCount = visible;
		// A saved index past the last entry falls back to 0.
		if ((selectedIndex = menuId < 0 ? 0 : menuSelections[menuId]) >= itemCount) {
			selectedIndex = 0;
		}
		scrollTop = 0;
		// The list scrolls so that the selection sits on the last visible row. With 4 visible rows
		// and selection 6, scrollTop is 3, showing rows 3 to 6.
		if (selectedIndex > visibleCount - 1) {
			scrollTop = selectedIndex - (visibleCount - 1);
		}
		// scrollAnim equal to scrollTarget (21) means no movement is running, and only then is
		// input accepted.
		scrollTarget = 21;
		scrollAnim = 21;
		highlightWidth = -1;
	}
	
	public static void updateScroll() {
		if (scrollAnim == scrollTarget) {
			// Keys in mask 0x4004 move up and keys in 0x20100 move down; if both are pressed, both
			// moves run in the same call.
			if ((keysPressed & 0x4004) != 0) {
				selectedIndex--;
				playSound(-1, true);
				scrolledTop = false;
				if (selectedIndex < scrollTop) {
					scrollTop--;
					scrolledTop = true;
				}
				scrollAnim = 0;
				scrollDown = false;
				if (selectedIndex < 0) {
					scrollAnim = scrollTarget;
					selectedIndex = itemCount - 1;
					// Moving up past entry 0 wraps to the last entry and scrolls to max(0,
					// itemCount - visibleCount), for example 10 items with 4 visible gives 6. The
					// wrap skips the animation.
					scrollTop = 0 > itemCount - visibleCount ? 0 : itemCount - visibleCount;
					highlightWidth = -1;
				}
			}
			if ((keysPressed & 0x20100) != 0) {
				selectedIndex++;
				playSound(-1, true);
				scrolledTop = false;
				if (selectedIndex > scrollTop + visibleCount - 1) {
					scrollTop++;
					scrolledTop = true;
				}
				scrollAnim = 0;
				scrollDown = true;
				if (selectedIndex == itemCount) {
					scrollAnim = scrollTarget;
					selectedIndex = 0;
					scrollTop = 0;
					highlightWidth = -1;
				}
			}
		}
		if (scrollAnim < scrollTarget) {
			// The animation advances 12 per call, going 0, 12, 21, so a move takes two calls to
			// settle.
			scrollAnim += 12;
			if (scrollAnim > scrollTarget) {
				scrollAnim = scrollTarget;
			}
		}
	}
	
	public static void skipBlock() {
		// The byte after the opcode is a block number. A matching block is simply entered, while
		// any other block is skipped instruction by instruction up to the opcode-8 end, which is
		// left for runScript to consume.
		byte block = script[scriptPos + 1];
		scriptPos += 2;
		if (block != blockId) {
			while (scriptPos < script.length) {
				if (script[scriptPos] == 8) {
					break;
				}
				scriptPos += getScriptOpLength();
			}
			return;
		}
	}
	
	/**
	 * The length of the runScript instruction at scriptPos: 7 for a pan to a point, 4 for a
	 * timed wait, 1 for the block end, else 2 or 3 bytes as runScript steps over them.
	 */
	static int getScriptOpLength() {
		byte opcode = script[scriptPos];
		if (opcode == 3) {
			// Opcode 7 takes 2 bytes (opcode and block number), the same as the default.
			return script[scriptPos + 2] == 25 ? 7 : 3;
		}
		if (opcode == 5 && script[scriptPos + 1] == 39) {
			return 4;
		}
		return opcode == 8 ? 1 : 2;
	}
	
	/**
	 * The lengths of the data-block opcodes (SceneController.loadDataBlocks, GameWorld); every
	 * unlisted opcode is taken as one byte long.
	 */
	public static int getOpcodeLength(int opcode) {
		if (opcode == 17) {
			return 6;
		}
		if (opcode == 15) {
			return 3;
		}
		if (opcode == 26) {
			return 4;
		}
		if (opcode == 27) {
			return 2;
		}
		if (opcode == 28) {
			return 2;
		}
		if (opcode == 39) {
			return 3;
		}
		if (opcode == 25) {
			return 5;
		}
		if (opcode == 43) {
			return 2;
		}
		if (opcode == 44) {
			return 3;
		}
		if (opcode == 45) {
			return 3;
		}
		if (opcode == 46) {
			return 3;
		}
		if (opcode == 47) {
			return 2;
		}
		if (opcode == 48) {
			return 2;
		}
		if (opcode == 49) {
			return 2;
		}
		if (opcode == 50) {
			return 2;
		}
		return 1;
	}
	
	public static boolean hasScript() {
		// True while a script is loaded and scriptPos has not passed its end.
		if (script != null && scriptPos < script.length) {
			return true;
		}
		return false;
	}
	
	/**
	 * Runs script instructions until one of them has to wait or the
	 * script ends.
	 */
	public static void runScript() {
		// Only opcode 7, opcode 8 and a camera instruction with kind 21 and subKind 24 set again.
		// After any other instruction the call returns, so most instructions run once per call.
		int again = 1;
		while (again != 0) {
			again = 0;
			if (script == null || scriptPos >= script.length) {
				break;
			}
			// Wait 1 ends when soundDone is false, wait 2 when the player's state is 1, wait 3
			// when effectDone is false, and wait 4 when the clock passes waitUntil. While a wait
			// holds, nothing is read.
			if (waitType == 1) {
				if (!soundDone) {
					waitType = 0;
				}
			}
			else if (waitType == 2) {
				if (Entity.player.state == 1) {
					waitType = 0;
				}
			}
			else if (waitType == 3) {
				if (!effectDone) {
					waitType = 0;
				}
			}
			else if (waitType == 4 && System.currentTimeMillis() > waitUntil) {
				waitType = 0;
			}
			if (waitType != 0) {
				break;
			}
			switch (script[scriptPos]) {
				case 1:
					int recordOffset = 57 + 4 * currentWorld;
					// The scene starts only when the world's best rank byte is 0 or negative;
					// otherwise the scene is skipped (a replay of a ranked world).
					if (saveData[recordOffset] <= 0) {
						int textIndex = script[scriptPos + 1] & 0xff;
						SceneController.startText(texts[scriptIds[textIndex]], 0);
					}
					scriptPos += 2;
				break;
				case 2:
					// Same gate on the world's save byte as opcode 1, but the text starts in mode
					// 1.
					if (saveData[57 + 4 * currentWorld] <= 0) {
						int textIndex = script[scriptPos + 1] & 0xff;
						SceneController.startText(texts[scriptIds[textIndex]], 1);
					}
					scriptPos += 2;
				break;
				case 3:
					byte kind = script[scriptPos + 1];
					byte subKind = script[scriptPos + 2];
					int x = 0;
					int y = 0;
					if (subKind == 25) {
						// A point target is two little-endian 16-bit values after kind and
						// subKind, so the bytes 0x10 0x01 give 272.
						x = script[scriptPos + 3] & 255 | (script[scriptPos + 4] & 255) << 8;
						y = script[scriptPos + 5] & 255 | (script[scriptPos + 6] & 255) << 8;
						scriptPos += 7;
					}
					else {
						scriptPos += 3;
					}
					// Kinds other than 19, 20 and 21 only consume their bytes. Kind 21 with
					// subKind 22 sets speed 1000 and camera state 1; with subKind 24 it sets speed
					// 5 and state 2 and goes on to the next instruction.
					if (kind != 19 && kind != 20) {
						if (kind == 21) {
							if (subKind == 22) {
								cameraSpeed = 1000;
								cameraState = 1;
							} else if (subKind == 24) {
								again = 1;
								cameraSpeed = 5;
								cameraState = 2;
							}
						}
						break;
					} else {
						int[] target = new int[2];
						if (subKind == 25) {
							target[0] = x - offsetX;
							target[1] = y - offsetY;
						}
						else if (subKind == 22) {
							if (Entity.player.state == 0) {
								// When the player's state is 0, its own screen array is used as
								// the target; it is only read.
								target = Entity.player.screen;
							} else {
								SceneController.isoToScreen(Entity.player.world, target);
							}
						}
						else if (subKind == 23) {
							target = Entity.anchor.screen;
						}
						else if (subKind == 24) {
							SceneController.isoToScreen(Entity.player.getTrailPoint(), target);
						}
						cameraState = 0;
						if (kind == 19) {
							centerCamera(target);
							break;
						}
						// Kind 20 sets up a pan in state 3. The end point is the centred target
						// after clampCamera, found by moving the camera there briefly and then
						// putting it back.
						cameraState = 3;
						moveTick = 0;
						panStartX = cameraX;
						panStartY = cameraY;
						targetX = target[0] - 88;
						targetY = target[1] - 110;
						int cx = cameraX;
						int cy = cameraY;
						cameraX = targetX;
						cameraY = targetY;
						clampCamera();
						targetX = cameraX;
						targetY = cameraY;
						cameraX = cx;
						cameraY = cy;
						break;
					}
				case 5:
					byte waitKind = script[scriptPos + 1];
					scriptPos += 2;
					if (waitKind == 36) {
						waitType = 1;
					}
					else if (waitKind == 37) {
						waitType = 2;
					}
					else if (waitKind == 38) {
						waitType = 3;
					}
					else if (waitKind == 39) {
						// The wait in milliseconds is a little-endian 16-bit value after the kind
						// byte. Wait kinds other than 36 to 39 consume two bytes and do not wait.
						int delay = script[scriptPos] & 255 | (script[scriptPos + 1] & 255) << 8;
						scriptPos += 2;
						waitType = 4;
						waitUntil = System.currentTimeMillis() + delay;
					}
				break;
				case 6:
					scriptPos += 2;
				break;
				case 7:
					again = 1;
					skipBlock();
				break;
				case 8:
					again = 1;
					scriptPos++;
				break;
			}
			if (scriptPos >= script.length) {
				// viewMode goes to 0 once the last instruction is consumed.
				viewMode = 0;
			}
		}
	}
	
	public static void startDialog(int textId) {
		inDialog = true;
		dialogMode = 0;
		dialogId = textId;
		// dialogIndex -1 and dialogDirty mark a dialog that has not been laid out yet.
		dialogIndex = -1;
		dialogDirty = true;
	}
	
	/**
	 * Opens the dialog in mode 1 for `textId` and restarts the bonus
	 * animation.
	 */
	public static void startConfirmDialog(int textId, boolean flag) {
		inDialog = true;
		dialogMode = 1;
		dialogId = textId;
		dialogIndex = -1;
		dialogAccepted = false;
		dialogDirty = true;
		Entity.coinEffect.setState(3, true);
	}
	
	/**
	 * The timed worlds go from play straight to the results, past the summary that animates the
	 * rank, so the results page shows the rank reached at once.
	 */
	public static void prepareResults() {
		rankDelay = -1;
	}
	
	public static int readInt(byte[] data, int offset) {
		// Little-endian: the bytes 01 02 00 00 give 513.
		return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
	}
	
	private static short readShort(byte[] data, int offset) {
		// The cast keeps the sign, so FF FF gives -1 and a coordinate can be negative.
		return (short)(data[offset] & 0xff | (data[offset + 1] & 0xff) << 8);
	}
	
	public static String format(String text, String arg) {
		return formatArgs(text, new String[] {arg});
	}
	
	/**
	 * Replaces each % followed by one digit n with args[n]. A % before a non-digit, or at the end
	 * of the text, is kept as it is. For example, "Hole %0 of %1" with {"3","9"} gives "Hole 3 of
	 * 9". Every digit used must be a valid index into args.
	 */
	public static String formatArgs(String text, String[] args) {
		String result = "";
		// Text without % is returned unchanged.
		if (text.indexOf('%') < 0) {
			return text;
		}
		int start = 0;
		int pos = 0;
		do {
			if ((pos = text.indexOf('%', pos)) >= 0) {
				if (pos != text.length() - 1) {
					int digit;
					if ((digit = text.charAt(pos + 1) - '0') < 0 || digit > 9) {
						pos++;
						continue;
					}
					result = new StringBuffer().append(result).append(text.substring(start, pos)).toString();
					result = new StringBuffer().append(result).append(args[digit]).toString();
					start = pos + 2;
					pos = start;
					continue;
				}
			}
			result = new StringBuffer().append(result).append(text.substring(start)).toString();
			pos = -1;
		}
		while (pos >= 0);
		return result;
	}
	
	public static void vibrate(int duration) {
		// Vibration happens only while saveData byte 56 is non-zero; the duration is in
		// milliseconds, as MIDP expects.
		if (saveData[56] != 0) {
			Display.getDisplay(GameMidlet.instance).vibrate(duration);
		}
	}
	
	static void initWave(boolean reverse) {
		int rnd;
		// The starting phase is a random angle. A reverse wave grows from amplitude 0 by +2, and a
		// forward one shrinks from 20 by -2.
		waveAngle = ((rnd = random.nextInt()) < 0 ? -rnd : rnd) % 180;
		waveAmp = reverse ? 0 : 20;
		waveDir = reverse ? 2 : -2;
	}
	
	static boolean drawWave(Graphics g) {
		// The scene is rendered into the back buffer once, on the first call, and the step then
		// drops from 2 to 1 in size. A forward wave goes 20, 18, 17 and so on.
		if (waveDir == 2 || waveDir == -2) {
			SceneController.renderScene(false, false);
			if (waveDir == 2) {
				waveDir = 1;
			} else {
				waveDir = -1;
			}
		}
		g.setColor(0xFF000000);
		g.fillRect(0, 0, 176, 220);
		int angle = waveAngle;
		// Each 2-pixel strip is clipped and drawn shifted by its own offset, with the angle rising
		// 8 degrees per strip. An anchor of 20 is TOP|LEFT (16|4).
		for (int row = 0; row <= 220; row += 2) {
			angle = (angle + 8) % 360;
			// MathUtil.cos is scaled by 4096, so shifting right by 12 scales the offset to
			// pixels, giving at most waveAmp, which is 20.
			waveOffset = MathUtil.cos(90 - angle) * waveAmp >> 12;
			setClip(g, waveOffset, row, 176 - waveOffset, 2);
			g.drawImage(backBuffer, waveOffset, 0, 20);
			setClip(g, 0, row, waveOffset, 2);
			g.drawImage(backBuffer, waveOffset, 0, 20);
		}
		// The phase moves 30 degrees per call, which makes the wave travel.
		waveAngle = (waveAngle + 30) % 360;
		// The wave ends, returning true, once the amplitude leaves 0 to 20. waveDir 0 then marks
		// it as idle.
		if ((waveAmp += waveDir) > 20 || waveAmp < 0) {
			resetScroll();
			waveDir = 0;
			return true;
		}
		return false;
	}
}
