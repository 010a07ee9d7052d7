/*
 * Plays the arcade frame twice, winning once and losing once. It then checks that the finish
 * screen leads to a main menu offering Arcade, which restarts that frame with its choice reset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

public class ArcadeTest {

	private static final int HORIZONTAL = 2, VERTICAL = 3;

	private static int red() {
		// pixel masks off alpha, so shifting by 16 leaves the red byte near the top left of the
		// picture.
		return pixel(2, 2) >> 16;
	}

	@Test
	public void twoPassesWinTheShotOrLoseItAndTheArcadeItemRestartsIt() {
		toMainMenu(false);
		toArcade();
		assertEquals('A', currentFrame().type);
		assertTrue("the choice arrows blink", count(0xffd000, 144) > 0);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		assertEquals("the prompt", 2, getInt("playerTextSelected"));
		assertEquals("the clothes of choice 1", 12, getInt("currentClothes"));
		press(FIRE);
		assertEquals("her (-) line is passed over", HORIZONTAL, getInt("arcadeState"));
		assertEquals(3, getInt("shownHintId"));
		press(FIRE);
		// aim(true) stops each pass with the marker at the centre, and two centred stops win the
		// shot.
		aim(true);
		assertEquals(VERTICAL, getInt("arcadeState"));
		aim(true);
		assertFalse(((Boolean) get("isImageBlured")).booleanValue());
		assertEquals("the winning lines", 3, getInt("playerTextSelected"));
		assertTrue("the film frame lightens the picture", red() > 0x70);
		press(FIRE);
		press(FIRE);
		assertEquals("the frame choice 1 names", 71, frameId());

		/* one more photo: 999 steps back to the arcade's prompt, without hint 3 */
		press(FIRE);
		press(FIRE);
		assertEquals(70, frameId());
		press(FIRE);
		assertEquals(HORIZONTAL, getInt("arcadeState"));
		// An off-centre stop on the horizontal pass loses the shot, even though the vertical stop
		// is centred.
		aim(false);
		aim(true);
		assertTrue(((Boolean) get("isImageBlured")).booleanValue());
		assertEquals("the lost path", 80, frameId());
		int blurred = pixel(2, 2);
		// Nearly equal red and blue channels mark a grey, blurred picture.
		assertTrue("a grey veil", Math.abs((blurred >> 16) - (blurred & 0xff)) < 16);

		press(FIRE);
		press(FIRE);
		assertEquals(FINISH, getInt("currentScreen"));
		press(FIRE);
		// A lost shot keeps Arcade in the main menu, unlike the won game in FinishTest.
		assertSame("the main menu offers Arcade", get("MENU_ITEMS_MAIN_WITH_ARCADE"), get("itemsNonWrap"));
		select("TEXT_MENU_ARCADE");
		assertEquals(GAME, getInt("currentScreen"));
		assertEquals(70, frameId());
		assertEquals("its stored choice is reset", 0, getInt("playerTextSelected"));
		assertEquals(GameScreen.TALKING_PLAYER, getInt("whosTalking"));
	}
}
