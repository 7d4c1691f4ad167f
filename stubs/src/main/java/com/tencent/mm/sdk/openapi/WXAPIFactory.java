/*
 * Stand-in for the old WeChat SDK factory (com.tencent.mm.sdk.openapi.WXAPIFactory). There is no
 * WeChat app here: registering looks for the WeChat package on the phone, and every request
 * answers false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	/** 微信应用的包名 */
	public static final String WECHAT_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXAPIImpl(context.getApplicationContext());
	}

	private static final class WXAPIImpl implements IWXAPI {
		private final Context mContext;

		WXAPIImpl(Context context) {
			mContext = context;
		}

		/** 手机上装有微信时为 true */
		@Override
		public boolean registerApp(String appId) {
			try {
				mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return appId != null && appId.length() > 0;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		/** 这里没有微信的通道: 请求交不出去 */
		@Override
		public boolean sendReq(BaseReq req) {
			return false;
		}
	}
}
