package font;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A font whose glyphs are strokes drawn with Graphics.drawLine in the current colour.
 *
 * The font file is text. Its first line holds the line height and the stroke weight in pixels
 * (a bold font draws each stroke that many pixels wide). Each further line is the glyph of the
 * next character code, counted from 1 in the order of the charset: its advance in pixels, then
 * its strokes, each a polyline written as hexadecimal x and y digit pairs from the top left
 * corner of the line; a single pair is a dot.
 */
public class VectorFont {

	private int height;
	private int weight;

	/* advance per code, index 0 is "no character" */
	private int[] advances;

	/* polylines per code, each as x, y pairs */
	private int[][][] strokes;

	public VectorFont(String resource) throws IOException {
		InputStream is = getClass().getResourceAsStream(resource);
		if (is == null) {
			throw new IOException("Can't find " + resource);
		}
		StringBuffer text = new StringBuffer();
		int b;
		// Each byte becomes one char, so the font file must be single-byte text.
		while ((b = is.read()) >= 0) {
			text.append((char) b);
		}
		is.close();

		String all = text.toString();
		Vector lines = new Vector();
		int lineStart = 0;
		// i == all.length() closes a last line that has no newline. Blank lines are dropped, so
		// only non-empty lines count as codes.
		for (int i = 0; i <= all.length(); ++i) {
			if (i == all.length() || all.charAt(i) == '\n') {
				String line = all.substring(lineStart, i).trim();
				if (line.length() > 0) {
					lines.addElement(splitTokens(line));
				}
				lineStart = i + 1;
			}
		}

		String[] header = (String[]) lines.elementAt(0);
		height = Integer.parseInt(header[0]);
		weight = Integer.parseInt(header[1]);

		// The header takes slot 0, so line n is code n. advances[0] stays 0, so padding codes add
		// no width.
		advances = new int[lines.size()];
		strokes = new int[lines.size()][][];
		strokes[0] = new int[0][];
		for (int code = 1; code < lines.size(); ++code) {
			String[] tokens = (String[]) lines.elementAt(code);
			advances[code] = Integer.parseInt(tokens[0]);
			strokes[code] = new int[tokens.length - 1][];
			for (int s = 1; s < tokens.length; ++s) {
				// Each hex digit is one coordinate (0 to 15). "0090" is a stroke from (0,0) to
				// (9,0).
				int[] points = new int[tokens[s].length()];
				for (int p = 0; p < points.length; ++p) {
					points[p] = Character.digit(tokens[s].charAt(p), 16);
				}
				strokes[code][s - 1] = points;
			}
		}
	}

	private static String[] splitTokens(String line) {
		Vector tokens = new Vector();
		int start = 0;
		for (int i = 0; i <= line.length(); ++i) {
			if (i == line.length() || line.charAt(i) == ' ') {
				if (i > start) {
					tokens.addElement(line.substring(start, i));
				}
				start = i + 1;
			}
		}
		String[] result = new String[tokens.size()];
		tokens.copyInto(result);
		return result;
	}

	public int getHeight() {
		return height;
	}

	/* the i-th code of packed text, four to an int, the first in the low byte */
	private static int codeAt(int[] text, int i) {
		return (text[i / 4] >> (8 * (i % 4))) & 0xff;
	}

	private int getCharWidth(int code) {
		// Codes past the font measure 0, matching drawString, which skips them.
		return code < advances.length ? advances[code] : 0;
	}

	public int getStringWidth(int[] text) {
		int width = 0;
		for (int i = 0; i < text.length * 4; ++i) {
			width += getCharWidth(codeAt(text, i));
		}
		return width;
	}

	/* draws packed codes; anchors LEFT or HCENTER, and TOP or BOTTOM */
	public void drawString(Graphics g, int[] text, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= getStringWidth(text) / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			// Only BOTTOM moves y up by one line height. Any other vertical anchor draws from the
			// top.
			y -= height;
		}
		for (int i = 0; i < text.length * 4; ++i) {
			int code = codeAt(text, i);
			if (code == 0 || code >= advances.length) {
				continue;
			}
			for (int s = 0; s < strokes[code].length; ++s) {
				int[] p = strokes[code][s];
				/* a single point is drawn as a dot, from itself to itself */
				for (int k = p.length == 2 ? 0 : 2; k + 1 < p.length; k += 2) {
					int from = k == 0 ? 0 : k - 2;
					// Each stroke is repeated weight times, shifted one pixel right each time,
					// which makes a bold stroke weight pixels wide.
					for (int w = 0; w < weight; ++w) {
						g.drawLine(x + p[from] + w, y + p[from + 1], x + p[k] + w, y + p[k + 1]);
					}
				}
			}
			x += advances[code];
		}
	}

	/**
	 * Wraps packed text into lines no wider than maxWidth, broken after the last split code that
	 * fits (inside a word only when the word alone is too wide) and always at the break code,
	 * which is not kept. Each word of a line, with the split code after it, starts a new int.
	 */
	public int[][] wrapString(int[] text, int maxWidth, int splitCode, int breakCode) {
		int count = 0;
		// Zero codes are dropped so that padding inside the packed ints cannot split a word.
		int[] codes = new int[text.length * 4];
		for (int i = 0; i < text.length * 4; ++i) {
			int code = codeAt(text, i);
			if (code != 0) {
				codes[count++] = code;
			}
		}

		Vector lines = new Vector();
		int start = 0;
		int lastSplit = -1;
		int width = 0;
		for (int i = 0; i < count; ++i) {
			if (codes[i] == breakCode) {
				lines.addElement(packLine(codes, start, i, splitCode));
				start = i + 1;
				lastSplit = -1;
				width = 0;
				continue;
			}
			int charWidth = getCharWidth(codes[i]);
			// A split code never forces a break, so a trailing space may overhang maxWidth. i >
			// start keeps at least one code per line.
			if (codes[i] != splitCode && i > start && width + charWidth > maxWidth) {
				// Break after the last split code inside this line. If there is none, break the
				// word at i.
				int end = lastSplit > start ? lastSplit : i;
				lines.addElement(packLine(codes, start, end, splitCode));
				start = end;
				lastSplit = -1;
				width = 0;
				// The carried-over part of the word starts the new line's width.
				for (int j = start; j < i; ++j) {
					width += getCharWidth(codes[j]);
				}
			}
			width += charWidth;
			if (codes[i] == splitCode) {
				// lastSplit points past the split code, so the code stays at the end of the line
				// before.
				lastSplit = i + 1;
			}
		}
		// The last line is always added. Empty text gives one empty line.
		lines.addElement(packLine(codes, start, count, splitCode));

		int[][] result = new int[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	private static int[] packLine(int[] codes, int from, int to, int splitCode) {
		// Every int holds at least one code, so to - from ints is enough.
		int[] packed = new int[to - from];
		int ints = 0;
		int slot = 4;
		for (int i = from; i < to; ++i) {
			// On the first code slot == 4 short-circuits, so codes[from - 1] is never read.
			if (slot == 4 || codes[i - 1] == splitCode) {
				++ints;
				slot = 0;
			}
			packed[ints - 1] |= codes[i] << (8 * slot++);
		}
		int[] line = new int[ints];
		System.arraycopy(packed, 0, line, 0, ints);
		return line;
	}
}
