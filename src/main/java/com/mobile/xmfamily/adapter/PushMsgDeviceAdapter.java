/*
 * Shows devices as rows with an address or serial, a name, an icon and a push-message switch, and
 * reports switch changes through OnPushSwitchListener. Rows are built from a list of
 * SearchDeviceInfo that the adapter uses directly, not a copy. Snapshot icons are decoded once per
 * file and kept in bmp_list until onClear recycles them. getDevice turns a row into a DevInfo, and
 * deleteData removes checked rows from the list and from the database through DBHelper.
 */
package com.mobile.xmfamily.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.xmfamily.R;
import com.mobile.xmfamily.db.DBHelper;
import com.mobile.xmfamily.utils.MyPath;
import com.mobile.xmfamily.utils.OutputDebug;
import com.mobile.xmfamily.view.WiperSwitch;
import com.xm.DevInfo;
import com.xm.SearchDeviceInfo;
import com.xm.utils.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class PushMsgDeviceAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * View.INVISIBLE, so delete mode starts hidden.
	 */
	private int miDelete = View.INVISIBLE;
	private ArrayList<SearchDeviceInfo> devinfolist;
	private TreeMap<Integer, Boolean> mDeletePosMap;
	private boolean bFUEdit = false;
	private boolean bFPEdit = false;
	/**
	 * -1 means no row is selected; getSelectedData then returns null because getDevice rejects
	 * negative positions.
	 */
	public int mSelectedpos = -1;
	/**
	 * Decoded snapshots by file path. A failed decode is stored as null too, so that file is not
	 * decoded again and the row falls back to the monitor icon.
	 */
	private HashMap<String, Bitmap> bmp_list = new HashMap<String, Bitmap>();
	private Integer index = -1;
	private Cursor cursor;
	private OnPushSwitchListener onPushSwitchLs;
	private DBHelper mDBHelper;
	
	class ViewHolder {
		TextView ip_sn_tv;//IP或SN
		ImageView ico_iv;//设备ico
		TextView devname_tv;//设备名称
		WiperSwitch switch_iv;//推送开关
	}

	public PushMsgDeviceAdapter(Context context, ArrayList<SearchDeviceInfo> devinfolist) {
		mContext = context;
		if (devinfolist == null)
			this.devinfolist = new ArrayList<SearchDeviceInfo>();
		else
			this.devinfolist = devinfolist;

		mDeletePosMap = new TreeMap<Integer, Boolean>();
		inflater = LayoutInflater.from(context);
		mDBHelper = DBHelper.getInstance(mContext);
	}

	@Override
	public int getCount() {
		return devinfolist == null?0:devinfolist.size();
	}

	/**
	 * Always returns null, and getItemId always returns 0; rows are reached through getDevice
	 * instead.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.push_msg_dev_list, null);
			holder = new ViewHolder();
			
			holder.ip_sn_tv = (TextView) convertView.findViewById(R.id.ip_sn_tv);
			holder.ico_iv = (ImageView) convertView.findViewById(R.id.ico_iv);
			holder.devname_tv = (TextView) convertView.findViewById(R.id.devname_tv);
			holder.switch_iv = (WiperSwitch) convertView.findViewById(R.id.switch_iv);
			
			// The switch reports the position set on it in getView, not the position it had when
			// it was inflated.
			holder.switch_iv.setOnChangedListener(new WiperSwitch.OnChangedListener() {			
				@Override
				public void OnChanged(WiperSwitch wiperSwitch, int position, boolean checkState) {
					if (null != onPushSwitchLs)
						onPushSwitchLs.onSwitch(wiperSwitch, position, checkState);
				}
			});
			
			// Sizes the switch's layout box to the switch's own drawing size.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.switch_iv.getLayoutParams();
			lp.height = holder.switch_iv.getDrawHeight();
			lp.width = holder.switch_iv.getDrawWidth();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.switch_iv.setPosition(position);
		
		if (devinfolist.get(position).bPushMsg == 1)
			holder.switch_iv.setChecked(true);
		else
			holder.switch_iv.setChecked(false);
		
		// Socketstyle 0 shows HostIP and 2 shows sSn. Any other value sets no text, so a recycled
		// row keeps its earlier text.
		if (devinfolist.get(position).Socketstyle == 0) {
			holder.ip_sn_tv.setText(devinfolist.get(position).HostIP);
		} else if (devinfolist.get(position).Socketstyle == 2) {
			holder.ip_sn_tv.setText(devinfolist.get(position).sSn);
		}
		
		String devname = devinfolist.get(position).HostName;
		if (null != devname) {
			holder.devname_tv.setText(devname);
		} else {
			holder.devname_tv.setText(mContext.getString(R.string.devname));
		}
		
		// Login type 0 shows the saved snapshot at PATH_TEMP/sSn if it exists and decodes, otherwise
		// the monitor icon; type 1 always uses the socket icon.
		if (devinfolist.get(position).getDevLoginType() == 0) {
			if (!StringUtils.contrast(devinfolist.get(position).sSn, "")) {
				String sSn = devinfolist.get(position).sSn;
				String filePath = MyPath.getPATH_TEMP() + "/" + sSn;
				File fP = new File(filePath);
				if (fP.exists()) {
					Bitmap bitmap = null;
					if (!bmp_list.containsKey(filePath)) {
						bitmap = BitmapFactory.decodeFile(filePath);
						
						bmp_list.put(filePath, bitmap);
					} else {
						bitmap = bmp_list.get(filePath);
					}
					
					if (bitmap != null) {
						holder.ico_iv.setImageBitmap(bitmap);
					} else {
						holder.ico_iv.setImageResource(R.drawable.connect_monitor);
					}
				}
				else
					holder.ico_iv.setImageResource(R.drawable.connect_monitor);
			}else
				holder.ico_iv.setImageResource(R.drawable.connect_monitor);
		} else if (devinfolist.get(position).getDevLoginType() == 1) {
			holder.ico_iv.setImageResource(R.drawable.connect_socket);
		}
		return convertView;
	}

	/**
	 * A null argument keeps the current list. Because data is still strongly held during the call,
	 * sr.get() returns that same list. The new list is not shown until the caller calls
	 * notifyDataSetChanged.
	 */
	public void updateData(ArrayList<SearchDeviceInfo> data) {
		if (data != null) {
			SoftReference<ArrayList<SearchDeviceInfo>> sr = new SoftReference<ArrayList<SearchDeviceInfo>>(data);
			if (sr != null) {
				devinfolist = sr.get();
				if (devinfolist == null) {
					devinfolist = data;
				}
			}
		}
	}

	/**
	 * Recycles every cached bitmap before clearing the map, so the views must not display them
	 * again. The device list is cleared in place, which also empties the list the caller passed
	 * in.
	 */
	public void onClear() {
		Iterator<String> iter = bmp_list.keySet().iterator();
		Bitmap bitmap;
		String key;

		while (iter.hasNext()) {
			key = iter.next();
			bitmap = bmp_list.get(key);
			if (bitmap != null) {
				bitmap.recycle();
			}
		}

		if (null != bmp_list) {
			bmp_list.clear();
		}

		if (devinfolist != null) {
			devinfolist.clear();
		}
		
		notifyDataSetChanged();
	}

	public DevInfo getSelectedData() {
		synchronized (devinfolist) {
			// With mSelectedpos at -1 the size test still passes, and getDevice(-1) returns null.
			if (null != devinfolist && devinfolist.size() > mSelectedpos) {
				return getDevice(mSelectedpos);
			}

			return null;
		}
	}

	public int getSelectedId() {
		return mSelectedpos;
	}

	/**
	 * Returns null for a position outside 0 to size - 1. Ip comes from sSn for Socketstyle 2 and
	 * from HostIP for 0; SerialNumber is set from Ip first, but is finally overwritten with sSn.
	 */
	public DevInfo getDevice(int position) {
		DevInfo devInfo = new DevInfo();
		if (devinfolist.size() > position && position >= 0) {
			if (devinfolist.get(position).Socketstyle == 2) {
				devInfo.Ip = devinfolist.get(position).sSn;
			} else if (devinfolist.get(position).Socketstyle == 0) {
				devInfo.Ip = devinfolist.get(position).HostIP;
			}
			devInfo.SerialNumber = devInfo.Ip;
			devInfo.TCPPort = devinfolist.get(position).TCPPort;

			try {
				if (devinfolist.get(position).HostName != null) {
					// Name bytes are GBK; a missing name becomes an empty array.
					devInfo.DevName = devinfolist.get(position).HostName.getBytes("GBK"); // 设备名称
				} else {
					devInfo.DevName = "".getBytes("GBK"); // 设备名称
				}					
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				devInfo.UserName = devinfolist.get(position).UserName.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			devInfo.PassWord = devinfolist.get(position).PassWord;

			devInfo.Socketstyle = devinfolist.get(position).Socketstyle;
			devInfo.SerialNumber = devinfolist.get(position).sSn;
		} else 
			devInfo = null;

		return devInfo;
	}

	/**
	 * Marks every row and never unmarks any; the map is cleared only by
	 * onShowDelete(View.INVISIBLE) or deleteData.
	 */
	public void onSelectAll() {
		if (null == mDeletePosMap)
			return;

		int i = 0;
		for (i = 0; i < devinfolist.size(); i++)
			mDeletePosMap.put(i, true);

		notifyDataSetChanged();
	}

	/**
	 * Hiding delete mode drops all selections.
	 */
	public void onShowDelete(int visibility) {
		miDelete = visibility;
		if (miDelete == View.INVISIBLE) {
			mDeletePosMap.clear();
		}

		notifyDataSetChanged();
	}

	/**
	 * Checked positions come from a TreeMap in ascending order, and each removal moves later rows
	 * up by one. The first key is used as it is; each later key is reduced by how many keys came
	 * before it, so checked 2, 5, 7 are removed as indexes 2, 4, 5.
	 */
	public void deleteData() {
		Iterator<?> iter = mDeletePosMap.keySet().iterator();
		int key;
		int lastkey = -1;
		int count = 0;

		while (iter.hasNext()) {
			key = (Integer) iter.next();
			
			OutputDebug.OutputDebugLogD("MediaAdapter", "key:" + key);
			
			if (lastkey > key || lastkey == -1)
				lastkey = key;
			else {
				// count grows for every key after the first, whether or not the previous key
				// removed a row.
				count++;
				
				OutputDebug.OutputDebugLogD("MediaAdapter", "count:" + count);
				
				key -= count;
				if (key < 0)
					key = Math.abs(key) -1;
			}

			if (key < 0) {
				OutputDebug.OutputDebugLogD("MediaAdapter", "key:" + key);
				break;
			}

			synchronized (devinfolist) {
				if (null != devinfolist && devinfolist.size() > key) {	
					// The database row is matched by serial number alone, since that is the only
					// field set on this DevInfo.
					DevInfo devInfo = new DevInfo();
					devInfo.SerialNumber = devinfolist.get(key).sSn;
					mDBHelper.DeleteDevInfo(devInfo);
					
					devinfolist.remove(key);				
				}
				lastkey = key;
			}
		}

		// All selections are cleared after the pass, including positions that were out of range
		// and skipped.
		mDeletePosMap.clear();

		// 刷新
		if (mDeletePosMap.isEmpty()) {
			notifyDataSetChanged();
		}
	}
	
	public interface OnPushSwitchListener {
		public void onSwitch(WiperSwitch wiperSwitch, int index, boolean checkState);
	}
	
	public void setOnPushSwitchListener(OnPushSwitchListener ls) {
		onPushSwitchLs = ls;
	}
}
