// Stand-in for the device maker's SDK type com.xm.SDK_CONFIG_ENCODE_SIMPLIIFY (config
// E_SDK_CONFIG_SYSENCODE_SIMPLIIFY, object form, one per channel): main and extra stream formats.
package com.xm;

public class SDK_CONFIG_ENCODE_SIMPLIIFY {
	public SDK_MEDIA_FORMAT dstMainFmt = new SDK_MEDIA_FORMAT();
	public SDK_MEDIA_FORMAT dstExtraFmt = new SDK_MEDIA_FORMAT();
}
