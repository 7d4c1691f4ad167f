/*
 * Builds and shows a modal prompt that has a message, an OK button and, in the two-listener form,
 * a cancel button. Both public overloads pass to one private builder, and the boolean it receives
 * decides whether the cancel button is shown. Each button closes the dialog first and then calls
 * its listener if one was given.
 */
package com.mobile.xmfamily.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mobile.xmfamily.R;

/**
 * 提示对话框: 一段提示文字,"确定"按钮,给出取消的监听时再加"取消"按钮。
 * 点击任一按钮先关闭对话框,再调用对应的监听(可以为null)。
 */
public class XMPromptDlg {

	/**
	 * Shows only the OK button, because bCancel is false and the cancel button is set to GONE.
	 */
	public static Dialog onShow(Context context, String prompt, View.OnClickListener okLs) {
		return onShow(context, prompt, okLs, null, false);
	}

	/**
	 * Shows the cancel button even when cancelLs is null, in which case a tap on it only closes
	 * the dialog.
	 */
	public static Dialog onShow(Context context, String prompt, View.OnClickListener okLs,
			View.OnClickListener cancelLs) {
		return onShow(context, prompt, okLs, cancelLs, true);
	}

	private static Dialog onShow(Context context, String prompt, final View.OnClickListener okLs,
			final View.OnClickListener cancelLs, boolean bCancel) {
		// Returns null without showing anything when there is no context or the Activity is
		// finishing, so callers must check the result for null before using it.
		if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
			return null;
		}
		final Dialog dlg = new Dialog(context, R.style.XMDialogStyle);
		// The layout is inflated with no parent, and setContentView below attaches it to the
		// dialog.
		View layout = LayoutInflater.from(context).inflate(R.layout.xmprompt_dlg_layout, null);
		((TextView) layout.findViewById(R.id.tv_dialog_tip)).setText(prompt);

		Button ok = (Button) layout.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the listener runs, so the listener can safely
				// open another dialog.
				dlg.dismiss();
				if (okLs != null) {
					okLs.onClick(v);
				}
			}
		});

		Button cancel = (Button) layout.findViewById(R.id.btn_cancel);
		if (bCancel) {
			cancel.setVisibility(View.VISIBLE);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					if (cancelLs != null) {
						cancelLs.onClick(v);
					}
				}
			});
		} else {
			// GONE hides the cancel button and also frees its space, so the OK button is the only
			// one laid out.
			cancel.setVisibility(View.GONE);
		}

		dlg.setContentView(layout);
		// Back and outside touches do not close the dialog, so only the two buttons can close it.
		dlg.setCancelable(false);
		dlg.show();
		return dlg;
	}
}
