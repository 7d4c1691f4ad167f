/*
 * Shows locally stored pictures and videos in two fragments on one screen, with a three-way button
 * choosing which fragment is visible and miType recording that choice. Tapping a picture opens a
 * share dialog sized from the screen metrics read in onCreate. Tapping a video hands the file to
 * the system share chooser and calls DevAPToRouter; when that chooser returns with request code 2,
 * RouterToDevAP switches back. The settings button toggles the management dial of whichever
 * fragment miType selects. The share manager and AP switch are created on a worker thread from a
 * cached pool that onDestroy shuts down.
 */
package com.mobile.xmfamily;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;

import com.mobile.xmfamily.dialog.XMShareDlg;
import com.mobile.xmfamily.fragment.PictureFragment;
import com.mobile.xmfamily.fragment.RecordsFragment;
import com.mobile.xmfamily.other.WXShareManager;
import com.mobile.xmfamily.view.MyThreeCheckBtn;
import com.xm.utils.APAutomaticSwitch;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地图片、视频
 * 
 */
public class MediaActivity extends FragmentActivity implements View.OnClickListener{
	
	/**
	 * Keeps the title buttons, the two list fragments and the type selector so they are looked up
	 * once, in initLayout and setFragment.
	 */
	class ViewHolder{
		ImageButton back_btn, setting_btn;
		PictureFragment pic_layout; // 图片列表
		RecordsFragment records_layout; // 视频列表
		MyThreeCheckBtn three_btn;
	}
	private ViewHolder mViewHolder;
	private WXShareManager mWXShareManager;
	
	private int mScreenWidth, mScreenHeight;
	private ExecutorService mThreads;
	/**
	 * Only 0 and 1 change the visible fragment or the target of the settings button, so any other
	 * type reported by the selector leaves both unchanged.
	 */
	private int miType = 0; // 0 图片, 1 视频
	
