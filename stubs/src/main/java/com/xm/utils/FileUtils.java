/*
 * Stand-in for the maker's SDK file helpers (com.xm.utils.FileUtils).
 */
package com.xm.utils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

public class FileUtils {
	/** 可用空间低于此值 (字节) 时认为存储卡已满 */
	public static final long MIN_SURPLUS_SPACE = 50L * 1024 * 1024;


	private static final Pattern TIME = Pattern.compile("(\\d{1,2})_(\\d{1,2})_(\\d{1,2})");
	private static final Pattern LENGTH = Pattern.compile("\\s(\\d+)s(?:\\.|$)");

	/**
	 * 从录像文件名取开始与结束时间 (当天的秒数): {start, end}。
	 * 文件名为 "yyyy-MM-dd HH_mm_ss Ns.ext" (N 为秒数, 下载与本地录像的命名),
	 * 或 "yyyy-MM-dd HH_mm_ss-HH_mm_ss.ext"。无法解析时返回 null。
	 */
	public static int[] fileNameToTime(String name) {
		if (name == null) {
			return null;
		}
		Matcher m = TIME.matcher(name);
		if (!m.find()) {
			return null;
		}
		int start = toSeconds(m);
		if (start < 0) {
			return null;
		}
		int tail = m.end();
		if (m.find()) {
			int end = toSeconds(m);
			if (end < 0) {
				return null;
			}
			if (end < start) {
				end += 24 * 3600;
			}
			return new int[] { start, end };
		}
		Matcher l = LENGTH.matcher(name);
		if (l.find(tail)) {
			try {
				return new int[] { start, start + Integer.parseInt(l.group(1)) };
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	private static int toSeconds(Matcher m) {
		int h = Integer.parseInt(m.group(1));
		int min = Integer.parseInt(m.group(2));
		int s = Integer.parseInt(m.group(3));
		if (h > 23 || min > 59 || s > 59) {
			return -1;
		}
		return h * 3600 + min * 60 + s;
	}

	/** 通知媒体库扫描新文件 (图库中可见) */
	public static void fileScan(Context context, String path) {
		if (context == null || path == null) {
			return;
		}
		MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path }, null, null);
	}

	/** 存储卡可用空间是否足够 (不少于 MIN_SURPLUS_SPACE) */
	public static boolean readSDSurplusSpace() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		File dir = Environment.getExternalStorageDirectory();
		return dir != null && dir.getUsableSpace() >= MIN_SURPLUS_SPACE;
	}

	/**
	 * 文件大小转为文字, 用最大的合适单位 (B, KB, MB, GB, TB)。sizeType 是 size 的单位:
	 * 0 字节 (本地文件长度), 1 KB, 2 MB (设备硬盘分区的容量), 3 GB。
	 * 例: (1536, 0) 为 "1.50KB", (15360, 2) 为 "15.00GB"。
	 */
	public static String FormetFileSize(long size, int sizeType) {
		DecimalFormat df = new DecimalFormat("#.00");
		if (sizeType <= 0 && size < 1024) {
			return size + "B";
		}
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		int unit = Math.max(0, Math.min(sizeType, units.length - 1));
		double v = size;
		while (v >= 1024 && unit < units.length - 1) {
			v /= 1024.0;
			unit++;
		}
		return fmt(df, v) + units[unit];
	}

	private static String fmt(DecimalFormat df, double v) {
		String s = df.format(v);
		return s.startsWith(".") ? "0" + s : s;
	}
}
