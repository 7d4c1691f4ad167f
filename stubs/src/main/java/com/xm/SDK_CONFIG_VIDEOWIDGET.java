// Stand-in for the device maker's SDK type com.xm.SDK_CONFIG_VIDEOWIDGET (config
// E_SDK_CONFIG_OUT_MODE, one per channel): where the channel title sits on the video.
package com.xm;

import android.graphics.Rect;

public class SDK_CONFIG_VIDEOWIDGET {
	/** Channel title box in relative coordinates: per mille (0..1000) of the picture's width and height. */
	public Rect ChannelTitle = new Rect();
}
