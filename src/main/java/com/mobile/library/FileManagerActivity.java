package com.mobile.library;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.xmfamily.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 文件选择. Browses the folders from the phone's storage root: a tap on a folder opens it, the back
 * button (or the back key) goes up to the parent folder, and a tap on a file chooses it. OK returns
 * the chosen file's path in the "save_path" extra with RESULT_OK; cancel returns RESULT_CANCELED.
 */
public class FileManagerActivity extends ListActivity implements View.OnClickListener {
	private File mRootDir;
	private File mCurDir;
	private File mSelectedFile;
	private List<File> mFiles = new ArrayList<File>();
	private FileAdapter mAdapter;
	private TextView mPathTv;
	private LinearLayout mSaveLl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xm_ui_lib_filemanager);
		mPathTv = (TextView) findViewById(R.id.xm_ui_lib_path);
		mSaveLl = (LinearLayout) findViewById(R.id.xm_ui_lib_save_ll);
		((ImageButton) findViewById(R.id.xm_ui_lib_back)).setOnClickListener(this);
		((Button) findViewById(R.id.xm_ui_lib_ok)).setOnClickListener(this);
		((Button) findViewById(R.id.xm_ui_lib_cancel)).setOnClickListener(this);
		mAdapter = new FileAdapter(this);
		setListAdapter(mAdapter);
		mRootDir = Environment.getExternalStorageDirectory();
		onOpenDir(mRootDir);
	}

	/**
	 * Lists a folder, folders first and then files, each group by name. A folder that cannot be
	 * read is not entered.
	 */
	private void onOpenDir(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			Toast.makeText(this, R.string.Path_Not_Exist, Toast.LENGTH_SHORT).show();
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				if (f1.isDirectory() != f2.isDirectory()) {
					return f1.isDirectory() ? -1 : 1;
				}
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		mCurDir = dir;
		mFiles.clear();
		for (File f : files) {
			// Hidden entries are left out.
			if (!f.getName().startsWith(".")) {
				mFiles.add(f);
			}
		}
		setSelectedFile(null);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The path line shows the chosen file, or the open folder while nothing is chosen; OK shows
	 * only with a chosen file.
	 */
	private void setSelectedFile(File file) {
		mSelectedFile = file;
		if (file != null) {
			mPathTv.setText(file.getAbsolutePath());
			mSaveLl.setVisibility(View.VISIBLE);
		} else {
			mPathTv.setText(mCurDir.getAbsolutePath());
			mSaveLl.setVisibility(View.GONE);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Goes up one folder; at the storage root it closes the picker.
	 */
	private void onBack() {
		File parent = mCurDir.getParentFile();
		if (mCurDir.equals(mRootDir) || parent == null) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			onOpenDir(parent);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = mFiles.get(position);
		if (file.isDirectory()) {
			onOpenDir(file);
		} else {
			setSelectedFile(file.equals(mSelectedFile) ? null : file);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.xm_ui_lib_back) {
			onBack();
		} else if (id == R.id.xm_ui_lib_ok) {
			if (mSelectedFile != null) {
				Intent data = new Intent();
				data.putExtra("save_path", mSelectedFile.getAbsolutePath());
				setResult(RESULT_OK, data);
				finish();
			}
		} else if (id == R.id.xm_ui_lib_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class FileAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		FileAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return mFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.xm_ui_lib_filemanager_filelist, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.filename);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			File file = mFiles.get(position);
			holder.icon.setImageResource(file.isDirectory() ? R.drawable.xm_ui_lib_folder : R.drawable.xm_ui_lib_file);
			holder.name.setText(file.getName());
			// The chosen file's row is marked.
			convertView.setSelected(file.equals(mSelectedFile));
			convertView.setBackgroundResource(file.equals(mSelectedFile) ? R.color.xm_dlg_color_2 : 0);
			return convertView;
		}
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
	}
}
