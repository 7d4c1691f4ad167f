// Stand-in for the device maker's SDK type com.xm.H264DecoderIF: the decoder interface that live
// video and playback open per port and the app closes when a screen ends. Here a decoder is a
// port number marked open; nothing is decoded.
package com.xm;

import java.util.HashSet;
import java.util.Set;

public class H264DecoderIF {
	private static final Set<Integer> sOpen = new HashSet<Integer>();

	/** Closes the decoder of a port. Returns 1 if it was open, else 0. */
	public static synchronized int CloseDecoder(int port) {
		return sOpen.remove(port) ? 1 : 0;
	}
}
