/*
 * Static entry point for a payment SDK on Android. init stores the host Activity, copies bundled
 * billing data, reads channel.conf for the mobile-proxy flag and, when online, checks the channel
 * id against the billing server in the background and uploads pending billings and results. pay
 * validates the channel state and arguments, wraps the caller's listener and starts a payment
 * Activity. Static fields hold state that init, the background check and pay share, so init must
 * run before pay. Channel id, test mode and server-supplied messages are kept in shared
 * preferences, with manifest meta-data taking precedence where both exist.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;
import me.gall.totalpay.android.tinybee.wrapper.LoggerWrapper;
import me.gall.totalpay.android.tinybee.wrapper.TotalPayWithTinybeeListener;
import me.gall.totalpay.android.ui.TPProgressDialog;

import org.json.JSONObject;

public final class TotalPayManagerLegacy {
	/**
	 * Carrier codes; detectCarrier is called in init, but none of these constants is read in the
	 * code here.
	 */
	public final static int CARRIER_UNKNOWN = 0;
	public final static int CARRIER_CMCC = 1;
	public final static int CARRIER_UNICOM = 2;
	public final static int CARRIER_TELECOM = 3;

	/**
	 * Preferences key for whether charges are paid first; the server check stores isPopMsg == 0
	 * under it, and pay reads it with a default of true.
	 */
	static final String PAY_CHARGES_FIRST = "NOTIFICATION_ENABLE";
	public static final String NOTIFICATION_TEXT = "NOTIFICATION_TEXT";

	private static final String TEST_MODE = "TP_TEST_MODE";
	private static final String TP_CHANNEL_ID = "TP_CHANNEL_ID";
	static final String TP_BLACKLIST_DISABLE = "TP_BLACKLIST_DISABLE";

	private final static int HANDLE_SHOW_PROCESS = 1;
	private final static int HANDLE_DISMISS_PROCESS = 2;

	public static void disableBlacklist(Context context) {
		TPSharedPreferencesManager.getSetting(context).edit().putBoolean(TP_BLACKLIST_DISABLE, true).commit();
	}

	public static String getChannelId(Context context) {
		// The meta-data is read as an int with default 0, so "0" means the manifest gives no
		// channel, e.g. a value of 1234 yields "1234" and preferences are not consulted.
		String cid = String.valueOf(UtilLegacy.getManifestMetaIntValue(context, TP_CHANNEL_ID, 0));
		if (cid == null || cid.equals("0")) {
			// Falls back to the id saved by setChannelId; with neither source this returns null,
			// which makes pay throw UnavailablePaymentsException.
			if (TPSharedPreferencesManager.getSetting(context).contains(TP_CHANNEL_ID))
				cid = TPSharedPreferencesManager.getSetting(context).getString(TP_CHANNEL_ID, null);
			else {
				TPLogger.e(UtilLegacy.getLogName(TotalPayManagerLegacy.class) + "_getChannelId()",
						"TP_CHANNEL_ID has not been setup yet.");
				cid = null;
			}
		}
		return cid;
	}

	public static String getAppid(Context context) {
		return UtilLegacy.getManifestMetaValue(context, "TB_APP_ID");
	}

	public static void setChannelId(Context context, String channelId) {
		TPSharedPreferencesManager.getSetting(context).edit().putString(TP_CHANNEL_ID, channelId).commit();
	}

	/**
	 * Activity from the last init call; pay uses it to read settings and start the payment screen.
	 */
	private static Activity context;
	private static TotalPayManager.TotalPayListener listener;
	private static PaymentDetail currentPayment;

	/**
	 * Channel state holding INIT, ENABLE or DISABLE; volatile because the background check writes
	 * it and pay reads it on the caller's thread.
	 */
	private static volatile int channel_valid = 0;

	private static final int INIT = 0;
	private static final int ENABLE = 1;
	private static final int DISABLE = 2;

	private static TPProgressDialog progressDialog;

	/**
	 * 判断代码是否更该用户计费的信息
	 */
	public static boolean mPopMsgChecked = false;

	/**
	 * 标识客户端是否采用走运营商的计费方式
	 */
	private static boolean isMobileProxy = false;

	/**
	 * 产品是否采用移动代理计费的方式
	 */
	private static boolean isMobileProxyClient = false;

	/**
	 * Set from the server response; 0 (including a missing key) makes the check refresh charge
	 * payments for the channel.
	 */
	private static int isUpdateBilling = 0;

	/**
	 * Call by developer clinet when application onCreate.
	 */
	public static void init(final Activity activity) throws Exception {
		// Flags are reset on every init, so mobile-proxy mode comes only from channel.conf and
		// from a fresh server check.
		mPopMsgChecked = false;
		isMobileProxy = false;
		context = activity;

		new Handler(activity.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLE_SHOW_PROCESS:
					if (progressDialog == null) {
						progressDialog = new TPProgressDialog(context);
						progressDialog.setCancelable(false);
					}
					progressDialog.setMessage(msg.obj == null ? "请稍候" : (String) msg.obj);
					progressDialog.show();
					break;
				case HANDLE_DISMISS_PROCESS:
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					break;
				}
				return false;
			}
		});
		progressDialog = null;

		// Billing plugins are copied before init returns, while the other resources are copied on
		// a separate thread that init does not wait for.
		DataFileManager.getInstance(context).copyExistBillingPlugins();

		new Thread(new Runnable() {

			@Override
			public void run() {
				DataFileManager.getInstance(context).copyExistRes();
			}
		}).start();

		UtilLegacy.detectCarrier(activity);
		initByCarrier();
		// Reads channel.conf after carrier detection; the server check may later overwrite
		// isMobileProxy.
		initMobileProxy();

		if (UtilLegacy.isConnectedOrConnecting(activity)) {
			UtilLegacy.executeTask(new Runnable() {
				@Override
				public void run() {
					// Checking the channelId is work or not.
					String cid = getChannelId(activity);
					// detectCIdStatus schedules its own task, so this call does not wait for the
					// server answer before the cache update below runs.
					detectCIdStatus(activity, cid);

					DataFileManager cacheManager = DataFileManager.getInstance(activity);
					cacheManager.updateLocalCache(cid, true);

					// Clients set up as mobile-proxy clients skip uploading stored billings and
					// payment results here.
					if (!isMobileProxyClient) {
						BillingManager bManager = BillingManager.getInstance(activity);
						bManager.uploadRemainBillings();

						ChargesManager chargesManager = ChargesManager.getInstance(activity);
						chargesManager.uploadRemainPaymentResults(activity);
					}

				}
			});

		}
	}

	/**
	 * Uploads stored billings and payment results in the background, and does nothing when no
	 * network is connected or connecting.
	 */
	public static void updateLocalBillingsAndResults(final Activity activity) {
		if (UtilLegacy.isConnectedOrConnecting(activity)) {
			UtilLegacy.executeTask(new Runnable() {

				@Override
				public void run() {
					BillingManager bManager = BillingManager.getInstance(activity);
					bManager.uploadRemainBillings();
					ChargesManager chargesManager = ChargesManager.getInstance(activity);
					chargesManager.uploadRemainPaymentResults(activity);
				}
			});
		}
	}

	/**
	 * 初始化是否走移动代理
	 */
	private static void initMobileProxy() {
		InputStream is = DataFileManager.getInstance(context).openFile("channel.conf");

		try {
			JSONObject jsonObject = new JSONObject(UtilLegacy.consumeStream(is));
			if (jsonObject.has("isMobileProxy")) {
				// Only the value 1 turns proxy mode on; a missing key leaves the flag false as
				// reset by init.
				isMobileProxy = jsonObject.getInt("isMobileProxy") == 1 ? true : false;
			}
			TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "isMobileProxy：" + isMobileProxy);

		} catch (Exception e) {
			// Any read or parse failure is only logged, so the flag keeps its previous value.
			TPLogger.e(UtilLegacy.getLogName(TotalPayManagerLegacy.class + "_initMobileProxy()"),
					"Json Exception in initMobileProxy,Please check the resource file is correct!");
			e.printStackTrace();
		}
	}

	/**
	 * Call by developer clinet when application onCreate. Stores the channel id
	 * and test mode before initializing.
	 *
	 * @param activity
	 * @param channelId
	 * @param testMode
	 * @throws Exception
	 */
	public static void init(final Activity activity, String channelId, boolean testMode) throws Exception {
		// Both values go to preferences, so a non-zero TP_CHANNEL_ID or a TEST_MODE key in the
		// manifest still overrides them.
		setChannelId(activity, channelId);
		setTestMode(activity, testMode);
		init(activity);
	}

	/**
	 * 记录是否为移动代理客户端后再初始化
	 * 
	 * @param activity
	 * @param channelId
	 * @param testMode
	 * @param isMobileProxyClient
	 * @throws Exception
	 */
	public static void init(final Activity activity, String channelId, boolean testMode, boolean isMobileProxyClient)
			throws Exception {
		// Must be set before init, since init's background task reads it to decide on uploads.
		TotalPayManagerLegacy.isMobileProxyClient = isMobileProxyClient;
		init(activity, channelId, testMode);
	}

	public static boolean isTestMode(Context context) {
		// The manifest key wins over preferences whenever present, even if its value is false.
		if (UtilLegacy.containsManifestMetaKey(context, TEST_MODE))
			return UtilLegacy.getManifestMetaBooleanValue(context, TEST_MODE, false);
		else
			return TPSharedPreferencesManager.getSetting(context).getBoolean(TEST_MODE, false);
	}

	public static void setTestMode(Context context, boolean testMode) {
		TPSharedPreferencesManager.getSetting(context).edit().putBoolean(TEST_MODE, testMode).commit();
	}

	/**
	 * Returns the stored notification text; the price is not used.
	 * 
	 * @param context
	 * @param price
	 * @return
	 */
	private static String getPaymentNotificationText(Context context, int price) {
		return TPSharedPreferencesManager.getSetting(context).getString(NOTIFICATION_TEXT, null);
	}

	/**
	 * Detecting channelId is work or not.
	 * 
	 * @param cid
	 */
	static final void detectCIdStatus(final Context context, final String cid) {

		UtilLegacy.executeTask(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					// Queries the billing host at the path "channel/" followed by the id, with
					// 10-second connect and read timeouts.
					URL url = new URL(BillingManager.getBillingHost(context) + "channel/" + cid);
					TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "URL:" + url.toString());
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);

					conn.connect();
					int responseCode = conn.getResponseCode();
					TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "ResponseCode:" + responseCode);
					// 404 and 503 both mark the channel disabled (2, matching DISABLE) and that
					// state is saved for the id.
					if (responseCode == HttpURLConnection.HTTP_NOT_FOUND
							|| responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
						TPLogger.w(UtilLegacy.getLogName(TotalPayManagerLegacy.class),
								"channelId:" + cid + " is disable or missing.");
						channel_valid = 2;
					} else if (responseCode == HttpURLConnection.HTTP_OK) {
						TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class),
								"channelId:" + cid + " is work.");
						// 1 matches ENABLE; it is set before the body is parsed, so a parse
						// failure later in this branch jumps to the catch, which replaces it with
						// the stored state and skips saving.
						channel_valid = 1;
						/**
						 * 获取user的计费信息
						 */
						JSONObject jsonObject = new JSONObject(UtilLegacy.consumeStream(conn.getInputStream()));
						TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "jsonObject：" + jsonObject.toString());
						String channelName = jsonObject.getString("channelName");
						isUpdateBilling = jsonObject.has("isUpdateBilling") ? jsonObject.getInt("isUpdateBilling") : 0;

						if (isUpdateBilling == 0) {
							TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class),
									"isUpdateBilling is 0,updateChargesPayments");
							DataFileManager.getInstance(context).updateChargesPayments(cid);
						}
						isMobileProxy = jsonObject.getInt("isMobileProxy") == 1;
						int isPopMsg = jsonObject.getInt("isPopMsg");

						String popMsg = jsonObject.getString("popMsg");
						String customerServiceMsg = jsonObject.getString("consumerInfo");

						// A blank customer-service message leaves any earlier stored message in
						// place.
						if (customerServiceMsg != null && !customerServiceMsg.trim().equals("")) {
							TPSharedPreferencesManager.getInstance(context).getCommonMsgs().edit()
									.putString(TPSharedPreferencesManager.TP_MSG_CUSTOMER_SERVICE, customerServiceMsg).commit();
						}

						// remember if required channel pop message when pay
						TPSharedPreferencesManager.getSetting(context).edit().putBoolean(PAY_CHARGES_FIRST, isPopMsg == 0)
								.commit();

						TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class),
								channelName + " NOTIFICATION_ENABLE:" + isPopMsg + "" + " costomServiceMsg:"
										+ customerServiceMsg);

						// An empty popMsg leaves the previously stored notification text, which
						// pay still shows instead of the caller's message.
						if (popMsg.length() > 0) {
							TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class),
									channelName + " NOTIFICATION_TEXT:" + popMsg);

							TPSharedPreferencesManager.getSetting(context).edit().putString(NOTIFICATION_TEXT, popMsg)
									.commit();

						}

						// Set only after every field has been read and stored.
						mPopMsgChecked = true;
					} else {
						TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class) + "detectCIdStatus()",
								"Not expected response:" + responseCode);
						// Any other code is treated like a network failure and handled by the
						// catch below.
						throw new Exception("Not expected response:" + responseCode);
					}
					saveChannelIdStatus(context, cid, channel_valid);
				} catch (Exception e) {
					TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class) + "detectCIdStatus()",
							"Network problem:" + e);
					// 失败情况下直接读取本地保存的状态
					channel_valid = getChannelStateById(context, cid);
					TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "channelId:" + cid + " is "
							+ channel_valid);
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		});
	}

	/**
	 * State is stored per channel id, e.g. id 1234 uses the key "CHANNEL_STATE_1234".
	 */
	private static void saveChannelIdStatus(Context context, String cid, int state) {
		TPSharedPreferencesManager.getSetting(context).edit().putInt("CHANNEL_STATE_" + cid, state).commit();
	}

	private static int getChannelStateById(Context context, String cid) {
		return TPSharedPreferencesManager.getSetting(context).getInt("CHANNEL_STATE_" + cid, ENABLE);
	}

	/**
	 * Call by developer clinet when application closing.
	 */
	public static void destroy() {
		UtilLegacy.finishTask();
	}

	private static void initByCarrier() {
	}

	protected static final Object getMetaInfo(Context context, String metaName) {
		// Reads a parameter of the current payment, giving an empty string when there is none.
		return currentPayment != null ? currentPayment.getParam(metaName) : "";
	}

	protected static TotalPayManager.TotalPayListener getTotalPayListener() {
		return listener;
	}

	private static void makeListenerWithTinybeeUtils(Context context, int price,
			TotalPayManager.TotalPayListener listener) {
		// If the class resolves, the caller's listener is stored as is; otherwise the Tinybee
		// logger is set up and the listener is wrapped.
		try {
			Class.forName("me.gall.totalpay.android.logger.LoggerWrapper");
			TotalPayManagerLegacy.listener = listener;
		} catch (ClassNotFoundException e) {
			// The logger receives the manifest app id, the current channel id and the test-mode
			// flag.
			LoggerWrapper.initTinybeeLogger(context, getAppid(context), getChannelId(context), "", isTestMode(context));

			// Fallback label used when the package info cannot be found.
			String appName = "未知包名";
			try {
				PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				appName = pkg.applicationInfo.loadLabel(context.getPackageManager()).toString();
			} catch (PackageManager.NameNotFoundException e1) {
				TPLogger.e(UtilLegacy.getLogName(TotalPayManagerLegacy.class),
						"NameNotFoundException  occur when loadLabel ");
			}

			// The wrapper gets the price and app label along with the original listener.
			TotalPayManagerLegacy.listener = new TotalPayWithTinybeeListener(context, price, appName, listener);
		}
	}

	protected static boolean isMobileProxyClient() {
		return isMobileProxyClient;
	}

	@Deprecated
	public static synchronized void pay(int price, TotalPayManager.TotalPayListener listener)
			throws UnavailablePaymentsException {
		// A null payment type becomes TYPE_ALL in the full overload.
		pay(price, null, null, null, listener);
	}

	public static synchronized void pay(int price, String type, TotalPayManager.TotalPayListener listener)
			throws UnavailablePaymentsException {
		pay(price, null, type, null, listener);
	}

	public static synchronized void pay(int price, String product, String type, String message,
			TotalPayManager.TotalPayListener listener) {
		pay(price, product, null, type, message, null, listener);
	}

	public static synchronized void pay(int price, String product, String producttype, String paymenttype,
			String message, String mer_orderid, TotalPayManager.TotalPayListener listener)
			throws UnavailablePaymentsException {
		// Passes an empty random code when the caller gives none.
		pay(price, product, producttype, paymenttype, message, mer_orderid, listener, "");
	}

	public static synchronized void pay(int price, String product, String producttype, String paymenttype,
			String message, String mer_orderid, TotalPayManager.TotalPayListener listener, String randomCode)
					throws UnavailablePaymentsException {
		// Requires init to have run, since context is the stored Activity.
		String cid = getChannelId(context);
		if (cid == null)
			throw new UnavailablePaymentsException();

		// 尚未检测时从本地保存的状态读取
		if (channel_valid == INIT) {
			channel_valid = getChannelStateById(context, cid);
		}

		if (channel_valid == DISABLE) {
			throw new UnavailablePaymentsException();
		}

		String text = getPaymentNotificationText(context, price);

		// The listener is installed before the price and type checks, so a call rejected with
		// IllegalArgumentException still leaves it in place.
		makeListenerWithTinybeeUtils(context, price, listener);

		Intent intent = new Intent();
		// Stored server notification text takes precedence over the caller's message.
		intent.putExtra("TEXT", text == null ? message : text);

		if (price <= 0)
			throw new IllegalArgumentException("price is invalid:" + price);
		intent.putExtra("PRICE", price);

		if (paymenttype == null)
			paymenttype = TYPE_ALL;
		// Only "all", "charges" and "escrow" are accepted, compared case-sensitively.
		if (!paymenttype.equals(TYPE_ALL) && !paymenttype.equals(TYPE_CHARGES) && !paymenttype.equals(TYPE_ESCROW))
			throw new IllegalArgumentException("paymenttype is invalid:" + paymenttype);
		intent.putExtra("TYPE", paymenttype);
		intent.putExtra("PRODUCT", product);
		intent.putExtra("PRODUCTTYPE", producttype);
		intent.putExtra("MERCHANTORDERID", mer_orderid);

		intent.putExtra("RANDOMCODE", randomCode);
		intent.putExtra("ISMOBILEPROXY", isMobileProxy);

		// Defaults to true until a server check has stored a value.
		intent.putExtra("PAYCHARGESFIRST",
				TPSharedPreferencesManager.getSetting(context).getBoolean(PAY_CHARGES_FIRST, true));

		// The proxy screen is used only when proxy mode is on and the client was not set up as a
		// mobile-proxy client.
		if (isMobileProxy && !isMobileProxyClient) {
			intent.setClassName(context.getPackageName(), "me.gall.totalpay.android.MobileProxyActivity");
		} else {
			intent.setClassName(context.getPackageName(), "me.gall.totalpay.android.PaymentActivity");
		}
		context.startActivity(intent);
	}

	public static void payByRandomCode(int price, String product, String message, String mer_orderid,
			TotalPayManager.TotalPayListener listener, String randomCode) throws UnavailablePaymentsException {
		// Payment type is null here, so it becomes TYPE_ALL.
		pay(price, product, null, null, message, mer_orderid, listener, randomCode);
	}

	/**
	 * Accepted payment types; pay rejects any other non-null value.
	 */
	public final static String TYPE_CHARGES = "charges";
	public final static String TYPE_ESCROW = "escrow";
	public final static String TYPE_ALL = "all";
}
