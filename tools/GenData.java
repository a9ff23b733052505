import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the data files of the game into src/main/resources: the resource packs named as in
 * SceneController.readResource, the index /INDEX that it reads (11 bytes per resource id: pack,
 * one unused byte, big-endian size, big-endian offset) and the blank /menu_bg.png.
 *
 * Sources: tools/texts.txt (resource 4), the placeholder sprites and sounds made here, and the
 * courses of CourseData.addCourses. Run from the repository root:
 *   javac -d /tmp/gen tools/*.java && java -cp /tmp/gen GenData
 */
class GenData {
	static final String OUT = "src/main/resources/";

	static final String[] PACKS = { "SPRITES_GAMELOFT", "SPRITES_MENU", "WORLD_MAP", "SPRITES_GAMEPLAY_GENERAL",
			"SPRITES_GAMEPLAY_PAUSE", "SPRITES_CHARACTERS", "SPRITES_OBJECTS", "SPRITES_OBJECTS_BOSS", "SPRITES_AMBIENCE",
			"MINIGAMES", "TILESETS_SHIP", "TILESETS_BEACH", "COURSE_DATA", "TILEMAP_SHIP", "TILEMAP_JUNGLE", "TILEMAP_BOSS",
			"SOUNDS" };

	/** Resource id -> bytes, and resource id -> pack number. */
	static Map<Integer, byte[]> res = new TreeMap<Integer, byte[]>();
	static Map<Integer, Integer> packOf = new HashMap<Integer, Integer>();

	public static void main(String[] args) throws IOException {
		// texts: readStringEntry with a field width of 2, 312 entries read by Geometry state 2
		put(4, 1, texts("tools/texts.txt", 312));

		// sprites: the menu set (GameEngine.updateLoading phase 0, Geometry, loadButtons), the
		// level set (phase 1), the digits 31-32, entitySprites (33-62, 56-57) and sprites2 (58-65) of
		// advanceLoad, and the character sprites of spriteIds
		int[] menu = { 0, 1, 2, 3, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 24, 25, 28 };
		for (int i = 0; i < menu.length; i++) {
			put(menu[i], 1, sprite(menu[i], 4));
		}
		int[] level = { 10, 21, 22, 23, 26 };
		for (int i = 0; i < level.length; i++) {
			put(level[i], 3, sprite(level[i], 4));
		}
		put(27, 4, sprite(27, 4));
		for (int id = 31; id <= 65; id++) {
			put(id, 6, sprite(id, 8));
		}
		for (int id = 75; id <= 80; id++) {
			put(id, 5, sprite(id, 8));
		}

		// sounds: playSound(k) plays resource 151 + k, k = -1 .. 17
		for (int id = 150; id <= 168; id++) {
			put(id, 16, silentWav());
		}

		// courses: level streams, tile maps, entity table 74, map data 70/71, tilesets, data blocks,
		// resources 173-189 and the bonus chunks 69
		Map<Integer, byte[]> courses = new HashMap<Integer, byte[]>();
		CourseData.addCourses(courses);
		for (Iterator<Integer> it = courses.keySet().iterator(); it.hasNext();) {
			Integer id = it.next();
			// put replaces without a check, so this is the only guard against a course id clashing
			// with a text, sprite or sound id.
			if (res.containsKey(id)) {
				throw new IllegalStateException("resource " + id + " is written twice");
			}
			put(id.intValue(), 12, courses.get(id));
		}

		writePacks();
		writeMenuBackground();
	}

	/**
	 * A second put with the same id overwrites both the data and the pack.
	 */
	static void put(int id, int pack, byte[] data) {
		res.put(Integer.valueOf(id), data);
		packOf.put(Integer.valueOf(id), Integer.valueOf(pack));
	}

	/** Each pack holds its resources in rising id order, so a pass in id order reads forward. */
	static void writePacks() throws IOException {
		int maxId = 0;
		for (Iterator<Integer> it = res.keySet().iterator(); it.hasNext();) {
			maxId = Math.max(maxId, it.next().intValue());
		}
		// There is one 11-byte slot for each id from 0 to the largest. An id that was never put
		// keeps a zero slot, which reads as pack 0, size 0, offset 0.
		byte[] index = new byte[(maxId + 1) * 11];
		ByteArrayOutputStream[] packs = new ByteArrayOutputStream[PACKS.length];
		// res is a TreeMap, so ids come in rising order and the offsets inside each pack rise with
		// the id.
		for (Iterator<Integer> it = res.keySet().iterator(); it.hasNext();) {
			Integer id = it.next();
			int pack = packOf.get(id).intValue();
			byte[] data = res.get(id);
			if (packs[pack] == null) {
				packs[pack] = new ByteArrayOutputStream();
			}
			// The offset is this pack's length before the resource is appended, so it must be
			// taken before the write below. Byte at+1 stays 0.
			int at = id.intValue() * 11;
			index[at] = (byte) pack;
			putInt(index, at + 2, data.length);
			putInt(index, at + 6, packs[pack].size());
			packs[pack].write(data);
		}
		new File(OUT).mkdirs();
		for (int p = 0; p < PACKS.length; p++) {
			File f = new File(OUT + PACKS[p]);
			if (packs[p] != null) {
				write(f, packs[p].toByteArray());
			} else {
				// A pack left empty is deleted, so a file from an earlier run does not stay beside
				// the new INDEX.
				f.delete();
			}
		}
		write(new File(OUT + "INDEX"), index);
	}

