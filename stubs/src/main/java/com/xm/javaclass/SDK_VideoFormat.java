// Stand-in for the device maker's SDK struct com.xm.javaclass.SDK_VideoFormat: a stream's video format.
// Fields st_<n>_name are laid out by com.basic.G in the order of <n>.
package com.xm.javaclass;

public class SDK_VideoFormat {
	public int st_0_iCompression;
	public int st_1_iResolution;
	public int st_2_iBitRateControl;
	public int st_3_iQuality;
	public int st_4_nFPS;
	public int st_5_nBitRate;
	public int st_6_iGOP;
}
