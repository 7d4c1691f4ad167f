// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_MediaFormat: one stream's format and whether it carries video and audio.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_MediaFormat {
	public SDK_VideoFormat st_0_vfFormat = new SDK_VideoFormat();
	public SDK_AudioFormat st_1_afFormat = new SDK_AudioFormat();
	public boolean st_2_bVideoEnable;
	public boolean st_3_bAudioEnable;
}
