/*
 * Drives the emulated game into play, opens the menu with the right soft key and checks its five
 * labels in order, then resumes and finally leaves for the main menu. Because the same frame
 * object is still current after the detour, continuing does not restart play, while going to the
 * main menu clears the frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

public class InGameMenuTest {

	@Test
	public void theRightSoftKeyOpensTheMenuContinueResumesAndMainMenuResets() {
		toMainMenu(false);
		select("TEXT_MENU_MAIN_START");
		press(FIRE);
		Object frame = get("currentFrame");
		press(SOFT2);
		assertEquals(MENU, getInt("currentScreen"));
		int[][] items = (int[][]) get("itemsNonWrap");
		String[] names = {"TEXT_MENU_CONTINUE", "TEXT_MENU_OPTIONS", "TEXT_MENU_INSTRUCTIONS", "TEXT_MENU_ABOUT", "TEXT_MENU_GOTO_MAIN"};
		for (int i = 0; i < names.length; ++i) {
			assertSame(names[i], label(names[i]), items[i]);
		}

		select("TEXT_MENU_CONTINUE");
		assertEquals(GAME, getInt("currentScreen"));
		assertSame(frame, get("currentFrame"));
		int color = getInt("colorDialogPlayer");
		// The colour is sampled 300 ms apart, so an unchanged value would mean the game stayed
		// paused after resuming.
		sleep(300);
		assertTrue("the choice box pulses again", color != getInt("colorDialogPlayer"));

		press(SOFT2);
		select("TEXT_MENU_GOTO_MAIN");
		assertSame(get("MENU_ITEMS_MAIN"), get("itemsNonWrap"));
		assertNull(get("currentFrame"));
		select("TEXT_MENU_MAIN_START");
		assertEquals(0, frameId());
	}
}
