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
		Config.saveState(g);
		g.setClip(clipX, clipY, clipW, clipH);
		g.setFont(Fonts.normal);
		g.setColor(0xFF0000);
		int lineCount = drawWrapped(g, text, scrollOffset,
				clipX, clipY, clipW, clipH, Graphics.LEFT | Graphics.TOP);
		// keep the newest lines in view and drop old text once it grows too long
		if (lineCount > clipH) {
			scrollOffset = -(lineCount - clipH);
			if (text.length() > maxScroll * 2) {
				text = text.substring(maxScroll, text.length());
			}
		}
		Config.restoreState(g);
	}

	public static final int drawWrapped(Graphics g, String msg, int scroll_y, int x, int y, int lwidth, int lheight, int lanchor) {
		Config.saveState(g);
		int stringw = 0;
		int segstart = 0;
		int curline = y;
		int lastline = 0;
		int sx = x;
		int linewidth = lwidth;
		int segstop = 0;
		int line_idx = 0;
		String aux_str = null;

		for (line_idx = 0; line_idx < msg.length(); line_idx++) {
			stringw += g.getFont().charWidth(msg.charAt(line_idx));
			// '&' marks a forced line break
			if (msg.charAt(line_idx) == '&') {
				segstop = line_idx - 1;
				aux_str = msg.substring(segstart, segstop + 1);
				segstart = line_idx + 1;
				stringw = 0;
			} else if (stringw > linewidth) {
				// line is full: end it before this character and measure the character again on the next line
				line_idx--;
				segstop = line_idx;
				aux_str = msg.substring(segstart, segstop + 1);
				stringw = 0;
				segstart = segstop + 1;
			} else if (line_idx == msg.length() - 1) {
				segstop = line_idx;
				aux_str = msg.substring(segstart, segstop + 1);
				stringw = 0;
			}

			if (aux_str != null) {
				g.setClip(x, y, lwidth, lheight);
				switch (lanchor) {
					case Graphics.HCENTER | Graphics.TOP:
						sx = x + lwidth / 2;
						g.drawString(aux_str, sx, curline + scroll_y, lanchor);
						break;
					case Graphics.LEFT | Graphics.TOP:
						g.drawString(aux_str, sx, curline + scroll_y, lanchor);
						break;
					default:
						break;
				}
				curline = curline + g.getFont().getHeight() + 1;
				lastline = curline;
				aux_str = null;
			}
		}
		Config.restoreState(g);
		return lastline - y;
	}

}
