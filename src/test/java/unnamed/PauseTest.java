package unnamed;

import static unnamed.Emulator.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {

	private static void waitForMusic(final boolean playing) {
		waitFor("the player", new Check() { public boolean ok() { return (GameScreen.playerMusic.getState() == Player.STARTED) == playing; } });
	}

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
