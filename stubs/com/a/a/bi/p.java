package com.a.a.bi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.InputStream;

/**
 * Stand-in for the J2ME-on-Android layer's Image (MIDP javax.microedition.lcdui.Image) on an
 * Android Bitmap.
 */
public class p {
	final Bitmap bitmap;

	p(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** createImage(w, h): a mutable image, white as in MIDP. */
	public static p o(int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		return new p(bitmap);
	}

	/** createImage(InputStream): a PNG; null when it cannot be decoded. */
	public static p createImage(InputStream in) {
		// MIDP throws IOException when the data cannot be decoded, rather than returning null.
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		return bitmap == null ? null : new p(bitmap);
	}

	/** createImage(image, x, y, w, h, transform): a region of an image, transformed. */
	public static p a(p src, int x, int y, int w, int h, int transform) {
		// Unlike MIDP, there is no IllegalArgumentException for a region past the source's bounds
		// or an invalid transform, and the image made is mutable, so jr can draw on it where
		// MIDP's getGraphics would throw.
		boolean turned = transform >= 4;
		Bitmap bitmap = Bitmap.createBitmap(turned ? h : w, turned ? w : h, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawBitmap(src.bitmap, matrix(x, y, w, h, transform), null);
		return new p(bitmap);
	}

	/**
	 * Maps the region (x, y, w, h) of an image onto (0, 0) with a MIDP transform: 0 none,
	 * 1 mirror+rot180, 2 mirror, 3 rot180, 4 mirror+rot270, 5 rot90, 6 rot270, 7 mirror+rot90.
	 */
	static Matrix matrix(int x, int y, int w, int h, int transform) {
		float[][] rows = {
			{ 1, 0, 0, 0, 1, 0 }, { 1, 0, 0, 0, -1, h }, { -1, 0, w, 0, 1, 0 }, { -1, 0, w, 0, -1, h },
			{ 0, 1, 0, 1, 0, 0 }, { 0, -1, h, 1, 0, 0 }, { 0, 1, 0, -1, 0, w }, { 0, -1, h, -1, 0, w } };
		float[] r = rows[transform & 7];
		Matrix m = new Matrix();
		m.setValues(new float[] { r[0], r[1], r[2], r[3], r[4], r[5], 0, 0, 1 });
		m.preTranslate(-x, -y);
		return m;
	}

	/** getGraphics: draws into this image. */
	public o jr() {
		return new o(new Canvas(this.bitmap), this.bitmap.getWidth(), this.bitmap.getHeight());
	}

	public int getWidth() {
		return this.bitmap.getWidth();
	}

	public int getHeight() {
		return this.bitmap.getHeight();
	}
}
