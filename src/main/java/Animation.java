import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite: palette sets, modules (images), frames made of modules, and animations made of
 * frames. It is parsed from a resource block in this layout (big-endian; u8/s8 one byte,
 * u16/s16 two, u32 four):
 *
 *   u8 setCount, u8 colorsPerSet, u8 mode (0), u8 transparent (0/1)
 *   setCount x colorsPerSet x u32 ARGB             palette of set 0, then set 1, ...
 *   u16 moduleCount
 *   moduleCount x { u8 w, u8 h, w*h x u8 colour index (row-major) }      w, h >= 1
 *   u16 frameCount
 *   frameCount x { u8 partCount, partCount x { u8 module, s16 dx, s16 dy, u8 flags } }
 *   u16 animCount
 *   animCount x u8 length                           aframes of each animation
 *   (sum of lengths) x { u8 frame, u8 duration, s8 ox, s8 oy, u8 flags }
 *
 * A frame drawn at (x, y) draws each part's module with its top-left at (x + dx, y + dy).
 * Flags: bit 0 mirrors horizontally, bit 1 vertically.
 *
 * Example, a blank sprite of one set, one 1x1 module, one frame and one animation:
 *   01 01 00 01  00000000  0001 01 01 00  0001 01 00 0000 0000 00  0001 01 00 01 00 00 00
 */
final class Animation {
	/** Decode buffer that GameEngine allocates. */
	static int[] scratch;
	/** The frame cache that Geometry allocates per slot. */
	static Animation[][] frames;
	static int[][][] frameIndices;
	static int[] frameCounts;
	/** The image transform of each pair of mirror flags. */
	private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

	/** Number of palette sets. */
	int setCount;
	/** Number of modules. */
	int moduleCount;
	/** Module widths and heights. */
	byte[] moduleWidths;
	byte[] moduleHeights;
	/** Module images per set, built when first needed. */
	Image[][] moduleImages;
	int currentSet;
	int mode;
	boolean transparent;
	/** Raw pixels that GameEngine keeps when mode is not 0. */
	int[][][] modulePixels;
	int[][] moduleAlpha;
	byte[][] moduleFlags;
	/** The aframe records, 5 bytes each: frame, duration, ox, oy, flags. */
	byte[] frameData;
	/** First aframe record of each animation; one more entry closes the last. */
	int[] animStart;
	/** Playback state of channel 0. */
	int[] animId = new int[1];
	int[] frameIndex = new int[1];
	int[] frameTicks = new int[1];
	boolean[] looping = new boolean[1];

	private byte[] data;
	private int colors;
	private int palettes;
	private int[] pixelStart;
	private int[] frameStart;

	Animation(byte[] data, int offset, int set) {
		this.data = data;
		currentSet = set;
		setCount = data[offset] & 0xFF;
		colors = data[offset + 1] & 0xFF;
		mode = data[offset + 2];
		transparent = data[offset + 3] != 0;
		palettes = offset + 4;
		// Skips the palettes, which take 4 bytes a colour: 2 sets of 16 colours take 128 bytes.
		int p = palettes + setCount * colors * 4;
		moduleCount = read(p, 2);
		p += 2;
		moduleWidths = new byte[moduleCount];
		moduleHeights = new byte[moduleCount];
		pixelStart = new int[moduleCount];
		for (int m = 0; m < moduleCount; m++) {
			moduleWidths[m] = data[p];
			moduleHeights[m] = data[p + 1];
			pixelStart[m] = p + 2;
			// A module takes 2 header bytes plus one byte a pixel: an 8x4 module takes 34.
			p += 2 + (data[p] & 0xFF) * (data[p + 1] & 0xFF);
		}
		frameStart = new int[read(p, 2)];
		p += 2;
		for (int f = 0; f < frameStart.length; f++) {
			frameStart[f] = p;
			// A frame takes its count byte plus 6 bytes a part (module, dx, dy, flags): 3 parts
			// take 19.
			p += 1 + (data[p] & 0xFF) * 6;
		}
		int anims = read(p, 2);
		p += 2;
		animStart = new int[anims + 1];
		for (int a = 0; a < anims; a++) {
			// These are running sums of the lengths: lengths 3 and 2 give animStart 0, 3, 5.
			animStart[a + 1] = animStart[a] + (data[p++] & 0xFF);
		}
		// The last entry is the total number of aframes, at 5 bytes each.
		frameData = new byte[animStart[anims] * 5];
		System.arraycopy(data, p, frameData, 0, frameData.length);
	}

