package com.mobile.xmfamily.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * 三选一按钮组: 横排三个图片按钮, 同一时间只有一个被选中。
 * setRes 给六张图: 前三张是 0..2 号按钮的普通图, 后三张是选中图。
 * setThreeEnable(n): 只有前 n 个按钮可用 (未调用时为 2, 第三个按钮没有功能);
 * 点不可用的按钮时提示 setMsg 给的文字。点一个可用且未选中的按钮时选中它并回调 OnThreeClickListener。
 */
public class MyThreeCheckBtn extends LinearLayout {
	private final ImageButton[] mBtns = new ImageButton[3];
	private int[] mRes = null;
	private int mSelected = -1;
	private int mEnableCount = 2;
	private int mMsgId = 0;
	private OnThreeClickListener mOnThreeClickLs;

	public MyThreeCheckBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		for (int i = 0; i < 3; i++) {
			final int index = i;
			ImageButton btn = new ImageButton(context);
			btn.setBackgroundColor(0x00000000);
			btn.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBtnClick(v, index);
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			addView(btn, lp);
			mBtns[i] = btn;
		}
	}

	private void onBtnClick(View v, int index) {
		if (index >= mEnableCount) {
			if (mMsgId != 0) {
				Toast.makeText(getContext(), mMsgId, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		if (index == mSelected)
			return;
		setBtnSelected(index, mRes != null && mRes.length >= 6 ? mRes[index + 3] : 0);
		if (mOnThreeClickLs != null) {
			mOnThreeClickLs.onClick(v, index);
		}
	}

	/**
	 * res[0..2] normal images, res[3..5] selected images.
	 */
	public void setRes(int[] res) {
		mRes = res;
		refresh();
	}

	/**
	 * Marks button index as chosen, shows resId on it (0 keeps the selected image from setRes)
	 * and the normal images on the others. Does not call the listener.
	 */
	public void setBtnSelected(int index, int resId) {
		if (index < 0 || index > 2)
			return;
		mSelected = index;
		refresh();
		if (resId != 0) {
			mBtns[index].setImageResource(resId);
		}
	}

	public int getSelected() {
		return mSelected;
	}

	/**
	 * Only the first count buttons can be chosen.
	 */
	public void setThreeEnable(int count) {
		mEnableCount = Math.max(0, Math.min(3, count));
		for (int i = 0; i < 3; i++) {
			mBtns[i].setAlpha(i < mEnableCount ? 1.0f : 0.4f);
		}
	}

	/**
	 * String resource shown when a button that is not enabled is pressed.
	 */
	public void setMsg(int resId) {
		mMsgId = resId;
	}

	public void setOnThreeClickListener(OnThreeClickListener listener) {
		mOnThreeClickLs = listener;
	}

	private void refresh() {
		for (int i = 0; i < 3; i++) {
			if (mRes == null || mRes.length < 6)
				continue;
			mBtns[i].setImageResource(i == mSelected ? mRes[i + 3] : mRes[i]);
			mBtns[i].setAlpha(i < mEnableCount ? 1.0f : 0.4f);
		}
	}

	public interface OnThreeClickListener {
		public void onClick(View v, int pos);
	}
}
