/*
 * Sets up the shared dialog frame as a single Cancel button over the content frame. Any click
 * routed through its listener calls onDismiss.
 */
package com.mobile.xmfamily.dialog;

import android.content.Context;
import android.view.View;

import com.mobile.xmfamily.R;

public class SearchDevDlg extends XMFamilyDialog {

	public SearchDevDlg(Context context) {
		super(context);
	}

	@Override
	public void initLayout(Context context) {
		super.initLayout(context);
		mXMDlgHolder.left_btn.setVisibility(View.VISIBLE);

		mXMDlgHolder.right_btn.setVisibility(View.GONE);
		mXMDlgHolder.line_tv.setVisibility(View.GONE);
		mXMDlgHolder.prompt_cb.setVisibility(View.GONE);
		mXMDlgHolder.close_iv.setVisibility(View.GONE);
		mXMDlgHolder.left_btn.setText(R.string.cancel);

		mXMDlgHolder.content_fl.setVisibility(View.VISIBLE);
		mXMDlgHolder.content.setVisibility(View.GONE);
		
		// The handler ignores which view was clicked, so every click it receives calls onDismiss.
		this.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onDismiss();
			}
		});
	}

	@Override
	public void initData() {
		super.initData();
	}

}
