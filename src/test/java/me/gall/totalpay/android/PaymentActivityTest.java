/*
 * Robolectric tests that drive payments through the PayTestHelper calls and then check both sides
 * of each outcome. The calls start the plugin for a channel (init), open the choice screen (pay),
 * press a button by its label (click), answer the last SMS with a sent report (sent) and wait for
 * queued work (drain). The tests then compare the callbacks the Recorder collected with what the
 * BillingServer stub stored for the order: the billing's cliState and paymenttype, and the results
 * keyed by orderid and tpFid. Some tests first rewrite the downloaded config files with write,
 * which changes the payments offered.
 */
package me.gall.totalpay.android;

import static me.gall.totalpay.android.PayTestHelper.app;
import static me.gall.totalpay.android.PayTestHelper.buttons;
import static me.gall.totalpay.android.PayTestHelper.click;
import static me.gall.totalpay.android.PayTestHelper.drain;
import static me.gall.totalpay.android.PayTestHelper.init;
import static me.gall.totalpay.android.PayTestHelper.pay;
import static me.gall.totalpay.android.PayTestHelper.pendingOrderId;
import static me.gall.totalpay.android.PayTestHelper.sent;
import static me.gall.totalpay.android.PayTestHelper.serverBilling;
import static me.gall.totalpay.android.PayTestHelper.sms;
import static me.gall.totalpay.android.PayTestHelper.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.gemini.GeminiSmsManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import billing.BillingServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import me.gall.totalpay.android.adapter.SMSPaymentAdapter;

