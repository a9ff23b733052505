import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * From the start to the main menu and every menu screen (states 2, 3, 32, 4, 5, 34, 6, 7,
 * 8, 9, 10, 11, 26, 27, 29, 30 and the dialog box), each from the start through GameCanvas.frame
 * with keys.
 */
public class MenuTest {
	/**
	 * Keys are bit masks. A digit key n is 1 << n (key 1 is 0x2, key 9 is 0x200).
	 */
	static final int BACK = 0x1000, YES = 0x2000, UP = 0x4000, LEFT = 0x8000, RIGHT = 0x10000, DOWN = 0x20000, FIRE = 0x40000;

	/** Moves the cursor of the current list down to the entry `item`, then selects it with fire. */
	static void select(int item) {
		// Bounded by itemCount, so an item that is not in the list ends in the failed assertion
		// below instead of an endless loop.
		for (int i = 0; i < GameState.itemCount && GameState.menuItems[GameState.selectedIndex] != item; i++) {
			GameHarness.press(DOWN);
		}
		assertEquals(item, GameState.menuItems[GameState.selectedIndex]);
		GameHarness.press(FIRE);
	}

	/** A first start to the main menu with sound off (the right soft key at the prompt; menus move faster without the sounds). */
	static void toMenu() {
		GameHarness.boot();
		toMenuFromSplash(BACK);
	}

	/** Splash -> loader -> sound prompt (soundKey: the left soft key turns sound on, the right one off) -> title -> main menu. */
	static void toMenuFromSplash(int soundKey) {
		GameHarness.untilState(2, 5);
		GameHarness.untilState(32, 400);
		GameHarness.press(soundKey);
		// Sound is on only when the left soft key answers the prompt.
		assertEquals(soundKey == YES, GameState.soundEnabled);
		GameHarness.untilState(4, 100);
		GameHarness.frames(5);
		GameHarness.press(FIRE);
		GameHarness.untilState(5, 100);
	}

	/** A restart with the saved data: what the record store holds, then splash -> ... -> main menu. */
	static void restartToMainMenu() {
		// saveData is zeroed and boot() is not called, so the values checked afterwards must come
		// back from the record store.
		Arrays.fill(GameState.saveData, (byte) 0);
		GameCanvas.start();
		toMenuFromSplash(YES);
	}

	/** The first start with sound off (right soft key at the prompt, see toMenu), then play goes through the first-time choice (34), which is saved, into the loader. */
	@Test
	public void firstStartSoundOffAndFirstTimeChoiceBeforePlay() {
		toMenu();
		assertFalse(GameState.soundEnabled);
		// The main menu was entered from the title (state 4).
		assertEquals(4, GameState.previousState);
		select(11);
		GameHarness.untilState(34, 5);
		assertEquals(11, GameState.selectedEntry);
		// Right moves to the second choice. The choice is saved as saveData[26] = 1, and bit 0x10
		// of saveData[54] is set.
		GameHarness.press(RIGHT);
		GameHarness.press(FIRE);
		GameHarness.untilState(3, 5);
		assertEquals(16, GameState.stateAfterLoad);
		assertEquals(1, GameState.loadMode);
		assertEquals(1, GameState.saveData[26]);
		assertEquals(0x10, GameState.saveData[54] & 0x10);
	}

	/** A second start reads the saved choice and settings: play loads at once, and the vibration option still says off. */
	@Test
	public void secondStartKeepsTheSavedChoices() {
		toMenu();
		select(11);
		GameHarness.untilState(34, 5);
		GameHarness.press(FIRE);
		GameHarness.untilState(3, 5);
		// Vibration off (saveData[56] = 0) is written to the store before the restart.
		GameState.saveData[56] = 0;
		GameState.saveProfile(true);
		restartToMainMenu();
		assertEquals(0x10, GameState.saveData[54] & 0x10);
		select(16);
		GameHarness.untilState(11, 5);
		assertEquals(26, GameState.menuItems[1]);
		GameHarness.press(BACK);
		GameHarness.untilState(5, 5);
		// With the choice saved, play goes straight to the loader (3) without showing 34.
		select(11);
		GameHarness.untilState(3, 5);
	}

	/** Play starts the world played last; world 2 without its unlock falls back to world 5, which the loader then loads. */
	@Test
	public void playStartsTheLastWorldWithTheWorld2Fallback() {
		toMenu();
		// Bit 0x10 marks the first-time choice as made, so play skips state 34.
		GameState.saveData[54] = 0x10;
		GameState.currentWorld = 2;
		GameState.selectedWorld = 0;
		select(11);
		GameHarness.untilState(3, 5);
		assertEquals(5, GameState.selectedWorld);
		assertEquals(5, GameState.currentWorld);
		assertEquals(0, GameState.currentLevel);
	}

