/*
 * Defines the contract every payment method implements: an integer type code from the constants
 * below, the pay entry point, and activity lifecycle, result and back-key hooks, plus a listener
 * for fetching billing data as JSON.
 */
package me.gall.totalpay.android.adapter;

import android.content.Intent;

import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;

import org.json.JSONObject;

public interface PaymentAdapter {
	int PAYMENT_TYPE_NOT_SET = 0;

	int PAYMENT_TYPE_LTHJ = 1;

	int PAYMENT_TYPE_UPPAY = 2;

	int PAYMENT_TYPE_YEEPAYHC = 3;

	int PAYMENT_TYPE_YEEPAYCP = 4;

	int PAYMENT_TYPE_ALIPAYWS = 5;

	int PAYMENT_TYPE_CHARGES = 6;

	int PAYMENT_TYPE_PROXY = 7;
	
	int PAYMENT_TYPE_WEIXIN = 8;
	
	/**
	 * Returns one of the PAYMENT_TYPE_ constants above; SMSPaymentAdapter returns
	 * PAYMENT_TYPE_CHARGES.
	 */
	int getPaymentType();

	boolean forceNetwork();

	void pay(PaymentContext paymentContext, PaymentDetail detail, TotalPayManager.TotalPayListener listener);

	void onPause();
	
	void onResume();
	
	void onResult(Intent intent);
	
	/**
	 * SMSPaymentAdapter returns false here.
	 */
	boolean onBack();
	
	public interface RequestBillingListener {

		/**
		 * May throw, so whoever calls requestBillingComplete has to handle failures while the
		 * billing JSON is processed.
		 */
		void requestBillingComplete(JSONObject billing) throws Exception;

		void requestBillingError(Exception ex);

	}
}
