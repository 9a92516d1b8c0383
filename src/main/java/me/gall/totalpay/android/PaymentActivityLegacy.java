/*
 * Runs a payment screen for a host Activity, which forwards its lifecycle calls here. onCreate
 * records a billing and fills mPayments and mAdapters in step from the data files, then builds one
 * button per payment in that same order, so a button's index picks both its detail and its
 * adapter. A click hands the detail to that adapter, which reports back through resultListener.
 * report lets only the first outcome through, updates the billing and posts HANDLE_FINISH. All UI
 * work goes through mHandler on the main looper, so outcomes and messages sent from other threads
 * are handled on the UI thread.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import me.gall.totalpay.android.adapter.PaymentAdapter;
import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;
import me.gall.totalpay.android.ui.TPProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment screen hosted by PaymentActivity. It shows the product, price and message with one
 * button a payment and a cancel button. Offered are the payments of the requested type (charges
 * from totalpay.conf, escrow from escrow.conf) that an adapter present serves, charges ones only
 * at the requested price, for the current carrier, not consumed and for a user not in the
 * blacklist; PAYCHARGESFIRST puts the charges ones first. The chosen adapter pays, and its outcome
 * updates the billing's client state and goes to the caller's listener once.
 */
public class PaymentActivityLegacy implements PaymentContext, OnClickListener, Callback {

	/**
	 * Told how a billing update for a mobile proxy payment ended.
	 */
	public interface MobileProxyListener {
		void onBillingUpdateSuccess();

		void onBillingUpdateFailed();

		void onNetworkError();
	}

	/**
	 * What handleMessage does with each: 1 shows the progress dialog, with obj as its text or null
	 * for the default text; 2 dismisses the dialog and finishes the Activity; 3 shows obj as a
	 * long toast.
	 */
	private static final int HANDLE_SHOW_PROCESS = 1;
	private static final int HANDLE_FINISH = 2;
	private static final int HANDLE_SHOW_TOAST = 3;

	// the payment types and the adapters that serve them
	private static final String[][] ADAPTERS = { { TYPE_SMS, "SMSPaymentAdapter" },
			{ TYPE_MMSMS, "MMSMSPaymentAdapter" }, { TYPE_LINKPAY, "LinkSMSPaymentAdapter" },
			{ TYPE_CTESTORE, "CTEStorePaymentAdapter" }, { TYPE_CMBILLING, "ContentProvidedByServerSMSPaymentAdapter" },
			{ TYPE_ALIPAYWS, "AlipayWSPaymentAdapter" }, { TYPE_YEEPAYCP, "YeepayCPPaymentAdapter" } };

	private Activity mActivity;
	private Handler mHandler;
	/**
	 * The billing JSON, shared with the adapters through getBilling; its orderid may be replaced
	 * after onCreate, which report checks.
	 */
	private JSONObject mBilling;
	/**
	 * The orderid the billing had when it was created, kept so report can drop the copy saved
	 * under it if the id changes.
	 */
	private String mLocalOrderId;
	private boolean mIsMobileProxy;
	/**
	 * Set once by the first report; every later outcome, including the cancel from onDestroy, is
	 * then ignored.
	 */
	private boolean mHasCallbackToListener = false;
	private TPProgressDialog progressDialog;

	/**
	 * mPayments, mAdapters and mButtons stay index-aligned: entry k of each belongs to the same
	 * payment, and onClick relies on this, so nothing may add to one without the others.
	 */
	private final List<PaymentDetail> mPayments = new ArrayList<PaymentDetail>();
	private final List<PaymentAdapter> mAdapters = new ArrayList<PaymentAdapter>();
	private final List<Button> mButtons = new ArrayList<Button>();
	private Button mCancelButton;
	/**
	 * The adapter chosen by the first payment click; null until then, which onPause, onResume,
	 * onActivityResult and onBackPressed all check.
	 */
	private PaymentAdapter mAdapter;

