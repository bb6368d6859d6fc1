/*
 * Compound view with two text labels and, in the Style2 mobile style, optional up and down arrow
 * buttons. The style read from layout attributes is passed to ViewHelper.setDetailButton, and
 * child views are then looked up by id. In Style2 with both arrows present, clicks go through the
 * second label rather than the whole layout. Text accessors act on the second label and do nothing
 * when it is absent.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.ViewHelper;

public class MyDetailButton extends RelativeLayout {
	
	private TextView mTextView1;
	private TextView mTextView2;
	private ImageButton mUpButton = null;
	private ImageButton mDownButton = null;
	
	public static final int NORMAL = 0;
	public static final int DEF = 1;
	public static final int OTHER = 2;
	public static final int STYLE3 = 3;
	public static final int STYLE4 = 4;
	private int mStyle = NORMAL;

	/**
	 * Initialize the widget
	 */
	public MyDetailButton(Context context){
		super(context);
		initWidget();
	}
	

	public MyDetailButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.myView, 0, 0);
			// Without the viewStyle attribute the style becomes -1; with no attribute set at all
			// it stays NORMAL.
			mStyle = a.getInt(R.styleable.myView_viewStyle, -1);
			a.recycle();
		}
		initWidget();
	}

	private void initWidget(){
		ViewHelper.setDetailButton(this, mStyle);
		mTextView1 = (TextView) findViewById(R.id.detailButton_text1);
		mTextView2 = (TextView) findViewById(R.id.detailButton_text2);
		// Arrow buttons are cached here only in Style2, and only when the up button exists.
		if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2) {
			View upButton = findViewById(R.id.imageButton_up);
			if (upButton != null) {
				mUpButton = (ImageButton) upButton;
				mDownButton = (ImageButton) findViewById(R.id.imageButton_down);
			}
		}
	}

	@Override
	public void setOnClickListener(final OnClickListener l) {
		if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2) {
			if (mUpButton != null && mDownButton != null) {
				// The listener receives this widget, not the label, so callers get the same view
				// as with a plain click.
				mTextView2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						l.onClick(MyDetailButton.this);
					}
				});
			} else {
				super.setOnClickListener(l);
			}
		} else {
			super.setOnClickListener(l);
		}
	}
	
	@Override
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		// The second label follows the enabled state only outside the default style; the arrows
		// follow it in any style whenever both are found, because the getters look them up lazily.
		if (!TraderSetting.IsDefaultStyle()) {
			if (this.getTextView2() != null) {
				mTextView2.setEnabled(isEnabled);
			}	
		}
		
			if (this.getUpButton() != null && this.getDownButton() != null){
				mDownButton.setEnabled(isEnabled);
				mUpButton.setEnabled(isEnabled);
			}
	}
	
	/**
	 * Looks the label up again if it was not found during initWidget.
	 */
	public TextView getTextView1(){
		if (mTextView1 == null){
			mTextView1 = (TextView) findViewById(R.id.detailButton_text1);
		}
		return mTextView1;
	}
	
	public TextView getTextView2(){
		if (mTextView2 == null){
			mTextView2 = (TextView) findViewById(R.id.detailButton_text2);
		}
		return this.mTextView2;
	}
	
	public ImageButton getUpButton(){
		if (mUpButton == null){
			View upButton = findViewById(R.id.imageButton_up);
			if (upButton != null)
				mUpButton = (ImageButton) upButton;
		}
		return this.mUpButton;
	}
	
	public ImageButton getDownButton(){
		if (mDownButton == null){
			View downButton = findViewById(R.id.imageButton_down);
			if (downButton != null)
				mDownButton = (ImageButton) downButton;
		}
		return mDownButton;
	}
	
	public CharSequence getText(){
		// Returns empty text when there is no second label.
		return this.getTextView2() != null ? mTextView2.getText() : "";
	}
	
	public void setText(int strid){
		if (this.getTextView2() != null)
			mTextView2.setText(strid);
	}
	
	public void setText(CharSequence text) {
		if (this.getTextView2() != null)
			mTextView2.setText(text);
	}
	
	public void setTextColor(int color){
		try {
			
			if (this.getTextView1() != null)
				this.getTextView1().setTextColor(color);
			
			if (this.getTextView2() != null)
				this.getTextView2().setTextColor(color);
			
		} catch (Exception e) {
			Log.e("MyDetailButton", "Init", e);
		}
	}
	
	/**
	 * Initialize the widget
	 */
	public void Init(){
		// Repeats initWidget, including the ViewHelper.setDetailButton call; failures are only
		// printed.
		try {
			
			this.initWidget();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
