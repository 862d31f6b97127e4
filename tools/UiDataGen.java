/*
 * UiDataGen: writes the UI layout data (src/main/resources/uidata_n73.bin, read by
 * GameMenu.loadDataFile/buildLayoutCache) and the placeholder UI pictures
 * (src/main/resources/ui_Res.bin, read by GameMenu.loadPicFile). The pictures are
 * placeholder art: four plain one-colour 48x48 PNG blocks.
 *
 * Run from the repository root:
 *   javac -d /tmp/uigen tools/UiDataGen.java && java -cp /tmp/uigen UiDataGen
 *
 * Rectangles are given here as screen rectangles {x, y, w, h}; the file stores each one
 * as a placeholder piece {-n, 0, 0, 0, w, h} placed at its centre relative to (120, 160),
 * so buildLayoutCache gives back {-n, x, y, w, h}. Layout key = id << 16 | state << 8 | frame.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

public class UiDataGen
{
	/**
	 * The output directory is a relative path, so both files land under the working directory from
	 * which the tool is run.
	 */
	static final String DIR = "src/main/resources/";
	/**
	 * Picture i of ui_Res.bin is filled with COLORS[i], so the first argument of pic() must be an
	 * index from 0 to 3.
	 */
	static final int[] COLORS = {0xFFE040, 0x80C0FF, 0xF0B090, 0xB0B0B0}; // yellow, blue, skin, grey
	/**
	 * Each picture is IMG by IMG pixels, and every pic() size used in define fits inside it, the
	 * largest being 44x22 and 28x36.
	 */
	static final int IMG = 48;

	/**
	 * This is the piece table, written first in uidata_n73.bin, and layouts refer to a piece by
	 * its position in this list.
	 */
	static List<short[]> subs = new ArrayList<short[]>();
	/**
	 * Maps a size key to its index in subs, so that equal pieces are stored only once.
	 */
	static Map<String, Integer> subIndex = new HashMap<String, Integer>();
	/**
	 * Counts the distinct placeholder sizes seen so far, so the nth new size is stored with id -n.
	 */
	static int placeholders;
	/**
	 * A TreeMap keeps the keys sorted, which lets write() take the highest layout id from
	 * lastKey().
	 */
	static TreeMap<Integer, short[]> frames = new TreeMap<Integer, short[]>();

	/**
	 * Returns the index already stored for key if there is one, and in that case the data argument
	 * is ignored.
	 */
	static int sub(String key, short[] data)
	{
		Integer i = subIndex.get(key);
		if (i == null)
		{
			i = subs.size();
			subs.add(data);
			subIndex.put(key, i);
		}
		return i;
	}

	/**
	 * The counter is raised before sub() builds the array, so a new size carries the new number;
	 * for example, the first ph(240, 320) gives id -1 and a later ph(80, 6) gives id -2. A
	 * repeated size returns the first index, and the array built on that call is thrown away.
	 */
	static int ph(int w, int h)
	{
		String key = "ph" + w + "x" + h;
		if (!subIndex.containsKey(key))
		{
			placeholders++;
		}
		return sub(key, new short[] {(short) -placeholders, 0, 0, 0, (short) w, (short) h});
	}

	/**
	 * A picture piece has five shorts {picture, 0, 0, w, h}, while a placeholder has six.
	 */
	static int pic(int img, int w, int h)
	{
		return sub("pic" + img + ":" + w + "x" + h, new short[] {(short) img, 0, 0, (short) w, (short) h});
	}

	static int[] r(int... v)
	{
		return v;
	}

	/**
	 * The first pass sums the lengths and the second copies the parts in the order given.
	 */
	static int[] cat(int[]... parts)
	{
		int n = 0;
		for (int[] p : parts)
		{
			n += p.length;
		}
		int[] out = new int[n];
		n = 0;
		for (int[] p : parts)
		{
			System.arraycopy(p, 0, out, n, p.length);
			n += p.length;
		}
		return out;
	}

	// count rects {x + i*dx, y + i*dy, w, h}
	static int[] rows(int x, int y, int w, int h, int count, int dx, int dy)
	{
		// For example, rows(8, 12, 32, 32, 3, 76, 0) gives three 32x32 rectangles at x = 8, 84 and
		// 160.
		int[] out = new int[count * 4];
		for (int i = 0; i < count; i++)
		{
			System.arraycopy(r(x + i * dx, y + i * dy, w, h), 0, out, i * 4, 4);
		}
		return out;
	}

	// rects (x, y, w, h quads, screen coordinates) then pictures (piece, px, py triples, relative to the draw point)
	static void put(int key, int[] rects, int... pics)
	{
		// Each rectangle becomes one triple {piece, px, py}, and pics is copied as it is, so it is
		// expected to hold whole triples.
		short[] f = new short[rects.length / 4 * 3 + pics.length];
		int k = 0;
		for (int i = 0; i < rects.length; i += 4)
		{
			int w = rects[i + 2];
			int h = rects[i + 3];
			f[k++] = (short) ph(w, h);
			// This is the centre offset. FULL {0, 0, 240, 320} gives (0 + 120 - 120, 0 + 160 -
			// 160) = (0, 0), and TOP {80, 3, 80, 6} gives (0, -154); for an odd width or height,
			// >> 1 drops the half pixel.
			f[k++] = (short) (rects[i] + (w >> 1) - 120);
			f[k++] = (short) (rects[i + 1] + (h >> 1) - 160);
		}
		for (int p : pics)
		{
			f[k++] = (short) p;
		}
		// Each key may be defined only once, so a second put for the same key stops generation.
		if (frames.put(key, f) != null)
		{
			throw new IllegalStateException("layout " + key + " defined twice");
		}
	}

	static void define()
	{
		// none is used for layouts that hold only pictures and no rectangles.
		int[] none = {};
		int[] FULL = r(0, 0, 240, 320), TOP = r(80, 3, 80, 6), BOT = r(80, 311, 80, 6);
		int[] TABBAR = r(4, 8, 232, 40), TABS = rows(8, 12, 32, 32, 3, 76, 0), NAMES = rows(42, 20, 40, 16, 3, 76, 0);

		// id 0: drawn pieces. state 0 portraits, 1 names, 2 corners/arrows/pointer, 3 raised/sunken
		// decorations, 5 status menu labels, 8 tab backgrounds, 10 battle commands.
		for (int i = 0; i < 3; i++)
		{
			// Key i is id 0, state 0, frame i; 256 + i is state 1, frame i.
			put(i, none, pic(2, 24, 24), 0, 0);
			put(256 + i, none, pic(3, 36, 12), 0, 0);
		}
		for (int i = 0; i < 4; i++)
		{
			put(512 + i, none, pic(1, 6, 6), 0, 0);
		}
		put(516, none, pic(0, 8, 8), 0, 0);
		put(517, none, pic(0, 10, 8), 0, 0);
		put(519, none, pic(0, 8, 10), 6, 0);
		put(768, none, pic(1, 40, 4), 0, 0);
		put(769, none, pic(3, 40, 4), 0, 0);
		for (int i = 0; i < 6; i++)
		{
			put(1280 + i, none, pic(3, 32, 12), 0, 0);
		}
		put(2055, none, pic(0, 30, 30), 0, 0);
		put(2056, none, pic(1, 30, 30), 0, 0);
		for (int i = 0; i < 5; i++)
		{
			put(2560 + i, none, pic(3, 20, 20), 0, 0);
			put(2566 + i, none, pic(0, 24, 8), 0, 0);
		}

		// id 1: menu screens
		int[] labels = new int[30];
		for (int i = 0; i < 10; i++)
		{
			// Each label triple places the piece at (-84, 58 + 25i + 10 - 160), which is the
			// vertical centre of row i of the 20-high rows starting at y 58. For i = 0 this gives
			// -92.
			System.arraycopy(r(pic(3, 40, 12), -84, 58 + i * 25 + 10 - 160), 0, labels, i * 3, 3);
		}
		// 65536 is 1 << 16, that is id 1, state 0, frame 0.
		put(65536, cat(FULL, TABBAR, TOP, BOT, TABS, NAMES, rows(72, 58, 156, 20, 10, 0, 25)), labels);
		put(65792, cat(FULL, TOP, BOT, r(20, 284, 200, 20, 12, 12, 32, 32, 50, 20, 56, 16),
				rows(12, 56, 28, 28, 5, 0, 32), r(48, 56, 184, 88, 54, 60, 172, 80, 136, 18, 92, 20)));
		int[] cells = new int[0];
		// This builds a grid of 4 rows of 6 cells, 24 rectangles in all, row by row.
		for (int row = 0; row < 4; row++)
		{
			cells = cat(cells, rows(50, 154 + row * 28, 26, 26, 6, 28, 0));
		}
		put(65793, cat(r(44, 148, 192, 128), cells, r(220, 154, 10, 110)));
		cells = new int[0];
		for (int row = 0; row < 4; row++)
		{
			cells = cat(cells, rows(14, 46 + row * 32, 30, 30, 6, 32, 0));
		}
		put(66048, cat(FULL, TOP, BOT, r(8, 40, 224, 136, 8, 184, 224, 120), cells,
				r(212, 46, 12, 126, 14, 190, 212, 108, 40, 12, 100, 20, 16, 12, 20, 20, 144, 12, 20, 20,
						170, 12, 62, 20)));
		put(66049, r(30, 130, 180, 60));
		put(66304, cat(FULL, TABBAR, TOP, BOT, TABS, NAMES, rows(12, 56, 30, 30, 6, 0, 36),
				r(50, 56, 182, 226, 50, 286, 182, 20, 56, 62, 170, 214)));
		put(66560, cat(FULL, TOP, BOT, r(60, 12, 120, 20), rows(12, 40, 196, 24, 5, 0, 26),
				r(214, 40, 14, 128, 8, 176, 224, 126, 14, 182, 212, 114)));
		put(66816, cat(r(30, 30, 180, 260, 80, 34, 80, 8, 80, 278, 80, 8, 40, 46, 160, 226),
				rows(50, 54, 140, 30, 6, 0, 36)));
		put(66817, none, pic(0, 44, 22), 0, 0);
		put(66818, none, pic(1, 44, 22), 0, 0);
		put(67072, cat(FULL, TOP, BOT, rows(40, 40, 168, 24, 6, 0, 28), rows(12, 40, 24, 24, 6, 0, 28),
				r(214, 40, 14, 164, 8, 214, 224, 88, 140, 12, 92, 20)));
		put(67073, none, pic(0, 4, 16), -86, 0);
		put(67074, none, pic(1, 40, 2), -60, 11, pic(1, 40, 2), -20, 11, pic(1, 40, 2), 20, 11,
				pic(1, 40, 2), 60, 11);
		put(67328, cat(r(50, 70, 140, 180), rows(60, 84, 120, 26, 5, 0, 32)));
		put(67584, cat(r(0, 240, 240, 80, 0, 282, 240, 38), rows(8, 288, 40, 28, 5, 46, 0),
				r(40, 242, 196, 38, 6, 245, 32, 32, 44, 243, 80, 16, 128, 248, 104, 6, 44, 261, 80, 16,
						128, 266, 104, 6)));
		put(67840, cat(r(0, 148, 240, 90, 0, 94, 240, 52), rows(6, 152, 20, 20, 4, 0, 21),
				rows(30, 152, 124, 20, 4, 0, 21), rows(158, 152, 56, 20, 4, 0, 21), r(220, 152, 12, 82)));
		put(67841, none, pic(0, 4, 16), -64, 0);
		put(67842, none, pic(1, 4, 16), -64, 0);
		put(68352, cat(FULL, TOP, BOT, r(164, 102, 68, 20, 12, 24, 84, 24, 144, 24, 84, 24, 84, 66, 72, 24,
				104, 14, 32, 44, 8, 102, 84, 20, 96, 102, 64, 20, 8, 132, 224, 140),
				rows(14, 140, 192, 28, 4, 0, 32), r(212, 140, 14, 124)));
		put(68353, r(40, 130, 160, 64, 52, 170, 136, 12, 52, 140, 136, 20));
		put(68354, none, pic(3, 28, 36), 0, 0);

		// id 2: battle panel, party status (relative to 131072[1]), buy list, buy dialog, banner
		put(131072, r(0, 240, 240, 80, 2, 242, 236, 76));
		put(131073, cat(rows(23, 4, 32, 32, 3, 78, 0), rows(6, 42, 66, 6, 3, 78, 0),
				rows(6, 54, 66, 6, 3, 78, 0), rows(6, 66, 66, 6, 3, 78, 0)));
		put(131074, cat(r(8, 40, 224, 194), rows(16, 48, 208, 22, 4, 0, 24), r(112, 148, 16, 12, 16, 166, 208, 60)));
		put(131075, r(20, 80, 200, 160, 28, 92, 184, 20, 28, 118, 184, 20, 28, 144, 184, 20, 28, 170, 184, 20,
				84, 120, 40, 16, 28, 196, 184, 20, 80, 84, 80, 6, 80, 226, 80, 6, 60, 120, 16, 16, 128, 120, 16, 16));
		put(131076, r(0, 124, 240, 56));

		// id 3: dialogs (portrait left / right), message box, battle results
		put(196608, r(4, 228, 232, 88, 8, 202, 88, 22, 222, 302, 8, 8, 8, 122, 80, 80));
		put(196609, r(4, 228, 232, 88, 144, 202, 88, 22, 222, 302, 8, 8, 152, 122, 80, 80));
		put(196610, r(24, 124, 192, 72));
		put(196611, r(20, 40, 200, 180));

		// id 4: battle places, frames 0-3 players (right), 4-7 enemies (left); unit centres
		int[][] places = {{188, 150}, {176, 122, 200, 178}, {180, 104, 204, 150, 180, 196},
				{172, 100, 204, 130, 172, 172, 204, 202}};
		// Side 0 uses the centres as given and side 1 mirrors x about 240. places[n] holds n + 1
		// centres, and each pair of ints becomes one 32x48 rectangle of four ints, hence the
		// length * 2. For example, side 1 with n = 0 gives cx = 52 and the rectangle {36, 126, 32,
		// 48}.
		for (int side = 0; side < 2; side++)
		{
			for (int n = 0; n < 4; n++)
			{
				int[] rs = new int[places[n].length * 2];
				for (int k = 0; k < places[n].length; k += 2)
				{
					// With k stepping by 2, k * 2 equals 4 * (k / 2), the slot for unit k / 2.
					int cx = side == 0 ? places[n][k] : 240 - places[n][k];
					System.arraycopy(r(cx - 16, places[n][k + 1] - 24, 32, 48), 0, rs, k * 2, 4);
				}
				put(262144 + side * 4 + n, rs);
			}
		}

		// id 8: title, label box plus left/right arrows
		put(524288, r(70, 252, 100, 24), pic(0, 8, 12), -58, 104, pic(0, 8, 12), 58, 104);
	}

	static void write() throws IOException
	{
		define();
		// The 1x1 filler piece is added after define, so it sits after every layout piece in subs.
		// It fills each frame or id with no layout, such as key 518 or ids 5 to 7.
		int filler = pic(3, 1, 1);
		int ids = (frames.lastKey() >> 16) + 1;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The layout file holds the piece count and each piece, then the id count; for each id it
		// holds a state count, and for each state a frame count and that many frames. Every piece
		// and frame is a short length followed by that many shorts.
		out.writeShort(subs.size());
		for (short[] s : subs)
		{
			writeShorts(out, s);
		}
		out.writeShort(ids);
		for (int id = 0; id < ids; id++)
		{
			// Starting at 1 means an id with no keys still writes one state holding one filler
			// frame.
			int states = 1;
			for (int key : frames.keySet())
			{
				if (key >> 16 == id)
				{
					states = Math.max(states, (key >> 8 & 0xff) + 1);
				}
			}
			out.writeShort(states);
			for (int st = 0; st < states; st++)
			{
				int count = 1;
				for (int key : frames.keySet())
				{
					// Comparing key >> 8 checks the id and the state together.
					if (key >> 8 == (id << 8 | st))
					{
						count = Math.max(count, (key & 0xff) + 1);
					}
				}
				out.writeShort(count);
				for (int fr = 0; fr < count; fr++)
				{
					short[] f = frames.get(id << 16 | st << 8 | fr);
					writeShorts(out, f != null ? f : new short[] {(short) filler, 0, 0});
				}
			}
		}
		new File(DIR).mkdirs();
		writeFile("uidata_n73.bin", bytes.toByteArray());

		// Resetting bytes lets the same DataOutputStream write the second file from an empty
		// buffer.
		bytes.reset();
		// The picture file starts with two shorts that both equal the picture count. Each picture
		// then follows as a short index, an int byte length and the PNG bytes.
		out.writeShort(COLORS.length);
		out.writeShort(COLORS.length);
		for (int i = 0; i < COLORS.length; i++)
		{
			BufferedImage img = new BufferedImage(IMG, IMG, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < IMG; y++)
			{
				for (int x = 0; x < IMG; x++)
				{
					img.setRGB(x, y, COLORS[i]);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			out.writeShort(i);
			out.writeInt(png.size());
			out.write(png.toByteArray());
		}
		writeFile("ui_Res.bin", bytes.toByteArray());
	}

	/**
	 * Each array is written with its length first, so a reader knows how many shorts follow.
	 */
	static void writeShorts(DataOutputStream out, short[] s) throws IOException
	{
		out.writeShort(s.length);
		for (short v : s)
		{
			out.writeShort(v);
		}
	}

	static void writeFile(String name, byte[] data) throws IOException
	{
		// Any file already at this path is overwritten.
		FileOutputStream f = new FileOutputStream(DIR + name);
		f.write(data);
		f.close();
		System.out.println("wrote " + DIR + name + " (" + data.length + " bytes)");
	}

	public static void main(String[] args) throws IOException
	{
		write();
	}
}
