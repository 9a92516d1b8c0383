/*
 * Wraps a Dialog that shows a large progress bar next to a short text tip. The constructor builds
 * the view tree with get_tp_progress_dialog and keeps the text view the builder created, so
 * setMessage can change it later. It also makes the dialog non-cancelable. The other methods
 * forward to that one Dialog.
 */
package me.gall.totalpay.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.gall.totalpay.android.UtilLegacy;

public class TPProgressDialog {

	Dialog mDialog;
	boolean mCostomServiceEnabled;
	Context mContext;
	TextView tipTextView;
	TextView mTipTextView;

	/**
	 * Any exception while building is printed and swallowed, so if it happens before mDialog is
	 * assigned, the other methods have no dialog to work on.
	 */
	public TPProgressDialog(Context context) {
		mContext = context;
		try {
			LinearLayout content = get_tp_progress_dialog(context);
			// The builder has just set tipTextView, so this copy must follow the
			// get_tp_progress_dialog call.
			mTipTextView = tipTextView;
			mDialog = new Dialog(context);
			mDialog.setCancelable(false);
			mDialog.setContentView(content, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void show() {
		// The context is cast to Activity, and showing is skipped once that Activity is finishing.
		if (!((Activity) mContext).isFinishing()) {
			mDialog.show();
		}

	}

	public void setCancelable(boolean value) {
		mDialog.setCancelable(value);
	}

	public void dismiss() {
		mDialog.dismiss();

	}

	/**
	 * hide keeps the dialog so a later show() can bring it back, while dismiss removes it.
	 */
	public void hide() {
		mDialog.hide();

	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}

	/**
	 * Replaces the default waiting text the builder set.
	 */
	public void setMessage(String msg) {
		mTipTextView.setText(msg);

	}

	private LinearLayout get_tp_progress_dialog(Context context) {

		LinearLayout main_bg_content = new LinearLayout(context);
		LinearLayout.LayoutParams LLP = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LLP.gravity = Gravity.CENTER;
		main_bg_content.setLayoutParams(LLP);
		main_bg_content.setOrientation(LinearLayout.HORIZONTAL);
		// The 180x60dp minimum holds even for a short tip; the 40dp bar and the tip text lie side
		// by side, with 10dp padding and a 10dp gap.
		main_bg_content.setMinimumHeight(UtilLegacy.dip2px(context, 60));
		main_bg_content.setMinimumWidth(UtilLegacy.dip2px(context, 180));
		main_bg_content.setPadding(UtilLegacy.dip2px(context, 10),
				UtilLegacy.dip2px(context, 10), UtilLegacy.dip2px(context, 10),
				UtilLegacy.dip2px(context, 10));

		ProgressBar progress_bar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		LinearLayout.LayoutParams progressLLP = new LinearLayout.LayoutParams(
				UtilLegacy.dip2px(context, 40), UtilLegacy.dip2px(context, 40));
		progress_bar.setLayoutParams(progressLLP);

		progress_bar.setIndeterminate(false);

		tipTextView = new TextView(context);
		LinearLayout.LayoutParams LLP_TEXT = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tipTextView.setGravity(Gravity.TOP);
		LLP_TEXT.setMargins(UtilLegacy.dip2px(context, 10),
				UtilLegacy.dip2px(context, 0), UtilLegacy.dip2px(context, 0),
				UtilLegacy.dip2px(context, 0));
		tipTextView.setLayoutParams(LLP_TEXT);
		tipTextView.setText("请稍候…");

		main_bg_content.addView(progress_bar);
		main_bg_content.addView(tipTextView);

		return main_bg_content;
	}
}
