package com.a.a.bi;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Stand-in for the J2ME-on-Android layer's Graphics (MIDP javax.microedition.lcdui.Graphics) on an
 * Android Canvas. The clip and the translation are kept here, in MIDP terms, and applied to each
 * drawing call.
 */
public class o {
	private final Canvas canvas;
	private final Paint paint = new Paint();
	private int tx, ty;
	private int clipX, clipY, clipW, clipH;

	o(Canvas canvas, int w, int h) {
		this.canvas = canvas;
		this.clipW = w;
		this.clipH = h;
		this.paint.setTextSize(12);
	}

	public void setColor(int rgb) {
		this.paint.setColor(0xFF000000 | rgb);
	}

	public void translate(int x, int y) {
		this.tx += x;
		this.ty += y;
	}

	/** setFont. */
	public void a(f font) {
		// A null font throws NullPointerException here, while MIDP's setFont takes null as the
		// default font.
		this.paint.setTextSize(font.size);
	}

	/** clipRect: intersects the clip with the rectangle. */
	public void c(int x, int y, int w, int h) {
		int left = Math.max(this.clipX, x + this.tx), top = Math.max(this.clipY, y + this.ty);
		int right = Math.min(this.clipX + this.clipW, x + this.tx + w);
		int bottom = Math.min(this.clipY + this.clipH, y + this.ty + h);
		this.clipX = left;
		this.clipY = top;
		this.clipW = Math.max(0, right - left);
		this.clipH = Math.max(0, bottom - top);
	}

	/** setClip. */
	public void g(int x, int y, int w, int h) {
		this.clipX = x + this.tx;
		this.clipY = y + this.ty;
		this.clipW = w;
		this.clipH = h;
	}

	/** getClipX, getClipY, getClipWidth, getClipHeight. */
	public int jh() { return this.clipX - this.tx; }
	public int ji() { return this.clipY - this.ty; }
	public int jg() { return this.clipW; }
	public int jf() { return this.clipH; }

	private void begin() {
		this.canvas.save();
		this.canvas.clipRect(this.clipX, this.clipY, this.clipX + this.clipW, this.clipY + this.clipH);
	}

	/** drawLine; both end points are drawn. */
	public void d(int x1, int y1, int x2, int y2) {
		begin();
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(0);
		this.canvas.drawLine(x1 + this.tx + 0.5f, y1 + this.ty + 0.5f, x2 + this.tx + 0.5f, y2 + this.ty + 0.5f, this.paint);
		this.canvas.drawPoint(x2 + this.tx + 0.5f, y2 + this.ty + 0.5f, this.paint);
		this.canvas.restore();
	}

	/** drawRect: the outline covers w+1 by h+1 pixels. */
	public void e(int x, int y, int w, int h) {
		f(x, y, w + 1, 1);
		f(x, y + h, w + 1, 1);
		f(x, y, 1, h + 1);
		f(x + w, y, 1, h + 1);
	}

	/** fillRect. */
	public void f(int x, int y, int w, int h) {
		begin();
		this.paint.setStyle(Paint.Style.FILL);
		this.canvas.drawRect(x + this.tx, y + this.ty, x + this.tx + w, y + this.ty + h, this.paint);
		this.canvas.restore();
	}

	/** drawString with the top-left anchor. */
	public void drawString(String text, int x, int y) {
		begin();
		this.paint.setStyle(Paint.Style.FILL);
		this.canvas.drawText(text, x + this.tx, y + this.ty - this.paint.ascent(), this.paint);
		this.canvas.restore();
	}

	/** drawImage with a MIDP anchor (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM). */
	public void a(p img, int x, int y, int anchor) {
		a(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
	}

	/** drawRegion: a region of the image, transformed as p.a does, placed by the anchor. */
	public void a(p img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		// MIDP throws IllegalArgumentException for a region past the image's bounds, an invalid
		// anchor or a transform above 7; this stub checks none of these and takes transform modulo
		// 8.
		int dw = (transform & 7) >= 4 ? h : w, dh = (transform & 7) >= 4 ? w : h;
		if ((anchor & 1) != 0) x -= dw / 2; else if ((anchor & 8) != 0) x -= dw;
		if ((anchor & 2) != 0) y -= dh / 2; else if ((anchor & 32) != 0) y -= dh;
		begin();
		this.canvas.translate(x + this.tx, y + this.ty);
		this.canvas.clipRect(0, 0, dw, dh);
		this.canvas.drawBitmap(img.bitmap, p.matrix(sx, sy, w, h, transform), null);
		this.canvas.restore();
	}
}
