/*
 * Shows the images passed in the intent's "values" bundle in a swipeable pager, with a counter
 * showing the position as n/total and a share button for the current image. Each entry with a
 * non-empty path gets its own ImageView with a zoom attacher, and a tap on that view closes the
 * screen. The adapter receives the views and paths in matching order. Page changes update
 * imgCurrent, which the share button uses to look up the path.
 */
package com.mobile.xmfamily;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.MsgContent;
import com.mobile.xmfamily.adapter.BannerAdapter;
import com.mobile.xmfamily.dialog.XMShareDlg;
import com.mobile.xmfamily.view.ChildViewPager;
import com.ui.base.BaseActivity;
import com.xm.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 查看图片列表
 * 
 */
public class PictureListActivity extends BaseActivity {
	
	private TextView current;// 序号显示
	private RelativeLayout mainLayout;// 主
	private ImageView share;
	private ChildViewPager list;// 滑动显示图片列表
	private List<Bundle> imgList;// 图片素材
	private int imgCurrent;// 当前图片
	private Bundle values;
	private BannerAdapter imgAdapter;
	/**
	 * Reassigned for each image in the loop, so after setup it refers to the last attacher
	 * created.
	 */
	private PhotoViewAttacher mAttacher;

	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_picture_list);
		
		mainLayout = (RelativeLayout) findViewById(R.id.rl_pic_list_layout);
		share = (ImageView) findViewById(R.id.iv_pic_list_share);
		current = (TextView) findViewById(R.id.tv_pic_list_current);
		list = (ChildViewPager) findViewById(R.id.vp_pic_list_list);

		values = getIntent().getBundleExtra("values");
		imgList = (List<Bundle>) values.getSerializable("imgList");
		imgCurrent = values.getInt("imgCurrent");
		
		// A missing or empty list closes the activity before any page is built, and the return
		// keeps the loop below from running on null.
		if(imgList == null || imgList.size() <= 0){
			finish();
			return;
		}
		
		ArrayList<ImageView> images = new ArrayList<ImageView>(); 
		ArrayList<String> paths = new ArrayList<String>(); 
		String path;
		ImageView image;
		for (Bundle bundle : imgList) {
			path = bundle.getString("path");
			// Entries without a path are skipped, so the pager can hold fewer pages than imgList
			// has entries.
			if(!StringUtils.isStringNULL(path)){
				image = new ImageView(this);
				mAttacher = new PhotoViewAttacher(image);
				mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
					public void onViewTap(View view, float x, float y) {
						finish();
					}
				});
				images.add(image);
				paths.add(path);
			}
		}
		imgAdapter = new BannerAdapter(this, images);
		imgAdapter.setImgPath(paths);
		list.setAdapter(imgAdapter);
		list.setCurrentItem(imgCurrent);
		// The counter is one-based: opening at index 2 of 5 entries shows 3/5.
		current.setText((imgCurrent + 1) + "/" + imgList.size());
		list.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int num) {
				imgCurrent = num;
				current.setText((imgCurrent + 1) + "/" + imgList.size());
			}
			public void onPageScrolled(int num, float x, int w) {}
			public void onPageScrollStateChanged(int m) {}
		});
		
		mainLayout.setOnClickListener(this);
		list.setOnClickListener(this);
		share.setOnClickListener(this);
		
	}

	@Override
	public void OnClicked(int id) {
		switch (id) {
		case R.id.rl_pic_list_layout:finish();break;
		case R.id.iv_pic_list_share:
			// imgCurrent is the last page index reported by onPageSelected, or the starting index
			// from the intent if no page change has happened.
			String path = imgList.get(imgCurrent).getString("path");
			if(!StringUtils.isStringNULL(path)){
				XMShareDlg dlg = new XMShareDlg(this, path);
				dlg.setTitle(R.string.share);
				dlg.setLayout((int) (mScreenWidth * 0.9), (int) (mScreenHeight * 0.4));
				dlg.onShow();
			}
			break;
		}
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent msgContent) {
		// Returns 0 without handling any SDK result.
		return 0;
	}

	@Override
	public void MyHandleMessage(Message msg) {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
