/*
 * Turns numeric SDK error codes into localized messages. A fixed table of code/resource pairs is
 * scanned in order. Codes that are not in the table get the generic unknown-error text with the
 * number appended.
 */
package com.mobile.xmfamily.utils;

import android.content.Context;

import com.mobile.xmfamily.R;

/**
 * SDK 错误码到错误信息(EE_* 字符串)的转换
 */
public class ErrorParseUtils {
	/** 错误码和对应的字符串资源,一一对应 */
	private static final int[][] ERRORS = new int[][] {
		// 设备SDK(NetSdk), 含本地替代SDK使用的错误码
		{ -10000, R.string.EE_DVR_SDK_NOTVALID },
		{ -10001, R.string.EE_DVR_NO_INIT },
		{ -10002, R.string.EE_DVR_ILLEGAL_PARAM },
		{ -10003, R.string.EE_DVR_INVALID_HANDLE },
		{ -10004, R.string.EE_DVR_USER_NOT_LOGIN },
		{ -10005, R.string.EE_DVR_ARSP_NO_DEVICE },
		{ -10006, R.string.EE_DVR_SDK_NOTSUPPORT },
		{ -10007, R.string.EE_DVR_SDK_OPEN_FILE_ERROR },
		{ -10008, R.string.EE_DVR_SDK_TIMEOUT },
		{ -10009, R.string.EE_DVR_SDK_UNKNOWNERROR },
		{ -11000, R.string.EE_DVR_DEV_VER_NOMATCH },
		{ -11001, R.string.EE_DVR_SDK_NOTSUPPORT },
		{ -11200, R.string.EE_DVR_OPEN_CHANNEL_ERROR },
		{ -11201, R.string.EE_DVR_CLOSE_CHANNEL_ERROR },
		{ -11202, R.string.EE_DVR_SUB_CONNECT_ERROR },
		{ -11203, R.string.EE_DVR_SUB_CONNECT_SEND_ERROR },
		{ -11204, R.string.EE_DVR_NATCONNET_REACHED_MAX },
		{ -11300, R.string.EE_DVR_NOPOWER },
		{ -11301, R.string.EE_DVR_PASSWORD_NOT_VALID },
		{ -11302, R.string.EE_DVR_LOGIN_USER_NOEXIST },
		{ -11303, R.string.EE_DVR_ACCOUNT_OVERLAP },
		{ -11304, R.string.EE_DVR_USER_IN_BLACKLIST },
		{ -11305, R.string.EE_DVR_USER_HAS_USED },
		{ -11306, R.string.EE_DVR_USER_NOT_LOGIN },
		{ -11307, R.string.EE_DVR_CONNECT_DEVICE_ERROR },
		{ -11308, R.string.EE_DVR_ACCOUNT_INPUT_NOT_VALID },
		{ -11309, R.string.EE_DVR_USER_LOCKED },
		{ -11310, R.string.EE_DVR_ACCOUNT_OBJECT_NONE },
		{ -11311, R.string.EE_DVR_ACCOUNT_OBJECT_NOT_VALID },
		{ -11312, R.string.EE_DVR_ACCOUNT_OBJECT_IN_USE },
		{ -11313, R.string.EE_DVR_ACCOUNT_SUBSET_OVERLAP },
		{ -11314, R.string.EE_DVR_ACCOUNT_PWD_NOT_VALID },
		{ -11315, R.string.EE_DVR_ACCOUNT_PWD_NOT_MATCH },
		{ -11316, R.string.EE_DVR_ACCOUNT_RESERVED },
		{ -11400, R.string.EE_DVR_OPT_RESTART },
		{ -11401, R.string.EE_DVR_OPT_REBOOT },
		{ -11402, R.string.EE_DVR_OPT_FILE_ERROR },
		{ -11403, R.string.EE_DVR_OPT_CAPS_ERROR },
		{ -11405, R.string.EE_DVR_OPT_CONFIG_NOT_EXIST },
		{ -11500, R.string.EE_DVR_CTRL_PAUSE_ERROR },
		{ -11501, R.string.EE_DVR_SDK_NOTFOUND },
		{ -11502, R.string.EE_DVR_CFG_NOT_ENABLE },
		{ -11503, R.string.EE_DVR_DECORD_FAIL },
		{ -11600, R.string.EE_DVR_SOCKET_ERROR },
		{ -11601, R.string.EE_DVR_SOCKET_CONNECT },
		{ -11602, R.string.EE_DVR_SOCKET_DOMAIN },
		{ -11603, R.string.EE_DVR_SOCKET_SEND },
		{ -11700, R.string.EE_DVR_ARSP_NO_DEVICE },
		{ -11701, R.string.EE_DVR_ARSP_BUSING },
		// 推送服务(MpsClient)
		{ -201101, R.string.EE_MC_UNKNOWNERROR },
		{ -201103, R.string.EE_MC_MSGFORMATERR },
		{ -201104, R.string.EE_MC_UNLOGINED },
		{ -201105, R.string.EE_MC_USERORPWDERROR },
		{ -201106, R.string.EE_DVR_PASSWORD_NOT_VALID },
		{ -201107, R.string.EE_MC_PEER_NOT_ONLINE },
		{ -201108, R.string.EE_MC_FOUND },
		{ -201109, R.string.EE_MC_PIRATESOFTWARE },
		// 账号服务(FunSDK)
		{ -604000, R.string.EE_NET },
		{ -604001, R.string.EE_TIMEOUT },
		{ -604002, R.string.EE_LOGIN_ERROR },
		{ -604003, R.string.EE_USER_EXIST },
		{ -604004, R.string.EE_USER_NO_DEV },
		{ -604005, R.string.EE_OBJ_EXIST },
		{ -604006, R.string.EE_ADD_DEVICE_EXSIT_ERROR },
		{ -604007, R.string.EE_NOT_FOUND_ALARM_INFO },
		{ -604008, R.string.EE_NOT_FOUND_CD },
	};

	/**
	 * 错误码对应的资源id,不认识的返回0
	 */
	private static int getErrorStrId(int error) {
		// The scan is linear and the first matching row wins. Codes are distinct, but several
		// share one resource: -10006 and -11001, -10004 and -11306, -10005 and -11700, and -11301
		// and -201106.
		for (int[] item : ERRORS) {
			if (item[0] == error) {
				return item[1];
			}
		}
		// 0 works as the "not found" value because Android resource ids are never 0.
		return 0;
	}

	/**
	 * 错误码对应的信息; 不认识的错误码为"未知错误(错误码)"
	 */
	public static String getError(Context context, int error) {
		// For example, -10008 finds R.string.EE_DVR_SDK_TIMEOUT and returns its text.
		int id = getErrorStrId(error);
		if (id != 0) {
			return context.getString(id);
		}
		// A code that is not in the table, such as -12345, gives the unknown-error string followed
		// by "(-12345)", so the raw code still appears in the message.
		return context.getString(R.string.EE_DVR_SDK_UNKNOWNERROR) + "(" + error + ")";
	}
}
