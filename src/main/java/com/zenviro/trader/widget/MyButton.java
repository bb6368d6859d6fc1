package com.zenviro.trader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button of the app's own widget set; it behaves as the platform button.
 */
public class MyButton extends Button {

	public MyButton(Context context) {
		super(context);
	}

	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
