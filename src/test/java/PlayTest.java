import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing a hole: from the world map into play, the intro, aiming, the shot, the camera
 * and the views, the end of the hole; then the rules the play rests on: terrain heights, wall sides,
 * capture by the hole, par counting. World 0 hole 0 is a straight band from the ball up to the hole
 * (par 2); world 0 hole 1 (par 3) has a raised terrace with slopes, a wall block and water.
 */
public class PlayTest {
	/**
	 * Key 0 is bit 1 (1 << 0), and digit key n is 1 << n.
	 */
	static final int FIRE = 0x40000, LEFT_SOFT = 0x2000, RIGHT_SOFT = 0x1000, UP = 0x4000, RIGHT = 0x10000, DOWN = 0x20000;

	/**
	 * The game boots once for the class. Each test then loads its own hole.
	 */
	@BeforeClass
	public static void start() {
		GameHarness.toMainMenu();
	}

	/** Loads a hole the way the level list does (GameScreenRouter state 13) and waits for play. */
	static void load(int world, int hole) {
		GameState.selectedWorld = world;
		GameState.selectedLevel = hole;
		GameState.loadMode = 1;
		GameState.stateAfterLoad = 16;
		GameState.setLevel(world, hole);
		GameEngine.setStage(3);
		// One frame first, so the wait below does not end at once on a state 16 left from a hole
		// already in play.
		GameHarness.frame(0, 0);
		GameHarness.untilState(16, 400);
	}

	/** Loads a hole and skips its intro with fire until the ball can be aimed. */
	static Vehicle aim(int world, int hole) {
		load(world, hole);
		// At most 20 presses, until no script, no text and the normal view.
		for (int i = 0; i < 20 && (GameEngine.hasScript() || GameState.textActive || GameState.viewMode != 0); i++) {
			GameHarness.press(FIRE);
		}
		GameHarness.frames(2);
		assertEquals(0, GameState.viewMode);
		assertEquals(1, Entity.player.state);
		return Entity.player;
	}

	/** Fire starts the meter, fire again after the given frames launches. */
	static void shoot(int meterFrames) {
		GameHarness.press(FIRE);
		GameHarness.frames(meterFrames);
		GameHarness.press(FIRE);
	}

	/** Frames until the ball rests or the hole ends. */
	static void rollOut() {
		for (int i = 0; i < 400 && Entity.player.state == 0 && !GameState.levelEnded; i++) {
			GameHarness.frame(0, 0);
		}
	}

	/** Puts the resting ball at a point turned to a heading (as the aiming keys do), then shoots it with the meter. */
	static void shootFrom(int x, int y, int heading, int meterFrames) {
		Vehicle p = Entity.player;
		p.launchPoint[0] = x;
		p.launchPoint[1] = y;
		// The ball rides 0.25 cell (0x4000) above the ground, as it does while rolling.
		p.launchPoint[2] = Geometry.heightAt(x, y) + 0x4000;
		p.heading = heading;
		p.begin(false, false, false);
		shoot(meterFrames);
	}

	static int cell(double c) {
		// 0x10000 per cell. Example: cell(15.5) is 0xF8000.
		return (int) (c * 0x10000);
	}

	// ---- the screens of a hole ----

	/** Main menu -> world map -> world 0: the loader builds the first hole and play starts with the ball aimed at the hole. */
	@Test
	public void worldMapLeadsIntoPlay() {
		GameHarness.toMainMenu();
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		GameHarness.untilState(34, 20);
		GameHarness.press(FIRE);
		GameHarness.untilState(12, 20);
		for (int i = 0; i < 5 && GameState.textActive; i++) {
			GameHarness.press(FIRE);
		}
		GameHarness.press(FIRE);
		GameHarness.untilState(3, 5);
		GameHarness.untilState(16, 400);
		assertEquals(0, GameState.currentWorld);
		assertEquals(0, GameState.currentLevel);
		assertEquals(GameState.levelData[0][0][11], GameState.parMoves);
		assertNotNull(GameState.tileSet);
		assertNotNull(Entity.anchor);
		Vehicle p = Entity.player;
		assertEquals(1, p.state);
		assertTrue(Geometry.tileGroupAt(p.world[0], p.world[1]) != 0);
		// the ball starts aimed at the hole (to the nearest 45 degrees)
		int toHole = MathUtil.angleOf(Entity.anchor.world[1] - p.launchPoint[1], Entity.anchor.world[0] - p.launchPoint[0]);
		// Adding 22 before dividing by 45 accepts a difference from -22 to +22 degrees. Example:
		// -20 gives 2 / 45 = 0, while 30 gives 52 / 45 = 1.
		assertEquals(0, ((toHole - p.heading) % 360 + 360 + 22) % 360 / 45);
	}

