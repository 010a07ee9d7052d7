/*
 * Wins the arcade shot and plays on to the end frame, then checks the finish screen. FIRE there
 * returns to a main menu without Arcade, where a new game starts at frame 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

public class FinishTest {

	@Test
	public void theEndFrameLeadsToTheFinishFieldAndFireToTheMainMenu() {
		toMainMenu(false);
		toArcade();
		press(FIRE);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		aim(true);
		aim(true);
		press(FIRE);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		assertEquals('E', currentFrame().type);
		press(FIRE);
		assertEquals(FINISH, getInt("currentScreen"));
		// Rows 60 and 98 hold black text pixels.
		assertTrue("her last line", count(0, 60) > 0);
		assertTrue("the end text", count(0, 98) > 0);

		press(FIRE);
		assertEquals(MENU, getInt("currentScreen"));
		assertSame("no Arcade after a won one", get("MENU_ITEMS_MAIN"), get("itemsNonWrap"));
		select("TEXT_MENU_MAIN_START");
		assertEquals(0, frameId());
	}
}
