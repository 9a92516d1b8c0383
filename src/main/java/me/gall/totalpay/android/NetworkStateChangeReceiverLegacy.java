/*
 * Reacts to connectivity and Wi-Fi broadcasts while the app is not running. Each broadcast goes to
 * LoggerWrapper first; then a thread tests the connection and, when one is available, checks the
 * channel id status, refreshes the local cache under its daily cap, and uploads pending billing
 * and payment results, in that order.
 */
package me.gall.totalpay.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.tinybee.wrapper.LoggerWrapper;

public class NetworkStateChangeReceiverLegacy extends BroadcastReceiver
{

	protected static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	protected static final String WIFI_STATE_CHANGED = "android.net.wifi.WIFI_STATE_CHANGED";
	protected static final String SUPPLICANT_CONNECTION_CHANGE = "android.net.wifi.supplicant.CONNECTION_CHANGE";

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		LoggerWrapper.onReceive(context, intent);

		if (UtilLegacy.isAppRunning())
		{
			TPLogger.d(UtilLegacy.getLogName(getClass()), "App is running.");
		}
		else
		{
			String action = intent.getAction();

			if (action.equals(CONNECTIVITY_CHANGE) || action.equals(WIFI_STATE_CHANGED)
					|| action.equals(SUPPLICANT_CONNECTION_CHANGE))
			{
				// 检查CID状态
				try
				{
					// A separate thread keeps the network work off the main thread that onReceive
					// runs on.
					Thread thread = new Thread()
					{

						@Override
						public void run()
						{
							if (UtilLegacy.testConnection(context))
							{
								String cid = TotalPayManagerLegacy.getChannelId(context);
								TotalPayManagerLegacy.detectCIdStatus(context, cid);
								// force is false, so the three-per-day limit of updateLocalCache
								// applies.
								DataFileManager.getInstance(context).updateLocalCache(cid, false);
								TPLogger.d(UtilLegacy.getLogName(getClass()), "Update local cache complete.");
								BillingManager.getInstance(context).uploadRemainBillings();
								TPLogger.d(UtilLegacy.getLogName(getClass()), "Upload billing result complete.");
								ChargesManager.getInstance(context).uploadRemainPaymentResults(context);
								TPLogger.d(UtilLegacy.getLogName(getClass()), "Upload charges result complete.");
							}
							else
							{
								TPLogger.d(UtilLegacy.getLogName(getClass()), "None available connection.");
							}
						}
					};
					thread.start();
				}
				catch (Exception e)
				{
					TPLogger.e(UtilLegacy.getLogName(getClass()), "Stop update when error." + e);
				}
			}
		}
	}

}
