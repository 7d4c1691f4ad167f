// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_RECORDCONFIG (config E_SDK_CONFIG_RECORD):
// a channel's record settings.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_RECORDCONFIG {
	/** Pre-record time in seconds. */
	public int st_0_iPreRecord;
	/** Record file length in minutes. */
	public int st_4_iPacketLength;
	/** 0 configured (regular, by schedule), 1 manual (always), 2 closed (never). */
	public int st_5_iRecordMode;
}
