/*
 * Sends premium SMS for a payment and turns the radio's outcome into a payment result.
 * sendTextMessage registers sent and delivered receivers under action names made unique by address
 * and send time, sends the message, and starts a shared 30-second timer. Whichever comes first
 * (the sent broadcast or the timer) reports to an SMSSentListener. pay and its subclasses map
 * sent, error and timeout onto notifySMSSent, notifySMSError and smsNotPermitted. These record a
 * "0" or "1" transaction with ChargesManager and then call the TotalPayListener.
 */
package me.gall.totalpay.android.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import me.gall.totalpay.android.ChargesManager;
import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.TotalPayManagerLegacy;
import me.gall.totalpay.android.UtilLegacy;
import me.gall.totalpay.android.persist.TPLogger;

import org.json.JSONObject;

public class SMSPaymentAdapter extends ChargesPaymentAdapter {
	/**
	 * Prefixes only. The address and send time are appended to each, giving one action name per
	 * message.
	 */
	public static final String SMS_SENT_ACTION = "me.gall.totalpay.sms_sent";
	public static final String SMS_DELIEVERED_ACTION = "me.gall.totalpay.sms_delievered";
	private static final String SMS_TIMEOUT_COUNT = "SMS_TIMEOUT_COUNT";
	/**
	 * A single static timer thread runs the timeout tasks of all instances, one after another.
	 */
	private static final Timer timer = new Timer(SMS_TIMEOUT_COUNT);
	/**
	 * Each instance holds one pending timeout, so starting a new count cancels the previous one.
	 */
	private TimerTask timeoutCountTask;

	@Override
	public boolean forceNetwork() {
		return false;
	}
	
	@Override
	public boolean onBack() {
		return false;
	}

	@Override
	public void pay(final PaymentContext paymentContextWrapper, final PaymentDetail detail, final TotalPayManager.TotalPayListener listener) {
		// Fails at once, without sending, when that package is installed.
		if (UtilLegacy.isApplicationInstalled(paymentContextWrapper.getContext(), "com.lbe.security")) {
			TPLogger.d(UtilLegacy.getLogName(this.getClass()), "Oooops,lbe is installed.Fail at once." + detail.getId());
			listener.onFail("请先卸载LBE安全大师，该软件会导致支付功能异常", detail);
			return;
		}
		// Plain SMS payments take the number and text directly from the "address" and "content"
		// parameters.
		final String address = detail.getParam("address");
		final String content = detail.getParam("content");
		sendTextMessage(paymentContextWrapper.getContext(), address, content, new SMSSentListener() {

			@Override
			public void timeout() {
				smsNotPermitted(paymentContextWrapper.getContext(), paymentContextWrapper.getBilling(), detail, listener, new TimeoutException("发送短信超时"));
			}

			@Override
			public void sent() {
				notifySMSSent(paymentContextWrapper.getContext(), paymentContextWrapper.getBilling(), listener, detail);
			}

			@Override
			public void error(String error) {
				notifySMSError(paymentContextWrapper.getContext(), paymentContextWrapper.getBilling(), listener, detail, error);
			}

		});
	}

	public void sendTextMessage(final Context context, final String address, final String content, final SMSSentListener sentListener) {
		sendTextMessage(context, address, content, sentListener, false);
	}

