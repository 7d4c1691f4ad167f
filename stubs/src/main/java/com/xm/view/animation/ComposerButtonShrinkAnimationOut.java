/*
 * Stand-in for the maker's SDK animation com.xm.view.animation.ComposerButtonShrinkAnimationOut:
 * a composer button that was not clicked shrinks to nothing and fades out.
 */
package com.xm.view.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class ComposerButtonShrinkAnimationOut extends AnimationSet {

	public ComposerButtonShrinkAnimationOut(int duration) {
		super(false);
		addAnimation(new ScaleAnimation(1F, 0F, 1F, 0F, Animation.RELATIVE_TO_SELF, 0.5F,
				Animation.RELATIVE_TO_SELF, 0.5F));
		addAnimation(new AlphaAnimation(1F, 0F));
		setDuration(duration);
		setFillAfter(true);
	}
}
