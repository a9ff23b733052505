import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The world map and its shop of worlds (12), mode select (14), level list (13), the
 * sub-menu (22), item shop (23), equipment (24), loadout (25) and the first-time choice (34), each
 * from the start through GameCanvas.frame with keys.
 */
@RunWith(GameHarness.Fresh.class)
public class WorldMapTest {
	/**
	 * YES is the same bit as the left soft key.
	 */
	static final int BACK = 0x1000, YES = 0x2000, UP = 0x4000, RIGHT = 0x10000, DOWN = 0x20000, FIRE = 0x40000;

	/** Moves the cursor of a scrolling list down to the item with that text id (the lists keep their cursor between tests). */
	static void select(int item) {
		for (int i = 0; i < 10 && GameState.menuItems[GameState.selectedIndex] != item; i++) {
			GameHarness.press(DOWN);
			GameHarness.frames(10);
		}
		assertEquals(item, GameState.menuItems[GameState.selectedIndex]);
	}

	/** From the main menu, item 12 (world map) through the first-time choice (34, character `choice`) to the map, hint closed. */
	static void toMap(int choice) {
		GameHarness.toMainMenu();
		select(12);
		GameHarness.press(FIRE);
		GameHarness.untilState(34, 5);
		if (choice == 1) {
			GameHarness.press(RIGHT);
		}
		GameHarness.press(FIRE);
		GameHarness.untilState(12, 5);
		for (int i = 0; i < 10 && GameState.textActive; i++) {
			GameHarness.press(FIRE);
		}
		assertFalse(GameState.textActive);
	}

	/** The map cheat: keys 1, 3, 7, 9. */
	static void cheat() {
		GameHarness.press(0x2);
		GameHarness.press(0x8);
		GameHarness.press(0x80);
		GameHarness.press(0x200);
	}

	/** The saved bytes as a restart reads them from the record store. */
	static void reloadSave() {
		Arrays.fill(GameState.saveData, (byte) 0);
		GameState.loadSaveData();
	}

	static void loadHole(int world, int hole) {
		GameHarness.untilState(3, 5);
		assertEquals(1, GameState.loadMode);
		GameHarness.untilState(16, 400);
		assertEquals(world, GameState.currentWorld);
		assertEquals(hole, GameState.currentLevel);
	}

	@Test
	public void firstTimeChoiceIsSavedAndTheHintShowsOnce() {
		GameHarness.toMainMenu();
		select(12);
		GameHarness.press(FIRE);
		GameHarness.untilState(34, 5);
		GameHarness.press(RIGHT);
		GameHarness.press(FIRE);
		GameHarness.untilState(12, 5);
		assertTrue(GameState.textActive);
		reloadSave();
		// Byte 26 holds the choice: 1 after right.
		assertEquals(1, GameState.saveData[26]);
		// Bits 0 and 4 of byte 54 are both set after the first visit.
		assertEquals(0x11, GameState.saveData[54] & 0x11);
		for (int i = 0; i < 10 && GameState.textActive; i++) {
			GameHarness.press(FIRE);
		}
		// back -> main menu, and the map again: no choice, no hint
		GameHarness.press(BACK);
		GameHarness.untilState(5, 5);
		select(12);
		GameHarness.press(FIRE);
		GameHarness.untilState(12, 5);
		assertFalse(GameState.textActive);
	}

	@Test
	public void upDownStopAtHiddenNodesAndTheMapEases() {
		toMap(0);
		assertEquals(0, GameState.selectedIndex);
		GameHarness.press(DOWN);
		// Down at the first node stays on it.
		assertEquals(0, GameState.selectedIndex);
		for (int i = 0; i < 4; i++) {
			GameHarness.press(UP);
		}
		int node = GameState.selectedIndex;
		assertEquals(8, GameState.mapNodes[5 * node]);
		// The scroll aims at -100 minus the node's fifth value.
		int target = -100 - GameState.mapNodes[5 * node + 4];
		int before = GameState.mapScroll;
		GameHarness.frames(60);
		// eased, not snapped: it moves over frames and comes to rest near the node (the 16.16 blend rounds down)
		assertTrue(before + " " + GameState.mapScroll + " " + target, before < target - 8 && GameState.mapScroll <= target && GameState.mapScroll > target - 8);
		// the next node (world 4) is hidden: up stays; once shown (as finishing world 0 shows it) up reaches it
		GameHarness.press(UP);
		assertEquals(node, GameState.selectedIndex);
		GameState.clearFlag(4);
		GameHarness.press(UP);
		assertEquals(4, GameState.mapNodes[5 * GameState.selectedIndex]);
	}

	@Test
	public void aWorldIsBoughtWithCoinsAndStaysOwned() {
		toMap(1);
		GameHarness.press(UP);
		assertEquals(1, GameState.mapNodes[5 * GameState.selectedIndex]);
		GameHarness.press(FIRE);
		assertTrue(GameState.inDialog);
		assertEquals(189, GameState.dialogId);
		GameHarness.press(FIRE);
		cheat();
		assertEquals(184, GameState.dialogId);
		// The cheat adds 1000 to both coins (stat 8) and the lifetime total (stat 12).
		assertEquals(1000, GameState.getStat(8));
		assertEquals(1000, GameState.getStat(12));
		GameHarness.press(FIRE);
		// world 3 (id 2) is locked (text 190) until world 2 (id 1) was finished with the chosen character
		GameHarness.press(UP);
		assertEquals(2, GameState.mapNodes[5 * GameState.selectedIndex]);
		GameHarness.press(FIRE);
		assertTrue(GameState.textActive && !GameState.inDialog);
		GameHarness.press(FIRE);
		// Marks world 1 finished with character 1: bit 1 of the short at 45 + 2.
		GameState.writeShort(45 + 2 * 1, 1 << 1);
		GameHarness.press(FIRE);
		assertEquals(186, GameState.dialogId);
		GameHarness.press(BACK);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		assertEquals(186, GameState.dialogId);
		// The price is 100, so 900 coins are left after buying.
		assertEquals(100, GameState.dialogValue);
		GameHarness.press(YES);
		reloadSave();
		assertEquals(900, GameState.getStat(8));
		assertTrue(GameState.isUnlocked(1));
		// owned, its companion (item 5) hidden: its first hole loads
		GameHarness.press(FIRE);
		loadHole(1, 0);
	}

