package com.mobile.xmfamily;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lib.MsgContent;
import com.mobile.xmfamily.adapter.WifiAdapter;
import com.ui.base.APP;
import com.ui.base.BaseActivity;
import com.xm.utils.MyWifiManager;
import com.xm.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wi-Fi 选择. Opened from the main screen's title button. Lists the scanned networks with their
 * signal (WifiAdapter), refreshes on the refresh button, and joins the network tapped: open
 * networks at once, secured ones after a password prompt. A join waits up to JOIN_TIMEOUT seconds
 * for the phone to report that SSID, then closes the screen on success.
 */
public class WiFiSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final int UPDATE_WIFI = 0;
	private static final int JOIN_S = 1;
	private static final int JOIN_F = 2;
	private static final int JOIN_TIMEOUT = 20;

	private MyWifiManager mWifiManager;
	private ListView mWifiLv;
	private WifiAdapter mAdapter;
	private List<ScanResult> mWifiList;
	private ExecutorService mThreads;
	private boolean mbDestroy;

	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.wifi_select_layout);
		setContentTitle(R.string.choice_wifi);
		setBackEnable(true);
		APP.ListenAllBtns((ViewGroup) findViewById(R.id.wifi_select_layout), this);
		APP.ListenAllImageBtns((ViewGroup) findViewById(R.id.wifi_select_layout), this);
		mThreads = Executors.newCachedThreadPool();
		mWifiManager = MyWifiManager.getInstance(getApplicationContext());
		mWifiLv = (ListView) findViewById(R.id.wifi_select_lv);
		mWifiLv.setOnItemClickListener(this);
		onRefresh();
	}

	/**
	 * Scans on a worker thread; the list comes back as UPDATE_WIFI. With Wi-Fi off and not
	 * switchable on, the list is left as it is.
	 */
	private void onRefresh() {
		if (!mWifiManager.openWifi()) {
			Toast.makeText(this, R.string.wifi_alarm, Toast.LENGTH_LONG).show();
			return;
		}
		setWaitDlgInfo(getString(R.string.search_wifi));
		onWaitDlgShow();
		mThreads.execute(new Runnable() {

			@Override
			public void run() {
				mWifiManager.startScan(2);
				List<ScanResult> list = mWifiManager.getWifiList();
				Message msg = Message.obtain();
				msg.what = UPDATE_WIFI;
				msg.obj = list;
				GetHandler().sendMessage(msg);
			}
		});
	}

	/**
	 * A fresh adapter each time, so the row of the network the phone is on is marked anew.
	 */
	@SuppressWarnings("unchecked")
	private void onShowList(Object obj) {
		mWifiList = new ArrayList<ScanResult>();
		if (obj != null) {
			for (ScanResult sr : (List<ScanResult>) obj) {
				// Hidden networks have no name to join by.
				if (sr != null && !StringUtils.isStringNULL(sr.SSID)) {
					mWifiList.add(sr);
				}
			}
		}
		// WifiAdapter marks the row whose SSID equals the current one; the rows hold bare names.
		String cur = mWifiManager.getSSID();
		if (cur != null && cur.length() >= 2 && cur.startsWith("\"") && cur.endsWith("\"")) {
			cur = cur.substring(1, cur.length() - 1);
		}
		mAdapter = new WifiAdapter(this, mWifiList, cur);
		mWifiLv.setAdapter(mAdapter);
		if (mWifiList.isEmpty()) {
			Toast.makeText(this, R.string.no_search_wifi, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mWifiList == null || position < 0 || position >= mWifiList.size()) {
			return;
		}
		final ScanResult result = mWifiList.get(position);
		if (isCurrentSSID(mWifiManager.getSSID(), result.SSID)) {
			Toast.makeText(this, R.string.connect_s, Toast.LENGTH_SHORT).show();
			return;
		}
		final int security = WifiAdapter.getSecurity(result);
		if (security == 0) {
			onJoin(result.SSID, "", MyWifiManager.TYPE_NOPASS);
			return;
		}
		final EditText pwd_et = new EditText(this);
		pwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pwd_et.setHint(R.string.password);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.input) + "[" + result.SSID + "]" + getString(R.string.wifi_pwd))
				.setView(pwd_et)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// WEP networks take a WEP key, every other secured network a WPA key.
						onJoin(result.SSID, pwd_et.getText().toString(),
								security == 1 ? MyWifiManager.TYPE_WEP : MyWifiManager.TYPE_WPA);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Adds the network and polls the connected SSID once a second until it matches or the time is
	 * up.
	 */
	private void onJoin(final String ssid, final String password, final int type) {
		setWaitDlgInfo(getString(R.string.connect) + "[" + ssid + "]");
		onWaitDlgShow();
		mThreads.execute(new Runnable() {

			@Override
			public void run() {
				boolean bret = mWifiManager.addNetwork(mWifiManager.CreateWifiInfo(ssid, password, type));
				if (bret) {
					bret = false;
					for (int i = 0; i < JOIN_TIMEOUT && !mbDestroy; i++) {
						if (mWifiManager.getWifiInfo() != null
								&& isCurrentSSID(mWifiManager.getWifiInfo().getSSID(), ssid)) {
							bret = true;
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				GetHandler().sendEmptyMessage(bret ? JOIN_S : JOIN_F);
			}
		});
	}

	/**
	 * The platform reports the SSID wrapped in double quotes when it is valid UTF-8, so both forms
	 * count.
	 */
	private static boolean isCurrentSSID(String cur, String ssid) {
		if (cur == null || ssid == null) {
			return false;
		}
		return cur.equals(ssid) || cur.equals('"' + ssid + '"');
	}

	@Override
	public void OnClicked(int id) {
		switch (id) {
		case R.id.title_btn1:
			finish();
			break;
		case R.id.wifi_select_refresh_btn:
			onRefresh();
			break;
		default:
			break;
		}
	}

	@Override
	public void MyHandleMessage(Message msg) {
		if (mbDestroy) {
			return;
		}
		switch (msg.what) {
		case UPDATE_WIFI:
			onWaitDlgDismiss();
			onShowList(msg.obj);
			break;
		case JOIN_S:
			onWaitDlgDismiss();
			Toast.makeText(this, R.string.connect_s, Toast.LENGTH_SHORT).show();
			finish();
			break;
		case JOIN_F:
			onWaitDlgDismiss();
			Toast.makeText(this, R.string.connect_f, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) {
		return 0;
	}

	@Override
	protected void onDestroy() {
		mbDestroy = true;
		if (mThreads != null) {
			mThreads.shutdownNow();
			mThreads = null;
		}
		super.onDestroy();
	}
}
