/*
 * Runs a phone-assisted network setup for a device. The user picks or confirms a router network,
 * enters its password and reads two guide notices. The phone then broadcasts the network details
 * through NetSdk while a radar view waits for devices to answer. UI callbacks move the screen
 * between the Wi-Fi list, password, guide and search panels, while blocking work runs on a cached
 * thread pool and reports back through mHandler, which makes the view updates. A one-second
 * countdown of Q_SET_TIME ticks bounds the search, and on expiry the user is offered the deep
 * configuration fragment. initData and clearData bracket each visible period, and tapping a found
 * device stores it, asks ConnectService to connect and removes this fragment.
 */
package com.mobile.xmfamily.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.basic.G;
import com.lib.sdk.struct.SDK_CONFIG_NET_COMMON_V2;
import com.mobile.xmfamily.R;
import com.mobile.xmfamily.adapter.WifiAdapter;
import com.mobile.xmfamily.connect.ConnectService;
import com.mobile.xmfamily.db.DBHelper;
import com.mobile.xmfamily.dialog.XMPromptDlg;
import com.mobile.xmfamily.view.MyProgressDlg;
import com.mobile.xmfamily.view.RadarSearchLayout;
import com.mobile.xmfamily.view.RadarSearchLayout.OnDevClickListener;
import com.mobile.xmfamily.xminterface.XMCloseListener;
import com.xm.DevInfo;
import com.xm.NetSdk;
import com.xm.javaclass.SDK_SWifiInfo;
import com.xm.utils.APAutomaticSwitch;
import com.xm.utils.MyWifiManager;
import com.xm.utils.NetWorkUtils;
import com.xm.utils.OutputDebug;
import com.xm.utils.VerificationUtils;
import com.xm.utils.WifiUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class XMQuickConfigFragment extends Fragment implements OnClickListener{
	private static final String MYLOG = "XMQuickConfigFragment";
	/**
	 * How a device was found; onDealTimeOver reads it to decide what to do when the countdown
	 * ends, and onPingTempIP sets it after a successful ping.
	 */
	private static final int AUTO_GET_DEV = 0;//自动搜索设备
	private static final int PING_GET_DEV = 1;//搜索局域网局域网设备
	private static final int CLOUD_GET_DEV = 2;//搜索公网设备
	
	/**
	 * Search mode: Q_SET while the quick search runs; onDealTimeOver switches to D_SET after
	 * offering deep config, so a second expiry shows the failure dialog instead.
	 */
	private static final int Q_SET = 0;
	
	private static final int D_SET = 1;
	
	private static final int FAST_SETP_1 = 0;
	private static final int FAST_SETP_2 = 1;
	private static final int FAST_SETP_3 = 2;
	
	/**
	 * Message codes for mHandler; GET_DEVICE shares the value 2 with CLOUD_GET_DEV, but the two
	 * belong to separate sets and are compared in different places.
	 */
	private static final int SHOW_TIME = 3;
	private static final int GET_DEVICE = 2;
	private static final int END_TIME = 4;
	private static final int UPDATE_WIFI = 5;
	private static final int WAIT_UPDATE_WIFI = 6;;
	
	private int mFast_Step;
	private int mPwdType;
	/**
	 * Seconds left in the search; TimeRun lowers it by one per tick and clearData restores it,
	 * e.g. 120 becomes 119 after the first second.
	 */
	private long mTimeCount = Q_SET_TIME;
	private int mCurSetType = Q_SET;
	private int mGetDevType = AUTO_GET_DEV;
	private String mCurSSID;
	private DhcpInfo mDhcpInfo;
	private View mLayout;
	private ViewHolder mViewHolder;
	private TimeRun mTimeRun;
	private ScanResult mScanResult;
	private MyWifiManager mWifiManager;
	private ScheduledExecutorService mTimeService;
	/**
	 * Set from outside through setConnectService; onQuickConfig does no work while it is null.
	 */
	private ConnectService mConnService;
	private String mWifiPassword;
	private NetSdk mNetSdk;
	private ExecutorService mThreads;
	private String mTempIP;
	private String mCurSN;
	private APAutomaticSwitch mAPSwitch;
	private DBHelper mDBHelper;
	private XMCloseListener mXMCloseLs;
	
	/**
	 * Found devices keyed by the host name each device reports; filled by onHaveDeviceLs or
	 * onDealTimeOver and read when a radar icon tagged with that key is tapped. A name already
	 * present is ignored.
	 */
	private HashMap<String, DevInfo> mDevMap = new HashMap<String, DevInfo>();
	private HashMap<String, Integer> mSSIDMap = new HashMap<String, Integer>();
	private List<ScanResult> mWifiList = new ArrayList<ScanResult>();
	private WifiAdapter mConnect_fast_wifi_adapter;
	private MyProgressDlg mWifiWaitDlg = null;
	private int mSearchAPCount = 0;
	
	/**
	 * Set by clearData and cleared by initData; the wait and ping loops on worker threads and the
	 * timer display check it so they stop once the fragment is hidden or stopped.
	 */
	private boolean mbExit;
	/**
	 * Inflates the layout and wires listeners once; SDK objects and the first page are chosen
	 * later in initData, run from onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.xm_quick_config, container, false);
		initLayout();
		OutputDebug.OutputDebugLogD(MYLOG, "onCreateView");
		return mLayout;
	}
	@Override
	public void onResume() {
		super.onResume();
		initData();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		clearData();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden){
			initData();
		}else{
			clearData();
		}
		super.onHiddenChanged(hidden);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// leaving quick config ends quick-add mode, else a later login on a device's access point only goes to deep config
		if (mConnService != null)
			mConnService.setQAddDev(false);
		OutputDebug.OutputDebugLogD(MYLOG, "onDestroyView");
	}
	/**
	 * Stops the timer, the SDK broadcast and the radar, then resets every step field so the next
	 * initData starts fresh; mbExit is set first so worker loops leave on their next check.
	 */
	private void clearData(){
		OutputDebug.OutputDebugLogD(MYLOG, "clearData");
		mbExit = true;
		stopTimeRun();
		mNetSdk.StopWifiConfig();
		mViewHolder.connect_fast_search_devs_sl.setSearching(false);
		mViewHolder.connect_fast_search_devs_sl.removeShowDev();
		mFast_Step = 0;
		mPwdType = 0;
		mTimeCount = Q_SET_TIME;
		mCurSetType = Q_SET;
		mGetDevType = AUTO_GET_DEV;
		mCurSN = null;
		mDevMap.clear();
		mSSIDMap.clear();
	}
	/**
	 * Caches views found in initLayout, plus the deep-config fragment that onDeepConfig shows and
	 * onCloseOtherFragment removes.
	 */
	class ViewHolder{
		RelativeLayout connect_fast_guide;
		RelativeLayout connect_fast_config;
		
		ListView connect_fast_wifi_lv;
		RelativeLayout connect_fast_search_devs;
		RelativeLayout connect_fast_wifi;
		
		Button connect_fast_config_sure_btn;
		EditText connect_fast_config_pwd_et;
		RadarSearchLayout connect_fast_search_devs_sl;
		
		
		RelativeLayout connect_fast_guide_alarm_1;
		RelativeLayout connect_fast_guide_alarm_2;
		Button connect_fast_next_btn;
		XMDeepConfigFragment fragment;
	}
	private void initLayout(){
		mViewHolder = new ViewHolder();
		mViewHolder.connect_fast_guide = (RelativeLayout)mLayout.findViewById(R.id.connect_fast);
		mViewHolder.connect_fast_config = (RelativeLayout)mLayout.findViewById(R.id.connect_fast_config);
		mViewHolder.connect_fast_wifi_lv = (ListView) mLayout.findViewById(R.id.connect_fast_wifi_lv);
		mViewHolder.connect_fast_search_devs = (RelativeLayout)mLayout.findViewById(R.id.connect_fast_search_devs);
		mViewHolder.connect_fast_wifi = (RelativeLayout) mLayout.findViewById(R.id.connect_fast_wifilist);
		
		
		((ImageButton)mLayout.findViewById(R.id.title_btn1)).setImageResource(R.drawable.back);
		((ImageButton)mLayout.findViewById(R.id.title_btn1)).setOnClickListener(this);
		
		mViewHolder.connect_fast_guide_alarm_1 = (RelativeLayout)mLayout.findViewById(R.id.connect_fast_main_alarm_rl_1);
		mViewHolder.connect_fast_guide_alarm_1.setOnClickListener(this);
		
		mViewHolder.connect_fast_guide_alarm_2 = (RelativeLayout)mLayout.findViewById(R.id.connect_fast_main_alarm_rl_2);
		mViewHolder.connect_fast_guide_alarm_2.setOnClickListener(this);
		
		mViewHolder.connect_fast_next_btn = (Button)mLayout.findViewById(R.id.connect_fast_next_btn);
		mViewHolder.connect_fast_next_btn.setOnClickListener(this);
		
		((TextView)mLayout.findViewById(R.id.title_name)).setText(R.string.connect);
		
		mViewHolder.connect_fast_search_devs_sl = (RadarSearchLayout)mLayout.findViewById(R.id.connect_fast_search_devs_sl);
		// Radar icon tap: the broadcast and radar are stopped before the device is handed to
		// onSelectDev; the icon's tag is the mDevMap key posted with GET_DEVICE.
		mViewHolder.connect_fast_search_devs_sl.setOnDevClickListener(new OnDevClickListener() {
			
			@Override
			public void onClick(View v) {
				mNetSdk.StopWifiConfig();
				mViewHolder.connect_fast_search_devs_sl.setSearching(false);
				mViewHolder.connect_fast_search_devs_sl.removeShowDev();
				
				String ssid = (String)v.getTag();
				
				OutputDebug.OutputDebugLogD(MYLOG, "------------>ssid:" + ssid);
				if(mDevMap != null && mDevMap.size() >0){
					OutputDebug.OutputDebugLogD(MYLOG, "------------>Socketstyle:" + mDevMap.get(ssid).Socketstyle);
					onSelectDev(mDevMap.get(ssid));
				}
			}
		});
		mViewHolder.connect_fast_config_sure_btn = (Button)mLayout.findViewById(R.id.connect_fast_config_surebtn);
		mViewHolder.connect_fast_config_sure_btn.setOnClickListener(this);
		mViewHolder.connect_fast_config_pwd_et = (EditText) mLayout.findViewById(R.id.connect_fast_config_pwd_et);
		mViewHolder.connect_fast_config_pwd_et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Confirm button rule: for password type 3 only lengths 5, 10, 13 or 26 enable it,
				// so 8 characters stays disabled; other types accept any non-empty text, and empty
				// text always disables it.
				int length = s.length();
				if(mPwdType == 3 && length > 0){
					if(length == 5 || length == 10 || length == 13 || length == 26){
						mViewHolder.connect_fast_config_sure_btn.setBackgroundResource(R.drawable.xm_button);
						mViewHolder.connect_fast_config_sure_btn.setEnabled(true);
					}else{
						mViewHolder.connect_fast_config_sure_btn.setBackgroundResource(R.color.xm_dlg_color_2);
						mViewHolder.connect_fast_config_sure_btn.setEnabled(false);
					}
				}
				else if(length > 0){
					mViewHolder.connect_fast_config_sure_btn.setBackgroundResource(R.drawable.xm_button);
					mViewHolder.connect_fast_config_sure_btn.setEnabled(true);
				}else{
					mViewHolder.connect_fast_config_sure_btn.setBackgroundResource(R.color.xm_dlg_color_2);
					mViewHolder.connect_fast_config_sure_btn.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		((CheckBox) mLayout.findViewById(R.id.connect_fast_config_pwd_check)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// After each switch between shown and hidden text the selection is put at the end
				// of the text, so typing continues where it left off.
				if(isChecked)
				{
					String str = mViewHolder.connect_fast_config_pwd_et
							.getText().toString();
					mViewHolder.connect_fast_config_pwd_et
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
					if (str != null) {
						mViewHolder.connect_fast_config_pwd_et.setSelection(str
								.length());
					}
					
				}
				else
				{
					String str = mViewHolder.connect_fast_config_pwd_et
							.getText().toString();
					mViewHolder.connect_fast_config_pwd_et
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					if (str != null) {
						mViewHolder.connect_fast_config_pwd_et.setSelection(str
								.length());
					}
				}
			}
		});
		((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_1))
		.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView,
					boolean isChecked) {

				// Once checked, the notice row and box are disabled, so the box cannot be
				// unchecked until onFastGuide enables it again; the next button gets the active
				// look only when both notices are checked. This also runs when onPromptOne calls
				// setChecked.
				boolean bChecked = isChecked;
				if (bChecked) {
					mViewHolder.connect_fast_guide_alarm_1.setEnabled(false);
					((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_1))
							.setEnabled(false);
					((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_1))
							.setText(R.string.have_read);
				}
				if (bChecked) {
					bChecked = ((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_2))
							.isChecked();
				}

				if (bChecked) {
					((Button) mLayout.findViewById(R.id.connect_fast_next_btn))
							.setBackgroundResource(R.drawable.xm_button);
				} else {
					((Button) mLayout.findViewById(R.id.connect_fast_next_btn))
							.setBackgroundResource(R.color.xm_dlg_color_2);
				}
			}
		});
		((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_2))
		.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView,
					boolean isChecked) {

				// Same as the first notice's listener with the two boxes swapped.
				boolean bChecked = isChecked;
				if (bChecked) {
					mViewHolder.connect_fast_guide_alarm_2.setEnabled(false);
					((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_2))
							.setEnabled(false);
					((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_2))
							.setText(R.string.have_read);
				}

				if (bChecked) {
					bChecked = ((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_1))
							.isChecked();
				}

				if (bChecked) {
					((Button) mLayout.findViewById(R.id.connect_fast_next_btn))
							.setBackgroundResource(R.drawable.xm_button);
				} else {
					((Button) mLayout.findViewById(R.id.connect_fast_next_btn))
							.setBackgroundResource(R.color.xm_dlg_color_2);
				}
			}
		});
		// The deep-config fragment receives mXMCloseLs as it is at this moment, so
		// setonXMCloseListener must be called before the view is created for the deep page to get
		// the same listener.
		mViewHolder.fragment = new XMDeepConfigFragment();
		mViewHolder.fragment.setonXMCloseListener(mXMCloseLs);
		mLayout.findViewById(R.id.connect_fast_wifi_refresh_btn).setOnClickListener(this);
		
		mLayout.findViewById(R.id.one_generation_ll).setOnClickListener(this);
		mLayout.findViewById(R.id.two_generation_ll).setOnClickListener(this);
		
	}
	
	/**
	 * Runs on each resume or show and registers onHaveDeviceLs with NetSdk. A current network that
	 * is not a device hotspot and has a scan entry goes straight to the password page; otherwise
	 * the user picks from the Wi-Fi list.
	 */
	private void initData() {
		mbExit = false;
		mDBHelper = DBHelper.getInstance(getActivity());
		mThreads = Executors.newCachedThreadPool();
		mNetSdk = NetSdk.getInstance();
		mNetSdk.setOnFunOnWifiConfigListener(onHaveDeviceLs);
		mAPSwitch = APAutomaticSwitch.getInstance();
		mWifiManager = MyWifiManager.getInstance(getActivity());
		mScanResult = mWifiManager.getCurScanResult(mWifiManager.getSSID());
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// Screen density is passed to the radar view for its sizing.
		mDensity = dm.density;
		mViewHolder.connect_fast_search_devs_sl.setDensity(mDensity);
		if(!MyWifiManager.isXMDeviceWifi(mWifiManager.getSSID()) && mScanResult != null){
			mCurSSID = mWifiManager.getSSID();
			onFastConfig();
		}else{
			onWifiList();
		}
		mLayout.findViewById(R.id.connect_fast_search_devs_msg_tv).setOnClickListener(this);
	}
	public void setConnectService(ConnectService connService){
		mConnService = connService;
	}
	/**
	 * Scans off the UI thread; showing the progress dialog and refreshing the list go through
	 * mHandler, and mWifiList is replaced before UPDATE_WIFI is posted so the adapter gets the new
	 * list.
	 */
	private void onSearchWifi(){
		mThreads.execute(new Runnable() {
			
			@Override
			public void run() {
				mHandler.sendEmptyMessage(WAIT_UPDATE_WIFI);
				mWifiManager.startScan(2);
				mWifiList = mWifiManager.getWifiList();
				mHandler.sendEmptyMessage(UPDATE_WIFI);
			}
		});
	}
	/**
	 * Shows the network list page; a tapped row takes its SSID from mWifiList at that position, so
	 * the list must match the one the adapter was built from in UPDATE_WIFI.
	 */
	public void onWifiList(){
		mViewHolder.connect_fast_guide.setVisibility(View.GONE);
		mViewHolder.connect_fast_config.setVisibility(View.GONE);
		mViewHolder.connect_fast_wifi.setVisibility(View.VISIBLE);
		
		mWifiWaitDlg = MyProgressDlg.CreateDialog(getActivity(), false, true,0x0);
		mWifiWaitDlg.setMessage(getString(R.string.search_wifi));
		
		mViewHolder.connect_fast_wifi_lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				mCurSSID = mWifiList.get(position).SSID;
				mScanResult = mWifiManager.getCurScanResult(mCurSSID);
				OutputDebug.OutputDebugLogD(MYLOG, "mCurSSID:" + mCurSSID);
				onFastConfig();
			}
		});
		
		((TextView)mLayout.findViewById(R.id.title_name)).setText(R.string.select_route_wifi);
		
		onSearchWifi();
	}
	
	/**
	 * Resets both notice boxes to unchecked, enabled and unread; the next button is only painted
	 * grey here, and onClick checks both boxes before moving on.
	 */
	public void onFastGuide(){
		mViewHolder.connect_fast_guide.setVisibility(View.VISIBLE);
		mViewHolder.connect_fast_config.setVisibility(View.GONE);
		((TextView)mLayout.findViewById(R.id.title_name)).setText(R.string.connect_fast_title);
		
		mViewHolder.connect_fast_wifi.setVisibility(View.GONE);
		
		((TextView)mLayout.findViewById(R.id.connect_fast_main_alarm_tv_1)).setText(R.string.connect_fast_minor_alarm_step_1);
		((TextView)mLayout.findViewById(R.id.connect_fast_main_alarm_tv_2)).setText(R.string.connect_fast_main_alarm_step_2);
		((TextView)mLayout.findViewById(R.id.connect_fast_minor_alarm_tv_2)).setText(R.string.connect_fast_minor_alarm_step_2);
		
		((Button)mLayout.findViewById(R.id.connect_fast_next_btn)).setText(R.string.connect_fast_next_step_2);
		((Button)mLayout.findViewById(R.id.connect_fast_next_btn)).setBackgroundResource(R.color.xm_dlg_color_2);
		((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_1)).setChecked(false);
		((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_2)).setChecked(false);
		
		mViewHolder.connect_fast_guide_alarm_1.setEnabled(true);
		((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_1)).setEnabled(true);
		((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_1)).setText(R.string.have_no_read);
		
		mViewHolder.connect_fast_guide_alarm_2.setEnabled(true);
		((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_2)).setEnabled(true);
		((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_2)).setText(R.string.have_no_read);
		
	}
	/**
	 * Shows the password page for mCurSSID. The encryption type comes from the scan entry's
	 * capabilities; with no entry, mPwdType keeps its earlier value, which is 0 after clearData.
	 * Type 0 hides the password field and enables confirm straight away.
	 */
	public void onFastConfig(){
		mViewHolder.connect_fast_guide.setVisibility(View.GONE);
		mViewHolder.connect_fast_config.setVisibility(View.VISIBLE);
		mViewHolder.connect_fast_search_devs.setVisibility(View.GONE);
		
		((TextView)mLayout.findViewById(R.id.title_name)).setText(R.string.connect_fast_title);
		((TextView)mLayout.findViewById(R.id.connect_fast_config_ssid_tv)).setText(mCurSSID);
		
		mViewHolder.connect_fast_wifi.setVisibility(View.GONE);
		
		mScanResult = mWifiManager.getCurScanResult(mCurSSID);
		if(mScanResult != null)
			mPwdType = WifiUtils.getEncrypType(mScanResult.capabilities);
		
		if(mPwdType == 0){
			mViewHolder.connect_fast_config_sure_btn.setBackgroundResource(R.drawable.xm_button);
			mViewHolder.connect_fast_config_sure_btn.setEnabled(true);
			
			((LinearLayout)mLayout.findViewById(R.id.connect_fast_config_pwd_ll)).setVisibility(View.GONE);
			((CheckBox)mLayout.findViewById(R.id.connect_fast_config_pwd_check)).setVisibility(View.GONE);
		}
		else
		{
			mViewHolder.connect_fast_config_sure_btn.setBackgroundResource(R.color.xm_dlg_color_2);
			mViewHolder.connect_fast_config_sure_btn.setEnabled(false);
			((LinearLayout)mLayout.findViewById(R.id.connect_fast_config_pwd_ll)).setVisibility(View.VISIBLE);
			// The saved password is filled in after the button is disabled; setText fires the
			// TextWatcher, which enables the button again if the saved text passes its length
			// rule.
			String pwd = mDBHelper.GetWifiPassWord(mCurSSID);
			mViewHolder.connect_fast_config_pwd_et.setText(pwd);
			mViewHolder.connect_fast_config_pwd_et.requestLayout();
			((CheckBox)mLayout.findViewById(R.id.connect_fast_config_pwd_check)).setVisibility(View.VISIBLE);
			((CheckBox)mLayout.findViewById(R.id.connect_fast_config_pwd_check)).setChecked(false);
		}
		// The second-generation option is selected each time this page opens.
		SecondGeneration();
	}
	/**
	 * Shows the radar page and starts the broadcast through onQuickConfig.
	 */
	public void onGetDevice(){
		mViewHolder.connect_fast_guide.setVisibility(View.GONE);
		mViewHolder.connect_fast_config.setVisibility(View.GONE);
		mViewHolder.connect_fast_search_devs.setVisibility(View.VISIBLE);
		
		((TextView)mLayout.findViewById(R.id.title_name)).setText(R.string.connect_fast_title);
		
		mViewHolder.connect_fast_wifi.setVisibility(View.GONE);
		
		onQuickConfig();
	}
	
	/**
	 * Tapping the first notice row toggles its box; setChecked also fires the box's own listener,
	 * which repeats the locking and button update.
	 */
	public void onPromptOne()
	{
		boolean bChecked = ((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_1)).isChecked();
		bChecked = !bChecked;
		if (bChecked) {
			mViewHolder.connect_fast_guide_alarm_1.setEnabled(false);
			((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_1))
					.setEnabled(false);
			((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_1))
					.setText(R.string.have_read);
		}
		((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_1))
				.setChecked(bChecked);
		if (bChecked) {
			bChecked = ((CheckBox) mLayout
					.findViewById(R.id.connect_fast_main_alarm_cb_2))
					.isChecked();
		}

		if (bChecked) {
			((Button) mLayout.findViewById(R.id.connect_fast_next_btn))
					.setBackgroundResource(R.drawable.xm_button);
		} else {
			((Button) mLayout.findViewById(R.id.connect_fast_next_btn))
					.setBackgroundResource(R.color.xm_dlg_color_2);
		}
	}
	
	/**
	 * The same toggle for the second notice, with the active look needing the first box checked
	 * too.
	 */
	public void onPromptTwo()
	{
		boolean bChecked = ((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_2)).isChecked();
		bChecked = !bChecked;
		if (bChecked) {
			mViewHolder.connect_fast_guide_alarm_2.setEnabled(false);
			((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_2))
					.setEnabled(false);
			((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_2))
					.setText(R.string.have_read);
		}
		((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_2))
				.setChecked(bChecked);
		if (bChecked) {
			bChecked = ((CheckBox) mLayout
					.findViewById(R.id.connect_fast_main_alarm_cb_1))
					.isChecked();
		}

		if (bChecked) {
			((Button) mLayout.findViewById(R.id.connect_fast_next_btn))
					.setBackgroundResource(R.drawable.xm_button);
		}
	}
	
	/**
	 * Search length in seconds; TimeRun ticks once per second, so the countdown runs for about two
	 * minutes.
	 */
	private static final int Q_SET_TIME = 120;
	/**
	 * Called by NetSdk for each device that answers. The byte block is unpacked into
	 * SDK_CONFIG_NET_COMMON_V2 and its host name becomes the key. Only the first answer per name
	 * stops the countdown, is stored, and is posted as GET_DEVICE with the device type in arg1, so
	 * the radar is updated on mHandler's thread.
	 */
	private NetSdk.OnFunOnWifiConfigListener onHaveDeviceLs = new NetSdk.OnFunOnWifiConfigListener() {
		@Override
		public void onResult(int nDevTotal, byte [] deviceInfo) {
            SDK_CONFIG_NET_COMMON_V2 devInfo = new SDK_CONFIG_NET_COMMON_V2();
            if(deviceInfo != null){
				G.BytesToObj(devInfo, deviceInfo);
            }

			String ssid = new String(devInfo.st_00_HostName);
			OutputDebug.OutputDebugLogE(MYLOG, "ssid:" + ssid);
			OutputDebug.OutputDebugLogE(MYLOG, "IP:" + devInfo.st_01_HostIP);
			if(devInfo != null){
				if(!mDevMap.containsKey(ssid)){
					stopTimeRun();
					mDevMap.put(ssid, devInfo.ToDevInfo());
					mCurSSID = ssid;
					Message msg = Message.obtain();
					msg.what = GET_DEVICE;
					msg.obj = ssid;
					msg.arg1 = devInfo.st_15_DeviceType;
					OutputDebug.OutputDebugLogD(MYLOG, "DeviceType:" + devInfo.st_15_DeviceType);
					mHandler.sendMessage(msg);
				}
			}
		}
	};
	private float mDensity;
	private int mGenerationType = 1;
	/**
	 * Saves the chosen device, hands it to ConnectService and removes this fragment. A known
	 * serial number has its address, socket style and network updated, while a new one is added
	 * whole. If GBK is unsupported, the exception skips everything after it, including the
	 * connect.
	 */
	private void onSelectDev(DevInfo devinfo){
		if(devinfo != null){		
			mConnService.setQAddDev(false);
			try {
				devinfo.UserName = "admin".getBytes("GBK");
				devinfo.PassWord = "";
				devinfo.wifi_ssid = mWifiManager.getSSID();
				//默认IP地址 有IP协议和物联网协议
				devinfo.HostIp = devinfo.Ip;
				OutputDebug.OutputDebugLogD(MYLOG, "select ip :" + devinfo.Ip);
				if(mDBHelper.isDevInfoSNExist(devinfo.SerialNumber)){
					mDBHelper.ModifyIP(devinfo.SerialNumber, devinfo.HostIp);
					mDBHelper.ModifySocketstyle(devinfo.SerialNumber, devinfo.Socketstyle);
					mDBHelper.ModifyAddIPSSID(devinfo.SerialNumber, devinfo.wifi_ssid);
				}else{
					OutputDebug.OutputDebugLogD(MYLOG, "devtype:" + devinfo.DeviceType);
					mDBHelper.AddDevInfo(devinfo);
				}
				
				// Socket style 2 is connected with mode 3 and reported to the close listener as 3;
				// any other style uses 2 for both.
				if(devinfo.Socketstyle == 2){
					//云协议
					mConnService.onConnectDev(devinfo, 3);
					if(mXMCloseLs != null){
						mXMCloseLs.onXMClose(3);
					}
				}else{
					mConnService.onConnectDev(devinfo, 2);
					if(mXMCloseLs != null){
						mXMCloseLs.onXMClose(2);
					}
				}
				getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Marks the radar as searching, which the wait loop and the timer display both require. A
	 * type-3 password of 10 or 26 characters that fails isNumerOrLetter2 is rejected with a toast,
	 * and then neither the broadcast nor the countdown starts.
	 */
	private void onQuickConfig(){
		if(mConnService != null){
			mViewHolder.connect_fast_search_devs_sl.setSearching(true);
			mConnService.setQAddDev(true);
			int length = mViewHolder.connect_fast_config_pwd_et.length();
			mWifiPassword = mViewHolder.connect_fast_config_pwd_et.getText().toString();
			if(mPwdType == 3 && 
					(length == 10 || length == 26) && !VerificationUtils.isNumerOrLetter2(mWifiPassword)){
				Toast.makeText(getActivity(), R.string.password_error3, Toast.LENGTH_LONG).show();
			}else{
				mThreads.execute(new Runnable() {
					
					@Override
					public void run() {
						mWifiManager.getWifiInfo();
						SDK_SWifiInfo info = new SDK_SWifiInfo();
						// wait until the phone is back on a router network with an IP
						while((MyWifiManager.isXMDeviceWifi(mWifiManager.getSSID())
						|| mWifiManager.getIPAddress() == null) 
						&& mViewHolder.connect_fast_search_devs_sl.isSearching() && !mbExit){
							OutputDebug.OutputDebugLogD(MYLOG, "ssid:" + mWifiManager.getSSID());
							OutputDebug.OutputDebugLogD(MYLOG, "ip:" + mWifiManager.getIPAddress());
							// Polls every 500 ms and leaves early when the radar stops searching
							// or clearData sets mbExit.
							try {
								Thread.sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							mWifiManager.getWifiInfo();
						}
						// After the wait, the router's current SSID, DHCP data and scan entry
						// describe the network sent to devices; without both a scan entry and DHCP
						// info nothing is sent and only the countdown runs.
						if(!mbExit){
							WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
							wm.startScan();
							mCurSSID = mWifiManager.getSSID();
							mDBHelper.AddWifiInfo(mCurSSID, mWifiPassword, 0);
							mScanResult = mWifiManager.getCurScanResult(mWifiManager.getSSID());
							mDhcpInfo = mWifiManager.getDhcpInfo();
							
							if(mScanResult != null && mDhcpInfo != null)
							{
								// Android reports SSIDs wrapped in quotes, so a reported "Home"
								// with its quotes is packed as Home.
								String sWifiName = mCurSSID.startsWith("\"") ? mCurSSID.substring(1, mCurSSID.length() - 1) : mCurSSID;
								G.SetValue(info.st_0_wifiSsid, sWifiName);					// ssid
								G.SetValue(info.st_1_wifiPassword, mWifiPassword);				// 密码
								// Formatter.formatIpAddress turns the packed int addresses from
								// DhcpInfo into dotted text.
								G.SetValue(info.st_3_wifiGateWay, Formatter.formatIpAddress(mDhcpInfo.gateway));	// 网关
								G.SetValue(info.st_2_wifiMac, mWifiManager.getMacAddress());					// mac
								// A zero netmask from DHCP is replaced by 255.255.255.0.
								G.SetValue(info.st_4_wifiSubmark, mDhcpInfo.netmask == 0 ? "255.255.255.0" : Formatter.formatIpAddress(mDhcpInfo.netmask));	// 子网掩码
								G.SetValue(info.st_5_wifiDNS1, Formatter.formatIpAddress(mDhcpInfo.dns1));		// dns1;
								G.SetValue(info.st_6_wifiDNS2, Formatter.formatIpAddress(mDhcpInfo.dns2));		// dns2;
								info.st_7_wifiEncMode = mPwdType;
								
								mDBHelper.AddWifiInfo(mCurSSID, mWifiPassword, 0);
								// The filled struct is serialized and handed to NetSdk, whose
								// answers arrive in onHaveDeviceLs.
								mNetSdk.StartWifiConfig(G.ObjToBytes(info));
							}
						}
					}
				});
				// The countdown starts on the UI thread right after the job is submitted, so it
				// also covers time spent in the wait loop.
				startTimeRun();
			}
		}
	}
	/**
	 * Each call makes a new single-thread scheduler; the first tick comes after 10 ms and then one
	 * each second, each posting SHOW_TIME.
	 */
	private void startTimeRun(){
		mTimeRun = new TimeRun();
		mTimeService = Executors.newScheduledThreadPool(1);
		mTimeService.scheduleAtFixedRate(mTimeRun, 10, 1000, TimeUnit.MILLISECONDS);
		mLayout.findViewById(R.id.connect_fast_search_devs_time_tv).setVisibility(View.VISIBLE);
	}
	/**
	 * The null check lets this run when no timer exists; END_TIME is posted in every case, so the
	 * time label is hidden even then.
	 */
	private void stopTimeRun(){
		if(mTimeRun != null && mTimeService != null){
			mTimeService.shutdown();
			mTimeService = null;
			mTimeRun = null;
		}
		mHandler.sendEmptyMessage(END_TIME);
	}
	/**
	 * Runs when the countdown reaches 0. In D_SET mode deep config was already offered, so failure
	 * is reported. Otherwise a ping or cloud find posts the device to the radar; with neither and
	 * no phone IP a password error is shown, and with an IP the user is offered deep config and
	 * the mode becomes D_SET.
	 */
	private void onDealTimeOver(){
		if(mCurSetType == D_SET){
			new AlertDialog.Builder(getActivity()).setMessage(R.string.set_failed).setPositiveButton(R.string.ok,null).show();
			stopTimeRun();
		}
		else{
			if(mGetDevType != AUTO_GET_DEV){
				OutputDebug.OutputDebugLogD(MYLOG, "mTempIP:" + mTempIP);
				stopTimeRun();
				Message msg = Message.obtain();
				msg.what = GET_DEVICE;
				DevInfo devInfo = new DevInfo();
				if(mGetDevType == CLOUD_GET_DEV){
					// For a cloud find the serial number serves as both key and address, with
					// socket style 2 so onSelectDev takes its style-2 branch.
					devInfo.Ip = mCurSN;
					devInfo.SerialNumber = mCurSN;
					devInfo.Socketstyle = 2;
					msg.obj = mCurSN;
					mDevMap.put(mCurSN, devInfo);
				}
				msg.arg1 = devInfo.DeviceType;
				mHandler.sendMessage(msg);
				return;
			}
			else{//与设备未连接的情况
				// No phone IP after the countdown is treated as a failed router join; on confirm
				// the fragment is removed only if it is still visible.
				if(mWifiManager.getIPAddress() == null){
					XMPromptDlg.onShow(getActivity(), getString(R.string.password_error3), new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(isVisible()){
								getFragmentManager().beginTransaction().remove(XMQuickConfigFragment.this).commit();
							}
						}
					});
					return;
				}
			}
			// The second button only closes the prompt; either way the countdown is stopped below
			// and the mode becomes D_SET.
			XMPromptDlg.onShow(getActivity(), getString(R.string.switch_q_set), new OnClickListener() {
				@Override
				public void onClick(View v) {
					onDeepConfig();
				}
			}, new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			stopTimeRun();
			mCurSetType = D_SET;
		}
	}
	/**
	 * Pings mTempIP once per round with 500 ms pauses while quick search and the timer run; the
	 * first reply sets mGetDevType to PING_GET_DEV, which onDealTimeOver reads when the countdown
	 * ends.
	 */
	private void onPingTempIP(){
		mThreads.execute(new Runnable() {
			
			@Override
			public void run() {
				while(mCurSetType == Q_SET && mViewHolder.connect_fast_search_devs_sl.isSearching() && mTimeRun != null && !mbExit){
					try {
						if(NetWorkUtils.pingIP(mTempIP, 1) == 0){
							mGetDevType = PING_GET_DEV;
							OutputDebug.OutputDebugLogD(MYLOG, "ping ok ip:" + mTempIP);
							break;
						}else
							OutputDebug.OutputDebugLogD(MYLOG, "ping error ip:" + mTempIP);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * Asks APAutomaticSwitch to move the phone from the device hotspot to the router. Capabilities
	 * are tested in the order NOPASS, WEP, WPA, so e.g. [WPA2-PSK-CCMP][ESS] gives mode 3 because
	 * it contains WPA, and a string matching none gives 0. Without a scan entry the user is told
	 * and the fragment closes.
	 */
	private void onConnectRouter(){
		if(mScanResult == null){
			XMPromptDlg.onShow(getActivity(), getString(R.string.wifi_error_1), new OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().getSupportFragmentManager().beginTransaction().remove(XMQuickConfigFragment.this).commit();
				}
			});
			return;
		}
		mWifiPassword = mViewHolder.connect_fast_config_pwd_et.getText().toString();
		OutputDebug.OutputDebugLogD(MYLOG, "mCurSSIDP:" + mCurSSID);
        if (mScanResult.capabilities.contains("NOPASS")) {
        	mAPSwitch.DevAPToRouter(mCurSSID, mWifiPassword, 1);
        } else if (mScanResult.capabilities.contains("WEP")) {
        	mAPSwitch.DevAPToRouter(mCurSSID, mWifiPassword, 2);
        } else if (mScanResult.capabilities.contains("WPA")) {
        	mAPSwitch.DevAPToRouter(mCurSSID, mWifiPassword, 3);
        } else {
        	mAPSwitch.DevAPToRouter(mCurSSID, mWifiPassword, 0);
        }
	}
	/**
	 * Runs on the scheduler thread, so it only changes the count and leaves the display to
	 * mHandler.
	 */
	private class TimeRun implements Runnable{
		@Override
		public void run() {
			--mTimeCount;
			mHandler.sendEmptyMessage(SHOW_TIME);
		}
	}
	/**
	 * Built with the Looper of the thread that creates the fragment, normally the UI thread, so
	 * view changes from worker and timer threads are routed through here.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case SHOW_TIME:
				// Checked only while the radar searches and the fragment is not exiting; when the
				// count reads 0 the timeout handling runs.
				if(mViewHolder.connect_fast_search_devs_sl.isSearching() && !mbExit){
					((TextView)mLayout.findViewById(R.id.connect_fast_search_devs_time_tv)).setText(mTimeCount + "'");
					if(mTimeCount == 0x00){
						onDealTimeOver();
					}
				}
				break;
			case GET_DEVICE:
				String key = (String)msg.obj;
				mViewHolder.connect_fast_search_devs_sl.addShowDev(key, msg.arg1);
				break;
			case END_TIME:
				((TextView)mLayout.findViewById(R.id.connect_fast_search_devs_time_tv)).setVisibility(View.GONE);
				break;
			case UPDATE_WIFI:
				// A new adapter is built on each refresh from the new list together with mCurSSID.
				mConnect_fast_wifi_adapter = new WifiAdapter(getActivity(), mWifiList, mCurSSID);
				mViewHolder.connect_fast_wifi_lv.setAdapter(mConnect_fast_wifi_adapter);
				mWifiWaitDlg.dismiss();
				break;
			case WAIT_UPDATE_WIFI:
				mWifiWaitDlg.show();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.one_generation_ll:
			FirstGeneration();
			break ;
		case R.id.two_generation_ll:
			SecondGeneration();
			break ;
		case R.id.connect_fast_config_surebtn:
			// If the phone is still on a device hotspot, it is switched back to the router before
			// the guide page shows.
			if(MyWifiManager.isXMDeviceWifi(mWifiManager.getSSID())){
				onConnectRouter();
			}
			onFastGuide();
			break;
		case R.id.connect_fast_next_btn:
			boolean bChecked = ((CheckBox) mLayout
					.findViewById(R.id.connect_fast_main_alarm_cb_1))
					.isChecked();

			if (bChecked) {
				bChecked = ((CheckBox) mLayout
						.findViewById(R.id.connect_fast_main_alarm_cb_2))
						.isChecked();
			}
			// Moves on only when both notice boxes are checked, whatever the button looks like.
			if(bChecked){
				mFast_Step++;
				onGetDevice();
			}
			break;
		case R.id.connect_fast_main_alarm_rl_1:
			onPromptOne();
			break;
		case R.id.connect_fast_main_alarm_rl_2:
			onPromptTwo();
			break;
		case R.id.connect_fast_wifi_refresh_btn:
			onSearchWifi();
			break;
		case R.id.title_btn1:
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
			break;
			default:break;
		}
	}
	/**
	 * Adds the deep-config fragment into its container and hides this one in a separate
	 * transaction; hiding fires onHiddenChanged, which runs clearData.
	 */
	private void onDeepConfig(){
		mViewHolder.fragment.setConnectService(mConnService);
		getFragmentManager().beginTransaction().add(R.id.xm_deep_config_fragment, mViewHolder.fragment).commit();
		getFragmentManager().beginTransaction().hide(this).commit();
	}
	
	/**
	 * The listener is also called by onSelectDev with the connect mode it chose.
	 */
	public void setonXMCloseListener(XMCloseListener onXMCloseLs){
		mXMCloseLs = onXMCloseLs;
	}
	/**
	 * Removes the deep-config fragment only if it is currently added.
	 */
	public void onCloseOtherFragment(){
		if(mViewHolder.fragment != null){
			if(mViewHolder.fragment.isAdded())
				getFragmentManager().beginTransaction().remove(mViewHolder.fragment).commit();
		}
	}
	
	/**
	 * Highlights the first-generation option and sets mGenerationType to 0; SecondGeneration does
	 * the reverse and sets 1.
	 */
	private void FirstGeneration()
	{
		mLayout.findViewById(R.id.one_generation_iv).setVisibility(View.VISIBLE);
		((TextView)mLayout.findViewById(R.id.one_generation_tv)).setTextColor(Color.WHITE);
		
		mLayout.findViewById(R.id.two_generation_iv).setVisibility(View.GONE);
		((TextView)mLayout.findViewById(R.id.two_generation_tv)).setTextColor(Color.GRAY);
		mGenerationType = 0;
	}
	
	private void SecondGeneration()
	{
		mLayout.findViewById(R.id.one_generation_iv).setVisibility(View.GONE);
		((TextView)mLayout.findViewById(R.id.one_generation_tv)).setTextColor(Color.GRAY);
		
		mLayout.findViewById(R.id.two_generation_iv).setVisibility(View.VISIBLE);
		((TextView)mLayout.findViewById(R.id.two_generation_tv)).setTextColor(Color.WHITE);
		mGenerationType = 1;
	}
}
