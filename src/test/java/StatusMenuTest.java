/*
 * Tests each screen of the status menu through key presses, along with the bag's rules: using,
 * wearing and selling cards. open walks from the map to a menu entry, show picks a bag category,
 * pick moves the cursor onto one card, act confirms an action, and close goes back to the map. The
 * tests run in name order and share the menu's static fields. For example, e_ finds its sword in
 * the category that d_ left shown.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The status menu's screens: 属性 装备 物品 技能 任务, and the bag's rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusMenuTest {

	@BeforeClass
	public static void newGame() throws Exception {
		Emu.start();
		Emu.press(Emu.FIRE);
	}

	/** From the map, F2 and the entry (0 属性 1 装备 2 物品 3 技能 4 任务). */
	private static void open(int entry) throws Exception {
		assertEquals(4, Game.scene);
		Emu.press(Emu.RIGHT_SOFT);
		// The status menu's cursor is subCursor[0], and DOWN is pressed until it rests on the
		// wanted entry.
		while (GameMenu.subCursor[0] != entry) {
			Emu.press(Emu.DOWN);
		}
		Emu.press(Emu.FIRE);
	}

	/** Back to the map (screen, then the status menu). */
	private static void close() throws Exception {
		// At most four presses, stopping as soon as the map is back, so one screen or two layers
		// of menu both close.
		for (int i = 0; i < 4 && Game.scene != 4; i++) {
			Emu.press(Emu.RIGHT_SOFT);
		}
	}

	private static Object menu(String name) throws Exception {
		return Emu.field(GameMenu.class, name);
	}

	/** Shows the bag's category g (0 全部 1 武器 .. 6 道具 7 重要物品) with '#'. */
	private static void show(int g) throws Exception {
		// Each '#' steps groupIndex on to the next category.
		while (((Integer) menu("groupIndex")).intValue() != g) {
			Emu.press('#');
		}
	}

	/** In the bag's shown category, moves the cursor onto the card of data row id (kind 0 equipment, 1 item). */
	private static Card pick(int kind, int id) throws Exception {
		// listGroups holds a Vector of card keys for each category, and listCursor[0] is the
		// cursor. The first matching card is found, and the cursor is stepped right or left until
		// it reaches that card's index.
		Vector list = ((Vector[]) menu("listGroups"))[((Integer) menu("groupIndex")).intValue()];
		int[] cursor = (int[]) menu("listCursor");
		for (int i = 0; i < list.size(); i++) {
			Card card = Hero.findByKey((String) list.elementAt(i));
			if (card.getStackKind() == kind && card.getTemplateId() == id) {
				while (cursor[0] != i) {
					Emu.press(cursor[0] < i ? Emu.RIGHT : Emu.LEFT);
				}
				return card;
			}
		}
		fail("not in the bag: " + id);
		return null;
	}

	/** OK on the picked card, then OK on entry n of its menu, then on hero h (-1: none). */
	private static void act(int n, int h) throws Exception {
		// DOWN n times picks the entry, and a negative h skips choosing a hero.
		Emu.press(Emu.FIRE);
		for (int i = 0; i < n; i++) {
			Emu.press(Emu.DOWN);
		}
		Emu.press(Emu.FIRE);
		for (int i = 0; i < h; i++) {
			Emu.press(Emu.DOWN);
		}
		if (h >= 0) {
			Emu.press(Emu.FIRE);
		}
	}

	@Test
	public void a_propertySwitchesHeroes() throws Exception {
		open(0);
		assertEquals(102, Emu.screen());
		Emu.press(Emu.RIGHT);
		assertSame(Game.heroes[1], menu("player"));
		// Pressing LEFT twice from hero 1 goes past hero 0 and wraps to hero 2.
		Emu.press(Emu.LEFT);
		Emu.press(Emu.LEFT);
		assertSame(Game.heroes[2], menu("player"));
		close();
	}

	@Test
	public void b_equipmentTakesOffAndWearsAndRefusesByLevel() throws Exception {
		Hero hero = Game.heroes[0];
		int sword = hero.equipSlots[0];
		short attack = hero.stats[5];
		open(1);
		assertEquals(104, Emu.screen());
		// FIRE twice takes off the worn 木剑, which lowers stats[5] by its 6. The next two FIREs
		// close the message and wear it again.
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		assertEquals("卸下木剑！", menu("dialogTitle"));
		assertEquals(-1, hero.equipSlots[0]);
		assertEquals(attack - 6, hero.stats[5]);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		assertEquals("装备木剑！", menu("dialogTitle"));
		assertEquals(attack, hero.stats[5]);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		// The next weapon in the list needs level 6, so it is refused and the slot keeps its old
		// card.
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);
		assertEquals("等级不足，6级才可装备！", menu("dialogTitle"));
		assertEquals(sword, hero.equipSlots[0]);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.RIGHT_SOFT);
		// the next hero's weapons: only those of its class
		Emu.press(Emu.RIGHT);
		assertSame(Game.heroes[1], menu("player"));
		assertEquals(1, GameMenu.slotLists[1][0].size());
		assertEquals(2, GameMenu.slotLists[0][0].size());
		close();
	}

	@Test
	public void c_inventoryUsesAPotionOnAHero() throws Exception {
		Hero hero = Game.heroes[0];
		// stats[1] is lowered to 10 so the herb's effect shows. The herb takes it to 50, and the
		// stack drops from 3 to 2.
		hero.stats[1] = 10;
		open(2);
		assertEquals(103, Emu.screen());
		show(6);
		Card herb = pick(1, 0);
		assertEquals(3, herb.getCount());
		act(0, 0);
		assertEquals(50, hero.stats[1]);
		assertEquals(2, herb.getCount());
		close();
	}

	@Test
	public void d_wearingIsRefusedByClassAndByLevel() throws Exception {
		open(2);
		show(1);
		Card sword = pick(0, 15);
		// On hero 1 the sword fails the class check, and on hero 0 it fails the level check, so it
		// stays unworn.
		act(0, 1);
		assertEquals("职业不匹配！", menu("dialogTitle"));
		Emu.press(Emu.FIRE);
		act(0, 0);
		assertEquals("等级不够，6等级可穿", menu("dialogTitle"));
		Emu.press(Emu.FIRE);
		assertFalse(GameMenu.isEquipped(sword));
		close();
	}

	@Test
	public void e_sellingPaysAQuarterOfThePrice() throws Exception {
		open(2);
		// No show() call here: category 1, left shown by d_, is still shown.
		Card sword = pick(0, 15);
		int gold = Hero.gold;
		act(1, -1);
		assertEquals("确定卖出？", menu("dialogTitle"));
		Emu.press(Emu.FIRE);
		// Integer division, so a price of 100 pays 25. The sold card is gone from the bag.
		assertEquals(gold + sword.getPrice() / 4, Hero.gold);
		assertNull(Hero.findByKey(String.valueOf(sword.getId())));
		close();
	}

	@Test
	public void f_usingTheLastOfAStackRemovesItAndMayLevelUp() throws Exception {
		Hero hero = Game.heroes[0];
		open(2);
		show(6);
		Card pill = pick(1, 32);
		assertEquals(1, pill.getCount());
		// The single pill is used, which raises the level to 2 and removes the emptied stack.
		act(0, 0);
		assertEquals("冷风升至2级", menu("dialogTitle"));
		assertEquals(2, hero.getLevel());
		assertNull(Hero.findByKey(String.valueOf(pill.getId())));
		Emu.press(Emu.FIRE);
		close();
	}

	@Test
	public void g_battleItemsAndKeyItemsAreNotUsedHere() throws Exception {
		open(2);
		// Item 11 sits in category 6, left shown by f_. It is refused outside battle, and key item
		// 39 only shows its description without being used up.
		pick(1, 11);
		Emu.press(Emu.FIRE);
		assertEquals("战斗中物品，当前无法使用", menu("dialogTitle"));
		Emu.press(Emu.FIRE);
		show(7);
		Card book = pick(1, 39);
		Emu.press(Emu.FIRE);
		assertEquals(Boolean.TRUE, menu("useItemOpen"));
		assertEquals(book.getDesc(), menu("useItemName"));
		Emu.press(Emu.FIRE);
		assertEquals(1, book.getCount());
		close();
	}

	@Test
	public void h_skillsShowEachHerosOwnList() throws Exception {
		open(3);
		assertEquals(105, Emu.screen());
		Hero hero = Game.heroes[0];
		assertTrue(hero.slots[0].getCount() > 0);
		assertEquals(0, hero.slots[2].getCount());
		// The cursor is moved five places down for hero 0, then switched to hero 2. The list
		// cursor must switch to hero 2's own cursor, and painting must not throw.
		for (int i = 0; i < 5; i++) {
			Emu.press(Emu.DOWN);
		}
		// to the third hero, who has fewer skills than the cursor's place
		Emu.press(Emu.LEFT);
		assertSame(Game.heroes[2], menu("player"));
		assertSame(GameMenu.skillCursors[2], GameMenu.skillListCursor);
		CMIDlet.screen.paint(Image.createImage(240, 320).getGraphics());
		close();
	}

	@Test
	public void i_tasksShowTheirStateAndTheStageReached() throws Exception {
		open(4);
		assertEquals(106, Emu.screen());
		assertEquals(2, GameMenu.taskNames.length);
		assertEquals("寻找灵药", GameMenu.taskNames[0]);
		assertEquals("未完成", GameMenu.taskRows[0][2]);
		close();
		// Task rows are built when the screen opens, so the menu is reopened after the progress is
		// set to 99.
		Game.taskProgress[1] = 99;
		open(4);
		assertEquals("未交", GameMenu.taskRows[1][2]);
		assertEquals(" 妖怪已除，回村报告。", GameMenu.taskRows[1][1]);
		close();
	}
}
