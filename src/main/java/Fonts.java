import javax.microedition.lcdui.Font;

/** The fonts of the game and the screen rectangle {id, x, y, w, h}. */
public final class Fonts {

	public static final Font main = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font normal = main;
	public static final Font bannerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final int fontHeight = main.getHeight();
	/**
	 * The width of one CJK character.
	 */
	public static final int fontWidth = main.charWidth('\u56fd');
	/**
	 * Offset from the middle of a line to its baseline.
	 */
	public static final int baseline = main.getBaselinePosition() - fontHeight / 2;
	/**
	 * The whole screen by default; Game.setViewport changes it.
	 */
	public static final int[] viewport = { 0, 0, 0, 240, 320 };
}
