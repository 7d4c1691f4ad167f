/*
 * Stand-in for the maker's SDK input checks (com.xm.utils.VerificationUtils).
 */
package com.xm.utils;

public class VerificationUtils {

	/**
	 * 10 位和 26 位的 WEP 密钥为十六进制: 只含数字与 a-f / A-F 时为 true (空串或 null 为 false)。
	 */
	public static boolean isNumerOrLetter2(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			boolean hex = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
			if (!hex) {
				return false;
			}
		}
		return true;
	}
}
