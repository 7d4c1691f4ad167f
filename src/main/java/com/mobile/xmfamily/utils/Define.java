/*
 * Holds shared constants, including a lookup from push-alarm event names to string resources,
 * using two parallel arrays matched by index.
 */
package com.mobile.xmfamily.utils;

import com.mobile.xmfamily.R;

/**
 * 公用定义
 */
public class Define {
	/**
	 * 支持对讲的设备型号: 设备型号(软件版本号的第4段)以其中之一结尾时提供对讲
	 */
	public static final String[] CAN_TALK_DEVICE_LIST = new String[] {
		"10520"
	};

	/** 推送报警的事件名和状态名 */
	private static final String[] PUSH_EVENT_NAME = new String[] {
		"VideoMotion", "VideoLoss", "VideoBlind", "LocalAlarm", "ManualAlarm", "NetAlarm",
		"NetAbort", "NetIPConflict", "StorageNotExist", "StorageFailure", "StorageReadError",
		"StorageWriteError", "StorageLowSpace", "VideoAnalyze", "Start", "Stop"
	};

	/**
	 * Each entry lines up by index with PUSH_EVENT_NAME, and both arrays hold 16 entries. An entry
	 * added to one array needs its partner at the same index in the other.
	 */
	private static final int[] PUSH_EVENT_STR_ID = new int[] {
		R.string.video_motion, R.string.video_loss, R.string.video_blind, R.string.local_alarm,
		R.string.manual_alarm, R.string.net_alarm, R.string.net_abort, R.string.net_ipconflict,
		R.string.storage_not_exist, R.string.storage_error, R.string.storage_read_error,
		R.string.storage_write_error, R.string.low_space, R.string.videoanalyze, R.string.start,
		R.string.stop
	};

	/**
	 * 推送的事件或状态名对应的字符串资源id(不区分大小写),不认识的返回0
	 */
	public static int getPushEventStrId(String event) {
		// Returns 0 for null, the same value as for a name that is not known.
		if (event == null) {
			return 0;
		}
		for (int i = 0; i < PUSH_EVENT_NAME.length; i++) {
			// Only the input is trimmed, and case is ignored. For example, " videomotion " matches
			// "VideoMotion" at index 0 and gives R.string.video_motion.
			if (PUSH_EVENT_NAME[i].equalsIgnoreCase(event.trim())) {
				return PUSH_EVENT_STR_ID[i];
			}
		}
		return 0;
	}
}
