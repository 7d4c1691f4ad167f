/*
 * Stand-in for the old WeChat SDK helpers (com.tencent.mm.sdk.platformtools.Util).
 */
package com.tencent.mm.sdk.platformtools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;

public class Util {

	/** 位图压成 PNG 字节; needRecycle 时随后回收位图 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
