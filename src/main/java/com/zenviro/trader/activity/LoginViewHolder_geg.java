/*
 * Drives a login screen: InitWidget switches the saved language setting to CHS, styles the title,
 * builds a two-button bar that chooses between real and demo servers, wires sign-in,
 * forgot-password and register links, and restores any remembered credentials. The selected bar
 * position is kept both in _isRealAccount and as the path setting's server index (0 or 1).
 * Credentials live in the activity's shared preferences under "bRemberPSW", "strUserName" and
 * "strPassword": the checkbox only sets or clears the flag and removes the stored strings, while
 * onLoginSuccess writes the name and password. The remaining overrides expose the typed fields to
 * LoginActivity and enable or disable them.
 */
package com.zenviro.trader.activity;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.data.TraderSystemSetting;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.DrawableHelper;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyButtonBar;

public class LoginViewHolder_geg extends LoginActivity.ViewHolder
{
	
	public TextView mTitleText;
	private MyButtonBar mServerButtonBar;
	public Button mSigninButton;
	public EditText mUsernameEdit;
	public EditText mPasswordEdit;
	private TextView mForgetpasswordText;
	private TextView mAdvancedOptionText;
	private TextView mRegisterAccountText;
	private CheckBox mRemPassBox;
	private boolean _isRealAccount = true;
	public final static String login_center="login_center_geg";
	public LoginActivity _activity;
	public View _mainView;
	public LoginViewHolder_geg(LoginActivity activity) 
	{
		super(activity);
		_activity = activity;
		_mainView = _activity.findViewById(R.id.main);
	}
	
