/*
 * Abstract and without onResult, so each escrow subclass handles the activity result itself, along
 * with pay and the billing callbacks.
 */
package me.gall.totalpay.android.adapter;

/**
 * Base of the escrow adapters: each asks BillingManager for an order id and hands itself on as
 * the RequestBillingListener.
 */
public abstract class EscrowPaymentAdapter implements PaymentAdapter, PaymentAdapter.RequestBillingListener {
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
}
