/*
 * Shows information about the currently logged-in device and runs its firmware upgrades. The
 * device data comes from network SDK queries; the upgrade file can be one the user picks, a cached
 * .bin in the update folder, or a cloud version. MyOnCreate builds the views and runs initData on
 * a pool thread. initData posts message 4 to fill the screen or message 5 to close it. Message 4
 * then starts initUpgrade, which sets mDownloadType and posts message 2. Upgrade results arrive as
 * message 1, and SDK progress as message 0. The static mMarkMap, guarded by its own lock, lets
 * background tasks check that this instance is still alive before they post.
 */
package com.mobile.xmfamily.devsetting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.basic.G;
import com.google.zxing.WriterException;
import com.lib.MsgContent;
import com.mobile.library.FileManagerActivity;
import com.mobile.xmfamily.R;
import com.mobile.xmfamily.XMFamilyApplication;
import com.mobile.xmfamily.config.MyConfig2;
import com.mobile.xmfamily.db.DBHelper;
import com.mobile.xmfamily.utils.EncodingHandler;
import com.mobile.xmfamily.utils.MyPath;
import com.mobile.xmfamily.utils.MyUtils;
import com.ui.base.BaseActivity;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.NetSdk;
import com.xm.SDK_CloudUpgradeList;
import com.xm.utils.DataUtils;
import com.xm.utils.LogManager;
import com.xm.utils.OutputDebug;
import com.xm.utils.StringUtils;

import java.io.File;
import java.sql.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * 关于
 * 
 */
