/*
 * Turns music off and changes the volume, then exits through the menu. It checks that the settings
 * record holds both values and that the next start reads them back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitClosesTheFieldEndsTheMidletAndTheNextStartReadsTheSettings() throws Exception {
		/* MicroEmulator's file store, in a home of this test's own, outlives the MIDlet */
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		start("file");
		press(FIRE);
		// On the sound prompt, LEFT picks music off.
		press(LEFT);
		press(FIRE);
		sleep(300);
		assertTrue("music off does not start the player", GameScreen.playerMusic.getState() != Player.STARTED);
		select("TEXT_MENU_OPTIONS");
		press(UP);
		press(UP);
		press(LEFT);
		press(LEFT);
		press(UP);
		press(FIRE);

		final Main midlet = Main.currentMidlet;
		select("TEXT_MENU_EXIT");
		waitFor("the end", new Check() { public boolean ok() { return MIDletBridge.getMIDletContext(midlet) == null; } });
		// The menu field has shrunk to a height of 0 by the time the MIDlet ends.
		assertEquals("the field closed", 0, getInt("menuFieldHeightCurrent"));

		RecordStore store = RecordStore.openRecordStore("Settings", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// The record holds the music flag first, then the volume.
		assertFalse(record.readBoolean());
		assertEquals(3, record.readInt());
		store.closeRecordStore();

		// Values opposite to the stored ones show that the restart reads the record rather than
		// keeping the statics.
		GameScreen.isEnabledMusic = true;
		GameScreen.volumeMusic = 5;
		start("file");
		assertFalse(GameScreen.isEnabledMusic);
		assertEquals(3, GameScreen.volumeMusic);
		press(FIRE);
		assertSame("the prompt preselects music off", label("TEXT_MUSIC_OFF"), ((int[][]) get("itemsNonWrap"))[getInt("itemSelected")]);
	}
}
