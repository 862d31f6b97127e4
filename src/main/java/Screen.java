import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map: a grid of tiles (GameData.mapRows: '#' wall, '.' ground, ',' grass) drawn as plain
 * blocks, and the off-screen picture of it that a battle on the map draws behind it.
 */
public final class Screen {

	public static Image canvas;
	public static Graphics canvasGraphics;
	public static int canvasWidth = 240;
	public static int canvasHeight = 320;
	/**
	 * -1 means no picture made for any view yet.
	 */
	private static int canvasX = -1;
	private static int canvasY = -1;

	private final String[] rows = GameData.mapRows;

	public final int width() {
		return rows[0].length() * Game.TILE;
	}

	public final int height() {
		return rows.length * Game.TILE;
	}

	private char tileAt(int x, int y) {
		// Beyond the map counts as wall, so nothing walks off the edge.
		if (x < 0 || y < 0 || x >= width() || y >= height()) {
			return '#';
		}
		return rows[y / Game.TILE].charAt(x / Game.TILE);
	}

	public final boolean isFree(int x, int y) {
		return tileAt(x, y) != '#';
	}

	/** Whether (x, y) lies on the map's ground. */
	public final boolean contains(int x, int y) {
		// Only '.' counts; grass is free to walk but not ground here.
		return tileAt(x, y) == '.';
	}

	/** Draws the map seen from (x, y); the off-screen picture when it was made for that view. */
	public final void drawLayout(Graphics g, int x, int y, boolean flag) {
		// The picture is reused only for the exact view it was made from.
		if (canvas != null && x == canvasX && y == canvasY) {
			g.drawImage(canvas, 0, 0, Graphics.LEFT | Graphics.TOP);
			return;
		}
		int t = Game.TILE;
		// One extra row and column cover a view not aligned to TILE; the view is 240 x 320.
		for (int row = y / t; row <= (y + 320) / t; row++) {
			for (int col = x / t; col <= (x + 240) / t; col++) {
				char c = tileAt(col * t, row * t);
				g.setColor(c == '#' ? 0x5A4632 : c == ',' ? 0x3C8C3C : 0x7CB45A);
				g.fillRect(col * t - x, row * t - y, t, t);
			}
		}
	}

	/** Makes the off-screen picture of the map seen from (x, y). */
	public final void drawLayoutAt(int x, int y, boolean flag) {
		if (canvas == null) {
			canvas = Image.createImage(canvasWidth, canvasHeight);
			canvasGraphics = canvas.getGraphics();
		}
		// Cleared first so drawLayout paints the tiles into the canvas instead of copying the old
		// picture onto itself.
		canvasX = -1;
		drawLayout(canvasGraphics, x, y, flag);
		canvasX = x;
		canvasY = y;
	}
}
