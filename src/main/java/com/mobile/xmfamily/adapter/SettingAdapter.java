/*
 * Binds a settings list whose rows are maps holding an icon, a title, optional content text, an
 * optional explanation, a divider flag and a right-hand indicator image. getView reads each map by
 * key. onChangeImage swaps a row's indicator both in the data and in the view already on screen,
 * finding that view through the icon id stored as its tag.
 */
package com.mobile.xmfamily.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.xmfamily.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingAdapter extends BaseAdapter{
	private ArrayList<HashMap<String, Object>> mList;
	private Context mContext;
	private LayoutInflater mInflater; 
	private ListView mListView;
	
	public SettingAdapter(Context context,
			ArrayList<HashMap<String, Object>> list, ListView listview) {
		this.mContext = context;
		mList = list;
		mListView = listview;
		mInflater = LayoutInflater.from(mContext);		
	}
	
	public int getCount() {
		if (mList!=null) {
			return mList.size();
		}
		return 0;
	}

	/**
	 * Returns the position itself rather than the row map.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.setlist, null);
			holder = new ViewHolder();
			holder.icoiv = (ImageView) convertView.findViewById(R.id.ico);
			holder.itmetv = (TextView) convertView.findViewById(R.id.item);
			holder.contenttv = (TextView) convertView.findViewById(R.id.content);
			holder.promptiv = (ImageView) convertView.findViewById(R.id.prompt);
			holder.explaintv = (TextView) convertView.findViewById(R.id.explain_tv);
			holder.split = (TextView) convertView.findViewById(R.id.split_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each row map must hold "split", "item" and "explain", because they are cast and unboxed
		// with no presence check; "ico", "image" and "content" are optional.
		if (mList.get(position).containsKey("ico")) {
			int ico = (Integer) mList.get(position).get("ico");
			holder.icoiv.setImageResource(ico);
		}
		if (mList.get(position).containsKey("image")) {
			holder.promptiv.setImageResource((Integer) mList.get(position).get("image"));
			// Tagging the indicator with the row's icon id is what lets onChangeImage find this
			// view later; rows without "image" clear the tag so a recycled view is not matched.
			holder.promptiv.setTag((Integer) mList.get(position).get("ico"));
		} else {
			holder.promptiv.setImageResource(R.drawable.dis_indicate_right);// default value
			holder.promptiv.setTag(null);
		}
		holder.promptiv.setVisibility(View.VISIBLE);

		if (mList.get(position).containsKey("content")) {
			holder.contenttv.setVisibility(View.VISIBLE);
			holder.contenttv.setText((mList.get(position).get("content")).toString());
		} else {
			holder.contenttv.setVisibility(View.GONE);
		}
		if ((Boolean) mList.get(position).get("split"))
			holder.split.setVisibility(View.VISIBLE);
		else
			holder.split.setVisibility(View.GONE);
		
		holder.itmetv.setText((Integer) mList.get(position).get("item"));
		int explainId = (Integer) mList.get(position).get("explain");
		// An explanation id of 0 or less means there is no explanation, and the text view is
		// hidden.
		if (explainId > 0) {
			holder.explaintv.setText(explainId);
			holder.explaintv.setVisibility(View.VISIBLE);
		}
		else
			holder.explaintv.setVisibility(View.GONE);
		
		return convertView;
	}

	/**
	 * Changes the row's "image" in the list data, so that the next getView shows it too, and the
	 * row on screen at once.
	 */
	public void onChangeImage(int ico, int bkid){
		// Updates every row that has an "image" and whose "ico" equals the given id, so such rows
		// must also hold "ico". findViewWithTag compares tags with equals, so the boxed ico
		// matches the Integer tag set in getView. When that row is off screen it returns null and
		// only the data change applies.
		for (HashMap<String, Object> map : mList) {
			if (map.containsKey("image") && map.get("ico").equals(ico)) map.put("image", bkid);
		}
		ImageView imgview = (ImageView) mListView.findViewWithTag(ico);
		if (imgview!=null) {
			imgview.setImageResource(bkid);
		}
	}
	
	class ViewHolder{  
		ImageView icoiv;
		TextView itmetv;
		TextView contenttv;
		ImageView promptiv;
		TextView explaintv;
		TextView split;
	}
}
