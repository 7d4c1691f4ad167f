// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_EncodeConfig_SIMPLIIFY: one channel's main and extra stream.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_EncodeConfig_SIMPLIIFY {
	public SDK_MediaFormat st_0_dstMainFmt = new SDK_MediaFormat();
	public SDK_MediaFormat st_1_dstExtraFmt = new SDK_MediaFormat();
}
