/*
 * Runs the login screen. A view holder (a branded subclass when the configured company code
 * matches) builds the form and then posts MSG_VIEW_READY to the screen's main-thread handler,
 * which refreshes language, server bar and reset link. doLogin checks the input, blocks re-entry
 * with mIsLogining and runs the server login on a plain thread. That thread reports only through
 * mHandle, so onLoginSuccess and onLoginFailed both run on the UI thread. Success restarts the
 * service, opens the trading screen and finishes this one; failure stops the connection and
 * re-enables input.
 */
package com.zenviro.trader.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.Trader;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.TraderService;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.TraderVersion;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.AppControl;
import com.zenviro.trader.message.PathSetting;
import com.zenviro.trader.message.TraderCommonSettings;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyButtonBar;
import com.zenviro.trader.widget.MyDialogHelper;

/**
 * The login screen: user name and password, remember password, real/demo server. The view is
 * run by a ViewHolder (the company-branded LoginViewHolder_geg for company code "code_geg").
 * doLogin runs Trader.login off the UI thread; on success TraderService starts and the main
 * trading screen opens.
 */
public class LoginActivity extends BaseFragmentActivity
{
	private static final String TAG = "LoginActivity";
	/** Posted by the view holder once its views are set up. */
	public static final int MSG_VIEW_READY = 101;
	/**
	 * The login results share mHandle with MSG_VIEW_READY (101), so these whats must stay distinct
	 * from it.
	 */
	private static final int MSG_LOGIN_SUCCESS = 1;
	private static final int MSG_LOGIN_FAILED = 2;
	/**
	 * Passed to TaskFeedback.getInstance at the start and at both cancel points, so each login's
	 * wait indicator is addressed by the same id.
	 */
	private static final int TASK_LOGIN = 1;

	private ViewHolder mViewHolder = null;
	/**
	 * Set only once an attempt passes validation; the view holder reads both after a success to
	 * remember them.
	 */
	private String mUsername = "";
	private String mPassword = "";
	/**
	 * Set before the worker thread starts and cleared only on the UI thread by the success or
	 * failure path, so a second tap during a login starts no second thread.
	 */
	private boolean mIsLogining = false;

