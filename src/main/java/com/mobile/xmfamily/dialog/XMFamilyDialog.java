/*
 * Wraps an Android Dialog built from xmfamily_layout, which holds a title, two content containers,
 * left and right buttons, a checkbox and a close icon, so subclasses only choose which parts are
 * visible and what content to add. The constructor calls initLayout and then initData; overrides
 * must call super.initLayout first, since it creates mDlg and fills mXMDlgHolder. Button clicks
 * and long clicks on the scroll content arrive here and are forwarded to listeners read at event
 * time, so these listeners can be set later. The SetValue, GetIntValue, GetStringValue, GetValue
 * and SetEnable helpers reach any widget in the layout by id and convert values by widget type.
 */
package com.mobile.xmfamily.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.basic.G;
import com.mobile.xmfamily.R;
import com.mobile.xmfamily.utils.MyUtils;
import com.mobile.xmfamily.xminterface.XMInitListener;

public class XMFamilyDialog implements XMInitListener, View.OnClickListener, View.OnLongClickListener {
	private View mLayout;
	private Dialog mDlg;
	private DialogInterface.OnDismissListener mDismissLs;
	private View.OnClickListener mClickLs;
	private View.OnLongClickListener mLongClickLs;
	private Context mContext;
	protected ViewHolder mXMDlgHolder;

	public XMFamilyDialog(Context context) {
		mContext = context;

		// Both calls are overridable and run before any subclass constructor body, so fields a
		// subclass assigns after super(context) are still unset while they run.
		initLayout(mContext);
		initData();
	}

