/*
 * Configures the base dialog with Cancel and Clear buttons and no checkbox or close icon. The
 * ScrollView content area is shown and the FrameLayout hidden, so content added through
 * setContentView lands in the scrolling area.
 */
package com.mobile.xmfamily.dialog;

import android.content.Context;
import android.view.View;

import com.mobile.xmfamily.R;

public class XMLogDlg extends XMFamilyDialog {
	public XMLogDlg(Context context) {
		super(context);
	}

	@Override
	public void initLayout(Context context) {
		super.initLayout(context);
		mXMDlgHolder.left_btn.setVisibility(View.VISIBLE);
		mXMDlgHolder.right_btn.setVisibility(View.VISIBLE);
		mXMDlgHolder.line_tv.setVisibility(View.VISIBLE);
		mXMDlgHolder.prompt_cb.setVisibility(View.GONE);
		mXMDlgHolder.close_iv.setVisibility(View.GONE);
		mXMDlgHolder.left_btn.setText(R.string.cancel);
		mXMDlgHolder.right_btn.setText(R.string.clear);
		mXMDlgHolder.content_fl.setVisibility(View.GONE);
		mXMDlgHolder.content.setVisibility(View.VISIBLE);
	}

	@Override
	public void initData() {
		super.initData();
	}
}
