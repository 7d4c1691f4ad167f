/*
 * Lists the .jpg files of the photo directory, newest first, and runs an edit mode for deleting
 * them. onCreateView builds the list, its MediaAdapter and a bottom popup of cancel, delete and
 * select-all buttons, then initData creates the directory if absent and loads its images into
 * mPaths, which is handed to the adapter. A long press, or the title button, shows the popup and
 * the adapter's delete markers, and cancel, delete, resume or hiding closes them. A tap opens
 * PictureListActivity with the whole path list and the tapped position. onDestroyView calls
 * onClear, which empties and nulls mPaths, so initData must build a new list before the next load.
 */
package com.mobile.xmfamily.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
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

import com.mobile.xmfamily.PictureListActivity;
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
 * 图片视图
 *
 */
@SuppressLint("HandlerLeak")
public class PictureFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    public ListView mPicturelv;
    private MediaAdapter mPictureAdapter;
    private PopupWindow mPopup = null;
    private FileUpdate mFileUpdate;
    private EditViewHolder mEditViewHolder = null;
    private View mLayout;
    /**
     * Optional receiver for the adapter's per-row button clicks; it may stay null, so the
     * forwarding callback below checks it first.
     */
    private OnMyClickListener mClickLs;
    private File pFile;
    /**
     * Each entry is a Bundle with "path" (the absolute file path) and "time" (lastModified in
     * milliseconds as a decimal string); the same list is given to the adapter and sent to
     * PictureListActivity.
     */
    private ArrayList<Bundle> mPaths = new ArrayList<Bundle>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.picture_list, container, false);
        initLayout();
        initData();
        return mLayout;
    }


    @Override
    public void onResume() {
        // Leaves edit mode each time the fragment comes back to the front, so a popup left open
        // earlier is closed.
        onHideDial();
        super.onResume();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only hiding triggers cleanup; becoming visible again leaves the list as it was.
        if (hidden) {
            onHideDial();
        }
        super.onHiddenChanged(hidden);

    }

    @Override
    public void onDestroyView() {
        // Runs before super so the popup and adapter are cleared while the view still exists.
        onClear();
        super.onDestroyView();
    }

    private void initLayout() {

        pFile = new File(MyPath.getPATH_PHOTO(getActivity()));
        mFileUpdate = FileUpdate.getInstance();
        mPicturelv = (ListView) mLayout.findViewById(R.id.picturelv);
        mPicturelv.setOnItemClickListener(this);
        mPicturelv.setOnItemLongClickListener(onItemLongCl);
        // The third argument is 0 here and 1 in the video list; what it selects is decided inside
        // MediaAdapter.
        mPictureAdapter = new MediaAdapter(getActivity(), mPicturelv, 0);
        mPictureAdapter.setOnMyClickListener(new MediaAdapter.OnMyClickListener() {

            @Override
            public void onClick(View v, int position, String path) {
                // Row-button clicks are passed straight through with the adapter's position and
                // path, or dropped when no listener is set.
                if (null != mClickLs) {
                    mClickLs.onClick(v, position, path);
                }
            }
        });
        mPicturelv.setAdapter(mPictureAdapter);

        View popupView = LayoutInflater.from(getActivity()).inflate(
                R.layout.records_menu, null);
        mPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setAnimationStyle(R.style.mypopwindow_anim_style);
        // Fires whatever closes the popup, so the adapter's delete markers are hidden even when
        // onHideDial was not the cause.
        mPopup.setOnDismissListener(onMyDismissLs);

        mEditViewHolder = new EditViewHolder();
        mEditViewHolder.cancelbtn = (Button) popupView
                .findViewById(R.id.cancelbtn);
        mEditViewHolder.deletebtn = (Button) popupView
                .findViewById(R.id.deletebtn);
        mEditViewHolder.selectallbtn = (Button) popupView
                .findViewById(R.id.selectallbtn);
        mEditViewHolder.cancelbtn.setOnClickListener(PictureFragment.this);
        mEditViewHolder.deletebtn.setOnClickListener(PictureFragment.this);
        mEditViewHolder.selectallbtn.setOnClickListener(PictureFragment.this);
    }

    private void initData() {
        // onClear dropped the last view's list.
        mPaths = new ArrayList<Bundle>();
        try {
            if (null != pFile && !pFile.exists()) {
                makeRootDirectory(pFile.getPath());
            }

            // Tested again after creation so images are loaded only if the directory now exists; a
            // failed mkdir leaves the list empty.
            if (null != pFile && pFile.exists()) {
                buildThum();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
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
     * Looks only at the direct children of the directory and appends to mPaths without clearing
     * it, relying on initData having made a fresh list. The suffix test is case-sensitive, so
     * "x.JPG" is skipped.
     */
    private void imagePath(File file) {
        File[] files = file.listFiles();
        if (null != files) {
            for (File file2 : files) {
                Bundle bundle = new Bundle();
                if (file2.getAbsolutePath().endsWith(".jpg")) {
                    bundle.putString("path", file2.getAbsolutePath());
                    bundle.putString("time", file2.lastModified() + "");
                    mPaths.add(bundle);
                }
            }
            // Sorts descending by comparing the time strings as text; for digit strings of equal
            // length this matches numeric order, for example "1500" sorts before "1200".
            Collections.sort(mPaths, new Comparator<Bundle>() {
                @Override
                public int compare(Bundle lhs, Bundle rhs) {
                    return rhs.getString("time").compareTo(
                            lhs.getString("time"));
                }
            });
        }

    }

    private void buildThum() throws FileNotFoundException {
        if (null != pFile && pFile.exists()) {
            // 添加图片列表
            imagePath(pFile);
            // An empty directory leaves the adapter untouched.
            if (!mPaths.isEmpty()) {
                // 设置缩略图路径列表
                mPictureAdapter.addAllData(mPaths);
            }
        }
    }

    public boolean isDialShowing() {
        return mPopup.isShowing();
    }

    public void onShowDial() {
        // The bottom bar is made INVISIBLE here but GONE in onHideDial, so it keeps its space
        // while editing and gives it up afterwards.
        mLayout.findViewById(R.id.bottom).setVisibility(View.INVISIBLE);
        mPictureAdapter.onShowDelete(View.VISIBLE);
        if (null != mPopup && !mPopup.isShowing()) {
            mPopup.showAtLocation(mPicturelv, Gravity.BOTTOM, 0, 0);
        }
        mPictureAdapter.setShowShareBtn(false);
    }

    public void onHideDial() {
        mLayout.findViewById(R.id.bottom).setVisibility(View.GONE);
        mPictureAdapter.onShowDelete(View.GONE);
        if (null != mPopup && mPopup.isShowing()) {
            mPopup.dismiss();
        }
        mPictureAdapter.setShowShareBtn(true);
    }

    /**
     * Needs initLayout to have run, since mPopup and mPictureAdapter are used without null checks.
     */
    public void onClear() {
        if (mPopup.isShowing()) {
            mPopup.dismiss();
        }
        if (null != mPaths) {
            mPaths.clear();
            mPaths = null;
        }
        mPictureAdapter.clear();
        mPictureAdapter.onClear();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // This id is not one of the popup's buttons, so this branch runs only when another
            // view with that id is given this listener.
            case R.id.title_btn5:

                if (!mPopup.isShowing()) {
                    onShowDial();
                } else {
                    onHideDial();
                }
                break;
            case R.id.deletebtn:
                mPicturelv.requestLayout();
                // 执行删除操作，并刷新adapter
                mPictureAdapter.deleteData();
                onHideDial();
                break;
            case R.id.selectallbtn:
                // Toggles: when every row is already selected this deselects all, otherwise it
                // selects all.
                mPictureAdapter.onSelectAll(!mPictureAdapter.isSelectedAll());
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

    private AdapterView.OnItemLongClickListener onItemLongCl = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            onShowDial();
            return true;
        }
    };

    private PopupWindow.OnDismissListener onMyDismissLs = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            mPictureAdapter.onShowDelete(View.INVISIBLE);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), PictureListActivity.class);
        Bundle values = new Bundle();
        // The receiver gets the full sorted list and the tapped index, not a single path.
        values.putSerializable("imgList", mPaths);
        values.putInt("imgCurrent", position);
        intent.putExtra("values", values);
        getActivity().startActivity(intent);
    }


}