	@Test
	public void modeSelectStartLoadsTheFirstHole() {
		toMap(0);
		// finishing world 0 with a rank shows and gives item 4 (SceneController.endLevel)
		GameState.unlockItem(4);
		GameState.clearFlag(4);
		GameHarness.press(FIRE);
		GameHarness.untilState(14, 5);
		select(31);
		GameHarness.press(FIRE);
		loadHole(0, 0);
		assertFalse(GameState.levelReplay);
	}

	@Test
	public void levelListLoadsTheChosenHole() {
		toMap(0);
		GameState.clearFlag(4);
		GameHarness.press(FIRE);
		GameHarness.untilState(14, 5);
		select(32);
		GameHarness.press(FIRE);
		GameHarness.untilState(13, 5);
		assertEquals(GameState.levelData[0].length, GameState.itemCount);
		GameHarness.press(DOWN);
		GameHarness.frames(10);
		GameHarness.press(FIRE);
		loadHole(0, 1);
		assertTrue(GameState.levelReplay);
	}

	/** From the start to the map's shop node and its sub-menu (22). */
	static void toShopMenu() {
		toMap(0);
		for (int i = 0; i < 4; i++) {
			GameHarness.press(UP);
		}
		GameHarness.press(FIRE);
		GameHarness.untilState(22, 5);
	}

	@Test
	public void itemShopSellsWithCoinsAndSaves() {
		toShopMenu();
		select(43);
		GameHarness.press(FIRE);
		GameHarness.untilState(23, 5);
		// menuDefs[id] holds the price at [1], and the save byte and bit of ownership at [3] and
		// [4].
		int bought = GameState.menuItems[0];
		GameHarness.press(FIRE);
		assertEquals(189, GameState.dialogId);
		GameHarness.press(FIRE);
		GameState.setStat(8, 1000);
		GameHarness.press(FIRE);
		assertEquals(185, GameState.dialogId);
		GameHarness.press(YES);
		reloadSave();
		int[] def = GameState.menuDefs[bought];
		assertEquals(1000 - def[1], GameState.getStat(8));
		assertTrue((GameState.saveData[def[3]] & 1 << def[4]) != 0);
		// back: sub-menu, then the map on the shop node
		GameHarness.press(BACK);
		GameHarness.untilState(22, 5);
		GameHarness.press(BACK);
		GameHarness.untilState(12, 5);
		assertEquals(8, GameState.mapNodes[5 * GameState.selectedIndex]);
	}

	@Test
	public void equipmentAndLoadoutChangeWhatTheHoleLoads() {
		toShopMenu();
		// buy the second HUD (save byte 33, bit 1) and the second colour (byte 44, bit 1), which the
		// loadout and the equipment then offer
		select(43);
		GameHarness.press(FIRE);
		GameHarness.untilState(23, 5);
		GameState.setStat(8, 1000);
		for (int i = 0; i < 2; i++) {
			// A bought item leaves the head of the list, so the colour (byte 44) follows the HUD
			// (byte 33).
			assertEquals(i == 0 ? 33 : 44, GameState.menuDefs[GameState.menuItems[0]][3]);
			GameHarness.press(FIRE);
			GameHarness.press(YES);
		}
		GameHarness.press(BACK);
		GameHarness.untilState(22, 5);
		select(45);
		GameHarness.press(FIRE);
		GameHarness.untilState(25, 5);
		GameHarness.press(RIGHT);
		// Byte 27 holds the HUD set, moved to 1 by right.
		assertEquals(1, GameState.saveData[27]);
		GameHarness.press(BACK);
		GameHarness.untilState(22, 5);
		select(44);
		GameHarness.press(FIRE);
		GameHarness.untilState(24, 5);
		GameHarness.press(RIGHT);
		GameHarness.press(DOWN);
		GameHarness.press(RIGHT);
		GameHarness.press(BACK);
		GameHarness.untilState(22, 5);
		GameHarness.press(BACK);
		GameHarness.untilState(12, 5);
		reloadSave();
		assertEquals(1, GameState.saveData[26]);
		assertEquals(1, GameState.saveData[27]);
		// The low 4 bits hold the chosen colour.
		assertEquals(1, GameState.saveData[39 + 2] & 15);
		// world 0: its first hole, with HUD set 1 and character 1's sprite in colour 1
		for (int i = 0; i < 4; i++) {
			GameHarness.press(DOWN);
		}
		GameHarness.press(FIRE);
		loadHole(0, 0);
		assertEquals(1, GameState.hudSprite.currentSet);
		// The first pixel of the sprite built in colour 1 must match the golfer's.
		int[] expected = GameEngine.buildSprite(GameState.spriteIds[2], 1, false).getFrameData(0);
		assertEquals(expected[0], GameState.golferSprite.getFrameData(0)[0]);
		assertEquals(1, GameState.golferSprite.currentSet);
	}
}
