/**
 * Fixed-point maths. World coordinates are 16.16 (one cell = 0x10000), vectors int[3], angles in
 * integer degrees. cos(a) is 4096 * cos(a), and the files build a direction as
 * (cos(a), cos(90 - a)), so angle 0 is +x, 90 is +y, 180 is -x and 270 is -y, and a zero tilt
 * gives a flat shot. angleOf(dy, dx) is the inverse of that direction.
 */
final class MathUtil
{
	// 4096 * sin(i) for i = 0..90 degrees
	private static final short[] SIN = {
		0, 71, 143, 214, 286, 357, 428, 499, 570, 641, 711, 782, 852, 921, 991, 1060, 1129, 1198,
		1266, 1334, 1401, 1468, 1534, 1600, 1666, 1731, 1796, 1860, 1923, 1986, 2048, 2110, 2171,
		2231, 2290, 2349, 2408, 2465, 2522, 2578, 2633, 2687, 2741, 2793, 2845, 2896, 2946, 2996,
		3044, 3091, 3138, 3183, 3228, 3271, 3314, 3355, 3396, 3435, 3474, 3511, 3547, 3582, 3617,
		3650, 3681, 3712, 3742, 3770, 3798, 3824, 3849, 3873, 3896, 3917, 3937, 3956, 3974, 3991,
		4006, 4021, 4034, 4046, 4056, 4065, 4074, 4080, 4086, 4090, 4094, 4095, 4096
	};

	// side bits (0x3 -y, 0xc +x, 0x30 +y, 0xc0 -x) of the data directions 45 * (d + 6)
	private static final int[] DIR_MASK = { 0x3, 0xf, 0xc, 0x3c, 0x30, 0xf0, 0xc0, 0xc3 };

	/** 4096 * cos(a) for any int angle a in degrees. */
	static int cos(int a)
	{
		if ((a %= 360) < 0)
			a += 360;
		if (a > 180)
			a = 360 - a;
		// Past 90 the value is -sin(a - 90): 120 gives -SIN[30] = -2048, which is half of 4096.
		return a > 90 ? -SIN[a - 90] : SIN[90 - a];
	}

	/** The angle 0..359 whose direction (cos(a), cos(90 - a)) is nearest to (dx, dy). */
	static int angleOf(int dy, int dx)
	{
		// Every whole degree is tried and ties keep the lower angle. Only directions within 90
		// degrees of (dx, dy) pass the test below, so (0, 0) gives 0.
		int best = 0;
		long bestErr = Long.MAX_VALUE;
		for (int a = 0; a < 360; a++) {
			// err is the size of the cross product of (dx, dy) with the angle's direction, and it
			// is zero when they are parallel. The products are long because 4096 times a 16.16
			// value can pass the int range.
			long err = (long) dy * cos(a) - (long) dx * cos(90 - a);
			if (err < 0)
				err = -err;
			if ((long) dx * cos(a) + (long) dy * cos(90 - a) > 0 && err < bestErr) {
				bestErr = err;
				best = a;
			}
		}
		return best;
	}

	/** Pose 0..7 of a horizontal velocity, in the steps of the data directions. */
	static int direction(int vx, int vy)
	{
		// Adding 112 makes +x sector 2 and rounds to the nearest 45 degrees: angle 0 gives 112 /
		// 45 = 2, angle 270 gives 382 / 45 % 8 = 0, and angle 23 already gives 3.
		return (angleOf(vy, vx) + 112) / 45 % 8;
	}

	static int dirMask(int dir)
	{
		// & 7 maps any int, negative ones too, to 0..7.
		return DIR_MASK[dir & 7];
	}

