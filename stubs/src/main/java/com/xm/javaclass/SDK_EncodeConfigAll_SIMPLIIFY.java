// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_EncodeConfigAll_SIMPLIIFY (config
// E_SDK_CONFIG_SYSENCODE_SIMPLIIFY, struct form): the encode settings of every channel.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_EncodeConfigAll_SIMPLIIFY {
	public static final int MAX_CHANNELS = 32;

	public SDK_EncodeConfig_SIMPLIIFY[] st_0_vEncodeConfigAll = new SDK_EncodeConfig_SIMPLIIFY[MAX_CHANNELS];

	public SDK_EncodeConfigAll_SIMPLIIFY() {
		for (int i = 0; i < st_0_vEncodeConfigAll.length; i++) {
			st_0_vEncodeConfigAll[i] = new SDK_EncodeConfig_SIMPLIIFY();
		}
	}
}
