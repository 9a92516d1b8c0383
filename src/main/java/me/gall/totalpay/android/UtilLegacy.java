/*
 * Static helpers for a payment SDK on Android. They cover network checks and switches, device
 * identifiers with fallbacks, carrier detection from the subscriber ID with dual-SIM slot choice
 * by reflection, SMS sending, manifest meta-data, image drawables loaded from an unpacked res
 * folder, MD5 and signature hashes, and one shared single-thread executor. Static state is shared
 * across calls: the executor is created lazily and rebuilt after shutdown; the receivers map pairs
 * actions with receivers; the carrier code must be set by detectCarrier before getCurrentCarrier,
 * getCarrierName or isPaymentAvailableForCurrentCarrier give a detected value. testConnection runs
 * BaiduHttpCallable on its own thread and waits with a timeout. The image loaders read through
 * getResFileStream, which unpacks res.zip when a file is missing.
 */
package me.gall.totalpay.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.alipay.android.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;
import me.gall.totalpay.android.ui.TPAlertDialog;

@SuppressLint("UseValueOf")
public class UtilLegacy {
	/**
	 * Preference key under which getLocalGenerateUUID stores its generated UUID, so the same value
	 * comes back on later calls.
	 */
	private static final String LOCAL_UID = "LOCAL_UID";
	/**
	 * Shared by executeTask, submitTask and finishTask; null before first use and again after
	 * finishTask.
	 */
	private static ExecutorService executorService;
	/**
	 * Written only by setAppRunning and read only by isAppRunning; unlike the connection-test flag
	 * it is not volatile.
	 */
	private static boolean running;
	/**
	 * Volatile because BaiduHttpCallable sets and clears it on its own worker thread while
	 * isTestingConnection reads it from other threads.
	 */
	private static volatile boolean runningConnectionTest = false;
	/**
	 * Holds one receiver per broadcast action; registering the same action again replaces the map
	 * entry with the newer receiver.
	 */
	private static Map<String, BroadcastReceiver> receivers = new ConcurrentHashMap<String, BroadcastReceiver>();
	/**
	 * -1 means detectCarrier has not run yet; getCurrentCarrier turns that into 0.
	 */
	private static int carrier = -1;
	/**
	 * Display names indexed by the code getCurrentCarrier returns, so only codes 0 to 3 have a
	 * name.
	 */
	private static final String[] CARRIER_NAMES = new String[] { "未知", "中国移动",
			"中国联通", "中国电信" };
	private static int resRetryCount = 0;
	/**
	 * Walks every interface and every address in enumeration order and returns the first
	 * non-loopback one, which may be IPv4 or IPv6 depending on that order; null if all are
	 * loopback or enumeration throws.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = (InetAddress) enumIpAddr
							.nextElement();
					// Every address is logged, loopback ones included, before the filter below.
					TPLogger.d(getLogName(UtilLegacy.class), "IP:" + inetAddress.getHostAddress().toString());
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			TPLogger.e("WifiPreference IpAddress_getLocalIpAddress()", ex.toString());
		}
		return null;
	}

	/**
	 * Absence is signalled by NameNotFoundException; flag 0 asks for no extra package data.
	 */
	public static boolean isApplicationInstalled(Context context,String packagename){
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo info = pm.getApplicationInfo(packagename, 0);
			return info != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * True only while a BaiduHttpCallable.call is in progress, between its first line and its
	 * finally block.
	 */
	public static boolean isTestingConnection() {
		return runningConnectionTest;
	}

	/**
	 * Waits at most five seconds and passes no listener, so the result is only the returned
	 * boolean.
	 */
	public static boolean testConnection(Context context) {
		return testConnection(context, 5, null);
	}

	public static void setAppRunning(boolean running) {
		UtilLegacy.running = running;
	}
	
	public static boolean isAppRunning() {
		return running;
	}
	
	/**
	 * Result is the package name, a space and the versionName, e.g. package "a.b" with version
	 * "1.2" gives "a.b 1.2"; if the lookup throws, the version part stays "" and the result ends
	 * in a space.
	 */
	public static String getDefaultProductName(Context context){
		String temp="";
		try {
			temp = String.valueOf(context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return context.getPackageName()+" "+temp;
	}
	
	/**
	 * 测试网络连接
	 */
	public static synchronized boolean testConnection(Context context,
			int timeout, NetworkStateListener listener) {
		// The method is synchronized, so concurrent callers wait for each other. With neither
		// Wi-Fi nor mobile reported as up, no request is made and only listener.disconnected is
		// called.
		if (isConnectedOrConnecting(context)) {
			// Runs on a fresh thread, not the shared executor, so the timed wait below is never
			// stuck behind queued tasks.
			FutureTask<Boolean> testConnectionTask = new FutureTask<Boolean>(
					new BaiduHttpCallable(listener));
			new Thread(testConnectionTask).start();
			// Blocks for at most timeout seconds. On timeout or interruption, listener.cancel is
			// called and false is returned, but the worker thread keeps going and may still call
			// connected or disconnected later.
			try {
				return testConnectionTask.get(timeout, TimeUnit.SECONDS)
						.booleanValue();
			} catch (Exception e) {
				e.printStackTrace();
				if(listener!=null){
					listener.cancel();
				}
			}
		}else{
			if(listener!=null){
				listener.disconnected();
			}
		}
		return false;
	}

	/**
	 * Wi-Fi is checked first. Both helpers start from true and keep it when their permission is
	 * denied, so a missing permission reads as connected.
	 */
	public static final boolean isConnectedOrConnecting(Context context) {
		return isWifiConnect(context) || isMobileConnect(context);
	}

	/**
	 * getDir returns the private "plugins" directory; mkdirs creates it only if it does not exist,
	 * and the absolute path is returned either way.
	 */
	public static String getBillingPluginsDir(Context context) {
		TPLogger.d(getLogName(PaymentActivityLegacy.class), "getBillingPluginsDir");
		File file = context.getDir("plugins", Context.MODE_PRIVATE);
		if (!file.exists()) {
			file.mkdirs();
			TPLogger.d(getLogName(PaymentActivityLegacy.class), "getBillingPluginsDir11");
		}
		return file.getAbsolutePath();
	}

	/**
	 * Same as the two-argument form with UTF-8 decoding.
	 */
	public static final String consumeStream(InputStream is) throws IOException {
		return consumeStream(is, "UTF-8");
	}

	/**
	 * Reads 1 KB chunks until read returns -1 and decodes the whole buffer with the given charset.
	 * It logs the full text and closes the input stream. A null stream yields "" and nothing is
	 * closed; a read failure propagates before the close.
	 */
	public static final String consumeStream(InputStream is,String encode)
			throws IOException {
		if (is != null) {
			byte[] buffer = new byte[1024];
			int length;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			while ((length = is.read(buffer)) != -1) {
				baos.write(buffer, 0, length);
			}
			baos.flush();
			baos.close();
			String data = new String(baos.toByteArray(),encode);
			TPLogger.d(getLogName(UtilLegacy.class), "Data:" + data);
			is.close();
			return data;
		} else {
			return "";
		}
	}

	/**
	 * Starts from true, so a denied ACCESS_WIFI_STATE permission reports connected. Any exception,
	 * such as a null NetworkInfo, reports false.
	 */
	public static boolean isWifiConnect(Context context) {
		boolean isWifiConnected = true;
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
			TPLogger.d(getLogName(UtilLegacy.class), "ACCESS_WIFI_STATE permission denied.");
		} else {
			try {
				ConnectivityManager connManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifiNetInfo = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				isWifiConnected = wifiNetInfo.isConnectedOrConnecting();
			} catch (Exception e) {
				e.printStackTrace();
				isWifiConnected = false;
			}
		}
		return isWifiConnected;
	}

	/**
	 * After asking WifiManager for the change, the caller's thread is blocked for 2000 ms, so this
	 * should not run on the UI thread.
	 */
	public static void setWifiEnabled(Context context,boolean on) {
		WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wManager.setWifiEnabled(on);
		SystemClock.sleep(2000);
	}

	/**
	 * Same default-true rule on a denied permission. Otherwise it is connected only when
	 * NetworkInfo says connected or connecting, the network is available, and TelephonyManager
	 * reports DATA_CONNECTED.
	 */
	public static boolean isMobileConnect(Context context) {
		boolean isMobileConnected = true;
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			TPLogger.d(getLogName(UtilLegacy.class), "ACCESS_NETWORK_STATE permission denied.");
		} else {
			try {
				ConnectivityManager connManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobNetInfo = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				isMobileConnected = mobNetInfo.isConnectedOrConnecting()&& mobNetInfo.isAvailable()&&getTelephonyManager(context).getDataState()==TelephonyManager.DATA_CONNECTED;
				if (isMobileConnected) {
					TPLogger.d(getLogName(UtilLegacy.class), "mobile is connected. Type:"
							+ mobNetInfo.getTypeName()
							+ " APN:"
							+ mobNetInfo.getExtraInfo());
				}
			} catch (Exception e) {
				e.printStackTrace();
				isMobileConnected = false;
			}
		}
		return isMobileConnected;
	}

	/**
	 * Returns the mobile NetworkInfo extra info, logged elsewhere as the APN. Null when the
	 * permission is denied, when the lookup throws, or when the platform has none.
	 */
	public static String getDataConnectionNetworkInfo(Context context) {
		String apn = null;
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			TPLogger.d(getLogName(UtilLegacy.class), "ACCESS_NETWORK_STATE permission denied.");
		} else {
			try {
				ConnectivityManager connManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobNetInfo = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				apn = mobNetInfo.getExtraInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return apn;
	}

	/**
	 * Switches mobile data through non-public platform members found by reflection; any reflective
	 * failure reaches the caller as one of the declared exceptions. On SDK 9 and above it reads
	 * ConnectivityManager's private mService field and calls setMobileDataEnabled on it. Below
	 * that it gets the telephony stub through getITelephony and calls enable or disable
	 * DataConnectivity.
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException,
			NoSuchMethodException, ClassNotFoundException,
			InvocationTargetException {
		TPLogger.d(getLogName(UtilLegacy.class), "SDK_INT is "+ Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT >= 9) {
			ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Field iConnectivityManagerField = Class.forName(conman.getClass().getName()).getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			Object iConnectivityManager = iConnectivityManagerField.get(conman);
			Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
			Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled",Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} else {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// These two branches only log the current state; the switch below runs whether or not
			// the state already matches.
			if (telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED
					&& enabled) {
				TPLogger.d(getLogName(UtilLegacy.class), "Already enable. No need to turn on data connection.");
			} else if (telephonyManager.getDataState() != TelephonyManager.DATA_CONNECTED
					&& !enabled) {
				TPLogger.d(getLogName(UtilLegacy.class), "Already disable. No need to turn off data connection.");
			}

			Class<?> telephonyManagerClass = Class
					.forName(telephonyManager.getClass().getName());
			Method getITelephonyMethod = telephonyManagerClass
					.getDeclaredMethod("getITelephony");
			getITelephonyMethod.setAccessible(true);
			Object ITelephonyStub = getITelephonyMethod.invoke(telephonyManager);
			Class<?> ITelephonyClass = Class.forName(ITelephonyStub.getClass().getName());

			Method dataConnSwitchmethod;
			if (!enabled) {
				dataConnSwitchmethod = ITelephonyClass
						.getDeclaredMethod("disableDataConnectivity");
				TPLogger.d(getLogName(UtilLegacy.class), "Ready to disable data connection state.");
			} else {
				dataConnSwitchmethod = ITelephonyClass
						.getDeclaredMethod("enableDataConnectivity");
				TPLogger.d(getLogName(UtilLegacy.class), "Ready to enable data connection state.");
			}
			dataConnSwitchmethod.setAccessible(true);
			dataConnSwitchmethod.invoke(ITelephonyStub);
			TPLogger.d(getLogName(UtilLegacy.class), "Success change data connection state.");
		}
		// Both paths end with a two-second block on the calling thread.
		SystemClock.sleep(2000);
	}

	/**
	 * Both overloads ignore their argument and return the same tag, so every log line from the SDK
	 * shares one tag.
	 */
	public static final String getLogName(Class className) {
		return "totalpay";
	}
	
	public static final String getLogName(String name) {
		return "totalpay";
	}

	/**
	 * Reads a String value from this app's manifest meta-data. Null comes back when the key is
	 * absent, when the value is not a String (a numeric android:value arrives as Integer, for
	 * example), or when the lookup throws, including when metaData is null because the app
	 * declares none.
	 */
	public static String getManifestMetaValue(Context context, String metakey) {
		String value = null;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
							context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (!applicationInfo.metaData.containsKey(metakey)) {
				TPLogger.e(getLogName(UtilLegacy.class), "meta key "+ " not exists:" + metakey);
				value = null;
			} else {
				Object valueObj = applicationInfo.metaData.get(metakey);
				if (valueObj instanceof String) {
					value = (String) valueObj;
				} else {
					TPLogger.e(getLogName(UtilLegacy.class), " meta key is not an String:" + metakey);
				}
			}
		} catch (Exception e) {
			TPLogger.d(getLogName(UtilLegacy.class), " unknown meta key or not exist:" + metakey);
		}
		return value;
	}

	/**
	 * Any exception, including a null metaData when the manifest has no meta-data entries, gives
	 * false.
	 */
	public static boolean containsManifestMetaKey(Context context, String metakey) {
		boolean containKey = false;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
			containKey = applicationInfo.metaData.containsKey(metakey);
		} catch (Exception e) {
			TPLogger.d(getLogName(UtilLegacy.class), e.getMessage()+
					" unknown meta key or not exist:" + metakey);
			containKey = false;
		}
		return containKey;
	}

