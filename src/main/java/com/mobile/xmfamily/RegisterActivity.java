package com.mobile.xmfamily;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.MsgContent;
import com.mobile.xmfamily.utils.ErrorParseUtils;
import com.ui.base.APP;
import com.ui.base.BaseActivity;
import com.xm.utils.StringUtils;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 注册云账号. Opened by LoginPageActivity with startActivity; after a successful registration it
 * closes and the login screen is shown again. The captcha is made here: four digits shown in
 * register_captcha_view, renewed by register_get_captcha_btn and after every wrong entry.
 * Registration runs on a worker thread and comes back as REGISTER_S or REGISTER_F.
 */
public class RegisterActivity extends BaseActivity {
	private static final int REGISTER_S = 0;
	private static final int REGISTER_F = 1;

	private ExecutorService mThreads;
	private String mCaptcha;
	private Random mRandom = new Random();

	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.register);
		setContentTitle(R.string.register_title);
		setBackEnable(true);
		APP.ListenAllBtns((ViewGroup) findViewById(R.id.login_page_register_layout), this);
		APP.ListenAllImageBtns((ViewGroup) findViewById(R.id.login_page_register_layout), this);
		((EditText) findViewById(R.id.register_username)).addTextChangedListener(mUserNameWatcher);
		SetViewVisibility(R.id.register_username_delete_btn, ImageButton.GONE);
		mThreads = Executors.newSingleThreadExecutor();
		onNewCaptcha();
	}

	/**
	 * A new four-digit code; the input field is cleared with it.
	 */
	private void onNewCaptcha() {
		mCaptcha = String.format("%04d", mRandom.nextInt(10000));
		((TextView) findViewById(R.id.register_captcha_view)).setText(mCaptcha);
		SetEditText(R.id.register_captcha_input, "");
	}

	@Override
	public void OnClicked(int nID) {
		switch (nID) {
		case R.id.title_btn1:
			finish();
			break;
		case R.id.register_username_delete_btn:
			SetEditText(R.id.register_username, "");
			SetViewVisibility(R.id.register_username_delete_btn, ImageButton.GONE);
			break;
		case R.id.register_show_password_iv:
			if (SetPassWordEditText(R.id.register_passwd)) {
				((ImageButton) findViewById(R.id.register_show_password_iv)).setSelected(true);
			} else {
				((ImageButton) findViewById(R.id.register_show_password_iv)).setSelected(false);
			}
			break;
		case R.id.register_get_captcha_btn:
			onNewCaptcha();
			break;
		case R.id.register_ok_btn:
			onRegister();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the input in order (user name, password, captcha) and shows the first problem in
	 * register_alarm_btn; only complete input reaches the account server.
	 */
	private void onRegister() {
		SetTextView(R.id.register_alarm_btn, "");
		final String username = GetEditText(R.id.register_username).trim();
		final String password = GetEditText(R.id.register_passwd);
		String captcha = GetEditText(R.id.register_captcha_input).trim();
		if (StringUtils.isStringNULL(username)) {
			SetTextView(R.id.register_alarm_btn, getString(R.string.noempty_username));
			return;
		}
		if (StringUtils.isStringNULL(password)) {
			SetTextView(R.id.register_alarm_btn, getString(R.string.input_username_pwd));
			return;
		}
		if (!captcha.equals(mCaptcha)) {
			SetTextView(R.id.register_alarm_btn, getString(R.string.unmatch_code));
			onNewCaptcha();
			return;
		}
		setWaitDlgInfo(getString(R.string.register_title));
		onWaitDlgShow();
		mThreads.execute(new Runnable() {

			@Override
			public void run() {
				int ret = getNetSdk().RegisterUser(username, password);
				Message msg = Message.obtain();
				// A negative result is the error; anything else is a registered account.
				msg.what = ret >= 0 ? REGISTER_S : REGISTER_F;
				msg.arg1 = ret;
				GetHandler().sendMessage(msg);
			}
		});
	}

	@Override
	public void MyHandleMessage(Message msg) {
		if (isActivityRemoved()) {
			return;
		}
		switch (msg.what) {
		case REGISTER_S:
			onWaitDlgDismiss();
			Toast.makeText(this, R.string.registration_s, Toast.LENGTH_SHORT).show();
			finish();
			break;
		case REGISTER_F:
			onWaitDlgDismiss();
			// arg1 carries the negative result of RegisterUser, e.g. an account that exists.
			SetTextView(R.id.register_alarm_btn, getString(R.string.registration_f) + ":"
					+ ErrorParseUtils.getError(this, msg.arg1));
			onNewCaptcha();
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
		if (mThreads != null) {
			mThreads.shutdownNow();
			mThreads = null;
		}
		super.onDestroy();
	}

	TextWatcher mUserNameWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			SetViewVisibility(R.id.register_username_delete_btn,
					s.length() > 0 ? ImageButton.VISIBLE : ImageButton.GONE);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
}
