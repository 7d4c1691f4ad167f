/*
 * Shows a DatePicker inside the shared dialog frame, with Cancel and OK buttons. The chosen day
 * goes back through OnDateSelectedListener. setDate pushes a java.util.Date into the picker, and
 * OK reads the picker back into a new Date.
 */
package com.mobile.xmfamily.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.mobile.xmfamily.R;

import java.util.Date;

public class CalendarDlg extends XMFamilyDialog implements View.OnClickListener {
	private DatePicker mDatePicker;
	private OnDateSelectedListener _dateSelectedLs;

	public CalendarDlg(Context context) {
		super(context);
	}

	@Override
	public void initLayout(Context context) {
		super.initLayout(context);
		mXMDlgHolder.content.setVisibility(View.GONE);
		mXMDlgHolder.content_fl.setVisibility(View.VISIBLE);

		mXMDlgHolder.left_btn.setText(R.string.cancel);
		mXMDlgHolder.right_btn.setText(R.string.ok);

		mXMDlgHolder.left_btn.setVisibility(View.VISIBLE);
		mXMDlgHolder.right_btn.setVisibility(View.VISIBLE);
		mXMDlgHolder.line_tv.setVisibility(View.VISIBLE);
		mXMDlgHolder.prompt_cb.setVisibility(View.GONE);
		mXMDlgHolder.close_iv.setVisibility(View.GONE);

		View layout = LayoutInflater.from(context).inflate(R.layout.calendar,
				null);
		mDatePicker = (DatePicker) layout.findViewById(R.id.datepicker);

		setTitle(R.string.SELECT_DATE);
		setContentView(layout);

		setOnClickListener(this);
	}

	@Override
	public void initData() {
		super.initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			onDismiss();
			break;
		case R.id.right_btn:
			// OK reports and calls onDismiss only when both the picker and a listener exist; with
			// no listener set, pressing OK leaves the dialog open.
			if (mDatePicker != null && _dateSelectedLs != null) {
				// The deprecated Date constructor takes the year minus 1900, a zero-based month
				// and the day. DatePicker's month is also zero-based, so only the year is shifted:
				// a picker year Y becomes Y - 1900.
				_dateSelectedLs.onDate(new Date(mDatePicker.getYear() - 1900,
						mDatePicker.getMonth(), mDatePicker.getDayOfMonth()));
				onDismiss();
			}
			break;
		}
	}

	/**
	 * Relies on initLayout having assigned mDatePicker. A null date leaves the picker unchanged,
	 * and getYear() + 1900 undoes the shift made on OK.
	 */
	public void setDate(Date date) {
		if (date != null)
			mDatePicker.updateDate(date.getYear() + 1900, date.getMonth(),
					date.getDate());
	}

	public void setOnDateSelectedListener(OnDateSelectedListener ls) {
		_dateSelectedLs = ls;
	}

	public interface OnDateSelectedListener {
		public void onDate(Date date);
	}
}
