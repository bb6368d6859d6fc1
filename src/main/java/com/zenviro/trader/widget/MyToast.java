package com.zenviro.trader.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast that shows its text beside a notice icon.
 */
public class MyToast {

	public static Toast makeTextWithIcon(Context context, int resId, int duration) {
		return makeTextWithIcon(context, context.getString(resId), duration);
	}

	/**
	 * The toast is made as a text toast (so its text stays the toast's text) and then given the
	 * icon-and-text view. It is returned unshown.
	 */
	public static Toast makeTextWithIcon(Context context, String text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundColor(0xCC333333);

		ImageView icon = new ImageView(context);
		icon.setImageResource(android.R.drawable.ic_dialog_info);
		layout.addView(icon);

		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(0xFFFFFFFF);
		textView.setPadding(padding / 2, 0, 0, 0);
		layout.addView(textView);

		toast.setView(layout);
		return toast;
	}
}
