/*
 * Shows a prompt text in the shared dialog frame with two buttons, a prompt checkbox and a close
 * icon, each adjustable through setters. On every dismissal the inverted checkbox state is saved
 * to settings under the key given by setCheckSaveSP, so a checked box stores false.
 */
package com.mobile.xmfamily.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mobile.xmfamily.R;
import com.mobile.xmfamily.utils.OutputDebug;
import com.mobile.xmfamily.utils.SPUtil;

public class NormalOperationDlg extends XMFamilyDialog {
	private TextView mContent_tv;
	private Context mContext;

	private String checkSaveSP;
	private int mPrompt_No;

	public NormalOperationDlg(Context context) {
		super(context);
	}

	@Override
	public void initLayout(Context context) {
		super.initLayout(context);
		// Kept here because the dismiss listener set in initData needs it to reach SPUtil.
		mContext = context;

		View view = LayoutInflater.from(context).inflate(
				R.layout.operation_prompt, null);
		mContent_tv = (TextView) view.findViewById(R.id.content_tv);
		setContentView(view);

		// All five controls start visible; callers hide individual ones with the setters below.
		mXMDlgHolder.left_btn.setVisibility(View.VISIBLE);
		mXMDlgHolder.right_btn.setVisibility(View.VISIBLE);
		mXMDlgHolder.line_tv.setVisibility(View.VISIBLE);
		mXMDlgHolder.prompt_cb.setVisibility(View.VISIBLE);
		mXMDlgHolder.close_iv.setVisibility(View.VISIBLE);
	}

	public void setCloseBtnVisible(boolean b) {
		if (b)
			mXMDlgHolder.close_iv.setVisibility(View.VISIBLE);
		else
			mXMDlgHolder.close_iv.setVisibility(View.GONE);
	}

	public void setPromptInfo(String prompt_info) {
		mContent_tv.setText(prompt_info);
	}

	/**
	 * Button text goes through the base class's SetValue, keyed by the button id.
	 */
	public void setLeftBtnValue(String name) {
		SetValue(R.id.left_btn, name);
	}

	public void setRightBtnValue(String name) {
		SetValue(R.id.right_btn, name);
	}

	public void setLeftBtnVisible(boolean b) {
		if (b)
			mXMDlgHolder.left_btn.setVisibility(View.VISIBLE);
		else
			mXMDlgHolder.left_btn.setVisibility(View.GONE);
	}

	public void setRightBtnVisible(boolean b) {
		if (b)
			mXMDlgHolder.right_btn.setVisibility(View.VISIBLE);
		else
			mXMDlgHolder.right_btn.setVisibility(View.GONE);
	}

	public void setCheckSaveSP(String sp) {
		checkSaveSP = sp;
	}

	@Override
	public void initData() {
		super.initData();
		// Writes the setting on every dismissal, not only when the checkbox changed. Without a
		// prior setCheckSaveSP call, the key passed is null.
		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				OutputDebug.OutputDebugLogD("NormalOp", "isPromptCBChecked():"
						+ isPromptCBChecked());
				SPUtil.getInstance(mContext).setSettingParam(checkSaveSP,
						!isPromptCBChecked());
			}
		});
	}

	@Override
	public void setOnClickListener(View.OnClickListener ls) {
		super.setOnClickListener(ls);
	}
}
