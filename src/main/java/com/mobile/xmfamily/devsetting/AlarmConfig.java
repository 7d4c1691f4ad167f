/*
 * Reads the motion, shelter and video-loss alarm configurations from the logged-in device and
 * shows each one as on/off switches. The user can toggle its enable, record and snapshot flags,
 * and OK writes all three back. getData fetches and decodes the three structures on a pool thread,
 * then posts message 0. MyHandleMessage handles that message on the UI thread by calling initData,
 * which paints the switches. onSwitch keeps mSwitchMap, the switch images and the config fields in
 * step. onSave sends the three structures in a fixed order and reports the result through messages
 * 2 or 3. A static mark map stops a late fetch from updating an instance that has already been
 * destroyed.
 */
package com.mobile.xmfamily.devsetting;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.basic.G;
import com.lib.MsgContent;
import com.mobile.xmfamily.R;
import com.mobile.xmfamily.XMFamilyApplication;
import com.ui.base.BaseActivity;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.NetSdk;
import com.xm.javaclass.SDK_BLINDDETECTCONFIG;
import com.xm.javaclass.SDK_MOTIONCONFIG;
import com.xm.javaclass.SDK_VIDEOLOSSCONFIG;
import com.xm.utils.OutputDebug;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlarmConfig extends BaseActivity implements
		View.OnClickListener, NetSdk.OnDisConnectListener {
	/**
	 * Tag used for the debug log in onSave.
	 */
	private static final String MYLOG = "AlarmConfig";
	
	/**
	 * Key for this instance in mMarkMap, taken from the application's mark counter when the screen
	 * is created.
	 */
	private long mMark = 0;
	/**
	 * Shared by every instance of this screen. A key is present only between MyOnCreate and
	 * onDestroy, and only keys matter because every stored value is true. Both the check in
	 * getData and the removal in onDestroy lock on this map.
	 */
	private static HashMap<Object, Boolean> mMarkMap = new HashMap<Object, Boolean>();
	
	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		// The mark is registered before the fetch starts, so the containsKey check at the end of
		// getData finds it while the screen is alive.
		mMark = ((XMFamilyApplication)this.getApplication()).getMarkCount();
		mMarkMap.put(mMark, true);
		setContentView(R.layout.alarmconfig);
		initLayout();
		setWaitDlgInfo(getString(R.string.setting_info));
		// The wait dialog stays up until message 0 or 1 arrives in MyHandleMessage, or until
		// onDestroy dismisses it.
		onWaitDlgShow();
		// The same pool also runs the save task in onSave, and onDestroy shuts it down.
		mThreads = Executors.newCachedThreadPool();
		mThreads.execute(new Runnable(){
			@Override
			public void run() {
				getData();
			}
		});
	}
	
	/**
	 * Caches the expandable rows and their arrow images, turns the title button into a back
	 * button, and routes back, OK and cancel to onClick.
	 */
	private void initLayout() {
		mViewHolder = new ViewHolder();
		mViewHolder.spds_ll = (LinearLayout) findViewById(R.id.spds_ll);
		mViewHolder.spzd_ll = (LinearLayout) findViewById(R.id.spzd_ll);
		mViewHolder.ydzc_ll = (LinearLayout) findViewById(R.id.ydzc_ll);
		mViewHolder.ydzc_iv = (ImageView) findViewById(R.id.ydzc_iv);
		mViewHolder.spzd_iv = (ImageView) findViewById(R.id.spzd_iv);
		mViewHolder.spds_iv = (ImageView) findViewById(R.id.spds_iv);
		mViewHolder.back_ib = (ImageButton) findViewById(R.id.title_btn1);
		mViewHolder.back_ib.setVisibility(View.VISIBLE);
		mViewHolder.back_ib.setImageResource(R.drawable.back);
		mViewHolder.back_ib.setOnClickListener(this);
		TextView title_tv = (TextView) findViewById(R.id.title_name);
		title_tv.setText(R.string.alarm_config);
		((Button) findViewById(R.id.ok)).setOnClickListener(this);
		((Button) findViewById(R.id.cancel)).setOnClickListener(this);
	}
	
	
	/**
	 * One row group per alarm kind. The LinearLayout holds that kind's sub-switches, and the
	 * ImageView is its expand/collapse arrow.
	 */
	class ViewHolder {
		LinearLayout ydzc_ll, spzd_ll, spds_ll;
		ImageView ydzc_iv, spzd_iv, spds_iv;
		ImageButton back_ib;
	}
	private ViewHolder mViewHolder = null;
	private SDK_MOTIONCONFIG mMotionCfg = null;
	private SDK_BLINDDETECTCONFIG mBlinddetectCfg = null;
	private SDK_VIDEOLOSSCONFIG mVideolossCfg = null;
	private ExecutorService mThreads = null;
	/**
	 * Current on/off state of each switch, keyed by the switch's id name. It is created in getData
	 * on the pool thread. onSwitch and onShowLink treat a missing key as off.
	 */
	private HashMap<String, Boolean> mSwitchMap;
	
	/**
	 * Runs on the pool thread and issues three blocking reads, each with a 5000 timeout argument.
	 * A failed read posts message 1 but the remaining reads still run. If no login id is set,
	 * nothing is fetched and no message is posted.
	 */
	private void getData() {
		mSwitchMap = new HashMap<String, Boolean>();
		if(GlobalData.mLoginId != 0L){
			NetSdk netSdk = this.getNetSdk();
			netSdk.setOnDisConnectListener(this);
			boolean bret;
			mMotionCfg = new SDK_MOTIONCONFIG();
			// The buffer is sized for the motion structure. The device call fills it, and it is
			// decoded into mMotionCfg only when the call succeeds. Otherwise mMotionCfg keeps its
			// freshly constructed field values.
			byte[] buf = new byte[G.Sizeof(mMotionCfg)];
			bret = netSdk.H264DVRGetDevConfig2(GlobalData.mLoginId,
					MyConfig.SdkConfigType.E_SDK_CONFIG_MOTION, 0, buf, 5000, GlobalData.mCurDevType);
			if(bret)
			{
				G.BytesToObj(mMotionCfg, buf);
			}
			else{
				// Message 1 dismisses the wait dialog and finishes the screen.
				GetHandler().sendEmptyMessage(1);
			}
			mBlinddetectCfg = new SDK_BLINDDETECTCONFIG();
			buf = new byte[G.Sizeof(mBlinddetectCfg)];
			bret = netSdk.H264DVRGetDevConfig2(GlobalData.mLoginId,
					MyConfig.SdkConfigType.E_SDK_CONFIG_SHELTER, 0,
					buf, 5000, GlobalData.mCurDevType);
			if(bret)
			{
				G.BytesToObj(mBlinddetectCfg, buf);
			}
			else{
				GetHandler().sendEmptyMessage(1);
			}
			mVideolossCfg = new SDK_VIDEOLOSSCONFIG();
			buf = new byte[G.Sizeof(mVideolossCfg)];
			bret = netSdk.H264DVRGetDevConfig2(GlobalData.mLoginId,
					MyConfig.SdkConfigType.E_SDK_CONFIG_VIDEO_LOSS, 0,
					buf, 5000, GlobalData.mCurDevType);
			if(bret)
			{
				G.BytesToObj(mVideolossCfg, buf);
			}
			else{
				GetHandler().sendEmptyMessage(1);
			}
			// The map is checked under its lock so the UI update is posted only while this
			// instance's mark is registered. After onDestroy has removed the mark, a fetch that
			// finishes late posts nothing.
			synchronized (mMarkMap) {
				if (mMarkMap.containsKey(mMark)) {
					GetHandler().sendEmptyMessage(0);
				}
			}
		}
	}
	
	/**
	 * Shows the saving dialog and writes the structures in a fixed order: motion, then shelter,
	 * then video loss. The && and the nested if stop at the first failure, so later structures are
	 * not sent. Earlier successful writes stay on the device. For example, if motion succeeds and
	 * shelter fails, video loss is never sent and message 3 shows the failure toast while the
	 * screen stays open.
	 */
	private void onSave() {
		setWaitDlgInfo(getString(R.string.saving));
		onWaitDlgShow();
		mThreads.execute(new Runnable(){

			@Override
			public void run() {
				boolean bret = getNetSdk().H264DVRSetDevConfig2(GlobalData.mLoginId,
						MyConfig.SdkConfigType.E_SDK_CONFIG_MOTION, 0,
						G.ObjToBytes(mMotionCfg), 5000, GlobalData.mCurDevType);
				// Logs the SDK's last error after the motion write, whether or not that write
				// succeeded.
				OutputDebug.OutputDebugLogD(MYLOG, "error:" + getNetSdk().GetLastError());
				if(bret && getNetSdk().H264DVRSetDevConfig2(GlobalData.mLoginId,
						MyConfig.SdkConfigType.E_SDK_CONFIG_SHELTER, 0,
						G.ObjToBytes(mBlinddetectCfg), 5000, GlobalData.mCurDevType)){
					if(getNetSdk().H264DVRSetDevConfig2(GlobalData.mLoginId,
							MyConfig.SdkConfigType.E_SDK_CONFIG_VIDEO_LOSS, 0,
							G.ObjToBytes(mVideolossCfg), 5000, GlobalData.mCurDevType)){
						GetHandler().sendEmptyMessage(2);
					}else{
						GetHandler().sendEmptyMessage(3);
					}
				}else{
					GetHandler().sendEmptyMessage(3);
				}
			}
			
		});
	}
	
	/**
	 * Called on the UI thread for message 0, after all three structures are loaded. For each
	 * enabled kind it sets the main switch on, shows the arrow in its collapsed image, and paints
	 * the record and snapshot sub-switches from the event flags. For a disabled kind only the main
	 * switch is painted, so the sub-switch keys stay absent from mSwitchMap.
	 */
	private void initData() {
		//移动侦测
		if(mMotionCfg.st_0_bEnable) {
			((ImageView)findViewById(R.id.ydzc_switch)).setImageResource(R.drawable.autologin_on);
			// The arrow starts with the spread image, which onShowLink also uses for the collapsed
			// state.
			mViewHolder.ydzc_iv.setImageResource(R.drawable.spread);
			mViewHolder.ydzc_iv.setVisibility(View.VISIBLE);
			mSwitchMap.put("ydzc_switch", true);
			// Only the boolean record flag is read here, not the dwRecord mask.
			if(mMotionCfg.st_4_hEvent.st_10_bRecordEn) {
				((ImageView)findViewById(R.id.y_lxld_switch)).setImageResource(R.drawable.autologin_on);
				mSwitchMap.put("y_lxld_switch", true);
			}else {
				((ImageView)findViewById(R.id.y_lxld_switch)).setImageResource(R.drawable.autologin_off);
				mSwitchMap.put("y_lxld_switch", false);
			}
			if(mMotionCfg.st_4_hEvent.st_12_bSnapEn) {
				((ImageView)findViewById(R.id.y_tpld_switch)).setImageResource(R.drawable.autologin_on);
				mSwitchMap.put("y_tpld_switch", true);
			}else {
				((ImageView)findViewById(R.id.y_tpld_switch)).setImageResource(R.drawable.autologin_off);
				mSwitchMap.put("y_tpld_switch", false);
			}
		}else {
			((ImageView)findViewById(R.id.ydzc_switch)).setImageResource(R.drawable.autologin_off);
			mSwitchMap.put("ydzc_switch", false);			
		}
		//视频遮挡
		if(mBlinddetectCfg.st_0_bEnable) {
			((ImageView)findViewById(R.id.spzd_switch)).setImageResource(R.drawable.autologin_on);
			// Shelter uses the same pattern as motion, but its event block is st_3_hEvent.
			mViewHolder.spzd_iv.setImageResource(R.drawable.spread);
			mSwitchMap.put("spzd_switch", true);
			mViewHolder.spzd_iv.setVisibility(View.VISIBLE);
			if(mBlinddetectCfg.st_3_hEvent.st_10_bRecordEn) {
				((ImageView)findViewById(R.id.s_lxld_switch)).setImageResource(R.drawable.autologin_on);
				mSwitchMap.put("s_lxld_switch", true);
			}else {
				((ImageView)findViewById(R.id.s_lxld_switch)).setImageResource(R.drawable.autologin_off);
				mSwitchMap.put("s_lxld_switch", false);
			}
			if(mBlinddetectCfg.st_3_hEvent.st_12_bSnapEn) {
				((ImageView)findViewById(R.id.s_tpld_switch)).setImageResource(R.drawable.autologin_on);
				mSwitchMap.put("s_tpld_switch", true);
			}else {
				((ImageView)findViewById(R.id.s_tpld_switch)).setImageResource(R.drawable.autologin_off);
				mSwitchMap.put("s_tpld_switch", false);
			}
		}else {
			((ImageView)findViewById(R.id.spzd_switch)).setImageResource(R.drawable.autologin_off);
			mSwitchMap.put("spzd_switch", false);
		}
		//视频丢失
		if(mVideolossCfg.st_0_bEnable) {
			((ImageView)findViewById(R.id.spds_switch)).setImageResource(R.drawable.autologin_on);
			// Video loss uses the same pattern, with event block st_2_hEvent.
			mViewHolder.spds_iv.setImageResource(R.drawable.spread);
			mSwitchMap.put("spds_switch", true);
			mViewHolder.spds_iv.setVisibility(View.VISIBLE);
			if(mVideolossCfg.st_2_hEvent.st_10_bRecordEn) {
				((ImageView)findViewById(R.id.d_lxld_switch)).setImageResource(R.drawable.autologin_on);
				mSwitchMap.put("d_lxld_switch", true);
			}else {
				((ImageView)findViewById(R.id.d_lxld_switch)).setImageResource(R.drawable.autologin_off);
				mSwitchMap.put("d_lxld_switch", false);
			}
			if(mVideolossCfg.st_2_hEvent.st_12_bSnapEn) {
				((ImageView)findViewById(R.id.d_tpld_switch)).setImageResource(R.drawable.autologin_on);
				mSwitchMap.put("d_tpld_switch", true);
			}else {
				((ImageView)findViewById(R.id.d_tpld_switch)).setImageResource(R.drawable.autologin_off);
				mSwitchMap.put("d_tpld_switch", false);
			}
		}else {
			((ImageView)findViewById(R.id.spds_switch)).setImageResource(R.drawable.autologin_off);
			mSwitchMap.put("spds_switch", false);
		}
		
		
	}
	
	/**
	 * Expands or collapses a kind's sub-switch row only when that kind's main switch is on. A
	 * collapsed row shows the spread arrow and an expanded row shows tuck. Taps on a disabled kind
	 * do nothing.
	 */
	public void onShowLink(View view) {
		switch(view.getId()) {
		case R.id.ydzc_rl:
			if(mSwitchMap.containsKey("ydzc_switch") && 
					mSwitchMap.get("ydzc_switch")) {
				if(mViewHolder.ydzc_ll.getVisibility()==View.VISIBLE) {
					mViewHolder.ydzc_ll.setVisibility(View.GONE);
					mViewHolder.ydzc_iv.setImageResource(R.drawable.spread);
				}else {
					mViewHolder.ydzc_ll.setVisibility(View.VISIBLE);
					mViewHolder.ydzc_iv.setImageResource(R.drawable.tuck);
				}
			}
			break;
		case R.id.spzd_rl:
			if(mSwitchMap.containsKey("spzd_switch") && 
					mSwitchMap.get("spzd_switch")) {
				if(mViewHolder.spzd_ll.getVisibility()==View.VISIBLE) {
					mViewHolder.spzd_ll.setVisibility(View.GONE);
					mViewHolder.spzd_iv.setImageResource(R.drawable.spread);
				}else {
					mViewHolder.spzd_ll.setVisibility(View.VISIBLE);
					mViewHolder.spzd_iv.setImageResource(R.drawable.tuck);
				}
			}
			break;
		case R.id.spds_rl:
			if(mSwitchMap.containsKey("spds_switch") && 
					mSwitchMap.get("spds_switch")) {
				if(mViewHolder.spds_ll.getVisibility()==View.VISIBLE) {
					mViewHolder.spds_ll.setVisibility(View.GONE);
					mViewHolder.spds_iv.setImageResource(R.drawable.spread);
				}else {
					mViewHolder.spds_ll.setVisibility(View.VISIBLE);
					mViewHolder.spds_iv.setImageResource(R.drawable.tuck);
				}
			}
			break;
		}
	}
	
	/**
	 * Flips one switch, using mSwitchMap as the source of the current state. The image, the map
	 * entry and the matching config field change together so a later save sends what the user
	 * sees. Turning a main switch off hides its row and arrow but leaves the record and snapshot
	 * flags in the structure unchanged.
	 */
	public void onSwitch(View view) {
		switch(view.getId()) {
		case R.id.ydzc_switch:
			if(mSwitchMap.containsKey("ydzc_switch") && 
					mSwitchMap.get("ydzc_switch")) {
				((ImageView)view).setImageResource(R.drawable.autologin_off);
				mSwitchMap.put("ydzc_switch", false);
				mViewHolder.ydzc_ll.setVisibility(View.GONE);
				mViewHolder.ydzc_iv.setVisibility(View.INVISIBLE);
				mMotionCfg.st_0_bEnable = false;
			}else {
				((ImageView)view).setImageResource(R.drawable.autologin_on);
				mSwitchMap.put("ydzc_switch", true);
				mViewHolder.ydzc_ll.setVisibility(View.VISIBLE);
				mViewHolder.ydzc_iv.setVisibility(View.VISIBLE);
				mViewHolder.ydzc_iv.setImageResource(R.drawable.tuck);
				mMotionCfg.st_0_bEnable = true;
			}
			break;
		case R.id.y_lxld_switch:
			if(mSwitchMap.containsKey("y_lxld_switch") && 
					mSwitchMap.get("y_lxld_switch")) {
				((ImageView)view).setImageResource(R.drawable.autologin_off);
				mSwitchMap.put("y_lxld_switch", false);
				mMotionCfg.st_4_hEvent.st_10_bRecordEn = false;
				// Only bit 0 of the record mask is changed, and the other bits are kept. For
				// example, 0x7 becomes 0x6, and turning the switch back on restores 0x7.
				mMotionCfg.st_4_hEvent.st_00_dwRecord &= (~(0x00000001));
			}else {
				((ImageView)view).setImageResource(R.drawable.autologin_on);
				mSwitchMap.put("y_lxld_switch", true);
				mMotionCfg.st_4_hEvent.st_10_bRecordEn = true;
				mMotionCfg.st_4_hEvent.st_00_dwRecord |= 0x00000001;
			}
			break;
		case R.id.y_tpld_switch:
			if(mSwitchMap.containsKey("y_tpld_switch") && 
					mSwitchMap.get("y_tpld_switch")) {
				((ImageView)view).setImageResource(R.drawable.autologin_off);
				mSwitchMap.put("y_tpld_switch", false);
				mMotionCfg.st_4_hEvent.st_12_bSnapEn = false;
				// Snapshot uses the same single-bit update on bit 0 of dwSnapShot.
				mMotionCfg.st_4_hEvent.st_03_dwSnapShot &= (~(0x00000001));
			}else {
				((ImageView)view).setImageResource(R.drawable.autologin_on);
				mSwitchMap.put("y_tpld_switch", true);
				mMotionCfg.st_4_hEvent.st_12_bSnapEn = true;
				mMotionCfg.st_4_hEvent.st_03_dwSnapShot |= 0x00000001;
			}
			break;
		case R.id.spzd_switch:
			if(mSwitchMap.containsKey("spzd_switch") && 
					mSwitchMap.get("spzd_switch")) {
				((ImageView)view).setImageResource(R.drawable.autologin_off);
				mSwitchMap.put("spzd_switch", false);
				mViewHolder.spzd_ll.setVisibility(View.GONE);
				mViewHolder.spzd_iv.setVisibility(View.INVISIBLE);
				mBlinddetectCfg.st_0_bEnable = false;
			}else {
				((ImageView)view).setImageResource(R.drawable.autologin_on);
				mSwitchMap.put("spzd_switch", true);
				mViewHolder.spzd_ll.setVisibility(View.VISIBLE);
				mViewHolder.spzd_iv.setVisibility(View.VISIBLE);
				mViewHolder.spzd_iv.setImageResource(R.drawable.tuck);
				mBlinddetectCfg.st_0_bEnable = true;
			}
			break;
		case R.id.s_lxld_switch:
			if(mSwitchMap.containsKey("s_lxld_switch") && 
					mSwitchMap.get("s_lxld_switch")) {
				((ImageView)view).setImageResource(R.drawable.autologin_off);
				mSwitchMap.put("s_lxld_switch", false);
				mBlinddetectCfg.st_3_hEvent.st_10_bRecordEn = false;
				// The shelter record switch updates both the boolean and bit 0 of its mask, as the
				// motion one does.
				mBlinddetectCfg.st_3_hEvent.st_00_dwRecord &=(~(0x00000001));
			}else {
				((ImageView)view).setImageResource(R.drawable.autologin_on);
				mSwitchMap.put("s_lxld_switch", true);
				mBlinddetectCfg.st_3_hEvent.st_10_bRecordEn = true;
				mBlinddetectCfg.st_3_hEvent.st_00_dwRecord |=0x00000001;
			}
			break;
		case R.id.s_tpld_switch:
			if(mSwitchMap.containsKey("s_tpld_switch") && 
					mSwitchMap.get("s_tpld_switch")) {
				((ImageView)view).setImageResource(R.drawable.autologin_off);
				mSwitchMap.put("s_tpld_switch", false);
				mBlinddetectCfg.st_3_hEvent.st_12_bSnapEn = false;
				mBlinddetectCfg.st_3_hEvent.st_03_dwSnapShot &=(~(0x00000001));
			}else {
				((ImageView)view).setImageResource(R.drawable.autologin_on);
				mSwitchMap.put("s_tpld_switch", true);
				mBlinddetectCfg.st_3_hEvent.st_12_bSnapEn = true;
				mBlinddetectCfg.st_3_hEvent.st_03_dwSnapShot |=0x00000001;
			}
			break;
		case R.id.spds_switch:
			if(mSwitchMap.containsKey("spds_switch") && 
					mSwitchMap.get("spds_switch")) {
				((ImageView)view).setImageResource(R.drawable.autologin_off);
				mSwitchMap.put("spds_switch", false);
				mViewHolder.spds_ll.setVisibility(View.GONE);
				mViewHolder.spds_iv.setVisibility(View.INVISIBLE);
				mVideolossCfg.st_0_bEnable = false;
			}else {
				((ImageView)view).setImageResource(R.drawable.autologin_on);
				mSwitchMap.put("spds_switch", true);
				mViewHolder.spds_ll.setVisibility(View.VISIBLE);
				mViewHolder.spds_iv.setVisibility(View.VISIBLE);
				mViewHolder.spds_iv.setImageResource(R.drawable.tuck);
				mVideolossCfg.st_0_bEnable = true;
			}
			break;
		case R.id.d_lxld_switch:
			if(mSwitchMap.containsKey("d_lxld_switch") && 
					mSwitchMap.get("d_lxld_switch")) {
				((ImageView)view).setImageResource(R.drawable.autologin_off);
				mSwitchMap.put("d_lxld_switch", false);
				mVideolossCfg.st_2_hEvent.st_10_bRecordEn = false;
				// The video-loss record switch uses the same bit-0 update on st_2_hEvent.
				mVideolossCfg.st_2_hEvent.st_00_dwRecord &=(~(0x00000001));
			}else {
				((ImageView)view).setImageResource(R.drawable.autologin_on);
				mSwitchMap.put("d_lxld_switch", true);
				mVideolossCfg.st_2_hEvent.st_10_bRecordEn = true;
				mVideolossCfg.st_2_hEvent.st_00_dwRecord |=0x00000001;
			}
			break;
		case R.id.d_tpld_switch:
			if(mSwitchMap.containsKey("d_tpld_switch") && 
					mSwitchMap.get("d_tpld_switch")) {
				((ImageView)view).setImageResource(R.drawable.autologin_off);
				mSwitchMap.put("d_tpld_switch", false);
				mVideolossCfg.st_2_hEvent.st_12_bSnapEn = false;
				mVideolossCfg.st_2_hEvent.st_03_dwSnapShot &=(~(0x00000001));
			}else {
				((ImageView)view).setImageResource(R.drawable.autologin_on);
				mSwitchMap.put("d_tpld_switch", true);
				mVideolossCfg.st_2_hEvent.st_12_bSnapEn = true;
				mVideolossCfg.st_2_hEvent.st_03_dwSnapShot |=0x00000001;
			}
			break;				
		}
	}

	/**
	 * Empty override. Clicks reach onClick instead.
	 */
	@Override
	public void OnClicked(int viewId) {
	}

	/**
	 * OK starts the save. Cancel and back close the screen without writing, so toggled values held
	 * in the config objects are dropped.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ok:
			onSave();
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.title_btn1:
			finish();
			break;			
		}
	}
	
	/**
	 * The mark is removed first so a fetch still running on the pool posts no message 0. The
	 * method then unregisters the disconnect listener that getData set, asks the pool to stop its
	 * running tasks, and closes any open wait dialog.
	 */
	@Override
	public void onDestroy() {
		synchronized (mMarkMap) {
			if (mMarkMap.containsKey(mMark)) {
				mMarkMap.remove(mMark);
			}
		}
		this.getNetSdk().removeDisConnectLs(this);
		if (mThreads != null) {
			mThreads.shutdownNow();
			mThreads = null;
		}
		this.onWaitDlgDismiss();
		super.onDestroy();
	}
	
	/**
	 * Registered in getData, so a dropped device connection closes this screen.
	 */
	@Override
	public void onDisConnect(int nId, long nLoginID , byte[] pDeviceID , long nSessionID) {
		finish();
	}
	
	@Override
	public int OnFunSDKResult(Message msg, MsgContent arg1) {
		return 0;
	}

	/**
	 * Message codes: 0 means the fetch completed, 1 a fetch failed, 2 all three writes succeeded,
	 * and 3 a write failed. Each case dismisses the wait dialog. Only 3 leaves the screen open, so
	 * the user can retry with OK.
	 */
	@Override
	public void MyHandleMessage(Message msg) {
		
		switch (msg.what) {
		case 0: {
			this.onWaitDlgDismiss();
			// 更新界面
			initData();
			break;
		}
		case 1: {
			this.onWaitDlgDismiss();
			finish();
			break;
		}
		case 2: {
			this.onWaitDlgDismiss();
			Toast.makeText(getApplicationContext(), R.string.save_s, Toast.LENGTH_SHORT).show();
			finish();
			break;
		}		
		case 3: {
			this.onWaitDlgDismiss();
			Toast.makeText(getApplicationContext(), R.string.save_f, Toast.LENGTH_SHORT).show();
			break;
		}		
		}
		
	}

}
