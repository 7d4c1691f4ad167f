/*
 * Stand-in for the old WeChat SDK factory (com.tencent.mm.sdk.openapi.WXAPIFactory). There is no
 * WeChat app here: the handle looks for the WeChat package on the phone, and with none installed
 * every request answers false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	/** 微信应用的包名 */
	public static final String WECHAT_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXAPIImpl(context.getApplicationContext(), appId);
	}

	private static final class WXAPIImpl implements IWXAPI {
		private final Context mContext;
		private String mAppId;
		private boolean mbRegistered = false;

		WXAPIImpl(Context context, String appId) {
			mContext = context;
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			if (appId == null || appId.length() == 0) {
				return false;
			}
			mAppId = appId;
			mbRegistered = isWXAppInstalled();
			return mbRegistered;
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req == null || !req.checkArgs() || mAppId == null) {
				return false;
			}
			// 没有微信可以接收请求
			if (!mbRegistered || !isWXAppInstalled()) {
				return false;
			}
			// 这里没有微信的通道; 即使装了同名的包也无法把请求交出去
			return false;
		}
	}
}
