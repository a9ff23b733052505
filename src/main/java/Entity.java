import javax.microedition.lcdui.Graphics;

/**
 * A game object: a kind, a draw layer (mode), a world position in 16.16 fixed point (one cell is
 * 0x10000) and its screen position, an animation of the sprite of its kind, and the links of the
 * draw list that GameWorld.updateWorld walks and drawAll draws in order. The statics hold the
 * objects of the loaded course and their per-slot tables.
 */
class Entity {
	// ---- the draw list and the course's object slots ----
	static Entity head;
	/** Objects read from a course, by slot (index); flags, frames and stateTime are per slot too. */
	static Entity[] entities = new Entity[128];
	static int count;
	static int[] flags = new int[128];
	static int[] prevFlags = new int[128];
	static int[] frames = new int[128];
	static int[] stateTime = new int[128];
	/** The box (x0, y0, x1, y1) of each slot and the quad of each ridden part. */
	static int[] positions = new int[512];
	static int[][] paths = new int[128][];
	/** The destination page of each slot (SceneController.enterWarp). */
	static int[] pageOf = new int[128];
	static int lastPage;
	/** Slots that recordDestroyed recorded during the shot, revived by the replay. */
	static int[] destroyedIds = new int[128];
	static int destroyedCount;

	// ---- the objects the game refers to ----
	static Vehicle player;
	/** The hole. */
	static Entity anchor;
	/** The flagstick at the hole, and whether it stood when the shot began. */
	static Entity flagstick;
	static boolean flagstickStood;
	/** The golfer. */
	static Entity hero;
	/** The end marker of the aiming preview. */
	static Entity targetMarker;
	/** The coin and gem drawn on the HUD. */
	static Entity coinEffect;
	static Entity gemEffect;
	/** The object the ball touches or rides. */
	static Entity touched;

	// ---- moving parts, particle paths and popups ----
	static int[] data = new int[112];
	static int slotCount;
	static int[] pathCounts = new int[5];
	static int[][] pathX = new int[5][];
	static int[][] pathY = new int[5][];
	static int[][] pathVX = new int[5][];
	static int[][] pathSpeed = new int[5][];
	static int[][] pathVY = new int[5][];
	static int[][] pathBounds = new int[5][];
	/** The hole's burst (Vehicle) is the particle path of the hole's index. */
	static int[][] slotData = pathBounds, slotX = pathX, slotY = pathY, slotVelX = pathSpeed, slotVelY = pathVY;
	static int pathUsed;
	static int currentPath;
	static int[] params = new int[18];
	static byte[] effectKind = new byte[5];
	static Entity[] effectTarget = new Entity[5];
	static int[] effectTimer = new int[5];
	static int[] effectX = new int[5];
	static int[] effectY = new int[5];
	static boolean effectsDirty = true;

	// ---- scripted objects of a multi-course round ----
	static Entity[] list = new Entity[32];
	static int listCount;
	static int[] script = new int[32];
	static byte[][] scripts = new byte[32][];
	static byte[] scriptPos = new byte[32];
	static byte[] scriptData;
	static int scriptOffset;
	static int pendingState = 29;
	static int level;
	static int blockCount;
	static boolean hasScript;
	static boolean carried;
	static boolean courseStarted;
	static boolean courseChanged;
	/** hitIndex's answer for no hit, and the answer (the wind) that does not end a shot. */
	static int noHit = -1;
	static int windHit = -3;

	// ---- the race ----
	static Entity car;
	static Entity[] checkpoints;
	static int checkpointCount;
	static Entity[] racers;
	static int racerCount;
	static Entity[] cargo;
	static Entity[] shots = new Entity[5];
	static int[][] shotFrom = new int[5][];
	static int[][] shotTo = new int[5][];
	static int[] shotSteps = new int[5];
	static int[] shotStep = new int[5];
	static int[] shotDistance = new int[5];
	static int[] shotPeak = new int[5];
	static int[] shotTarget = new int[5];
	static boolean moving, hopping, honking, braking, reverse, jumping, boost, pause, raceOver;
	static int hopCount, hopDistance, hopPeak, hopStep, hopSteps, honkTicks, stepLength;
	static int fromCheckpoint, toCheckpoint, track, trackPos, chunkCount;
	static byte[][] tracks;
	static byte[][] trackData;
	static int timeLeft, timeMax, lives, spentPoints;

	// ---- the ride checkpoint that the replay restarts from (-1: none) ----
	static int checkpointIndex = -1;
	static int[] checkpointPosition = new int[3];
	static int[] checkpointVelocity = new int[3];
	static int[] checkpointNormal = new int[3];
	static int[] checkpointScreenPos = new int[2];
	static int checkpointTileType, checkpointTileIndex, checkpointGroundHeight;

