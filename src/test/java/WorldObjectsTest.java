import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The world objects that GameWorld.updateWorld runs in play: pickups, chest, warps and
 * the wave into the bonus stage and back, ridden platform, moving obstacle, one-shot objects, the
 * race (world 5) and the multi-course round (world 4).
 */
@RunWith(GameHarness.Fresh.class)
public class WorldObjectsTest {
	static final int FIRE = 0x40000;
	static final int CELL = 0x10000;

	/** From the start to a hole in play, loaded as the level list loads one (GameScreenRouter state 14, item 31), the intro skipped. */
	static void play(int world, int hole) {
		GameHarness.toMainMenu();
		GameState.activeLayer = 0;
		PlayTest.load(world, hole);
		// Up to 60 presses, 3 frames apart, to clear any script, view mode 2 or text the hole
		// opens with, so each test starts from the same point.
		for (int i = 0; i < 60 && (GameEngine.hasScript() || GameState.viewMode == 2 || GameState.textActive); i++) {
			GameHarness.press(FIRE);
			GameHarness.frames(3);
		}
		GameHarness.frames(5);
		// State 1 is the ball aiming, the state untilAiming waits for.
		assertEquals(1, Entity.player.state);
	}

	static Entity find(int kind) {
		for (Entity e = Entity.head; e != null; e = e.next) {
			if (e.kind == kind) {
				return e;
			}
		}
		return null;
	}

	/** The ball at rest at a point (16.16 cells) as a shot leaves it, aiming again from there. */
	static void placeBall(int x, int y) {
		Vehicle p = Entity.player;
		p.launchPoint[0] = x;
		p.launchPoint[1] = y;
		// The ball rests a quarter cell above the ground: 16384 is 0x10000 / 4 in 16.16.
		p.launchPoint[2] = 16384 + Geometry.heightAt(x, y);
		// The world position must equal the launch point before begin, or the ball would restart
		// from where the last shot left it.
		MathUtil.copy(p.world, p.launchPoint);
		p.begin(false, true, false);
	}

	/** Turns the aim to a point, as the steering keys do (heading, then the preview again). */
	static void aimAt(int[] target) {
		Vehicle p = Entity.player;
		// angleOf takes the y difference first, then the x difference.
		p.heading = MathUtil.angleOf(target[1] - p.launchPoint[1], target[0] - p.launchPoint[0]);
		p.begin(false, false, false);
	}

	/** Fire starts the meter, fire again after n frames shoots (mode 0; other modes shoot at the first fire). */
	static void shoot(int n) {
		GameHarness.press(FIRE);
		// Only mode 0 needs the second press, so shoot(0) and shoot(n) both fire at once in the
		// other modes.
		if (GameState.gameMode == 0) {
			GameHarness.frames(n);
			GameHarness.press(FIRE);
		}
	}

	/** Frames until the shot ends (the ball aims again) or max frames. */
	static void untilAiming(int max) {
		for (int i = 0; i < max && Entity.player.state != 1; i++) {
			GameHarness.frames(1);
		}
	}

	@Test
	public void coinsOnTheWayAreCollectedAndTheGolferWalksToTheBall() {
		play(0, 0);
		int[] golfer = MathUtil.copyOf(Entity.hero.world);
		shoot(12);
		untilAiming(300);
		// the golfer walked up to the ball for the next shot
		int[] ball = Entity.player.launchPoint;
		// The ball must have come to rest more than 2 cells up in y from where the golfer started.
		assertTrue(golfer[1] - ball[1] > 2 * CELL);
		assertTrue(Math.abs(Entity.hero.world[0] - ball[0]) < CELL && Math.abs(Entity.hero.world[1] - ball[1]) < CELL);
		int hole = GameState.levelBase + GameState.levelOffset;
		// Coin bits are kept per hole, at levelBase + levelOffset.
		assertTrue("coins taken", SceneController.countBits(GameState.coinMasks[hole]) >= 2);
		for (Entity e = Entity.head; e != null; e = e.next) {
			if (e.kind == 79 && e.mode == 0) {
				// a taken coin flew to the corner of the view and stopped
				assertFalse(e.active);
				// Under 2 pixels from the view's top-left corner on both axes.
				assertTrue(e.screen[0] < 2 && e.screen[1] < 2);
			}
		}
	}

	@Test
	public void chestOpensRaisesItsItemAndTheItemIsUnlocked() {
		play(0, 1);
		Entity chest = find(87);
		// The ball starts 4 cells +x and 3 cells +y of the chest, so the shot runs straight back
		// into it.
		placeBall(chest.world[0] + 4 * CELL, chest.world[1] + 3 * CELL);
		aimAt(chest.world);
		shoot(8);
		// The item's text opening marks the end of the chest sequence.
		for (int i = 0; i < 200 && !GameState.textActive; i++) {
			GameHarness.frames(1);
		}
		assertEquals(3, chest.sub);
		assertTrue(GameState.hasTarget);
		Entity item = GameState.targetActor;
		assertEquals(81, item.kind);
		// 98304 is 1.5 cells in 16.16 (0x18000).
		assertTrue("the item rose", item.world[2] - chest.world[2] > 98304);
		// Fire closes the text, which releases the target and the item.
		GameHarness.press(FIRE);
		GameHarness.frames(3);
		assertFalse(GameState.hasTarget);
		assertEquals(0, item.mode);
		assertEquals(1, GameState.unlockMask & 1);
	}

