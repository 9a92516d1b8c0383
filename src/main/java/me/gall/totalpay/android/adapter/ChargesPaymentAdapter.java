/*
 * Gives the charges adapters empty pause, resume and result hooks, and leaves the rest of
 * PaymentAdapter to each subclass.
 */
package me.gall.totalpay.android.adapter;

import android.content.Intent;

/**
 * Base of the charges (SMS) adapters: they need no pause, resume or activity result handling.
 */
public abstract class ChargesPaymentAdapter implements PaymentAdapter {
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onResult(Intent intent) {
	}
}
