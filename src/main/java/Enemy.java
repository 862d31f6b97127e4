/** A monster of a battle; its data is its row of GameData.monsterTable (info[14]). */
public final class Enemy extends Entity {

	public final void init() {
		stats = new short[28];
		stats[21] = -1;
		// 6 sets status bits 1 and 2; bit 2 lets its blows land.
		stats[13] = 6;
		setLevel(1, true);
	}

	public final byte[][] getFrameData() {
		return null;
	}

	/** Stats of the monster at a level: the base values grow by a tenth each level. */
	public final void setLevel(int level, boolean flag) {
		short[] row = GameData.monsterTable[info[14]];
		// Integer tenths: level 1 keeps the base values; level 6 gives 15/10, so 40 HP becomes 60.
		int scale = 9 + level;
		stats[16] = (short) level;
		stats[2] = (short) (row[1] * scale / 10);
		stats[1] = stats[2];
		stats[4] = 100;
		stats[3] = 100;
		stats[5] = (short) (row[2] * scale / 10);
		stats[6] = (short) (row[3] * scale / 10);
		stats[7] = stats[5];
		stats[8] = stats[6];
		stats[0] = row[4];
		stats[9] = 5;
		stats[10] = 5;
		stats[11] = (short) (row[5] * scale / 10);
	}

	public final int getWorth() {
		return GameData.monsterTable[info[14]][6] * (9 + stats[16]) / 10;
	}

	public final String getName() {
		return Hero.materialNames[info[14]];
	}

	/** A fallen monster leaves its material (Hero.materialNames). */
	public final void handleSpecial() {
		// Checked before super.handleSpecial sets flag 256 in the same frame, so the material is
		// added once.
		if (isAnimationDone() && !hasFlag(256)) {
			Hero.addMaterialNamed(getName());
		}
		super.handleSpecial();
	}

	/** The next action {kind, id, target mode, fx, fx, variant}: now and then its skill or a defence, else an attack. */
	public final int[] getActions() {
		// Defence 10%; the skill then 30% of the rest, 27% in all; otherwise an attack.
		if (Config.chance(10)) {
			return BattleScene.DEFEND_ACTION;
		}
		short skill = GameData.monsterTable[info[14]][10];
		if (skill != -1 && Config.chance(30)) {
			short[] row = GameData.skillData[skill];
			return new int[] { 1, skill, row[3], row[4], row[5], 0 };
		}
		return BattleScene.ATTACK_ACTION;
	}
}
