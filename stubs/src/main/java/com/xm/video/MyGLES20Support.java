/*
 * Stand-in for the device maker's SDK class com.xm.video.MyGLES20Support (the check whether the
 * phone has OpenGL ES 2.0 for the GL video window, and the dialog that says it has not). The
 * maker's SDK cannot be had. The stand-in video window (MyGLSurfaceView/MyGLRenderer) draws with
 * a Canvas, so what it needs is a software canvas, which every Android has; the GL version the
 * phone reports is logged for information only.
 */
package com.xm.video;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.util.Log;

import com.mobile.xmfamily.R;

public class MyGLES20Support {
	private static final String TAG = "MyGLES20Support";

	/**
	 * Whether the video window can draw on this phone. The stand-in window draws in software and
	 * needs no GL, so this is true; the phone's GL ES version is logged.
	 */
	public static boolean detectOpenGLES20(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am != null ? am.getDeviceConfigurationInfo() : null;
		int glVersion = info != null ? info.reqGlEsVersion : 0;
		Log.d(TAG, "GL ES version 0x" + Integer.toHexString(glVersion)
				+ "; the stand-in window draws with a Canvas");
		return true;
	}

	/** Tells the user that the video cannot be shown here and closes the activity on OK. */
	public static AlertDialog getNoSupportGLES20Dialog(final Activity activity) {
		AlertDialog dlg = new AlertDialog.Builder(activity)
				.setTitle(R.string.prompt)
				.setMessage(R.string.no_surport)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				}).create();
		dlg.show();
		return dlg;
	}
}
