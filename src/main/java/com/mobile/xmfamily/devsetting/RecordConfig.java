/*
 * Shows and edits the recording settings of channel 0 on the logged-in device. On creation the
 * screen registers its mark, subscribes to disconnects, and builds the views and the thread pool.
 * It then fetches an SDK_RECORDCONFIG on a worker thread, which answers with message 0 to fill the
 * controls or 1 to close. After that, the seek bars and the radio group write straight into the
 * same structure. onSave serializes it and sends it back, answered by 2 (saved, close) or 3
 * (failed, stay).
 */
package com.mobile.xmfamily.devsetting;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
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
import com.xm.javaclass.SDK_RECORDCONFIG;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecordConfig extends BaseActivity implements View.OnClickListener, NetSdk.OnDisConnectListener{

	private final static String MYLOG = "RecordConfig";
	/**
	 * Shared across instances and locked on itself. It holds the mark of each instance that has
	 * not yet been destroyed.
	 */
	private static HashMap<Object, Boolean> mMarkMap = new HashMap<Object, Boolean>();
	private long mMark;
	private ViewHolder mViewHolder;
	private ExecutorService mThreads;
	private SDK_RECORDCONFIG mRecordConfig;
	
	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		mMark = ((XMFamilyApplication)getApplication()).getMarkCount();
		mMarkMap.put(mMark, true);
		setContentView(R.layout.recordconfig);
		// initLayout creates mThreads, so it must run before the execute below.
		init();
		initLayout();
		setWaitDlgInfo(getString(R.string.setting_info));
		onWaitDlgShow();
		mThreads.execute(new Runnable() {
			@Override
			public void run() {
				initData();
			}
		});
		
	}
	
	private void init(){
		getNetSdk().setOnDisConnectListener(this);
		
	}
	
	private void initData(){
		// A new structure is created on each fetch. The listeners and onSave all work on this one
		// instance.
		mRecordConfig = new SDK_RECORDCONFIG();
		byte[] buf = new byte[G.Sizeof(mRecordConfig)];
		if(GlobalData.mLoginId != 0){
			// Channel 0 with a 5-second timeout, passing the current device type as the last
			// argument.
			boolean bret = getNetSdk().H264DVRGetDevConfig2(GlobalData.mLoginId, 
	    			MyConfig.SdkConfigType.E_SDK_CONFIG_RECORD, 0, buf, 5*1000, GlobalData.mCurDevType);
	    	// A result for a destroyed screen is discarded without posting anything.
	    	synchronized(mMarkMap)
	    	{
	    		if(mMarkMap.containsKey(mMark))
	    		{
	    			if(bret){
	    				G.BytesToObj(mRecordConfig, buf);
	    				GetHandler().sendEmptyMessage(0);
	    			}else{
	    				GetHandler().sendEmptyMessage(1);
	    			}
	    		}
	    	}
		}else{
			// A missing login is handled like a failed fetch: message 1 closes the screen.
			GetHandler().sendEmptyMessage(1);
		}
		
		
	}
	
	private void initLayout(){
		mThreads = Executors.newCachedThreadPool();
		mViewHolder = new ViewHolder();
		mViewHolder.yulu_tv = (TextView) findViewById(R.id.yulu_tv);
		mViewHolder.changdu_tv = (TextView) findViewById(R.id.changdu_tv);
		mViewHolder.yulu_sb = (SeekBar) findViewById(R.id.yulu_sb);
		mViewHolder.yulu_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Each move updates both the label (progress followed by the seconds unit) and the
				// pre-record value in the structure.
				mViewHolder.yulu_tv.setText(progress + getString(R.string.second));
				mRecordConfig.st_0_iPreRecord = progress;
			}
		});
		mViewHolder.changdu_sb = (SeekBar) findViewById(R.id.changdu_sb);
		// The packet-length bar ranges from 0 to 15.
		mViewHolder.changdu_sb.setMax(15);
		mViewHolder.changdu_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Zero is shown and stored as 1 while the bar itself stays at 0. For example,
				// dragging to 0 stores 1 and shows 1 followed by the minute unit.
				if(progress <=0)
				{
					progress = 1;
				}
				mViewHolder.changdu_tv.setText(progress + getString(R.string.minute));
				mRecordConfig.st_4_iPacketLength = progress;
			}
		});
		mViewHolder.recordmode_rg = (RadioGroup) findViewById(R.id.recordmode_rg);
		mViewHolder.manual_rb = (RadioButton) findViewById(R.id.manual_rb);
		mViewHolder.close_rb = (RadioButton) findViewById(R.id.close_rb);
		mViewHolder.none_rb = (RadioButton) findViewById(R.id.none_rb);
		mViewHolder.regular_cb = (CheckBox) findViewById(R.id.regular);
		mViewHolder.detect_cb = (CheckBox) findViewById(R.id.detect);
		mViewHolder.alarm_cb = (CheckBox) findViewById(R.id.alarm);
		mViewHolder.recordmode_rg.setOnCheckedChangeListener(myOnCheckedChangeLs);
		mViewHolder.ok_btn = (Button) findViewById(R.id.ok);
		mViewHolder.ok_btn.setOnClickListener(this);
		mViewHolder.cancel_btn = (Button) findViewById(R.id.cancel);
		mViewHolder.cancel_btn.setOnClickListener(this);
		((ImageButton)findViewById(R.id.title_btn1)).setImageResource(R.drawable.back);
		((ImageButton)findViewById(R.id.title_btn1)).setOnClickListener(this);
		((TextView)findViewById(R.id.title_name)).setText(R.string.record_config);
	}
	
	/**
	 * Maps the radio buttons to record-mode values: close is 0, manual is 1 and none is 2. Case 0
	 * of the handler applies the same mapping in reverse.
	 */
	RadioGroup.OnCheckedChangeListener myOnCheckedChangeLs = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(checkedId == mViewHolder.manual_rb.getId())
			{
				mRecordConfig.st_5_iRecordMode = 1;
			}else if(checkedId == mViewHolder.close_rb.getId())
			{
				mRecordConfig.st_5_iRecordMode = 0;
			}else if(checkedId == mViewHolder.none_rb.getId())
			{
				mRecordConfig.st_5_iRecordMode = 2;
			}
		}
	};

	@Override
	public void onClick(View view) {
		// The title back button and cancel both close the screen without saving.
		switch(view.getId())
		{
		case R.id.title_btn1:
			this.finish();
			break;
			
		case R.id.ok:
			onSave();
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}
	
	private void onSave(){
		setWaitDlgInfo(getString(R.string.saving));
		onWaitDlgShow();
		mThreads.execute(new Runnable() {
			@Override
			public void run() {
				// The whole structure is sent, so fields this screen does not edit keep their
				// fetched values.
				boolean bret = getNetSdk().H264DVRSetDevConfig2(GlobalData.mLoginId, 
						MyConfig.SdkConfigType.E_SDK_CONFIG_RECORD, 0, G.ObjToBytes(mRecordConfig), 5*1000, GlobalData.mCurDevType);
		    	if(bret){
		    		GetHandler().sendEmptyMessage(2);
		    	}else{
		    		GetHandler().sendEmptyMessage(3);
		    	}
			}
		});
	}

	public void onDestroy(){
		// super runs first, then the mark is removed. A fetch that finishes afterwards finds no
		// mark and posts nothing.
		super.onDestroy();
		synchronized(mMarkMap)
		{
			if(mMarkMap.containsKey(mMark) == true)
			{
				mMarkMap.remove(mMark);
			}
		}
		getNetSdk().removeDisConnectLs(this);
		if(mThreads != null){
			mThreads.shutdownNow();
			mThreads = null;
		}
	}
	
	@Override
	public void OnClicked(int id) {
		
	}

	@Override
	public void MyHandleMessage(Message msg) {
		switch(msg.what){
		case 0:
			onWaitDlgDismiss();
			// Labels and bars are set from the fetched values. Setting a bar's progress can fire
			// its listener, which writes the value back into the structure.
			mViewHolder.yulu_tv.setText(mRecordConfig.st_0_iPreRecord + getString(R.string.second));
			mViewHolder.changdu_tv.setText(mRecordConfig.st_4_iPacketLength + getString(R.string.minute));
			mViewHolder.yulu_sb.setProgress(mRecordConfig.st_0_iPreRecord);
			mViewHolder.changdu_sb.setProgress(mRecordConfig.st_4_iPacketLength);
			// Modes 0, 1 and 2 select their button. For any other value the group keeps its layout
			// default.
			switch (mRecordConfig.st_5_iRecordMode) {
			case 0:
				mViewHolder.close_rb.setChecked(true);
				break;
			case 1:
				mViewHolder.manual_rb.setChecked(true);
				break;
			case 2:
				mViewHolder.none_rb.setChecked(true);
				break;

			default:
				break;
			}
			break;
		case 1:
			onWaitDlgDismiss();
			finish();
			break;
		case 2:
			onWaitDlgDismiss();
			Toast.makeText(getApplicationContext(), R.string.save_s, Toast.LENGTH_SHORT).show();
			finish();
			break;
		// Failure dismisses the dialog and leaves the screen open, so the user can try again.
		case 3:
			onWaitDlgDismiss();
			Toast.makeText(getApplicationContext(), R.string.save_f, Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Holds the looked-up views so the listeners and the handler reach them through one object.
	 */
	class ViewHolder{
		TextView yulu_tv,changdu_tv;
		SeekBar yulu_sb,changdu_sb;
		RadioGroup recordmode_rg;
		RadioButton manual_rb,close_rb,none_rb;
		CheckBox regular_cb,detect_cb,alarm_cb;
		Button ok_btn,cancel_btn;
	}

	@Override
	public void onDisConnect(int errorid, long loginid, byte[] ip, long port) {
		// Losing the device connection closes the screen.
		finish();
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) {
		return 0;
	}
}