public class About extends BaseActivity implements View.OnClickListener,
		NetSdk.OnDisConnectListener, View.OnLongClickListener {
	private static final String MYLOG = "About";
	/**
	 * Per-instance key taken from the application counter; it stays in mMarkMap from creation
	 * until onDestroy.
	 */
	private long mMark;
	private boolean mbExit;
	/**
	 * Shared by every instance of this screen; a key present here means that instance has not been
	 * destroyed yet.
	 */
	private static HashMap<Object, Boolean> mMarkMap = new HashMap<Object, Boolean>();
	private ViewHolder mViewHolder;
	private ExecutorService mThreads;
	/**
	 * Defaults to 0; initUpgrade may raise it to 1 or 2 and a long press resets it to 0. It picks
	 * both the onClick branch and how onUpgradeLS reads progress values.
	 */
	private int mDownloadType;// 0:本地升级 1: 云升级最新版本 2:云升级
	/**
	 * Set from Upgrade or UpgradeCloud on a pool thread; message 1 treats zero or less as failure,
	 * and the listener closes it when an upgrade ends.
	 */
	private long mUpgradeHandle;
	/**
	 * Holds a folder path during initUpgrade and a file path once a .bin or a picked file is
	 * chosen.
	 */
	private String mUpgradeFilePath;
	private DBHelper mDBHelper;
	private Bitmap mSNCodeBp;
	private LogManager mLogManager = null;
	private SDK_CloudUpgradeList mUpgradelist;

	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		mMark = ((XMFamilyApplication) getApplication()).getMarkCount();
		mMarkMap.put(mMark, true);
		setContentView(R.layout.about);
		initLayout();
		// The wait dialog is dismissed by message 4 or 5, whichever initData posts.
		onWaitDlgShow();
		// The SDK queries in initData block, so they run on the pool created in initLayout, which
		// must therefore be called first.
		mThreads.execute(new Runnable() {

			@Override
			public void run() {
				initData();
			}
		});
		((XMFamilyApplication) getApplication()).addActivity(this);
	}

	private void initLayout() {
		mThreads = Executors.newCachedThreadPool();
		mViewHolder = new ViewHolder();
		mViewHolder.snCode_iv = (ImageView) this.findViewById(R.id.sn_code);
		mViewHolder.xm_unique = (TextView) this.findViewById(R.id.xm_unique_tv);
		mViewHolder.sn_tv = (TextView) this.findViewById(R.id.sn_value);
		mViewHolder.d_model_tv = (TextView) this.findViewById(R.id.d_model_value);
		mViewHolder.cloud_state_tv = (TextView) this.findViewById(R.id.cloud_state_value);
		mViewHolder.s_version_tv = (TextView) this.findViewById(R.id.s_version_value);
		mViewHolder.version_tv = (TextView) this.findViewById(R.id.m_version_value);
		mViewHolder.updatetime_tv = (TextView) this.findViewById(R.id.updatetime_value);
		mViewHolder.upgrade_iv = (ImageView) this.findViewById(R.id.upgrade_iv);
		mViewHolder.upgrade_iv.setOnClickListener(this);
		mViewHolder.wait_pb_2 = (ProgressBar) this.findViewById(R.id.wait_pb_2);
		mViewHolder.download_tv = (TextView) this.findViewById(R.id.download_progress_tv);
		mViewHolder.deviceRunTime_tv = (TextView) this.findViewById(R.id.devruntime_value);
		mViewHolder.back_ib = (ImageButton) this.findViewById(R.id.title_btn1);
		mViewHolder.back_ib.setVisibility(View.VISIBLE);
		mViewHolder.back_ib.setImageResource(R.drawable.back);
		mViewHolder.back_ib.setOnClickListener(this);
		mViewHolder.title_tv = (TextView) this.findViewById(R.id.title_name);
		mViewHolder.title_tv.setText(R.string.about_dev);
		mViewHolder.title_tv.setTextColor(Color.BLACK);

		mViewHolder.upgrade_ll = (LinearLayout) this.findViewById(R.id.upgrade_ll);
		this.getLayoutInflater().inflate(R.layout.loading_set,
				null);
		mViewHolder.wait_pb = (ProgressBar) this.findViewById(R.id.wait_pb);
		// A long press on the upgrade-time row opens the file picker for a local upgrade.
		this.findViewById(R.id.upgrade_time_rl).setOnLongClickListener(this);
	}

	private void initData() {
		// Runs only when logged in; with a login id of 0, or a failed system-info query, message 5
		// closes the screen.
		if (GlobalData.mLoginId != 0) {
			getNetSdk().setOnUpgradeListener(onUpgradeLS);
			mDBHelper = DBHelper.getInstance(this);
			// Buffers are sized to the global structs so G.BytesToObj can decode the raw reply
			// into them.
			byte[] buf = new byte[G.Sizeof(GlobalData.mDevInfo)];
			byte[] buf2 = new byte[G.Sizeof(GlobalData.mNatStatusInfo)];
			boolean bret = getNetSdk().H264DVRGetDevConfig2(
					GlobalData.mLoginId,
					MyConfig.SdkConfigType.E_SDK_CONFIG_SYSINFO,
					-1, buf,
					5000, GlobalData.mCurDevType);

			// The NAT status result is not checked; only the system-info result bret decides
			// between message 4 and message 5.
			getNetSdk().H264DVRGetDevConfig2(
					GlobalData.mLoginId,
					MyConfig.SdkConfigType.E_SDK_CONFIG_NAT_STATUS_INFO,
					-1, buf2,
					5000, GlobalData.mCurDevType);
			// Decoding and posting happen under the lock and only while the mark is present, so
			// nothing is written or posted for a screen destroyed during the queries.
			synchronized (mMarkMap) {
				if (bret) {
					if (mMarkMap.containsKey(mMark)) {
						G.BytesToObj(GlobalData.mDevInfo, buf);
						G.BytesToObj(GlobalData.mNatStatusInfo, buf2);
						GetHandler().sendEmptyMessage(4);
					}
				} else if (mMarkMap.containsKey(mMark)) {
					GetHandler().sendEmptyMessage(5);
				}
			}

			mLogManager = LogManager.getInstance(new File(MyPath.getPATH_LOG()
					+ "/log.txt"));
		} else {
			GetHandler().sendEmptyMessage(5);
		}
	}

	/**
	 * Decides which upgrade source to offer by comparing dates with the device build date, then
	 * posts message 2 so the panel matches mDownloadType.
	 */
	private void initUpgrade() {
		mThreads.execute(new Runnable() {

			@Override
			public void run() {
				if (GlobalData.mDevInfo != null) {
					mUpgradelist = new SDK_CloudUpgradeList();
					// devid comes from DataUtils.getCenterStr applied to the software version with
					// 3 and 4; it names the per-device folder under the update path.
					String devid = DataUtils.getCenterStr(
							G.ToString(GlobalData.mDevInfo.st_01_sSoftWareVersion), 3, 4);
					mUpgradeFilePath = MyPath.getPATH_UPDATE() + "/"
							+ devid;
					String update_date = MyUtils.getFileNewest(new File(
							mUpgradeFilePath), true);
					// Only the first ten characters of the build time are kept, the length of a
					// yyyy-MM-dd string, so Date.valueOf can parse it below.
					String old_date = GlobalData.mDevInfo.getBuildTime().substring(0,
							10);
					boolean bret = getNetSdk()
							.H264DVRGetDevConfig(
									GlobalData.mLoginId,
									MyConfig.SdkConfigType.E_SDK_CFG_UPGRADE_VERSION_LIST,
									-1, mUpgradelist, 5000);
					OutputDebug.OutputDebugLogD(MYLOG, "error:"+getNetSdk()
							.GetLastError()); 
					OutputDebug
							.OutputDebugLogD(MYLOG, "update_date:" + update_date
									+ " old_date:" + old_date); 
					// Returns without touching the UI if the screen was destroyed while the
					// blocking list query ran.
					synchronized (mMarkMap) {
						if (!mMarkMap.containsKey(mMark)) 
							return;
					}
					// Both branches run only if the list query succeeded. A dated first cloud
					// entry allows only cloud upgrade (type 2). A cached file is considered only
					// when that entry's date is null. Either way the candidate date must be
					// strictly after the build date; equal dates keep type 0.
					if (bret && GlobalData.mDevInfo != null) {
						if (mUpgradelist.versions[0].date != null) {
							update_date = mUpgradelist.versions[0].date;
							mLogManager.writeLog("old_date:" + old_date);
							mLogManager.writeLog("update_date:" + update_date);
							if (MyUtils.isDate(update_date, "yyyy-MM-dd")
									&& MyUtils.isDate(old_date, "yyyy-MM-dd")) {
								if (Date.valueOf(update_date).after(
										Date.valueOf(old_date))) {// 新版本日期晚于设备固件日期时有效
									mDownloadType = 2;
								}
							}
						} else if (MyUtils.isDate(update_date, "yyyy-MM-dd")
								&& MyUtils.isDate(old_date, "yyyy-MM-dd")) {
							if (Date.valueOf(update_date).after(
									Date.valueOf(old_date))) {// 新版本日期晚于设备固件日期时有效
								// The path becomes update/devid/<newest entry name>. The newest
								// file inside it is used only if its name ends in .bin; then its
								// name is appended and type 1 is set.
								mUpgradeFilePath = MyPath.getPATH_UPDATE()
										+ File.separator + devid
										+ File.separator + update_date;
								update_date = MyUtils.getFileNewest(new File(
										mUpgradeFilePath), false);
								if (update_date != null
										&& update_date.endsWith(".bin")) {
									mDownloadType = 1;
									mUpgradeFilePath += File.separator
											+ update_date;
								}
							}
						}
					}

					// Message 2 is posted even when mDownloadType stays 0, so the wait spinner
					// always clears.
					synchronized (mMarkMap) {
						if (mMarkMap.containsKey(mMark)) {
							GetHandler().sendEmptyMessage(2);
						}
					}
					OutputDebug.OutputDebugLogD(MYLOG, "mDownloadType:" + mDownloadType); 
				}
			}
		});
	}

	/**
	 * Turns SDK callbacks into message 0 text. arg1 is 1 on success and 2 on failure, which
	 * MyHandleMessage treats as the end of the upgrade.
	 */
	private NetSdk.OnUpgradeListener onUpgradeLS = new NetSdk.OnUpgradeListener() {

		@Override
		public void onUpgrade(long lLoginID, long lUpgradechannel,
				int nTotalSize, int nSendSize) {
			OutputDebug.OutputDebugLogD(MYLOG,
					"lUpgradechannel:" + lUpgradechannel + "nTotalSize:"
							+ nTotalSize + "nSendSize:" + nSendSize); 
			Message msg = Message.obtain();
			// For local and cached files, nSendSize -1 means done and -2 means failed. nTotalSize
			// -1 means nSendSize is already a percentage. Otherwise the percentage is computed
			// from byte counts.
			if (mDownloadType == 0 || mDownloadType == 1) {
				if (nSendSize == -1) {
					msg.what = 0;
					msg.obj = getString(R.string.upgrade_ok);
					msg.arg1 = 1;
					GetHandler().sendMessage(msg);
					getNetSdk().CloseUpgradeHandle(mUpgradeHandle);
					if (GlobalData.mDevInfo != null) {
						// After success, the stored upgrade flag for this serial number is set to
						// false in the database.
						mDBHelper.ModifyisUpgrade(
								G.ToString(GlobalData.mDevInfo.st_05_sSerialNumber), false);
					}
				} else if (nSendSize == -2) {
					msg.what = 0;
					msg.obj = getString(R.string.upgrade_error);
					msg.arg1 = 2;
					GetHandler().sendMessage(msg);
					getNetSdk().CloseUpgradeHandle(mUpgradeHandle);
				} else if (nTotalSize == -1) {
					msg.what = 0;
					msg.obj = getString(R.string.upgrade_progress) + ":"
							+ nSendSize + "%";
					GetHandler().sendMessage(msg);
				} else {
					// Multiplying by 100L in long avoids int overflow for files over about 21 MB.
					// Example: 512000 of 2048000 gives 51200000 / 2048000 = 25%.
					int percent = (int) ((nSendSize * 100L / nTotalSize));
					msg.what = 0;
					msg.obj = getString(R.string.send_data) + ":"
							+ percent + "%";
					GetHandler().sendMessage(msg);
				}
			} else if (mDownloadType == 2) {
				// For cloud upgrades the end states come with nTotalSize 0; -2 marks the download
				// phase and -1 the upgrade phase.
				if (nTotalSize == 0 && nSendSize == -2) {
					msg.what = 0;
					msg.obj = getString(R.string.upgrade_error);
					msg.arg1 = 2;
					GetHandler().sendMessage(msg);
					getNetSdk().CloseUpgradeHandle(mUpgradeHandle);
				} else if (nTotalSize == 0 && nSendSize == -1) {
					msg.what = 0;
					msg.obj = getString(R.string.upgrade_ok);
					msg.arg1 = 1;
					GetHandler().sendMessage(msg);
					getNetSdk().CloseUpgradeHandle(mUpgradeHandle);
				} else if (nTotalSize == -2) {
					// Values above 100 are reduced by 100 for display, so 135 shows as 35%.
					int progress = nSendSize > 100 ? (nSendSize - 100)
							: nSendSize;
					msg.what = 0;
					msg.obj = getString(R.string.download_progress) + ":"
							+ progress + "%";
					GetHandler().sendMessage(msg);
				} else if (nTotalSize == -1) {
					int progress = nSendSize > 100 ? (nSendSize - 100)
							: nSendSize;
					msg.what = 0;
					msg.obj = getString(R.string.upgrade_progress) + ":"
							+ progress + "%";
					GetHandler().sendMessage(msg);
				}
			}

		}
	};

	@Override
	public void onDestroy() {
		// The mark is removed first, under the lock, so a pool task that checks it afterwards will
		// not post to a destroyed screen; shutdownNow then interrupts running tasks.
		synchronized (mMarkMap) {
			if (mMarkMap.containsKey(mMark)) {
				mMarkMap.remove(mMark);
			}
		}
		getNetSdk().removeDisConnectLs(this);
		if (mSNCodeBp != null) {
			mSNCodeBp.recycle();
		}
		if (mThreads != null) {
			mThreads.shutdownNow();
			mThreads = null;
		}
		mSNCodeBp = null;
		mUpgradelist = null;
		mbExit = true;
		((XMFamilyApplication) getApplication()).removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Caches the views found once in initLayout.
	 */
	static class ViewHolder {
		TextView xm_unique;
		ImageButton back_ib;
		TextView title_tv;
		ImageView snCode_iv;
		TextView sn_tv;
		TextView d_model_tv;
		TextView cloud_state_tv;
		TextView s_version_tv;
		TextView version_tv;
		TextView updatetime_tv;
		ImageView upgrade_iv;
		TextView deviceRunTime_tv;
		TextView download_tv;
		ProgressBar wait_pb_2;// 版本下载等待
		ProgressBar wait_pb;
		LinearLayout upgrade_ll;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upgrade_iv:
			// Type 0 asks for a file via request code 3, handled in onActivityResult. Types 1 and
			// 2 swap the button for a spinner and start the upgrade off the UI thread. Message 1
			// then checks the handle.
			switch (mDownloadType) {
			case 0:
				Intent it = new Intent(this, FileManagerActivity.class);
				startActivityForResult(it, 3);
				break;
			case 1:
				mViewHolder.upgrade_iv.setVisibility(View.GONE);
				mViewHolder.wait_pb_2.setVisibility(View.VISIBLE);
				mViewHolder.download_tv.setText(R.string.loading);
				mThreads.execute(new Runnable() {

					@Override
					public void run() {
						mUpgradeHandle = getNetSdk().Upgrade(
								GlobalData.mLoginId,
								mUpgradeFilePath, 0, 0);
						GetHandler().sendEmptyMessage(1);
					}
				});

				break;
			case 2:
				mViewHolder.upgrade_iv.setVisibility(View.GONE);
				mViewHolder.wait_pb_2.setVisibility(View.VISIBLE);
				mViewHolder.download_tv.setText(R.string.loading);
				mThreads.execute(new Runnable() {

					@Override
					public void run() {
						// Uses the first entry of the list that initUpgrade fetched, the same
						// entry whose date selected type 2.
						mUpgradeHandle = getNetSdk().UpgradeCloud(
								GlobalData.mLoginId, mUpgradelist.versions[0],
								1, 0);
						OutputDebug.OutputDebugLogD(MYLOG,
								"mUpgradeHandle:" + mUpgradeHandle); 
						GetHandler().sendEmptyMessage(1);
					}
				});

				break;
			}
			break;
		case R.id.title_btn1:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void OnClicked(int id) {

	}

	/**
	 * Toggles the upgrade panel and sets its icon and prompt from mDownloadType, matching what
	 * message 2 shows.
	 */
	public void onShowUpgrade(View v) {
		if (mViewHolder.upgrade_ll.getVisibility() == View.GONE) {
			mViewHolder.upgrade_ll.setVisibility(View.VISIBLE);
			if (mDownloadType == 0) {
				mViewHolder.download_tv.setText(R.string.select_update_file);
				mViewHolder.upgrade_iv.setEnabled(true);
				mViewHolder.upgrade_iv
						.setImageResource(R.drawable.xm_ui_lib_folder);
			} else {
				mViewHolder.download_tv.setText(R.string.click_upadte);
				mViewHolder.upgrade_iv
						.setImageResource(R.drawable.down2_normal);
				mViewHolder.upgrade_iv.setEnabled(true);
			}

		} else {
			mViewHolder.upgrade_ll.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The file picker returns the chosen path in the save_path extra; the upgrade handle is
		// checked in message 1 only if the screen still exists.
		if (requestCode == 3 && resultCode == RESULT_OK) {
			mViewHolder.upgrade_iv.setVisibility(View.GONE);
			mViewHolder.wait_pb_2.setVisibility(View.VISIBLE);
			mUpgradeFilePath = data.getStringExtra("save_path");
			mThreads.execute(new Runnable() {

				@Override
				public void run() {
					mUpgradeHandle = getNetSdk().Upgrade(
							GlobalData.mLoginId,
							mUpgradeFilePath, 0, 0);
					synchronized (mMarkMap) {
						if (mMarkMap.containsKey(mMark)) {
							GetHandler().sendEmptyMessage(1);
						}
					}
				}
			});

		}

	}

	@Override
	public void onDisConnect(int id, long loginid, byte[] ip, long port) {
		// Any disconnect reported by the SDK closes this screen.
		finish();
	}

	@Override
	public void MyHandleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			mViewHolder.download_tv.setText((String) msg.obj);
			// An upgrade that ended, in success or failure, closes all tracked activities and
			// broadcasts what=2 on the connect action.
			if (msg.arg1 == 1 || msg.arg1 == 2) {
				((XMFamilyApplication) getApplication()).removeAllAcitivty();
				Intent it = new Intent("xm.xmfamily.connect.msg");
				it.putExtra("what", 2); // 重启后取消连接操作
				sendBroadcast(it);
			}

			break;
		case 1:
			// A handle of zero or less means the upgrade did not start; the button comes back and
			// the SDK's last error is shown.
			if (mUpgradeHandle <= 0) {
				mViewHolder.upgrade_iv.setVisibility(View.VISIBLE);
				mViewHolder.wait_pb_2.setVisibility(View.GONE);
				mViewHolder.download_tv.setText(getString(R.string.update_f)
						+ getNetSdk().GetLastError());
				OutputDebug.OutputDebugLogD(MYLOG,
						"update_error:" + getNetSdk().GetLastError()); 
				Toast.makeText(About.this, R.string.update_failed,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 2:
			// Hides the spinner that message 4 showed while initUpgrade ran.
			mViewHolder.wait_pb.setVisibility(View.GONE);
			if (mDownloadType == 0) {
				mViewHolder.download_tv.setText(R.string.select_update_file);
				mViewHolder.upgrade_iv.setVisibility(View.VISIBLE);
				mViewHolder.wait_pb_2.setVisibility(View.GONE);
				mViewHolder.upgrade_iv
						.setImageResource(R.drawable.xm_ui_lib_folder);
			} else {
				mViewHolder.upgrade_ll.setVisibility(View.VISIBLE);
				mViewHolder.download_tv.setText(R.string.click_upadte);
				mViewHolder.upgrade_iv
						.setImageResource(R.drawable.down2_normal);
				mViewHolder.upgrade_iv.setVisibility(View.VISIBLE);
				mViewHolder.wait_pb_2.setVisibility(View.GONE);
			}

			break;
		case 3:
			mViewHolder.upgrade_iv.setVisibility(View.GONE);
			mViewHolder.wait_pb_2.setVisibility(View.VISIBLE);
			break;
		case 4:
			onWaitDlgDismiss();
			if (GlobalData.mDevInfo != null) {
				try {
					if (!StringUtils.contrast(G.ToString(GlobalData.mDevInfo.st_05_sSerialNumber), "")) {
						// The bitmap is kept in mSNCodeBp so onDestroy can recycle it; 250 is
						// passed to EncodingHandler with the serial text.
						mSNCodeBp = EncodingHandler
								.createQRCode(G.ToString(GlobalData.mDevInfo.st_05_sSerialNumber),
										250);
						mViewHolder.snCode_iv.setImageBitmap(mSNCodeBp);
					}
				} catch (WriterException e) {
					e.printStackTrace();
				}

				mViewHolder.sn_tv.setText(G.ToString(GlobalData.mDevInfo.st_05_sSerialNumber));
				mViewHolder.d_model_tv.setText(G.ToString(GlobalData.mDevInfo.st_18_sHardWare));
				// Only status values below the label array's length are shown; otherwise the field
				// keeps its layout text.
				if (GlobalData.mNatStatusInfo.st_0_iNatStatus < MyConfig2.Nat_Status_Type_Str.length) {
					mViewHolder.cloud_state_tv
							.setText(MyConfig2.Nat_Status_Type_Str[GlobalData.mNatStatusInfo.st_0_iNatStatus]);
				}
				mViewHolder.s_version_tv.setText(G.ToString(GlobalData.mDevInfo.st_01_sSoftWareVersion));
				mViewHolder.updatetime_tv.setText(GlobalData.mDevInfo.getBuildTime());
				// Run time is read as minutes and split into days, hours and minutes. Example:
				// 1530 gives hour 25, minute 30, then day 1, hour 1. Values under 60 show zero
				// days and zero hours.
				int minute =GlobalData.mDevInfo.st_16_uiDeviceRunTime;
				int hour = 0;
				int day = 0;
				if (minute >= 60) {
					hour = minute / 60;
					minute = minute % 60;
					if (hour > 0) {
						day = hour / 24;
						hour = hour % 24;
					}
				}
				mViewHolder.deviceRunTime_tv.setText(day + getString(R.string.day2) + hour
						+ getString(R.string.hour) + minute
						+ getString(R.string.minute));
				mViewHolder.version_tv.setText("R" + MyUtils.getVersion(getApplicationContext())); 
				mViewHolder.wait_pb.setVisibility(View.VISIBLE);
				if (getNetSdk().GetXMUnique() == 1) {
					mViewHolder.xm_unique.setText(R.string.xm_unique);
				}
				// The upgrade check starts only after the device info has been decoded and shown,
				// because initUpgrade reads the software version and build time.
				initUpgrade();
			}
			break;
		case 5:
			// Reached when there is no login or the system-info query fails; the screen closes
			// after the toast.
			onWaitDlgDismiss();
			Toast.makeText(this, R.string.get_infor_f, Toast.LENGTH_SHORT)
					.show();
			finish();
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {// 本地长按获取升级文件
		Intent it = new Intent(this, FileManagerActivity.class);
		startActivityForResult(it, 3);
		// Forcing type 0 makes later progress callbacks use the local-file rules. Returning false
		// leaves the long press unconsumed.
		mDownloadType = 0;
		return false;
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) {
		// Always returns 0; FunSDK results are not handled on this screen.
		return 0;
	}
}
