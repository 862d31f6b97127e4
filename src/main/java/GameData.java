/**
 * The tables of the game: heroes, equipment, items, skills, monsters, shops and names.
 */
public final class GameData {

	// ---- heroes: [0] class, [1] start level, [2] max level, [3..14] (skill id, level) for the six slots ----
	public static final short[][] heroData = {
			{ 0, 1, 60, 0, 1, 8, 1, 9, 0, 1, 0, 3, 0, 11, 0 },
			{ 1, 1, 60, 4, 1, 5, 1, 6, 0, 7, 0, 10, 0, -1, 0 },
			{ 2, 1, 60, 8, 1, 9, 0, 2, 0, 11, 0, -1, 0, -1, 0 } };
	/**
	 * One row per hero in the order of heroData; [0] is the same name as in strings.
	 */
	public static final String[][] heroNames = { { "冷风", "剑客" }, { "林小雨", "术士" }, { "秦月", "武者" } };
	/**
	 * Each entry is the skill in that hero's first slot of heroData (0, 4, 8).
	 */
	public static final short[][] defaultSkills = { { 0 }, { 4 }, { 8 } };
	// what a start level cannot wear stays in the bag (15: a class-0 weapon of level 6)
	public static final short[][] startEquipment = { { 0, 1, 2, 15, -1 }, { 5, 1, 2, -1, -1 }, { 10, 1, 2, -1, -1 } };
	public static final short[][] startItems = { { 0, 3, 1, 1, 32, 1 }, { 4, 2, 39, 1 }, { 11, 2 } };
	// per hero, per stat 0..11 (speed, HP, max HP, MP, max MP, attack, defence, magic, resistance, critical, dodge, next level):
	// cubic coefficients of the level, times 100
	public static final short[][][] growthCurves = {
			{ { 0, 0, 100, 1000 }, { 0, 0, 0, 0 }, { 0, 150, 1500, 6000 }, { 0, 0, 0, 0 }, { 0, 50, 500, 1500 },
					{ 0, 10, 300, 1000 }, { 0, 5, 200, 500 }, { 0, 5, 100, 300 }, { 0, 5, 100, 300 }, { 0, 0, 20, 500 },
					{ 0, 0, 20, 500 }, { 10, 500, 2000, 2000 } },
			{ { 0, 0, 80, 900 }, { 0, 0, 0, 0 }, { 0, 100, 1200, 4500 }, { 0, 0, 0, 0 }, { 0, 100, 800, 3000 },
					{ 0, 5, 200, 600 }, { 0, 5, 150, 400 }, { 0, 10, 300, 1000 }, { 0, 10, 200, 600 }, { 0, 0, 10, 300 },
					{ 0, 0, 20, 600 }, { 10, 500, 2000, 2000 } },
			{ { 0, 0, 120, 1200 }, { 0, 0, 0, 0 }, { 0, 120, 1400, 5000 }, { 0, 0, 0, 0 }, { 0, 40, 400, 1200 },
					{ 0, 10, 250, 900 }, { 0, 5, 150, 500 }, { 0, 5, 100, 300 }, { 0, 5, 100, 300 }, { 0, 0, 30, 800 },
					{ 0, 0, 30, 800 }, { 10, 500, 2000, 2000 } } };
	// skill level steps (Card.props[1] per level)
	public static final short[][] levelSteps = { { 1, 2, 3, 4, 5 }, { 1, 2, 3 } };

