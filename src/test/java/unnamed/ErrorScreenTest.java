/*
 * Gives freshly loaded game screens broken resources. It checks that each screen switches to the
 * error screen with the expected message, draws that message, and ends the MIDlet on a key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ErrorScreenTest {

	@BeforeClass
	public static void startTheGame() {
		start();
	}

	private static Object failing(String resource, byte[] data, String message) throws Exception {
		final Object broken = screenWith(resource, data);
		// Scenario errors come from calling loadScenario directly. Other resources are read by
		// startApp, so the test polls for their error message.
		if (resource.endsWith("scenario.txt.JUTF")) {
			call(broken, "loadScenario", null, null);
		} else {
			call(broken, "startApp", null, null);
			waitFor("the error", new Check() { public boolean ok() { return get(broken, "errorMessage") != null; } });
		}
		assertEquals(ERROR, ((Integer) get(broken, "currentScreen")).intValue());
		assertEquals(message, get(broken, "errorMessage"));
		return broken;
	}

	@Test
	public void aMissingResourceOrSettingShowsItsMessageAndAKeyEndsTheMidlet() throws Exception {
		failing("unnamed/scenario.txt.JUTF", null, "Scenario file missing!");

		/* the settings without one key */
		Vector kept = new Vector();
		DataInputStream conf = new DataInputStream(getClass().getResourceAsStream("/conf.txt.JUTF"));
		try {
			// readUTF throws EOFException at the end of the data rather than returning null, so
			// the empty catch is what ends this loop.
			for (String line; (line = conf.readUTF()) != null;) {
				if (!line.startsWith("MENU_ANIMATION_CLOSING_SPEED=")) {
					kept.addElement(line);
				}
			}
		} catch (EOFException end) {
		}
		String[] lines = new String[kept.size()];
		kept.copyInto(lines);
		// The settings are rewritten as writeUTF records without the closing-speed key, so reading
		// that setting fails.
		Object broken = failing("conf.txt.JUTF", records(lines), "Can't read MENU_ANIMATION_CLOSING_SPEED");

		Image shown = Image.createImage(128, 160);
		call(broken, "paint", Graphics.class, shown.getGraphics());
		// Row 78 holds black pixels only if the message text was painted.
		assertTrue("the message is drawn", count(shown, 0, 78) > 0);

		final Main midlet = Main.currentMidlet;
		call(broken, "keyPressed", int.class, new Integer(FIRE));
		// MicroEmulator drops the MIDlet's context once the MIDlet is destroyed, which shows that
		// the key ended it.
		waitFor("the end", new Check() { public boolean ok() { return MIDletBridge.getMIDletContext(midlet) == null; } });
	}

	@Test
	public void aDuplicateFrameABadNumberAndAShortHeaderStopTheScenario() throws Exception {
		String frame = "[000 aI 1 @@ 001";
		// The first case repeats the same header, which gives frame 0 twice. In the second, "0x0"
		// is not a plain number. In the third, the header lacks its final field.
		failing("unnamed/scenario.txt.JUTF", records(new String[] {frame, "One.", frame, "Two."}), "Frame 0 already exists!");
		failing("unnamed/scenario.txt.JUTF", records(new String[] {"[0x0 aI 1 @@ 001", "One."}),
				"Can't parse some numbers at\\[0x0 aI 1 @@ 001");
		failing("unnamed/scenario.txt.JUTF", records(new String[] {"[000 aI 1 @@", "One."}), "Can't parse header at\\[000 aI 1 @@");
	}
}
