/*
 * Mutable holder for one alarm log entry, written and read back through DBHelper's loginfo table.
 * The date starts as an empty string rather than null, and the numbers start at zero.
 */
package com.mobile.xmfamily.data;

/**
 * 一条报警日志: 报警类型和处理状态为字符串资源id,通道号,报警时间
 */
public class LogInfo {
	private int mLogType;
	private int mChannelId;
	private String mLogDate = "";
	private int mLogState;

	public int getLogType() {
		return mLogType;
	}

	public void setLogType(int logType) {
		mLogType = logType;
	}

	public int getChannelId() {
		return mChannelId;
	}

	public void setChannelId(int channelId) {
		mChannelId = channelId;
	}

	public String getLogDate() {
		return mLogDate;
	}

	public void setLogDate(String logDate) {
		mLogDate = logDate;
	}

	public int getLogState() {
		return mLogState;
	}

	public void setLogState(int logState) {
		mLogState = logState;
	}
}
