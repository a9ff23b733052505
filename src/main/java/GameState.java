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
	static int achievementCount;
	static Animation achievementIcons;
	static int[][] achievementInfo;
	static long flags;
	static boolean alarmTriggered;
	static boolean allDone;
	static Animation animA;
	static Animation animSelect;
	static Animation animation;
	static int appliedZoom;
	static Animation arrowSprite;
	/** The arrow sheet under the names HudPainter and Geometry read. */
	static Animation uiSprite;
	static Animation bigArrowSprite;
	static int[][] availableOptions;
	static Image backBuffer;
	static Animation backdrop;
	static int[] bonusDrops;
	static int bonusTimer;
	static int bonusPoints;
	static byte[] baseLayer;
	static Animation bgSprite;
	static int blockId;
	static long boardSeed;
	static Entity bonusA;
	static boolean bonusActive;
	static Entity bonusB;
	static int bonusCombo;
	static int bonusPhase;
	static int bonusScore;
	static int bonusStage;
	static boolean bossActive;
	static int bufferRow;
	static int camWait;
	static int camX;
	static int camY;
	static boolean cameraMoved;
	static int[] cameraPos;
	static int cameraSpeed;
	static int cameraState;
	static int[] cameraVel;
	static int cameraX;
	static int cameraY;
	static int cameraZoom;
	static boolean campaignComplete;
	static boolean carryOver;
	static int cheatProgress;
	static boolean cheatsEnabled;
	static Animation[] choiceSprites = new Animation[2];
	static Animation[] characterSprites = choiceSprites;
	static byte[][] chunks;
	static boolean clearScreen;
	static int coinTotal;
	static int coins;
	static int controlMode;
	static int countdown;
	static int courseShift;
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
	static Font font = new Font(0, 8);
	static Font menuSprite = font;
	static Font textFont = font;
	static int frameCounter;
	static int[][][] frameData;
	static long frameDelta;
	static int gameMode;
	static int gateIndex;
	static int gemTotal;
	static int gems;
	static Graphics graphics;
	static Graphics screen;
	static int gridHeight;
	static int gridWidth;
	static int groupFiveStart;
	static int groupFourStart;
	static int[] groupOneValues;
	static int groupThreeStart;
	static int groupTwoEnd;
	static int groupTwoStart;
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
	static int[] hitPoint;
	static int hudA;
	static int hudB;
	static Animation hudIcons;
	static Animation iconSprite;
	static Animation iconFrame;
	static Animation cursorFrame;
	static int hudMode;
	static Animation hudSprite;
	static Animation iconSheet;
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
	static int lastBlock;
	static long lastInputTime;
	static int lastScore;
	static int lastSteer;
	static int levelBase;
	static byte[] levelBuffer;
	static boolean levelComplete;
	static boolean levelEnded;
	static boolean levelFailed;
	static int levelFlags;
	static Animation levelIcons;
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
	static int[] mapNodeList;
	static int mapOriginX;
	static int mapOriginY;
	static boolean mapOverlay;
	static int mapWidth;
	static int[] masks;
	static int maxWidth;
	static int maxX;
	static int maxY;
	static int medalBit;
	static int medalShift;
	static Animation medalSprite;
	static Animation menuAnimation;
	static Image menuBackground;
	static long menuEnterTime;
	static Animation[] menuIcons = new Animation[8];
	static Animation[] frameSprites = menuIcons;
	static Animation[] iconSprites = menuIcons;
	static Animation[] mapSprites = menuIcons;
	static Animation[] menuSprites = menuIcons;
	static int[] menuItems;
	/** The rows of the open list under the names GameEngine, GameScreenRouter and HudPainter read. */
	static int[] menuEntries;
	static int[] currentMenuItems;
	static int[] menuTextIds;
	static boolean menuLocked;
	static int mapScroll;
	static boolean menuOpen;
	static int[] menuSelections = new int[16];
	static int[] savedSelections = menuSelections;
	static int[] menuPositions = menuSelections;
	static int[] savedScrollIndex = menuSelections;
	static int[] pendingArgs = menuSelections;
	static boolean messagePending;
	static int[] messageTimers = new int[6];
	static int[] hudOffsets = messageTimers;
	static int[] holdTimers = messageTimers;
	static int[] slots = messageTimers;
	static int[] savedFlags = messageTimers;
	static boolean[] messageVisible = new boolean[6];
	static boolean[] inputHeld = messageVisible;
	static byte[] middleLayer;
	static int mode;
	static int moveCount;
	static int moveTick;
	static boolean msgFlash;
	static int msgLeft;
	static int msgRight;
	static boolean needsClear;
	static boolean needsRedraw;
	static int nextState;
	static boolean npcBusy;
	static Animation npcFrames;
	static int[] objData;
	static byte[] objType;
	static int offsetX;
	static int offsetY;
	static Animation overlay;
	static Object overlayObject;
	static Animation overlaySprite;
	static int pageIndex;
	static int pageMode;
	static int pageSub;
	static int pageText;
	static int parMoves;
	static Animation pauseSprite;
	static long pauseStart;
	static int pauseTimer;
	static boolean paused;
	static boolean pausedBySystem;
	static byte[] pendingData;
	static int pendingEffect;
	static boolean pendingStage;
	static Animation playerSprite;
	static boolean popupDone;
	static Animation popupSprite;
	static int positionX;
	static int positionY;
	static int prevStage;
	static int prevStageSub;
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
	static int rankShift;
	static boolean rankSkipped;
	static int rankStart;
	static int reachedMarks;
	static int remainingTargets;
	static int renderMode;
	static boolean replayActive;
	static InputStream resourceStream;
	static boolean resultPageShown;
	static boolean resultShown;
	static boolean resumeFlag;
	static long resumeTime;
	static boolean resumingWorld;
	static int returnFlag;
	static int routeIndex;
	static byte[] saveData = new byte[96];
	static byte[] profile = saveData;
	static byte[] savedPositionX;
	static byte[] savedPositionY;
	static Object savedWorld;
	static int savedX;
	static int savedY;
	static Entity sceneHead;
	static int score;
	static int scoreFactor;
	static int[] scratch;
	static int screenMode;
	static byte[] script;
	static int scriptActive;
	static int scriptDelay;
	static int scriptId;
	static int scriptPos;
	static int scrollAnim;
	static int scrollDelta;
	static int scrollDeltaX;
	static int scrollDeltaY;
	static boolean scrollDown;
	static boolean scrollFlag;
	static int scrollPos;
	static int scrollSpeed;
	static int scrollStartX;
	static int scrollStartY;
	static int scrollTarget;
	static int scrollTop;
	static int scrollX;
	static int scrollY;
	static boolean scrolledTop;
	static int[] segmentData;
	static int[][] segments;
	static int selectedEntry;
	static int selectedIndex;
	static int selectedLevel;
	static int selectedWorld;
	static int shakeAmount;
	static int shakeAmp;
	static int shakeAngle;
	static int shakeDir;
	static int shakeOffset;
	static boolean showHint;
	static int slotIndex;
	static int[][] slotValues;
	static boolean soundDone;
	static boolean soundEnabled;
	static boolean soundInited;
	static Animation sparkFrames;
	static int[] sparkles;
	static int speed;
	static Image splashImage;
	static Animation spriteSheet;
	static Animation[] sprites1 = new Animation[32];
	static Animation[] sprites2 = new Animation[8];
	static boolean stageChanged;
	static boolean stagePending;
	static boolean stageReady;
	static Animation stageSprite;
	static int startPoint;
	static long startTime;
	static int stateAfterLoad;
	static int steer;
	static int step;
	static int stepLimit;
	static int streakShift;
	static int streamPos;
	static boolean summaryDone;
	static boolean summaryShown;
	static long summaryTimer;
	static Entity targetActor;
	static int[] targetPos;
	static int targetX;
	static int targetY;
	static Animation terrainSprite;
	static boolean textActive;
	static byte[] textBytes;
	static boolean textDone;
	static int textLen;
	static int textPos;
	static int textScroll;
	static int textSpeedIndex;
	static String textValue;
	static String[] texts = new String[312];
	static String[] strings = texts;
	static String[] hudImages = texts;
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
	static Font titleFont = new Font(1, 0);
	static Animation titleSprite;
	static byte[] topLayer;
	static int totalScore;
	static int touchId;
	static Animation touchTarget;
	static int touchY;
	static String traceLog;
	static int travelDistance;
	static int unlockMask;
	static int updateSteps;
	static boolean useTitleFont;
	static int viewMode;
	static int viewOffset;
	static int[] viewPoint;
	static int visibleCount;
	static int waitType;
	static long waitUntil;
	static boolean wasPaused;
	static int width;
	static boolean worldActive;
	static int worldMode;
	static int worldOffX;
	static int worldOffY;

	static int[] coinMasks = new int[32];
	static int[] coinCounts = new int[32];
	static int[] starMasks = new int[32];
	static int[] starCounts = new int[32];
	static Player player;

	/** Plays sound id (-1 is the move sound) from the SOUNDS pack while sound is on, once or looped. */
	static void playSound(int id, boolean once) {
		if (!soundEnabled) {
			return;
		}
		onPause();
		currentTrack = id;
		try {
			player = Manager.createPlayer(new java.io.ByteArrayInputStream(SceneController.readResource(151 + id, true)), "audio/x-wav");
			player.realize();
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
		player = null;
	}

	static boolean isSoundPlaying() {
		return player != null && player.getState() == Player.STARTED;
	}

	/** Loads the saved bytes from the record store, or the defaults on a first start. */
	static void loadSaveData() {
		try {
			RecordStore store = RecordStore.openRecordStore("profile", true);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				System.arraycopy(data, 0, saveData, 0, data.length < saveData.length ? data.length : saveData.length);
			} else {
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
				store.setRecord(1, saveData, 0, saveData.length);
			} else {
				store.addRecord(saveData, 0, saveData.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** The defaults after a wipe: vibration on, the companion items 4..7 hidden. */
	static void resetSettings() {
		saveData[56] = 1;
		setStat(28, 0xF0);
	}

	/** Little-endian int stat at offset: 2 owned items, 8 coins, 12 points, 22 achievements, 28 hidden items. */
	static int getStat(int offset) {
		return readShort(offset) | readShort(offset + 2) << 16;
	}

	static void setStat(int offset, int value) {
		writeShort(offset, value);
		writeShort(offset + 2, value >> 16);
	}

	static int readShort(int offset) {
		return saveData[offset] & 0xFF | (saveData[offset + 1] & 0xFF) << 8;
	}

	static void writeShort(int offset, int value) {
		saveData[offset] = (byte) value;
		saveData[offset + 1] = (byte) (value >> 8);
	}

	static void unlockItem(int id) {
		setStat(2, getStat(2) | 1 << id);
	}

	/** Shows item id in the lists. */
	static void clearFlag(int id) {
		setStat(28, getStat(28) & ~(1 << id));
	}

	static boolean isItemHidden(int id) {
		return (getStat(28) & 1 << id) != 0;
	}

	static int firstAvailableItem() {
		for (int i = 0; i < shopItems.length; i += 5) {
			if (!isItemHidden(shopItems[i])) {
				return shopItems[i];
			}
		}
		return 0;
	}

	/** World 2 needs world 1 finished with the chosen character. */
	static boolean hasUnlock() {
		return (readShort(45 + ((saveData[26] & 0xFF) << 1)) & 2) != 0;
	}

	/** The extra schemes need worlds 0 to 3 finished with the chosen character. */
	static boolean isFull() {
		return (readShort(45 + ((saveData[26] & 0xFF) << 1)) & 15) == 15;
	}

	/** The world that the main menu's play item starts: the one played last. */
	static int getLastGameMode() {
		return currentWorld;
	}

	static void setLevel(int world, int level) {
		currentWorld = world;
		currentLevel = level;
	}

	/** 16.16 score factor for moves minus par: 1 + the strokes under par, or 1 / (1 + the strokes over). */
	static int scoreMultiplier(int difference) {
		return difference < 0 ? 1 - difference << 16 : 65536 / (1 + difference);
	}

	/** Marks pickup id of the hole being played as taken: kind 79 coins, kind 80 stars (ids past 31 count). */
	static void collect(int kind, int id) {
		int hole = levelBase + levelOffset;
		if (kind == 79) {
			if (id < 32) {
				coinMasks[hole] |= 1 << id;
			} else {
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
		stateAfterLoad = 5;
		loadMode = 0;
		GameEngine.setStage(3);
	}

	static void quitGame() {
		onPause();
		GameMidlet.instance.notifyDestroyed();
	}

	// ---- tables to fill (declared by the lead; data/courses helpers replace a line here with its contents) ----
	static Animation[] actorFrames = sprites1;
	static Animation[] animations = sprites1;
	/** Bonus stage colours per theme (byte 0 of a chunk of resource 69): sky, polygon fill, outline, solid. */
	static int[] bgColor = { 0xFF80C0FF, 0xFF305080, 0xFFFFD890, 0xFF202020 };
	static int[] cheatSequence;
	static int[] courseTimes;
	static int[] curveTable;
	static int[] customizeRowY;
	static int[] distances;
	static int[] edgeTileSizes;
	static int[] extrasMenu;
	static int[] fillColor = { 0xFF40A040, 0xFF808080, 0xFFC09040, 0xFF606060 };
	static int[][] frameParams;
	static int[] groupFiveValues;
	static int[] groupFourValues;
	static int[] groupThreeValues;
	static int[] heightMap;
	static int[][] itemTable;
	static int[] jointPairs;
	static int[][][] levelData;
	static int[][] levelIds;
	static int[] levelMenuItems;
	static int[] loadoutRowY;
	static int[] mainMenuItems;
	static int[][] menuDefs;
	static int[] messageDurations = { 40, 40, 40, 40, 40, 40 };
	static int[] holdMax = messageDurations;
	static int[] defaultFlags = messageDurations;
	static int[] modeMenuItems;
	static int[][] optionLabels;
	static int[][] optionTexts;
	static int[] optionsMenuItems;
	static int[] outlineColor = { 0xFF205020, 0xFF404040, 0xFF806020, 0xFFFFFFFF };
	static int[] pageLineCounts;
	static int[] pageOffsets;
	static int[] palette;
	static int[] pauseMenuItems;
	static int[] probe;
	static int[] ptsX;
	static int[] ptsX3;
	static int[] ptsY;
	/** Bonus stage object radius in pixels per type: wall, bounce, coin, gem, swirl, tilter, 6. */
	static int[] radiusTable = { 8, 8, 6, 6, 10, 8, 8 };
	/** Score thresholds of ranks 1-4: world 0, world 1, the other worlds (SceneController.rankIndex). */
	static int[][] rankTable = { { 10, 30, 60, 100 }, { 15, 45, 90, 150 }, { 20, 60, 120, 200 } };
	/** The same thresholds per world (0-5), as the summary's score bar marks them. */
	static int[][] bonusMarks = { rankTable[0], rankTable[1], rankTable[2], rankTable[2], rankTable[2], rankTable[2] };
	static int[] ranks;
	static int[] recordsMenu;
	static byte[] resourceIndex;
	static int[] resultMessageIds;
	static int[] rewardNameIds;
	static int[] sampleTable;
	static int[] scriptIds;
	static int[] shopItems;
	static int[] shopMenuItems;
	static int[] sideTileWeights;
	static int[][] slotCounts;
	static int[] solidColor = { 0xFF806040, 0xFF303030, 0xFF604020, 0xFFA0A0A0 };
	static int[] soundMenuItems;
	static int[] spriteIds;
	static int[] stateIndexA;
	static int[] streaks;
	static int[] subMenuItems;
	static int[] textDelays;
	static int tileScrollY;
	static int[] topTileWeights;
	static byte[][] trackData;
	static int[] weights;
	static int[] worldNameIds;
	// ---- end tables to fill ----

	// ---- tables (data helper) ----
	// ---- end tables ----

	// ---- course tables (courses helper) ----
	// ---- end course tables ----
	// The tables under the other names that files read them by.
	static int[] items = shopItems;
	static int[] mapNodes = shopItems;
	static int[][][] levelTable = levelData;
	static int[][][] stageData = levelData;
	static int[][][] courseData = levelData;
}
