/*
 * Callbacks for network connected, disconnected and cancelled events.
 */
package me.gall.totalpay.android;

interface NetworkStateListener
{
	void connected();

	void disconnected();

	void cancel();
}
