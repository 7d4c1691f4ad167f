/*
 * Forwards clicks on an image button inside a list row to a listener, together with the row index
 * that the adapter set last.
 */
package com.mobile.xmfamily.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * 列表行里的图片按钮: 点击时回调所在行号。行号由适配器每次绑定时用 setPosition 刷新。
 * 不抢列表行的焦点, 所以行本身仍可点击。
 */
public class MyImageButton extends ImageButton {
	/**
	 * Stays -1 until setPosition is called.
	 */
	private int mPosition = -1;
	private OnMyClickListener mOnMyClickLs;

	public MyImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
		// Installed through super in the constructor; a later setOnClickListener call on this
		// button replaces it and ends the position callback.
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnMyClickLs != null) {
					mOnMyClickLs.onClick(v, mPosition);
				}
			}
		});
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setOnMyClickListener(OnMyClickListener listener) {
		mOnMyClickLs = listener;
	}

	public interface OnMyClickListener {
		public void onClick(View v, int position);
	}
}
