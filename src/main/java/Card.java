/**
 * A thing of the bag or a skill: kind 0 equipment, 1 stackable item, 2 skill.
 * Its attributes are its row of GameData (equipData, itemData or skillData);
 * props holds [0] key, [1] step value, [2] count, [3] template id, [4] step table.
 */
public final class Card {

	public int[] props = new int[5];
	private byte kind;
	private short[] attrs;

	/**
	 * A new card of data row id, or null when the row does not exist. Items stack one per row, so an item's key
	 * is its row's, -2 - id (Hero.addToStack files it there, the shop finds how many are owned by it); other
	 * cards get theirs from Hero.addCard (0 up), -1 until then.
	 */
	public static final Card create(int kind, int id) {
		short[][] table = kind == 0 ? GameData.equipData : kind == 1 ? GameData.itemData : GameData.skillData;
		if (id < 0 || id >= table.length) {
			return null;
		}
		Card card = new Card();
		card.kind = (byte) kind;
		card.attrs = table[id];
		// Item keys start at -2 (row 0 gives -2, row 3 gives -5), so they never meet -1, the mark
		// of a card not yet filed, nor the keys from 0 up.
		card.props[0] = kind == 1 ? -2 - id : -1;
		// Every table lookup below goes by this id, so props saved and put back find the same row.
		card.props[3] = (short) id;
		return card;
	}

	/** The equipment and items sold by shop shopId. */
	public static final Card[] listForShop(int shopId) {
		short[] list = GameData.shopLists[shopId];
		// The list is (kind, id) pairs; an odd last value is dropped, and a pair naming no row
		// leaves null in the array.
		Card[] cards = new Card[list.length / 2];
		for (int i = 0; i < cards.length; i++) {
			cards[i] = create(list[i * 2], list[i * 2 + 1]);
		}
		return cards;
	}

	public static final boolean isSameItem(Card a, Card b) {
		// Kind and row only: key and count are ignored, so two stacks of one item match.
		return a.kind == b.kind && a.props[3] == b.props[3];
	}

	public final int assignKey(short key) {
		props[0] = key;
		return key;
	}

	public final void addCount(int n) {
		props[2] += n;
	}

	public final int getCount() {
		return props[2];
	}

	public final int getId() {
		return props[0];
	}

	public final byte getStackKind() {
		return kind;
	}

	public final int getTemplateId() {
		return props[3];
	}

	public final short getStat(int i) {
		return attrs[i];
	}

	/** Equipment: slot 0-4; item: 0 potion, 2 battle item, 3 elixir, 4 key item; skill: its target mode. */
	public final short getCategory() {
		return attrs[0];
	}

	public final short getIcon() {
		return attrs[1];
	}

	public final short getPrice() {
		return attrs[3];
	}

	/** Stat changes: added to the wearer (equipment) or restored (items, skills). */
	public final short[] getStats() {
		return kind == 0 ? GameData.equipStats[props[3]] : kind == 1 ? GameData.itemStats[props[3]] : GameData.skillStats[props[3]];
	}

	public final short[] getEffects() {
		return kind == 1 ? GameData.itemEffects[props[3]] : GameData.skillEffects[props[3]];
	}

	public final String getName() {
		return kind == 0 ? GameData.equipName(props[3]) : kind == 1 ? GameData.itemNames[props[3]] : GameData.skillTexts[props[3]][0];
	}

	public final String getDesc() {
		return kind == 0 ? GameData.describe(getStats()) : kind == 1 ? GameData.itemDescs[props[3]] : GameData.skillTexts[props[3]][1];
	}

	public final boolean matchesClass(int heroClass) {
		// A column 4 of -1 lets every class use it.
		return attrs[4] == -1 || attrs[4] == heroClass;
	}

	/** Level at which a skill is learned (-1: never by level). */
	public final short getLevelReq() {
		return attrs[8];
	}

	public final short getMaxCount() {
		// The length of the step table chosen by props[4] is the highest count.
		return (short) GameData.levelSteps[props[4]].length;
	}
}
