/*
 * Stand-in for the maker's SDK animation base (com.xm.view.animation.InOutAnimation): an
 * AnimationSet that brings a view in or takes it out. An OUT animation hides its view
 * (INVISIBLE) when it ends, an IN animation makes it VISIBLE when it starts.
 */
package com.xm.view.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

public abstract class InOutAnimation extends AnimationSet {

	public enum Direction {
		IN, OUT
	}

	protected final Direction mDirection;

	public InOutAnimation(Direction direction, long duration, View[] views) {
		super(true);
		mDirection = direction;
		setDuration(duration);
		setFillAfter(false);
		if (direction == Direction.IN) {
			addInAnimation(views);
		} else {
			addOutAnimation(views);
		}
	}

	public Direction getDirection() {
		return mDirection;
	}

	/** 把动画作用到 view 上: IN 时先显示, OUT 结束时隐藏 */
	public void startOn(final View view) {
		// 先结束前一个动画 (它的结束回调在这里就跑完), 再开始这一个
		view.clearAnimation();
		if (mDirection == Direction.IN) {
			view.setVisibility(View.VISIBLE);
			view.setClickable(true);
		} else {
			view.setClickable(false);
			setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.INVISIBLE);
				}
			});
		}
		view.startAnimation(this);
	}

	protected abstract void addInAnimation(View[] views);

	protected abstract void addOutAnimation(View[] views);
}