	@Override
	public void initLayout(Context context) {
		mDlg = new Dialog(mContext, R.style.XMDialogStyle);
		mXMDlgHolder = new ViewHolder();
		mLayout = LayoutInflater.from(mContext).inflate(R.layout.xmfamily_layout, null);
		mXMDlgHolder.content = (ScrollView) mLayout.findViewById(R.id.content);
		mXMDlgHolder.content.setOnLongClickListener(this);
		mXMDlgHolder.content_fl = (FrameLayout) mLayout.findViewById(R.id.content_fl);
		mXMDlgHolder.title_tv = (TextView) mLayout.findViewById(R.id.title);
		mXMDlgHolder.left_btn = (Button) mLayout.findViewById(R.id.left_btn);
		mXMDlgHolder.left_btn.setOnClickListener(this);
		mXMDlgHolder.right_btn = (Button) mLayout.findViewById(R.id.right_btn);
		mXMDlgHolder.right_btn.setOnClickListener(this);
		mXMDlgHolder.prompt_cb = (CheckBox) mLayout.findViewById(R.id.prompt_check);
		mXMDlgHolder.prompt_cb.setOnClickListener(this);
		mXMDlgHolder.prompt_cb.setChecked(false);
		mXMDlgHolder.close_iv = (ImageView) mLayout.findViewById(R.id.prompt_close);
		mXMDlgHolder.close_iv.setOnClickListener(this);
		mXMDlgHolder.line_tv = (TextView) mLayout.findViewById(R.id.line);

		mDlg.setContentView(mLayout);

		// The wrapped listener is looked up at dismiss time, so setOnDismissListener may be called
		// after construction, as WelcomeOperationDlg does in initData.
		mDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mDismissLs != null) {
					mDismissLs.onDismiss(dialog);
				}
				mDlg.dismiss();
			}
		});
	}

	@Override
	public void initData() {
	}

	/**
	 * The values go straight into the window's LayoutParams, so pixel sizes or constants such as
	 * WindowManager.LayoutParams.MATCH_PARENT are accepted.
	 */
	public void setLayout(int width, int height) {
		Window window = mDlg.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.height = height;
		lp.width = width;
		mDlg.getWindow().setAttributes(lp);
	}

	public void setContentView(View content) {
		// The ScrollView wins when both containers are visible; when neither is visible the view
		// is not added at all, so subclasses must make one visible before calling this.
		if (mXMDlgHolder.content.getVisibility() == View.VISIBLE) {
			mXMDlgHolder.content.addView(content);
        } else if(mXMDlgHolder.content_fl.getVisibility() == View.VISIBLE) {
            mXMDlgHolder.content_fl.addView(content);
        }
	}

	public void setTitle(CharSequence title) {
		mXMDlgHolder.title_tv.setText(title);
	}

	public void setTitle(int resId) {
		mXMDlgHolder.title_tv.setText(resId);
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDismissLs = listener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mClickLs = listener;
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		mLongClickLs = listener;
	}

	public void onShow() {
		// show, dismiss and isShowing act only when MyUtils.isTopActivity(mContext) returns true;
		// otherwise they do nothing, and isShowing reports false.
		if (MyUtils.isTopActivity(mContext)) {
			mDlg.show();
		}
	}

	public void onDismiss() {
		if (MyUtils.isTopActivity(mContext)) {
			mDlg.dismiss();
		}
	}

	public boolean isShowing() {
		return MyUtils.isTopActivity(mContext) ? mDlg.isShowing() : false;
	}

	public void setPromptCBShow(boolean bShow) {
		if (bShow) {
			mXMDlgHolder.prompt_cb.setVisibility(View.VISIBLE);
		} else {
			mXMDlgHolder.prompt_cb.setVisibility(View.GONE);
		}
	}

	public boolean isPromptCBShowing() {
		return mXMDlgHolder.prompt_cb.getVisibility() == View.VISIBLE;
	}

	public boolean isPromptCBChecked() {
		// A hidden checkbox counts as unchecked, whatever its checked state.
		return isPromptCBShowing() ? mXMDlgHolder.prompt_cb.isChecked() : false;
	}

	/**
	 * Views of the shared layout, filled by initLayout; subclasses toggle their visibility to pick
	 * a dialog shape.
	 */
	class ViewHolder {
		ScrollView content;
		FrameLayout content_fl;
        TextView title_tv;
        TextView line_tv;
        Button left_btn;
        Button right_btn;
        CheckBox prompt_cb;
        ImageView close_iv;
    }

	@Override
	public void onClick(View v) {
		// Both buttons go to the same listener, which tells them apart by v.getId(). The close
		// icon dismisses directly, and checkbox clicks fall to default, so the click only toggles
		// the checkbox.
		switch (v.getId()) {
			case R.id.left_btn:
				if (mClickLs != null) {
					mClickLs.onClick(v);
				}
				break;
			case R.id.right_btn:
				if (mClickLs != null) {
					mClickLs.onClick(v);
				}
				break;
			case R.id.prompt_close:
				mDlg.dismiss();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (mLongClickLs != null) {
			mLongClickLs.onLongClick(v);
		}
		// Returns false even after forwarding, so the long click is not consumed.
		return false;
	}

	/**
	 * Returns -1 only when the view exists but is not a text view; an id not found in the layout
	 * still returns 0.
	 */
	public int SetValue(int viewId, byte[] value) {
		int nRet = 0;
		View view = mLayout.findViewById(viewId);
		if (view != null) {
			if ((view instanceof TextView) || (view instanceof EditText)) {
				TextView text = (TextView) view;
				text.setText(G.ToString(value));
			} else {
				nRet = -1;
				System.err.println("SetIntValue:" + viewId);
			}
		}
		return nRet;
	}

	/**
	 * Same return rules as the byte[] form; Button is also a TextView, so any text-bearing view is
	 * accepted.
	 */
	public int SetValue(int viewId, String value) {
		int nRet = 0;
		View view = mLayout.findViewById(viewId);
		if (view != null) {
			if ((view instanceof TextView) || (view instanceof EditText)
					|| (view instanceof Button)) {
				TextView text = (TextView) view;
				text.setText(value);
			} else {
				nRet = -1;
				System.err.println("SetIntValue:" + viewId);
			}
		}
		return nRet;
    }

	public int SetValue(int viewId, boolean value) {
		// true maps to 1, which the int form treats as checked for a CheckBox.
		return SetValue(viewId, value ? 1 : 0);
	}

	public int SetValue(int viewId, int value) {
		int nRet = 0;
		View view = mLayout.findViewById(viewId);
		if (view != null) {
			// EditText is tested first, and a CheckBox is not an EditText, so it reaches its own
			// branch. A Spinner needs an int[] tag that maps item positions to values: with tag
			// {10, 20, 30}, value 20 selects position 1, and a value not in the tag leaves the
			// selection unchanged.
			if ((view instanceof EditText)) {
				EditText edit = (EditText) view;
				edit.setText(String.valueOf(value));
			} else if (view instanceof CheckBox) {
				CheckBox cb = (CheckBox) view;
				cb.setChecked(value == 1);
			} else if (view instanceof SeekBar) {
				SeekBar seek = (SeekBar) view;
				seek.setProgress(value);
			} else if (view instanceof Spinner) {
				Spinner spinner = (Spinner) view;
				Object tag = view.getTag();
				if (tag != null && tag instanceof int[]) {
					int[] values = (int[]) tag;
					for (int i = 0; i < values.length; i++) {
						if (value == values[i]) {
							spinner.setSelection(i);
							break;
						}
					}
				}
			} else {
				nRet = -1;
				System.err.println("SetIntValue:" + viewId);
			}
		}
		return nRet;
	}

	/**
	 * Returns 0 for a missing view, an unsupported type, a Spinner without an int[] tag, or an
	 * EditText whose text is not an integer, so a real zero cannot be told apart from these cases.
	 */
	public int GetIntValue(int viewId) {
		int nRet = 0;
		View view = mLayout.findViewById(viewId);
		if (view != null) {
			if ((view instanceof EditText)) {
				EditText edit = (EditText) view;
				// Empty or non-numeric text reads as 0.
				try {
					nRet = Integer.valueOf(edit.getText().toString());
				} catch (NumberFormatException e) {
					nRet = 0;
				}
			} else if (view instanceof CheckBox) {
				CheckBox cb = (CheckBox) view;
				nRet = cb.isChecked() ? 1 : 0;
			} else if (view instanceof SeekBar) {
				SeekBar seek = (SeekBar) view;
				nRet = seek.getProgress();
			} else if (view instanceof Spinner) {
				Spinner spinner = (Spinner) view;
				Object tag = view.getTag();
				if (tag != null && tag instanceof int[]) {
					int[] values = (int[]) tag;
					// Reverse of the Spinner case in SetValue: the selected position indexes the
					// tag, so position 2 with tag {10, 20, 30} yields 30.
					nRet = values[spinner.getSelectedItemPosition()];
				}
			} else {
				System.err.println("GetIntValue:" + viewId);
			}
		}
		return nRet;
	}

	/**
	 * Unlike the int form, this does not read Spinners. Missing or unsupported views give an empty
	 * string, and a CheckBox gives "1" or "0".
	 */
	public String GetStringValue(int viewId) {
		String strValue = "";
		View view = mLayout.findViewById(viewId);
		if (view == null) {
			strValue = "";
		} else if ((view instanceof EditText)) {
			EditText edit = (EditText) view;
			strValue = edit.getText().toString();
		} else if (view instanceof CheckBox) {
			CheckBox cb = (CheckBox) view;
			strValue = cb.isChecked() ? "1" : "0";
		} else if (view instanceof SeekBar) {
			SeekBar seek = (SeekBar) view;
			strValue = seek.getProgress() + "";
		} else {
			System.err.println("GetStringValue:" + viewId);
		}
		return strValue;
	}

	public int GetValue(int viewId, byte[] pRet) {
		String value = GetStringValue(viewId);
		// String.getBytes() encodes with the platform default charset before G.SetValue receives
		// the bytes, and G.SetValue's return value is passed through.
		return G.SetValue(pRet, value.getBytes());
	}

	public void SetEnable(int viewId, boolean enabled) {
		View view = mLayout.findViewById(viewId);
		if (view != null) {
			view.setEnabled(enabled);
		}
	}
}
