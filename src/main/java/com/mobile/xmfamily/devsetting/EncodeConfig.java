/*
 * Edits the device's encode settings in place. MyOnCreate registers this screen's mark and starts
 * a worker that fetches the config bytes, converts them into mEncodeConfig and posts message 0, or
 * 1 on failure. Row taps and choice dialogs change fields of that object directly and redraw.
 * Nothing reaches the device until Save, which serializes the object and sends it from a worker
 * that posts 2 or 3. Each worker result is posted under the static mMarkMap lock, and onDestroy
 * removes the mark under the same lock, so a destroyed screen receives no result.
 */
package com.mobile.xmfamily.devsetting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.basic.G;
import com.lib.MsgContent;
import com.mobile.xmfamily.R;
import com.mobile.xmfamily.XMFamilyApplication;
import com.mobile.xmfamily.config.MyConfig2;
import com.ui.base.BaseActivity;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.NetSdk;
import com.xm.javaclass.SDK_EncodeConfigAll_SIMPLIIFY;
import com.xm.javaclass.SDK_MediaFormat;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screen that loads the encode config (E_SDK_CONFIG_SYSENCODE_SIMPLIIFY, all channels), edits
 * channel 0's main and extra stream (resolution, frame rate, quality, audio) and writes the whole
 * config back. Each value row opens a single-choice list; the audio rows switch on a tap.
 */
public class EncodeConfig extends BaseActivity implements View.OnClickListener, NetSdk.OnDisConnectListener {

	private final static String MYLOG = "EncodeConfig";
	/**
	 * Resolution names by the device's resolution index; a larger index than the table is shown as
	 * the number.
	 */
	private static final String[] RESOLUTION = new String[] {
		"D1", "HD1", "BCIF", "CIF", "QCIF", "VGA", "QVGA", "SVCD", "QQVGA", "ND1", "960H", "720P", "960P",
		"UXGA", "1080P"
	};
	/**
	 * The frame-rate list offers 1 to MAX_FPS; a stored rate outside that range is shown with
	 * nothing checked.
	 */
	private static final int MAX_FPS = 30;
	/**
	 * Static registry of live screens. A loaded result is posted only while this screen's mark is
	 * still present.
	 */
	private static HashMap<Object, Boolean> mMarkMap = new HashMap<Object, Boolean>();
	/**
	 * mMark is autoboxed to a Long for both put and lookup, so map entries match by value.
	 */
	private long mMark;
	private ViewHolder mViewHolder;
	private ExecutorService mThreads;
	/**
	 * Stays null until a load succeeds; onClick ignores edit taps until then.
	 */
	private SDK_EncodeConfigAll_SIMPLIIFY mEncodeConfig;

	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		mMark = ((XMFamilyApplication) getApplication()).getMarkCount();
		// Registered before the worker starts, so the load result can be posted.
		mMarkMap.put(mMark, true);
		setContentView(R.layout.encodeconfig);
		getNetSdk().setOnDisConnectListener(this);
		// initLayout creates mThreads, which the execute call below needs.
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

	/**
	 * Runs on a worker thread. Message 0 fills the views, and message 1 closes the screen (no
	 * login or failed fetch).
	 */
	private void initData() {
		SDK_EncodeConfigAll_SIMPLIIFY config = new SDK_EncodeConfigAll_SIMPLIIFY();
		boolean bret = false;
		// With no login (id 0) the device is never asked, and message 1 closes the screen.
		if (GlobalData.mLoginId != 0) {
			// The buffer size comes from G.Sizeof of the structure it is converted into.
			byte[] buf = new byte[G.Sizeof(config)];
			bret = getNetSdk().H264DVRGetDevConfig2(GlobalData.mLoginId,
					MyConfig.SdkConfigType.E_SDK_CONFIG_SYSENCODE_SIMPLIIFY, -1, buf, 5 * 1000,
					GlobalData.mCurDevType);
			if (bret) {
				// The buffer is converted only after a successful fetch.
				G.BytesToObj(config, buf);
			}
		}
		// The mark is checked and the message posted under one lock, so a removal in onDestroy
		// either comes first and suppresses the message or comes after it is sent. mEncodeConfig
		// is assigned before message 0, so the handler finds it set.
		synchronized (mMarkMap) {
			if (mMarkMap.containsKey(mMark)) {
				if (bret) {
					mEncodeConfig = config;
					GetHandler().sendEmptyMessage(0);
				} else {
					GetHandler().sendEmptyMessage(1);
				}
			}
		}
	}

