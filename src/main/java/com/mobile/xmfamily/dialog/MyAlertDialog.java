/*
 * Wraps an AlertDialog whose window shows the alert_dialog layout, with a title and up to two
 * optional buttons set through chainable setters. The constructor shows the dialog at once. Both
 * button rows and the divider start hidden until setPositiveButton or setNegativeButton reveals
 * them, and the divider appears only when both rows are visible.
 */
package com.mobile.xmfamily.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.xmfamily.R;

public class MyAlertDialog {
	Context context;
	AlertDialog ad;
	TextView tv_dialog_tip;
	private RelativeLayout rl_dialog_positive;
	private RelativeLayout rl_dialog_negative;
	private TextView tv_dialog_positive;
	private TextView tv_dialog_negative;
	private ImageView iv_dialog_divider;

	public MyAlertDialog(Context context) {
		this.context = context;
		ad = new AlertDialog.Builder(context).create();
		// show() must come first: an AlertDialog installs its own content when first shown, which
		// would replace a layout set on the window earlier.
		ad.show();
		Window window = ad.getWindow();
		window.setContentView(R.layout.alert_dialog);
		initView(window);
	}

	private void initView(Window window) {
		tv_dialog_tip = (TextView) window.findViewById(R.id.tv_dialog_tip);// 标题
		rl_dialog_positive = (RelativeLayout) window
				.findViewById(R.id.rl_dialog_positive);
		rl_dialog_negative = (RelativeLayout) window
				.findViewById(R.id.rl_dialog_negative);
		tv_dialog_positive = (TextView) window
				.findViewById(R.id.tv_dialog_positive);
		tv_dialog_negative = (TextView) window
				.findViewById(R.id.tv_dialog_negative);
		iv_dialog_divider = (ImageView) window
				.findViewById(R.id.iv_dialog_divider);
		// All three start GONE, so a dialog with no buttons set shows only the title.
		iv_dialog_divider.setVisibility(View.GONE);
		rl_dialog_positive.setVisibility(View.GONE);
		rl_dialog_negative.setVisibility(View.GONE);
	}

	public MyAlertDialog setTitle(String title) {
		tv_dialog_tip.setText(title);
		return this;
	}
	public String getTitle() {
		return tv_dialog_tip.getText().toString();
	}

	public MyAlertDialog setCancelable(boolean cancelable) {
		ad.setCancelable(cancelable);
		return this;
	}

	public MyAlertDialog setPositiveButton(String text,
			final View.OnClickListener listener) {
		rl_dialog_positive.setVisibility(View.VISIBLE);
		// Whichever of the two setters is called second turns the divider on, because only then
		// are both rows visible.
		if (rl_dialog_positive.getVisibility() == View.VISIBLE
				&& rl_dialog_negative.getVisibility() == View.VISIBLE)
			iv_dialog_divider.setVisibility(View.VISIBLE);
		tv_dialog_positive.setText(text);
		// The listener sits on the whole row. Clicks do not dismiss the dialog here; a listener
		// that should close it calls dismiss() itself.
		rl_dialog_positive.setOnClickListener(listener);
		return this;
	}

	/**
	 * The divider goes with the row, since one button alone needs none; the negative row is left
	 * as it is.
	 */
	public void HidePositiveButton() {
		rl_dialog_positive.setVisibility(View.GONE);
		iv_dialog_divider.setVisibility(View.GONE);

	}

	public MyAlertDialog setNegativeButton(String text,
			final View.OnClickListener listener) {
		rl_dialog_negative.setVisibility(View.VISIBLE);
		if (rl_dialog_positive.getVisibility() == View.VISIBLE
				&& rl_dialog_negative.getVisibility() == View.VISIBLE)
			iv_dialog_divider.setVisibility(View.VISIBLE);
		tv_dialog_negative.setText(text);
		rl_dialog_negative.setOnClickListener(listener);
		return this;
	}

	public void dismiss() {
		ad.dismiss();
	}
	public boolean isshowing() {
		return ad.isShowing();
	}
	public void show() {
		// Does nothing while the dialog is already visible, as it is straight after the
		// constructor.
		if(!ad.isShowing()){
			ad.show();
		}
	}

}
