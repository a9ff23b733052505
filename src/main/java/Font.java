import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts. The glyph art is not part of this build, so the text is drawn with the
 * device font, white (yellow for a colour index other than 0) over a black shadow, and placed by
 * the anchor here, because Graphics.drawString takes no VCENTER.
 */
final class Font {
	/** The width that measure found. */
	static int measuredWidth;

	/** Extra pixels between lines. */
	int spacing;
	int colorIndex;
	private final javax.microedition.lcdui.Font face;

	/** style and size as in javax.microedition.lcdui.Font (STYLE_PLAIN 0, STYLE_BOLD 1; SIZE_SMALL 8, SIZE_MEDIUM 0). */
	Font(int style, int size) {
		face = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
	}

	void setFrame(int index) {
		colorIndex = index;
	}

	void measure(String text) {
		measuredWidth = face.stringWidth(text);
	}

	/** Draws the text (lines split at '\n'); true once its end is above the top of the screen. */
	boolean drawString(Graphics g, String text, int x, int y, int anchor) {
		// 1000 lines and 1000 pixels mean no wrapping; only '\n' breaks a line.
		return draw(g, text, x, y, anchor, 0, 1000, 1000);
	}

	/** Draws the text wrapped to the screen width. */
	void drawWrapped(Graphics g, String text, int x, int y, int anchor) {
		// 168 is the width of the dialog box that GameCanvas draws.
		draw(g, text, x, y, anchor, 0, 1000, 168);
	}

	/** Draws lineCount lines of the wrapped text, from line firstLine on. */
	void drawWrapped(Graphics g, String text, int x, int y, int anchor, int firstLine, int lineCount) {
		draw(g, text, x, y, anchor, firstLine, lineCount, 168);
	}

	private boolean draw(Graphics g, String text, int x, int y, int anchor, int firstLine, int lineCount, int width) {
		Vector lines = new Vector();
		int start = 0;
		int space = -1;
		// The loop runs one past the end with a virtual '\n', so the last line is kept.
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c != ' ' && c != '\n') {
				continue;
			}
			// A line that gets too wide breaks at the last space before it.
			if (space > start && face.substringWidth(text, start, i - start) > width) {
				lines.addElement(text.substring(start, space));
				start = space + 1;
			}
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			}
			space = i;
		}
		// A firstLine past the last line gives a count of 0 or less, and nothing is drawn.
		int count = Math.min(lineCount, lines.size() - firstLine);
		int lineHeight = face.getHeight() + spacing;
		if ((anchor & Graphics.VCENTER) != 0) {
			// Three lines of height 12 under VCENTER start 18 pixels above y.
			y -= count * lineHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= count * lineHeight;
		}
		int color = g.getColor();
		javax.microedition.lcdui.Font saved = g.getFont();
		g.setFont(face);
		for (int k = 0; k < count; k++, y += lineHeight) {
			String line = (String) lines.elementAt(firstLine + k);
			int left = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				left -= face.stringWidth(line) / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				left -= face.stringWidth(line);
			}
			// The shadow is drawn one pixel down and right of the text.
			g.setColor(0);
			g.drawString(line, left + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(colorIndex == 0 ? 0xFFFFFF : 0xFFFF00);
			g.drawString(line, left, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.setFont(saved);
		return y < 0;
	}
}
