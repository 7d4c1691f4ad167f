/*
 * Lists the stored log entries for one device, chosen by the "sn" string extra on the starting
 * intent. onCreate sets up the title bar with a back button first and then loads the entries from
 * DBHelper into a LogsAdapter.
 */
package com.mobile.xmfamily;

import android.app.ListActivity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mobile.xmfamily.adapter.LogsAdapter;
import com.mobile.xmfamily.data.LogInfo;
import com.mobile.xmfamily.db.DBHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class LogsActivity extends ListActivity implements View.OnClickListener
{

	private ImageButton mBackib;
	private TextView mTitletv;
	private DBHelper mDBHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_layout);
		initLayout();
		initData();
	}

	private void initLayout()
	{
		mBackib = (ImageButton) findViewById(R.id.title_btn1);
		mBackib.setVisibility(ImageButton.VISIBLE);
		mBackib.setImageResource(R.drawable.back);
		mBackib.setOnClickListener(this);
		mTitletv = (TextView) findViewById(R.id.title_name);
		mTitletv.setText(R.string.log);
	}

	private void initData()
	{
		// Without an "sn" extra no adapter is set and the list stays empty.
		String sn = getIntent().getStringExtra("sn");
		if (sn != null)
		{
			mDBHelper = DBHelper.getInstance(this);
			ArrayList<SoftReference<LogInfo>> list = mDBHelper.getAllLogInfos(sn, 0);
			LogsAdapter adapter = new LogsAdapter(this, list);
			setListAdapter(adapter);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mBackib != null)
		{
			// getDrawingCache can return null, so the bitmap is recycled only when one exists and
			// has not been recycled already.
			Bitmap bitmap = mBackib.getDrawingCache();
			if (bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.title_btn1:
				finish();
				break;

			default:
				break;
		}
	}
}
