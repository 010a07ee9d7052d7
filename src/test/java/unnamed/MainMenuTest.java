/*
 * Checks the emulated game's main menu: its five items, sliding between icons with left and right,
 * wrapping past either end, and the screen that fire opens for each item. labelRow copies a 128 by
 * 12 pixel strip of the painted screen starting at y 94, so label changes can be compared pixel by
 * pixel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;

import org.junit.Test;

public class MainMenuTest {

	private static int[] labelRow() {
		int[] rgb = new int[128 * 12];
		paint().getRGB(rgb, 0, 128, 0, 94, 128, 12);
		return rgb;
	}

	@Test
	public void leftAndRightSlideTheIconsAndFireOpensEachItem() {
		toMainMenu(false);
		assertSame(label("TEXT_MENU_MAIN_START"), ((int[][]) get("itemsNonWrap"))[0]);
		assertEquals(5, ((int[][]) get("itemsNonWrap")).length);
		int[] startLabel = labelRow();

		paint();
		// The key goes straight to the screen here so the slide can be caught while itemOffset is
		// still nonzero.
		screen.keyPressed(RIGHT);
		waitFor("the slide", new Check() { public boolean ok() { return getInt("itemOffset") != 0; } });
		press(UP); // ignored by the menu: waits for the slide to end
		assertEquals(1, getInt("itemSelected"));
		assertFalse("the label changes", Arrays.equals(startLabel, labelRow()));
		press(LEFT);
		press(LEFT);
		// Starting from item 1, two lefts reach item 0 and then item 4, the last of five.
		assertEquals("left of the first item is the last", 4, getInt("itemSelected"));
		press(RIGHT);
		// One right from item 4 wraps to item 0, so the strip must match the starting label again.
		assertTrue(Arrays.equals(startLabel, labelRow()));

		select("TEXT_MENU_OPTIONS");
		assertEquals(OPTIONS, getInt("currentScreen"));
		press(FIRE);
		select("TEXT_MENU_INSTRUCTIONS");
		assertEquals(HELP, getInt("currentScreen"));
		// Instructions and About share the help screen and differ only in which line array it
		// shows.
		assertSame(get("HELP_TEXT_LINES"), get("helpAboutTextLines"));
		press(FIRE);
		select("TEXT_MENU_ABOUT");
		assertEquals(HELP, getInt("currentScreen"));
		assertSame(get("ABOUT_TEXT_LINES"), get("helpAboutTextLines"));
		press(FIRE);
		assertEquals(MENU, getInt("currentScreen"));
		select("TEXT_MENU_MAIN_START");
		assertEquals(GAME, getInt("currentScreen"));
	}
}
