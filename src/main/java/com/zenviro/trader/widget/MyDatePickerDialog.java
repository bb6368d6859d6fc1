package com.zenviro.trader.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * The date picker dialog used from Android 7.0 on (MyDialogHelper gives it a Holo dialog theme):
 * the date is picked on spinners alone, without the calendar view. The limits are set on
 * getDatePicker() by the caller; OK reports the picked date through the listener.
 */
public class MyDatePickerDialog extends DatePickerDialog {

	public MyDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		super(context, listener, year, monthOfYear, dayOfMonth);
		DatePicker datePicker = getDatePicker();
		datePicker.setCalendarViewShown(false);
		datePicker.setSpinnersShown(true);
	}
}
