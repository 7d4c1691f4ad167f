/*
 * Base list adapter that keeps its own copy of the items and locks on that list for every read and
 * change, so count, lookup and edits may come from different threads. Each change calls
 * notifyDataSetChanged only after the lock is released. Subclasses supply getView.
 */
package com.mobile.xmfamily.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 通用列表适配器基类: 数据保存在自己的列表里(addAll 复制调用者的元素, 不共用调用者的列表),
 * 子类只需实现 getView。增删之后自动刷新。
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {

	private final ArrayList<T> mList = new ArrayList<T>();

	public ArrayAdapter() {
	}

	@Override
	public int getCount() {
		synchronized (mList) {
			return mList.size();
		}
	}

	/**
	 * An index outside the list gives null.
	 */
	@Override
	public T getItem(int position) {
		synchronized (mList) {
			if (position < 0 || position >= mList.size())
				return null;
			return mList.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift when an earlier item is removed.
		return position;
	}

	public void addAll(Collection<? extends T> data) {
		if (data == null)
			return;
		synchronized (mList) {
			mList.addAll(data);
		}
		notifyDataSetChanged();
	}

	public void remove(int position) {
		synchronized (mList) {
			if (position < 0 || position >= mList.size())
				return;
			mList.remove(position);
		}
		notifyDataSetChanged();
	}

	public void clear() {
		synchronized (mList) {
			mList.clear();
		}
		notifyDataSetChanged();
	}
}
