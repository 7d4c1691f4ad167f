// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_ChannelNameConfigAll (config E_SDK_CONFIG_CHANNEL_NAME):
// the channel titles, GBK C strings.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_ChannelNameConfigAll {
	public static final int MAX_CHANNELS = 32;
	public static final int NAME_LEN = 64;

	public byte[][] st_0_channelTitle = new byte[MAX_CHANNELS][NAME_LEN];
}
