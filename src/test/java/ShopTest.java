import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;

/** The shop ('#' on the map) and the smelting furnace ('0'). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

	@BeforeClass
	public static void newGame() throws Exception {
		Emu.start();
		Emu.press(Emu.FIRE);
	}

	/**
	 * A card is built only for the id that an item of this data row is filed under. 0 means none
	 * held.
	 */
	private static int owned(int item) {
		Card card = Hero.findByKey(String.valueOf(Card.create(1, item).getId()));
		return card == null ? 0 : card.getCount();
	}

	private static boolean flag(String name) throws Exception {
		return ((Boolean) Emu.field(GameMenu.class, name)).booleanValue();
	}

	@Test
	public void a_buyingTwoPaysTwiceThePriceAndAddsTwo() throws Exception {
		int gold = Game.heroes[0].getGold();
		int kinds = Hero.stackByKey.size();
		int held = owned(0);
		// '#' on the map opens the shop, screen 107.
		Emu.press('#');
		assertEquals(107, Emu.screen());
		// the last of the list is 大还丹, which the party does not have yet
		Emu.press(Emu.UP);
		// UP from the first entry wraps round to the last. FIRE then opens the quantity picker.
		Emu.press(Emu.FIRE);
		assertTrue(flag("buyQtyOpen"));
		Emu.press(Emu.DOWN);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertFalse(flag("buyQtyOpen"));
		// Column 3 of itemData is the unit price.
		assertEquals(gold - 2 * GameData.itemData[2][3], Game.heroes[0].getGold());
		assertEquals(2, owned(2));
		// a new kind of item is filed beside the others
		assertEquals(kinds + 1, Hero.stackByKey.size());
		// Only the bought item changes. The count of row 0 stays as it was.
		assertEquals(held, owned(0));
		Emu.press(Emu.RIGHT_SOFT);
		assertEquals(4, Game.scene);
	}

	@Test
	public void b_theShopRefusesWhenTheGoldIsShort() throws Exception {
		// nothing in the shop costs less than 10
		Hero.gold = 5;
		int bag = Hero.countAll();
		Emu.press('#');
		Emu.press(Emu.FIRE);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertTrue(flag("buyInsufficient"));
		assertEquals(5, Game.heroes[0].getGold());
		assertEquals(bag, Hero.countAll());
		Emu.press(Emu.FIRE);
		assertFalse(flag("buyInsufficient"));
		Emu.press(Emu.RIGHT_SOFT);
		Emu.press(Emu.RIGHT_SOFT);
		assertEquals(4, Game.scene);
		// Later tests count on 500. Test e subtracts its prices from exactly 500.
		Hero.gold = 500;
	}

	/** Gives materials a and b (a <= b), opens the furnace, puts them in the two slots and presses 熔炼. */
	private static void smelt(int a, int b) throws Exception {
		Hero.addMaterial(a);
		Hero.addMaterial(b);
		Emu.press('0');
		assertEquals(88, Emu.screen());
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		// Checks that the key sequence above put a and b into the two slots.
		assertArrayEquals(new int[] { a, b }, (int[]) Emu.field(GameMenu.class, "smeltSlots"));
		// RIGHT moves to the 熔炼 button.
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);
	}

	/** Leaves the furnace (to the status menu) and goes back to the map. */
	private static void leave() throws Exception {
		Emu.press(Emu.RIGHT_SOFT);
		assertEquals(101, Emu.screen());
		Emu.press(Emu.RIGHT_SOFT);
		assertEquals(4, Game.scene);
	}

	@Test
	public void c_aRecipeTurnsTwoMaterialsIntoAnItem() throws Exception {
		int gold = Game.heroes[0].getGold();
		int held = owned(1);
		// 花妖 and 玄火虫 give 金创药
		smelt(0, 6);
		// The result shows only after the smelting has run for some frames.
		Emu.frames(60);
		assertArrayEquals(new String[] { "炼化成功！", "获得物品“金创药”。" },
				(String[]) Emu.field(GameMenu.class, "smeltMessages"));
		// Smelting costs the sum of the two materials' prices and is paid even though the recipe
		// succeeds.
		assertEquals(gold - Hero.materialPrices[0] - Hero.materialPrices[6], Game.heroes[0].getGold());
		assertEquals(held + 1, owned(1));
		assertEquals(0, Hero.materialCounts[0] + Hero.materialCounts[6]);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		assertFalse(flag("smeltResultOpen"));
		leave();
	}

	@Test
	public void d_smeltingRefusesWhenTheGoldIsShortAndLeavingGivesTheMaterialsBack() throws Exception {
		// 150 is under the 200 that two of row 19 cost, so each costs 100.
		Hero.gold = 150;
		// two 鬼画符 cost 200
		smelt(19, 19);
		assertTrue(flag("noMoneyOpen"));
		Emu.frames(60);
		assertEquals(150, Game.heroes[0].getGold());
		// The materials are taken out while they sit in the furnace. The refusal does not return
		// them, but leaving does.
		assertEquals(0, Hero.materialCounts[19]);
		Emu.press(Emu.FIRE);
		assertFalse(flag("noMoneyOpen"));
		leave();
		assertEquals(2, Hero.materialCounts[19]);
		// Cleared so that no later test starts with these materials.
		Hero.materialCounts[19] = 0;
		Hero.gold = 500;
	}

	@Test
	public void e_materialsWithoutARecipeAreLost() throws Exception {
		// Rows 2 and 3 make no recipe. The gold is still paid and the materials are used up.
		smelt(2, 3);
		Emu.frames(60);
		assertTrue(flag("smeltEmptyOpen"));
		assertEquals("好像什么都没产生:(", Emu.field(GameMenu.class, "dialogTitle"));
		assertEquals(500 - Hero.materialPrices[2] - Hero.materialPrices[3], Game.heroes[0].getGold());
		assertEquals(0, Hero.materialCounts[2] + Hero.materialCounts[3]);
		Emu.press(Emu.FIRE);
		assertFalse(flag("smeltEmptyOpen"));
		leave();
	}

	@Test
	public void f_hashTypedAsShift3OpensTheShopEveryTime() throws Exception {
		// MicroEmulator's keyboard presses Shift+3 as '#' but releases it as '3', and hands the next press on as a repeat
		J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		// Done twice because the second press is the one handed on as a repeat.
		for (int i = 0; i < 2; i++) {
			keys.buttonPressed(null, '#');
			keys.buttonReleased(null, '3');
			Emu.frames(12);
			assertEquals(107, Emu.screen());
			Emu.press(Emu.RIGHT_SOFT);
			assertEquals(4, Game.scene);
		}
	}
}
