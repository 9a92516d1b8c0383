/*
 * Builds and shows a custom alert dialog whose whole view tree is created in code rather than
 * inflated. Callers get the shared instance through getInstance, store the title, message,
 * optional appended stick message, button labels and listeners through the setters, then call
 * show(). show() creates a fresh AlertDialog, installs the layout from get_tp_alert_dialog and
 * fills it from the stored values. The builder hands its key views back through the tp_* fields,
 * which show() copies into the m*View fields, so the builder must run before those fields are
 * read. onConfigurationChanged rebuilds a dialog that is on screen so the layout picks up the new
 * orientation.
 */
package me.gall.totalpay.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import me.gall.totalpay.android.UtilLegacy;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

public class TPAlertDialog {

	/**
	 * Shared instance, replaced whenever getInstance gets a different context, so values set
	 * earlier are lost on an Activity switch.
	 */
	private static TPAlertDialog instance;
	String mTitle;
	String mContentMsg;
	/**
	 * Starts as true, so the dialog can be cancelled unless setCancelable(false) is called before
	 * show().
	 */
	boolean mCancelable = true;
	String mPositiveBtnMsg;
	String mNegativeBtnMsg;
	View.OnClickListener mPositiveButtonListener;
	View.OnClickListener mNegativeButtonListener;
	/**
	 * show() appends the stick message only while this flag is true and mStickMsg is non-null.
	 */
	boolean mStickMsgEnabled;
	String mStickMsg;

	/**
	 * Recreated on every show(); dismiss() and onConfigurationChanged act on the most recent one.
	 */
	Dialog mDialog;
	Window window;
	ScrollView mMainScrollView;
	TextView mTitleView;
	TextView mContentTextView;
	Button mPositiveBtn;
	Button mNegativeBtn;
	/**
	 * Static, so every instance shares it and each constructor call overwrites it; getInstance
	 * compares against it to decide whether to build a new instance.
	 */
	static Context mContext;

	// 点击按钮关闭对话框的通用监听器
	View.OnClickListener mDefaultListener;

	/**
	 * get_tp_alert_dialog fills these as a side effect, and show() copies them right after the
	 * builder returns; each build replaces them with the views of the new layout.
	 */
	ScrollView tp_main_scrollview;
	TextView tp_alert_title;
	TextView tp_alert_content;
	Button tp_alert_left_btn;
	Button tp_alert_right_btn;

	/**
	 * The message starts as an empty string, so show() sets the content text even when setMessage
	 * is never called; the stick message starts disabled.
	 */
	private TPAlertDialog(Context context) {
		mContext = context;
		mContentMsg = "";
		mStickMsgEnabled = false;

	}