	// ---- tile effects and constant tables ----
	static int compassAngle;
	static boolean centerOnLane;
	/** The ball's animation for each rolling direction, 8 = still. */
	static int[] bodyPoses = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	/** [20] is the ball's height while it rides. */
	static int[] heights = new int[21];
	static boolean showTutorial;
	static int tutorialStep;

	// ---- one object ----
	byte kind;
	/** The draw layer: 99 sorts by screen y; 0 also marks a collected pickup flying to the HUD. */
	byte mode;
	/** The slot (objects of a course), the script number (101, 102), the particle path (70) or the pickup number (79, 80). */
	byte index;
	int[] world = new int[3];
	int[] screen = new int[2];
	int[] shadowScreen = new int[2];
	Entity next, prev, partner, owner;
	/** 0 unlinks the entity on the next update, a negative timer never runs out. */
	int timer = -1;
	boolean visible = true, active = true, dirty, keepSorted, animDone, airborne, solid;
	/** The sprite slot of the kind, the animation, its aframe and the ticks spent in it. */
	int frameSet;
	int sub;
	int frame;
	int offset;
	boolean loop;
	boolean done;
	/** sub, frame, offset and timer as they were when the shot began (Vehicle.saveState). */
	int savedSub, savedFrame, savedOffset, savedTimer;

	Entity() {
	}

	/** An entity at a world position. */
	Entity(byte kind, byte mode, int x, int y, int z) {
		this.kind = kind;
		this.mode = mode;
		world[0] = x;
		world[1] = y;
		world[2] = z;
		SceneController.isoToScreen(world, screen);
		link();
		// Kind 73 is below 105, so the shadow gets no shadow of its own.
		if (kind >= 105) {
			// the shadow of the car and of its shots
			partner = new Entity((byte)73, mode, x, y, 0);
			// sprite() of kind 73 reads the owner's sprite, so owner must be set before the shadow
			// is drawn.
			partner.owner = this;
		}
	}

	Entity(byte kind, byte mode, int[] position) {
		this(kind, mode, position[0], position[1], position[2]);
	}

	/** An entity at a screen position. */
	Entity(byte kind, byte mode, int x, int y) {
		this.kind = kind;
		this.mode = mode;
		screen[0] = x;
		screen[1] = y;
		link();
	}

	Entity(byte kind, int x, int y) {
		this(kind, (byte)0, x, y);
	}

	private void link() {
		switch (kind) {
		case 5: frameSet = 6; break;
		case 11: frameSet = 15; break;
		case 13: frameSet = 16; break;
		case 15: frameSet = 17; break;
		case 94: frameSet = 21; break;
		case 95: case 104: case 106: frameSet = 22; break;
		case 105: frameSet = 31; break;
		case 86: frameSet = 0; break;
		case 87: frameSet = 1; break;
		case 93: frameSet = 2; break;
		case 100: frameSet = 3; break;
		case 101: case 102: frameSet = 4; break;
		case 103: frameSet = 5; break;
		case 70: frameSet = 7; break;
		case 82: case 85: case 88: case 90: case 92: frameSet = 8; break;
		case 76: frameSet = 9; break;
		case 14: case 19: frameSet = 10; break;
		case 16: case 17: case 18: frameSet = 11; break;
		// Kinds 41 to 69 share sprite slot 30. Other kinds not listed have no sprite and draw
		// nothing.
		default: frameSet = kind > 40 && kind < 70 ? 30 : -1;
		}
		// The level loader builds the sprite slots that its entities ask for.
		if (frameSet >= 0) {
			// There is one bit per slot, so slots stay within 0..31; slot 31 sets the sign bit.
			GameState.keep1 |= 1 << frameSet;
		}
		if (kind == 70) {
			// This is a particle path of 16 points, and index keeps its number.
			index = (byte) GameWorld.allocPath(16);
		} else if (kind == 101 || kind == 102) {
			index = (byte) listCount;
			// list holds 32 objects. index is the position in it, which hitIndex reports as the
			// script number.
			list[listCount++] = this;
		} else if (kind == 79 || kind == 80) {
			// Pickups loop animation 2 (coins) or 4 (stars) from the start.
			setState(kind == 79 ? 2 : 4, true);
		}
		// The ball moves: updateWorld re-sorts it every frame.
		keepSorted = kind == 71;
		GameWorld.insertSorted(this);
	}

