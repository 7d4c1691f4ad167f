package com.mobile.xmfamily;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static com.mobile.xmfamily.MonitorTest.*;
import static org.junit.Assert.*;

/** Jobs 21 to 24: remote playback and download of the simulated camera's recordings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {

	static RemotePlayBackActivity open() throws Exception {
		loginCamera(0);
		final RemotePlayBackActivity a = Robolectric.buildActivity(RemotePlayBackActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RemotePlayBackActivity.class)).setup().get();
		until(() -> !a.isWaitDlgShowing(), 30000);
		return a;
	}

	@Test
	public void explore() throws Exception {
		final RemotePlayBackActivity a = open();
		shot(a, "video_pb_list");
		ListView list = a.findViewById(R.id.filelist);
		System.out.println("COUNT " + list.getCount() + " " + list.getAdapter().getCount());
		View row = list.getChildAt(1);
		list.performItemClick(row, 1, 1);
		Thread.sleep(1500);
		until(() -> true, 100);
		shot(a, "video_pb_playing");
	}
}
