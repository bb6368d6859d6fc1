package com.zenviro.trader.style;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.widget.MyDetailButton;

/**
 * Applies backgrounds, text colours and the detail-button content to views. A null view is
 * left alone.
 */
public class ViewHelper {

	public static void setViewBgDrawable(View view, Drawable drawable) {
		if (view != null) {
			view.setBackground(drawable);
		}
	}

	/**
	 * Only text views (buttons included) take a text colour.
	 */
	public static void setViewTextColor(View view, int color) {
		if (view instanceof TextView) {
			((TextView) view).setTextColor(color);
		}
	}

	/**
	 * Gives a detail button its content once: the label (detailButton_text1) on the left and the
	 * value (detailButton_text2) on the right; in mobile Style2 the value sits between a down
	 * (imageButton_down) and an up (imageButton_up) arrow. A button that already holds a
	 * detailButton_text2 keeps its children. The OTHER style takes the content-bar background,
	 * every other style the list-row background.
	 */
	public static void setDetailButton(MyDetailButton button, int style) {
		if (button == null) {
			return;
		}
		setViewBgDrawable(button, style == MyDetailButton.OTHER ? MyTheme.getContentBarDrawable() : MyTheme.getListLikeItemBg());
		if (button.findViewById(R.id.detailButton_text2) != null) {
			return;
		}
		Context context = button.getContext();
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		button.setPadding(padding, padding, padding, padding);
		int textColor = MyTheme.getNormalTextColor();

		TextView text1 = new TextView(context);
		text1.setId(R.id.detailButton_text1);
		text1.setTextColor(textColor);
		text1.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);
		button.addView(text1, lp1);

		TextView text2 = new TextView(context);
		text2.setId(R.id.detailButton_text2);
		text2.setTextColor(textColor);
		text2.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.CENTER_VERTICAL);

		if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2) {
			ImageButton up = new ImageButton(context);
			up.setId(R.id.imageButton_up);
			up.setImageResource(android.R.drawable.arrow_up_float);
			RelativeLayout.LayoutParams lpUp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lpUp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpUp.addRule(RelativeLayout.CENTER_VERTICAL);
			button.addView(up, lpUp);

			lp2.addRule(RelativeLayout.LEFT_OF, R.id.imageButton_up);
			button.addView(text2, lp2);

			ImageButton down = new ImageButton(context);
			down.setId(R.id.imageButton_down);
			down.setImageResource(android.R.drawable.arrow_down_float);
			RelativeLayout.LayoutParams lpDown = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lpDown.addRule(RelativeLayout.LEFT_OF, R.id.detailButton_text2);
			lpDown.addRule(RelativeLayout.CENTER_VERTICAL);
			button.addView(down, lpDown);
		} else {
			lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			button.addView(text2, lp2);
		}
	}
}
