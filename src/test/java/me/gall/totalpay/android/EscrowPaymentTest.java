/*
 * Runs escrow payments through the payment screen against BillingServer. Each test inits the SDK
 * with cid 15, opens the screen with pay, clicks a channel button by its label and drains the
 * SDK's task queue. It then checks the listener's recorded callbacks and the billing the server
 * received last. AliPay2.resultStatus is static and decides the answer AliPay2 gives, so a test
 * that changes it restores the value the other tests expect.
 */
package me.gall.totalpay.android;

import static me.gall.totalpay.android.PayTestHelper.app;
import static me.gall.totalpay.android.PayTestHelper.buttons;
import static me.gall.totalpay.android.PayTestHelper.click;
import static me.gall.totalpay.android.PayTestHelper.drain;
import static me.gall.totalpay.android.PayTestHelper.init;
import static me.gall.totalpay.android.PayTestHelper.pay;
import static me.gall.totalpay.android.PayTestHelper.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import billing.BillingServer;

import com.alipay.android.app.sdk.AliPay2;

import java.util.Arrays;
import java.util.List;

import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EscrowPaymentTest {
	private final PayTestHelper.Recorder listener = new PayTestHelper.Recorder();

	/** The stand-in's copy of the billing the last payment made. */
	private static JSONObject lastBilling() {
		List<JSONObject> billings = BillingServer.billings();
		// This throws when the server holds no billing, so call it only after a payment has been
		// made.
		return billings.get(billings.size() - 1);
	}

	/** Picks a card type and fills the card number and password of the card form. */
	private static void fill(Activity screen, String cardNo, String cardPwd) {
		// Index 1 picks the second card type. The first two text fields then take the number and
		// the password, and idling lets the screen handle the changes.
		views(screen, Spinner.class).get(0).setSelection(1);
		List<EditText> fields = views(screen, EditText.class);
		fields.get(0).setText(cardNo);
		fields.get(1).setText(cardPwd);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alipayGetsAnOrderIdSignsTheOrderAndReportsTheUnpaidAnswer() throws Exception {
		init("15");
		Activity screen = pay(100, "escrow", listener);
		click(screen, "支付宝");
		drain();
		// A second drain covers work that the first round queued or posted.
		drain();
		assertEquals(Arrays.asList("onFail 4000"), listener.calls);
		JSONObject billing = lastBilling();
		// The server's order id is "TP" followed by its own billing id.
		assertEquals("TP" + billing.getInt("id"), billing.getString("orderid"));
		assertEquals(5, billing.getInt("paymenttype"));
		assertEquals(4, billing.getInt("cliState"));
		assertTrue(screen.isFinishing());
		// no copy under the local order id is left to upload again
		assertTrue(TPSharedPreferencesManager.getInstance(app()).getBillings().getAll().isEmpty());
	}

	@Test
	public void alipayMapsPaidToSuccessAndCancelledToCancel() throws Exception {
		init("15");
		try {
			for (String status : new String[] { "9000", "6001" }) {
				AliPay2.resultStatus = status;
				click(pay(100, "escrow", listener), "支付宝");
				drain();
				drain();
			}
		} finally {
			// This is restored even when an assertion fails, since the other tests expect the 4000
			// answer.
			AliPay2.resultStatus = "4000";
		}
		assertEquals(Arrays.asList("onSuccess alipay", "onCancel"), listener.calls);
	}

	@Test
	public void yeepayCardFormSubmitsPollsAndEndsInItsFailScreen() throws Exception {
		init("15");
		Activity screen = pay(100, "escrow", listener);
		click(screen, "充值卡");
		fill(screen, "12345678901234567", "123456789012345");
		click(screen, "确认支付");
		drain();
		// the stand-in's card endpoint took the card, its billing answers unpaid
		String reason = null;
		for (TextView text : views(screen, TextView.class))
			if (text.getText().toString().contains("失败原因"))
				reason = text.getText().toString();
		// The failure reason is shown on the screen, yet no callback fires until the return button
		// is clicked.
		assertTrue(String.valueOf(reason), reason != null && reason.endsWith("未支付"));
		assertTrue(listener.calls.isEmpty());
		click(screen, "返 回");
		drain();
		assertEquals(Arrays.asList("onFail Billing fail"), listener.calls);
		assertEquals(4, lastBilling().getInt("paymenttype"));
		assertEquals(4, lastBilling().getInt("cliState"));
	}

	@Test
	public void yeepayRefusesAFormWithoutCardNumberOrPassword() throws Exception {
		init("15");
		Activity screen = pay(100, "escrow", listener);
		click(screen, "充值卡");
		int billings = BillingServer.billings().size();
		fill(screen, "", "123456789012345");
		click(screen, "确认支付");
		assertEquals("卡号未填写", ShadowToast.getTextOfLatestToast());
		fill(screen, "12345678901234567", "");
		click(screen, "确认支付");
		assertEquals("卡密未填写", ShadowToast.getTextOfLatestToast());
		// Neither refused form may reach the server: the billing count stays the same, and the
		// submit button is still there.
		drain();
		assertEquals(billings, BillingServer.billings().size());
		assertTrue(buttons(screen).contains("确认支付"));
		assertTrue(listener.calls.isEmpty());
	}
}