	public PaymentActivityLegacy(Activity act) {
		mActivity = act;
	}

	protected void onCreate(Bundle savedInstanceState) {
		// This must come before setContentView below, because Android rejects window features once
		// content is set.
		mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent i = mActivity.getIntent();
		int price = i.getIntExtra("PRICE", 0);
		String type = i.getStringExtra("TYPE");
		mIsMobileProxy = i.getBooleanExtra("ISMOBILEPROXY", false);
		// The handler is bound to the main looper with this class as callback, so every message
		// runs in handleMessage on the UI thread, whoever sends it.
		mHandler = new Handler(Looper.getMainLooper(), this);

		// the billing is recorded at once, so a cancel on this screen is reported too
		mBilling = BillingManager.getInstance(mActivity).createRequestJson(price,
				TotalPayManagerLegacy.getChannelId(mActivity), i.getStringExtra("PRODUCT"),
				i.getStringExtra("PRODUCTTYPE"), i.getStringExtra("MERCHANTORDERID"));
		try {
			// This holds until a button is chosen; onClick then overwrites it with the adapter's
			// type and saves the billing again.
			mBilling.put("paymenttype", PaymentAdapter.PAYMENT_TYPE_NOT_SET);
			if (i.getStringExtra("RANDOMCODE") != null)
				mBilling.put("randomCode", i.getStringExtra("RANDOMCODE"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The billing is saved after paymenttype and randomCode are put, so the stored copy holds
		// them.
		BillingManager.getInstance(mActivity).saveBilling(mBilling);
		mLocalOrderId = mBilling.optString("orderid");

		// This sets the offer order. With PAYCHARGESFIRST true (the default) and no TYPE, charges
		// come before escrow; false puts escrow first. TYPE_ESCROW drops charges and TYPE_CHARGES
		// drops escrow, whatever the order.
		boolean chargesFirst = i.getBooleanExtra("PAYCHARGESFIRST", true);
		if (chargesFirst && !TotalPayManagerLegacy.TYPE_ESCROW.equals(type))
			addPayments(DataFileManager.CHARGES_CONF_FILE, 0, price);
		if (!TotalPayManagerLegacy.TYPE_CHARGES.equals(type))
			addPayments(DataFileManager.ESCROW_CONF_FILE, 1, price);
		if (!chargesFirst && !TotalPayManagerLegacy.TYPE_ESCROW.equals(type))
			addPayments(DataFileManager.CHARGES_CONF_FILE, 0, price);

		try {
			mActivity.setContentView(createLayout(i.getStringExtra("PRODUCT"), price, i.getStringExtra("TEXT")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the payments of one data file that may be offered. Escrow payments take the price asked.
	 */
	private void addPayments(String file, int mode, int price) {
		try {
			// Each file is one JSON array. Any failure from here, including one from the blacklist
			// read, ends the loop and is logged, but the entries already added stay.
			JSONArray array = new JSONArray(UtilLegacy.consumeStream(DataFileManager.getInstance(mActivity).openFile(file)));
			// The blacklist is checked once per file and only for charges; a blacklisted user gets
			// no charges payment, while escrow payments are still offered.
			boolean blacklisted = mode == 0 && isUserBlacklisted();
			for (int k = 0; k < array.length(); k++) {
				JSONObject object = array.getJSONObject(k);
				// The price is written into the JSON object itself, so getPrice on the detail
				// built next returns it.
				if (mode != 0)
					object.put("price", price);
				PaymentDetail detail = new PaymentDetail(object, mode);
				// A charges entry is skipped when the user is blacklisted, when its price differs
				// (asking 100 skips an entry of 200), when it is not for the current carrier, or
				// when ChargesManager counts it as consumed.
				if (mode == 0 && (blacklisted || detail.getPrice() != price
						|| !UtilLegacy.isPaymentAvailableForCurrentCarrier(detail)
						|| ChargesManager.getInstance(mActivity).isPaymentConsumed(detail)))
					continue;
				PaymentAdapter adapter = createAdapter(detail.getType());
				// An entry whose type has no loadable adapter is left out of both lists, which
				// keeps them aligned.
				if (adapter != null) {
					mPayments.add(detail);
					mAdapters.add(adapter);
				}
			}
		} catch (Exception e) {
			TPLogger.e(UtilLegacy.getLogName(PaymentActivityLegacy.class), file + " is not well-formed:" + e);
		}
	}

	/**
	 * blacklist.conf holds the ids of the users (UtilLegacy.getDeviceUniqueID) not to charge.
	 */
	private boolean isUserBlacklisted() throws Exception {
		// When TP_BLACKLIST_DISABLE is true the check is off and the file is never read.
		if (TPSharedPreferencesManager.getSetting(mActivity).getBoolean(TotalPayManagerLegacy.TP_BLACKLIST_DISABLE, false))
			return false;
		String content = UtilLegacy.consumeStream(DataFileManager.getInstance(mActivity).openFile(
				DataFileManager.SMS_BLACKLIST_FILE));
		// An empty file counts as an empty list; any other malformed content throws to
		// addPayments.
		JSONArray blacklist = new JSONArray(content.length() > 0 ? content : "[]");
		for (int k = 0; k < blacklist.length(); k++) {
			// The first match returns true, so duplicate entries make no difference.
			if (blacklist.getString(k).equals(UtilLegacy.getDeviceUniqueID(mActivity)))
				return true;
		}
		return false;
	}

	// null when no adapter present serves the type
	private static PaymentAdapter createAdapter(String type) {
		// The type is looked up in ADAPTERS and the named class is built by reflection through its
		// no-arg constructor. A class that is absent or fails to construct is logged and the
		// search goes on, so an unknown type and a failed load end the same way.
		for (String[] adapter : ADAPTERS) {
			if (adapter[0].equals(type)) {
				try {
					return (PaymentAdapter) Class.forName("me.gall.totalpay.android.adapter." + adapter[1]).newInstance();
				} catch (Exception e) {
					TPLogger.w(UtilLegacy.getLogName(PaymentActivityLegacy.class), "No adapter for " + type);
				}
			}
		}
		return null;
	}

	/**
	 * The layout, top to bottom, is a 40dp title bar and then a ScrollView holding the product,
	 * price and message lines, one button per mPayments entry in list order, and the cancel button
	 * last.
	 */
	private View createLayout(String product, int price, String message) throws FileNotFoundException {
		LinearLayout parentLayout = new LinearLayout(mActivity);
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		parentLayout.setBackgroundColor(0xffe8e8e8);
		TextView top = new TextView(mActivity);
		top.setBackgroundDrawable(UtilLegacy.getDrawable(mActivity, "tp_img_top.png"));
		top.setGravity(Gravity.CENTER);
		top.setText("购买产品");
		top.setTextColor(0xffffffff);
		top.setTextSize(18);
		parentLayout.addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, UtilLegacy.dip2px(mActivity, 40)));

		LinearLayout body = new LinearLayout(mActivity);
		body.setOrientation(LinearLayout.VERTICAL);
		int padding = UtilLegacy.dip2px(mActivity, 10);
		body.setPadding(padding, padding, padding, padding);
		addLine(body, "tp_label_product", product);
		// The price line joins convertPriceIntoString's text for the price with the unit label.
		addLine(body, "tp_label_price", UtilLegacy.convertPriceIntoString(price)
				+ UtilLegacy.getStringIdentifier(mActivity, "tp_label_price_unit"));
		addLine(body, "tp_label_description", message);
		for (PaymentDetail detail : mPayments) {
			// Each button is labelled with the remark, or with the type when the remark is empty,
			// and buttons are added in mPayments order so mButtons lines up.
			mButtons.add(addButton(body, detail.getRemark().length() > 0 ? detail.getRemark() : detail.getType()));
		}
		mCancelButton = addButton(body, "取消");
		ScrollView scrollView = new ScrollView(mActivity);
		scrollView.addView(body);
		parentLayout.addView(scrollView);
		return parentLayout;
	}

	/**
	 * A null value skips the whole line, label included; for example, no TEXT extra means no
	 * description line.
	 */
	private void addLine(LinearLayout body, String label, String value) throws FileNotFoundException {
		if (value != null) {
			TextView line = new TextView(mActivity);
			line.setText(UtilLegacy.getStringIdentifier(mActivity, label) + value);
			line.setTextSize(15);
			line.setTextColor(0xff555553);
			line.setPadding(0, 0, 0, UtilLegacy.dip2px(mActivity, 4));
			body.addView(line);
		}
	}

	/**
	 * Every button shares this class as its click listener, and onClick tells them apart by
	 * identity.
	 */
	private Button addButton(LinearLayout body, String text) {
		Button button = new Button(mActivity);
		button.setText(text);
		button.setTextSize(16);
		button.setBackgroundDrawable(UtilLegacy.getSelector(mActivity, "tp_alert_btn_bg_pressed.9.png",
				"tp_alert_btn_bg_focused.9.png", "tp_alert_btn_bg_normal.9.png"));
		button.setPadding(0, 0, 0, 0);
		button.setOnClickListener(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, UtilLegacy.dip2px(mActivity, 40));
		params.topMargin = UtilLegacy.dip2px(mActivity, 6);
		body.addView(button, params);
		return button;
	}

	public void onClick(View v) {
		// one payment a screen: once an adapter pays, it leads
		if (mAdapter != null)
			return;
		// A cancel goes through resultListener, so it is reported and closes the screen like any
		// other outcome.
		if (v == mCancelButton) {
			resultListener.onCancel();
			return;
		}
		// indexOf matches the clicked view by identity in mButtons, and the same index is valid in
		// mPayments and mAdapters.
		int index = mButtons.indexOf(v);
		if (index < 0)
			return;
		PaymentDetail detail = mPayments.get(index);
		// mAdapter is set before pay, so from here on the guard above blocks further clicks and
		// lifecycle calls reach this adapter.
		mAdapter = mAdapters.get(index);
		try {
			mBilling.put("paymenttype", mAdapter.getPaymentType());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The billing is saved before paying, so the stored copy names the chosen type even if pay
		// never reports.
		BillingManager.getInstance(mActivity).saveBilling(mBilling);
		TPLogger.d(UtilLegacy.getLogName(PaymentActivityLegacy.class), "pay " + detail.getId() + " by " + detail.getType());
		// Only charges payments show the progress dialog here.
		if (detail.getMode() == 0)
			sendUIMessage(HANDLE_SHOW_PROCESS, null);
		// The adapter reports through resultListener, never straight to the caller.
		mAdapter.pay(this, detail, resultListener);
	}

	/**
	 * Hands each outcome on to the caller's listener, the first one only.
	 */
	private final TotalPayManager.TotalPayListener resultListener = new TotalPayManager.TotalPayListener() {
		public void onSuccess(PaymentDetail pd) {
			// Success reports the payment's own price, while onComplete reports the amount it is
			// given.
			if (report(BillingManager.BILLING_STATE_COMPLETE, pd.getPrice(), null))
				TotalPayManagerLegacy.getTotalPayListener().onSuccess(pd);
		}

		public void onFail(String str, PaymentDetail info) {
			// A failure keeps its message as the remark and reports an amount of 0.
			if (report(BillingManager.BILLING_STATE_PAY_FAIL, 0, str))
				TotalPayManagerLegacy.getTotalPayListener().onFail(str, info);
		}

		public void onCancel() {
			if (report(BillingManager.BILLING_STATE_CANCEL, 0, null))
				TotalPayManagerLegacy.getTotalPayListener().onCancel();
		}

		public void onComplete(int amount) {
			if (report(BillingManager.BILLING_STATE_COMPLETE, amount, null))
				TotalPayManagerLegacy.getTotalPayListener().onComplete(amount);
		}
	};

	/**
	 * True for the first outcome: it updates the billing's client state and closes the screen.
	 */
	private synchronized boolean report(int cliState, int amount, String remark) {
		// Because this method is synchronized with the flag, two outcomes racing from different
		// threads still produce only one report.
		if (mHasCallbackToListener)
			return false;
		mHasCallbackToListener = true;
		// an escrow adapter gets the server's order id: the copy kept under the local one goes
		if (!mLocalOrderId.equals(mBilling.optString("orderid")))
			TPSharedPreferencesManager.getInstance(mActivity).getBillings().edit().remove(mLocalOrderId).commit();
		// The proxy listener is passed only for a mobile proxy payment, and it turns the server's
		// answer into a toast.
		BillingManager.getInstance(mActivity).updateBillingClientState(mBilling, cliState, amount, remark,
				mIsMobileProxy ? mobileProxyListener : null);
		// Finishing is posted through the handler, so it runs on the main thread even when report
		// is called from elsewhere.
		mHandler.sendEmptyMessage(HANDLE_FINISH);
		// The state is updated and the screen closes even when no caller listener is set; in that
		// case false tells the callers to forward nothing.
		return TotalPayManagerLegacy.getTotalPayListener() != null;
	}

	public void onPause() {
		if (mAdapter != null)
			mAdapter.onPause();
	}

	public void onResume() {
		if (mAdapter != null)
			mAdapter.onResume();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mAdapter != null)
			mAdapter.onResult(data);
	}

	/**
	 * Back cancels, unless the paying adapter keeps the screen.
	 */
	public void onBackPressed() {
		if (mAdapter == null || mAdapter.onBack())
			resultListener.onCancel();
	}

	protected void onDestroy() {
		if (progressDialog != null)
			progressDialog.dismiss();
		// Destroy always reports a cancel. If an outcome came first, report ignores it, so a
		// screen closed by the system still yields exactly one outcome.
		resultListener.onCancel();
	}

	public void sendUIMessage(int messageId, String billingId) {
		// The message is posted rather than run, so handleMessage sees it later on the main
		// looper, in the order messages were sent.
		mHandler.sendMessage(mHandler.obtainMessage(messageId, billingId));
	}

	public android.content.Context getContext() {
		return mActivity;
	}

	public JSONObject getBilling() {
		return mBilling;
	}

	/**
	 * Tells a mobile proxy client whether the server got the proxied order's state.
	 */
	private final MobileProxyListener mobileProxyListener = new MobileProxyListener() {
		public void onBillingUpdateSuccess() {
			sendUIMessage(HANDLE_SHOW_TOAST, "订单已提交");
		}

		public void onBillingUpdateFailed() {
			sendUIMessage(HANDLE_SHOW_TOAST, "订单提交失败，将在下次启动时重试");
		}

		public void onNetworkError() {
			sendUIMessage(HANDLE_SHOW_TOAST, "网络不可用，订单将在下次启动时提交");
		}
	};

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case HANDLE_SHOW_PROCESS:
			// The dialog is made on first show and reused afterwards; it is not cancelable, so the
			// user cannot dismiss it while a charges payment runs.
			if (progressDialog == null) {
				progressDialog = new TPProgressDialog(mActivity);
				progressDialog.setCancelable(false);
			}
			// A null obj shows the default text, as when onClick shows the dialog.
			progressDialog.setMessage(msg.obj == null ? "正在支付，请稍候" : (String) msg.obj);
			progressDialog.show();
			break;
		case HANDLE_FINISH:
			if (progressDialog != null)
				progressDialog.dismiss();
			mActivity.finish();
			break;
		case HANDLE_SHOW_TOAST:
			Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_LONG).show();
			break;
		}
		// Returning false also lets the Handler's own handleMessage run, which does nothing for a
		// plain Handler.
		return false;
	}
}
