import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the course resources from tools/courses.txt: the level streams, tile layers, entity
 * tables (resource 74), data blocks, tileset sprites 72/73, bonus map data 70/71, bonus chunks
 * (resource 69) and the raw blocks 173..189. GenData calls addCourses; running this class prints
 * the course tables that GameState holds (levelData, levelIds), which must match the resource ids
 * given here. Resource 74 has FRAME_GROUPS groups: GameState.frameParams needs as many rows.
 */
class CourseData {
	/**
	 * A path relative to the working directory, so the tool runs from the project root.
	 */
	static final String SOURCE = "tools/courses.txt";
	/** Level streams get LEVEL_BASE + course number, tile layers LAYER_BASE + 3 * n, data blocks BLOCK_BASE + course number. */
	static final int LEVEL_BASE = 200;
	static final int LAYER_BASE = 220;
	static final int BLOCK_BASE = 260;
	/** Colours of a tileset: bg, green, raised, slope, water, wall. */
	static final int BG = 0, GREEN = 1, RAISED = 2, SLOPE = 3, WATER = 4, WALL = 5, COLOURS = 6;
	/** Frame groups of resource 74: 3 groups of 1 frame (groups 0-1 and 2+ are read differently, Geometry:974-1071). */
	static final int FRAME_GROUPS = 3;

	static class Obj {
		int cat, type, param, flags;
		int[] part;
	}

	static class Course {
		int world, hole, par, tileset, time, ball = 7, number, block = -1;
		int[] heights = new int[0];
		Map objs = new HashMap();
		Map actors = new HashMap();
		List patterns = new ArrayList();
		List decos = new ArrayList();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		List map = new ArrayList();
		int entityOffset;
		byte[] layerA, layerB, layerC;
	}

	static class Bonus {
		int index, theme;
		List pairs = new ArrayList();
		List lines = new ArrayList();
		List polys = new ArrayList();
		List orbs = new ArrayList();
	}

	static List courses = new ArrayList();
	static List bonuses = new ArrayList();
	static Map palettes = new HashMap();
	static List bonusMaps = new ArrayList();

	// ------------------------------------------------------------------ reading courses.txt

