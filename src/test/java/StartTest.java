/*
 * Boots a fresh game and checks that a first start passes splash, loader, sound prompt and title
 * to the main menu, driven only by frames and two key presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHarness.Fresh.class)
public class StartTest {
	/** A first start: splash (2) -> loader (3) -> sound prompt (32) -> title (4) -> main menu (5), the texts loaded. */
	@Test
	public void startReachesMainMenu() {
		GameHarness.boot();
		GameHarness.untilState(2, 5);
		GameHarness.untilState(3, 200);
		GameHarness.untilState(32, 400);
		assertNotNull(GameState.texts[0]);
		// 0x2000 is the left soft key, which answers the sound prompt; fire (0x40000) then leaves
		// the title.
		GameHarness.press(0x2000);
		GameHarness.untilState(4, 100);
		GameHarness.frames(5);
		GameHarness.press(0x40000);
		GameHarness.untilState(5, 100);
		assertEquals(4, GameState.previousState);
	}
}
