/*
 * Lists a device's timed on/off tasks for a power socket, light or USB output, chosen by the
 * TaskType extra, and lets the user add, edit, delete and save them. The config is loaded on a
 * background thread into mAutoSwitchAll, and when the handler gets the loaded message, initData
 * turns each used slot into two entries at the same index: a display map in mlistItem and a
 * '#'-joined task string in mlistTask. Edits from TaskSetActivity come back through
 * onActivityResult as task strings, which ParseStr turns into display maps. onSave rebuilds the
 * whole config from mlistTask and writes it back to the device.
 */
package com.mobile.xmfamily;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.MsgContent;
import com.mobile.xmfamily.adapter.TaskAdapter;
import com.mobile.xmfamily.dialog.MyAlertDialog;
import com.mobile.xmfamily.utils.MyUtils;
import com.ui.base.APP;
import com.ui.base.BaseActivity;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.javaclass.SDK_AutoSwitchAll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskListActivity extends BaseActivity implements View.OnClickListener {
	private ListView timerList;
	private ImageButton timer_back;
	private TextView timer_title;
	private ImageButton timer_new;
	private MyAlertDialog dialog;
	/**
	 * Display rows for the adapter, one map per task with the keys state, repeat1, repeat2, OnTime
	 * and OffTime. Entry i matches entry i of mlistTask, so every insert or removal is made on
	 * both lists.
	 */
	private ArrayList<HashMap<String, Object>> mlistItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Task strings in the form state#startDays#stopDays#startTime#stopTime, for example
	 * "y#31#96#830#1730". Null until initData runs, and onSave reads only this list, not
	 * mlistItem.
	 */
	private ArrayList<String> mlistTask = null;
	/**
	 * Scratch lists of weekday indexes (0 = Monday up to 6 = Sunday) decoded from a day mask;
	 * initData and ParseStr recreate them for each task.
	 */
	private List<Integer> startdays;
	private List<Integer> stopdays;
	private String taskstr;
	private TaskAdapter mTaskAdapter = null;
	private Button open_but;
	/**
	 * 0, 1 or 2 from the TaskType extra; it picks the config read by the loader thread, the title
	 * in initLayout and the config written in onSave.
	 */
	private int type;
	private String uuId;
	private ImageView timertask_title;
	private Button sure_btn;
	/**
	 * Filled from the loaded JSON on the loader thread and read by initData; each onSave call
	 * replaces it with a fresh object.
	 */
	private SDK_AutoSwitchAll mAutoSwitchAll;
	private long mLoginId;
	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.timerlist);
		// Copied once here. The type 2 read and the type 1 and 2 saves use this copy; the other
		// device calls read GlobalData.mLoginId directly.
		mLoginId = GlobalData.mLoginId;

		type = getIntent().getIntExtra("TaskType", 0);
		System.out.println("type--->" + type);

		sure_btn = (Button) findViewById(R.id.positiveButton);

		APP.ListenAllBtns((ViewGroup) findViewById(R.id.rootPage), this);
		APP.ListenAllImageBtns((ViewGroup) findViewById(R.id.rootPage), this);
		// The wait dialog stays up until MyHandleMessage handles message 100 or 101.
		onWaitDlgShow();
		// The config is fetched off the main thread. initData runs only when message 100 arrives,
		// and that message is sent only when a config string came back; otherwise 101 closes the
		// screen.
		new Thread(new Runnable() {
			public void run() {
				String json = null;
				mAutoSwitchAll = new SDK_AutoSwitchAll();
				
				// Type 0 reads the config by JSON name, while types 1 and 2 use SDK config types.
				// Any other type leaves json null, so nothing is loaded and the screen closes.
				if (type == 0) {
					json = getNetSdk().GetDevConfigJson(GlobalData.mLoginId, "PowerSocket.AutoSwitch", 0, 5000);
					System.out.println("switch_task--->"+json);
				} else if (type == 1) {
					json = getNetSdk().H264DVRGetConfig(GlobalData.mLoginId, MyConfig.SdkConfigType.E_SDK_CFG_AUTOLIGHT, 0, 5000);
				} else if (type == 2) {
					json = getNetSdk().H264DVRGetConfig(mLoginId, MyConfig.SdkConfigType.E_SDK_CFG_USB, 0, 5000);
				}

				if (json != null) {
					// The parsed result replaces the empty object created at the start of run.
					mAutoSwitchAll = MyUtils.JsonToAutoLight(json);
					GetHandler().sendEmptyMessage(100);
				} else {
					GetHandler().sendEmptyMessage(101);
				}
			}
		}).start();

		// The layout and an adapter over the still-empty mlistItem are set up at once; initData
		// fills the list later, and the adapter is then notified.
		initLayout();
	}

	/**
	 * 创建删除dialog
	 * 
	 * @param position: 要删除的任务位置
	 * @return 删除确认对话框
	 */
	private MyAlertDialog CreateDlg(int position) {
		final int pos = position;
		final MyAlertDialog dialog = new MyAlertDialog(this);
		dialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The long-click handler sets a title before showing the dialog. Confirming
				// removes the row at pos from both lists and saves the remaining tasks to the
				// device straight away; onSave returns a positive value on success.
				if (dialog.getTitle() != null) {
					mlistItem.remove(pos);
					mTaskAdapter.notifyDataSetChanged();
					mlistTask.remove(pos);
					if (onSave() > 0) {
						Toast.makeText(TaskListActivity.this, R.string.delete_s, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(TaskListActivity.this, R.string.delete_f, Toast.LENGTH_SHORT).show();
					}

					dialog.dismiss();
				}
			}
		});
		dialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		timertask_title = (ImageView) findViewById(R.id.timertask_title);
		mlistTask = new ArrayList<String>();
		// Reads the first ten config slots. A slot counts as a task when its start day mask, stop
		// day mask or start time is nonzero, so all-zero slots are skipped and a later onSave
		// packs the remaining tasks into slots 0 upward.
		for (int i = 0; i < 10; i++) {
			// Built in the same format that ParseStr and onSave split on '#'.
			StringBuilder taskstr = new StringBuilder();
			if (mAutoSwitchAll.st_0_AutoSwitchParam[i].st_2_nStartDay != 0 || mAutoSwitchAll.st_0_AutoSwitchParam[i].st_3_nStopDay != 0 || mAutoSwitchAll.st_0_AutoSwitchParam[i].st_0_nStartTime != 0) {
				HashMap<String, Object> date = new HashMap<String, Object>();
				startdays = new ArrayList<Integer>();
				stopdays = new ArrayList<Integer>();
				/** 定时激活状态 **/
				if (!mAutoSwitchAll.st_0_AutoSwitchParam[i].st_4_bEnable) {
					date.put("state", "n");
					taskstr.append("n#");
				} else {
					date.put("state", "y");
					taskstr.append("y#");
				}

				/** 开时重复日期 **/
				StringBuilder repeatday = new StringBuilder();
				int setdays = mAutoSwitchAll.st_0_AutoSwitchParam[i].st_2_nStartDay;
				taskstr.append(setdays+"#");
				// Bit n of the mask marks weekday n, with bit 0 as Monday: a mask of 5 (binary
				// 101) yields days 0 and 2, Monday and Wednesday. The do-while tests the low bit
				// once even for a mask of 0, which adds nothing and stops.
				int day_pos = 0;
				do {
					if ((setdays & 0x1) == 1) {
						startdays.add(day_pos);
					}
					day_pos++;
					setdays >>= 1;
				} while (setdays > 0);
				for (Integer j : startdays) {
					if (j == 0) {
						repeatday.append(getString(R.string.monday) + " ");
					} else if (j == 1) {
						repeatday.append(getString(R.string.tuesday) + " ");
					} else if (j == 2) {
						repeatday.append(getString(R.string.wednesday) + " ");
					} else if (j == 3) {
						repeatday.append(getString(R.string.Thursday) + " ");
					} else if (j == 4) {
						repeatday.append(getString(R.string.friday) + " ");
					} else if (j == 5) {
						repeatday.append(getString(R.string.saturday) + " ");
					} else if (j == 6) {
						repeatday.append(getString(R.string.sunday));
					}
				}
				
				date.put("repeat1", repeatday);

				/** 停时重复日期 **/
				StringBuilder repeatday2 = new StringBuilder();
				int setdays2 = mAutoSwitchAll.st_0_AutoSwitchParam[i].st_3_nStopDay;

				taskstr.append(setdays2+"#");

				// Decodes the stop day mask the same way as the start mask above.
				int day_pos2 = 0;
				do {
					if ((setdays2 & 0x1) == 1) {
						stopdays.add(day_pos2);
					}
					day_pos2++;
					setdays2 >>= 1;
				} while (setdays2 > 0);

				for (Integer j : stopdays) {
					if (j == 0) {
						repeatday2.append(getString(R.string.monday) + " ");
					} else if (j == 1) {
						repeatday2.append(getString(R.string.tuesday) + " ");
					} else if (j == 2) {
						repeatday2.append(getString(R.string.wednesday) + " ");
					} else if (j == 3) {
						repeatday2.append(getString(R.string.Thursday) + " ");
					} else if (j == 4) {
						repeatday2.append(getString(R.string.friday) + " ");
					} else if (j == 5) {
						repeatday2.append(getString(R.string.saturday) + " ");
					} else if (j == 6) {
						repeatday2.append(getString(R.string.sunday) + " ");
					}
				}

				date.put("repeat2", repeatday2);

				/** 开时 **/
				String nStartTime = String.valueOf(mAutoSwitchAll.st_0_AutoSwitchParam[i].st_0_nStartTime);

				taskstr.append(nStartTime+"#");

				// Times are HHMM integers: 1830 becomes "18:30", 930 becomes "9:30", 30 becomes
				// "00:30" and 5 becomes "00:05".
				if (nStartTime.length() == 4) {
					date.put("OnTime", nStartTime.substring(0, 2) + ":" + nStartTime.substring(2));
				} else if (nStartTime.length() == 3) {
					date.put("OnTime", nStartTime.substring(0, 1) + ":" + nStartTime.substring(1));
				} else {
					date.put("OnTime", String.format("00:%02d", Integer.parseInt(nStartTime)));
				}
				System.out.println("starttime" + date.get("OnTime"));
				/** 停时 **/
				String nOffTime = String.valueOf(mAutoSwitchAll.st_0_AutoSwitchParam[i].st_1_nStopTime);
				
				taskstr.append(nOffTime+"#");
				
				// The off time uses the same HHMM formatting as the start time.
				if (nOffTime.length() == 4) {
					date.put("OffTime", nOffTime.substring(0, 2) + ":" + nOffTime.substring(2));
				} else if (nOffTime.length() == 3) {
					date.put("OffTime", nOffTime.substring(0, 1) + ":" + nOffTime.substring(1));
				} else {
					date.put("OffTime", String.format("00:%02d", Integer.parseInt(nOffTime)));
				}
				mlistItem.add(date);
				mlistTask.add(taskstr.toString());
			}
		}
		// With no tasks, the empty-list image is shown; onActivityResult hides it again when the
		// first task is added.
		if (mlistItem.size() == 0) {
			if (timertask_title.getVisibility() == View.GONE) {
				timertask_title.setVisibility(View.VISIBLE);
			}
		}
		// The save button is made visible only after the config has loaded.
		sure_btn.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化页面布局
	 */
	private void initLayout() {

		SetImageButtonSrc(R.id.title_btn1, R.drawable.back);
		SetImageButtonSrc(R.id.title_btn5, R.drawable.add);

		findViewById(R.id.title_btn5).setVisibility(View.VISIBLE);

		if (type == 0) {
			SetTextView(R.id.title_name, getString(R.string.power_time_task));
		} else if (type == 1) {
			SetTextView(R.id.title_name, getString(R.string.light_time_task));
		} else if (type == 2) {
			SetTextView(R.id.title_name, getString(R.string.usb_time_task));
		}

		timerList = (ListView) findViewById(R.id.ListView04);

		mTaskAdapter = new TaskAdapter(this, mlistItem);
		timerList.setAdapter(mTaskAdapter);
		timerList.invalidateViews();
		timerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap opens TaskSetActivity with the row's task string and position; the edited
				// task comes back under request code 1 with the same pos extra.
				Intent task_it = new Intent(TaskListActivity.this, TaskSetActivity.class);
				/** 设置 **/
				task_it.putExtra("init", mlistTask.get(position));
				task_it.putExtra("pos", position);
				startActivityForResult(task_it, 1);
			}
		});

		timerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// A long press asks to delete that row; the dialog's OK handler checks for the
				// title set here.
				dialog = CreateDlg(position);
				dialog.setTitle(getString(R.string.deleteTask));
				dialog.show();
				return true;
			}
		});

		sure_btn.setOnClickListener(this);
	}

	/**
	 * Handles the save, back and add buttons registered through APP.ListenAllBtns and
	 * ListenAllImageBtns. Saving returns RESULT_OK with taskset=1 and closes the screen only when
	 * the device accepted the config; on failure the screen stays open.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.positiveButton:
			if (onSave() > 0) {
				Toast.makeText(this, getString(R.string.save_s), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("taskset", 1);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Toast.makeText(this, getString(R.string.save_f), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.title_btn1:
			finish();
			break;
		case R.id.title_btn5:
			// Adding opens TaskSetActivity without extras; the new task string comes back under
			// request code 2.
			Intent it = new Intent(this, TaskSetActivity.class);
			startActivityForResult(it, 2);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				String result_modify = data.getStringExtra("task");
				System.out.println("result_m:" + result_modify);
				// pos falls back to 0 when the extra is absent.
				int position = data.getIntExtra("pos", 0);
				HashMap<String, Object> date_modify = new HashMap<String, Object>();
				date_modify = ParseStr(result_modify);
				/** 先删除原数据 **/
				mlistTask.remove(position);
				mlistTask.add(position, result_modify);
				mlistItem.remove(position);

				mlistItem.add(position, date_modify);
				mTaskAdapter.notifyDataSetChanged();

			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				String result = data.getStringExtra("task");
				System.out.println("result:" + result);
				HashMap<String, Object> date = new HashMap<String, Object>();
				date = ParseStr(result);
				// With 10 rows already listed, 10 + 1 > 10 shows the limit message, and the break
				// also skips the append to mlistTask, so the two lists stay the same length.
				if (mlistItem.size() + 1 > 10) {
					Toast.makeText(TaskListActivity.this, R.string.setting_limits, Toast.LENGTH_SHORT).show();
					break;
				} else {
					if (mlistItem.size() < 10) {
						mlistItem.add(date);
						mTaskAdapter.notifyDataSetChanged();
					}
				}
				/** 刚设置完第一条计划 **/
				if (mlistItem.size() > 0 && timertask_title.getVisibility() == View.VISIBLE) {
					timertask_title.setVisibility(View.GONE);
					sure_btn.setVisibility(View.VISIBLE);
				}

				// Appended after the display map, so both land at the same last index.
				mlistTask.add(result);

			}
			break;
		}
	}

	/**
	 * 字符串解析
	 * 
	 * @param result
	 *            以“#”分隔的任务字符串：状态(y/n)#开时重复日期#停时重复日期#开时#停时
	 * @return 列表项显示用的数据
	 */
	private HashMap ParseStr(String result) {
		// Needs at least five fields, and the two day masks must parse as integers.
		String[] task = result.split("#");
		startdays = new ArrayList<Integer>();
		stopdays = new ArrayList<Integer>();
		HashMap<String, Object> date = new HashMap<String, Object>();

		/** 定时激活状态 **/
		date.put("state", task[0]);
		/** 开时重复日期 **/
		StringBuilder repeatday = new StringBuilder();
		// Day masks decode as in initData: bit 0 is Monday through bit 6 as Sunday.
		int setdays = Integer.parseInt(task[1]);
		int day_pos = 0;
		do {
			if ((setdays & 0x1) == 1) {
				startdays.add(day_pos);
			}
			day_pos++;
			setdays >>= 1;
		} while (setdays > 0);
		for (Integer j : startdays) {
			if (j == 0) {
				repeatday.append(getString(R.string.monday) + " ");
			} else if (j == 1) {
				repeatday.append(getString(R.string.tuesday) + " ");
			} else if (j == 2) {
				repeatday.append(getString(R.string.wednesday) + " ");
			} else if (j == 3) {
				repeatday.append(getString(R.string.Thursday) + " ");
			} else if (j == 4) {
				repeatday.append(getString(R.string.friday) + " ");
			} else if (j == 5) {
				repeatday.append(getString(R.string.saturday) + " ");
			} else if (j == 6) {
				repeatday.append(getString(R.string.sunday));
			}
		}
		
		date.put("repeat1", repeatday);
		/** 停时重复日期 **/
		StringBuilder repeatday2 = new StringBuilder();
		int setdays2 = Integer.parseInt(task[2]);
		int day_pos2 = 0;
		do {
			if ((setdays2 & 0x1) == 1) {
				stopdays.add(day_pos2);
			}
			day_pos2++;
			setdays2 >>= 1;
		} while (setdays2 > 0);

		for (Integer j : stopdays) {
			if (j == 0) {
				repeatday2.append(getString(R.string.monday) + " ");
			} else if (j == 1) {
				repeatday2.append(getString(R.string.tuesday) + " ");
			} else if (j == 2) {
				repeatday2.append(getString(R.string.wednesday) + " ");
			} else if (j == 3) {
				repeatday2.append(getString(R.string.Thursday) + " ");
			} else if (j == 4) {
				repeatday2.append(getString(R.string.friday) + " ");
			} else if (j == 5) {
				repeatday2.append(getString(R.string.saturday) + " ");
			} else if (j == 6) {
				repeatday2.append(getString(R.string.sunday));
			}
		}

		date.put("repeat2", repeatday2);
		/** 处理分时分小于10时，时间存入Date中的数据格式 **/
		System.out.println("task3:" + task[3]);
		// Unlike initData, this splits off the last two digits for any length of three or more:
		// "1730" gives "17:30", "830" gives "8:30", "45" gives "00:45" and "5" gives "00:05".
		if (task[3].length() == 1) {
			date.put("OnTime", "00:0" + task[3]);
		} else if (task[3].length() == 2) {
			date.put("OnTime", "00:" + task[3]);
		} else {
			String OnHour = task[3].substring(0, task[3].length() - 2);
			String OnMin = task[3].substring(task[3].length() - 2);
			date.put("OnTime", OnHour + ":" + OnMin);
		}

		// The off time follows the same rules as the on time.
		if (task[4].length() == 1) {
			date.put("OffTime", "00:0" + task[4]);
		} else if (task[4].length() == 2) {
			date.put("OffTime", "00:" + task[4]);
		} else {
			String OffHour = task[4].substring(0, task[4].length() - 2);
			String OffMin = task[4].substring(task[4].length() - 2);
			date.put("OffTime", OffHour + ":" + OffMin);
		}
		return date;
	}

	/**
	 * Builds a new config from mlistTask, putting task i into slot i with the enable flag from
	 * "y", the two day masks and the HHMM start and stop times, then writes it with the call that
	 * matches type. A positive return means success: type 0 maps a positive SetDevConfigJson
	 * result to 100, types 1 and 2 return the H264DVRSetConfig result as it is, and any other type
	 * returns 0.
	 */
	private int onSave() {
		mAutoSwitchAll = new SDK_AutoSwitchAll();
		
		for (int i = 0; i < mlistTask.size(); i++) {
			String[] taskparam = mlistTask.get(i).split("#");
			System.out.println("Task:" + taskstr);
			if (taskparam[0].equals("y")) {
				mAutoSwitchAll.st_0_AutoSwitchParam[i].st_4_bEnable = true;
			} else {
				mAutoSwitchAll.st_0_AutoSwitchParam[i].st_4_bEnable = false;
			}
			mAutoSwitchAll.st_0_AutoSwitchParam[i].st_2_nStartDay = Integer.parseInt(taskparam[1]);
			mAutoSwitchAll.st_0_AutoSwitchParam[i].st_3_nStopDay = Integer.parseInt(taskparam[2]);
			mAutoSwitchAll.st_0_AutoSwitchParam[i].st_0_nStartTime = Integer.parseInt(taskparam[3]);
			mAutoSwitchAll.st_0_AutoSwitchParam[i].st_1_nStopTime = Integer.parseInt(taskparam[4]);
		}

		int bret = 0;
		if (type == 0) {
			// Each type is serialised under its own config name: PowerSocket.AutoSwitch here,
			// PowerSocket.AutoLight and PowerSocket.AutoUsb below.
			if (getNetSdk().SetDevConfigJson(GlobalData.mLoginId, "PowerSocket.AutoSwitch", 0, MyUtils.AutoSwitchToJson(mAutoSwitchAll, "PowerSocket.AutoSwitch"), 5000) > 0) {
				bret = 100;
			}
		} else if (type == 1) {
			bret = getNetSdk().H264DVRSetConfig(mLoginId, MyConfig.SdkConfigType.E_SDK_CFG_AUTOLIGHT, 0, MyUtils.AutoSwitchToJson(mAutoSwitchAll, "PowerSocket.AutoLight"), 5000);
		} else if (type == 2) {
			bret = getNetSdk().H264DVRSetConfig(mLoginId, MyConfig.SdkConfigType.E_SDK_CFG_USB, 0, MyUtils.AutoSwitchToJson(mAutoSwitchAll, "PowerSocket.AutoUsb"), 5000);
		}
		return bret;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void OnClicked(int id) {
	}

	@Override
	public void MyHandleMessage(Message msg) {
		switch (msg.what) {
		case 100:
			onWaitDlgDismiss();
			initData();
			mTaskAdapter.notifyDataSetChanged();
			break;
		case 101:
			// No config came back, so there is nothing to edit or save.
			onWaitDlgDismiss();
			Toast.makeText(this, R.string.get_config_f, Toast.LENGTH_SHORT).show();
			finish();
			break;
		}
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) {
		return 0;
	}
}
