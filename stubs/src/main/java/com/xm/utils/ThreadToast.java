/*
 * Stand-in for the maker's SDK toast helper (com.xm.utils.ThreadToast): a toast that any thread
 * can show; it is posted to the UI thread.
 */
package com.xm.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ThreadToast {
	private final Context mContext;
	private final String mText;
	private final int mDuration;

	/**
	 * @param duration Toast.LENGTH_SHORT (0) 或 Toast.LENGTH_LONG (1)
	 */
	public ThreadToast(Context context, String text, int duration) {
		mContext = context;
		mText = text;
		mDuration = duration;
	}

	public void Show() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, mText, mDuration).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
