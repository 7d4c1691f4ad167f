/*
 * A ViewPager for use inside another scrolling parent. From ACTION_DOWN on, it asks the parent not
 * to intercept, so the parent cannot take its horizontal swipes. A touch that never moves beyond
 * the system touch slop is passed to ViewPager and then reported as a click.
 */
package com.mobile.xmfamily.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 放在可滑动的父视图里的 ViewPager: 手指按下后不让父视图截走滑动;
 * 手指没有移动 (不超过系统的触摸阈值) 就抬起算作一次点击, 交给 OnClickListener。
 */
public class ChildViewPager extends ViewPager {
	private float mDownX, mDownY;
	private boolean mbMoved = false;
	/**
	 * The touch slop is read once and scaled for screen density, in pixels.
	 */
	private final int mTouchSlop;

	public ChildViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mbMoved = false;
			// The request is made on DOWN and again on each MOVE, so the parent cannot take over
			// the gesture partway through.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Once movement passes the slop on either axis, mbMoved stays true until the next
			// DOWN, even if the finger comes back.
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop)
				mbMoved = true;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
			// A tap needs no earlier move past the slop and must also end within it. With a slop
			// of 16 px, a 10 px drift is still a tap.
			if (!mbMoved && Math.abs(ev.getX() - mDownX) <= mTouchSlop
					&& Math.abs(ev.getY() - mDownY) <= mTouchSlop) {
				// ViewPager still gets the UP event so its own drag state resets before the click
				// is sent.
				super.onTouchEvent(ev);
				onSingleTouch();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void onSingleTouch() {
		// performClick runs only when the view is clickable, which setting an OnClickListener
		// makes it.
		if (isClickable()) {
			performClick();
		}
	}
}
