/*
 * Stand-in for the maker's SDK PTZ direction indicator (com.xm.view.MyDirection): an image view
 * that shows the arrow of the direction being driven. onInit gives one drawable per direction,
 * indexed like MyConfig2.PTZ_ControlType (0 up, 1 down, 2 left, 3 right, 4 left-up, 5 left-down,
 * 6 right-up, 7 right-down); setDirection shows that one (none for a direction without a drawable).
 */
package com.xm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyDirection extends ImageView {
	private int[] mDirectionRes = new int[0];
	private int mDirection = -1;

	public MyDirection(Context context) {
		super(context);
	}

	public MyDirection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyDirection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 各方向的图片, 下标为方向 */
	public void onInit(int[] resIds) {
		mDirectionRes = (resIds == null) ? new int[0] : resIds.clone();
		setDirection(mDirection);
	}

	/** 显示方向 direction 的图片 */
	public void setDirection(int direction) {
		mDirection = direction;
		if (direction >= 0 && direction < mDirectionRes.length && mDirectionRes[direction] != 0) {
			setImageResource(mDirectionRes[direction]);
		} else {
			setImageDrawable(null);
		}
	}

	public int getDirection() {
		return mDirection;
	}
}
