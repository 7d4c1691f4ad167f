// Stand-in for the device maker's SDK type com.xm.FileData: one recording found on a device
// (filled by NetSdk.FindFile, handed back to play or download it).
package com.xm;

import java.io.Serializable;

public class FileData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Channel the file was recorded on. */
	public int ch;
	/** Record type of the file (the app sets it from the file name). */
	public int filetype;
	/** File size in KB. */
	public int size;
	/** The file's name on the device. */
	public String sFileName = "";
	public H264_DVR_TIME stBeginTime = new H264_DVR_TIME();
	public H264_DVR_TIME stEndTime = new H264_DVR_TIME();
}