	/**
	 * 单例（处理Activity切换时的问题）
	 */
	public static TPAlertDialog getInstance(Context context) {
		// A call with the same context keeps the instance, so the title, message, buttons and
		// listeners set for one dialog carry over to the next show() unless overwritten. A new
		// context gets a fresh instance with defaults.
		if (instance == null || mContext != context) {
			instance = new TPAlertDialog(context);
		}
		return instance;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * The positive label and listener go to the left button; a non-null label with a null listener
	 * makes the button only dismiss the dialog.
	 */
	public void setPositiveButton(String msg,
			View.OnClickListener yesOnclickListener) {
		mPositiveButtonListener = yesOnclickListener;
		mPositiveBtnMsg = msg;

	}

	/**
	 * The negative label and listener go to the right button, with the same fallback to
	 * dismissing.
	 */
	public void setNegativeButton(String msg,
			View.OnClickListener noOnclickListener) {
		mNegativeButtonListener = noOnclickListener;
		mNegativeBtnMsg = msg;
	}

	public void setMessage(String msg) {
		mContentMsg = msg;
	}

	public void setCancelable(boolean value) {
		mCancelable = value;
	}

	public void show() {
		// The context is cast to Activity, so getInstance must have been given an Activity;
		// nothing is shown once that Activity is finishing.
		if (!((Activity) mContext).isFinishing()) {

			// A new dialog is made each time, so a repeated show() does not reuse the window or
			// views of an earlier one.
			mDialog = new AlertDialog.Builder(mContext).create();
			mDefaultListener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					mDialog.dismiss();
				}
			};
			// The dialog is shown before the window's content view is replaced, because
			// AlertDialog installs its own layout when first shown and would overwrite a view set
			// earlier.
			mDialog.show();
			mDialog.setCancelable(mCancelable);
			window = mDialog.getWindow();
			window.setContentView(get_tp_alert_dialog(mContext));
			mMainScrollView = tp_main_scrollview;
			mTitleView = tp_alert_title;
			mContentTextView = tp_alert_content;
			mPositiveBtn = tp_alert_left_btn;
			mNegativeBtn = tp_alert_right_btn;
			if (mTitle != null) {
				mTitleView.setText(mTitle);
			}
			String content = mContentMsg;
			// The stick message goes below the main message after a blank line; for example "Paid"
			// plus "Call us" becomes "Paid\n\r\nCall us".
			if (mStickMsgEnabled && mStickMsg != null) {
				content += "\n\r\n" + mStickMsg;
			}

			if (content != null) {
				mContentTextView.setText(content);

				try {
					// Decoding the GB2312 bytes as ISO-8859-1 yields one char per byte, so
					// length() is the GB2312 byte count: a CJK character counts as 2 and an ASCII
					// one as 1. For example, 101 CJK characters give 202 and trigger the fixed
					// height, while 100 give exactly 200 and keep WRAP_CONTENT.
					String str = new String(content.getBytes("gb2312"),
							"iso-8859-1");
					Log.d(UtilLegacy.getLogName(this.getClass()),
							"content length:" + str.length());
					if (str.length() > 200) {
						// 内容过长时固定ScrollView的高度：竖屏200dp，横屏150dp
						int default_height = 200;
						// A height no greater than the width counts as landscape, square screens
						// included, and gives 150dp instead of 200dp.
						if (mContext.getResources().getDisplayMetrics().heightPixels <= mContext
								.getResources().getDisplayMetrics().widthPixels)
							default_height = 150;
						// The dp height is scaled by density; for example 200dp at density 2.0
						// becomes 400px, and at 1.5 becomes 300px.
						float density = mContext.getResources()
								.getDisplayMetrics().density;
						// These params replace the WRAP_CONTENT ones the builder set, so the rule
						// placing the scroll view under the title bar has to be added again, or
						// the content would overlap the title.
						RelativeLayout.LayoutParams params_mMainScrollViewRLP = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								(int) (default_height * density));
						// 位于标题栏(id 11)下方
						params_mMainScrollViewRLP.addRule(
								RelativeLayout.BELOW, 11);
						mMainScrollView.setLayoutParams(params_mMainScrollViewRLP);
					}
				} catch (UnsupportedEncodingException e) {
					// If GB2312 is unavailable, the trace is printed and the text keeps its
					// natural height; the content text has already been set above.
					e.printStackTrace();
				}

			}

