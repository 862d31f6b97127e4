import java.io.DataInputStream;

/** Runs before the Game exists: reads the settings record. */
public final class Bootstrap {

	public static final void init() {
		DataInputStream dis = Game.readRecord("RMS_CONFIG_DREAM", 1);
		try {
			// With no record the stream is null; that, like a short record, ends in the catch,
			// which turns music on.
			Game.musicOn = dis.readBoolean();
		} catch (Exception e) {
			Game.musicOn = true;
		}
	}
}
