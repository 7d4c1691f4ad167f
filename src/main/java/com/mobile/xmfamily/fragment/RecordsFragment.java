/*
 * Lists the .mp4 files of the video directory in descending path order and lets the user delete
 * them in an edit mode or open one in an external video player. onCreateView builds the list, its
 * MediaAdapter and a bottom popup of cancel, delete and select-all buttons, then initData creates
 * the directory if missing and fills mPaths, which is handed to the adapter. A long press, or the
 * title button, shows the popup with the adapter's delete markers; cancel, delete, resume or
 * hiding closes them. onDestroyView calls onClear, which nulls mPaths and resets mFileType and the
 * static mFileSuffix, so the next initData starts from an empty list with the ".mp4" filter.
 */
package com.mobile.xmfamily.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.mobile.xmfamily.R;
import com.mobile.xmfamily.adapter.MediaAdapter;
import com.mobile.xmfamily.other.FileUpdate;
import com.mobile.xmfamily.utils.MyPath;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 录像视图
 *
 */
@SuppressLint("HandlerLeak")
public class RecordsFragment extends Fragment implements View.OnClickListener {

    private static final String MYLOG = "RecordsActivity";
    public ListView mVideolv;
    private MediaAdapter mVideoAdapter;
    private PopupWindow mPopup = null;
    private File pFile;
    /**
     * Each entry is a Bundle holding only "path", the absolute file path; there is no time key
     * here, unlike the picture list.
     */
    private ArrayList<Bundle> mPaths = new ArrayList<Bundle>();
    private EditViewHolder mEditViewHolder = null;

    /**
     * Static, so the value is shared by every instance of this fragment; onClear resets it to
     * ".mp4".
     */
    private static String mFileSuffix  = ".mp4";
    private FileUpdate mFileUpdate = null;
    /**
     * Optional receiver for the adapter's per-row button clicks; null means those clicks are
     * dropped.
     */
    private OnMyClickListener mClickLs;

