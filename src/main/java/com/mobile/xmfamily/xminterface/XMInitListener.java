/*
 * Two-step set-up callbacks; only initLayout receives a Context.
 */
package com.mobile.xmfamily.xminterface;

import android.content.Context;

/**
 * 对话框的初始化步骤: 先布局,后数据
 */
public interface XMInitListener {
	void initLayout(Context context);

	void initData();
}
