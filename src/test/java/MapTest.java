/*
 * Starts one new game and checks the party's setup, walking and camera limits, sprite drawing,
 * sprite loading, the name toggle and the soft-key menus. JUnit runs the tests in name order, and
 * all of them share Game's static state, so each test starts where the one before it stopped.
 * Renaming or reordering the tests changes what each one sees. The last test quits to the title
 * screen.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 新游戏: the party on the map, walking, the names and the menu keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

	@BeforeClass
	public static void newGame() throws Exception {
		// Emu.start returns once the title scene (2) is up, and FIRE on the title's first entry
		// starts a new game, so every test here begins on the map (scene 4).
		Emu.start();
		Emu.press(Emu.FIRE);
	}

	@Test
	public void a_newGameSetsUpThePartyOnTheMap() throws Exception {
		assertEquals(4, Game.scene);
		assertEquals(3, Game.partySize);
		for (int i = 0; i < Game.partySize; i++) {
			Hero hero = Game.heroes[i];
			// stats[16] is the level, the same heroData column that hero0Attack uses as the level.
			assertEquals(GameData.heroData[i][1], hero.stats[16]);
			assertTrue(hero.stats[2] > 0 && hero.stats[1] == hero.stats[2]);
			assertNotNull(hero.slots[0]);
			assertTrue(hero.slots[0].getCount() > 0);
			// equipSlots hold card ids, and cardsByKey is keyed by that id turned into a string.
			Card weapon = (Card) Hero.cardsByKey.get(String.valueOf(hero.equipSlots[0]));
			assertEquals(GameData.startEquipment[i][0], weapon.getTemplateId());
		}
		// the weapon's attack is added to the wearer
		assertEquals(hero0Attack(), Game.heroes[0].stats[5]);
		assertTrue(Hero.stackByKey.size() > 0);
		assertTrue(Game.heroes[0].hasFlag(8192));
		assertTrue(Game.heroes[1].hasFlag(16384));
	}

	/**
	 * The expected attack is a cubic in the level, with integer division by 100, plus column 5 of
	 * the starting weapon's row. For a curve {0, 0, 100, 500} at level 1 this gives (100 + 500) /
	 * 100 = 6, before the weapon is added.
	 */
	private static int hero0Attack() {
		short[] c = GameData.growthCurves[0][5];
		int level = GameData.heroData[0][1];
		return (c[0] * level * level * level + c[1] * level * level + c[2] * level + c[3]) / 100
				+ GameData.equipStats[GameData.startEquipment[0][0]][5];
	}

	@Test
	public void b_theLeaderWalksTheOthersFollowAndWallsStop() throws Exception {
		Hero leader = Game.heroes[0];
		// info[8] and info[9] are the map x and y, as the paint test uses them against fieldX and
		// fieldY.
		int x = leader.info[8];
		Emu.hold(Emu.RIGHT, 10);
		assertTrue(leader.info[8] > x);
		assertEquals(1, leader.info[15]);
		// After the turn downwards, the second hero has moved onto the leader's earlier path:
		// right of the start and above the leader.
		Emu.hold(Emu.DOWN, 6);
		// the second hero walks where the leader was
		assertTrue(Game.heroes[1].info[8] > x);
		assertTrue(Game.heroes[1].info[9] < leader.info[9]);
		// Sixty frames up runs into the top wall, so the leader ends one tile down (within 4
		// pixels) and the camera stays at 0.
		Emu.hold(Emu.UP, 60);
		assertTrue(leader.info[9] >= Game.TILE && leader.info[9] < Game.TILE + 4);
		assertEquals(0, Game.fieldY);
		Emu.hold(Emu.RIGHT, 120);
		assertTrue(Game.fieldX > 0);
		// Going far right clamps the camera to the map width minus the 240-pixel screen width, and
		// the leader stops short of the last tile.
		assertEquals(Game.map.width() - 240, Game.fieldX);
		assertTrue(leader.info[8] < Game.map.width() - Game.TILE);
	}

	@Test
	public void c_theHeroesAreDrawnFromTheirSpriteSets() throws Exception {
		Image image = Image.createImage(240, 320);
		CMIDlet.screen.paint(image.getGraphics());
		Hero leader = Game.heroes[0];
		int[] pixel = new int[1];
		// The sample is 4 pixels above the leader's foot point, in screen coordinates. The mask
		// drops alpha before comparing with the colour that SpriteGen gives the first hero set.
		image.getRGB(pixel, 0, 1, leader.info[8] - Game.fieldX, leader.info[9] - Game.fieldY - 4, 1, 1);
		assertEquals(0x4060FF, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void c_theSpriteSetsLoadFromAStreamThatGivesABlockInPieces() throws Exception {
		// Each read hands back at most one byte, so the loaders pass only if they keep reading
		// until a whole block has arrived.
		DataInputStream dis = new DataInputStream(new FilterInputStream(Game.class.getResourceAsStream("/sprites.bin")) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		// The Frame tables come first in the file and are only skipped here. Each sheet loaded
		// after them must match the one the game loaded.
		for (int i = dis.readShort(); i > 0; i--) {
			Frame.load(dis);
		}
		for (int i = 0, n = dis.readShort(); i < n; i++) {
			SpriteSheet sheet = SpriteSheet.load(dis);
			assertArrayEquals(Game.spriteSets[i].pieceBytes, sheet.pieceBytes);
			assertArrayEquals(Game.spriteSets[i].links, sheet.links);
		}
	}

	@Test
	public void d_starShowsAndHidesTheNames() throws Exception {
		assertFalse(Game.showNames);
		Emu.press('*');
		assertTrue(Game.showNames);
		Emu.press('*');
		assertFalse(Game.showNames);
	}

	@Test
	public void e_theSoftKeysOpenTheStatusAndSystemMenus() throws Exception {
		// The right soft key opens the status menu (scene 3, screen 101), and pressing it again
		// returns to the map.
		Emu.press(Emu.RIGHT_SOFT);
		assertEquals(3, Game.scene);
		assertEquals(101, Emu.screen());
		Emu.press(Emu.RIGHT_SOFT);
		assertEquals(4, Game.scene);
		assertEquals(1, Game.bgmId);
		Emu.press(Emu.LEFT_SOFT);
		assertEquals(108, Emu.screen());
		Emu.press(Emu.FIRE);
		assertEquals(4, Game.scene);
		// In the system menu, the third entry toggles the music and the fifth asks before
		// quitting. Confirming goes to the title (scene 2, screen 0).
		Emu.press(Emu.LEFT_SOFT);
		boolean music = Game.musicOn;
		Emu.press(Emu.DOWN);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertEquals(!music, Game.musicOn);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertTrue(((Boolean) Emu.field(GameMenu.class, "quitConfirmOpen")).booleanValue());
		Emu.press(Emu.FIRE);
		assertEquals(2, Game.scene);
		assertEquals(0, Emu.screen());
	}
}
