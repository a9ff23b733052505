import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHarness.Fresh.class)
public class TextsTest {
	/**
	 * Every text id that the screens draw from the GameState tables (and the fixed ids drawn
	 * directly) has a line in tools/texts.txt: none is the "Text <id>" that GenData writes for a
	 * missing line.
	 */
	@Test
	public void drawnTextIdsHaveTexts() {
		GameHarness.toMainMenu();
		int[][] lists = { GameState.mainMenuItems, GameState.settingsMenuItems, GameState.extrasMenu,
				GameState.optionsMenuItems, GameState.subMenuItems, GameState.pauseMenuItems, GameState.soundMenuItems,
				GameState.modeMenuItems, GameState.levelMenuItems, GameState.mapNodeLabels, GameState.worldNameIds,
				GameState.timedWorldNameIds, GameState.rewardNameIds, GameState.resultMessageIds, GameState.scriptIds,
				GameState.recordsMenu, GameState.optionLabels[0], GameState.optionLabels[2], GameState.optionTexts[0],
				{ 42, 46, 61, 172, 195, 209, 215, 218, 225, 281, 282, 283, 284, 285, 298, 299 } };
		List<Integer> ids = new ArrayList<Integer>();
		for (int[] list : lists) {
			for (int id : list) {
				// Only the low 24 bits are the text id; higher bits in the lists are masked off.
				ids.add(id & 0xFFFFFF);
			}
		}
		for (int[] item : GameState.achievementInfo) {
			ids.add(item[1]);
			ids.add(item[2]);
		}
		for (int[] item : GameState.menuDefs) {
			ids.add(item[0]);
		}
		// Help pages of each help item: titles helpPageRanges[2k] .. helpPageRanges[2k + 1] step 2, bodies + 1.
		for (int id : GameState.optionsMenuItems) {
			// Help item ids start at 35, with two entries per item in helpPageRanges.
			int base = 2 * (id - 35);
			// The + 1 on the upper bound takes in the body of the last title page.
			for (int page = GameState.helpPageRanges[base]; page <= GameState.helpPageRanges[base + 1] + 1; page++) {
				ids.add(page);
			}
		}
		for (int id : ids) {
			// GenData writes "Text <id>" for an id missing from tools/texts.txt.
			assertTrue("text " + id + ": " + GameState.texts[id], !GameState.texts[id].startsWith("Text "));
		}
	}
}