	/**
	 * The intro pans the camera along the script; a key skips a section and ends its wait (1.5 s
	 * at the hole); on a world played before (ranked) the help text is skipped, and the script ends
	 * by itself (the pan back and its 1 s wait) and leaves the script view.
	 */
	@Test
	public void introPansAndEnds() throws InterruptedException {
		// saveData[57] = 1 marks world 0 as ranked, which skips the help text. It is set back to 0
		// at the end for the later tests.
		GameState.saveData[57] = 1;
		load(0, 0);
		assertEquals(2, GameState.viewMode);
		assertTrue(GameEngine.hasScript());
		int startY = GameState.cameraY;
		// realFrames, because the script's waits follow System.currentTimeMillis().
		GameHarness.realFrames(6);
		assertTrue("the camera pans up to the hole", GameState.cameraY < startY);
		GameHarness.press(FIRE);
		int frames = 0;
		for (; frames < 100 && GameEngine.hasScript(); frames++) {
			GameHarness.realFrames(1);
		}
		assertFalse(GameEngine.hasScript());
		// 30 frames is the 1.5 s wait at the hole, so ending sooner shows the key cut it short.
		assertTrue("the skip ends the wait at the hole: " + frames + " frames", frames < 30);
		assertFalse(GameState.textActive);
		assertEquals(0, GameState.viewMode);
		GameState.saveData[57] = 0;
	}

	/** Left/right turn the heading faster while held, 1 and 3 snap to 45 degrees, up lengthens the preview, which points along the heading. */
	@Test
	public void aimingTurnsSnapsAndPreviews() {
		Vehicle p = aim(0, 0);
		int heading = p.heading;
		// 10 held frames give 1 + 0 + 0 + 7 * 2 = 15 degrees.
		GameHarness.hold(RIGHT, 10);
		// 1 degree, two still frames, then 2 degrees a frame
		assertEquals(heading + 15, p.heading);
		// Key 3 snaps 45 degrees one way, and key 1 snaps back.
		GameHarness.press(1 << 3);
		assertEquals(heading + 45, p.heading);
		GameHarness.press(1 << 1);
		assertEquals(heading, p.heading);
		GameHarness.press(UP);
		assertEquals(8, GameState.trailSteps);
		assertEquals(8, p.sampleIndex);
		int dx = p.trail[1][0] - p.trail[0][0];
		int dy = p.trail[1][1] - p.trail[0][1];
		assertEquals(p.heading, (MathUtil.angleOf(dy, dx) + 360) % 360);
	}

	/** Fire starts the power meter, fire launches along the heading and counts a move; the camera follows the ball; it comes to rest and is aimed again. */
	@Test
	public void shotWithTheMeter() {
		Vehicle p = aim(0, 0);
		GameHarness.hold(RIGHT, 6);
		GameHarness.press(FIRE);
		// the meter counts from 0, one a frame (the press and the release frame)
		assertEquals(2, p.phase);
		assertTrue(GameState.hudVisible[2]);
		GameHarness.frames(10);
		GameHarness.press(FIRE);
		assertEquals(1, GameState.moveCount);
		assertEquals(0, p.state);
		assertEquals(p.heading, (MathUtil.angleOf(p.velocity[1], p.velocity[0]) + 360) % 360);
		int startY = GameState.cameraY;
		rollOut();
		assertEquals(1, p.state);
		assertFalse(GameState.levelEnded);
		assertEquals(1, GameState.moveCount);
		assertTrue("the camera followed the ball", GameState.cameraY != startY);
		assertTrue(GameEngine.isInView(p.screen));
	}

