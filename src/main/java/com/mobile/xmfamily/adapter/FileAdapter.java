/*
 * Shows remote recording search results, one Bundle per row, and tracks per-row download state in
 * three maps (progress, paused, conversion path) that download threads update through
 * updateProgress and updateFilePath. All three maps share the lock on mProgressMap. Each update
 * posts one shared runnable to the main looper, so the list refreshes on the UI thread. getView
 * copies the row's three values under that lock and chooses what to show from the progress value.
 * The pause button flips the paused state and then tells the listener.
 */
package com.mobile.xmfamily.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile.xmfamily.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * 远程录像文件列表。每行: 开始时间 ("filename")、录像类型 ("filetype")、选择框、下载进度和暂停/继续按钮。
 * 选中的行号保存在 getSelectedFile 返回的 TreeMap 里 (调用者开始下载/播放某行时把它移走)。
 * updateProgress(行, 值): 0..359 下载中 (满刻度 360), 360 下载完成, 1000 转换为 mp4 成功, 1001 转换失败。
 * updateFilePath(行, 路径) 表示该行的文件开始转换为 路径 (可在任意线程调用)。
 * 下载中点按钮暂停 (回调 state 1), 暂停时点按钮继续 (回调 state 2)。
 */
public class FileAdapter extends BaseAdapter {
	public static final int PROGRESS_FULL = 360;
	public static final int CONVERT_OK = 1000;
	public static final int CONVERT_FAILED = 1001;

	/** 下载按钮回调的状态: 1 请求暂停, 2 请求继续 */
	public static final int STATE_PAUSE = 1;
	public static final int STATE_RESUME = 2;

