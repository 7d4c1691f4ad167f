/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi.IWXAPI): the handle through which
 * the app hands a share request to the WeChat app.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	/** 向微信注册本应用 */
	boolean registerApp(String appId);

	/** 把请求交给微信; 没有微信时为 false */
	boolean sendReq(BaseReq req);
}