	/** Each main-menu item opens the state the code sends it to, and back returns to the main menu on the same item. */
	@Test
	public void mainMenuItemsAndBack() {
		toMenu();
		GameState.saveData[54] = 0x10;
		// Pairs of main-menu item and the state it opens.
		int[][] itemState = { { 16, 11 }, { 13, 26 }, { 15, 7 }, { 18, 29 }, { 12, 12 } };
		for (int i = 0; i < itemState.length; i++) {
			select(itemState[i][0]);
			GameHarness.untilState(itemState[i][1], 5);
			// Fire closes any text the screen opens with, up to 10 presses.
			for (int k = 0; k < 10 && GameState.textActive; k++) {
				GameHarness.press(FIRE);
			}
			GameHarness.press(BACK);
			// Leaving some of these screens takes longer, so up to 400 frames are allowed.
			GameHarness.untilState(5, 400);
			assertEquals(itemState[i][0], GameState.menuItems[GameState.selectedIndex]);
		}
		select(14);
		GameHarness.untilState(6, 5);
	}

	/** Quit asks dialog 180: no (right soft key) stays in the main menu, yes (fire) ends the MIDlet. */
	@Test
	public void quitDialogNoStaysYesQuits() {
		toMenu();
		select(17);
		assertTrue(GameState.inDialog);
		assertEquals(180, GameState.dialogId);
		GameHarness.press(BACK);
		assertFalse(GameState.inDialog);
		assertEquals(5, GameState.currentState);
		// Set to true so that the check after the confirming fire shows the quit stopped the
		// canvas.
		GameCanvas.running = true;
		// The first fire reopens dialog 180 (the cursor is still on quit); the second answers yes.
		GameHarness.press(FIRE);
		assertTrue(GameState.inDialog);
		GameHarness.press(FIRE);
		assertFalse(GameCanvas.running);
	}

	/** Keys 1, 3, 7, 9 in the main menu unlock everything and say so (183, OK closes it); another key in between restarts the sequence. */
	@Test
	public void cheatSequenceUnlocksAndSaysSo() {
		toMenu();
		// The sequence 1, 3, 4, 7, 9: key 4 breaks it, so no dialog opens.
		GameHarness.press(0x2);
		GameHarness.press(0x8);
		GameHarness.press(0x10);
		GameHarness.press(0x80);
		GameHarness.press(0x200);
		assertFalse(GameState.inDialog);
		GameHarness.press(0x2);
		GameHarness.press(0x8);
		GameHarness.press(0x80);
		GameHarness.press(0x200);
		assertTrue(GameState.inDialog);
		assertEquals(183, GameState.dialogId);
		assertEquals(5000, GameState.getStat(8));
		assertEquals(5000, GameState.getStat(12));
		assertEquals(-1, GameState.getStat(22));
		// 255 as a signed byte, -1.
		assertEquals((byte) 255, GameState.saveData[4]);
		assertEquals(2, GameState.saveData[57 + 4]);
		GameHarness.press(YES);
		assertFalse(GameState.inDialog);
		assertEquals(5, GameState.currentState);
	}

	/** The sound and vibration options change what they say, whether sound plays, and the saved vibration flag; item 22 opens state 30, a page with the item's title, and back returns. */
	@Test
	public void settingsSoundVibrationAndItem22() {
		toMenu();
		select(16);
		GameHarness.untilState(11, 5);
		assertEquals(24, GameState.menuItems[0]);
		assertEquals(25, GameState.menuItems[1]);
		select(24);
		assertTrue(GameState.soundEnabled);
		assertEquals(23, GameState.menuItems[0]);
		assertEquals(0, GameState.currentTrack);
		// -99 is a marker: turning sound off must leave the track alone, while turning it on set
		// track 0.
		GameState.currentTrack = -99;
		select(23);
		assertFalse(GameState.soundEnabled);
		assertEquals(24, GameState.menuItems[0]);
		assertEquals(-99, GameState.currentTrack);
		select(25);
		// Item 26 is shown while saveData[56] is 0, and item 25 while it is 1.
		assertEquals(26, GameState.menuItems[1]);
		assertEquals(0, GameState.saveData[56]);
		select(26);
		assertEquals(25, GameState.menuItems[1]);
		assertEquals(1, GameState.saveData[56]);
		select(22);
		GameHarness.untilState(30, 5);
		GameHarness.press(BACK);
		GameHarness.untilState(11, 5);
	}

