import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles started by walking into the map's encounters, fought with the battle menu's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	@BeforeClass
	public static void newGame() throws Exception {
		Emu.start();
		Emu.press(Emu.FIRE);
	}

	/** Walks the leader onto encounter template id and waits for the battle to begin. */
	static void encounter(int id) throws Exception {
		Game.heroes[0].setPosition((short) 40, (short) 40);
		Emu.frames(2);
		Game.heroes[0].setPosition(Game.templates[id][8], Game.templates[id][9]);
		Emu.frames(3);
		assertEquals(6, Game.scene);
	}

	/** Plays the battle: on each hero's turn the given command of 攻 技 物 防 逃, then OK on the first target. */
	static void fight(int command) throws Exception {
		for (int i = 0; i < 3000 && Game.scene == 6; i++) {
			if (Emu.screen() == 120) {
				while (((byte[]) Emu.field(GameMenu.class, "skillCursor"))[0] != command) {
					Emu.press(Emu.RIGHT);
				}
				Emu.press(Emu.FIRE);
				Emu.press(Emu.FIRE);
			} else if (BattleScene.enemyUnits != null && ((Integer) Emu.field(BattleScene.class, "battleOutcome")).intValue() > 100) {
				Emu.press(Emu.FIRE);
			} else {
				Emu.frames(1);
			}
		}
		Emu.frames(20);
	}

	@Test
	public void a_aWonBattlePaysExperienceGoldAndMaterials() throws Exception {
		Hero hero = Game.heroes[0];
		int gold = hero.getGold();
		int exp = hero.stats[23];
		encounter(3);
		Entity monster = BattleScene.enemyUnits[0];
		fight(0);
		assertEquals(4, Game.scene);
		assertTrue(monster.hasFlag(256));
		assertTrue(hero.stats[23] > exp || hero.stats[16] > 1);
		assertTrue(hero.getGold() >= gold);
		assertEquals(1, Hero.usageCounts[monster.info[14]]);
		assertEquals(1, Game.flags[3]);
		assertEquals(Game.templates[3][8], hero.info[8]);
		assertTrue(hero.hasFlag(8192));
		assertFalse(hero.hasFlag(1024));
		assertEquals(1, Game.bgmId);
		// a won encounter does not come back
		hero.setPosition((short) 40, (short) 40);
		Emu.frames(2);
		hero.setPosition(Game.templates[3][8], Game.templates[3][9]);
		Emu.frames(3);
		assertEquals(4, Game.scene);
	}

	@Test
	public void b_fleeingEndsTheBattleWithoutPay() throws Exception {
		int gold = Game.heroes[0].getGold();
		encounter(4);
		for (int k = 0; k < BattleScene.enemyUnits.length; k++) {
			BattleScene.enemyUnits[k].stats[5] = 0;
		}
		fight(4);
		assertEquals(4, Game.scene);
		assertEquals(gold, Game.heroes[0].getGold());
		assertEquals(0, Game.flags[4]);
	}

	@Test
	public void c_aLostBattleShowsDefeatAndReturnsToTheTitle() throws Exception {
		encounter(4);
		assertEquals(2, BattleScene.enemyUnits.length);
		for (int k = 0; k < BattleScene.enemyUnits.length; k++) {
			BattleScene.enemyUnits[k].stats[1] = BattleScene.enemyUnits[k].stats[2] = 30000;
			BattleScene.enemyUnits[k].stats[5] = 30000;
		}
		fight(3);
		assertEquals(2, Game.scene);
		assertEquals(0, Emu.screen());
		assertEquals(2, Game.flags[4]);
	}
}