	/** Key 0 opens the map view that scrolls with the direction keys and closes it; the right soft key opens the overview map, the left soft key the pause menu, and so does the system pause. */
	@Test
	public void mapViewOverviewAndPause() {
		aim(0, 0);
		// Key 0 opens the map view and closes it again.
		GameHarness.press(1);
		assertEquals(1, GameState.viewMode);
		GameHarness.hold(UP, 10);
		assertTrue(GameState.scrollY < 0);
		GameHarness.press(1);
		assertEquals(0, GameState.viewMode);
		assertEquals(0, GameState.scrollY);
		GameHarness.press(RIGHT_SOFT);
		GameHarness.untilState(21, 5);
		assertTrue(GameState.mapOverlay);
		GameHarness.press(RIGHT_SOFT);
		GameHarness.untilState(16, 5);
		GameHarness.press(LEFT_SOFT);
		GameHarness.untilState(21, 5);
		GameHarness.press(RIGHT_SOFT);
		GameHarness.untilState(16, 5);
		// The event the system pause sends.
		GameScreenRouter.handleEvent(6);
		GameHarness.untilState(21, 5);
		GameHarness.press(RIGHT_SOFT);
		GameHarness.untilState(16, 5);
		assertEquals(1, Entity.player.state);
	}

	/** A won hole: its message, the right soft key replays the last shot, fire goes on to the summary. */
	@Test
	public void wonHoleReplayAndSummary() {
		Vehicle p = aim(0, 0);
		// 24 meter frames carry the ball from its start into the hole.
		shoot(24);
		rollOut();
		assertTrue(GameState.levelEnded);
		assertTrue(GameState.levelWon);
		assertFalse(p.visible);
		assertEquals(GameState.texts[GameState.resultMessageIds[0]], GameState.textValue);
		GameHarness.frames(40);
		GameHarness.press(RIGHT_SOFT);
		assertTrue(GameState.replayActive);
		assertEquals(0, p.state);
		assertTrue(p.visible);
		GameHarness.frames(100);
		assertFalse(p.visible);
		// The replay does not count a move.
		assertEquals(1, GameState.moveCount);
		GameHarness.press(FIRE);
		GameHarness.untilState(17, 5);
	}

	/** From the level list, the end of the hole asks "play this hole again?" (188); yes reloads it. */
	@Test
	public void playThisHoleAgain() {
		aim(0, 0);
		// Marks the hole as started from the level list, which makes the end ask dialog 188.
		GameState.levelReplay = true;
		shoot(24);
		rollOut();
		GameHarness.frames(40);
		GameHarness.press(FIRE);
		assertTrue(GameState.inDialog);
		assertEquals(188, GameState.dialogId);
		GameHarness.press(FIRE);
		GameHarness.untilState(3, 5);
		GameHarness.untilState(16, 400);
		assertEquals(0, GameState.moveCount);
		assertFalse(GameState.levelEnded);
	}

	// ---- the rules ----

	/** The ball rolls on the terrain heights: the terrace is 0.25 cell high, and a ball shot softly up the slope rolls back down it. */
	@Test
	public void terrainHeightsAndSlopes() {
		Vehicle p = aim(0, 1);
		// 0x4000 is 0.25 cell on the terrace, and 0x2000 is 0.125 cell halfway up the slope.
		assertEquals(0x4000, Geometry.heightAt(cell(15.5), cell(15.5)));
		assertEquals(0x2000, Geometry.heightAt(cell(18.5), cell(18.5)));
		shootFrom(cell(22.5), cell(17.5), 225, 6);
		int highest = 0;
		for (int i = 0; i < 400 && p.state == 0; i++) {
			GameHarness.frame(0, 0);
			highest = Math.max(highest, p.world[2]);
			// the ball rolls on the ground, 0.25 cell above it
			assertEquals(Geometry.heightAt(p.world[0], p.world[1]) + 0x4000, p.world[2], 0x1000);
		}
		// 0x7000 means it climbed over 0.1875 cell of slope above the start, where the ball rests
		// at 0x4000.
		assertTrue("it went up the slope", highest > 0x7000);
		assertEquals("and rolled back down", 0x4000, p.launchPoint[2]);
		assertTrue(p.launchPoint[0] > cell(22.5));
	}