	/**
	 * Bound to the main looper so the worker thread's results and the holder's delayed view-ready
	 * post are all handled on the UI thread.
	 */
	public Handler mHandle = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A message that arrives after finish(), for example one still queued after
			// onLoginSuccess, is dropped rather than touching a closing screen.
			if (isFinishing())
			{
				return;
			}
			switch (msg.what)
			{
			case MSG_VIEW_READY:
				mViewHolder.updateLanguage();
				mViewHolder.updateServerSettingViews();
				mViewHolder.updateResetPasswordView();
				// the start-up check's version.xml offered a newer build: asked once per process
				TraderVersion version = TraderSetting.getInstance().getTraderVersion();
				if (!version.isHasShowCheck())
				{
					version.callUpdate(LoginActivity.this);
				}
				break;
			case MSG_LOGIN_SUCCESS:
				onLoginSuccess();
				break;
			case MSG_LOGIN_FAILED:
				onLoginFailed(msg.arg1);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_center);
		// The holder must exist before InitWidget, which posts MSG_VIEW_READY; the handler then
		// calls the holder's overridable refresh methods.
		if (isCompanyGeg())
		{
			mViewHolder = new LoginViewHolder_geg(this);
		}
		else
		{
			mViewHolder = new ViewHolder(this);
		}
		mViewHolder.InitWidget();
	}

	/** The configured company is the code_geg brand. */
	public static boolean isCompanyGeg()
	{
		String companyCode = TraderSetting.getInstance().getAppSetting().getCompanyCode();
		// Compared without regard to case; a null company code counts as not branded.
		return companyCode != null && companyCode.equalsIgnoreCase("code_geg");
	}

	public PathSetting getPathSetting()
	{
		return TraderSetting.getPathSetting();
	}

	/**
	 * The app's local settings (remembered user name and password).
	 */
	public SharedPreferences getSharedPreferences()
	{
		return TraderFunc.getSharedPreferences(this);
	}

	/**
	 * @return the user name of the last login attempt.
	 */
	public String getUsername()
	{
		return mUsername;
	}

	/**
	 * @return the password of the last login attempt.
	 */
	public String getPassword()
	{
		return mPassword;
	}

	/**
	 * Checks the input and logs in to the selected server on a worker thread.
	 */
	public void doLogin()
	{
		// enable() lets a branded holder refuse a login; the base holder always accepts.
		if (mIsLogining || !mViewHolder.enable())
		{
			return;
		}
		// The user name is trimmed but the password is not, so spaces in a password are sent as
		// typed; a null from the holder becomes empty and triggers the toast below.
		final String username = mViewHolder.getLoginName() == null ? "" : mViewHolder.getLoginName().trim();
		final String password = mViewHolder.getPW() == null ? "" : mViewHolder.getPW();
		if (username.length() == 0)
		{
			Toast.makeText(this, R.string.Login_PleaseInputUserName, Toast.LENGTH_SHORT).show();
			return;
		}
		if (password.length() == 0)
		{
			Toast.makeText(this, R.string.Login_PleaseInputPassword, Toast.LENGTH_SHORT).show();
			return;
		}
		mUsername = username;
		mPassword = password;
		mIsLogining = true;
		mViewHolder.setLoginEnable(false);
		TaskFeedback.getInstance(TASK_LOGIN, this).start(getString(R.string.str_please_wait));

		// Read on the UI thread before the thread starts, so the worker uses the server chosen at
		// tap time even if the bar changes during the login.
		final PathSetting.MyUrl url = getPathSetting().getUrl();
		Thread th = new Thread()
		{
			public void run()
			{
				Trader trader = TraderApplication.getTrader();
				try
				{
					// the real/demo choice may have changed the server since start-up
					trader.setServerUrl(url);
					trader.login(username, password);
					// The worker never touches views; it only posts to mHandle.
					mHandle.sendEmptyMessage(MSG_LOGIN_SUCCESS);
				}
				catch (ConnectionException e)
				{
					Log.e(TAG, "doLogin", e);
					stopFailedLogin(trader);
					// arg1 carries the error's string resource; the generic catch below sends 0,
					// which onLoginFailed maps to Login_Failed.
					mHandle.sendMessage(mHandle.obtainMessage(MSG_LOGIN_FAILED, e.getShownMessageStringId(), 0));
				}
				catch (Exception e)
				{
					Log.e(TAG, "doLogin", e);
					stopFailedLogin(trader);
					mHandle.sendMessage(mHandle.obtainMessage(MSG_LOGIN_FAILED, 0, 0));
				}
			}
		};
		th.start();
	}

	/**
	 * Clears the login flag and stops the connection, so the next attempt starts from a stopped
	 * connection.
	 */
	private static void stopFailedLogin(Trader trader)
	{
		trader.setOnLoginFlag(false);
		trader.doStopConnect();
	}

	private void onLoginSuccess()
	{
		mIsLogining = false;
		TaskFeedback.getInstance(TASK_LOGIN, this).cancel();
		Trader trader = TraderApplication.getTrader();
		// The flag ends false on success as well as on failure.
		trader.setOnLoginFlag(false);
		AppControl.setRecoverState(AppControl.Recover_None);
		AppControl.setAppState(AppControl.APP_NORMAL);
		// Saves the credentials while this screen still exists, before finish.
		mViewHolder.onLoginSuccess();

		// a fresh service instance runs the receive loop and the heartbeat of this session
		Intent service = new Intent(this, TraderService.class);
		// Stopping before starting makes the service begin anew rather than reuse a running
		// instance.
		stopService(service);
		startService(service);

		startActivity(new Intent(this, TabTraderPhoneActivity.class));
		// Finishing means Back from the trading screen does not return to this login form.
		finish();
	}

	private void onLoginFailed(int messageStringId)
	{
		mIsLogining = false;
		TaskFeedback.getInstance(TASK_LOGIN, this).cancel();
		mViewHolder.setLoginEnable(true);
		// Any id of 0 or below falls back to the generic Login_Failed text.
		MyDialogHelper.showDialog(this, getString(messageStringId > 0 ? messageStringId : R.string.Login_Failed));
	}

	/**
	 * The "forgot password" link.
	 */
	public void onResetPasswordClick()
	{
		showUrl(R.string.Login_ForgetPassword, getResetPasswordUrl());
	}

	private static String getResetPasswordUrl()
	{
		TraderCommonSettings setting = TraderSetting.getInstance().getResetPasswordSetting();
		// With no setting the URL is null, which showUrl ignores and updateResetPasswordView turns
		// into a hidden link.
		return setting == null ? null : setting.getResetPasswordUrl();
	}

	private void showUrl(int titleId, String url)
	{
		if (!MyStringHelper.isNullOrEmpty(url))
		{
			TabUrlShowActivity.showDialog(this, getString(titleId), url);
		}
	}

	/**
	 * The "register account" link.
	 *
	 * @param isDemo true for a demo account
	 */
	public void onApproveAccountTextClick(boolean isDemo)
	{
		TraderCommonSettings setting = TraderSetting.getInstance().getResetPasswordSetting();
		// isDemo comes from the caller; the holder passes true when the selected server index is
		// odd.
		showUrl(R.string.RegisterAccount, setting == null ? null : setting.getNewAccountRegisterUrl(isDemo));
	}

	/**
	 * Runs the login view: title, real/demo server bar, user name and password, sign-in button,
	 * links and remember password. Company-branded holders extend it.
	 */
	public static class ViewHolder
	{
		protected final LoginActivity mActivity;
		private MyButtonBar mServerBar;
		private EditText mUserEdit;
		private EditText mPasswordEdit;
		private CheckBox mRememberBox;

		public ViewHolder(LoginActivity activity)
		{
			mActivity = activity;
		}

		public void InitWidget()
		{
			View mainView = mActivity.findViewById(R.id.main);
			TextView title = (TextView) mainView.findViewById(R.id.text_title);
			title.setText(TraderApplication.getTrader().getMobileApi().getAppName(mActivity));
			mainView.findViewById(R.id.button_headback).setVisibility(View.INVISIBLE);

			mServerBar = (MyButtonBar) mainView.findViewById(R.id.buttonBar1);
			// The stored index is taken modulo 2, so even indexes select the first button and odd
			// ones the second; for example index 3 shows button 1.
			mServerBar.setMyButtonBar(mActivity.getPathSetting().getSelectedServerIndex() % 2);
			mServerBar.setOnChildButtonClickListener(new MyButtonBar.OnChildButtonClickListener()
			{
				@Override
				public void onClick(int position)
				{
					// Only 0 or 1 is written back, whatever position value the bar reports.
					mActivity.getPathSetting().setSelectedServerIndex(position == 0 ? 0 : 1);
				}
			});

			mUserEdit = (EditText) mainView.findViewById(R.id.username_edit);
			mPasswordEdit = (EditText) mainView.findViewById(R.id.password_edit);

			Button signin = (Button) mainView.findViewById(R.id.signin_button);
			signin.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mActivity.doLogin();
				}
			});

			TextView forget = (TextView) mainView.findViewById(R.id.forgetpassword_text);
			forget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			forget.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mActivity.onResetPasswordClick();
				}
			});
			TextView register = (TextView) mainView.findViewById(R.id.text_registerAccount);
			register.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			register.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mActivity.onApproveAccountTextClick(mActivity.getPathSetting().getSelectedServerIndex() % 2 == 1);
				}
			});

			mRememberBox = (CheckBox) mainView.findViewById(R.id.remember_pass_checkbox);
			SharedPreferences sp = mActivity.getSharedPreferences();
			// The fields are filled only when the remember flag was saved as true.
			if (sp.getBoolean(TraderPreferences.REMEMBERPSW_BOOL_KEY, false))
			{
				mRememberBox.setChecked(true);
				mUserEdit.setText(sp.getString(TraderPreferences.USERNAME_STRING_KEY, ""));
				mPasswordEdit.setText(sp.getString(TraderPreferences.PASSWORD_STRING_KEY, ""));
			}
			mRememberBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					SharedPreferences.Editor e = mActivity.getSharedPreferences().edit();
					// Unchecking deletes the stored user name and password at once; checking only
					// saves the flag, and the values are written by onLoginSuccess after the next
					// successful login.
					if (!isChecked)
					{
						e.remove(TraderPreferences.USERNAME_STRING_KEY);
						e.remove(TraderPreferences.PASSWORD_STRING_KEY);
					}
					e.putBoolean(TraderPreferences.REMEMBERPSW_BOOL_KEY, isChecked);
					e.commit();
				}
			});

			// Handled 100 ms later through the screen's handler, after InitWidget and onCreate
			// have returned, so the refreshes run on views that are fully set up.
			mActivity.mHandle.sendMessageDelayed(mActivity.mHandle.obtainMessage(MSG_VIEW_READY), 100);
		}

		/**
		 * @return whether the view takes a login now.
		 */
		public boolean enable()
		{
			// Overridden by branded holders that may refuse a login.
			return true;
		}

		public void setLoginEnable(boolean enable)
		{
			// Only the text fields are disabled; the sign-in button stays active, and mIsLogining
			// stops repeated logins.
			mUserEdit.setEnabled(enable);
			mPasswordEdit.setEnabled(enable);
		}

		/**
		 * Empty in the base holder; branded holders may fill it, and it is called on every
		 * MSG_VIEW_READY.
		 */
		public void updateLanguage()
		{
		}

		public String getLoginName()
		{
			return mUserEdit.getText().toString();
		}

		public String getPW()
		{
			return mPasswordEdit.getText().toString();
		}

		/**
		 * Remembers the user name and password when asked to.
		 */
		public void onLoginSuccess()
		{
			// Credentials are stored only when the box is checked; an unchecked box leaves storage
			// as the checkbox listener left it.
			if (mRememberBox.isChecked())
			{
				SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
				editor.putString(TraderPreferences.USERNAME_STRING_KEY, mActivity.getUsername());
				editor.putString(TraderPreferences.PASSWORD_STRING_KEY, mActivity.getPassword());
				editor.commit();
			}
		}

		/**
		 * Shows the server chosen in the path setting.
		 */
		public void updateServerSettingViews()
		{
			mServerBar.setMyButtonBar(mActivity.getPathSetting().getSelectedServerIndex() % 2);
		}

		public void updateResetPasswordView()
		{
			mActivity.findViewById(R.id.forgetpassword_text).setVisibility(
					MyStringHelper.isNullOrEmpty(getResetPasswordUrl()) ? View.GONE : View.VISIBLE);
		}
	}
}