	/**
	 * Integer square root by the bit-pair method. It returns floor(sqrt(n)), and 0 for 0. n must
	 * not be negative.
	 */
	private static int root(long n)
	{
		long r = 0;
		long bit = 1L << 62;
		while (bit > n)
			bit >>= 2;
		while (bit != 0) {
			if (n >= r + bit) {
				n -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return (int) r;
	}

	/** Square root of a 16.16 value, in 16.16. */
	static int sqrt(int v)
	{
		// Shifting by 16 before the root keeps the result in 16.16: 4.0 (0x40000) gives 0x20000,
		// which is 2.0.
		return root((long) v << 16);
	}

	static int magnitude(int x, int y)
	{
		return root((long) x * x + (long) y * y);
	}

	static int magnitude3(int x, int y, int z)
	{
		return root((long) x * x + (long) y * y + (long) z * z);
	}

	/** Dot product of two 16.16 vectors: the signed length of b along the unit vector a. */
	static int dot(int[] a, int[] b)
	{
		return (int) ((long) a[0] * b[0] + (long) a[1] * b[1] + (long) a[2] * b[2] >> 16);
	}

	static int[] makeVec(int x, int y, int z)
	{
		return new int[] { x, y, z };
	}

	static int[] copyOf(int[] v)
	{
		return new int[] { v[0], v[1], v[2] };
	}

	static void copy(int[] dst, int[] src)
	{
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
	}

	static void setVec(int[] v, int x, int y, int z)
	{
		v[0] = x;
		v[1] = y;
		v[2] = z;
	}

	static void add(int[] a, int[] b, int[] out)
	{
		for (int i = 0; i < 3; i++)
			out[i] = a[i] + b[i];
	}

	static void subtractInto(int[] a, int[] b, int[] out)
	{
		for (int i = 0; i < 3; i++)
			out[i] = a[i] - b[i];
	}

	static void scaleVec(int s, int[] v)
	{
		for (int i = 0; i < 3; i++)
			v[i] = (int) ((long) v[i] * s >> 16);
	}

	static void normalize(int[] v)
	{
		int len = magnitude3(v[0], v[1], v[2]);
		if (len != 0)
			for (int i = 0; i < 3; i++)
				v[i] = (int) (((long) v[i] << 16) / len);
	}

	/** out = a + (b - a) * t, t in 16.16. */
	static void lerpVec(int[] out, int[] a, int[] b, int t)
	{
		for (int i = 0; i < 3; i++)
			out[i] = a[i] + (int) ((long) (b[i] - a[i]) * t >> 16);
	}

	static boolean sameVec(int[] a, int[] b)
	{
		return a[0] == b[0] && a[1] == b[1] && a[2] == b[2];
	}

	static boolean isZero(int[] v)
	{
		return v[0] == 0 && v[1] == 0 && v[2] == 0;
	}

	/** Faster than 1/64 cell per tick on some axis. */
	static boolean isMoving(int[] v)
	{
		for (int i = 0; i < 3; i++)
			if ((v[i] < 0 ? -v[i] : v[i]) > 1024)
				return true;
		return false;
	}

	/**
	 * Takes the velocity part along the unit normal n off v (sliding), or with bounce turns it
	 * back at half speed. The surface kind does not change it.
	 */
	static void applyForce(int[] v, int[] n, boolean bounce, int kind)
	{
		int d = dot(n, v);
		// With bounce, d grows by half, so after the subtraction the normal part is minus half of
		// what it was: -0x10000 ends as +0x8000.
		if (bounce)
			d += d >> 1;
		for (int i = 0; i < 3; i++)
			v[i] -= (int) ((long) d * n[i] >> 16);
	}

	/** Bounce back off an object: the step is undone and the horizontal velocity reversed. */
	static void reflect(int[] v, int[] pos)
	{
		pos[0] -= v[0];
		pos[1] -= v[1];
		v[0] = -v[0];
		v[1] = -v[1];
	}

	/** Boxes (minX, minY, maxX, maxY) overlap. */
	static boolean overlaps(int[] a, int[] b)
	{
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	/** Horizontal distance from p to the segment ab; the closest point goes to out. */
	static int projectOnSegment(int[] a, int[] b, int[] p, int[] out)
	{
		long dx = b[0] - a[0];
		long dy = b[1] - a[1];
		long dd = dx * dx + dy * dy;
		long t = dd == 0 ? 0 : (((long) (p[0] - a[0]) * dx + (long) (p[1] - a[1]) * dy) << 16) / dd;
		// Clamping keeps out on the segment. For a = (0, 0), b = (2, 0) and p = (1, 1) cells, t is
		// 0x8000, out is (1, 0) and the result is 1 cell.
		if (t < 0)
			t = 0;
		if (t > 0x10000)
			t = 0x10000;
		out[0] = a[0] + (int) (dx * t >> 16);
		out[1] = a[1] + (int) (dy * t >> 16);
		return magnitude(p[0] - out[0], p[1] - out[1]);
	}

	/** Where the step from -> to crosses the line y; out is left alone when it runs along it. */
	static void projectOnSegmentInto(int[] from, int[] to, int y, int[] out)
	{
		// The crossing is not clamped to the step.
		if (to[1] != from[1]) {
			out[0] = from[0] + (int) ((long) (to[0] - from[0]) * (y - from[1]) / (to[1] - from[1]));
			out[1] = y;
		}
	}

	/** The end mark of the preview: the last point of the step that was still on the ground. */
	static void recordHit(int[] out, int[] from, int[] to, int[] v)
	{
		copy(out, from);
	}

	/** The entity is horizontally within r of p. */
	static boolean near(Entity e, int[] p, int r)
	{
		return magnitude(e.world[0] - p[0], e.world[1] - p[1]) <= r;
	}

	/** The first point where the step a -> b enters the circle (c, r); out gets x, y. */
	static boolean intersectCircle(int[] c, int r, int[] a, int[] b, int[] out)
	{
		long dx = b[0] - a[0];
		long dy = b[1] - a[1];
		long fx = a[0] - c[0];
		long fy = a[1] - c[1];
		long dd = dx * dx + dy * dy;
		if (dd == 0)
			return false;
		// t0 is the 16.16 step fraction of the closest approach to c, and h is r squared minus
		// that distance squared, which is the squared half chord.
		long t0 = -((fx * dx + fy * dy) << 16) / dd;
		long px = fx + (dx * t0 >> 16);
		long py = fy + (dy * t0 >> 16);
		long h = (long) r * r - px * px - py * py;
		// A step whose closest approach lies behind a never reports an entry, even when a is
		// already inside the circle.
		if (h < 0 || t0 < 0)
			return false;
		long t = t0 - ((long) root(h) << 16) / root(dd);
		if (t > 0x10000)
			return false;
		if (t < 0)
			t = 0;
		out[0] = a[0] + (int) (dx * t >> 16);
		out[1] = a[1] + (int) (dy * t >> 16);
		return true;
	}

	/** Nothing to settle: the whole-step path moves keep an actor's position exact. */
	static void settle(int[] v)
	{
	}

	/** A 16.16 value as text with the given number of decimals (cut, not rounded). */
	static String toFixedString(int v, int decimals)
	{
		// For 0x18000 with 2 decimals, each pass multiplies the fraction by 10 and takes the whole
		// part, which gives 1.50.
		String s = (v >> 16) + ".";
		int frac = v & 0xffff;
		for (int i = 0; i < decimals; i++) {
			frac *= 10;
			s += frac >> 16;
			frac &= 0xffff;
		}
		return s;
	}
}
