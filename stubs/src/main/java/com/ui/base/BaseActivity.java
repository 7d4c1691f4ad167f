/*
 * Stand-in for the maker's UI library base activity (com.ui.base.BaseActivity), written from the
 * calls the app makes on it: the base of every BaseActivity screen.
 *
 * - onCreate reads the screen size, opens the shared log file and the default wait dialog, then
 *   calls MyOnCreate before any content is set (so a subclass may still requestWindowFeature).
 * - Clicks: the activity is a View.OnClickListener; onClick(v) calls OnClicked(v.getId()).
 * - GetHandler() delivers every message to MyHandleMessage on the UI thread, also after the
 *   activity is gone (subclasses check isActivityRemoved()).
 * - OnFunSDKResult: results of FunSDK calls made with getUserId() arrive here (com.lib.IFunSDKResult).
 * - The wait dialog (com.mobile.xmfamily.view.MyProgressDlg): initWaitDlg(bOverTime, bCancelable,
 *   nOverTime) makes a new one (nOverTime ms > 0 with bOverTime closes it on its own), the default
 *   one is initWaitDlg(false, true, 0); setWaitDlgInfo, onWaitDlgShow, onWaitDlgDismiss and
 *   isWaitDlgShowing work from any thread.
 * - Title helpers act on the title bar views the layouts carry: R.id.title_name (TextView),
 *   R.id.title_btn1 (back ImageButton), R.id.title_btn2 (logo ImageView).
 */
package com.ui.base;

import java.io.File;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;
import com.mobile.xmfamily.R;
import com.mobile.xmfamily.utils.MyPath;
import com.mobile.xmfamily.view.MyProgressDlg;
import com.xm.NetSdk;
import com.xm.utils.LogManager;

public abstract class BaseActivity extends Activity implements View.OnClickListener, IFunSDKResult {
	/** 屏幕宽高(像素)与密度, onCreate 时取得 */
	protected int mScreenWidth;
	protected int mScreenHeight;
	protected float mDensity;
	/** 应用日志文件 (MyPath.getPATH_LOG()/log.txt) */
	protected LogManager mLogManager;

	private Handler mHandler;
	private MyProgressDlg mWaitDlg;
	private String mWaitDlgInfo = "";
	private volatile boolean mbWaitDlgShowing = false;
	private volatile boolean mbRemoved = false;
	private int mUserId = 0;

	public abstract void MyOnCreate(Bundle savedInstanceState);

	public abstract void OnClicked(int id);

	public abstract void MyHandleMessage(Message msg);

