/*
 * Runs the account login screen: it checks a user name and password with the server through NetSdk
 * and, on success, opens XMFamilyActivity. Network work runs on a cached thread pool; startup runs
 * InitGetInfo once in the background and each login runs onLoginApp, both under mLock, so a login
 * waits for the init and retries it if it has not succeeded. Results come back as LOGIN_S, LOGIN_F
 * or EDIT_ERROR messages on GetHandler and are handled in MyHandleMessage, which updates the
 * views. Past user names are kept as keys in the "Users" preferences and feed the name field's
 * suggestions.
 */
package com.mobile.xmfamily;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;

import com.lib.MsgContent;
import com.mobile.xmfamily.config.MyConfig2;
import com.ui.base.APP;
import com.ui.base.BaseActivity;
import com.xm.DevInfo;
import com.xm.utils.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginPageActivity extends BaseActivity {
    /**
     * Message codes sent from onLoginApp to MyHandleMessage.
     */
    private static final int LOGIN_S = 0;
    private static final int LOGIN_F = 1;
    private static final int EDIT_ERROR = 2;

    /**
     * Used only as a monitor so startup init and login never run InitGetInfo at the same time;
     * mInit is read and written under it.
     */
    private byte[] mLock = new byte[1];
    private boolean mInit;
    private SharedPreferences mUserSp;
    private ExecutorService mThreads;

    @Override
    public void MyOnCreate(Bundle savedInstanceState) {

        setContentView(R.layout.login_page);
        setContentTitle(R.string.login_title);

        APP.ListenAllBtns((ViewGroup) findViewById(R.id.login_page_layout), this);
        APP.ListenAllImageBtns((ViewGroup) findViewById(R.id.login_page_layout),
                this);
        ((AutoCompleteTextView) findViewById(R.id.username)).setThreshold(1);
        ((AutoCompleteTextView) findViewById(R.id.username))
                .addTextChangedListener(mUserNameWatcher);
        // The executor is created here, so initData must run before any login click can reach
        // mThreads.
        initData();

    }

    private void initData() {
        mThreads = Executors.newCachedThreadPool();
        mThreads.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    InitGetInfo();
                }
            }
        });
        mUserSp = getSharedPreferences("Users", MODE_PRIVATE);
    }

    @Override
    public void OnClicked(int nID) {
        switch (nID) {
            case R.id.username_delete_btn: {
                // Only acts when the field holds text; clearing it also hides this button, which
                // the watcher shows again on the next typed character.
                if (!StringUtils.isStringNULL(GetEditText(R.id.username).toString())) {
                    SetEditText(R.id.username, "");
                    SetViewVisibility(R.id.username_delete_btn,
                            ImageButton.GONE);
                }
                break;
            }
            case R.id.login_page_register_btn: {
                Intent it = new Intent(this,
                        RegisterActivity.class);
                startActivity(it);
                break;
            }
            case R.id.show_password_iv:{
                if(SetPassWordEditText(R.id.passwd)) {
                    ((ImageButton) findViewById(R.id.show_password_iv)).setSelected(true);
                }else{
                    ((ImageButton) findViewById(R.id.show_password_iv)).setSelected(false);
                }
                break;
            }
            case R.id.login_page_login_btn: {
                SetTextView(R.id.login_page_alarm_btn, "");
                // The fields are read here on the click thread and captured as finals, because the
                // pool thread runs onLoginApp later.
                final String username = GetEditText(R.id.username);
                final String password = GetEditText(R.id.passwd);
                setWaitDlgInfo(getString(R.string.login));
                // The wait dialog stays up until MyHandleMessage dismisses it for one of the three
                // results.
                onWaitDlgShow();
                mThreads.execute(new Runnable() {
                    @Override
                    public void run() {
                        onLoginApp(username, password);
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void MyHandleMessage(Message msg) {
        switch (msg.what) {
            case LOGIN_S: {
                // The reply can arrive after the screen is gone, so views and navigation are
                // touched only while the activity is still present.
                if (!isActivityRemoved()) {
                    Intent it = new Intent(this, XMFamilyActivity.class);
                    startActivity(it);
                    onWaitDlgDismiss();

                    // 保存最近登录的用户名
                    SharedPreferences.Editor editor = mUserSp.edit();
                    String name = GetEditText(R.id.username).toString().trim();
                    String pass = "";
                    // Only the key matters for suggestions: the watcher lists the key set, so each
                    // name appears once however often it logs in.
                    editor.putString(name, pass);
                    editor.commit();

                    finish();
                }
                break;
            }
            case LOGIN_F: {
                if (!isActivityRemoved()) {
                    onWaitDlgDismiss();
                    // Shows the failure text followed by the raw negative result of
                    // GetDeviceByUserName; for example a return of -3 is shown with -3 appended.
                    SetTextView(R.id.login_page_alarm_btn, "登陆失败:" + msg.arg1);
                }
                break;
            }
            case EDIT_ERROR: {
                onWaitDlgDismiss();
                SetTextView(R.id.login_page_alarm_btn,
                        getString(R.string.input_username_pwd));
                break;
            }
        }
    }

    @Override
    public int OnFunSDKResult(Message msg, MsgContent msgContent) {

        return 0;
    }

    private void onLoginApp(String username, String password) {
        // An empty name or password stops before any network call; isStringNULL decides what
        // counts as empty.
        if (StringUtils.isStringNULL(username)
                || StringUtils.isStringNULL(password)) {
            GetHandler().sendEmptyMessage(EDIT_ERROR);
            return;
        }

        // If the startup init failed or has not finished, this blocks on mLock and then runs it
        // again when needed.
        synchronized (mLock) {
            if (!mInit) {
                InitGetInfo();
            }
        }
        // The SDK fills a caller-supplied array, so 100 DevInfo objects are allocated up front and
        // the cap is passed with it.
        int nCount = 100;
        DevInfo[] infos = new DevInfo[nCount];
        for (int i = 0; i < nCount; i++) {
            infos[i] = new DevInfo();
        }
        nCount = (int) getNetSdk().GetDeviceByUserName(infos, nCount, username,
                password);

        // Any non-negative count, zero devices included, counts as success; only a negative result
        // is a failure.
        if (nCount >= 0) {
            GetHandler().sendEmptyMessage(LOGIN_S);
        } else {
            Message msg = Message.obtain();
            msg.what = LOGIN_F;
            msg.arg1 = nCount;
            GetHandler().sendMessage(msg);
        }
    }

    /**
     * Resolves the server host, then starts the SDK info service with that address and
     * MyConfig2.SERVER_PORT.
     */
    private void InitGetInfo() {
        String serverip;
        int serverport = MyConfig2.SERVER_PORT;
        int result = -1;
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress
                    .getByName("203.0.113.10");
            serverip = inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // Fall back to a fixed server address
            serverip = "203.0.113.11";
        }
        result = getNetSdk().GetInfoInit(serverip, serverport, 5);
        // Only a positive result marks init done; otherwise mInit stays false and the next login
        // calls this again.
        if (result > 0) {
            mInit = true;
        }
    }

    /**
     * Keeps the delete button and the login button in step with whether the name field has text.
     */
    TextWatcher mUserNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (s.length() > 0) {
                SetViewVisibility(R.id.username_delete_btn, ImageButton.VISIBLE);
                SetViewEnable(R.id.login_page_login_btn, true);
                findViewById(R.id.login_page_login_btn).setBackgroundResource(
                        R.drawable.xm_button);
                // The suggestion list is rebuilt from every saved name on each change; with the
                // threshold of 1 set in MyOnCreate, suggestions appear from the first typed
                // character.
                String[] users = mUserSp.getAll().keySet()
                        .toArray(new String[0]);
                InitAutoCompleteTextView(R.id.username, R.layout.item_login_dropdown, users);
            } else {
                // An empty name field hides the delete button, disables login and swaps in a plain
                // color background.
                SetViewVisibility(R.id.username_delete_btn, ImageButton.GONE);
                SetViewEnable(R.id.login_page_login_btn, false);
                findViewById(R.id.login_page_login_btn).setBackgroundResource(
                        R.color.xm_dlg_color_2);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
