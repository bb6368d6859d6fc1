/*
 * Keeps app-wide user preferences in memory: the notification toggle, UI language, logcat-button
 * visibility and the agreement flag. putSaveSetting and getSaveSetting move them to and from
 * SharedPreferences under fixed keys, and the language can also come from the launch intent's URI
 * path. changeLanguage and doChangeConfig push the chosen locale into context resources.
 * getChangeLevel compares in-memory values with saved ones to tell whether a change applies at
 * once or needs a restart. getInstance builds a new object on each call, so instances share state
 * only through the preferences.
 */
package com.zenviro.trader.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.language.LanguageSettings;
import com.zenviro.trader.language.LanguageSettings.Language;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.TraderEnums.LanguageType;
import com.zenviro.trader.util.TraderFunc;

import java.util.Locale;

public class TraderSystemSetting{
	
	public static TraderSystemSetting getInstance(){
		return new TraderSystemSetting();
	}
	/**
	 * Values returned by getChangeLevel; 0 means nothing relevant changed.
	 */
	public static final int IMMEDIATE_EFFECT = 1;
	public static final int RESTARTED_EFFECT = 2;
	private boolean messageEnable = false;
	private Language language = Language.AUTO;
	private boolean logcatButtonVisible = false;
	/**
	 * Counts tryOpenDebugMode calls; it is never written to preferences.
	 */
	private int CountForDebugMode = 0;
	private boolean agreementSigned = false;
	
	private TraderSystemSetting() {
	}
	
	public void setDefault(){
		messageEnable = false;
		language=LanguageSettings.Language.AUTO;
		logcatButtonVisible = false;
		CountForDebugMode = 0;
		agreementSigned = false;
	}
	
	public boolean isLogcatButtonVisible() {
		return logcatButtonVisible;
	}

	public void setLogcatButtonVisible(boolean isLogcatButtonVisible) {
		this.logcatButtonVisible = isLogcatButtonVisible;
	}
	
	public boolean isMessageEnable() {
		return messageEnable;
	}
	
	public void setMessageEnable(boolean isMessageEnable) {
		synchronized (this) {
			this.messageEnable = isMessageEnable;	
		}		
	}
	
	/**
	 * Each call adds one. From the sixth call on, the logcat button is made visible and all
	 * settings are saved. Starting from 0, five calls return false and the sixth returns true.
	 */
	public boolean tryOpenDebugMode() {
		this.CountForDebugMode++;
		boolean bResult = false;
		if (CountForDebugMode >= 6) {
			logcatButtonVisible = true;
			bResult = true;
			putSaveSetting();
		}
		return bResult;
	}

	public void resetCountForDebugMode() {
		this.CountForDebugMode = 0;
	}
	
	public void setCountForDebugMode(int CountForDebugMode) {
		this.CountForDebugMode = CountForDebugMode;
	}
	
	public LanguageType getLanguageType() {
		return language.getCode();
	}

	public int getLanguageIndex() {
		return TraderSetting.getInstance().getAppSetting().getLanguages().getLanguageIndex(language);
	}
	
	/**
	 * The enum value is mapped to a Language through the app's configured language list.
	 */
	public void setLanguageType(LanguageType languageType) {
		synchronized (this) {
			language = TraderSetting.getInstance().getAppSetting().getLanguages().getLanguage(languageType);
		}
	}
	
	public Language getLanguage() {
		return language;
	}
	
	public void setLanguage(Language language) {
		synchronized (this) {
			synchronized (this) {
				this.language = language;
			}
		}
	}
	
	public void setLanguage(int languageIndex) {
		Language language = TraderSetting.getInstance().getAppSetting().getLanguages().getLanguage(languageIndex);
		Log.d("TraderSystemSetting", "languageName = " + language.getName());
		setLanguage(language);
	}

	public boolean isAgreementSigned() {
		return agreementSigned;
	}

	public void setAgreementSigned(boolean agreementSigned) {
		this.agreementSigned = agreementSigned;
	}
	
	/**
	 * Writes four keys and commits synchronously. The language is stored as the LanguageType's
	 * string form, the same key that getSaveSetting and getSettingFromIntentData use.
	 */
	public void putSaveSetting(){
		
		synchronized (this) {
		Context ctx = TraderApplication.getTrader().getAppContext();		
		SharedPreferences sp = TraderFunc.getSharedPreferences(ctx);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("bNotification", messageEnable);
		editor.putBoolean("bLogCatVisible", logcatButtonVisible);		
		editor.putBoolean("bAgreementSigned", agreementSigned);		
		editor.putString("strLaguage", getLanguageType().toString());
		editor.commit();
		}
	}
	
