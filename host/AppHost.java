/*
 * Runs the app under Robolectric as a JUnit test and drives it from a script of words. main packs
 * the command-line words into the host.steps property, and Run reads them back. Run launches the
 * app's launcher Activity at the first step that is not proxy, then consumes each step together
 * with its arguments. Activities are kept as a stack of controllers: start pushes one, waitFrames
 * pushes newly started ones and pops finished ones, and the end of the script tears down what
 * remains. A failure prints its trace and gives exit code 1.
 */
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import billing.BillingServer;

import me.gall.totalpay.android.PayTestHelper;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in its host, Robolectric, and runs the steps given on the command line:
 * key NAME N (hold an Android key, KEYCODE_ name without the prefix, for N frames), tap X Y,
 * click TEXT, wait N, pay PRICE TYPE PRODUCT, save FILE.png, network on|off, and before the app starts, proxy CID
 * (the billing stand-in turns mobile-proxy billing on for the channel). With no steps it saves
 * screen.png.
 */
public final class AppHost {
	/**
	 * One frame, about 30 per second; waitFrames moves wall-clock and main-looper time by it, and
	 * a tap holds the finger for it.
	 */
	static final long FRAME_MS = 33;

	public static void main(String[] args) {
		// The words are joined with newlines so the test can split them back; with no arguments
		// the script is wait 30, save screen.png, about one second and then a picture.
		System.setProperty("host.steps", String.join("\n", args.length > 0 ? args : new String[] {"wait", "30", "save", "screen.png"}));
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The status is 0 only when the test passed, so an unknown step, a missing argument or a
		// click with no match shows in it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Native graphics make drawing produce real pixels for save; the qualifiers fix a 320 by 480
	 * dp screen.
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w320dp-h480dp")
	public static final class Run {
		private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

		@Test
		public void run() throws Exception {
			ShadowLog.stream = System.out;
			// a device with a signed package, a ready SIM and SMS allowed; the billing stand-in
			PayTestHelper.device();
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			String[] steps = System.getProperty("host.steps").split("\n");
			// Cases consume their arguments by advancing i, so the loop's own increment lands on
			// the next step name; too few arguments end the run with an
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < steps.length; i++) {
				int first = i;
				// the app starts at the first step that is not a setting of the billing stand-in
				if (stack.isEmpty() && !steps[i].equals("proxy")) start(launch);
				switch (steps[i]) {
				case "proxy":
					BillingServer.mobileProxyChannel(steps[++i]);
					break;
				case "key":
					// For example key DPAD_CENTER 5 looks up KEYCODE_DPAD_CENTER, presses it, runs
					// 5 frames, releases it and runs one more.
					int code = KeyEvent.keyCodeFromString("KEYCODE_" + steps[++i]);
					top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
					waitFrames(Integer.parseInt(steps[++i]));
					top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
					waitFrames(1);
					break;
				case "tap":
					tap(Integer.parseInt(steps[++i]), Integer.parseInt(steps[++i]));
					break;
				case "click":
					click(steps[++i]);
					break;
				case "wait":
					waitFrames(Integer.parseInt(steps[++i]));
					break;
				case "pay":
					// In the script the order is price, type, product, but the product is passed
					// second and the type fourth: pay 100 ALL X pays 100 with type ALL for product
					// X, and LISTENER prints the outcome.
					TotalPayManager.pay(Integer.parseInt(steps[i + 1]), steps[i + 3], null, steps[i + 2], null, null, LISTENER);
					i += 3;
					waitFrames(1);
					break;
				case "save":
					save(steps[++i]);
					break;
				case "network":
					network(steps[++i].equals("on"));
					break;
				default:
					throw new IllegalArgumentException("unknown step: " + steps[i]);
				}
				System.out.println("host: did " + String.join(" ", java.util.Arrays.copyOfRange(steps, first, i + 1)));
			}
			// Tears down from the top, so each Activity is destroyed before the one under it.
			while (!stack.isEmpty()) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
			}
		}

		private Activity top() {
			return stack.get(stack.size() - 1).get();
		}

