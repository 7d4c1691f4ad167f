/*
 * Fades in the logo, and 500 ms after the animation ends it opens either the guide screen or the
 * main screen, then closes itself.
 */
package com.mobile.xmfamily;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class WelcomeActivity extends Activity {
	private Handler mHandler = new Handler();
	/**
	 * Passed as true to the main screen in the directconnect extra.
	 */
	private boolean mbDirectConnect = true;// 存在直连
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.welcome_page);
		findViewById(R.id.wlecome_logo_iv).setBackgroundResource(R.drawable.bg);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						inLoginActivity();
					}
				}, 500);
			}
		});
		findViewById(R.id.wlecome_logo_iv).startAnimation(animation);
	}

	private void inLoginActivity() {
		Intent it = getIntent();
		Bundle data = it.getExtras();
		String uuid = null;
		if (data != null) {
			uuid = (String) data.getCharSequence("sn");
		}
		// The guide_activity flag defaults to true, so the guide opens until the flag is set to
		// false. Only the main screen gets the directconnect flag and the sn extra from the
		// launching intent.
		boolean bGuide = this.getSharedPreferences("my_pref", MODE_PRIVATE).getBoolean("guide_activity", true);
		Intent it1;
		if (bGuide) {
			it1 = new Intent(this, GuideActivity.class);
		} else {
			it1 = new Intent(this, XMFamilyActivity.class);
			it1.putExtra("directconnect", mbDirectConnect);
			it1.putExtra("sn", uuid);
		}
		startActivity(it1);
		this.finish();

	}

	@Override
	protected void onDestroy() {
		// Drops the pending delayed launch so that a destroyed screen does not start the next one.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
