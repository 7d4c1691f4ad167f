/*
 * Feeds a popup list of single text rows. setCount sets the number of rows, and setType picks the
 * text: video type names from MyConfig2.videotype_id, or 1-based row numbers. getItem returns the
 * same text getView shows, so a click handler can read the chosen label.
 */
package com.mobile.xmfamily.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mobile.xmfamily.R;
import com.mobile.xmfamily.config.MyConfig2;

/**
 * 简单的单行文字列表 (弹出的选择菜单用)。
 * setType(1): 第 n 行是录像类型名称 MyConfig2.videotype_id[n];
 * 其他类型: 第 n 行显示序号 n+1。行数由 setCount 决定; 超出类型名称个数的行显示第 0 个名称。
 */
public class MyAdapter extends BaseAdapter {
	public static final int TYPE_NUMBER = 0;
	public static final int TYPE_VIDEO = 1;

	private LayoutInflater mInflater;
	private Context mContext;
	private int mType = TYPE_NUMBER;
	private int mCount = 0;

	public MyAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setType(int type) {
		mType = type;
		notifyDataSetChanged();
	}

	public void setCount(int count) {
		// Negative counts become 0; for example, setCount(-3) leaves the list empty.
		mCount = count < 0 ? 0 : count;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		return getText(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private String getText(int position) {
		if (mType == TYPE_VIDEO) {
			int[] ids = MyConfig2.videotype_id;
			int id = position >= 0 && position < ids.length ? ids[position] : ids[0];
			return mContext.getString(id);
		}
		// Any type other than 1 shows numbers: row 0 shows "1" and row 4 shows "5".
		return String.valueOf(position + 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.simplelist, parent, false);
		}
		// Looked up on every call because recycled views carry no holder.
		tv = (TextView) convertView.findViewById(R.id.textView1);
		tv.setText(getText(position));
		return convertView;
	}
}
