// Stand-in for the China Telecom e-store IAP SDK's LocalSmsSend: builds the order SMS text from
// the charge id, request id and channel id, with an MD5 check code keyed by the app secret.
package com.estore.iap;

import android.content.Context;

import java.security.MessageDigest;

public class LocalSmsSend {
	private final String apSecret;
	private final String appChargeId;
	private final String requestId;
	private final String channelId;
	private final String vCode;

	public LocalSmsSend(Context context, String apSecret, String appChargeId, String requestId, String channelId,
			String vCode) {
		this.apSecret = apSecret;
		this.appChargeId = appChargeId;
		this.requestId = requestId;
		this.channelId = channelId;
		this.vCode = vCode == null ? "" : vCode;
	}

	public String getSmsString() {
		String fields = appChargeId + "&" + requestId + "&" + channelId + "&" + vCode;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			StringBuilder check = new StringBuilder();
			for (byte b : md5.digest((fields + apSecret).getBytes("UTF-8"))) {
				check.append(String.format("%02x", b & 0xff));
			}
			return fields + "&" + check;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