	/** Each straight wall is on the side of its cell that the tile mask says, and the ball bounces back off it. */
	@Test
	public void wallSides() {
		Vehicle p = aim(0, 1);
		// the wall block '#' fills cells (17,13) and (17,14); the ball is shot into each of its four sides
		int[][] shots = {
				// from x, y, heading, then the axis, the wall's coordinate on it, the side the ball stays on
				{ cell(18.5), cell(13.5), 180, 0, cell(18), 1 }, // the -x side of (18,13)
				{ cell(16.5), cell(13.5), 0, 0, cell(17), -1 }, // the +x side of (16,13)
				{ cell(17.5), cell(12.5), 90, 1, cell(13), -1 }, // the +y side of (17,12)
				{ cell(17.5), cell(15.5), 270, 1, cell(15), 1 }, // the -y side of (17,15)
		};
		// The tile-mask bits of the side hit by each shot, in the same order as the shots.
		int[] sideBits = { 0xc0, 0xc, 0x30, 0x3 };
		for (int i = 0; i < shots.length; i++) {
			int[] s = shots[i];
			assertTrue((Geometry.tileMaskAt(s[0], s[1]) & sideBits[i]) != 0);
			shootFrom(s[0], s[1], s[2], 20);
			boolean bounced = false;
			for (int f = 0; f < 400 && p.state == 0; f++) {
				GameHarness.frame(0, 0);
				// (position - wall) * side stays at or above 0 while the ball is on its own side.
				assertTrue("shot " + i + " stays out of the block", (p.world[s[3]] - s[4]) * s[5] >= 0);
				// A velocity along the axis with the sign of the side means it is moving away from
				// the wall.
				bounced |= p.velocity[s[3]] * s[5] > 0;
			}
			assertTrue("shot " + i + " bounced", bounced);
		}
	}

	/** A slow ball rolling over the hole drops in and is hidden; a ball rolling past one cell aside is not captured. */
	@Test
	public void captureByTheHole() {
		Vehicle p = aim(0, 0);
		int hx = Entity.anchor.world[0], hy = Entity.anchor.world[1];
		// 3 cells east and 1 cell south of the hole, heading west: it passes one cell beside the
		// hole.
		shootFrom(hx + 0x30000, hy + 0x10000, 180, 6);
		rollOut();
		assertFalse(GameState.levelEnded);
		// The same distance east, on the hole's row, so it rolls over the hole.
		shootFrom(hx + 0x30000, hy, 180, 6);
		rollOut();
		assertTrue(GameState.levelEnded);
		assertTrue(GameState.levelWon);
		assertFalse(p.visible);
	}

	/** Every launch counts a move against par; a ball sunk in the water comes back to where it was shot from; the sixth move ends the hole lost. */
	@Test
	public void parCountingAndWater() {
		Vehicle p = aim(0, 1);
		int x = cell(20.5), y = cell(11.5);
		for (int move = 1; move <= 6; move++) {
			// Heading 205 with 10 meter frames puts the ball in the water. It is then reset to x,
			// which is checked below.
			shootFrom(x, y, 205, 10);
			assertEquals(move, GameState.moveCount);
			rollOut();
			if (move < 6) {
				assertEquals(1, p.state);
				assertEquals(x, p.launchPoint[0]);
				assertFalse(GameState.levelEnded);
			}
		}
		// The loss shows two frames after the sixth move comes to rest.
		GameHarness.frames(2);
		assertTrue(GameState.levelEnded);
		assertFalse(GameState.levelWon);
		assertEquals(GameState.texts[280], GameState.textValue);
	}
}
