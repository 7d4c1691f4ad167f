// Stand-in for the device maker's SDK type com.xm.SDK_VIDEO_FORMAT: a stream's video format.
package com.xm;

public class SDK_VIDEO_FORMAT {
	public int iCompression;
	public int iResolution;
	public int iBitRateControl;
	public int iQuality;
	public int nFPS;
	public int nBitRate;
	public int iGOP;
}
