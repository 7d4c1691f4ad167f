/*
 * Stand-in for the maker's UI library helper com.ui.base.APP: walks a view tree and hands every
 * button (ListenAllBtns) or image button (ListenAllImageBtns) the given click listener.
 */
package com.ui.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

public class APP {

	/** 给 group 下的所有 Button(含其子类)设置点击监听 */
	public static void ListenAllBtns(ViewGroup group, View.OnClickListener listener) {
		if (group == null) {
			return;
		}
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button) {
				child.setOnClickListener(listener);
			} else if (child instanceof ViewGroup) {
				ListenAllBtns((ViewGroup) child, listener);
			}
		}
	}

	/** 给 group 下的所有 ImageButton 设置点击监听 */
	public static void ListenAllImageBtns(ViewGroup group, View.OnClickListener listener) {
		if (group == null) {
			return;
		}
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ImageButton) {
				child.setOnClickListener(listener);
			} else if (child instanceof ViewGroup) {
				ListenAllImageBtns((ViewGroup) child, listener);
			}
		}
	}
}
