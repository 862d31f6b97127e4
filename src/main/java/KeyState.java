/**
 * Tracks key input frame by frame. push stores each raw key bitmask in a six-slot ring buffer.
 * update is called once per frame: it takes the next queued state, finds the newly pressed bits by
 * comparing it with the previous state, and detects a second press of the same keys. isHeld,
 * anyPressed and isPressed read the masks left by the last update, so they reflect the current
 * frame only after update has run.
 */
public final class KeyState {

	public static int currentState = 0;

	private static int[] queue = new int[6];
	private static int queueHead;
	private static int queueTail;

	private static int prevState;
	private static int pressedMask;
	private static int repeatMask;
	private static int pendingMask;
	private static int pendingCount;

	public static final void reset() {
		prevState = 0;
		pressedMask = 0;
		repeatMask = 0;
		pendingMask = 0;
		pendingCount = 0;
		currentState = 0;

		for (int i = 0; i < 6; i++) {
			queue[i] = 0;
		}
		queueHead = queueTail = 0;
	}

	/**
	 * Gives the oldest queued state, or the latest pushed state when the queue is empty, so a key
	 * that is held keeps being reported.
	 */
	private static int nextState() {
		if (queueHead == queueTail) {
			return currentState;
		}
		int result = queue[queueTail];
		queueTail = (queueTail + 1) % 6;
		return result;
	}

	// Queues a new key state, so that a press and release between two updates is still seen.
	public static final void push(int state) {
		currentState = state;
		int next = (queueHead + 1) % 6;
		// One slot stays empty so a full ring can be told from an empty one, which means at most
		// five states wait; when the ring is full the state is not queued but still becomes
		// currentState.
		if (next != queueTail) {
			queue[queueHead] = state;
			queueHead = next;
		}
	}

	public static final void update() {
		int state = nextState();
		// Bits that are set now but were not set before, e.g. previous 0b0101 and now 0b0110 give
		// 0b0010.
		pressedMask = ~prevState & state;
		prevState = state;
		pendingCount++;
		if (pressedMask != 0) {
			// the same keys pressed again within six updates count as a repeat
			if (pendingMask != 0 && pendingCount < 6 && pendingMask == pressedMask) {
				repeatMask = pressedMask;
				pendingMask = 0;
			} else {
				pendingCount = 0;
				repeatMask = 0;
				pendingMask = pressedMask;
			}
		} else {
			if (repeatMask != 0) {
				repeatMask = 0;
			}
		}
	}

	public static final boolean isHeld(int mask) {
		return (prevState & mask) != 0;
	}

	public static final boolean anyPressed() {
		return pressedMask != 0;
	}

	public static final boolean isPressed(int mask) {
		// A zero mask asks whether nothing was newly pressed.
		if (mask == 0 && pressedMask == 0)
			return true;
		return (pressedMask & mask) != 0;
	}

	// Maps a device key code to its bit in the key masks.
	public static final int keyMask(int keyCode) {
		switch (keyCode) {
			case -1: return 524288;
			case 1: return 1;
			case 5: return 262144;
			case 6: return 65536;
			case 7: return 131072;
			case 42: return 16384;
			case 35: return 32768;
			case 48: return 16;
			case 49: return 32;
			case 50: return 1;
			case 51: return 128;
			case 52: return 4;
			case 53: return 262144;
			case 54: return 8;
			case 55: return 2048;
			case 56: return 2;
			case 57: return 8192;
			case 2: return 2;
			case 3: return 4;
			case 4: return 8;
			default: return 0;
		}
	}

}
