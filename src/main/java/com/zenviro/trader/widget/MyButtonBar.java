package com.zenviro.trader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A row of buttons of which one is chosen at a time (the chosen one is in the selected state).
 * The buttons are the bar's Button children, in layout order. A tap chooses the tapped button
 * and reports its position to the OnChildButtonClickListener.
 */
public class MyButtonBar extends LinearLayout {

	public interface OnChildButtonClickListener {
		void onClick(int position);
	}

	private Button[] mButtons = null;
	private int mSelectedIndex = -1;
	private OnChildButtonClickListener mOnChildButtonClickListener = null;

	public MyButtonBar(Context context) {
		super(context);
	}

	public MyButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initButtons();
	}

	private void initButtons() {
		ArrayList<Button> buttons = new ArrayList<Button>();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof Button) {
				buttons.add((Button) child);
			}
		}
		mButtons = buttons.toArray(new Button[buttons.size()]);
		for (int i = 0; i < mButtons.length; i++) {
			final int position = i;
			mButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelectedIndex(position);
					if (mOnChildButtonClickListener != null) {
						mOnChildButtonClickListener.onClick(position);
					}
				}
			});
		}
		setSelectedIndex(mSelectedIndex);
	}

	/**
	 * Takes up the current Button children and chooses the one at selectedIndex.
	 */
	public void setMyButtonBar(int selectedIndex) {
		mSelectedIndex = selectedIndex;
		initButtons();
	}

	public Button[] getButtons() {
		if (mButtons == null) {
			initButtons();
		}
		return mButtons;
	}

	private void setSelectedIndex(int selectedIndex) {
		mSelectedIndex = selectedIndex;
		for (int i = 0; i < mButtons.length; i++) {
			mButtons[i].setSelected(i == selectedIndex);
		}
	}

	public void setOnChildButtonClickListener(OnChildButtonClickListener listener) {
		mOnChildButtonClickListener = listener;
	}
}