	private LayoutInflater mInflater;
	/**
	 * Filled by copying in setData, so later changes to the caller's list do not show.
	 */
	private final ArrayList<Bundle> mData = new ArrayList<Bundle>();
	private final TreeMap<Integer, Boolean> mSelectedMap = new TreeMap<Integer, Boolean>();
	private final HashMap<Integer, Integer> mProgressMap = new HashMap<Integer, Integer>();
	private final HashMap<Integer, Boolean> mPausedMap = new HashMap<Integer, Boolean>();
	private final HashMap<Integer, String> mPathMap = new HashMap<Integer, String>();
	private OnDownLoadClickListener mOnDownLoadClickLs;
	/**
	 * Bound to the main looper, so the refresh runs on the UI thread even when updates come from
	 * worker threads.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * One shared runnable; each post simply triggers another refresh.
	 */
	private final Runnable mNotifyRun = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};

	public FileAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Shows a new search result; selection and download states start again empty.
	 */
	public void setData(ArrayList<Bundle> data) {
		mData.clear();
		if (data != null)
			mData.addAll(data);
		mSelectedMap.clear();
		synchronized (mProgressMap) {
			mProgressMap.clear();
			mPausedMap.clear();
			mPathMap.clear();
		}
		notifyDataSetChanged();
	}

	/**
	 * The live selection: keys are the selected rows in ascending order.
	 */
	public TreeMap<Integer, Boolean> getSelectedFile() {
		return mSelectedMap;
	}

	public void updateProgress(int position, int progress) {
		synchronized (mProgressMap) {
			mProgressMap.put(position, progress);
			// Reaching 360, or any code above it, ends the download, so a pause flag left for that
			// row is dropped.
			if (progress >= PROGRESS_FULL)
				mPausedMap.remove(position);
		}
		mHandler.post(mNotifyRun);
	}

	public void updateFilePath(int position, String path) {
		synchronized (mProgressMap) {
			// The path alone does not set the state: a row at 360 with a path shows converting
			// until progress becomes 1000 or 1001.
			mPathMap.put(position, path);
		}
		mHandler.post(mNotifyRun);
	}

	public void setOnDownLoadClickListener(OnDownLoadClickListener listener) {
		mOnDownLoadClickLs = listener;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Bundle getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView time_tv;
		TextView type_tv;
		CheckBox sel_cb;
		ProgressBar progress_pb;
		TextView state_tv;
		ImageButton download_btn;
		int position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.filelist, parent, false);
			holder = new ViewHolder();
			holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
			holder.type_tv = (TextView) convertView.findViewById(R.id.filetype);
			holder.sel_cb = (CheckBox) convertView.findViewById(R.id.sel_cb);
			holder.progress_pb = (ProgressBar) convertView.findViewById(R.id.transf_pb);
			holder.state_tv = (TextView) convertView.findViewById(R.id.display_tv);
			holder.download_btn = (ImageButton) convertView.findViewById(R.id.download_btn);
			holder.progress_pb.setMax(PROGRESS_FULL);
			holder.sel_cb.setFocusable(false);
			holder.download_btn.setFocusable(false);
			holder.sel_cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses holder.position, the row this reused view shows now.
					if (holder.sel_cb.isChecked())
						mSelectedMap.put(holder.position, true);
					else
						mSelectedMap.remove(holder.position);
				}
			});
			holder.download_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDownLoadBtnClick(holder.position, v);
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.position = position;

		Bundle item = getItem(position);
		holder.time_tv.setText(item.getString("filename", ""));
		holder.type_tv.setText(item.getString("filetype", ""));
		holder.sel_cb.setChecked(mSelectedMap.containsKey(position));

		Integer progress;
		boolean paused;
		String path;
		synchronized (mProgressMap) {
			progress = mProgressMap.get(position);
			paused = mPausedMap.containsKey(position);
			path = mPathMap.get(position);
		}
		Context context = convertView.getContext();
		// Rows that never got an update show only their time and type.
		if (progress == null) {
			holder.progress_pb.setVisibility(View.GONE);
			holder.download_btn.setVisibility(View.GONE);
			holder.state_tv.setText("");
		} else if (progress < PROGRESS_FULL) {
			holder.progress_pb.setVisibility(View.VISIBLE);
			holder.progress_pb.setProgress(progress);
			holder.download_btn.setVisibility(View.VISIBLE);
			holder.download_btn.setImageResource(paused ? R.drawable.download : R.drawable.download_pause);
			// Example: progress 90 gives 90*100/360 = 25%; the integer division rounds down, so
			// 359 shows 99%.
			holder.state_tv.setText(context.getString(paused ? R.string.pause : R.string.download)
					+ " " + (progress * 100 / PROGRESS_FULL) + "%");
		} else {
			holder.progress_pb.setVisibility(View.GONE);
			holder.download_btn.setVisibility(View.GONE);
			// Values from 361 to 999 behave like 360. 1001 shows failure; 1000, or no path yet,
			// shows completed plus the file name when a path exists; a path with any other value
			// shows converting.
			if (progress == CONVERT_FAILED) {
				holder.state_tv.setText(R.string.transformat_f);
			} else if (progress == CONVERT_OK || path == null) {
				holder.state_tv.setText(context.getString(R.string.download_completed)
						+ (path != null ? " " + new File(path).getName() : ""));
			} else {
				holder.state_tv.setText(R.string.transformatting);
			}
		}
		return convertView;
	}

	private void onDownLoadBtnClick(int position, View v) {
		int state;
		synchronized (mProgressMap) {
			Integer progress = mProgressMap.get(position);
			// Clicks on rows that are not downloading, or have finished, do nothing and never
			// reach the listener.
			if (progress == null || progress >= PROGRESS_FULL)
				return;
			if (mPausedMap.containsKey(position)) {
				mPausedMap.remove(position);
				state = STATE_RESUME;
			} else {
				mPausedMap.put(position, true);
				state = STATE_PAUSE;
			}
		}
		// The row redraws with the new state before the listener is told.
		notifyDataSetChanged();
		if (mOnDownLoadClickLs != null) {
			mOnDownLoadClickLs.onClick(position, state, v);
		}
	}

	public interface OnDownLoadClickListener {
		public void onClick(int pos, int state, View view);
	}
}
