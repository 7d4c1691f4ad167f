/*
 * Stand-in for the device maker's SDK class com.xm.video.MySurfaceView (the SurfaceView video
 * window of the hardware-decoding path, with a sound level overlay and a swipe to adjust the
 * volume). The maker's SDK cannot be had; the app only uses its two listener types (volume on a
 * 0 to 10 scale, and showing or hiding the sound overlay), so only those are here.
 */
package com.xm.video;

public class MySurfaceView {
	/** The sound overlay is shown (true) or hidden (false). */
	public interface OnSoundShowListener {
		void onSoundShow(boolean bShow);
	}

	/** The volume was set by a swipe, on a 0 to 10 scale. */
	public interface OnSoundAdjustListener {
		void onSoundAdjust(int volume);
	}
}
