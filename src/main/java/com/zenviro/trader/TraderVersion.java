/*
 * Reads the installed app's version code and name at construction, then prepare() loads a version
 * XML file from a company-specific or default update path into the cache directory and parses it
 * into a VersionMsg. isPrepared is set only when the parsed versionCode is above zero, and
 * newVersionExists, callUpdate and getCurVersionMessage all depend on it, so prepare must run
 * first. callUpdate shows a dialog offering the update, and doWebDown opens the download location
 * with a VIEW intent. When any publish channel other than None is set, the loaded version is
 * overwritten with the installed one, so no newer version is reported.
 */
package com.zenviro.trader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.ServerCompany;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.PathSetting;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.VersionMsg;
import com.zenviro.trader.util.MyFilesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TraderVersion 
{
	private final String VersionPath = "version.xml";
	private final String UPDATE_SERVERAPK = "Trader.apk";//apk file
	private int verCode = -1;
	private String verName = "";
	/**
	 * Filled by readStream; a versionCode above zero marks a successful load and is compared
	 * against verCode.
	 */
	private VersionMsg  mNewVersionMsg = new VersionMsg();
	private Context mAppContext = null;
	private ProgressDialog mProgressDialog = null;
	private boolean isPrepared = false;
	/**
	 * Set to true after callUpdate shows the update dialog; nothing in this class reads it.
	 */
	private boolean hasShowCheck = false;
	private ServerCompany.Company mCompany = null;
	public TraderVersion(Context appContext)
	{
		mAppContext = appContext;
		try
		{
			// If the package lookup throws, verCode stays -1 and verName stays empty, so the
			// version text shows "Code:-1".
			verCode = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionCode;
			verName = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionName;
			
			if (!MyStringHelper.isNullOrEmpty(verName))
			{
				// Adds a "V" prefix only when missing: "2.1.0" becomes "V2.1.0", while "v2.1" is
				// kept as is.
				if (!verName.startsWith("V") &&
					!verName.startsWith("v"))
				{
					verName = "V" + verName;
				}
			}
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("TraderVersion", e.getMessage());
		}
	}

	public VersionMsg getNewVersionMsg() {
		return mNewVersionMsg;
	}

	public void setNewVersionMsg(VersionMsg mNewVersionMsg) {
		this.mNewVersionMsg = mNewVersionMsg;
	}
	
	public boolean isHasShowCheck() {
		return hasShowCheck;
	}

	public void setHasShowCheck(boolean hasShowCheck) {
		this.hasShowCheck = hasShowCheck;
	}
	
	public int getVerCode() {
		return verCode;
	}
	
	public String getVerName() {
		return verName;
	}
	
	/**
	 * Returns early once prepared; otherwise it runs the fetch and parse on the calling thread, so
	 * a failed attempt is retried on the next call.
	 */
	public void prepare(){
		synchronized(this){
			if(isPrepared)
				return;
		}
		if(TraderSetting.IsServerCompanyEnable() && TraderSetting.getInstance().getServerCompany().IsCompanySelected())
		{
			mCompany = TraderSetting.getInstance().getServerCompany().getSelectedCompany();
		}
		readXmlFile(getVersionUrl());
		// Copying the installed code and name makes versionCode equal verCode, so newVersionExists
		// returns false, while isPrepared still becomes true whenever verCode is above zero.
		if(TraderSetting.getInstance().getAppSetting().getPublishChannel() != TraderEnums.PublishChannel.None)
		{
			mNewVersionMsg.versionCode = verCode;
			mNewVersionMsg.versionName = verName;
			Log.w("TraderVersion", "PublishChannel is GooglePlay");
		}
		synchronized(this){
			if(mNewVersionMsg.versionCode > 0){//加载成功
				isPrepared = true;
			}
			else{
				isPrepared = false;
			}
		}
	}

	public boolean isPrepared() {
		return isPrepared;
	}

	private String getVersionUrl(){
		String url;
		// The base is joined directly with "version.xml", so it must end with a separator: "base/"
		// gives "base/version.xml".
		if(mCompany != null && !MyStringHelper.isNullOrEmpty(mCompany.getSettingUrl()))
		{
			url = mCompany.getSettingUrl() + VersionPath;
		}
		else
		{
			PathSetting pathSetting = TraderSetting.getPathSetting();
			url = pathSetting.getUpdatePath() + VersionPath;
		}
		
		Log.w("TraderVersion", "getVersionUrl() = " + url);
		return url;
	}
	Handler handler = null;
	private void readXmlFile(String xmlUrl){

		try{
			// Any exception, including a failed fetch or parse, is logged and swallowed, which
			// leaves mNewVersionMsg as it was and usually keeps isPrepared false.
			String versionXmlPath = mAppContext.getCacheDir().getPath(); 
			File versionXmlFile = MyFilesHelper.downFile(xmlUrl, versionXmlPath, VersionPath);
			FileInputStream is = new FileInputStream(versionXmlFile.getPath());
			try {
				readStream(is);
			} finally {
				// Closes the stream even when parsing throws.
				is.close();
			}
		}	
		catch(Exception e){
			TraderLog.e("TraderVersion", "readXmlFile", e);
		}
	}
	    
	public void callUpdate(final Context context)
	{

		// Shows nothing when not prepared or when the loaded code is not higher; the negative
		// button only dismisses the dialog.
		if(newVersionExists()){
			Dialog dialog = new AlertDialog.Builder(context).setTitle(R.string.str_update_soft)               
			.setMessage(getUpdateShowMessage(context))    
			.setPositiveButton(R.string.str_update, new DialogInterface.OnClickListener() {              
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{            	
					TraderVersion.this.doWebDown(context);
				}
			}).setNegativeButton(R.string.str_not_update, new DialogInterface.OnClickListener() {              
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{            	
				}
			}).create();
			dialog.show();
			setHasShowCheck(true);
		}
	}
	
	public void doWebDown(Context context){
		Intent intent;
		intent = new Intent();
		String apkDownPath = "";
		// With a user setting config the link is the configured update path; otherwise it is the
		// downPath parsed from the XML.
		if(TraderSetting.getInstance().getAppSetting().isUserSettingConfig())
		{
			PathSetting pathSetting = TraderSetting.getPathSetting();
			apkDownPath = pathSetting.getUpdatePath();
		}
		else{
			apkDownPath = mNewVersionMsg.downPath; 
		}
		intent.setData(Uri.parse(apkDownPath));
		intent.setAction("android.intent.action.VIEW");
		context.startActivity(intent);	
	}
	
	public boolean newVersionExists(){
		// Example: installed code 12 with loaded code 13 gives true; a loaded code of 12 gives
		// false, as does any call before prepare succeeds.
		synchronized(this){
			if(!isPrepared)
				return false;
		}
		
		synchronized(this){
			if(isPrepared){
				if(mNewVersionMsg.versionCode > verCode){
					return true;
				}
			}
		}

		return false;	
	}
	
	public String getCurVersionMessage(Context context){
		StringBuffer sb = new StringBuffer();
		sb.append(context.getString(R.string.str_cur_version));
		sb.append(verName).append("\n");
		sb.append("Code:").append(verCode).append("\n");
		
		if(newVersionExists()){
			sb.append(context.getString(R.string.str_find_ersion));
			sb.append(mNewVersionMsg.versionName).append(" Code:");
			sb.append(mNewVersionMsg.versionCode).append("\n");
		}
		
		else if (mNewVersionMsg.versionCode <= 0)
		{
			sb.append(context.getString(R.string.str_getupdateuersionfailed));
		}
		return sb.toString();
	}	
	
	private String getUpdateShowMessage(Context context){
		StringBuffer sb = new StringBuffer();
		
		sb.append(context.getString(R.string.str_find_ersion));
		sb.append(mNewVersionMsg.versionName).append("\n");
		// Body is the found version name, the VersionMsg text for the given context's locale, then
		// the confirm question.
		sb.append(mNewVersionMsg.getLocaleText(context)).append("\n");
		sb.append(mAppContext.getString(R.string.str_update_or_not));
		
		return sb.toString();
	}
	
    private void readStream(InputStream is){

        // Top-level "package" nodes met before the first "version" node are parsed directly; the
        // scan stops at that "version" node, and top-level nodes after it are ignored.
        NodeList node = MyDom.getNodeListFromInputStream(is);

        NodeList nodelist = null;
        Node theNode;
        int i = 0;

        while(node != null && i < node.getLength()){
        	theNode = node.item(i);
            if(theNode.getNodeName().equals("version")){
            	nodelist = theNode.getChildNodes();
                break;
            }
            else if (theNode.getNodeName().equals("package")) 
            {
                // Parsing under this lock keeps newVersionExists, which reads under the same lock,
                // from seeing a half-filled message.
                synchronized(this){
                	mNewVersionMsg.parserXml(theNode);
                }
            }
            i++;
        }

        for(i = 0; nodelist != null && i < nodelist.getLength(); i++){
        	theNode = nodelist.item(i);
        	
        	if(theNode == null)
                continue;
        	
            // Children of "version": "package" fills the message and "PathSetting" goes to
            // TraderSetting with the message and selected company; other children are skipped.
            if (theNode.getNodeName().equals("package")) {
                synchronized(this){
                	mNewVersionMsg.parserXml(theNode);
                }
            }
            else if(theNode.getNodeName().equals("PathSetting"))
            {
            	TraderSetting.getInstance().checkPathSettingFromVersionXml(theNode, mNewVersionMsg, mCompany);
            }
        }

    }

}
