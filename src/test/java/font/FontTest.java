/*
 * Checks the font code on the shipped charset and font resources. FontMapper packs text into
 * codes, and VectorFont measures those codes and wraps them into lines; the tests compare the
 * lines' ints with freshly mapped fragments.
 */
package font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FontTest {

	private FontMapper mapper() throws Exception {
		// True turns on the upper-case fallback, so a lower-case letter takes its capital's code.
		return new FontMapper("/charset.txt.JUTF", true);
	}

	@Test
	public void mapStringPacksCharsetPlacesFourToAnIntFirstInTheLowByte() throws Exception {
		/* the charset starts " ABC": space is 1, A is 2; '~' is not in it */
		int[] packed = mapper().mapString("AB c~");
		// Five characters need (5 + 3) / 4 = 2 ints. The second int holds only '~', whose code is
		// 0, so it stays 0. 'c' falls back to C, code 4.
		assertEquals(2, packed.length);
		assertEquals(2 | 3 << 8 | 1 << 16 | 4 << 24, packed[0]);
		assertEquals(0, packed[1]);
		assertEquals("without the fallback a lower-case letter is missing", 0,
				new FontMapper("/charset.txt.JUTF", false).mapString("c")[0]);
	}

	@Test
	public void wrapBreaksAtSpacesWithinTheWidthAndAlwaysAtTheBackslash() throws Exception {
		FontMapper m = mapper();
		VectorFont font = new VectorFont("/ls_11.font");
		int space = m.mapString(" ")[0];
		int backslash = m.mapString("\\")[0];
		/* "AAA " is 3 * 6 + 4 = 22 px: two words and a half fit in 50 px */
		int[][] lines = font.wrapString(m.mapString("AAA BBB CCC\\DD"), 50, space, backslash);
		// CCC overflows the 50 px after a space has been seen, so the line ends after "BBB " and
		// CCC moves down whole. The backslash then closes the second line, which gives three
		// lines.
		assertEquals(3, lines.length);
		assertEquals("a word keeps its space and starts a new int", m.mapString("AAA ")[0], lines[0][0]);
		assertEquals(m.mapString("BBB ")[0], lines[0][1]);
		assertEquals(m.mapString("CCC")[0], lines[1][0]);
		assertEquals("the backslash is not kept", 1, lines[2].length);
		assertEquals(m.mapString("DD")[0], lines[2][0]);
		for (int i = 0; i < lines.length; ++i) {
			// Subtracting 4, the space's advance, allows for a trailing space on a line.
			assertTrue(font.getStringWidth(lines[i]) - 4 <= 50);
		}
	}

	@Test
	public void aWordWiderThanTheLineIsBrokenBetweenCharacters() throws Exception {
		FontMapper m = mapper();
		VectorFont font = new VectorFont("/ls_11.font");
		int[][] lines = font.wrapString(m.mapString("ABCDEFGHIJ"), 30, m.mapString(" ")[0], m.mapString("\\")[0]);
		// With no space to break at, the line is cut before the character that would pass 30 px.
		assertEquals(2, lines.length);
		assertEquals(30, font.getStringWidth(lines[0]));
		// packLine starts a new int after four codes, so the fifth code, E, sits alone in the
		// second int.
		assertEquals(m.mapString("ABCDE")[1], lines[0][1]);
	}

	@Test
	public void leadingBoldMarkerAndSkipMarkerStandAloneInTheFirstInt() throws Exception {
		FontMapper m = mapper();
		VectorFont font = new VectorFont("/ls_11.font");
		int space = m.mapString(" ")[0];
		// A break code of 0 never matches, because wrapString drops zero codes first.
		int[] bold = font.wrapString(m.mapString("* BOLD LINE"), 100, space, 0)[0];
		assertEquals(m.mapString("* ")[0], bold[0]);
		assertEquals(m.mapString("*")[0], bold[0] & 0xff);
		assertEquals(m.mapString("(-)")[0], font.wrapString(m.mapString("(-)"), 100, space, 0)[0][0]);
	}

	@Test
	public void widthsAddTheAdvancesAndBoldIsWider() throws Exception {
		FontMapper m = mapper();
		assertEquals(6 + 4 + 6, new VectorFont("/ls_11.font").getStringWidth(m.mapString("A A")));
		assertEquals(7 + 5 + 7, new VectorFont("/ls_11_b.font").getStringWidth(m.mapString("A A")));
		assertEquals(12, new VectorFont("/ls_12_b.font").getHeight());
	}
}
