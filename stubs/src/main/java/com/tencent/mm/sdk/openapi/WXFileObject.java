/*
 * Stand-in for the old WeChat SDK file content (com.tencent.mm.sdk.openapi.WXFileObject).
 */
package com.tencent.mm.sdk.openapi;

import java.io.File;

public class WXFileObject implements WXMediaMessage.IMediaObject {
	public String filePath;

	@Override
	public boolean checkArgs() {
		return filePath != null && new File(filePath).isFile();
	}
}
