/*
 * Fills a list of alarm rows from AlarmInfo records, showing each alarm's id, the time part of its
 * start time, a localized event and status, and a picture. Pictures come from a per-alarm JPEG in
 * the push photo folder. They are kept in a bitmap cache keyed by path, which onClear recycles and
 * empties. A placeholder decoded once at construction stands in when there is no file but the
 * alarm reports a picture size.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.sdk.struct.AlarmInfo;
import com.mobile.xmfamily.R;
import com.mobile.xmfamily.utils.Define;
import com.mobile.xmfamily.utils.MyPath;
import com.xm.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PushResultAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private Bitmap placeholder;
	/**
	 * Bitmaps decoded in getView, keyed by full image path so each file is decoded once; entries
	 * stay until onClear.
	 */
	private HashMap<String, Bitmap> bmp_list = new HashMap<String, Bitmap>();
	private List<AlarmInfo> list;
	
	public PushResultAdapter(Context context, List<AlarmInfo> list){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_bg);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		AlarmInfo alarmInfo = list.get(position);
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_push_result, parent, false);
			holder = new ViewHolder();
			
			holder.baseLayout = (RelativeLayout) convertView.findViewById(R.id.rl_push_result_layout);
			holder.image = (ImageView) convertView.findViewById(R.id.iv_push_result_checked);
			holder.id = (TextView) convertView.findViewById(R.id.tv_push_result_id);
			holder.time = (TextView) convertView.findViewById(R.id.tv_push_result_time);
			holder.event = (TextView) convertView.findViewById(R.id.tv_push_result_event);
			holder.status = (TextView) convertView.findViewById(R.id.tv_push_result_status);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(alarmInfo != null){
			
			holder.baseLayout.setVisibility(View.VISIBLE);
			
			// Stays empty when the start time is blank or has no space, so a recycled row does not
			// keep the previous alarm's time.
			String startTime = "";
			
			// the time part follows the date, separated by a space
			if (!StringUtils.isStringNULL(alarmInfo.getStartTime()) && alarmInfo.getStartTime().split(" ").length > 1) {
				startTime = alarmInfo.getStartTime().split(" ")[1];
			}
			
			holder.time.setText(startTime);
			holder.id.setText(String.valueOf(alarmInfo.getId()));
			
			if(StringUtils.isStringNULL(alarmInfo.getEvent())){
				holder.event.setVisibility(View.GONE);
			}else{
				holder.event.setVisibility(View.VISIBLE);
				// A result of 0 means no string resource matches the event code, and the raw code
				// is shown instead.
				int event_id = Define.getPushEventStrId(alarmInfo.getEvent());
				if (event_id != 0) {
					holder.event.setText(context.getString(event_id));
				} else {
					holder.event.setText(alarmInfo.getEvent());
				}
			}
			
			if(StringUtils.isStringNULL(alarmInfo.getStatus())){
				holder.status.setVisibility(View.GONE);
			}else{
				holder.status.setVisibility(View.VISIBLE);
				// Only the exact values "Start" and "Stop" are translated; any other status text
				// is shown as it is.
				if (alarmInfo.getStatus().equals("Start")) {
					holder.status.setText(context.getString(R.string.start));
				} else if (alarmInfo.getStatus().equals("Stop")) {
					holder.status.setText(context.getString(R.string.stop));
				} else {
					holder.status.setText(alarmInfo.getStatus());
				}
			}
			
			Bitmap bmp = null;
			// For id 42 this is the push photo folder followed by /42.jpg.
			String imagePath = MyPath.getPATH_PUSH_PHOTO() + "/" + alarmInfo.getId() + ".jpg";
			
			if(new File(imagePath).exists()){
				// The file is decoded only the first time its path is seen; later binds, including
				// rebinding a recycled row, reuse the cached bitmap.
				if(!bmp_list.containsKey(imagePath)){
					bmp = BitmapFactory.decodeFile(imagePath);				
					bmp_list.put(imagePath, bmp);
				}else{
					bmp = bmp_list.get(imagePath);
				}
				
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageBitmap(bmp);
				
			}else{
				
				// Without a local file, a positive picture size still shows the placeholder, while
				// a size of zero or less hides the image view.
				if(alarmInfo.getPicSize() > 0){
					holder.image.setVisibility(View.VISIBLE);
					holder.image.setImageBitmap(placeholder);
				}else{
					holder.image.setVisibility(View.GONE);
				}
			}
		}else{
			
			// A null entry hides the row's content but keeps its space, since INVISIBLE keeps the
			// layout size where GONE would not.
			holder.baseLayout.setVisibility(View.INVISIBLE);		
		}
		
		return convertView;
	}

	class ViewHolder{
		RelativeLayout baseLayout;
		ImageView image;
		TextView id;
		TextView time;
		TextView event;
		TextView status;
	}
	
	/**
	 * Recycles every cached bitmap and empties the cache, so the next getView decodes files again;
	 * run it only once no row still draws these bitmaps, since a recycled bitmap cannot be drawn.
	 */
	public void onClear() {
		Bitmap bmp_item;
		
		for(Iterator<String> iter = bmp_list.keySet().iterator(); iter.hasNext();){
			String key = iter.next();
			bmp_item = bmp_list.get(key);
			if (bmp_item != null) {
				bmp_item.recycle();
			}
		}
		bmp_list.clear();
	}
}
