/*
 * Stand-in for the maker's SDK data helpers (com.xm.utils.DataUtils).
 */
package com.xm.utils;

public class DataUtils {
	private static final char SEPARATOR = '.';

	/**
	 * 取第 start 个与第 end 个 '.' 之间的字符串, 用于从设备软件版本号中取设备型号段,
	 * 例如 getCenterStr("V4.02.R11.00000520.10010.131500", 3, 4) 为 "00000520"。
	 * 第 end 个 '.' 不存在时取到末尾; 第 start 个不存在 (或 str 为 null) 时为 ""。
	 * start 为 0 表示从头开始。
	 */
	public static String getCenterStr(String str, int start, int end) {
		if (str == null || start < 0 || end <= start) {
			return "";
		}
		int from = 0;
		if (start > 0) {
			from = nthIndexOf(str, start);
			if (from < 0) {
				return "";
			}
			from++;
		}
		int to = nthIndexOf(str, end);
		if (to < 0) {
			to = str.length();
		}
		return str.substring(from, to);
	}

	private static int nthIndexOf(String str, int n) {
		int pos = -1;
		for (int i = 0; i < n; i++) {
			pos = str.indexOf(SEPARATOR, pos + 1);
			if (pos < 0) {
				return -1;
			}
		}
		return pos;
	}
}