	static void load() throws IOException {
		// Loads only once, so build can run from both main and addCourses without duplicating
		// courses.
		if (!courses.isEmpty()) {
			return;
		}
		BufferedReader in = new BufferedReader(new FileReader(SOURCE));
		Course course = null;
		Bonus bonus = null;
		boolean inMap = false;
		String line;
		int lineNo = 0;
		while ((line = in.readLine()) != null) {
			lineNo++;
			// Map lines skip the '#' stripping below, so '#' inside a map is a wall, not a
			// comment; the block ends at a line reading "end".
			if (inMap) {
				if (line.trim().equals("end")) {
					inMap = false;
				} else {
					course.map.add(line.trim());
				}
				continue;
			}
			int hash = line.indexOf('#');
			if (hash >= 0) {
				line = line.substring(0, hash);
			}
			String[] w = line.trim().split("\\s+");
			// A blank or comment-only line splits to one empty word.
			if (w[0].length() == 0) {
				continue;
			}
			String k = w[0];
			try {
				if (k.equals("course")) {
					course = new Course();
					course.world = num(w[1]);
					course.hole = num(w[2]);
					// The position in the file is the course number, which fixes its level stream
					// and data block ids.
					course.number = courses.size();
					courses.add(course);
				} else if (k.equals("par")) {
					course.par = num(w[1]);
				} else if (k.equals("tileset")) {
					course.tileset = num(w[1]);
				} else if (k.equals("time")) {
					course.time = num(w[1]);
				} else if (k.equals("ball")) {
					course.ball = num(w[1]);
				} else if (k.equals("heights")) {
					course.heights = nums(w, 1);
				} else if (k.equals("obj")) {
					Obj o = new Obj();
					o.cat = num(w[2]);
					o.type = num(w[3]);
					o.param = num(w[4]);
					for (int i = 5; i < w.length; i++) {
						String[] kv = w[i].split("=");
						if (kv[0].equals("flags")) {
							o.flags = num(kv[1]);
						} else if (kv[0].equals("part")) {
							o.part = nums(kv[1].split(","), 0);
						} else {
							throw new IOException("unknown obj field " + w[i]);
						}
					}
					// The key is the first character of the letter word; a later obj line with the
					// same letter replaces the earlier one.
					course.objs.put(Character.valueOf(w[1].charAt(0)), o);
				} else if (k.equals("actor")) {
					course.actors.put(Character.valueOf(w[1].charAt(0)), nums(w, 2));
				} else if (k.equals("pattern")) {
					course.patterns.add(nums(w, 1));
				} else if (k.equals("deco")) {
					course.decos.add(nums(w, 1));
				} else if (k.equals("data")) {
					int[] b = nums(w, 1);
					for (int i = 0; i < b.length; i++) {
						course.data.write(b[i]);
					}
				} else if (k.equals("map")) {
					inMap = true;
				} else if (k.equals("bonus")) {
					bonus = new Bonus();
					bonus.index = num(w[1]);
					bonus.theme = num(w[2]);
					// Bonus chunks are written in list order, so their indices must be 0, 1, 2...
					// as they appear.
					if (bonus.index != bonuses.size()) {
						throw new IOException("bonus chunks must come in order");
					}
					bonuses.add(bonus);
				} else if (k.equals("pair")) {
					bonus.pairs.add(nums(w, 1));
				} else if (k.equals("line")) {
					bonus.lines.add(nums(w, 1));
				} else if (k.equals("poly")) {
					bonus.polys.add(nums(w, 1));
				} else if (k.equals("orb")) {
					bonus.orbs.add(nums(w, 1));
				} else if (k.equals("palette")) {
					int[] c = new int[COLOURS];
					for (int i = 0; i < COLOURS; i++) {
						// Colours are parsed as long so 8-digit hex with the top bit set still
						// fits before the cast to int.
						c[i] = (int) Long.parseLong(w[2 + i], 16);
					}
					palettes.put(Integer.valueOf(num(w[1])), c);
				} else if (k.equals("bonusmap")) {
					bonusMaps.add(nums(w, 1));
				} else if (!k.equals("end")) {
					throw new IOException("unknown line");
				}
			} catch (RuntimeException e) {
				throw new IOException(SOURCE + ":" + lineNo + ": " + e);
			} catch (IOException e) {
				throw new IOException(SOURCE + ":" + lineNo + ": " + e.getMessage());
			}
		}
		in.close();
	}

	/**
	 * "0x" means hex read through long, so "0x80000000" gives Integer.MIN_VALUE; anything else is
	 * signed decimal.
	 */
	static int num(String s) {
		if (s.startsWith("0x")) {
			return (int) Long.parseLong(s.substring(2), 16);
		}
		return Integer.parseInt(s);
	}

	/**
	 * All words from index from on; an empty array when there are none.
	 */
	static int[] nums(String[] w, int from) {
		int[] r = new int[w.length - from];
		for (int i = 0; i < r.length; i++) {
			r[i] = num(w[from + i]);
		}
		return r;
	}

	// ------------------------------------------------------------------ terrain

	/** The terrain character of a cell; '.' outside the map. Object letters stand on green. */
	static char cell(Course c, int x, int y) {
		// Rows may differ in length; anything past a row's end counts as outside.
		if (y < 0 || y >= c.map.size() || x < 0 || x >= ((String) c.map.get(y)).length()) {
			return '.';
		}
		char ch = ((String) c.map.get(y)).charAt(x);
		if (".gw#\\/".indexOf(ch) >= 0) {
			return ch;
		}
		return 'g';
	}

	/** Ground height at a grid point, from the course's piecewise-linear function of x + y. */
	static int heightAt(Course c, int s) {
		int[] h = c.heights;
		if (h.length == 0) {
			return 0;
		}
		if (s <= h[0]) {
			return h[1];
		}
		for (int i = 2; i < h.length; i += 2) {
			if (s <= h[i]) {
				return h[i - 1] + (h[i + 1] - h[i - 1]) * (s - h[i - 2]) / (h[i] - h[i - 2]);
			}
		}
		return h[h.length - 1];
	}

	/** Corners 0-3 (points (x,y), (x+1,y), (x+1,y+1), (x,y+1)) and the centre, as Geometry.makeTerrainVertex indexes them. */
	static int[] profile(Course c, int x, int y) {
		// Heights depend only on x + y, so corners 1 and 3 and the centre share s + 1: cell (2, 3)
		// has corners at s 5, 6, 7, 6 and centre 6.
		int s = x + y;
		return new int[] {heightAt(c, s), heightAt(c, s + 1), heightAt(c, s + 2), heightAt(c, s + 1), heightAt(c, s + 1)};
	}

