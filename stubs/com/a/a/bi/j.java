package com.a.a.bi;

import android.app.Activity;

/**
 * Stand-in for the J2ME-on-Android layer's Display (MIDP javax.microedition.lcdui.Display): shows
 * one Displayable at a time in the hosting Activity.
 */
public class j {
	static j current;
	public final Activity activity;
	k shown;

	public j(Activity activity) {
		this.activity = activity;
		current = this;
	}

	/** The Display of the Activity hosting the MIDlet. */
	public static j getDisplay(javax.microedition.midlet.MIDlet midlet) {
		// The midlet argument is ignored and the j built last is returned, or null before any is
		// built, while MIDP's getDisplay never returns null.
		return current;
	}

	/** setCurrent: shows the Displayable's view on the Activity's UI thread. */
	public void a(final k displayable) {
		this.shown = displayable;
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				android.view.View view = displayable.view();
				activity.setContentView(view);
				view.requestFocus();
			}
		});
	}
}
