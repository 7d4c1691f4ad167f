/*
 * Plain holder pairing a Bitmap with a path string; both start null and are set independently.
 */
package com.mobile.xmfamily.data;

import android.graphics.Bitmap;

/**
 * 缩略图和它的文件路径
 */
public class ImageInfo {
	private Bitmap mBitmap;
	private String mPath;

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}
}
