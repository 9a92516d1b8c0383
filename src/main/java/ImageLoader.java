/*
 * Shared helpers: class-path image loading, turning tile flip bits into a transform index, overlap
 * tests that count an empty size as one pixel, and growing a Buff array by one.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

/**
 * Image loading and the small rectangle and array helpers the game shares.
 */
public final class ImageLoader {
	public static com.a.a.bi.f defaultFont = new com.a.a.bi.f(12);

	/** MIDP transform of a tile frame: flipBits bit 0 mirrors, bit 1 flips vertically, then transform turns by 90 degrees that many times clockwise. */
	private static final byte[][] TRANSFORMS = { { 0, 5, 3, 6 }, { 2, 7, 1, 4 } };

	/**
	 * An image (.png, or .ps, read the same way) from the class path; null when it is missing or
	 * cannot be read.
	 */
	public static com.a.a.bi.p loadImage(String path) {
		com.a.a.bi.p image = null;
		InputStream in = MIDPHelper.d(ImageLoader.class, path);
		if (in != null) {
			image = com.a.a.bi.p.createImage(in);
			// The stream is closed after createImage; a failed close is only printed, and the
			// image is kept.
			try { in.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		if (image == null) System.out.println("image not found: " + path);
		return image;
	}

	public static com.a.a.bi.p load(String path) {
		return loadImage(path);
	}

	public static byte computeFlip(byte flipBits, byte transform) {
		// A vertical flip is a mirror turned by 180 degrees; two flips are a turn by 180 degrees.
		int mirror = (flipBits ^ (flipBits >> 1)) & 1;
		int turns = ((flipBits & 2) + transform) & 3;
		return TRANSFORMS[mirror][turns];
	}

	/**
	 * Rectangles overlap when they share a pixel; a 0x0 rectangle is the point at its corner. A null
	 * rectangle overlaps nothing.
	 */
	public static boolean intersects(Rect a, Rect b) {
		if (a == null || b == null) return false;
		return overlaps(a.left, a.top, a.width, a.height, b.left, b.top, b.width, b.height);
	}

	public static boolean overlaps(int x, int y, int w, int h, int cx, int cy, int cw, int ch) {
		// Each size is raised to at least 1, and edges that only touch do not overlap: (5,0,5,5)
		// against (0,0,5,5) fails 5 < 0 + 5.
		return x < cx + Math.max(cw, 1) && cx < x + Math.max(w, 1) && y < cy + Math.max(ch, 1) && cy < y + Math.max(h, 1);
	}

	public static Buff[] append(Buff[] buffs, Buff buff) {
		// A null array counts as empty; the old array is left unchanged, and a new one, one
		// longer, is returned.
		Buff[] result = new Buff[buffs == null ? 1 : buffs.length + 1];
		if (buffs != null) System.arraycopy(buffs, 0, result, 0, buffs.length);
		result[result.length - 1] = buff;
		return result;
	}
}