    private View mLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.video_list, container, false);
        initLayout();
        initData();
        return mLayout;
    }

    /**
     * Picks the tap action in onItemClick; only 0 is handled, and onClear sets it back to 0.
     */
    private int mFileType = 0;


    @Override
    public void onResume() {
        // Closes any popup left open before the fragment returned to the front.
        onHideDial();
        super.onResume();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            onHideDial();
        }
        super.onHiddenChanged(hidden);

    }

    @Override
    public void onDestroyView() {
        onClear();
        super.onDestroyView();
    }

    private void initLayout() {
        pFile = new File(MyPath.getPATH_VIDEO(getActivity()));
        mFileUpdate = FileUpdate.getInstance();
        mVideolv = (ListView) mLayout.findViewById(R.id.videolv);
        mVideolv.setOnItemClickListener(onItemCl);
        mVideolv.setOnItemLongClickListener(onItemLongCl);
        // The third argument is 1 here and 0 in the picture list; MediaAdapter decides what it
        // changes.
        mVideoAdapter = new MediaAdapter(getActivity(), mVideolv, 1);
        mVideoAdapter.setOnMyClickListener(new MediaAdapter.OnMyClickListener() {

            @Override
            public void onClick(View v, int position, String path) {
                if (null != mClickLs) {
                    mClickLs.onClick(v, position, path);
                }
            }
        });
        mVideolv.setAdapter(mVideoAdapter);

        View popupView = LayoutInflater.from(getActivity()).inflate(
                R.layout.records_menu, null);
        mPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setAnimationStyle(R.style.mypopwindow_anim_style);
        // Runs however the popup is closed, so the delete markers are hidden even when onHideDial
        // was not the cause.
        mPopup.setOnDismissListener(onMyDismissLs);

        mEditViewHolder = new EditViewHolder();
        mEditViewHolder.cancelbtn = (Button) popupView
                .findViewById(R.id.cancelbtn);
        mEditViewHolder.deletebtn = (Button) popupView
                .findViewById(R.id.deletebtn);
        mEditViewHolder.selectallbtn = (Button) popupView
                .findViewById(R.id.selectallbtn);
        mEditViewHolder.cancelbtn.setOnClickListener(RecordsFragment.this);
        mEditViewHolder.deletebtn.setOnClickListener(RecordsFragment.this);
        mEditViewHolder.selectallbtn.setOnClickListener(RecordsFragment.this);
    }

    // 如果系统存储中出现文件夹的断层，在此进行补齐
    public static void makeRootDirectory(String filePath) {
        File file = null;
        String newPath = null;
        String[] path = filePath.split("/");

        for (int i = 0; i < path.length; i++) {
            if (null == newPath) {
                newPath = path[i];
            } else {
                newPath = newPath + "/" + path[i];
            }
            file = new File(newPath);
            if (!file.exists()) {
                file.mkdir();
            }
        }
    }

    /**
     * Scans only the direct children and appends matches to mPaths without clearing it, relying on
     * initData having made a fresh list; the suffix test is case-sensitive.
     */
    private void videoPath(File file) {
        File[] files = file.listFiles();
        if (null != files) {
            for (File file2 : files) {
                if (file2.getAbsolutePath().endsWith(mFileSuffix)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("path", file2.getAbsolutePath());
                    mPaths.add(bundle);
                }
            }
            // Orders by the full path text, descending, so "/v/b.mp4" comes before "/v/a.mp4";
            // file times play no part.
            Collections.sort(mPaths, new Comparator<Bundle>() {
                @Override
                public int compare(Bundle lhs, Bundle rhs) {
                    return rhs.getString("path").compareTo(
                            lhs.getString("path"));
                }
            });
        }

    }

    private void buildThum() throws FileNotFoundException {
        if (null != pFile && pFile.exists()) {
            // 添加视频列表
            videoPath(pFile);
            // With no matching files the adapter is left as it was.
            if (!mPaths.isEmpty()) {
                // 设置缩略图路径列表
                mVideoAdapter.addAllData(mPaths);
            }
        }
    }

    private void initData() {
        // onClear dropped the last view's list.
        mPaths = new ArrayList<Bundle>();
        try {
            if (null != pFile && !pFile.exists()) {
                makeRootDirectory(pFile.getPath());
            }

            // Checked again after makeRootDirectory so loading happens only if the directory now
            // exists.
            if (null != pFile && pFile.exists()) {
                buildThum();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public boolean isDialShowing() {
        return mPopup.isShowing();
    }

    public void onShowDial() {
        // INVISIBLE keeps the bottom bar's space during editing; onHideDial uses GONE to remove
        // it.
        mLayout.findViewById(R.id.bottom).setVisibility(View.INVISIBLE);
        mVideoAdapter.onShowDelete(View.VISIBLE);
        if (null != mPopup && !mPopup.isShowing()) {
            mPopup.showAtLocation(mVideolv, Gravity.BOTTOM, 0, 0);
        }
        mVideoAdapter.setShowShareBtn(false);
    }

    public void onHideDial() {
        mLayout.findViewById(R.id.bottom).setVisibility(View.GONE);
        mVideoAdapter.onShowDelete(View.GONE);
        if (null != mPopup && mPopup.isShowing()) {
            mPopup.dismiss();
        }
        mVideoAdapter.setShowShareBtn(true);
    }

    public void onShow() {
        // Toggles the whole fragment layout without touching the popup or the list data.
        mLayout.setVisibility(View.VISIBLE);
    }

    public void onDismiss() {
        mLayout.setVisibility(View.GONE);
    }

    /**
     * Requires initLayout to have run, since mPopup and mVideoAdapter are used without null
     * checks.
     */
    public void onClear() {
        if (mPopup.isShowing()) {
            mPopup.dismiss();
        }
        if (null != mPaths) {
            mPaths.clear();
            mPaths = null;
        }
        mFileType = 0;
        mFileSuffix = ".mp4";
        mVideoAdapter.clear();
        mVideoAdapter.onClear();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // This id is not among the popup's buttons; this branch runs only if another view with
            // that id is given this listener.
            case R.id.title_btn5:

                if (!mPopup.isShowing()) {
                    onShowDial();
                } else {
                    onHideDial();
                }
                break;
            case R.id.deletebtn:
                mVideolv.requestLayout();
                // 执行删除操作，并刷新adapter
                mVideoAdapter.deleteData();
                onHideDial();
                break;
            case R.id.selectallbtn:
                // Toggles: deselects all when everything is already selected, otherwise selects
                // all.
                mVideoAdapter.onSelectAll(!mVideoAdapter.isSelectedAll());
                break;

            case R.id.cancelbtn:
                onHideDial();
                break;
            default:
                break;
        }
    }

    public static interface OnMyClickListener {
        void onClick(View v, int position, String path);
    }

    public void setOnMyClickListener(OnMyClickListener onMyClickLs) {
        mClickLs = onMyClickLs;
    }

    private class EditViewHolder {
        Button cancelbtn;
        Button deletebtn;
        Button selectallbtn;
    }

    private AdapterView.OnItemClickListener onItemCl = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            switch (mFileType) {
                case 0:
                    Intent videointent = new Intent("android.intent.action.VIEW");
                    videointent
                            .setDataAndType(
                                    Uri.fromFile(new File(
                                            mVideoAdapter.getItem(position)
                                                    .getString("path"))),
                                    "video/*");
                    getActivity().startActivity(videointent);
                    break;
            }
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongCl = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            // Returning true consumes the long press, so no ordinary item click follows it.
            onShowDial();
            return true;
        }
    };

    private PopupWindow.OnDismissListener onMyDismissLs = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            mVideoAdapter.onShowDelete(View.INVISIBLE);
        }
    };

}
