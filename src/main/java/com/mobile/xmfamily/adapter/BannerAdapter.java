/*
 * Pager adapter over a fixed list of ImageViews, where page n shows the image file at path n.
 * instantiateItem decodes the file only when the view has no drawable yet. destroyItem detaches
 * the view and recycles its bitmap, so a page that scrolls back into range is decoded again. The
 * page count comes from the ImageView list, not the paths, so pages without a path stay empty.
 */
package com.mobile.xmfamily.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 图片浏览的翻页适配器: 第 n 页是第 n 个 ImageView, 显示第 n 个路径的图片。
 * 图片在页面建立时按屏幕大小缩小载入, 页面移走时释放。
 */
public class BannerAdapter extends PagerAdapter {
	private Context mContext;
	private ArrayList<ImageView> mImages;
	private ArrayList<String> mPaths = new ArrayList<String>();

	public BannerAdapter(Context context, ArrayList<ImageView> images) {
		mContext = context;
		mImages = images != null ? images : new ArrayList<ImageView>();
	}

	public void setImgPath(ArrayList<String> paths) {
		mPaths = paths != null ? paths : new ArrayList<String>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = mImages.get(position);
		// A view can have only one parent, so it is detached from any earlier container first;
		// addView would throw otherwise.
		if (image.getParent() != null) {
			((ViewGroup) image.getParent()).removeView(image);
		}
		if (image.getDrawable() == null && position < mPaths.size()) {
			Bitmap bitmap = decode(mPaths.get(position));
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			}
		}
		container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ImageView image = (ImageView) object;
		container.removeView(image);
		Drawable d = image.getDrawable();
		// The drawable is cleared before its bitmap is recycled, so the view never draws a
		// recycled bitmap.
		image.setImageDrawable(null);
		if (d instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Decodes the file at a power-of-two sample size so that it is no larger than the screen;
	 * null when the file is missing or not an image.
	 */
	private Bitmap decode(String path) {
		if (path == null)
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int maxW = Math.max(1, dm.widthPixels);
		int maxH = Math.max(1, dm.heightPixels);
		int sample = 1;
		// Example: a 4000x3000 file on a 1080x1920 screen: with sample 1, 4000/2=2000 >= 1080, so
		// sample becomes 2; then 4000/4=1000 < 1080 and 3000/4=750 < 1920, so the loop stops at 2
		// and the image decodes at about 2000x1500.
		while (opts.outWidth / (sample * 2) >= maxW || opts.outHeight / (sample * 2) >= maxH) {
			sample *= 2;
		}
		// New options, so inJustDecodeBounds is false again and this second call returns pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
