/*
 * Runs a four-step payment flow in which a second phone pays, hosted inside a caller's Activity.
 * onCreate reads the price, product and text extras, builds the whole view tree in code, sizes the
 * window and starts step 1, which fetches a random code from the billing host on a background
 * task. Step 2 shows a QR code of a download link, and step 3 shows a QR code of a JSON payload
 * holding the order details and that random code. validateBilling then asks the server about that
 * code's order, and any failure moves the flow to step 4. Worker threads never touch views: they
 * post to mHandler, whose handleMessage runs on the main looper and performs steps, toggles the
 * progress dialog or shows toasts. mHasCallbackToListener records that the listener already got
 * onComplete, onFail or onCancel, so onDestroy reports a cancel only when nothing else did.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.ui.TPAlertDialog;
import me.gall.totalpay.android.ui.TPProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not an Activity itself: it does nothing until the owner of the wrapped Activity calls onCreate,
 * onResume, onDestroy and onKeyUp on it. It listens to its own buttons through OnClickListener and
 * takes worker-thread messages through Handler.Callback.
 */
public class MobileProxyActivityLegacy implements OnClickListener,
		Callback {

	/**
	 * Message codes that handleMessage switches on; they only need to stay distinct from each
	 * other.
	 */
	private static final int HANDLE_SHOW_PROCESS = 1;
	private static final int HANDLE_DISMISS_PROCESS = 2;
	private static final int HANDLE_PERFORM_STEP_1 = 3;
	private static final int HANDLE_PERFORM_STEP_2 = 4;
	private static final int HANDLE_PERFORM_STEP_3 = 5;
	private static final int HANDLE_PERFORM_STEP_4 = 6;
	private static final int HANDLE_SHOW_TOAST = 7;

	private Handler mHandler;
	/**
	 * Turned true by every path that calls the listener, so onDestroy never sends onCancel after a
	 * result or cancel was already reported.
	 */
	private boolean mHasCallbackToListener = false;

	/**
	 * Read from the PRICE extra with a default of 0; it is formatted for the intro row and copied
	 * into the step 3 QR payload.
	 */
	private int mPrice;
	private String mProductName;
	private String mMessage;

	/**
	 * Null until the background request in requestForRandomCode stores the response body. It is
	 * written on a worker thread and read on the UI thread and by the step 3 polling task.
	 * validateBilling also builds its URL from it.
	 */
	private String mRandomCode;
	/**
	 * The step last passed to performStep; onClick reads it to decide what each button means, and
	 * onResume reruns it.
	 */
	private int mCurrentStep = 1;

	private Activity mActivity;

	public MobileProxyActivityLegacy(Activity act) {
		mActivity = act;
	}

	/**
	 * requestWindowFeature has to run before setContentView, which initViews calls, or the
	 * platform rejects the feature request.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent i = mActivity.getIntent();

		mPrice = i.getIntExtra("PRICE", 0);

		mProductName = i.getStringExtra("PRODUCT");
		mMessage = i.getStringExtra("TEXT");

		// Bound to the main looper, so messages sent from worker threads are handled on the UI
		// thread.
		mHandler = new Handler(Looper.getMainLooper(), this);
		// Clears any code and callback flag from an earlier run before step 1 starts a new
		// random-code request.
		mRandomCode = null;
		mHasCallbackToListener = false;

		initViews();
		// Step 1 starts the code request at once, so it runs while the user reads the intro.
		performStep(1);
		
		// 设置全屏
		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager wm = mActivity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		android.view.WindowManager.LayoutParams layoutParams = mActivity.getWindow()
				.getAttributes();
		// The window takes 90% of the display width and 75% of its height; on a 480x800 display
		// that gives 432x600 pixels.
		layoutParams.height = (int) (display.getHeight() * 0.75);
		layoutParams.width = (int) (display.getWidth() * 0.9);
		layoutParams.alpha = 1.0f;
		// With no dimming and a null window background, only the layout's own grey background is
		// drawn around the content.
		layoutParams.dimAmount = 0.0f;
		mActivity.getWindow().setAttributes(layoutParams);
		mActivity.getWindow().setBackgroundDrawable(null);
	}

	/**
	 * Aliases for the views the layout builder creates; they are valid only after initViews has
	 * run.
	 */
	private ViewGroup mMsgGroup;
	private ViewGroup mOneBtnGroup;
	private ViewGroup mPicGroup;
	private ViewGroup mTwoBtnsGroup;
	private Button mOneButton;
	private Button mLeftButton;
	private Button mRightButton;
	private Button mCloseButton;

	private ImageView mBarCodeImageView;
	private ImageView mStepImageView;
	private TextView mBarCodeMsg;

	private TextView mIntroMsgLabel;
	private TextView mIntroMsg;
	private TextView mIntroProductLabel;
	private TextView mIntroProduct;
	private TextView mIntroPriceLabel;
	private TextView mIntroPrice;

	private TPProgressDialog progressDialog;

	/**
	 * Builds the view tree, installs it as content, then copies the package-level view fields
	 * filled by the builder into the private aliases that the rest of the class uses.
	 */
	private void initViews() {
		ViewGroup container = get_tp_layout_mobileproxy_intro(mActivity);
		mActivity.setContentView(container);

		mIntroMsgLabel = tp_intro_msg_label;
		mIntroMsg = tp_intro_msg;
		mIntroProductLabel = tp_intro_product_label;
		mIntroProduct = tp_intro_product;
		mIntroPriceLabel = tp_intro_price_label;
		mIntroPrice = tp_intro_price;

		mOneBtnGroup = tp_mobilepay_btn1_layout;
		mTwoBtnsGroup = tp_mobilepay_btn2_layout;

		mMsgGroup = tp_proxypay_msg_layout;
		mPicGroup = tp_proxypay_pic_layout;

		mOneButton = tp_mobilepay_btn_1;
		mLeftButton = tp_mobilepay_btn_2_1;
		mRightButton = tp_mobilepay_btn_2_2;
		mCloseButton = tp_mobileproxy_close_btn;

		// Text size 16 replaces the 24 set while building the layout.
		mOneButton.setTextSize(16);
		mLeftButton.setTextSize(16);
		mRightButton.setTextSize(16);

		// All four buttons share one listener; onClick tells them apart by object identity.
		mOneButton.setOnClickListener(this);
		mLeftButton.setOnClickListener(this);
		mRightButton.setOnClickListener(this);
		mCloseButton.setOnClickListener(this);

		mBarCodeImageView = tp_proxypay_code_img;
		mBarCodeMsg = tp_proxypay_code_intro;

		mStepImageView = tp_proxypay_intro_img;
	}

	/**
	 * Shows one step by toggling four groups. The message group appears only in step 1 and the
	 * picture group in steps 2 to 4; the one-button bar appears in steps 1 and 2 and the
	 * two-button bar in steps 3 and 4. The numbered progress image changes every time. Any other
	 * step value only updates mCurrentStep. A FileNotFoundException from image loading skips the
	 * rest of that step's updates, and visibility changes already made stay in place.
	 */
	private void performStep(int step) {
		mCurrentStep = step;
		switch (step) {
		case 1:
			try {
				// Returns at once because the fetch runs as a task, so the code may still be null
				// when the user reaches step 3.
				requestForRandomCode();
				mMsgGroup.setVisibility(View.VISIBLE);
				mOneBtnGroup.setVisibility(View.VISIBLE);
				mPicGroup.setVisibility(View.GONE);
				mTwoBtnsGroup.setVisibility(View.GONE);
				mStepImageView.setImageDrawable(UtilLegacy.getDrawable(
						mActivity,"tp_mobileproxy_jindutiao_1.png"));

				// Rows are filled only when the extra is present; otherwise they keep the text the
				// layout builder set.
				if (mMessage != null) {
					mIntroMsgLabel.setText(UtilLegacy.getStringIdentifier(
							mActivity, "tp_label_description"));
					mIntroMsg.setText(mMessage);
				}

				if (mProductName != null) {
					mIntroProductLabel.setText(UtilLegacy
							.getStringIdentifier(mActivity,
									"tp_label_product"));
					mIntroProduct.setText(mProductName);
				}
				mIntroPriceLabel.setText(UtilLegacy
						.getStringIdentifier(mActivity,
								"tp_label_price"));
				// The formatted price is followed by the unit string from resources.
				mIntroPrice.setText(UtilLegacy.convertPriceIntoString(mPrice)
						+ UtilLegacy.getStringIdentifier(mActivity,
								"tp_label_price_unit"));
				mOneButton.setText(UtilLegacy.getStringIdentifier(mActivity,
						"tp_proxypay_btn_useit"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				mMsgGroup.setVisibility(View.GONE);
				mOneBtnGroup.setVisibility(View.VISIBLE);
				mPicGroup.setVisibility(View.VISIBLE);
				mTwoBtnsGroup.setVisibility(View.GONE);
				mStepImageView.setImageDrawable(UtilLegacy.getDrawable( mActivity,
						"tp_mobileproxy_jindutiao_2.png"));

				// The download link ends in a test or release file name depending on the manager's
				// test mode.
				try {
					mBarCodeImageView
							.setImageBitmap(create2DCode("https://portal.m"
									+ Constants.getE()
									+ ".example/minisite/pay/totalpay-android-mobile-proxy"
									+ (TotalPayManagerLegacy.isTestMode(mActivity) ?

									"-test.apk"
											: ".apk")));
				} catch (WriterException e) {
					e.printStackTrace();
				}
				mBarCodeMsg.setText(UtilLegacy.getStringIdentifier(mActivity,
						"tp_proxypay_msg_download_app"));
				mOneButton.setText(UtilLegacy.getStringIdentifier(mActivity,
						"tp_proxypay_btn_already_installed"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				mMsgGroup.setVisibility(View.GONE);
				mOneBtnGroup.setVisibility(View.GONE);
				mPicGroup.setVisibility(View.VISIBLE);
				mTwoBtnsGroup.setVisibility(View.VISIBLE);
				mStepImageView.setImageDrawable(UtilLegacy.getDrawable( mActivity,
						"tp_mobileproxy_jindutiao_3.png"));

				// Step 4 hides the QR image, so it must be shown again when the user comes back to
				// step 3.
				mBarCodeImageView.setVisibility(View.VISIBLE);
				mBarCodeMsg.setText(UtilLegacy.getStringIdentifier(mActivity,
						"tp_proxypay_msg_get_shortcode"));
				mLeftButton.setText(UtilLegacy.getStringIdentifier(mActivity,
						"tp_proxypay_btn_back"));
				mRightButton.setText(UtilLegacy.getStringIdentifier(mActivity,
						"tp_proxypay_btn_validate"));

				// Step 3 can only draw its QR code once the random code exists. When the device is
				// offline, the user gets a toast and the network dialog. When online, a spinner is
				// shown and a polling task starts, and the break leaves the step with its texts
				// set but the QR not yet rebuilt.
				if (mRandomCode == null) {
					if (!UtilLegacy.isConnectedOrConnecting(mActivity)) {
						showToast("not connected");
						showConnectionDialog();
					} else {
						showRunningProcess("正在连接服务器，请稍候...");
						// Waits off the UI thread; step 3 is shown again once the code is in.
						UtilLegacy.executeTask(new Runnable() {
							public void run() {
								// Polls once a second for up to ten seconds: wait goes 10000, 9000
								// and down to 0, so the loop sleeps at most ten times before
								// giving up.
								int wait = 10000;
								while (mRandomCode == null && wait > 0) {
									wait -= 1000;
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								dismissProgressDialog();
								// On success, HANDLE_PERFORM_STEP_3 reruns this step on the UI
								// thread, and this time it reaches the QR branch. On timeout, the
								// dialog is shown only while the activity is not finishing.
								if (mRandomCode != null) {
									mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_3);
								} else if (!mActivity.isFinishing()) {
									mHandler.post(new Runnable() {
										public void run() {
											showConnectionDialog();
										}
									});
								}
							}
						});
						break;
					}
				}
				if (mRandomCode == null) {
					showConnectionDialog();
					break;
				}
				// The QR payload carries price, productName, text, randomCode and cid. Android's
				// JSONObject.put drops a key whose value is null, so a missing product or text
				// extra leaves that key out.
				JSONObject content = new JSONObject();
				try {
					content.put("price", mPrice);
					content.put("productName", mProductName);
					content.put("text", mMessage);
					content.put("randomCode", mRandomCode);
					content.put("cid", TotalPayManagerLegacy.getChannelId(mActivity));
					TPLogger.d(UtilLegacy.getLogName(MobileProxyActivityLegacy.class),
							"bar code content:" + content.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					// This payload QR replaces the download-link image in the same ImageView.
					mBarCodeImageView.setImageBitmap(create2DCode(content
							.toString()));
				} catch (WriterException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				mMsgGroup.setVisibility(View.GONE);
				mOneBtnGroup.setVisibility(View.GONE);
				mPicGroup.setVisibility(View.VISIBLE);
				mTwoBtnsGroup.setVisibility(View.VISIBLE);

				mBarCodeImageView.setVisibility(View.GONE);
				mStepImageView.setImageDrawable(UtilLegacy.getDrawable( mActivity,
						"tp_mobileproxy_jindutiao_4.png"));
				// fromHtml is used because the failure message is rendered as markup.
				mBarCodeMsg.setText(Html.fromHtml(UtilLegacy
						.getStringIdentifier(mActivity,
								"tp_proxypay_msg_buy_failed")));
				mLeftButton.setText(UtilLegacy.getStringIdentifier(mActivity,
						"tp_proxypay_btn_pay_again"));
				mRightButton.setText(UtilLegacy.getStringIdentifier(mActivity,
						"tp_proxypay_btn_invalidate_again"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * No keyCode is checked, so any key release the host forwards opens the exit confirmation.
	 * Confirming reports onCancel before finishing, which stops onDestroy from reporting it a
	 * second time.
	 */
	public void onKeyUp(int keyCode, KeyEvent event) {
		final TPAlertDialog exitDialog = TPAlertDialog.getInstance(mActivity);
		exitDialog.setMessage("确定退出吗？");
		exitDialog.setTitle("提示");
		exitDialog.setPositiveButton("确定", new OnClickListener() {

			public void onClick(View v) {
				exitDialog.dismiss();
				if (TotalPayManagerLegacy.getTotalPayListener() != null) {
					TotalPayManagerLegacy.getTotalPayListener().onCancel();
					mHasCallbackToListener = true;
				}
				mActivity.finish();
			}
		});

		exitDialog.setNegativeButton("取消", new OnClickListener() {

			public void onClick(View v) {
				exitDialog.dismiss();
			}
		});
		// Not cancelable, so the user must pick one of the two buttons.
		exitDialog.setCancelable(false);
		exitDialog.show();
	}

	/**
	 * Fallback cancel report for any exit that did not already call the listener, such as the host
	 * finishing the activity.
	 */
	protected void onDestroy() {
		if (!mHasCallbackToListener
				&& TotalPayManagerLegacy.getTotalPayListener() != null) {
			mHasCallbackToListener = true;
			TotalPayManagerLegacy.getTotalPayListener().onCancel();
		}
	}

	/**
	 * The close button cancels from any step. Otherwise the main button goes from step 1 to 2 and
	 * from step 2 to 3. The left button goes back to step 2 from step 3, or retries step 3 from
	 * step 4. The right button in steps 3 and 4 validates the payment.
	 */
	public void onClick(View v) {
		if (v == mCloseButton) {
			Toast.makeText(mActivity, "计费取消", Toast.LENGTH_LONG).show();

			if (TotalPayManagerLegacy.getTotalPayListener() != null) {
				TotalPayManagerLegacy.getTotalPayListener().onCancel();
				mHasCallbackToListener = true;
			}

			mActivity.finish();
		} else {
			switch (mCurrentStep) {
			case 1:
				if (v == mOneButton) {
					performStep(2);
				}
				break;
			case 2:
				if (v == mOneButton) {
					performStep(3);
				}
				break;
			case 3:
				if (v == mLeftButton) {
					performStep(2);
				} else if (v == mRightButton) {
					validateBilling();
				}
				break;
			case 4:
				if (v == mLeftButton) {
					performStep(3);
				} else if (v == mRightButton) {
					validateBilling();
				}
				break;
			}
		}
	}

	/**
	 * Sends GET {billing host}mobileProxy/{random code}/order with 10-second connect and read
	 * timeouts. Only HTTP 200 with cliState 1 counts as paid: the listener gets onComplete with
	 * paymentActAmt and the activity finishes. Any other cliState, a non-200 code, a JSON error or
	 * an IO failure moves the UI to step 4 through the handler.
	 */
	private void validateBilling() {
		// Without a connection, no request is made and only the network dialog appears.
		if (!UtilLegacy.isConnectedOrConnecting(mActivity)) {
			showConnectionDialog();
			return;
		}
		// 显示进度
		showRunningProcess("正在验证请稍候...");
		UtilLegacy.executeTask(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(BillingManager.getBillingHost(mActivity)
							+ "mobileProxy/" + mRandomCode
							+ "/order");
					TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class), "URL:"
							+ url.toString());
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.connect();
					int resCode = conn.getResponseCode();
					TPLogger.d(UtilLegacy.getLogName(getClass()), "RESPONSE:"
							+ resCode);
					// The spinner is dismissed as soon as a status code arrives, before the
					// response is parsed.
					dismissProgressDialog();
					if (resCode == HttpURLConnection.HTTP_OK) {
						String responseString = UtilLegacy
								.consumeStream(conn.getInputStream());
						JSONObject ret = new JSONObject(responseString);
						// getInt throws a JSONException when the key is missing, and the catch
						// below turns that into step 4.
						int status = ret.getInt("cliState");

						if (status == 1) {
							dismissProgressDialog();
							showToast("购买成功");
							if (TotalPayManagerLegacy.getTotalPayListener() != null) {
								int payment = ret.getInt("paymentActAmt");
								TPLogger.d(UtilLegacy.getLogName(getClass()), "paymentActAmt:" + payment);
								TotalPayManagerLegacy
										.getTotalPayListener()
										.onComplete(payment);
								mHasCallbackToListener = true;
							}
							mActivity.finish();
						} else {
							dismissProgressDialog();
							// Step 4 has to be posted through the handler because this code runs
							// on a worker thread.
							mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
						}
					} else {
						dismissProgressDialog();
						mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
					}
				} catch (Exception e) {
					dismissProgressDialog();
					mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
					TPLogger.d(UtilLegacy.getLogName(getClass()), "Network problem:" + e);
				} finally {
					// The connection is released on every path, including after an exception.
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	/**
	 * Routed through the handler so callers on any thread can show the spinner. Before onCreate
	 * creates mHandler, this does nothing.
	 */
	private void showRunningProcess(String msg) {
		if (mHandler != null) {
			Message message = new Message();
			message.obj = msg;
			message.what = HANDLE_SHOW_PROCESS;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Safe to send when no dialog was ever created, because handleMessage checks for null.
	 */
	private void dismissProgressDialog() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(HANDLE_DISMISS_PROCESS);
		}
	}

	/**
	 * Like showRunningProcess, this queues the text for the UI thread, where handleMessage shows
	 * it as a long toast.
	 */
	private void showToast(String msg) {
		if (mHandler != null) {
			Message message = new Message();
			message.obj = msg;
			message.what = HANDLE_SHOW_TOAST;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Set when the user leaves for the system network settings; onResume consumes it to check the
	 * connection again.
	 */
	private boolean isCheckingNetwork = false;

	/**
	 * The settings button sets isCheckingNetwork and opens wireless settings. The cancel button
	 * reports onCancel and finishes. TPAlertDialog.getInstance supplies the dialog, and its
	 * buttons and texts are set again on each call.
	 */
	private void showConnectionDialog() {
		final TPAlertDialog connectDialog = TPAlertDialog
				.getInstance(mActivity);
		connectDialog.setMessage("无法连接网络，请检查您的网络设置");
		connectDialog.setTitle("无网络");
		connectDialog.setPositiveButton("设置网络", new OnClickListener() {
			public void onClick(View v) {
				connectDialog.dismiss();
				isCheckingNetwork = true;
				Intent intent = new Intent();
				// API level 11 and above use the standard settings action; older levels target the
				// settings app's wireless screen by explicit component.
				if (Build.VERSION.SDK_INT > 10)
					intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				else {
					intent = new Intent();
					ComponentName comp = new ComponentName(
							"com.android.settings",
							"com.android.settings.WirelessSettings");
					intent.setComponent(comp);
					intent.setAction("android.intent.action.VIEW");
				}
				mActivity.startActivity(intent);
			}
		});
		connectDialog.setNegativeButton("取消", new OnClickListener() {
			public void onClick(View v) {
				if (TotalPayManagerLegacy.getTotalPayListener() != null) {
					TotalPayManagerLegacy.getTotalPayListener().onCancel();
					mHasCallbackToListener = true;
				}
				mActivity.finish();
			}
		});

		connectDialog.setCancelable(false);
		connectDialog.show();
		TPLogger.d(UtilLegacy.getLogName(getClass()), "SHOW_CONNECT_DIALOG");
	}

	/**
	 * Fetches GET {billing host}mobileProxy/randomCode and stores the whole response body as the
	 * code. A non-200 status or any exception shows a toast, reports onFail with an empty
	 * PaymentDetail and finishes, so the purchase ends without a retry. When offline, only the
	 * network dialog appears and no request is made until step 3 or onResume runs again.
	 */
	private void requestForRandomCode() {
		if (!UtilLegacy.isConnectedOrConnecting(mActivity)) {
			showConnectionDialog();
		} else {
			UtilLegacy.executeTask(new Thread() {
				public void run() {
					HttpURLConnection conn = null;
					try {
						URL url = new URL(
								BillingManager.getBillingHost(mActivity)
										+ "mobileProxy/randomCode");
						TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class),
								"URL:" + url.toString());
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(10000);
						conn.connect();
						int resCode = conn.getResponseCode();
						TPLogger.d(UtilLegacy.getLogName(getClass()),
								"RESPONSE:"
										+ resCode);
						if (resCode == HttpURLConnection.HTTP_OK) {
							// The body is stored as-is, and it becomes a URL path segment in
							// validateBilling as well as a JSON value in the QR payload.
							mRandomCode = UtilLegacy
									.consumeStream(conn.getInputStream());
						} else {
							Message msg = new Message();
							msg.obj = "购买失败，服务器出现异常";
							msg.what = HANDLE_SHOW_TOAST;
							mHandler.sendMessage(msg);
							if (TotalPayManagerLegacy.getTotalPayListener() != null) {
								PaymentDetail detail = new PaymentDetail(
										new JSONObject(), 0);
								TotalPayManagerLegacy.getTotalPayListener()
										.onFail("购买失败，服务器出现异常", detail);
								mHasCallbackToListener = true;
							}
							mActivity.finish();
						}
					} catch (Exception e) {
						Message msg = new Message();
						msg.obj = "购买失败，网络异常";
						msg.what = HANDLE_SHOW_TOAST;
						mHandler.sendMessage(msg);
						TPLogger.d(UtilLegacy.getLogName(getClass()),
								"Network problem:" + e);
						if (TotalPayManagerLegacy.getTotalPayListener() != null) {
							TotalPayManagerLegacy.getTotalPayListener()
									.onFail("购买失败，网络异常", new PaymentDetail(new JSONObject(), 0));
							mHasCallbackToListener = true;
						}
						mActivity.finish();
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
			});
		}
	}

	/**
	 * Re-decodes the UTF-8 bytes as ISO-8859-1, so each byte becomes one char. ZXing's default
	 * Latin-1 encoding then writes those bytes back unchanged, which keeps non-ASCII text such as
	 * Chinese names readable to scanners. Returns null only when an encoding is unsupported.
	 */
	private Bitmap create2DCode(String str) throws WriterException {
		Bitmap bitmap = null;
		try {
			String fileName = new String(str.getBytes("UTF-8"), "iso-8859-1");
			MultiFormatWriter writer = new MultiFormatWriter();
			// A 600x600 matrix is requested, and the ImageView scales it down to its 150dp box.
			BitMatrix matrix = writer.encode(fileName, BarcodeFormat.QR_CODE, 600, 600);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Set modules become opaque blue (0xff0000ff in ARGB). Unset pixels stay 0,
					// which is fully transparent, so the background shows through.
					if (matrix.get(x, y)) {
						// Row-major index: with width 600, the module at x 5 and y 2 lands at
						// 2*600+5 = 1205.
						pixels[y * width + x] = 0xff0000ff;
					}
				}
			}
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Only a return from the network settings screen triggers a recheck. If the device is now
	 * connected, the current step is rerun, which also restarts a missing code request in step 1
	 * or the wait in step 3. If not, the dialog is shown again.
	 */
	public void onResume() {
		// 从网络设置界面返回后重新检查网络
		if (isCheckingNetwork) {
			isCheckingNetwork = false;
			if (UtilLegacy.isConnectedOrConnecting(mActivity)) {
				dismissProgressDialog();
				performStep(mCurrentStep);
			} else {
				showConnectionDialog();
			}
		} else {
			TPLogger.d(UtilLegacy.getLogName(getClass()), "No need to check network.");
		}
	}

	/**
	 * Returning false lets the Handler's own handleMessage run as well, and it does nothing for a
	 * plain Handler.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case HANDLE_PERFORM_STEP_1:
			performStep(1);
			break;
		case HANDLE_PERFORM_STEP_2:
			performStep(2);
			break;
		case HANDLE_PERFORM_STEP_3:
			performStep(3);
			break;
		case HANDLE_PERFORM_STEP_4:
			performStep(4);
			break;
		case HANDLE_SHOW_PROCESS:
			// The progress dialog is created once and reused. A message without text falls back to
			// a generic wait string.
			if (progressDialog == null) {
				progressDialog = new TPProgressDialog(mActivity);
				progressDialog.setCancelable(false);
			}

			progressDialog.setMessage((msg.obj == null) ? "请稍候" : (String) msg.obj);
			progressDialog.show();
			break;
		case HANDLE_DISMISS_PROCESS:
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			break;
		case HANDLE_SHOW_TOAST:
			// Toast messages without an obj are dropped.
			if (msg.obj != null)
				Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_LONG)
						.show();
			break;
		}
		return false;
	}

	/**
	 * Package-level view fields that the layout builder assigns; initViews copies them into the
	 * private aliases.
	 */
	TextView tp_proxypay_code_intro, tp_intro_product_label, tp_intro_product,
			tp_intro_price_label, tp_intro_price, tp_intro_msg_label,
			tp_intro_msg;
	Button tp_mobilepay_btn_1, tp_mobilepay_btn_2_1, tp_mobilepay_btn_2_2,
			tp_mobileproxy_close_btn;
	ImageView tp_proxypay_code_img, tp_proxypay_intro_img;
	LinearLayout tp_mobilepay_btn1_layout, tp_mobilepay_btn2_layout,
			tp_proxypay_msg_layout, tp_proxypay_pic_layout;

	/**
	 * Builds the content entirely in code: a vertical root holds a 48dp title bar with a
	 * background image, a centred title and a 28dp close button at the top right. Below it a
	 * RelativeLayout holds the progress image, the message and picture groups both placed under
	 * that image, and the two button bars both pinned to the bottom. Because each pair overlaps,
	 * performStep keeps exactly one of each pair visible.
	 */
	private LinearLayout get_tp_layout_mobileproxy_intro(Context context) {

		LinearLayout parentLayout = new LinearLayout(context);
		LinearLayout.LayoutParams parentlaLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		parentLayout.setLayoutParams(parentlaLayoutParams);
		parentLayout.setBackgroundColor(0xffe8e8e8);
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		// top layout
		FrameLayout frameLayout = new FrameLayout(context);
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, UtilLegacy.dip2px(context, 48));
		frameLayout.setLayoutParams(frameLayoutParams);
		LinearLayout tp_img_top = new LinearLayout(context);
		LayoutParams tp_img_top_params = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		tp_img_top_params.gravity = Gravity.TOP;
		tp_img_top.setLayoutParams(tp_img_top_params);
		tp_img_top.setBackgroundDrawable(UtilLegacy.getDrawable(context,
				"tp_img_top.png"));
		TextView tp_img_top_tv = new TextView(context);
		LayoutParams tp_img_top_tv_params = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tp_img_top_tv_params.gravity = Gravity.CENTER;
		tp_img_top_tv.setLayoutParams(tp_img_top_tv_params);
		tp_img_top_tv.setGravity(Gravity.CENTER);
		tp_img_top_tv.setText("购买产品");
		tp_img_top_tv.setTextColor(0xffffffff);
		tp_img_top_tv.setTextSize(18);
		tp_img_top.addView(tp_img_top_tv);

		RelativeLayout tp_mobileproxy_close_layout = new RelativeLayout(context);
		RelativeLayout.LayoutParams tp_mobileproxy_close_layout_params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		tp_mobileproxy_close_layout
				.setLayoutParams(tp_mobileproxy_close_layout_params);
		tp_mobileproxy_close_btn = new Button(context);
		RelativeLayout.LayoutParams tp_mobileproxy_close_btn_params = new RelativeLayout.LayoutParams(
				UtilLegacy.dip2px(context, 28), UtilLegacy.dip2px(context, 28));
		tp_mobileproxy_close_btn_params
				.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tp_mobileproxy_close_btn_params.setMargins(UtilLegacy.dip2px(context,
				9), UtilLegacy.dip2px(context, 9), UtilLegacy.dip2px(context,
				9), UtilLegacy.dip2px(context, 9));
		tp_mobileproxy_close_btn
				.setLayoutParams(tp_mobileproxy_close_btn_params);
		tp_mobileproxy_close_btn.setBackgroundDrawable(UtilLegacy.getSelector(
				context, "tp_mobileproxy_cha1.png",
				"tp_mobileproxy_cha3.png"));
		tp_mobileproxy_close_layout.addView(tp_mobileproxy_close_btn);
		frameLayout.addView(tp_img_top);
		frameLayout.addView(tp_mobileproxy_close_layout);

		// bottom
		RelativeLayout bottom_laLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams bottom_laLayout_params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		bottom_laLayout.setLayoutParams(bottom_laLayout_params);
		bottom_laLayout.setGravity(Gravity.CENTER);
		bottom_laLayout.setPadding(UtilLegacy.dip2px(context, 10), UtilLegacy.dip2px(
				context, 10), UtilLegacy.dip2px(context, 10), UtilLegacy.dip2px(
				context, 10));
		tp_proxypay_intro_img = new ImageView(context);
		// The image needs an id so the BELOW rules of the message and picture groups can reference
		// it; any id unique within this tree works.
		tp_proxypay_intro_img.setId(121);
		RelativeLayout.LayoutParams tp_proxypay_intro_img_params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tp_proxypay_intro_img_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tp_proxypay_intro_img
				.setLayoutParams(tp_proxypay_intro_img_params);
		tp_proxypay_intro_img.setPadding(UtilLegacy.dip2px(context, 10),
				UtilLegacy.dip2px(context, 10), UtilLegacy.dip2px(context, 10), UtilLegacy
						.dip2px(context, 0));
		tp_proxypay_intro_img.setImageDrawable( UtilLegacy.getDrawable(context,
				"tp_mobileproxy_jindutiao_1.png"));

		// msg layout
		tp_proxypay_msg_layout = new LinearLayout(context);
		RelativeLayout.LayoutParams tp_proxypay_msg_layout_params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tp_proxypay_msg_layout_params.addRule(
				RelativeLayout.BELOW, tp_proxypay_intro_img.getId());
		tp_proxypay_msg_layout_params.setMargins(UtilLegacy.dip2px(context,
				30), UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(
				context, 30), UtilLegacy.dip2px(context, 12));
		tp_proxypay_msg_layout.setLayoutParams(tp_proxypay_msg_layout_params);
		tp_proxypay_msg_layout.setOrientation(LinearLayout.VERTICAL);
		tp_proxypay_msg_layout.setPadding(UtilLegacy.dip2px(context, 15), UtilLegacy
				.dip2px(context, 10), UtilLegacy.dip2px(context, 15), UtilLegacy
				.dip2px(context, 10));
		LinearLayout introRows = new LinearLayout(context);

		LayoutParams introRows_params = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		introRows_params.gravity = Gravity.TOP;
		introRows_params.setMargins(UtilLegacy.dip2px(context, 12),
				UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 12), UtilLegacy
						.dip2px(context, 12));
		introRows.setLayoutParams(introRows_params);
		introRows.setOrientation(LinearLayout.VERTICAL);
		LinearLayout productRow = new LinearLayout(context);

		LayoutParams productRow_params = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		productRow_params.gravity = Gravity.TOP;
		productRow_params.setMargins(UtilLegacy.dip2px(context, 60),
				UtilLegacy.dip2px(context, 20), UtilLegacy.dip2px(context, 0), UtilLegacy
						.dip2px(context, 0));
		productRow.setLayoutParams(productRow_params);
		productRow.setOrientation(LinearLayout.HORIZONTAL);
		tp_intro_product_label = new TextView(context);

		LayoutParams tp_intro_product_label_params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		tp_intro_product_label
				.setLayoutParams(tp_intro_product_label_params);
		tp_intro_product_label.setGravity(Gravity.CENTER);
		tp_intro_product_label.setSingleLine(true);
		tp_intro_product_label.setText("购买产品:");
		tp_intro_product_label.setTextSize(17);
		tp_intro_product_label.setTextColor(0xff555553);
		tp_intro_product = new TextView(context);

		LayoutParams tp_intro_product_params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		tp_intro_product.setLayoutParams(tp_intro_product_params);
		tp_intro_product.setGravity(Gravity.CENTER);
		tp_intro_product.setSingleLine(true);
		// Sample product and price texts stay visible only when the matching extra is absent,
		// because performStep overwrites them otherwise.
		tp_intro_product.setText("仙魔剑-霸天神器");
		tp_intro_product.setTextSize(15);
		tp_intro_product.setTextColor(0xff555553);
		productRow.addView(tp_intro_product_label);
		productRow.addView(tp_intro_product);
		LinearLayout priceRow = new LinearLayout(context);

		LayoutParams priceRow_params = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		priceRow_params.gravity = Gravity.TOP;
		priceRow_params.setMargins(UtilLegacy.dip2px(context, 60),
				UtilLegacy.dip2px(context, 20), UtilLegacy.dip2px(context, 0), UtilLegacy
						.dip2px(context, 0));
		priceRow.setLayoutParams(priceRow_params);
		priceRow.setOrientation(LinearLayout.HORIZONTAL);
		tp_intro_price_label = new TextView(context);

		LayoutParams tp_intro_price_label_params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		tp_intro_price_label.setLayoutParams(tp_intro_price_label_params);
		tp_intro_price_label.setGravity(Gravity.CENTER);
		tp_intro_price_label.setSingleLine(true);
		tp_intro_price_label.setText("购买价格:");
		tp_intro_price_label.setTextSize(17);
		tp_intro_price_label.setTextColor(0xff555553);
		tp_intro_price = new TextView(context);

		LayoutParams tp_intro_price_params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		tp_intro_price.setLayoutParams(tp_intro_price_params);
		tp_intro_price.setGravity(Gravity.CENTER);
		tp_intro_price.setSingleLine(true);
		tp_intro_price.setText("5元");
		tp_intro_price.setTextSize(15);
		tp_intro_price.setTextColor(0xff555553);
		priceRow.addView(tp_intro_price_label);
		priceRow.addView(tp_intro_price);
		LinearLayout msgRow = new LinearLayout(context);

		LayoutParams msgRow_params = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		msgRow_params.gravity = Gravity.TOP;
		msgRow_params.setMargins(UtilLegacy.dip2px(context, 60),
				UtilLegacy.dip2px(context, 20), UtilLegacy.dip2px(context, 0), UtilLegacy
						.dip2px(context, 0));
		msgRow.setLayoutParams(msgRow_params);
		msgRow.setOrientation(LinearLayout.HORIZONTAL);
		tp_intro_msg_label = new TextView(context);

		LayoutParams tp_intro_msg_label_params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		tp_intro_msg_label.setLayoutParams(tp_intro_msg_label_params);
		tp_intro_msg_label.setGravity(Gravity.TOP);
		tp_intro_msg_label.setSingleLine(true);
		tp_intro_msg_label.setText("购买信息:");
		tp_intro_msg_label.setTextSize(17);
		tp_intro_msg_label.setTextColor(0xff555553);
		tp_intro_msg = new TextView(context);
		LayoutParams tp_intro_msg_params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		tp_intro_msg.setLayoutParams(tp_intro_msg_params);
		tp_intro_msg.setGravity(Gravity.TOP);
		tp_intro_msg.setText("");
		tp_intro_msg.setTextSize(15);
		tp_intro_msg.setTextColor(0xff555553);
		msgRow.addView(tp_intro_msg_label);
		msgRow.addView(tp_intro_msg);
		introRows.addView(productRow);
		introRows.addView(priceRow);
		introRows.addView(msgRow);
		tp_proxypay_msg_layout.addView(introRows);
		// pic layout
		tp_proxypay_pic_layout = new LinearLayout(context);
		RelativeLayout.LayoutParams tp_proxypay_pic_layout_params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tp_proxypay_pic_layout_params.addRule(
				RelativeLayout.BELOW, tp_proxypay_intro_img.getId());
		tp_proxypay_pic_layout_params.setMargins(UtilLegacy.dip2px(context,
				30), UtilLegacy.dip2px(context, 20), UtilLegacy.dip2px(context,
				30), UtilLegacy.dip2px(context, 20));
		tp_proxypay_pic_layout.setLayoutParams(tp_proxypay_pic_layout_params);
		tp_proxypay_pic_layout.setOrientation(LinearLayout.VERTICAL);
		tp_proxypay_code_img = new ImageView(context);

		LayoutParams tp_proxypay_code_img_params = new LayoutParams(
				UtilLegacy.dip2px(context, 150), UtilLegacy.dip2px(context, 150));
		tp_proxypay_code_img_params.gravity = Gravity.CENTER;
		tp_proxypay_code_img_params.setMargins(UtilLegacy.dip2px(context, 10),
				UtilLegacy.dip2px(context, 10), UtilLegacy.dip2px(context, 10), UtilLegacy
						.dip2px(context, 10));
		tp_proxypay_code_img.setLayoutParams(tp_proxypay_code_img_params);
		tp_proxypay_code_intro = new TextView(context);

		LayoutParams tp_proxypay_code_intro_params = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tp_proxypay_code_intro_params.setMargins(UtilLegacy.dip2px(context, 50),
				UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 20), UtilLegacy
						.dip2px(context, 12));
		tp_proxypay_code_intro
				.setLayoutParams(tp_proxypay_code_intro_params);
		tp_proxypay_code_intro.setTextColor(0xff555553);
		tp_proxypay_code_intro.setTextSize(20);
		tp_proxypay_pic_layout.addView(tp_proxypay_code_img);
		tp_proxypay_pic_layout.addView(tp_proxypay_code_intro);

		// bottom layout
		// btn1
		tp_mobilepay_btn1_layout = new LinearLayout(context);
		LinearLayout.LayoutParams tp_mobilepay_btn1_layout_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, UtilLegacy.dip2px(context, 60));
		tp_mobilepay_btn1_layout
				.setLayoutParams(tp_mobilepay_btn1_layout_params);
		tp_mobilepay_btn_1 = new Button(context);
		LinearLayout.LayoutParams tp_mobilepay_btn_1_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		tp_mobilepay_btn_1_params.setMargins(
				UtilLegacy.dip2px(context, 20), UtilLegacy.dip2px(context, 0),
				UtilLegacy.dip2px(context, 20), UtilLegacy.dip2px(context, 0));
		tp_mobilepay_btn_1.setLayoutParams(tp_mobilepay_btn_1_params);
		tp_mobilepay_btn_1.setText("使用手机代付");
		tp_mobilepay_btn_1.setFocusable(true);
		tp_mobilepay_btn_1.setTextSize(24);
		tp_mobilepay_btn_1.setGravity(Gravity.CENTER);
		tp_mobilepay_btn_1.setBackgroundDrawable(UtilLegacy.getSelector(
				context, "tp_alert_btn_bg_pressed.9.png",
				"tp_alert_btn_bg_focused.9.png",
				"tp_alert_btn_bg_normal.9.png"));
		tp_mobilepay_btn_1.setPadding(0, 0, 0, 0);
		tp_mobilepay_btn1_layout.addView(tp_mobilepay_btn_1);

		// btn2L
		tp_mobilepay_btn2_layout = new LinearLayout(context);
		LinearLayout.LayoutParams tp_mobilepay_btn2_layout_params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, UtilLegacy.dip2px(context, 60));
		tp_mobilepay_btn2_layout
				.setLayoutParams(tp_mobilepay_btn2_layout_params);
		tp_mobilepay_btn2_layout.setOrientation(LinearLayout.HORIZONTAL);
		tp_mobilepay_btn_2_1 = new Button(context);
		LinearLayout.LayoutParams tp_mobilepay_btn_2_1_params = new LinearLayout.LayoutParams(
				UtilLegacy.dip2px(context, 0), LayoutParams.MATCH_PARENT, 1);
		tp_mobilepay_btn_2_1_params.setMargins(
				UtilLegacy.dip2px(context, 20), UtilLegacy.dip2px(context, 0),
				UtilLegacy.dip2px(context, 20), UtilLegacy.dip2px(context, 0));
		tp_mobilepay_btn_2_1.setLayoutParams(tp_mobilepay_btn_2_1_params);
		tp_mobilepay_btn_2_1.setText("使用手机代付");
		tp_mobilepay_btn_2_1.setFocusable(true);
		tp_mobilepay_btn_2_1.setTextSize(24);
		tp_mobilepay_btn_2_1.setPadding(0, 0, 0, 0);
		tp_mobilepay_btn_2_1.setBackgroundDrawable(UtilLegacy.getSelector(
				context, "tp_alert_btn_bg_pressed.9.png",
				"tp_alert_btn_bg_focused.9.png",
				"tp_alert_btn_bg_normal.9.png"));
		tp_mobilepay_btn_2_1.setPadding(0, 0, 0, 0);

		// btn2R
		tp_mobilepay_btn_2_2 = new Button(context);
		LinearLayout.LayoutParams tp_mobilepay_btn_2_2_params = new LinearLayout.LayoutParams(
				UtilLegacy.dip2px(context, 0), LayoutParams.MATCH_PARENT, 1);
		tp_mobilepay_btn_2_2_params.setMargins(
				UtilLegacy.dip2px(context, 20), 0,
				UtilLegacy.dip2px(context, 20), 0);
		tp_mobilepay_btn_2_2.setLayoutParams(tp_mobilepay_btn_2_2_params);
		tp_mobilepay_btn_2_2.setText("使用手机代付");
		tp_mobilepay_btn_2_2.setFocusable(true);
		tp_mobilepay_btn_2_2.setTextSize(24);
		tp_mobilepay_btn_2_2.setBackgroundDrawable(UtilLegacy.getSelector(
				context, "tp_alert_btn_bg_pressed.9.png",
				"tp_alert_btn_bg_focused.9.png",
				"tp_alert_btn_bg_normal.9.png"));
		tp_mobilepay_btn_2_2.setPadding(0, 0, 0, 0);

		tp_mobilepay_btn2_layout.addView(tp_mobilepay_btn_2_1);
		tp_mobilepay_btn2_layout.addView(tp_mobilepay_btn_2_2);
		// addview
		bottom_laLayout.addView(tp_proxypay_intro_img);
		bottom_laLayout.addView(tp_proxypay_msg_layout);
		bottom_laLayout.addView(tp_proxypay_pic_layout);
		// One params object serves both bars, so both sit at the bottom in the same spot and rely
		// on performStep's visibility toggling.
		RelativeLayout.LayoutParams buttonsParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, UtilLegacy.dip2px(context, 60));
		buttonsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottom_laLayout.addView(tp_mobilepay_btn1_layout, buttonsParams);
		bottom_laLayout.addView(tp_mobilepay_btn2_layout, buttonsParams);

		parentLayout.addView(frameLayout);
		parentLayout.addView(bottom_laLayout);
		return parentLayout;
	}
}
