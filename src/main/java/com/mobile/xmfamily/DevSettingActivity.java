/*
 * Builds the device settings screen as a list of rows filtered by the current device type, where
 * each row either opens another activity or toggles or edits one device setting through NetSdk
 * calls. On create, the layout and a cached thread pool are built, and device state is loaded on a
 * pool thread. That state comes back through handler messages that switch row images on or off.
 * Toggles send the new value on a worker thread, then update the row or undo the change on the UI
 * thread. A static mark map, entered in MyOnCreate and cleared in onDestroy, tells background work
 * whether this instance still exists before it posts results. A QR-code flow reads a phone number
 * from the device, gets a token, ticket and QR image from the WeChat public API, and shows the
 * image in a dialog that can save it.
 */
package com.mobile.xmfamily;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.basic.G;
import com.lib.MsgContent;
import com.mobile.xmfamily.adapter.SettingAdapter;
import com.mobile.xmfamily.data.ViewInfo;
import com.mobile.xmfamily.devsetting.About;
import com.mobile.xmfamily.devsetting.AlarmConfig;
import com.mobile.xmfamily.devsetting.EncodeConfig;
import com.mobile.xmfamily.devsetting.HardDiskInfo;
import com.mobile.xmfamily.devsetting.OSDConfig;
import com.mobile.xmfamily.devsetting.RecordConfig;
import com.mobile.xmfamily.dialog.ModifyDevNameDlg;
import com.mobile.xmfamily.dialog.XMPromptDlg;
import com.mobile.xmfamily.utils.HttpUtils;
import com.mobile.xmfamily.utils.MyPath;
import com.mobile.xmfamily.utils.MyUtils;
import com.ui.base.APP;
import com.ui.base.BaseActivity;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.NetSdk;
import com.xm.SDK_NetWifiMode;
import com.xm.dialog.ModifyPwdDlg;
import com.xm.javaclass.SDK_FbExtraStateCtrl;
import com.xm.javaclass.SDK_NatConfig;
import com.xm.utils.LogManager;
import com.xm.utils.MyWifiManager;
import com.xm.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Also listens for device disconnects, which close the screen, and for list row clicks, which run
 * the matching setting action.
 */
