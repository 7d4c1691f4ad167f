// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_BLINDDETECTCONFIG (config E_SDK_CONFIG_SHELTER):
// blind (cover) detection of a channel.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_BLINDDETECTCONFIG {
	public boolean st_0_bEnable;
	public SDK_EventHandler st_3_hEvent = new SDK_EventHandler();
}
