// Stand-in for the device maker's SDK class com.lib.MsgContent: what comes with a result message
// of the push service (com.lib.IFunSDKResult.OnFunSDKResult).
package com.lib;

public class MsgContent {
	/** The sequence number the request was made with. */
	public int seq;
	/** The device serial number the message is about. */
	public String str;
	/** Message data (for an alarm, its JSON as a C string). */
	public byte[] pData;

	public MsgContent(int seq, String str, byte[] pData) {
		this.seq = seq;
		this.str = str;
		this.pData = pData;
	}
}