	// ---- skills: [0] unused, [1] icon, [2] unused, [3] target mode (0 ally, 1 allies, 2 enemy, 3 enemies, 4 self,
	// 5/6 fallen ally), [4] fx on the user, [5] fx on the target, [6] step table, [7] animation, [8] level learned,
	// [9] MP cost (negative: percent of max MP), [10] status chance ----
	public static final short[][] skillData = {
			{ 0, 20, 0, 2, 0, 1, 0, 3, 1, 6, 0 }, { 0, 21, 0, 3, 0, 1, 0, 3, 8, 20, 0 },
			{ 0, 22, 0, 4, 0, 2, 1, 4, 5, 10, 100 }, { 0, 23, 0, 2, 0, 1, 1, 3, 15, -30, 0 },
			{ 0, 24, 0, 0, 0, 2, 0, 4, 1, 8, 0 }, { 0, 25, 0, 3, 0, 1, 0, 4, 1, 10, 0 },
			{ 0, 26, 0, 5, 0, 2, 1, 4, 6, 25, 0 }, { 0, 27, 0, 2, 0, 1, 0, 4, 10, 15, 30 },
			{ 0, 28, 0, 2, 0, 1, 0, 3, 1, 5, 0 }, { 0, 29, 0, 2, 0, 1, 0, 3, 4, 8, 0 },
			{ 0, 30, 0, 1, 0, 2, 0, 4, 9, 18, 0 }, { 0, 31, 0, 4, 0, 2, 1, 4, 12, 12, 100 },
			{ 0, 32, 0, 3, 0, 1, 0, 3, -1, 0, 40 }, { 0, 33, 0, 2, 0, 1, 0, 3, -1, 0, 0 } };
	// stat changes of each skill: [1] HP (negative: fixed damage), [3] magic power / MP, [5] attack, [6] defence
	public static final short[][] skillStats = {
			{ 0, 20, 0, 0 }, { 0, 15, 0, 0 }, { 0, 0, 0, 0 }, { 0, 60, 0, 0 }, { 0, 80, 0, 0 }, { 0, 0, 0, 20 },
			{ 0, 50, 0, 0 }, { 0, 0, 0, 40 }, { 0, 10, 0, 0 }, { 0, -30, 0, 0 }, { 0, 50, 0, 0 }, { 0, 0, 0, 0 },
			{ 0, 0, 0, 15 }, { 0, 0, 0, 25 } };
	// status effects each skill adds (+1) or removes (-1)
	public static final short[][] skillEffects = { {}, {}, { 4, 1 }, {}, { 0, -1 }, {}, {}, { 3, 1 }, {}, {}, { 0, -1 },
			{ 2, 1 }, { 0, 1 }, {} };
	/**
	 * One row per skill id, the same index as skillData: [0] name, [1] description.
	 */
	public static final String[][] skillTexts = { { "御剑术", "以气御剑，攻击一个敌人" },
			{ "万剑诀", "万剑齐发，攻击全部敌人" }, { "醉仙步", "身法如醉，提升速度" },
			{ "剑神", "消耗三成法力的绝技" }, { "治疗术", "恢复一名同伴的体力" }, { "风咒", "狂风攻击全部敌人" },
			{ "还魂咒", "复活一名倒下的同伴" }, { "雷咒", "天雷攻击一个敌人，或令其麻痹" },
			{ "连击", "快速攻击一个敌人" }, { "飞龙探云手", "造成固定伤害" }, { "气疗术", "恢复全体同伴的体力" },
			{ "天罡战气", "提升自身攻击" }, { "毒雾", "毒雾笼罩全部敌人" }, { "妖火", "妖火灼烧一个敌人" } };
	/**
	 * Indexed by the status id that skillEffects and itemEffects pair with +1 or -1, so those ids
	 * run 0..4.
	 */
	public static final String[] statusNames = { "中毒", "灵巧", "斗志", "麻痹", "加速" };

	/**
	 * A range check only; the -1 of an empty slot in heroData fails it.
	 */
	public static final boolean hasSkill(int id) {
		return id >= 0 && id < skillData.length;
	}

	/**
	 * No bounds check, so call it only after hasSkill; the value picks a row of levelSteps (0:
	 * five levels, 1: three).
	 */
	public static final short getStepTable(int id) {
		return skillData[id][6];
	}

	// ---- equipment 0..71: slot = id % 5, tier = id / 5 ----
	// [0] slot, [1] icon, [2] level required, [3] price, [4] class (-1 any)
	public static final short[][] equipData = new short[72][];
	/**
	 * Each row holds 28 stats so that an index as high as [23] (experience) exists.
	 */
	public static final short[][] equipStats = new short[72][];
	/**
	 * 72 ids give tiers 0..14 (71 / 5 = 14), one name each; more ids past 74 need another name
	 * here.
	 */
	private static final String[] tierNames = { "木", "铁", "铜", "钢", "银", "金", "玄铁", "青钢", "紫金", "龙鳞", "凤羽",
			"麒麟", "天蚕", "乾坤", "女娲" };
	/**
	 * Indexed by id % 5, the slot.
	 */
	private static final String[] slotNames = { "剑", "甲", "靴", "冠", "戒" };

