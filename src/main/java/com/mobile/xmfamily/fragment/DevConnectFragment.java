/*
 * Hosts the add-device screen: a main menu that leads to serial-number entry (typed or scanned),
 * quick network setup in a child fragment, and a history list of saved devices backed by DBHelper
 * with a pull-to-refresh LAN search. Host code injects the connection helpers, the Wi-Fi manager
 * and a close listener through setters, and onCreateView then builds the view holders in a fixed
 * order. A pull on the history list runs a search on a pooled thread, which fills mSearchdevlist
 * and reports back through mHandler to show the search dialog. Each connect path passes the device
 * to SNNetworkConnect or LANetworkConnect and then hides this fragment through onClose with a type
 * code for the close listener.
 */
package com.mobile.xmfamily.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.hugo.android.scanner.CaptureActivity;

import com.basic.G;
import com.mobile.xmfamily.R;
import com.mobile.xmfamily.XMFamilyActivity;
import com.mobile.xmfamily.adapter.DeviceAdapter;
import com.mobile.xmfamily.adapter.DeviceAdapter.OnShareClickListener;
import com.mobile.xmfamily.connect.ConnectService;
import com.mobile.xmfamily.connect.LANetworkConnect;
import com.mobile.xmfamily.connect.SNNetworkConnect;
import com.mobile.xmfamily.db.DBHelper;
import com.mobile.xmfamily.dialog.ModifyDevNameDlg;
import com.mobile.xmfamily.dialog.SearchDevDlg;
import com.mobile.xmfamily.utils.MyUtils;
import com.mobile.xmfamily.view.MyListView;
import com.mobile.xmfamily.view.MyListView.IXListViewListener;
import com.mobile.xmfamily.xminterface.XMCloseListener;
import com.xm.DevInfo;
import com.xm.NetSdk;
import com.xm.SearchDeviceInfo;
import com.xm.dialog.RadarSearchDevicesDlg;
import com.xm.utils.CheckNetWork;
import com.xm.utils.MyWifiManager;
import com.xm.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment that switches between three panels inside one inflated layout (main menu, serial entry,
 * history list) by toggling their visibility, and acts as the single click listener for most of
 * its buttons.
 */
@SuppressLint({ "ResourceAsColor", "Recycle" }) 
public class DevConnectFragment extends Fragment implements OnClickListener, XMCloseListener, OnCheckedChangeListener
{