	/**
	 * If a key is missing, the current language's code is used as the default, so the in-memory
	 * language stays as it is. The debug counter is not restored.
	 */
	public void getSaveSetting(){
		synchronized (this) {
			Context ctx = TraderApplication.getTrader().getAppContext();
			SharedPreferences sp = TraderFunc.getSharedPreferences(ctx);
			messageEnable = sp.getBoolean("bNotification", false);
			agreementSigned = sp.getBoolean("bAgreementSigned",false);
			LanguageType languageType = TraderEnums.parseEnumsName(
					sp.getString("strLaguage", getLanguageType().toString()), LanguageType.class);
			setLanguageType(languageType);
			logcatButtonVisible = sp.getBoolean("bLogCatVisible", false);
		}
	}
	
	/**
	 * Drops the URI path's leading slash, splits it on "/" and takes the second segment. For
	 * example, "/open/NAME" gives "open/NAME", then ["open","NAME"], then "NAME". If the name
	 * matches a LanguageType ignoring case, it is applied and only the language key is committed.
	 * Any exception, such as a null path, is printed and swallowed.
	 */
	public void getSettingFromIntentData(){
		try {
			if (TraderSetting.getMainIntentData() != null) {
				Uri intentData = TraderSetting.getMainIntentData().getData();
				String languageName = "";
				if (intentData != null) {
					String intentDataPath = intentData.getPath().substring(1);
					String[] data = intentDataPath.split("/");
					if (data.length > 1) {
						languageName = data[1];
					}
					Log.d("TraderSystemSetting", "languageName = " + languageName);
					if (!MyStringHelper.isNullOrEmpty(languageName)) {
						LanguageType languageType = MyDom.parseEnumsNameIgnoreCase(languageName, LanguageType.class);
						if (languageType != null) {
							setLanguageType(languageType);
							Log.d("TraderSystemSetting", "LanguageType = " + languageType);
							Context ctx = TraderApplication.getTrader().mAppContext;
							SharedPreferences sp = TraderFunc.getSharedPreferences(ctx);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("strLaguage", languageType.toString());
							editor.commit();
						}
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void changeLanguage(Language language, Context ctx) {
		changeLanguage4Context(language, ctx, true);
	}

	@SuppressLint("NewApi")
	private void changeLanguage4Context(Language language, Context ctx, boolean changeApp) {
		Resources resource = ctx.getResources();
		DisplayMetrics dm = resource.getDisplayMetrics();		
		android.content.res.Configuration config = resource.getConfiguration();
		if (Build.VERSION.SDK_INT >= 24) {
			config.setLocale(language.getLocale());
			resource.updateConfiguration(config, dm);
			ctx = TraderFunc.attachBaseContext4Language(ctx);
			ctx.getResources().getConfiguration().setLocale(language.getLocale());
		}else {
			config.locale = language.getLocale();
			resource.updateConfiguration(config, dm);
		}
		
		// Also updates the application context and stores the wrapped one as the app's resource
		// context, on API 24 and later only.
		if(changeApp && Build.VERSION.SDK_INT >= 24){
			Context appCtx = TraderApplication.getTrader().getAppContext();
			android.content.res.Configuration appConfig = appCtx.getResources().getConfiguration();
			appConfig.setLocale(language.getLocale());
			appCtx = TraderFunc.attachBaseContext4Language(appCtx);
			TraderApplication.getTrader().setAppResContext(appCtx);
		}
	}

	/**
	 * A null ctx falls back to the application context; the language applied is the one held in
	 * memory.
	 */
	public void doChangeConfig(Context ctx) {
		if (ctx == null) {
			ctx = TraderApplication.getTrader().getAppContext();
		}
		changeLanguage4Context(this.language, ctx, true);
	}
	
	/**
	 * 恢复默认设置并清除应用数据
	 */
	public void clearRecord(){
		setDefault();
		DataCleanManager.cleanApplicationData();
	}
	
	/**
	 * Only the notification flag and the language are compared; logcat visibility and the
	 * agreement flag are ignored.
	 */
	public boolean myEquals(Object o){
		if(o instanceof TraderSystemSetting){
			TraderSystemSetting oldsetting = (TraderSystemSetting) o;
			if(messageEnable == oldsetting.messageEnable
					&& getLanguageType() == oldsetting.getLanguageType())					
				return true;
		}
		return false;
	}
	
	/**
	 * A separate instance is loaded from preferences for comparison. A different language returns
	 * RESTARTED_EFFECT, and a different notification or logcat flag returns IMMEDIATE_EFFECT. For
	 * example, with the same language and messageEnable changed from false to true, the result is
	 * 1. The agreement flag is not compared.
	 */
	public int getChangeLevel(){
		TraderSystemSetting oldsetting = new TraderSystemSetting();
		oldsetting.getSaveSetting();
		if(getLanguageType()!=oldsetting.getLanguageType())
			return RESTARTED_EFFECT;
		
		if(!(messageEnable == oldsetting.messageEnable
				&& logcatButtonVisible == oldsetting.logcatButtonVisible)){
			return IMMEDIATE_EFFECT;
		}
		
		return 0;
	}
	
	public Locale getSettingLocale() {
		return language.getLocale();
	}
}