	static void putInt(byte[] b, int at, int v) {
		b[at] = (byte) (v >> 24);
		b[at + 1] = (byte) (v >> 16);
		b[at + 2] = (byte) (v >> 8);
		b[at + 3] = (byte) v;
	}

	static void write(File f, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	/**
	 * The string table: byte 0 is the field width 2, bytes 1-2 the count, then one 2-byte offset
	 * per entry from byte 3, then the zero-terminated ISO 8859-1 texts that the offsets point at
	 * (counted from the end of the offset table).
	 */
	static byte[] texts(String file, int count) throws IOException {
		String[] text = new String[count];
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
		for (String line; (line = in.readLine()) != null;) {
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			int space = line.indexOf(' ');
			// Each line is "<id> <text>". A line without a space, or with an id outside
			// 0..count-1, throws. A later line with the same id wins.
			text[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
		}
		in.close();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] table = new byte[3 + 2 * count];
		table[0] = 2;
		table[1] = (byte) (count >> 8);
		table[2] = (byte) count;
		for (int i = 0; i < count; i++) {
			// Ids absent from the file get "Text <i>", so every offset points at a terminated
			// string.
			String s = text[i] != null ? text[i] : "Text " + i;
			// Offsets are 2 bytes wide, so the text body must stay under 65536 bytes or later
			// offsets wrap.
			table[3 + 2 * i] = (byte) (body.size() >> 8);
			table[4 + 2 * i] = (byte) body.size();
			body.write(s.getBytes("ISO-8859-1"));
			body.write(0);
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(table);
		all.write(body.toByteArray());
		return all.toByteArray();
	}

	static final int SETS = 4;
	static final int FRAMES = 32;
	static final int ANIMS = 32;
	static final int ANIM_LENGTH = 8;

	/**
	 * A blank placeholder in the Animation format (/tmp/coord/sprite-format.md): SETS palette sets
	 * of one opaque colour, one size x size module centred on the draw point, FRAMES frames that
	 * each show it, and ANIMS animations of ANIM_LENGTH one-tick frames (frames 0 .. ANIM_LENGTH-1).
	 */
	static byte[] sprite(int id, int size) {
		int[] colours = { 0xFFFFFFFF, 0xFFFF4040, 0xFF40C040, 0xFF4060FF, 0xFFFFE040, 0xFFFF40FF, 0xFF40E0E0, 0xFFFF9020 };
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(SETS);
		b.write(1);
		b.write(0);
		b.write(0);
		for (int s = 0; s < SETS; s++) {
			// All sets share one colour chosen by id. For example, id 10 gives 10 % 8 = 2, which
			// is 0xFF40C040.
			u32(b, colours[id % colours.length]);
		}
		u16(b, 1);
		b.write(size);
		b.write(size);
		// These are size*size pixel bytes, all palette index 0. size is also written as a single
		// byte, so it must be at most 255.
		for (int i = 0; i < size * size; i++) {
			b.write(0);
		}
		u16(b, FRAMES);
		for (int f = 0; f < FRAMES; f++) {
			b.write(1);
			b.write(0);
			// For size 8 this is -4, written as 0xFF 0xFC, because write keeps only the low 8
			// bits.
			u16(b, -size / 2);
			u16(b, -size / 2);
			b.write(0);
		}
		u16(b, ANIMS);
		for (int a = 0; a < ANIMS; a++) {
			b.write(ANIM_LENGTH);
		}
		for (int a = 0; a < ANIMS; a++) {
			for (int k = 0; k < ANIM_LENGTH; k++) {
				b.write(k);
				b.write(1);
				b.write(0);
				b.write(0);
				b.write(0);
			}
		}
		return b.toByteArray();
	}

	/** 10 ms of silence: an 8 kHz, 8-bit, mono PCM WAV file. */
	static byte[] silentWav() {
		// 80 samples at 8000 Hz is 10 ms.
		int n = 80;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ascii(b, "RIFF");
		// The RIFF size counts everything after its own 8 bytes: 36 header bytes plus n data
		// bytes.
		le32(b, 36 + n);
		ascii(b, "WAVE");
		ascii(b, "fmt ");
		le32(b, 16);
		le16(b, 1);
		le16(b, 1);
		le32(b, 8000);
		// The byte rate is 8000 samples × 1 channel × 1 byte. The block align below is 1.
		le32(b, 8000);
		le16(b, 1);
		le16(b, 8);
		ascii(b, "data");
		le32(b, n);
		for (int i = 0; i < n; i++) {
			// 0x80 is the midpoint of unsigned 8-bit PCM, which is silence.
			b.write(0x80);
		}
		return b.toByteArray();
	}

	static void writeMenuBackground() throws IOException {
		BufferedImage img = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 220; y++) {
			for (int x = 0; x < 176; x++) {
				img.setRGB(x, y, 0x2E6B30);
			}
		}
		ImageIO.write(img, "png", new File(OUT + "menu_bg.png"));
	}

	static void u16(ByteArrayOutputStream b, int v) {
		// Only the low 16 bits of v survive, and negative values come out in two's complement.
		b.write(v >> 8);
		b.write(v);
	}

	static void u32(ByteArrayOutputStream b, int v) {
		u16(b, v >> 16);
		u16(b, v);
	}

	static void le16(ByteArrayOutputStream b, int v) {
		b.write(v);
		b.write(v >> 8);
	}

	static void le32(ByteArrayOutputStream b, int v) {
		le16(b, v);
		le16(b, v >> 16);
	}

	static void ascii(ByteArrayOutputStream b, String s) {
		for (int i = 0; i < s.length(); i++) {
			b.write(s.charAt(i));
		}
	}
}
