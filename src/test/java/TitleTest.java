import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
	}

	private static byte item() throws Exception {
		return ((byte[]) Emu.field(GameMenu.class, "mainMenuCursor"))[0];
	}

	@Test
	public void leftAndRightCycleTheTitleMenu() throws Exception {
		assertEquals(2, Game.scene);
		assertEquals(0, Emu.screen());
		Emu.press(Emu.RIGHT);
		assertEquals(1, item());
		Emu.press(Emu.LEFT);
		Emu.press(Emu.LEFT);
		assertEquals(5, item());
		Emu.press(Emu.RIGHT);
		assertEquals(0, item());
	}
}
