import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The shared state of the game: the statics that every screen reads and writes, the saved data,
 * and the constant tables.
 */
class GameState {
	static Animation achievementIcons;
	static long newAchievements;
	static boolean alarmTriggered;
	static boolean allDone;
	static Animation swirlSprite;
	static int trailSteps;
	static Animation arrowSprite;
	static int[][] availableOptions = new int[3][];
	static Image backBuffer;
	static Image background;
	static Animation ballSprite;
	static int[] bonusDrops;
	static int bonusTimer;
	static int bonusPoints;
	static byte[] baseLayer;
	static Animation bgSprite;
	static int blockId;
	static long boardSeed;
	static int bonusA;
	static boolean bonusActive;
	static int bonusB;
	static int bonusCombo;
	static int bonusPhase;
	static int bonusScore;
	static int bonusStage = -1;
	static boolean bossActive;
	static int bufferRow;
	static int camWait;
	static int camX;
	static int camY;
	static boolean cameraMoved;
	static int[] ballPos;
	static int cameraSpeed;
	static int cameraState;
	static int[] ballVel;
	static int cameraX;
	static int cameraY;
	static int wantedTrailSteps;
	static boolean campaignComplete;
	static boolean carryOver;
	static int cheatProgress;
	static boolean cheatsEnabled;
	static Animation[] characterSprites = new Animation[3];
	static byte[][] chunks;
	static boolean clearScreen;
	static int coinTotal;
	static int coins;
	static int countdown;
	/**
	 * Achievement bits 3 and 4 sit between the score marks (bits 0-2) and medalBit 5.
	 */
	static int worldBit = 3;
	static boolean crashed;
	static String creditsText;
	static int currentLevel;
	static int currentState;
	static int currentTrack;
	static int currentWorld;
	static boolean cutscenePlaying;
	static int dataOffset;
	static boolean debugControls;
	static boolean dialogAccepted;
	static boolean dialogClosed;
	static boolean dialogDirty;
	static int dialogId;
	static int dialogIndex;
	static int dialogMode;
	static int dialogValue;
	static Animation[] digits = new Animation[2];
	static boolean drawLoading;
	static int drawnFirstCol;
	static int drawnFirstRow;
	static int drawnLastCol;
	static int drawnLastRow;
	static boolean effectDone;
	static Animation effectSprite;
	static int effectTimer;
	static long elapsed;
	static long elapsedTime;
	static byte[] entityData;
	static int eventCounter;
	static int eventFlags;
	static boolean exitReached;
	static byte[] extraLayer;
	static boolean filterByTiles;
	static boolean flag;
	static boolean flagB;
	static boolean flashEnabled;
	static int camClampX;
	static int camClampY;
	/**
	 * This font is plain and small (style 0, size 8).
	 */
	static Font font = new Font(0, 8);
	static int frameCounter;
	static int[][][] frameData;
	static long frameDelta;
	static int gameMode;
	static int gateIndex;
	static int gemTotal;
	static int gems;
	static Graphics graphics;
	static int gridHeight;
	static int gridWidth;
	static boolean hasTarget;
	static int height;
	static int[][] heights;
	static boolean hideMenuArrows;
	static boolean hideWorld;
	static int highlightWidth;
	static boolean highscorePageShown;
	static int hintCols;
	static int hintFrames;
	static int hintRows;
	static int hintX;
	static int hintY;
	static boolean hit;
	static int[] hitPoint = new int[2];
	static int hudA;
	static int hudB;
	static Animation hudIcons;
	static int hudMode;
	static Animation hudSprite;
	static boolean inDialog;
	static boolean inMenu;
	static int infoPage;
	static int inputLock;
	static boolean inputLocked;
	static boolean introPending;
	static boolean introRunning;
	static int introStartTime;
	static boolean introStarted;
	static int itemCount;
	static Animation itemSprite;
	static int keep1;
	static int keep2;
	static int keysHeld;
	static int keysPressed;
	static int openPack;
	static long lastInputTime;
	static int lastScore;
	static int lastSteer;
	static int levelBase;
	static byte[] levelBuffer;
	static boolean levelComplete;
	static boolean levelEnded;
	static boolean levelFailed;
	static int levelFlags;
	static Animation rankSprite;
	static int levelIndex;
	static int[] levelMoves = new int[32];
	static int levelOffset;
	static boolean levelReplay;
	static long levelStartTime;
	static DataInputStream levelStream;
	static boolean levelWon;
	static Animation liftFrames;
	static int[] lineData;
	static int[] lineX;
	static int[] lineY;
	static int[] lineZ;
	static boolean loadFinished;
	static int loadIndex;
	static int loadMode;
	static boolean loadRequested;
	static int loaded1;
	static int loaded2;
	static boolean loadingActive;
	static Animation loadingSprite;
	static boolean lockedFlag;
	static Animation logoSprite;
	static byte[] mapData;
	static int mapHeight;
	static int mapOriginX;
	static int mapOriginY;
	static boolean mapOverlay;
	static int mapWidth;
	static int[] masks;
	static int maxWidth;
	static int maxX;
	static int maxY;
	/**
	 * This is one achievement bit, since moveBit is 6.
	 */
	static int medalBit = 5;
	/**
	 * These are bits 10 and 11, one per entry of streakMarks, and the last of the 12 achievements.
	 */
	static int streakBit = 10;
	static Animation medalSprite;
	static Animation menuAnimation;
	static Image menuBackground;
	static long menuEnterTime;
	static Animation[] menuIcons = new Animation[8];
	static int[] menuItems;
	static boolean menuLocked;
	static int mapScroll;
	static boolean menuOpen;
	static int[] menuSelections = new int[16];
	static boolean messagePending;
	static int[] hudOffsets = new int[6];
	static boolean[] hudVisible = new boolean[6];
	static byte[] middleLayer;
	static int mode;
	static int moveCount;
	static int moveTick;
	static boolean softKeyBar;
	static int msgLeft;
	static int msgRight;
	static boolean needsClear;
	static boolean needsRedraw;
	static int nextState;
	static boolean npcBusy;
	static Animation golferSprite;
	static int[] objData;
	static byte[] objType;
	static int offsetX;
	static int offsetY;
	static Animation overlay;
	static Animation overlaySprite;
	static int pageIndex;
	static int pageMode;
	static int pageSub;
	static int parMoves;
	static Animation pauseSprite;
	static long pauseStart;
	static int pauseTimer;
	static boolean paused;
	static boolean pausedBySystem;
	static byte[] pendingData;
	static int tileSetId;
	static boolean pendingStage;
	static Animation playerSprite;
	static boolean popupDone;
	static Animation popupSprite;
	static int positionX;
	static int positionY;
	static int nextWorld;
	static int nextLevel;
	static int previewIndex;
	static int previousScore;
	static int previousState;
	static int raceMode;
	static boolean raceStarted;
	static int rand;
	static Random random = new Random();
	static int randomRoll;
	static int randomValue;
	static boolean rankAnimating;
	static int rankDelay;
	static boolean rankForward;
	static int rankIconX;
	static int rankIconY;
	/**
	 * These are bits 6 and 7, one per entry of moveMarks.
	 */
	static int moveBit = 6;
	static boolean rankSkipped;
	static int rankStart;
	static int reachedMarks;
	static int renderMode;
	static boolean replayActive;
	static InputStream resourceStream;
	static boolean resultPageShown;
	static boolean resultShown;
	static boolean resumeFlag;
	static long resumeTime;
	static boolean resumingWorld;
	static int returnFlag;
	static int activeLayer;
	/**
	 * Offsets: 2 owned items, 8 coins, 12 points, 22 achievements, 26 character, 27-29 loadout, 30
	 * hidden items, 32-35 unlock masks, 44 colours, 45 two bytes per character, 56 vibration.
	 */
	static byte[] saveData = new byte[96];
	static byte[] savedPositionX = new byte[8];
	static byte[] savedPositionY = new byte[8];
	static Object savedWorld;
	static int panStartX;
	static int panStartY;
	static Entity sceneHead;
	static int score;
	static int scoreFactor;
	static int[] scratch = new int[3];
	static int viewX;
	static int viewY;
	static byte[] script;
	static int scriptPos;
	static int scrollAnim;
	static int scrollDelta;
	static boolean scrollDown;
	static boolean scrollFlag;
	static int scrollPos;
	static int scrollSpeed;
	static int scrollTarget;
	static int scrollTop;
	static int scrollX;
	static int scrollY;
	static boolean scrolledTop;
	static int[] gatePoints;
	static int[][] polygons;
	static int selectedEntry;
	static int selectedIndex;
	static int selectedLevel;
	static int selectedWorld;
	static int shakeAmount;
	static int waveAmp;
	static int waveAngle;
	static int waveDir;
	static int waveOffset;
	static int slotIndex;
	static boolean soundDone;
	static boolean soundEnabled;
	static boolean soundInited;
	static int[] sparkles = new int[10];
	/** The aiming preview's speed (Vehicle.begin): one cell a tick. */
	static int speed = 0x10000;
	static Image splashImage;
	static Animation[] entitySprites = new Animation[32];
	static Animation[] sprites2 = new Animation[8];
	static boolean stageChanged;
	static boolean stagePending;
	static Animation stageSprite;
	static int startPoint;
	static long startTime;
	static int stateAfterLoad;
	static int steer;
	static int step;
	static int stepLimit;
	/**
	 * These are bits 8 and 9, one per entry of holeInOneMarks.
	 */
	static int holeInOneBit = 8;
	static int streamPos;
	static boolean summaryDone;
	static long stateTimer;
	static Entity targetActor;
	static int[] targetPos = new int[3];
	static int targetX;
	static int targetY;
	static Animation terrainSprite;
	static boolean textActive;
	static byte[] textBytes;
	static boolean textDone;
	static int textLen;
	static int textPos;
	static int textKind;
	static String textValue;
	/**
	 * Text ids run up to 311; the highest used here is 288.
	 */
	static String[] texts = new String[312];
	static int theme;
	static int tileCount;
	static byte[] tileDataB;
	static byte[] tileDataC;
	static byte[] tileDataD;
	static byte[] tileFlags;
	static byte[] tileIds;
	static Animation tileSet;
	static int[] tileTable;
	static byte[][] tiles = new byte[18][];
	static int tilt;
	static int timeA;
	static int timeB;
	static int timeLimit;
	static Animation timerIcons;
	static boolean timerStopped;
	/**
	 * This font is bold and medium (style 1, size 0).
	 */
	static Font titleFont = new Font(1, 0);
	static Animation titleSprite;
	static byte[] topLayer;
	static int touchId;
	static int touchY;
	static int travelDistance;
	static int unlockMask;
	static int updateSteps;
	static boolean useTitleFont;
	static int viewMode;
	static int[] viewPoint = new int[3];
	static int visibleCount;
	static int waitType;
	static long waitUntil;
	static boolean wasPaused;
	static int width;
	static boolean worldActive;
	static int worldMode;

