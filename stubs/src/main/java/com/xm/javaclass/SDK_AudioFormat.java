// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_AudioFormat: a stream's audio format.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_AudioFormat {
	public int st_0_nBitRate;
	public int st_1_nFrequency;
	public int st_2_nMaxVolume;
}