	/**
	 * Takes a slot for an object read from a course. The record holds (Geometry.loadLevelData)
	 * layer, cell x, cell y, corner, lift, offsets x y z, category, type, page (the page it
	 * sends the ball to), then the slot's flags as a little-endian int, and for moving parts
	 * (kinds 18, 93) the two travel limits in quarter cells, speed, offset and mode
	 * (GameWorld.attachPart). The slot's box is the object's cell.
	 */
	void init(int page, byte[] record, int objectId) {
		index = GameWorld.addEntity(this);
		// There are four box ints per slot: slot 3 uses positions 12 to 15.
		int i = index << 2;
		// Cells become 16.16: cell x 5 gives 0x50000, and the box ends one cell on, at 0x60000.
		positions[i] = (record[1] & 0xFF) << 16;
		positions[i + 1] = (record[2] & 0xFF) << 16;
		positions[i + 2] = positions[i] + 0x10000;
		positions[i + 3] = positions[i + 1] + 0x10000;
		pageOf[index] = page;
		// Records of 14 bytes or fewer leave the slot's flags as they were.
		if (record.length > 14) {
			flags[index] = GameEngine.readInt(record, 11);
		}
		if (kind == 93) {
			// Corners 0 and 3 are opposite: their midpoint is where the rider sits (GameWorld case 93).
			paths[index] = new int[] { positions[i], positions[i + 1], positions[i + 2], positions[i + 1],
					positions[i], positions[i + 3], positions[i + 2], positions[i + 3] };
		}
		if (kind == 3) {
			// A current: its particles (flags bits 12-15: the path) drift over its cell.
			int p = GameWorld.allocPath(8);
			// The path number must stay below 16 to fit bits 12-15. The bits below keep their
			// values as read.
			flags[index] |= p << 12;
			// Unlike kind 93's list, these corners go round the cell: (x0,y0), (x1,y0), (x1,y1),
			// (x0,y1).
			pathBounds[p] = new int[] { positions[i], positions[i + 1], positions[i + 2], positions[i + 1],
					positions[i + 2], positions[i + 3], positions[i], positions[i + 3] };
			for (int k = 0; k < 8; k++) {
				GameWorld.randomizePoint(p, k, 4);
			}
		}
		if (kind == 18 || kind == 93) {
			// << 14 turns quarter cells into 16.16, so 4 quarters give 0x10000, one cell. The mode
			// byte stays signed.
			GameWorld.attachPart(this, (record[15] & 0xFF) << 14, (record[16] & 0xFF) << 14, record[17] & 0xFF, record[18] & 0xFF, record[19]);
		}
	}

	/** Starts animation anim; loop repeats it. */
	void setState(int anim, boolean loop) {
		sub = anim;
		this.loop = loop;
		frame = 0;
		offset = 0;
		// Clearing done makes isAnimationDone wait for this animation's own end.
		done = false;
	}

	/** Whether the animation has played to its end since it started (at once without a sprite). */
	boolean isAnimationDone(Animation sprite) {
		return done || sprite == null;
	}

	int currentFrame(Animation sprite) {
		return frame;
	}

	/** The ticks from the start of the animation to aframe k. */
	int frameOf(Animation sprite, int k) {
		int ticks = 0;
		for (int f = 0; f < k; f++) {
			// Byte 1 of a record is its duration: durations 3, 2, 4 give 5 ticks up to aframe 2.
			ticks += sprite.frameData[(sprite.animStart[sub] + f) * 5 + 1] & 0xFF;
		}
		return ticks;
	}

	void moveTo(int[] position) {
		MathUtil.copy(world, position);
		dirty = true;
	}

	int[] getPos() {
		return MathUtil.copyOf(world);
	}

	/** The sprite of the kind, from the loaded sprites. */
	Animation sprite() {
		switch (kind) {
		case 71: return GameState.playerSprite;
		case 72: return GameState.golferSprite;
		case 73: return owner.sprite();
		case 74: return GameState.liftFrames;
		case 79: case 80: return GameState.hudIcons;
		case 81: return GameState.itemSprite;
		case 83: case 84: return GameState.stageSprite;
		case 31: case 33: case 75: return GameState.stageSprite;
		}
		if (frameSet < 0) {
			return null;
		}
		return frameSet == 30 ? GameState.entitySprites[frameSet] : GameState.entitySprites[frameSet];
	}

	/** Draws the current frame at the screen position and advances the animation. */
	void draw(Graphics g) {
		Animation sprite = sprite();
		if (sprite != null) {
			draw(g, sprite, screen[0], screen[1], 0, 0, 0, true);
		}
	}

	/** Draws the current frame of sprite at x, y; advance moves the animation on one tick. */
	void draw(Graphics g, Animation sprite, int x, int y, int flags, int ox, int oy, boolean advance) {
		int r = (sprite.animStart[sub] + frame) * 5;
		byte[] d = sprite.frameData;
		// The aframe's signed ox and oy move the pivot, and its flags are XORed into the caller's
		// flags.
		sprite.drawFrame(g, d[r] & 0xFF, x + ox + d[r + 2], y + oy + d[r + 3], flags ^ d[r + 4], 0, 0);
		// offset counts ticks spent in the aframe. A duration of 0 or 1 still shows the aframe for
		// one tick.
		if (advance && ++offset >= (d[r + 1] & 0xFF)) {
			offset = 0;
			if (++frame >= sprite.frameCount(sub)) {
				// A one-shot animation holds its last aframe. done is set at the end either way,
				// so a loop reports done after its first pass.
				frame = loop ? 0 : frame - 1;
				done = true;
			}
		}
	}

