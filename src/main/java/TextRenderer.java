import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Texts of the game: the strings of one language, looked up by id, and texts
 * built at run time. A built text is either a short[] of text ids or a char[]
 * buffer written by the append methods; an unwritten slot shows as a space.
 * Texts are drawn light with a dark outline, so they read on any background.
 */
public final class TextRenderer {

	/** Number of languages that ship. */
	public static int count = 0;

	/** Language codes, as in HO-URL-code. */
	public static String[] languageCodes = null;

	/** Language names, as built texts, for the language menu. */
	public static Object[] labels = null;

	/** Line height of each font. */
	public static int[] metrics = new int[3];

	/** Index after the last character of the last append. */
	public static int END = 0;

	private static Font[] fonts = null;

	private static String[] strings = null;

	/** Read which languages ship and set up the fonts. */
	public static final void init() throws IOException {
		fonts = new Font[metrics.length];
		for (int i = 0; i < fonts.length; i++) {
			fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, i == 2 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
			metrics[i] = fonts[i].getHeight() + 2;
		}
		languageCodes = readLines("/lang");
		count = languageCodes.length;
		labels = new Object[count];
		for (int i = 0; i < count; i++) {
			labels[i] = appendString(readLines("/text." + languageCodes[i])[0], null, 0);
		}
	}

	/** Read the strings of a language; line n holds text id n. */
	public static final void loadStrings(int language) throws IOException {
		strings = readLines("/text." + languageCodes[language]);
	}

	private static String[] readLines(String name) throws IOException {
		InputStream in = name.getClass().getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name + " not found");
		}
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int c;
		while ((c = reader.read()) >= 0) {
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
			} else if (c != '\r') {
				line.append((char) c);
			}
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		reader.close();
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Receives the note a sprite sheet carries. */
	public static final void show(String note) {
		System.out.println(note);
	}

	private static String string(int id) {
		if (strings == null || id < 0 || id >= strings.length) {
			return "";
		}
		return strings[id];
	}

	private static String string(Object text) {
		if (text instanceof short[]) {
			short[] ids = (short[]) text;
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < ids.length; i++) {
				buffer.append(string(ids[i]));
			}
			return buffer.toString();
		}
		if (text instanceof char[]) {
			char[] chars = (char[]) text;
			int length = chars.length;
			while (length > 0 && chars[length - 1] == 0) {
				length--;
			}
			return new String(chars, 0, length).replace('\0', ' ');
		}
		return "";
	}

	// ================== built texts ==============
	public static final Object allocBuffer(Object buffer, int length) {
		if (buffer instanceof char[] && ((char[]) buffer).length >= length) {
			release(buffer);
			return buffer;
		}
		return new char[length];
	}

	/** Clear a buffer for its next use. */
	public static final void release(Object buffer) {
		if (buffer instanceof char[]) {
			char[] chars = (char[]) buffer;
			for (int i = 0; i < chars.length; i++) {
				chars[i] = 0;
			}
		}
	}

	public static final Object appendString(String text, Object buffer, int offset) {
		char[] chars = buffer instanceof char[] ? (char[]) buffer : null;
		END = offset + text.length();
		if (chars == null || chars.length < END) {
			char[] grown = new char[END];
			if (chars != null) {
				System.arraycopy(chars, 0, grown, 0, chars.length);
			}
			chars = grown;
		}
		text.getChars(0, text.length(), chars, offset);
		return chars;
	}

	public static final Object appendId(int id, Object buffer, int offset) {
		return appendString(string(id), buffer, offset);
	}

	public static final Object appendChar(char c, Object buffer, int offset) {
		return appendString(String.valueOf(c), buffer, offset);
	}

	public static final Object appendNumber(int number, int minDigits, Object buffer, int offset) {
		StringBuffer digits = new StringBuffer().append(number);
		while (digits.length() < minDigits) {
			digits.insert(0, '0');
		}
		return appendString(digits.toString(), buffer, offset);
	}

	// ================== measuring ==============
	public static final int stringLength(int id) {
		return string(id).length();
	}

	public static final int textWidth(int id) {
		return fonts[0].stringWidth(string(id)) + 2;
	}

	public static final int textWidth(Object text) {
		return fonts[0].stringWidth(string(text)) + 2;
	}

	public static final int textHeight(int id, boolean wrap) {
		return split(string(id), fonts[0], wrap ? wrapWidth(0) : 0).size() * metrics[0];
	}

	public static final int textHeight(Object text, boolean wrap) {
		return split(string(text), fonts[0], wrap ? wrapWidth(0) : 0).size() * metrics[0];
	}

	private static int wrapWidth(int maxWidth) {
		return maxWidth > 0 ? maxWidth : GameView.screenW - 24;
	}

	/** Break a text at spaces into lines no wider than width (0: one line). */
	private static Vector split(String text, Font font, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (width > 0 && font.substringWidth(text, start, text.length() - start) > width) {
			int end = -1;
			int space;
			while ((space = text.indexOf(' ', end < 0 ? start : end + 1)) >= 0
					&& font.substringWidth(text, start, space - start) <= width) {
				end = space;
			}
			if (end < 0 && (end = text.indexOf(' ', start)) < 0) {
				break;
			}
			lines.addElement(text.substring(start, end));
			start = end + 1;
		}
		lines.addElement(text.substring(start));
		return lines;
	}

	// ================== drawing ==============
	public static final void drawText(Graphics g, int id, int x, int y, boolean wrap, boolean centred, int maxWidth) {
		draw(g, string(id), 0, x, y, wrap, centred, maxWidth);
	}

	public static final void drawText(Graphics g, Object text, int font, int x, int y, boolean centred, int maxWidth) {
		draw(g, string(text), font, x, y, true, centred, maxWidth);
	}

	/** Draw the lines of a text from y down; a line wider than maxWidth scrolls within it. */
	private static void draw(Graphics g, String text, int font, int x, int y, boolean wrap, boolean centred, int maxWidth) {
		Vector lines = split(text, fonts[font], wrap ? wrapWidth(maxWidth) : 0);
		g.setFont(fonts[font]);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int width = fonts[font].stringWidth(line) + 2;
			if (maxWidth > 0 && width > maxWidth) {
				int left = centred ? x - (maxWidth >> 1) : x;
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipW = g.getClipWidth();
				int clipH = g.getClipHeight();
				g.clipRect(left, y, maxWidth, metrics[font]);
				int period = width + fonts[font].charWidth(' ') * 4;
				int offset = GameView.shakeOffset % period;
				drawOutlined(g, line, left + offset, y);
				drawOutlined(g, line, left + offset + period, y);
				g.setClip(clipX, clipY, clipW, clipH);
			} else {
				drawOutlined(g, line, centred ? x - (width >> 1) : x, y);
			}
			y += metrics[font];
		}
	}

	private static void drawOutlined(Graphics g, String line, int x, int y) {
		g.setColor(0);
		g.drawString(line, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(line, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(line, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(line, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(line, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
	}
}
