/*
 * Shows a device's disk sizes and free-space ratio, and lets the user format the disk or choose
 * what happens when it is full. On creation a pool thread reads the disk info and the general
 * system config from the device as byte buffers and posts message 2 on success or 3 on failure;
 * MyHandleMessage then fills the text views and the round bar on the UI thread. Formatting posts 0
 * or 1, and a success triggers a fresh read. Changing the radio group rewrites the overwrite field
 * and sends the whole config back, posting 4 or 5. A static mark map shared by all instances stops
 * late background results from touching an activity that has been destroyed.
 */
package com.mobile.xmfamily.devsetting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.basic.G;
import com.lib.MsgContent;
import com.mobile.xmfamily.R;
import com.mobile.xmfamily.XMFamilyApplication;
import com.mobile.xmfamily.view.RoundProgressBar;
import com.ui.base.APP;
import com.ui.base.BaseActivity;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.NetSdk;
import com.xm.SDK_StorageDeviceControl;
import com.xm.javaclass.SDK_CONFIG_NORMAL;
import com.xm.javaclass.SDK_StorageDeviceInformationAll;
import com.xm.utils.FileUtils;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HardDiskInfo extends BaseActivity implements NetSdk.OnDisConnectListener, RadioGroup.OnCheckedChangeListener {
	private static final String MYLOG = "HardDiskInfo";

	private ViewHolder mViewHolder;

	/**
	 * Static, so every open instance shares it, and it also serves as their lock; only the
	 * presence of a key is ever checked, never the Boolean.
	 */
	private static HashMap<Object, Boolean> mMarkMap = new HashMap<Object, Boolean>();
	private long mMark;

	/**
	 * Stays -1 until the first successful read, and covers partition 0 only.
	 */
	private int mScale = -1;// 剩余空间百分比值

	private ExecutorService mThreads;

	private SDK_StorageDeviceInformationAll mStorageDevInfo;
	private SDK_CONFIG_NORMAL mConfig_normal;

	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		mMark = ((XMFamilyApplication) getApplication()).getMarkCount();// 每一个activity有一个唯一的mark值
		mMarkMap.put(mMark, true);
		setContentView(R.layout.harddisk_info);
		setBackEnable(true);
		APP.ListenAllBtns((ViewGroup) this.findViewById(R.id.hard_disk_layout), this);
		APP.ListenAllImageBtns((ViewGroup) this.findViewById(R.id.hard_disk_layout), this);
		((RadioGroup) findViewById(R.id.hdd_rg)).setOnCheckedChangeListener(this);
		setContentTitle(R.string.harddisk_info);
		// Must run before mThreads.execute below, because it creates the thread pool.
		initLayout();

		setWaitDlgInfo(getString(R.string.setting_info));
		onWaitDlgShow();

		mThreads.execute(new Runnable() {

			@Override
			public void run() {
				initData();
			}
		});
	}

	private void initData() {
		if (GlobalData.mLoginId != 0) {
			getNetSdk().setOnDisConnectListener(this);
			onGetDevInfo();
		}
	}

	private void initLayout() {
		mThreads = Executors.newCachedThreadPool();
		mViewHolder = new ViewHolder();
		mViewHolder.roundScale = (RoundProgressBar) findViewById(R.id.round_scale);
	}

	private void onGetDevInfo() {
		mStorageDevInfo = new SDK_StorageDeviceInformationAll();
		// Each buffer is sized to its struct so that G.BytesToObj can fill the object after the
		// call; both reads wait up to 5000 ms.
		byte[] by = new byte[G.Sizeof(mStorageDevInfo)];
		boolean bret = getNetSdk().H264DVRGetDevConfig2(GlobalData.mLoginId,
				MyConfig.SdkConfigType.E_SDK_CONFIG_DISK_INFO, -1, by, 5000, GlobalData.mCurDevType);

		mConfig_normal = new SDK_CONFIG_NORMAL();
		byte[] byNormal = new byte[G.Sizeof(mConfig_normal)];
		// The system config is read only if the disk read worked, so bret is true only when both
		// calls succeed.
		if(bret){
			bret = getNetSdk().H264DVRGetDevConfig2(GlobalData.mLoginId, MyConfig.SdkConfigType.E_SDK_CONFIG_SYSNORMAL, -1, byNormal, 5000, 0);
		}

		// The mark check and the decode share one lock with onDestroy, so nothing is decoded or
		// posted once the activity has removed its mark.
		synchronized (mMarkMap) {
			if (!mMarkMap.containsKey(mMark)) {
				return;
			}
			if (bret) {
				G.BytesToObj(mStorageDevInfo, by);
				G.BytesToObj(mConfig_normal, byNormal);
				GetHandler().sendEmptyMessage(2);
			} else {
				GetHandler().sendEmptyMessage(3);
			}
		}
	}

	private void onSetDevInfo() {
		SDK_StorageDeviceControl storageDevCtrl = new SDK_StorageDeviceControl();
		storageDevCtrl.iAction = 3;// 格式化磁盘
		// The format call waits up to 30000 ms and runs on its own thread rather than the pool;
		// the result comes back as message 0 or 1.
		boolean bret = getNetSdk().H264DVRSetDevConfig(GlobalData.mLoginId,
				MyConfig.SdkConfigType.E_SDK_CONFIG_DISK_MANAGER, -1, storageDevCtrl, 30000);
		if (bret) {
			GetHandler().sendEmptyMessage(0);
		} else {
			GetHandler().sendEmptyMessage(1);
		}
	}

	private void onChangeHDDFull() {
		mThreads.execute(new Runnable() {
			
			@Override
			public void run() {
				// Sends the whole config as last read, with only st_02_iOverWrite changed by
				// onCheckedChanged.
				boolean bret = getNetSdk().H264DVRSetDevConfig2(GlobalData.mLoginId,
						MyConfig.SdkConfigType.E_SDK_CONFIG_SYSNORMAL, -1, G.ObjToBytes(mConfig_normal), 5000, 0);
				if (bret) {
					GetHandler().sendEmptyMessage(4);
				} else {
					GetHandler().sendEmptyMessage(5);
				}
			}
		});
	}
	
	private void onFormat() {
		// The format runs only after OK is pressed in both of the nested confirmation dialogs;
		// Cancel in either one does nothing.
		new AlertDialog.Builder(this)
				.setTitle(R.string.alarm)
				.setMessage(R.string.format_alarm_1)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new AlertDialog.Builder(HardDiskInfo.this)
								.setTitle(R.string.alarm)
								.setMessage(R.string.format_alarm_2)
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										initWaitDlg(false, true, 0);
										setWaitDlgInfo(getString(R.string.formatting));
										onWaitDlgShow();
										new Thread(new Runnable() {

											@Override
											public void run() {
												onSetDevInfo();
											}
										}).start();
										dialog.dismiss();
									}
								}).create().show();
						dialog.dismiss();
					}
				}).create()
				.show();
	}

	@Override
	public void onDestroy() {
		// Once the mark is removed, pending reads drop their results and MyHandleMessage ignores
		// any queued messages.
		synchronized (mMarkMap) {
			if (mMarkMap.containsKey(mMark)) {
				mMarkMap.remove(mMark);
			}
		}
		getNetSdk().removeDisConnectLs(this);
		if (mThreads != null) {
			// shutdownNow interrupts tasks that are still running, and the null keeps this block
			// from running twice.
			mThreads.shutdownNow();
			mThreads = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDisConnect(int id, long loginid, byte[] ip, long port) {
		// Losing the device connection closes the screen.
		finish();
	}

	static class ViewHolder {
		RoundProgressBar roundScale;
	}

	@Override
	public void OnClicked(int id) {
		switch (id) {
		case R.id.title_btn1:
			finish();
			break;
		case R.id.format_btn:
			onFormat();
			break;
		default:
			break;
		}

	}

	@Override
	public void MyHandleMessage(Message msg) {
		// Drops messages that arrive after onDestroy has removed this instance's mark.
		synchronized (mMarkMap) {
			if (!mMarkMap.containsKey(mMark)) {
				return;
			}
		}
		switch (msg.what) {
		case 0: // 格式化硬盘成功
			// Reloads the sizes after formatting, off the UI thread; the outcome comes back as
			// message 2 or 3.
			mThreads.execute(new Runnable() {

				@Override
				public void run() {
					onGetDevInfo();
				}
			});
			Toast.makeText(HardDiskInfo.this, R.string.format_s, Toast.LENGTH_SHORT).show();
			onWaitDlgDismiss();
			break;
		case 1: // 格式化硬盘失败
			Toast.makeText(HardDiskInfo.this, R.string.format_f, Toast.LENGTH_SHORT).show();
			onWaitDlgDismiss();
			break;
		case 2: // 获取硬盘信息
			onWaitDlgDismiss();
			// Partition 0 of the first device gives the video size and partition 1 the picture
			// size; the total and free values add the two partitions together.
			String szVideo = FileUtils
					.FormetFileSize(
							mStorageDevInfo.st_1_vStorageDeviceInfoAll[0].st_2_diPartitions[0].st_03_uiTotalSpace,
							2);
			SetTextView(R.id.video_size, szVideo);
			String szPicture = FileUtils
					.FormetFileSize(
							mStorageDevInfo.st_1_vStorageDeviceInfoAll[0].st_2_diPartitions[1].st_03_uiTotalSpace,
							2);
			SetTextView(R.id.picture_size, szPicture);
			String szTotal = FileUtils
					.FormetFileSize(
							mStorageDevInfo.st_1_vStorageDeviceInfoAll[0].st_2_diPartitions[0].st_03_uiTotalSpace
									+ mStorageDevInfo.st_1_vStorageDeviceInfoAll[0].st_2_diPartitions[1].st_03_uiTotalSpace,
							2);
			SetTextView(R.id.total_size, szTotal);
			String szSurplus = FileUtils
					.FormetFileSize(
							mStorageDevInfo.st_1_vStorageDeviceInfoAll[0].st_2_diPartitions[0].st_04_uiRemainSpace
									+ mStorageDevInfo.st_1_vStorageDeviceInfoAll[0].st_2_diPartitions[1].st_04_uiRemainSpace,
							2);
			SetTextView(R.id.surplus_size, szSurplus);
			if (mStorageDevInfo.st_1_vStorageDeviceInfoAll[0].st_2_diPartitions[0].st_03_uiTotalSpace > 0) {// 有硬盘
				// Integer percent of free space, for example 250 free of 1000 gives 250*100/1000 =
				// 25. The division truncates, so 9 of 1000 gives 0, which is shown as full.
				mScale = mStorageDevInfo.st_1_vStorageDeviceInfoAll[0].st_2_diPartitions[0].st_04_uiRemainSpace
						* 100 / mStorageDevInfo.st_1_vStorageDeviceInfoAll[0].st_2_diPartitions[0].st_03_uiTotalSpace;
				if (mScale == 0) {
					if(mConfig_normal.st_02_iOverWrite == 0){
						SetTextView(R.id.round_content, getString(R.string.memory_full) + "\n"
								+ getString(R.string.stop_write_full));
					} else {
						SetTextView(R.id.round_content, getString(R.string.memory_full) + "\n"
								+ getString(R.string.over_write_full));
					}
				} else if (mScale == 100) {
					SetTextView(R.id.round_content, getString(R.string.very_idle));
				} else {
					SetTextView(R.id.round_content, getString(R.string.video_memory_scale));
				}
				mViewHolder.roundScale.setProgress(mScale);
			} else {
				// A progress of -1 marks that there is no disk, since partition 0 reports no
				// space.
				mViewHolder.roundScale.setProgress(-1);
				SetTextView(R.id.round_content, getString(R.string.have_no_memory_dev));
			}
			
			//录像硬盘满处理(0:停止录像; 1; 总是录像)
			if(mConfig_normal.st_02_iOverWrite == 0){
				((RadioGroup) findViewById(R.id.hdd_rg)).check(R.id.stop_write_rb);
			} else {
				((RadioGroup) findViewById(R.id.hdd_rg)).check(R.id.over_write_rb);
			}
			mLogManager.writeLog("Language:" + mConfig_normal.st_09_iLanguage);
			break;
		case 3: // 获取信息失败
			onWaitDlgDismiss();
			Toast.makeText(HardDiskInfo.this, R.string.get_config_f, Toast.LENGTH_SHORT).show();
			// Without the config there is nothing to show, so the screen closes.
			finish();
			break;
		case 4:
			// After the overwrite mode is saved, refreshes the full-disk text so it names the new
			// mode; it uses mScale from the last read.
			if(mStorageDevInfo.st_1_vStorageDeviceInfoAll[0].st_2_diPartitions[0].st_03_uiTotalSpace > 0){
				if(mScale == 0){
					if(mConfig_normal.st_02_iOverWrite == 0){
						SetTextView(R.id.round_content, getString(R.string.memory_full) + "\n"
								+ getString(R.string.stop_write_full));
					} else {
						SetTextView(R.id.round_content, getString(R.string.memory_full) + "\n"
								+ getString(R.string.over_write_full));
					}
				}
			}
			break;
		}
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) {
		// Returns 0 without acting on the result; this screen gets its data through the NetSdk
		// calls instead.
		return 0;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// 设置硬盘满处理方式
		if(checkedId == R.id.stop_write_rb){
			// Any other checkedId leaves the field unchanged but still resends the config.
			mConfig_normal.st_02_iOverWrite = 0;
		} else if(checkedId == R.id.over_write_rb){
			mConfig_normal.st_02_iOverWrite = 1;
		}
		// Runs on every change, including the one caused by check() in message 2.
		onChangeHDDFull();
	}
}
