/*
 * Checks that the SDK uploads what it kept while offline: billings saved on the device, and
 * payment results waiting in ChargesManager. One test fires each network broadcast, waits for both
 * stores to empty and looks for the upload on BillingServer. The other calls uploadRemainBillings
 * directly and checks that only billings the server accepts leave the device.
 */
package me.gall.totalpay.android;

import static me.gall.totalpay.android.PayTestHelper.app;
import static me.gall.totalpay.android.PayTestHelper.drain;
import static me.gall.totalpay.android.PayTestHelper.init;
import static me.gall.totalpay.android.PayTestHelper.serverBilling;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import billing.BillingServer;

import java.util.Arrays;
import java.util.Collections;

import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {
	/** A failed payment's billing as the client keeps it until the server has it. */
	private static JSONObject pending() throws Exception {
		return BillingManager.getInstance(app()).createRequestJson(100, "15", "宝剑", null, null).put("paymenttype", 6)
				.put("cliState", 4).put("paymentActAmt", 0);
	}

	private static boolean nothingWaits() {
		return TPSharedPreferencesManager.getInstance(app()).getBillings().getAll().isEmpty()
				&& ChargesManager.getInstance(app()).getRemainPaymentResults().isEmpty();
	}

	@Test
	public void eachNetworkChangeUploadsTheBillingsAndResultsThatWait() throws Exception {
		init("15");
		long sent = 1;
		for (String action : Arrays.asList("android.net.conn.CONNECTIVITY_CHANGE",
				"android.net.wifi.WIFI_STATE_CHANGED", "android.net.wifi.supplicant.CONNECTION_CHANGE")) {
			JSONObject billing = pending();
			BillingManager.getInstance(app()).saveBilling(billing);
			String orderid = billing.getString("orderid");
			// Each result gets its own id (1, 2, then 3) and carries the billing's order id, so
			// the server's copy can be matched to it.
			ChargesManager.getInstance(app()).savePaymentResult(app(), sent++, new JSONObject().put("tpFid", "sms100")
					.put("tpPrice", "100").put("uid", "u").put("version", "3.6.0").put("result", "1")
					.put("orderid", orderid).toString());
			int results = BillingServer.results().size();

			app().sendBroadcast(new Intent(action));
			// Idling runs the receiver on the main thread. The upload it starts runs elsewhere, so
			// the loop polls for up to 200 × 50 ms = 10 s for both stores to empty.
			shadowOf(Looper.getMainLooper()).idle();
			for (int k = 0; k < 200 && !nothingWaits(); k++)
				Thread.sleep(50);
			drain();
			assertTrue(action, nothingWaits());
			assertEquals(4, serverBilling(orderid).getInt("cliState"));
			// This upload grew the server's results list, so the entry at the old size is the new
			// result.
			assertEquals(orderid, BillingServer.results().get(results).getString("orderid"));
		}
	}

	@Test
	public void aPendingBillingStaysUntilTheServerTakesIt() throws Exception {
		init("15");
		BillingManager bm = BillingManager.getInstance(app());
		// one the server made, now cancelled; one with an id the server does not know
		JSONObject known = pending();
		bm.createBillingRequest(known);
		// The local copy now says 5 while the server still holds 4, so the upload must change the
		// server's copy.
		known.put("cliState", 5);
		// Id 9999 matches no server billing, so this one stays saved on the device for a later
		// try.
		JSONObject unknown = pending().put("id", 9999);
		bm.saveBilling(known);
		bm.saveBilling(unknown);
		bm.uploadRemainBillings();
		drain();
		assertEquals(5, serverBilling(known.getString("orderid")).getInt("cliState"));
		assertEquals(Collections.singleton(unknown.getString("orderid")),
				TPSharedPreferencesManager.getInstance(app()).getBillings().getAll().keySet());
	}
}
