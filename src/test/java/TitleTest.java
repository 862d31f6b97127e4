/*
 * Tests the title menu in name order: cycling the entries with wrap-around, the help and about
 * screens, 继续 without a save, the sound toggle and exit. d_ shuts the MIDlet down and starts it
 * again, so e_ runs on a fresh one, and e_ ends it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu: 新游戏 继续 帮助 关于 声音 退出. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
	}

	private static byte item() throws Exception {
		// mainMenuCursor[0] is the highlighted entry.
		return ((byte[]) Emu.field(GameMenu.class, "mainMenuCursor"))[0];
	}

	private static void select(int wanted) throws Exception {
		while (item() != wanted) {
			// select moves only to the right, relying on the wrap from 5 back to 0.
			Emu.press(Emu.RIGHT);
		}
	}

	private static boolean open(String flag) throws Exception {
		return ((Boolean) Emu.field(GameMenu.class, flag)).booleanValue();
	}

	@Test
	public void a_leftAndRightCycleTheItems() throws Exception {
		assertEquals(2, Game.scene);
		assertEquals(0, Emu.screen());
		Emu.press(Emu.RIGHT);
		assertEquals(1, item());
		// LEFT from entry 0 wraps to entry 5.
		Emu.press(Emu.LEFT);
		Emu.press(Emu.LEFT);
		assertEquals(5, item());
		Emu.press(Emu.RIGHT);
		assertEquals(0, item());
	}

	@Test
	public void b_helpAndAboutScrollAndTheRightSoftKeyReturns() throws Exception {
		select(2);
		Emu.press(Emu.FIRE);
		assertEquals(1, Emu.screen());
		int before = ((Integer) Emu.field(GameMenu.class, "scrollOffset")).intValue();
		// The help text scrolls up by itself, so scrollOffset shrinks over a few frames.
		Emu.frames(5);
		assertTrue(((Integer) Emu.field(GameMenu.class, "scrollOffset")).intValue() < before);
		Emu.press(Emu.RIGHT_SOFT);
		assertEquals(0, Emu.screen());
		select(3);
		Emu.press(Emu.FIRE);
		assertEquals(3, Emu.screen());
		Emu.press(Emu.RIGHT_SOFT);
		assertEquals(0, Emu.screen());
	}

	@Test
	public void c_continueWithoutASaveSaysSo() throws Exception {
		select(1);
		// No save exists yet in this JVM's memory store, so 继续 only shows a message and stays on
		// the title.
		Emu.press(Emu.FIRE);
		assertTrue(open("messageOpen"));
		assertEquals("没有有效的存档", Emu.field(GameMenu.class, "dialogTitle"));
		Emu.press(Emu.FIRE);
		assertFalse(open("messageOpen"));
		assertEquals(2, Game.scene);
	}

	@Test
	public void d_soundIsToggledAndKeptAfterARestart() throws Exception {
		select(4);
		boolean was = Game.musicOn;
		Emu.press(Emu.FIRE);
		assertEquals(!was, Game.musicOn);
		CMIDlet.midlet.destroyApp(true);
		Game.running = false;
		// musicOn is put back to its old value before Bootstrap.init, so the toggled value can
		// only come from what was stored.
		Game.musicOn = was;
		Bootstrap.init();
		assertEquals(!was, Game.musicOn);
		// Clearing screen makes Emu.start launch the MIDlet again.
		CMIDlet.screen = null;
		Emu.start();
	}

	@Test
	public void e_exitAsksAndOkEndsTheMidlet() throws Exception {
		select(5);
		Emu.press(Emu.FIRE);
		assertTrue(open("exitConfirmOpen"));
		// The right soft key cancels. FIRE then opens the question again and FIRE confirms, which
		// clears CMIDlet.midlet.
		Emu.press(Emu.RIGHT_SOFT);
		assertFalse(open("exitConfirmOpen"));
		assertNotNull(CMIDlet.midlet);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		assertNull(CMIDlet.midlet);
	}
}
