/**
 * An Entity subclass whose only real work is init: it copies values from the inherited info array
 * into a new 45-slot stats array and then sets state 16. Its other overrides do nothing, return
 * null frame data and return 0 from tick.
 */
public final class StatTable extends Entity {

	public final void init() {
		this.stats = new short[45];
		// stats 15..34 go to slots 22..43; slots 26 and 35 are cleared and the two time values are rescaled
		this.stats[22] = this.info[15];
		this.stats[23] = this.info[16];
		this.stats[24] = this.info[17];
		this.stats[25] = this.info[18];
		this.stats[26] = 0;
		this.stats[27] = this.info[19];
		// Rescales by 60000 over Game.timeUnit, and the integer division truncates; with a
		// timeUnit of 1000, 5 becomes 300. The cast keeps only the low 16 bits.
		this.stats[28] = (short) (this.info[20] * 60000 / Game.timeUnit);
		this.stats[29] = this.info[21];
		this.stats[30] = this.info[22];
		this.stats[31] = this.info[23];
		this.stats[32] = this.info[24];
		this.stats[33] = this.info[25];
		this.stats[34] = this.info[26];
		this.stats[35] = 0;
		this.stats[36] = this.info[27];
		this.stats[37] = (short) (this.info[28] * 60000 / Game.timeUnit);
		this.stats[38] = this.info[29];
		this.stats[39] = this.info[30];
		this.stats[40] = this.info[31];
		this.stats[41] = this.info[32];
		this.stats[42] = this.info[33];
		this.stats[43] = this.info[34];
		// The state is set only after stats is filled.
		this.setState((short) 16);
	}

	@Override
	public final void setLevel(int value, boolean flag) {
	}

	@Override
	public final void onEnter() {
	}

	@Override
	public final byte[][] getFrameData() {
		return null;
	}

	@Override
	public final byte tick() {
		return 0;
	}
}