	@Test
	public void warpTakesTheBallThroughTheWaveToTheBonusStageAndOutOfItsExit() {
		play(1, 2);
		Entity warp = null, exit = null;
		for (Entity e = Entity.head; e != null; e = e.next) {
			if (e.kind == 11) {
				// Of the two kind-11 objects, the one with flag 0x80000 is the exit.
				if ((Entity.flags[e.index] & 0x80000) == 0) {
					warp = e;
				} else {
					exit = e;
				}
			}
		}
		placeBall(warp.world[0] + 2 * CELL, warp.world[1] + 2 * CELL);
		aimAt(warp.world);
		shoot(6);
		for (int i = 0; i < 100 && GameState.waveDir == 0; i++) {
			GameHarness.frames(1);
		}
		// the wave runs with the world standing still, then the stage of the warp's page begins
		int[] at = MathUtil.copyOf(Entity.player.world);
		GameHarness.frames(5);
		assertEquals(at[0], Entity.player.world[0]);
		// Up to 40 frames for state 28, which this test treats as the bonus stage.
		GameHarness.untilState(28, 40);
		assertEquals(0, GameState.bonusStage);
		// The stage played is the page stored on the warp.
		assertEquals(Entity.pageOf[warp.index], GameState.levelIndex);
		finishBonusStage();
		// the ball leaves the exit of the crossed gate, heading the exit's way (side 0: -y)
		assertEquals(exit.world[0], Entity.player.world[0]);
		assertEquals(exit.world[1], Entity.player.world[1]);
		assertTrue(Entity.player.velocity[1] < 0);
		GameHarness.frames(30);
		assertEquals(0, GameState.waveDir);
		assertTrue("rolls on", Entity.player.world[1] < exit.world[1]);
	}

	/** Plays the bonus stage to its end (the first-visit text closed with fire). */
	static void finishBonusStage() {
		// Up to 1500 iterations until state 16; an open text takes one fire instead of a frame.
		for (int i = 0; i < 1500 && GameState.currentState != 16; i++) {
			if (GameState.textActive) {
				GameHarness.press(FIRE);
			} else {
				GameHarness.frames(1);
			}
		}
		assertEquals(16, GameState.currentState);
	}

	@Test
	public void catcherTakesTheBallAndLetsItOutOfItsExitAfterTheStage() {
		play(2, 1);
		Entity catcher = find(15);
		Entity exit = find(16);
		placeBall(catcher.world[0] + 2 * CELL, catcher.world[1] + 2 * CELL);
		aimAt(catcher.world);
		shoot(6);
		// The catcher taking the ball clears its active flag.
		for (int i = 0; i < 100 && Entity.player.active; i++) {
			GameHarness.frames(1);
		}
		assertFalse("taken", Entity.player.active);
		GameHarness.untilState(28, 100);
		finishBonusStage();
		assertEquals(exit.world[0], Entity.player.world[0]);
		assertEquals(exit.world[1], Entity.player.world[1]);
		GameHarness.frames(40);
		assertTrue(Entity.player.active);
		assertTrue("rolls out", Entity.player.world[1] < exit.world[1]);
	}

	@Test
	public void platformCarriesTheBallOnItsCentreAndFireDismountsWithAShake() {
		play(1, 0);
		Entity platform = find(93);
		placeBall(platform.world[0] + 2 * CELL, platform.world[1] + 2 * CELL);
		aimAt(platform.world);
		shoot(6);
		for (int i = 0; i < 100 && Entity.player.state != 2; i++) {
			GameHarness.frames(1);
		}
		assertEquals(2, Entity.player.state);
		int x = platform.world[0];
		GameHarness.frames(10);
		assertTrue("the platform moves", platform.world[0] != x);
		assertEquals(platform.world[0], Entity.player.world[0]);
		assertEquals(platform.world[1], Entity.player.world[1]);
		GameHarness.frame(FIRE, FIRE);
		assertEquals(0, Entity.player.state);
		assertTrue(Entity.player.active);
		assertTrue(GameState.effectTimer > 0 && GameState.shakeAmount > 0);
		// Dismounting makes the platform the checkpoint.
		assertEquals(platform.index, Entity.checkpointIndex);
	}

	@Test
	public void movingObstaclePushesABallThatRestsInItsWayAndTheShotEnds() {
		play(1, 1);
		Actor actor = Actor.actors[0];
		int x = actor.world[0];
		GameHarness.frames(3);
		assertTrue("the actor walks its pattern", actor.world[0] != x);
		// the ball rests beside the actor's path, closer than its radius
		placeBall(actor.path[1][0] + CELL, actor.path[1][1] + 37000);
		shoot(1);
		int pushed = 0;
		for (int i = 0; i < 400 && Entity.player.state != 1; i++) {
			GameHarness.frames(1);
			// Counts frames the ball moves +y, away from the path.
			if (Entity.player.velocity[1] > 0) {
				pushed++;
			}
		}
		assertTrue("pushed away from the path", pushed > 0);
		assertEquals(1, Entity.player.state);
	}

