/*
 * Forwards payment calls to a plugin class loaded at runtime: each public method loads
 * TotalPayManagerLegacy through the shared DexClassLoader and invokes its same-named method by
 * reflection. The loader comes from Util.getDexClassLoader. The init overloads always rebuild it,
 * while the setters and disableBlacklist build it only when it is still null. pay and destroy
 * never build it, so one of the others must run first. Reflection failures are printed and
 * swallowed, so callers get no exception or status back.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TotalPayManager {
	static final String TAG = "TotalPayManager";

	/**
	 * Loader shared by every method here and by Util.getCarrierName. It stays null when no plugin
	 * jar is found, and destroy does not reset it.
	 */
	static DexClassLoader dexLoader = null;

	public static final String TYPE_CHARGES = "charges";
	public static final String TYPE_ESCROW = "escrow";
	public static final String TYPE_ALL = "all";

	public static interface TotalPayListener {
		String NETWORK_PROBLEM = "网络通讯异常";
		String APN_PROBLEM = "APN设置异常";
		String PERMISSION_PROBLEM = "权限不足";
		String OTHER_PROBLEM = "其他错误";
		String TIMEOUT_PROBLEM = "支付超时，请勿阻止联网或者发送短信";
		String LBE_PROBLEM = "请先卸载LBE安全大师，该软件会导致支付功能异常";

		// 成功
		void onSuccess(PaymentDetail pd);

		// 失败
		void onFail(String str, PaymentDetail info);

		// 取消
		void onCancel();

		void onComplete(int amount);

	}

	/**
	 * Builds the loader lazily. If it is still null, loadClass throws NullPointerException, which
	 * the catch-all below swallows.
	 */
	public static void disableBlacklist(Context context) {	
		if(dexLoader == null){
			dexLoader = Util.getDexClassLoader(context);
		}
		
		Class<?> manager;
		try {
			manager = dexLoader.loadClass("me.gall.totalpay.android.TotalPayManagerLegacy");
			Method method = manager.getDeclaredMethod("disableBlacklist",Context.class);
			// The Class object is passed as the receiver; Method.invoke ignores it only if the
			// target method is static.
			method.invoke(manager,context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static DexClassLoader getClassLoader(){
		return dexLoader;
	}

	/**
	 * Replaces any loader made earlier by the setters. A null result from Util makes loadClass
	 * throw, and the catch swallows that.
	 */
	public static void init(Activity activity) {
		dexLoader = Util.getDexClassLoader(activity);
		Class<?> manager ;
		try {
			manager = dexLoader.loadClass("me.gall.totalpay.android.TotalPayManagerLegacy");
			Method init = manager.getDeclaredMethod("init",Activity.class);
			init.invoke(manager, activity);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	/**
	 * Forwards channel and test mode before init. The setters may create the loader lazily, and
	 * init then replaces it with a fresh one.
	 */
	public static void init(Activity activity,String channel,boolean test){
		setChannelId(activity, channel);
		setTestMode(activity, test);
		init(activity);
	}
	
	/**
	 * Needs the plugin to declare init(Activity, String, boolean, boolean), with primitive
	 * booleans; otherwise NoSuchMethodException is printed and nothing happens.
	 */
	public static void init(Activity activity, String channel, boolean test, boolean sim) {		
		dexLoader = Util.getDexClassLoader(activity);
		Class<?> manager;
		try {
			manager = dexLoader.loadClass("me.gall.totalpay.android.TotalPayManagerLegacy");

			Method init = manager.getDeclaredMethod("init", Activity.class, String.class, boolean.class,
					boolean.class);
			init.invoke(manager, activity, channel, test, sim);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * synchronized static locks on the TotalPayManager class, so pay calls run one at a time.
	 */
	public synchronized static void pay(int price, String product,String productType, 
			String paymentType, String message, String merchantOrderId, TotalPayListener callback) {

		// An empty randomCode is passed when the caller gives none.
		pay(price, product,productType, paymentType, message,merchantOrderId,callback,"");
		
	}
	/**
	 * With no loader this logs and returns without calling the listener, so the caller gets no
	 * success, fail or cancel.
	 */
	public synchronized static void pay(int price, String product,String productType,
			String paymentType, String message, String merchantOrderId, TotalPayListener callback,
			String randomCode) {
		if(dexLoader == null){
			Log.e("TAG", "pay,cl == null");
			return;
		}
		Class<?> manager;
		try {
			manager = dexLoader.loadClass("me.gall.totalpay.android.TotalPayManagerLegacy");
			// The lookup needs this exact parameter list. TotalPayListener must resolve to this
			// same interface in the plugin, which parent delegation to the app class loader
			// provides.
			Method method = manager.getDeclaredMethod("pay", int.class, String.class,String.class, String.class,
					String.class, String.class, TotalPayListener.class, String.class);
			method.invoke(manager, price, product,productType ,paymentType, message,merchantOrderId,
					callback,randomCode);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * 通过计费编码调用计费
	 * 
	 * @param callback
	 *            计费回调
	 */
	public synchronized static void pay(int price, String product,
			String paymentType, String message,TotalPayListener callback) {
			// productType and merchantOrderId are sent as null, and the seven-argument overload
			// then adds an empty randomCode.
			pay(price, product, null, paymentType, message,
					null, callback);
	}
	
	/**
	 * pay(100, cb) goes to pay(100, null, null, null, cb), then to the eight-argument pay with
	 * productType, merchantOrderId and every other string null and randomCode "".
	 */
	@Deprecated
	public synchronized static void pay(int price, TotalPayListener callback) {
		pay(price, null, null, null, callback);
	}

	public synchronized static void pay(int price, String paymentType,
			TotalPayListener callback) {
		pay(price, null, paymentType, null, callback);
	}

	/**
	 * Not synchronized itself, but the lock is still taken inside the pay it calls.
	 */
	public static void payByRandomCode(int price, String product, String message,
			String merchantOrderId, TotalPayListener callback, String randomCode) {
		pay(price, product, null, null, message, merchantOrderId, callback, randomCode);
	}

	/**
	 * Leaves dexLoader set, so later calls reuse the same loader.
	 */
	public static void destroy(){
		if(dexLoader == null){
			Log.e("TAG", "destroy,cl == null");
			return;
		}
		Class<?> manager;
		try {
			manager = dexLoader.loadClass("me.gall.totalpay.android.TotalPayManagerLegacy");
			Method method = manager.getDeclaredMethod("destroy");
			method.invoke(manager);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	
	}
	
	public static void setChannelId(Context aContext, String aChannelId) {
		Log.d(TAG, "setChannelId");
		if(dexLoader == null){
			dexLoader = Util.getDexClassLoader(aContext);
		}
		Class<?> manager;
		try {
			manager = dexLoader.loadClass("me.gall.totalpay.android.TotalPayManagerLegacy");
			Method method = manager.getDeclaredMethod("setChannelId",Context.class, String.class);
			method.invoke(manager, aContext , aChannelId);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	
	}
	
	public static void setTestMode(Context context, boolean test) {

		if(dexLoader == null){
			dexLoader = Util.getDexClassLoader(context);
		}
		Class<?> manager ;
		try {
			manager = dexLoader.loadClass("me.gall.totalpay.android.TotalPayManagerLegacy");
			Method method = manager.getDeclaredMethod("setTestMode",Context.class, boolean.class);
			method.invoke(manager,context , test);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	public static void updateLocalBillingsAndResults(Activity activity){
		
		if(dexLoader == null){
			dexLoader = Util.getDexClassLoader(activity);
		}
		Class<?> manager;
		try {
			manager = dexLoader.loadClass("me.gall.totalpay.android.TotalPayManagerLegacy");
			Method method = manager.getDeclaredMethod("updateLocalBillingsAndResults",Activity.class);
			method.invoke(manager,activity);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

}
