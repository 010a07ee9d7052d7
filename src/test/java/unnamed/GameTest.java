/*
 * Plays the opening frames of a new game. It checks talkers, hints, choice arrows, stored choices,
 * replies that revisit earlier frames, and the clothes drawn for a C frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {

	@Test
	public void aNewGamePlaysChoicesRepliesStoredChoicesAndClothes() {
		toMainMenu(false);
		select("TEXT_MENU_MAIN_START");
		assertEquals(GAME, getInt("currentScreen"));
		assertEquals(0, frameId());
		assertEquals(GameScreen.TALKING_INFO, getInt("whosTalking"));
		// The fixed colour at (2, 2) shows that frame 0's picture is drawn.
		assertEquals("the first frame's picture", 0x604030, pixel(2, 2));
		assertEquals(0, getInt("shownHintId"));
		press(Canvas.KEY_NUM0);
		assertEquals("a key that is no arrow and no FIRE shows hint 1", 1, getInt("shownHintId"));

		press(FIRE);
		assertEquals('D', currentFrame().type);
		assertEquals(2, getInt("shownHintId"));
		assertTrue("the choice arrows blink", count(0xffd000, 144) > 0);
		press(RIGHT);
		assertEquals(1, getInt("playerTextSelected"));
		press(LEFT);
		press(RIGHT);
		// After LEFT and then RIGHT, choice 1 is selected again.
		assertEquals(1, getInt("playerTextSelected"));
		press(FIRE);
		assertEquals("her (-) reply is passed over", 2, frameId());
		assertEquals('J', currentFrame().type);
		assertEquals("the line of the stored choice 1", 2, getInt("playerTextSelected"));
		assertEquals("no hint twice", -1, getInt("shownHintId"));
		assertEquals("the choice arrows do not blink", 0, count(0xffd000, 144));

		press(FIRE);
		press(FIRE);
		assertEquals('V', currentFrame().type);
		assertEquals(0, getInt("playerTextSelected"));
		press(FIRE);
		press(FIRE);
		// From the V frame, two FIREs reach frame 4, where the lady answers on the next FIRE.
		assertEquals(4, frameId());
		press(FIRE);
		assertEquals(GameScreen.TALKING_LADY, getInt("whosTalking"));
		assertSame("her reply", currentFrame().textLady, get("currentTextShownWrapped"));
		press(FIRE);
		assertEquals("the frame that choice 0 names", 3, frameId());
		assertEquals("the second visit shows the next line", 1, getInt("playerTextSelected"));

		press(FIRE);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		assertEquals('C', currentFrame().type);
		// Mask 3 draws its first two clothes parts in red and green. The last point shows the
		// background colour, so part 4 is not drawn.
		assertEquals("part 1 of mask 3", 0xff0000, pixel(35, 40));
		assertEquals("part 2 of mask 3", 0x00ff00, pixel(20, 65));
		assertEquals("no part 4", 0x303060, pixel(60, 115));
	}
}
