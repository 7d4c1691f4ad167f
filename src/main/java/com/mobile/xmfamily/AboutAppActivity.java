package com.mobile.xmfamily;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.MsgContent;
import com.mobile.xmfamily.config.MyConfig2;
import com.mobile.xmfamily.utils.MyPath;
import com.mobile.xmfamily.utils.MyUtils;
import com.ui.base.BaseActivity;

import java.util.Calendar;

/**
 * 关于APP. Opened from the local settings list. Shows the app version, the folders where
 * snapshots and recordings are kept, the company website (a tap opens it in the browser), the
 * line of the brand the app is built as (MyConfig2.IsXMFamily) and the copyright.
 */
public class AboutAppActivity extends BaseActivity {

	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about_app);
		setContentTitle(R.string.about_dev);
		setBackEnable(true);
		initLayout();
	}

	private void initLayout() {
		((TextView) findViewById(R.id.version)).setText(getString(R.string.version) + " "
				+ MyUtils.getVersion(getApplicationContext()));
		((TextView) findViewById(R.id.img_path)).setText(MyPath.getPATH_PHOTO(this));
		((TextView) findViewById(R.id.video_path)).setText(MyPath.getPATH_VIDEO(this));
		((TextView) findViewById(R.id.company_web_tv)).setText(R.string.company_web_site);
		findViewById(R.id.company_web_ll).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onOpenWeb();
			}
		});
		// Only the line of the brand this build is shows.
		if (MyConfig2.IsXMFamily) {
			((LinearLayout) findViewById(R.id.xm_web_ll)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.mf_web_ll)).setVisibility(View.GONE);
		} else {
			((LinearLayout) findViewById(R.id.xm_web_ll)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.mf_web_ll)).setVisibility(View.VISIBLE);
		}
		((TextView) findViewById(R.id.about_app_copyright_tv)).setText("Copyright \u00a9 "
				+ Calendar.getInstance().get(Calendar.YEAR) + " " + getString(R.string.app_name));
	}

	/**
	 * Opens the company website; without a browser it says so.
	 */
	private void onOpenWeb() {
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.company_web_site)));
		try {
			startActivity(it);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.no_func_click, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void OnClicked(int id) {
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
	}

	@Override
	public int OnFunSDKResult(Message msg, MsgContent ex) {
		return 0;
	}
}