	//切换成本地AP进行分享
	private APAutomaticSwitch mAPSwitch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media);
		initLayout();
		setFragment();
		// initData runs off the main thread, so mWXShareManager and mAPSwitch stay null until that
		// task has finished.
		mThreads = Executors.newCachedThreadPool();
		mThreads.execute(new Runnable() {
			public void run() {
				initData();
			}
		});
		
		// The screen size is read here and used only later, when a picture's share dialog is
		// sized.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels; 
		mScreenHeight = dm.heightPixels;
	}


	private void initLayout(){
		mViewHolder = new ViewHolder();
		mViewHolder.setting_btn = (ImageButton) findViewById(R.id.setting_btn);
		mViewHolder.setting_btn.setImageResource(R.drawable.setting_sel);
		mViewHolder.setting_btn.setVisibility(View.VISIBLE);
		mViewHolder.setting_btn.setOnClickListener(this);
		mViewHolder.back_btn = (ImageButton) findViewById(R.id.back_btn);
		mViewHolder.back_btn.setImageResource(R.drawable.back);
		mViewHolder.back_btn.setOnClickListener(this);
		mViewHolder.three_btn = (MyThreeCheckBtn) findViewById(R.id.three_btn);
		mViewHolder.three_btn.setMsg(R.string.no_func_click);
		// The first three drawables are the unselected images for the image, video and cap states
		// and the last three are the matching selected ones; index 0 is preselected to match the
		// picture fragment that setFragment shows.
		mViewHolder.three_btn.setRes(new int[]{R.drawable.image_sel,R.drawable.video_sel,R.drawable.cap_sel,
				R.drawable.image_selected,R.drawable.video_selected,R.drawable.cap_selected});
		mViewHolder.three_btn.setBtnSelected(0, R.drawable.image_selected);
		mViewHolder.three_btn.setOnThreeClickListener(onThreeClickLs);
	}
	
	private void setFragment(){
		mViewHolder.pic_layout = (PictureFragment) getSupportFragmentManager().findFragmentById(R.id.pic_layout);// 图片列表
		mViewHolder.records_layout = (RecordsFragment) getSupportFragmentManager().findFragmentById(R.id.records_layout);// 视频列表
		
		initPicLayout();
		initRecordLayout();
		
		// Hiding both fragments and then showing one leaves only the picture list visible at
		// start; the type listener uses the same pattern.
		getSupportFragmentManager().beginTransaction()
		.hide(mViewHolder.pic_layout).hide(mViewHolder.records_layout)
		.show(mViewHolder.pic_layout).commit();
	}
	
	private void initPicLayout(){
		if(mViewHolder.pic_layout != null){
			mViewHolder.pic_layout.setOnMyClickListener(new PictureFragment
					.OnMyClickListener() {

				public void onClick(View v, int position, String path) {
					XMShareDlg dlg = new XMShareDlg(MediaActivity.this, path);
					dlg.setTitle(R.string.share);
					// Example: on a 1080x1920 screen the dialog is 972 by 768 pixels.
					dlg.setLayout((int) (mScreenWidth * 0.9), (int) (mScreenHeight * 0.4));
					dlg.onShow();
				}
			});
		}
	}
	
	private void initRecordLayout(){
		if(mViewHolder.records_layout != null){
			mViewHolder.records_layout.setOnMyClickListener(new RecordsFragment.OnMyClickListener() {
				
				public void onClick(View v, int position, String path) {
					File file=new File(path);
					// A recording whose file no longer exists is ignored, so the tap does nothing.
					if(file.exists())
					{
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("video/mp4");
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
						intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_time));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// onActivityResult checks request code 2 to switch the connection back
						// after the chooser closes.
						startActivityForResult(Intent.createChooser(intent, getString(R.string.share_vid)), 2);
						// Runs right after the chooser is launched and pairs with RouterToDevAP in
						// onActivityResult.
						mAPSwitch.DevAPToRouter();
					}					
				}
			});
		}
	}
	
	private MyThreeCheckBtn.OnThreeClickListener onThreeClickLs = new MyThreeCheckBtn.OnThreeClickListener() {
		
		public void onClick(View v, int type) {
			miType = type;
			if(miType == 0){// 图片
				getSupportFragmentManager().beginTransaction()
				.hide(mViewHolder.pic_layout).hide(mViewHolder.records_layout)
				.show(mViewHolder.pic_layout).commit();
			}else if(miType == 1){// 视频
				getSupportFragmentManager().beginTransaction()
				.hide(mViewHolder.pic_layout).hide(mViewHolder.records_layout)
				.show(mViewHolder.records_layout).commit();				
			}
		}
	};
	
    /** 负责Handler发送的消息处理 */
    private Handler mHandler = new Handler(){
		// Any message, whatever its what value, registers the share listener on the picture
		// fragment again.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			initPicLayout();
		};
    }; 
	
	private void initData(){
		mWXShareManager = new WXShareManager(this);
		
		mAPSwitch = APAutomaticSwitch.getInstance();
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn: finish();break;
		case R.id.setting_btn: // 管理
			// Toggles the dial of the fragment that matches miType; for any other value the click
			// does nothing.
			if(miType == 0){
				if(mViewHolder.pic_layout.isDialShowing()){
					mViewHolder.pic_layout.onHideDial();
				}else{
					mViewHolder.pic_layout.onShowDial();
				}
			}else if(miType == 1){
				if(mViewHolder.records_layout.isDialShowing()){
					mViewHolder.records_layout.onHideDial();
				}else{
					mViewHolder.records_layout.onShowDial();
				}
			}
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the video share chooser is started with request code 2.
		if (requestCode == 2){
			mAPSwitch.RouterToDevAP();
		}
	}

	protected void onDestroy() {
		// shutdownNow interrupts the initData task if it has not finished yet.
		if(mThreads != null && !mThreads.isShutdown()){
			mThreads.shutdownNow();
			mThreads = null;
		}
		super.onDestroy();
	}	
}
