package com.mobile.xmfamily.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 应用的文件目录: 日志、图片、录像、临时文件、升级文件、推送图片和字库。
 * All of them live under one app folder on the external storage and are made when asked for.
 * The getters without a Context work before any screen exists (XMFamilyActivity reads the log
 * folder in a field initializer). The photo and video getters take a Context only to fall back on
 * the app's private files folder when the external storage cannot be written.
 */
public class MyPath {
	private static final String APP_DIR = "XMFamily";
	private static final String LOG = "log";
	private static final String PHOTO = "snapshot";
	private static final String VIDEO = "record";
	private static final String TEMP = "temp";
	private static final String UPDATE = "update";
	private static final String PUSH_PHOTO = "push_photo";
	private static final String FONT = "font";

	private static String getRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APP_DIR;
	}

	private static String getRoot(Context context) {
		File root = new File(getRoot());
		if ((root.exists() || root.mkdirs()) && root.canWrite()) {
			return root.getAbsolutePath();
		}
		// 外部存储不可用时使用应用私有目录
		if (context != null) {
			return context.getFilesDir().getAbsolutePath() + File.separator + APP_DIR;
		}
		return root.getAbsolutePath();
	}

	private static String makeDir(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	public static String getPATH_LOG() {
		return makeDir(getRoot() + File.separator + LOG);
	}

	public static String getPATH_PHOTO(Context context) {
		return makeDir(getRoot(context) + File.separator + PHOTO);
	}

	public static String getPATH_VIDEO(Context context) {
		return makeDir(getRoot(context) + File.separator + VIDEO);
	}

	public static String getPATH_TEMP() {
		return makeDir(getRoot() + File.separator + TEMP);
	}

	public static String getPATH_UPDATE() {
		return makeDir(getRoot() + File.separator + UPDATE);
	}

	public static String getPATH_PUSH_PHOTO() {
		return makeDir(getRoot() + File.separator + PUSH_PHOTO);
	}

	public static String getPATH_FONT() {
		return makeDir(getRoot() + File.separator + FONT);
	}
}
