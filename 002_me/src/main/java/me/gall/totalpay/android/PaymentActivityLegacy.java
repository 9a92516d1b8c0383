package me.gall.totalpay.android;

/**
 * The payment screen hosted by PaymentActivity.
 */
public class PaymentActivityLegacy {

	/**
	 * Told how a billing update for a mobile proxy payment ended.
	 */
	public interface MobileProxyListener {
		void onBillingUpdateSuccess();

		void onBillingUpdateFailed();

		void onNetworkError();
	}
}
