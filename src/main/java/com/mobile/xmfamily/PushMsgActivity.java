/*
 * Lists the stored devices whose serial number passes MyUtils.isSn and lets the user turn alarm
 * push on or off for each through MpsClient. A switch toggle calls setMps, which shows a wait
 * dialog and sends LinkDev or UnlinkDev with the list position as the last argument. The SDK
 * answer arrives in OnFunSDKResult, which updates the row's bPushMsg flag and database record,
 * then posts to the handler to refresh the list and close the wait dialog. A wrong-password error
 * asks for a new password and retries the link. Tapping a row opens the push result screen for
 * that device's serial number.
 */
package com.mobile.xmfamily;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.basic.G;
import com.lib.IFunSDKResult;
import com.lib.Mps.MpsClient;
import com.lib.MsgContent;
import com.mobile.xmfamily.adapter.PushMsgDeviceAdapter;
import com.mobile.xmfamily.db.DBHelper;
import com.mobile.xmfamily.dialog.XMPromptDlg;
import com.mobile.xmfamily.utils.ErrorParseUtils;
import com.mobile.xmfamily.utils.MyPath;
import com.mobile.xmfamily.utils.MyUtils;
import com.mobile.xmfamily.utils.OutputDebug;
import com.mobile.xmfamily.view.WiperSwitch;
import com.ui.base.APP;
import com.ui.base.BaseActivity;
import com.xm.DevInfo;
import com.xm.SearchDeviceInfo;
import com.xm.utils.LogManager;
import com.xm.utils.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PushMsgActivity extends BaseActivity implements View.OnClickListener, IFunSDKResult, AdapterView.OnItemClickListener{
	

    private PushMsgDeviceAdapter mAdapter;
    
    /** 数据库操作类 */
	private DBHelper mDBHelper;
	/**
	 * Built once from the database; its positions match the adapter rows, and setMps, the result
	 * handlers and onItemClick all index into it.
	 */
	private ArrayList<SearchDeviceInfo> mRecorddevlist;
	
	
    private ListView mListView;
    private LogManager mLogManager;
    /**
     * Row of the last toggled switch, kept so the password prompt can retry the same device.
     */
    private int mPosition;
    /**
     * Set by setMps to the list element being linked or unlinked, then updated by the result
     * handlers.
     */
    private SearchDeviceInfo mDevInfo;


	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.pushmsgset);
		
		setContentTitle(R.string.push_msg);
		setBackEnable(true);
		APP.ListenAllBtns((ViewGroup) findViewById(R.id.push_msg_set_layout), this);
		APP.ListenAllImageBtns((ViewGroup) findViewById(R.id.push_msg_set_layout), this);
		
		mListView = (ListView) findViewById(R.id.push_msg_dev_lv);
        mListView.setOnItemClickListener(this);
        
        initWaitDlg(false, true, 0);
        initData();
	}
	
	private void initData(){
	  mLogManager = LogManager.getInstance(new File(MyPath.getPATH_LOG()
				+ "/log" + ".txt"));
		mAdapter = new PushMsgDeviceAdapter(this, null);
		mAdapter.setOnPushSwitchListener(new PushMsgDeviceAdapter.OnPushSwitchListener() {
			
			public void onSwitch(WiperSwitch wiper, int position,
					boolean isOpen) {
				// isOpen is not read; setMps chooses link or unlink from the stored bPushMsg flag.
				mPosition = position;
				setMps(mPosition);
			}
		});
		mDBHelper = DBHelper.getInstance(this);
		
		// Must come after the DBHelper lookup because it reads the devices from the database.
		initRecordDevData();
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void OnClicked(int id) {
		switch (id) {
		case R.id.title_btn1:onWaitDlgDismiss();finish();break;
		}
	}


	@Override
	public void MyHandleMessage(Message msg) {
		// Both codes refresh the list and dismiss the wait dialog: 1 is sent after a link or
		// unlink result, 0 after a failed link.
		switch (msg.what) {
		case 0:
			mAdapter.notifyDataSetChanged();
			onWaitDlgDismiss();
			break;
		case 1:
			mAdapter.notifyDataSetChanged();
			onWaitDlgDismiss();
			break;
		}
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent msgContent) {
		switch (msg.what) {
		case 6000: // 客户端关联设备
			if (msg.arg1 == 0) { 
				
				// 设置关联推送为true
				mDevInfo.bPushMsg = 1;
				mRecorddevlist.get(msgContent.seq).bPushMsg = 1;
				
				GetHandler().sendEmptyMessage(1);
				//修改数据库
				mDBHelper.ModifyPushMsg(mDevInfo.sSn, 1);
				XMPromptDlg.onShow(this,getString(R.string.push_msg_alarm),null);
			}else if (msg.arg1 != 0){
				GetHandler().sendEmptyMessage(0);
				// For this error code the typed text replaces the password in memory only, and
				// because bPushMsg is still 0, setMps sends LinkDev again for mPosition.
				if(msg.arg1 == -201106){
					
					final EditText et = new EditText(this);
					new AlertDialog.Builder(this).setTitle( R.string.password_error3 )
					.setIcon(android.R.drawable.ic_dialog_info)                
					.setView(et)                
					.setPositiveButton( R.string.ok , new DialogInterface.OnClickListener() {                     
					public void onClick(DialogInterface dialog, int which) { 	
						String pwd = et.getText().toString();
						if(pwd == null){
							pwd = "";
						}						
						//修改为新的密码
						mDevInfo.PassWord = pwd;						
						setMps(mPosition);						
					} })                 
					.setNegativeButton( R.string.cancel , null).show(); 					
				}else{
					Toast.makeText(this, ErrorParseUtils.getError(this, msg.arg1), Toast.LENGTH_SHORT).show();					
				}
				// Every failed link is logged with its error number, whether or not the password
				// prompt was shown.
				mLogManager.writeLog("PushLayerLinkDev failed，error no:"+msg.arg1);
			}
			break;
		case 6001: { // 断开关联设备
			// On success the flag drops to 0 in memory and in the database; on failure only a
			// toast is shown. The list refreshes in both cases.
			if (msg.arg1 == 0) { 
				mDevInfo.bPushMsg = 0;
				mRecorddevlist.get(msgContent.seq).bPushMsg = 0;
				mDBHelper.ModifyPushMsg(mDevInfo.sSn, mDevInfo.bPushMsg);
			}
			else if (msg.arg1 != 0) {
				Toast.makeText(this, ErrorParseUtils.getError(this, msg.arg1), Toast.LENGTH_SHORT).show();					
			}
			GetHandler().sendEmptyMessage(1);
			break;
		}
		// Only writes the JSON string and the raw data to the debug output.
		case 6007: { // 推送的测试，可以无视
			OutputDebug.OutputDebugLogD("ddd", "json:"+msgContent.str);
			OutputDebug.OutputDebugLogD("ddd", "data:"+G.ToString(msgContent.pData));
		}
		break;
		}		
		return 0;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1,
			int position, long arg3) {
		Intent log_intent = new Intent(this, PushResultActivity.class);
		// position indexes mRecorddevlist directly, matching the order given to the adapter.
		log_intent.putExtra("sn", mRecorddevlist.get(position).sSn);
		startActivity(log_intent);
	}
	
	/**
	 * 初始化设备列表的数据
	 */
	private void initRecordDevData(){
		ArrayList<DevInfo> devinfolist = mDBHelper.getDevInfo();
		mRecorddevlist = new ArrayList<SearchDeviceInfo>();
		for(DevInfo devInfo :devinfolist){
			// Records whose SerialNumber fails isSn are left out of the list.
			if(MyUtils.isSn(devInfo.SerialNumber)){
				SearchDeviceInfo deviceinfo = new SearchDeviceInfo();
				deviceinfo.TCPPort = devInfo.TCPPort;
				try {
					// The name and user name are decoded from GBK bytes, and an empty name falls
					// back to the generic device string. If GBK were unsupported, these fields
					// would keep their defaults and the rest would still be copied.
					deviceinfo.HostName = new String(devInfo.DevName, "GBK");
					if (StringUtils.contrast(deviceinfo.HostName, ""))
						deviceinfo.HostName = getString(R.string.device);
					System.out.println("DevName:" + deviceinfo.HostName);
					deviceinfo.UserName = new String(devInfo.UserName, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				deviceinfo.PassWord = devInfo.PassWord;
				deviceinfo.Socketstyle = devInfo.Socketstyle;
				deviceinfo.sMac = devInfo.Mac;
				// HostIP is filled with the serial number, not with an address.
				deviceinfo.HostIP = devInfo.SerialNumber;
				deviceinfo.sSn = devInfo.SerialNumber;
				deviceinfo.bPushMsg = devInfo.bPushMsg;
				deviceinfo.DeviceType = devInfo.DeviceType;
				mRecorddevlist.add(deviceinfo);
			}
		}
		
		mAdapter.updateData(mRecorddevlist);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 切换设备的推送状态
	 * 
	 * @param pos
	 */
	private void setMps(int pos){
		// The stored flag picks both the wait text and the request: 0 means push is off, so the
		// device is linked; any other value unlinks it.
		if(mRecorddevlist.get(pos).bPushMsg == 0){
			setWaitDlgInfo(getString(R.string.opening));
		}else{
			setWaitDlgInfo(getString(R.string.closing));
		}
		onWaitDlgShow();
		
		mDevInfo = mRecorddevlist.get(pos);
		if (mDevInfo.bPushMsg == 0) {
		// 关联设备
			OutputDebug.OutputDebugLogD(getClassName(), "username:"+mDevInfo.UserName);
			// pos is the last argument, and the result handlers index mRecorddevlist with
			// msgContent.seq, expecting this value back.
			MpsClient.LinkDev(getUserId(), mDevInfo.sSn, mDevInfo.UserName, mDevInfo.PassWord, pos);
		}else {
			MpsClient.UnlinkDev(getUserId(), mDevInfo.sSn, pos);
		}
	}
	
	
	@Override
	public void onDestroy() {
		mAdapter.onClear();
		super.onDestroy();
	}


	
}
