package com.mobile.xmfamily;

import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.MsgContent;
import com.ui.base.BaseActivity;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.NetSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 插座工作记录. Opened from the socket's device settings. Reads the "PowerSocket.WorkRecord" JSON
 * config of the logged-in socket and shows its energy figures (kWh), working times (minutes, shown
 * as hours and minutes), appliance type and rated power (W).
 *
 * {
 *   "Name": "PowerSocket.WorkRecord",
 *   "PowerSocket.WorkRecord": {
 *     "TotalEnergy": 12.5, "EnergyOfThisMon": 3.2, "EnergyRecently": 0.4,
 *     "TotalTime": 3000, "TimeOfThisMon": 600, "TimeRecently": 45,
 *     "DeviceType": 0, "DevicePower": 300
 *   }
 * }
 */
public class AboutWorkActivity extends BaseActivity implements NetSdk.OnDisConnectListener {
	private static final int GET_S = 0;
	private static final int GET_F = 1;
	/**
	 * A loaded result is posted only while this screen's mark is still present.
	 */
	private static HashMap<Object, Boolean> mMarkMap = new HashMap<Object, Boolean>();
	private long mMark;
	private ExecutorService mThreads;
	private JSONObject mWorkRecord;

	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		mMark = ((XMFamilyApplication) getApplication()).getMarkCount();
		mMarkMap.put(mMark, true);
		setContentView(R.layout.about_record);
		setContentTitle(R.string.workrecord);
		setBackEnable(true);
		mThreads = Executors.newCachedThreadPool();
		getNetSdk().setOnDisConnectListener(this);
		setWaitDlgInfo(getString(R.string.loading));
		onWaitDlgShow();
		mThreads.execute(new Runnable() {

			@Override
			public void run() {
				initData();
			}
		});
	}

	/**
	 * Runs on a worker thread. GET_S fills the views, GET_F closes the screen (no login, no
	 * answer or no work record in it).
	 */
	private void initData() {
		JSONObject record = null;
		if (GlobalData.mLoginId != 0) {
			String json = getNetSdk().H264DVRGetConfig(GlobalData.mLoginId,
					MyConfig.SdkConfigType.E_SDK_CFG_WORKRECORD, -2, 5000);
			if (json != null) {
				try {
					record = new JSONObject(json).optJSONObject("PowerSocket.WorkRecord");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		synchronized (mMarkMap) {
			if (mMarkMap.containsKey(mMark)) {
				mWorkRecord = record;
				GetHandler().sendEmptyMessage(record != null ? GET_S : GET_F);
			}
		}
	}

	private void onShowRecord() {
		setEnergy(R.id.TotalEnergy, "TotalEnergy");
		setEnergy(R.id.EnergyOfThisMon, "EnergyOfThisMon");
		setEnergy(R.id.EnergyRecently, "EnergyRecently");
		setTime(R.id.TotalTime, "TotalTime");
		setTime(R.id.TimeOfThisMon, "TimeOfThisMon");
		setTime(R.id.TimeRecently, "TimeRecently");
		((TextView) findViewById(R.id.DeviceType)).setText(String.valueOf(mWorkRecord.optInt("DeviceType")));
		((TextView) findViewById(R.id.DevicePower)).setText(mWorkRecord.optInt("DevicePower") + "W");
	}

	/**
	 * Energy in kWh with two decimals, e.g. 12.5 gives "12.50" and the unit.
	 */
	private void setEnergy(int id, String key) {
		((TextView) findViewById(id)).setText(String.format("%.2f", mWorkRecord.optDouble(key, 0))
				+ getString(R.string.degree));
	}

	/**
	 * Minutes shown as hours and minutes, e.g. 135 gives "2 h 15 min".
	 */
	private void setTime(int id, String key) {
		long minutes = mWorkRecord.optLong(key, 0);
		((TextView) findViewById(id)).setText((minutes / 60) + getString(R.string.hour)
				+ (minutes % 60) + getString(R.string.minute));
	}

	@Override
	public void OnClicked(int id) {
		switch (id) {
		case R.id.title_btn1:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void MyHandleMessage(Message msg) {
		switch (msg.what) {
		case GET_S:
			onWaitDlgDismiss();
			onShowRecord();
			break;
		case GET_F:
			onWaitDlgDismiss();
			Toast.makeText(this, R.string.get_config_f, Toast.LENGTH_SHORT).show();
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) {
		return 0;
	}

	@Override
	public void onDisConnect(int errorid, long loginid, byte[] ip, long port) {
		finish();
	}

	/**
	 * Removing the mark stops a pending initData from posting its result.
	 */
	@Override
	protected void onDestroy() {
		synchronized (mMarkMap) {
			mMarkMap.remove(mMark);
		}
		getNetSdk().removeDisConnectLs(this);
		if (mThreads != null) {
			mThreads.shutdownNow();
			mThreads = null;
		}
		super.onDestroy();
	}
}