	private void initLayout() {
		// A cached pool runs the load and saves without one queuing behind another.
		mThreads = Executors.newCachedThreadPool();
		mViewHolder = new ViewHolder();
		mViewHolder.resolution_tv = (TextView) findViewById(R.id.resolution_tv);
		mViewHolder.fps_tv = (TextView) findViewById(R.id.fps_tv);
		mViewHolder.quality_tv = (TextView) findViewById(R.id.quality_tv);
		mViewHolder.audio_iv = (ImageView) findViewById(R.id.audio_iv);
		mViewHolder.ex_resolution_tv = (TextView) findViewById(R.id.ex_resolution_tv);
		mViewHolder.ex_fps_tv = (TextView) findViewById(R.id.ex_fps_tv);
		mViewHolder.ex_quality_tv = (TextView) findViewById(R.id.ex_quality_tv);
		mViewHolder.ex_audio_iv = (ImageView) findViewById(R.id.ex_audio_iv);
		int[] rows = new int[] {
			R.id.resolution_rl, R.id.fps_rl, R.id.quality_rl, R.id.audio_rl,
			R.id.ex_resolution_rl, R.id.ex_fps_rl, R.id.ex_quality_rl, R.id.ex_audio_rl
		};
		// All eight rows share onClick, which dispatches on the view id.
		for (int id : rows) {
			findViewById(id).setOnClickListener(this);
		}
		mViewHolder.ok_btn = (Button) findViewById(R.id.ok);
		mViewHolder.ok_btn.setText(R.string.save);
		mViewHolder.ok_btn.setOnClickListener(this);
		mViewHolder.cancel_btn = (Button) findViewById(R.id.cancel);
		mViewHolder.cancel_btn.setOnClickListener(this);
		setContentTitle(R.string.encode_config);
		setBackEnable(true);
	}

	/**
	 * Channel 0's main stream, or its extra stream.
	 */
	private SDK_MediaFormat getFormat(boolean bExtra) {
		// Only channel 0 is read. The returned format is the object inside mEncodeConfig, so
		// changes made through it are what onSave serializes.
		return bExtra ? mEncodeConfig.st_0_vEncodeConfigAll[0].st_1_dstExtraFmt
				: mEncodeConfig.st_0_vEncodeConfigAll[0].st_0_dstMainFmt;
	}

	private void onShowConfig() {
		onShowFormat(getFormat(false), mViewHolder.resolution_tv, mViewHolder.fps_tv,
				mViewHolder.quality_tv, mViewHolder.audio_iv);
		onShowFormat(getFormat(true), mViewHolder.ex_resolution_tv, mViewHolder.ex_fps_tv,
				mViewHolder.ex_quality_tv, mViewHolder.ex_audio_iv);
	}

	private void onShowFormat(SDK_MediaFormat fmt, TextView resolution, TextView fps, TextView quality,
			ImageView audio) {
		// Resolution index 11 shows "720P"; an index past the table, such as 20, shows "20".
		resolution.setText(getResolutionName(fmt.st_0_vfFormat.st_1_iResolution));
		fps.setText(String.valueOf(fmt.st_0_vfFormat.st_4_nFPS));
		quality.setText(getQualityName(fmt.st_0_vfFormat.st_3_iQuality));
		// The audio row reuses the on and off drawables for its switch state.
		audio.setImageResource(fmt.st_3_bAudioEnable ? R.drawable.autologin_on : R.drawable.autologin_off);
	}

	private static String getResolutionName(int index) {
		if (index >= 0 && index < RESOLUTION.length) {
			return RESOLUTION[index];
		}
		return String.valueOf(index);
	}

	/**
	 * Quality runs from 1 (worst) to 6 (best), MyConfig2.QUALITY from index 0.
	 */
	private String getQualityName(int quality) {
		// Quality 1 shows QUALITY[0]; 0 or a value past the table shows the number.
		if (quality >= 1 && quality <= MyConfig2.QUALITY.length) {
			return getString(MyConfig2.QUALITY[quality - 1]);
		}
		return String.valueOf(quality);
	}

