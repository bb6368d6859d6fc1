/*
 * Holds one AlertDialog at a time and a shown flag beside it; each dialog handed to resetDialog is
 * tagged with a new id from a counter shared by all instances.
 */
package com.zenviro.trader.widget;

import android.app.AlertDialog;
import android.util.Log;

public class MyAlertDialog 
{
	private int id = 0;
	
	private boolean mIsShow = false;
	
	private AlertDialog mAlertDialog = null; 
	
	/**
	 * Requires a dialog set through resetDialog; after cancel the field is null again.
	 */
	public void show()
	{		
		mAlertDialog.show();
		mIsShow = true;	
	}
	
	public boolean isShowing()
	{
		if(mAlertDialog != null)
		{
			return mAlertDialog.isShowing();
		}		
		
		return false;
	}
	
	public void cancel()
	{		
		if(mAlertDialog != null)
		{
			mAlertDialog.cancel();
			mAlertDialog = null;
		}
		
		mIsShow = false;		
	}
	
	/**
	 * Counter behind getNextID; the pre-increment makes the first id 1.
	 */
	private static int ID = 0;
		
	public int getId()
	{
		return id;
	}

	
	public boolean isShow()
	{
		return mIsShow;
	}

	public void setIsShow(boolean isShow)
	{
		this.mIsShow = isShow;
	}
	

	public AlertDialog getDialog()
	{
		return this.mAlertDialog;		
	}
	
	public void resetDialog(AlertDialog alertDialog) 
	{	
		this.id = getNextID();
		this.mAlertDialog = alertDialog;
		this.mIsShow = mAlertDialog.isShowing();
		
		Log.d("MyAlertDialog", " this.id " + id + " this.mIsShow " + mIsShow);
	}
	
	public static int getNextID()
	{
		return ++ID;
	}
}
