/*
 * Builds its MobileProxyActivityLegacy in onCreate and forwards resume, destroy and the back key's
 * release to it.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The Activity TotalPayManagerLegacy.pay starts by name when mobile proxy billing is on: it hosts
 * the proxy screen, MobileProxyActivityLegacy, and hands it the Activity's lifecycle and the back key.
 */
public class MobileProxyActivity extends Activity {
	private MobileProxyActivityLegacy legacy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built right after super.onCreate, so every later callback finds it.
		legacy = new MobileProxyActivityLegacy(this);
		legacy.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		legacy.onResume();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// the screen asks before it quits
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyUp(keyCode, event);
		legacy.onKeyUp(keyCode, event);
		// Consumed without calling super, so the Activity's own back handling does not finish it;
		// quitting is left to legacy.
		return true;
	}

	@Override
	protected void onDestroy() {
		// legacy is told before the Activity tears down.
		legacy.onDestroy();
		super.onDestroy();
	}
}
