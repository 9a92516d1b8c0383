/*
 * Wraps one payment's JSON object with read accessors and keeps the mode it was loaded in. Missing
 * keys give the optX defaults: 0 for price and carrier, an empty string for id, type and remark,
 * and true for repeatable.
 */
package me.gall.totalpay.android;

import org.json.JSONObject;

/**
 * One payment from the SDK's payment data (totalpay.conf for charges, escrow.conf for escrow):
 * a JSON object holding fid, price (in hundredths), carrier, type, remark and repeatable, beside
 * the adapter's own parameters (address, content, TP_keyword, ...), which getParam reads as text.
 */
public class PaymentDetail {
	private final JSONObject data;
	private final int mode;

	/**
	 * @param mode 0 for a charges payment, other values for escrow.
	 */
	public PaymentDetail(JSONObject data, int mode) {
		this.data = data;
		this.mode = mode;
	}

	// null when the payment has no such parameter
	public String getParam(String key) {
		// A key that is present but holds JSON null counts as absent: {"k":null} gives null, while
		// {"k":5} gives "5".
		return data.has(key) && !data.isNull(key) ? data.optString(key) : null;
	}

	public boolean containsKey(String key) {
		// This is true even for a JSON null value, unlike getParam.
		return data.has(key);
	}

	public String getId() {
		return data.optString("fid");
	}

	public int getPrice() {
		return data.optInt("price");
	}

	public int getCarrier() {
		return data.optInt("carrier");
	}

	public String getType() {
		return data.optString("type");
	}

	public String getRemark() {
		return data.optString("remark");
	}

	public int getMode() {
		return mode;
	}

	public boolean isRepeatable() {
		return data.optBoolean("repeatable", true);
	}
}
