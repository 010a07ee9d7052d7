/*
 * Checks that hiding the emulated screen stops the music and showing it again restarts it.
 */
package unnamed;

import static unnamed.Emulator.*;

import org.junit.Test;

public class PauseTest {

	@Test
	public void hidingTheScreenStopsTheMusicAndShowingItStartsItAgain() {
		toMainMenu(true);
		waitForMusic(true);
		screen.hideNotify();
		waitForMusic(false);
		screen.showNotify();
		waitForMusic(true);
	}
}
