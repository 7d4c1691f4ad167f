package com.mobile.xmfamily;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lib.MsgContent;
import com.ui.base.APP;
import com.ui.base.BaseActivity;

import java.util.ArrayList;

/**
 * 引导页. Shown by WelcomeActivity while "guide_activity" in "my_pref" is true (its default). The
 * pages are swiped in a ViewPager; a tap on the last page or the jump button ends the guide, stores
 * guide_activity = false and opens the account login.
 */
public class GuideActivity extends BaseActivity {
	/**
	 * One page per picture, in order.
	 */
	private static final int[] GUIDE_IMAGES = new int[] {
		R.drawable.guide_img1, R.drawable.guide_img2
	};
	private ViewPager mGuideVp;
	private Button mJumpBtn;
	private ArrayList<View> mPages;
	private boolean mbEnd;

	@Override
	public void MyOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.guide_layout);
		APP.ListenAllBtns((ViewGroup) findViewById(R.id.guide_layout), this);
		mJumpBtn = (Button) findViewById(R.id.jump_btn);
		mGuideVp = (ViewPager) findViewById(R.id.guide_vp);
		initPages();
		mGuideVp.setAdapter(new GuidePagerAdapter());
		mGuideVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				onShowJumpText(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		onShowJumpText(0);
	}

	private void initPages() {
		mPages = new ArrayList<View>();
		for (int i = 0; i < GUIDE_IMAGES.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageResource(GUIDE_IMAGES[i]);
			// 最后一页点击进入登录
			if (i == GUIDE_IMAGES.length - 1) {
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onGuideEnd();
					}
				});
			}
			mPages.add(iv);
		}
	}

	/**
	 * The button reads "jump" before the last page and "next step" on it.
	 */
	private void onShowJumpText(int position) {
		if (position >= mPages.size() - 1) {
			mJumpBtn.setText(R.string.next_step);
		} else {
			mJumpBtn.setText(R.string.jump);
		}
	}

	/**
	 * Runs once: stores that the guide was seen and opens the login, which opens the main screen
	 * after a successful login.
	 */
	private void onGuideEnd() {
		if (mbEnd) {
			return;
		}
		mbEnd = true;
		SharedPreferences.Editor editor = getSharedPreferences("my_pref", MODE_PRIVATE).edit();
		editor.putBoolean("guide_activity", false);
		editor.commit();
		Intent it = new Intent(this, LoginPageActivity.class);
		startActivity(it);
		finish();
	}

	@Override
	public void OnClicked(int id) {
		switch (id) {
		case R.id.jump_btn:
			onGuideEnd();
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

	class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = mPages.get(position);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
