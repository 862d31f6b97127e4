import javax.microedition.lcdui.Graphics;

/**
 * Base of every object of the world: heroes, monsters, encounters and tables.
 * info holds the template values (3 state, 6 sprite set, 7 animation, 8/9 position, 15 direction),
 * stats the runtime values (0 speed, 1/2 HP, 3/4 MP, 5 attack, 6 defence, 9 critical, 10 dodge, 16 level, 20 gauge).
 */
public abstract class Entity {

	public short[] info;
	public short[] stats;
	public int flags;
	public byte updateResult;
	public byte moveVariant;
	public byte actionVariant;
	public boolean returning;
	// the action under way has landed (canAct / Effect.isFinished answer once)
	public boolean acted;
	public boolean highlighted;
	public boolean locked;
	public short mode = 100;
	public Effect[] effects = new Effect[4];
	public short[] cursor = new short[2];
	public boolean animationDone;
	// buffs: id, stat index, amount, frames left
	public short[][] buffs = new short[8][];
	private String popupText;
	private int popupValue;
	private int popupTimer;
	private int effectId;

	public abstract void init();

	public abstract byte[][] getFrameData();

	public void onEnter() {
	}

	public abstract void setLevel(int level, boolean flag);

	public byte tick() {
		return 0;
	}

	// ---- flags ----

	public final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public final void setFlag(int flag) {
		flags |= flag;
	}

	public final void clearFlag(int flag) {
		flags &= ~flag;
	}

	public final void setLocked(boolean value) {
		locked = value;
	}

	public final void setMode(short value) {
		mode = value;
	}

	// ---- state and the per-state step ----

	public void setState(short state) {
		info[3] = state;
		// A new move clears returning and acted, so canAct answers once for this action.
		if (state == 9 || state == 8) {
			returning = false;
			acted = false;
		}
		// Flag 512 marks the fall under way; handleSpecial clears it when the animation ends.
		if (state == 10) {
			setFlag(512);
		}
		setAnimation(info[7]);
		applyFrame();
	}

	public void applyFrame() {
	}

	public byte update() {
		// A locked unit skips its state step and repeats its last result.
		if (locked) {
			return updateResult;
		}
		switch (info[3]) {
			case 0:
				handleStart();
				break;
			case 1:
				handleRelease();
				break;
			case 5:
				if (isAnimationDone()) {
					setState((short) 6);
				}
				break;
			case 8:
				stepMovement();
				break;
			case 9:
				restoreHome();
				break;
			case 10:
				handleSpecial();
				break;
			case 11:
				handleSkill();
				break;
			case 12:
				handleCancel();
				break;
		}
		return updateResult;
	}

	public void handleStart() {
	}

	public void handleRelease() {
	}

	public void stepMovement() {
	}

	public void restoreHome() {
		if (isAnimationDone()) {
			setState((short) 6);
			// Set after setState(6), since setState clears it only for states 8 and 9.
			returning = true;
		}
	}

	public void handleSkill() {
		if (isAnimationDone()) {
			setState((short) 6);
		}
	}

	public void handleCancel() {
		if (isAnimationDone()) {
			setState((short) 6);
		}
	}

	public void handleSpecial() {
		if (isAnimationDone()) {
			// Flag 256 marks the unit fallen (canTarget is false); the lock stops update until
			// revive.
			clearFlag(8);
			clearFlag(512);
			setFlag(256);
			setLocked(true);
		}
	}

	public boolean processTurn(boolean flag) {
		return false;
	}

	// ---- animation ----

	public final void setAnimation(int piece) {
		info[7] = (short) piece;
		cursor[0] = 0;
		cursor[1] = 0;
		animationDone = false;
	}

	public final boolean isAnimationDone() {
		SpriteSheet set = sprites();
		// No set, or a piece past the set, counts as done, so the waiting states still end.
		return animationDone || set == null || info[7] >= set.pieceCount;
	}

	public final boolean usesAltFrame() {
		// Below a quarter of max HP: 24 of 100 is, 25 is not.
		return stats != null && stats[1] * 4 < stats[2];
	}

	private SpriteSheet sprites() {
		if (Game.spriteSets == null || info[6] < 0 || info[6] >= Game.spriteSets.length) {
			return null;
		}
		return Game.spriteSets[info[6]];
	}

	public final void advance() {
		SpriteSheet set = sprites();
		if (set == null || info[7] >= set.pieceCount) {
			return;
		}
		// Tested before the cursor moves, so done is set while the last cell is still shown.
		if (set.isLastCell(info[7], cursor)) {
			animationDone = true;
		}
		set.advanceCursor(info[7], cursor);
	}

