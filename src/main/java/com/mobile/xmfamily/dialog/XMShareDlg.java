/*
 * Offers two share targets in a grid; on a tap it passes the file path to WXShareManager with
 * TURN_SEND or TURN_SHARE, then calls DevAPToRouter on APAutomaticSwitch. Its layout uses the
 * FrameLayout content area. The only visible button, Cancel, closes the dialog through the click
 * listener set here.
 */
package com.mobile.xmfamily.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.mobile.xmfamily.R;
import com.mobile.xmfamily.other.WXShareManager;
import com.xm.utils.APAutomaticSwitch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XMShareDlg extends XMFamilyDialog implements AdapterView.OnItemClickListener {
	private GridView mGridView;
	private List<HashMap<String, Object>> mDataList;
	private Context mContext;
	private WXShareManager mShareManager;
	private String mFilePath;
	private APAutomaticSwitch mAPSwitch;

	public XMShareDlg(Context context, String filePath) {
		super(context);
		// initLayout already set mContext during super(). mFilePath is assigned only here, so it
		// is still null while initLayout and initData run and is first read on an item click.
		mContext = context;
		mFilePath = filePath;
	}

	@Override
	public void initLayout(Context context) {
		super.initLayout(context);
		mContext = context;
		mXMDlgHolder.left_btn.setVisibility(View.VISIBLE);
		mXMDlgHolder.right_btn.setVisibility(View.GONE);
		mXMDlgHolder.line_tv.setVisibility(View.GONE);
		mXMDlgHolder.prompt_cb.setVisibility(View.GONE);
		mXMDlgHolder.close_iv.setVisibility(View.GONE);
		mXMDlgHolder.left_btn.setText(R.string.cancel);
		mXMDlgHolder.content_fl.setVisibility(View.VISIBLE);
		mXMDlgHolder.content.setVisibility(View.GONE);

		View content = LayoutInflater.from(mContext).inflate(R.layout.xm_share, null);
		mGridView = (GridView) content.findViewById(R.id.xm_share_gv);
		mGridView.setOnItemClickListener(this);

		setContentView(content);

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDismiss();
			}
		});
	}

	@Override
	public void initData() {
		super.initData();
		// Runs inside the base constructor after initLayout, which has set mContext and mGridView.
		// List order fixes grid positions: entry 0 must stay the TURN_SEND target and entry 1 the
		// TURN_SHARE one to match onItemClick.
		mDataList = new ArrayList<>();

		HashMap<String, Object> data_1 = new HashMap<>();
		data_1.put("ico", R.drawable.weixinpengyou);
		data_1.put("content", mContext.getString(R.string.weixinpengyou));
		mDataList.add(data_1);

		HashMap<String, Object> data_2 = new HashMap<>();
		data_2.put("ico", R.drawable.pengyouquan);
		data_2.put("content", mContext.getString(R.string.pengyouquan));
		mDataList.add(data_2);

		// SimpleAdapter pairs keys and view ids by array index, so ico fills ico_iv and content
		// fills content_tv.
		SimpleAdapter adapter = new SimpleAdapter(mContext, mDataList, R.layout.xm_share_list, new String[]{"ico", "content"}, new int[]{R.id.ico_iv, R.id.content_tv});
		mGridView.setAdapter(adapter);

		mShareManager = WXShareManager.getInstance(mContext);
		mAPSwitch = APAutomaticSwitch.getInstance();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
			case 0:
				mShareManager.onShowImg(WXShareManager.TURN_SEND, mFilePath);
				break;
			case 1:
				mShareManager.onShowImg(WXShareManager.TURN_SHARE, mFilePath);
				break;
			default:
				break;
		}
		// Called after every item click, including positions that match no case.
		mAPSwitch.DevAPToRouter();
	}
}