	/**
	 * Side k steps to the neighbour (DX[k], DY[k]): 0 is -y, 1 +x, 2 +y, 3 -x.
	 */
	static final int[] DX = {0, 1, 0, -1};
	static final int[] DY = {-1, 0, 1, 0};

	/** A diagonal cell with no "." around it: the half of sides {3,2} ('\\') or {0,3} ('/') is a wall. */
	static boolean wallHalf(Course c, int x, int y, int s) {
		char ch = cell(c, x, y);
		if (ch != '\\' && ch != '/') {
			return false;
		}
		for (int k = 0; k < 4; k++) {
			if (cell(c, x + DX[k], y + DY[k]) == '.') {
				return false;
			}
		}
		return ch == '\\' ? s == 3 || s == 2 : s == 0 || s == 3;
	}

	/** Whether the cell across side s of (x, y) stops the ball: no ground, a wall block or a wall half. */
	static boolean blocks(Course c, int x, int y, int s) {
		char ch = cell(c, x + DX[s], y + DY[s]);
		// (s + 2) % 4 is the neighbour's side facing back: side 1 of this cell meets side 3 of the
		// next.
		return ch == '.' || ch == '#' || wallHalf(c, x + DX[s], y + DY[s], (s + 2) % 4);
	}

	/** Wall digit per side 0..5 (0 none, 1 wall), packed as Geometry:258-275 unpacks it. */
	static int walls(Course c, int x, int y) {
		char ch = cell(c, x, y);
		int[] d = new int[6];
		for (int s = 0; s < 4; s++) {
			// A water cell takes walls only from its own wall halves, never from blocked
			// neighbours.
			if (ch == '#' || wallHalf(c, x, y, s) || (ch != 'w' && blocks(c, x, y, s))) {
				d[s] = 1;
			}
		}
		if (ch == '\\') {
			d[4] = 1;
		}
		if (ch == '/') {
			d[5] = 1;
		}
		int packed = 0;
		// Base-3 digits with side 0 lowest: walls on sides 0 and 1 give 1 + 3 = 4, and all six
		// give 364.
		for (int s = 5; s >= 0; s--) {
			packed = packed * 3 + d[s];
		}
		return packed;
	}

	/** Colour of the quarter of cell (x, y) next to side s (see tileLayers). */
	static int quarterColour(Course c, int x, int y, int s) {
		char ch = cell(c, x, y);
		if (ch == '.') {
			return BG;
		}
		if (ch == 'w') {
			return WATER;
		}
		if (ch == '#') {
			return WALL;
		}
		if (wallHalf(c, x, y, s)) {
			return WALL;
		}
		if (ch == '\\' || ch == '/') {
			// '\' splits the cell into the halves of sides {3,2} and {0,1}, '/' into {0,3} and {1,2}
			int other = ch == '\\' ? (s == 3 ? 2 : s == 2 ? 3 : s == 0 ? 1 : 0) : (s == 0 ? 3 : s == 3 ? 0 : s == 1 ? 2 : 1);
			if (cell(c, x + DX[s], y + DY[s]) == '.' || cell(c, x + DX[other], y + DY[other]) == '.') {
				return BG;
			}
		}
		int[] p = profile(c, x, y);
		// Only the four corners are compared; the centre does not decide slope.
		if (p[0] != p[1] || p[1] != p[2] || p[2] != p[3]) {
			return SLOPE;
		}
		return p[0] > 0 ? RAISED : GREEN;
	}

