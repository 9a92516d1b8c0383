package com.a.a.bi;

/**
 * Stand-in for the J2ME-on-Android layer's Font (MIDP javax.microedition.lcdui.Font): a text size
 * in pixels.
 */
public class f {
	final int size;

	public f(int size) {
		this.size = size;
	}
}
