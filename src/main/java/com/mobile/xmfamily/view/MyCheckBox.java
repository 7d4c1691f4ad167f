/*
 * Reports a click on a list-row checkbox to a listener, passing the row index and the checked
 * state that results from the click.
 */
package com.mobile.xmfamily.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * 列表行里的勾选框: 点击时连同所在行号和新的勾选状态一起回调。
 * 行号由适配器每次绑定时用 setPosition 刷新; setChecked 不回调。
 */
public class MyCheckBox extends CheckBox {
	/**
	 * Stays -1 until the adapter calls setPosition, and the listener receives whatever value is
	 * stored.
	 */
	private int mPosition = -1;
	private OnMyClickListener mOnMyClickLs;

	public MyCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Not focusable, so the ListView row that holds it can still take row clicks.
		setFocusable(false);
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

	/**
	 * The box toggles first (CompoundButton.performClick), so the listener gets the new state.
	 */
	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		if (mOnMyClickLs != null) {
			mOnMyClickLs.onMyClick(this, mPosition, isChecked());
		}
		return handled;
	}

	public interface OnMyClickListener {
		public void onMyClick(android.view.View v, int position, boolean bChecked);
	}
}
