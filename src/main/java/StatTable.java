public final class StatTable extends Entity {

	public final void init() {
		this.slots = new short[45];
		// stats 15..34 go to slots 22..43; slots 26 and 35 are cleared and the two time values are rescaled
		this.slots[22] = this.stats[15];
		this.slots[23] = this.stats[16];
		this.slots[24] = this.stats[17];
		this.slots[25] = this.stats[18];
		this.slots[26] = 0;
		this.slots[27] = this.stats[19];
		this.slots[28] = (short) (this.stats[20] * 60000 / Game.timeUnit);
		this.slots[29] = this.stats[21];
		this.slots[30] = this.stats[22];
		this.slots[31] = this.stats[23];
		this.slots[32] = this.stats[24];
		this.slots[33] = this.stats[25];
		this.slots[34] = this.stats[26];
		this.slots[35] = 0;
		this.slots[36] = this.stats[27];
		this.slots[37] = (short) (this.stats[28] * 60000 / Game.timeUnit);
		this.slots[38] = this.stats[29];
		this.slots[39] = this.stats[30];
		this.slots[40] = this.stats[31];
		this.slots[41] = this.stats[32];
		this.slots[42] = this.stats[33];
		this.slots[43] = this.stats[34];
		this.setState(16);
	}

	@Override
	public final void handle(int value, boolean flag) {
	}

	@Override
	public final void update() {
	}

	@Override
	public final byte[][] getData() {
		return null;
	}

	@Override
	public final byte getKind() {
		return 0;
	}
}
