/*
 * An Android screen for creating or editing one timer task. The task is a '#'-separated string of
 * an enabled flag, a start-day mask, a stop-day mask and two HHMM times. initLayout binds the
 * views and wires the listeners, and when an "init" string is passed it parses it back into the
 * masks, times and widget states. Click handlers and checkbox listeners then keep the shared
 * fields up to date: the weekly masks, the one-time masks, open, close and isCheck. onSave packs
 * the fields for the current mode into a "task" extra and returns it with RESULT_OK, along with
 * the "pos" it received.
 */
package com.mobile.xmfamily;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lib.MsgContent;
import com.ui.base.APP;
import com.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TaskSetActivity extends BaseActivity {
	private ImageButton back_but;

	/**
	 * open_time and close_time show the times as H:MM; the numeric values that get saved live in
	 * open and close.
	 */
	private TextView open_time, close_time, timerset_title;

	/**
	 * Weekly-mode toggle buttons, day1..day7 for the start set and s_day1..s_day7 for the stop
	 * set; each click flips one bit of startday or stopday and swaps the drawable.
	 */
	private ImageButton day1, day2, day3, day4, day5, day6, day7, s_day1,
			s_day2, s_day3, s_day4, s_day5, s_day6, s_day7;

	private Button save;

	private RadioButton repeat_week, repeat_one;

	/**
	 * One-time-mode checkboxes for the start day; the listeners let at most one of the seven stay
	 * checked.
	 */
	private CheckBox day1_rb, day2_rb, day3_rb, day4_rb, day5_rb, day6_rb,
			day7_rb, timeset_en;

	private CheckBox day1_rb_close, day2_rb_close, day3_rb_close,
			day4_rb_close, day5_rb_close, day6_rb_close, day7_rb_close;

	private RadioGroup repeat_select, repeat_one_rg, repeat_one_rg_close;

	private LinearLayout repeat_one_ll, repeat_week_ll;

	private int mPosition;

	/**
	 * Already carries the trailing '#', so onSave appends the start mask directly after it.
	 */
	private String isCheck = "n#";

	/**
	 * Pressed state per weekly button: index 0 is the day7 button, indexes 1 to 6 are day1 to
	 * day6, and index 7 is set only when a loaded mask has bit 7.
	 */
	private boolean[] repeat = new boolean[8];
	private boolean[] s_repeat = new boolean[8];
	private String task, inittask;
	/**
	 * Times packed as HHMM in a long, so 830 is 8:30 and 1730 is 17:30; these defaults are saved
	 * unless a time is picked or loaded.
	 */
	private long open = 830;
	private long close = 1730;
	/**
	 * Weekly masks: bit 0 (1) is the day1 button and bit 6 (64) the day7 button, so day1 plus day3
	 * gives 5; bit 7 (0x80) marks a one-time task.
	 */
	private int startday = 0;
	private int stopday = 0;
	/**
	 * One-time masks: 0x80 plus at most one day bit, e.g. the third box gives 0x84 = 132; 0 until
	 * a box or the one-time radio sets them.
	 */
	private int one_startday = 0;
	private int one_stopday = 0;

	private List<Integer> days;

	private boolean RepeatWeek = true;

	private int PreStopCheckId;

	private ArrayList<Integer> initdays;
	private ArrayList<Integer> initdays_stop;

	/**
	 * Shared by all fourteen one-time checkbox listeners and by the restore code in initLayout; it
	 * must be false again after each batch of programmatic setChecked calls, or real taps would be
	 * ignored.
	 */
	private boolean isUnchecking = false;

	private int PreCheckId = -1;
	private TimePickerDialog mTimeDialog;

	/**
	 * Dispatches clicks by view id: the two time labels open pickers, the fourteen day buttons
	 * toggle mask bits, and the OK button saves.
	 */
	@Override
	public void OnClicked(int id) {
		switch (id) {
		case R.id.title_btn1:
			finish();
			break;
		case R.id.open_time:
			// The picker starts at the current clock time, not at the stored open value.
			Calendar calendar = Calendar.getInstance();
			// 完成监听
			TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker timerPicker, int hourOfDay,
						int minute) {
					open_time.setText(hourOfDay + ":" + String.format("%02d", minute));
					// Packs the picked time as HHMM digits: 8:05 gives "0805", which parses to
					// 805. The label set above reads "8:05".
					open = Long.parseLong(String.format("%02d", hourOfDay)
							+ String.format("%02d", minute));
					System.out.println("open_time:" + open);
				}
			};
			// Uses the 24-hour mode, so hourOfDay arrives as 0 to 23 and the packed value stays
			// within 0 to 2359.
			mTimeDialog = new TimePickerDialog(TaskSetActivity.this,
					timeListener, calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), true);
			mTimeDialog.show();
			break;
		case R.id.close_time:
			Calendar calClose = Calendar.getInstance();
			// 完成监听
			TimePickerDialog.OnTimeSetListener timeCloseListener = new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker timerPicker, int hourOfDay,
						int minute) {
					close_time.setText(hourOfDay + ":" + String.format("%02d", minute));
					// Same HHMM packing as open: 17:30 gives "1730", which parses to 1730.
					close = Long.parseLong(String.format("%02d", hourOfDay)
							+ String.format("%02d", minute));
					System.out.println("close_time:" + close);
				}
			};
			mTimeDialog = new TimePickerDialog(TaskSetActivity.this,
					timeCloseListener, calClose.get(Calendar.HOUR_OF_DAY),
					calClose.get(Calendar.MINUTE), true);
			mTimeDialog.show();
			break;
		// The toggle reads repeat[1] and not the bit itself. Starting from 0, tapping day1 gives
		// 1, tapping day3 gives 5, and tapping day1 again clears bit 0 and leaves 4.
		case R.id.day1:
			if (!repeat[1]) {
				startday = ((startday | 1));
				System.out.println("day1:" + startday);
				repeat[1] = true;
				day1.setBackgroundResource(R.drawable.day1_pressed);
			} else {
				startday = (startday & ~1);
				System.out.println("day1:" + startday);
				repeat[1] = false;
				day1.setBackgroundResource(R.drawable.day1);
			}
			break;
		case R.id.day2:
			if (!repeat[2]) {
				startday = (startday | 2);
				repeat[2] = true;
				day2.setBackgroundResource(R.drawable.day2_pressed);
			} else {
				startday = (startday & ~2);
				repeat[2] = false;
				day2.setBackgroundResource(R.drawable.day2);
			}
			break;
		case R.id.day3:
			if (!repeat[3]) {
				startday = (startday | 4);
				repeat[3] = true;
				day3.setBackgroundResource(R.drawable.day3_pressed);
			} else {
				startday = (startday & ~4);
				repeat[3] = false;
				day3.setBackgroundResource(R.drawable.day3);
			}
			break;
		case R.id.day4:
			if (!repeat[4]) {
				startday = (startday | 8);
				repeat[4] = true;
				day4.setBackgroundResource(R.drawable.day4_pressed);
			} else {
				startday = (startday & ~8);
				repeat[4] = false;
				day4.setBackgroundResource(R.drawable.day4);
			}
			break;
		case R.id.day5:
			if (!repeat[5]) {
				startday = (startday | 16);
				repeat[5] = true;
				day5.setBackgroundResource(R.drawable.day5_pressed);
			} else {
				startday = (startday & ~16);
				repeat[5] = false;
				day5.setBackgroundResource(R.drawable.day5);
			}
			break;
		case R.id.day6:
			if (!repeat[6]) {
				startday = (startday | 32);
				repeat[6] = true;
				day6.setBackgroundResource(R.drawable.day6_pressed);
			} else {
				startday = (startday & ~32);
				repeat[6] = false;
				day6.setBackgroundResource(R.drawable.day6);
			}
			break;
		// The day7 button uses bit 6 (64) but state slot repeat[0], which matches the (j + 1) % 7
		// mapping used when a task is loaded.
		case R.id.day7:
			if (!repeat[0]) {
				startday = (startday | 64);
				repeat[0] = true;
				day7.setBackgroundResource(R.drawable.day7_pressed);
			} else {
				startday = (startday & ~64);
				repeat[0] = false;
				day7.setBackgroundResource(R.drawable.day7);
			}
			break;
		// The stop buttons mirror the start buttons, using stopday and s_repeat with the same bit
		// and index layout.
		case R.id.s_day1:
			if (!s_repeat[1]) {
				stopday = ((stopday | 1));
				System.out.println("day1:" + startday);
				s_repeat[1] = true;
				s_day1.setBackgroundResource(R.drawable.day1_pressed);
			} else {
				stopday = (stopday & ~1);
				System.out.println("day1:" + startday);
				s_repeat[1] = false;
				s_day1.setBackgroundResource(R.drawable.day1);
			}
			break;
		case R.id.s_day2:
			if (!s_repeat[2]) {
				stopday = (stopday | 2);
				s_repeat[2] = true;
				s_day2.setBackgroundResource(R.drawable.day2_pressed);
			} else {
				stopday = (stopday & ~2);
				s_repeat[2] = false;
				s_day2.setBackgroundResource(R.drawable.day2);
			}
			break;
		case R.id.s_day3:
			if (!s_repeat[3]) {
				stopday = (stopday | 4);
				s_repeat[3] = true;
				s_day3.setBackgroundResource(R.drawable.day3_pressed);
			} else {
				stopday = (stopday & ~4);
				s_repeat[3] = false;
				s_day3.setBackgroundResource(R.drawable.day3);
			}
			break;
		case R.id.s_day4:
			if (!s_repeat[4]) {
				stopday = (stopday | 8);
				s_repeat[4] = true;
				s_day4.setBackgroundResource(R.drawable.day4_pressed);
			} else {
				stopday = (stopday & ~8);
				s_repeat[4] = false;
				s_day4.setBackgroundResource(R.drawable.day4);
			}
			break;
		case R.id.s_day5:
			if (!s_repeat[5]) {
				stopday = (stopday | 16);
				s_repeat[5] = true;
				s_day5.setBackgroundResource(R.drawable.day5_pressed);
			} else {
				stopday = (stopday & ~16);
				s_repeat[5] = false;
				s_day5.setBackgroundResource(R.drawable.day5);
			}
			break;
		case R.id.s_day6:
			if (!s_repeat[6]) {
				stopday = (stopday | 32);
				s_repeat[6] = true;
				s_day6.setBackgroundResource(R.drawable.day6_pressed);
			} else {
				stopday = (stopday & ~32);
				s_repeat[6] = false;
				s_day6.setBackgroundResource(R.drawable.day6);
			}
			break;
		// As with day7, bit 6 is tracked in s_repeat[0].
		case R.id.s_day7:
			if (!s_repeat[0]) {
				stopday = (stopday | 64);
				s_repeat[0] = true;
				s_day7.setBackgroundResource(R.drawable.day7_pressed);
			} else {
				stopday = (stopday & ~64);
				s_repeat[0] = false;
				s_day7.setBackgroundResource(R.drawable.day7);
			}
			break;
		// Saving ends the screen, so any pending changes are read from the fields as they are at
		// this moment.
		case R.id.timerset_ok:
			onSave();
			break;
		default:
			break;
		}
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent msgContent) {
		return 0;
	}

	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		// The layout has to be inflated before initLayout calls findViewById; otherwise every
		// lookup would return null.
		setContentView(R.layout.timerset);

		// A null "init" means a new task: the masks stay 0, the times keep their defaults, and the
		// title stays as the new-task text.
		inittask = getIntent().getStringExtra("init");
		mPosition = getIntent().getIntExtra("pos", 0);
		System.out.println("pos:" + mPosition + inittask);

		initLayout();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void MyHandleMessage(Message msg) {

	}

	/**
	 * Binds every view and attaches the listeners first; only then does it restore state from
	 * inittask, so the restore's setChecked calls fire the listeners that are already attached.
	 */
	private void initLayout() {
		SetImageButtonSrc(R.id.title_btn1, R.drawable.back);
		SetTextView(R.id.title_name, getString(R.string.newTask));
		repeat_one_ll = (LinearLayout) findViewById(R.id.repeat_one_ll);
		repeat_week_ll = (LinearLayout) findViewById(R.id.repeat_week_ll);

		if (inittask != null) {
			SetTextView(R.id.title_name, getString(R.string.updateTask));
		}

		repeat_select = (RadioGroup) findViewById(R.id.repeat_pick);
		repeat_week = (RadioButton) findViewById(R.id.repeat_week);
		repeat_one = (RadioButton) findViewById(R.id.repeat_one);
		// The radio listener is attached before repeat_week is checked, so the check below runs it
		// at once; repeat_one_ll and repeat_week_ll are looked up above because that listener uses
		// them.
		repeat_select.setOnCheckedChangeListener(myOnCheckedChangeLs);
		repeat_week.setChecked(true);

		day1_rb = (CheckBox) findViewById(R.id.day1_rb);
		day2_rb = (CheckBox) findViewById(R.id.day2_rb);
		day3_rb = (CheckBox) findViewById(R.id.day3_rb);
		day4_rb = (CheckBox) findViewById(R.id.day4_rb);
		day5_rb = (CheckBox) findViewById(R.id.day5_rb);
		day6_rb = (CheckBox) findViewById(R.id.day6_rb);
		day7_rb = (CheckBox) findViewById(R.id.day7_rb);

		day1_rb_close = (CheckBox) findViewById(R.id.day1_rb_close);
		day2_rb_close = (CheckBox) findViewById(R.id.day2_rb_close);
		day3_rb_close = (CheckBox) findViewById(R.id.day3_rb_close);
		day4_rb_close = (CheckBox) findViewById(R.id.day4_rb_close);
		day5_rb_close = (CheckBox) findViewById(R.id.day5_rb_close);
		day6_rb_close = (CheckBox) findViewById(R.id.day6_rb_close);
		day7_rb_close = (CheckBox) findViewById(R.id.day7_rb_close);

		day1_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// isUnchecking is a re-entrancy guard. The setChecked(false) calls below fire the
				// sibling listeners, which would otherwise reset one_startday to their own day.
				// With the guard, the seven boxes act as a single choice.
				if (isUnchecking)
					return;
				// Rebuilt from 0 each time instead of changed in place, so the start day is always
				// just the box that last changed. Checking the first box gives 0x81 = 129, and
				// unchecking it leaves 0x80.
				one_startday = 0;
				one_startday = (one_startday | 128);
				if (isChecked)
					one_startday = (one_startday | 1);
				else
					one_startday = (one_startday & ~1);
				isUnchecking = true;

				day2_rb.setChecked(false);
				day3_rb.setChecked(false);
				day4_rb.setChecked(false);
				day5_rb.setChecked(false);
				day6_rb.setChecked(false);
				day7_rb.setChecked(false);
				isUnchecking = false;
			}
		});

		day2_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isUnchecking)
					return;
				one_startday = 0;
				one_startday = (one_startday | 0x80);
				if (isChecked)
					one_startday = (one_startday | 2);
				else
					one_startday = (one_startday & ~2);
				isUnchecking = true;

				day1_rb.setChecked(false);
				day3_rb.setChecked(false);
				day4_rb.setChecked(false);
				day5_rb.setChecked(false);
				day6_rb.setChecked(false);
				day7_rb.setChecked(false);
				isUnchecking = false;
			}
		});

		day3_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isUnchecking)
					return;
				one_startday = 0;
				one_startday = (one_startday | 0x80);
				if (isChecked)
					one_startday = (one_startday | 4);
				else
					one_startday = (one_startday & ~4);
				isUnchecking = true;

				day1_rb.setChecked(false);
				day2_rb.setChecked(false);
				day4_rb.setChecked(false);
				day5_rb.setChecked(false);
				day6_rb.setChecked(false);
				day7_rb.setChecked(false);
				isUnchecking = false;
			}
		});

		day4_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isUnchecking)
					return;
				one_startday = 0;
				one_startday = (one_startday | 0x80);
				if (isChecked)
					one_startday = (one_startday | 8);
				else
					one_startday = (one_startday & ~8);
				isUnchecking = true;

				day1_rb.setChecked(false);
				day2_rb.setChecked(false);
				day3_rb.setChecked(false);
				day5_rb.setChecked(false);
				day6_rb.setChecked(false);
				day7_rb.setChecked(false);
				isUnchecking = false;


			}
		});

		day5_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isUnchecking)
					return;
				one_startday = 0;
				one_startday = (one_startday | 0x80);
				if (isChecked)
					one_startday = (one_startday | 0x10);
				else
					one_startday = (one_startday & ~0x10);
				isUnchecking = true;

				day1_rb.setChecked(false);
				day2_rb.setChecked(false);
				day3_rb.setChecked(false);
				day4_rb.setChecked(false);
				day6_rb.setChecked(false);
				day7_rb.setChecked(false);
				isUnchecking = false;


			}
		});

		day6_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isUnchecking)
					return;
				one_startday = 0;
				one_startday = (one_startday | 0x80);
				if (isChecked)
					one_startday = (one_startday | 0x20);
				else
					one_startday = (one_startday & ~0x20);
				isUnchecking = true;

				day1_rb.setChecked(false);
				day2_rb.setChecked(false);
				day3_rb.setChecked(false);
				day4_rb.setChecked(false);
				day5_rb.setChecked(false);
				day7_rb.setChecked(false);
				isUnchecking = false;


			}
		});

		day7_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isUnchecking)
					return;
				one_startday = 0;
				one_startday = (one_startday | 0x80);
				if (isChecked)
					one_startday = (one_startday | 0x40);
				else
					one_startday = (one_startday & ~0x40);
				isUnchecking = true;

				day1_rb.setChecked(false);
				day2_rb.setChecked(false);
				day3_rb.setChecked(false);
				day4_rb.setChecked(false);
				day5_rb.setChecked(false);
				day6_rb.setChecked(false);
				isUnchecking = false;


			}
		});


	    // The stop-day checkboxes repeat the start-day pattern on one_stopday, with the same
	    // isUnchecking guard and the same bit values.
	    day1_rb_close.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isUnchecking)
					return;
				one_stopday = 0;
				one_stopday = (one_stopday | 0x80);
				if (isChecked)
					one_stopday = (one_stopday | 1);
				else
					one_stopday = (one_stopday & ~1);
				isUnchecking = true;

				day2_rb_close.setChecked(false);
				day3_rb_close.setChecked(false);
				day4_rb_close.setChecked(false);
				day5_rb_close.setChecked(false);
				day6_rb_close.setChecked(false);
				day7_rb_close.setChecked(false);
				isUnchecking = false;
			}
		});

		day2_rb_close.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isUnchecking)
					return;
				one_stopday = 0;
				one_stopday = (one_stopday | 0x80);
				if (isChecked)
					one_stopday = (one_stopday | 2);
				else
					one_stopday = (one_stopday & ~2);
				isUnchecking = true;

				day1_rb_close.setChecked(false);
				day3_rb_close.setChecked(false);
				day4_rb_close.setChecked(false);
				day5_rb_close.setChecked(false);
				day6_rb_close.setChecked(false);
				day7_rb_close.setChecked(false);
				isUnchecking = false;
			}
		});

		day3_rb_close.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isUnchecking)
					return;
				one_stopday = 0;
				one_stopday = (one_stopday | 0x80);
				if (isChecked)
					one_stopday = (one_stopday | 4);
				else
					one_stopday = (one_stopday & ~4);
				isUnchecking = true;

				day1_rb_close.setChecked(false);
				day2_rb_close.setChecked(false);
				day4_rb_close.setChecked(false);
				day5_rb_close.setChecked(false);
				day6_rb_close.setChecked(false);
				day7_rb_close.setChecked(false);
				isUnchecking = false;
			}
		});

		day4_rb_close.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isUnchecking)
					return;
				one_stopday = 0;
				one_stopday = (one_stopday | 0x80);
				if (isChecked)
					one_stopday = (one_stopday | 8);
				else
					one_stopday = (one_stopday & ~8);
				isUnchecking = true;

				day1_rb_close.setChecked(false);
				day2_rb_close.setChecked(false);
				day3_rb_close.setChecked(false);
				day5_rb_close.setChecked(false);
				day6_rb_close.setChecked(false);
				day7_rb_close.setChecked(false);
				isUnchecking = false;


			}
		});

		day5_rb_close.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isUnchecking)
					return;
				one_stopday = 0;
				one_stopday = (one_stopday | 0x80);
				if (isChecked)
					one_stopday = (one_stopday | 0x10);
				else
					one_stopday = (one_stopday & ~0x10);
				isUnchecking = true;

				day1_rb_close.setChecked(false);
				day2_rb_close.setChecked(false);
				day3_rb_close.setChecked(false);
				day4_rb_close.setChecked(false);
				day6_rb_close.setChecked(false);
				day7_rb_close.setChecked(false);
				isUnchecking = false;


			}
		});

		day6_rb_close.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isUnchecking)
					return;
				one_stopday = 0;
				one_stopday = (one_stopday | 0x80);
				if (isChecked)
					one_stopday = (one_stopday | 0x20);
				else
					one_stopday = (one_stopday & ~0x20);
				isUnchecking = true;

				day1_rb_close.setChecked(false);
				day2_rb_close.setChecked(false);
				day3_rb_close.setChecked(false);
				day4_rb_close.setChecked(false);
				day5_rb_close.setChecked(false);
				day7_rb_close.setChecked(false);
				isUnchecking = false;


			}
		});

		day7_rb_close.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isUnchecking)
					return;
				one_stopday = 0;
				one_stopday = (one_stopday | 0x80);
				if (isChecked)
					one_stopday = (one_stopday | 0x40);
				else
					one_stopday = (one_stopday & ~0x40);
				isUnchecking = true;

				day1_rb_close.setChecked(false);
				day2_rb_close.setChecked(false);
				day3_rb_close.setChecked(false);
				day4_rb_close.setChecked(false);
				day5_rb_close.setChecked(false);
				day6_rb_close.setChecked(false);
				isUnchecking = false;


			}
		});	
		// isCheck mirrors this box as "y#" or "n#", and onSave copies it to the front of the task
		// string.
		timeset_en = (CheckBox) findViewById(R.id.timeset_en);
		timeset_en
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							isCheck = "y#";
						else
							isCheck = "n#";
					}
				});

		day1 = (ImageButton) findViewById(R.id.day1);
		day2 = (ImageButton) findViewById(R.id.day2);
		day3 = (ImageButton) findViewById(R.id.day3);
		day4 = (ImageButton) findViewById(R.id.day4);
		day5 = (ImageButton) findViewById(R.id.day5);
		day6 = (ImageButton) findViewById(R.id.day6);
		day7 = (ImageButton) findViewById(R.id.day7);

		s_day1 = (ImageButton) findViewById(R.id.s_day1);
		s_day2 = (ImageButton) findViewById(R.id.s_day2);
		s_day3 = (ImageButton) findViewById(R.id.s_day3);
		s_day4 = (ImageButton) findViewById(R.id.s_day4);
		s_day5 = (ImageButton) findViewById(R.id.s_day5);
		s_day6 = (ImageButton) findViewById(R.id.s_day6);
		s_day7 = (ImageButton) findViewById(R.id.s_day7);

		save = (Button) findViewById(R.id.timerset_ok);

		open_time = (TextView) findViewById(R.id.open_time);

		close_time = (TextView) findViewById(R.id.close_time);

		// The labels are wired here by hand; the loop below attaches this activity to the Button
		// and ImageButton children of MainLayoutID through the APP helpers.
		open_time.setOnClickListener(this);
		close_time.setOnClickListener(this);

		ViewGroup mainVG = (ViewGroup) findViewById(R.id.MainLayoutID);
		if (mainVG != null) {
			APP.ListenAllBtns(mainVG, TaskSetActivity.this);
			APP.ListenAllImageBtns(mainVG, TaskSetActivity.this);
		}

		// init format: enabled#startday#stopday#open#close
		if (inittask != null) {
			// The loaded string must have at least five '#'-separated fields, and fields 1 to 4
			// must be integers; otherwise indexing or the parse calls throw.
			String[] task = inittask.split("#");
			initdays = new ArrayList<Integer>();
			initdays_stop = new ArrayList<Integer>();
			if (task[0].equals("y")) {
				timeset_en.setChecked(true);
				// Also set directly, because setChecked fires the listener only when the checked
				// state changes.
				isCheck = "y#";
			} else {
				timeset_en.setChecked(false);
				isCheck = "n#";
			}
			// The loaded mask is kept in startday, so weekly mode saves it unchanged unless day
			// buttons are tapped.
			startday = Integer.parseInt(task[1]);
			int init_startday = startday;
			int day_pos = 0;
			// Collects the positions of the set bits from low to high. 0x85 = 133 gives [0, 2, 7],
			// and 0 gives an empty list, since the do-while checks bit 0 once and then stops.
			do {
				if ((init_startday & 0x01) == 0x01) {
					initdays.add(day_pos);
				}
				day_pos++;
			} while ((init_startday >>= 1) > 0);

			// For [0, 2, 7]: repeat[1] and repeat[3] become true and the day1 and day3 buttons
			// show as pressed; the day1 box and then the day3 box are checked, which leaves
			// one_startday at 0x84; and bit 7 switches the screen to one-time mode.
			for (Integer j : initdays) {
				repeat[j < 7 ? (j + 1) % 7 : j] = true; // bit j is the day button that the clicks track in repeat[(j + 1) % 7]

				if (j == 0) {
					// This setChecked fires the day listener while isUnchecking is false. The listener
					// rewrites one_startday to 0x80 plus this day and unchecks the others, which
					// is how a one-time task gets its one_startday back. Positions arrive in
					// ascending order, so bit 7 is always handled last.
					day1_rb.setChecked(true);
					day1.setBackgroundResource(R.drawable.day1_pressed);
				} else if (j == 1) {
					day2_rb.setChecked(true);
					day2.setBackgroundResource(R.drawable.day2_pressed);
				} else if (j == 2) {
					day3_rb.setChecked(true);
					day3.setBackgroundResource(R.drawable.day3_pressed);
				} else if (j == 3) {
					day4_rb.setChecked(true);
					day4.setBackgroundResource(R.drawable.day4_pressed);
				} else if (j == 4) {
					day5_rb.setChecked(true);
					day5.setBackgroundResource(R.drawable.day5_pressed);
				} else if (j == 5) {
					day6_rb.setChecked(true);
					day6.setBackgroundResource(R.drawable.day6_pressed);
				} else if (j == 6) {
					day7_rb.setChecked(true);
					day7.setBackgroundResource(R.drawable.day7_pressed);
				} else	if (j == 7) {
						// Checking repeat_one also runs myOnCheckedChangeLs, which ORs 0x80 into
						// the one-time masks; RepeatWeek and the layout visibility are still set
						// here directly as well.
						repeat_one.setChecked(true);
						RepeatWeek = false;
						repeat_one_ll.setVisibility(View.VISIBLE);
						repeat_week_ll.setVisibility(View.GONE);
				}
			}
			// In weekly mode, the one-time boxes ticked by the loop above are cleared again.
			// isUnchecking keeps their listeners from running.
			if (RepeatWeek == true) {
				isUnchecking = true;
				day1_rb.setChecked(false);
				day2_rb.setChecked(false);
				day3_rb.setChecked(false);
				day4_rb.setChecked(false);
				day5_rb.setChecked(false);
				day6_rb.setChecked(false);
				day7_rb.setChecked(false);
				isUnchecking = false;
			}

			// Parsed the same way as the start mask, and read only after RepeatWeek has been
			// settled by the start-mask pass.
			stopday = Integer.parseInt(task[2]);
			int init_stopday = stopday;
			int stopDayPos = 0;
			do {
				if ((init_stopday & 0x01) == 0x01) {
					initdays_stop.add(stopDayPos);
				}
				stopDayPos++;
			} while ((init_stopday >>= 1) > 0);

			// Same bit-to-slot mapping as the start loop, applied to s_repeat and the stop
			// widgets.
			for (Integer j : initdays_stop) {
				s_repeat[j < 7 ? (j + 1) % 7 : j] = true;

				if (j == 0) {
					day1_rb_close.setChecked(true);
					s_day1.setBackgroundResource(R.drawable.day1_pressed);
				} else if (j == 1) {
					day2_rb_close.setChecked(true);					
					s_day2.setBackgroundResource(R.drawable.day2_pressed);
				} else if (j == 2) {
					day3_rb_close.setChecked(true);					
					s_day3.setBackgroundResource(R.drawable.day3_pressed);
				} else if (j == 3) {
					day4_rb_close.setChecked(true);
					s_day4.setBackgroundResource(R.drawable.day4_pressed);
				} else if (j == 4) {
					day5_rb_close.setChecked(true);					
					s_day5.setBackgroundResource(R.drawable.day5_pressed);
				} else if (j == 5) {
					day6_rb_close.setChecked(true);					
					s_day6.setBackgroundResource(R.drawable.day6_pressed);
				} else if (j == 6) {
					day7_rb_close.setChecked(true);					
					s_day7.setBackgroundResource(R.drawable.day7_pressed);
				} else	if (j == 7) {
					// Here bit 7 only checks the radio; if the radio changes state, its listener
					// is what turns RepeatWeek off.
					repeat_one.setChecked(true);
				}
				// Runs once per collected stop bit. isUnchecking is set, so one_stopday keeps the value
				// the listeners gave it.
				if (RepeatWeek == true) {
					isUnchecking = true;
					day1_rb_close.setChecked(false);
					day2_rb_close.setChecked(false);
					day3_rb_close.setChecked(false);
					day4_rb_close.setChecked(false);
					day5_rb_close.setChecked(false);
					day6_rb_close.setChecked(false);
					day7_rb_close.setChecked(false);
					isUnchecking = false;
				}

		    }
			open_time.setText(task[3]);
			close_time.setText(task[4]);
			// The saved values are the raw HHMM numbers; the two blocks below only reformat the
			// labels.
			open = Long.parseLong(task[3]);
			close = Long.parseLong(task[4]);

			// Splits off the last two digits as minutes: "805" shows as 8:05, "1730" as 17:30,
			// "30" as 00:30 and "5" as 00:05.
			if(task[3].length() ==1){
				open_time.setText("00:0"+task[3]);
			}else if(task[3].length() ==2){
				open_time.setText("00:"+task[3]);
			}else{
			open_time.setText(task[3].substring(0, task[3].length()-2)+":"+task[3].substring(task[3].length()-2));
			}
			if(task[4].length() ==1){
				close_time.setText("00:0"+task[4]);
			}else if(task[4].length() ==2){
				close_time.setText("00:"+task[4]);
			}else{
			close_time.setText(task[4].substring(0, task[4].length()-2)+":"+task[4].substring(task[4].length()-2));
			}
		}
	}

	/**
	 * Switching modes leaves the other mode's day bits in place, so switching back brings back the
	 * earlier choice.
	 */
	RadioGroup.OnCheckedChangeListener myOnCheckedChangeLs = new RadioGroup.OnCheckedChangeListener() {

		/*
		 * 重写事件监听器
		 * 
		 * @see RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.
		 * widget.RadioGroup, int)
		 */
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.repeat_week) {
				// Clears the one-time flag so a saved weekly mask has no bit 7; a loaded mask of
				// 133, for example, becomes 5.
				startday &= ~0x80;
				stopday &= ~0x80;
				RepeatWeek = true;
				repeat_one_ll.setVisibility(View.GONE);
				repeat_week_ll.setVisibility(View.VISIBLE);
			} else if (checkedId == R.id.repeat_one) {
				// Sets the flag even before any box is ticked, so a one-time save with no day
				// picked still sends 128.
				one_startday |= 0x80;
				one_stopday |= 0x80;
				RepeatWeek = false;
				repeat_one_ll.setVisibility(View.VISIBLE);
				repeat_week_ll.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Builds flag#start#stop#open#close from the fields of the current mode. For example, an
	 * enabled weekly task with start 5, stop 64 and 8:30 to 17:30 gives "y#5#64#830#1730".
	 */
	private void onSave() {
		Intent intent = new Intent();
		if (RepeatWeek == true) {
			intent.putExtra("task", isCheck + startday + "#"+ stopday + "#" + open + "#"
					+ close);
		} else {
			// In one-time mode, a disabled task on the third box at 8:05 to 17:30 with stop 0x88
			// gives "n#132#136#805#1730".
			intent.putExtra("task", isCheck + one_startday + "#"+ one_stopday + "#" + open + "#"
					+ close);
		}
	
		// Sent back unchanged from the "pos" extra, or 0 if none was given.
		intent.putExtra("pos", mPosition);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
