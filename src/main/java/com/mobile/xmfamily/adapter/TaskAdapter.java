/*
 * Shows a list of timer entries, each a map holding on and off times, two repeat texts and a state
 * flag. getView binds the texts, then styles the whole row as enabled or disabled from the state
 * flag. The style covers a clock or unclock icon, the matching title backgrounds and the text
 * colors.
 */
package com.mobile.xmfamily.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.xmfamily.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskAdapter extends ArrayAdapter<HashMap<String, Object>> {

	private LayoutInflater inflater;
	
	private Context context;
	
	private List<HashMap<String, Object>> datelist;
	
	Drawable tempImage;
	
	private Map commonMap;
	

	public TaskAdapter(Context context, ArrayList<HashMap<String, Object>> arrayList) {
		// The layout resource passed to the superclass is 0; getView inflates timer_list_items
		// itself, so the superclass never uses that id.
		super(context, 0, arrayList);
		// The same list also backs the superclass, so getCount and getItem follow it.
		this.datelist = arrayList;
		this.context = context;
		inflater = LayoutInflater.from(context);

	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;

		if (view == null) {
			
			view = inflater.inflate(R.layout.timer_list_items, null);

			holder = new ViewHolder();
			
			holder.onTime = (TextView) view.findViewById(R.id.open_time);

			holder.offTime = (TextView) view.findViewById(R.id.close_time);
			
			holder.openText = (TextView) view.findViewById(R.id.open_text);

			holder.closeText = (TextView) view.findViewById(R.id.close_text);

			holder.state = (TextView) view.findViewById(R.id.state);

			holder.repeat = (TextView) view.findViewById(R.id.repeat_date);
			
			holder.image = (ImageView) view.findViewById(R.id.state_image);

			holder.openTitle = (LinearLayout) view.findViewById(R.id.open_title);
			
			holder.closeTitle = (LinearLayout) view.findViewById(R.id.close_title);

			view.setTag(holder);

		} else {

			holder = (ViewHolder) view.getTag();

		}
		
		// On and off times are set only when their keys map to non-null values; "repeat1",
		// "repeat2" and "state" are read with toString directly, so every row must hold them.
		if(datelist.get(position).get("OnTime")!=null){
			holder.onTime.setText(datelist.get(position).get("OnTime").toString());
		}
		if(datelist.get(position).get("OffTime")!=null){
			holder.offTime.setText(datelist.get(position).get("OffTime").toString());
		}
		holder.state.setText(datelist.get(position).get("repeat1").toString());
		holder.repeat.setText(datelist.get(position).get("repeat2").toString());
		
		// Only the exact string "n" selects the disabled look. Each branch sets every styled view,
		// so a recycled row never keeps the previous look. Disabled is grey (153,153,153)
		// throughout, and enabled is green (46,153,57) for the two times and near-black (44,44,44)
		// for labels and repeat texts.
		if (datelist.get(position).get("state").toString().equals("n")) {
			holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.unclock));
			holder.openTitle.setBackgroundResource(R.drawable.bg_timelist_unclock);
			holder.closeTitle.setBackgroundResource(R.drawable.bg_timelist_unclock);			
			holder.onTime.setTextColor(Color.rgb(153, 153, 153));
			holder.offTime.setTextColor(Color.rgb(153, 153, 153));
			holder.openText.setTextColor(Color.rgb(153, 153, 153));
			holder.closeText.setTextColor(Color.rgb(153, 153, 153));
			holder.state.setTextColor(Color.rgb(153, 153, 153));
			holder.repeat.setTextColor(Color.rgb(153, 153, 153));
		} else {
			holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.clock));
			holder.openTitle.setBackgroundResource(R.drawable.bg_timelist_clock);
			holder.closeTitle.setBackgroundResource(R.drawable.bg_timelist_clock);
			holder.onTime.setTextColor(Color.rgb(46, 153, 57));
			holder.offTime.setTextColor(Color.rgb(46, 153, 57));
			holder.openText.setTextColor(Color.rgb(44, 44, 44));
			holder.closeText.setTextColor(Color.rgb(44, 44, 44));
			holder.state.setTextColor(Color.rgb(44, 44, 44));
			holder.repeat.setTextColor(Color.rgb(44, 44, 44));
		}
		return view;
	}

	class ViewHolder {
		private TextView onTime;		
		private TextView offTime;
		private TextView openText;
		private TextView closeText;
		private TextView state;
		private TextView repeat;
		private ImageView image;
		private LinearLayout openTitle;
		private LinearLayout closeTitle;
	}



}
