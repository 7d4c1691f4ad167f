/*
 * Stand-in for the maker's SDK animation com.xm.view.animation.ComposerButtonGrowAnimationIn:
 * a composer button grows back from nothing to its size and fades in.
 */
package com.xm.view.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class ComposerButtonGrowAnimationIn extends AnimationSet {

	public ComposerButtonGrowAnimationIn(int duration) {
		super(false);
		addAnimation(new ScaleAnimation(0F, 1F, 0F, 1F, Animation.RELATIVE_TO_SELF, 0.5F,
				Animation.RELATIVE_TO_SELF, 0.5F));
		addAnimation(new AlphaAnimation(0F, 1F));
		setDuration(duration);
	}
}
