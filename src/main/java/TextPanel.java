/*
 * Draws a scrolling red text log inside a clip rectangle. paint lays out the stored text with
 * drawWrapped, which breaks lines at '&' or when the running character width exceeds the width,
 * draws each line and returns the pixel height used. paint then scrolls up so the newest lines
 * stay visible. Both methods save and restore the caller's clip through Config.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPanel {

	public static int clipX = 0;
	public static int clipY = 0;
	public static int clipW = 176;
	public static int clipH = 208;

	private static String text = "";
	private static int scrollOffset = 0;
	public static int maxScroll = 400;

	public static final void paint(Graphics g) {
		Config.saveClip(g);
		g.setClip(clipX, clipY, clipW, clipH);
		g.setFont(Fonts.normal);
		g.setColor(0xFF0000);
		int lineCount = drawWrapped(g, text, scrollOffset,
				clipX, clipY, clipW, clipH, Graphics.LEFT | Graphics.TOP);
		// keep the newest lines in view and drop old text once it grows too long
		if (lineCount > clipH) {
			// For example, 250 pixels of text in a clip 208 high give a scrollOffset of -42.
			scrollOffset = -(lineCount - clipH);
			if (text.length() > maxScroll * 2) {
				// Once the text is longer than twice maxScroll, its first maxScroll characters are
				// cut: 801 characters with maxScroll 400 leave 401.
				text = text.substring(maxScroll, text.length());
			}
		}
		Config.restoreClip(g);
	}

	public static final int drawWrapped(Graphics g, String msg, int scrollY, int x, int y, int width, int height, int anchor) {
		Config.saveClip(g);
		int lineWidth = 0;
		int lineStart = 0;
		int lineY = y;
		int bottom = 0;
		int sx = x;
		int lineEnd = 0;
		int i = 0;
		String line = null;

		for (i = 0; i < msg.length(); i++) {
			lineWidth += g.getFont().charWidth(msg.charAt(i));
			// '&' marks a forced line break
			if (msg.charAt(i) == '&') {
				lineEnd = i - 1;
				// The '&' itself is not drawn, and the width counted so far is reset.
				line = msg.substring(lineStart, lineEnd + 1);
				lineStart = i + 1;
				lineWidth = 0;
			} else if (lineWidth > width) {
				// line is full: end it before this character and measure the character again on the next line
				i--;
				lineEnd = i;
				line = msg.substring(lineStart, lineEnd + 1);
				lineWidth = 0;
				lineStart = lineEnd + 1;
			} else if (i == msg.length() - 1) {
				lineEnd = i;
				line = msg.substring(lineStart, lineEnd + 1);
				lineWidth = 0;
			}

			if (line != null) {
				g.setClip(x, y, width, height);
				// Anchors other than these two draw nothing, but lineY still advances.
				switch (anchor) {
					case Graphics.HCENTER | Graphics.TOP:
						sx = x + width / 2;
						g.drawString(line, sx, lineY + scrollY, anchor);
						break;
					case Graphics.LEFT | Graphics.TOP:
						g.drawString(line, sx, lineY + scrollY, anchor);
						break;
					default:
						break;
				}
				// Each line moves down by the font height plus one pixel; the returned bottom - y
				// is 0 for an empty string.
				lineY = lineY + g.getFont().getHeight() + 1;
				bottom = lineY;
				line = null;
			}
		}
		Config.restoreClip(g);
		return bottom - y;
	}

}
