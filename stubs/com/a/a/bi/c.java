package com.a.a.bi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the J2ME-on-Android layer's Canvas (MIDP javax.microedition.lcdui.Canvas). It keeps
 * its own screen bitmap, the size of the display: serviceRepaints paints a pending repaint into it
 * on the caller's thread, and the view shows it. Android keys reach keyPressed/keyReleased as MIDP
 * key codes, touches reach the pointer methods in canvas coordinates.
 */
public abstract class c extends k {
	private final Bitmap screen;
	private final ScreenView view;
	private boolean repaintPending;

	protected c() {
		Context context = j.current.activity;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		this.screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		this.view = new ScreenView(context);
	}

	View view() {
		return this.view;
	}

	/**
	 * This stub's body is empty, so nothing changes. In MIDP, setFullScreenMode switches the
	 * canvas between full-screen and normal mode.
	 */
	public void setFullScreenMode(boolean enabled) {}

	/**
	 * This stub always returns true, whereas MIDP reports whether the device supports pointer
	 * events.
	 */
	public boolean hasPointerEvents() {
		return true;
	}

	public int getWidth() {
		return this.screen.getWidth();
	}

	public int getHeight() {
		return this.screen.getHeight();
	}

	/**
	 * This stub only sets a flag, and nothing is painted until serviceRepaints is called. In MIDP
	 * the platform services a repaint request even when serviceRepaints is never called.
	 */
	public final void repaint() {
		this.repaintPending = true;
	}

	public final void serviceRepaints() {
		if (this.repaintPending) {
			this.repaintPending = false;
			synchronized (this.screen) {
				paint(new o(new Canvas(this.screen), this.screen.getWidth(), this.screen.getHeight()));
			}
			this.view.postInvalidate();
		}
	}

	protected abstract void paint(o g);

	protected void keyPressed(int keyCode) {}

	protected void keyReleased(int keyCode) {}

	protected void sizeChanged(int w, int h) {}

	public void pointerPressed(int x, int y) {}

	public void pointerReleased(int x, int y) {}

	public void pointerDragged(int x, int y) {}

	/** MIDP key code of an Android key: the game keys, digits, star and pound; 0 for others. */
	static int keyCode(int androidKey) {
		switch (androidKey) {
			case KeyEvent.KEYCODE_DPAD_UP: return -1;
			case KeyEvent.KEYCODE_DPAD_DOWN: return -2;
			case KeyEvent.KEYCODE_DPAD_LEFT: return -3;
			case KeyEvent.KEYCODE_DPAD_RIGHT: return -4;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER: return -5;
			case KeyEvent.KEYCODE_STAR: return '*';
			case KeyEvent.KEYCODE_POUND: return '#';
		}
		if (androidKey >= KeyEvent.KEYCODE_0 && androidKey <= KeyEvent.KEYCODE_9) return '0' + androidKey - KeyEvent.KEYCODE_0;
		return 0;
	}

	private final class ScreenView extends View {
		ScreenView(Context context) {
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			synchronized (screen) {
				canvas.drawBitmap(screen, null, new Rect(0, 0, getWidth(), getHeight()), null);
			}
		}

		@Override
		public boolean onKeyDown(int key, KeyEvent event) {
			int code = keyCode(key);
			if (code == 0) return super.onKeyDown(key, event);
			if (event.getRepeatCount() == 0) keyPressed(code);
			return true;
		}

		@Override
		public boolean onKeyUp(int key, KeyEvent event) {
			int code = keyCode(key);
			if (code == 0) return super.onKeyUp(key, event);
			keyReleased(code);
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x = (int) (event.getX() * screen.getWidth() / Math.max(1, getWidth()));
			int y = (int) (event.getY() * screen.getHeight() / Math.max(1, getHeight()));
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN: pointerPressed(x, y); break;
				case MotionEvent.ACTION_MOVE: pointerDragged(x, y); break;
				case MotionEvent.ACTION_UP: pointerReleased(x, y); break;
			}
			return true;
		}
	}
}