	@Override
	public abstract int OnFunSDKResult(Message msg, MsgContent msgContent);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		mDensity = dm.density;
		mLogManager = LogManager.getInstance(new File(MyPath.getPATH_LOG() + "/log.txt"));
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				MyHandleMessage(msg);
			}
		};
		initWaitDlg(false, true, 0);
		MyOnCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		onWaitDlgDismiss();
		mbRemoved = true;
		synchronized (this) {
			if (mUserId != 0) {
				FunSDK.UnRegUser(mUserId);
				mUserId = 0;
			}
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		OnClicked(v.getId());
	}

	public Handler GetHandler() {
		return mHandler;
	}

	public NetSdk getNetSdk() {
		return NetSdk.getInstance();
	}

	/**
	 * FunSDK 用户 id: 第一次调用时向 FunSDK 注册本界面, 结果回到 OnFunSDKResult; onDestroy 时注销。
	 */
	public synchronized int getUserId() {
		if (mUserId == 0 && !mbRemoved) {
			mUserId = FunSDK.RegUser(this);
		}
		return mUserId;
	}

	public String getClassName() {
		return getClass().getSimpleName();
	}

	/** 界面已销毁或正在结束 */
	public boolean isActivityRemoved() {
		return mbRemoved || isFinishing();
	}

	// ------------------------------ 等待对话框 ------------------------------

	/**
	 * 重新创建等待对话框。
	 * @param bOverTime   与 nOverTime 一起: 显示 nOverTime 毫秒后自动关闭
	 * @param bCancelable 返回键可关闭
	 * @param nOverTime   自动关闭的毫秒数, 0 为不自动关闭
	 */
	public void initWaitDlg(final boolean bOverTime, final boolean bCancelable, final int nOverTime) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				boolean bShow = mbWaitDlgShowing;
				if (mWaitDlg != null && mWaitDlg.isShowing()) {
					mWaitDlg.dismiss();
				}
				mWaitDlg = MyProgressDlg.CreateDialog(BaseActivity.this, bOverTime, bCancelable, nOverTime);
				mWaitDlg.setMessage(mWaitDlgInfo);
				mWaitDlg.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(android.content.DialogInterface dialog) {
						// 用户取消或超时关闭 (已重新显示时不算)
						if (dialog == mWaitDlg && !mWaitDlg.isShowing()) {
							mbWaitDlgShowing = false;
						}
					}
				});
				if (bShow && !isActivityRemoved()) {
					mWaitDlg.show();
				}
			}
		});
	}

	public void setWaitDlgInfo(final String info) {
		mWaitDlgInfo = (info == null) ? "" : info;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (mWaitDlg != null) {
					mWaitDlg.setMessage(mWaitDlgInfo);
				}
			}
		});
	}

	public void onWaitDlgShow() {
		if (isActivityRemoved()) {
			return;
		}
		mbWaitDlgShowing = true;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (!mbWaitDlgShowing || isActivityRemoved() || mWaitDlg == null) {
					mbWaitDlgShowing = false;
					return;
				}
				if (!mWaitDlg.isShowing()) {
					mWaitDlg.show();
				}
			}
		});
	}

	public void onWaitDlgDismiss() {
		mbWaitDlgShowing = false;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (mWaitDlg != null && mWaitDlg.isShowing() && !mbWaitDlgShowing) {
					mWaitDlg.dismiss();
				}
			}
		});
	}

	public boolean isWaitDlgShowing() {
		return mbWaitDlgShowing;
	}

	private void runOnUi(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			runOnUiThread(r);
		}
	}

	// ------------------------------ 标题栏 ------------------------------

	public void setContentTitle(int resId) {
		View v = findViewById(R.id.title_name);
		if (v instanceof TextView) {
			((TextView) v).setText(resId);
		}
	}

	/** 显示(或隐藏)标题栏返回键 R.id.title_btn1, 点击交给 OnClicked(R.id.title_btn1) */
	public void setBackEnable(boolean bEnable) {
		View v = findViewById(R.id.title_btn1);
		if (v == null) {
			return;
		}
		if (bEnable) {
			if (v instanceof ImageView) {
				((ImageView) v).setImageResource(R.drawable.back);
			}
			v.setOnClickListener(this);
			v.setVisibility(View.VISIBLE);
		} else {
			v.setOnClickListener(null);
			v.setVisibility(View.INVISIBLE);
		}
	}

	/** 标题栏图标 R.id.title_btn2 */
	public void setTitleLogo(int resId) {
		View v = findViewById(R.id.title_btn2);
		if (v instanceof ImageView) {
			((ImageView) v).setImageResource(resId);
			v.setVisibility(View.VISIBLE);
		}
	}

	// ------------------------------ 控件 ------------------------------

	public String GetEditText(int id) {
		View v = findViewById(id);
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		return "";
	}

	public void SetEditText(int id, String text) {
		View v = findViewById(id);
		if (v instanceof EditText) {
			((EditText) v).setText(text);
			((EditText) v).setSelection(((EditText) v).length());
		} else if (v instanceof TextView) {
			((TextView) v).setText(text);
		}
	}

	public void SetTextView(int id, String text) {
		View v = findViewById(id);
		if (v instanceof TextView) {
			((TextView) v).setText(text);
		}
	}

	public void SetViewVisibility(int id, int visibility) {
		View v = findViewById(id);
		if (v != null) {
			v.setVisibility(visibility);
		}
	}

	public void SetViewEnable(int id, boolean bEnable) {
		View v = findViewById(id);
		if (v != null) {
			v.setEnabled(bEnable);
		}
	}

	public void SetImageButtonSrc(int id, int resId) {
		View v = findViewById(id);
		if (v instanceof ImageButton) {
			((ImageButton) v).setImageResource(resId);
		} else if (v instanceof ImageView) {
			((ImageView) v).setImageResource(resId);
		}
	}

	/**
	 * 切换密码框的明文/密文显示。
	 * @return true: 现在以明文显示
	 */
	public boolean SetPassWordEditText(int id) {
		View v = findViewById(id);
		if (!(v instanceof EditText)) {
			return false;
		}
		EditText et = (EditText) v;
		boolean bShow = et.getTransformationMethod() instanceof PasswordTransformationMethod;
		if (bShow) {
			et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			et.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		et.setSelection(et.length());
		return bShow;
	}

	/** 自动完成输入框的候选列表, layoutId 为每一行的布局 (根为 TextView) */
	public void InitAutoCompleteTextView(int id, int layoutId, String[] items) {
		View v = findViewById(id);
		if (v instanceof AutoCompleteTextView) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, layoutId,
					items == null ? new String[0] : items);
			((AutoCompleteTextView) v).setAdapter(adapter);
		}
	}
}