	/**
	 * The default is kept unless the stored value is a Boolean; manifest values written as true or
	 * false arrive as Boolean, while other types only log an error.
	 */
	public static boolean getManifestMetaBooleanValue(Context context,
			String metakey, boolean defaultVaule) {
		boolean value = defaultVaule;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
							context.getPackageName(),PackageManager.GET_META_DATA);
			if (!applicationInfo.metaData.containsKey(metakey)) {
				TPLogger.e(getLogName(UtilLegacy.class), "meta key "
						+ " not exists:" + metakey);
			} else {
				Object valueObj = applicationInfo.metaData.get(metakey);
				if (valueObj instanceof Boolean) {
					value = (Boolean) valueObj;
				} else {
					TPLogger.e(getLogName(UtilLegacy.class), " meta key is not an Boolean:" + metakey);
				}
			}
		} catch (Exception e) {
			TPLogger.d(getLogName(UtilLegacy.class), e.getMessage()+" unknown meta key or not exist:" + metakey);
		}
		return value;
	}

	/**
	 * Only Integer values replace the default; e.g. android:value="10" arrives as Integer 10 and
	 * is returned, while a string or float value leaves defaultValue.
	 */
	public static int getManifestMetaIntValue(Context context, String metakey, int defaultValue) {
		int value = defaultValue;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
							context.getPackageName(), PackageManager.GET_META_DATA);
			if (!applicationInfo.metaData.containsKey(metakey)) {
				TPLogger.e(getLogName(UtilLegacy.class), "meta key "+ " not exists:" + metakey);
			} else {
				Object valueObj = applicationInfo.metaData.get(metakey);
				if (valueObj instanceof Integer) {
					value = (Integer) valueObj;
				} else {
					TPLogger.e(getLogName(UtilLegacy.class), " meta key is not an Integer:" + metakey);
				}
			}
		} catch (Exception e) {
			TPLogger.e(getLogName(UtilLegacy.class), " meta key is not an Integer:"+ metakey);
		}
		return value;
	}

	/**
	 * 当无手机号，无iccid，无imei码的手机，将会选取androidid，假如androidid，假如有，这个androidid应该是唯一的
	 * 假如连andriodid都无（淘汰的设备），将会选取本地生成的稳定uuid.
	 */
	public static String getDeviceUniqueID(Context context) {
		// Tries sources in turn, each replacing the last when it fails its length test: phone
		// number else ICCID, then IMEI if under 20 chars, MAC if under 10, android ID if empty,
		// local UUID if under 10. An 11-digit phone number is therefore also replaced by the IMEI,
		// because it fails the 20-character test.
		String uniqueID;
		String phoneNumber = getDevicePhonenumber(context);
		if (phoneNumber == null || phoneNumber.trim().equals("")) {
			TPLogger.d(getLogName(UtilLegacy.class), "phoneNumber is empty."+ " Try iccid.");
			String iccid = getDeviceICCID(context);
			uniqueID = iccid;
		} else {
			uniqueID = phoneNumber;// 可能有+区号
		}
		// A 20-character minimum, applied to whichever of phone number or ICCID was picked above.
		if (uniqueID == null || uniqueID.trim().length() < 20) {
			TPLogger.d(getLogName(UtilLegacy.class), "iccid is empty or invalid "+ ".Try imei.");
			uniqueID = getDeviceIMEI(context);
		}
		// getMacAddress returns "" rather than null, so the empty test below is what catches a
		// missing MAC.
		if (uniqueID == null || uniqueID.trim().length() < 10) {
			TPLogger.d(getLogName(UtilLegacy.class), "imei is empty."+ "Try mac.");
			uniqueID = getMacAddress(context);
		}
		if (uniqueID == null || uniqueID.trim().equals("")) {
			TPLogger.d(getLogName(UtilLegacy.class), "mac is empty."+ "Try android_id.");
			uniqueID = getDeviceIDHash(context);
		}
		// getLocalGenerateUUID returns a stored or freshly stored UUID string, so the final trim
		// has a non-null value whenever this branch runs.
		if (uniqueID == null || uniqueID.trim().length() < 10) {
			TPLogger.d(getLogName(UtilLegacy.class), "idhash is empty."+ "Try local uuid.");
			uniqueID = getLocalGenerateUUID(context);
		}
		TPLogger.d(getLogName(UtilLegacy.class), "uniqueID is "+ uniqueID);
		return uniqueID.trim();
	}

	/**
	 * Returns "" instead of null when ACCESS_WIFI_STATE is denied or the lookup throws.
	 */
	public static String getMacAddress(Context context) {
		String mac = null;
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
			try {
				WifiInfo info = getWifiManager(context).getConnectionInfo();
				mac = info.getMacAddress();
			} catch (Exception e) {
				e.printStackTrace();
			}
			TPLogger.d(getLogName(UtilLegacy.class), "mac=" + mac);
		}
		return (mac == null) ? "" : mac;
	}

	public static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Returns "" instead of null when READ_PHONE_STATE is denied, the SIM reports none, or the
	 * call throws.
	 */
	public static String getDeviceICCID(Context context) {
		String iccid = null;
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			try {
				iccid = getTelephonyManager(context).getSimSerialNumber();
			} catch (Exception e) {
				e.printStackTrace();
			}
			TPLogger.d(getLogName(UtilLegacy.class), "iccid=" + iccid);
		}
		return (iccid == null) ? "" : iccid;
	}

	/**
	 * Same "" rule as the ICCID lookup, using the line-1 number, which may include a leading plus
	 * and country code.
	 */
	public static String getDevicePhonenumber(Context context) {
		String phoneNumber = null;
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			try {
				phoneNumber = getTelephonyManager(context).getLine1Number();
			} catch (Exception e) {
				e.printStackTrace();
			}
			TPLogger.d(getLogName(UtilLegacy.class), "phoneNumber=" + phoneNumber);
		}
		return (phoneNumber == null) ? "" : phoneNumber;
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The context must be an Activity, or the cast throws before anything is posted. The dialog is
	 * built on the UI thread and is not cancelable. A button is added only for each non-null
	 * listener, so with both null the dialog shows no buttons and cannot be dismissed by back.
	 */
	public static void showAlert(final Context context, final String title,final String message,
			final View.OnClickListener positiveButtonListener,
			final View.OnClickListener negativeButtonListener) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TPAlertDialog alertDialog = TPAlertDialog.getInstance(context);
				if (title != null) {
					alertDialog.setTitle(title);
				}
				if (message != null) {
					alertDialog.setMessage(message);
				}
				if (positiveButtonListener != null) {
					alertDialog.setPositiveButton("确定", positiveButtonListener);
				}
				if (negativeButtonListener != null) {
					alertDialog.setNegativeButton("取消", negativeButtonListener);
				}
				alertDialog.setCancelable(false);
				alertDialog.show();
			}
		});
	}

	public static String convertPriceIntoString(int price) {
		// Price is in hundredths of the unit: 150 formats as "1.50" after the first character is
		// dropped. The China locale's currency format starts with the one-character symbol.
		return NumberFormat.getCurrencyInstance(Locale.CHINA).format(price/100.0f).substring(1);
	}

	/**
	 * Same "" rule as the other telephony lookups, using the device ID.
	 */
	public static String getDeviceIMEI(Context context) {
		String imei = null;
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			try {
				imei = getTelephonyManager(context).getDeviceId();
			} catch (Exception e) {
				e.printStackTrace();
			}
			TPLogger.d(getLogName(UtilLegacy.class), "imei=" + imei);
		}
		return (imei == null) ? "" : imei;
	}

	/**
	 * Reads ANDROID_ID from secure settings. Only if that throws does it fall back to the
	 * ro.serialno system property, read through the static get of the non-public SystemProperties
	 * class by reflection. Null is returned for a missing value and for the filtered value below.
	 */
	private static String getDeviceIDHash(Context context) {
		String androidId = null;
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			try {
				Class<?> systemProperties = Class
						.forName("android.os.SystemProperties");
				Method get = systemProperties.getMethod("get", String.class);
				androidId = (String) get.invoke(systemProperties,"ro.serialno");
			} catch (Exception ignore) {
			}
		}
		TPLogger.d(getLogName(UtilLegacy.class), "androidId="+ androidId);
		// Discard the known bogus android_id shared by many devices.
		if (androidId == null || "9774d56d682e549c".equals(androidId)) {
			androidId = null;
		}
		return androidId;
	}

	/**
	 * The first call generates a random UUID and commits it; every later call reads the same
	 * stored value, which stays stable until the app's preferences are cleared.
	 */
	public static String getLocalGenerateUUID(Context context) {
		if (!TPSharedPreferencesManager.getSetting(context).contains(LOCAL_UID)){
			TPSharedPreferencesManager.getSetting(context).edit()
				.putString(LOCAL_UID, UUID.randomUUID().toString())
				.commit();
		}
		TPSharedPreferencesManager.getInstance(context);
		return TPSharedPreferencesManager.getSetting(context).getString(LOCAL_UID, "");
	}

	/**
	 * Returns text from the start of startTag, inclusive, up to but not including endTag. The end
	 * search begins one char after the tag start, so it can match inside the tag. e.g. src
	 * "a<x>b</x>" with "<x>" and "</x>" gives start 1, end 5, result "<x>b". Null if either tag is
	 * missing.
	 */
	public static String extactString(String src, String startTag, String endTag) {
		int start = src.indexOf(startTag);
		if (start != -1) {
			int end = src.indexOf(endTag, start + 1);
			if (end != -1) {
				return src.substring(start, end);
			}
		}
		return null;
	}
	
	/**
	 * A resource ID of 0 means no match in this package for the given name and type; that case
	 * becomes a FileNotFoundException naming res/type.
	 */
	public static final int getIdentifier(Context context,String name,String type) 
			throws  FileNotFoundException{
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		if(id==0){
			TPLogger.e(getLogName(UtilLegacy.class)+"_getIdentifier()", name+" is not found in res/"+type+"/.");
			throw new FileNotFoundException(name+" is not found in res/"+type+"/.");
		}
		return id;
	}
	
	/**
	 * Turns the checked FileNotFoundException into a NullPointerException, so callers see an
	 * unchecked exception despite the throws clause.
	 */
	public static final int getStyleIdentifer(Context context,String name) throws FileNotFoundException{
		try{
			return getIdentifier(context, name, "style");
		}catch (FileNotFoundException e) {
			TPLogger.e(getLogName(UtilLegacy.class)+"_getIdentifier()", name+ " is not found.");
			throw new NullPointerException(name+ " is not found.");
		}
	}

	/**
	 * Looks the name up in DataFileManager's common file rather than in Android resources, so the
	 * result is a string value, not an ID.
	 */
	public static final String getStringIdentifier(Context context,String name) 
			throws FileNotFoundException {
		return DataFileManager.getInstance(context).getStringValueInCommonFile(context, name);
	}

	/**
	 * A missing ID name becomes a NullPointerException, as in getStyleIdentifer.
	 */
	public static final int getViewIdentifier(Context context, String name) throws NullPointerException {
		try {
			return getIdentifier(context, name, "id");
		} catch (FileNotFoundException e) {
			TPLogger.e(getLogName(UtilLegacy.class)+"_getViewIdentifier()", name+ " is not found.");
			throw new NullPointerException(name+ " is not found.");
		}
	}
	
	/**
	 * Throws NullPointerException if the ID name is unknown; returns null if the ID exists but no
	 * view under root carries it.
	 */
	public static final View findViewByName(Context context,View root,String name){
		return root.findViewById(getViewIdentifier(context,name));
	}
	
	/**
	 * Copies in 1 KB chunks, then flushes the output and closes only the input; the caller still
	 * owns and must close os.
	 */
	public static void copy(InputStream is, OutputStream os)
			throws IOException {
		byte[] buffer = new byte[1024];
		int length;
		while ((length = is.read(buffer)) != -1) {
			os.write(buffer, 0, length);
		}
		os.flush();
		is.close();
	}

	/**
	 * Lazily creates a single-thread executor and replaces it if it was shut down, so tasks run
	 * one at a time in submission order.
	 */
	public static void executeTask(final Runnable r) {
		TPLogger.d("UtilLegacy", "executeTask,current runnable hash:"+r.hashCode());
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
		}
		if (executorService.isShutdown() || executorService.isTerminated()) {
			TPLogger.e(getLogName(UtilLegacy.class), "ExecutorService is stopped.");
			executorService = Executors.newSingleThreadExecutor();
		}
		executorService.execute(r);
	}

	/**
	 * Same executor handling as the one-argument form; the name is used only in the log line.
	 */
	public static void executeTask(final Runnable r,String name) {
		TPLogger.d("UtilLegacy", "executeTask,current runnable:"+name);
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
		}
		if (executorService.isShutdown() || executorService.isTerminated()) {
			TPLogger.e(getLogName(UtilLegacy.class), "ExecutorService is stopped.");
			executorService = Executors.newSingleThreadExecutor();
		}
		executorService.execute(r);
	}

	/**
	 * Same executor handling, but returns the Future, so callers can wait or cancel; an exception
	 * thrown by r is held in the Future instead of reaching the worker thread.
	 */
	public static Future<?> submitTask(final Runnable r) {
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
		}
		if (executorService.isShutdown() || executorService.isTerminated()) {
			TPLogger.e(getLogName(UtilLegacy.class), "ExecutorService is stopped.");
			executorService = Executors.newSingleThreadExecutor();
		}
		return executorService.submit(r);
	}

	/**
	 * shutdown lets already queued tasks finish; clearing the field makes the next executeTask or
	 * submitTask build a fresh executor.
	 */
	public static void finishTask() {
		if(executorService!=null){
			executorService.shutdown();
		}
		executorService = null;
	}

	/**
	 * Filters on the single action given. The map keeps the receiver so unregisterReceiver and
	 * clearReceivers can find it by action later.
	 */
	public static void registerReceiver(Context context, String action, BroadcastReceiver receiver) {
		receivers.put(action, receiver);
		context.registerReceiver(receiver, new IntentFilter(action));
		TPLogger.d(getLogName(UtilLegacy.class), "Register receiver:" + action);
	}

	/**
	 * Removing from the map first means a second call for the same action does nothing. An
	 * exception from unregisterReceiver is swallowed, but the action is still logged as
	 * unregistered.
	 */
	public static void unregisterReceiver(Context context, String action) {
		BroadcastReceiver receiver = receivers.remove(action);
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception e) { // Don't worry, receiver may not registered.
			}
			TPLogger.d(getLogName(UtilLegacy.class), "Unregister receiver:" + action);
		}
	}

	/**
	 * Removing entries while iterating is allowed on a ConcurrentHashMap key set; the final clear
	 * drops any entries added during the loop without unregistering them.
	 */
	public static void clearReceivers(Context context) {
		for (String key : receivers.keySet()) {
			unregisterReceiver(context, key);
		}
		receivers.clear();
	}

	/**
	 * SHA-1 of only the first signing certificate, Base64 encoded. A failed package lookup or
	 * missing algorithm is thrown to the caller.
	 */
	public static String gainSignature(Context context) throws NoSuchAlgorithmException, PackageManager.NameNotFoundException {
		// PackageManager.GET_SIGNATURES = 64
		Signature[] signatures = context.getPackageManager().getPackageInfo(
				context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		return Base64.encode(md.digest(signatures[0].toByteArray()));
	}
	
	/**
	 * Tries getSimStateGemini(int), then getSimState(int), both by reflection. The slot counts as
	 * ready when the result's string form equals SIM_STATE_READY's number. If neither method
	 * exists, the answer is false.
	 */
	@SuppressLint("UseValueOf")
	public static boolean isSimReady(Context context,int pos){
		boolean sim_state = false;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Method getSimState = TelephonyManager.class.getMethod("getSimStateGemini",new Class[] { int.class });
			Object result_Sim_State = getSimState.invoke(telephonyManager, new Integer(pos));
			sim_state = result_Sim_State.toString().equals(String.valueOf(TelephonyManager.SIM_STATE_READY));
		} catch (Exception e) {
			// It may be a mstar device.
			try {
				Method getSimState = TelephonyManager.class.getMethod("getSimState",new Class[] { int.class });
				Object result_Sim_State = getSimState.invoke(telephonyManager, new Integer(pos));
				sim_state = result_Sim_State.toString().equals(String.valueOf(TelephonyManager.SIM_STATE_READY));
			} catch (Exception ignore) {
				// It may not be a dual sim device.
				TPLogger.d(getLogName(UtilLegacy.class), "Sim " + pos+ " is not ready.");
			}
		}
		return sim_state;
	}
	
	@SuppressLint("UseValueOf")
	public static String getDeviceIMSI(Context context,int pos){
		String imsi = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Method getSimState = TelephonyManager.class.getMethod("getSimStateGemini",new Class[] { int.class });
			Object result_Sim_State = getSimState.invoke(telephonyManager, new Integer(pos));
			
			Method getImsi = TelephonyManager.class.getMethod("getSubscriberIdGemini",new Class[] { int.class });
			Object result_Imsi = getImsi.invoke(telephonyManager, new Integer(pos));
			if(result_Sim_State.toString().equals(String.valueOf(TelephonyManager.SIM_STATE_READY))){
				TPLogger.d(getLogName(UtilLegacy.class), "IMSI of sim " + pos + " is " + imsi);
				imsi = result_Imsi.toString();
			}else{
				TPLogger.d(getLogName(UtilLegacy.class), "Sim " + pos + " is not ready.");
			}
		} catch (Exception e) {
			// It may be a mstar device.
			try {
				Method getSimState = TelephonyManager.class.getMethod("getSimState",new Class[] { int.class });
				Object result_Sim_State = getSimState.invoke(telephonyManager, new Integer(pos));
				
				Method getImsi = TelephonyManager.class.getMethod("getSubscriberId",new Class[] { int.class });
				Object result_Imsi = getImsi.invoke(telephonyManager, new Integer(pos));
				if(result_Sim_State.toString().equals(String.valueOf(TelephonyManager.SIM_STATE_READY))){
					TPLogger.d(getLogName(UtilLegacy.class), "IMSI of sim " + pos + " is " + imsi);
					imsi = result_Imsi.toString();
				}else{
					TPLogger.d(getLogName(UtilLegacy.class), "Sim " + pos + " is not ready.");
				}
			} catch (Exception ignore) {
				// It may not be a dual sim device.
				TPLogger.d(getLogName(UtilLegacy.class), "It may not be a dual sim device." + e);
			}
		}
		
		return imsi;
	}
	/**
	 * Plain single-SIM subscriber ID with no permission check; a thrown SecurityException or other
	 * error leaves null, which is returned as is.
	 */
	public static final String getStandardDeviceIMSI(Context context) {
		String imsi = null;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			imsi = telephonyManager.getSubscriberId();
		} catch (Exception e) {
			e.printStackTrace();
			TPLogger.e(getLogName(UtilLegacy.class), "Couldn't get the operator.");
		}
		TPLogger.d(getLogName(UtilLegacy.class), "imsi=" + imsi);
		return imsi;
	}
	/**
	 * On dual-SIM devices the slot comes from getReadySim, whose IllegalStateException for no
	 * ready SIM is caught here. On single-SIM devices the ID is read when the state is READY or
	 * UNKNOWN. Null is turned into "" before returning.
	 */
	public static final String getDeviceIMSI(Context context) {
		String imsi = null;
		if (isDualSim()) {
			try {
				int pos = getReadySim(context);
				imsi = getDeviceIMSI(context, pos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY|| telephonyManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN) {
					TPLogger.d(getLogName(UtilLegacy.class), "Sim state ready.");
					imsi = telephonyManager.getSubscriberId();
				} else {
					TPLogger.e(getLogName(UtilLegacy.class)+"_getViewIdentifier()", "Sim card is not ready yet.");
				}
			} catch (Exception e) {
				TPLogger.e(getLogName(UtilLegacy.class), "Sim card is not ready yet.");
			}
		}
		imsi = (imsi == null) ? "" : imsi;
		TPLogger.d(getLogName(UtilLegacy.class), "imsi=" + imsi);
		return imsi;
	}

	/**
	 * Compares the first five digits with fixed prefix groups; e.g. "460011234567890" starts with
	 * 46001 and maps to CARRIER_UNICOM. Anything unmatched, including "", stays CARRIER_UNKNOWN; a
	 * null imsi throws.
	 */
	public static int getCarrierByIMSI(String imsi) {
		int carrier = TotalPayManagerLegacy.CARRIER_UNKNOWN;
		if (imsi.startsWith("46000") || imsi.startsWith("46002")
				|| imsi.startsWith("46007")) {
			// 中国移动
			carrier = TotalPayManagerLegacy.CARRIER_CMCC;
		} else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
			// 中国联通
			carrier = TotalPayManagerLegacy.CARRIER_UNICOM;
		} else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
			// 中国电信
			carrier = TotalPayManagerLegacy.CARRIER_TELECOM;
		}
		return carrier;
	}
	
	/**
	 * With both slots ready, slot 1 wins only when it maps to CARRIER_CMCC and slot 0 does not;
	 * otherwise slot 0. If only slot 1 is ready the answer is 1, if only slot 0 it is 0, and with
	 * neither an IllegalStateException is thrown.
	 */
	public static int getReadySim(Context context) {
		int ret_Sim = 0;
		boolean sim_0 = isSimReady(context, 0);
		boolean sim_1 = isSimReady(context, 1);
		if (sim_0 && sim_1) {
			int carrierSim_0 = getCarrierByIMSI(getDeviceIMSI(context, 0));
			int carrierSim_1 = getCarrierByIMSI(getDeviceIMSI(context, 1));
			/* prefer the sim of China Mobile */
			if (carrierSim_0 != TotalPayManagerLegacy.CARRIER_CMCC && carrierSim_1 == TotalPayManagerLegacy.CARRIER_CMCC) {
				// sim_0 is not China Mobile
				ret_Sim = 1;
			}
			else {
				ret_Sim = 0;
			}
		} else if (!sim_0) {
			if (sim_1) {
				ret_Sim = 1;
			} else {
				TPLogger.e(getLogName(UtilLegacy.class)+"_getViewIdentifier()", "None sim is ready.");
				throw new IllegalStateException("None sim is ready.");
			}
		}
		else {
			ret_Sim = 0;
		}
		return ret_Sim;
	}
	
	/**
	 * Infers dual SIM only from the presence of the reflective getSimStateGemini(int) or
	 * getSimState(int) methods, not from how many SIMs are inserted.
	 */
	public static boolean isDualSim() {
		boolean hasDualSim = true;
		try {
			// for mediatek device
			TelephonyManager.class.getMethod("getSimStateGemini", new Class[] { int.class });
			TPLogger.d(getLogName(UtilLegacy.class), "It is a mediatek device.");
		} catch (Exception e) {
			try {
				// for mstar device
				TelephonyManager.class.getMethod("getSimState", new Class[] { int.class });
				TPLogger.d(getLogName(UtilLegacy.class), "It is a mstar device.");
			} catch (Exception ignore) {
				hasDualSim = false;
			}
		}
		return hasDualSim;
	}

	/**
	 * Builds the string from the API level, e.g. API 19 gives "android-19".
	 */
	public static String getOSVersion(){
		return "android-"+Build.VERSION.SDK_INT;
	}

	/**
	 * Must run before getCurrentCarrier and the methods built on it; it stores the code in the
	 * static carrier field for later calls.
	 */
	public static void detectCarrier(Context context) {
		Log.d(getLogName(UtilLegacy.class), "detectCarrier");
		carrier = getCarrierByIMSI(getDeviceIMSI(context));
	}

	/**
	 * Logs at error level in both branches; an undetected carrier yields 0.
	 */
	public static int getCurrentCarrier() {
		int carrier_tmp;
		if (UtilLegacy.carrier == -1) {
			TPLogger.e(getLogName(UtilLegacy.class), "Call detectCarrier() at first in your initilization.");
			carrier_tmp = 0;
		} else {
			TPLogger.e(getLogName(UtilLegacy.class), "carrier is :" + UtilLegacy.carrier);
			carrier_tmp = UtilLegacy.carrier;
		}
		return carrier_tmp;
	}

	/**
	 * Indexes CARRIER_NAMES directly, so a code outside 0 to 3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getCarrierName() throws InstantiationException {
		return CARRIER_NAMES[getCurrentCarrier()];
	}

	/**
	 * Exact equality with the detail's carrier code; an undetected carrier compares as 0.
	 */
	public static boolean isPaymentAvailableForCurrentCarrier(PaymentDetail paydDetail) {
		int carrier = getCurrentCarrier();
		return carrier == paydDetail.getCarrier();
	}

	/**
	 * Splits the text into SMS-sized parts and sends each one separately with the same sent and
	 * delivered intents. With dual SIM and slot 1 ready it calls the static sendTextMessageGemini
	 * with the slot index. A failure there is only logged, so that part is dropped but still
	 * logged as sent. getReadySim's IllegalStateException propagates.
	 */
	public static void sendTextMessage(Context context, String address,
			String content, PendingIntent sent, PendingIntent delived)
			throws Exception {
		SmsManager smsManager = SmsManager.getDefault();
		List<String> dividedContents = smsManager.divideMessage(content);
		for (String dividedContent : dividedContents) {
			if (isDualSim() && getReadySim(context) == 1) {
				try {
					Class<?> smsManagerClass = Class
							.forName("android.telephony.gemini.GeminiSmsManager");
					Class<?>[] sendTextMessagePamas = { String.class,
							String.class, String.class, int.class,
							PendingIntent.class, PendingIntent.class };
					Method sendTextMessage = smsManagerClass.getMethod(
							"sendTextMessageGemini", sendTextMessagePamas);
					sendTextMessage.invoke(null, address, "", dividedContent,
							getReadySim(context), sent, delived);
				} catch (Exception e) {
					TPLogger.e(getLogName(UtilLegacy.class),
							"It may be a mstar device." + e);
				}
			} else {
				smsManager.sendTextMessage(address, "", dividedContent, sent,
						delived);
			}
			TPLogger.d(getLogName(UtilLegacy.class), "Send " + content
					+ " to " + address);
		}
	}
	
	/**
	 * 每条短信有最大长度限制 分隔短信为多条短信发送出去
	 */
	public static void sendTextMessageMulti(Context context, String address,
			String content, PendingIntent sent, PendingIntent delived)
			throws Exception {
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> divideMessage = smsManager
				.divideMessage(content);
		for (String msg : divideMessage) {
			// Parts are sent here only when dual SIM is detected and slot 1 is ready; every other
			// case skips them all and reaches the multipart send below.
			if (!isDualSim() || getReadySim(context) != 1) {
				continue;
			}
			try {
				Class<?> smsManagerClass = Class
						.forName("android.telephony.gemini.GeminiSmsManager");
				Class<?>[] sendTextMessagePamas = { String.class,
						String.class, String.class, int.class,
						PendingIntent.class, PendingIntent.class };
				Method sendTextMessage = smsManagerClass.getMethod(
						"sendTextMessageGemini", sendTextMessagePamas);
				sendTextMessage.invoke(null, address, "", msg,
						getReadySim(context), sent, delived);
			} catch (Exception e) {
				TPLogger.e(getLogName(UtilLegacy.class),
						"It may be a mstar device." + e);
			}
		}
		// The slot-1 case has already sent each part and stops here; otherwise all parts go in one
		// multipart send with single-element lists holding the given sent and delivered intents.
		if (isDualSim() && getReadySim(context) == 1) {
			return;
		}
		ArrayList<PendingIntent> delives = new ArrayList<PendingIntent>();
		delives.add(delived);
		ArrayList<PendingIntent> sents = new ArrayList<PendingIntent>();
		sents.add(sent);
		smsManager.sendMultipartTextMessage(address, "",
				divideMessage, sents, delives);
		TPLogger.d(getLogName(UtilLegacy.class), "Send " + content
				+ " to " + address);
	}

	/**
	 * Uppercase hex MD5 of the string's bytes in the platform default charset: 16 digest bytes
	 * give 32 chars. Masking after the unsigned shift keeps only the high nibble of the
	 * sign-extended byte, e.g. 0xAB (-85) gives 'A' then 'B'. Null on failure.
	 */
	public static String getMD5Msg(String sourceText) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		String Rsou = null;
		try {
			byte[] btInput = sourceText.getBytes();
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(btInput);
			byte[] md = mdInst.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			Rsou = new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Rsou;
	}
	
	/**
	 * Same hex encoding; the digest consumes the buffer's remaining bytes, leaving its position at
	 * its limit.
	 */
	public static String getMD5Msg(ByteBuffer bb) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		String Rsou = null;
		try {
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(bb);
			byte[] md = mdInst.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			Rsou = new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Rsou;
	}

	/**
	 * dp转化为px
	 * */
	public static int dip2px(Context context, float dpValue) {
		// Multiplies by the display density and adds 0.5 before truncating, which rounds positive
		// values to nearest; e.g. 7 dp at density 1.5 gives 10.5 + 0.5 = 11 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Decodes a PNG from the app's files/res folder through getResFileStream; any exception is
	 * printed and null is returned.
	 */
	public static Drawable getDrawable(Context context, String resName) {
		Drawable bDrawable = null;
		try {
			InputStream is = getResFileStream(context, resName);
			if (is == null) {
				TPLogger.d(getLogName(UtilLegacy.class), "Res File Not Found!");
			}
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			if (is != null) {
				is.close();
			}
			bDrawable = new BitmapDrawable(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bDrawable;
	}

	/**
	 * The pressed image applies only when the view is both pressed and enabled. The empty state
	 * set is added last because StateListDrawable uses the first entry that matches, so it acts as
	 * the fallback.
	 */
	public static StateListDrawable getSelector(Context context,
			String res_Presse, String res_Normal) {

		StateListDrawable background = null;
		try {
			InputStream streamPresse = getResFileStream(context, res_Presse);
			InputStream streamNormal = getResFileStream(context, res_Normal);
			if (streamPresse == null
					|| streamNormal == null) {
				TPLogger.d(getLogName(UtilLegacy.class), "Res File Not Found!");

			}
			Drawable pressed = Drawable.createFromStream(streamPresse,
					res_Presse);
			Drawable normal = Drawable.createFromStream(streamNormal,
					res_Normal);
			if (streamPresse != null) {
				streamPresse.close();
			}
			if (streamNormal != null) {
				streamNormal.close();
			}
			background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_pressed,
					android.R.attr.state_enabled }, pressed);
			background.addState(new int[] {}, normal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return background;
	}
	
	/**
	 * The two streams are opened only to log missing files and are closed at once; getDrawableFor9
	 * opens each file again to build nine-patch drawables.
	 */
	public static StateListDrawable getSelectorWithNine(Context context,
			String res_Presse, String res_Normal) {

		StateListDrawable background = null;
		try {
			InputStream streamPresse = getResFileStream(context, res_Presse);
			InputStream streamNormal = getResFileStream(context, res_Normal);
			if (streamPresse == null
					|| streamNormal == null) {
				TPLogger.d(getLogName(UtilLegacy.class), "Res File Not Found!");

			}
			if (streamPresse != null) {
				streamPresse.close();
			}
			if (streamNormal != null) {
				streamNormal.close();
			}
			Drawable pressed = getDrawableFor9(context,res_Presse);
			Drawable normal = getDrawableFor9(context,res_Normal);
			background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_pressed,
					android.R.attr.state_enabled }, pressed);
			background.addState(new int[] {}, normal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return background;
	}

	/**
	 * Entries are checked in order pressed, focused, then the empty-set default, so a pressed and
	 * focused view shows the pressed image.
	 */
	public static StateListDrawable getSelector(Context context,
			String res_Presse, String res_Focuse, String res_Normal) {

		StateListDrawable background = null;
		try {
			InputStream streamPresse = getResFileStream(context, res_Presse);
			InputStream streamNormal = getResFileStream(context, res_Normal);
			InputStream streamFocuse = getResFileStream(context, res_Focuse);
			if (streamPresse == null
					|| streamNormal == null
					|| streamFocuse == null) {
				TPLogger.d(getLogName(UtilLegacy.class), "Res File Not Found!");

			}
			Drawable pressed = Drawable.createFromStream(streamPresse,
					res_Presse);
			Drawable normal = Drawable.createFromStream(streamNormal,
					res_Normal);
			Drawable focuse = Drawable.createFromStream(streamFocuse,
					res_Focuse);
			if (streamPresse != null) {
				streamPresse.close();
			}
			if (streamNormal != null) {
				streamNormal.close();
			}
			if (streamFocuse != null) {
				streamFocuse.close();
			}
			background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_pressed },
					pressed);
			background.addState(new int[] { android.R.attr.state_focused },
					focuse);
			background.addState(new int[] {}, normal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return background;
	}

	/**
	 * Builds the nine-patch from the chunk in the decoded PNG with empty padding; any failure,
	 * such as a missing file leaving no bitmap, yields null.
	 */
	public static Drawable getDrawableFor9(Context context, String resName) {
		NinePatchDrawable patchy = null;
		try {
			InputStream is = getResFileStream(context, resName);
			if (is == null) {
				TPLogger.d(getLogName(UtilLegacy.class), "Res File Not Found!");

			}
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			if (is != null) {
				is.close();
			}
			byte[] chunk = bitmap.getNinePatchChunk();
			patchy = new NinePatchDrawable(bitmap, chunk, new Rect(), null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return patchy;
	}

	/**
	 * Appends ".png" if absent and looks for files/res/<name>. If that file is missing and res.zip
	 * exists in the files folder, the whole archive is unpacked into files before opening, so
	 * archive entries must sit under res/. Any failure yields null.
	 */
	private static InputStream getResFileStream(Context context, String resName) {
		InputStream is = null;
		try {
			if (!resName.endsWith(".png")) {
				resName = resName + ".png";
			}
			File fl = new File(context.getFilesDir().getAbsolutePath()+ "/res/" + resName);
			TPLogger.d(getLogName(UtilLegacy.class), "FILEEEE:" + fl.getAbsolutePath());
			if (!fl.exists()) {
				TPLogger.d(getLogName(UtilLegacy.class), "getResFileStream but res not exists:" + resName);
				File resZip = context.getFileStreamPath("res.zip");
				if (resZip.exists()){
					TPLogger.d(getLogName(UtilLegacy.class), "res.zip exists,need to unzip it.");
					unzipFile(resZip, context.getFilesDir().getAbsolutePath());
				}
			}
			is = new FileInputStream(fl);
		} catch (Exception e) {
		}
		return is;
	}
	
	/**
	 * ZipInputStream lists the entries while ZipFile supplies each entry's content. An entry whose
	 * canonical path falls outside the destination, e.g. "../x", is skipped and logged. Files are
	 * copied one byte at a time; an exception stops the loop, leaving the entries written so far
	 * in place.
	 */
	public static void unzipFile(File file,String destDirPath){
		try{
			ZipFile zipFile = new ZipFile(file);
			ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file));
			String destCanonical = new File(destDirPath + File.separator).getCanonicalPath();
			String destPrefix = destCanonical.endsWith(File.separator) ? destCanonical : destCanonical + File.separator;
			ZipEntry zipEntry = null;
			while((zipEntry=zipInputStream.getNextEntry())!=null){
				String fileName = zipEntry.getName();
				File temp = new File(destDirPath+File.separator+fileName);
				if (!temp.getCanonicalPath().startsWith(destPrefix)) {
					TPLogger.e(getLogName(UtilLegacy.class), "Skip zip entry outside of " + destDirPath + ":" + fileName);
					zipInputStream.closeEntry();
					continue;
				}
				// Parent folders are created first so an entry whose folder entry was not listed
				// earlier still has somewhere to be written.
				if (!temp.getParentFile().exists()){
					temp.getParentFile().mkdirs();
				}
				if(zipEntry.isDirectory()){
					temp.mkdirs();
				}else{
					OutputStream os = new FileOutputStream(temp);
					InputStream is = zipFile.getInputStream(zipEntry);
					int len = 0;
					while((len=is.read()) != -1){
						os.write(len);
					}
					os.close();
					is.close();
				}
				zipInputStream.closeEntry();
			}
			zipInputStream.close();
			zipFile.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Decides connectivity by fetching one fixed page; it tells the listener and returns the
	 * result to testConnection through the FutureTask.
	 */
	private static final class BaiduHttpCallable implements Callable<Boolean> {
		private NetworkStateListener listener;

		BaiduHttpCallable(NetworkStateListener listener) {
			this.listener = listener;
		}

		/**
		 * True only for a 200 response whose body contains the fixed marker text, which also calls
		 * listener.connected. A thrown error or non-200 status calls listener.disconnected. A 200
		 * body without the marker returns false with no listener call.
		 */
		@Override
		public Boolean call() throws Exception {
			boolean connected = false;
			runningConnectionTest = true;
			HttpURLConnection conn = null;
			try {
				URL url = new URL("http://www.baidu.com");
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// Up to 5 s to connect plus 10 s to read, so the default five-second wait in
				// testConnection can expire first and report cancel.
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(10000);
				conn.connect();
				int responseCode = conn.getResponseCode();
				TPLogger.d(getLogName(UtilLegacy.class), "ResponseCode:" + responseCode);
				// Throwing here sends non-200 responses to the same catch as network errors, so
				// the listener hears disconnected and the finally block still disconnects.
				if (responseCode != 200) {
					TPLogger.e(getLogName(UtilLegacy.class)+"_getIdentifier()", "error responseCode");
					// jump out and disconnect
					throw new Exception("responseCode:"+responseCode);
				}
				String data = consumeStream(conn.getInputStream());
				if (data.contains("百度")) {
					connected = true;
					if(listener!=null){
						listener.connected();
					}
				}
			} catch (Exception e) {
				TPLogger.e(getLogName(UtilLegacy.class)+"_BaiduHttpCallable", "Network problem:" + e);
				if(listener!=null){
					listener.disconnected();
				}
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				// Cleared in finally so isTestingConnection turns false on every exit path,
				// including after the caller stopped waiting.
				runningConnectionTest = false;
			}
			return connected;
		}

	}
}
