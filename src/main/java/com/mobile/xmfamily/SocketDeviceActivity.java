/*
 * Shows and changes the state of a power socket device with three outputs (main switch, light, USB
 * power), each set through a radio group with open, close and timed choices. On create a wait
 * dialog is shown and GET_CONFIG is posted; the handler runs GetPower on the thread pool, which
 * fetches the socket config as JSON (and, on first load, the authority struct) and posts
 * REFRESH_LAYOUT to check the radios and fill CheckList. Later user changes go through SetPower,
 * which sends one JSON option and answers with SET_S or SET_F, the latter reverting the radio. A
 * full-screen dialog fetches a snapshot into a buffer, shows it zoomable and can save it as JPEG,
 * and a disconnect closes the screen.
 */
package com.mobile.xmfamily;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.basic.G;
import com.lib.MsgContent;
import com.mobile.xmfamily.utils.MyPath;
import com.mobile.xmfamily.utils.OutputDebug;
import com.ui.base.APP;
import com.ui.base.BaseActivity;
import com.xm.GlobalData;
import com.xm.MyConfig;
import com.xm.NetSdk;
import com.xm.javaclass.SDK_Authority;
import com.xm.utils.FileUtils;
import com.xm.video.MyVideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SocketDeviceActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
		NetSdk.OnDisConnectListener {

	private TextView device_power, device_light, device_usb;
	private RadioButton op_open, op_close, op_timing;
	private RadioButton light_open, light_close, light_timing;
	private RadioButton usb_open, usb_close, usb_timing;
	private RadioGroup switch_power, switch_light, switch_usb;
	private Animation animation;
	/**
	 * Keys of the socket option object; setOption writes every one of them, giving the chosen key
	 * its value and the rest -1.
	 */
	private ArrayList<String> Options;
	/**
	 * Index of the group being changed (0 power, 1 light, 2 USB), shared with the worker thread
	 * and used as the index into CheckList.
	 */
	private int type;
	/**
	 * Radio id that was confirmed for the changing group before the current set; SET_F checks it
	 * again to undo the change.
	 */
	private int PreCheck;
	/**
	 * One confirmed radio id per group, appended by refreshLayout in the order power, light, USB
	 * so that index equals type.
	 */
	private ArrayList<Integer> CheckList = new ArrayList<Integer>();
	private boolean isFirst = true;// 第一次获取控制数据

	/**
	 * One-byte array used only as the lock in SetPower, so set calls from pool threads run one at
	 * a time; initData replaces it on each create.
	 */
	private static byte[] mPowerSocket;

	// 线程池
	private ExecutorService mThreads;

	private Dialog ImageZoomDialog;
	private PhotoViewAttacher mAttacher;
	private ImageView imgView;
	private ProgressBar pb_show;

	/**
	 * True while a set is pending; SetPower returns at once while it is set, so further radio
	 * changes send nothing.
	 */
	private boolean bstop = false;
	/**
	 * Incremented on each failed set call.
	 */
	private int ReconnectTime = 0; // 当前连接次数

	/**
	 * JSON text from the last get call, written on a pool thread and parsed by refreshLayout on
	 * the handler.
	 */
	private String optGet;
	private boolean isGetConfig;
	private final static int SET_F = 0;
	private final static int SET_S = 1;
	private final static int GET_CONFIG = 2;
	private final static int CAPTURE_F = 3;
	private final static int CAPTURE_S = 4;
	private final static int REFRESH_LAYOUT = 5;

	private SDK_Authority mAuthority;
	private Bitmap mBitmap = null;

	private int Color_Open = Color.rgb(255, 59, 71);
	private int Color_Close = Color.rgb(108, 108, 108);

	/**
	 * Group whose task list was opened last (0 power, 1 light, 2 USB), read by onActivityResult to
	 * choose the timing radio.
	 */
	private int TaskType = 0;

	private RadioGroup.OnCheckedChangeListener MyChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// refreshLayout checks radios in code while isFirst is still true, so those changes
			// end here and are not sent to the device.
			if (isFirst || isGetConfig) {
				isGetConfig = false;
				return;
			}
			SetPower(checkedId, group.getId());
		}
	};

	/**
	 * Runs the handler messages posted by the worker threads, so all view changes from results
	 * happen here.
	 */
	@Override
	public void MyHandleMessage(Message msg) {
		switch (msg.what) {
		// A set call failed, so the group chosen by type goes back to the last confirmed option
		// and the UI matches the device again. bstop is cleared after the check, so the revert
		// is not sent.
		case SET_F:
			if (type == 0) {
				switch_power.check(PreCheck);
			} else if (type == 1) {
				switch_light.check(PreCheck);
			} else if (type == 2) {
				switch_usb.check(PreCheck);
			}
			bstop = false;
			break;
		// The wait dialog shown in MyOnCreate is closed before the config is applied, also when
		// applying it ends the activity.
		case REFRESH_LAYOUT:
			onWaitDlgDismiss();
			refreshLayout();
			break;
		case GET_CONFIG:
			// The message may arrive after the screen has gone, so no fetch starts then.
			if (!isActivityRemoved())
				GetPower();
			break;
		case CAPTURE_F:
			// Undoes what onCapture did to the refresh button and progress bar, leaving the old
			// image in place.
			pb_show.setVisibility(View.GONE);
			((Button) ImageZoomDialog.findViewById(R.id.left_btn))
					.setEnabled(true);
			((Button) ImageZoomDialog.findViewById(R.id.left_btn))
					.setBackgroundResource(R.drawable.xm_button);
			break;
		case CAPTURE_S:
			pb_show.setVisibility(View.GONE);
			((Button) ImageZoomDialog.findViewById(R.id.left_btn))
					.setEnabled(true);
			((Button) ImageZoomDialog.findViewById(R.id.left_btn))
					.setBackgroundResource(R.drawable.xm_button);
			byte[] bytes = (byte[]) msg.obj;
			mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			// decodeByteArray gives null for data it cannot decode; the dialog then keeps its
			// blank image and mBitmap stays null, so saving fails.
			if (mBitmap != null) {
				imgView.setImageBitmap(mBitmap);
				imgView.setAnimation(animation);
				animation.start();
				mAttacher.update();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void OnClicked(int resId) {

	}

	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		// Views must exist before GET_CONFIG is handled, because refreshLayout reads them; posting
		// the message rather than calling GetPower directly lets onCreate finish first.
		this.setContentView(R.layout.socket_device);
		APP.ListenAllBtns((ViewGroup) this.findViewById(R.id.devPage), this);
		APP.ListenAllImageBtns((ViewGroup) this.findViewById(R.id.devPage), this);

		mThreads = Executors.newCachedThreadPool();
		initData();
		initLayout();
		animation = (AnimationSet) AnimationUtils.loadAnimation(this,
				R.anim.popshow_anim2);
		onWaitDlgShow();
		GetHandler().sendEmptyMessage(GET_CONFIG);
	}

	/**
	 * Builds the full-screen snapshot dialog and binds the three radio groups; the dialog's
	 * refresh and save buttons reuse this activity's onClick.
	 */
	private void initLayout() {
		this.SetImageButtonSrc(R.id.title_btn1, R.drawable.back);
		this.SetTextView(R.id.title_name, getString(R.string.control));
		device_power = (TextView) findViewById(R.id.device_power);
		device_light = (TextView) findViewById(R.id.device_light);
		device_usb = (TextView) findViewById(R.id.device_usb);

		View view = this.getLayoutInflater().inflate(R.layout.image_zoom_dialog,
				null);
		ImageZoomDialog = new Dialog(this, R.style.dialog);
		ImageZoomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageZoomDialog.setContentView(view);
		ImageZoomDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// Recycling frees the pixels; nulling the field makes onSavePic return
						// false until a new snapshot is taken.
						if (mBitmap != null) {
							mBitmap.recycle();
							mBitmap = null;
						}
					}
				});
		Window dialogWindow = ImageZoomDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		lp.width = mScreenWidth; // 宽度
		lp.height = mScreenHeight; // 高度
		dialogWindow.setAttributes(lp);
		imgView = (ImageView) ImageZoomDialog
				.findViewById(R.id.imagezoomdialog_image);
		mAttacher = new PhotoViewAttacher(imgView);
		// A tap on the image closes the dialog, which also recycles the bitmap.
		mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

			@Override
			public void onViewTap(View view, float x, float y) {
				if (ImageZoomDialog.isShowing()) {
					ImageZoomDialog.dismiss();
				}
			}
		});

		((Button) ImageZoomDialog.findViewById(R.id.left_btn))
				.setText(R.string.refresh);
		((Button) ImageZoomDialog.findViewById(R.id.left_btn))
				.setOnClickListener(this);
		((Button) ImageZoomDialog.findViewById(R.id.right_btn))
				.setText(R.string.save);
		((Button) ImageZoomDialog.findViewById(R.id.right_btn))
				.setOnClickListener(this);
		pb_show = (ProgressBar) ImageZoomDialog.findViewById(R.id.pb_qrcode);

		op_open = (RadioButton) findViewById(R.id.op_open);
		op_close = (RadioButton) findViewById(R.id.op_close);
		op_timing = (RadioButton) findViewById(R.id.op_timing);
		light_open = (RadioButton) findViewById(R.id.light_open);
		light_close = (RadioButton) findViewById(R.id.light_close);
		light_timing = (RadioButton) findViewById(R.id.light_timing);
		usb_open = (RadioButton) findViewById(R.id.usb_open);
		usb_close = (RadioButton) findViewById(R.id.usb_close);
		usb_timing = (RadioButton) findViewById(R.id.usb_timing);

		switch_power = (RadioGroup) findViewById(R.id.power_switch);
		switch_light = (RadioGroup) findViewById(R.id.power_light);
		switch_usb = (RadioGroup) findViewById(R.id.power_usb);
		// One listener serves all three groups; SetPower tells them apart by group id.
		switch_power.setOnCheckedChangeListener(MyChangeListener);
		switch_light.setOnCheckedChangeListener(MyChangeListener);
		switch_usb.setOnCheckedChangeListener(MyChangeListener);
	}

	private void initData() {
		mPowerSocket = new byte[1];
		// Paired with removeDisConnectLs in onDestroy.
		getNetSdk().setOnDisConnectListener(this);
		Options = new ArrayList<String>();
		Options.add("Switch");
		Options.add("Light");
		Options.add("UsbPower");
		Options.add("AutoSwitch");
		Options.add("AutoLight");
		Options.add("AutoUsbPower");
	}

	/**
	 * Runs on the pool with 5000 ms timeouts. The authority struct is read into a buffer sized by
	 * G.Sizeof and copied into mAuthority only when the call succeeds; otherwise the new empty
	 * struct is kept. REFRESH_LAYOUT is posted whatever the outcome, so the wait dialog is always
	 * closed.
	 */
	private void GetPower() {
		mThreads.execute(new Runnable() {

			@Override
			public void run() {
				OutputDebug.OutputDebugLogD(getClassName(), "loginId"+":"+GlobalData.mLoginId);
				optGet = getNetSdk().H264DVRGetConfig(GlobalData.mLoginId,
						MyConfig.SdkConfigType.E_SDK_CFG_POWER_SOCKET_SET, 0, 5000);
				if (isFirst) {
					mAuthority = new SDK_Authority();
					byte[] buf = new byte[G.Sizeof(mAuthority)];
					boolean bret = getNetSdk().H264DVRGetDevConfig2(
							GlobalData.mLoginId,
							MyConfig.SdkConfigType.E_SDK_CFG_ATHORITY, 0xffffffff, buf,
							5000, GlobalData.mCurDevType);
					if (bret) {
						G.BytesToObj(mAuthority, buf);
					} 
				}
				GetHandler().sendEmptyMessage(REFRESH_LAYOUT);

			}
		});

	}

	/**
	 * Maps the group to type and remembers its last confirmed radio, marks a set as pending, then
	 * sends one option on the pool. Example: tapping light_close in power_light gives type 1,
	 * PreCheck = CheckList.get(1), payload setOption("Light", 0); on success the light label turns
	 * grey and CheckList[1] becomes light_close.
	 */
	private void SetPower(final int selectId, int groupId) {

		if (bstop)
			return;

		System.out.println("type--->" + selectId);
		if (!isFirst) {
			if (groupId == R.id.power_switch) {
				type = 0;
			} else if (groupId == R.id.power_light) {
				type = 1;
			} else {
				type = 2;
			}
			PreCheck = CheckList.get(type);
		}
		bstop = true;
		mThreads.execute(new Runnable() {

			@Override
			public void run() {
				// Serialises set calls that could otherwise overlap on the cached pool.
				synchronized (mPowerSocket) {
					int bret = 0;
					boolean isClose = false;
					if (selectId == R.id.op_open) {
						bret = getNetSdk().H264DVRSetConfig(
								GlobalData.mLoginId,
								MyConfig.SdkConfigType.E_SDK_CFG_POWER_SOCKET_SET, 0,
								setOption("Switch", 1), 5000);
					} else if (selectId == R.id.op_close) {
						bret = getNetSdk().H264DVRSetConfig(
								GlobalData.mLoginId,
								MyConfig.SdkConfigType.E_SDK_CFG_POWER_SOCKET_SET, 0,
								setOption("Switch", 0), 5000);
						isClose = true;
					} else if (selectId == R.id.op_timing) {
						bret = getNetSdk().H264DVRSetConfig(
								GlobalData.mLoginId,
								MyConfig.SdkConfigType.E_SDK_CFG_POWER_SOCKET_SET, 0,
								setOption("AutoSwitch", 1), 5000);
					} else if (selectId == R.id.light_open) {
						bret = getNetSdk().H264DVRSetConfig(
								GlobalData.mLoginId,
								MyConfig.SdkConfigType.E_SDK_CFG_POWER_SOCKET_SET, 0,
								setOption("Light", 1), 5000);
					} else if (selectId == R.id.light_close) {
						bret = getNetSdk().H264DVRSetConfig(
								GlobalData.mLoginId,
								MyConfig.SdkConfigType.E_SDK_CFG_POWER_SOCKET_SET, 0,
								setOption("Light", 0), 5000);
						isClose = true;
					} else if (selectId == R.id.light_timing) {
						bret = getNetSdk().H264DVRSetConfig(
								GlobalData.mLoginId,
								MyConfig.SdkConfigType.E_SDK_CFG_POWER_SOCKET_SET, 0,
								setOption("AutoLight", 1), 5000);
					} else if (selectId == R.id.usb_open) {
						bret = getNetSdk().H264DVRSetConfig(
								GlobalData.mLoginId,
								MyConfig.SdkConfigType.E_SDK_CFG_POWER_SOCKET_SET, 0,
								setOption("UsbPower", 1), 5000);
					} else if (selectId == R.id.usb_close) {
						bret = getNetSdk().H264DVRSetConfig(
								GlobalData.mLoginId,
								MyConfig.SdkConfigType.E_SDK_CFG_POWER_SOCKET_SET, 0,
								setOption("UsbPower", 0), 5000);
						isClose = true;
					} else if (selectId == R.id.usb_timing) {
						bret = getNetSdk().H264DVRSetConfig(
								GlobalData.mLoginId,
								MyConfig.SdkConfigType.E_SDK_CFG_POWER_SOCKET_SET, 0,
								setOption("AutoUsbPower", 1), 5000);
					}
					System.out.println("powerset:" + bret);
					Message msg = Message.obtain();
					// Set before PreCheck is updated, so the message carries the id from before
					// this change.
					msg.obj = PreCheck;
					// A positive result counts as success; the label colour follows only open and
					// close, because a timed choice does not show whether power is on.
					if (bret > 0) {
						if (!(selectId == R.id.usb_timing || selectId == R.id.light_timing || selectId == R.id.op_timing)) {
							if (isClose)
								ChangeTextColor(type, -bret);
							else
								ChangeTextColor(type, bret);
						}
						// Replaces the entry at index type, keeping the list at one entry per
						// group.
						CheckList.remove(type);
						CheckList.add(type, selectId);
						bstop = false;
						PreCheck = selectId;
						msg.what = SET_S;
						GetHandler().sendMessage(msg);
					} else {
						// bstop stays true here; the SET_F handler clears it only after checking
						// PreCheck again, so the revert is not sent.
						ReconnectTime++;
						msg.what = SET_F;
						GetHandler().sendMessage(msg);
					}
				}
			}
		});
	}

	@SuppressLint("ResourceAsColor")
	private void ChangeTextColor(final int type, final int bret) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (type == 0) {
					if (bret > 0)
						device_power.setTextColor(Color_Open);
					else
						device_power.setTextColor(Color_Close);
				} else if (type == 1) {
					if (bret > 0)
						device_light.setTextColor(Color_Open);
					else
						device_light.setTextColor(Color_Close);
				} else if (type == 2) {
					if (bret > 0)
						device_usb.setTextColor(Color_Open);
					else
						device_usb.setTextColor(Color_Close);
				}
			}
		});
	}

	private void startTaskList(int type) {
		Intent it = new Intent(this, TaskListActivity.class);
		it.putExtra("TaskType", type);
		TaskType = type;  //区分哪种定时任务
		// Request code 1 is the one onActivityResult handles.
		startActivityForResult(it, 1);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.left_btn:
			onCapture();
			break;
		case R.id.right_btn:
			// Saves the snapshot now shown; onSavePic returns false when there is none, for
			// example after the dialog was closed.
			if (onSavePic(mBitmap, MyPath.getPATH_PHOTO(this))) {
				Toast.makeText(this, R.string.save_s, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.save_f, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.title_btn1:
			finish();
			break;
		case R.id.time_task_power:
			// Task types follow the same indices as type: power 0, light 1, USB 2.
			startTaskList(0);
			break;
		case R.id.time_task_usb:
			startTaskList(2);
			break;
		case R.id.time_task_light:
			startTaskList(1);
			break;
		case R.id.button_capture:
			// The old image is cleared before the new capture so a stale picture is not shown
			// while loading.
			if (!ImageZoomDialog.isShowing()) {
				ImageZoomDialog.show();
				imgView.setImageBitmap(null);
				onCapture();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Disables refresh and shows progress until CAPTURE_S or CAPTURE_F restores them, so only one
	 * capture is started from the dialog at a time.
	 */
	private void onCapture() {
		((Button) ImageZoomDialog.findViewById(R.id.left_btn)).setEnabled(false);
		((Button) ImageZoomDialog.findViewById(R.id.left_btn))
				.setBackgroundResource(R.color.xm_dlg_color_2);
		pb_show.setVisibility(View.VISIBLE);
		mThreads.execute(new Runnable() {

			@Override
			public void run() {
				// 512 * 1024 = 524288 bytes; the whole buffer is passed on, and the length written
				// to pPicLen is not read.
				byte[] pic_buf = new byte[512 * 1024];
				int[] pPicLen = new int[1];
				boolean bret = getNetSdk().H264DVRCatchPicInBuffer(
						GlobalData.mLoginId, 0, pic_buf, 0, pPicLen);
				if (bret) {
					Message msg = Message.obtain();
					msg.what = CAPTURE_S;
					msg.obj = pic_buf;
					GetHandler().sendMessage(msg);
				} else {
					GetHandler().sendEmptyMessage(CAPTURE_F);
				}
			}
		});
	}

	/**
	 * Builds the set request; example setOption("Light", 0) gives an inner object with Light 0 and
	 * Switch, UsbPower, AutoSwitch, AutoLight and AutoUsbPower each -1. A name not in Options sets
	 * every key to -1, and a JSONException leaves a partly built object that is still returned.
	 */
	private String setOption(String type, int value) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("SessionID", "0x1234");
			jsonObj.put("Name", "OPPowerSocketGet");
			JSONObject jsonObj2 = new JSONObject();
			for (int i = 0; i < Options.size(); i++) {
				if (type.equals(Options.get(i))) {
					jsonObj2.put(Options.get(i), value);
				} else {
					jsonObj2.put(Options.get(i), -1);
				}
			}
			jsonObj.put("OPPowerSocketGet", jsonObj2);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		System.out.println("Option---->" + jsonObj.toString());
		return jsonObj.toString();

	}

	private void refreshLayout() {

		// 是否包含远程抓拍权限
		if (isFirst) {
			// Bit 0 of st_1_Ability decides whether the snapshot button is shown; it is checked
			// only on first load.
			if ((mAuthority.st_1_Ability & 0x01) == 1) {
				findViewById(R.id.button_capture).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.button_capture).setVisibility(View.INVISIBLE);
			}
		}

		// With no config the screen closes on first load; later refreshes just keep the current
		// radios.
		if (optGet == null || optGet.equals("")) {
			if (isFirst) {
				Toast.makeText(this, R.string.get_config_f, Toast.LENGTH_SHORT)
						.show();
				finish();
			}
			return;
		}

		try {
			JSONObject obj = new JSONObject(optGet);
			if (obj != null) {
				JSONObject OPPowerSocketGet = obj
						.optJSONObject("OPPowerSocketGet");
				if (OPPowerSocketGet != null) {
					// Per group, an Auto flag of 1 checks the timing radio, otherwise the on/off
					// value picks open or close; optInt gives 0 for a missing key, so a missing
					// value reads as closed.
					if (OPPowerSocketGet.optInt("AutoSwitch") == 1) {
						op_timing.setChecked(true);
						if (OPPowerSocketGet.optInt("Switch") == 1)
							device_power.setTextColor(Color_Open);
					} else {
						if (OPPowerSocketGet.optInt("Switch") == 1) {
							device_power.setTextColor(Color_Open);
							op_open.setChecked(true);
						} else if (OPPowerSocketGet.optInt("Switch") == 0) {
							op_close.setChecked(true);
						}
					}
					CheckList.add(switch_power.getCheckedRadioButtonId());

					if (OPPowerSocketGet.optInt("AutoLight") == 1) {
						light_timing.setChecked(true);
						if (OPPowerSocketGet.optInt("Light") == 1)
							device_light.setTextColor(Color_Open);
					} else {
						if (OPPowerSocketGet.optInt("Light") == 1) {
							device_light.setTextColor(Color_Open);
							light_open.setChecked(true);
						} else {
							light_close.setChecked(true);
						}
					}
					CheckList.add(switch_light.getCheckedRadioButtonId());

					if (OPPowerSocketGet.optInt("AutoUsbPower") == 1) {
						usb_timing.setChecked(true);
						if (OPPowerSocketGet.optInt("UsbPower") == 1)
							device_usb.setTextColor(Color_Open);
					} else {
						if (OPPowerSocketGet.optInt("UsbPower") == 1) {
							device_usb.setTextColor(Color_Open);
							usb_open.setChecked(true);
						} else {
							usb_close.setChecked(true);
						}
					}

					CheckList.add(switch_usb.getCheckedRadioButtonId());
					// Cleared only after the whole object was applied; if OPPowerSocketGet is
					// missing, isFirst stays true and radio changes keep being ignored.
					isFirst = false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Picks a free name capture<N>.jpg with N starting at the folder's file count plus one.
	 * Example: 3 files try capture4.jpg, then capture5.jpg, until one is free. Writes JPEG at
	 * quality 50 and asks the media scanner to index it. Returns false when there is no bitmap,
	 * the folder is missing after creation, the file cannot be created, or writing fails.
	 */
	private boolean onSavePic(Bitmap bitmap, String filePath) {
		if (bitmap == null) {
			return false;
		}
		MyVideoView.makeRootDirectory(filePath);
		File file = new File(filePath);
		if (file.exists()) {
			File imagefile;
			File[] files = file.listFiles();
			if (files != null) {
				int item = files.length;
				do {
					item++;
					imagefile = new File(file, "capture" + item + ".jpg");
				} while (imagefile.exists());
			} else {
				// listFiles returns null when the folder cannot be listed; the fixed name is then
				// used, and createNewFile fails if it already exists.
				imagefile = new java.io.File(file, "capture" + ".jpg");
			}

			try {
				if (imagefile.createNewFile()) {
					FileOutputStream fos = new FileOutputStream(imagefile);
					// 通过io流的方式来压缩保存图片
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
					fos.flush();
					fos.close();
					FileUtils.fileScan(this, imagefile.getPath());
					return true;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	public void onImageClose(View v) {
		if (ImageZoomDialog.isShowing())
			ImageZoomDialog.dismiss();
	}

	public void onTest(View v) {
		// Runs the get call on the calling thread and only logs the reply.
		String json = getNetSdk().H264DVRGetConfig(GlobalData.mLoginId,
				MyConfig.SdkConfigType.E_SDK_CFG_AUTOLIGHT, 0, 5000);
		OutputDebug.OutputDebugLogD(getClassName(), "json:" + json);
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) {
		return 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				int taskset = data.getIntExtra("taskset", 0);
				System.out.println("result--->" + taskset);
				// Checking the timing radio fires the shared listener, so SetPower sends the Auto
				// option of that group as 1.
				if (taskset == 1) {
					switch (TaskType) {
					case 0:
						op_timing.setChecked(true);
						break;
					case 1:
						light_timing.setChecked(true);
						break;
					case 2:
						usb_timing.setChecked(true);
						break;

					default:
						break;
					}
				}
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onDisConnect(int OnLine, long loginId, byte[] SdkEx, long UserEx) {
		// Closes the screen on any disconnect report, whatever the login id.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		this.getNetSdk().removeDisConnectLs(this);
		// Drops a GET_CONFIG still queued, so no fetch is started for a destroyed screen.
		GetHandler().removeMessages(GET_CONFIG);
		super.onDestroy();
	}
}
