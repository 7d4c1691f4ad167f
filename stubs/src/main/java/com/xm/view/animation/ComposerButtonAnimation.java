/*
 * Stand-in for the maker's SDK composer buttons animation (com.xm.view.animation.
 * ComposerButtonAnimation): the small buttons of a "composer" wrapper fly out from the main
 * button's corner (IN) and back into it (OUT).
 * Each child is placed at its final spot; its layout_marginLeft / layout_marginBottom are the
 * offsets from the corner (bottom-left) where the main button sits, so IN moves a child from
 * (-marginLeft, +marginBottom) to its place, and OUT the other way. Children start invisible.
 */
package com.xm.view.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

public class ComposerButtonAnimation extends InOutAnimation {
	public static final int DURATION = 500;
	private static final int OFFSET = 50;

	public ComposerButtonAnimation(Direction direction, long duration, View view) {
		super(direction, duration, new View[] { view });
	}

	/** 对 wrapper 的每个子按钮播放 IN 或 OUT 动画, 依次错开 */
	public static void startAnimations(ViewGroup wrapper, Direction direction) {
		if (wrapper == null) {
			return;
		}
		int count = wrapper.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = wrapper.getChildAt(i);
			if (direction == Direction.OUT && child.getVisibility() != View.VISIBLE) {
				continue;
			}
			ComposerButtonAnimation anim = new ComposerButtonAnimation(direction, DURATION, child);
			int order = (direction == Direction.IN) ? i : (count - 1 - i);
			anim.setStartOffset(order * OFFSET);
			anim.setInterpolator(direction == Direction.IN ? new OvershootInterpolator(2F)
					: new AnticipateInterpolator(2F));
			anim.startOn(child);
		}
	}

	private static int[] offsets(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
			return new int[] { -mlp.leftMargin, mlp.bottomMargin };
		}
		return new int[] { 0, 0 };
	}

	@Override
	protected void addInAnimation(View[] views) {
		int[] off = offsets(views[0]);
		addAnimation(new TranslateAnimation(off[0], 0F, off[1], 0F));
		addAnimation(new AlphaAnimation(0F, 1F));
	}

	@Override
	protected void addOutAnimation(View[] views) {
		int[] off = offsets(views[0]);
		addAnimation(new TranslateAnimation(0F, off[0], 0F, off[1]));
		addAnimation(new AlphaAnimation(1F, 0F));
	}
}
