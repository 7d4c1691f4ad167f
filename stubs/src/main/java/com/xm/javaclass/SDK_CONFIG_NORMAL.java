// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_CONFIG_NORMAL (config E_SDK_CONFIG_SYSNORMAL):
// the device's general settings.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_CONFIG_NORMAL {
	/** 1 overwrite old recordings when the disk is full, 0 stop recording. */
	public int st_02_iOverWrite;
	public int st_09_iLanguage;
}
