/*
 * Stand-in for the maker's SDK animation com.xm.view.animation.ComposerButtonGrowAnimationOut:
 * the clicked composer button grows to several times its size while it fades out.
 */
package com.xm.view.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class ComposerButtonGrowAnimationOut extends AnimationSet {
	private static final float SCALE = 4F;

	public ComposerButtonGrowAnimationOut(int duration) {
		super(false);
		addAnimation(new ScaleAnimation(1F, SCALE, 1F, SCALE, Animation.RELATIVE_TO_SELF, 0.5F,
				Animation.RELATIVE_TO_SELF, 0.5F));
		addAnimation(new AlphaAnimation(1F, 0F));
		setDuration(duration);
		setFillAfter(true);
	}
}
