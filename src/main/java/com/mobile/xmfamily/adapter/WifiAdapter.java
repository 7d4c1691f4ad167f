/*
 * Lists Wi-Fi scan results, each with its SSID, a signal icon that also marks secured networks,
 * and a device logo chosen from the SSID. The row matching the current SSID is marked when
 * MyWifiManager treats that SSID as a device hotspot. One selection is kept as an index into the
 * results: setItemSelected toggles it and getSelectedData returns the matching ScanResult.
 */
package com.mobile.xmfamily.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.xmfamily.R;
import com.mobile.xmfamily.config.MyConfig2;
import com.xm.utils.MyWifiManager;

import java.util.List;

public class WifiAdapter extends BaseAdapter{
	private Context mContext;
	private List<ScanResult> mWifResult;
	private LayoutInflater mInflater;
	private String mCur_ssid;
	private int mSSIDColor;
	public int mSelectedpos = -1;
	private boolean mSelected = false;
	
	public WifiAdapter(Context contx, List<ScanResult> results, String curss) {
		mContext = contx;
		mCur_ssid = curss;
		if (mContext!=null) 
			mInflater = LayoutInflater.from(mContext);		
		mWifResult = results;
	}
	
	public void setData(List<ScanResult> rst) {
		mWifResult = rst;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		if (mWifResult!=null) {
			return mWifResult.size();
		}
		return 0;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.wifilist_item, null);
			holder = new ViewHolder();
			holder.logo_iv = (ImageView) convertView.findViewById(R.id.logo_iv);
			holder.ssid_tv = (TextView) convertView.findViewById(R.id.ssidtv);
			holder.state_tv = (TextView) convertView.findViewById(R.id.state_tv);
			holder.level_iv = (ImageView) convertView.findViewById(R.id.leveliv);
			// The custom color is applied only when a row is first inflated, so setSSIDColor
			// reaches every row only if called before rows exist; 0 keeps the layout's color.
			if (mSSIDColor!=0) {
				holder.ssid_tv.setTextColor(mSSIDColor);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ScanResult rst = mWifResult.get(position);
		if (rst!=null) {
			holder.ssid_tv.setText(rst.SSID);
			
			// Type 0, with none of WEP, PSK or EAP in the capabilities, picks the unlocked icon
			// set.
			if (WifiAdapter.getSecurity(rst)==0) {
				WifiStrengthShow(holder.level_iv, mWifResult.get(position).level, false);
			}else {
				WifiStrengthShow(holder.level_iv, mWifResult.get(position).level, true);
			}
		}
		
		int dev_ap_type = MyWifiManager.getXMDeviceAPType(rst.SSID);
		// The AP type indexes the logo table; -1 or an index past its end clears the logo so a
		// recycled row shows none.
		if (dev_ap_type!=-1&&dev_ap_type<MyConfig2.DEV_AP_LOGO.length) {
			holder.logo_iv.setImageResource(MyConfig2.DEV_AP_LOGO[dev_ap_type]);
		}else {
			holder.logo_iv.setImageDrawable(null);
		}
		
		if (MyWifiManager.isXMDeviceWifi(mCur_ssid)&&(mCur_ssid.equals(rst.SSID))) {
			holder.state_tv.setVisibility(View.VISIBLE);
		}else {
			holder.state_tv.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder{  
		ImageView logo_iv;
		TextView ssid_tv;
		TextView state_tv;
		ImageView level_iv;
		
	}
	
	/**
	 * Maps the absolute level to four icons: above 100 is weakest, above 80 second, above 60
	 * third, otherwise strongest. A level of -75 gives 75, over 60 but not 80, so the third icon.
	 */
	private void WifiStrengthShow(View view, int level, boolean isLocked){
        if(isLocked) {
	        if( Math.abs(level) > 100)
	        	 ((ImageView)view).setImageResource(R.drawable.wifi_lock_ss2_1);
	        else if( Math.abs(level) > 80)
	        	 ((ImageView)view).setImageResource(R.drawable.wifi_lock_ss2_2);
	        else if( Math.abs(level) > 60)
	        	 ((ImageView)view).setImageResource(R.drawable.wifi_lock_ss2_3);
	        else
	        	 ((ImageView)view).setImageResource(R.drawable.wifi_lock_ss2_4);
        } else {
		    if( Math.abs(level) > 100)
	          	 ((ImageView)view).setImageResource(R.drawable.wifi_ss_1);
	        else if( Math.abs(level) > 80)
	          	 ((ImageView)view).setImageResource(R.drawable.wifi_ss_2);
	        else if( Math.abs(level) > 60)
	          	 ((ImageView)view).setImageResource(R.drawable.wifi_ss_3);
	        else
	          	 ((ImageView)view).setImageResource(R.drawable.wifi_ss_4);
        }          

	}
	
	 /**
	  * Checks WEP, then PSK, then EAP and returns 1, 2 or 3 for the first match, else 0;
	  * capabilities holding both PSK and EAP yield 2.
	  */
	 public static int getSecurity(ScanResult result) {
	        if (result.capabilities.contains("WEP")) {
	            return 1;
	        } else if (result.capabilities.contains("PSK")) {
	            return 2;
	        } else if (result.capabilities.contains("EAP")) {
	            return 3;
	        }
	        return 0;
	    }
	
	 /**
	  * 返回选中的ScanResult对象，没有选中时返回null
	  * @return
	  */
	public ScanResult getSelectedData() {
		 ScanResult srt = null;
		 // The size is checked again while holding the list's lock, so a stale index gives null
		 // instead of an exception.
		 if (mSelectedpos>=0&&mWifResult!=null) {
			 synchronized (mWifResult) {
				if (mWifResult!=null&&mWifResult.size()>(mSelectedpos)) {
					srt = mWifResult.get(mSelectedpos);
				}
			}
		}
		return srt;
	}
	
	public int getSelectedId() {
		return mSelectedpos;
	}
	
	public void setItemSelected(int pos) {
		// The stored index is pos minus one, so pos 3 selects result 2; passing the same pos again
		// clears it to -1.
		int select = pos-1;
		if (mSelectedpos!=select) {
			mSelectedpos = select;
		}else {
			mSelectedpos = -1;
		}
		notifyDataSetChanged();
	}
	
	public void onClear() {
		if (mWifResult!=null) {
			// Empties the list in place, which also affects any other holder of it. The reference
			// is then set to null, so getCount returns 0 and getSelectedData returns null until
			// setData supplies results.
			synchronized (mWifResult) {
				mWifResult.clear();
				mWifResult = null;
				mSelectedpos = -1;
				notifyDataSetChanged();
			}
		}
	}
	
	public void setSSIDColor(int color){
		mSSIDColor = color;
	}

}
