/*
 * Stand-in for the maker's SDK string helpers (com.xm.utils.StringUtils).
 */
package com.xm.utils;

public class StringUtils {

	/** null 或空串 */
	public static boolean isStringNULL(String str) {
		return str == null || str.length() == 0;
	}

	/** 两个字符串相同 (都为 null 也算相同) */
	public static boolean contrast(String str1, String str2) {
		if (str1 == null || str2 == null) {
			return str1 == str2;
		}
		return str1.equals(str2);
	}
}
