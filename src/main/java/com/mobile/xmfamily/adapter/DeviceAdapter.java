/*
 * Rows come from a list of SearchDeviceInfo that updateData adopts by reference. getView fills
 * each row from that list plus three pieces of adapter state: the delete selection keyed by row,
 * the set of saved serial numbers read from DBHelper while add mode is on, and a cache of decoded
 * snapshots keyed by file path. Check-box and right-button clicks read the row from the
 * ViewHolder, whose position is reset on every bind, so reused rows report the row they now show.
 * deleteData removes selected rows from both the list and the database, and getDevice turns a row
 * into a DevInfo for login.
 */
package com.mobile.xmfamily.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.xmfamily.R;
import com.mobile.xmfamily.db.DBHelper;
import com.mobile.xmfamily.utils.MyPath;
import com.mobile.xmfamily.view.MyCheckBox;
import com.xm.DevInfo;
import com.xm.SearchDeviceInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

/**
 * 设备列表 (保存的设备 / 局域网搜索到的设备)。每行: 设备图标 (摄像机有抓图时用抓图)、名称 (颜色可用 setSSIDColor 改)、IP 或序列号、
 * 删除选择框 (onShowDelete 控制显示) 和右侧按钮。
 * 右侧按钮: onShowAddBtn(true) 时是"添加"按钮 (回调类型 2), 否则 onShowShareBtn(true) 时是"分享"按钮 (回调类型 1)。
 * 添加按钮的 tag 是行号; 设备已保存时它不可用 (显示连接图标), 回调方据此决定是添加还是连接。
 * updateData 直接使用调用者的列表 (不复制), 所以删除会同时从调用者的列表里去掉。
 */
public class DeviceAdapter extends BaseAdapter {
	public static final int TYPE_SHARE = 1;
	public static final int TYPE_ADD = 2;

	private Context mContext;
	private LayoutInflater mInflater;
	private ListView mListView;
	private boolean mbShowThumb;
	private ArrayList<SearchDeviceInfo> mDevList = new ArrayList<SearchDeviceInfo>();
	/**
	 * Keys are selected row numbers; the TreeMap keeps them ascending, which deleteData relies on
	 * to delete from the last row back.
	 */
	private final TreeMap<Integer, Boolean> mDeletePosMap = new TreeMap<Integer, Boolean>();
	/** serial numbers already saved, for the add buttons */
	private final HashSet<String> mSavedSn = new HashSet<String>();
	/**
	 * Holds null for a missing or unreadable file, so containsKey, not the value, tells whether a
	 * path was already tried.
	 */
	private final HashMap<String, Bitmap> mThumbs = new HashMap<String, Bitmap>();
	private int miDelete = View.GONE;
	private boolean mbShare = false;
	private boolean mbAdd = false;
	private boolean mbSelectedAll = false;
	private int mSSIDColor = 0;
	/**
	 * mSSIDColor is applied only after setSSIDColor has set this flag; until then rows keep the
	 * layout's text color, and once set it stays for all rows.
	 */
	private boolean mbSSIDColor = false;
	private OnShareClickListener mOnShareClickLs;
	private DBHelper mDBHelper;

	/**
	 * @param bShowThumb a camera whose snapshot is saved under the temp folder (by serial
	 *                   number) shows that snapshot as its icon
	 */
	public DeviceAdapter(Context context, ListView listView, boolean bShowThumb) {
		mContext = context;
		mListView = listView;
		mbShowThumb = bShowThumb;
		mInflater = LayoutInflater.from(context);
		mDBHelper = DBHelper.getInstance(context);
	}

	class ViewHolder {
		ImageView icon_iv;
		TextView devname_tv;
		TextView ip_tv;
		MyCheckBox sel_cb;
		View right_rl;
		ImageView select_ib;
		int position;
	}

	@Override
	public int getCount() {
		return mDevList == null ? 0 : mDevList.size();
	}

