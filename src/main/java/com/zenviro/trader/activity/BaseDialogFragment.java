package com.zenviro.trader.activity;

import android.support.v4.app.DialogFragment;

/**
 * Common base of the app's dialog fragments (delivery, settings, URL viewer, deposit dialogs).
 */
public class BaseDialogFragment extends DialogFragment
{
	public BaseDialogFragment()
	{
		super();
	}
}
