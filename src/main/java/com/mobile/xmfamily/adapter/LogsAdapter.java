/*
 * Binds alarm log entries, held through soft references, to three-column rows: the date text and
 * two strings looked up from resource ids in each LogInfo. The constructor keeps the caller's list
 * itself, so changes the caller makes to it show after notifyDataSetChanged. An entry cleared by
 * the garbage collector still counts as a row and shows blank.
 */
package com.mobile.xmfamily.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mobile.xmfamily.R;
import com.mobile.xmfamily.data.LogInfo;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * 报警日志列表: 每行显示时间、报警类型 (字符串资源 id) 和状态 (字符串资源 id)。
 * 列表项是软引用, 已被回收的项显示为空行。
 */
public class LogsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<SoftReference<LogInfo>> mList;

	public LogsAdapter(Context context, ArrayList<SoftReference<LogInfo>> list) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mList = list != null ? list : new ArrayList<SoftReference<LogInfo>>();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	/**
	 * The LogInfo, or null when its soft reference was cleared.
	 */
	@Override
	public LogInfo getItem(int position) {
		SoftReference<LogInfo> ref = mList.get(position);
		// A null slot also yields null, so getView blanks that row instead of failing.
		return ref == null ? null : ref.get();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView time_tv;
		TextView type_tv;
		TextView state_tv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.log_list, parent, false);
			holder = new ViewHolder();
			holder.time_tv = (TextView) convertView.findViewById(R.id.log_time_tv);
			holder.type_tv = (TextView) convertView.findViewById(R.id.log_type_tv);
			holder.state_tv = (TextView) convertView.findViewById(R.id.log_state_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LogInfo info = getItem(position);
		// Every field is set on both branches because a recycled row may still hold another
		// entry's text.
		if (info == null) {
			holder.time_tv.setText("");
			holder.type_tv.setText("");
			holder.state_tv.setText("");
		} else {
			holder.time_tv.setText(info.getLogDate() == null ? "" : info.getLogDate());
			holder.type_tv.setText(getStr(info.getLogType()));
			holder.state_tv.setText(getStr(info.getLogState()));
		}
		return convertView;
	}

	/** A missing (0) or unknown resource id shows nothing. */
	private String getStr(int resId) {
		if (resId == 0)
			return "";
		try {
			return mContext.getString(resId);
		} catch (android.content.res.Resources.NotFoundException e) {
			return "";
		}
	}
}
