import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A table of pictures that the sprite sets draw from. The pictures are placeholders:
 * each one is a plain block of the table's colour, of its own width and height.
 */
public final class Frame {

	private short[] sizes;
	private int baseColor;
	private int color;

	/** short count, then (width, height) for each picture, then the colour (int RGB). */
	public static final Frame load(DataInputStream dis) throws Exception {
		Frame frame = new Frame();
		// Two shorts (width, height) per picture.
		frame.sizes = new short[dis.readShort() * 2];
		for (int i = 0; i < frame.sizes.length; i++) {
			frame.sizes[i] = dis.readShort();
		}
		frame.baseColor = dis.readInt();
		frame.color = frame.baseColor;
		return frame;
	}

	public final int frameWidth(int sub) {
		return sizes[sub * 2];
	}

	public final int frameHeight(int sub) {
		return sizes[sub * 2 + 1];
	}

	/** Takes the colours of base, shifted by offset steps. */
	public final void applyPalette(Frame base, int offset) {
		// Offset 0 takes base's colour as is; otherwise each step adds 0x203040, kept to 24 bits.
		// For example, one step on 0x102030 gives 0x305070.
		color = offset == 0 ? base.baseColor : (base.baseColor + offset * 0x203040) & 0xFFFFFF;
	}

	/** Draws picture sub at (x, y); transforms 5, 6 and 7 turn it a quarter. */
	public final void drawFrame(Graphics g, int sub, int x, int y, int anchor, int transform) {
		int w = frameWidth(sub);
		int h = frameHeight(sub);
		// Transforms 5 to 7 swap width and height; the anchor is not used, and the block is filled
		// from (x, y).
		if (transform >= 5) {
			int t = w;
			w = h;
			h = t;
		}
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}
}
