import java.io.DataInputStream;

/** The bullet shapes of the battles: frames[bullet][part] holds the 14 values a bullet starts from. */
public final class LevelData {

	/**
	 * Empty until load, so readers before it see no bullets.
	 */
	public static short[][][] frames = new short[0][][];

	/** short bullets, then for each a short part count and 14 shorts a part. */
	public static final void load(DataInputStream dis) throws Exception {
		// Counts are signed shorts; a negative one throws NegativeArraySizeException.
		frames = new short[dis.readShort()][][];
		for (int b = 0; b < frames.length; b++) {
			frames[b] = new short[dis.readShort()][14];
			for (int p = 0; p < frames[b].length; p++) {
				for (int k = 0; k < 14; k++) {
					frames[b][p][k] = dis.readShort();
				}
			}
		}
	}
}
