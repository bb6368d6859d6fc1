/*
 * Styles the window background and action bar of a menu-based activity while it is created,
 * picking one of three header looks. With the default style, the company code compared here gets a
 * logo header, and other codes get a text title of the account's organization name. That title is
 * coloured by the theme and embossed if the theme supplies a shadow span. The old head-title style
 * gives the same text title, and any other style shows a logo header with the standard menu
 * button. The styling runs inside a catch, so a failure is only logged and the activity keeps its
 * base setup.
 */
package com.zenviro.trader.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.MaskFilterSpan;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.ActionMenuPresenter;
import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.widget.MyHeadTitle;

public class TabTraderPhoneActivity extends MenuTraderActivity implements IMyBroadcastReceiverRegister {
	final static String TAG = "TabTraderPhoneActivity";
	/**
	 * Set only on the default-style path; otherwise it stays an empty string.
	 */
	private String _companyCode = "";
	public TabTraderPhoneActivity() {
		super(R.string.app_name);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// For non-default styles the overflow menu is switched to its light variant before the
    	// base activity is created.
    	if (!TraderSetting.IsDefaultStyle()) {
    		ActionMenuPresenter.setActionMenuOverflowDarkLight("Light");
    	}
        super.onCreate(savedInstanceState);
        try{
            getWindow().setBackgroundDrawable(MyTheme.getLightBgDrawable());
            ActionBar actionBar = getSupportActionBar();
            if (TraderSetting.IsDefaultStyle()) {
                _companyCode = TraderSetting.getInstance().getAppSetting().getCompanyCode();
                // The null check comes first, so a missing company code falls through to the
                // text-title header.
                if (_companyCode != null && _companyCode.equalsIgnoreCase("code_geg")) {
                    actionBar.setBackgroundDrawable(MyTheme.getHeadTitleDrawable(MyHeadTitle.DEF));
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setLogo(R.drawable.menu_button_geg);
                } else {
                    actionBar.setBackgroundDrawable(MyTheme.getHeadBgDrawable());
                    String organizationName = TraderApplication.getTrader().getAccount().getOrganizationName();
                    // On this path, a null or empty organization name falls back to the app_name
                    // string.
                    SpannableString titleSpannableString = new SpannableString(MyStringHelper.isNullOrEmpty(organizationName) ? getText(R.string.app_name) : organizationName);
                    ForegroundColorSpan span1 = new ForegroundColorSpan(MyTheme.getHeadTextColor());
                    // The colour span covers the whole title from 0 to its length;
                    // INCLUSIVE_EXCLUSIVE extends it over text inserted at the start.
                    titleSpannableString.setSpan(span1, 0, titleSpannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    // The theme may return null, in which case the title keeps only its colour.
                    MaskFilterSpan embossMaskFilterSpan = MyTheme.getHeadTextShadowSpan();
                    if (embossMaskFilterSpan != null)
                    {
                        titleSpannableString.setSpan(embossMaskFilterSpan, 0, titleSpannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    actionBar.setTitle(titleSpannableString);
                }
            } else if (MyTheme.isUseOldHeadTitleStyle()) {
                actionBar.setBackgroundDrawable(MyTheme.getHeadBgDrawable());
                String organizationName = TraderApplication.getTrader().getAccount().getOrganizationName();
                // Here only a null name falls back to app_name; an empty name gives an empty
                // title.
                SpannableString titleSpannableString = new SpannableString(organizationName == null ? getText(R.string.app_name) : organizationName);
                ForegroundColorSpan span1 = new ForegroundColorSpan(MyTheme.getHeadTextColor());
                titleSpannableString.setSpan(span1, 0,titleSpannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                MaskFilterSpan embossMaskFilterSpan = MyTheme.getHeadTextShadowSpan();
                if (embossMaskFilterSpan!= null)
                {
                    titleSpannableString.setSpan(embossMaskFilterSpan, 0,titleSpannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                actionBar.setTitle(titleSpannableString);
            } else {
                // Logo-only header: the title is hidden and the menu_button drawable is shown as
                // the logo.
                actionBar.setBackgroundDrawable(MyTheme.getHeadTitleDrawable(MyHeadTitle.DEF));
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setLogo(R.drawable.menu_button);
                MaskFilterSpan embossMaskFilterSpan = MyTheme.getHeadTextShadowSpan();
                if (embossMaskFilterSpan!= null)
                {
                    SpannableString titleSpannableString = new SpannableString(TraderApplication.getTrader().getAccount().getOrganizationName());

                    titleSpannableString.setSpan(embossMaskFilterSpan, 0,titleSpannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }            
            }
        }
        catch(Exception ex)
    {
        // Any exception from the theme, account or action bar lands here, and the activity
        // continues with whatever styling was applied before it.
        Log.e(TAG, "onCreate", ex);
    }
    }
    


}
