/*
 * Shows a list of local app settings and keeps each one in the private "my_pref" SharedPreferences
 * file. onCreate loads the stored values first in initData, which also picks the on or off switch
 * image for the three toggle rows, and only then builds the rows in initLayout, so the images are
 * in place when the row maps are copied. A tap on a row either flips a toggle, opens a radio
 * dialog for the video or decode choice, or starts the activity named in that row. Each change is
 * written back to preferences at once, and a new video choice is also passed to NetSdk as a buffer
 * count.
 */
package com.mobile.xmfamily;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lib.MsgContent;
import com.mobile.xmfamily.adapter.SettingAdapter;
import com.mobile.xmfamily.data.ViewInfo;
import com.ui.base.APP;
import com.ui.base.BaseActivity;
import com.xm.GlobalData;
import com.xm.NetSdk;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalSettingActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	static private final String MYLOG = "LocalSettingActivity";
	/**
	 * Holds the list view and the row maps it shows; local_set_list is filled in initLayout and
	 * later indexed by click position in onItemClick.
	 */
	class ViewHolder {
		TextView titleName_tv;
		ListView local_set_lv;

		ArrayList<HashMap<String, Object>> local_set_list = null;
	}

	private ViewHolder mViewHolder;
	/**
	 * Last saved video choice: 0 adaptive, 1 realtime, 2 fluent, the same values used as radio
	 * button ids in onVideoStrategy.
	 */
	private int mVideoStrategy = 0;
	/**
	 * Last saved decode choice, 0 or 1, the ids of the two radio buttons in onDecodeStrategy.
	 */
	private int mDecodeStrategy = 0;
	/**
	 * Toggle states are held as 0 for off and any other value for on, mirrored in preferences.
	 */
	private int mAutomaticConnect;
	private int mAutomaticDownload;
	private int mAutomaticCAP;
	private int mAutomaticDAP;
	private NetSdk mNetSdk;
	private SettingAdapter mAdapter;
	private SharedPreferences mSp;
	// Indices 0..2 are the toggle items whose switch image is set in initData()
	private ViewInfo[] mViewInfo = {
			new ViewInfo(-1, R.drawable.connect_ap, R.string.auto_con_ap,
					R.drawable.autologin_off, null, R.string.auto_connect_ap_sm,
					false),

			new ViewInfo(-1, R.drawable.auto_con_dev, R.string.auto_con_dev,
					R.drawable.autologin_off, null, R.string.auto_connect_dev_sm,
					false),
			new ViewInfo(-1, R.drawable.auto_download_update,
					R.string.auto_download_update, R.drawable.autologin_off, null,
					R.string.auto_download__sm, true),

			new ViewInfo(-1, R.drawable.video_model, R.string.video_strategy, 0,
					null, R.string.video_strategy_sm, false),
			new ViewInfo(-1, R.drawable.decode_model, R.string.decode_strategy, 0,
					null, R.string.decode_strategy_sm, false),
			new ViewInfo(-1, R.drawable.push_msg, R.string.push_config, 0,
					PushMsgActivity.class, R.string.push_sm, true),
			new ViewInfo(-1, R.drawable.about_mobile, R.string.about_dev, 0,
					AboutAppActivity.class, 0, false),

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dev_setting);
		// initData must run before initLayout because it sets imageId on the toggle entries that
		// initLayout copies into the row maps.
		initData();
		initLayout();
	}

	private void initLayout() {
		mViewHolder = new ViewHolder();
		mViewHolder.local_set_lv = (ListView) findViewById(R.id.set_lv);
		mViewHolder.local_set_lv.setAdapter(mAdapter);
		mViewHolder.local_set_lv.setOnItemClickListener(this);

		setContentTitle(R.string.title_local_setting);
		setBackEnable(true);
		setTitleLogo(R.drawable.setting);
		// Hands every button and image button in the layout to APP with this activity as listener;
		// the title back button is handled in OnClicked.
		APP.ListenAllBtns((ViewGroup) findViewById(R.id.dev_setting_layout),
				this);
		APP.ListenAllImageBtns((ViewGroup) findViewById(R.id.dev_setting_layout),
				this);
		mViewHolder.local_set_list = new ArrayList<HashMap<String, Object>>();
		// Keeps entries whose type is -1 or matches GlobalData.mCurDevType; every entry in
		// mViewInfo has type -1, so all seven rows are listed in array order.
		for (int i = 0; i < mViewInfo.length; i++) {
			if (mViewInfo[i].type == GlobalData.mCurDevType
					|| mViewInfo[i].type == -1) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ico", mViewInfo[i].icoId);
				map.put("item", mViewInfo[i].contentId);
				// A null class marks a row that onItemClick handles in place; a non-null class is
				// started as an activity.
				map.put("class", mViewInfo[i].classId);
				// Only the three toggle entries have a non-zero imageId after initData, so only
				// their maps carry an "image" key.
				if (mViewInfo[i].imageId != 0) {
					map.put("image", mViewInfo[i].imageId);
				}
				map.put("explain", mViewInfo[i].explainId);
				map.put("split", mViewInfo[i].bSplit);
				mViewHolder.local_set_list.add(map);
			}
		}
		// The adapter is built over the same list object that onItemClick reads, so list positions
		// and click positions line up.
		mAdapter = new SettingAdapter(getApplicationContext(),
				mViewHolder.local_set_list, mViewHolder.local_set_lv);
		mViewHolder.local_set_lv.setAdapter(mAdapter);

	}

	private void initData() {
		mNetSdk = NetSdk.getInstance();

		mSp = super.getSharedPreferences("my_pref", MODE_PRIVATE);

		// Video and decode choices default to 0, while the three toggles default to 1, so with
		// nothing stored the toggles start switched on.
		mVideoStrategy = mSp.getInt("video_strategy", 0);
		mAutomaticConnect = mSp.getInt("automatic_conn", 1);
		mDecodeStrategy = mSp.getInt("decode_strategy", 0);

		if (mAutomaticConnect == 0) {
			mViewInfo[1].imageId = R.drawable.autologin_off;
		} else {
			mViewInfo[1].imageId = R.drawable.autologin_on;
		}

		mAutomaticDownload = mSp.getInt("automatic_download", 1);
		if (0 == mAutomaticDownload) {
			mViewInfo[2].imageId = R.drawable.autologin_off;
		} else {
			mViewInfo[2].imageId = R.drawable.autologin_on;
		}
		// Row 0 (connect_ap) is backed by the "automatic_ap" key, row 1 by "automatic_conn" and
		// row 2 by "automatic_download".
		mAutomaticCAP = mSp.getInt("automatic_ap", 1);
		if (0 == mAutomaticCAP) {
			mViewInfo[0].imageId = R.drawable.autologin_off;
		} else {
			mViewInfo[0].imageId = R.drawable.autologin_on;
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void onVideoStrategy() {
		// The radio ids double as the stored value, so the button checked at open comes straight
		// from mVideoStrategy, and any value other than 0 or 1 is shown as fluent.
		RadioGroup rg = new RadioGroup(this);
		RadioButton adaptive = new RadioButton(this);
		adaptive.setId(0);
		adaptive.setText(R.string.adaptive);

		RadioButton realtime = new RadioButton(this);
		realtime.setId(1);
		realtime.setText(R.string.realtime);

		RadioButton fluent = new RadioButton(this);
		fluent.setId(2);
		fluent.setText(R.string.fluent);

		rg.addView(adaptive);
		rg.addView(realtime);
		rg.addView(fluent);
		if (0 == mVideoStrategy) {
			adaptive.setChecked(true);
		} else if (1 == mVideoStrategy) {
			realtime.setChecked(true);
		} else {
			fluent.setChecked(true);
		}

		new AlertDialog.Builder(this)
				.setTitle(R.string.video_strategy)
				.setView(rg)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// One button is always checked when the dialog opens, so this
								// reads 0, 1 or 2; for example picking realtime stores 1 and sets
								// a buffer count of 10.
								mVideoStrategy = rg.getCheckedRadioButtonId();

								SharedPreferences.Editor editor = mSp.edit();
								editor.putInt("video_strategy", mVideoStrategy);
								editor.commit();

								// Adaptive (0) makes no buffer call, so the SDK keeps whatever
								// count it last had.
								switch (mVideoStrategy) {
									case 1:
										mNetSdk.SetVBufferCount(10);
										break;
									case 2:
										mNetSdk.SetVBufferCount(30);
										break;
									default:
										break;
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).create().show();
	}

	private void onDecodeStrategy() {
		RadioGroup decode_rg = new RadioGroup(this);
		RadioButton s_decode = new RadioButton(this);
		s_decode.setId(0);
		s_decode.setText(R.string.s_decode);

		RadioButton h_decode = new RadioButton(this);
		h_decode.setId(1);
		h_decode.setText(R.string.h_decode);

		decode_rg.addView(s_decode);
		decode_rg.addView(h_decode);
		// If the stored value is neither 0 nor 1, no button starts checked, and OK without a
		// choice stores -1, the RadioGroup value for no selection.
		if (0 == mDecodeStrategy) {
			s_decode.setChecked(true);
		} else if (1 == mDecodeStrategy) {
			h_decode.setChecked(true);
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.decode_strategy)
				.setView(decode_rg)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Unlike the video choice, nothing is sent to NetSdk here; the
								// value is only saved.
								mDecodeStrategy = decode_rg.getCheckedRadioButtonId();

								SharedPreferences.Editor editor = mSp.edit();
								editor.putInt("decode_strategy", mDecodeStrategy);
								editor.commit();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).create().show();
	}

	/**
	 * Flips the device auto-connect toggle: the row's icon id and the new switch image go to the
	 * adapter, then the new state is saved; for example state 0 becomes 1 with the on image.
	 */
	private void onAutoConnectDev() {
		if (0 == mAutomaticConnect) {
			mAdapter.onChangeImage(R.drawable.auto_con_dev, R.drawable.autologin_on);
			mAutomaticConnect = 1;
		} else {
			mAdapter.onChangeImage(R.drawable.auto_con_dev,
					R.drawable.autologin_off);
			mAutomaticConnect = 0;
		}
		SharedPreferences.Editor editor = mSp.edit();
		editor.putInt("automatic_conn", mAutomaticConnect);
		editor.commit();
	}

	/**
	 * Same flip-and-save pattern as onAutoConnectDev, for the download row and the
	 * "automatic_download" key.
	 */
	private void onAutoDownloadUpdate() {
		if (0 == mAutomaticDownload) {
			mAdapter.onChangeImage(R.drawable.auto_download_update,
					R.drawable.autologin_on);
			mAutomaticDownload = 1;
		} else {
			mAdapter.onChangeImage(R.drawable.auto_download_update,
					R.drawable.autologin_off);
			mAutomaticDownload = 0;
		}
		SharedPreferences.Editor editor = mSp.edit();
		editor.putInt("automatic_download", mAutomaticDownload);
		editor.commit();
	}

	/**
	 * Same flip-and-save pattern, for the access point row and the "automatic_ap" key.
	 */
	private void onAutoConnectAP() {
		if (0 == mAutomaticCAP) {
			mAdapter.onChangeImage(R.drawable.connect_ap, R.drawable.autologin_on);
			mAutomaticCAP = 1;
		} else {
			mAdapter.onChangeImage(R.drawable.connect_ap, R.drawable.autologin_off);
			mAutomaticCAP = 0;
		}
		SharedPreferences.Editor editor = mSp.edit();
		editor.putInt("automatic_ap", mAutomaticCAP);
		editor.commit();
	}

	@Override
	public void OnClicked(int nID) {
		switch (nID) {
			// The title bar's first button acts as back and closes the screen.
			case R.id.title_btn1:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

	}

	/**
	 * Setup happens in onCreate, so this BaseActivity hook and the two after it do no work here.
	 */
	@Override
	public void MyOnCreate(Bundle savedInstanceState) {

	}

	@Override
	public void MyHandleMessage(Message msg) {

	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent msgContent) {
		return 0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		Intent intent = new Intent();
		// position indexes local_set_list directly, which holds because the adapter shows that
		// same list.
		HashMap<String, Object> item = mViewHolder.local_set_list.get(position);
		if (item != null) {
			Class<?> cls = (Class<?>) item.get("class");
			if (null == cls) {
				// In-place rows are told apart by their icon drawable id, so each icon must stay
				// unique among those rows.
				switch ((Integer) item.get("ico")) {
					case R.drawable.auto_con_dev:
						onAutoConnectDev();
						break;
					case R.drawable.video_model:
						onVideoStrategy();
						break;
					case R.drawable.decode_model:
						onDecodeStrategy();
						break;
					case R.drawable.connect_ap:
						onAutoConnectAP();
						break;
					case R.drawable.auto_download_update:
						onAutoDownloadUpdate();
						break;
					default:
						break;
				}
			} else {
				intent.setClass(this, cls);
				startActivity(intent);
			}
		}
	}
}
