package com.a.a.bi;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the J2ME-on-Android layer's host Activity: creates and starts the MIDlet class named
 * by the activity's "MIDlet" meta-data, forwards pause and resume to the shown canvas's
 * hideNotify/showNotify, and ends the MIDlet when destroyed.
 */
public class MIDletActivity extends Activity {
	private MIDlet midlet;
	private j display;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.display = new j(this);
		try {
			String name = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData.getString("MIDlet");
			this.midlet = (MIDlet) Class.forName(name).newInstance();
		} catch (Exception e) {
			throw new RuntimeException("cannot create the MIDlet", e);
		}
		this.midlet.startApp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.display.shown != null) this.display.shown.showNotify();
	}

	@Override
	protected void onPause() {
		if (this.display.shown != null) this.display.shown.hideNotify();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		this.midlet.destroyApp(true);
		super.onDestroy();
	}
}
