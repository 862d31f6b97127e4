/*
 * SpriteGen: writes the placeholder sprite data src/main/resources/sprites.bin, read by
 * Game.loadSprites (Frame.load, SpriteSheet.load, LevelData.load; big-endian). The pictures are
 * placeholder art: plain one-colour blocks, one Frame table (one colour) per sprite set.
 *
 * Run from the repository root:
 *   javac -d /tmp/spritegen tools/SpriteGen.java && java -cp /tmp/spritegen SpriteGen
 *
 * Sets: 0 effects/bullets, 1 portraits (pieces 0-2), 2 icons (0-40), 3 monsters, 4-6 heroes
 * (pieces 0-11 as Hero.frameTable uses them). Actors stand with their feet on the point,
 * icons and portraits are centred on it. Bullets: 0 hit spark, 1 flies left, 2 flies right,
 * 3 burst of three.
 */
import java.io.*;
import java.util.*;

public class SpriteGen
{
	/**
	 * A relative path, so the tool must be run from the repository root.
	 */
	static final String FILE = "src/main/resources/sprites.bin";
	// effects orange, portraits skin, icons yellow, monsters purple, heroes blue/red/green
	static final int[] COLORS = {0xFFA030, 0xF0C090, 0xFFE040, 0xA040C0, 0x4060FF, 0xE04040, 0x40C060};
	/**
	 * Indexed by set, in the same order as COLORS.
	 */
	static final int[] MIN_PIECES = {4, 3, 41, 12, 12, 12, 12};
	// 14 values a part: motion, set, piece, -, direction, speed, alt piece, ax, ay, x, y, flags, life, range mode
	static final short[][][] BULLETS = {
		{{0, 0, 0, 0, 0, 0, -1, 0, 0, 0, -16, 0, 0, 0}},
		{{0, 0, 1, 0, 0, 8, -1, 0, 0, 0, -16, 16, 16, 0}},
		{{0, 0, 1, 0, 1, 8, -1, 0, 0, 0, -16, 16, 16, 0}},
		{{0, 0, 2, 0, 0, 4, -1, 0, 0, -6, -16, 16, 12, 0}, {0, 0, 2, 0, 2, 4, -1, 0, 0, 0, -20, 16, 12, 0},
			{0, 0, 3, 0, 1, 4, -1, 0, 0, 6, -16, 16, 12, 0}}};

	// one sprite set: Frame subs "w h", cells "sub x y" (one entry each), pieces (link words: cell | frames << 10, flags)
	static class Set
	{
		List<String> subs = new ArrayList<String>(), cells = new ArrayList<String>();
		List<List<Integer>> pieces = new ArrayList<List<Integer>>();

		/**
		 * Adds k only if it is new and returns the index of its first copy, so equal sizes and
		 * cells are shared.
		 */
		static int idx(List<String> l, String k)
		{
			if (!l.contains(k))
			{
				l.add(k);
			}
			return l.indexOf(k);
		}

		// cells given as {w, h, x, y, frames}; flags go on the first link
		void piece(int flags, int[]... cs)
		{
			List<Integer> p = new ArrayList<Integer>();
			for (int[] c : cs)
			{
				int sub = idx(subs, c[0] + " " + c[1]);
				// The cell index lies in the low 10 bits, so a set must stay under 1024 cells. For
				// example, cell 5 with 4 frames gives 5 | 4 << 10 = 4101.
				p.add(idx(cells, sub + " " + c[2] + " " + c[3]) | c[4] << 10);
				// The size is 1 only right after the first link, so the flags go on that link
				// alone.
				p.add(p.size() == 1 ? flags : 0);
			}
			pieces.add(p);
		}
	}

	static int[] feet(int w, int h, int n)
	{
		// The point is at the bottom centre. For example, 16 × 24 gives an offset of (-8, -24).
		return new int[] {w, h, -w / 2, -h, n};
	}

	static int[] mid(int w, int h, int n)
	{
		return new int[] {w, h, -w / 2, -h / 2, n};
	}

	// attack: three cells of 3 frames, the block reaching forward (left; mirrored when facing right)
	static int[][] attack(int w, int h, int k)
	{
		// k widens the last cell by 2k px and moves its offset the same amount further left.
		return new int[][] {feet(w, h, 3), {w + 4, h - 2, -w / 2 - 4, 2 - h, 3}, {w + 8 + 2 * k, h - 4, -w / 2 - 8 - 2 * k, 4 - h, 3}};
	}

