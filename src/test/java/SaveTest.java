/*
 * Saves a changed game through the system menu, wipes it with a new game and loads it again with
 * 继续 on the title. Each changed value must come back. The "memory" record store given in Emu.start
 * keeps the save for the rest of this JVM.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 存贮游戏 in the system menu, then 继续 on the title after a new start. */
public class SaveTest {

	@Test
	public void savedGameContinuesAsItWas() throws Exception {
		Emu.start();
		Emu.press(Emu.FIRE);
		Emu.hold(Emu.RIGHT, 8);
		Hero leader = Game.heroes[0];
		leader.addGold(123);
		Hero.addToStack(Card.create(1, 9));
		Hero.addMaterial(3);
		Game.taskProgress[1] = 99;
		Game.flags[9] = 1;
		leader.stats[23] = 17;
		int gold = leader.getGold();
		short x = leader.info[8];
		int bag = Hero.countAll();
		Emu.press(Emu.LEFT_SOFT);
		// The second entry of the system menu saves.
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertEquals("存贮成功", Emu.field(GameMenu.class, "dialogTitle"));
		Emu.press(Emu.FIRE);
		Emu.press(Emu.RIGHT_SOFT);

		// Starting a new game resets the state, so the later checks prove a load and not values
		// left over from before.
		Game.newGame(0);
		assertFalse(Game.heroes[0].getGold() == gold);
		Game.changeScene((byte) 2);
		// One step right on the title selects 继续.
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);

		assertEquals(4, Game.scene);
		leader = Game.heroes[0];
		assertEquals(gold, leader.getGold());
		assertEquals(x, leader.info[8]);
		assertEquals(17, leader.stats[23]);
		assertEquals(bag, Hero.countAll());
		assertEquals(1, Hero.materialCounts[3]);
		assertEquals(99, Game.taskProgress[1]);
		assertEquals(1, Game.flags[9]);
		assertEquals(2, Hero.taskIds.size());
		assertNotNull(Hero.cardsByKey.get(String.valueOf(leader.equipSlots[0])));
		assertTrue(leader.slots[0].getCount() > 0);
		assertTrue(leader.hasFlag(8192));
	}
}
