/*
 * Shows a sequence of tips from MyConfig2.Prompt one at a time, with left and right buttons
 * stepping backwards and forwards and a checkbox to turn the tips off. On creation the index is
 * read from the my_pref SharedPreferences and advanced by one, so each opening shows the next tip.
 * On dismiss the index is written back together with prompt_enable.
 */
package com.mobile.xmfamily.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mobile.xmfamily.R;
import com.mobile.xmfamily.config.MyConfig2;

public class WelcomeOperationDlg extends XMFamilyDialog {
	/**
	 * No field here has an initializer because the base constructor calls initLayout and initData
	 * before subclass initializers would run, and an initializer would overwrite the values they
	 * set.
	 */
	private int mPrompt_No;
	private TextView mContent_tv;
	private SharedPreferences mSp;
	private Context mContext;

	public WelcomeOperationDlg(Context context) {
		super(context);
	}

	@Override
	public void initLayout(Context context) {
		super.initLayout(context);
		mContext = context;

		View content = LayoutInflater.from(mContext).inflate(R.layout.operation_prompt, null);
        mContent_tv = (TextView) content.findViewById(R.id.content_tv);

		setContentView(content);
		setTitle(R.string.prompt);
		mXMDlgHolder.left_btn.setVisibility(View.VISIBLE);
		mXMDlgHolder.right_btn.setVisibility(View.VISIBLE);
		mXMDlgHolder.line_tv.setVisibility(View.VISIBLE);
		mXMDlgHolder.prompt_cb.setVisibility(View.VISIBLE);
		mXMDlgHolder.close_iv.setVisibility(View.VISIBLE);
	}

	@Override
	public void initData() {
		super.initData();
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				// After the last tip, -1 is stored so that the next opening's +1 starts again at
				// tip 0; for example, with 5 tips, closing on index 4 saves -1.
				if (mPrompt_No + 1 == MyConfig2.Prompt.length) {
					mPrompt_No = -1;
				}

				mSp.edit().putInt("prompt_no", mPrompt_No).commit();
				// isPromptCBChecked is false when the checkbox is hidden, so prompt_enable then
				// stays true.
				mSp.edit().putBoolean("prompt_enable", !isPromptCBChecked()).commit();
			}
		});

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.right_btn:
						mPrompt_No += 1;
						// Clamped at the last tip, where the right button takes the xm_dlg_color_2
						// background to mark the end; the left button always gets xm_button again.
						if (mPrompt_No >= MyConfig2.Prompt.length - 1) {
							mPrompt_No = MyConfig2.Prompt.length - 1;
						}
						mContent_tv.setText(MyConfig2.Prompt[mPrompt_No]);

						if (mPrompt_No == MyConfig2.Prompt.length - 1) {
							mXMDlgHolder.right_btn.setBackgroundResource(R.color.xm_dlg_color_2);
						} else {
							mXMDlgHolder.right_btn.setBackgroundResource(R.drawable.xm_button);
						}
						mXMDlgHolder.left_btn.setBackgroundResource(R.drawable.xm_button);
						break;
					case R.id.left_btn:
						mPrompt_No -= 1;
						// Mirror of the right button: clamped at 0, where the left button takes
						// xm_dlg_color_2.
						if (mPrompt_No <= 0) {
							mPrompt_No = 0;
						}
						mContent_tv.setText(MyConfig2.Prompt[mPrompt_No]);

						if (mPrompt_No == 0) {
							mXMDlgHolder.left_btn.setBackgroundResource(R.color.xm_dlg_color_2);
						} else {
							mXMDlgHolder.left_btn.setBackgroundResource(R.drawable.xm_button);
						}
						mXMDlgHolder.right_btn.setBackgroundResource(R.drawable.xm_button);
						break;
					default:
						break;
				}
			}
		});

		// Runs inside the base constructor, after initLayout has set mContext. Example with 5
		// tips: a stored 2 gives 3, a stored 4 gives 5, which is clamped to 4, and nothing stored
		// gives -1+1 = 0.
		mSp = mContext.getSharedPreferences("my_pref", Context.MODE_PRIVATE);
		mPrompt_No = mSp.getInt("prompt_no", -1);
		mPrompt_No += 1;
		if (mPrompt_No < 0) {
			mPrompt_No = 0;
		}

		if (mPrompt_No + 1 >= MyConfig2.Prompt.length) {
			mPrompt_No = MyConfig2.Prompt.length - 1;
		}
		// False only when Prompt is empty, where the clamp above leaves -1 and no text is set.
		if (mPrompt_No < MyConfig2.Prompt.length && mPrompt_No >= 0) {
			mContent_tv.setText(MyConfig2.Prompt[mPrompt_No]);
        }

		if (mPrompt_No == 0) {
			mXMDlgHolder.left_btn.setBackgroundResource(R.color.xm_dlg_color_2);
		} else {
			mXMDlgHolder.left_btn.setBackgroundResource(R.drawable.xm_button);
		}

		if (mPrompt_No + 1 == MyConfig2.Prompt.length) {
			mXMDlgHolder.right_btn.setBackgroundResource(R.color.xm_dlg_color_2);
		} else {
			mXMDlgHolder.right_btn.setBackgroundResource(R.drawable.xm_button);
		}
	}
}
