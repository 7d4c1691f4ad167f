package com.mobile.xmfamily;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.MsgContent;
import com.lib.sdk.struct.AlarmInfo;
import com.mobile.xmfamily.adapter.PushResultAdapter;
import com.mobile.xmfamily.data.LogInfo;
import com.mobile.xmfamily.db.DBHelper;
import com.mobile.xmfamily.dialog.CalendarDlg;
import com.ui.base.BaseActivity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * 推送结果. Lists the alarms pushed for the device whose serial number is in the "sn" extra (from
 * the push settings list or from a tap on the alarm notification). The alarms are the logs that
 * BackgroundServices stored in DBHelper, newest first; all of them show until a day is chosen with
 * the date row, then only that day's.
 *
 * Shares R.layout.log_layout with LogsActivity: this screen shows the date row
 * (rl_push_result_check_val) and lv_push_result, and hides the ListActivity list of LogsActivity.
 */
public class PushResultActivity extends BaseActivity {
	private String mSn;
	private ListView mResultLv;
	private TextView mDateTv;
	private PushResultAdapter mAdapter;
	private ArrayList<AlarmInfo> mAlarmList = new ArrayList<AlarmInfo>();
	private CalendarDlg mCalendar;
	private Date mCurDate;

	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.log_layout);
		setContentTitle(R.string.ALARM_INFO);
		setBackEnable(true);
		View logsList = findViewById(android.R.id.list);
		if (logsList != null) {
			logsList.setVisibility(View.GONE);
		}
		RelativeLayout date_rl = (RelativeLayout) findViewById(R.id.rl_push_result_check_val);
		date_rl.setVisibility(View.VISIBLE);
		date_rl.setOnClickListener(this);
		mDateTv = (TextView) findViewById(R.id.tv_push_result_check_date);
		mDateTv.setText(R.string.all);
		mResultLv = (ListView) findViewById(R.id.lv_push_result);
		mResultLv.setVisibility(View.VISIBLE);
		mAdapter = new PushResultAdapter(this, mAlarmList);
		mResultLv.setAdapter(mAdapter);
		onLoad(getIntent().getStringExtra("sn"));
	}

	/**
	 * A notification tap can bring this screen to the front with another serial number.
	 */
	@Override
	protected void onNewIntent(android.content.Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		onLoad(intent.getStringExtra("sn"));
	}

	private void onLoad(String sn) {
		mSn = sn;
		onShowAlarms();
	}

	/**
	 * Reads the device's logs and keeps those of the chosen day ("yyyy-MM-dd" start of the log
	 * date). Each alarm is numbered by its place among all the device's logs, the oldest being 1.
	 */
	private void onShowAlarms() {
		mAdapter.onClear();
		mAlarmList.clear();
		if (mSn != null) {
			String day = null;
			if (mCurDate != null) {
				day = String.format("%04d-%02d-%02d", mCurDate.getYear() + 1900, mCurDate.getMonth() + 1,
						mCurDate.getDate());
			}
			ArrayList<SoftReference<LogInfo>> logs = DBHelper.getInstance(this).getAllLogInfos(mSn, 0);
			for (int i = 0; i < logs.size(); i++) {
				LogInfo log = logs.get(i).get();
				if (log == null) {
					continue;
				}
				String date = log.getLogDate();
				if (day != null && (date == null || !date.startsWith(day))) {
					continue;
				}
				AlarmInfo info = new AlarmInfo();
				info.setId(logs.size() - i);
				info.setChannel(log.getChannelId());
				info.setStartTime(date);
				if (log.getLogType() != 0) {
					info.setEvent(getString(log.getLogType()));
				}
				if (log.getLogState() != 0) {
					info.setStatus(getString(log.getLogState()));
				}
				mAlarmList.add(info);
			}
		}
		mAdapter.notifyDataSetChanged();
		if (mAlarmList.isEmpty()) {
			Toast.makeText(this, R.string.EE_NOT_FOUND_ALARM_INFO, Toast.LENGTH_SHORT).show();
		}
	}

	private void onSelectDate() {
		if (mCalendar == null) {
			mCalendar = new CalendarDlg(this);
			mCalendar.setOnDateSelectedListener(new CalendarDlg.OnDateSelectedListener() {
				@Override
				public void onDate(Date date) {
					if (date != null) {
						mCurDate = date;
						mDateTv.setText(String.format("%04d-%02d-%02d", date.getYear() + 1900,
								date.getMonth() + 1, date.getDate()));
						onShowAlarms();
					}
				}
			});
			mCalendar.setLayout((int) (mScreenWidth * 0.9), (int) (mScreenHeight * 0.5));
		}
		mCalendar.setDate(mCurDate != null ? mCurDate : new Date());
		mCalendar.onShow();
	}

	@Override
	public void OnClicked(int id) {
		switch (id) {
		case R.id.title_btn1:
			finish();
			break;
		case R.id.rl_push_result_check_val:
			onSelectDate();
			break;
		default:
			break;
		}
	}

	@Override
	public void MyHandleMessage(Message msg) {
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) {
		return 0;
	}

	@Override
	protected void onDestroy() {
		if (mAdapter != null) {
			mAdapter.onClear();
		}
		super.onDestroy();
	}
}
