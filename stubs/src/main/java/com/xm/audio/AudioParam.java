/*
 * Stand-in for the device maker's SDK class com.xm.audio.AudioParam: the PCM format of the talk
 * (push-to-talk) sound, as android.media.AudioFormat values.
 */
package com.xm.audio;

import android.media.AudioFormat;

public class AudioParam {
	/** Samples per second, e.g. 8000. */
	public int mFrequency;
	/** AudioFormat.CHANNEL_CONFIGURATION_MONO / CHANNEL_CONFIGURATION_STEREO (or the IN_ ones). */
	public int mChannel;
	/** AudioFormat.ENCODING_PCM_16BIT / ENCODING_PCM_8BIT. */
	public int mSampBit;

	/** Bytes of sound per second for this format (0 when the format is not one of the above). */
	int getBytesPerSecond() {
		int channels;
		switch (mChannel) {
		case AudioFormat.CHANNEL_CONFIGURATION_MONO:
		case AudioFormat.CHANNEL_IN_MONO:
			channels = 1;
			break;
		case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
		case AudioFormat.CHANNEL_IN_STEREO:
			channels = 2;
			break;
		default:
			return 0;
		}
		int bytes;
		switch (mSampBit) {
		case AudioFormat.ENCODING_PCM_16BIT:
			bytes = 2;
			break;
		case AudioFormat.ENCODING_PCM_8BIT:
			bytes = 1;
			break;
		default:
			return 0;
		}
		return mFrequency > 0 ? mFrequency * channels * bytes : 0;
	}
}