public class DevSettingActivity extends BaseActivity 
							 implements NetSdk.OnDisConnectListener,AdapterView.OnItemClickListener{

	public final static String PACKAGE_NAME = "com.mobile.xmfamily.DevSettingActivity";
	/**
	 * Message codes for MyHandleMessage: AUTO_CONNECT_AP is posted after the monitor-type load in
	 * initMonitorData, VIDEO_CHANGE after the socket-type load in initSocketData.
	 */
	private static final int AUTO_CONNECT_AP = 0;
	private static final int VIDEO_CHANGE=1;
	private static final int LIGHT_MONITOR=2;
	private static final int MOVE_MONITOR=3;
	
	/**
	 * Select which payload setMonitor builds: the light's MotionTurnON object or the arm's Guard
	 * object.
	 */
	private static final int Type_Light=0;
	private static final int Type_Move=1;
	
	private SettingAdapter mAdapter;
	private ViewHolder mViewHolder;
	private SDK_NatConfig mNatConfig;
	/**
	 * Wi-Fi mode read from the device; set to null when the read fails, which makes the
	 * auto-connect-AP row report no support and show off.
	 */
	private SDK_NetWifiMode mNetWifiMode;
	/**
	 * Extra-state struct whose st_0_ison drives the pilot light row; null when the initial read
	 * fails.
	 */
	private SDK_FbExtraStateCtrl mStateCtrl;
	/**
	 * Created in initLayout and shut down in onDestroy; runs the initial load and the four toggle
	 * requests.
	 */
	private ExecutorService mThreads;
	/**
	 * Cached light and arm states of the socket device, set by initSocketData and flipped only
	 * after the device accepts a change.
	 */
	private boolean isLightMonitor=false;
	private boolean isMoveMonitor=false;
	/**
	 * Raw JSON replies from the socket device, parsed in initSocketData.
	 */
	private String mLight=null;
	private String mArm=null;
	/**
	 * Last decoded QR image; recycled before the next generation and written to the photo folder
	 * by the dialog's right button.
	 */
	private Bitmap  mBitmap;
	private Dialog ImageZoomDialog;
	private ImageView imgView;
	private ProgressBar pb_qrcode;
	//<--------微信的code_json------------>
	 private final int E_Generate = 0;
	 /**
	  * With E_Generate, chooses whether onGenerateCode reads the device's WECHATACCOUNT or
	  * WECHATRENEW config.
	  */
	 private final int E_Renew = 1;
	 /**
	  * Raw JSON reply from the device, parsed for the account's phone number.
	  */
	 private String code_json;
	
    //下面标志枚举Generate分别处于做的哪一步
    private final int Generate_F = 3;
    /**
     * Handler codes for a finished QR image (Generate_S, image bytes in msg.obj) or a failure at
     * any step of the flow (Generate_F).
     */
    private final int Generate_S = 4;
    /**
     * Static, so shared by every instance: each live instance keeps its mMark key here from
     * MyOnCreate until onDestroy. Background threads check containsKey under the map's lock before
     * posting, so results meant for a destroyed instance are dropped.
     */
    private static HashMap<Object, Boolean> mMarkMap = new HashMap<Object, Boolean>();
	/**
	 * This instance's key in mMarkMap, taken from the application's mark counter.
	 */
	private long mMark = 0;
	/***************************************************************/
	private MyWifiManager mWifiManager;
	
	//微信申请的公众号
	public final String AppID = "YOUR_WECHAT_APP_ID";
	/**
	 * Credentials appended to the token request URL in onGenerateCode.
	 */
	public final String AppSecret = "YOUR_WECHAT_APP_SECRET";
	/**
	 * Last reply from the QR create request, holding the ticket.
	 */
	private String response_str;
	/**
	 * Phone number from the device's account reply. Because it is a field, a reply without the
	 * account array leaves the number from an earlier run in place.
	 */
	private String Phone;
	/***************************************************************/
	
	private void initDialog() {
		// Builds the QR dialog once. The activity itself listens to both buttons, whose ids
		// OnClicked handles; right_btn, labeled save here, writes mBitmap to the photo folder.
		ImageZoomDialog = new Dialog(this, R.style.dialog);
		ImageZoomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageZoomDialog.setContentView(R.layout.image_zoom_dialog);
		imgView = (ImageView) ImageZoomDialog.findViewById(R.id.imagezoomdialog_image);
		pb_qrcode = (ProgressBar) ImageZoomDialog.findViewById(R.id.pb_qrcode);
		ImageZoomDialog.findViewById(R.id.left_btn).setOnClickListener(this);
		((Button) ImageZoomDialog.findViewById(R.id.right_btn)).setText(R.string.save);
		ImageZoomDialog.findViewById(R.id.right_btn).setOnClickListener(this);
	}

	/**
	 * Order matters here. The mark is registered before the load thread starts, so its containsKey
	 * check passes. initLayout creates mThreads and mAdapter before initData runs on the pool and
	 * before the handler touches the adapter.
	 */
	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		mMark = ((XMFamilyApplication) getApplication()).getMarkCount();
		mMarkMap.put(mMark, true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dev_setting);
		
		APP.ListenAllBtns((ViewGroup)findViewById(R.id.dev_setting_layout), this);
		APP.ListenAllImageBtns((ViewGroup)findViewById(R.id.dev_setting_layout), this);
		
		initLayout();
		
		// The wait dialog stays up until the load's handler message, AUTO_CONNECT_AP or
		// VIDEO_CHANGE, dismisses it.
		setWaitDlgInfo(getString(R.string.setting_info));
		onWaitDlgShow();
		
		initDialog();//初始化微信二维码时的dialog
		// The left button becomes the reset control, which after confirmation regenerates the code
		// with E_Renew.
		ImageZoomDialog.findViewById(R.id.tip).setVisibility(View.VISIBLE);
		((Button)ImageZoomDialog.findViewById(R.id.left_btn)).setText(R.string.reset);
        
        // The device reads block for seconds, so they run on the pool rather than the UI thread.
        mThreads.execute(new Runnable() {
			
			public void run() {
				initData();
			}
		});
		
		((XMFamilyApplication)getApplication()).addActivity(this);
	}
	
	//-----------------------UI-----------------------
	private void initLayout() {
		mViewHolder = new ViewHolder();
		mThreads = Executors.newCachedThreadPool();
		mViewHolder.dev_set_lv = (ListView)findViewById(R.id.set_lv);
		mViewHolder.dev_set_lv.setOnItemClickListener(this);
		
		setContentTitle(R.string.title_dev_setting);
		setBackEnable(true);
		setTitleLogo(R.drawable.setting);
		
		mViewHolder.dev_set_list = new ArrayList<HashMap<String, Object>>();
		// Keeps entries whose type matches the current device type or is -1. For device type 1
		// this yields the six socket entries plus log and about, eight rows; type 0 yields the
		// eight monitor entries plus those two, ten rows.
		for (int i = 0; i < mViewInfo.length; i++) {
			if(mViewInfo[i].type == GlobalData.mCurDevType || mViewInfo[i].type == -1) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ico", mViewInfo[i].icoId);
				map.put("item", mViewInfo[i].contentId);
				map.put("class", mViewInfo[i].classId);
				map.put("explain",mViewInfo[i].explainId);
				// The image key is only put when imageId is nonzero, so other rows carry no image
				// entry.
				if(mViewInfo[i].imageId!=0){
					map.put("image",mViewInfo[i].imageId);
				}
				map.put("split", mViewInfo[i].bSplit);
				mViewHolder.dev_set_list.add(map);
			}
		}
		
		// onItemClick reads rows from mViewHolder.dev_set_list by position, so that list's order
		// must match the rows the adapter shows.
		mAdapter = new SettingAdapter(this, mViewHolder.dev_set_list, mViewHolder.dev_set_lv);
		mViewHolder.dev_set_lv.setAdapter(mAdapter);
	}
	
	/**
	 * Runs on a pool thread: registers for disconnects, then picks the loader by device type, 0
	 * for monitor and 1 for socket. Any other type loads nothing.
	 */
	private void initData() {
		getNetSdk().setOnDisConnectListener(this);
		mWifiManager = MyWifiManager.getInstance(this);
		switch(GlobalData.mCurDevType) {
		case 0:
			initMonitorData();
			break;
		case 1:
			initSocketData();
			break;
		default:
			break;
		}
	}
	private void initMonitorData(){
		 mNetWifiMode = new SDK_NetWifiMode();
		 mNatConfig = new SDK_NatConfig();
		 // Reads the Wi-Fi mode directly into the object with a 2 s timeout.
		 boolean bret = getNetSdk().H264DVRGetDevConfig(GlobalData.mLoginId,MyConfig.SdkConfigType.E_SDK_CFG_WIFI_MODE, -1, mNetWifiMode, 2000);
		 if(bret) {
			 byte[] bs = new byte[G.Sizeof(mNatConfig)];
		 }else {
			 mNetWifiMode = null;
		 }
		 mStateCtrl = new SDK_FbExtraStateCtrl();
		 // The extra-state config arrives as raw bytes in a buffer sized to the struct, then
		 // G.BytesToObj fills the struct; 5 s timeout.
		 byte[] buf = new byte[G.Sizeof(mStateCtrl)];
		 if(getNetSdk().H264DVRGetDevConfig2(GlobalData.mLoginId,MyConfig.SdkConfigType.E_SDK_CFG_FbExtraStateCtrl, -1, buf, 5 * 1000, GlobalData.mCurDevType)) {
		 G.BytesToObj(mStateCtrl, buf);
		 }else {
		 mStateCtrl = null;
		 }
		 // Posts only if this instance is still in mMarkMap, so a screen closed during the slow
		 // reads gets no message.
		 synchronized(mMarkMap) {
			 if(mMarkMap.containsKey(mMark))
				 GetHandler().sendEmptyMessage(AUTO_CONNECT_AP);
		 }
	}

	private void initSocketData(){
		// Both configs come back as JSON strings with 5 s timeouts: the arm one requested by name,
		// the light one by config type.
		mArm=getNetSdk().GetDevConfigJson(GlobalData.mLoginId, "PowerSocket.Arm", 0,5000);
		mLight=getNetSdk().H264DVRGetConfig(GlobalData.mLoginId,MyConfig.SdkConfigType.E_SDK_CFG_LIGHT, -1,5000);
		System.out.println("light--->"+mLight);
		try {
			// MotionTurnON 1 sets the light flag and 0 clears it; any other value leaves the flag
			// as it was. Guard maps to the arm flag the same way. Both parses share this try, so a
			// malformed light reply also skips the arm parse.
			JSONObject light=new JSONObject(mLight).optJSONObject("PowerSocket.Light");
			if(light!=null){
				if(light.optInt("MotionTurnON")==0){
					isLightMonitor=false;
				}else if(light.optInt("MotionTurnON")==1){
					isLightMonitor=true;
				}
			}
			
			JSONObject arm=new JSONObject(mArm).optJSONObject("PowerSocket.Arm");
			if(arm!=null){
				if(arm.optInt("Guard")==0){
					isMoveMonitor=false;
				}else if(arm.optInt("Guard")==1){
					isMoveMonitor=true;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		// VIDEO_CHANGE dismisses the wait dialog and sets both monitor switch images from the
		// flags, even when parsing failed.
		synchronized(mMarkMap){
			if(mMarkMap.containsKey(mMark)){
				GetHandler().sendEmptyMessage(VIDEO_CHANGE);
			}
		}
	}
	/**
	 * Builds the JSON set request for the light or the arm, with a fixed SessionID. For example,
	 * Type_Move with value 0 yields
	 * {"SessionID":"0x1234","Name":"PowerSocket.Arm","PowerSocket.Arm":{"Guard":0}}. Type_Light
	 * with value 1 yields the same shape with PowerSocket.Light and MotionTurnON 1. A JSON error
	 * is rethrown as a RuntimeException.
	 */
	private String setMonitor(int type,int value){
		/**
		 * 设置照明灯的 json
		 * {
    		"Name" : "PowerSocket.Light",
   			 "PowerSocket.Light" : 
			{
    		  	"MotionTurnON" :1
			},
    		"SessionID" : "0x0000000A"
			
			}
			
			
			{
			    "Name":"PowerSocket.Arm",
			    "PowerSocket.Arm":{
			        "Guard": 
			    },
			    "SessionID":"0x00000040"
			
			}
		 */
	
		JSONStringer jsonText;
		try {
			 jsonText=new JSONStringer();
			 jsonText.object();
			 
			 jsonText.key("SessionID");
			 jsonText.value("0x1234");
			 if(type==Type_Light){
				 jsonText.key("Name");
				 jsonText.value("PowerSocket.Light");
				 
				 jsonText.key("PowerSocket.Light");
				 
				 jsonText.object();
				 
					jsonText.key("MotionTurnON");
					jsonText.value(value);
				}else {
					jsonText.key("Name");
					jsonText.value("PowerSocket.Arm");
					jsonText.key("PowerSocket.Arm");
					jsonText.object();
					jsonText.key("Guard");
					jsonText.value(value);
				}
			 
			 // The first endObject closes the inner settings object opened in either branch; the
			 // second closes the outer request.
			 jsonText.endObject();
			 
			 jsonText.endObject();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	
		 return jsonText.toString();
	}
	
	/**
	 * Opens the password dialog with a 32-byte buffer and six label strings. On confirmation it
	 * shows the Modify_Pwd_S prompt with the dialog's result text appended.
	 */
	private void onModifyPwd() {
		byte[] pwd = new byte[32];
		final ModifyPwdDlg dlg = new ModifyPwdDlg(this, GlobalData.mLoginId, pwd, 
												  null, mDensity, 
												  new String[]{
														  getString(R.string.old_password),
														  getString(R.string.new_password),
														  getString(R.string.sure_password),
														  getString(R.string.new_pwd_error),
														  getString(R.string.old_pwd_error),
														  getString(R.string.modify_pwd)
												  },GlobalData.mCurDevType);
		dlg.setNegativeButton(new ModifyPwdDlg.OnMyClickListener() {
			
			public void onClick(View v, String result) {
				dlg.onDismiss();
			}
		});
		dlg.setPositiveButton(new ModifyPwdDlg.OnMyClickListener() {
			
			public void onClick(View v, String result) {
				XMPromptDlg.onShow(DevSettingActivity.this, getString(R.string.Modify_Pwd_S)+":"+result, null);
				dlg.onDismiss();
			}
		});
		
		dlg.onShow();
	}
	
	/**
	 * Toggles the indicator light. st_0_ison is flipped first, sent to the device as bytes, and
	 * flipped back if the device rejects it, so after the reply mStateCtrl again matches the
	 * device.
	 */
	private void onPilotLight() {//指示灯
		// Null means the initial read in initMonitorData failed.
		if(mStateCtrl == null) {
			Toast.makeText(this, R.string.no_surport, Toast.LENGTH_LONG).show();
			return;
		}
		if(mStateCtrl.st_0_ison == 1) mStateCtrl.st_0_ison = 0;
		else mStateCtrl.st_0_ison = 1;
		
		// The device call blocks for up to its timeout, so it runs off the UI thread under the
		// wait dialog, and the result is shown back on the UI thread.
		onWaitDlgShow();
		mThreads.execute(new Runnable() {
			public void run() {
				final boolean bret2 = getNetSdk().H264DVRSetDevConfig2(GlobalData.mLoginId,MyConfig.SdkConfigType.E_SDK_CFG_FbExtraStateCtrl, 0, G.ObjToBytes(mStateCtrl), 5*1000, GlobalData.mCurDevType);
				runOnUiThread(new Runnable() {
					public void run() {
						onWaitDlgDismiss();
						// onDestroy clears mAdapter, so a null adapter means the screen is gone
						// and the result is dropped.
						if(mAdapter == null) return;
						if(bret2) {
							if(mStateCtrl.st_0_ison == 1)mAdapter.onChangeImage(R.drawable.pilot_light, R.drawable.autologin_on);
							else mAdapter.onChangeImage(R.drawable.pilot_light, R.drawable.autologin_off);
							Toast.makeText(DevSettingActivity.this, R.string.save_s, Toast.LENGTH_LONG).show();
						}else {
							if(mStateCtrl.st_0_ison == 1) mStateCtrl.st_0_ison = 0;
							else mStateCtrl.st_0_ison = 1;
							Toast.makeText(DevSettingActivity.this, R.string.save_f, Toast.LENGTH_LONG).show();
						}
					}
				});
				
				// The SDK's last error code is appended to the log file after each attempt,
				// whether or not it succeeded.
				LogManager logManager=LogManager.getInstance(new File(MyPath.getPATH_LOG()+"/log.txt"));
				logManager.writeLog("指示灯error:"+getNetSdk().GetLastError());
			}
		});
	}

	private void onModifyDevName() {
	}

	/**
	 * Same flip, send, revert-on-failure pattern as onPilotLight, applied to autoSwitchAPMode,
	 * with the Wi-Fi mode object sent directly and a 2 s timeout.
	 */
	private void onConnectAP() {
		if(mNetWifiMode == null) {
			Toast.makeText(this, R.string.no_surport, Toast.LENGTH_LONG).show();
			return;
		}
		if(mNetWifiMode.autoSwitchAPMode == 0)mNetWifiMode.autoSwitchAPMode = 1;
		else mNetWifiMode.autoSwitchAPMode = 0;
		
		// Off the UI thread, as in onPilotLight.
		final SDK_NetWifiMode mode = mNetWifiMode;
		// The worker sends the captured mode reference, because onDestroy sets mNetWifiMode to
		// null.
		onWaitDlgShow();
		mThreads.execute(new Runnable() {
			public void run() {
				final boolean bret2 = getNetSdk().H264DVRSetDevConfig(GlobalData.mLoginId,MyConfig.SdkConfigType.E_SDK_CFG_WIFI_MODE, -1, mode, 2000);
				runOnUiThread(new Runnable() {
					public void run() {
						onWaitDlgDismiss();
						if(mAdapter == null) return;
						if(bret2) {
							if(mNetWifiMode.autoSwitchAPMode == 1)mAdapter.onChangeImage(R.drawable.connect_ap, R.drawable.autologin_on);
							else mAdapter.onChangeImage(R.drawable.connect_ap, R.drawable.autologin_off);
							Toast.makeText(DevSettingActivity.this, R.string.save_s, Toast.LENGTH_LONG).show();
						}else {
							if(mNetWifiMode.autoSwitchAPMode == 1) mNetWifiMode.autoSwitchAPMode = 0;
							else mNetWifiMode.autoSwitchAPMode = 1;
							Toast.makeText(DevSettingActivity.this, R.string.save_f, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}

	/**
	 * Requests the opposite of isMoveMonitor and flips the flag only when the device returns a
	 * positive value, so a failure changes nothing locally. With isMoveMonitor true, Guard 0 is
	 * sent; on success the row shows off and the flag becomes false.
	 */
	private void onMoveMonitor(){
		final String config_move;
		if(isMoveMonitor){
			config_move=setMonitor(Type_Move, 0);
		}else {
			config_move=setMonitor(Type_Move, 1);
		}
		System.out.println("config_move--->"+config_move);
		// Off the UI thread, as in onPilotLight.
		onWaitDlgShow();
		mThreads.execute(new Runnable() {
			public void run() {
				final long ret=getNetSdk().SetDevConfigJson(GlobalData.mLoginId,"PowerSocket.Arm",0, config_move, 5000);
				runOnUiThread(new Runnable() {
					public void run() {
						onWaitDlgDismiss();
						if(mAdapter == null) return;
						if(ret>0 ){
							if(isMoveMonitor){
								mAdapter.onChangeImage(R.drawable.move_monitor, R.drawable.autologin_off);
							}else {
								mAdapter.onChangeImage(R.drawable.move_monitor, R.drawable.autologin_on);
							}
							isMoveMonitor=!isMoveMonitor;
						}else {
							Toast.makeText(DevSettingActivity.this, R.string.save_f, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
	/**
	 * Same as onMoveMonitor for the light flag, but sent by config type E_SDK_CFG_LIGHT on channel
	 * -2; a positive return counts as success.
	 */
	private void onLightMonitor() {
		String config;
		if(isLightMonitor){
			config=setMonitor(Type_Light, 0);
		}else {
			config=setMonitor(Type_Light, 1);
		}
		final String config_monitor=config;
		// Off the UI thread, as in onPilotLight.
		onWaitDlgShow();
		mThreads.execute(new Runnable() {
			public void run() {
				final int bret_monitor=getNetSdk().H264DVRSetConfig(GlobalData.mLoginId, MyConfig.SdkConfigType.E_SDK_CFG_LIGHT, -2, config_monitor, 5000);
				runOnUiThread(new Runnable() {
					public void run() {
						onWaitDlgDismiss();
						if(mAdapter == null) return;
						if(bret_monitor>0 ){
							if(isLightMonitor){
								mAdapter.onChangeImage(R.drawable.light_monitor, R.drawable.autologin_off);
							}else {
								mAdapter.onChangeImage(R.drawable.light_monitor, R.drawable.autologin_on);
							}
							isLightMonitor=!isLightMonitor;
						}else {
							Toast.makeText(DevSettingActivity.this, R.string.save_f, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
	//电源设置
	private void onPowerSetDlg(){
		// Reuses the modify_power layout, with its ip and sn rows hidden, to ask for a power
		// value. The confirm listener rejects empty input with a toast and passes anything else to
		// onPowerSet; the cancel listener does nothing.
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.modify_power, null);
		final EditText modify_et = (EditText) view.findViewById(R.id.modify_power);
		
		TextView title = (TextView) view.findViewById(R.id.devname_tv);
		title.setText(R.string.DevicePower);
		view.findViewById(R.id.ip_rl).setVisibility(View.GONE);
		view.findViewById(R.id.sn_rl).setVisibility(View.GONE);
		//初始化
		modify_et.setHint(R.string.DevicePowerUnit);
		ModifyDevNameDlg dlg=new ModifyDevNameDlg(this, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String input=modify_et.getText().toString();
				// StringUtils.contrast against the empty string decides the empty-input case.
				if(StringUtils.contrast(input, "")){
					Toast.makeText(DevSettingActivity.this, getString(R.string.Power_null)+input, Toast.LENGTH_SHORT).show();
				}else {
					onPowerSet(modify_et.getText().toString());
				}
				
			}
		}, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		dlg.setContentView(view);
		dlg.setTitle(R.string.DevicePowerSet);
		// Dialog sized to 90% of the screen width and 40% of its height.
		dlg.setLayout((int)(mScreenWidth * 0.9), (int)(0.4 * mScreenHeight));
		dlg.onShow();
	
	}
	
	/**
	 * Sends the work-record config with DeviceType 0, the entered DevicePower and SetDefault
	 * false; an input of 300 sends DevicePower 300. The call runs on the calling thread, and a
	 * positive return shows save_s.
	 */
	private void onPowerSet(String power){
		
		/**
		 * {
		  "Name": "PowerSocket.WorkRecord",
		  "PowerSocket.WorkRecord": {
		                 "DeviceType": 1,
		                 "DevicePower" : 300,
		                 "SetDefault": true
		   },
		  "SessionID": "0x00000017"
		}
		 */
		 
		 JSONStringer jsonText=null;
		try {
			jsonText = new JSONStringer();
			jsonText.object();
			jsonText.key("SessionID");
			jsonText.value("0x1234");
			jsonText.key("Name");
			jsonText.value("PowerSocket.WorkRecord");
			jsonText.key("PowerSocket.WorkRecord");
			jsonText.object();
			jsonText.key("DeviceType");
			jsonText.value((long)0);
			jsonText.key("DevicePower");
			jsonText.value(Integer.parseInt(power));
			jsonText.key("SetDefault");
			jsonText.value(false);
			jsonText.endObject();
			jsonText.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Channel -2 with a 5 s timeout, as in onLightMonitor.
		int ret=getNetSdk().H264DVRSetConfig(GlobalData.mLoginId,MyConfig.SdkConfigType.E_SDK_CFG_WORKRECORD,-2,jsonText.toString(),5000);
		if(ret>0){
			Toast.makeText(this, R.string.save_s, Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(this, R.string.save_f, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Fetches a QR code on a new thread. It reads the account config from the device and takes the
	 * first entry's Phone, requests an access token, and builds a QR_LIMIT_STR_SCENE request. It
	 * posts that request to get a ticket, then downloads the image for the ticket and sends the
	 * bytes with Generate_S. A failure at any step posts Generate_F.
	 */
	private void onGenerateCode(final int type){
		// Refused while MyWifiManager.isXMDeviceWifi accepts the current SSID.
		if(MyWifiManager.isXMDeviceWifi(mWifiManager.getSSID())){
			Toast.makeText(this, R.string.ap_connect, Toast.LENGTH_LONG).show();
			return;
		}
		
		((Button)ImageZoomDialog.findViewById(R.id.left_btn)).setEnabled(false);
		((Button)ImageZoomDialog.findViewById(R.id.left_btn)).setBackgroundResource(R.color.xm_dlg_color_2);
		// The left button stays disabled and the spinner visible until a Generate_S or Generate_F
		// message restores them; the old image is cleared before the dialog shows.
		if(ImageZoomDialog != null) {
			final StringBuilder uriAPI = new StringBuilder();
			uriAPI.append("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=");
			uriAPI.append(AppID);
			uriAPI.append("&secret=");
			uriAPI.append(AppSecret);
			pb_qrcode.setVisibility(View.VISIBLE);
			imgView.setImageBitmap(null);
			ImageZoomDialog.show();
	        new Thread(new Runnable() {
				
				public void run() {
					
					// E_Generate reads the existing account config and E_Renew the renew config;
					// both replies are parsed the same way.
					if(type==E_Generate){
						code_json=getNetSdk().H264DVRGetConfig(GlobalData.mLoginId,MyConfig.SdkConfigType.E_SDK_CFG_WECHATACCOUNT,-2, 5000);	
					}else if(type==E_Renew){
						code_json=getNetSdk().H264DVRGetConfig(GlobalData.mLoginId,MyConfig.SdkConfigType.E_SDK_CFG_WECHATRENEW,-2, 5000);	
					}
					try {
						System.out.println("PhoneNumber---->"+code_json);
						JSONObject json=new JSONObject(code_json);
						// Only the first array entry's Phone is used.
						JSONArray ClientInfo=json.optJSONArray("PowerSocket.WechatAccount");
						if(ClientInfo!=null){
							 JSONObject Wechat=ClientInfo.getJSONObject(0);
							if(Wechat!=null){
							Phone=Wechat.optString("Phone");
							System.out.println("PhoneNumber---->"+Phone);
							}
						}
					} catch (JSONException e1) {
						// A reply that is not valid JSON ends the flow here.
						GetHandler().sendEmptyMessage(Generate_F);
						return;
					}
					// The previous bitmap is recycled before the new one arrives; the view was
					// already cleared on the UI thread.
					if(mBitmap!=null){
						mBitmap.recycle();
						mBitmap=null;
					}
					// Without a phone number, no network request is made.
					if(Phone!=null && !"".equals(Phone)){
						HttpGet httpRequest = new HttpGet(uriAPI.toString());
								try {
							
									//向指定的URL发送请求，并将返回来的值响应为String
									HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
									// Only an HTTP 200 token reply is parsed; an empty
									// access_token is also treated as failure below.
									if(httpResponse.getStatusLine().getStatusCode() == 200) {
										String strResult = EntityUtils.toString(httpResponse.getEntity());
										JSONObject tokenResp = new JSONObject(strResult);
										String access_token = tokenResp.optString("access_token");
										tokenResp.optString("expires_in");
										
										
										//创建二维码
										JSONStringer jsonText = new JSONStringer();
										jsonText.object();
										jsonText.key("action_name");//二维码类型
										
										jsonText.value("QR_LIMIT_STR_SCENE");
										
										jsonText.key("action_info");
										jsonText.object();
										jsonText.key("scene");
										jsonText.object();
										jsonText.key("scene_str");
										// For a phone P and serial S, scene_str is P immediately
										// followed by S.
										jsonText.value(Phone+G.ToString(GlobalData.mDevInfo.st_05_sSerialNumber));
										jsonText.endObject();
										jsonText.endObject();
										jsonText.endObject();
										
										System.out.println("params:"+jsonText.toString());
										
										
										if(!"".equals(access_token)) {
											String seed_url = "https://api.weixin.qq.com/cgi-bin/qrcode/create?access_token="+access_token;
											// A null reply means the POST failed.
											response_str = HttpUtils.sendPost(seed_url, jsonText.toString());
											if(response_str != null) {
												JSONObject ticketResp = new JSONObject(response_str);
												// The ticket from the create reply goes into the
												// image URL as a query parameter.
												String ticket = ticketResp.optString("ticket");
												String url = "https://mp.weixin.qq.com/cgi-bin/showqrcode?ticket="+ticket;
												byte[] data = HttpUtils.getImage(url);
												if(data != null) {
													// The bytes travel to the UI thread in msg.obj and
													// are decoded there.
													Message msg = Message.obtain();
													msg.obj = data;
													System.out.println("data:"+data);
													msg.what = Generate_S;
													GetHandler().sendMessage(msg);
												}else {
													GetHandler().sendEmptyMessage(Generate_F);
												}
											}else {
												GetHandler().sendEmptyMessage(Generate_F);
											}
										}else {
											GetHandler().sendEmptyMessage(Generate_F);
										}
									}else {
										GetHandler().sendEmptyMessage(Generate_F);
									}
								}catch (Exception e) {
									e.printStackTrace();
									GetHandler().sendEmptyMessage(Generate_F);
								}
					}else{
							GetHandler().sendEmptyMessage(Generate_F);
						}
						}
			}).start();

		}
	
	}
	
	
	/**
	 * Opens About with the current login id as the LoginId extra.
	 */
	public void onAboutClick(View v) {
		Intent it = new Intent(this, About.class);
		it.putExtra("LoginId", GlobalData.mLoginId);
		startActivity(it);
	}

	/**
	 * Removing the mark first makes later background results skip posting. Nulling mAdapter makes
	 * pending UI runnables return early, and shutdownNow attempts to stop pool work still running.
	 */
	@Override
	public void onDestroy() {
		synchronized(mMarkMap) {
			if(mMarkMap.containsKey(mMark)) {
				mMarkMap.remove(mMark);
			}
		}
		getNetSdk().removeDisConnectLs(this);
		mNetWifiMode = null;
		mViewHolder = null;
		mAdapter = null;
		mThreads.shutdownNow();
		mThreads = null;
		((XMFamilyApplication)getApplication()).removeActivity(this);
		super.onDestroy();
	}
	
	/**
	 * Closes the QR dialog if it is showing.
	 */
	public void onImageClose(View v) {
		if(ImageZoomDialog.isShowing()) 
			ImageZoomDialog.dismiss();
	}
	
	/**
	 * title_btn1 closes the screen. right_btn saves the current QR bitmap, reporting save_f when
	 * there is none or saving fails. left_btn asks for confirmation, then regenerates with
	 * E_Renew; the cancel listener does nothing.
	 */
	@Override
	public void OnClicked(int id) {
		switch(id) {
		case R.id.title_btn1:
			finish();
			break;
		case R.id.right_btn:
			if(mBitmap != null && MyUtils.saveBitmap(mBitmap, MyPath.getPATH_PHOTO(this))) {
				Toast.makeText(this, R.string.save_s, Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(this, R.string.save_f, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.left_btn:
			XMPromptDlg.onShow(this, getString(R.string.reset_alarm), new View.OnClickListener() {
				
				public void onClick(View v) {
					onGenerateCode(E_Renew);
					
				}
			}, new View.OnClickListener() {
				
				public void onClick(View v) {
					
				}
			});
			break;
			
		}
	}

	//----------------------------Handle---------------------------
	@Override
	public void MyHandleMessage(Message msg) {
		switch(msg.what) {
		case AUTO_CONNECT_AP:
			onWaitDlgDismiss();
			// A null mNetWifiMode or mStateCtrl, meaning the read failed, shows that switch off.
			if(mNetWifiMode != null && mNetWifiMode.autoSwitchAPMode == 1) {
				mAdapter.onChangeImage(R.drawable.connect_ap, R.drawable.autologin_on);
			}else {
				mAdapter.onChangeImage(R.drawable.connect_ap, R.drawable.autologin_off);
			}
			
			if(mStateCtrl != null && mStateCtrl.st_0_ison == 1) {
				mAdapter.onChangeImage(R.drawable.pilot_light, R.drawable.autologin_on);
			}else {
				mAdapter.onChangeImage(R.drawable.pilot_light, R.drawable.autologin_off);
			}
			
			break;
		// mAdapter is set in initLayout before the load starts, so it exists when these load
		// messages arrive.
		case VIDEO_CHANGE:
			onWaitDlgDismiss();
			if(isMoveMonitor){
				mAdapter.onChangeImage(R.drawable.move_monitor, R.drawable.autologin_on);
			}else {
				mAdapter.onChangeImage(R.drawable.move_monitor, R.drawable.autologin_off);
			}
			if(isLightMonitor){
				mAdapter.onChangeImage(R.drawable.light_monitor, R.drawable.autologin_on);
			}else {
				mAdapter.onChangeImage(R.drawable.light_monitor, R.drawable.autologin_off);
			}
			break;
			// Runs only while this instance is registered: decodes msg.obj, shows the bitmap if
			// decoding worked, hides the spinner and re-enables the left button. The break inside
			// the synchronized block leaves the switch, so this case does not run into Generate_F.
			case Generate_S:{
				  synchronized(mMarkMap) {
			            if(mMarkMap.containsKey(mMark)) {
			            	((Button)ImageZoomDialog.findViewById(R.id.left_btn)).setEnabled(true);
							((Button)ImageZoomDialog.findViewById(R.id.left_btn)).setBackgroundResource(R.drawable.xm_button);
			                byte[] data = (byte[]) msg.obj;
			                mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			                if(mBitmap != null)imgView.setImageBitmap(mBitmap);
			                pb_qrcode.setVisibility(View.GONE);
			            }
			            break;
			        }
			}
			case Generate_F:
				Toast.makeText(this, R.string.Generate_code_failed, Toast.LENGTH_SHORT).show();
				((Button)ImageZoomDialog.findViewById(R.id.left_btn)).setEnabled(true);
				((Button)ImageZoomDialog.findViewById(R.id.left_btn)).setBackgroundResource(R.drawable.xm_button);
				pb_qrcode.setVisibility(View.GONE);
				break;
			// Treats msg.obj's string as an image file path for a BitmapDrawable.
			case 112:
				pb_qrcode.setVisibility(View.GONE);
                if(msg.obj != null)imgView.setImageDrawable(new BitmapDrawable(msg.obj.toString()));
				break;
		}
	}
	
	/**
	 * SDK results are not handled on this screen; the method always returns 0.
	 */
	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) {
		return 0;
	}
	
	@Override
	public void onDisConnect(int idx, long name, byte[] data, long lUser) 
	{
		// Any device disconnect closes the screen.
		finish();
	}


	/**
	 * Rows with a class open it, passing the device serial number as the sn extra. Rows without a
	 * class are dispatched by their ico drawable; both pwd_modify rows share one handler.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		Intent intent = new Intent();
		HashMap<String, Object> item = mViewHolder.dev_set_list.get(position);
		if(item != null) {
			Class<?> cls = (Class<?>)item.get("class");
			
			if(cls == null) {
				// ico is the boxed Integer put in initLayout.
				switch((Integer)item.get("ico")) {
				case R.drawable.modify_dev_name:
					onModifyDevName();
					break;
				case R.drawable.power_set:
					onPowerSetDlg();
					break;
				case R.drawable.pilot_light://指示灯
					onPilotLight();
					break;
				case R.drawable.pwd_modify:
					onModifyPwd();
					break;
				case R.drawable.connect_ap:
					onConnectAP();
					break;
				case R.drawable.light_monitor://照明监测
					onLightMonitor();
					break;
				case R.drawable.move_monitor://移动监测
					onMoveMonitor();
					break;
				case R.drawable.device_code:
					onGenerateCode(E_Generate);
					break;
				default:
					break;
				}
			}else {
				intent.putExtra("sn", G.ToString(GlobalData.mDevInfo.st_05_sSerialNumber));
				intent.setClass(this, cls);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Holds the list view and the filtered row maps built in initLayout.
	 */
	class ViewHolder {
		ListView dev_set_lv;
		ArrayList<HashMap<String, Object>> dev_set_list = null;
	}
	
	/**
	 * Rows in display order before filtering. Entries with a null class are actions handled in
	 * onItemClick by their ico drawable; the others open that class.
	 */
	private ViewInfo mViewInfo[] = new ViewInfo[] {
		//type is 0 monitor; 1 socket ; -1 all;
		//前面用于区分 根据开发设备类型显示界面中不同的内容, 不需要的设为-1;
		new ViewInfo(0, R.drawable.connect_ap, R.string.auto_con_dev_ap,R.drawable.autologin_off, null, 0,false),
		
		new ViewInfo(0, R.drawable.pilot_light, R.string.pilot_light,R.drawable.autologin_off, null, 0,true),
		
		new ViewInfo(1, R.drawable.light_monitor, R.string.light_monitor,R.drawable.autologin_off, null, 0,false),
		
		new ViewInfo(1, R.drawable.move_monitor, R.string.move_monitor,R.drawable.autologin_off, null, 0,true),
		
		
		
		new ViewInfo(0, R.drawable.record_config, R.string.record_config, 0, RecordConfig.class, 0,false),
		
		new ViewInfo(0, R.drawable.encode_config, R.string.encode_config, 0, EncodeConfig.class, 0,false),
		
		new ViewInfo(0, R.drawable.alarm_config, R.string.alarm_config, 0, AlarmConfig.class, 0,false),
		
		new ViewInfo(0, R.drawable.label_allocation, R.string.video_title, 0, OSDConfig.class, 0,false),
		
		new ViewInfo(0, R.drawable.pwd_modify, R.string.modify_pwd, 0, null, 0,false),
		
		new ViewInfo(0, R.drawable.harddisk_info, R.string.harddisk_info, 0, HardDiskInfo.class, 0,true),
		
		new ViewInfo(1, R.drawable.pwd_modify, R.string.modify_pwd, 0,null, 0,false),
		
		new ViewInfo(1, R.drawable.device_code, R.string.device_code, 0, null, 0,false),
		
		new ViewInfo(1, R.drawable.power_count, R.string.workrecord,0, AboutWorkActivity.class, 0,false),
		
		
		new ViewInfo(1, R.drawable.power_set, R.string.workset, 0, null, 0,true),
		
		
		new ViewInfo(-1, R.drawable.alarm, R.string.log, 0, LogsActivity.class, 0,false),
		
		new ViewInfo(-1, R.drawable.about_dev, R.string.about_dev, 0, About.class, 0,false),
	};
}
