package com.mobile.xmfamily;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序类
 * Hands out a unique mark to every screen (getMarkCount), keeps the screens that registered
 * themselves (addActivity/removeActivity) so that they can all be closed at once after a device
 * upgrade (removeAllAcitivty), and follows the activity stack so that the dialogs know whether
 * their screen is the one in front (getTopActivity, used by MyUtils.isTopActivity).
 */
public class XMFamilyApplication extends Application {
	private long mMarkCount = 0;
	private List<Activity> mActivityList = new ArrayList<Activity>();
	// 当前应用的界面栈,最后一个在最前面
	private List<Activity> mActivityStack = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				toFront(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				toFront(activity);
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				synchronized (mActivityStack) {
					mActivityStack.remove(activity);
				}
			}
		});
	}

	private void toFront(Activity activity) {
		synchronized (mActivityStack) {
			mActivityStack.remove(activity);
			mActivityStack.add(activity);
		}
	}

	/**
	 * 最前面的界面(最后创建或恢复且未销毁的),没有时为null
	 */
	public Activity getTopActivity() {
		synchronized (mActivityStack) {
			for (int i = mActivityStack.size() - 1; i >= 0; i--) {
				Activity activity = mActivityStack.get(i);
				if (!activity.isFinishing()) {
					return activity;
				}
			}
		}
		return null;
	}

	/**
	 * 每次调用返回一个新的值,每一个activity有一个唯一的mark值
	 */
	public synchronized long getMarkCount() {
		return ++mMarkCount;
	}

	public void addActivity(Activity activity) {
		synchronized (mActivityList) {
			if (!mActivityList.contains(activity)) {
				mActivityList.add(activity);
			}
		}
	}

	public void removeActivity(Activity activity) {
		synchronized (mActivityList) {
			mActivityList.remove(activity);
		}
	}

	/**
	 * 关闭所有登记的界面
	 */
	public void removeAllAcitivty() {
		List<Activity> list;
		synchronized (mActivityList) {
			list = new ArrayList<Activity>(mActivityList);
			mActivityList.clear();
		}
		for (Activity activity : list) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
