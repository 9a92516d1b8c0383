/*
 * Builds its PaymentActivityLegacy in onCreate and forwards resume, pause, activity results, back
 * and destroy to it.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The Activity TotalPayManagerLegacy.pay starts by name: it hosts the payment screen,
 * PaymentActivityLegacy, and hands it the Activity's lifecycle.
 */
public class PaymentActivity extends Activity {
	private PaymentActivityLegacy legacy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		legacy = new PaymentActivityLegacy(this);
		legacy.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		legacy.onResume();
	}

	@Override
	protected void onPause() {
		// Pause and destroy reach legacy before super; resume and results reach it after.
		legacy.onPause();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		legacy.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back finishes the Activity only if legacy does so.
		legacy.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		legacy.onDestroy();
		super.onDestroy();
	}
}
