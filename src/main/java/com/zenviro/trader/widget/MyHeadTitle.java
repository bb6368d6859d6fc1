/*
 * Header bar that paints its background and the text colours of its title, back button, right
 * button and overflow label from MyTheme. A viewStyle layout attribute, read in the constructor,
 * selects an alternative background, but only outside the default style and only when it equals
 * OTHER. The painting runs once from the constructor and again after inflation, so the children
 * are coloured once they exist.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;

public class MyHeadTitle extends FrameLayout {
	
	// View Type
	public static final int NORMAL = 0;
	/**
	 * Of these values only OTHER changes the behaviour of this class.
	 */
	public static final int DEF = 1;
	public static final int OTHER = 2;
	public static final int STYLE3 = 3;
	public static final int STYLE4 = 4;
	/**
	 * Stays -1 until the attribute is read; the second init call passes null attributes, so the
	 * constructor's value is kept.
	 */
	private int mStyle = -1;
	
    public MyHeadTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(attrs);
    }
        
    public MyHeadTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * The children inflated inside the view exist only from here, so the head colours are
     * applied to them again.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.init(null);
    }

    /**
     * Runs from the constructor, and from onFinishInflate without attributes. Any exception is
     * only printed, so inflation of the enclosing layout carries on.
     */
    private void init(AttributeSet attrs) {
    	try{
    		if (attrs != null) {
    			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.myView, 0, 0);
    			mStyle = a.getInt(R.styleable.myView_viewStyle, -1);
    			a.recycle();
    		}
			
			// In the default style the background ignores mStyle; apart from that, both branches
			// apply the same colours and title shadow.
			if (TraderSetting.IsDefaultStyle()) {
				ViewHelper.setViewBgDrawable(this, MyTheme.getHeadBgDrawable());
				TextView titleText = (TextView) findViewById(R.id.text_title);
				int headTextColor = MyTheme.getHeadTextColor();
				ViewHelper.setViewTextColor(titleText, headTextColor);
		        MyTheme.setHeadTextShadowColor(titleText);
		        ViewHelper.setViewTextColor(findViewById(R.id.button_headback), headTextColor);
				ViewHelper.setViewTextColor(findViewById(R.id.button_right), headTextColor);
				TextView text_moreoverflow = (TextView) findViewById(R.id.text_moreoverflow);
				ViewHelper.setViewTextColor(text_moreoverflow, headTextColor);
			} else {
				if (mStyle == OTHER) {
					ViewHelper.setViewBgDrawable(this, MyTheme.getHeadTitleDrawable(OTHER));
				} else {
					ViewHelper.setViewBgDrawable(this, MyTheme.getHeadBgDrawable());
				}
				TextView titleText = (TextView) findViewById(R.id.text_title);
				int headTextColor = MyTheme.getHeadTextColor();
				ViewHelper.setViewTextColor(titleText, headTextColor);
			    MyTheme.setHeadTextShadowColor(titleText);
			    ViewHelper.setViewTextColor(findViewById(R.id.button_headback), headTextColor);
				ViewHelper.setViewTextColor(findViewById(R.id.button_right), headTextColor);
				ViewHelper.setViewTextColor(findViewById(R.id.text_moreoverflow), headTextColor);
			}
    	} catch(Throwable e){
    		e.printStackTrace();
    	}
		
    }
}
