/*
 * Plays whole battles through the Emu harness: the game is started once and a new game is chosen,
 * then each test walks the leader onto an encounter and presses keys. The tests share that one
 * game and run in name order, because later tests depend on earlier ones, for example encounter 3
 * staying gone after a_. Most tests end by fleeing with fight(4), so the next one starts again on
 * the map (scene 4). Screen 120 is the command menu, and 121 to 123 are the skill, bag and shop
 * screens.
 */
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
		// Moving the leader away and waiting two frames makes the next position a fresh step onto
		// the encounter, and three frames later the battle scene 6 must be running.
		Game.heroes[0].setPosition((short) 40, (short) 40);
		Emu.frames(2);
		Game.heroes[0].setPosition(Game.templates[id][8], Game.templates[id][9]);
		Emu.frames(3);
		assertEquals(6, Game.scene);
	}

	/** Plays the battle: on each hero's turn the given command of 攻 技 物 防 逃, then OK on the first target. */
	static void fight(int command) throws Exception {
		// The 3000-frame bound makes a stuck battle fail the test instead of hanging. On the
		// command screen the cursor is turned to the wanted command, and two FIRE presses choose
		// it and then the first target. An outcome above 100 is a result screen that waits for a
		// key.
		for (int i = 0; i < 3000 && Game.scene == 6; i++) {
			if (Emu.screen() == 120) {
				while (((byte[]) Emu.field(GameMenu.class, "commandCursor"))[0] != command) {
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
		// The extra frames let the scene change after the battle settle.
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
		// The gain may have gone into a level-up, which takes experience away, so either a higher
		// level or more experience counts.
		assertTrue(hero.stats[23] > exp || hero.stats[16] > 1);
		assertTrue(hero.getGold() >= gold);
		assertEquals(1, Hero.materialCounts[monster.info[14]]);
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
		// b_ runs after a_, so the flee must leave gold unchanged and flags[4] at 0. h_ later
		// expects 2 there after a loss.
		firstTurn();
		fight(4);
		assertEquals(4, Game.scene);
		assertEquals(gold, Game.heroes[0].getGold());
		assertEquals(0, Game.flags[4]);
	}

	/** Starts a battle with encounter 4, whose monsters do no harm, and waits for a hero's turn. */
	static Hero firstTurn() throws Exception {
		// Encounter 4's monsters lose their attack and magic, and the heroes get 30000 HP, so no
		// one can fall while the test works the menus.
		encounter(4);
		for (int k = 0; k < BattleScene.enemyUnits.length; k++) {
			BattleScene.enemyUnits[k].stats[5] = 0;
			BattleScene.enemyUnits[k].stats[7] = 0;
		}
		for (int k = 0; k < BattleScene.playerUnits.length; k++) {
			BattleScene.playerUnits[k].stats[1] = BattleScene.playerUnits[k].stats[2] = 30000;
		}
		for (int i = 0; i < 400 && Emu.screen() != 120; i++) {
			Emu.frames(1);
		}
		assertEquals(120, Emu.screen());
		return (Hero) Emu.field(GameMenu.class, "player");
	}

	/**
	 * Turns the command cursor to index and confirms it, leaving the following screen to the
	 * caller.
	 */
	static void command(int index) throws Exception {
		while (((byte[]) Emu.field(GameMenu.class, "commandCursor"))[0] != index) {
			Emu.press(Emu.RIGHT);
		}
		Emu.press(Emu.FIRE);
	}

	@Test
	public void c_aSkillHitsItsTargetAndPaysItsMp() throws Exception {
		Hero hero = firstTurn();
		// With 0 MP, trying the first skill must bring up the "法力不足！" dialog. MP is then refilled,
		// and the target gets 30000 HP so one hit cannot end the battle.
		hero.stats[3] = 0;
		command(1);
		assertEquals(121, Emu.screen());
		Emu.frames(10);
		Emu.press(Emu.FIRE);
		assertEquals("法力不足！", Emu.field(GameMenu.class, "dialogTitle"));
		Emu.press(Emu.FIRE);
		hero.stats[3] = hero.stats[4];
		Card skill = hero.slots[0];
		Entity target = BattleScene.enemyUnits[0];
		int hp = target.stats[1] = target.stats[2] = 30000;
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		for (int i = 0; i < 200 && Emu.screen() != 120; i++) {
			Emu.frames(1);
		}
		assertEquals(hero.stats[4] - skill.getStat(9), hero.stats[3]);
		// one hit, and the turn goes on
		assertTrue(target.stats[1] < hp && target.stats[1] > hp - 1000);
		assertEquals(120, Emu.screen());
		fight(4);
	}

	@Test
	public void d_anItemIsUsedFromTheBag() throws Exception {
		firstTurn();
		// The bag is emptied and only the herb is put back, so it is the first entry FIRE picks.
		// The ally is left at 1 HP so the healing shows.
		Card herb = Hero.findByKey("-2");
		Hero.stackByKey.clear();
		Hero.addToStack(herb);
		int count = herb.getCount();
		Entity friend = BattleScene.playerUnits[0];
		friend.stats[1] = 1;
		command(2);
		assertEquals(122, Emu.screen());
		Emu.frames(10);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		for (int i = 0; i < 200 && Emu.screen() != 120; i++) {
			Emu.frames(1);
		}
		assertEquals(count - 1, herb.getCount());
		assertTrue(friend.stats[1] > 1);
		fight(4);
	}

	@Test
	public void e_defendingRaisesTheDefence() throws Exception {
		Hero hero = firstTurn();
		int defence = hero.stats[6];
		command(3);
		Emu.frames(2);
		// Defending adds half the defence, for example 10 becomes 15, and the bonus is gone once
		// the battle ends.
		assertEquals(defence + defence / 2, hero.stats[6]);
		fight(4);
		assertEquals(defence, hero.stats[6]);
	}

	@Test
	public void f_numberSignBuysInBattle() throws Exception {
		firstTurn();
		int gold = Game.heroes[0].getGold();
		// The '#' key opens shop list 0 during a battle. FIRE, DOWN, FIRE buys one of the first
		// ware, so gold falls by its price and its stack grows by one.
		Emu.press('#');
		assertEquals(123, Emu.screen());
		Card[] wares = Card.listForShop(0);
		Card herb = Hero.findByKey(String.valueOf(wares[0].getId()));
		int count = herb == null ? 0 : herb.getCount();
		Emu.press(Emu.FIRE);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertEquals(gold - wares[0].getPrice(), Game.heroes[0].getGold());
		assertEquals(count + 1, Hero.findByKey(String.valueOf(wares[0].getId())).getCount());
		Emu.press(Emu.RIGHT_SOFT);
		assertEquals(120, Emu.screen());
		fight(4);
	}

	@Test
	public void g_aReviveSkillNeedsAFallenAlly() throws Exception {
		Hero hero = firstTurn();
		// Skill 6 targets a fallen ally. With every hero alive the menu must show the no-target
		// notice and stay on screen 121, and the original slot is put back afterwards.
		Card revive = Card.create(2, 6);
		revive.props[2] = 1;
		Card first = hero.slots[0];
		hero.slots[0] = revive;
		hero.stats[3] = hero.stats[4] = 100;
		command(1);
		Emu.frames(10);
		Emu.press(Emu.FIRE);
		assertTrue(((Boolean) Emu.field(GameMenu.class, "noTargetOpen")).booleanValue());
		assertEquals(121, Emu.screen());
		Emu.press(Emu.FIRE);
		Emu.press(Emu.RIGHT_SOFT);
		Emu.frames(10);
		assertEquals(120, Emu.screen());
		hero.slots[0] = first;
		fight(4);
	}

	@Test
	public void h_aLostBattleShowsDefeatAndReturnsToTheTitle() throws Exception {
		encounter(4);
		// Encounter 4 lists two monster pairs. These monsters are made unbeatable and the heroes
		// are left at 1 HP, and defending every turn must end on the title screen with flags[4]
		// set to 2.
		assertEquals(2, BattleScene.enemyUnits.length);
		for (int k = 0; k < BattleScene.enemyUnits.length; k++) {
			BattleScene.enemyUnits[k].stats[1] = BattleScene.enemyUnits[k].stats[2] = 30000;
			BattleScene.enemyUnits[k].stats[5] = 30000;
		}
		for (int k = 0; k < BattleScene.playerUnits.length; k++) {
			BattleScene.playerUnits[k].stats[1] = 1;
		}
		fight(3);
		assertEquals(2, Game.scene);
		assertEquals(0, Emu.screen());
		assertEquals(2, Game.flags[4]);
	}
}