		private void start(Intent intent) throws ClassNotFoundException {
			// The class comes from the intent's explicit component, so only intents naming an
			// Activity class can be followed.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// The old top is only paused, since it stays under the new one; setup creates, starts
			// and resumes the new Activity.
			if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
			stack.add(Robolectric.buildActivity(type, intent).setup());
		}

		/** Runs the main looper for n frames, starting the Activities asked for and ending the finished ones. */
		private void waitFrames(int n) throws Exception {
			for (int f = 0; f < n; f++) {
				// Both clocks move: the sleep lets threads on real time, such as java.util.Timer
				// tasks, run, and idleFor runs the main looper's messages due within the frame.
				Thread.sleep(FRAME_MS);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
				// At most one newly started Activity is taken per frame; a second one waits for
				// the next frame.
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null) start(next);
				// The bottom Activity is never popped here, so the app's first screen stays until
				// the final teardown; the one under a finished Activity is resumed.
				if (stack.size() > 1 && top().isFinishing()) {
					stack.remove(stack.size() - 1).pause().stop().destroy();
					stack.get(stack.size() - 1).resume();
				}
			}
		}

		/** Turns the device's network off, or Wi-Fi on, and sends the broadcast a device sends on the change. */
		private void network(boolean on) throws Exception {
			PayTestHelper.network(on);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			waitFrames(1);
		}

		private void tap(int x, int y) throws Exception {
			long now = SystemClock.uptimeMillis();
			// Both events share one down time, and the up comes FRAME_MS later at the same point,
			// so the view sees a short press without movement.
			top().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			top().dispatchTouchEvent(MotionEvent.obtain(now, now + FRAME_MS, MotionEvent.ACTION_UP, x, y, 0));
			waitFrames(1);
		}

		private void click(String text) throws Exception {
			// an item of a shown drop-down list (a Spinner's)
			ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
			View item = popup != null && popup.isShowing() ? find(popup.getListView(), text) : null;
			if (item != null) {
				// The item's list position is passed, so the list's listener gets the position a
				// real tap on it would give.
				popup.getListView().performItemClick(item, popup.getListView().getPositionForView(item), 0);
				waitFrames(1);
				return;
			}
			View view = null;
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			// Dialogs are searched from the end of the shown list and the first match wins, so a
			// match there hides matches in earlier dialogs and in the Activity.
			for (int i = dialogs.size() - 1; view == null && i >= 0; i--) {
				if (dialogs.get(i).isShowing()) view = find(dialogs.get(i).getWindow().getDecorView(), text);
			}
			if (view == null) view = find(top().getWindow().getDecorView(), text);
			if (view == null) throw new IllegalStateException("no view shows " + text);
			view.performClick();
			waitFrames(1);
		}

		private static View find(View view, String text) {
			// Matches only a shown TextView, Buttons included, whose whole text equals the string;
			// the search is depth first in child order.
			if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					View found = find(((ViewGroup) view).getChildAt(i), text);
					if (found != null) return found;
				}
			}
			return null;
		}

		/** Draws the top Activity and the dialogs over it, centred, into a PNG. */
		private void save(String file) throws Exception {
			View decor = top().getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			decor.draw(canvas);
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (!dialog.isShowing()) continue;
				View window = dialog.getWindow().getDecorView();
				canvas.save();
				// For example a 280 by 200 dialog over a 320 by 480 window is shifted by 20 and
				// 140.
				canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
				window.draw(canvas);
				canvas.restore();
			}
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("host: saved " + file);
		}
	}

	static final TotalPayManager.TotalPayListener LISTENER = new TotalPayManager.TotalPayListener() {
		public void onSuccess(PaymentDetail pd) { System.out.println("callback: onSuccess " + pd.getId()); }
		public void onFail(String str, PaymentDetail info) { System.out.println("callback: onFail " + str); }
		public void onCancel() { System.out.println("callback: onCancel"); }
		public void onComplete(int amount) { System.out.println("callback: onComplete " + amount); }
	};
}
