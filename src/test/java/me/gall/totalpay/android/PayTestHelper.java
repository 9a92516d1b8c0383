/*
 * Gathers the setup and lookups the payment tests share. init prepares the device through device,
 * which also starts BillingServer, then inits TotalPayManager from a plain Activity and waits
 * until its resource copy has written common.conf. pay builds whatever PaymentActivity pay started
 * and keeps its controller in screen. drain is the usual way to wait: it flushes the SDK's task
 * queue and then the main looper. sent fires the SMS sent-broadcast and drains after it. The view
 * helpers walk the whole window, hidden views included.
 */
package me.gall.totalpay.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import billing.BillingServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/** Shared setup of the payment tests: a device with a signed package and a ready SIM, the billing stand-in, init. */
public class PayTestHelper {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The last payment screen pay built. */
	static ActivityController<PaymentActivity> screen;

	/** A device as the SDK finds one: the package signed, SIM 0 ready, SMS allowed; and the billing stand-in. */
	public static void device() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE);
		network(true);
		// the SMS service SmsManager asks for the subscription to send on
		Class iSms = Class.forName("com.android.internal.telephony.ISms");
		// ISms is an internal interface, so it is loaded by name and answered by a dynamic proxy.
		// asBinder gets a new Binder, int methods answer 1, boolean methods answer false, and
		// everything else answers null.
		ShadowServiceManager.addBinderService("isms", iSms, (IInterface) Proxy.newProxyInstance(iSms.getClassLoader(),
				new Class[] { iSms }, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
						: method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null));
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
				new Signature[] { new Signature("3082") };
		shadowOf(app().getSystemService(TelephonyManager.class)).setSimState(0, TelephonyManager.SIM_STATE_READY);
		BillingServer.start();
	}

	/** Wi-Fi connected, or no network at all; mobile data stays off. */
	public static void network(boolean on) {
		ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
		// Wi-Fi is reported as connected or disconnected, while mobile data is always
		// disconnected, so Wi-Fi is the only route.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(on ? DetailedState.CONNECTED
				: DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on ? State.CONNECTED : State.DISCONNECTED));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, State.DISCONNECTED));
	}

	/** Inits the SDK as the game does and waits for it. */
	static Activity init(String cid) throws Exception {
		device();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		TotalPayManager.init(game, cid, true);
		drain();
		// init copies res.zip on its own thread; common.conf is its last entry
		File conf = new File(app().getFilesDir(), "res/common.conf");
		// This polls for up to 100 × 50 ms = 5 s. A file ending in } has been written through its
		// closing brace, so a half-copied file does not count as done. If the file never
		// completes, init returns anyway.
		for (int k = 0; k < 100 && !(conf.exists() && new String(Files.readAllBytes(conf.toPath()), "UTF-8").trim().endsWith("}")); k++)
			Thread.sleep(50);
		return game;
	}

	/** Waits for the SDK's task queue (a task may queue others), then runs what it posted to the main thread. */
	public static void drain() throws Exception {
		for (int k = 0; k < 3; k++)
			UtilLegacy.submitTask(() -> { }).get(30, TimeUnit.SECONDS);
		// Idling last runs what those tasks posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pays as the game does and builds the Activity pay started. */
	static Activity pay(int price, String type, Recorder listener) {
		TotalPayManager.pay(price, "宝剑", null, type, null, null, listener);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// No started Activity means pay opened no screen, and screen keeps the previous controller
		// in that case.
		if (intent == null)
			return null;
		screen = Robolectric.buildActivity(PaymentActivity.class, intent).setup();
		return screen.get();
	}

	/** The texts of the screen's buttons, in order. */
	static List<String> buttons(Activity activity) {
		List<Button> found = new ArrayList<Button>();
		// Unlike MobileProxyTest's helpers, this includes hidden buttons.
		collect(activity.getWindow().getDecorView(), found);
		List<String> texts = new ArrayList<String>();
		for (Button b : found)
			texts.add(b.getText().toString());
		return texts;
	}

	public static void click(Activity activity, String text) {
		List<Button> found = new ArrayList<Button>();
		collect(activity.getWindow().getDecorView(), found);
		// Every button with exactly this text is clicked, hidden or not, and then the posted work
		// runs.
		for (Button b : found)
			if (b.getText().toString().equals(text))
				b.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The views of one type on the screen, in order. */
	static <T extends View> List<T> views(Activity activity, Class<T> type) {
		List<T> found = new ArrayList<T>();
		views(activity.getWindow().getDecorView(), type, found);
		return found;
	}

	private static <T extends View> void views(View v, Class<T> type, List<T> found) {
		// The walk is depth first with the parent before its children, so views come out in layout
		// order.
		if (type.isInstance(v))
			found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				views(((ViewGroup) v).getChildAt(k), type, found);
	}

	private static void collect(View v, List<Button> found) {
		if (v instanceof Button)
			found.add((Button) v);
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				collect(((ViewGroup) v).getChildAt(k), found);
	}

	static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/** Fires the sent-broadcast the radio gives for the last SMS, with the given result code. */
	public static void sent(boolean multipart, int resultCode) throws Exception {
		// For a multipart message, only the first part's sent intent is fired.
		Intent sent = shadowOf(multipart ? sms().getLastSentMultipartTextMessageParams().getSentIntents().get(0)
				: sms().getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
		// An ordered broadcast carries resultCode, so the receiver reads it through getResultCode.
		app().sendOrderedBroadcast(sent, null, null, null, resultCode, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Idling delivers the broadcast, and drain then waits for what the receiver queued.
		drain();
	}

	/** Replaces a payment data file as a download would; single quotes stand for double ones. */
	static void write(String name, String content) throws Exception {
		try (FileOutputStream os = app().openFileOutput(name, 0)) {
			// Mode 0 is private and overwrites any earlier file with the same name.
			os.write(content.replace('\'', '"').getBytes("UTF-8"));
		}
	}

	/** The order id of the billing the open screen recorded (the only one kept on the device). */
	static String pendingOrderId() {
		// This throws NoSuchElementException when nothing is kept; when several billings are kept,
		// the map decides which key comes first.
		return TPSharedPreferencesManager.getInstance(app()).getBillings().getAll().keySet().iterator().next();
	}

	/** The stand-in's copy of a billing, by the order id the client gave it. */
	static JSONObject serverBilling(String orderid) {
		for (JSONObject b : BillingServer.billings())
			if (b.optString("orderid").equals(orderid))
				return b;
		return null;
	}

	/** Records the callbacks it gets. */
	static class Recorder implements TotalPayManager.TotalPayListener {
		/**
		 * Each callback is stored as its name and argument in a single string, in arrival order,
		 * so tests can compare the whole sequence with one list.
		 */
		final List<String> calls = new ArrayList<String>();

		public void onSuccess(PaymentDetail pd) {
			calls.add("onSuccess " + pd.getId());
		}

		public void onFail(String str, PaymentDetail info) {
			calls.add("onFail " + str);
		}

		public void onCancel() {
			calls.add("onCancel");
		}

		public void onComplete(int amount) {
			calls.add("onComplete " + amount);
		}
	}
}
