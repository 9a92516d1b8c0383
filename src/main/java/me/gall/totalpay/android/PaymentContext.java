/*
 * Billing type names held as string constants, plus what a payment flow exposes to its handlers:
 * the Android context, the billing as JSON, and a way to post a UI message for a billing id.
 */
package me.gall.totalpay.android;

import android.content.Context;

import org.json.JSONObject;

/**
 * BillingType
 */
public interface PaymentContext
{
	/**
	 * Interface fields are implicitly public static final, so these are constants visible to every
	 * implementer.
	 */
	static final String TYPE_SMS = "sms";

	static final String TYPE_ALIPAYWS = "alipayws";

	static final String TYPE_YEEPAYCP = "yeepaycp";

	static final String TYPE_VACSMS = "vacsms";

	static final String TYPE_VACSMS130 = "vacsms1.3.0";

	static final String TYPE_LTHJ = "lthj";

	static final String TYPE_MMIAP = "mmiap";

	static final String TYPE_MMSMS = "mmsms";

	static final String TYPE_MMSMS123 = "mmsms1.2.3";

	static final String TYPE_CTESTORE = "ctestore";

	static final String TYPE_LINKPAY = "linkpay";

	static final String TYPE_CMBILLING = "cmbilling";

	void sendUIMessage(int messageId, String billingId);

	Context getContext();

	JSONObject getBilling();
}
