package com.zenviro.trader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.message.TraderEnums;

/**
 * The launcher entry: it plays the loader's part, choosing the style (Default for the code_geg
 * company, Style1 for the others), resetting the started count and starting MainActivity with
 * KeyFlag = FLAG_START, then it finishes.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TraderSetting.setTraderMobileStyle(LoginActivity.isCompanyGeg()
                ? TraderEnums.TraderMobileStyle.Default : TraderEnums.TraderMobileStyle.Style1);
        TraderApplication.getTrader().setStartedCount(0);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.KEY_FLAG, MainActivity.FLAG_START);
        startActivity(intent);
        finish();
    }
}
