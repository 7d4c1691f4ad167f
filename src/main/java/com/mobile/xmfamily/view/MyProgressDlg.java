/*
 * Shows a modal wait dialog with a spinning image and a message, and can close itself after a
 * delay. show starts the animation and, when the timeout is enabled, posts mOverTimeRun on a
 * main-looper Handler. dismiss removes that post and stops the animation, so the timeout fires
 * only for the showing that posted it.
 */
package com.mobile.xmfamily.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.xmfamily.R;

/**
 * 等待对话框: 转动的图标加一行提示文字。
 * CreateDialog(context, bOverTime, bCancelable, overTime):
 *   bOverTime   为 true 且 overTime > 0 时, 显示 overTime 毫秒后自动关闭并回调 OnOverTimeListener;
 *   bCancelable 为 true 时返回键可关闭 (点击外部不关闭)。
 * 每次 show 重新计时, dismiss 取消计时。
 */
public class MyProgressDlg extends Dialog {
	private TextView mMsgTv;
	private ImageView mLoadingIv;
	private boolean mbOverTime = false;
	private int mOverTime = 0;
	private OnOverTimeListener mOverTimeLs;
	/**
	 * Bound to the main looper so the timeout runs on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mOverTimeRun = new Runnable() {
		@Override
		public void run() {
			// A post that runs after the dialog is closed does nothing; the dismiss here also
			// removes pending posts before the listener is called.
			if (isShowing()) {
				dismiss();
				if (mOverTimeLs != null) {
					mOverTimeLs.onOverTime();
				}
			}
		}
	};

	public MyProgressDlg(Context context) {
		this(context, R.style.CustomProgressDialog);
	}

	public MyProgressDlg(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.progressdlg);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		mMsgTv = (TextView) findViewById(R.id.id_tv_loadingmsg);
		mLoadingIv = (ImageView) findViewById(R.id.loadingImageView);
	}

	public static MyProgressDlg CreateDialog(Context context, boolean bOverTime, boolean bCancelable, int overTime) {
		// For example, (ctx, true, true, 15000) closes the dialog 15 s after each show and lets
		// the back key close it, while (ctx, true, true, 0) never posts the timer.
		MyProgressDlg dlg = new MyProgressDlg(context, R.style.CustomProgressDialog);
		dlg.mbOverTime = bOverTime;
		dlg.mOverTime = overTime;
		dlg.setCancelable(bCancelable);
		dlg.setCanceledOnTouchOutside(false);
		return dlg;
	}

	public void setMessage(String msg) {
		if (mMsgTv != null) {
			mMsgTv.setText(msg);
		}
	}

	public void setOnOverTimeListener(OnOverTimeListener listener) {
		mOverTimeLs = listener;
	}

	@Override
	public void show() {
		super.show();
		if (mLoadingIv != null) {
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.progress_round);
			mLoadingIv.startAnimation(anim);
		}
		// Removing the pending post first means a second show restarts the countdown instead of
		// adding another one.
		mHandler.removeCallbacks(mOverTimeRun);
		if (mbOverTime && mOverTime > 0) {
			mHandler.postDelayed(mOverTimeRun, mOverTime);
		}
	}

	@Override
	public void dismiss() {
		// Cancelled before super.dismiss, so a timeout cannot fire for a dialog that is already
		// closed.
		mHandler.removeCallbacks(mOverTimeRun);
		if (mLoadingIv != null) {
			mLoadingIv.clearAnimation();
		}
		super.dismiss();
	}

	public interface OnOverTimeListener {
		public void onOverTime();
	}
}
