import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusStageTest {
	/**
	 * World 1 hole 2: the warp sends the ball to the bonus stage of page 0 (the wave, then state 28),
	 * the intro shows on the first visit, the ball falls and is nudged left and right through the
	 * shaft, takes coins, crosses the gate (pair 2) and play goes on with the ball at the warp's exit
	 * and the coins added to the hole.
	 */
	@Test
	public void warpPlaysTheBonusStageAndComesBackToItsExit() {
		GameHarness.toMainMenu();
		GameState.selectedWorld = 1;
		GameState.selectedLevel = 2;
		GameState.setLevel(1, 2);
		GameState.stateAfterLoad = 16;
		GameState.loadMode = 1;
		GameEngine.setStage(3);
		GameHarness.untilState(16, 400);
		GameHarness.frames(5);
		// Index of this hole in the per-hole coinCounts and starCounts arrays checked at the end.
		int hole = GameState.levelBase + GameState.levelOffset;
		Entity entrance = null, exit = null;
		// Kind 11 entities are split on flag 0x80000: clear is taken as the entrance, set as the
		// exit. If there are several of either, the last one in the list wins.
		for (Entity e = Entity.head; e != null; e = e.next) {
			if (e.kind == 11) {
				if ((Entity.flags[e.index] & 0x80000) == 0) {
					entrance = e;
				} else {
					exit = e;
				}
			}
		}
		// what GameWorld does when the ball rolls into the warp
		SceneController.enterWarp(entrance.index);
		// The ball is sent through the entrance only after the hole has run 5 frames of play.
		GameHarness.untilState(28, 40);
		assertEquals(0, GameState.bonusStage);
		assertTrue(GameState.textActive);
		// The intro of this first visit is recorded in saveData[52].
		assertEquals(1, GameState.saveData[52]);
		// Fire is pressed until the intro text is closed. Each press runs two frames.
		while (GameState.textActive) {
			GameHarness.press(0x40000);
		}
		// Bounded at 3000 frames (150 s of game time). The loop stops early as soon as the state
		// leaves 28.
		for (int i = 0; i < 3000 && GameState.currentState == 28; i++) {
			// Swaps direction every 20 frames: frames 0-19 left (0x8000), 20-39 right (0x10000),
			// and so on. The key is both pressed and held in every frame.
			int key = i / 20 % 2 == 0 ? 0x8000 : 0x10000;
			GameHarness.frame(key, key);
		}
		assertEquals(16, GameState.currentState);
		assertEquals(2, GameState.gateIndex);
		assertTrue(GameState.coins > 0);
		assertTrue(GameState.coinTotal > 0);
		// The coins of the bonus stage are added to this hole's count.
		assertEquals(GameState.coins, GameState.coinCounts[hole]);
		assertEquals(GameState.gems, GameState.starCounts[hole]);
		assertEquals(-1, GameState.bonusStage);
		assertEquals(exit.world[0], Entity.player.world[0]);
		assertEquals(exit.world[1], Entity.player.world[1]);
		// After 30 more frames the return has settled: play stays in state 16 and the wave has
		// stopped.
		GameHarness.frames(30);
		assertEquals(16, GameState.currentState);
		assertEquals(0, GameState.waveDir);
	}

	/** A chunk of one start pair, a 720 px shaft, the given wall outlines and objects (type, x, y). */
	private static void stage(int[][] polys, int[] objects) {
		// Header 5 bytes, two start points of 4 bytes each, and the shaft point (4 bytes). Each
		// outline takes a 2-byte head plus 4 bytes per point, and each object takes 5 bytes.
		// Example: one 4-point outline and 3 objects give 17 + 18 + 15 = 50 bytes.
		int size = 5 + 8 + 4;
		for (int i = 0; i < polys.length; i++) {
			size += 2 + 4 * polys[i].length / 2;
		}
		byte[] d = new byte[size + 5 * objects.length / 3];
		d[1] = 2;
		d[2] = 1;
		// The outline and object counts are cast to one byte each.
		d[3] = (byte) polys.length;
		d[4] = (byte) (objects.length / 3);
		int p = 5;
		p = put(d, p, 88, 20);
		p = put(d, p, 88, 20);
		p = put(d, p, 0, 720);
		for (int i = 0; i < polys.length; i++) {
			// Written as the point count plus one, followed by a 0 byte.
			d[p++] = (byte) (polys[i].length / 2 + 1);
			d[p++] = 0;
			for (int j = 0; j < polys[i].length; j += 2) {
				p = put(d, p, polys[i][j], polys[i][j + 1]);
			}
		}
		for (int i = 0; i < objects.length; i += 3) {
			d[p++] = (byte) objects[i];
			p = put(d, p, objects[i + 1], objects[i + 2]);
		}
		// boot() runs before the load, and the counters are zeroed after it, so the stepped level
		// and the counts belong to this test alone.
		GameHarness.boot();
		LevelRenderer.loadChunks(new byte[] { 0, 0 });
		LevelRenderer.loadLevel(d, 0);
		GameState.coins = GameState.gems = 0;
		GameState.tilt = 0;
	}

	/**
	 * Writes x then y, each as a big-endian 16-bit value. Example: 720 gives 0x02, 0xD0. Only the
	 * low 16 bits of each value are kept.
	 */
	private static int put(byte[] d, int p, int x, int y) {
		d[p] = (byte) (x >> 8);
		d[p + 1] = (byte) x;
		d[p + 2] = (byte) (y >> 8);
		d[p + 3] = (byte) y;
		return p + 4;
	}

	/** Places the ball at x, y (pixels) with velocity vx, vy and runs one 50 ms step. */
	private static void step(int x, int y, int vx, int vy) {
		// Positions are fixed point with 2048 (1 << 11) per pixel. Example: 88 px is 180224.
		GameState.ballPos[0] = x << 11;
		GameState.ballPos[1] = y << 11;
		GameState.ballVel[0] = vx;
		GameState.ballVel[1] = vy;
		LevelRenderer.stepPhysics(50);
	}

	/** A falling ball meets a floor outline: it stops on the edge and goes back up with 80% of its speed. */
	@Test
	public void ballReflectsOffAWallOutline() {
		stage(new int[][] { { 0, 100, 176, 100, 176, 120, 0, 120 } }, new int[0]);
		// Starts 0x3D7 short of 0x4000: the reflection checked below is 80% of 0x4000, so the ball
		// meets the floor at 0x4000.
		step(88, 90, 0, 0x4000 - 0x3D7);
		assertTrue(GameState.hit);
		// 0x2000 is 4 px. The centre rests about 4 px above the edge at y 100.
		assertEquals(100, (GameState.ballPos[1] + 0x2000) >> 11);
		// 0xCCCC / 0x10000 is about 0.8. -0x4000 * 0xCCCC >> 16 is -13107 (-0x3333), and 2 units
		// of error are allowed.
		assertEquals(-0x4000 * 0xCCCC >> 16, GameState.ballVel[1], 2);
		assertEquals(0, GameState.ballVel[0]);
	}

	/** A ball dropping slowly onto the top of a bouncer is pushed up, away from it, not into it. */
	@Test
	public void bouncerPushesTheBallAway() {
		stage(new int[0][], new int[] { 1, 88, 100 });
		step(88, 88, 0, 0x1000 - 0x3D7);
		assertTrue(GameState.hit);
		assertTrue("vy " + GameState.ballVel[1], GameState.ballVel[1] < 0);
	}

	/** A swirl catches the ball: the screen shakes and flashes, the ball stays, and the stage ends when the shake is over. */
	@Test
	public void swirlEndsTheStageAfterItsShake() {
		// Object type 4 is the swirl, placed right under the falling ball.
		stage(new int[0][], new int[] { 4, 88, 100 });
		Entity.raceOver = false;
		step(88, 88, 0, 0x1000 - 0x3D7);
		assertTrue(Entity.raceOver);
		assertTrue(GameState.flashEnabled);
		// State 28 with no text and no countdown, so runBonusStage advances only the shake.
		GameState.currentState = 28;
		GameState.textActive = false;
		GameState.countdown = 0;
		GameState.stageChanged = false;
		int x = GameState.ballPos[0], y = GameState.ballPos[1];
		// The stage must not end in the first five calls; it ends in the sixth.
		for (int i = 0; i < 6; i++) {
			assertFalse(GameState.stageChanged);
			MenuScreens.runBonusStage(1);
		}
		assertTrue(GameState.stageChanged);
		assertEquals(16, GameState.nextState);
		assertEquals(x, GameState.ballPos[0]);
		assertEquals(y, GameState.ballPos[1]);
	}

	/**
	 * A coin and a gem at the end of the step are taken and counted, without changing the ball's
	 * motion; a coin beside the path, out of its reach, is not.
	 */
	@Test
	public void pickupsAreTakenWithinTheirRadiusOnly() {
		// Coin at (97, 74) off the path, coin at (88, 96) and gem at (84, 92) near the end of the
		// step.
		stage(new int[0][], new int[] { 2, 97, 74, 2, 88, 96, 3, 84, 92 });
		step(88, 80, 0, 0x4CCC - 0x3D7);
		assertEquals(1, GameState.coins);
		assertEquals(1, GameState.gems);
		// A taken pickup has its type raised by 20 (2 to 22, 3 to 23). The untouched coin keeps
		// type 2.
		assertEquals(2, GameState.objType[0]);
		assertEquals(22, GameState.objType[1]);
		assertEquals(23, GameState.objType[2]);
		assertFalse(GameState.hit);
		// The contact speed, unchanged by the pickups.
		assertEquals(0x4CCC, GameState.ballVel[1]);
	}
}