	/**
	 * The receivers are registered before the send call, so an early sent broadcast is not missed.
	 * For address "123" and sentTime 1000, the sent action is SMS_SENT_ACTION + "1231000". Any
	 * exception, including the missing-permission SecurityException, unregisters both receivers
	 * and reports its message through error().
	 */
	public void sendTextMessage(final Context context, final String address, final String content, final SMSSentListener sentListener, boolean useMulti) {
		TPLogger.d(UtilLegacy.getLogName(SMSPaymentAdapter.class), "sendTextMessage,useMulti:" + useMulti);
		long sentTime = System.currentTimeMillis();
		try {
			registerBroadcastReceiver(context, address, content, sentTime, sentListener);
			PendingIntent sent = createSentIntent(context, address, sentTime);
			PendingIntent delived = createDelieveredIntent(context, address, sentTime);
			if (useMulti) {
				UtilLegacy.sendTextMessageMulti(context, address, content, sent, delived);
			} else {
				UtilLegacy.sendTextMessage(context, address, content, sent, delived);
			}
			// The key address + sentTime matches the suffix the receivers were registered under,
			// so the timer can unregister them.
			startTimeoutCount(context, address + sentTime, sentListener);
		} catch (Exception e) {
			e.printStackTrace();
			UtilLegacy.unregisterReceiver(context, SMS_SENT_ACTION + address + sentTime);
			UtilLegacy.unregisterReceiver(context, SMS_DELIEVERED_ACTION + address + sentTime);
			if (sentListener != null) {
				sentListener.error(e.getMessage());
			}
		}
	}

	public void smsNotPermitted(Context context, JSONObject billing, PaymentDetail detail, TotalPayManager.TotalPayListener listener, Exception exception) {
		smsNotPermitted(context, billing, detail, listener, exception, null);
	}

	/**
	 * Used when sending times out. It records a failed ("1") transaction with the exception
	 * message, then calls onFail.
	 */
	public void smsNotPermitted(Context context, JSONObject billing, PaymentDetail detail, TotalPayManager.TotalPayListener listener, Exception exception,
			HashMap<String, String> extraInfo) {
		// 发送失败
		TPLogger.d(UtilLegacy.getLogName(this.getClass()), "smsNotPermitted");
		ChargesManager.getInstance(context).processPaymentTransaction("1", detail, billing, exception.getMessage(), extraInfo);
		listener.onFail(exception.getMessage(), detail);
	}

	public void notifySMSSent(Context context, JSONObject billing, TotalPayManager.TotalPayListener listener, PaymentDetail detail) {
		notifySMSSent(context, billing, listener, detail, null);
	}

	/**
	 * Records a successful ("0") transaction before onSuccess. On the telecom carrier, the calling
	 * thread sleeps 20 s first.
	 */
	public void notifySMSSent(Context context, JSONObject billing, TotalPayManager.TotalPayListener listener, PaymentDetail detail, HashMap<String, String> extraInfo) {
		ChargesManager.getInstance(context).processPaymentTransaction("0", detail, billing, null, extraInfo);
		if(UtilLegacy.getCurrentCarrier() == TotalPayManagerLegacy.CARRIER_TELECOM) {
			TPLogger.d(UtilLegacy.getLogName(this.getClass()), "sigh, cold down extra 20s because of telecom!");
			SystemClock.sleep(20000);
		}
		if (listener != null && detail != null) {
			listener.onSuccess(detail);
		}
	}

	private void startTimeoutCount(final Context context, final String message, final SMSSentListener listener) {
		// Cancels any earlier task so only the newest message can time out.
		resetTimeoutCount();
		timeoutCountTask = new TimerTask() {

			@Override
			public void run() {
				// a sent report that comes after the timeout is not heard any more
				UtilLegacy.unregisterReceiver(context, SMS_SENT_ACTION + message);
				UtilLegacy.unregisterReceiver(context, SMS_DELIEVERED_ACTION + message);
				if (listener != null) {
					listener.timeout();
				}
			}
		};
		// If the sent broadcast arrives first, it cancels this task through resetTimeoutCount;
		// otherwise timeout() fires after 30,000 ms.
		timer.schedule(timeoutCountTask, 30 * 1000);
	}

	private void resetTimeoutCount() {
		if (timeoutCountTask != null) {
			timeoutCountTask.cancel();
		}
		timeoutCountTask = null;
	}