	/**
	 * There is one entry per hole index levelBase + levelOffset, at most 32. The masks hold pickup
	 * ids 0-31, and the counts hold the rest.
	 */
	static int[] coinMasks = new int[32];
	static int[] coinCounts = new int[32];
	static int[] starMasks = new int[32];
	static int[] starCounts = new int[32];
	/**
	 * There is at most one player, and onPause closes it before the next one starts.
	 */
	static Player player;

	/** Plays sound id (-1 is the move sound) from the SOUNDS pack while sound is on, once or looped. */
	static void playSound(int id, boolean once) {
		if (!soundEnabled) {
			return;
		}
		// Closes any sound still playing, so at most one player exists.
		onPause();
		currentTrack = id;
		try {
			// Sound id uses resource 151 + id, so the move sound (-1) is resource 150.
			player = Manager.createPlayer(new java.io.ByteArrayInputStream(SceneController.readResource(151 + id, true)), "audio/x-wav");
			player.realize();
			// A loop count of -1 loops until the player is closed.
			player.setLoopCount(once ? 1 : -1);
			player.start();
		} catch (Exception e) {
		}
	}

	/** Stops the sound that plays. */
	static void onPause() {
		try {
			if (player != null) {
				player.close();
			}
		} catch (Exception e) {
		}
		// player is set to null even when close failed, so isSoundPlaying then reports false.
		player = null;
	}