	/**
	 * The three tile layers (16x8 tiles, [cols, rows, cells...], GameEngine.loadTileMap). A cell's
	 * diamond covers four half tiles; tile (col, row) holds halves of two cells, split on "\" when
	 * col + row is even and on "/" when it is odd. Layer A stays empty (255), layer B holds the
	 * first half (or the full tile when both halves have one colour), layer C the second half.
	 * Tileset modules: 4 * colour + t for the halves (t 0 "\" lower left, 1 "\" upper right,
	 * 2 "/" lower right, 3 "/" upper left), 4 * COLOURS + colour for full tiles.
	 */
	static void tileLayers(Course c) {
		// Layers are at least 11 x 28 tiles; a cell (x, y) needs column x - y and row x + y + 1.
		int cols = 11;
		int rows = 28;
		for (int y = 0; y < c.map.size(); y++) {
			for (int x = 0; x < ((String) c.map.get(y)).length(); x++) {
				if (cell(c, x, y) != '.') {
					cols = Math.max(cols, x - y + 1);
					rows = Math.max(rows, x + y + 2);
				}
			}
		}
		c.layerA = new byte[2 + cols * rows];
		c.layerB = new byte[2 + cols * rows];
		c.layerC = new byte[2 + cols * rows];
		byte[][] layers = {c.layerA, c.layerB, c.layerC};
		for (int i = 0; i < 3; i++) {
			// Columns and rows are stored as one byte each.
			layers[i][0] = (byte) cols;
			layers[i][1] = (byte) rows;
		}
		for (int r = 0; r < rows; r++) {
			for (int col = 0; col < cols; col++) {
				int a, b, ta, tb;
				if (((col + r) & 1) == 0) {
					// >> floors negative values, so r - col < 0 lands on y = -1, which cell reads
					// as outside. For tile (0, 0): a is side 0 of cell (0, 0) and b is side 2 of
					// cell (0, -1).
					a = quarterColour(c, (col + r) >> 1, (r - col) >> 1, 0);
					b = quarterColour(c, (col + r) >> 1, (r - col - 2) >> 1, 2);
					ta = 0;
					tb = 1;
				} else {
					a = quarterColour(c, (col + r + 1) >> 1, (r - col - 1) >> 1, 3);
					b = quarterColour(c, (col + r - 1) >> 1, (r - 1 - col) >> 1, 1);
					ta = 2;
					tb = 3;
				}
				int i = 2 + r * cols + col;
				c.layerA[i] = (byte) 255;
				// One colour on both halves uses a single full tile in B and leaves C empty.
				if (a == b) {
					c.layerB[i] = (byte) (4 * COLOURS + a);
					c.layerC[i] = (byte) 255;
				} else {
					c.layerB[i] = (byte) (4 * a + ta);
					c.layerC[i] = (byte) (4 * b + tb);
				}
			}
		}
	}

	// ------------------------------------------------------------------ level stream

	/**
	 * One object record (Geometry:313-336 reads bytes 0..10; Entity.init gets the whole record):
	 * [0] layer, [1] x, [2] y, [3] corner 4 (centre), [4] lift, [5..7] offsets, [8] category,
	 * [9] type, [10] param (the ball's heading, a warp's bonus page), [11..14] the initial
	 * Entity flags (little-endian, as GameEngine.readInt reads them); moving parts add [15] frame
	 * and [16] range (in 1/4 cells), [17] speed, [18] offset, [19] mode (GameWorld.attachPart).
	 */
	static byte[] record(int layer, int x, int y, Obj o) {
		byte[] r = new byte[o.part == null ? 15 : 20];
		r[0] = (byte) layer;
		r[1] = (byte) x;
		r[2] = (byte) y;
		// Corner index 4, the centre, as the record layout below gives it.
		r[3] = 4;
		r[8] = (byte) o.cat;
		r[9] = (byte) o.type;
		r[10] = (byte) o.param;
		// The flags go in little-endian, unlike the big-endian level stream around them.
		r[11] = (byte) o.flags;
		r[12] = (byte) (o.flags >> 8);
		r[13] = (byte) (o.flags >> 16);
		r[14] = (byte) (o.flags >> 24);
		if (o.part != null) {
			// Only the first five part values are written; fewer than five throws.
			for (int i = 0; i < 5; i++) {
				r[15 + i] = (byte) o.part[i];
			}
		}
		return r;
	}

	static Obj builtin(Course c, char ch) {
		Obj o = new Obj();
		// These four letters are fixed and take precedence over any obj line with the same letter.
		if (ch == 'B') {
			o.cat = 4;
			o.param = c.ball;
		} else if (ch == 'H') {
			o.cat = 3;
		} else if (ch == '$') {
			o.cat = 1;
		} else if (ch == '*') {
			o.cat = 1;
			o.type = 1;
		} else {
			return null;
		}
		return o;
	}