	@Test
	public void aBrokenObjectNoLongerStopsTheBall() {
		play(1, 3);
		Entity block = find(94);
		placeBall(block.world[0] + 2 * CELL, block.world[1] + 2 * CELL);
		aimAt(block.world);
		shoot(6);
		untilAiming(300);
		assertFalse("broken", block.active);
		// Bits 4..7 of the flags hold 4 once the object is broken.
		assertEquals(4, (Entity.flags[block.index] & 0xF0) >> 4);
		// a second shot over its cell goes through
		placeBall(block.world[0] + CELL, block.world[1] + CELL);
		aimAt(block.world);
		shoot(6);
		int minX = Entity.player.world[0];
		for (int i = 0; i < 300 && Entity.player.state != 1; i++) {
			GameHarness.frames(1);
			minX = Math.min(minX, Entity.player.world[0]);
			assertNotSame(block, Entity.touched);
		}
		// The ball must pass more than half a cell beyond the block in -x.
		assertTrue(minX < block.world[0] - CELL / 2);
	}

	@Test
	public void raceCarHopsAndACheckpointHitUnderItEndsTheRound() {
		play(5, 0);
		assertEquals(2, GameState.gameMode);
		int time = Entity.timeLeft;
		int level = Entity.level;
		int[] car = MathUtil.copyOf(Entity.car.world);
		GameHarness.frames(20);
		assertTrue("time runs", Entity.timeLeft < time);
		assertTrue("the car hops", Entity.car.world[0] != car[0] || Entity.car.world[1] != car[1]);
		// Waits until the car stops hopping and moving, so the checkpoint under it stays put
		// during the shot.
		for (int i = 0; i < 400 && (Entity.hopping || Entity.moving); i++) {
			GameHarness.frames(1);
		}
		// The checkpoint the car hopped from.
		Entity checkpoint = Entity.checkpoints[Entity.fromCheckpoint];
		placeBall(checkpoint.world[0] + CELL, checkpoint.world[1] + CELL);
		aimAt(checkpoint.world);
		shoot(0);
		for (int i = 0; i < 100 && Entity.level == level; i++) {
			GameHarness.frames(1);
		}
		assertEquals(level + 1, Entity.level);
		// the data block again with a track's step of 13, the value that opens a round: still 4 tracks and 2 rounds
		byte[] data = SceneController.readResource(GameState.levelData[5][0][14], true);
		int reverse = 0;
		// Finds the first byte equal to 48; the byte after it is set as the track step.
		while (data[reverse] != 48) {
			reverse++;
		}
		data[reverse + 1] = 13;
		SceneController.loadDataBlocks(data);
		assertEquals(4, Entity.chunkCount);
		assertEquals(2, Entity.blockCount);
	}

	@Test
	public void multiCourseRoundGoesToTheNextCourseThroughAWarp() {
		play(4, 0);
		assertEquals(1, GameState.gameMode);
		assertEquals(0, Entity.level);
		Entity warp = find(11);
		Entity mover = Entity.list[1];
		// Waits for pendingState to leave 30 before aiming.
		for (int i = 0; i < 400 && Entity.pendingState == 30; i++) {
			GameHarness.frames(1);
		}
		// No placeBall: the shot starts from the course's own launch point.
		aimAt(warp.world);
		shoot(0);
		GameHarness.untilState(28, 200);
		finishBonusStage();
		// the next course, the ball back at its start
		assertEquals(1, Entity.level);
		assertEquals(Entity.player.launchPoint[0], Entity.player.world[0]);
		assertEquals(Entity.player.launchPoint[1], Entity.player.world[1]);
		// the new course's moving object is drawn where its script moves it
		mover = Entity.list[1];
		assertNotNull(mover);
		int[] start = MathUtil.copyOf(mover.world);
		int[] screen = new int[2];
		boolean moved = false;
		for (int i = 0; i < 70; i++) {
			GameHarness.frames(1);
			moved |= start[1] != mover.world[1];
			SceneController.isoToScreen(mover.world, screen);
			// The drawn position must match isoToScreen on every frame, not just at the end.
			assertEquals(screen[0], mover.screen[0]);
			assertEquals(screen[1], mover.screen[1]);
		}
		assertTrue(moved);
		assertFalse(GameState.levelEnded);
		// the data block without the script after its end marker loads the same two courses
		byte[] data = SceneController.readResource(GameState.levelData[4][0][14], true);
		// Drops only the final byte of the block.
		byte[] blocks = new byte[data.length - 1];
		System.arraycopy(data, 0, blocks, 0, blocks.length);
		SceneController.loadDataBlocks(blocks);
		assertEquals(2, Entity.blockCount);
	}
}
