/**
 * A running skill or hit animation started by Entity.playAnimFx: it plays for a fixed number of
 * frames at (frameX, frameY); its effect id says what BattleScene draws for it.
 */
public final class Effect {

	public Entity owner;
	public int frameX;
	public int frameY;
	private int effect;
	private int frame;
	/**
	 * Every effect runs 12 frames; its owner's action lands after frame 6.
	 */
	private int length = 12;

	public Effect(Entity owner, int effect, int x, int y) {
		this.owner = owner;
		this.effect = effect;
		this.frameX = x;
		this.frameY = y;
	}

	public final void step() {
		if (frame < length) {
			frame++;
		}
	}

	public final boolean isRunning() {
		return frame < length;
	}

	/** True once, half way through, unless its owner's action has landed already. */
	public final boolean isFinished() {
		if (frame < length / 2 || owner.acted) {
			return false;
		}
		// Setting owner.acted makes this and Entity.canAct answer true only once between them.
		return owner.acted = true;
	}

	public final boolean isDone() {
		return frame >= length;
	}

	public final int getEffect() {
		// The id shows only on the first step, so it is read once per effect.
		return frame == 1 ? effect : 0;
	}

	public final int getEffectFlag() {
		return 0;
	}
}
