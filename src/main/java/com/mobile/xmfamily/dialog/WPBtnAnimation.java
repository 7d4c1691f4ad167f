/*
 * Plays alternating slide-in and slide-out view animations on a set of indexed buttons, and
 * reports through OnAnimationEndListener which position was clicked once the out-animations end.
 * Views are registered with addView and shown with onShow. onClickView records the position and
 * starts the out-animations with this object as their listener. The mbStart flag links the start
 * and end callbacks, so the caller is notified on an end that follows a start rather than on every
 * ending.
 */
package com.mobile.xmfamily.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.mobile.xmfamily.R;

import java.util.HashMap;

/**
 * 按钮的动画显示
 */
@SuppressLint("UseSparseArrays")
public class WPBtnAnimation implements Animation.AnimationListener {
	private Context mContext;
	/**
	 * Set by onAnimationStart and cleared after the end callback fires, so an end is reported only
	 * if a start has happened since the last report.
	 */
	private boolean mbStart = false;
	private HashMap<Integer, View> mViewMap = new HashMap<Integer, View>();
	private OnAnimationEndListener mOnAnimationEndLs;
	private int mPosition;

	public WPBtnAnimation(Context context) {
		mContext = context;
	}

	public void addView(int position, View view) {
		mViewMap.put(position, view);
	}

	public void onShow() {
		// Keys must be the contiguous positions 0 to size-1, since each index in that range is
		// fetched and a gap makes get return null. Even indices load push_right_in and odd ones
		// push_left_in, so neighbouring buttons enter from opposite sides.
		int size = mViewMap.size();
		for (int i = 0; i < size; i++) {
			if (i % 2 == 0) {
				Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.push_right_in);
				mViewMap.get(i).setVisibility(View.VISIBLE);
				mViewMap.get(i).startAnimation(anim);
			} else {
				Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
				mViewMap.get(i).setVisibility(View.VISIBLE);
				mViewMap.get(i).startAnimation(anim);
			}
		}
	}

	private void onDismiss(int position) {
		int size = mViewMap.size();
		for (int i = 0; i < size; i++) {
			if (i % 2 == 0) {
				Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
				// Each out-animation reports back to this object, which is how onAnimationStart
				// and onAnimationEnd see the batch.
				anim.setAnimationListener(this);
				mViewMap.get(i).startAnimation(anim);
				mViewMap.get(i).setVisibility(View.INVISIBLE);
			} else {
				Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.push_right_out);
				anim.setAnimationListener(this);
				mViewMap.get(i).startAnimation(anim);
				mViewMap.get(i).setVisibility(View.INVISIBLE);
			}
		}
	}

	public void onClickView(int position) {
		// Stored before the animations start because the end callback has no other way to know
		// which button was clicked.
		mPosition = position;
		onDismiss(position);
	}

	public void setOnAnimationEndListener(OnAnimationEndListener listener) {
		mOnAnimationEndLs = listener;
	}

	public interface OnAnimationEndListener {
		public void onAnimationEnd(Animation animation, int position);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (mOnAnimationEndLs != null && mbStart) {
			mOnAnimationEndLs.onAnimationEnd(animation, mPosition);
			mbStart = false;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		mbStart = true;
	}
}
