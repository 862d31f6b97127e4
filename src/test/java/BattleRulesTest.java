/*
 * Checks the battle rules directly on a freshly spawned hero from template 0 and monster from
 * template 5, without running the game loop. Each test gets new units from setUp, and private
 * methods are reached through reflection. Stats are indexed as in GameData's growth order, so [1]
 * is HP, [5] attack, [6] defence, [9] critical and [10] dodge.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The rules battles rest on: damage, dodge, critical hits, MP costs, levels. */
public class BattleRulesTest {

	private Hero hero;
	private Entity monster;

	@Before
	public void setUp() {
		hero = (Hero) Game.spawn(GameData.templates[0], true);
		hero.init();
		monster = Game.spawn(GameData.templates[5], false);
		// Zeroing the hero's critical and the monster's dodge takes chance out of a plain attack,
		// leaving only the small random bonus that the damage test allows for.
		hero.stats[9] = 0;
		monster.stats[10] = 0;
	}

	/**
	 * Returns the HP the monster lost to one basic attack.
	 */
	private int attack() {
		int hp = monster.stats[1];
		BattleScene.applyEffect(hero, monster, BattleScene.ATTACK_ACTION);
		return hp - monster.stats[1];
	}

	@Test
	public void damageComesFromAttackAgainstDefence() {
		// The expected damage is attack minus half the defence, plus at most a tenth more. For
		// example, attack 20 against defence 4 gives a base of 18, so the damage must fall in
		// 18..19.
		int base = hero.stats[5] - monster.stats[6] / 2;
		int damage = attack();
		assertTrue(damage >= base && damage <= base + base / 10);
		assertEquals(12, monster.info[3]);
		// With 1 HP left, the hit must stop HP at 0 rather than below it, switch info[3] from the
		// hit value 12 to 10 and set flag 512.
		monster.stats[1] = 1;
		attack();
		assertEquals(0, monster.stats[1]);
		assertEquals(10, monster.info[3]);
		assertTrue(monster.hasFlag(512));
	}

	@Test
	public void aDodgeTakesNoDamageAndACriticalHitDoubles() {
		monster.stats[10] = 100;
		assertEquals(0, attack());
		monster.stats[10] = 0;
		hero.stats[9] = 100;
		// The HP is raised to 1000 so the doubled hit cannot kill the monster and be cut short by
		// the clamp at 0.
		monster.stats[1] = monster.stats[2] = 1000;
		assertTrue(attack() >= 2 * hero.stats[5] - monster.stats[6] / 2);
	}

	@Test
	public void skillsCostFlatMpOrAShareOfTheMaximum() throws Exception {
		// The action array starts {1, skill id, ...}. Skill 0 has a flat cost of 6, so 100 MP
		// drops to 94. Skill 3's cost of -30 means 30 percent of max MP 100, so 100 drops to 70.
		Method pay = BattleScene.class.getDeclaredMethod("applyActionResult", Entity.class, int[].class);
		pay.setAccessible(true);
		hero.stats[4] = 100;
		hero.stats[3] = 100;
		pay.invoke(null, hero, new int[] { 1, 0, 2, 0, 1, 0 });
		assertEquals(100 - GameData.skillData[0][9], hero.stats[3]);
		hero.stats[3] = 100;
		pay.invoke(null, hero, new int[] { 1, 3, 2, 0, 1, 0 });
		assertEquals(100 + GameData.skillData[3][9], hero.stats[3]);
		// a skill is offered only while the MP covers its cost
		hero.slots[0] = Card.create(2, 3);
		hero.slots[0].props[2] = 1;
		hero.stats[3] = 29;
		assertFalse(hero.canUseSlot(0));
		hero.stats[3] = 30;
		assertTrue(hero.canUseSlot(0));
	}

	@Test
	public void experienceRaisesTheLevelAndTheStats() {
		int level = hero.stats[16];
		int maxHp = hero.stats[2];
		// Experience one above stats[11] should give exactly one level, leave 1 point over, raise
		// max HP and refill HP to it.
		hero.stats[23] = (short) (hero.stats[11] + 1);
		assertEquals(level + 1, hero.drainStep());
		assertEquals(level + 1, hero.stats[16]);
		assertEquals(1, hero.stats[23]);
		assertTrue(hero.stats[2] > maxHp);
		assertEquals(hero.stats[2], hero.stats[1]);
		// at the level cap the experience is used up without a level or stats
		hero.stats[26] = hero.stats[16];
		maxHp = hero.stats[2];
		hero.stats[23] = hero.stats[11];
		assertEquals(-1, hero.drainStep());
		assertEquals(maxHp, hero.stats[2]);
		assertEquals(level + 1, hero.stats[16]);
	}

	@Test
	public void skillElevenGivesTheUserFightingSpirit() {
		// Skill 11 targets its user and lists only status 2 in skillEffects, so status 4 must stay
		// off.
		BattleScene.applyEffect(hero, hero, new int[] { 1, 11, 4, 0, 0, 0 });
		assertTrue(hero.hasStatus(2));
		assertFalse(hero.hasStatus(4));
	}

	@Test
	public void anAttackerRunsUpToATargetCloserThanOneStep() throws Exception {
		// The sprite sets are loaded by reflection before the hero's state is changed.
		Method load = Game.class.getDeclaredMethod("loadSprites");
		load.setAccessible(true);
		load.invoke(null);
		// The target is 10 pixels away, closer than one step, so a single stepMovement must land
		// exactly on limitX and move the state from 8 to 9.
		hero.limitX = hero.info[8] - 10;
		hero.limitY = hero.info[9];
		hero.moveVariant = 0;
		hero.setState((short) 9);
		assertEquals(8, hero.info[3]);
		hero.stepMovement();
		assertEquals(hero.limitX, hero.info[8]);
		assertEquals(9, hero.info[3]);
	}
}
