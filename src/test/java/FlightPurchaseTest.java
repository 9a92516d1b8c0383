/*
 * Buys flight through the real payment screen inside Robolectric. Fire in the world starts an
 * Activity, the fire helper builds that Activity from its Intent, and PayTestHelper clicks its
 * buttons by text. A cancel must leave GameData.bBuyFly false, while a paid SMS sets it; after
 * that, fire takes off and lands without starting a payment screen. GameData is static, so bBuyFly
 * is reset in finally for the tests that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import me.gall.totalpay.android.PayTestHelper;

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
		PayTestHelper.device();
		GameHost host = GameHost.world();
		try {
			BattleActor leader = GameData.party[0];
			// The label matches the payment screen's cancel button.
			PayTestHelper.click(fire(host), "取消");
			PayTestHelper.drain();
			assertFalse(GameData.bBuyFly);
			PayTestHelper.click(fire(host), "短信支付1元");
			// Clicking starts the payment, but flight stays off until the SMS result arrives.
			assertFalse(leader.flyActive);
			// the radio reports the SMS sent
			PayTestHelper.sent(false, Activity.RESULT_OK);
			assertTrue(GameData.bBuyFly);
			host.press(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(leader.flyActive);
			// With flight bought, fire starts no Activity.
			assertNull(shadowOf(this.app).getNextStartedActivity());
			MenuScene world = MainCanvas.instance.menuScene;
			assertEquals(leader, world.skyLayer.sprites[0]);
			assertFalse(GameData.party[1].visible);
			assertEquals(0, MapMode.mode);
			// fire again lands; off the mount a bought flight stays on the ground
			host.press(KeyEvent.KEYCODE_DPAD_CENTER);
			assertFalse(leader.flyActive);
			assertNull(world.skyLayer.sprites);
			assertEquals(1, MapMode.mode);
			GameData.rideMode = 0;
			host.press(KeyEvent.KEYCODE_DPAD_CENTER);
			assertFalse(leader.flyActive);
			assertNull(shadowOf(this.app).getNextStartedActivity());
		} finally {
			host.close();
			GameData.bBuyFly = false;
		}
	}

	/** Presses fire in the world and builds the payment screen it asks for. */
	private Activity fire(GameHost host) throws Exception {
		PayTestHelper.drain();
		host.press(KeyEvent.KEYCODE_DPAD_CENTER);
		// getNextStartedActivity also takes the Intent off the queue, so later null checks see
		// only new starts.
		Intent intent = shadowOf(this.app).getNextStartedActivity();
		// The Activity class is loaded by the name in the Intent, so the test holds no
		// compile-time reference to it; setup runs create, start and resume.
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		PayTestHelper.drain();
		return screen;
	}
}
