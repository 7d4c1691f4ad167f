/*
 * Holds one process-wide instance that is created lazily; the class has no state or methods beyond
 * getting that instance.
 */
package com.mobile.xmfamily.other;

/**
 * 本地图片和录像文件列表共用的单例(PictureFragment、RecordsFragment)
 */
public class FileUpdate {
	private static FileUpdate mInstance;

	private FileUpdate() {
	}

	/**
	 * The method is synchronized so that two threads calling it first at the same time cannot each
	 * create an instance.
	 */
	public static synchronized FileUpdate getInstance() {
		if (mInstance == null) {
			mInstance = new FileUpdate();
		}
		return mInstance;
	}
}
