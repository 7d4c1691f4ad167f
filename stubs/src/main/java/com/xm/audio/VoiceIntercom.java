/*
 * Stand-in for the device maker's SDK class com.xm.audio.VoiceIntercom (push-to-talk: records
 * the phone's microphone and sends the sound to the device over the talk handle that
 * NetSdk.StartVoiceComMR opened). The maker's SDK cannot be had and the device is not rebuilt:
 * this stand-in reads no microphone. prepare() sets up blocks of 20 ms of silent PCM in the
 * AudioParam format; start(handle) sends one block every 20 ms, paced in real time, to the device
 * through NetSdk.VoiceComSendData(handle, data, length) until stop(), or until the device refuses
 * the data (the talk handle was closed). State: 0 released, 1 prepared, 2 sending.
 */
package com.xm.audio;

import android.content.Context;
import android.os.Handler;

import com.xm.NetSdk;

public class VoiceIntercom {
	/** Length of one block of sound (ms). */
	private static final int BLOCK_MS = 20;

	private final AudioParam mParam;
	private int mState = 0;
	private byte[] mBlock;
	private Thread mSendThread;
	private long mHandle;

	/**
	 * @param handler and context belong to the real SDK's recorder (level messages); the
	 *                stand-in has no sound level to report and does not use them
	 */
	public VoiceIntercom(Handler handler, AudioParam param, Context context) {
		mParam = param;
	}

	/**
	 * Sets up the sound blocks.
	 * @return false when the AudioParam format is not usable
	 */
	public synchronized boolean prepare() {
		if (mState == 2) {
			return true;
		}
		int bytesPerSecond = mParam != null ? mParam.getBytesPerSecond() : 0;
		if (bytesPerSecond <= 0) {
			return false;
		}
		mBlock = new byte[bytesPerSecond * BLOCK_MS / 1000];
		mState = 1;
		return true;
	}

	/**
	 * Starts sending sound over the talk handle.
	 * @return false when not prepared or the handle is 0
	 */
	public synchronized boolean start(long handle) {
		if (handle == 0 || mState == 0) {
			return false;
		}
		if (mState == 2 && mHandle == handle) {
			return true;
		}
		stopThread();
		mHandle = handle;
		mState = 2;
		final long h = handle;
		final byte[] block = mBlock;
		mSendThread = new Thread(new Runnable() {
			@Override
			public void run() {
				long next = System.currentTimeMillis();
				while (!Thread.currentThread().isInterrupted()) {
					if (!NetSdk.getInstance().VoiceComSendData(h, block, block.length)) {
						break;
					}
					next += BLOCK_MS;
					long wait = next - System.currentTimeMillis();
					if (wait > 0) {
						try {
							Thread.sleep(wait);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				onSendEnd(Thread.currentThread());
			}
		}, "VoiceIntercom");
		mSendThread.start();
		return true;
	}

	/** The send thread ended by itself (the device refused the data): back to prepared. */
	private synchronized void onSendEnd(Thread thread) {
		if (mSendThread == thread) {
			mSendThread = null;
			mHandle = 0;
			if (mState == 2) {
				mState = 1;
			}
		}
	}

	/** Stops sending; stays prepared. */
	public synchronized void stop() {
		stopThread();
		if (mState == 2) {
			mState = 1;
		}
	}

	/** Stops and drops the sound blocks; prepare() is needed again. */
	public synchronized void release() {
		stopThread();
		mBlock = null;
		mState = 0;
	}

	private void stopThread() {
		if (mSendThread != null) {
			mSendThread.interrupt();
			mSendThread = null;
		}
		mHandle = 0;
	}
}
