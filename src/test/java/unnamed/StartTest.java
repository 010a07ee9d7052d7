/*
 * Follows start-up on screen: brand logo, then the title with a growing loading bar, then
 * press-key text that flashes once loading ends. loading reads the progress counter. Each phase is
 * awaited by polling, then checked through sampled pixels and through the 0xffffff counts returned
 * by count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

public class StartTest {

	private static int loading() {
		return getInt("loadingProgress");
	}

	@Test
	public void brandLogoThenTitleWithFillingBarThenFlashingPressKeyText() {
		launch("memory");
		waitFor("the brand logo", new Check() { public boolean ok() { return get("imgLogoBrand") != null; } });
		assertEquals(0xffffff, pixel(2, 2));
		assertEquals(0xc03060, pixel(64, 80));

		/* on a phone the loading outlasts the brand logo's time; this host loads faster, so the
		   title is asked for as its delayed thread would, while loading still runs */
		waitFor("the title", new Check() { public boolean ok() { return get("imgLogoGame") != null && loading() >= 35 && loading() < 80; } });
		set("requestSecondLogoDisplayed", Boolean.TRUE);
		assertEquals(0x402050, pixel(2, 2));
		// The bar is counted at two progress points: more than 2 at first shows it is drawn, and a
		// larger later count shows it fills.
		int barAtFirst = count(0xffffff, 87);
		waitFor("more loading", new Check() { public boolean ok() { return loading() >= 80 && loading() < 100; } });
		int barLater = count(0xffffff, 87);
		assertTrue(barAtFirst + " < " + barLater, 2 < barAtFirst && barAtFirst < barLater);

		waitFor("flashing", new Check() { public boolean ok() { return GameScreen.isFlashing; } });
		boolean shown = false, hidden = false;
		// Samples up to 30 times, 100 ms apart, and stops once the text has been seen both present
		// and absent.
		for (int i = 0; i < 30 && !(shown && hidden); ++i, sleep(100)) {
			if (count(0xffffff, 80) > 0) {
				shown = true;
			} else {
				hidden = true;
			}
		}
		assertTrue("the press-key text flashes", shown && hidden);
		assertEquals("no bar once loaded", 0, count(0xffffff, 87));
	}
}
