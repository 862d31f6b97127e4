/*
 * Holds one animation pack read from a stream and draws its parts through the shared static Frame
 * tables. load reads a fixed sequence of counted arrays. A piece indexes pairs of link words: each
 * even word picks a cell with its low ten bits and carries a length in bits 10-14, and each cell
 * is a run of packed entry words that place sub-frames of a Frame table at an offset with a
 * transform. drawWithAlts sets curIndices from a palette and then calls drawCell, so drawCell on
 * its own uses whatever tables the last palette chose. The cursor methods step through a piece as
 * a link index and a position.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {

	/**
	 * Shared by all sheets; every value in baseIndices, curIndices and the alternative arrays is
	 * an index into it.
	 */
	public static Frame[] tables;

	private short[] baseIndices;
	/**
	 * Table chosen for each slot by the last drawWithAlts; findFrameTable reads it.
	 */
	private short[] curIndices;
	private short[] defaultIndices;
	private short[][] primaryAlts;
	private short[][] secondaryAlts;
	private int[] frameWords;
	private short wordCount;
	private byte[] cellIdxBytes;
	private short cellCount;
	private byte[] cellSizes;
	private short[] cellStarts;
	private int[] entryWords;
	private short entryCount;
	private byte[] pieceIdxBytes;
	public byte[] pieceBytes;
	public short pieceCount;
	public short[] pieceStarts;
	/**
	 * Pairs of shorts: the even word holds a cell index in bits 0-9 and a length in bits 10-14,
	 * and the odd word holds four nibbles read by hasLink and linkNibble0-3.
	 */
	public short[] links;
	private short linkCount;
	private short[] groupsA;
	private short[] groupsB;
	private short groupCountA;
	private short groupCountB;
	private byte[] blockBytes;
	public short count;
	private short blockCount;

	/**
	 * The returned arrays are shared by all sheets and overwritten by the next getScratch call
	 * with the same mode.
	 */
	private static short[] scratchB = new short[4];
	private static short[] scratchA = new short[4];

	public SpriteSheet() {
	}

	public static final void setTables(Frame[] t) {
		tables = t;
	}

	public static final Frame[] getTables() {
		return tables;
	}

	public final void drawWithShortAlts(Graphics g, int piece, short[] alts, int cell, int flags, boolean flag, short[] palette) {
		drawWithAlts(g, piece, alts[0], cell, flags, flag, palette);
	}

	public final void drawWithAlts(Graphics g, int piece, int pack, int cell, int flags, boolean flag, short[] palette) {
		// A null palette falls back to defaultIndices, which copyDefaults creates all zero, so
		// every slot uses its base table with offset 0.
		if (palette == null) {
			palette = defaultIndices;
		}
		for (int i = 0; i < count; i++) {
			// high byte picks an alternative table, low byte is passed on to it
			int blockIdx = (palette[i] >> 8) & 0xFF;
			int offset = palette[i] & 0xFF;
			// For a palette value of 0x0203, blockIdx 2 selects secondaryAlts[i][1], and offset 3
			// is passed to applyPalette together with the base table.
			curIndices[i] = blockIdx == 0 ? baseIndices[i] : secondaryAlts[i][blockIdx - 1];
			tables[curIndices[i]].applyPalette(tables[baseIndices[i]], offset);
		}
		drawCell(g, piece, pack, cell, flags, flag);
	}

	public final void drawCell(Graphics g, int piece, int pack, int cell, int flags, boolean flag) {
		// Only the even link word at position pack is used; its low ten bits pick the cell whose
		// entries start at cellStarts[packIdx] and number cellSizes[packIdx].
		int base = pieceStarts[piece];
		int packIdx = (links[base + (pack << 1)] >> 0) & 0x3FF;
		int packStart = cellStarts[packIdx];
		int packSize = cellSizes[packIdx];

		for (int j = 0; j < packSize; j++) {
			// entry bits: 28-30 transform, 18-27 frame, 9-17 signed x, 0-8 signed y
			int entry = entryWords[packStart + j];
			int frame = (entry >> 18) & 0x3FF;
			int rawX = (entry >> 9) & 0x1FF;
			int rawY = entry & 0x1FF;
			int alt = (entry >> 28) & 0x7;
			// Sign-extends the 9-bit fields: raw 0x1FF becomes -1 and 0x100 becomes -256.
			if ((rawX & 0x100) != 0) {
				rawX |= 0xFFFFFE00;
			}
			if ((rawY & 0x100) != 0) {
				rawY |= 0xFFFFFE00;
			}
			// The high half of the frame word is the base table number and the low half is the
			// sub-frame within that table.
			int tableIdx = (frameWords[frame] >> 16) & 0xFFFF;
			int sub = frameWords[frame] & 0xFFFF;
			Frame table = findFrameTable(tableIdx);
			if (flag) {
				// mirror horizontally: swap each transform for its mirrored one
				alt = alt == 0 ? 4 : alt == 4 ? 0 : alt == 2 ? 5 : alt == 5 ? 2 : alt == 1 ? 6 : alt == 6 ? 1 : alt == 3 ? 7 : alt == 7 ? 3 : alt;
				if (alt == 6 || alt == 7) {
					// Mirroring puts the frame's far edge at -rawX: rawX 10 with width 16 gives
					// -26. Transforms 6 and 7 use the frame height for that edge instead.
					rawX = -rawX - table.frameHeight(sub);
				} else {
					rawX = -rawX - table.frameWidth(sub);
				}
			}
			// cell and flags are added to each entry's offsets as the top-left anchor position.
			table.drawFrame(g, sub, cell + rawX, flags + rawY, Graphics.LEFT | Graphics.TOP, alt);
		}
	}

	private Frame findFrameTable(int tableIdx) {
		// Linear search for the slot whose base table is tableIdx; the table number must be one of
		// baseIndices.
		int i = 0;
		while (i < count && baseIndices[i] != tableIdx) {
			i++;
		}
		return tables[curIndices[i]];
	}

	public final short[] copyDefaults() {
		// The defaults are created zero-filled on the first call; each call returns a new copy
		// that the caller can change without touching them.
		if (defaultIndices == null) {
			defaultIndices = new short[count];
		}
		short[] result = new short[count];
		System.arraycopy(defaultIndices, 0, result, 0, count);
		return result;
	}

	public final short[] getScratch(byte mode, int piece, int index) {
		// Mode 1 reads the first byte and mode 2 the second byte of the cell's index pair, then
		// copies that group's four shorts; e.g. byte 3 in mode 1 copies groupsA[12..15]. Any other
		// mode returns null.
		int base = pieceStarts[piece];
		int idx = (links[base + (index << 1)] >> 0) & 0x3FF;
		switch (mode) {
			case 1:
				System.arraycopy(groupsA, (cellIdxBytes[idx << 1] & 0xFF) << 2, scratchA, 0, 4);
				return scratchA;
			case 2:
				System.arraycopy(groupsB, (cellIdxBytes[(idx << 1) + 1] & 0xFF) << 2, scratchB, 0, 4);
				return scratchB;
			default:
				return null;
		}
	}

	public final boolean hasLink(int piece, int index) {
		return links[pieceStarts[piece] + (index << 1) + 1] != 0;
	}

	public final int linkNibble0(int piece, int index) {
		return links[pieceStarts[piece] + (index << 1) + 1] & 0xF;
	}

	public final int linkNibble1(int piece, int index) {
		return (links[pieceStarts[piece] + (index << 1) + 1] & 0xF0) >> 4;
	}

	public final int linkNibble2(int piece, int index) {
		return (links[pieceStarts[piece] + (index << 1) + 1] & 0xF00) >> 8;
	}

	public final int linkNibble3(int piece, int index) {
		return (links[pieceStarts[piece] + (index << 1) + 1] & 0xF000) >> 12;
	}

	public final int totalCells(int piece) {
		// Sums the lengths in bits 10-14 of the piece's even link words, whose count is
		// pieceBytes[piece].
		int result = 0;
		for (int i = 0; i < pieceBytes[piece]; i++) {
			result += (links[pieceStarts[piece] + (i << 1)] >> 10) & 0x1F;
		}
		return result;
	}

	public final int cellIndexAt(int piece, short[] cursor) {
		// Turns a cursor into a running index: with lengths 3 and 4, cursor {1, 2} gives 3 + 2 =
		// 5.
		int result = 0;
		for (int i = 0; i < cursor[0]; i++) {
			result += (links[pieceStarts[piece] + (i << 1)] >> 10) & 0x1F;
		}
		return result + cursor[1];
	}

	public final boolean isLastCell(int piece, short[] cursor) {
		// True when the cursor is on the piece's final position, as counted by totalCells.
		int total = totalCells(piece);
		return cellIndexAt(piece, cursor) == total - 1;
	}

	public final int cellCountOf(int piece) {
		return pieceBytes[piece];
	}

	public final int cellSizeAt(int piece, int index) {
		return (links[pieceStarts[piece] + (index << 1)] >> 10) & 0x1F;
	}

	public final void advanceCursor(short piece, short[] cursor) {
		// Steps one position, moves to the next link when the length is reached, and returns to
		// {0, 0} after the last link; with lengths 3 and 4, {0, 2} becomes {1, 0} and {1, 3}
		// becomes {0, 0}.
		cursor[1]++;
		if (cursor[1] < ((links[pieceStarts[piece] + (cursor[0] << 1)] >> 10) & 0x1F)) {
			return;
		}
		cursor[1] = 0;
		cursor[0]++;
		if (cursor[0] < pieceBytes[piece]) {
			return;
		}
		cursor[0] = 0;
	}

	public static final SpriteSheet load(DataInputStream dis) throws Exception {
		// The stream must hold the arrays in exactly this order, with each count read just before
		// its data.
		SpriteSheet pack = new SpriteSheet();
		pack.count = dis.readShort();
		pack.baseIndices = new short[pack.count];
		pack.curIndices = new short[pack.count];
		pack.primaryAlts = new short[pack.count][];
		pack.secondaryAlts = new short[pack.count][];

		for (int i = 0; i < pack.count; i++) {
			pack.baseIndices[i] = dis.readShort();
			pack.curIndices[i] = pack.baseIndices[i];
		}

		for (int i = 0; i < pack.count; i++) {
			int n = dis.readShort();
			pack.primaryAlts[i] = new short[n];
			for (int j = 0; j < n; j++) {
				pack.primaryAlts[i][j] = dis.readShort();
			}
		}

		for (int i = 0; i < pack.count; i++) {
			// Secondary alternative counts are single bytes, unlike the short counts read above.
			int n = dis.readByte();
			pack.secondaryAlts[i] = new short[n];
			for (int j = 0; j < n; j++) {
				pack.secondaryAlts[i][j] = dis.readShort();
			}
		}

		pack.wordCount = dis.readShort();
		pack.frameWords = new int[pack.wordCount];
		for (int i = 0; i < pack.wordCount; i++) {
			pack.frameWords[i] = dis.readInt();
		}

		pack.cellCount = dis.readShort();
		pack.cellIdxBytes = new byte[pack.cellCount << 1];
		dis.readFully(pack.cellIdxBytes);
		pack.cellSizes = new byte[pack.cellCount];
		dis.readFully(pack.cellSizes);
		// The start tables hold one more entry than their count.
		pack.cellStarts = new short[pack.cellCount + 1];
		for (int i = 0; i < pack.cellStarts.length; i++) {
			pack.cellStarts[i] = dis.readShort();
		}

		pack.entryCount = dis.readShort();
		pack.entryWords = new int[pack.entryCount];
		for (int i = 0; i < pack.entryCount; i++) {
			pack.entryWords[i] = dis.readInt();
		}

		pack.pieceCount = dis.readShort();
		pack.pieceIdxBytes = new byte[pack.pieceCount];
		dis.readFully(pack.pieceIdxBytes);
		pack.pieceBytes = new byte[pack.pieceCount];
		dis.readFully(pack.pieceBytes);
		pack.pieceStarts = new short[pack.pieceCount + 1];
		for (int i = 0; i < pack.pieceStarts.length; i++) {
			pack.pieceStarts[i] = dis.readShort();
		}

		pack.linkCount = dis.readShort();
		pack.links = new short[pack.linkCount << 1];
		for (int i = 0; i < pack.links.length; i++) {
			pack.links[i] = dis.readShort();
		}

		pack.groupCountA = dis.readShort();
		pack.groupCountB = dis.readShort();
		pack.groupsA = new short[pack.groupCountA << 2];
		pack.groupsB = new short[pack.groupCountB << 2];

		for (int i = 0; i < pack.groupsA.length; i++) {
			pack.groupsA[i] = dis.readShort();
		}
		for (int i = 0; i < pack.groupsB.length; i++) {
			pack.groupsB[i] = dis.readShort();
		}

		pack.blockCount = dis.readShort();
		// Each block is five bytes.
		pack.blockBytes = new byte[pack.blockCount * 5];
		dis.readFully(pack.blockBytes);

		// Creates the zero default palette that drawWithAlts uses when it is given null.
		pack.copyDefaults();
		return pack;
	}

	public final void markBits(long[] bits) {
		// Sets one bit for each base and secondary table index in a bitset of 64-bit words; index
		// 70 sets bit 6 of bits[1]. bits must be long enough for the largest index.
		for (int i = 0; i < baseIndices.length; i++) {
			bits[baseIndices[i] / 64] |= 1L << (baseIndices[i] % 64);
			for (int j = 0; j < secondaryAlts[i].length; j++) {
				bits[secondaryAlts[i][j] / 64] |= 1L << (secondaryAlts[i][j] % 64);
			}
		}
	}

	public final void releaseData() {
		// Drops the cell, entry, link and group data but keeps the table index arrays. After this
		// call, only markBits and copyDefaults still work among the methods that read this data.
		frameWords = null;
		cellIdxBytes = null;
		cellSizes = null;
		entryWords = null;
		pieceIdxBytes = null;
		pieceBytes = null;
		links = null;
		groupsA = null;
		groupsB = null;
		blockBytes = null;
	}
}