	/**
	 * The SearchDeviceInfo of the row.
	 */
	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= getCount())
			return null;
		return mDevList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_device_list, parent, false);
			holder = new ViewHolder();
			holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon);
			holder.devname_tv = (TextView) convertView.findViewById(R.id.devname_tv);
			holder.ip_tv = (TextView) convertView.findViewById(R.id.ip_tv);
			holder.sel_cb = (MyCheckBox) convertView.findViewById(R.id.sel_cb);
			holder.right_rl = convertView.findViewById(R.id.right_rl);
			holder.select_ib = (ImageView) convertView.findViewById(R.id.select_ib);
			// The box reports the row last given to setPosition, not the row it was inflated for.
			holder.sel_cb.setOnMyClickListener(new MyCheckBox.OnMyClickListener() {
				@Override
				public void onMyClick(View v, int position, boolean bChecked) {
					if (bChecked)
						mDeletePosMap.put(position, true);
					else
						mDeletePosMap.remove(position);
					// Example: with 3 rows, ticking the third after the other two makes the map
					// size 3, so select-all turns true; unticking any one turns it false again.
					mbSelectedAll = getCount() > 0 && mDeletePosMap.size() == getCount();
				}
			});
			// Not focusable, so the list row itself still gets item clicks.
			holder.right_rl.setFocusable(false);
			holder.right_rl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnShareClickLs != null) {
						// The type is chosen at click time from the current mode, so a later
						// onShowAddBtn call changes what existing rows report.
						mOnShareClickLs.onClick(v, holder.position, mbAdd ? TYPE_ADD : TYPE_SHARE);
					}
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Reset on every bind because convertView rows are reused for other positions.
		holder.position = position;
		SearchDeviceInfo info = mDevList.get(position);

		// 名称
		String name = info.HostName;
		// A null or blank host name falls back to the generic device string, and the result is
		// trimmed, so surrounding spaces never show.
		if (name == null || name.trim().length() == 0)
			name = mContext.getString(R.string.device);
		holder.devname_tv.setText(name.trim());
		// IP 或序列号
		if (info.Socketstyle == 2 || info.HostIP == null || info.HostIP.length() == 0)
			holder.ip_tv.setText(info.sSn == null ? "" : info.sSn);
		else
			holder.ip_tv.setText(info.HostIP);
		if (mbSSIDColor) {
			holder.devname_tv.setTextColor(mSSIDColor);
		}

		// 图标
		Bitmap thumb = info.getDevLoginType() == 0 ? getThumb(info.sSn) : null;
		// Only login type 0 tries a snapshot; without one, type 1 shows the socket icon and every
		// other type the monitor icon.
		if (thumb != null)
			holder.icon_iv.setImageBitmap(thumb);
		else
			holder.icon_iv.setImageResource(info.getDevLoginType() == 1 ? R.drawable.connect_socket
					: R.drawable.connect_monitor);

		// 删除选择
		holder.sel_cb.setPosition(position);
		// Hidden boxes (INVISIBLE or GONE) take no room, so the rows do not keep a gap after edit mode.
		holder.sel_cb.setVisibility(miDelete == View.VISIBLE ? View.VISIBLE : View.GONE);
		// The tick comes from the map, not from the reused view, so a recycled row never shows
		// another row's tick.
		holder.sel_cb.setChecked(mDeletePosMap.containsKey(position));

		// 右侧按钮
		holder.select_ib.setTag(Integer.valueOf(position));
		// Add mode takes precedence over share mode when both are on. The Integer tag set just
		// above lets onChangeAddBtn find this button with findViewWithTag.
		if (mbAdd) {
			// A device whose serial is already saved shows the disabled connect icon instead of
			// the add icon.
			boolean saved = info.sSn != null && mSavedSn.contains(info.sSn);
			holder.right_rl.setVisibility(View.VISIBLE);
			holder.select_ib.setEnabled(!saved);
			holder.select_ib.setImageResource(saved ? R.drawable.connect : R.drawable.add);
		} else if (mbShare) {
			holder.right_rl.setVisibility(View.VISIBLE);
			holder.select_ib.setEnabled(true);
			holder.select_ib.setImageResource(R.drawable.share);
		} else {
			holder.right_rl.setVisibility(View.GONE);
		}
		return convertView;
	}

	private Bitmap getThumb(String sn) {
		if (!mbShowThumb || sn == null || sn.length() == 0)
			return null;
		// The snapshot file is the temp folder plus the bare serial number, with no extension.
		String path = MyPath.getPATH_TEMP() + File.separator + sn;
		if (mThumbs.containsKey(path))
			return mThumbs.get(path);
		Bitmap bitmap = null;
		if (new File(path).exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			int sample = 1;
			// Example: a 1280-wide snapshot gives 640, 320 and 160, all >= 160, so sample goes 2,
			// 4, 8; then 1280/16=80 stops the loop, and the image decodes 160 wide. If the bounds
			// read fails, the width is not positive and sample stays 1.
			while (opts.outWidth / (sample * 2) >= 160)
				sample *= 2;
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			bitmap = BitmapFactory.decodeFile(path, opts);
		}
		// A missing or bad file is remembered too, so it is not read again for every row.
		mThumbs.put(path, bitmap);
		return bitmap;
	}

	/**
	 * Uses the caller's list itself.
	 */
	public void updateData(ArrayList<SearchDeviceInfo> data) {
		// A null list keeps the current one but still clears the selection and reloads the saved
		// serials.
		if (data != null) {
			mDevList = data;
		}
		if (mbAdd) {
			loadSavedSn();
		}
		// The selection is stored by row number, so it must be dropped whenever the list changes.
		mDeletePosMap.clear();
		mbSelectedAll = false;
		notifyDataSetChanged();
	}

	private void loadSavedSn() {
		mSavedSn.clear();
		// A synchronous database read, done each time add mode is turned on and on each updateData
		// while it is on.
		ArrayList<DevInfo> saved = mDBHelper.getDevInfo();
		if (saved != null) {
			for (DevInfo d : saved) {
				if (d != null && d.SerialNumber != null)
					mSavedSn.add(d.SerialNumber);
			}
		}
	}

	/**
	 * Empties the list (the caller's list too) and drops cached snapshots.
	 */
	public void clearData() {
		if (mDevList != null)
			mDevList.clear();
		mDeletePosMap.clear();
		mbSelectedAll = false;
		// Not recycled here: a row may still be drawing one until the list lays out again.
		mThumbs.clear();
		notifyDataSetChanged();
	}

	public DevInfo getDevice(int position) {
		if (mDevList == null || position < 0 || position >= mDevList.size())
			return null;
		SearchDeviceInfo info = mDevList.get(position);
		DevInfo devInfo = new DevInfo();
		// Cloud (Socketstyle 2) devices use the serial number as the login address; others use the
		// host IP.
		if (info.Socketstyle == 2) {
			devInfo.Ip = info.sSn;
		} else {
			devInfo.Ip = info.HostIP;
		}
		devInfo.HostIp = info.HostIP;
		devInfo.SerialNumber = info.sSn;
		devInfo.TCPPort = info.TCPPort;
		try {
			// Name and user name become GBK bytes, the encoding ConnectService uses to read the
			// user name back; a missing value becomes an empty array.
			devInfo.DevName = (info.HostName != null ? info.HostName : "").getBytes("GBK");
			devInfo.UserName = (info.UserName != null ? info.UserName : "").getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		devInfo.PassWord = info.PassWord;
		devInfo.Socketstyle = info.Socketstyle;
		devInfo.DeviceType = info.DeviceType;
		devInfo.wifi_ssid = info.wifi_ssid;
		devInfo.Mac = info.sMac;
		return devInfo;
	}

	public void setSSIDColor(int color) {
		mSSIDColor = color;
		mbSSIDColor = true;
		notifyDataSetChanged();
	}

	public void onShowShareBtn(boolean bShow) {
		mbShare = bShow;
		notifyDataSetChanged();
	}

	public void onShowAddBtn(boolean bShow) {
		mbAdd = bShow;
		if (mbAdd)
			loadSavedSn();
		notifyDataSetChanged();
	}

	/**
	 * The device of the row was saved: its add button turns into a connect button.
	 */
	public void onChangeAddBtn(int position) {
		if (mDevList == null || position < 0 || position >= mDevList.size())
			return;
		String sn = mDevList.get(position).sSn;
		if (sn != null)
			mSavedSn.add(sn);
		if (mListView != null) {
			// Matches the Integer tag set in getView; if that row is off screen, nothing matches
			// and only the refresh below updates it.
			View v = mListView.findViewWithTag(Integer.valueOf(position));
			if (v instanceof ImageView) {
				v.setEnabled(false);
				((ImageView) v).setImageResource(R.drawable.connect);
			}
		}
		// The redraw reads mSavedSn, so the row stays a connect button after it is recycled.
		notifyDataSetChanged();
	}

	public void setOnShareClickListener(OnShareClickListener listener) {
		mOnShareClickLs = listener;
	}

	/**
	 * Hiding the boxes (INVISIBLE) also drops the selection.
	 */
	public void onShowDelete(int visibility) {
		miDelete = visibility;
		// Hiding with GONE leaves the selection as it was.
		if (miDelete == View.INVISIBLE) {
			mDeletePosMap.clear();
			mbSelectedAll = false;
		}
		notifyDataSetChanged();
	}

	public void onSelectAll(boolean bSelected) {
		mbSelectedAll = bSelected;
		mDeletePosMap.clear();
		if (bSelected) {
			// Selects rows 0 to count-1; for example, 4 rows give keys 0, 1, 2 and 3.
			for (int i = 0; i < getCount(); i++)
				mDeletePosMap.put(i, true);
		}
		notifyDataSetChanged();
	}

	public boolean isSelectedAll() {
		return mbSelectedAll;
	}

	/**
	 * Removes the selected devices from the list and from the saved devices, last row first so
	 * that earlier positions stay valid.
	 */
	public void deleteData() {
		if (mDevList != null) {
			// Example: with rows 1 and 3 of 5 selected, row 3 is removed first, so index 1 still
			// refers to the same device when it is removed.
			Integer[] keys = mDeletePosMap.keySet().toArray(new Integer[0]);
			for (int i = keys.length - 1; i >= 0; i--) {
				int key = keys[i];
				// Skips keys past the end, which appear if the caller's list shrank after the
				// selection was made.
				if (key < 0 || key >= mDevList.size())
					continue;
				DevInfo devInfo = new DevInfo();
				// The database delete gets only the serial; the other DevInfo fields stay at their
				// defaults.
				devInfo.SerialNumber = mDevList.get(key).sSn;
				mDBHelper.DeleteDevInfo(devInfo);
				// key is an int, so this removes by index, not by object.
				mDevList.remove(key);
			}
		}
		mDeletePosMap.clear();
		mbSelectedAll = false;
		notifyDataSetChanged();
	}

	public interface OnShareClickListener {
		/**
		 * @param type 1 share (saved devices), 2 add/connect (search results)
		 */
		public void onClick(View v, int position, int type);
	}
}