	private static final String MYLOG = "DevConnectFragment";
	// Message codes sent by the search worker to mHandler: REFRESH_F when the search returned no
	// devices, REFRESH_S when results are ready.
	private static final int REFRESH_F = 0;
	private static final int REFRESH_S = 1;
	private View mLayout;
	private DBHelper mDBHelper;
	private NetSdk mNetSdk;
	private MyWifiManager mWifiManager;
	// Results of the latest LAN search; rebuilt by the worker thread on each pull-to-refresh and
	// handed to the search adapter on REFRESH_S.
	private ArrayList<SearchDeviceInfo> mSearchdevlist;
	// Saved devices shown in the history list, in the same order as the history adapter, so list
	// positions index straight into it for rename, share and add.
	private ArrayList<SearchDeviceInfo> mRecorddevlist;
	private LANetworkConnect mLANetworkConnect;
	private SNNetworkConnect mSNNetworkConnect;
	private ConnectService mConnService;
	private EditViewHolder m_EditView;
	private ConnectHolder mConnectHolder;
	private RecordDeviceHolder mRecordDeviceHolder;
	private OnFragmentCloseListener mFCloseLS;
	// Created on the first quick-setup tap and reused afterwards until onCloseOtherFragment
	// removes it from the fragment manager.
	private XMQuickConfigFragment mXMCfgFragment;
	// Cached pool used only for device searches, so overlapping refreshes may run on separate
	// threads.
	private ExecutorService mThreads;
	// Device generation sent with a serial connect: 0 after FirstGeneration, 1 after
	// SecondGeneration.
	private int mDevType;
	// A Handler built with no Looper argument binds to the thread that constructs the fragment, so
	// the search worker's results are applied to views on that thread rather than on the worker.
	private Handler mHandler = new Handler()
	{

		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			// Either branch calls stopRefresh, so the pull-to-refresh header always collapses
			// whatever the search found; only success opens the dialog and pushes the new list.
			switch (msg.what)
			{
			case REFRESH_F:
				Toast.makeText(getActivity(), getString(R.string.refresh_again), Toast.LENGTH_SHORT).show();
				mRecordDeviceHolder.recorddev_lv.stopRefresh();
				break;

			case REFRESH_S:
				Toast.makeText(getActivity(), getString(R.string.latest_info), Toast.LENGTH_SHORT).show();
				mRecordDeviceHolder.search_dlg.onShow();
				mRecordDeviceHolder.recorddev_lv.stopRefresh();
				mRecordDeviceHolder.searchdevadapter.updateData(mSearchdevlist);
				break;
			}
		}
	};
	// Leaves edit mode visually when the edit popup is dismissed by any means, hiding the per-row
	// delete markers of the history list.
	private OnDismissListener onMyDismissLs = new OnDismissListener()
	{

		@Override
		public void onDismiss()
		{
			mRecordDeviceHolder.recorddevadapter.onShowDelete(View.INVISIBLE);
		}
	};

	// Implemented by the host to learn that this fragment closed itself; the int is the type code
	// passed to onClose.
	public interface OnFragmentCloseListener
	{
		void onClose(int type);
	}

	// The init order matters: mLayout must be set before initConnLayout, which looks up the
	// generation rows through it, and initRecordLayout must create mRecordDeviceHolder before
	// initSearchLayout stores the search dialog in it; resetConnectLayout then needs both holders.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mLayout = inflater.inflate(R.layout.connect, container, false);
		initData();
		initConnLayout(mLayout);
		initRecordLayout(mLayout);
		initSearchLayout(mLayout);
		resetConnectLayout();
		return mLayout;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	// Hiding the fragment returns it to the main menu and tears down the quick-setup child, so the
	// next show starts fresh.
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if (hidden)
		{
			resetConnectLayout();
			onCloseOtherFragment();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	// Empties the search dialog's list so stale results are not shown the next time the fragment
	// comes back.
	@Override
	public void onPause()
	{
		mRecordDeviceHolder.searchdevadapter.clearData();
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	// Single dispatcher for every button and row registered with setOnClickListener(this) in the
	// init methods.
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.one_generation_ll:
			FirstGeneration();
			break;
		case R.id.two_generation_ll:
			SecondGeneration();
			break;

		case R.id.left_btn:
			resetConnectLayout();
			break;

		case R.id.right_btn:
			// Next is only enabled at 16 characters by the TextWatcher; MyUtils.isSn still
			// validates the content before connecting, and an invalid serial just shows a toast
			// and keeps the panel open.
			String sn = mConnectHolder.sn_et.getText().toString();
			if (MyUtils.isSn(sn))
			{
				mSNNetworkConnect.onConnectDevice(sn,mDevType);
				onClose(3);
			}
			else
				Toast.makeText(getActivity(), R.string.sn_error, Toast.LENGTH_SHORT).show();
			break;

		case R.id.sn_ll:
			onSNConnect();
			break;

		case R.id.ap_ll:
			// Quick setup opens only when CheckNetWork.NetWorkUseful returns 1; any other state
			// shows the q_connect_alarm toast instead.
			int network_state = CheckNetWork.NetWorkUseful(getActivity());
			if (network_state == 1)
			{
				// Created lazily and wired to this fragment as its close listener, so onXMClose
				// runs when quick setup finishes.
				if (mXMCfgFragment == null)
				{
					mXMCfgFragment = new XMQuickConfigFragment();
					mXMCfgFragment.setonXMCloseListener(this);
					mXMCfgFragment.setConnectService(mConnService);
				}
				// An added but hidden instance is shown again; otherwise it is added into the
				// xm_quick_config_fragment container.
				if (mXMCfgFragment.isAdded() && mXMCfgFragment.isHidden())
				{
					getFragmentManager().beginTransaction().show(mXMCfgFragment).commit();
				}
				else
				{
					getFragmentManager().beginTransaction().add(R.id.xm_quick_config_fragment, mXMCfgFragment).commit();
				}
			}
			else
				Toast.makeText(getActivity(), R.string.q_connect_alarm, Toast.LENGTH_LONG).show();

			break;

		case R.id.history_ll:
			onHistoryDevs();
			break;

		case R.id.core_btn:
			// 二维码、条形码扫描
			Intent core_it = new Intent(getActivity(), CaptureActivity.class);
			startActivityForResult(core_it, 1);
			break;

		case R.id.title_btn1:
			// The back arrow dismisses an open search dialog before hiding this fragment, without
			// notifying the close listener.
			if (mRecordDeviceHolder.search_dlg != null)
			{
				mRecordDeviceHolder.search_dlg.onDismiss();
			}
			getFragmentManager().beginTransaction().hide(this).commit();
			break;

		case R.id.title_btn5:
			// The edit button toggles history edit mode based on whether the popup is currently
			// showing.
			if (!mRecordDeviceHolder.popup.isShowing())
				onShowDial();
			else
				onHideDial();
			break;

		case R.id.deletebtn:
			mRecordDeviceHolder.recorddevadapter.deleteData();
			onHideDial();
			break;

		case R.id.selectallbtn:
			// Select-all flips the current state, so a second press clears every selection.
			mRecordDeviceHolder.recorddevadapter.onSelectAll(!mRecordDeviceHolder.recorddevadapter.isSelectedAll());
			break;

		case R.id.cancelbtn:
			onHideDial();
			break;
		}
	}

	// Binds the main-menu and serial-entry views into mConnectHolder and registers this fragment
	// as their click listener.
	private void initConnLayout(View view)
	{
		mConnectHolder = new ConnectHolder();
		mConnectHolder.connect_main = (LinearLayout) view.findViewById(R.id.connect_select);
		mConnectHolder.connect_sn = (RelativeLayout) view.findViewById(R.id.connect_sn);
		mConnectHolder.connect_history_devs = (FrameLayout) view.findViewById(R.id.connect_history_devs);
		mConnectHolder.status_tv = (TextView) view.findViewById(R.id.status_info);


		mConnectHolder.ap_ll = (LinearLayout) view.findViewById(R.id.ap_ll);
		mConnectHolder.ap_ll.setOnClickListener(this);

		mConnectHolder.sn_ll = (LinearLayout) view.findViewById(R.id.sn_ll);
		mConnectHolder.sn_ll.setOnClickListener(this);

		mConnectHolder.history_ll = (LinearLayout) view.findViewById(R.id.history_ll);
		mConnectHolder.history_ll.setOnClickListener(this);

		mConnectHolder.sn_et = (EditText) view.findViewById(R.id.edt_serial);



		mConnectHolder.devname_et = (EditText) view.findViewById(R.id.dev_name);

		mConnectHolder.mCoreBtn = (ImageButton) view.findViewById(R.id.core_btn);
		mConnectHolder.mCoreBtn.setOnClickListener(this);

		mConnectHolder.connect_sn_pre_btn = (Button) view.findViewById(R.id.left_btn);
		mConnectHolder.connect_sn_pre_btn.setText(R.string.pre);
		mConnectHolder.connect_sn_pre_btn.setOnClickListener(this);

		mConnectHolder.connect_sn_next_btn = (Button) view.findViewById(R.id.right_btn);
		// Next starts disabled with the grey background until the serial field holds exactly 16
		// characters.
		mConnectHolder.connect_sn_next_btn.setBackgroundResource(R.color.xm_dlg_color_2);
		mConnectHolder.connect_sn_next_btn.setEnabled(false);
		mConnectHolder.connect_sn_next_btn.setText(R.string.next);
		mConnectHolder.connect_sn_next_btn.setOnClickListener(this);

		mConnectHolder.back_ib = (ImageButton) view.findViewById(R.id.title_btn1);
		mConnectHolder.back_ib.setImageResource(R.drawable.back);
		mConnectHolder.back_ib.setOnClickListener(this);
		mConnectHolder.device_type_rg = (RadioGroup) view.findViewById(R.id.device_type_switch);
		mConnectHolder.device_type_rg.setOnCheckedChangeListener(this);
		// Enables Next and switches its background whenever the text length is exactly 16, and
		// disables it for any other length, including longer input; for example 15 chars stays
		// grey, the 16th enables it.
		mConnectHolder.sn_et.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (s.length() == 16)
				{
					mConnectHolder.connect_sn_next_btn.setBackgroundResource(R.drawable.xm_button);
					mConnectHolder.connect_sn_next_btn.setEnabled(true);
				}
				else
				{
					mConnectHolder.connect_sn_next_btn.setBackgroundResource(R.color.xm_dlg_color_2);
					mConnectHolder.connect_sn_next_btn.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
		// The two generation rows feed onClick, which calls FirstGeneration or SecondGeneration to
		// set mDevType.
		mLayout.findViewById(R.id.one_generation_ll).setOnClickListener(this);
		mLayout.findViewById(R.id.two_generation_ll).setOnClickListener(this);

	}

	// Builds the search-results dialog with its own DeviceAdapter; it shares onShareClickLs with
	// the history list, and tapping a result goes to onSearchDevConnect.
	private void initSearchLayout(View view)
	{
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.device_list_layout, null);
		mRecordDeviceHolder.searchdev_lv = (ListView) layout.findViewById(R.id.search_dev_list);
		mRecordDeviceHolder.search_dlg = new SearchDevDlg(getActivity());
		mRecordDeviceHolder.search_dlg.setTitle(R.string.add_dev);
		mRecordDeviceHolder.search_dlg.setContentView(layout);
		mRecordDeviceHolder.searchdevadapter = new DeviceAdapter(getActivity(), mRecordDeviceHolder.searchdev_lv, true);
		mRecordDeviceHolder.searchdevadapter.setOnShareClickListener(onShareClickLs);
		mRecordDeviceHolder.searchdev_lv.setAdapter(mRecordDeviceHolder.searchdevadapter);
		mRecordDeviceHolder.searchdev_lv.setOnItemClickListener(onSearchDevConnect);
	}

	// Tapping a saved device connects to it through the LAN helper and closes with type 3 and
	// entrance 1.
	private OnItemClickListener onRecordDevConnect = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// 连接记录中的设备
			DevInfo devinfo = mRecordDeviceHolder.recorddevadapter.getDevice(position - 1);// 减一默认跟面板重合
			onConnectDev(devinfo, 3, 1);
		}
	};

	// Long-press opens a rename dialog for a saved device; IP and serial fields are filled only
	// when they pass MyUtils.isIP and MyUtils.isSn.
	private OnItemLongClickListener onRecordDevNameEdit = new OnItemLongClickListener()
	{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			final DevInfo devinfo = mRecordDeviceHolder.recorddevadapter.getDevice(position - 1);
			View modify_view = LayoutInflater.from(getActivity()).inflate(R.layout.modify_devname, null);
			final EditText modify_et = (EditText) modify_view.findViewById(R.id.modify_devname);
			final EditText ip_et = (EditText) modify_view.findViewById(R.id.modify_devname_ip);
			final EditText sn_et = (EditText) modify_view.findViewById(R.id.modify_devname_sn);
			// DevName is stored as bytes and converted with G.ToString before being shown for
			// editing.
			modify_et.setText(new StringBuilder().append(G.ToString(devinfo.DevName)).toString());
			if (MyUtils.isIP(devinfo.HostIp))
			{
				ip_et.setText(devinfo.HostIp);
			}
			if (MyUtils.isSn(devinfo.SerialNumber))
			{
				sn_et.setText(devinfo.SerialNumber);
			}
			// Same list offset as the row tap, kept final so the confirm callback updates the
			// matching entry in mRecorddevlist.
			final int pos = (position - 1);
			ModifyDevNameDlg dlg = new ModifyDevNameDlg(getActivity(), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String input = modify_et.getText().toString();

					// An empty name is refused with a toast and nothing is saved.
					if (StringUtils.contrast(input, ""))
					{
						Toast.makeText(getActivity(), new StringBuilder().append(getString(R.string.devname_null)).append(input).toString(), Toast.LENGTH_SHORT).show();
					}
					else
					{
						try
						{
							// The new name is written as GBK bytes on the DevInfo, in the database
							// keyed by serial number, and into both HostName and DevName of the
							// list entry before the adapter refreshes.
							devinfo.DevName = input.getBytes("GBK");
							mDBHelper.ModifyDevName(devinfo.SerialNumber, input);
							mRecorddevlist.get(pos).HostName = input;
							mRecorddevlist.get(pos).DevName = input;
							mRecordDeviceHolder.recorddevadapter.notifyDataSetChanged();
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
					}
				}
			}, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

				}
			});
			dlg.setContentView(modify_view);
			dlg.setTitle(R.string.modify_dev_n);
			// Sizes the dialog to 90 percent of the screen width and 40 percent of its height,
			// read from the host activity, which must be an XMFamilyActivity for this cast to
			// succeed.
			dlg.setLayout((int) (((XMFamilyActivity) getActivity()).mScreenWidth * 0.9), (int) (((XMFamilyActivity) getActivity()).mScreenHeight * 0.4));
			dlg.onShow();
			// Returning true consumes the long press, so the normal item click (connect) does not
			// also fire.
			return true;
		}
	};

	// A search result is tagged with the current Wi-Fi SSID before connecting, with type 4 and
	// entrance 2 instead of the history list's 3 and 1.
	private OnItemClickListener onSearchDevConnect = new OnItemClickListener()
	{
		@Override
		//设备名点击
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			DevInfo devinfo = mRecordDeviceHolder.searchdevadapter.getDevice(position);
			devinfo.wifi_ssid = mWifiManager.getSSID();
			onConnectDev(devinfo, 4, 2);
		}
	};

	// Pull-to-refresh on the history list starts a LAN search; load-more is disabled in
	// initRecordLayout so onLoadMore stays empty.
	private IXListViewListener IIXListViewLs = new IXListViewListener()
	{

		@Override
		public void onRefresh()
		{
			onSearchDev();
		}

		@Override
		public void onLoadMore()
		{

		}
	};


	// Sets up the history list (pull-to-refresh on, load-more off, share buttons shown) and the
	// bottom popup with delete, select-all and cancel used in edit mode.
	private void initRecordLayout(View view)
	{
		mRecordDeviceHolder = new RecordDeviceHolder();
		mRecordDeviceHolder.recorddev_lv = (MyListView) view.findViewById(R.id.record_dev_lv);
		mRecordDeviceHolder.recorddev_lv.setXListViewListener(IIXListViewLs);
		mRecordDeviceHolder.recorddev_lv.setPullLoadEnable(false);
		mRecordDeviceHolder.recorddev_lv.setPullRefreshEnable(true);

		mRecordDeviceHolder.recorddevadapter = new DeviceAdapter(getActivity(), mRecordDeviceHolder.recorddev_lv, true);
		mRecordDeviceHolder.recorddevadapter.setSSIDColor(Color.WHITE);
		mRecordDeviceHolder.recorddevadapter.onShowShareBtn(true);
		mRecordDeviceHolder.recorddevadapter.setOnShareClickListener(onShareClickLs);
		mRecordDeviceHolder.recorddev_lv.setAdapter(mRecordDeviceHolder.recorddevadapter);
		mRecordDeviceHolder.recorddev_lv.setOnItemClickListener(onRecordDevConnect);// 连接
		mRecordDeviceHolder.recorddev_lv.setOnItemLongClickListener(onRecordDevNameEdit);// 修改

		// The popup spans the full width and is only shown at the bottom of the history list by
		// onShowDial.
		View popupView = getActivity().getLayoutInflater().inflate(R.layout.records_menu, null);
		mRecordDeviceHolder.popup = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mRecordDeviceHolder.popup.setAnimationStyle(R.style.mypopwindow_anim_style);
		mRecordDeviceHolder.popup.setOnDismissListener(onMyDismissLs);
		mRecordDeviceHolder.edit_btn = (ImageButton) view.findViewById(R.id.title_btn5);
		mRecordDeviceHolder.edit_btn.setImageResource(R.drawable.setting_sel);
		mRecordDeviceHolder.edit_btn.setOnClickListener(this);

		m_EditView = new EditViewHolder();
		m_EditView.cancel_btn = (Button) popupView.findViewById(R.id.cancelbtn);
		m_EditView.delete_btn = (Button) popupView.findViewById(R.id.deletebtn);
		m_EditView.selectall_btn = (Button) popupView.findViewById(R.id.selectallbtn);

		m_EditView.cancel_btn.setOnClickListener(this);
		m_EditView.delete_btn.setOnClickListener(this);
		m_EditView.selectall_btn.setOnClickListener(this);
	}

	// Takes the shared NetSdk and DBHelper instances and starts the search thread pool.
	private void initData()
	{
		mNetSdk = NetSdk.getInstance();
		mDBHelper = DBHelper.getInstance(getActivity());
		mThreads = Executors.newCachedThreadPool();
	}

	// Must be set before quick setup is first opened, since it is passed to the
	// XMQuickConfigFragment when that is created.
	public void setConnectService(ConnectService connService)
	{
		mConnService = connService;
	}

	// Shows the history panel with its edit button and reloads the saved devices from the database
	// each time.
	public void onHistoryDevs()
	{
		mConnectHolder.connect_sn.setVisibility(View.GONE);
		mConnectHolder.connect_history_devs.setVisibility(View.VISIBLE);
		mConnectHolder.connect_main.setVisibility(View.GONE);
		mRecordDeviceHolder.edit_btn.setVisibility(View.VISIBLE);
		((TextView) mLayout.findViewById(R.id.title_name)).setText(R.string.history_devs_title);
		initRecordDevData();
	}

	// Opening the serial panel always resets the generation choice to the first one.
	public void onSNConnect()
	{
		mConnectHolder.connect_sn.setVisibility(View.VISIBLE);
		mConnectHolder.connect_history_devs.setVisibility(View.GONE);
		mConnectHolder.connect_main.setVisibility(View.GONE);
		mRecordDeviceHolder.edit_btn.setVisibility(View.INVISIBLE);
		((TextView) mLayout.findViewById(R.id.title_name)).setText(R.string.connect_sn_title);
		// FirstGeneration sets mDevType to 0 and highlights the first row.
		FirstGeneration();
	}

	// Returns to the main menu: hides the serial and history panels, leaves edit mode and closes
	// the edit popup if it is open.
	public void resetConnectLayout()
	{
		mConnectHolder.connect_sn.setVisibility(View.INVISIBLE);
		mConnectHolder.connect_main.setVisibility(View.VISIBLE);
		mConnectHolder.connect_sn_next_btn.setVisibility(View.VISIBLE);
		mConnectHolder.connect_history_devs.setVisibility(View.GONE);
		mRecordDeviceHolder.edit_btn.setVisibility(View.INVISIBLE);
		((TextView) mLayout.findViewById(R.id.title_name)).setText(R.string.connect);

		mLayout.findViewById(R.id.bottom).setVisibility(View.GONE);
		mRecordDeviceHolder.recorddevadapter.onShowDelete(View.GONE);
		mRecordDeviceHolder.recorddevadapter.onShowShareBtn(true);

		if (mRecordDeviceHolder.popup != null && mRecordDeviceHolder.popup.isShowing())
			mRecordDeviceHolder.popup.dismiss();
	}

	// Common exit: closes the search dialog, hides this fragment, dismisses the edit popup and
	// then reports the type to the close listener if one is set.
	private void onClose(int type)
	{
		if (mRecordDeviceHolder.search_dlg != null)
			mRecordDeviceHolder.search_dlg.onDismiss();
		getFragmentManager().beginTransaction().hide(this).commit();
		mRecordDeviceHolder.popup.dismiss();
		if (mFCloseLS != null)
			mFCloseLS.onClose(type);
	}

	// Shows add buttons in the search adapter and runs the search off the UI thread, posting
	// REFRESH_S or REFRESH_F when done.
	private void onSearchDev()
	{
		// 开启线程搜索设备
		mRecordDeviceHolder.searchdevadapter.onShowAddBtn(true);
		// The worker clears and refills the shared mSearchdevlist in place, which the handler then
		// passes to the search adapter.
		mThreads.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Tracks serial numbers already added in this pass so a device reported more than
				// once appears only once.
				HashMap<String, Boolean> dev_exist_map = new HashMap<String, Boolean>();
				// Fixed buffer of 100 entries; the same 100 is passed as the limit to
				// SearchDevice, which returns how many slots it filled.
				SearchDeviceInfo[] deviceInfos = new SearchDeviceInfo[100];

				if (mSearchdevlist == null)
					mSearchdevlist = new ArrayList<SearchDeviceInfo>();
				mSearchdevlist.clear();
				// A count of zero or less goes to REFRESH_F and leaves the list empty.
				int count = mNetSdk.SearchDevice(deviceInfos, 100, 5000, true);
				if (count > 0)
				{
					for (int i = 0; i < count; i++)
					{
						if (StringUtils.contrast(deviceInfos[i].HostIP, "192.168.1.10") || dev_exist_map.containsKey(deviceInfos[i].sSn))
							continue;
						else
						{
							SearchDeviceInfo devInfo = new SearchDeviceInfo();
							devInfo.DevName = deviceInfos[i].DevName;
							devInfo.HostName = deviceInfos[i].HostName;
							devInfo.HostIP = deviceInfos[i].HostIP;
							devInfo.TCPPort = deviceInfos[i].TCPPort;
							devInfo.sSn = deviceInfos[i].sSn;
							devInfo.Socketstyle = 0;// 可选择智能搜索 智能连接
							devInfo.UserName = "admin";
							devInfo.PassWord = "";
							devInfo.DeviceType = deviceInfos[i].DeviceType;

							mSearchdevlist.add(devInfo);
							dev_exist_map.put(devInfo.sSn, true);
						}
					}
					// REFRESH_S is sent even if every result was skipped, so the dialog can open
					// with an empty list.
					mHandler.sendEmptyMessage(REFRESH_S);
				}
				else
				{
					mHandler.sendEmptyMessage(REFRESH_F);
				}
				dev_exist_map.clear();
			}
		});
	}

	// Rebuilds mRecorddevlist from the database on each call, converting each stored DevInfo into
	// a SearchDeviceInfo for the history adapter.
	private void initRecordDevData()
	{
		ArrayList<DevInfo> devinfolist = mDBHelper.getDevInfo();
		mRecorddevlist = new ArrayList<SearchDeviceInfo>();
		for (DevInfo devInfo : devinfolist)
		{
			if (StringUtils.contrast(devInfo.Ip, "192.168.10.1"))
			{
				devInfo.Socketstyle = 2;
			}
			// 规避不当ip mac导致的Crash
			if (!MyUtils.isIP(devInfo.Ip) && !MyUtils.isSn(devInfo.Ip))
				continue;
			SearchDeviceInfo deviceinfo = new SearchDeviceInfo();

			deviceinfo.TCPPort = devInfo.TCPPort;
			try
			{
				// Byte fields are decoded as GBK; if decoding fails, HostName and UserName are
				// left unset and the entry is still added.
				deviceinfo.HostName = new String(devInfo.DevName, "GBK");
				// An empty stored name is shown as the generic device string instead.
				if (StringUtils.contrast(deviceinfo.HostName, ""))
					deviceinfo.HostName = getString(R.string.device);
				System.out.println("DevName:" + deviceinfo.HostName);
				deviceinfo.UserName = new String(devInfo.UserName, "GBK");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			deviceinfo.PassWord = devInfo.PassWord;
			deviceinfo.Socketstyle = devInfo.Socketstyle;
			deviceinfo.sMac = devInfo.Mac;
			deviceinfo.HostIP = devInfo.HostIp;

			deviceinfo.sSn = devInfo.SerialNumber;
			deviceinfo.wifi_ssid = devInfo.wifi_ssid;
			deviceinfo.DeviceType = devInfo.DeviceType;
			mRecorddevlist.add(deviceinfo);
		}
		// Replaces the history adapter's data, keeping adapter positions aligned with
		// mRecorddevlist.
		mRecordDeviceHolder.recorddevadapter.updateData(mRecorddevlist);
	}

	// Hands the device to the LAN helper when one is set, then closes this fragment with the given
	// type either way.
	private void onConnectDev(DevInfo devinfo, int type, int loginEntrance)
	{
		if (mLANetworkConnect != null)
		{
			mLANetworkConnect.onConnectDevice(devinfo, loginEntrance);
		}
		onClose(type);
	}

	// Source of the current SSID attached to devices connected from the search results.
	public void setWifiManager(MyWifiManager manager)
	{
		mWifiManager = manager;
	}

	// Must be called before a connect is attempted: onConnectDev checks the LAN helper for null,
	// but the serial Next button calls the SN helper directly.
	public void setNetWorkConnect(LANetworkConnect lan, SNNetworkConnect snn)
	{
		mLANetworkConnect = lan;
		mSNNetworkConnect = snn;
	}

	// Enters edit mode: hides the bottom bar, shows per-row delete markers, hides share buttons
	// and shows the popup at the bottom of the list if not already showing.
	public void onShowDial()
	{
		mLayout.findViewById(R.id.bottom).setVisibility(View.INVISIBLE);
		mRecordDeviceHolder.recorddevadapter.onShowDelete(View.VISIBLE);
		mRecordDeviceHolder.recorddevadapter.onShowShareBtn(false);

		if (mRecordDeviceHolder.popup != null && !mRecordDeviceHolder.popup.isShowing())
			mRecordDeviceHolder.popup.showAtLocation(mRecordDeviceHolder.recorddev_lv, Gravity.BOTTOM, 0, 0);
	}

	// Leaves edit mode and clears every selection first, so reopening edit mode starts with
	// nothing selected.
	public void onHideDial()
	{
		mLayout.findViewById(R.id.bottom).setVisibility(View.GONE);
		// Clearing selection before hiding delete markers keeps a later delete from acting on rows
		// chosen in a previous session.
		mRecordDeviceHolder.recorddevadapter.onSelectAll(false);
		mRecordDeviceHolder.recorddevadapter.onShowDelete(View.GONE);
		mRecordDeviceHolder.recorddevadapter.onShowShareBtn(true);
		if (mRecordDeviceHolder.popup != null && mRecordDeviceHolder.popup.isShowing())
			mRecordDeviceHolder.popup.dismiss();
	}

	// Views and adapters for the history list, the search dialog and the edit popup.
	class RecordDeviceHolder
	{
		DeviceAdapter recorddevadapter;
		ListView searchdev_lv;
		DeviceAdapter searchdevadapter;
		PopupWindow popup;
		ImageButton edit_btn;
		SearchDevDlg search_dlg;// 搜索设备

		MyListView recorddev_lv;
	}

	// Views of the main menu and the serial-entry panel, filled by initConnLayout.
	class ConnectHolder
	{
		// 自动连接设备
		LinearLayout connect_main;
		RelativeLayout connect_sn;

		LinearLayout ap_ll;
		LinearLayout sn_ll;
		LinearLayout history_ll;
		TextView status_tv;
		EditText sn_et;
		EditText devname_et;
		ImageButton mCoreBtn;
		Button connect_sn_pre_btn;
		Button connect_sn_next_btn;
		FrameLayout connect_history_devs;

		ImageButton back_ib;
		RadarSearchDevicesDlg autoset_dlg;// 自动连接dlg
		RadioGroup device_type_rg;
	}

	// The three buttons inside the edit popup, all routed to onClick.
	private class EditViewHolder
	{
		Button delete_btn;
		Button selectall_btn;
		Button cancel_btn;
	}

	// Handles row buttons from both adapters: TYPE_SHARE sends a saved device's serial through a
	// share chooser, TYPE_ADD saves or connects a search result.
	private OnShareClickListener onShareClickLs = new OnShareClickListener()
	{

		@Override
		public void onClick(View v, int position, int type)
		{
			Intent intent;
			DevInfo devinfo;
			switch (type)
			{
			case DeviceAdapter.TYPE_SHARE:
				// Sharing is offered only when the stored serial passes MyUtils.isSn; otherwise a
				// toast explains there is nothing to share.
				if (MyUtils.isSn(mRecorddevlist.get(position).sSn))
				{
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, "XMFamily");
					intent.putExtra(Intent.EXTRA_TEXT, mRecorddevlist.get(position).sSn);
					startActivity(Intent.createChooser(intent, "XMFamily"));
				}
				else
					Toast.makeText(getActivity(), R.string.no_sn_share, Toast.LENGTH_LONG).show();
				break;

			case DeviceAdapter.TYPE_ADD:
				devinfo = mRecordDeviceHolder.searchdevadapter.getDevice(position);
				// The row's add button is found by its position tag: when enabled, the device is
				// saved and its button changed; when disabled, the tap connects to the device
				// instead.
				if (v.findViewWithTag(position).isEnabled())
				{
					// Saving writes to the database, updates the add button, and appends the same
					// entry to mRecorddevlist so the history list shows it without reloading.
					mDBHelper.AddDevInfo(devinfo);
					mRecordDeviceHolder.searchdevadapter.onChangeAddBtn(position);
					mRecorddevlist.add((SearchDeviceInfo) mRecordDeviceHolder.searchdevadapter.getItem(position));
					mRecordDeviceHolder.recorddevadapter.updateData(mRecorddevlist);
				}
				else// 连接直连设备
				{
					devinfo.wifi_ssid = mWifiManager.getSSID();
					onConnectDev(devinfo, 4, 2);
				}
				break;
			}
		}

	};

	// Required by OnCheckedChangeListener; generation is chosen through the row clicks instead.
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
	}

	// Receives the scanner result started with request code 1 by the scan button; results without
	// data are ignored.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null)
			if (requestCode == 1)
			{
				switch (resultCode)
				{
				// Result code 0 carries the scanned text in core_result: a valid serial fills the
				// field, an invalid one shows a toast and keeps the old text, and null clears the
				// field; the serial panel opens in all three cases.
				case 0:
					String result = data.getStringExtra("core_result");
					if (result != null)
					{
						if (MyUtils.isSn(result))
						{
							mConnectHolder.sn_et.setText(result);
						}
						else
							Toast.makeText(getActivity(), R.string.sn_invalid, Toast.LENGTH_SHORT).show();
					}
					else
						mConnectHolder.sn_et.setText("");
					onSNConnect();
					break;

				// Result code -1 is Activity.RESULT_OK; here the serial panel opens only when
				// core_edit is true, which is also the default when the extra is absent.
				case -1:
					boolean bEdit = data.getBooleanExtra("core_edit", true);
					if (bEdit)
					{
						onSNConnect();
					}
					break;
				}
			}
	}

	// 设置关闭监听
	public void setOnFragmentCloseListener(OnFragmentCloseListener closeLS)
	{
		// Stored and called at the end of onClose with the close type.
		mFCloseLS = closeLS;
	}

	// Called by the quick-setup fragment when it finishes; runs the normal close path and then
	// hides this fragment through the activity's support fragment manager.
	@Override
	public void onXMClose(int type)
	{
		onClose(type);
		// 同时隐藏设备连接 fragment
		getActivity().getSupportFragmentManager().beginTransaction().hide(this).commit();
	}

	// Lets the quick-setup fragment close its own children first, then removes it if added, so the
	// next quick-setup tap adds it again.
	public void onCloseOtherFragment()
	{
		if (mXMCfgFragment != null)
		{
			mXMCfgFragment.onCloseOtherFragment();
			if (mXMCfgFragment.isAdded())
				getFragmentManager().beginTransaction().remove(mXMCfgFragment).commit();
		}
	}

	// Marks the first generation row as selected (its icon shown, text white, the other row grey)
	// and sets mDevType to 0 for serial connects.
	private void FirstGeneration()
	{
		mLayout.findViewById(R.id.one_generation_iv).setVisibility(View.VISIBLE);
		((TextView) mLayout.findViewById(R.id.one_generation_tv)).setTextColor(Color.WHITE);
		mLayout.findViewById(R.id.two_generation_iv).setVisibility(View.GONE);
		((TextView) mLayout.findViewById(R.id.two_generation_tv)).setTextColor(Color.GRAY);
		mDevType = 0;
	}

	// Mirror of FirstGeneration for the second row, setting mDevType to 1.
	private void SecondGeneration()
	{
		mLayout.findViewById(R.id.one_generation_iv).setVisibility(View.GONE);
		((TextView) mLayout.findViewById(R.id.one_generation_tv)).setTextColor(Color.GRAY);
		mLayout.findViewById(R.id.two_generation_iv).setVisibility(View.VISIBLE);
		((TextView) mLayout.findViewById(R.id.two_generation_tv)).setTextColor(Color.WHITE);
		mDevType = 1;
	}
}
