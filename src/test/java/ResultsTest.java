import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu (21) and the overview map, the hole summary (17), the results (18) and
 * the saved progress, from the start through GameCanvas.frame with keys; then the scoring and
 * record rules that SceneController.endLevel applies when a hole or a world ends. Loading takes
 * the game's own pauses (100 ms a step), so each test goes on from where the one before left the
 * game when it can (in name order), and from the start when run alone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest {
	/**
	 * Key bits in the form GameHarness.press takes; each constant is one key, and the same bits
	 * serve every screen.
	 */
	static final int BACK = 0x1000, LEFT_SOFT = 0x2000, UP = 0x4000, DOWN = 0x20000, FIRE = 0x40000, HASH = 0x800;

	/** Moves the cursor of the current scrolling list down to the item with that text id. */
	static void select(int item) {
		// At most 10 presses, so a missing item fails at the assert below instead of looping; the
		// frames after each press let the list move before it is read again.
		for (int i = 0; i < 10 && GameState.menuItems[GameState.selectedIndex] != item; i++) {
			GameHarness.press(DOWN);
			GameHarness.frames(25);
		}
		assertEquals(item, GameState.menuItems[GameState.selectedIndex]);
	}

	/** Pages through a text box until it closes (the map's first-visit hint, the bonus stage's intro). */
	static void closeText() {
		// At most 10 pages; a longer box would stay open and the next step would still see
		// textActive.
		for (int i = 0; i < 10 && GameState.textActive; i++) {
			GameHarness.press(FIRE);
		}
	}

	/** From the start: main menu -> world map (through the first-time choice), hint closed. */
	static void toMap() {
		GameHarness.toMainMenu();
		select(12);
		GameHarness.press(FIRE);
		GameHarness.untilState(34, 5);
		GameHarness.press(FIRE);
		GameHarness.untilState(12, 5);
		closeText();
	}

	/**
	 * The first hole of world 0 in play at the start of a round, with a first-start save: the one a
	 * former test left, else from the main menu or the map it left, else from the start.
	 */
	static void inPlay() {
		int state = GameState.currentState;
		// Reused only when the game is exactly at the start of a round: world 0, hole 0, no
		// offset, no score, not ended and not paused. Anything else goes back through the map.
		boolean reuse = state == 16 && !GameState.levelEnded && !GameState.paused && GameState.currentWorld == 0
				&& GameState.currentLevel == 0 && GameState.levelOffset == 0 && GameState.score == 0;
		// The save is reset even when the hole is reused, so every test starts from a first-start
		// save whatever the former test wrote.
		GameHarness.freshSave();
		if (!reuse) {
			// States 7 and 8 are the records screens that flow3 ends on; back leaves 8 to 7, then
			// 7 to the main menu (5).
			for (int i = 0; i < 3 && (state == 7 || state == 8); i++) {
				GameHarness.press(BACK);
				state = GameState.currentState;
			}
			if (state == 5) {
				select(12);
				GameHarness.press(FIRE);
				// The first-time choice (34) shows only while the save has none; fire takes the
				// default.
				if (GameState.currentState == 34) {
					GameHarness.press(FIRE);
				}
				GameHarness.untilState(12, 5);
			} else if (state != 12) {
				toMap();
			}
			closeText();
			// mapNodes holds 5 ints a node, the first the world id; the cursor goes down until it
			// is on world 0.
			for (int i = 0; i < 7 && GameState.mapNodes[5 * GameState.selectedIndex] != 0; i++) {
				GameHarness.press(DOWN);
			}
			playFromMap();
		}
		assertEquals(0, GameState.currentWorld);
		assertEquals(0, GameState.currentLevel);
	}

	/** The world map with a first-start save: the one a former test left, else from play through the pause menu's world map item. */
	static void toMapWithAFirstStartSave() {
		if (GameState.currentState != 12) {
			inPlay();
			// The pause menu's world map item asks with a dialog, so the second fire confirms it.
			GameHarness.press(LEFT_SOFT);
			select(12);
			GameHarness.press(FIRE);
			GameHarness.press(FIRE);
			GameHarness.untilState(12, 400);
		} else {
			// Already on the map, so only the save is reset.
			GameHarness.freshSave();
		}
		closeText();
	}

	/** From the world map (its hint closed): fire on the node under the cursor, the loader, play with the intro skipped. */
	static void playFromMap() {
		closeText();
		GameHarness.press(FIRE);
		GameHarness.untilState(16, 600);
		skipIntro();
	}

	/**
	 * Fires until no script runs, the view is not mode 2 and no text is open, at most 60 times;
	 * the frames after let play settle before the check.
	 */
	static void skipIntro() {
		for (int i = 0; i < 60 && (GameEngine.hasScript() || GameState.viewMode == 2 || GameState.textActive); i++) {
			GameHarness.press(FIRE);
			GameHarness.frames(3);
		}
		GameHarness.frames(5);
		assertFalse(GameEngine.hasScript());
	}

	/** Wins the hole with the code's debug key (#), then fire through the result text to the next state. */
	static void winHole() {
		// The debug key acts only while debugControls is set; it is cleared at once so later
		// presses of # do nothing.
		GameState.debugControls = true;
		GameHarness.press(HASH);
		GameState.debugControls = false;
		assertTrue(GameState.levelEnded && GameState.levelWon);
		for (int i = 0; i < 30 && GameState.currentState == 16; i++) {
			GameHarness.press(FIRE);
			GameHarness.frames(3);
		}
	}

	/** The saved bytes as a restart reads them from the record store. */
	static void reloadSave() {
		// Zeroing first means the asserts read only what loadSaveData brings back, not what the
		// running game left in the array.
		Arrays.fill(GameState.saveData, (byte) 0);
		GameState.loadSaveData();
	}

	static int[] pixels() {
		// The screen is 176 x 220; a scan length of 176 copies it row by row into one array.
		int[] rgb = new int[176 * 220];
		GameHarness.screen.getRGB(rgb, 0, 176, 0, 0, 176, 220);
		return rgb;
	}

	/**
	 * Both arrays must have the same length; the count is of positions whose ARGB values differ.
	 */
	static int differing(int[] a, int[] b) {
		int n = 0;
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void flow1PauseMenuResumeSoundHelpAndSystemPause() {
		inPlay();
		GameState.soundEnabled = true;
		// Vibration on, so its toggle below can be seen turning the byte to 0.
		GameState.saveData[56] = 1;
		GameHarness.press(LEFT_SOFT);
		assertEquals(21, GameState.currentState);
		// The menu opens on resume (77).
		assertEquals(77, GameState.menuItems[GameState.selectedIndex]);
		// the sound sub-list: 23/24 sound on/off, 25/26 vibration on/off
		select(16);
		GameHarness.press(FIRE);
		assertEquals(23, GameState.menuItems[0]);
		GameHarness.press(FIRE);
		assertFalse(GameState.soundEnabled);
		assertEquals(24, GameState.menuItems[0]);
		select(25);
		GameHarness.press(FIRE);
		assertEquals(0, GameState.saveData[56]);
		assertEquals(26, GameState.menuItems[1]);
		GameHarness.press(BACK);
		assertEquals(16, GameState.menuItems[GameState.selectedIndex]);
		// the help sub-list, a page (27) and back to the list, the pause list, play
		select(13);
		GameHarness.press(FIRE);
		assertEquals(35, GameState.menuItems[GameState.selectedIndex]);
		GameHarness.press(FIRE);
		assertEquals(27, GameState.currentState);
		GameHarness.press(BACK);
		assertEquals(21, GameState.currentState);
		assertEquals(35, GameState.menuItems[GameState.selectedIndex]);
		GameHarness.press(BACK);
		assertEquals(13, GameState.menuItems[GameState.selectedIndex]);
		GameHarness.press(BACK);
		assertEquals(16, GameState.currentState);
		assertFalse(GameState.paused);
		// the system pause opens the menu; resume (item 77) goes back to play
		GameScreenRouter.handleEvent(6);
		// The menu opens on the frame after the event.
		GameHarness.frame(0, 0);
		assertEquals(21, GameState.currentState);
		assertTrue(GameState.pausedBySystem);
		GameHarness.press(FIRE);
		assertEquals(16, GameState.currentState);
	}

	@Test
	public void flow2OverviewMapAndBackToPlay() {
		inPlay();
		// the camera settles on the ball after the intro
		GameHarness.frames(40);
		int[] play = pixels();
		GameHarness.press(BACK);
		assertEquals(21, GameState.currentState);
		assertTrue(GameState.mapOverlay);
		// the overview drawn into the back buffer is shown, with its dots
		assertTrue(differing(play, pixels()) > 176 * 220 / 4);
		GameHarness.press(BACK);
		assertEquals(16, GameState.currentState);
		assertFalse(GameState.mapOverlay || GameState.paused);
		// play is drawn again as it was (the tile buffer repainted)
		assertTrue(differing(play, pixels()) < 176 * 220 / 50);
	}

	@Test
	public void flow3HoleSummaryThenTheResultsAndTheRecordsAfterARestart() {
		inPlay();
		for (int i = 1; i <= 4; i++) {
			GameState.collect(80, i);
		}
		winHole();
		assertEquals(17, GameState.currentState);
		// 4 stars (12 points) at 2 under par (0 moves): x3 = 36, rank 0 -> 1
		assertEquals(36, GameState.score);
		// the rows come in time; the coin drop starts with the score row and counts the points
		for (int i = 0; i < 200 && !GameState.bonusActive; i++) {
			GameHarness.frame(0, 0);
		}
		assertTrue(GameState.stateTimer >= 3500);
		assertEquals(0, GameState.bonusPoints);
		for (int i = 0; i < 400 && !GameState.summaryDone; i++) {
			GameHarness.frame(0, 0);
			// While easing, the icon never passes 151.
			assertTrue("the rank icon eases home: " + GameState.rankIconX, GameState.rankIconX <= 151);
		}
		assertTrue(GameState.summaryDone);
		assertEquals(36, GameState.bonusPoints);
		// the rank icon came down when the bar passed 30 and eased into its slot: the new rank is the one shown
		GameHarness.frames(40);
		assertTrue(GameState.rankDelay == -1 && !GameState.rankAnimating);
		// Comes to rest at 128 or 129.
		assertTrue(GameState.rankIconX >= 128 && GameState.rankIconX < 130);
		GameHarness.press(FIRE);
		GameHarness.untilState(3, 5);
		GameHarness.untilState(16, 600);
		assertEquals(1, GameState.currentLevel);
		// The second hole of the round is level 1 at offset 1.
		assertEquals(1, GameState.levelOffset);
		skipIntro();
		GameState.collect(80, 1);
		GameState.collect(80, 2);
		winHole();
		assertEquals(17, GameState.currentState);
		// 2 stars x4 (3 under par): 24, 60 in all; fire skips the animation, 179 asks, no stays
		assertEquals(60, GameState.score);
		GameHarness.press(FIRE);
		assertTrue(GameState.summaryDone);
		assertEquals(60, GameState.bonusPoints);
		// Back asks whether to leave (179); a second back declines and the summary stays.
		GameHarness.press(BACK);
		assertEquals(179, GameState.dialogId);
		GameHarness.press(BACK);
		assertEquals(17, GameState.currentState);
		// the last hole goes on to the results: the achievements page (lifetime score 50) first
		GameHarness.press(FIRE);
		assertEquals(18, GameState.currentState);
		assertTrue(GameState.campaignComplete);
		assertEquals(1L, GameState.newAchievements);
		GameHarness.press(FIRE);
		assertTrue(GameState.resultPageShown);
		GameHarness.press(FIRE);
		GameHarness.untilState(3, 5);
		GameHarness.untilState(12, 400);
		// world 0's record, lifetime score, world-done bit and its reward after a restart
		reloadSave();
		// Each world's record takes 4 bytes from 57: rank, moves, then a 2-byte score; world 4's
		// record sits 16 bytes on.
		assertEquals(2, GameState.saveData[57]);
		assertEquals(60, GameState.readShort(59));
		assertEquals(60, GameState.getStat(12));
		// The short at 45 + 2 x world holds a bit per character for a finished world; bit 0 is
		// character 0.
		assertEquals(1, GameState.readShort(45) & 1);
		assertFalse(GameState.isItemHidden(4));
		// the map showed the rank of world 0; the records (8) draw the same bytes
		closeText();
		GameHarness.press(BACK);
		GameHarness.untilState(5, 5);
		select(15);
		GameHarness.press(FIRE);
		GameHarness.untilState(7, 5);
		select(68);
		GameHarness.press(FIRE);
		GameHarness.untilState(8, 5);
		GameHarness.frames(2);
	}

	@Test
	public void flow4PauseMenuLeavesToTheMapAndQuitsToTheMainMenu() {
		inPlay();
		GameHarness.press(LEFT_SOFT);
		select(12);
		GameHarness.press(FIRE);
		assertTrue(GameState.inDialog);
		assertEquals(179, GameState.dialogId);
		GameHarness.press(FIRE);
		GameHarness.untilState(3, 5);
		GameHarness.untilState(12, 400);
		// Back on the map, the cursor is on world 0.
		assertEquals(0, GameState.mapNodes[5 * GameState.selectedIndex]);
		playFromMap();
		GameHarness.press(LEFT_SOFT);
		select(17);
		GameHarness.press(FIRE);
		assertEquals(180, GameState.dialogId);
		// Back on the quit dialog (180) returns to the pause menu with item 17 still chosen, so
		// fire asks again and the second fire quits.
		GameHarness.press(BACK);
		assertEquals(21, GameState.currentState);
		GameHarness.press(FIRE);
		GameHarness.press(FIRE);
		GameHarness.untilState(3, 5);
		GameHarness.untilState(5, 400);
	}

	@Test
	public void flow5World4TimeSheetAndItsTimeRecord() {
		toMapWithAFirstStartSave();
		// world 4 owned and shown (as a former game leaves it), then chosen on the map
		GameState.unlockItem(4);
		GameState.clearFlag(4);
		for (int i = 0; i < 7 && GameState.mapNodes[5 * GameState.selectedIndex] != 4; i++) {
			GameHarness.press(UP);
		}
		playFromMap();
		assertEquals(4, GameState.currentWorld);
		assertEquals(1, GameState.gameMode);
		// the round's last course is won with half the time left
		Entity.timeLeft = Entity.timeMax / 2;
		GameWorld.startRound(true);
		for (int i = 0; i < 30 && GameState.currentState == 16; i++) {
			GameHarness.press(FIRE);
			GameHarness.frames(3);
		}
		assertEquals(18, GameState.currentState);
		// time points 180 / 2 + 25 = 115; rank 2 of the last row (90 <= 115 < 150)
		assertEquals(115, Entity.spentPoints);
		assertEquals(115, GameState.score);
		assertEquals(2, GameState.saveData[57 + 16]);
		// The moves byte of a timed world holds the time left divided by 1000: half of timeMax
		// here.
		assertEquals(Entity.timeMax / 2000, GameState.saveData[58 + 16] & 0xff);
		assertEquals(115, GameState.readShort(59 + 16));
		assertEquals(1L << GameState.worldBit, GameState.newAchievements & 1L << GameState.worldBit);
		GameHarness.press(FIRE);
		GameHarness.press(FIRE);
		GameHarness.untilState(3, 5);
		GameHarness.untilState(12, 400);
	}

	@Test
	public void flow6PauseMenuFromTheBonusStage() {
		toMapWithAFirstStartSave();
		// world 1 bought and its mode select shown (as a former game leaves them): its hole 3 has a warp
		GameState.unlockItem(1);
		GameState.clearFlag(5);
		for (int i = 0; i < 7 && GameState.mapNodes[5 * GameState.selectedIndex] != 1; i++) {
			// Up leaves world 0; from any other node down comes back toward world 1.
			GameHarness.press(GameState.mapNodes[5 * GameState.selectedIndex] == 0 ? UP : DOWN);
		}
		GameHarness.press(FIRE);
		GameHarness.untilState(14, 5);
		select(32);
		GameHarness.press(FIRE);
		GameHarness.untilState(13, 5);
		select(234);
		playFromMap();
		Entity entrance = null;
		for (Entity e = Entity.head; e != null; e = e.next) {
			// The warp entrance is a kind 11 entity without flag bit 0x80000; the last one in the
			// list is kept.
			if (e.kind == 11 && (Entity.flags[e.index] & 0x80000) == 0) {
				entrance = e;
			}
		}
		// what GameWorld does when the ball rolls into the warp
		SceneController.enterWarp(entrance.index);
		GameHarness.untilState(28, 40);
		closeText();
		GameHarness.frames(10);
		GameHarness.press(LEFT_SOFT);
		assertEquals(21, GameState.currentState);
		assertEquals(77, GameState.menuItems[GameState.selectedIndex]);
		GameHarness.press(FIRE);
		assertEquals(28, GameState.currentState);
		// the system pause opens it too; back resumes the stage
		GameScreenRouter.handleEvent(6);
		GameHarness.frame(0, 0);
		assertEquals(21, GameState.currentState);
		GameHarness.press(BACK);
		assertEquals(28, GameState.currentState);
		// leave to the map: the stage is let go
		GameHarness.press(LEFT_SOFT);
		select(12);
		GameHarness.press(FIRE);
		GameHarness.press(FIRE);
		GameHarness.untilState(3, 5);
		// The stage is not resumed when the map loads.
		assertFalse(GameState.resumingWorld);
		GameHarness.untilState(12, 400);
	}

	// ---- the rules that endLevel applies (a loaded hole is needed for the golfer it animates) ----

	/** A loaded hole and a first-start save. */
	static void ruleSetup() {
		if (GameState.currentState != 16) {
			inPlay();
		}
		GameHarness.freshSave();
	}

	/** Ends the current hole of a round as won with these moves (par from the course table) and pickups. */
	static void endHole(int moves, int coins, int stars) {
		GameState.levelEnded = false;
		GameState.moveCount = moves;
		GameState.parMoves = GameState.levelData[GameState.currentWorld][GameState.levelBase + GameState.levelOffset][11];
		for (int i = 0; i < coins; i++) {
			GameState.collect(79, i);
		}
		for (int i = 0; i < stars; i++) {
			GameState.collect(80, 10 + i);
		}
		SceneController.endLevel(true);
	}

	/** A whole round of world 0 (pars 2 and 3). */
	static void round(int moves0, int moves1, int stars) {
		GameState.setLevel(0, 0);
		endHole(moves0, 0, stars);
		endHole(moves1, 0, 0);
	}

	@Test
	public void rule1HoleScoreIsPickupsTimesTheParFactorRoundedUp() {
		ruleSetup();
		// Multipliers are 16.16 fixed point: 65536 is x1 at par, 3 << 16 is x3 two under, 21845 is
		// x1/3 two over.
		assertEquals(65536, GameState.scoreMultiplier(0));
		assertEquals(3 << 16, GameState.scoreMultiplier(-2));
		assertEquals(65536 / 3, GameState.scoreMultiplier(2));
		GameState.setLevel(0, 0);
		// 3 coins at one over par: 3 x 1/2 = 1.5 -> 2
		endHole(3, 3, 0);
		assertEquals(2, GameState.score);
		// previousScore is the total before the last hole.
		assertEquals(0, GameState.previousScore);
		// hole in one at par 3: (1 star + 5) x 3 = 24
		endHole(1, 0, 1);
		assertEquals(26, GameState.score);
		assertEquals(2, GameState.previousScore);
		// levelMoves keeps the moves of each hole: 1 for hole 1.
		assertEquals(1, GameState.levelMoves[1]);
	}

	@Test
	public void rule2ABetterResultReplacesTheRecordAndAWorseDoesNot() {
		ruleSetup();
		round(2, 3, 0);
		assertEquals(0, GameState.saveData[57]);
		// Moves 2 + 3 = 5 at par, with no points and no rank.
		assertEquals(5, GameState.saveData[58]);
		assertEquals(0, GameState.readShort(59));
		assertTrue(GameState.campaignComplete);
		// better: fewer moves, more points, a rank: (3 stars + 5) x 2 + 5 x 3 = 43
		round(1, 1, 3);
		assertEquals(2, GameState.saveData[58]);
		assertEquals(43, GameState.readShort(59));
		assertEquals(1, GameState.saveData[57]);
		// worse: more moves, fewer points (3 x 1/3 -> 1); the records stay, the lifetime totals grow
		int lifetime = GameState.getStat(12);
		round(4, 5, 1);
		assertFalse(GameState.campaignComplete);
		assertEquals(1, GameState.score);
		assertEquals(2, GameState.saveData[58]);
		assertEquals(43, GameState.readShort(59));
		assertEquals(1, GameState.saveData[57]);
		assertEquals(lifetime + 1, GameState.getStat(12));
		// a single hole from the level list is not a round of the world: no record
		GameState.setLevel(0, 1);
		endHole(1, 0, 0);
		assertEquals(2, GameState.saveData[58]);
	}

	@Test
	public void rule3AchievementsAreReportedOnceWhenEarned() {
		ruleSetup();
		// 37 points, 2 holes in one in a row: the first hole-in-one count (1) and the first streak (2)
		GameState.setLevel(0, 0);
		endHole(1, 0, 2);
		endHole(1, 0, 0);
		assertEquals(37, GameState.getStat(12));
		// 2 after the two holes in one.
		assertEquals(2, GameState.readShort(20));
		long first = 1L << GameState.holeInOneBit | 1L << GameState.streakBit;
		assertEquals(first, GameState.newAchievements);
		assertEquals(first, GameState.getStat(22));
		// again 25: only the lifetime score of 50 is new; stat 22 keeps all
		round(1, 1, 0);
		assertEquals(1L, GameState.newAchievements);
		assertEquals(first | 1L, GameState.getStat(22));
		// again: 6 holes in one in total (>= 5) is new
		round(1, 1, 0);
		// + binds tighter than <<, so this is bit holeInOneBit + 1, the next hole-in-one
		// achievement.
		assertEquals(1L << GameState.holeInOneBit + 1, GameState.newAchievements);
	}

	@Test
	public void rule4RankThresholdsAreStepsOfTheSummaryBar() {
		int[] bounds = { 30, 60, 90, 120 };
		for (int i = 0; i < 4; i++) {
			// World 0 steps at 30, 60, 90 and 120: one point below a bound is rank i, the bound
			// itself is rank i + 1.
			assertEquals(i, SceneController.rankIndex(0, bounds[i] - 1));
			assertEquals(i + 1, SceneController.rankIndex(0, bounds[i]));
		}
		assertEquals(SceneController.rankIndex(2, 150), SceneController.rankIndex(5, 150));
		// the summary's bar shows a new rank when its count passes a 30-point step near a threshold
		for (int w = 0; w < 6; w++) {
			for (int n = 0; n < 4; n++) {
				assertEquals(0, GameState.bonusMarks[w][n] % 30);
				// Worlds 2 and above share row 2 of rankTable.
				assertEquals(GameState.rankTable[w < 2 ? w : 2][n], GameState.bonusMarks[w][n]);
			}
		}
	}
}
