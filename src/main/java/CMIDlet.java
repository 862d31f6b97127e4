/*
 * Runs the application lifecycle: the constructor stores the instance and calls Bootstrap.init,
 * start shows one shared Game screen, and destroy saves a config record and exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

	public static Game screen;
	public static CMIDlet midlet;

	public CMIDlet() {
		midlet = this;
		Bootstrap.init();
	}

	public final void startApp() {
		// Only the first start creates the Game, so a later start reuses the same screen and its
		// state.
		if (screen == null) {
			screen = new Game();
		}
		Display.getDisplay(midlet).setCurrent(screen);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		Game.saveRecord("RMS_CONFIG_DREAM", 1);

		midlet.notifyDestroyed();
		midlet = null;
		screen = null;
	}
}
