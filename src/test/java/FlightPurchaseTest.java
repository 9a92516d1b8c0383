import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import me.gall.totalpay.android.UtilLegacy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlightPurchaseTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Fire where flight is not bought opens the payment screen; a cancel leaves the gate shut, a paid SMS opens it. */
	@Test
	public void fireSellsFlightAndOnlyAPaymentOpensTheGate() throws Exception {
		device();
		GameHost host = GameHost.world();
		try {
			BattleActor leader = GameData.party[0];
			click(fire(host), "取消");
			assertFalse(GameData.bBuyFly);
			click(fire(host), "短信支付1元");
			assertFalse(leader.flyActive);
			// the radio reports the SMS sent
			Intent sent = shadowOf(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
			this.app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
			drain();
			assertTrue(GameData.bBuyFly);
			host.press(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(leader.flyActive);
			assertNull(shadowOf(this.app).getNextStartedActivity());
		} finally {
			host.close();
			GameData.bBuyFly = false;
		}
	}

	/** A device as the SDK finds one: the package signed, SIM 0 ready, SMS allowed and served. */
	private void device() throws ClassNotFoundException {
		shadowOf(this.app.getPackageManager()).getInternalMutablePackageInfo(this.app.getPackageName()).signatures =
			new Signature[] { new Signature("3082") };
		shadowOf(this.app.getSystemService(TelephonyManager.class)).setSimState(0, TelephonyManager.SIM_STATE_READY);
		shadowOf(this.app).grantPermissions(Manifest.permission.SEND_SMS);
		Class iSms = Class.forName("com.android.internal.telephony.ISms");
		org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", iSms, (IInterface) Proxy.newProxyInstance(iSms.getClassLoader(),
			new Class[] { iSms }, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
				: method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null));
	}

	/** Presses fire in the world and builds the payment screen it asks for. */
	private Activity fire(GameHost host) throws Exception {
		drain();
		host.press(KeyEvent.KEYCODE_DPAD_CENTER);
		Intent intent = shadowOf(this.app).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		drain();
		return screen;
	}

	/** Runs what waits on the main thread and the SDK's queued tasks, until both are done. */
	private static void drain() throws Exception {
		for (int k = 0; k < 3; k++) {
			shadowOf(Looper.getMainLooper()).idle();
			UtilLegacy.submitTask(() -> { }).get(30, TimeUnit.SECONDS);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity screen, String text) throws Exception {
		find(screen.getWindow().getDecorView(), text).performClick();
		drain();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}
}