	/**
	 * Draws the list in order. Objects are at map positions, moved by the camera; a collected
	 * pickup (mode 0) and the sparks around it (index 10) are already at view positions.
	 */
	static void drawAll(Graphics g) {
		// Camera and scroll together move the map origin.
		int cx = GameState.cameraX + GameState.scrollX;
		int cy = GameState.cameraY + GameState.scrollY;
		for (Entity e = head; e != null; e = e.next) {
			if (e.dirty) {
				SceneController.isoToScreen(e.world, e.screen);
				e.dirty = false;
			}
			if (e.visible) {
				boolean view = e.mode == 0 && e.kind >= 79 && e.kind <= 81 || e.kind == 83 && e.index == 10;
				g.translate(view ? 0 : -cx, view ? 0 : -cy);
				e.draw(g);
				// Undoing the translation keeps the origin the same for the next object.
				g.translate(view ? 0 : cx, view ? 0 : cy);
			}
			// The particles of a current, and of the wind of a multi-course round (GameWorld.updateWorld moves them).
			if (e.kind == 3) {
				// Bits 12-15 give the path. The low four bits are halved for drawPaths, so 0..15
				// becomes 0..7.
				GameWorld.drawPaths(g, (flags[e.index] & 0xF000) >> 12, (flags[e.index] & 15) / 2);
			} else if (e.kind == 102 && pathUsed > currentPath && (pendingState == 30 || pendingState == 31)) {
				GameWorld.drawPaths(g, currentPath, pendingState == 31 ? 0 : 2);
			}
		}
	}

	/** Empties the list and the slots before another scene loads. */
	static void clearEntities() {
		head = null;
		count = 0;
		listCount = 0;
		slotCount = 0;
		// -1 means there is no ride checkpoint.
		checkpointIndex = -1;
		GameWorld.clearArrays();
	}

	/** Ends the markers (kind 33) that the last shot left. */
	static void clearMarkers() {
		for (Entity e = head; e != null; e = e.next) {
			if (e.kind == 33) {
				e.timer = 0;
			}
		}
	}

	/** A new shot begins: nothing is destroyed yet. */
	static void clearDestroyed() {
		destroyedCount = 0;
	}

	/** Records a slot destroyed during the shot, for the replay to revive. */
	static void recordDestroyed(byte index) {
		// destroyedIds holds 128 entries, one per slot.
		destroyedIds[destroyedCount++] = index;
	}

	/** Nothing more is needed when the ball mounts a part: GameWorld carries it. */
	static void beginRide() {
	}

	/**
	 * The object under the step's end point: its kind in bits 0-7 and its slot in bits 8-15, or
	 * -1 (kind 0 is a ground patch). The object becomes the touched one.
	 */
	static int packedHit(int[] from, int[] to) {
		touched = null;
		// Where boxes overlap, the first slot in order wins. Boxes include x0 and y0 and exclude
		// x1 and y1.
		for (int i = 0; i < count; i++) {
			int b = i << 2;
			if (entities[i].active && to[0] >= positions[b] && to[1] >= positions[b + 1] && to[0] < positions[b + 2] && to[1] < positions[b + 3]) {
				touched = entities[i];
				// Masking keeps kinds above 127 positive: kind 18 in slot 3 gives 0x312.
				return touched.kind & 0xFF | i << 8;
			}
		}
		return -1;
	}

	/**
	 * Multi-course rounds: the scripted object hit (its script number in bits 8-15), -2 when the
	 * step crosses the line of script 0's object, -3 in its wind, else -1.
	 */
	static int hitIndex(int[] from, int[] to) {
		// The loop starts at 1 because script 0's object is the line and is never a hit. 0x8000 is
		// half a cell.
		for (int i = 1; i < listCount; i++) {
			if (MathUtil.near(list[i], to, 0x8000)) {
				// Hits are 0x100 or more, so they never clash with the negative answers.
				return i << 8;
			}
		}
		if (listCount > 0) {
			int y = list[0].world[1];
			// Only a crossing toward smaller y counts: from is on or past the line, and to is
			// before it.
			if (from[1] >= y && to[1] < y) {
				return -2;
			}
			if (pendingState == 30 || pendingState == 31) {
				return windHit;
			}
		}
		return noHit;
	}
}
