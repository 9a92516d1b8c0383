// Stand-in for the Alipay quick-pay service (AliPay2). No payment service is reachable here: pay
// answers the status in resultStatus, "4000" (not paid) unless a test sets another code
// ("9000" paid, "6001" cancelled), with the order string it was given as the result.
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay2 {
	public static final Object sLock = new Object();

	/** The status the next pay answers; only tests change it. */
	public static volatile String resultStatus = "4000";

	public AliPay2(Activity activity, Handler handler) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={" + resultStatus + "};memo={" + ("9000".equals(resultStatus) ? "" : "not paid")
				+ "};result={" + orderInfo + "}";
	}
}