	/** Reset asks dialog 181: no keeps the progress; yes wipes it, saves the wipe, says so (182) and the open list shows vibration on again. */
	@Test
	public void settingsResetWipesProgress() {
		toMenu();
		GameState.setStat(8, 777);
		// Progress written to the store before the reset, so the reset has something to wipe.
		GameState.saveData[54] = 0x11;
		GameState.saveData[56] = 0;
		GameState.saveData[57] = 3;
		GameState.saveProfile(true);
		select(16);
		GameHarness.untilState(11, 5);
		assertEquals(26, GameState.menuItems[1]);
		select(21);
		assertEquals(181, GameState.dialogId);
		// Back answers no. The next fire reopens dialog 181, and the one after answers yes.
		GameHarness.press(BACK);
		assertEquals(777, GameState.getStat(8));
		GameHarness.press(FIRE);
		GameHarness.press(FIRE);
		assertEquals(0, GameState.getStat(8));
		assertTrue(GameState.inDialog);
		assertEquals(182, GameState.dialogId);
		assertEquals(25, GameState.menuItems[1]);
		GameHarness.press(FIRE);
		assertFalse(GameState.inDialog);
		// The 0x55 filler is overwritten by the load, so the values checked must come from the
		// wiped store.
		Arrays.fill(GameState.saveData, (byte) 0x55);
		GameState.loadSaveData();
		assertEquals(0, GameState.getStat(8));
		assertEquals(0, GameState.saveData[54]);
		assertEquals(0, GameState.saveData[57]);
		assertEquals(1, GameState.saveData[56]);
		assertEquals(11, GameState.currentState);
	}

	/** Credits show the MIDlet-Version, scroll by themselves and end in the main menu. */
	@Test
	public void creditsScrollAndEndByThemselves() {
		toMenu();
		select(14);
		GameHarness.untilState(6, 5);
		// "1.0.0" comes from the MIDlet-Version in GameMidlet.jad.
		assertTrue(GameState.creditsText.indexOf("1.0.0") >= 0);
		int y = GameState.scrollPos;
		GameHarness.frames(1);
		assertTrue(GameState.scrollPos < y);
		GameHarness.untilState(5, 200);
	}

	/** Extras: records (8) page through their five pages, the catalog (9) slides to the next item, item 70 opens its page (10), back at each step. */
	@Test
	public void extrasRecordsCatalogAndPage() {
		toMenu();
		select(15);
		GameHarness.untilState(7, 5);
		select(68);
		GameHarness.untilState(8, 5);
		// Five pages that wrap: the fifth right press returns to page 0, and left from page 0 goes
		// to page 4.
		for (int i = 1; i <= 5; i++) {
			GameHarness.press(RIGHT);
			assertEquals(i % 5, GameState.selectedIndex);
		}
		GameHarness.press(LEFT);
		assertEquals(4, GameState.selectedIndex);
		GameHarness.press(BACK);
		GameHarness.untilState(7, 5);
		select(69);
		GameHarness.untilState(9, 5);
		GameHarness.press(RIGHT);
		// 12 frames let the slide finish before the index is read.
		GameHarness.frames(12);
		assertEquals(1, GameState.selectedIndex);
		GameHarness.press(LEFT);
		GameHarness.frames(12);
		// Left twice from item 1 wraps to the last item.
		GameHarness.press(LEFT);
		GameHarness.frames(12);
		assertEquals(GameState.itemCount - 1, GameState.selectedIndex);
		GameHarness.press(BACK);
		GameHarness.untilState(7, 5);
		select(70);
		GameHarness.untilState(10, 5);
		GameHarness.press(BACK);
		GameHarness.untilState(7, 5);
		GameHarness.press(BACK);
		GameHarness.untilState(5, 5);
	}

	/** Help: a topic opens its info pages (27), which page with left/right and wrap; back returns to help, then to the main menu. */
	@Test
	public void helpInfoPagesPageLeftAndRight() {
		toMenu();
		select(13);
		GameHarness.untilState(26, 5);
		select(36);
		GameHarness.untilState(27, 5);
		assertEquals(36, GameState.infoPage);
		// Topic 36 has two pages, so right from the last page wraps to page 0.
		assertEquals(2, GameState.itemCount);
		GameHarness.press(RIGHT);
		GameHarness.frames(12);
		assertEquals(1, GameState.selectedIndex);
		GameHarness.press(RIGHT);
		GameHarness.frames(12);
		assertEquals(0, GameState.selectedIndex);
		GameHarness.press(LEFT);
		GameHarness.frames(12);
		assertEquals(1, GameState.selectedIndex);
		GameHarness.press(BACK);
		GameHarness.untilState(26, 5);
		assertEquals(36, GameState.menuItems[GameState.selectedIndex]);
		GameHarness.press(BACK);
		GameHarness.untilState(5, 5);
	}
}
