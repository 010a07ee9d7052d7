/*
 * Starts the game from scratch and checks the first menu, which asks whether to enable music. Left
 * and right flip the shown label between on and off, and the player starts only once fire confirms
 * on. shownItem returns the label at the current selection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundPromptTest {

	private static Object shownItem() {
		return ((int[][]) get("itemsNonWrap"))[getInt("itemSelected")];
	}

	@Test
	public void aKeyOffersMusicOnAndOffAndOnStartsTheLoopingPlayer() {
		start();
		press(FIRE);
		assertEquals(MENU, getInt("currentScreen"));
		assertEquals(GameScreen.MENU_TYPE_ENABLE_SOUND, getInt("menuTypeCurrent"));
		assertSame("music is on by default", label("TEXT_MUSIC_ON"), shownItem());
		press(LEFT);
		assertSame(label("TEXT_MUSIC_OFF"), shownItem());
		press(RIGHT);
		assertSame(label("TEXT_MUSIC_ON"), shownItem());
		// Choosing the label alone must not start the music; only the fire press below does.
		assertTrue(GameScreen.playerMusic.getState() != Player.STARTED);

		press(FIRE);
		waitForMusic(true);
		assertEquals(GameScreen.MENU_TYPE_MAIN, getInt("menuTypeCurrent"));
		assertTrue(GameScreen.isEnabledMusic);
	}
}
