/*
 * Stand-in for the old WeChat SDK request base (com.tencent.mm.sdk.openapi.BaseReq).
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	/** 请求的事务 id */
	public String transaction;
}