	private void registerBroadcastReceiver(final Context context, final String address, final String content, final long sentTime,
			final SMSSentListener listener) throws Exception {
		// Checks the permission before registering anything, so no receiver is left behind when it
		// is missing.
		if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS)) {
			resetTimeoutCount();
			throw new SecurityException("Not have the SEND_SMS permission.");
		}
		UtilLegacy.registerReceiver(context, SMS_SENT_ACTION + address + sentTime, new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(SMS_SENT_ACTION + address + sentTime)) {
					// Cancels the timer so timeout() is not also reported for a message whose
					// result has arrived.
					resetTimeoutCount();
					UtilLegacy.unregisterReceiver(context, intent.getAction());

					final int ressultCode = getResultCode();
					if (ressultCode == Activity.RESULT_OK) {
						TPLogger.d(UtilLegacy.getLogName(this.getClass()), "Sent Success!");
						// Passes sent() to UtilLegacy.executeTask instead of calling it inside
						// onReceive, because notifySMSSent may sleep for 20 s.
						UtilLegacy.executeTask(new Runnable() {

							@Override
							public void run() {
								if (listener != null) {
									listener.sent();
								}
							}
						});
					} else {
						TPLogger.w(UtilLegacy.getLogName(this.getClass()), "Sent ResultCode:" + ressultCode);
						// a message that was not sent gets no delivery report
						UtilLegacy.unregisterReceiver(context, SMS_DELIEVERED_ACTION + address + sentTime);
						if (listener != null) {
							listener.error(String.valueOf(ressultCode));
						}
					}
				}
				TPLogger.d(UtilLegacy.getLogName(this.getClass()),
						"Sent?" + intent.getAction() + " code=" + getResultCode() + " data=" + getResultData());
			}
		});
		// The delivery report is only logged and unregistered; it never affects the payment
		// result.
		UtilLegacy.registerReceiver(context, SMS_DELIEVERED_ACTION + address + sentTime, new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(SMS_DELIEVERED_ACTION + address + sentTime)) {
					UtilLegacy.unregisterReceiver(context, intent.getAction());

					int ressultCode = getResultCode();
					if (ressultCode == Activity.RESULT_OK) {
						TPLogger.d(UtilLegacy.getLogName(this.getClass()), "Delieved Success!");
					} else {
						TPLogger.w(UtilLegacy.getLogName(this.getClass()), "Delieved ResultCode:" + ressultCode);
					}
				}
				TPLogger.d(UtilLegacy.getLogName(this.getClass()), "Delieved?" + intent.getAction() + " code=" + getResultCode() + " data="
						+ getResultData());
			}
		});
	}

	private PendingIntent createSentIntent(Context context, String address, long sentTime) {
		// Request code and flags are both 0, so the unique action string is what keeps the
		// PendingIntents of different messages apart.
		return PendingIntent.getBroadcast(context, 0, new Intent(SMS_SENT_ACTION + address + sentTime), 0);
	}

	private PendingIntent createDelieveredIntent(Context context, String address, long sentTime) {
		return PendingIntent.getBroadcast(context, 0, new Intent(SMS_DELIEVERED_ACTION + address + sentTime), 0);
	}

	/**
	 * sent() follows a RESULT_OK send broadcast; error() gets the result code or an exception
	 * message; timeout() follows 30 s without a send broadcast.
	 */
	public static interface SMSSentListener {

		void sent();

		void error(String error);

		void timeout();

	}

	public void notifySMSError(Context context, JSONObject billing, TotalPayManager.TotalPayListener listener, PaymentDetail detail, String error) {
		notifySMSError(context, billing, listener, detail, error, null);
	}

	/**
	 * Records a failed ("1") transaction with the raw error and, if a listener is set, fails it
	 * with that code in the message.
	 */
	public void notifySMSError(Context context, JSONObject billing, TotalPayManager.TotalPayListener listener, PaymentDetail detail, String error,
			HashMap<String, String> extraInfo) {
		// 发送失败
		TPLogger.d(UtilLegacy.getLogName(this.getClass()), "notifySMSError");
		ChargesManager.getInstance(context).processPaymentTransaction("1", detail, billing, error, extraInfo);
		if (listener != null) {
			listener.onFail("错误代码(" + error + ")", detail);
		}
	}
	
	@Override
	public int getPaymentType() {
		return PAYMENT_TYPE_CHARGES;
	}
}
