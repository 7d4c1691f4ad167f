// Stand-in for the device maker's SDK type com.xm.SDK_MEDIA_FORMAT: one stream's format and
// whether it carries video and audio.
package com.xm;

public class SDK_MEDIA_FORMAT {
	public SDK_VIDEO_FORMAT vfFormat = new SDK_VIDEO_FORMAT();
	public boolean bVideoEnable;
	public boolean bAudioEnable;
}
