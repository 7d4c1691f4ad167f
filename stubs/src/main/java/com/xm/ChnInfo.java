// Stand-in for the device maker's SDK type com.xm.ChnInfo: which channel and stream to open for
// live video (NetSdk.onRealPlay).
package com.xm;

public class ChnInfo {
	/** Channel number, from 0. */
	public int ChannelNo;
	/** 0 main stream, 1 extra (smaller) stream. */
	public int nStream;
}