	static boolean isSoundPlaying() {
		return player != null && player.getState() == Player.STARTED;
	}

	/** Loads the saved bytes from the record store, or the defaults on a first start. */
	static void loadSaveData() {
		// A store error leaves saveData unchanged and is not reported.
		try {
			// true creates an empty store on a first start.
			RecordStore store = RecordStore.openRecordStore("profile", true);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				// At most 96 bytes are copied. A shorter record leaves the rest of saveData as it
				// was.
				System.arraycopy(data, 0, saveData, 0, data.length < saveData.length ? data.length : saveData.length);
			} else {
				// The defaults stay in memory until saveProfile writes them.
				resetSettings();
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Writes the saved bytes to the record store. */
	static void saveProfile(boolean unused) {
		try {
			RecordStore store = RecordStore.openRecordStore("profile", true);
			if (store.getNumRecords() > 0) {
				// Record 1 is the one that addRecord made in the first save.
				store.setRecord(1, saveData, 0, saveData.length);
			} else {
				store.addRecord(saveData, 0, saveData.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** The defaults after a wipe: vibration on, the companion items 4..7 hidden, characters 0 and 1, the first option of each row, world 0 and the shop node (8) owned. */
	static void resetSettings() {
		saveData[56] = 1;
		// 0xF0 sets bits 4-7 of short 30.
		writeShort(30, 0xF0);
		// 3 is bits 0 and 1, for characters 0 and 1.
		saveData[32] = 3;
		// Bit 0 of each loadout row is its first option.
		saveData[33] = saveData[34] = saveData[35] = 1;
		// 0x11 sets colour 0 in both nibbles: plan 0 (low) and plan 1 (high).
		saveData[44] = 0x11;
		unlockItem(0);
		unlockItem(8);
	}

	/** Little-endian int stat at offset: 2 owned items, 8 coins, 12 points, 22 achievements; short 30 holds the hidden items. */
	static int getStat(int offset) {
		// The low short is masked because readShort sign-extends: bytes 01 00 02 00 give 0x20001.
		return readShort(offset) & 0xFFFF | readShort(offset + 2) << 16;
	}

	static void setStat(int offset, int value) {
		writeShort(offset, value);
		// value >> 16 is the high half.
		writeShort(offset + 2, value >> 16);
	}

	static short readShort(int offset) {
		// The result is signed: bytes FF FF give -1.
		return (short) (saveData[offset] & 0xFF | (saveData[offset + 1] & 0xFF) << 8);
	}

	static void writeShort(int offset, int value) {
		saveData[offset] = (byte) value;
		// Only the low 16 bits are stored: 0x1FF stores FF 01.
		saveData[offset + 1] = (byte) (value >> 8);
	}

	static boolean isUnlocked(int id) {
		// This covers items 0-31 only, one bit each of stat 2.
		return (getStat(2) & 1 << id) != 0;
	}

	/** Whether the saved bytes are in the record store; with create, writes them there. */
	static boolean checkReady(boolean create) {
		if (create) {
			saveProfile(true);
		}
		try {
			RecordStore store = RecordStore.openRecordStore("profile", true);
			int count = store.getNumRecords();
			store.closeRecordStore();
			return count > 0;
		} catch (Exception e) {
			return false;
		}
	}

	static void unlockItem(int id) {
		// Unlocking is idempotent: an owned item stays owned.
		setStat(2, getStat(2) | 1 << id);
	}

	/** Shows item id in the lists. */
	static void clearFlag(int id) {
		writeShort(30, readShort(30) & ~(1 << id));
	}

	static boolean isItemHidden(int id) {
		// This covers items 0-15 only, since short 30 has 16 bits.
		return (readShort(30) & 1 << id) != 0;
	}

	static int firstAvailableItem() {
		// This steps 5 ints per node. The first node whose item is not hidden wins; the answer is
		// 0 when all are hidden.
		for (int i = 0; i < mapNodes.length; i += 5) {
			if (!isItemHidden(mapNodes[i])) {
				return mapNodes[i];
			}
		}
		return 0;
	}

	/** World 2 needs world 1 finished with the chosen character. */
	static boolean hasUnlock() {
		// There are two bytes per character from offset 45, and bit 1 is world 1: character 2
		// reads bytes 49-50.
		return (readShort(45 + ((saveData[26] & 0xFF) << 1)) & 2) != 0;
	}

	/** The extra schemes need worlds 0 to 3 finished with the chosen character. */
	static boolean isFull() {
		// 15 is bits 0-3, for worlds 0 to 3.
		return (readShort(45 + ((saveData[26] & 0xFF) << 1)) & 15) == 15;
	}

	/** The world that the main menu's play item starts: the one played last. */
	static int getLastWorld() {
		return currentWorld;
	}

	/** After a hole's summary, the next load plays the hole that SceneController.finishScene chose. */
	static void resetLevel() {
		selectedWorld = nextWorld;
		selectedLevel = nextLevel;
	}

	/**
	 * A new round of holes from hole level (every start but the summary's next hole): plain mode
	 * until the course data says otherwise, no holes played, no score, no pickups, no new
	 * achievements, and the hole's end goes to the summary (the level list sets levelReplay after).
	 */
	static void setLevel(int world, int level) {
		currentWorld = world;
		currentLevel = level;
		levelBase = level;
		// levelOffset 0 means the round starts at hole level.
		levelOffset = score = gameMode = 0;
		levelReplay = false;
		newAchievements = 0L;
		reachedMarks = -1;
		// This clears all 32 holes, not only the round's holes.
		for (int i = 0; i < 32; i++) {
			coinMasks[i] = coinCounts[i] = starMasks[i] = starCounts[i] = 0;
		}
	}

	/** 16.16 score factor for moves minus par: 1 + the strokes under par, or 1 / (1 + the strokes over). */
	static int scoreMultiplier(int difference) {
		// The shift binds after the subtraction: -2 gives 3 << 16 (3.0), 0 gives 1.0, 1 gives
		// 32768 (0.5), and 3 gives 16384 (0.25).
		return difference < 0 ? 1 - difference << 16 : 65536 / (1 + difference);
	}

	/** Marks pickup id of the hole being played as taken: kind 79 coins, kind 80 stars (ids past 31 count). */
	static void collect(int kind, int id) {
		// The hole index must stay below 32, the length of the mask tables.
		int hole = levelBase + levelOffset;
		if (kind == 79) {
			if (id < 32) {
				// Taking the same id twice sets the same bit, so it counts once.
				coinMasks[hole] |= 1 << id;
			} else {
				// Ids past 31 add one each time, so repeating one counts it again.
				coinCounts[hole]++;
			}
		} else if (kind == 80) {
			if (id < 32) {
				starMasks[hole] |= 1 << id;
			} else {
				starCounts[hole]++;
			}
		}
	}

	static void setClip(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	/** From the pause menu back to the main menu, through the loader. */
	static void exitToMenu() {
		// stateAfterLoad is the state the loader moves on to, state 5.
		stateAfterLoad = 5;
		loadMode = 0;
		GameEngine.setStage(3);
	}

	static void quitGame() {
		onPause();
		// destroyApp only stops the game loop; notifyDestroyed then ends the MIDlet.
		GameMidlet.instance.destroyApp(true);
		GameMidlet.instance.notifyDestroyed();
	}

	// ---- constant tables ----
	/** Bonus stage colours per theme (byte 0 of a chunk of resource 69): sky, polygon fill, outline, solid. */
	static int[] bgColor = { 0xFF80C0FF, 0xFF305080, 0xFFFFD890, 0xFF202020 };
	/** The key sequence of the menu and world map cheats: keys 1, 3, 7, 9. */
	static int[] cheatSequence = { 0x2, 0x8, 0x80, 0x200 };
	/** Launch speed by power 0-26 (Vehicle.launch), 16.16 cells per tick. */
	static int[] curveTable = { 3277, 16384, 32768, 52428 };
	/** Y offsets of the equipment rows (character, plan, colour) and the loadout rows. */
	static int[] customizeRowY = { 0, 24, 48 };
	/** Achievements 0-2 (bits of stat 22 from 0): lifetime score reached (SceneController, HudPainter.drawItemSlot). */
	static int[] scoreMarks = { 50, 200, 1000 };
	/** Banner border pieces (HudPainter.drawBanner): length of pieces 0-2, and the random weights that pick them. */
	static int[] edgeTileSizes = { 16, 16, 16 };
	/** Menu item lists: text ids, which the handlers test. Extras: records, catalog, 70 (state 10). */
	static int[] extrasMenu = { 68, 69, 70 };
	/**
	 * Per theme, like bgColor: the polygon fill.
	 */
	static int[] fillColor = { 0xFF40A040, 0xFF808080, 0xFFC09040, 0xFF606060 };
	/** Fields 1-3 of the frames of each frame group of resource 74 (at most 6 groups), and the (group, frame) pairs that make slot 2. */
	static int[][] frameParams = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };
	/** Unit light direction (16.16) of the overview map's shading (SceneController). */
	static int[] lightDirection = { -26755, -26755, 53510 };
	/**
	 * The achievements, which are also the catalog items: bit i of stat 22 is item i. Each row is
	 * {icon frame, name text, description text}; the layout of the bits is scoreMarks (from 0),
	 * worldBit, medalBit, moveBit (moveMarks), holeInOneBit (holeInOneMarks), streakBit (streakMarks).
	 */
	static int[][] achievementInfo = { { 0, 240, 241 }, { 1, 242, 243 }, { 2, 244, 245 }, { 3, 246, 247 }, { 4, 248, 249 },
			{ 5, 250, 251 }, { 6, 252, 253 }, { 7, 254, 255 }, { 8, 256, 257 }, { 9, 258, 259 }, { 10, 260, 261 },
			{ 11, 262, 263 } };
	static int[] jointPairs = { 0, 0 };
	/** Hole list: "Hole 1" .. "Hole 8"; the list shows as many as the world has holes. */
	static int[] levelMenuItems = { 232, 233, 234, 235, 236, 237, 238, 239 };
	static int[] loadoutRowY = { 0, 40, 80 };
	/** Main menu: play, world map, settings, help, extras, credits, 18 (state 29), quit. */
	static int[] mainMenuItems = { 11, 12, 16, 13, 15, 14, 18, 17 };
	/**
	 * The item shop (state 23): {name text, price, item that must not be hidden, save byte, bit}.
	 * Buying sets the bit, which unlocks a loadout option (byte 33: the loadout shows and changes
	 * only its row 0, the HUD), a colour (byte 44: low nibble plan 0, high nibble plan 1) or a
	 * character (byte 32).
	 */
	static int[][] menuDefs = { { 50, 100, 0, 33, 1 }, { 63, 50, 0, 44, 1 },
			{ 64, 50, 0, 44, 2 }, { 65, 50, 0, 44, 3 }, { 63, 50, 0, 44, 5 }, { 208, 500, 6, 32, 2 } };
	/**
	 * There is one limit per entry of hudOffsets and hudVisible, 6 each.
	 */
	static int[] hudOffsetMax = { 40, 40, 40, 40, 40, 40 };
	/** Mode select: start the first hole, the hole list. */
	static int[] modeMenuItems = { 31, 32 };
	/** Loadout rows (saveData 27-29, unlock masks 33-35): the text of each option; row 0 is the HUD set. */
	static int[][] optionTexts = { { 49, 50 }, { 51, 52 }, { 53, 54 } };
	/** Help (main menu state 26 and the pause menu's help list): the three page categories. */
	static int[] optionsMenuItems = { 35, 36, 37 };
	/**
	 * Per theme: the polygon outline.
	 */
	static int[] outlineColor = { 0xFF205020, 0xFF404040, 0xFF806020, 0xFFFFFFFF };
	/** The text panel (HudPainter.drawTextPanel) per text kind 0-2 of startText: lines shown, banner height. */
	static int[] pageLineCounts = { 4, 4, 4 };
	/**
	 * Banner heights per text kind 0-2, read with pageLineCounts.
	 */
	static int[] pageOffsets = { 66, 66, 66 };
	/** Colours of the aiming trail's dots (Vehicle.paintTrail). */
	static int[] palette = { 0xFFFFFFFF, 0xFFFFFF00 };
	/** Pause menu: resume, the sound list, the help list, world map, main menu, quit. */
	static int[] pauseMenuItems = { 77, 16, 13, 12, 78, 17 };
	static int[] ptsX;
	/** Achievements from moveBit: total moves reached. */
	static int[] moveMarks = { 50, 200 };
	static int[] ptsY;
	/** Bonus stage object radius in pixels per type: wall, bounce, coin, gem, swirl, tilter, 6. */
	static int[] radiusTable = { 8, 8, 6, 6, 10, 8, 8 };
	/**
	 * Score thresholds of ranks 1-4: world 0, world 1, the other worlds (SceneController.rankIndex).
	 * The summary's score bar shows a new rank when its count passes a 30-point step near a
	 * threshold (HudPainter.updateBonusScreen), so each threshold is such a step.
	 */
	static int[][] rankTable = { { 30, 60, 90, 120 }, { 30, 60, 120, 180 }, { 30, 90, 150, 210 } };
	/** The same thresholds per world (0-5), as the summary's score bar marks them. */
	static int[][] bonusMarks = { rankTable[0], rankTable[1], rankTable[2], rankTable[2], rankTable[2], rankTable[2] };
	/** Achievements from holeInOneBit: holes in one in total. */
	static int[] holeInOneMarks = { 1, 5 };
	/** Records pages: the world table on pages 1-3 (page number in the top byte), medals, stats. */
	static int[] recordsMenu = { 27, 0x100001B, 0x200001B, 29, 30 };
	static byte[] resourceIndex;
	/** Hole result texts: hole in one, under par, par, one over, two or more over. */
	static int[] resultMessageIds = { 272, 273, 274, 275, 276 };
	static int[] rewardNameIds = { 287, 288 };
	/** Help pages {first, last} of categories 35, 36, 37, step 2 (title id, body id + 1); also the loading tips. */
	static int[] helpPageRanges = { 113, 115, 117, 119, 121, 123 };
	/** Texts that script ops 1 and 2 show (GameEngine.runScript). */
	static int[] scriptIds = { 210, 211, 212, 213, 214 };
	/**
	 * World map nodes, 5 ints each: item id (worlds 0-5, 8 the shop menu), price in coins,
	 * button sprite (menuIcons 2-7), x, y (y from the map's bottom, scrolled into view). Up/down
	 * stop at a hidden node, so the hidden worlds 4 and 5 come last.
	 */
	static int[] mapNodes = { 0, 0, 2, 60, -100, 1, 100, 3, 116, -130, 2, 200, 4, 60, -160, 3, 300, 5, 116, -190,
			8, 0, 2, 88, -220, 4, 400, 6, 60, -250, 5, 500, 7, 116, -280 };
	/** The label of each world map node. */
	static int[] mapNodeLabels = { 226, 227, 228, 229, 38, 230, 231 };
	static int[] sideTileWeights = { 50, 80, 100 };
	/** Equipment rows: characters (names), plans, colours (palette sets of the character sprites). */
	static int[][] optionLabels = { { 206, 207, 208 }, { 66, 67 }, { 62, 63, 64, 65 } };
	/**
	 * Per theme: the solid colour.
	 */
	static int[] solidColor = { 0xFF806040, 0xFF303030, 0xFF604020, 0xFFA0A0A0 };
	/** The pause menu's sound list: the sound and vibration toggles (23/24, 25/26). */
	static int[] soundMenuItems = { 23, 25 };
	/** Character sprites, two per character (plan 0, plan 1), as GameEngine.updateLoading step 7 picks them. */
	static int[] spriteIds = { 75, 76, 77, 78, 79, 80 };
	/** The names of worlds 4 and 5, shown without a hole number. */
	static int[] timedWorldNameIds = { 230, 231 };
	/** Achievements from streakBit: holes in one in a row in one world. */
	static int[] streakMarks = { 2, 3 };
	/** The shop node's menu: items, equipment, loadout. */
	static int[] subMenuItems = { 43, 44, 45 };
	/** Pages that one key press advances, per text kind 0-2. */
	static int[] textDelays = { 1, 1, 1 };
	static int[] topTileWeights = { 50, 80, 100 };
	static byte[][] trackData;
	static int[] weights;
	/**
	 * These cover worlds 0-5. Ids 230 and 231 are also timedWorldNameIds and the last two map
	 * labels.
	 */
	static int[] worldNameIds = { 226, 227, 228, 229, 230, 231 };

	/** Settings: sound, vibration, reset, 22 (state 30). */
	static int[] settingsMenuItems = { 23, 25, 21, 22 };

	// Courses (tools/courses.txt, written by tools/CourseData.java): levelData[world][hole] =
	// {level stream, tileset, 0, 0, 0, 0, 0, 0, 0, origin x, origin y, par, 0, 0, data block or -1,
	// entity-table offset in resource 74}
	static int[][][] levelData = {
		{
			{200, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 260, 0},
			{201, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, -1, 14}
		},
		{
			{202, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 262, 28},
			{203, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, -1, 42},
			{204, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, -1, 56},
			{205, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, -1, 70}
		},
		{
			{206, 73, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, -1, 84},
			{207, 73, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, -1, 98}
		},
		{
			{208, 73, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, -1, 112},
			{209, 73, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, -1, 126}
		},
		{
			{210, 73, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 270, 140},
			{211, 73, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 271, 154}
		},
		{
			{212, 73, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 272, 168},
			{213, 73, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 273, 182}
		}
	};
	// Tile layers of each hole of worlds 0..3: resources id, id + 1, id + 2 (worlds 4 and 5 use row 3)
	static int[][] levelIds = {{220, 223}, {226, 229, 232, 235}, {238, 241}, {244, 247}};
	// Time bonus base of the timed worlds 4 and 5 (SceneController.endLevel): their time limits in seconds
	static int[] courseTimes = {180, 120};
	/**
	 * There are 12 rows, matching achievement bits 0-11 of stat 22.
	 */
	static int achievementCount = achievementInfo.length;
}