			// 设置按钮监听器，如果没有指定，则使用默认的监听器（关闭对话框）
			if (mPositiveBtnMsg != null) {
				// When no label is set, the button keeps the text the builder gave it and gets no
				// click listener from here.
				mPositiveBtn.setText(mPositiveBtnMsg);
				mPositiveBtn
						.setOnClickListener(mPositiveButtonListener != null ? mPositiveButtonListener
								: mDefaultListener);
			}
			if (mNegativeBtnMsg != null) {
				mNegativeBtn.setText(mNegativeBtnMsg);
				mNegativeBtn
						.setOnClickListener(mNegativeButtonListener != null ? mNegativeButtonListener
								: mDefaultListener);
			}
		}

	}

	/**
	 * Acts on the dialog from the last show(), so show() must have run first.
	 */
	public void dismiss() {
		mDialog.dismiss();

	}

	/**
	 * 如无指定消息，则显示默认的客服信息
	 */
	public void setStickMsg(String msg) {
		// Blank or whitespace-only input falls back to the customer-service text in the common
		// preferences, which itself defaults to an empty string.
		if (msg == null || msg.trim().equals("")) {
			mStickMsg = TPSharedPreferencesManager.getInstance(mContext)
					.getCommonMsgs()
					.getString(TPSharedPreferencesManager.TP_MSG_CUSTOMER_SERVICE, "");

		} else {
			mStickMsg = msg;
		}
	}

	public void setStickMsgEnable(boolean isEnabled) {
		mStickMsgEnabled = isEnabled;
	}

	public void onConfigurationChanged() {
		// Only a dialog currently on screen is rebuilt; show() re-runs the builder, which reads
		// the new orientation, and reuses the stored title, message and buttons.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			show();
		}
	}

	/**
	 * Builds the dialog tree: a root RelativeLayout holding the title bar (id 11), the scroll view
	 * with the message (id 12) below it, and the button row below that. Widths and paddings depend
	 * on the current orientation, so calling it again after a rotation gives a different layout.
	 */
	private RelativeLayout get_tp_alert_dialog(Context context) {
		// 根据屏幕方向确定页面大小
		Configuration mConfiguration = context.getResources()
				.getConfiguration();
		int ori = mConfiguration.orientation;

		// Landscape widens the root to 320dp from 280dp, narrows each button to 120dp from 130dp,
		// and cuts the button row's side padding from 10dp to 1dp.
		boolean isLandscape = (ori == Configuration.ORIENTATION_LANDSCAPE);

		// ##########################################
		// 根节点
		// ##########################################
		RelativeLayout tp_alert_bg = new RelativeLayout(context);
		RelativeLayout.LayoutParams params_tp_alert_bgRLP = new RelativeLayout.LayoutParams(
				UtilLegacy.dip2px(context, isLandscape ? 320 : 280),
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		tp_alert_bg.setLayoutParams(params_tp_alert_bgRLP);
		tp_alert_bg.setBackgroundDrawable(UtilLegacy.getDrawableFor9(context,
				"tp_alert_bg_lib.9.png"));

		// ##########################################
		// 11 标题栏
		// ##########################################
		RelativeLayout tp_alert_title_bar = new RelativeLayout(context);
		// The ids must stay distinct within this tree: the scroll view refers to 11 with BELOW,
		// and show() repeats that rule when it fixes the scroll view's height.
		tp_alert_title_bar.setId(11);
		RelativeLayout.LayoutParams params_tp_alert_title_barRLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, UtilLegacy.dip2px(context, 48));
		params_tp_alert_title_barRLP
				.setMargins(UtilLegacy.dip2px(context, 0), UtilLegacy.dip2px(
						context, 0), UtilLegacy.dip2px(context, 0), UtilLegacy
						.dip2px(context, 0));
		tp_alert_title_bar.setLayoutParams(params_tp_alert_title_barRLP);
		tp_alert_title_bar.setGravity(Gravity.TOP);
		tp_alert_title_bar.setPadding(UtilLegacy.dip2px(context, 0),
				UtilLegacy.dip2px(context, 0), UtilLegacy.dip2px(context, 0),
				UtilLegacy.dip2px(context, 0));

		// 左边框
		ImageView alert_title_left_img = new ImageView(context);
		alert_title_left_img.setId(111);
		RelativeLayout.LayoutParams params_alert_title_left_imgRLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params_alert_title_left_imgRLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params_alert_title_left_imgRLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		alert_title_left_img.setLayoutParams(params_alert_title_left_imgRLP);
		alert_title_left_img.setBackgroundDrawable(UtilLegacy.getDrawable(
				context, "tp_alert_title_bg_round_left.png"));
		// 右边框
		ImageView alert_title_right_img = new ImageView(context);
		alert_title_right_img.setId(112);
		RelativeLayout.LayoutParams params_alert_title_right_imgRLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params_alert_title_right_imgRLP
				.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params_alert_title_right_imgRLP
				.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		alert_title_right_img.setLayoutParams(params_alert_title_right_imgRLP);
		alert_title_right_img.setBackgroundDrawable(UtilLegacy.getDrawable(
				context, "tp_alert_title_bg_round_right.png"));

		// 中间的标题
		tp_alert_title = new TextView(context);
		RelativeLayout.LayoutParams params_tp_alert_titleRLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params_tp_alert_titleRLP
				.setMargins(UtilLegacy.dip2px(context, 0), UtilLegacy.dip2px(
						context, 0), UtilLegacy.dip2px(context, 0), UtilLegacy
						.dip2px(context, 0));
		// The title fills the space between the two corner images by referring to their ids 112
		// and 111, so it stretches with the root width.
		params_tp_alert_titleRLP.addRule(RelativeLayout.LEFT_OF, 112);
		params_tp_alert_titleRLP.addRule(RelativeLayout.RIGHT_OF, 111);
		tp_alert_title.setLayoutParams(params_tp_alert_titleRLP);
		tp_alert_title.setBackgroundDrawable(UtilLegacy.getDrawable(context,
				"tp_alert_title_bg_center.png"));
		tp_alert_title.setGravity(Gravity.CENTER);
		tp_alert_title.setPadding(UtilLegacy.dip2px(context, 0),
				UtilLegacy.dip2px(context, 0), UtilLegacy.dip2px(context, 0),
				UtilLegacy.dip2px(context, 0));
		tp_alert_title.setTextSize(24f);

		tp_alert_title_bar.addView(alert_title_left_img);
		tp_alert_title_bar.addView(alert_title_right_img);
		tp_alert_title_bar.addView(tp_alert_title);

		// ##########################################
		// 12 内容区
		// ##########################################
		tp_main_scrollview = new ScrollView(context);
		// The button row refers to this id so it sits under the message.
		tp_main_scrollview.setId(12);
		RelativeLayout.LayoutParams params_tp_main_scrollviewRLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params_tp_main_scrollviewRLP.addRule(RelativeLayout.BELOW, 11);
		tp_main_scrollview.setLayoutParams(params_tp_main_scrollviewRLP);
		tp_alert_content = new TextView(context);
		RelativeLayout.LayoutParams params_tp_alert_contentRLP = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tp_alert_content.setLayoutParams(params_tp_alert_contentRLP);
		tp_alert_content.setGravity(Gravity.CENTER_HORIZONTAL);
		tp_alert_content.setPadding(UtilLegacy.dip2px(context, 18),
				UtilLegacy.dip2px(context, 18), UtilLegacy.dip2px(context, 18),
				UtilLegacy.dip2px(context, 18));
		tp_alert_content.setTextColor(0xFF555553);
		tp_alert_content.setTextSize(18f);

		tp_main_scrollview.addView(tp_alert_content);

		// ##############
		// 按钮区
		// ##############
		RelativeLayout tp_alert_btns = new RelativeLayout(context);
		RelativeLayout.LayoutParams params_tp_alert_btnsRLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, UtilLegacy.dip2px(context, 70));
		params_tp_alert_btnsRLP.addRule(RelativeLayout.BELOW, 12);
		// This leaves a 5dp gap between the message area and the buttons.
		params_tp_alert_btnsRLP.topMargin = UtilLegacy.dip2px(context, 5);
		tp_alert_btns.setLayoutParams(params_tp_alert_btnsRLP);
		tp_alert_btns.setGravity(Gravity.CENTER);
		tp_alert_btns.setPadding(UtilLegacy.dip2px(context,
				isLandscape ? 1 : 10), UtilLegacy.dip2px(context, 0),
				UtilLegacy.dip2px(context, isLandscape ? 1 : 10),
				UtilLegacy.dip2px(context, 15));

		// 按钮
		tp_alert_left_btn = new Button(context);
		// The right button places itself by this id, so both buttons sit side by side in the
		// centered row.
		tp_alert_left_btn.setId(13);
		RelativeLayout.LayoutParams params_tp_alert_left_btnRLP = new RelativeLayout.LayoutParams(
				UtilLegacy.dip2px(context, isLandscape ? 120 : 130),
				UtilLegacy.dip2px(context, 50));
		params_tp_alert_left_btnRLP.rightMargin = UtilLegacy.dip2px(context, 10);
		params_tp_alert_left_btnRLP.topMargin = UtilLegacy
				.dip2px(context, 0);
		params_tp_alert_left_btnRLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		tp_alert_left_btn.setLayoutParams(params_tp_alert_left_btnRLP);
		tp_alert_left_btn.setGravity(Gravity.CENTER);
		tp_alert_left_btn.setFocusableInTouchMode(true);
		tp_alert_left_btn.setBackgroundDrawable(UtilLegacy.getSelector(context,
				"tp_img_button_pressed.png", "tp_img_button_normal.png"));
		tp_alert_left_btn.setTextColor(0xFF787878);
		tp_alert_left_btn.setTextSize(19f);
		tp_alert_left_btn.setText("顶顶顶顶");

		tp_alert_right_btn = new Button(context);
		RelativeLayout.LayoutParams params_tp_alert_right_btnRLP = new RelativeLayout.LayoutParams(
				UtilLegacy.dip2px(context, isLandscape ? 120 : 130),
				UtilLegacy.dip2px(context, 50));
		params_tp_alert_right_btnRLP.leftMargin = UtilLegacy.dip2px(context, 10);
		params_tp_alert_right_btnRLP.topMargin = UtilLegacy
				.dip2px(context, 0);
		params_tp_alert_right_btnRLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// beside the left button (id 13), not on top of it
		params_tp_alert_right_btnRLP.addRule(RelativeLayout.RIGHT_OF, 13);
		tp_alert_right_btn.setLayoutParams(params_tp_alert_right_btnRLP);
		tp_alert_right_btn.setGravity(Gravity.CENTER);
		tp_alert_right_btn.setBackgroundDrawable(UtilLegacy.getSelector(context,
				"tp_img_button_pressed.png", "tp_img_button_normal.png"));
		tp_alert_right_btn.setTextColor(0xFF787878);
		tp_alert_right_btn.setTextSize(19f);
		tp_alert_right_btn.setText("111");

		tp_alert_btns.addView(tp_alert_left_btn);
		tp_alert_btns.addView(tp_alert_right_btn);

		// ###############
		// 构造布局
		// ###############
		tp_alert_bg.addView(tp_alert_title_bar);
		tp_alert_bg.addView(tp_main_scrollview);
		tp_alert_bg.addView(tp_alert_btns);

		return tp_alert_bg;
	}

}