	/** One battle frame: the state step, then the animation. */
	public final void refresh() {
		// The state step comes before the animation; buffs count down last.
		update();
		advance();
		tickPopup();
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null) {
				effects[i].step();
			}
		}
		tickBuffs();
	}

	/** Units keep their places in a battle; a Hero runs up to its target itself (stepMovement). */
	public final void move() {
	}

	// ---- position ----

	public final void setPosition(short x, short y) {
		info[8] = x;
		info[9] = y;
	}

	public final void setDirection(short direction) {
		info[15] = direction;
		applyFrame();
	}

	public final void alignPosition() {
		// Snaps to the centre of the tile: 37 becomes 40, 15 becomes 8.
		info[8] = (short) (info[8] / Game.TILE * Game.TILE + Game.TILE / 2);
		info[9] = (short) (info[9] / Game.TILE * Game.TILE + Game.TILE / 2);
	}

	public final void moveStep(short direction, int dx, int dy) {
		// mode is a percentage of 4 pixels: 100 gives 4, 50 gives 2.
		int speed = 4 * mode / 100;
		int x = info[8] + dx + Config.calcX(speed, direction);
		int y = info[9] + dy + Config.calcY(speed, direction);
		// A blocked step keeps the position, but the animation still advances.
		if (Game.isFree(x, y)) {
			info[8] = (short) x;
			info[9] = (short) y;
		}
		advance();
	}

	public static final short frameFlags(int direction) {
		return (short) (direction & 3);
	}

	public void drawAt(Graphics g, int x, int y) {
		SpriteSheet set = sprites();
		if (set != null && info[7] < set.pieceCount) {
			set.drawCell(g, info[7], cursor[0], x, y, info[15] == 1);
		}
		if (highlighted) {
			BattleScene.drawCursor(g, x, y - 40, false);
		}
		if (popupTimer > 0) {
			// The popup rises one pixel per frame over its 20 frames.
			Config.drawTextAt(g, popupText != null ? popupText : String.valueOf(popupValue), x, y - 40 - (20 - popupTimer), Graphics.HCENTER | Graphics.TOP,
					0xFFFFFF, 0);
		}
		if (Game.showNames && getName() != null) {
			Config.drawTextAt(g, getName(), x, y - 36, Graphics.HCENTER | Graphics.BOTTOM, 0xFFFF00, 0);
		}
	}

	public String getName() {
		// Units with shorter stats or a negative name id have no name.
		return stats != null && stats.length > 21 && stats[21] >= 0 ? Game.getString(stats[21]) : null;
	}

	public int getLevel() {
		return stats[16];
	}

	// ---- timers, buffs and statuses ----

	public final void tickPopup() {
		if (popupTimer > 0) {
			popupTimer--;
		}
	}

	/** Ends every buff. */
	public final void endBuffs() {
		for (int i = 0; i < buffs.length; i++) {
			if (buffs[i] != null) {
				endBuff(i);
			}
		}
	}

	/** Ends buff i: its stat loses what the buff added. */
	private void endBuff(int i) {
		// Stats are not clamped here; refreshStats pulls HP and MP back under a lowered maximum.
		stats[buffs[i][1]] -= buffs[i][2];
		buffs[i] = null;
	}

	/** A buff: stat changed by amount for a number of battle frames; false when the same one is on (unless stack). */
	public final boolean addBuff(short id, short stat, short amount, short frames, boolean stack) {
		int free = -1;
		// Scanning down ends on the lowest free slot; an equal id and stat anywhere refuse it
		// unless stack, and so do eight full slots.
		for (int i = buffs.length - 1; i >= 0; i--) {
			if (buffs[i] == null) {
				free = i;
			} else if (buffs[i][0] == id && buffs[i][1] == stat && !stack) {
				return false;
			}
		}
		if (free == -1) {
			return false;
		}
		buffs[free] = new short[] { id, stat, amount, frames };
		stats[stat] += amount;
		return true;
	}

	public final void clearBuff(short id, short stat) {
		for (int i = 0; i < buffs.length; i++) {
			if (buffs[i] != null && buffs[i][0] == id && buffs[i][1] == stat) {
				endBuff(i);
			}
		}
	}

	/** Counts the buffs down by one frame and ends the expired ones. */
	public final void tickBuffs() {
		for (int i = 0; i < buffs.length; i++) {
			// A buff of 1 frame ends on its first tick; 0 or less ends then too.
			if (buffs[i] != null && --buffs[i][3] <= 0) {
				endBuff(i);
			}
		}
	}

	/** Status effects are the bits of stats[13] (GameData.statusNames); bit 2 lets a unit's blows land. */
	public final boolean hasStatus(int id) {
		// ids 0 to 15 fit the short.
		return (stats[13] & 1 << id) != 0;
	}

	/** Adds the status effect id; says whether it took. */
	public final boolean addStatus(int id) {
		if (hasStatus(id)) {
			return false;
		}
		stats[13] |= 1 << id;
		return true;
	}

	/** Removes the status effect id; says whether it had it. */
	public final boolean removeStatus(int id) {
		if (!hasStatus(id)) {
			return false;
		}
		stats[13] &= ~(1 << id);
		return true;
	}

	/** The battle is over for this unit: its buffs end. */
	public final void endTurn() {
		endBuffs();
		highlighted = false;
		returning = false;
		effectId = 0;
	}

	public final void refreshStats() {
		// Needed after a maximum falls, as when a buff on it ends.
		if (stats[1] > stats[2]) {
			stats[1] = stats[2];
		}
		if (stats[3] > stats[4]) {
			stats[3] = stats[4];
		}
	}

	// ---- battle ----

	public final boolean isReady() {
		return info[3] == 6;
	}

	public final boolean canTarget() {
		return !hasFlag(256);
	}

	/** True once an action: on the first frame the unit is back from its move. */
	public final boolean canAct() {
		if (!returning || acted) {
			return false;
		}
		return acted = true;
	}

	public final boolean isAlive() {
		return stats[1] > 0;
	}

	public final void revive() {
		clearFlag(256);
		clearFlag(512);
		setFlag(8);
		setLocked(false);
		// A revived unit has at least 1 HP.
		if (stats[1] <= 0) {
			stats[1] = 1;
		}
	}

	/** Damage from power against defense: returns the signed HP change. */
	public final int takeDamage(int power, short defense) {
		// For example, power 30 against defence 20 gives 20, plus 0 to 2 at random; the least is
		// 1.
		int amount = power - defense / 2;
		if (amount < 1) {
			amount = 1;
		}
		amount += Config.randomInt(amount / 10 + 1);
		return damage((short) -amount);
	}

	/** Changes HP by amount (negative hurts); returns the change made. */
	public final int damage(short amount) {
		int before = stats[1];
		int hp = before + amount;
		// Clamped to 0..max, so the return is the change made: with 5 HP left, -20 returns -5.
		stats[1] = (short) (hp < 0 ? 0 : hp > stats[2] ? stats[2] : hp);
		return stats[1] - before;
	}

	/** Changes MP by amount. */
	public final void addMp(int amount) {
		int mp = stats[3] + amount;
		stats[3] = (short) (mp < 0 ? 0 : mp > stats[4] ? stats[4] : mp);
	}

	/**
	 * The lasting part of an item (GameData.itemData [6]): kind 1 adds its values to the stats, all but HP [1] and MP [3]
	 * (applyRecovery restores those); experience [23] then brings a hero up as many levels as it reaches. Kind 0: none.
	 */
	public final void applyItemStats(short kind, short[] values) {
		if (kind != 1) {
			return;
		}
		for (int k = 0; k < values.length && k < stats.length; k++) {
			// HP and MP are skipped: applyRecovery restores those.
			if (k != 1 && k != 3) {
				stats[k] += values[k];
			}
		}
		if (this instanceof Hero) {
			((Hero) this).drainStep();
		}
	}

	/** HP change values[1] (a gain on friends, a loss on foes) and, with mp, MP gain values[3]. */
	public final void applyRecovery(short[] values, boolean friendly, boolean mp, boolean show) {
		// Reads (values[1] > 0) == friendly: a gain lands only on friends, a loss only on foes.
		if (values.length > 1 && values[1] != 0 && values[1] > 0 == friendly) {
			int n = damage(values[1]);
			if (show && n != 0) {
				showText(n < 0 ? -n : n, null);
			}
		}
		if (mp && values.length > 3 && values[3] > 0) {
			addMp(values[3]);
		}
	}

	public final void playAnim(short piece, short[] mods) {
		effectId = piece;
	}

	public final Effect playAnimFx(short skill, short fxId, short x, short y, int dx, int dy, boolean flip, byte layer, short depth) {
		Effect effect = new Effect(this, fxId, x + dx, y + dy);
		for (int i = 0; i < effects.length; i++) {
			// The first free or finished slot; with all four busy, the effect is returned but
			// never stepped.
			if (effects[i] == null || effects[i].isDone()) {
				effects[i] = effect;
				break;
			}
		}
		return effect;
	}

	public final void showText(int value, String text) {
		popupValue = value;
		popupText = text;
		popupTimer = 20;
	}

	public final int getEffectId() {
		int id = effectId;
		// The id is cleared as it is taken, so each one is read once.
		effectId = 0;
		return id;
	}

	/** Nothing marks a hit as critical for its effect picture. */
	public final int getCritical() {
		return 0;
	}

	public int getWorth() {
		return 0;
	}
}
