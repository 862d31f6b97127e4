/** Fixed texts shared by the menus. */
public final class Labels {

	/**
	 * One label per equipment slot, indexed by id % 5 like GameData.slotNames.
	 */
	public static final String[] equipSlotNames = { "\u6b66\u5668", "\u62a4\u7532", "\u978b\u5b50", "\u5934\u51a0", "\u6212\u6307" };
}
