/*
 * Stand-in for the maker's SDK log file (com.xm.utils.LogManager): one instance per file, lines
 * written with a time stamp while log writing is on (setShowLog; off until turned on, shared by
 * every instance), read back whole, cleared and closed.
 */
package com.xm.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class LogManager {
	private static final HashMap<String, LogManager> mInstances = new HashMap<String, LogManager>();
	private static volatile boolean mbShowLog = false;

	private final File mFile;
	private BufferedWriter mWriter;
	private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	private LogManager(File file) {
		mFile = file;
	}

	public static LogManager getInstance(File file) {
		String key = file.getAbsolutePath();
		synchronized (mInstances) {
			LogManager lm = mInstances.get(key);
			if (lm == null) {
				lm = new LogManager(file);
				mInstances.put(key, lm);
			}
			return lm;
		}
	}

	/** 是否写日志 */
	public boolean isShowLog() {
		return mbShowLog;
	}

	public void setShowLog(boolean bShow) {
		mbShowLog = bShow;
	}

	/** 写一行日志 (日志关闭时不写) */
	public synchronized void writeLog(String log) {
		if (!mbShowLog) {
			return;
		}
		try {
			if (mWriter == null) {
				File dir = mFile.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mFile, true), "UTF-8"));
			}
			mWriter.write(mFormat.format(new Date()) + " " + log);
			mWriter.newLine();
			mWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly();
		}
	}

	/** 读出全部日志; 还没有日志文件时为空, 读失败时为 null */
	public synchronized StringBuilder readLog() {
		StringBuilder sb = new StringBuilder();
		if (!mFile.exists()) {
			return sb;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(mFile), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			return sb;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 清空日志文件 */
	public synchronized void onClear() throws IOException {
		closeQuietly();
		if (mFile.exists()) {
			new FileOutputStream(mFile, false).close();
		}
	}

	/** 关闭文件 (之后再写时重新打开) */
	public synchronized void onClose() throws IOException {
		if (mWriter != null) {
			BufferedWriter w = mWriter;
			mWriter = null;
			w.close();
		}
	}

	private void closeQuietly() {
		if (mWriter != null) {
			try {
				mWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mWriter = null;
		}
	}
}
