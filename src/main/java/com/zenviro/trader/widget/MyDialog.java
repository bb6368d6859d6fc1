package com.zenviro.trader.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenviro.trader.R;

/**
 * A message dialog with one confirm button. A subclass gives the message and what OK does; the
 * title is the app name unless getTitle says otherwise (null: no title). createDialog builds
 * the dialog once; show() shows it with the current message and check() keeps a shown dialog in
 * step with the message (it closes when there is none left).
 */
public abstract class MyDialog {

	private AlertDialog mDialog = null;

	public String getTitle(Context context) {
		return context.getString(R.string.app_name);
	}

	public abstract String getMsg();

	public abstract void onOkClick();

	public Dialog createDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String title = getTitle(context);
		if (title != null) {
			builder.setTitle(title);
		}
		// The message view exists only when the dialog is built with a message, so an empty one
		// is given here for a later setMessage.
		String msg = getMsg();
		builder.setMessage(msg != null ? msg : "");
		builder.setPositiveButton(R.string.PlacingConfrimation_Confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onOkClick();
			}
		});
		mDialog = builder.create();
		return mDialog;
	}

	/**
	 * Needs createDialog first. The message is read again on every call.
	 */
	public void show() {
		if (mDialog == null) {
			return;
		}
		String msg = getMsg();
		mDialog.setMessage(msg != null ? msg : "");
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	/**
	 * A shown dialog takes the current message, or closes when the message is empty.
	 */
	public void check() {
		if (mDialog == null || !mDialog.isShowing()) {
			return;
		}
		String msg = getMsg();
		if (msg == null || msg.length() == 0) {
			mDialog.dismiss();
		} else {
			mDialog.setMessage(msg);
		}
	}
}