	// 初始化 (init)
	@Override
	public void InitWidget()
	{
				// Sets the language type to CHS, applies the resulting language to the activity
				// and saves the setting before any text is set.
				TraderSystemSetting tss = TraderSetting.getTraderSystemSetting();
				tss.setLanguageType(TraderEnums.LanguageType.CHS);
				tss.changeLanguage(tss.getLanguage(), _activity);
				tss.putSaveSetting();
		
		_mainView.findViewById(R.id.title_normaltab).setBackgroundColor(0xff312f40);
		mTitleText = (TextView) _mainView.findViewById(R.id.text_title);
		mTitleText.setTextColor(0xffdbbc84);
		mTitleText.setText(TraderApplication.getTrader().getMobileApi().getAppName(_activity));
		mTitleText.setVisibility(View.VISIBLE);
		
		View btn = _mainView.findViewById(R.id.button_headback);
		btn.setVisibility(View.INVISIBLE);
		
		mServerButtonBar = (MyButtonBar) _mainView.findViewById(R.id.buttonBar1);
		mServerButtonBar.setBackgroundResource(R.drawable.transparent);

		// Only two servers exist on this screen, so the stored index is folded into 0 or 1; for
		// example, a stored index of 3 selects position 1, which makes _isRealAccount false.
		int selectedIndex = _activity.getPathSetting().getSelectedServerIndex() % 2;
		_isRealAccount = selectedIndex == 0;
		mServerButtonBar.setMyButtonBar(selectedIndex);
		// Both bar buttons get rounded state-list backgrounds and a colour list, so selection
		// changes their look without further code.
		ViewHelper.setViewBgDrawable(mServerButtonBar.getButtons()[0], getButtonDrawable(0));
		ViewHelper.setViewBgDrawable(mServerButtonBar.getButtons()[1], getButtonDrawable(1));
		mServerButtonBar.getButtons()[0].setTextColor(getButtonColor());
		mServerButtonBar.getButtons()[1].setTextColor(getButtonColor());
		
		mServerButtonBar.setOnChildButtonClickListener(new MyButtonBar.OnChildButtonClickListener() {
			@Override
			public void onClick(int position) {
				onRealDemoButtonClick(position);
			}
		});
		
		mUsernameEdit = (EditText) _mainView.findViewById(R.id.username_edit);
		
		mPasswordEdit = (EditText) _mainView.findViewById(R.id.password_edit);
		
		mSigninButton = (Button) _mainView.findViewById(R.id.signin_button);
		
			ViewHelper.setViewBgDrawable(mSigninButton, DrawableHelper.newColorListDrawable(Color.parseColor("#F18F18")));
		mSigninButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_activity.doLogin();
			}
		});
		// The activity's handler receives MSG_VIEW_READY 100 ms after this call.
		_activity.mHandle.sendMessageDelayed(_activity.mHandle.obtainMessage(LoginActivity.MSG_VIEW_READY), 100); 
		
		
		mForgetpasswordText = (TextView) _mainView.findViewById(R.id.forgetpassword_text);
		mForgetpasswordText.getPaint().setFlags( Paint.UNDERLINE_TEXT_FLAG );
		mForgetpasswordText.setOnClickListener(mForgetpasswordClickListener);
		
		
		mRegisterAccountText = (TextView) _mainView.findViewById(R.id.text_registerAccount);
		mRegisterAccountText.getPaint().setFlags( Paint.UNDERLINE_TEXT_FLAG );
		mRegisterAccountText.setOnClickListener(mRegisterClickListener);
		
		mRemPassBox = (CheckBox) _mainView.findViewById(R.id.remember_pass_checkbox);
		mRemPassBox.setButtonDrawable(R.drawable.btn_circle);
		mRemPassBox.setTextColor(getTextColor());
		
		// Fills the fields only when the flag was saved; otherwise both stay empty and the box
		// unchecked.
		if(_activity.getSharedPreferences().getBoolean("bRemberPSW", false))
		{

			mRemPassBox.setChecked(true);
			mUsernameEdit.setText(_activity.getSharedPreferences().getString("strUserName", ""));
			mPasswordEdit.setText(_activity.getSharedPreferences().getString("strPassword", ""));
		}
		
		mRemPassBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				// Checking the box only records the flag; the name and password are stored later,
				// in onLoginSuccess. Unchecking removes them at once.
				SharedPreferences.Editor e = _activity.getSharedPreferences().edit();

				if (isChecked)
				{
					e.putBoolean("bRemberPSW", true);									
				}
				else
				{
					e.remove("strUserName");
					e.remove("strPassword");
					e.putBoolean("bRemberPSW", false);					
				}	

				e.commit();	
				
			}
			
		}
		);
		
		
	}
	
	public void UpdateWidgetText() {
		mAdvancedOptionText.setText(R.string.AdvancedOption);
		mSigninButton.setText(R.string.login_label_signin);
		mRegisterAccountText.setText(R.string.RegisterAccount);
		// The title is changed only under the old header style or when no "bg_title2" drawable
		// exists; it uses the server's title for the current language when one is set, otherwise
		// the app name.
		if (MyTheme.isUseOldHeadTitleStyle() || MyTheme.getDrawable("bg_title2") == null) {
			if (_activity.getPathSetting().getUrl().getTitleNames() != null) {
				mTitleText.setText(_activity.getPathSetting().getUrl().getTitleNames().getValue(TraderFunc.getLanguageType(_activity)));
			} else {
				mTitleText.setText(TraderApplication.getTrader().getMobileApi().getAppName(_activity));
			}
		}
	}
	
	private View.OnClickListener mForgetpasswordClickListener= new View.OnClickListener() {
		public void onClick(View v) {
			onForgetpasswordClick(v);
		}
	};
		
	private View.OnClickListener mRegisterClickListener= new View.OnClickListener() {
		public void onClick(View v) {
			onRegisterClick(v);
		}
	};
	

	@Override
	public boolean enable() {
		return true;
	}

	@Override
	public void setLoginEnable(boolean enable) {
		mUsernameEdit.setEnabled(enable);
		mPasswordEdit.setEnabled(enable);
	}

	@Override
	public void updateLanguage() {
	}

	public void doClear() {
		mUsernameEdit.setText(null);
		mPasswordEdit.setText(null);
	}

	@Override
	public String getLoginName() {
		return mUsernameEdit.getText().toString();
	}

	@Override
	public String getPW() {
		return mPasswordEdit.getText().toString();
	}

	/**
	 * Saves the credentials returned by the activity's getUsername and getPassword, not the edit
	 * fields, and only when the box is checked at that moment.
	 */
	@Override
	public void onLoginSuccess() {
		if(mRemPassBox.isChecked())
		{
			SharedPreferences.Editor editor = _activity.getSharedPreferences().edit();
			editor.putString("strUserName", _activity.getUsername());
			editor.putString("strPassword", _activity.getPassword());
			editor.commit();
		}
	}

	@Override
	public void updateServerSettingViews() {
	}

	@Override
	public void updateResetPasswordView() {
	}
	
	private void onForgetpasswordClick(View v) {
		_activity.onResetPasswordClick();
	}
	
	private void onRegisterClick(View v) {
		// Passes true when the demo position is selected, so the activity can open the matching
		// account flow.
		_activity.onApproveAccountTextClick(!_isRealAccount);
	}
	
	
	/**
	 * Position 0 means the real server (index 0); any other position selects index 1, keeping the
	 * flag and the stored index in step.
	 */
	private void onRealDemoButtonClick(int position) {
		if (position ==0) {
			_isRealAccount = true;
			_activity.getPathSetting().setSelectedServerIndex(0);
		} else {
			_isRealAccount = false;
			_activity.getPathSetting().setSelectedServerIndex(1);
		}
	}

	/**
	 * Both rows of radii are identical, so posType only picks a row and every corner of both
	 * buttons is rounded by 25 dip.
	 */
	private Drawable getButtonDrawable(int posType) {
		StateListDrawable ret = new StateListDrawable();
		float X_radius = TraderFunc.getRawSizeOfDIP(_activity,  25f);
		float Y_radius = TraderFunc.getRawSizeOfDIP(_activity, 25f);
		float[][]  buttonRadiis = new float[][]{
				{
					X_radius,Y_radius,
					X_radius,Y_radius,
					X_radius,Y_radius,
					X_radius,Y_radius
				},
				{
					X_radius,Y_radius,
					X_radius,Y_radius,
					X_radius,Y_radius,
					X_radius,Y_radius
				}
		};

		int selectColor = 0xffdabb84;
		int unselectColor = Color.TRANSPARENT;
		Drawable pressed = DrawableHelper.newGradientDrawable(DrawableHelper.getMyColor(selectColor, 0.9f), false, true);
		((GradientDrawable)pressed).setCornerRadii(buttonRadiis[posType]);
		Drawable normal = DrawableHelper.newGradientDrawable(unselectColor, false, false);
		((GradientDrawable)normal).setCornerRadii(buttonRadiis[posType]);
		Drawable selected = DrawableHelper.newGradientDrawable(selectColor, false, false);
		((GradientDrawable)selected).setCornerRadii(buttonRadiis[posType]);
		
		// StateListDrawable uses the first entry whose states match, so the empty-state normal
		// entry must come last or it would hide the pressed and selected ones.
		if (pressed != null) {
			ret.addState(new int[] { -android.R.attr.state_selected,  android.R.attr.state_pressed }, pressed);
		}
		if (selected != null) {
			ret.addState(new int[] { android.R.attr.state_selected }, selected);
		}
		if (normal != null) {
			ret.addState(new int[] {}, normal);
		}
		
		return ret;
	}

	/**
	 * Entries are tried in order: selected and enabled, unselected and enabled, then any disabled
	 * state, which gets a faded colour.
	 */
	private ColorStateList getButtonColor() {
		int[][] states = new int[][] { new int[] { android.R.attr.state_selected,  android.R.attr.state_enabled },
				new int[] { -android.R.attr.state_selected,  android.R.attr.state_enabled },
				new int[] { -android.R.attr.state_enabled } 
				};
		int unselectColor = 0xffdbbc84;
		int selectColor = 0xffffffff;
		int[] colors = new int[] {
				DrawableHelper.getMyColor(selectColor, 1f,0xFF),
				DrawableHelper.getMyColor(unselectColor, 1f,0xFF),
				DrawableHelper.getMyColor(TraderPreferences.COLOR_DISABLE, 0.8f,0x10)
				};
		return new ColorStateList(states, colors);
	}
	
	/**
	 * Selected and checked share one colour, and any other enabled state uses the second colour.
	 */
	private ColorStateList getTextColor() {
		int unselectColor = 0xffb49034;
		int selectColor = 0xffc09b38;

		int[][] states = new int[][] { 
				new int[] { android.R.attr.state_selected },
				new int[] { android.R.attr.state_checked },
				new int[] { android.R.attr.state_enabled } 
				};

		int[] colors = new int[] {
				DrawableHelper.getMyColor(selectColor, 1f,0xFF),
				DrawableHelper.getMyColor(selectColor, 1f,0xFF),
				DrawableHelper.getMyColor(unselectColor, 1f,0xFF),
				};
		return new ColorStateList(states, colors);
	}

}