	// pieces 0-11 of Hero.frameTable: 0 stand side, 1 stand up + plain attack (runs up: nibble 2 = 1), 2 stand down,
	// 3/4 walk side/up, 5 walk down + attack variant 1, 6-10 attack/skill variants, 11 hit / run up
	static Set actor(int w, int h)
	{
		// The order of the calls gives the piece numbers 0 to 11, which must match
		// Hero.frameTable.
		Set s = new Set();
		s.piece(0, feet(w, h, 4));
		s.piece(1 << 8, attack(w, h, 0));
		s.piece(0, feet(w, h, 4));
		s.piece(0, feet(w, h, 4), feet(w + 2, h - 2, 4));
		s.piece(0, feet(w, h, 4), feet(w - 2, h - 2, 4));
		s.piece(0, feet(w, h, 3), feet(w + 2, h - 2, 3), feet(w - 2, h, 3));
		for (int k = 1; k <= 5; k++)
		{
			s.piece(0, attack(w, h, k));
		}
		s.piece(0, feet(w - 2, h - 2, 3), feet(w, h, 3));
		return s;
	}

	static Set[] build()
	{
		Set fx = new Set(), face = new Set(), icon = new Set();
		fx.piece(0, mid(6, 6, 4), mid(10, 10, 4), mid(14, 14, 4));
		fx.piece(0, mid(12, 6, 2), mid(10, 8, 2));
		fx.piece(0, mid(8, 8, 3), mid(6, 6, 3));
		fx.piece(0, mid(4, 4, 3), mid(8, 8, 3));
		face.piece(0, mid(32, 32, 4));
		face.piece(0, mid(28, 32, 4));
		face.piece(0, mid(32, 28, 4));
		for (int i = 0; i <= 40; i++)
		{
			icon.piece(0, mid(16, 16, 4));
		}
		// The order gives the set numbers and must match COLORS, MIN_PIECES and the header.
		return new Set[] {fx, face, icon, actor(28, 32), actor(16, 24), actor(16, 24), actor(16, 24)};
	}

	static void write() throws IOException
	{
		Set[] sets = build();
		DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE)));
		o.writeShort(sets.length);
		for (int i = 0; i < sets.length; i++)
		{
			o.writeShort(sets[i].subs.size());
			for (String k : sets[i].subs)
			{
				for (String v : k.split(" "))
				{
					o.writeShort(Integer.parseInt(v));
				}
			}
			// One Frame table per set: its sizes as w h shorts, then its colour.
			o.writeInt(COLORS[i]);
		}
		o.writeShort(sets.length);
		for (int i = 0; i < sets.length; i++)
		{
			Set s = sets[i];
			o.writeShort(1); // one Frame table: its own, no alternatives
			// Table index i is the set's own, so set i is drawn in colour i.
			o.writeShort(i);
			o.writeShort(0);
			o.writeByte(0);
			o.writeShort(s.subs.size()); // frame word j = table i, sub j
			for (int j = 0; j < s.subs.size(); j++)
			{
				o.writeInt(i << 16 | j);
			}
			int nc = s.cells.size();
			o.writeShort(nc);
			// Two zero bytes per cell, then a 1 per cell.
			o.write(new byte[nc * 2]);
			for (int j = 0; j < nc; j++)
			{
				o.writeByte(1);
			}
			// nc + 1 offsets 0 to nc, so entry j covers exactly cell j.
			for (int j = 0; j <= nc; j++)
			{
				o.writeShort(j);
			}
			o.writeShort(nc);
			for (String c : s.cells)
			{
				String[] v = c.split(" ");
				// Sub in bits 18 and up, with x and y as 9-bit two's complement (-256 to 255). For
				// example, -8 becomes 0x1F8.
				o.writeInt(Integer.parseInt(v[0]) << 18 | (Integer.parseInt(v[1]) & 0x1FF) << 9 | Integer.parseInt(v[2]) & 0x1FF);
			}
			int np = s.pieces.size(), at = 0;
			o.writeShort(np);
			o.write(new byte[np]);
			for (List<Integer> p : s.pieces)
			{
				// The number of links per piece. Each link is two shorts.
				o.writeByte(p.size() / 2);
			}
			for (List<Integer> p : s.pieces)
			{
				// Start offsets in shorts into the link list, ending with the total.
				o.writeShort(at);
				at += p.size();
			}
			o.writeShort(at);
			o.writeShort(at / 2);
			for (List<Integer> p : s.pieces)
			{
				for (int v : p)
				{
					o.writeShort(v);
				}
			}
			o.writeShort(0); // groups A, B, blocks
			o.writeShort(0);
			o.writeShort(0);
		}
		o.writeShort(BULLETS.length);
		for (short[][] b : BULLETS)
		{
			o.writeShort(b.length);
			for (short[] part : b)
			{
				for (short v : part)
				{
					o.writeShort(v);
				}
			}
		}
		// Closing flushes the buffer, so the size printed next is the final one.
		o.close();
		System.out.println("wrote " + FILE + ": " + new File(FILE).length() + " bytes");
	}

	public static void main(String[] args) throws IOException
	{
		write();
	}
}
