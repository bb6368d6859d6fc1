/*
 * Dialog-styled activity telling the user to log in again, with idle-timeout text when the
 * launching intent's "IsLogoutForTimeout" extra is true. Pressing confirm, or the activity
 * stopping for any reason, calls reLogin, which finishes the app's activity control and starts
 * LoginActivity. isReloginStarted keeps the login screen from being started twice by one instance.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.util.TraderFunc;

public class AlertReLoginActivity extends Activity
{
    private final String TAG = "AlertReLoginActivity";
    private boolean isReloginStarted = false;
    private boolean IsLogoutForTimeout = false;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
    	if(TraderFunc.checkAndResetLanguageIfNeed(this))
    	{
    		Log.d(TAG, "been Reset Language");
    	}

        IsLogoutForTimeout = this.getIntent().getBooleanExtra("IsLogoutForTimeout", false);
        Log.d(TAG, " onCreate () IsLogoutForTimeout =" + IsLogoutForTimeout);
        setContentView(R.layout.activity_dialog_relogin);
        // setFinishOnTouchOutside exists only from API 11; it keeps a touch outside the dialog
        // from closing it without a relogin.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT)
        {
            setFinishOnTouchOutside(false);
        }
        InitView();
    }
    
    protected void onResume()
    {
    	super.onResume();
    	
        // Cancels the TaskFeedback instance obtained with these arguments each time the dialog
        // comes to the front.
        TaskFeedback.getInstance(1, this).cancel();

    }

    private void InitView()
    {
        setTitle(R.string.surePlaceConfirmation);
        Button btnConfirm = (Button) findViewById(R.id.button_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // finish runs first, but reLogin sets the flag before onStop fires, so the onStop
                // call does not start a second login.
                AlertReLoginActivity.this.finish();
                AlertReLoginActivity.this.reLogin();
            }
        });
        
        if(IsLogoutForTimeout){
        	this.setTitle(R.string.Information);
        	
        	TextView text_label = (TextView)this.findViewById(R.id.text_label);
        	text_label.setText(R.string.Prompt_TraderIdleTimeout);
        }
    }
    
    @SuppressLint("NewApi")
    private void reLogin(){
        if (!isReloginStarted)
        {
            Log.d(TAG, " reLogin() ()");
            TraderApplication.getTrader().getActCtl().finish();
            // FLAG_ACTIVITY_CLEAR_TOP is set only on API 11 and above; it drops activities above
            // an existing LoginActivity in the task.
            Intent intent =new Intent(TraderApplication.getTrader().mAppContext, LoginActivity.class);
            if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT)
            {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            startActivity(intent);
            isReloginStarted = true;
        }
    }

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, " onStop()");
		// Leaving the dialog by Back or Home still sends the user to login.
		reLogin();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, " onDestroy()");
	}
}
