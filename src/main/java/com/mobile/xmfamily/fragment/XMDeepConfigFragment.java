/*
 * Guides a device onto the phone's current Wi-Fi router by way of the device's own access point. A
 * one-second countdown, run by TimeRun and mHandler, scans for networks that were not visible when
 * it started, lists them, and switches the phone to the one the user picks. A broadcast carrying a
 * login id and serial number then opens the password form. Confirming the form writes the router's
 * SSID, key and security to the device through NetSdk on a worker thread, switches the phone back
 * to the router, and polls a LAN search for the same serial, showing matches on the radar view.
 * initData in onResume must run before any of this, and clearData in onStop ends it.
 */
package com.mobile.xmfamily.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.basic.G;
import com.mobile.xmfamily.R;
import com.mobile.xmfamily.adapter.WifiAdapter;
import com.mobile.xmfamily.connect.ConnectService;
import com.mobile.xmfamily.db.DBHelper;
import com.mobile.xmfamily.dialog.XMPromptDlg;
import com.mobile.xmfamily.view.MyProgressDlg;
import com.mobile.xmfamily.view.RadarSearchLayout;
import com.mobile.xmfamily.xminterface.XMCloseListener;
import com.xm.DevInfo;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.NetSdk;
import com.xm.SearchDeviceInfo;
import com.xm.javaclass.SDK_NetWifiConfig;
import com.xm.net.NetConfig;
import com.xm.utils.APAutomaticSwitch;
import com.xm.utils.MyWifiManager;
import com.xm.utils.OutputDebug;
import com.xm.utils.StringUtils;
import com.xm.utils.WifiUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Also serves as the click listener for every button wired in initLayout; onClick dispatches on
 * the view id.
 */
public class XMDeepConfigFragment extends Fragment implements View.OnClickListener {
	private final static String MYLOG = "XMDeepConfigFragment";
	private View mLayout;
	private ViewHolder mViewHolder;
	private ConnectService mConnService;
	private XMCloseListener mXMCloseLs;
	/**
	 * Both countdowns start from 60 ticks of one second each: the access point search and the wait
	 * for the configured device on the router.
	 */
	private static final int D_SET_TIME = 60; // 设备注册时间
	private static final int SEC_AP_TIME = 60; // ap切换时间
	private static final int AUTO_GET_DEV = 0;
	private static final int PING_GET_DEV = 1;
	private static final int CLOUD_GET_DEV = 2;
	/**
	 * mCurSetType moves through SEC_AP, SEC_APING, S_D_SET and D_SETING, while GET_DEVICE,
	 * SHOW_TIME, END_TIME, UPDATE_WIFI and WAIT_UPDATE_WIFI are mHandler message codes. Equal
	 * values such as S_D_SET and GET_DEVICE belong to these separate spaces and never meet.
	 */
	private static final int S_D_SET = 2;
	private static final int GET_DEVICE = 2;
	private static final int D_SETING = 3; // 设置配置
	private static final int SHOW_TIME = 3;
	private static final int END_TIME = 4;
	private static final int UPDATE_WIFI = 5;
	private static final int WAIT_UPDATE_WIFI = 6;

	private static final int FAST_SETP_1 = 0;
	private static final int FAST_SETP_2 = 1;
	private static final int FAST_SETP_3 = 2;
	private static final int SEC_AP = 0; // 搜索AP网络
	private static final int SEC_APING = 1; // 连接AP

	private ExecutorService mThreads;
	private WifiAdapter mConnect_deep_wifi_adapter;
	private long mLoginId; // 登录id
	private String mSN; // 设备序列号
	private NetSdk mNetSdk;
	private TimeRun mTimeRun;
	private MyWifiManager mWifiManager;
	private NetConfig mNetConfig;
	private int mPwdType;
	private ScanResult mScanResult;
	private DBHelper mDBHelper;
	private String mCurSSID;
	private APAutomaticSwitch mAPSwitch;
	private String mWifiPassword;
	private float mDensity;
	private int mFast_Step;
	/**
	 * Decremented by TimeRun on the scheduler thread and read by mHandler and the scan threads to
	 * pick what to do at each tick.
	 */
	private long mTimeCount = D_SET_TIME;
	private String mTempIP;
	private ScheduledExecutorService mTimeService;
	/**
	 * The current step of the flow, shared by the timer handler, onSearchAP and the broadcast
	 * receiver.
	 */
	private int mCurSetType = SEC_AP;
	/**
	 * Set by clearData and cleared only in onCreateView; while it is set, tick and list updates
	 * are ignored and onSearchDevice's loop ends.
	 */
	private boolean mbExit;
	/**
	 * Devices found on the router, keyed by serial number; the radar click looks devices up here.
	 */
	private HashMap<String, DevInfo> mDevMap = new HashMap<String, DevInfo>();
	/**
	 * SSIDs seen by onSearchAP: 1 marks a network present while mTimeCount was above 40, and 2
	 * marks one that first appeared later.
	 */
	private HashMap<String, Integer> mSSIDMap = new HashMap<String, Integer>();
	/**
	 * Candidate device access points, filled by onSearchAP and shown through
	 * mConnect_deep_wifi_adapter.
	 */
	private List<ScanResult> mWifiList = new ArrayList<ScanResult>();
	/**
	 * Shown while the phone switches to the chosen access point, and dismissed in putLoginId.
	 */
	private MyProgressDlg mWifiWaitDlg = null;