import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
	/**
	 * JUnit 4 makes a new test instance for each test method, so each test starts with an empty
	 * calls list. The calls are strings such as "onSuccess sms100", kept in the order they
	 * arrived.
	 */
	private final PayTestHelper.Recorder listener = new PayTestHelper.Recorder();

	/**
	 * optString gives "" for a missing key, so an entry without orderid, tpFid or result never
	 * matches a non-empty argument. In these tests a success is stored with result "0" and a
	 * failure with "1".
	 */
	private static boolean serverHasResult(String orderid, String fid, String result) {
		for (JSONObject r : BillingServer.results())
			if (r.optString("orderid").equals(orderid) && r.optString("tpFid").equals(fid)
					&& r.optString("result").equals(result))
				return true;
		return false;
	}

	@Test
	public void initChecksTheChannelDownloadsTheDataAndUploadsWhatWaits() throws Exception {
		// a billing and a result an earlier run could not upload
		PayTestHelper.device();
		JSONObject billing = BillingManager.getInstance(app()).createRequestJson(100, "15", "宝剑", null, null)
				.put("paymenttype", 6).put("cliState", 4).put("paymentActAmt", 0);
		BillingManager.getInstance(app()).saveBilling(billing);
		String orderid = billing.getString("orderid");
		// The result carries the billing's orderid, which lets serverHasResult find it on the
		// server once init has uploaded it.
		ChargesManager.getInstance(app()).savePaymentResult(app(), 1L, new JSONObject().put("tpFid", "sms100")
				.put("tpPrice", "100").put("uid", "u").put("version", "3.6.0").put("result", "1")
				.put("orderid", orderid).toString());

		init("15");
		// A channel that passed the check is stored as state 1. TotalPayManagerTest shows that a
		// stored 2 makes pay refuse.
		assertEquals(1, TPSharedPreferencesManager.getSetting(app()).getInt("CHANNEL_STATE_15", 0));
		// The four config files that init downloads into the app's files directory.
		for (String file : new String[] { "totalpay.conf", "escrow.conf", "blacklist.conf", "channel.conf" })
			assertTrue(file, new File(app().getFilesDir(), file).exists());
		assertEquals(4, serverBilling(orderid).getInt("cliState"));
		assertTrue(serverHasResult(orderid, "sms100", "1"));
		// After the upload, the local billing store and the list of results still waiting must
		// both be empty.
		assertTrue(TPSharedPreferencesManager.getInstance(app()).getBillings().getAll().isEmpty());
		assertTrue(ChargesManager.getInstance(app()).getRemainPaymentResults().isEmpty());

		// With the channel check answering 404, pay opens no screen and no callback reaches the
		// listener.
		BillingServer.disableChannel("16");
		init("16");
		assertNull(pay(100, "all", listener));
		assertTrue(listener.calls.isEmpty());
	}

	@Test
	public void paysByEachSmsAdapter() throws Exception {
		init("15");
		// the Unicom adapter sends only on a Unicom SIM
		shadowOf(app().getSystemService(TelephonyManager.class)).setSimOperator("46001");
		// price, choice, fid, address, start of the SMS text
		String[][] jobs = { { "100", "短信支付1元", "sms100", "10660100", "TP100" },
				{ "200", "移动MM短信2元", "mm200", "1065842410", "SPAY#" },
				{ "200", "联通短信2元", "link200", "1065556005036001001", "DC201" },
				{ "200", "天翼短信2元", "estore200", "11803080", "90000001&" },
				{ "500", "短信支付5元", "cmd500", "10660500", "TP500B" } };
		for (String[] job : jobs) {
			Activity screen = pay(Integer.parseInt(job[0]), "charges", listener);
			String orderid = pendingOrderId();
			click(screen, job[1]);
			// Only the estore job is sent as a multipart message, so its address and joined parts
			// come from the multipart params.
			boolean multipart = job[2].equals("estore200");
			// When the first message is the registration, it gets its own OK report, and the
			// payment message becomes the last one sent before it is read below.
			if (!multipart && sms().getLastSentTextMessageParams().getText().startsWith("INIT#"))
				sent(false, Activity.RESULT_OK); // the MM adapter registers the app first
			String address = multipart ? sms().getLastSentMultipartTextMessageParams().getDestinationAddress()
					: sms().getLastSentTextMessageParams().getDestinationAddress();
			String text = multipart ? String.join("", sms().getLastSentMultipartTextMessageParams().getParts())
					: sms().getLastSentTextMessageParams().getText();
			assertEquals(job[3], address);
			assertTrue(text, text.startsWith(job[4]));
			// the device gives no IMEI: the fallback the check code uses is also the one sent
			if (job[2].equals("mm200"))
				assertTrue(text, text.contains("#MTAwODY=#"));
			// The OK report for the payment message itself. Success means the listener gets
			// onSuccess with the fid, the server gets result "0", cliState 1 and paymenttype 6,
			// and the screen is finishing.
			sent(multipart, Activity.RESULT_OK);

			// Only the last call is checked because the list keeps the calls from the earlier
			// jobs.
			assertEquals("onSuccess " + job[2], listener.calls.get(listener.calls.size() - 1));
			assertTrue(job[2], serverHasResult(orderid, job[2], "0"));
			assertEquals(1, serverBilling(orderid).getInt("cliState"));
			assertEquals(6, serverBilling(orderid).getInt("paymenttype"));
			assertTrue(screen.isFinishing());
		}
		assertEquals(jobs.length, listener.calls.size());
	}

	@Test
	public void sendsEveryPartOnTheSecondSimOfADualSimDevice() throws Exception {
		PayTestHelper.device();
		// Slot 0 has no SIM and slot 1 is ready, so the send has to go out through the second SIM.
		shadowOf(app().getSystemService(TelephonyManager.class)).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
		shadowOf(app().getSystemService(TelephonyManager.class)).setSimState(1, TelephonyManager.SIM_STATE_READY);
		// "TP100" repeated 50 times is 250 characters, and the expected value is the list of parts
		// that divideMessage makes from it.
		String content = "TP100".repeat(50);
		UtilLegacy.sendTextMessageMulti(app(), "10660100", content, null, null);
		assertEquals(SmsManager.getDefault().divideMessage(content), GeminiSmsManager.texts);
	}

	@Test
	public void cancelOnTheChoiceScreen() throws Exception {
		init("15");
		Activity screen = pay(100, "all", listener);
		String orderid = pendingOrderId();
		// After cancelling, the listener hears only onCancel and the server billing ends with
		// cliState 5.
		click(screen, "取消");
		drain();
		assertEquals(Arrays.asList("onCancel"), listener.calls);
		assertEquals(5, serverBilling(orderid).getInt("cliState"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void offersThePaymentsThatFitTheRequestTheDeviceAndTheUser() throws Exception {
		Activity game = init("15");
		List<String> escrow = Arrays.asList("支付宝", "充值卡", "取消");
		// At price 200, "charges" offers the three 2-unit SMS entries from the default data and
		// then the cancel button. "escrow" offers only the two escrow buttons and cancel.
		assertEquals(Arrays.asList("移动MM短信2元", "联通短信2元", "天翼短信2元", "取消"), buttons(pay(200, "charges", listener)));
		assertEquals(escrow, buttons(pay(100, "escrow", listener)));

		// one for another carrier, one of a type no adapter serves
		write("totalpay.conf", "[{'fid':'a','price':300,'carrier':0,'type':'sms','remark':'A'},"
				+ "{'fid':'b','price':300,'carrier':1,'type':'sms','remark':'B'},"
				+ "{'fid':'c','price':300,'carrier':0,'type':'vacsms','remark':'C'}]");
		// Of the three 300-unit entries only A is offered: B is for another carrier and no adapter
		// serves C's type. With the default setting, charges come before escrow.
		assertEquals(Arrays.asList("A", "支付宝", "充值卡", "取消"), buttons(pay(300, "all", listener)));
		TPSharedPreferencesManager.getSetting(app()).edit().putBoolean(TotalPayManagerLegacy.PAY_CHARGES_FIRST, false).commit();
		assertEquals(Arrays.asList("支付宝", "充值卡", "A", "取消"), buttons(pay(300, "all", listener)));
		TPSharedPreferencesManager.getSetting(app()).edit().putBoolean(TotalPayManagerLegacy.PAY_CHARGES_FIRST, true).commit();

		// Listing this device's unique id in the blacklist removes every charge and leaves only
		// escrow, until disableBlacklist brings A back.
		write("blacklist.conf", "['" + UtilLegacy.getDeviceUniqueID(app()) + "']");
		assertEquals(escrow, buttons(pay(300, "all", listener)));
		TotalPayManager.disableBlacklist(game);
		assertEquals(Arrays.asList("A", "支付宝", "充值卡", "取消"), buttons(pay(300, "all", listener)));
	}

	@Test
	public void reportsTheFirstOutcomeOnly() throws Exception {
		init("15");
		Activity screen = pay(100, "charges", listener);
		String orderid = pendingOrderId();
		click(screen, "短信支付1元");
		// The failure message carries the SMS result code, and RESULT_ERROR_GENERIC_FAILURE is 1.
		// The cancel click and the screen's destruction that follow must add no second callback
		// and must not change cliState 4.
		sent(false, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		click(screen, "取消");
		PayTestHelper.screen.pause().stop().destroy();
		drain();
		assertEquals(Arrays.asList("onFail 错误代码(1)"), listener.calls);
		assertEquals(4, serverBilling(orderid).getInt("cliState"));
	}

	/** A sent report that comes after the timeout changes nothing: the payment stays failed. */
	@Test
	public void aSentReportAfterTheTimeoutIsNotHeard() throws Exception {
		init("15");
		Activity screen = pay(100, "charges", listener);
		String orderid = pendingOrderId();
		click(screen, "短信支付1元");
		// The timeout task is reached through private fields: PaymentActivity.legacy, then
		// PaymentActivityLegacy.mAdapter, then SMSPaymentAdapter.timeoutCountTask.
		TimerTask timeout = (TimerTask) field(field(field(screen, PaymentActivity.class, "legacy"), PaymentActivityLegacy.class,
				"mAdapter"), SMSPaymentAdapter.class, "timeoutCountTask");
		// cancel stops the Timer from running the task later, and run then fires it at once on the
		// test thread. This makes the timeout happen before the sent report.
		timeout.cancel();
		timeout.run();
		drain();
		sent(false, Activity.RESULT_OK);
		assertEquals(Arrays.asList("onFail 发送短信超时"), listener.calls);
		// The timeout stores result "1". The late OK report must store no "0" and must add no
		// onSuccess.
		assertTrue(serverHasResult(orderid, "sms100", "1"));
		assertFalse(serverHasResult(orderid, "sms100", "0"));
	}

	/**
	 * The class is passed in because getDeclaredField sees only the fields declared on that exact
	 * class, not inherited ones. setAccessible lets private fields be read.
	 */
	private static Object field(Object o, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A command payment whose billing command is missing, or lacks a field, fails at once. */
	@Test
	public void aCommandPaymentWithoutAGoodCommandFails() throws Exception {
		init("15");
		// "none" has no billingCommand at all, and "bad" has one whose only entry has just a port.
		// The callbacks must come in click order, with the message that matches each case.
		write("totalpay.conf", "[{'fid':'none','price':300,'carrier':0,'type':'cmbilling','remark':'None'},"
				+ "{'fid':'bad','price':300,'carrier':0,'type':'cmbilling','remark':'Bad','billingCommand':[{'port':'10660300'}]}]");
		click(pay(300, "charges", listener), "None");
		click(pay(300, "charges", listener), "Bad");
		drain();
		assertEquals(Arrays.asList("onFail No key named billingCommand in the detail!",
				"onFail Key billingCommand in detail is not a good jsonarray"), listener.calls);
	}

	@Test
	public void recordsANonRepeatablePaymentAndOffersItNoMore() throws Exception {
		init("15");
		// repeatable false is what gets the payment recorded by its fid after it succeeds.
		write("totalpay.conf", "[{'fid':'once','price':300,'carrier':0,'type':'sms','remark':'Once',"
				+ "'repeatable':false,'address':'10660300','content':'TP300'}]");
		click(pay(300, "charges", listener), "Once");
		sent(false, Activity.RESULT_OK);
		assertEquals(Arrays.asList("onSuccess once"), listener.calls);
		assertTrue(ChargesManager.getInstance(app()).isPaymentRecordedById("once"));
		// Once "once" is recorded, a new 300-unit charges request has nothing to offer, and only
		// the cancel button is left.
		assertEquals(Arrays.asList("取消"), buttons(pay(300, "charges", listener)));
	}
}
