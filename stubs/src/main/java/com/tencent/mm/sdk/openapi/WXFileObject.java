/*
 * Stand-in for the old WeChat SDK file content (com.tencent.mm.sdk.openapi.WXFileObject).
 */
package com.tencent.mm.sdk.openapi;

public class WXFileObject implements WXMediaMessage.IMediaObject {
	public String filePath;
}