	private int read(int p, int n) {
		int v = 0;
		while (n-- > 0) {
			// This is big-endian. With n = 4 the result is the raw ARGB int, which is negative
			// when alpha is 0x80 or more.
			v = v << 8 | data[p++] & 0xFF;
		}
		return v;
	}

	static Image buildImage(int[] argb, int w, int h, boolean alpha) {
		return Image.createRGBImage(argb, w, h, alpha);
	}

	/** The ARGB pixels of a module in the current set. */
	int[] getFrameData(int module) {
		int[] pixels = new int[(moduleWidths[module] & 0xFF) * (moduleHeights[module] & 0xFF)];
		for (int i = 0; i < pixels.length; i++) {
			// Reads colour entry set * colors + index, at 4 bytes each: set 1 of 16 colours with
			// index 3 reads entry 19, at byte 76.
			pixels[i] = read(palettes + (currentSet * colors + (data[pixelStart[module] + i] & 0xFF)) * 4, 4);
		}
		return pixels;
	}

	/** Nothing to free: the resource bytes stay, so a set not built yet is built when drawn. */
	void finish() {
	}

	void selectSet(int set) {
		currentSet = set;
	}

	/** Draws a frame with its pivot at x, y; ox and oy are already in x and y. */
	void drawFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
		// A part's flags are XORed with the frame's flags, so a mirrored part in a mirrored frame
		// is drawn unmirrored.
		int p = frameStart[frame];
		for (int n = data[p++] & 0xFF; n > 0; n--, p += 6) {
			int m = data[p] & 0xFF;
			// The short cast keeps the offsets signed: bytes FF FE give -2.
			int dx = (short) read(p + 1, 2);
			int dy = (short) read(p + 3, 2);
			// Mirroring reflects the module about x: dx 2 and width 8 put it at x - 10 .. x - 2
			// instead of x + 2 .. x + 10.
			drawTile(g, m, (flags & 1) != 0 ? x - dx - (moduleWidths[m] & 0xFF) : x + dx,
					(flags & 2) != 0 ? y - dy - (moduleHeights[m] & 0xFF) : y + dy, flags ^ data[p + 5]);
		}
	}

	/** Draws a module with its top-left at x, y. */
	void drawTile(Graphics g, int module, int x, int y, int flags) {
		if (moduleImages == null) {
			moduleImages = new Image[setCount][];
		}
		if (moduleImages[currentSet] == null) {
			moduleImages[currentSet] = new Image[moduleCount];
		}
		Image image = moduleImages[currentSet][module];
		if (image == null) {
			// Images are built on first draw, per set and module, so selectSet costs nothing until
			// that set is drawn.
			image = moduleImages[currentSet][module] = buildImage(getFrameData(module), moduleWidths[module] & 0xFF, moduleHeights[module] & 0xFF, transparent);
		}
		// Both mirror bits together make a 180-degree turn. Anchor 20 is TOP | LEFT.
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[flags & 3], x, y, 20);
	}

	/** Number of aframes of an animation. */
	int frameCount(int anim) {
		return animStart[anim + 1] - animStart[anim];
	}

	/** Frame id of aframe k of an animation. */
	int animFrame(int anim, int k) {
		return frameData[(animStart[anim] + k) * 5] & 0xFF;
	}

	void reset(int channel) {
		frameIndex[channel] = 0;
		frameTicks[channel] = 0;
	}

	/** Nothing reads a lock; the loader's calls stay. */
	static void setLock(int on) {
	}

	/** Empties a slot of the frame cache. */
	static void release(int slot) {
		// A new array of the same length keeps the slot's capacity and drops its cached
		// animations.
		frames[slot] = new Animation[frames[slot].length];
		frameCounts[slot] = 0;
	}
}
