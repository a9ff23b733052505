/**
 * A moving obstacle of a course (kind 100): it walks its pattern (GameWorld.updateWorld) and
 * pushes the ball away within its radius.
 */
final class Actor extends Entity {
	static Actor[] actors;
	static int count;
	static int patternCount;
	static int[] patternLengths;
	/** (command, repeat count) byte pairs. */
	static byte[][] patterns;
	static int[] normal = new int[3];

	/** The layer of the course the actor belongs to, its kind (7 or 9) and the data read with it. */
	byte layer;
	int actorKind;
	int behavior, health;
	int stepSize;
	int patternId;
	/** Where the walk is: the pair in the pattern, the ticks spent on it, the last command. */
	int pathPos, stepCount, direction;
	int state;
	int radius, zone;
	int[][] path;
	/** The follower that shows where the actor is. */
	Entity marker;
	int heading, tilt, phase;
	/** The position and angles as they were when the shot began (Vehicle.saveState). */
	int[] savedPosition = new int[3];
	int savedHeading, savedTilt, savedPhase;

	Actor(int x, int y, int z) {
		super((byte)100, (byte)0, x, y, z);
	}

	/** After a move: the follower goes along. */
	void update() {
		if (marker != null) {
			// copy takes the destination first, as in Entity.moveTo, so the marker gets the
			// actor's position.
			MathUtil.copy(marker.world, world);
			marker.dirty = true;
		}
	}

	/** After the replay put the actor back. */
	void reset() {
		// The world position may have changed without moveTo, so drawAll must recompute the screen
		// position.
		dirty = true;
		update();
	}
}
