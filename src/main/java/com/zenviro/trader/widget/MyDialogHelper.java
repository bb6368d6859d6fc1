/*
 * Static helpers that build Android dialogs: plain alerts with optional title, message, confirm
 * and cancel buttons, a list dialog fed by MySpinnerAdapter, and a date picker.
 * getAndShowAlertDialog shows its dialog before returning it. getDropListDialog and
 * getDatePickerDialog only build theirs and leave showing to the caller, while the
 * showDatePickerDialog overloads build and show in one call. Button labels come from string
 * resources.
 */
package com.zenviro.trader.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.Calendar;

public class MyDialogHelper {

	public static boolean isShow = true;

	/**
	 * Show Dialog
	 * 
	 * @param context
	 * @param msg
	 */
	public static void showDialog(Context context, String msg) {
		getAndShowAlertDialog(context, null, msg, true).show();
	}
	
    /**
     * Show dialog
     * 
     * @param context
     * @param msg
     */
    public static void showNotifyDialog(Context context, final String msg)
    {
        // Anonymous MyDialog with no title, the given message and an OK action that does nothing.
        MyDialog mDialog = new MyDialog()
        {
            public String getTitle(Context context)
            {
                return null;
            }

            public String getMsg()
            {
                return msg;
            }

            public void onOkClick()
            {
            }
        };

        mDialog.createDialog(context).show();
    }
	
	
	public static AlertDialog getAndShowAlertDialog(Context context,
			String title, String message, boolean confirmButton) {
		// Adds only a confirm button; its no-op listener means a click just closes the dialog.
		return getAndShowAlertDialog(context, title, message, confirmButton,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}, false);
	}

	/**
	 * Each part is added only when given, so a null title or message is skipped. The cancel button
	 * has no listener, so clicking it only closes the dialog. The dialog is already showing when
	 * it is returned.
	 */
	public static AlertDialog getAndShowAlertDialog(Context context,
			String title, String message, boolean confirmButton,
			DialogInterface.OnClickListener listener, boolean cancelButton) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null)
			builder.setTitle(title);
		if (message != null)
			builder.setMessage(message);
		if (confirmButton)
			builder.setPositiveButton(R.string.PlacingConfrimation_Confirm,
					listener);
		if (cancelButton)
			builder.setNegativeButton(R.string.Cancel, null);

		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	public static Dialog getDropListDialog(Context context,
			ArrayList<String> item,
			DialogInterface.OnClickListener itemClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Items are shown with layout_myspinner and layout_spinner_item; a tap calls
		// itemClickListener with the item's index as which.
		ArrayAdapter<String> adapter = MySpinnerAdapter.newInstance(context,
				R.layout.layout_myspinner, item);
		adapter.setDropDownViewResource(R.layout.layout_spinner_item);

		builder.setAdapter(adapter, itemClickListener);

		return builder.create();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static AlertDialog getDatePickerDialog(Context context,
			DatePickerDialog.OnDateSetListener dateSetListener, Calendar date,
			final DialogInterface.OnClickListener dialogClickListener,
			boolean calendarViewShown, long maxDate, long minDate) {
		// Stays null if construction throws; the catch logs the error and the method returns null,
		// which showDatePickerDialog checks before showing.
		Dialog dialog = null;
		try {
			Context c = context;
			int apiLevel = TraderFunc.getAndroidBuildApiLevel();
			// From API 24 the picker is a MyDatePickerDialog built on a Holo Light dialog theme;
			// calendarViewShown is not applied on this branch.
			if (apiLevel >= 24) {
				// ... for SDK >= 24 (Android 7.0)
				c = new ContextThemeWrapper(context,
						android.R.style.Theme_Holo_Light_Dialog);
				DatePickerDialog datePickerDialog = new MyDatePickerDialog(c,
						dateSetListener, date.get(Calendar.YEAR),
						date.get(Calendar.MONTH), date.get(Calendar.DATE)) {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs the default button handling first, then passes the same dialog and
						// button to the caller's listener, if one was given.
						super.onClick(dialog, which);
						if (dialogClickListener != null) {
							dialogClickListener.onClick(dialog, which);
						}
					}
				};
				// A limit of 0 or below means no limit; for example, maxDate 0 leaves the picker
				// open-ended.
				if (maxDate > 0) {
					datePickerDialog.getDatePicker().setMaxDate(maxDate);
				}
				if (minDate > 0) {
					datePickerDialog.getDatePicker().setMinDate(minDate);
				}
				dialog = datePickerDialog;
			} else {
				// Calendar.MONTH is zero-based, which is what DatePickerDialog expects.
				DatePickerDialog datePickerDialog = new DatePickerDialog(c,
						dateSetListener, date.get(Calendar.YEAR),
						date.get(Calendar.MONTH), date.get(Calendar.DATE)) {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						super.onClick(dialog, which);
						if (dialogClickListener != null) {
							dialogClickListener.onClick(dialog, which);
						}
					}
				};
				dialog = datePickerDialog;
				// DatePicker settings need API 11 (HONEYCOMB); older devices get the picker with
				// its defaults.
				if (Build.VERSION_CODES.HONEYCOMB <= apiLevel) {
					datePickerDialog.getDatePicker().setCalendarViewShown(
							calendarViewShown);
					if (maxDate > 0) {
						datePickerDialog.getDatePicker().setMaxDate(maxDate);
					}
					if (minDate > 0) {
						datePickerDialog.getDatePicker().setMinDate(minDate);
					}
				}
			}
		} catch (Exception ex) {
			TraderLog.e("MyDialogHelper", "getDatePickerDialog", ex);
		}
		// DatePickerDialog is an AlertDialog subclass, so the cast holds on both branches.
		return (AlertDialog) dialog;
	}

	public static void showDatePickerDialog(Context context,
			DatePickerDialog.OnDateSetListener dateSetListener, Calendar date,
			final DialogInterface.OnClickListener dialogClickListener,
			boolean calendarViewShown, long maxDate, long minDate) {
		AlertDialog dialog = getDatePickerDialog(context, dateSetListener, date,
				dialogClickListener, calendarViewShown, maxDate, minDate);
		if (dialog != null) {
			dialog.show();
		}
	}

	public static void showDatePickerDialog(Context context,
			DatePickerDialog.OnDateSetListener dateSetListener, Calendar date,
			final DialogInterface.OnClickListener dialogClickListener) {
		// Defaults to no calendar view and no date limits.
		showDatePickerDialog(context, dateSetListener, date,
				dialogClickListener, false, 0, 0);
	}
}