	private void onSelectResolution(final boolean bExtra) {
		final SDK_MediaFormat fmt = getFormat(bExtra);
		// Selection dialogs change only the in-memory object; onShowConfig redraws both streams
		// after each pick.
		onShowChoice(R.string.resolution, RESOLUTION, fmt.st_0_vfFormat.st_1_iResolution,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list position is stored as the resolution index, which works because
						// RESOLUTION is ordered by that index.
						fmt.st_0_vfFormat.st_1_iResolution = which;
						dialog.dismiss();
						onShowConfig();
					}
				});
	}

	private void onSelectFps(final boolean bExtra) {
		final SDK_MediaFormat fmt = getFormat(bExtra);
		String[] items = new String[MAX_FPS];
		for (int i = 0; i < MAX_FPS; i++) {
			items[i] = String.valueOf(i + 1);
		}
		// Positions are rates minus one: a stored 25 checks position 24, and picking position 9
		// stores 10.
		onShowChoice(R.string.fps, items, fmt.st_0_vfFormat.st_4_nFPS - 1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fmt.st_0_vfFormat.st_4_nFPS = which + 1;
						dialog.dismiss();
						onShowConfig();
					}
				});
	}

	private void onSelectQuality(final boolean bExtra) {
		final SDK_MediaFormat fmt = getFormat(bExtra);
		String[] items = new String[MyConfig2.QUALITY.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = getString(MyConfig2.QUALITY[i]);
		}
		onShowChoice(R.string.quality, items, fmt.st_0_vfFormat.st_3_iQuality - 1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Same one-off mapping as the frame rate: position 0 stores quality 1.
						fmt.st_0_vfFormat.st_3_iQuality = which + 1;
						dialog.dismiss();
						onShowConfig();
					}
				});
	}

	/**
	 * A checked index outside the list checks nothing.
	 */
	private void onShowChoice(int titleId, String[] items, int checked, DialogInterface.OnClickListener ls) {
		if (checked < 0 || checked >= items.length) {
			// -1 is how setSingleChoiceItems shows a list with no item checked.
			checked = -1;
		}
		new AlertDialog.Builder(this).setTitle(titleId).setSingleChoiceItems(items, checked, ls)
				.setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	public void onClick(View view) {
		// Cancel and the title button work even while the config is still loading.
		if (view.getId() == R.id.title_btn1 || view.getId() == R.id.cancel) {
			finish();
			return;
		}
		// Nothing to edit until the config is loaded.
		if (mEncodeConfig == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.resolution_rl:
			onSelectResolution(false);
			break;
		case R.id.fps_rl:
			onSelectFps(false);
			break;
		case R.id.quality_rl:
			onSelectQuality(false);
			break;
		case R.id.audio_rl:
			// Toggles the field in the loaded object and redraws; the device is untouched until
			// Save.
			getFormat(false).st_3_bAudioEnable = !getFormat(false).st_3_bAudioEnable;
			onShowConfig();
			break;
		case R.id.ex_resolution_rl:
			onSelectResolution(true);
			break;
		case R.id.ex_fps_rl:
			onSelectFps(true);
			break;
		case R.id.ex_quality_rl:
			onSelectQuality(true);
			break;
		case R.id.ex_audio_rl:
			getFormat(true).st_3_bAudioEnable = !getFormat(true).st_3_bAudioEnable;
			onShowConfig();
			break;
		case R.id.ok:
			onSave();
			break;
		default:
			break;
		}
	}

	private void onSave() {
		setWaitDlgInfo(getString(R.string.saving));
		onWaitDlgShow();
		// Serialized on the calling thread before the worker runs, so edits made while saving do
		// not change what is sent.
		final byte[] data = G.ObjToBytes(mEncodeConfig);
		mThreads.execute(new Runnable() {
			@Override
			public void run() {
				// The whole structure is sent back, including the channels this screen never edits.
				boolean bret = getNetSdk().H264DVRSetDevConfig2(GlobalData.mLoginId,
						MyConfig.SdkConfigType.E_SDK_CONFIG_SYSENCODE_SIMPLIIFY, -1, data, 5 * 1000,
						GlobalData.mCurDevType);
				synchronized (mMarkMap) {
					if (mMarkMap.containsKey(mMark)) {
						GetHandler().sendEmptyMessage(bret ? 2 : 3);
					}
				}
			}
		});
	}

	/**
	 * Removing the mark stops a pending load or save from posting its result.
	 */
	@Override
	public void onDestroy() {
		synchronized (mMarkMap) {
			if (mMarkMap.containsKey(mMark)) {
				mMarkMap.remove(mMark);
			}
		}
		// Unregistered here, matching the registration in MyOnCreate.
		getNetSdk().removeDisConnectLs(this);
		if (mThreads != null) {
			// shutdownNow interrupts running workers and discards queued ones.
			mThreads.shutdownNow();
			mThreads = null;
		}
		super.onDestroy();
	}

	@Override
	public void OnClicked(int id) {
		// The title button is handled both here and in onClick; either finishes the screen.
		switch (id) {
		case R.id.title_btn1:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void MyHandleMessage(Message msg) {
		// Messages come from the workers: 0 and 1 end the load, 2 and 3 end a save.
		switch (msg.what) {
		case 0:
			onWaitDlgDismiss();
			onShowConfig();
			break;
		case 1:
			onWaitDlgDismiss();
			Toast.makeText(getApplicationContext(), R.string.get_config_f, Toast.LENGTH_SHORT).show();
			finish();
			break;
		case 2:
			onWaitDlgDismiss();
			Toast.makeText(getApplicationContext(), R.string.save_s, Toast.LENGTH_SHORT).show();
			finish();
			break;
		// On failure the screen stays open so the user can retry.
		case 3:
			onWaitDlgDismiss();
			Toast.makeText(getApplicationContext(), R.string.save_f, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	class ViewHolder {
		TextView resolution_tv, fps_tv, quality_tv;
		TextView ex_resolution_tv, ex_fps_tv, ex_quality_tv;
		ImageView audio_iv, ex_audio_iv;
		Button ok_btn, cancel_btn;
	}

	@Override
	public void onDisConnect(int errorid, long loginid, byte[] ip, long port) {
		// Any disconnect closes the screen, and unsaved edits are dropped.
		finish();
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) {
		return 0;
	}
}
