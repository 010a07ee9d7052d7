package font;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Maps text to the character codes of the vector fonts. A character's code is its place in the
 * charset, counted from 1; 0 stands for a character the charset does not hold. Codes are packed
 * four to an int, the first character in the low byte.
 */
public class FontMapper {

	/* mapper shared by the game */
	private static FontMapper defaultMapper = null;

	/* characters in code order, read from the charset resource */
	private String charset;

	/* a character missing from the charset is looked up as its upper-case form */
	private boolean upperCaseFallback;

	/**
	 * Reads the charset: records written by DataOutputStream.writeUTF, joined in order.
	 */
	public FontMapper(String charsetResource, boolean upperCaseFallback) throws IOException {
		InputStream is = getClass().getResourceAsStream(charsetResource);
		if (is == null) {
			throw new IOException("Can't find " + charsetResource);
		}
		DataInputStream dis = new DataInputStream(is);
		StringBuffer chars = new StringBuffer();
		try {
			while (true) {
				// readUTF throws EOFException after the last record, and that ends the loop.
				chars.append(dis.readUTF());
			}
		} catch (EOFException ex) {
			// end of the charset
		} finally {
			dis.close();
		}
		charset = chars.toString();
		this.upperCaseFallback = upperCaseFallback;
	}

	public static void setDefault(FontMapper mapper) {
		defaultMapper = mapper;
	}

	public int[] mapString(String text) {
		// Five characters need two ints. Unused high bytes stay 0, which reads as "no character".
		int[] packed = new int[(text.length() + 3) / 4];
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			int index = charset.indexOf(c);
			if (index < 0 && upperCaseFallback) {
				// The fallback is tried only when the character itself is missing.
				index = charset.indexOf(Character.toUpperCase(c));
			}
			// A missing character's -1 becomes code 0. Only charset places 1 to 255 fit the byte.
			packed[i / 4] |= ((index + 1) & 0xff) << (8 * (i % 4));
		}
		return packed;
	}
}
