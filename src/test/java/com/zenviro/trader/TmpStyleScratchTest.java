package com.zenviro.trader;

import static org.junit.Assert.*;

import android.app.ActionBar;
import android.content.Intent;

import com.zenviro.trader.activity.TabTraderPhoneActivity;
import com.zenviro.trader.message.AppSetting;
import com.zenviro.trader.message.TraderEnums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmpStyleScratchTest extends AppTestBase {
    @Test
    public void styles() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Intent main = login("demo", "demo123");
        TraderSetting.setTraderMobileStyle(TraderEnums.TraderMobileStyle.Default);
        TabTraderPhoneActivity a = Robolectric.buildActivity(TabTraderPhoneActivity.class, main).setup().get();
        ActionBar bar = a.getActionBar();
        System.out.println("DEFAULT title=" + bar.getTitle() + " opts=" + bar.getDisplayOptions());
        java.lang.reflect.Field f = AppSetting.class.getDeclaredField("companyCode");
        f.setAccessible(true);
        f.set(TraderSetting.getInstance().getAppSetting(), "code_geg");
        a = Robolectric.buildActivity(TabTraderPhoneActivity.class, main).setup().get();
        bar = a.getActionBar();
        System.out.println("GEG opts=" + bar.getDisplayOptions() + " showTitle=" + ((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0) + " logo=" + ((bar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0));
        TraderSetting.setTraderMobileStyle(TraderEnums.TraderMobileStyle.Style1);
        a = Robolectric.buildActivity(TabTraderPhoneActivity.class, main).setup().get();
        System.out.println("STYLE1 opts=" + a.getActionBar().getDisplayOptions());
    }
}