	static {
		for (int id = 0; id < equipData.length; id++) {
			int slot = id % 5;
			int tier = id / 5;
			// Example, id 15: slot 0, tier 3, level 3 / 3 * 5 + 1 = 6, price 40 * 4 * 4 = 640,
			// class 3 % 3 = 0. Only weapons cycle through classes 0, 1, 2; the top price, tier 14,
			// is 9000 and fits a short.
			equipData[id] = new short[] { (short) slot, (short) slot, (short) (tier / 3 * 5 + 1), (short) (40 * (tier + 1) * (tier + 1)),
					(short) (slot == 0 ? tier % 3 : -1) };
			// Uses the stat layout of growthCurves: 0 speed, 2 max HP, 4 max MP, 5 attack, 6
			// defence, 9 critical, 10 dodge.
			short[] s = new short[28];
			switch (slot) {
				case 0:
					// Attack grows 6 a tier: id 15 gives 24.
					s[5] = (short) (6 * (tier + 1));
					break;
				case 1:
					s[6] = (short) (5 * (tier + 1));
					break;
				case 2:
					// Boots give speed and dodge, so the ring's critical has a counterpart.
					s[0] = (short) (2 * (tier + 1));
					s[10] = (short) (tier + 1);
					break;
				case 3:
					s[2] = (short) (20 * (tier + 1));
					break;
				case 4:
					s[4] = (short) (10 * (tier + 1));
					s[9] = (short) (tier + 1);
					break;
			}
			equipStats[id] = s;
		}
	}

	public static final String equipName(int id) {
		return tierNames[id / 5] + slotNames[id % 5];
	}

	/**
	 * Eleven labels cover stats 0..10; an empty label hides that stat, so HP, MP, magic and
	 * resistance never show.
	 */
	private static final String[] statLabels = { "速度", "", "体力", "", "法力", "攻击", "防御", "", "", "暴击", "闪避" };

	/** The stat changes as text, e.g. "攻击+6". */
	public static final String describe(short[] s) {
		// All-zero stats give the empty string; every entry ends with a space.
		String text = "";
		for (int i = 0; i < statLabels.length; i++) {
			if (s[i] != 0 && statLabels[i].length() > 0) {
				text = text + statLabels[i] + "+" + s[i] + " ";
			}
		}
		return text;
	}

	// ---- items 0..40: [0] category (0 potion, 2 battle item, 3 elixir, 4 key item), [1] icon, [2] target mode,
	// [3] price, [4] fx on the user, [5] fx on the target, [6] kind (0 restores HP/MP; 1 lasting: its stats are added
	// to the user's, [23] experience, see Entity.applyItemStats) ----
	public static final String[] itemNames = { "止血草", "金创药", "大还丹", "灵芝", "回神散", "清心丸", "还魂丹", "续命露",
			"雪莲", "人参果", "仙丹", "火药", "雷火弹", "毒针", "醒神香", "龙血", "凤羽", "玉露", "紫金丹", "灵石", "火灵珠",
			"水灵珠", "风灵珠", "雷灵珠", "土灵珠", "金刚符", "神行符", "隐身符", "天雷符", "冰心符", "护身符", "乾坤袋",
			"聚灵丹", "补天石", "太乙丹", "玄冰晶", "烈焰晶", "紫电晶", "混元珠", "天书残页", "女娲石" };
	/**
	 * These four arrays have 41 rows, one for each name in itemNames.
	 */
	public static final short[][] itemData = new short[41][];
	public static final short[][] itemStats = new short[41][];
	public static final short[][] itemEffects = new short[41][];
	public static final String[] itemDescs = new String[41];

	static {
		for (int id = 0; id < itemData.length; id++) {
			// Ids 6 and 7 are tested first, since "id <= 10" would make them potions; 28 is a
			// battle item and 39..40 key items.
			int category = id == 6 || id == 7 ? 3 : id <= 10 ? 0 : id <= 13 || id == 28 ? 2 : id >= 39 ? 4 : 3;
			// Example: 6 and 7 take mode 5, a fallen ally; 12 hits all enemies (3), other battle
			// items one enemy (2), key items get -1.
			int mode = id == 6 || id == 7 ? 5 : category == 2 ? (id == 12 ? 3 : 2) : category == 4 ? -1 : 0;
			// Only 32 and 34 are lasting items whose stats add to the user's.
			int kind = id == 32 || id == 34 ? 1 : 0;
			// Icon runs 10..19 by the last digit; price is 10 + 15 * id, so id 40 costs 610.
			itemData[id] = new short[] { (short) category, (short) (10 + id % 10), (short) mode, (short) (10 + id * 15), 0, 1,
					(short) kind };
			short[] s = new short[28];
			if (category == 2) {
				// Damage is stored as negative HP: id 11 deals 85, id 28 deals 170.
				s[1] = (short) (-30 - id * 5);
				itemDescs[id] = "战斗中使用，伤害" + (-s[1]);
			} else if (category == 4) {
				itemDescs[id] = "重要物品，不能使用";
			} else if (kind == 1) {
				// 32 gives 60 experience, 34 gives 200.
				s[23] = (short) (id == 32 ? 60 : 200);
				itemDescs[id] = "经验+" + s[23];
			} else {
				// Up to 13, even ids restore HP and odd ids MP; above 13 both. Example: id 1 gives
				// MP 26 only, id 20 gives HP 280 and MP 140.
				s[1] = (short) (id % 2 == 0 || id > 13 ? 40 + id * 12 : 0);
				s[3] = (short) (id % 2 == 1 || id > 13 ? 20 + id * 6 : 0);
				itemDescs[id] = (s[1] > 0 ? "体力+" + s[1] + " " : "") + (s[3] > 0 ? "法力+" + s[3] : "");
			}
			itemStats[id] = s;
			// Only item 14 has effects, pairs as in skillEffects: it removes statuses 3 and 0. The
			// others get an empty array, never null.
			itemEffects[id] = id == 14 ? new short[] { 3, -1, 0, -1 } : new short[0];
		}
	}

