/*
 * Stand-in for the device maker's SDK class com.xm.dialog.ModifyPwdDlg: the dialog that changes
 * the password of the device the app is logged in to. The maker's SDK cannot be had. The dialog
 * (layout modify_pwd_layout) asks for the old password, the new one and the new one again, using
 * the caller's texts:
 *   strs[0] old password, strs[1] new password, strs[2] confirm password (field hints),
 *   strs[3] "new passwords do not match", strs[4] "wrong old password", strs[5] the title.
 * OK checks that the two new passwords match, then changes the password on the device through
 * NetSdk.ModifyDevPassword(loginId, user, old, new) on a worker thread. On success the new password
 * is copied into the caller's pwd buffer (as far as it fits) and the positive listener gets it as
 * its result; a wrong old password (NetSdk error -11301) shows strs[4], any other failure shows
 * the SDK's error code, and the dialog stays open. Cancel calls the negative listener.
 */
package com.xm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mobile.xmfamily.R;
import com.xm.NetSdk;

import java.nio.charset.Charset;
import java.util.Arrays;

public class ModifyPwdDlg {
	public interface OnMyClickListener {
		void onClick(View v, String result);
	}

	private final Context mContext;
	private final long mLoginId;
	private final byte[] mPwd;
	private final String mUser;
	private final float mDensity;
	private final String[] mStrs;
	private final int mDevType;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Dialog mDialog;
	private EditText mOldEt, mNewEt, mSureEt;
	private TextView mErrorTv;
	private Button mOkBtn;
	private OnMyClickListener mPositiveLs, mNegativeLs;

	/**
	 * @param pwd     receives the new password (bytes, zero padded) after a change; may be null
	 * @param user    the device user whose password changes; null means "admin"
	 * @param strs    the texts described in the header
	 * @param devType the device type (0 camera/recorder, 1 socket); kept for the log only
	 */
	public ModifyPwdDlg(Context context, long loginId, byte[] pwd, String user, float density,
			String[] strs, int devType) {
		mContext = context;
		mLoginId = loginId;
		mPwd = pwd;
		mUser = user != null ? user : "admin";
		mDensity = density > 0 ? density : context.getResources().getDisplayMetrics().density;
		mStrs = strs != null ? strs : new String[0];
		mDevType = devType;
		initDialog();
	}

	private String str(int index) {
		return index < mStrs.length && mStrs[index] != null ? mStrs[index] : "";
	}

	private void initDialog() {
		mDialog = new Dialog(mContext);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View layout = LayoutInflater.from(mContext).inflate(R.layout.modify_pwd_layout, null);
		mDialog.setContentView(layout);
		((TextView) layout.findViewById(R.id.title)).setText(str(5));
		mOldEt = (EditText) layout.findViewById(R.id.old_pwd_et);
		mOldEt.setHint(str(0));
		mNewEt = (EditText) layout.findViewById(R.id.new_pwd_et);
		mNewEt.setHint(str(1));
		mSureEt = (EditText) layout.findViewById(R.id.sure_pwd_et);
		mSureEt.setHint(str(2));
		mErrorTv = (TextView) layout.findViewById(R.id.error_tv);
		mOkBtn = (Button) layout.findViewById(R.id.positiveButton);
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOk(v);
			}
		});
		layout.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNegativeLs != null) {
					mNegativeLs.onClick(v, "");
				} else {
					onDismiss();
				}
			}
		});
	}

	public void setPositiveButton(OnMyClickListener ls) {
		mPositiveLs = ls;
	}

	public void setNegativeButton(OnMyClickListener ls) {
		mNegativeLs = ls;
	}

	public void onShow() {
		if (mDialog.isShowing()) {
			return;
		}
		mErrorTv.setVisibility(View.GONE);
		mDialog.show();
		Window window = mDialog.getWindow();
		if (window != null) {
			window.setLayout((int) (300 * mDensity), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	public void onDismiss() {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	private void showError(String text) {
		mErrorTv.setText(text);
		mErrorTv.setVisibility(View.VISIBLE);
	}

	private void onOk(final View v) {
		final String oldPwd = mOldEt.getText().toString();
		final String newPwd = mNewEt.getText().toString();
		String surePwd = mSureEt.getText().toString();
		if (!newPwd.equals(surePwd)) {
			showError(str(3));
			return;
		}
		mErrorTv.setVisibility(View.GONE);
		mOkBtn.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				NetSdk sdk = NetSdk.getInstance();
				final boolean bOk = sdk.ModifyDevPassword(mLoginId, mUser, oldPwd, newPwd);
				final int error = bOk ? 0 : sdk.GetLastError();
				android.util.Log.d("ModifyPwdDlg", "devtype " + mDevType + " user " + mUser
						+ (bOk ? " changed" : " error " + error));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mOkBtn.setEnabled(true);
						if (bOk) {
							if (mPwd != null) {
								byte[] bytes = newPwd.getBytes(Charset.forName("UTF-8"));
								Arrays.fill(mPwd, (byte) 0);
								System.arraycopy(bytes, 0, mPwd, 0, Math.min(bytes.length, mPwd.length));
							}
							if (mPositiveLs != null) {
								mPositiveLs.onClick(v, newPwd);
							} else {
								onDismiss();
							}
						} else if (error == NetSdk.ERR_PASSWORD) {
							showError(str(4));
						} else {
							showError(mContext.getString(R.string.modify_f) + " (" + error + ")");
						}
					}
				});
			}
		}, "ModifyPwdDlg").start();
	}
}
