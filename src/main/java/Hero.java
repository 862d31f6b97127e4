/*
 * Holds one party member's state along with the party-wide inventory, materials, task ids and
 * gold. The per-hero methods drive a state machine: update either reads keys into pendingAction or
 * copies a partner's recorded trail, and the handle* methods turn pendingAction into steps, state
 * changes and history entries. Cards live in two static string-keyed tables, so every Hero shares
 * them. Equipping adds a card's stats to this hero, and unequipping subtracts them. init must run
 * before anything else, since it allocates stats and slots. findRecipe matches a pair of materials
 * against a static recipe table.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Hero extends Entity {

	public int[] equipSlots = new int[5]; // equipped item keys, -1 when empty

	// Animation ids per state, indexed by (variant << 2) + direction
	public static final short[][] frameTable = { { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 0, 0, 1, 2 }, { 0, 0, 1, 2 },
			{ 3, 3, 4, 5 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 11, 11, 11, 11 },
			{ 1, 1, 1, 1, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10 },
			{ 2, 2, 2, 2 }, { 0, 0, 0, 0 }, { 4, 4, 4, 4 }, { 4, 4, 4, 4 } };
	/**
	 * A slot can be activated only while its entry here is zero, as checked in canUseSlot.
	 */
	public int[] cooldowns = new int[10];
	/**
	 * Holds 0-3 for a direction, 10 for a request to enter state 9, and 100 for no action. update
	 * and handleInput write it, and the handle* methods read it.
	 */
	private short pendingAction;
	/**
	 * When flag 16384 is set, update moves this hero to the oldest entry in the partner's history.
	 */
	public Hero partner;

	// ---- Movement history ----
	public short[] history = new short[18];
	/**
	 * Counts the shorts in use in history. It grows three at a time (x, y, direction), so it is
	 * always a multiple of 3 and at most 18.
	 */
	public int historyCount = 0;

	// ---- Home position ----
	public int homeX, homeY;

	// --- Step movement fields ---
	public int limitX, limitY; // target position
	/**
	 * setState fills these when state 9 is turned into state 8, and stepMovement uses them up one
	 * step per call.
	 */
	public int stepX, stepY; // velocity
	public int stepCount; // steps remaining

	// ---- Static fields: shared across all hero instances ----
	public static short nextKey = 0;
	public static Hashtable cardsByKey = new Hashtable(); // kind-0 cards, keyed by key
	public static Hashtable stackByKey = new Hashtable(); // stackable cards, keyed by key
	public Card[] slots; // skill slots
	public static Vector taskIds = new Vector(); // the party's task ids, as strings
	/**
	 * saveState writes these and restoreState reads them back.
	 */
	private short savedState, savedDir, savedX, savedY, savedSprite;
	public static int gold; // the party's purse

	/**
	 * Indexed by material id, parallel to materialPrices, materialCounts and materialFlags.
	 */
	public static final String[] materialNames = {
			"\u82b1\u5996", "\u540a\u775b\u864e", "\u5229\u722a\u5c71\u9b45", "\u5927\u9a6c\u7334",
			"\u84dd\u9b3c", "\u5438\u8840\u5996\u8760", "\u7384\u706b\u866b", "\u9ed1\u767d\u65e0\u5e38",
			"\u86c7\u5973", "\u9e92\u9e9f", "\u5996\u5c06", "\u82b1\u5996\u7cbe\u9b44",
			"\u8d64\u4e91\u80c6", "\u5de8\u733f\u7075\u722a", "\u865a\u65e0\u9b3c\u706b", "\u7384\u9ec4\u7c89",
			"\u91d1\u73b2\u86c7\u4e39", "\u9e92\u9e9f\u7532\u7247", "\u78a7\u773c\u91d1\u6676", "\u9b3c\u753b\u7b26",
			"\u4e09\u5473\u771f\u706b"
	};

	/**
	 * Price for each material id. It has the same 21 entries as materialNames.
	 */
	public static final int[] materialPrices = {
			20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
			50, 50, 50, 50, 50, 50, 50, 50,
			100, 100
	};

	/**
	 * Recipe table. Format per entry:
	 * { {first ingredients}, {second ingredients}, {materials made}, {equipment made}, {items made} },
	 * where -1 marks an empty column.
	 */
	public static final int[][][] recipeTable = {
			{ { 0 }, { 0 }, { 11 }, { -1 }, { -1 } },
			{ { 0 }, { 7, 6 }, { -1 }, { -1 }, { 1 } },
			{ { 0 }, { 9, 10 }, { -1 }, { -1 }, { 14 } },
			{ { 0 }, { 12, 14, 16, 18 }, { -1 }, { -1 }, { 15 } },
			{ { 0 }, { 11, 13, 15, 17 }, { -1 }, { -1 }, { 16 } },
			{ { 0 }, { 2, 8 }, { -1 }, { -1 }, { 7 } },
			{ { 0 }, { 1, 3 }, { -1 }, { -1 }, { 8 } },
			{ { 0 }, { 4, 5 }, { -1 }, { -1 }, { 9 } },
			{ { 1 }, { 1 }, { 12 }, { -1 }, { -1 } },
			{ { 1 }, { 2, 4, 5, 6, 7, 8, 9, 10 }, { -1 }, { -1 }, { 17 } },
			{ { 1 }, { 11, 12, 15, 16 }, { -1 }, { -1 }, { 18 } },
			{ { 1 }, { 14 }, { -1 }, { 44 }, { -1 } },
			{ { 1 }, { 17, 18 }, { -1 }, { 45 }, { -1 } },
			{ { 2 }, { 2, 8 }, { -1 }, { -1 }, { 19 } },
			{ { 2 }, { 12, 14, 16, 18 }, { -1 }, { -1 }, { 18 } },
			{ { 2 }, { 11, 13, 15, 17 }, { -1 }, { -1 }, { 20 } },
			{ { 3 }, { 3 }, { 13 }, { -1 }, { -1 } },
			{ { 3 }, { 13 }, { -1 }, { 46 }, { -1 } },
			{ { 3 }, { 4, 5, 6 }, { -1 }, { -1 }, { 21 } },
			{ { 3 }, { 11, 12, 14, 15, 16, 17, 18 }, { -1 }, { -1 }, { 18 } },
			{ { 4, 7 }, { 4, 7 }, { 14 }, { -1 }, { -1 } },
			{ { 4 }, { 5, 6, 8, 9, 10 }, { 19 }, { -1 }, { -1 } },
			{ { 4 }, { 15, 17 }, { -1 }, { -1 }, { 22 } },
			{ { 4 }, { 12, 14 }, { -1 }, { -1 }, { 23 } },
			{ { 5 }, { 5 }, { -1 }, { 41 }, { -1 } },
			{ { 6 }, { 7, 8, 9, 10 }, { -1 }, { -1 }, { 24 } },
			{ { 6 }, { 6 }, { 15 }, { -1 }, { -1 } },
			{ { 6 }, { 11, 12, 13, 14 }, { -1 }, { -1 }, { 18 } },
			{ { 6 }, { 15, 16 }, { -1 }, { -1 }, { 25 } },
			{ { 7 }, { 8, 9, 10 }, { 19 }, { -1 }, { -1 } },
			{ { 7 }, { 14 }, { -1 }, { -1 }, { 26 } },
			{ { 8 }, { 8 }, { 16 }, { -1 }, { -1 } },
			{ { 8 }, { 9, 10 }, { -1 }, { 54 }, { -1 } },
			{ { 8 }, { 11, 12, 13, 14, 15, 17, 18 }, { -1 }, { -1 }, { 18 } },
			{ { 8 }, { 16 }, { -1 }, { 55 }, { -1 } },
			{ { 9 }, { 9 }, { 17 }, { -1 }, { -1 } },
			{ { 9 }, { 17 }, { -1 }, { 14 }, { -1 } },
			{ { 10 }, { 9, 10 }, { 18 }, { -1 }, { -1 } },
			{ { 11 }, { 11 }, { -1 }, { -1 }, { 27 } },
			{ { 11 }, { 12, 14, 15, 16 }, { -1 }, { -1 }, { 40 } },
			{ { 11 }, { 13 }, { -1 }, { 47 }, { -1 } },
			{ { 11 }, { 17 }, { -1 }, { 48 }, { -1 } },
			{ { 11 }, { 18 }, { -1 }, { 49 }, { -1 } },
			{ { 12 }, { 12 }, { -1 }, { -1 }, { 28 } },
			{ { 12 }, { 13 }, { -1 }, { 50 }, { -1 } },
			{ { 12 }, { 14 }, { -1 }, { -1 }, { 29 } },
			{ { 12 }, { 15, 16 }, { -1 }, { -1 }, { 40 } },
			{ { 12 }, { 17 }, { -1 }, { 51 }, { -1 } },
			{ { 12 }, { 18 }, { -1 }, { 52 }, { -1 } },
			{ { 13 }, { 13 }, { -1 }, { 53 }, { -1 } },
			{ { 13 }, { 14 }, { -1 }, { 56 }, { -1 } },
			{ { 13 }, { 15 }, { -1 }, { -1 }, { 30 } },
			{ { 13 }, { 16 }, { -1 }, { 57 }, { -1 } },
			{ { 13 }, { 17 }, { -1 }, { 58 }, { -1 } },
			{ { 13 }, { 18 }, { -1 }, { 59 }, { -1 } },
			{ { 14 }, { 14 }, { 20 }, { -1 }, { -1 } },
			{ { 14 }, { 15 }, { -1 }, { -1 }, { 31 } },
			{ { 14 }, { 16 }, { -1 }, { 60 }, { -1 } },
			{ { 14 }, { 17 }, { -1 }, { 61 }, { -1 } },
			{ { 14 }, { 18 }, { -1 }, { 62 }, { -1 } },
			{ { 15 }, { 15 }, { -1 }, { -1 }, { 32 } },
			{ { 15 }, { 16 }, { -1 }, { -1 }, { 33 } },
			{ { 15 }, { 17 }, { -1 }, { -1 }, { 34 } },
			{ { 15 }, { 18 }, { -1 }, { 63 }, { -1 } },
			{ { 16 }, { 16 }, { -1 }, { 64 }, { -1 } },
			{ { 16 }, { 17 }, { -1 }, { 65 }, { -1 } },
			{ { 16 }, { 18 }, { -1 }, { 66 }, { -1 } },
			{ { 17 }, { 17 }, { -1 }, { 67 }, { -1 } },
			{ { 17 }, { 18 }, { -1 }, { 68 }, { -1 } },
			{ { 19 }, { 11 }, { -1 }, { -1 }, { 35 } },
			{ { 19 }, { 12, 13, 14 }, { -1 }, { -1 }, { 36 } },
			{ { 19 }, { 15, 16, 17, 18 }, { -1 }, { -1 }, { 37 } },
			{ { 19 }, { 20 }, { -1 }, { -1 }, { 38 } },
			{ { 20 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, { -1 }, { -1 }, { 10 } },
			{ { 20 }, { 12, 14, 15 }, { -1 }, { -1 }, { 39 } },
			{ { 20 }, { 18 }, { -1 }, { 69 }, { -1 } },
			{ { 20 }, { 17 }, { -1 }, { 70 }, { -1 } },
			{ { 20 }, { 20 }, { -1 }, { 71 }, { -1 } },
	};

	/** How many of each material the party holds */
	public static short[] materialCounts = new short[materialNames.length];
	/** Flag per material — 1 once the party has had it */
	public static byte[] materialFlags = new byte[materialNames.length];

	/** Record a task id, avoiding duplicates */
	public static final void recordTask(int taskId) {
		// Ids are stored as strings, and Vector.contains compares with equals, so the same int is
		// only ever recorded once.
		if (taskIds.contains(String.valueOf(taskId))) {
			return;
		}
		taskIds.addElement(String.valueOf(taskId));
	}

	/** Find card by key in cardsByKey then stackByKey */
	public static final Card findByKey(String key) {
		Card card;
		// Cards in cardsByKey take precedence. stackByKey is only consulted when the key is absent
		// from the first table, and null comes back if neither holds it.
		if ((card = (Card) cardsByKey.get(key)) == null) {
			return (Card) stackByKey.get(key);
		}
		return card;
	}

	/** Total inventory weight (card tab + stack tab) */
	public static final int countAll() {
		// Counts one per card in cardsByKey plus the summed quantities from totalStackWeight.
		return inventorySize() + totalStackWeight();
	}

	public static final boolean addCard(Card card) {
		// The limit check runs before the add and uses strictly greater, so an add at exactly 500
		// is still accepted and the total can reach 501.
		if (countAll() > 500) {
			return false;
		}
		card.addCount(1);
		// The result of assignKey becomes the table key. The static nextKey then advances so the
		// next card, from any hero, gets a new value.
		cardsByKey.put(String.valueOf(card.assignKey(nextKey)), card);
		nextKey++;
		return true;
	}

	public final boolean equip(int key) {
		Card card = (Card) cardsByKey.get(String.valueOf(key));
		// stats[16] holds the level written by setLevel, so the card is refused when that level is
		// below the card's stat 2.
		if (stats[16] < card.getStat(2)) {
			return false;
		}
		int slotIndex = -1;
		// Categories 0-4 map one-to-one onto the five equipSlots.
		switch (card.getCategory()) {
			case 0:
				slotIndex = 0;
				break;
			case 1:
				slotIndex = 1;
				break;
			case 2:
				slotIndex = 2;
				break;
			case 3:
				slotIndex = 3;
				break;
			case 4:
				slotIndex = 4;
		}
		// The previous item is removed first so its stat bonuses are subtracted before the new
		// card's are added. Without this step both sets of bonuses would stack.
		if (equipSlots[slotIndex] != -1) {
			unequip(equipSlots[slotIndex]);
		}
		equipSlots[slotIndex] = key;
		// This local shadows the field, so the card's stats are added into this.stats index by
		// index, and zero entries are skipped.
		short[] stats = card.getStats();
		for (int k = 0; k < stats.length; k++) {
			if (stats[k] != 0) {
				this.stats[k] += stats[k];
			}
		}
		refreshStats();
		return true;
	}

	public final boolean equipCard(Card card) {
		return equip(card.getId());
	}

	/**
	 * Mirrors equip: it clears the category's slot and subtracts the card's stats. The card itself
	 * stays in cardsByKey.
	 */
	public final boolean unequip(int key) {
		Card card = (Card) cardsByKey.get(String.valueOf(key));
		int slotIndex = -1;
		switch (card.getCategory()) {
			case 0:
				slotIndex = 0;
				break;
			case 1:
				slotIndex = 1;
				break;
			case 2:
				slotIndex = 2;
				break;
			case 3:
				slotIndex = 3;
				break;
			case 4:
				slotIndex = 4;
		}
		equipSlots[slotIndex] = -1;
		short[] stats = card.getStats();
		for (int k = 0; k < stats.length; k++) {
			if (stats[k] != 0) {
				this.stats[k] -= stats[k];
			}
		}
		refreshStats();
		return true;
	}

	public final boolean unequipCard(Card card) {
		return unequip(card.getId());
	}

	public static final int inventorySize() {
		return cardsByKey.size();
	}

	/**
	 * When a stacked card matching through Card.isSameItem already exists, only its quantity in
	 * props[2] is raised and the argument is dropped. Otherwise the argument itself is stored
	 * under its id with its own quantity raised by one.
	 */
	public static final boolean addToStack(Card card) {
		if (countAll() > 500) {
			return false;
		}
		Enumeration keys = stackByKey.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Card other;
			if (Card.isSameItem(other = (Card) stackByKey.get(key), card)) {
				other.props[2]++;
				return true;
			}
		}
		card.props[2]++;
		stackByKey.put(String.valueOf(card.getId()), card);
		return true;
	}

	public static final boolean useCard(Entity target, int key, int amount, boolean useCount) {
		Card card;
		// The stack entry must hold at least amount. Otherwise nothing is applied and false is
		// returned.
		if ((card = (Card) stackByKey.get(String.valueOf(key))).getCount() >= amount) {
			short[] stats = card.getStats();
			target.applyItemStats(card.getStat(6), stats);
			short[] effects = card.getEffects();
			// effects holds (status id, flag) pairs. A flag of 1 adds the status, and any other
			// value removes it.
			for (int k = 0; k < effects.length; k += 2) {
				if (effects[k + 1] == 1) {
					// The status name is shown only when the status was added and
					// Config.chance(30) also succeeds.
					if (target.addStatus(effects[k]) && Config.chance(30)) {
						target.showText(0, GameData.statusNames[effects[k]]);
					}
				} else if (target.removeStatus(effects[k])) {
					target.showText(0, "减" + GameData.statusNames[effects[k]]);
				}
			}
			// When the card's stat 2 is 5 or 6, the target is revived before recovery. Any other
			// value recovers without reviving, and the second argument is true only for stat 2
			// values 0, 1 or 4.
			if (card.getStat(2) == 5 || card.getStat(2) == 6) {
				target.revive();
				target.applyRecovery(stats, true, false, useCount);
				target.showText(0, "复活");
			} else {
				target.applyRecovery(stats, card.getStat(2) == 0 || card.getStat(2) == 1 || card.getStat(2) == 4, true, useCount);
			}
			// Counts are reduced only after every effect has been applied.
			consumeCard(card, amount);
			return true;
		}
		return false;
	}

	public static final void consumeCard(Card card, int amount) {
		card.addCount(-amount);
		// A card is removed from its table only when its count reaches zero or below. Its stack
		// kind picks the table, and other kinds are left in place.
		if (card.getCount() > 0) {
			return;
		}
		if (card.getStackKind() == 0) {
			cardsByKey.remove(String.valueOf(card.getId()));
			return;
		} else if (card.getStackKind() == 1) {
			stackByKey.remove(String.valueOf(card.getId()));
			return;
		} else {
			return;
		}
	}

	public final boolean useCardOn(Card card, int amount) {
		return useCard(this, card.getId(), amount, true);
	}

	public static final boolean reduceStack(int key, int amount) {
		Card card;
		int v;
		// The quantity in props[2] is reduced directly. For example, 3 minus 2 leaves 1, while 3
		// minus 3 or more removes the entry.
		if ((v = (card = (Card) stackByKey.get(String.valueOf(key))).props[2] - amount) > 0) {
			card.props[2] = (short) v;
		} else {
			stackByKey.remove(String.valueOf(key));
		}
		return true;
	}

	public static final boolean reduceStackCard(Card card, int amount) {
		return reduceStack(card.getId(), amount);
	}

	/**
	 * Sums props[2] across stackByKey, skipping category 4 and negative quantities. The running
	 * total is cast to short on every add.
	 */
	public static final short totalStackWeight() {
		short total = 0;
		Enumeration keys = stackByKey.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Card card;
			int amount;
			if ((card = (Card) stackByKey.get(key)).getCategory() != 4 && (amount = card.props[2]) >= 0) {
				total = (short) (total + amount);
			}
		}
		return total;
	}

	// --- Skill slot methods ---

	public final int rechargeSlot(int slotIndex) {
		Card slot;
		// Returns -1 for an empty slot or one already at its max count, and otherwise returns the
		// new count.
		if ((slot = slots[slotIndex]) == null) {
			return -1;
		}
		if (slot.getCount() < slot.getMaxCount()) {
			slot.props[2]++;
			// After the count rises, props[1] is taken from the step table chosen by props[4], at
			// the entry for the new count. A count going from 0 to 1 reads steps[0].
			short[] steps = GameData.levelSteps[slot.props[4]];
			slot.props[1] = steps[slot.props[2] - 1];
			return slot.getCount();
		}
		return -1;
	}

	/**
	 * Check if skill slot at index can be activated.
	 * A negative cost is a percentage of stats[4], a positive one a flat amount.
	 */
	public final boolean canUseSlot(int slotIndex) {
		Card slot;
		if ((slot = slots[slotIndex]) != null && slot.getCount() > 0 && cooldowns[slotIndex] == 0) {
			// With a cost of -20 and stats[4] = 150, the check needs stats[3] >= 20 * 150 / 100 =
			// 30. A cost of 0 always passes this check.
			if (slot.getStat(9) >= 0) {
				if (stats[3] >= slot.getStat(9)) {
					return true;
				}
				return false;
			} else if (stats[3] >= (-slot.getStat(9)) * stats[4] / 100) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	// --- Character creation / level ---

	public final void init() {
		short typeId = this.info[14];

		// The stats array must exist before setLevel and equip write into it.
		this.stats = new short[28];
		this.stats[21] = this.info[16];
		this.stats[13] = 6;
		setAnimation(200);
		this.stats[17] = GameData.defaultSkills[typeId].length > 0 ? GameData.defaultSkills[typeId][0] : -1;
		this.stats[22] = this.info[17];
		this.stats[23] = 0;
		this.stats[24] = GameData.heroData[typeId][0];
		this.stats[25] = GameData.heroData[typeId][1];
		this.stats[26] = GameData.heroData[typeId][2];
		// isFirstLevel is true, so each curve's full value at the starting level is added, not
		// just the difference from the level below.
		setLevel(this.stats[25], true);
		// Slots are set to -1 before the starting gear is equipped. equip treats any other value
		// as an occupied slot and would try to unequip that key.
		equipSlots[0] = -1;
		equipSlots[1] = -1;
		equipSlots[2] = -1;
		equipSlots[3] = -1;
		equipSlots[4] = -1;

		Card card = Card.create(0, GameData.startEquipment[typeId][0]);
		Card card2 = Card.create(0, GameData.startEquipment[typeId][1]);
		Card card3 = Card.create(0, GameData.startEquipment[typeId][2]);
		Card card4 = Card.create(0, GameData.startEquipment[typeId][3]);
		Card card5 = Card.create(0, GameData.startEquipment[typeId][4]);
		// Each piece of starting gear is registered before it is equipped, because equip looks the
		// card up in cardsByKey. A null result from Card.create leaves that slot empty.
		if (card != null) {
			addCard(card);
			equipCard(card);
		}
		if (card2 != null) {
			addCard(card2);
			equipCard(card2);
		}
		if (card3 != null) {
			addCard(card3);
			equipCard(card3);
		}
		if (card4 != null) {
			addCard(card4);
			equipCard(card4);
		}
		if (card5 != null) {
			addCard(card5);
			equipCard(card5);
		}
		// startItems holds (item id, quantity) pairs
		for (int i = 0; i < GameData.startItems[typeId].length; i += 2) {
			Card item = Card.create(1, GameData.startItems[typeId][i]);
			// The same Card object is passed once per unit of quantity, and each call goes through
			// addToStack's matching logic.
			for (int j = 0; j < GameData.startItems[typeId][i + 1]; j++) {
				addToStack(item);
			}
		}
		this.slots = new Card[6];
		int k = 0;
		// heroData[3..13] holds (skill id, level) pairs for the six slots
		for (int l = 3; l <= 13; l += 2) {
			// A slot stays null when its id is -1 or fails hasSkill. k still advances, so heroData
			// pair n always maps to slot n.
			if (GameData.heroData[typeId][l] != -1 && GameData.hasSkill(GameData.heroData[typeId][l])) {
				int value = GameData.getStepTable(GameData.heroData[typeId][l]);
				this.slots[k] = Card.create(2, GameData.heroData[typeId][l]);
				this.slots[k].props[4] = value;
				// The slot's level is built by recharging once per level in the table, and each
				// recharge is capped by getMaxCount.
				for (int l2 = 0; l2 < GameData.heroData[typeId][l + 1]; l2++) {
					rechargeSlot(k);
				}
			}
			k++;
		}
		setState((short) 0);
	}

	public final int getGold() {
		return gold;
	}

	public final void addGold(int amount) {
		gold += amount;
	}

	public final String getTitle() {
		short typeId = this.info[14];
		return GameData.heroNames[typeId][0];
	}

	// --- Entity methods ---

	@Override
	public final void setState(short state) {
		if (state == 9) {
			// The position on entering state 9 is kept as home, and restoreHome later moves back
			// to it.
			this.homeX = this.info[8];
			this.homeY = this.info[9];
			// Approach the limit position in steps of 15
			if (Game.spriteSets[this.stats[22]].linkNibble2(frameTable[9][moveVariant << 2], 0) == 1) {
				state = 8;
				this.stepCount = Math.max(1, Math.abs((this.limitX - this.info[8]) / -15));
				this.stepX = -15;
				this.stepY = (this.limitY - this.info[9]) / this.stepCount;
			}
		}
		super.setState(state);
	}

	public final void applyFrame() {
		byte b = 0;
		// The frame row is the current state, and the column is (variant << 2) + direction. For
		// example, state 9 with moveVariant 2 and direction 3 reads index 11, which is 6.
		switch (this.info[3]) {
			case 9:
				b = moveVariant;
				break;
			case 10:
				b = actionVariant;
				break;
			case 6:
				if (usesAltFrame()) {
					b = 1;
				}
				break;
		}
		super.setAnimation(frameTable[this.info[3]][(b << 2) + this.info[15]]);
	}

	@Override
	public final byte update() {
		// Flag 1024 is set by saveState, and while it is set neither input nor following runs.
		if (!hasFlag(1024)) {
			if (hasFlag(8192)) {
				handleInput();
			} else if (hasFlag(16384)) {
				pendingAction = 100;
				// Follow the partner along its recorded trail
				if (partner != null) {
					short prevX = this.info[8];
					short prevY = this.info[9];
					// The follower jumps to the oldest entry in the partner's trail, so it lags
					// behind by up to six recorded moves. With an empty trail it copies the
					// partner's current position.
					if (partner.historyCount > 0) {
						this.info[8] = partner.history[0];
						this.info[9] = partner.history[1];
						setDirection(partner.history[2]);
					} else {
						this.info[8] = partner.info[8];
						this.info[9] = partner.info[9];
						setDirection(partner.info[15]);
					}
					// A changed position switches to the row 1 frame for the direction, and an
					// unchanged one to the row 0 frame. setAnimation is skipped when the frame is
					// already current.
					if (recordPosition(prevX, prevY)) {
						short frame = frameTable[1][this.info[15]];
						if (this.info[7] != frame) {
							setAnimation(frame);
						}
					} else {
						short frame = frameTable[0][this.info[15]];
						if (this.info[7] != frame) {
							setAnimation(frame);
						}
					}
				}
			} else {
				pendingAction = 100;
			}
		}
		tickPopup();
		switch (this.info[3]) {
			// In state 13, handleCommit replaces the base update.
			case 13:
				handleCommit();
				break;
			default:
				super.update();
				break;
		}
		return this.updateResult;
	}

	/** Handle movement start */
	public final void handleStart() {
		switch (pendingAction) {
			case 0:
			case 1:
			case 2:
			case 3:
				// Only directions 0-3 and the value 10 have cases here. Any other pending value,
				// including 100, does nothing.
				if (info[15] != pendingAction) {
					setDirection(pendingAction);
				}
				setState((short) 1);
				return;
			case 10:
				setState((short) 9);
				return;
		}
	}

	/** Handle single tap — same as movement start */
	public final void handleTap() {
		handleStart();
	}

	/** Handle movement end — commit movement based on the pending action */
	public final void handleRelease() {
		switch (pendingAction) {
			case 0:
			case 1:
			case 2:
			case 3: {
				if (info[15] != pendingAction) {
					setDirection(pendingAction);
				}
				short prevX = info[8];
				short prevY = info[9];
				moveStep(pendingAction, 0, 0);
				recordPosition(prevX, prevY);
				return;
			}
			case 10:
				setState((short) 9);
				return;
			// No pending action returns the hero to state 0.
			case 100: // no action
				setState((short) 0);
		}
	}

	private boolean recordPosition(int x, int y) {
		// Nothing is recorded when the position did not change, and the false result tells update
		// to use the row 0 frame.
		if (x == info[8] && y == info[9]) {
			return false;
		}
		if (historyCount >= history.length) {
			// When full, the oldest triple is dropped by shifting the array left by three, which
			// frees the last three shorts.
			System.arraycopy(history, 3, history, 0, history.length - 3);
			historyCount -= 3;
		}
		history[historyCount++] = info[8];
		history[historyCount++] = info[9];
		history[historyCount++] = info[15];
		return true;
	}

	public final void moveBack() {
		short prevX = info[8];
		short prevY = info[9];
		// Recorded only if alignPosition actually moved the hero.
		alignPosition();
		recordPosition(prevX, prevY);
	}

	/** Movement handling while in state 13: move and record */
	public final void handleCommit() {
		short prevX;
		short prevY;
		switch (pendingAction) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (info[15] != pendingAction) {
					setDirection(pendingAction);
				}
				prevX = info[8];
				prevY = info[9];
				moveStep(pendingAction, 0, 0);
				recordPosition(prevX, prevY);
				break;
		}
	}

	public final void handleSkill() {
		if (isAnimationDone()) {
			setState((short) 6);
		}
	}

	/** Advance one step toward the limit position, clamping at it */
	public final void stepMovement() {
		// Only a lower bound is applied to x, matching the fixed stepX of -15 set in setState. y
		// is clamped from the side its sign approaches.
		info[8] += stepX;
		info[9] += stepY;
		if (info[8] < limitX)
			info[8] = (short) limitX;
		if (stepY >= 0) {
			if (info[9] <= limitY)
				;
			else
				info[9] = (short) limitY;
		} else {
			if (info[9] >= limitY)
				;
			else
				info[9] = (short) limitY;
		}
		stepCount--;
		// super.setState is called directly because this class's setState would redo the state 9
		// check and could re-enter state 8.
		if (stepCount == 0 || (info[8] == limitX && info[9] == limitY)) {
			super.setState((short) 9);
		}
	}

	/** Restore to the saved home position */
	public final void restoreHome() {
		if (isAnimationDone()) {
			info[8] = (short) homeX;
			info[9] = (short) homeY;
			setState((short) 6);
			// The home position is applied only after the current animation has finished.
			returning = true;
		}
	}

	public final void handleCancel() {
		if (isAnimationDone()) {
			setState((short) 6);
		}
	}

	public final void handleSpecial() {
		if (isAnimationDone()) {
			clearFlag(8);
			clearFlag(512);
			setFlag(256);
			setLocked(true);
		}
	}

	// --- Experience and level growth ---

	public final void setLevel(int newLevel, boolean isFirstLevel) {
		// Each of stats 0-11 is raised by curve(new) minus curve(new - 1). For example, with the
		// curve {0, 0, 100, 0}, going to level 5 adds 5 - 4 = 1.
		stats[16] = (short) newLevel;
		int typeId = info[14];
		for (int k = 0; k <= 11; k++) {
			short[] curve = GameData.growthCurves[typeId][k];
			if (isNonZero(curve)) {
				stats[k] += (short) (evalCurve(newLevel, curve) - (isFirstLevel ? (short) 0 : evalCurve(newLevel - 1, curve)));
			}
		}
		// Both stat pairs are refilled, copying stats[2] into stats[1] and stats[4] into stats[3],
		// after the growth is applied.
		stats[1] = stats[2];
		stats[3] = stats[4];
	}

	/** NonZero check — skip stats when all 4 curve coeffs are zero */
	private static final boolean isNonZero(short[] curve) {
		// Curves with all four coefficients zero are skipped, which saves evaluating them.
		if (curve[0] == 0 && curve[1] == 0 && curve[2] == 0 && curve[3] == 0) {
			return false;
		}
		return true;
	}

	/** Eval cubic curve, scaled down by 100 */
	private static final short evalCurve(int l, short[] curve) {
		// The level is cubed in int arithmetic and divided by 100, then truncated to short. For
		// example, the curve {0, 0, 100, 0} at level 5 gives 500 / 100 = 5.
		return (short) ((curve[0] * l * l * l + curve[1] * l * l + curve[2] * l + curve[3]) / 100);
	}

	/** Read held keys into the pending action */
	public final void handleInput() {
		// Keys are checked in a fixed priority, so only the first held key decides the action.
		// With nothing held, the value stays 100.
		pendingAction = 100;
		if (KeyState.isHeld(1)) {
			pendingAction = 2;
			return;
		} else if (KeyState.isHeld(2)) {
			pendingAction = 3;
			return;
		} else if (KeyState.isHeld(4)) {
			pendingAction = 0;
		} else if (KeyState.isHeld(8)) {
			pendingAction = 1;
		} else if (KeyState.isPressed(32768)) {
			if (info[3] != 13) {
				// Leaving normal movement for mode 50 happens only when Game.map does not contain
				// the hero's position. Every listed entity after index 0 then gets flag 16.
				if (!Game.map.contains(info[8], info[9])) {
					setMode((short) 50);
					Game.resetView();
					for (int n = 1; n < Game.entityCount; n++) {
						(Game.getEntity(Game.entityIds[n])).setFlag(16);
					}
					setState((short) 0);
				}
			} else {
				// Pressing the key while in state 13 undoes this: it sets mode 100, clears flag 16
				// on the same entities and re-enters state 13.
				setMode((short) 100);
				for (int m = 1; m < Game.entityCount; m++) {
					(Game.getEntity(Game.entityIds[m])).clearFlag(16);
				}
				setState((short) 13);
			}
			return;
		}
	}

	public final byte[][] getFrameData() {
		return null;
	}

	// --- State save/restore ---

	public final void saveState() {
		savedState = info[3];
		savedSprite = info[6];
		savedX = info[8];
		savedY = info[9];
		savedDir = info[15];
		setFlag(1024);
	}

	public final void restoreState() {
		// The sprite is restored before setState, and position and direction after it. Clearing
		// flag 1024 last lets update take control again.
		info[6] = savedSprite;
		setState(savedState);
		setPosition(savedX, savedY);
		setDirection(savedDir);
		clearFlag(1024);
	}

	/**
	 * Consume accumulated experience, levelling up while it reaches the threshold
	 */
	public final int drainStep() {
		short lvl = -1;
		// Each pass removes one threshold's worth of stats[23]. Because setLevel may change
		// stats[11], the threshold can differ after every level. At the cap in stats[26],
		// experience is still drained, but the level and stats[27] stay unchanged.
		while (stats[23] >= stats[11]) {
			stats[23] -= stats[11];
			if (stats[16] < stats[26]) {
				lvl = (short) (stats[16] + 1);
				stats[27]++;
				setLevel(lvl, false);
			}
		}
		// Returns the last level reached, or -1 when no level was gained.
		return lvl;
	}

	public final boolean isTownMode() {
		if (info[3] == 13) {
			return true;
		}
		return false;
	}

	/** Add every material of the given name */
	public static final void addMaterialNamed(String target) {
		// Every name equal to target is counted, so the loop scans all names and does not stop at
		// the first match.
		for (int i = 0; i < materialNames.length; i++) {
			if (target.equals(materialNames[i])) {
				addMaterial(i);
			}
		}
	}

	/** Sets materialCounts[id]++ and materialFlags[id] = 1 */
	public static final void addMaterial(int id) {
		materialCounts[id]++;
		// The flag is never reset here, so it stays 1 after the count drops back to zero.
		materialFlags[id] = 1;
	}

	public static final void takeMaterial(int id) {
		// The count never goes below zero.
		if (materialCounts[id] > 0) {
			materialCounts[id]--;
		}
	}

	/** Search recipe table for matching ingredient pair — returns the last three
	 * columns of the entry or null */
	public static final int[][] findRecipe(int matA, int matB) {
		boolean matchedA = false;
		for (int r = 0; r < recipeTable.length; r++) {
			// Try matA in recipeTable[0], matB in recipeTable[1]
			matchedA = false;
			boolean matchedB = false;
			// Each entry is tried in both orders. For example, findRecipe(7, 0) fails entry 0 but
			// matches entry 1 swapped, with 0 first and 7 second, and returns {{-1}, {-1}, {1}}.
			for (int k = 0; k < recipeTable[r][0].length; k++) {
				if (matA == recipeTable[r][0][k]) {
					matchedA = true;
					break;
				}

			}
			for (int k = 0; k < recipeTable[r][1].length; k++) {
				if (matB == recipeTable[r][1][k]) {
					matchedB = true;
					break;
				}

			}
			if (!matchedA || !matchedB) {
				// Try swapped: matB in recipeTable[0], matA in recipeTable[1]
				matchedA = false;
				matchedB = false;
				for (int k = 0; k < recipeTable[r][0].length; k++) {
					if (matB == recipeTable[r][0][k]) {
						matchedB = true;
						break;
					}

				}
				for (int k = 0; k < recipeTable[r][1].length; k++) {
					if (matA == recipeTable[r][1][k]) {
						matchedA = true;
						break;
					}

				}
			}
			// Only the first matching entry in table order is used, so later entries with the same
			// pair are never reached.
			if (matchedA && matchedB) {
				// Found match — collect parts
				Vector columns = new Vector();
				Vector materials = new Vector();
				Vector equipment = new Vector();
				Vector items = new Vector();
				for (int k = 0; k < recipeTable[r][2].length; k++) {
					materials.addElement(String.valueOf(recipeTable[r][2][k]));
				}
				columns.addElement(materials);
				for (int k = 0; k < recipeTable[r][3].length; k++) {
					equipment.addElement(String.valueOf(recipeTable[r][3][k]));
				}
				columns.addElement(equipment);
				for (int k = 0; k < recipeTable[r][4].length; k++) {
					items.addElement(String.valueOf(recipeTable[r][4][k]));
				}
				columns.addElement(items);
				// The three column vectors become an int[3][], with -1 values kept as they are.
				// Callers must skip the -1 placeholders themselves.
				int[][] result = new int[columns.size()][];
				for (int col = 0; col < result.length; col++) {
					Vector vec = (Vector) columns.elementAt(col);
					result[col] = new int[vec.size()];
					for (int i = 0; i < result[col].length; i++) {
						result[col][i] = Integer.parseInt((String) vec.elementAt(i));
					}
				}
				return result;
			}
		}
		return null;
	}

}