	/** The level stream as GameEngine step 10 and Geometry.loadLevelData read it (big-endian). */
	static byte[] levelStream(Course c) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Worlds 0, 1, 4 and 5 use layer 0; worlds 2 and 3 use layer 1.
		int layer = c.world % 4 < 2 ? 0 : 1;
		int w = 0;
		int h = c.map.size();
		for (int y = 0; y < h; y++) {
			w = Math.max(w, ((String) c.map.get(y)).length());
		}
		out.writeInt(0);
		out.writeShort(155);
		for (int i = 0; i < 5; i++) {
			out.writeShort(0);
		}
		out.writeShort(c.time);
		out.writeInt(0);
		// profiles and tile types, profile 0 / tile 0 = the flat empty cell
		List profiles = new ArrayList();
		// Entry 0 of both lists is the empty cell, so every '.' cell gets profile 0 and tile id 0.
		profiles.add("0,0,0,0,0");
		List tiles = new ArrayList();
		tiles.add(Integer.valueOf(0));
		int[] ids = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				char ch = cell(c, x, y);
				int flags = 0;
				if (ch != '.') {
					int[] p = profile(c, x, y);
					String key = p[0] + "," + p[1] + "," + p[2] + "," + p[3] + "," + p[4];
					if (!profiles.contains(key)) {
						profiles.add(key);
					}
					// Tile flags: bit 31 set, profile index in bits 0..5, walls (at most 728) in
					// bits 6..15, bit 16 for ground that is not water, 2 << 20 for wall blocks.
					flags = 0x80000000 | profiles.indexOf(key) | walls(c, x, y) << 6;
					if (ch != 'w') {
						flags |= 1 << 16;
					}
					if (ch == '#') {
						flags |= 2 << 20;
					}
				}
				Integer t = Integer.valueOf(flags);
				if (!tiles.contains(t)) {
					tiles.add(t);
				}
				ids[y * w + x] = tiles.indexOf(t);
			}
		}
		// 64 profiles is the most bits 0..5 can index.
		if (profiles.size() > 64 || tiles.size() > 256) {
			throw new IOException("too many profiles or tiles in course " + c.world + " " + c.hole);
		}
		out.writeShort(profiles.size());
		for (int i = 0; i < profiles.size(); i++) {
			String[] p = ((String) profiles.get(i)).split(",");
			for (int k = 0; k < 5; k++) {
				out.writeInt(Integer.parseInt(p[k]));
			}
		}
		out.writeInt(tiles.size());
		for (int i = 0; i < tiles.size(); i++) {
			out.writeInt(((Integer) tiles.get(i)).intValue());
		}
		out.writeInt(1);
		for (int i = 0; i < 4; i++) {
			out.writeInt(0);
		}
		out.writeInt(w);
		out.writeInt(h);
		out.writeInt(w * h);
		for (int i = 0; i < w * h; i++) {
			out.writeShort(ids[i]);
		}
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(0);
		// objects, in map order
		List records = new ArrayList();
		List actors = new ArrayList();
		for (int y = 0; y < h; y++) {
			String row = (String) c.map.get(y);
			for (int x = 0; x < row.length(); x++) {
				Character ch = Character.valueOf(row.charAt(x));
				// Terrain characters are not objects; records follow the map in row-major order.
				if (".gw#\\/".indexOf(row.charAt(x)) >= 0) {
					continue;
				}
				Obj o = builtin(c, row.charAt(x));
				if (o == null) {
					o = (Obj) c.objs.get(ch);
				}
				if (o != null) {
					records.add(record(layer, x, y, o));
				} else if (c.actors.containsKey(ch)) {
					// Each actor adds two entries, its cell and its actor-line values, which is
					// why the count below is size / 2.
					actors.add(new int[] {x, y});
					actors.add(c.actors.get(ch));
				} else {
					throw new IOException("course " + c.world + " " + c.hole + ": no object for '" + ch + "'");
				}
			}
		}
		out.writeShort(records.size());
		for (int i = 0; i < records.size(); i++) {
			// All record lengths come first, then all record bodies.
			out.writeInt(((byte[]) records.get(i)).length);
		}
		for (int i = 0; i < records.size(); i++) {
			out.write((byte[]) records.get(i));
		}
		out.writeByte(0);
		out.writeByte(0);
		// actors (Geometry:514-605): positions in 1/256 cell, then the patterns
		out.writeShort(actors.size() / 2);
		// Patterns are written only when the course has at least one actor.
		if (actors.size() > 0) {
			for (int i = 0; i < actors.size(); i += 2) {
				int[] at = (int[]) actors.get(i);
				int[] a = (int[]) actors.get(i + 1);
				// The centre of the cell in 1/256 cell: x = 3 gives 896.
				out.writeInt(at[0] * 256 + 128);
				out.writeInt(at[1] * 256 + 128);
				out.writeInt(profile(c, at[0], at[1])[4]);
				out.writeByte(a[1]);
				out.writeByte(a[2]);
				out.writeInt(0);
				out.writeByte(layer);
				out.writeByte(0);
				out.writeByte(0);
				out.writeByte(0);
				out.writeByte(a[0]);
				out.writeByte(0);
				out.writeByte(0);
				out.writeByte(0);
			}
			out.writeByte(0);
			out.writeInt(0);
			out.writeShort(c.patterns.size());
			for (int i = 0; i < c.patterns.size(); i++) {
				int[] p = (int[]) c.patterns.get(i);
				// A pattern's count is its value pairs, followed by every raw value as one byte.
				out.writeShort(p.length / 2);
				for (int k = 0; k < p.length; k++) {
					out.writeByte(p[k]);
				}
			}
		}
		out.close();
		return bytes.toByteArray();
	}

	// ------------------------------------------------------------------ resource 74

	/** Frame groups (Geometry:970-1073), then each course's entity table (GameEngine:550-577). */
	static byte[] entityTables() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// FRAME_GROUPS groups, each a count byte of 1 and then 56 zero bytes.
		out.write(FRAME_GROUPS);
		for (int g = 0; g < FRAME_GROUPS; g++) {
			out.write(1);
			for (int i = 0; i < 56; i++) {
				out.write(0);
			}
		}
		int start = out.size();
		for (int n = 0; n < courses.size(); n++) {
			Course c = (Course) courses.get(n);
			// Offsets count from the end of the frame groups, not from the start of the resource.
			c.entityOffset = out.size() - start;
			List first = new ArrayList();
			List second = new ArrayList();
			for (int i = 0; i < c.decos.size(); i++) {
				int[] d = (int[]) c.decos.get(i);
				(d[0] == 0 ? first : second).add(d);
			}
			// Both counts are single bytes; decorations with d[0] == 0 come first, and each then
			// takes 6 bytes with d[2] and d[3] in little-endian.
			out.write(first.size());
			out.write(second.size());
			first.addAll(second);
			for (int i = 0; i < first.size(); i++) {
				int[] d = (int[]) first.get(i);
				out.write(d[1]);
				out.write(d[2]);
				out.write(d[2] >> 8);
				out.write(d[3]);
				out.write(d[3] >> 8);
				out.write(d[4]);
			}
		}
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ sprites and bonus data

	/** A tileset in the Animation format of /tmp/coord/sprite-format.md: one set, 16x8 modules, no frames. */
	static byte[] tileset(int[] colours) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(COLOURS + 1);
		out.write(0);
		out.write(1);
		// Palette entry 0 comes before the course colours, so colour k is palette index k + 1 and
		// pixel value 0 lies outside the shape.
		writeInt(out, 0);
		for (int i = 0; i < COLOURS; i++) {
			writeInt(out, colours[i]);
		}
		// 30 modules: 24 half tiles (4 per colour) and 6 full tiles. Module 13 is colour 3, half
		// 1; module 26 is colour 2, full.
		int modules = 5 * COLOURS;
		out.write(modules >> 8);
		out.write(modules);
		for (int m = 0; m < modules; m++) {
			int k = m < 4 * COLOURS ? m / 4 : m - 4 * COLOURS;
			int t = m < 4 * COLOURS ? m % 4 : -1;
			out.write(16);
			out.write(8);
			for (int py = 0; py < 8; py++) {
				for (int px = 0; px < 16; px++) {
					boolean in;
					// The 16x8 diagonals climb 2 pixels across per row; t 1 is the complement of t
					// 0, and t 3 of t 2, about px + 2 * py = 15.
					if (t == 0) {
						in = px <= 2 * py;
					} else if (t == 1) {
						in = px > 2 * py;
					} else if (t == 2) {
						in = px + 2 * py >= 15;
					} else if (t == 3) {
						in = px + 2 * py < 15;
					} else {
						in = true;
					}
					out.write(in ? k + 1 : 0);
				}
			}
		}
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(0);
		return out.toByteArray();
	}

	/** Bonus map data 70/71 (GameEngine.loadMapData): cols, rows, full tiles in bands of two rows. */
	static byte[] bonusMap(int[] m) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(m[2]);
		out.write(m[3]);
		for (int r = 0; r < m[3]; r++) {
			for (int col = 0; col < m[2]; col++) {
				// Rows 0..1 use colour m[4], rows 2..3 m[5], and so on.
				out.write(4 * COLOURS + ((r >> 1) % 2 == 0 ? m[4] : m[5]));
			}
		}
		return out.toByteArray();
	}

	/** Resource 69 (LevelRenderer.loadChunks / loadLevel), big-endian, x << 16 | y points. */
	static byte[] bonusChunks() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(bonuses.size());
		for (int n = 0; n < bonuses.size(); n++) {
			Bonus b = (Bonus) bonuses.get(n);
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			c.write(b.theme);
			// The count is given in points, two per pair.
			c.write(b.pairs.size() * 2);
			c.write(b.lines.size());
			c.write(b.polys.size());
			c.write(b.orbs.size());
			for (int i = 0; i < b.pairs.size(); i++) {
				int[] p = (int[]) b.pairs.get(i);
				// y fills the low 16 bits: (3, 5) gives 0x00030005.
				writeInt(c, p[0] << 16 | p[1]);
				writeInt(c, p[2] << 16 | p[3]);
			}
			for (int i = 0; i < b.lines.size(); i++) {
				int[] p = (int[]) b.lines.get(i);
				writeInt(c, p[0] << 16 | p[1]);
			}
			for (int i = 0; i < b.polys.size(); i++) {
				int[] p = (int[]) b.polys.get(i);
				c.write((p.length - 1) / 2 + 1);
				c.write(p[0]);
				for (int k = 1; k < p.length; k += 2) {
					writeInt(c, p[k] << 16 | p[k + 1]);
				}
			}
			for (int i = 0; i < b.orbs.size(); i++) {
				int[] p = (int[]) b.orbs.get(i);
				c.write(p[0]);
				writeInt(c, p[1] << 16 | p[2]);
			}
			// Each chunk has a 16-bit big-endian length in front.
			out.write(c.size() >> 8);
			out.write(c.size());
			byte[] chunk = c.toByteArray();
			out.write(chunk, 0, chunk.length);
		}
		return out.toByteArray();
	}

	static void writeInt(ByteArrayOutputStream out, int v) {
		// ByteArrayOutputStream.write keeps only the low 8 bits, so this writes big-endian.
		out.write(v >> 24);
		out.write(v >> 16);
		out.write(v >> 8);
		out.write(v);
	}

	// ------------------------------------------------------------------ ids and output

	/** levelIds row index of a course of worlds 0..3, -1 otherwise (worlds 4, 5 reuse row 3). */
	static int layerNumber(Course c) {
		if (c.world > 3) {
			return -1;
		}
		// Courses of worlds 0..3 are numbered in file order, skipping the others.
		int n = 0;
		for (int i = 0; i < courses.size(); i++) {
			Course o = (Course) courses.get(i);
			if (o == c) {
				return n;
			}
			if (o.world <= 3) {
				n++;
			}
		}
		return -1;
	}

	static Course find(int world, int hole) {
		for (int i = 0; i < courses.size(); i++) {
			Course c = (Course) courses.get(i);
			if (c.world == world && c.hole == hole) {
				return c;
			}
		}
		return null;
	}

	static void put(Map res, int id, byte[] data) {
		// Giving an id twice throws, so id ranges cannot overlap without the build stopping.
		if (res.put(Integer.valueOf(id), data) != null) {
			throw new RuntimeException("resource " + id + " given twice");
		}
	}

	static void build() throws IOException {
		load();
		for (int i = 0; i < courses.size(); i++) {
			Course c = (Course) courses.get(i);
			tileLayers(c);
			// A data block exists only for courses with data lines; others keep -1.
			if (c.data.size() > 0) {
				c.block = BLOCK_BASE + c.number;
			}
		}
		// worlds 4 and 5 draw the tile maps of world 3 holes 0 and 1 (GameEngine:612-649)
		for (int i = 0; i < courses.size(); i++) {
			Course c = (Course) courses.get(i);
			if (c.world >= 4) {
				// World 4 needs course 3 0 and world 5 needs course 3 1 to be defined.
				Course base = find(3, c.world - 4);
				if (!java.util.Arrays.equals(c.layerB, base.layerB) || !java.util.Arrays.equals(c.layerC, base.layerC)) {
					throw new IOException("course " + c.world + " " + c.hole + " must have the ground of course 3 " + (c.world - 4));
				}
			}
		}
		// Called for the entityOffset values main prints; the bytes are discarded here.
		entityTables();
	}

	/** Adds every course resource to res (Integer id -> byte[]). Called by GenData. */
	static void addCourses(Map res) {
		try {
			build();
			for (int i = 0; i < courses.size(); i++) {
				Course c = (Course) courses.get(i);
				put(res, LEVEL_BASE + c.number, levelStream(c));
				int n = layerNumber(c);
				if (n >= 0) {
					put(res, LAYER_BASE + 3 * n, c.layerA);
					put(res, LAYER_BASE + 3 * n + 1, c.layerB);
					put(res, LAYER_BASE + 3 * n + 2, c.layerC);
				}
				if (c.block >= 0) {
					put(res, c.block, c.data.toByteArray());
				}
			}
			put(res, 74, entityTables());
			put(res, 69, bonusChunks());
			for (int i = 0; i < bonusMaps.size(); i++) {
				int[] m = (int[]) bonusMaps.get(i);
				put(res, m[0], bonusMap(m));
				// The tileset id is also the palette key; a bonusmap needs a palette line with
				// that id.
				put(res, m[1], tileset((int[]) palettes.get(Integer.valueOf(m[1]))));
			}
			// GameEngine:438-441 loads 173..189 into tiles[]; nothing reads them
			for (int id = 173; id <= 189; id++) {
				put(res, id, new byte[] {0});
			}
		} catch (IOException e) {
			// addCourses declares no checked exceptions, so errors go out as RuntimeException
			// carrying the message.
			throw new RuntimeException(e.getMessage());
		}
	}

	/** Prints the course tables of GameState (between the course-table markers). */
	public static void main(String[] args) throws IOException {
		build();
		StringBuffer s = new StringBuffer();
		s.append("\t// Courses (tools/courses.txt, written by tools/CourseData.java): levelData[world][hole] =\n");
		s.append("\t// {level stream, tileset, 0, 0, 0, 0, 0, 0, 0, origin x, origin y, par, 0, 0, data block or -1,\n");
		s.append("\t// entity-table offset in resource 74}\n");
		s.append("\tstatic int[][][] levelData = {\n");
		int maxWorld = 0;
		for (int i = 0; i < courses.size(); i++) {
			maxWorld = Math.max(maxWorld, ((Course) courses.get(i)).world);
		}
		for (int w = 0; w <= maxWorld; w++) {
			s.append("\t\t{\n");
			// Holes are read from 0 up to the first gap; later holes are not printed.
			for (int hole = 0; find(w, hole) != null; hole++) {
				Course c = find(w, hole);
				s.append("\t\t\t{").append(LEVEL_BASE + c.number).append(", ").append(c.tileset)
						.append(", 0, 0, 0, 0, 0, 0, 0, 0, 0, ").append(c.par).append(", 0, 0, ").append(c.block).append(", ")
						.append(c.entityOffset).append(find(w, hole + 1) != null ? "},\n" : "}\n");
			}
			s.append(w < maxWorld ? "\t\t},\n" : "\t\t}\n");
		}
		s.append("\t};\n");
		s.append("\t// Tile layers of each hole of worlds 0..3: resources id, id + 1, id + 2 (worlds 4 and 5 use row 3)\n");
		s.append("\tstatic int[][] levelIds = {");
		// Only worlds 0..3 get tile layer rows.
		for (int w = 0; w <= 3; w++) {
			s.append(w == 0 ? "{" : ", {");
			for (int hole = 0; find(w, hole) != null; hole++) {
				s.append(hole == 0 ? "" : ", ").append(LAYER_BASE + 3 * layerNumber(find(w, hole)));
			}
			s.append("}");
		}
		s.append("};\n");
		System.out.print(s);
	}
}
