import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drawing and number helpers shared by every screen. */
public final class Config {

	private static final Random random = new Random();
	/**
	 * Five values per saveClip, so eight saves may be open at once; every save needs its restore.
	 */
	private static int[] clipStack = new int[40];
	private static int clipTop;

	public static final int randomInt(int n) {
		// Zero or negative n gives 0, where Random.nextInt would throw.
		return n <= 0 ? 0 : random.nextInt(n);
	}

	public static final boolean chance(int percent) {
		// 0 is never true, 100 or more always.
		return randomInt(100) < percent;
	}

	/** Pushes the clip and the colour of g; restoreClip takes them back. */
	public static final void saveClip(Graphics g) {
		clipStack[clipTop++] = g.getClipX();
		clipStack[clipTop++] = g.getClipY();
		clipStack[clipTop++] = g.getClipWidth();
		clipStack[clipTop++] = g.getClipHeight();
		clipStack[clipTop++] = g.getColor();
	}

	public static final void restoreClip(Graphics g) {
		// Pops in the reverse of the push order: colour first, x last.
		g.setColor(clipStack[--clipTop]);
		int h = clipStack[--clipTop];
		int w = clipStack[--clipTop];
		int y = clipStack[--clipTop];
		g.setClip(clipStack[--clipTop], y, w, h);
	}

	/** Text with a one-pixel shadow. */
	public static final void drawTextAt(Graphics g, String s, int x, int y, int anchor, int color, int shadow) {
		g.setFont(Fonts.main);
		g.setColor(shadow);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** Text centred in rect {id, x, y, w, h}; shadowed when flag is set. */
	public static final void drawTextBox(Graphics g, String s, int[] rect, boolean flag) {
		if (s == null) {
			return;
		}
		int x = rect[1] + rect[3] / 2;
		// For example, a rect 30 high and a font 20 high put the text 5 pixels below the top.
		int y = rect[2] + (rect[4] - Fonts.fontHeight) / 2;
		if (flag) {
			drawTextAt(g, s, x, y, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
		} else {
			g.setFont(Fonts.main);
			g.setColor(0xFFFFFF);
			g.drawString(s, x, y, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/** Text wrapped to width, one line every lineHeight pixels. */
	public static final void drawWrapped(Graphics g, String s, int x, int y, int width, int lineHeight) {
		int start = 0;
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += Fonts.main.charWidth(s.charAt(i));
			// A line breaks before the character that overflows, which then starts the next line,
			// or at '&', which is dropped.
			if (w > width || s.charAt(i) == '&') {
				g.drawString(s.substring(start, i), x, y, Graphics.LEFT | Graphics.TOP);
				y += lineHeight;
				start = s.charAt(i) == '&' ? i + 1 : i;
				w = s.charAt(i) == '&' ? 0 : Fonts.main.charWidth(s.charAt(i));
			}
		}
		g.drawString(s.substring(start), x, y, Graphics.LEFT | Graphics.TOP);
	}

	public static final String[] split(String s, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int i;
		// Neighbouring separators give empty strings; a string without one gives a single element.
		while ((i = s.indexOf(separator, start)) >= 0) {
			parts.addElement(s.substring(start, i));
			start = i + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** rect moved by the position of area. */
	public static final int[] offsetRect(int[] rect, int[] area) {
		// id, width and height stay those of rect.
		return new int[] { rect[0], rect[1] + area[1], rect[2] + area[2], rect[3], rect[4] };
	}

	/** A picture of the jar ("/name.png"), or a plain placeholder block when it is missing. */
	public static final Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			// The placeholder is a blank 16 x 16 image.
			return Image.createImage(16, 16);
		}
	}

	/** x step of speed in a direction (0 left, 1 right, 2 up, 3 down). */
	public static final int calcX(int speed, int direction) {
		return direction == 0 ? -speed : direction == 1 ? speed : 0;
	}

	public static final int calcY(int speed, int direction) {
		return direction == 2 ? -speed : direction == 3 ? speed : 0;
	}

	/** Fills a rectangle with an ARGB colour (alpha blended). */
	public static final void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
		// Empty sizes draw nothing; createRGBImage would refuse a width of 0.
		if (w <= 0 || h <= 0) {
			return;
		}
		// Graphics.fillRect ignores alpha, so one row with processed alpha is drawn h times.
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		Image line = Image.createRGBImage(row, w, 1, true);
		for (int j = 0; j < h; j++) {
			g.drawImage(line, x, y + j, Graphics.LEFT | Graphics.TOP);
		}
	}
}
