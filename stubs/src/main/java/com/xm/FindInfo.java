// Stand-in for the device maker's SDK type com.xm.FindInfo: what a record search or a download
// by time asks for (channel, file type, time range, optional file name).
package com.xm;

public class FindInfo {
	public int nChannelN0;
	public int nFileType;
	public H264_DVR_TIME startTime = new H264_DVR_TIME();
	public H264_DVR_TIME endTime = new H264_DVR_TIME();
	public String szFileName = "";

	/** Length of the asked range in seconds (end minus start, never below 0). */
	public int getVideoTimes() {
		long d = endTime.toSeconds() - startTime.toSeconds();
		return d > 0 ? (int) d : 0;
	}
}