	/**
	 * Created without a Looper, so it runs on the looper of the thread that builds the fragment;
	 * worker threads only post message codes to it and never touch views themselves.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// msg.obj holds the serial number and arg1 the device type, as posted by
			// onSearchDevice; the count shown is the size of mDevMap at the moment the message is
			// handled.
			case GET_DEVICE:
				String ssid = (String) msg.obj;
				mViewHolder.connect_deep_search_devs_sl.addShowDev(ssid,
						msg.arg1);

				int count = mDevMap.size();
				TextView connect_fast_search_devs_msg_tv = (TextView) mLayout
						.findViewById(R.id.connect_fast_search_devs_msg_tv);
				connect_fast_search_devs_msg_tv.setText(getString(R.string.find)+ count
						+ getString(R.string.find_dev));
				break;
			// During the access point phases the remaining seconds go into the next button's text;
			// in the later phases they go into the search panel's time label.
			case SHOW_TIME:
				OutputDebug.OutputDebugLogD(MYLOG, "mTimeCount:" + mTimeCount
						+ " mCurSetType:" + mCurSetType);
				// Ticks already queued when clearData ran are dropped here.
				if (mbExit) {
					return;
				}
				if (mTimeCount >= 0) {
					if (mCurSetType==SEC_APING||mCurSetType==SEC_AP) {
						TextView connect_deep_next_btn = (TextView) mLayout
								.findViewById(R.id.connect_deep_next_btn);
						StringBuffer sb = new StringBuffer();
						sb.append(getString(R.string.dev_restarting));
						sb.append(mTimeCount);
						sb.append("'");
						sb.append(getString(R.string.make_sure_dev_status));
						connect_deep_next_btn.setText(sb.toString());
					} else {
						TextView connect_fast_search_devs_time_tv = (TextView) mLayout
								.findViewById(R.id.connect_fast_search_devs_time_tv);
						connect_fast_search_devs_time_tv.setText(mTimeCount
								+ "'");
					}
				}
				// Below zero also counts, so a late tick still ends an access point search that
				// found nothing with the no-device prompt.
				if (mTimeCount <= 0
						&& (mCurSetType == SEC_AP || mCurSetType == SEC_APING)) {
					stopTimeRun();
					String promt = getString(R.string.search_no_dev_ap);
					XMPromptDlg.onShow(getActivity(), promt,
							new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									getActivity().getSupportFragmentManager().beginTransaction()
											.remove(XMDeepConfigFragment.this).commit();
								}
							});
				} else {
					// Starting at 60, the tick at 55 (about four seconds in) takes a baseline scan
					// and moves to SEC_APING. Ticks 54 to 20 do nothing, and each tick from 19
					// down scans again for new networks. In D_SETING, reaching 0 means no device
					// with the serial was found, so the failure prompt is shown and the timer
					// stops.
					if (mCurSetType == SEC_AP && mTimeCount == 55) {
						onSearchAP();
						mCurSetType = SEC_APING;
					} else if (mCurSetType == SEC_APING && mTimeCount < 20) {
						onSearchAP();
					} else if (mTimeCount == 0 && mCurSetType == D_SETING) {
						String promt = getString(R.string.deep_config_failed);
						XMPromptDlg.onShow(getActivity(), promt,
								new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										getActivity().getSupportFragmentManager().beginTransaction()
												.remove(XMDeepConfigFragment.this).commit();
									}
								});
						stopTimeRun();
					}
				}

				break;
			// Posted by every stopTimeRun call; it hides the countdown label and replaces the next
			// button's text.
			case END_TIME:
				TextView connect_fast_search_devs_time_tv = (TextView) mLayout
						.findViewById(R.id.connect_fast_search_devs_time_tv);
				connect_fast_search_devs_time_tv.setVisibility(View.GONE);
				TextView connect_deep_next_btn = (TextView) mLayout
						.findViewById(R.id.connect_deep_next_btn);
				connect_deep_next_btn.setText(R.string.connect_deving);
				break;
			// Posted from the scan thread; the adapter is built once with the router's SSID, and
			// later scans only swap its data.
			case UPDATE_WIFI:
				if (!mbExit) {
					if (mConnect_deep_wifi_adapter == null) {
						mConnect_deep_wifi_adapter = new WifiAdapter(
								getActivity(), mWifiList, mCurSSID);
						mViewHolder.connect_deep_wifi_lv
								.setAdapter(mConnect_deep_wifi_adapter);
					} else {
						mConnect_deep_wifi_adapter.setData(mWifiList);
					}
					// Each list update also switches the screen to the access point list and
					// rebinds the item click.
					onGetDevAP();
				}
				break;
			case WAIT_UPDATE_WIFI:
				break;
			default:
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mbExit is reset here, so a new view starts with timer ticks and list updates enabled.
		mLayout = inflater.inflate(R.layout.xm_deep_config, container, false);
		initLayout();
		mbExit = false;
		OutputDebug.OutputDebugLogD(MYLOG, "onCreateView");
		return mLayout;
	}

	/**
	 * Services, the thread pool and the receiver are set up on every resume and torn down in
	 * clearData on every stop.
	 */
	@Override
	public void onResume() {
		initData();
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		clearData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Caches views that several methods touch; the rest are looked up by id each time.
	 */
	class ViewHolder {
		LinearLayout connect_deep_guide;
		RelativeLayout connect_deep_guide_alarm_1;
		EditText connect_deep_config_pwd_et;
		RelativeLayout connect_deep_config;
		RelativeLayout connect_deep_search_devs;
		RelativeLayout connect_deep_wifi;
		Button connect_wifi_config_pwd_sure_btn;
		RadarSearchLayout connect_deep_search_devs_sl;
		ListView connect_deep_wifi_lv;
		Button connect_deep_next_btn;
	}

	/**
	 * Wires listeners only; state that depends on the Wi-Fi network is set later in initData and
	 * onDeepConfig.
	 */
	private void initLayout() {
		mViewHolder = new ViewHolder();

		mViewHolder.connect_deep_guide = (LinearLayout) mLayout
				.findViewById(R.id.connect_deep);
		mViewHolder.connect_deep_config = (RelativeLayout) mLayout
				.findViewById(R.id.connect_deep_config);
		mViewHolder.connect_deep_wifi_lv = (ListView) mLayout
				.findViewById(R.id.connect_fast_wifi_lv);
		mViewHolder.connect_deep_search_devs = (RelativeLayout) mLayout
				.findViewById(R.id.connect_deep_search_devs);
		mViewHolder.connect_deep_wifi = (RelativeLayout) mLayout.findViewById(R.id.connect_deep_wifilist);

		((ImageButton) mLayout.findViewById(R.id.title_btn1))
				.setImageResource(R.drawable.back);
		((ImageButton) mLayout.findViewById(R.id.title_btn1))
				.setOnClickListener(this);

		mViewHolder.connect_deep_guide_alarm_1 = (RelativeLayout) mLayout
				.findViewById(R.id.connect_deep_main_alarm_rl_1);
		mViewHolder.connect_deep_guide_alarm_1.setOnClickListener(this);

		mViewHolder.connect_deep_next_btn = (Button) mLayout
				.findViewById(R.id.connect_deep_next_btn);
		mViewHolder.connect_deep_next_btn.setOnClickListener(this);
		((TextView) mLayout.findViewById(R.id.title_name))
				.setText(R.string.connect);
		mViewHolder.connect_deep_search_devs_sl = (RadarSearchLayout) mLayout
				.findViewById(R.id.connect_fast_search_devs_sl);
		// Choosing a device on the radar ends the SDK's access point config and the radar
		// animation before handing the device to onSelectDev.
		mViewHolder.connect_deep_search_devs_sl
				.setOnDevClickListener(new RadarSearchLayout.OnDevClickListener() {

					@Override
					public void onClick(View v) {
						mNetSdk.StopConfigAPDev();
						mViewHolder.connect_deep_search_devs_sl
								.setSearching(false);
						mViewHolder.connect_deep_search_devs_sl.removeShowDev();
						// The tag is used as the key into mDevMap, which onSearchDevice fills with
						// serial numbers.
						String ssid = (String) v.getTag();
						OutputDebug.OutputDebugLogD(MYLOG, "------------>ssid:"
								+ ssid);
						if (mDevMap != null && mDevMap.size() > 0) {

							OutputDebug
									.OutputDebugLogD(MYLOG,
											"------------>HOSTIP:"
													+ mDevMap.get(ssid).Ip);
							onSelectDev(mDevMap.get(ssid));
						}
					}
				});
		mViewHolder.connect_wifi_config_pwd_sure_btn = (Button) mLayout
				.findViewById(R.id.connect_fast_config_surebtn);
		mViewHolder.connect_wifi_config_pwd_sure_btn.setOnClickListener(this);
		EditText config_pwd_et = (EditText) mLayout
				.findViewById(R.id.connect_fast_config_pwd_et);
		// Enables the confirm button only for a password length the network's encryption type
		// allows.
		config_pwd_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int length = s.length();
				// For encryption type 3, only lengths 5, 10, 13 or 26 enable the button; for
				// example, 8 characters leaves it disabled.
				if ((mPwdType == 3) & length > 0) {
					if ((length == 5) || (length == 10)) {
						mViewHolder.connect_wifi_config_pwd_sure_btn
								.setBackgroundResource(R.drawable.xm_button);
						mViewHolder.connect_wifi_config_pwd_sure_btn
								.setEnabled(true);
					} else if ((length == 13) || (length == 26)) {
						mViewHolder.connect_wifi_config_pwd_sure_btn
								.setBackgroundResource(R.drawable.xm_button);
						mViewHolder.connect_wifi_config_pwd_sure_btn
								.setEnabled(true);
					} else {
						mViewHolder.connect_wifi_config_pwd_sure_btn
								.setBackgroundResource(R.color.xm_dlg_color_2);
						mViewHolder.connect_wifi_config_pwd_sure_btn
								.setEnabled(false);
					}
				} else {
					// Any other type accepts any non-empty password, and an empty one disables the
					// button.
					if (length > 0) {
						mViewHolder.connect_wifi_config_pwd_sure_btn
								.setBackgroundResource(R.drawable.xm_button);
						mViewHolder.connect_wifi_config_pwd_sure_btn
								.setEnabled(true);
					} else {
						mViewHolder.connect_wifi_config_pwd_sure_btn
								.setBackgroundResource(R.color.xm_dlg_color_2);
						mViewHolder.connect_wifi_config_pwd_sure_btn
								.setEnabled(false);
					}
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
		CheckBox config_pwd_cb = (CheckBox) mLayout
				.findViewById(R.id.connect_fast_config_pwd_check);
		// Swapping the transformation method moves the cursor, so each branch puts it back at the
		// end of the text.
		config_pwd_cb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							String str = ((EditText) mLayout
									.findViewById(R.id.connect_fast_config_pwd_et))
									.getText().toString();
							((EditText) mLayout
									.findViewById(R.id.connect_fast_config_pwd_et))
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
							if (str != null) {
								((EditText) mLayout
										.findViewById(R.id.connect_fast_config_pwd_et))
										.setSelection(str.length());
							}
						} else {
							String str = ((EditText) mLayout
									.findViewById(R.id.connect_fast_config_pwd_et))
									.getText().toString();
							((EditText) mLayout
									.findViewById(R.id.connect_fast_config_pwd_et))
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
							if (str != null) {
								((EditText) mLayout
										.findViewById(R.id.connect_fast_config_pwd_et))
										.setSelection(str.length());
							}
						}
					}
				});
		CheckBox alarm_cb_1 = (CheckBox) mLayout
				.findViewById(R.id.connect_deep_main_alarm_cb_1);
		// Once checked, the checkbox and its row are disabled, so the confirmation cannot be
		// undone; the next button only turns active in look.
		alarm_cb_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				boolean bChecked = isChecked;
				if (bChecked) {
					mViewHolder.connect_deep_guide_alarm_1.setEnabled(false);
					((CheckBox) mLayout
							.findViewById(R.id.connect_deep_main_alarm_cb_1))
							.setEnabled(false);
					((CheckBox) mLayout
							.findViewById(R.id.connect_deep_main_alarm_cb_1))
							.setText(R.string.have_read);
				}

				if (bChecked) {
					((Button) mLayout.findViewById(R.id.connect_deep_next_btn))
							.setBackgroundResource(R.drawable.xm_button);
				} else {
					((Button) mLayout.findViewById(R.id.connect_deep_next_btn))
							.setBackgroundResource(R.color.xm_dlg_color_2);
				}
			}
		});
		((Button) mLayout.findViewById(R.id.connect_fast_wifi_refresh_btn))
				.setOnClickListener(this);
	}

	/**
	 * mCurSSID is taken here, while the phone is still on the router, so that later steps keep the
	 * router's name after the phone has joined the device's access point.
	 */
	private void initData() {
		mDBHelper = DBHelper.getInstance(getActivity());
		mThreads = Executors.newCachedThreadPool();
		mNetSdk = NetSdk.getInstance();
		mNetConfig = new NetConfig();
		mAPSwitch = APAutomaticSwitch.getInstance();
		mWifiManager = MyWifiManager.getInstance(getActivity());
		// mPwdType stays 0 when the current network has no scan result.
		mScanResult = mWifiManager.getCurScanResult(mWifiManager.getSSID());
		if (mScanResult != null) {
			mPwdType = WifiUtils.getEncrypType(mScanResult.capabilities);
		}
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		mDensity = dm.density;
		mViewHolder.connect_deep_search_devs_sl.setDensity(mDensity);
		mCurSSID = mWifiManager.getSSID();
		onDeepGuide();
		mLayout.findViewById(R.id.connect_fast_search_devs_msg_tv)
				.setOnClickListener(this);
		// 注册广播接收配置结果
		IntentFilter myIntentFilter = new IntentFilter();
		// The result arrives through onDeepConfigReceiver; senders must hold the named permission
		// for delivery.
		myIntentFilter.addAction("xm.xmfamily.deepconfig.msg");
		getActivity().registerReceiver(onDeepConfigReceiver, myIntentFilter, "com.mobile.xmfamily.permission.MSG", null);
	}

	/**
	 * 清除数据和线程
	 */
	private void clearData() {
		
		// Set first so that the END_TIME and SHOW_TIME messages produced by stopTimeRun are
		// ignored by the handler.
		mbExit = true;
		stopTimeRun();
		// Ends any access point config still running in the SDK, as the radar click does.
		mNetSdk.StopConfigAPDev();
		mFast_Step = 0;
		mPwdType = 0;
		mTimeCount = D_SET_TIME;
		mCurSetType = SEC_AP;
		mDevMap.clear();
		mSSIDMap.clear();
		mWifiList.clear();
		OutputDebug.OutputDebugLogD(MYLOG, "onDestroyView");
		// The receiver field is assigned once at construction, so this unregisters the receiver
		// that initData registered.
		if (onDeepConfigReceiver != null) {
			getActivity().unregisterReceiver(onDeepConfigReceiver);
		}
	}

	public void setConnectService(ConnectService connService) {
		mConnService = connService;
	}

	/**
	 * Shows the list of candidate access points in place of the guide and the password form.
	 */
	private void onGetDevAP() {
		mViewHolder.connect_deep_guide.setVisibility(View.GONE);
		mViewHolder.connect_deep_config.setVisibility(View.GONE);
		mViewHolder.connect_deep_wifi.setVisibility(View.VISIBLE);
		mViewHolder.connect_deep_wifi_lv
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Switches the phone to the chosen network. Clearing mWifiList afterwards
						// means a later scan starts from an empty list.
						mAPSwitch.RouterToDevAP(mWifiList.get(position).SSID);
						mWifiList.clear();
						// The dialog cannot be cancelled and stays up until putLoginId dismisses
						// it.
						mWifiWaitDlg = MyProgressDlg.CreateDialog(getActivity(), false, false, 0);
						mWifiWaitDlg.setMessage(getActivity().getString(R.string.preconnect_monitor));
						mWifiWaitDlg.show();
					}
				});
		((TextView) mLayout.findViewById(R.id.title_name))
				.setText(R.string.select_ap_wifi);
	}

	/**
	 * Puts the guide screen back in its initial state: confirmation unchecked in look and the next
	 * button inactive in look.
	 */
	private void onDeepGuide() {
		mViewHolder.connect_deep_guide.setVisibility(View.VISIBLE);
		mViewHolder.connect_deep_config.setVisibility(View.GONE);
		((TextView) mLayout.findViewById(R.id.title_name))
				.setText(R.string.connect_deep_title);
		mViewHolder.connect_deep_wifi.setVisibility(View.GONE);
		((TextView) mLayout.findViewById(R.id.connect_deep_main_alarm_tv_1))
				.setText(R.string.connect_deep_main_alarm_step_1);
		mViewHolder.connect_deep_next_btn.setText(R.string.next_step);
		mViewHolder.connect_deep_next_btn
				.setBackgroundResource(R.color.xm_dlg_color_2);
		mViewHolder.connect_deep_guide_alarm_1.setEnabled(true);
		((CheckBox) mLayout.findViewById(R.id.connect_deep_main_alarm_cb_1))
				.setEnabled(true);
		((CheckBox) mLayout.findViewById(R.id.connect_deep_main_alarm_cb_1))
				.setText(R.string.have_no_read);
	}

	/**
	 * Shows the password form for the router in mCurSSID, after the phone is logged in to the
	 * device.
	 */
	private void onDeepConfig() {
		mViewHolder.connect_deep_guide.setVisibility(View.GONE);
		mViewHolder.connect_deep_config.setVisibility(View.VISIBLE);
		mViewHolder.connect_deep_search_devs.setVisibility(View.GONE);
		mViewHolder.connect_deep_wifi.setVisibility(View.GONE);
		((TextView) mLayout.findViewById(R.id.title_name))
				.setText(R.string.connect_deep_title);
		mViewHolder.connect_wifi_config_pwd_sure_btn
				.setText(R.string.go_to_deep_config);
		// on the device's access point the router may be missing from the scan: keep the one found on it
		ScanResult scanResult = mWifiManager.getCurScanResult(mCurSSID);
		// mScanResult and mPwdType are replaced only when a fresh scan result exists; otherwise
		// the values from initData stay.
		if (scanResult != null) {
			mScanResult = scanResult;
			mPwdType = WifiUtils.getEncrypType(mScanResult.capabilities);
		}
		// Type 0 needs no password, so the field and the show-password box are hidden and
		// confirmation is allowed at once.
		if (mPwdType == 0) {
			mViewHolder.connect_wifi_config_pwd_sure_btn
					.setBackgroundResource(R.drawable.xm_button);
			mViewHolder.connect_wifi_config_pwd_sure_btn.setEnabled(true);
			((LinearLayout) mLayout.findViewById(R.id.connect_fast_config_pwd_ll))
					.setVisibility(View.GONE);
			((CheckBox) mLayout.findViewById(R.id.connect_fast_config_pwd_check))
					.setVisibility(View.GONE);
		} else {
			// The saved password for the SSID is filled in, and that text change runs the
			// TextWatcher, which may enable the button again.
			mViewHolder.connect_wifi_config_pwd_sure_btn
					.setBackgroundResource(R.color.xm_dlg_color_2);
			mViewHolder.connect_wifi_config_pwd_sure_btn.setEnabled(false);
			((LinearLayout) mLayout.findViewById(R.id.connect_fast_config_pwd_ll))
					.setVisibility(View.VISIBLE);
			((TextView) mLayout.findViewById(R.id.connect_fast_config_ssid_tv))
					.setText(mCurSSID);
			((EditText) mLayout.findViewById(R.id.connect_fast_config_pwd_et))
					.setText(mDBHelper.GetWifiPassWord(mCurSSID));
			((CheckBox) mLayout.findViewById(R.id.connect_fast_config_pwd_check))
					.setVisibility(View.VISIBLE);
			((CheckBox) mLayout.findViewById(R.id.connect_fast_config_pwd_check))
					.setChecked(false);
		}
		// 隐藏二维码信息
		mLayout.findViewById(R.id.generation_ll).setVisibility(View.GONE);
	}

	/**
	 * 显示设备列表
	 */
	private void onGetDevice() {
		mViewHolder.connect_deep_guide.setVisibility(View.GONE);
		mViewHolder.connect_deep_config.setVisibility(View.GONE);
		mViewHolder.connect_deep_search_devs.setVisibility(View.VISIBLE);
		mViewHolder.connect_deep_wifi.setVisibility(View.GONE);
		mViewHolder.connect_deep_search_devs_sl.setSearching(true);
		((TextView) mLayout.findViewById(R.id.connect_fast_search_devs_time_tv))
				.setVisibility(View.VISIBLE);
		// Restarts the 60-second countdown for the device to appear on the router; mCurSetType is
		// D_SETING by now, so reaching 0 shows the failure prompt.
		mTimeCount = D_SET_TIME;
		startTimeRun();
	}

	/**
	 * Toggles the guide checkbox from a row tap. setChecked also fires its listener, which
	 * disables the box once it is checked.
	 */
	public void onPromptOne() {
		boolean bChecked = ((CheckBox) mLayout
				.findViewById(R.id.connect_deep_main_alarm_cb_1)).isChecked();
		bChecked = !bChecked;
		if (bChecked) {
			mViewHolder.connect_deep_guide_alarm_1.setEnabled(false);
			((CheckBox) mLayout.findViewById(R.id.connect_deep_main_alarm_cb_1))
					.setEnabled(false);
			((CheckBox) mLayout.findViewById(R.id.connect_deep_main_alarm_cb_1))
					.setText(R.string.have_read);
		}
		((CheckBox) mLayout.findViewById(R.id.connect_deep_main_alarm_cb_1))
				.setChecked(bChecked);
		if (bChecked) {
			((Button) mLayout.findViewById(R.id.connect_deep_next_btn))
					.setBackgroundResource(R.drawable.xm_button);
		} else {
			((Button) mLayout.findViewById(R.id.connect_deep_next_btn))
					.setBackgroundResource(R.color.xm_dlg_color_2);
		}
	}

	/**
	 * Both the second and the first checkbox must be checked for the next button to look active.
	 */
	public void onPromptTwo() {
		boolean bChecked = ((CheckBox) mLayout
				.findViewById(R.id.connect_fast_main_alarm_cb_2)).isChecked();
		bChecked = !bChecked;
		((CheckBox) mLayout.findViewById(R.id.connect_fast_main_alarm_cb_2))
				.setChecked(bChecked);
		if (bChecked) {
			bChecked = ((CheckBox) mLayout
					.findViewById(R.id.connect_fast_main_alarm_cb_1))
					.isChecked();
		} else {
			bChecked = false;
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
	 * Stores the device and hands it to ConnectService, then removes the fragment; a null device
	 * does nothing.
	 */
	private void onSelectDev(DevInfo devinfo) {
		if (devinfo != null) {
			try {
				// Every device is stored with the login name "admin", an empty password and the
				// SSID the phone is on now.
				devinfo.UserName = "admin".getBytes("GBK");
				devinfo.PassWord = "";
				devinfo.wifi_ssid = mWifiManager.getSSID();
				devinfo.HostIp = devinfo.Ip;
				OutputDebug.OutputDebugLogD(MYLOG, "select ip :" + devinfo.Ip);
				// A device already stored by serial has its IP, socket style and SSID updated;
				// otherwise a new row is added.
				if (mDBHelper.isDevInfoSNExist(devinfo.SerialNumber)) {
					mDBHelper.ModifyIP(devinfo.SerialNumber, devinfo.HostIp);
					mDBHelper.ModifySocketstyle(devinfo.SerialNumber,
							devinfo.Socketstyle);
					mDBHelper.ModifyAddIPSSID(devinfo.SerialNumber,
							devinfo.wifi_ssid);
				} else {
					OutputDebug.OutputDebugLogD(MYLOG, "445");
					mDBHelper.AddDevInfo(devinfo);
				}
				// A socket style of 2 is passed on as mode 3, and any other style as mode 2, both
				// to the service and to the close listener.
				if (devinfo.Socketstyle == 2) {
					mConnService.onConnectDev(devinfo, 3);
					if (mXMCloseLs != null) {
						mXMCloseLs.onXMClose(3);
					}
				} else {
					mConnService.onConnectDev(devinfo, 2);
					if (mXMCloseLs != null) {
						mXMCloseLs.onXMClose(2);
					}
				}
				getActivity().getSupportFragmentManager().beginTransaction()
						.remove(this).commit();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each call builds a new single-thread scheduler; the first tick comes after 10 ms and then
	 * one tick each 1000 ms.
	 */
	private void startTimeRun() {
		mTimeRun = new TimeRun();
		mTimeService = Executors.newScheduledThreadPool(1);
		mTimeService.scheduleAtFixedRate(mTimeRun, 10, 1000,
				TimeUnit.MILLISECONDS);
	}

	/**
	 * Safe to call more than once: the scheduler is shut down only when present, but END_TIME is
	 * posted on every call.
	 */
	private void stopTimeRun() {
		if (mTimeRun != null && mTimeService != null) {
			mTimeService.shutdown();
			mTimeService = null;
			mTimeRun = null;
		}
		mHandler.sendEmptyMessage(END_TIME);
	}

	/**
	 * 监控线程
	 * 
	 */
	private class TimeRun implements Runnable {
		/**
		 * Each run takes one second off and asks the handler to act on the new count.
		 */
		@Override
		public void run() {
			mTimeCount--;
			mHandler.sendEmptyMessage(SHOW_TIME);
		}
	}

	/**
	 * set dev config
	 */
	public void putLoginId(long loginId) {
		// no wait dialog when the phone joined the device's access point by itself
		if (mWifiWaitDlg != null) {
			mWifiWaitDlg.dismiss();
		}
		// The login id is taken only while the view is live and the fragment has not been stopped.
		if (mViewHolder.connect_deep_search_devs_sl != null && !mbExit) {
			mLoginId = loginId;
			// the access point countdown ends here too, not only when a scan finds the device
			stopTimeRun();
			onDeepConfig();
		}
	}

	/**
	 * 配置无线网络
	 */
	private void onDealDeviceWifi(long loginId) {
		// The device's current Wi-Fi config is read into a buffer the size of SDK_NetWifiConfig,
		// changed, and written back.
		SDK_NetWifiConfig config = new SDK_NetWifiConfig();
		byte[] buf = new byte[G.Sizeof(config)];
		boolean bret = mNetSdk.H264DVRGetDevConfig2(loginId,
				MyConfig.SdkConfigType.E_SDK_CONFIG_NET_WIFI, -1, buf, 5000, GlobalData.mCurDevType);
		// with no scan result of the router its security is unknown: nothing is sent and the countdown fails
		if (bret && mScanResult != null) {
			G.BytesToObj(config, buf);
			// WPA2 is tested before WPA because "WPA" also matches WPA2 entries; for example,
			// "[WPA-PSK-TKIP][WPA2-PSK-CCMP]" gets AES with WPA2. WEP gets SHARED, and anything
			// else gets NONE with OPEN.
			if (mScanResult.capabilities.contains("WPA2")
					&& mScanResult.capabilities.contains("CCMP")) {
				G.SetValue(config.st_05_sEncrypType, "AES");
				G.SetValue(config.st_06_sAuth, "WPA2");
			} else if (mScanResult.capabilities.contains("WPA2")
					&& mScanResult.capabilities.contains("TKIP")) {
				G.SetValue(config.st_05_sEncrypType, "TKIP");
				G.SetValue(config.st_06_sAuth, "WPA2");
			} else if (mScanResult.capabilities.contains("WPA")
					&& mScanResult.capabilities.contains("TKIP")) {
				G.SetValue(config.st_05_sEncrypType, "TKIP");
				G.SetValue(config.st_06_sAuth, "WPA");
			} else if (mScanResult.capabilities.contains("WPA")
					&& mScanResult.capabilities.contains("CCMP")) {
				G.SetValue(config.st_05_sEncrypType, "AES");
				G.SetValue(config.st_06_sAuth, "WPA");
			} else if (mScanResult.capabilities.contains("WEP")) {
				G.SetValue(config.st_05_sEncrypType, "WEP");
				G.SetValue(config.st_06_sAuth, "SHARED");
			} else {
				G.SetValue(config.st_05_sEncrypType, "NONE");
				G.SetValue(config.st_06_sAuth, "OPEN");
			}
			// WEP gets key type 1 only for encryption type 3 with a 10- or 26-character password,
			// and 0 otherwise; all other security gets 1.
			if (mScanResult.capabilities.contains("WEP")) {
				if (mPwdType == 3
						&& (mWifiPassword.length() == 10 || mWifiPassword
								.length() == 26))
					config.st_07_nKeyType = 1;
				else
					config.st_07_nKeyType = 0;
			} else
				config.st_07_nKeyType = 1;

			config.st_00_bEnable = true;
			try {
				G.SetValue(config.st_08_sKeys, mWifiPassword.getBytes("UTF-8"));
				// the phone reports the SSID quoted; the device gets the bare name, as quick config sends it
				G.SetValue(config.st_01_sSSID, (mCurSSID.startsWith("\"") ? mCurSSID.substring(1, mCurSSID.length() - 1) : mCurSSID).getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// A failed write is only logged, and the phone still moves back to the router.
			if (mNetSdk.H264DVRSetDevConfig2(loginId, MyConfig.SdkConfigType.E_SDK_CONFIG_NET_WIFI, -1,
					G.ObjToBytes(config), 5000, GlobalData.mCurDevType)) {
				OutputDebug.OutputDebugLogD("DevConfig", "OK");
			} else {
				OutputDebug.OutputDebugLogD("DevConfig",
						"error:" + mNetSdk.GetLastError());
			}
			// Runs on the worker thread started by the confirm button, so the network switch and
			// device search start from there.
			onConnectRouter();
		}
	}

	/**
	 * 搜索AP
	 */
	private void onSearchAP() {
		// The scan runs on the pool so that the one-second wait for results does not block the UI
		// thread.
		OutputDebug.OutputDebugLogE(MYLOG, "---onSearchAP");
		mThreads.execute(new Runnable() {
			@Override
			public void run() {
				// Holding mSSIDMap keeps scans from overlapping, since the timer may start one
				// each second while the previous one is still sleeping.
				synchronized (mSSIDMap) {
					mWifiManager.startScan(1);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					List<ScanResult> list = mWifiManager.getWifiList();
					for (ScanResult sr : list) {
						// While more than 40 seconds remain, every network seen is recorded as
						// baseline and is never offered.
						if (mTimeCount > 40) {
							OutputDebug.OutputDebugLogE(MYLOG,
									"---SSID:" + sr.SSID);
							mSSIDMap.put(sr.SSID, 1);
							continue;
						}
						// Any later network not in the baseline is taken as a device access point;
						// the first one found moves the step to S_D_SET and stops the countdown.
						if (!mSSIDMap.containsKey(sr.SSID)) {
							OutputDebug.OutputDebugLogE(MYLOG,
									"---SSID2:" + sr.SSID);
							mSSIDMap.put(sr.SSID, 2);
							mWifiList.add(sr);
							mCurSetType=S_D_SET;
							stopTimeRun();
						}
					}
				}
				// A list with at least one entry is handed to the UI thread for display.
				if (mWifiList.size() > 0) {
					mHandler.sendEmptyMessage(UPDATE_WIFI);
				} else if (mWifiList.size() == 1) {
					int rst = mAPSwitch.RouterToDevAP(mWifiList.get(0).SSID);
					if (rst <= 0)
						mWifiManager.openWifi();
				}
			}
		});
	}

	/**
	 * Polls the LAN until a device with the serial from the broadcast shows up or the fragment is
	 * stopped.
	 */
	private void onSearchDevice() {
		mThreads.execute(new Runnable() {
			public void run() {
				boolean flag = false;
				while (!flag&&!mbExit) { // 搜索设备
					SearchDeviceInfo deviceInfos[] = new SearchDeviceInfo[20];
					// Each search waits up to 3000 and returns at most 20 entries; only the first
					// nsize are read.
					int nsize = mNetSdk.SearchDevice(deviceInfos, 20, 3000,
							true);
					for (int i = 0; i < nsize; i++) {
						synchronized (mSSIDMap) {
							OutputDebug.OutputDebugLogD(MYLOG,
									"IP:" + deviceInfos[i].HostIP);
							if (StringUtils.contrast(mSN, deviceInfos[i].sSn)
									&& !StringUtils.contrast("192.168.10.1",
											deviceInfos[i].HostIP)) {
								DevInfo devInfo = new DevInfo();
								devInfo.Ip = deviceInfos[i].HostIP;
								devInfo.HostIp = devInfo.Ip;
								devInfo.SerialNumber = deviceInfos[i].sSn;
								devInfo.TCPPort = deviceInfos[i].TCPPort;
								devInfo.wifi_ssid = mCurSSID;
								devInfo.DeviceType = deviceInfos[i].DeviceType;
								// A serial already in mDevMap is not posted again, so the radar
								// shows each device once.
								if (!mDevMap
										.containsKey(deviceInfos[i].sSn)) {
									mDevMap.put(deviceInfos[i].sSn,
											devInfo); // 将搜索到的设备存入MAP
									Message msg = Message.obtain();
									msg.what = GET_DEVICE;
									msg.obj = deviceInfos[i].sSn;
									msg.arg1 = devInfo.DeviceType;
									mHandler.sendMessage(msg);
								}
								// A match ends the loop after this batch and stops the countdown,
								// which avoids the failure prompt.
								flag = true;
								stopTimeRun();
							}
						}
					}
					if (flag) {
						// ConnectService is told that quick adding is over before the thread ends.
						mConnService.setQAddDev(false);
						return;
					}
					// Pauses between searches when nothing matched.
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
	 * 连接路由器
	 */
	private void onConnectRouter() {
		OutputDebug.OutputDebugLogD(MYLOG, "mCurSSIDP:" + mCurSSID);
		// The security is chosen in order NOPASS, WEP, WPA, and then open, mapped to modes 1, 2, 3
		// and 0; WPA2 networks also match "WPA".
		if (mScanResult.capabilities.contains("NOPASS"))
			mAPSwitch.DevAPToRouter(mCurSSID, mWifiPassword, 1);
		else if (mScanResult.capabilities.contains("WEP"))
			mAPSwitch.DevAPToRouter(mCurSSID, mWifiPassword, 2);
		else if (mScanResult.capabilities.contains("WPA"))
			mAPSwitch.DevAPToRouter(mCurSSID, mWifiPassword, 3);
		else
			// OPEN
			mAPSwitch.DevAPToRouter(mCurSSID, mWifiPassword, 0);
		// The search starts after the switch request, so its early rounds may run before the phone
		// is back on the router.
		onSearchDevice();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.connect_deep_main_alarm_rl_1:
			onPromptOne();
			break;
		case R.id.connect_deep_next_btn:
			// Nothing happens until the guide checkbox is checked.
			boolean bChecked = ((CheckBox) mLayout
					.findViewById(R.id.connect_deep_main_alarm_cb_1))
					.isChecked();
			if (bChecked) {
				mTimeCount = SEC_AP_TIME;
				mCurSetType=SEC_AP;
				startTimeRun();
				// Disabled so that the countdown cannot be started twice.
				mViewHolder.connect_deep_next_btn.setEnabled(false);
			}
			break;
		case R.id.connect_fast_config_surebtn:
			// The password is read on the UI thread and is used by onDealDeviceWifi on the worker
			// thread.
			mWifiPassword = ((EditText) mLayout
					.findViewById(R.id.connect_fast_config_pwd_et)).getText()
					.toString();
			// The SDK calls block, so they run on the pool while onGetDevice switches the screen
			// and restarts the countdown.
			mThreads.execute(new Runnable() {
				@Override
				public void run() {
					onDealDeviceWifi(mLoginId);// set
				}
			});
			onGetDevice();
			break;
		case R.id.connect_fast_main_alarm_rl_2:
			onPromptTwo();
			break;
		case R.id.title_btn1:// 返回
			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(this).commit();
			break;
		// A manual rescan uses the same baseline rules as the timed scans, based on the current
		// mTimeCount.
		case R.id.connect_fast_wifi_refresh_btn:
			onSearchAP();
			break;
		}
	}

	/**
	 * The listener is told the connect mode chosen in onSelectDev, just before the fragment
	 * removes itself.
	 */
	public void setonXMCloseListener(XMCloseListener onXMCloseLs) {
		mXMCloseLs = onXMCloseLs;

	}
	

	/**
	 * APD接收配置结果
	 */
	private BroadcastReceiver onDeepConfigReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// mLoginId and mSN are overwritten by every matching broadcast, even ones that are
			// then ignored.
			if (StringUtils.contrast(intent.getAction(),"xm.xmfamily.deepconfig.msg")) {
				mLoginId= intent.getLongExtra("loginId", 0);
				mSN = intent.getStringExtra("sn");
				// Only the first broadcast with a non-zero login id opens the password form;
				// D_SETING then blocks any repeats.
				if (mLoginId != 0&&mCurSetType!=D_SETING) {
					putLoginId(mLoginId);
					mCurSetType=D_SETING;
				}
			}
		}
	};

}
