/*
 * Walks the options screen with music on: moving between three rows, clamping the volume, toggling
 * music and leaving with OK. pressTimes repeats one key so that a run of presses can overshoot the
 * volume range. The last part checks that OK returns to whichever menu opened the options, main or
 * in-game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

public class OptionsTest {

	private static void pressTimes(int key, int times) {
		for (int i = 0; i < times; ++i) {
			press(key);
		}
	}

	@Test
	public void upDownMoveLeftRightChangeVolumeAndMusicAndOkReturns() {
		toMainMenu(true);
		waitForMusic(true);
		select("TEXT_MENU_OPTIONS");
		assertEquals(OPTIONS, getInt("currentScreen"));
		assertEquals("OK first", 0, getInt("optionItemSelected"));
		// Down lowers the row index and up raises it, both wrapping over rows 0 to 2: up twice
		// from 0 goes 1 then 2. Down from 2 later reaches music at 1 and then OK at 0.
		press(DOWN);
		assertEquals("down from OK wraps to the volume", 2, getInt("optionItemSelected"));
		press(UP);
		assertEquals(0, getInt("optionItemSelected"));
		press(UP);
		press(UP);
		assertEquals(2, getInt("optionItemSelected"));

		// Twelve steps exceed the range either way, so the results show the volume stops at 1 and
		// at 10.
		pressTimes(LEFT, 12);
		assertEquals(1, GameScreen.volumeMusic);
		pressTimes(RIGHT, 12);
		assertEquals(10, GameScreen.volumeMusic);

		press(DOWN);
		press(LEFT);
		assertFalse(GameScreen.isEnabledMusic);
		waitForMusic(false);
		press(RIGHT);
		assertTrue(GameScreen.isEnabledMusic);
		waitForMusic(true);

		press(DOWN);
		press(FIRE);
		assertEquals(MENU, getInt("currentScreen"));
		assertEquals(GameScreen.MENU_TYPE_MAIN, getInt("menuTypeCurrent"));

		select("TEXT_MENU_MAIN_START");
		press(SOFT2);
		select("TEXT_MENU_OPTIONS");
		press(FIRE);
		assertEquals("back in the in-game menu", GameScreen.MENU_TYPE_INGAME, getInt("menuTypeCurrent"));
	}
}
