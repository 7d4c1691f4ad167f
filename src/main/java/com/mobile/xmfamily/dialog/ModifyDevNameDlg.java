/*
 * Sets up the shared dialog frame with Cancel and OK buttons and the content frame shown. Each
 * button press is forwarded to the listener the caller passed in, then onDismiss is called.
 */
package com.mobile.xmfamily.dialog;

import android.content.Context;
import android.view.View;

import com.mobile.xmfamily.R;

public class ModifyDevNameDlg extends XMFamilyDialog {
	private Context mContext;
	private View.OnClickListener mOk_ls;
	private View.OnClickListener mCancel_ls;

	public ModifyDevNameDlg(Context context, View.OnClickListener ok_ls,
			View.OnClickListener cancel_ls) {
		super(context);
		mContext = context;
		mOk_ls = ok_ls;
		mCancel_ls = cancel_ls;
	}

	@Override
	public void initLayout(Context context) {
		super.initLayout(context);

		mXMDlgHolder.left_btn.setText(R.string.cancel);
		mXMDlgHolder.right_btn.setText(R.string.ok);

		mXMDlgHolder.prompt_cb.setVisibility(View.GONE);
		mXMDlgHolder.close_iv.setVisibility(View.GONE);
		mXMDlgHolder.left_btn.setVisibility(View.VISIBLE);
		mXMDlgHolder.right_btn.setVisibility(View.VISIBLE);
		mXMDlgHolder.line_tv.setVisibility(View.VISIBLE);
		mXMDlgHolder.content.setVisibility(View.GONE);
		mXMDlgHolder.content_fl.setVisibility(View.VISIBLE);

	}

	@Override
	public void initData() {
		super.initData();
		// Either button first calls the matching caller listener, skipped when it is null.
		// onDismiss runs afterwards in both cases, so a caller cannot keep the dialog open from
		// its listener.
		this.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.left_btn:
					if (mCancel_ls != null) {
						mCancel_ls.onClick(v);
					}
					ModifyDevNameDlg.this.onDismiss();
					break;
				case R.id.right_btn:
					if (mOk_ls != null) {
						mOk_ls.onClick(v);
					}
					ModifyDevNameDlg.this.onDismiss();
					break;
				}
			}
		});
	}
}
