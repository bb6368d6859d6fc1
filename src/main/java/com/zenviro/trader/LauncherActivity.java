package com.zenviro.trader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher entry: it plays the loader's part, resetting the started count and starting
 * MainActivity with KeyFlag = FLAG_START, then it finishes.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TraderApplication.getTrader().setStartedCount(0);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.KEY_FLAG, MainActivity.FLAG_START);
        startActivity(intent);
        finish();
    }
}
