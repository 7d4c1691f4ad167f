/*
 * Shows a list of media files as rows with a thumbnail, a text description, a delete checkbox and
 * a share button, and deletes the checked files from disk and from the list. Thumbnails are made
 * one at a time on a worker thread, keyed by file path in a shared LruCache, and handed back to
 * the UI through a Handler that is sent the row position. Loading starts on the first onScroll
 * that has visible rows and pauses while the list is scrolling; onClear stops it. Checked rows
 * live in mDeletePosMap, keyed by position, which deleteData turns into removals with shifted
 * indexes.
 */
package com.mobile.xmfamily.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.xmfamily.R;
import com.mobile.xmfamily.data.ImageInfo;
import com.mobile.xmfamily.utils.MyUtils;
import com.mobile.xmfamily.utils.OutputDebug;
import com.mobile.xmfamily.view.MyCheckBox;
import com.mobile.xmfamily.view.MyImageButton;
import com.xm.utils.FileUtils;
import com.xm.utils.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaAdapter extends ArrayAdapter<Bundle> implements
		AbsListView.OnScrollListener {
	private LayoutInflater inflater;
	/**
	 * Delete checkboxes start hidden.
	 */
	private int miDelete = View.INVISIBLE;
	/**
	 * Checked rows by position; an unchecked row is removed rather than stored as false, so only
	 * true values are kept here.
	 */
	private TreeMap<Integer, Boolean> mDeletePosMap;
	private boolean mbShare = true;
	/**
	 * 0 decodes each row's file as a thumbnail; 1 gives every row the same video_bg image.
	 */
	private int mShareType = 0;
	private Context mContext = null;
	private boolean isFirstEnter = true;
	/**
	 * Position of the next row the worker thread will load; it only ever moves forward.
	 */
	private int mnCount = 0;
	/**
	 * Cleared while the list is being scrolled so the loader skips work; the loop keeps polling
	 * meanwhile.
	 */
	private boolean bDownload = false;
	private boolean bExit = false;
	private ListView mListView = null;
	/**
	 * Thumbnails keyed by file path rather than position, so a row still finds its image after
	 * earlier rows are deleted and positions shift. Every read and write holds this object's lock,
	 * because the loader thread and the UI thread both use it.
	 */
	private LruCache<String, ImageInfo> mMaps;
	private ArrayList<Bundle> mDataList;
	private ExecutorService mThreads = null;
	private boolean mbSelectedAll = false;
	private OnMyClickListener mClickLs;
	/**
	 * Created on the thread that builds the adapter, so its messages run there. msg.arg1 is a row
	 * position, and the ImageView tagged with that position in getView is found again through
	 * findViewWithTag.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ImageView imageView = (ImageView) mListView.findViewWithTag(msg.arg1);
			synchronized (mMaps) {
				// After a delete the position may be gone or hold a row that is not loaded yet.
				if (imageView != null && getItem(msg.arg1) != null && mMaps.get(getItem(msg.arg1).getString("path")) != null) {
					imageView.setImageBitmap(mMaps.get(getItem(msg.arg1).getString("path")).getBitmap());
				}
			}
		}
	};

	class ViewHolder {
		ImageView picture;
		TextView description;
		MyCheckBox deleteib;
		MyImageButton shareib;
	}

	public MediaAdapter(Context context, ListView listView, int type) {
		mContext = context;
		mShareType = type;
		mListView = listView;

		// 获取应用程序最大可用内存
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// 设置图片缓存大小为程序最大可用内存的1/8
		final int cacheSize = maxMemory / 8;
		// The budget is counted in KB, one eighth of the heap limit: a 64 MB limit gives 65536 / 8
		// = 8192 KB. sizeOf charges a 200x120 thumbnail at 4 bytes per pixel 800 * 120 / 1024 = 93
		// KB, so about 88 thumbnails fit before the least recently used ones are evicted.
		mMaps = new LruCache<String, ImageInfo>(cacheSize) {
			@Override
			protected int sizeOf(String key, ImageInfo imageInfo) {
				// 重写此方法返回图片的大小
				return imageInfo.getBitmap().getRowBytes()
						* imageInfo.getBitmap().getHeight() / 1024;
			}
		};
		
		inflater = LayoutInflater.from(context);
		mDeletePosMap = new TreeMap<Integer, Boolean>();
		
		// onScroll starts the loader, so it stays idle until the list reports that rows are
		// visible.
		mListView.setOnScrollListener(this);
		
		mThreads = Executors.newCachedThreadPool();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.photolist, null);
			holder = new ViewHolder();

			holder.picture = (ImageView) convertView.findViewById(R.id.picture);
			holder.description = (TextView) convertView
					.findViewById(R.id.description);
			holder.deleteib = (MyCheckBox) convertView
					.findViewById(R.id.delete_ib);
			holder.deleteib
					.setOnMyClickListener(new MyCheckBox.OnMyClickListener() {
						@Override
						public void onMyClick(View v, int position,
								boolean bChecked) {
							if (bChecked)
								mDeletePosMap.put(position, bChecked);
							else
								mDeletePosMap.remove(position);
						}
					});
			holder.shareib = (MyImageButton) convertView.findViewById(R.id.share_btn);
			holder.shareib.setOnMyClickListener(new MyImageButton.OnMyClickListener() {
				
				@Override
				public void onClick(View v, int position) {
					if (null != mClickLs) {
						mClickLs.onClick(v, position, getItem(position).getString("path"));
					}
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Setting the tag on every bind, recycled views included, lets the handler find the
		// ImageView that now shows this position.
		holder.picture.setTag(position);
		synchronized (mMaps) {
			if (mMaps.get(getItem(position).getString("path")) != null) {
				holder.picture.setImageBitmap(mMaps.get(getItem(position).getString("path")).getBitmap());
			} else {
				// A recycled view would otherwise keep showing the previous row's thumbnail until
				// this row is loaded.
				holder.picture.setImageBitmap(null);
			}
		}
		
		holder.deleteib.setPosition(position);
		holder.description.setText(setPictureInfo(position));
		holder.deleteib.setVisibility(miDelete);
		holder.shareib.setPosition(position);
		// Checked state comes from the map and is set on every bind, because a recycled checkbox
		// still shows the state of the row it showed before.
		if (mDeletePosMap.get(position) != null)
			holder.deleteib.setChecked(mDeletePosMap.get(position).booleanValue());
		else
			holder.deleteib.setChecked(false);

		if (mbShare) {
			holder.shareib.setVisibility(View.VISIBLE);
		} else {
			holder.shareib.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * Called once, from the first onScroll. The task runs until every row has been visited or
	 * bExit is set, loading at most one row per 50 ms pass and only while bDownload is true.
	 */
	private void setBitmap() {
		bDownload = true;
		mThreads.execute(new Runnable() {
			
			@Override
			public void run() {
				while (mnCount < getCount() && !bExit) {
					
					if (bDownload) {
						// Deletions hold mMaps too, so count and items stay put while one row loads.
						synchronized (mMaps) {
							if (mnCount < getCount())
								setImage();
						}
					}

					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Runs on the worker thread under the mMaps lock. Each completed load stores the thumbnail
	 * under the row's path, posts the row position to the handler, and advances mnCount.
	 */
	private void setImage() {
		Bitmap bitmap = getBitmapFromMemCache(mnCount);
		if (bitmap == null) {
			bitmap = null;
			// For type 0 the whole file is decoded first and then scaled to a fixed 200x120,
			// ignoring its aspect ratio. The full-size decode is recycled at once, so only the
			// thumbnail stays in memory.
			if (mShareType == 0) {

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = false;

				bitmap = BitmapFactory.decodeFile(getItem(mnCount).getString("path"), opts);
				if (bitmap == null) {
					// Not an image: the row keeps no thumbnail and the loader goes on.
					mnCount++;
					return;
				}
				 
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 200, 120, true);
				bitmap.recycle();
				bitmap = scaled;
			} else if (mShareType == 1 && bitmap == null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = false;
				// Type 1 rows share one placeholder, but it is decoded and scaled again for each
				// row, and each copy is stored in the cache under that row's path.
				bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.video_bg);
				
				bitmap = Bitmap.createScaledBitmap(bitmap, 200, 120, true);
			}
			
			ImageInfo info = new ImageInfo();
			info.setBitmap(bitmap);
			if (getItem(mnCount) != null) {
				info.setPath(getItem(mnCount).getString("path"));
				
				addBitmapToMemoryCache(mnCount, info);
				
				// Only the position is sent; the handler reads the bitmap back from the cache, so
				// a thumbnail evicted before the message is handled is not shown.
				Message msg = Message.obtain();
				msg.arg1 = mnCount;
				handler.sendMessage(msg);
				
				mnCount++;
			}
		}
	}
	
	/**
	 * Adds only when the path has no entry yet, so an existing thumbnail is never replaced.
	 */
	private void addBitmapToMemoryCache(int key, ImageInfo info) {
		synchronized (mMaps) {
			if (getBitmapFromMemCache(key) == null) {
				mMaps.put(getItem(key).getString("path"), info);
			}
		}
	}
	
	private Bitmap getBitmapFromMemCache(int key) {
		synchronized (mMaps) {
			return ((mMaps.get(getItem(key).getString("path")) == null) ? null : mMaps.get(getItem(key).getString("path")).getBitmap());
		}
	}

	// 获取图片文件信息
	public String setPictureInfo(int position) {
		// Builds the row text. For a path ending in ".jpg" it is "WxH      size", then the file
		// name and the modified time on their own lines; the size part is left out when
		// StringUtils.contrast matches either dimension against "0". Other files show the name
		// only.
		String pathstr = getItem(position).getString("path");
		File file = new File(pathstr);
		StringBuffer sb = new StringBuffer();
		try {		
            ExifInterface exif = new ExifInterface(pathstr );
            String image_width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
            String image_length = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
            String modified_time = getFileLastModifiedTime(file);
            
            String image_name = file.getName();
            String file_size = FileUtils.FormetFileSize(file.length(), 0);
            if (pathstr.endsWith(".jpg")) {				
				
				if(!StringUtils.contrast(image_width, "0") && !StringUtils.contrast(image_length, "0")) {
					sb.append(image_width).append("x")
					.append(image_length)
					.append("      ");
				}
				
				sb.append(file_size)
				.append("\n")
				.append(image_name)
				.append("\n")
				.append(modified_time);
			} else {
				sb.append(image_name);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// ExifInterface throws if the file can't be read, and the row text then becomes null.
			return null;
		}

		return sb.toString();
	}
	
	private static String getFileLastModifiedTime(File f) {
		Calendar ca = Calendar.getInstance();
		long lastModified = f.lastModified();
		
		// "yyy" has three letters rather than two, so SimpleDateFormat prints the full year. The
		// time is shown in the device's default time zone.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyy-MM-dd   HH:mm:ss");
		ca.setTimeInMillis(lastModified);
		return sdf1.format(ca.getTime());
	}
	
	/**
	 * Selecting all marks every current position; clearing empties the map. Either way the rows
	 * are rebound so their checkboxes redraw.
	 */
	public void onSelectAll(boolean bSelected) {
		if (null == mDeletePosMap || null == mMaps)
			return;

		mbSelectedAll = bSelected;
		if (mbSelectedAll) {
			for (int i = 0; i < getCount(); i++)
				mDeletePosMap.put(i, mbSelectedAll);
		} else
			mDeletePosMap.clear();

		notifyDataSetChanged();
	}

	public boolean isSelectedAll() {
		return mbSelectedAll;
	}

	/**
	 * Hiding the checkboxes also drops every selection, so rows checked earlier don't come back
	 * when delete mode is shown again.
	 */
	public void onShowDelete(int visibility) {
		miDelete = visibility;
		if (miDelete == View.INVISIBLE) {
			mDeletePosMap.clear();
		}
		notifyDataSetChanged();
	}

	/**
	 * Keys come from a TreeMap, so positions arrive in ascending order, and each removal shifts
	 * later rows up by one. Every key after the first is reduced by the number of rows already
	 * removed, so checked 2, 5, 7 are removed as indexes 2, 4, 5 (or 2, 5, 6 if row 2 stays).
	 */
	public void deleteData() {
		Iterator<?> iter = mDeletePosMap.keySet().iterator();
		int key;
		int lastkey = -1;
		int count = 0;

		while (iter.hasNext()) {
			key = (Integer) iter.next();
			
			OutputDebug.OutputDebugLogD("MediaAdapter", "key:" + key);
			
			// lastkey is -1 only for the first key, which is used as it is; later keys are shifted
			// down by count.
			if (lastkey > key || lastkey == -1)
				lastkey = key;
			else {
				OutputDebug.OutputDebugLogD("MediaAdapter", "count:" + count);
				
				key -= count;
				if (key < 0)
					key = Math.abs(key) -1;
			}

			if (key < 0) {
				OutputDebug.OutputDebugLogD("MediaAdapter", "key:" + key);
				break;
			}

			synchronized (mMaps) {
				// A row whose thumbnail isn't cached is not removed, and count stays unchanged for
				// it.
				if (null != mMaps && mMaps.size() > key) {
					if (deletePicture(key))
						count++;
				}
				lastkey = key;
			}
		}

		// Selections are dropped even for rows that could not be deleted, because their positions
		// may no longer match after removals.
		mDeletePosMap.clear();

		// 刷新
		if (mDeletePosMap.isEmpty()) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns true only when the row was removed. It needs a cached ImageInfo for the row's path,
	 * because that entry supplies the path to delete.
	 */
	private boolean deletePicture(int position) {
		Bundle bundle = getItem(position);
		if (null == bundle) return false;
		
		ImageInfo info = mMaps.get(bundle.getString("path"));
		String sPath = null;
		if (null != info)
			sPath = info.getPath();
		
		if (null == sPath) return false;

		File file = new File(sPath);
		if (null == file) return false;

		// 文件不存在时照样移除该项
		if (!file.exists()) {
		} else {
			// If the file exists but can't be deleted, the row stays and false is returned. A file
			// that is already gone still has its row removed.
			if (!file.delete()) {
				return false;
			}
		}
		
		// The bitmap is recycled while its entry stays in mMaps under the same path.
		Bitmap bp = info.getBitmap();
		if (null != bp)
			bp.recycle();
		
		removeData(position);

		return true;
	}

	/**
	 * Keeps a reference to the caller's list so removeData can remove from it as well as from the
	 * adapter.
	 */
	public void addAllData(ArrayList<Bundle> data_list) {
		mDataList = data_list;
		addAll(data_list);
	}

	public void removeData(int position) {
		if (mDataList != null) {
			mDataList.remove(position);
		}
		remove(position);
	}

	public void setShowShareBtn(boolean bShow) {
		mbShare = bShow;
		
		notifyDataSetChanged();
	}

	public interface OnMyClickListener {
		public void onClick(View v, int position, String file_path);
	}
	
	public void setOnMyClickListener(OnMyClickListener onMyClickLs) {
		mClickLs = onMyClickLs;
	}

	/**
	 * Loading starts once: isFirstEnter blocks later calls, and visibleItemCount > 0 waits until
	 * the list has laid out rows.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (isFirstEnter && visibleItemCount > 0)
		{
			setBitmap();
			isFirstEnter = false;
		}
	}
	
	/**
	 * Loading runs only while the list is idle, so flings are not slowed by decoding.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			bDownload = true;
		} else {
			bDownload = false;
		}
	}
	
	/**
	 * bExit makes the loader loop stop after its current pass; this is set before the pool is shut
	 * down.
	 */
	public void onClear() {
		bExit = true;
		MyUtils.shutdownAndAwaitTermination(mThreads);		
	}
}
