package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the one game screen and stores the settings when it ends.
 */
public class Main extends MIDlet {

	public static Main currentMidlet = null;

	private GameScreen screen = null;

	public Main() {
		// Set in the constructor so that code outside the MIDlet can reach its Display.
		currentMidlet = this;
	}

	protected void startApp() {
		/* startApp is called again after a pause, the screen is created once */
		if (screen == null) {
			GameScreen.loadSettings();
			screen = new GameScreen();
			Display.getDisplay(this).setCurrent(screen);
			screen.startApp();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Settings are stored before notifyDestroyed, because the MIDlet must not act after it.
		GameScreen.writeSettings();
		notifyDestroyed();
	}
}
