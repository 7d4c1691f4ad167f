/*
 * Stand-in for the device maker's SDK class com.xm.dialog.AppUpdateDlg: asks the app-update
 * server whether a newer version of this app exists and, if so, offers it in a dialog with a
 * "don't show again" box. The maker's SDK cannot be had, and the update server is an outside
 * service: the in-process AppUpdateServer stands in for it (no network; the server address the
 * caller names is only logged).
 * onShow() compares the server's package (found by the file name of the download address) with
 * the installed versionCode and shows the offer only when the server's is newer. Both buttons
 * tell OnAppUpdateClickListener (type 1 update now, 0 later) with the state of the box, which the
 * caller stores. "Update now" downloads the package into the save path with a progress dialog and
 * tells the result with a toast.
 */
package com.xm.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Toast;

import com.mobile.xmfamily.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AppUpdateDlg {
	private static final String TAG = "AppUpdateDlg";

	public interface OnAppUpdateClickListener {
		/**
		 * @param type    1 the user chose to update now, 0 later
		 * @param bPrompt the "don't show again" box is checked
		 */
		void onClick(DialogInterface dialog, int which, int type, boolean bPrompt);
	}

	private final Context mContext;
	private final String mSavePath;
	private final String mUrl;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mWidth, mHeight;
	private int mProgTitleId, mTitleId, mCheckBoxTitleId;
	private String mProgMsg;
	private boolean mbShowCheckBox;
	private OnAppUpdateClickListener mListener;
	private AlertDialog mDialog;
	private ProgressDialog mProgDlg;

	/**
	 * @param savePath where the downloaded package is written
	 * @param url      download address of the package
	 * @param ip       address and port of the maker's update server (only logged: the stand-in
	 *                 server is in-process)
	 */
	public AppUpdateDlg(Context context, String savePath, String url, String ip, int port) {
		mContext = context;
		mSavePath = savePath;
		mUrl = url;
		Log.d(TAG, "update server " + ip + ":" + port + " (in-process stand-in), package " + url);
	}

	/** Width of the offer dialog in dp. */
	public void setWidth(int width) {
		mWidth = width;
	}

	/** Height of the offer dialog in dp. */
	public void setHeight(int height) {
		mHeight = height;
	}

	public void setProgDlgTitle(int resId) {
		mProgTitleId = resId;
	}

	public void setProDlgMsg(String msg) {
		mProgMsg = msg;
	}

	public void setTitle(int resId) {
		mTitleId = resId;
	}

	public void setCheckBoxTitle(int resId) {
		mCheckBoxTitleId = resId;
	}

	public void setShowCheckBox(boolean bShow) {
		mbShowCheckBox = bShow;
	}

	public void setOnAppUpdateClickListener(OnAppUpdateClickListener ls) {
		mListener = ls;
	}

	private int getInstalledVersion() {
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Shows the offer when the server has a newer version than the installed one.
	 * @return true when the offer is shown
	 */
	public boolean onShow() {
		final AppUpdateServer server = new AppUpdateServer();
		final AppUpdateServer.Package pkg = server.query(mUrl);
		int installed = getInstalledVersion();
		if (pkg == null || pkg.versionCode <= installed) {
			Log.d(TAG, "no newer version (installed " + installed + ")");
			return false;
		}
		if (mDialog != null && mDialog.isShowing()) {
			return true;
		}
		final CheckBox checkBox = new CheckBox(mContext);
		if (mCheckBoxTitleId != 0) {
			checkBox.setText(mCheckBoxTitleId);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setMessage(mContext.getString(R.string.update_new) + " " + pkg.versionName)
				.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							mListener.onClick(dialog, which, 1, checkBox.isChecked());
						}
						dialog.dismiss();
						onDownload(server, pkg);
					}
				})
				.setNegativeButton(R.string.next_update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							mListener.onClick(dialog, which, 0, checkBox.isChecked());
						}
						dialog.dismiss();
					}
				});
		if (mTitleId != 0) {
			builder.setTitle(mTitleId);
		}
		if (mbShowCheckBox) {
			builder.setView(checkBox);
		}
		mDialog = builder.create();
		mDialog.show();
		Window window = mDialog.getWindow();
		if (window != null && mWidth > 0 && mHeight > 0) {
			float density = mContext.getResources().getDisplayMetrics().density;
			window.setLayout((int) (mWidth * density), (int) (mHeight * density));
		}
		return true;
	}

	private void onDownload(final AppUpdateServer server, final AppUpdateServer.Package pkg) {
		mProgDlg = new ProgressDialog(mContext);
		if (mProgTitleId != 0) {
			mProgDlg.setTitle(mProgTitleId);
		}
		if (mProgMsg != null) {
			mProgDlg.setMessage(mProgMsg);
		}
		mProgDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgDlg.setMax(100);
		mProgDlg.setCancelable(false);
		mProgDlg.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File file = new File(mSavePath);
				boolean bOk = download(server, pkg, file);
				final boolean bDone = bOk;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mProgDlg != null && mProgDlg.isShowing()) {
							mProgDlg.dismiss();
						}
						if (bDone) {
							Toast.makeText(mContext, mContext.getString(R.string.download_completed) + ":"
									+ file.getPath(), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(mContext, R.string.update_failed, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}, "AppUpdateDlg").start();
	}

	/** Copies the package into file in blocks, showing the progress. */
	private boolean download(AppUpdateServer server, AppUpdateServer.Package pkg, File file) {
		File dir = file.getParentFile();
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			return false;
		}
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			byte[] buf = new byte[16 * 1024];
			long offset = 0;
			int n;
			while ((n = server.read(pkg, offset, buf)) > 0) {
				out.write(buf, 0, n);
				offset += n;
				final int percent = pkg.size > 0 ? (int) (offset * 100 / pkg.size) : 100;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mProgDlg != null) {
							mProgDlg.setProgress(percent);
						}
					}
				});
				Thread.sleep(20);
			}
			out.close();
			out = null;
			return file.length() == pkg.size;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
