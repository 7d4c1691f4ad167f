// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_VIDEOLOSSCONFIG (config E_SDK_CONFIG_VIDEO_LOSS):
// video loss detection of a channel.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_VIDEOLOSSCONFIG {
	public boolean st_0_bEnable;
	public SDK_EventHandler st_2_hEvent = new SDK_EventHandler();
}
