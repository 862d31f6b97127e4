import java.lang.reflect.Field;

/** Starts CMIDlet in MicroEmulator (headless) and drives it with key events as a phone would. */
public final class Emu {

	/**
	 * Negative codes are the phone's special keys. Plain characters such as '*', '#' and '0' are
	 * passed as they are.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the MIDlet once in this JVM (surefire gives each test class its own JVM). */
	public static synchronized void start() throws Exception {
		// Set on every call, before the MIDlet may be started, so every test class runs with the
		// same frame time.
		Game.frameTime = 10;
		if (CMIDlet.screen == null) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "CMIDlet" });
			// Waits at most 100 × 50 ms = 5 s for the screen and for scene 2, the title. After
			// that it goes on without failing.
			for (int i = 0; i < 100 && (CMIDlet.screen == null || Game.scene != 2); i++) {
				Thread.sleep(50);
			}
		}
		// Runs even when the MIDlet was already started, so the caller always begins after a few
		// settled frames.
		frames(3);
	}

	/** Presses and releases a key, then lets the game run a few frames. */
	public static void press(int keyCode) throws Exception {
		CMIDlet.screen.keyPressed(keyCode);
		CMIDlet.screen.keyReleased(keyCode);
		// The frames let the game act on the key before the test reads its state.
		frames(4);
	}

	public static void hold(int keyCode, int frames) throws Exception {
		CMIDlet.screen.keyPressed(keyCode);
		frames(frames);
		CMIDlet.screen.keyReleased(keyCode);
		frames(2);
	}

	public static void frames(int n) throws Exception {
		int end = Game.frameCount + n;
		// Bounded at n × 40 polls of 5 ms so that a stalled game loop ends the wait. For example,
		// frames(4) gives up after 800 ms.
		for (int i = 0; i < n * 40 && Game.frameCount < end; i++) {
			Thread.sleep(5);
		}
	}

	/** A private static field of a class of the game, read as the test needs it. */
	public static Object field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		// Needed for private fields. get(null) works only because the field is static.
		f.setAccessible(true);
		return f.get(null);
	}

	/** The screen on top of GameMenu's selection stack. */
	public static int screen() throws Exception {
		return ((Integer) field(GameMenu.class, "curSelection")).intValue();
	}
}