	// ---- monsters: [0] sprite set, [1] HP, [2] attack, [3] defence, [4] speed, [5] exp, [6] gold, [7] drop chance,
	// [8] equipment id, [9] item id, [10] skill id (-1 none); growth per level is a tenth of the base ----
	public static final short[][] monsterTable = {
			{ 3, 60, 14, 4, 9, 12, 20, 60, -1, 0, -1 }, { 3, 90, 18, 6, 10, 18, 30, 50, 6, 1, -1 },
			{ 3, 110, 22, 8, 12, 25, 40, 50, 7, -1, 13 } };

	// ---- shops: (kind, id) pairs ----
	public static final short[][] shopLists = { { 1, 0, 1, 1, 1, 4, 1, 5, 1, 6, 1, 11 },
			{ 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 1, 0, 1, 1, 1, 2 } };

	// ---- the world: entity templates (info arrays). [0] class: 0 hero, 1 monster, 2 encounter ----
	// hero: [1] portrait, [6] sprite set, [8]/[9] position, [14] hero type, [15] direction, [16] name, [17] sprite set
	// encounter: [8]/[9] position, [16] background (-1 the map), [17] kind, [18] 0 random count, [19..26] (monster
	// template, level) pairs, [27] 1 new monsters from the templates, [28] flag
	// monster: [6] sprite set, [14] row of monsterTable
	public static final short[][] templates = {
			{ 0, 0, 0, 0, 0, 0, 4, 0, 88, 88, 0, 0, 0, 0, 0, 3, 0, 4 },
			{ 0, 1, 1, 0, 0, 0, 5, 0, 88, 72, 0, 0, 0, 0, 1, 3, 1, 5 },
			{ 0, 2, 2, 0, 0, 0, 6, 0, 88, 56, 0, 0, 0, 0, 2, 3, 2, 6 },
			{ 2, 0, 3, 0, 0, 0, -1, 0, 248, 168, 0, 0, 0, 0, 0, 0, -1, 0, 1, 5, 1, -1, 0, -1, 0, -1, 0, 1, 9 },
			{ 2, 0, 4, 0, 0, 0, -1, 0, 136, 392, 0, 0, 0, 0, 0, 0, -1, 0, 1, 6, 2, 7, 1, -1, 0, -1, 0, 1, 10 },
			{ 1, 0, 5, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 1, 0, 6, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 1, 0 },
			{ 1, 0, 7, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 2, 0 } };
	/**
	 * The hero names again, in the order of heroNames.
	 */
	public static final String[] strings = { "冷风", "林小雨", "秦月" };
	public static final short[] startTasks = { 0, 1 };
	public static final int startGold = 500;
	// the map: '#' wall, '.' ground, ',' grass; TILE pixels a character
	public static final String[] mapRows = {
			"##############################",
			"#............................#",
			"#............................#",
			"#............................#",
			"#...............,,,,,,,,,,,..#",
			"#...............,,,,,,,,,,,..#",
			"#...............,,,,,,,,,,,..#",
			"#...............,,,,,,,,,,,..#",
			"#...............,,,,,,,,,,,..#",
			"#...............,,,,,,,,,,,..#",
			"#............................#",
			"#............................#",
			"#............................#",
			"#............................#",
			"#...#################........#",
			"#............................#",
			"#............................#",
			"#............................#",
			"#............................#",
			"#............................#",
			"#.....................#......#",
			"#.....................#......#",
			"#.....................#......#",
			"#.....................#......#",
			"#.....................#......#",
			"#.....................#......#",
			"#.....................#......#",
			"#.....................#......#",
			"#.....,,,,,,,.........#......#",
			"#.....,,,,,,,.........#......#",
			"#.....,,,,,,,.........#......#",
			"#.....,,,,,,,.........#......#",
			"#.....,,,,,,,.........#......#",
			"#.....,,,,,,,................#",
			"#.....,,,,,,,................#",
			"#............................#",
			"#............................#",
			"#............................#",
			"#............................#",
			"##############################" };
}
