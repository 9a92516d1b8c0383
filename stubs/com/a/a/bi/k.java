package com.a.a.bi;

/**
 * Stand-in for the J2ME-on-Android layer's Displayable (MIDP javax.microedition.lcdui.Displayable):
 * anything the Display can show. Its Android view is what the hosting Activity shows.
 */
public abstract class k {
	abstract android.view.View view();

	protected void showNotify() {}

	protected void hideNotify() {}
}
