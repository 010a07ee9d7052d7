/*
 * Opens Instructions and then About. It checks that the wrapped help text fits the field, that a
 * leading bold marker gives a centred bold heading, and that arrows appear only where the text can
 * scroll.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import font.VectorFont;

import org.junit.Test;

public class HelpAboutTest {

	private static final int ARROW = 0xffd000;

	/* leftmost black pixel of the first text line */
	private static int firstLineLeft() {
		int[] rgb = new int[128 * 10];
		// Reads rows 24 to 33 of the painted screen; i % 128 is the pixel's column.
		paint().getRGB(rgb, 0, 128, 0, 24, 128, 10);
		int left = 128;
		for (int i = 0; i < rgb.length; ++i) {
			if ((rgb[i] & 0xffffff) == 0) {
				left = Math.min(left, i % 128);
			}
		}
		return left;
	}

	@Test
	public void textWrapsInTheFieldWithBoldLinesAndScrollsWithArrows() {
		toMainMenu(false);
		select("TEXT_MENU_INSTRUCTIONS");
		int[][] lines = (int[][]) get("HELP_TEXT_LINES");
		VectorFont plain = (VectorFont) get("fontHelpPlain");
		VectorFont bold = (VectorFont) get("fontHelpBold");
		int marker = getInt("SPECIAL_CHAR_BOLD");
		// The room is 128 * 90 / 100 - 8 = 115 - 8 = 107 px.
		for (int i = 0; i < lines.length; ++i) {
			/* a line may end in a space, which is not drawn */
			assertTrue(plain.getStringWidth(lines[i]) - 4 <= 128 * 90 / 100 - 8);
		}
		assertEquals("the first line is a bold heading", marker, lines[0][0] & 0xff);
		int[] heading = new int[lines[0].length - 1];
		// The first int holds the marker and its space, as the wrap tests show, so the remaining
		// ints are the heading's words.
		System.arraycopy(lines[0], 1, heading, 0, heading.length);
		// Centring on x = 60 puts the heading's left edge half its bold width to the left of 60.
		assertEquals("drawn bold, centred, without its marker", 60 - bold.getStringWidth(heading) / 2, firstLineLeft());

		int onScreen = getInt("helpTextLinesOnScreen");
		assertTrue(lines.length > onScreen);
		assertEquals("no up arrow at the top", 0, count(ARROW, 28));
		assertTrue("a down arrow", count(ARROW, 131) > 0);
		for (int i = 0; i < lines.length; ++i) {
			press(DOWN);
		}
		// One DOWN per line overshoots, so the first line shown stops at the last full page.
		assertEquals(lines.length - onScreen, getInt("helpTextFirstLine"));
		assertTrue("an up arrow", count(ARROW, 28) > 0);
		assertEquals("no down arrow at the end", 0, count(ARROW, 131));
		press(UP);
		assertEquals(lines.length - onScreen - 1, getInt("helpTextFirstLine"));
		press(FIRE);
		assertEquals(MENU, getInt("currentScreen"));

		select("TEXT_MENU_ABOUT");
		assertTrue(((int[][]) get("ABOUT_TEXT_LINES")).length <= onScreen);
		// Rows 28 and 131 are where the up and down arrows are drawn.
		assertEquals("the short about text has no arrows", 0, count(ARROW, 28) + count(ARROW, 131));
		press(FIRE);
		assertEquals(MENU, getInt("currentScreen"));
	}
}
