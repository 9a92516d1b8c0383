/*
 * Owns one MIDletActivity through a Robolectric controller and gives tests key events, pixel reads
 * and polling waits. The game draws from its own loop, so tests wait with waitFor rather than
 * asserting at once. pauseLoop and close share the paused flag, which keeps the controller from
 * being paused twice.
 */
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.a.a.bi.MIDletActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the game as the host does and drives it: keys, screen pixels, bounded waits. */
final class GameHost {
	private final ActivityController<MIDletActivity> controller;
	private boolean paused;

	GameHost() {
		// the game inits the payment SDK when it starts; its HTTP goes to the billing stand-in
		try { billing.BillingServer.start(); } catch (java.io.IOException e) { throw new RuntimeException(e); }
		// setup runs create, start and resume, so the game is running when the constructor
		// returns.
		this.controller = Robolectric.buildActivity(MIDletActivity.class).setup();
	}

	/** The game started and the splash handed on to the world, loaded. */
	static GameHost world() {
		GameHost host = new GameHost();
		// splashFinished is called directly instead of pressing keys past the splash, and the host
		// then waits for the world to load.
		GameMIDlet.instance.splashFinished();
		waitFor("world loaded", () -> MainCanvas.instance.menuScene.loaded);
		return host;
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms for up to 15 s and fails the test with the given label on timeout.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	void key(int androidKey, boolean down) {
		this.controller.get().dispatchKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, androidKey));
	}

	void press(int androidKey) {
		key(androidKey, true);
		key(androidKey, false);
	}

	View screen() {
		return this.controller.get().getWindow().getDecorView();
	}

	/** RGB of the pixel the Activity shows at (x, y). */
	int pixel(int x, int y) {
		View view = screen();
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		// The whole decor view is drawn into a fresh bitmap on each call, and alpha is masked off
		// so colours compare as 0xRRGGBB.
		return shot.getPixel(x, y) & 0xFFFFFF;
	}

	/** Stops the frame loop (as the Activity's pause does) and lets the frame in progress end. */
	void pauseLoop() throws InterruptedException {
		this.controller.pause();
		this.paused = true;
		Thread.sleep(150);
	}

	void resumeLoop() {
		this.controller.resume();
		this.paused = false;
	}

	void close() {
		// A host left paused by pauseLoop is not paused again before stop and destroy.
		if (!this.paused) this.controller.pause();
		this.controller.stop().destroy();
	}
}
