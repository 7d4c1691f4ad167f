/*
 * Reads and writes boolean settings in the private "my_pref" SharedPreferences through a lazily
 * created, process-wide instance tied to the application context.
 */
package com.mobile.xmfamily.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地设置参数的保存和读取(SharedPreferences "my_pref")
 */
public class SPUtil {
	private static final String SP_NAME = "my_pref";
	private static SPUtil mInstance;
	private Context mAppContext;
	private SharedPreferences mSp;

	private SPUtil(Context context) {
		// Only the application context is kept, so the singleton does not hold on to the Activity
		// passed in.
		mAppContext = context.getApplicationContext();
		mSp = mAppContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SPUtil getInstance(Context context) {
		// 应用重新创建时重新取得
		if (mInstance == null || mInstance.mAppContext != context.getApplicationContext()) {
			mInstance = new SPUtil(context);
		}
		return mInstance;
	}

	public boolean getSettingParam(String key, boolean defValue) {
		return mSp.getBoolean(key, defValue);
	}

	public void setSettingParam(String key, boolean value) {
		// commit writes to storage before returning, on the calling thread, and its success flag
		// is dropped.
		mSp.edit().putBoolean(key, value).commit();
	}
}
