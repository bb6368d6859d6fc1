/*
 * Shows the system settings screen, either inside an activity or as a dialog. The screen offers
 * privacy and agreement pages, language choice, record clearing, version info, a logging toggle
 * and a bug report. showAsDialog stores a TraderSystemSetting on the application's action
 * controller before showing SetSystemFragment, and onCreateView reads that object back from there.
 * If the stored object is not a TraderSystemSetting, no SystemSettingController is built and the
 * layout appears without handlers. The controller wires the rows and tracks the chosen language
 * index. doBack decides, from the setting's change level, whether to save, ask for a relogin, or
 * just close.
 */
package com.zenviro.trader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.TraderVersion;
import com.zenviro.trader.data.TraderSystemSetting;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyDialogHelper;

/**
 * Activity form of the screen: it hosts a SetSystemFragment in its content area instead of showing
 * it as a dialog.
 */
public class TabSettingSystemActivity extends BaseFragmentActivity {
    public final static String TAG = "TabSettingSystemActivity";
	static public class SetSystemFragment extends BaseDialogFragment {
		private SystemSettingController mCtrl;
		private View _View;
		private FragmentActivity _Activity;
		
	    public static SetSystemFragment newInstance() {
	        return new SetSystemFragment();
	    }
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	// Kept because the controller built in onCreateView needs the host activity for
	    	// dialogs, toasts and finish().
	    	_Activity = getActivity();
	        // The dialog title is removed because the inflated layout carries its own header text
	        // and back button.
	        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black);

	    }
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    		Bundle savedInstanceState) {
	    	// getDialog() is null when the fragment is embedded by the activity, so
	    	// tap-outside-to-cancel applies only to the dialog form.
	    	if (getDialog() != null) getDialog().setCanceledOnTouchOutside(true);
	    	
	    	View view = inflater.inflate(R.layout.layout_setting_system, container, false);
	    	_View = view;
	        // The setting object is not passed in arguments but taken from the action controller,
	        // so it must have been stored there before this view is built.
	        Object o = TraderApplication.getTrader().getActCtl().getCObject(); 
	        if(o instanceof TraderSystemSetting)
	        {
	        	TraderSystemSetting s = (TraderSystemSetting)o;
 			    mCtrl = new SystemSettingController(_View, _Activity, s) ;
 			    // doBack dismisses through this reference, so it is set before InitView makes the
 			    // back button live.
 			    mCtrl.setDFragment(this);
 			    mCtrl.setTitle();
 			    mCtrl.InitView();
	        }  
	        return view;
	    }
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Requested before any content is attached, because a window feature cannot be requested
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When the activity is recreated, the fragment manager restores the earlier fragment into
		// android.R.id.content, and this check avoids adding a second one.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			SetSystemFragment setFragment = new SetSystemFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, setFragment).commit();
		}
    }	
	
	/**
	 * Stores the setting first, because SetSystemFragment.onCreateView reads it from the action
	 * controller once show() has run.
	 */
	public static void showAsDialog(FragmentActivity fragActivity, TraderSystemSetting systemSetting)
	{
		TraderApplication.getTrader().getActCtl().setControlObject(systemSetting);
	    SetSystemFragment newFragment = SetSystemFragment.newInstance();
		newFragment.show(fragActivity.getSupportFragmentManager(), 	"SetSystemDialog" );	

	}	
	/**
	 * Binds the settings layout to a TraderSystemSetting: it fills the rows from the setting,
	 * writes user choices back to it, and saves on back.
	 */
	public static class SystemSettingController{
		private TextView tvLanguage;
		private TextView tvClear;
		private ToggleButton btnLogcat;
		/**
		 * Indices follow itemLayoutIds: 0 privacy, 1 agreement, 2 language, 3 clear records, 4
		 * about, 5 logcat, 6 bug report.
		 */
		private LinearLayout[] itemLayouts;
	    /**
	     * Index into mLanguageArray; it is loaded from the saved language at init and reloaded
	     * from systemSetting each time the language dialog opens.
	     */
	    private int mSelectLanguage = 0;
	    private DialogFragment mFragment;
	    private String[] mLanguageArray;
	    private LinearLayout logcatLayout;
	    private View mView;
	    private FragmentActivity mActivity;
	    private TraderSystemSetting systemSetting;
	    public DialogFragment getDFragment() {
			return mFragment;
		}
		public void setDFragment(DialogFragment mFragment) {
			this.mFragment = mFragment;
		}
		/**
		 * One listener serves every row and dispatches by view id. The logcat row has no branch
		 * here, so only its toggle button reacts.
		 */
		private View.OnClickListener mMainViewItemOnClickListener = new View.OnClickListener()
	    {

	        public void onClick(View v)
	        {
	        	if (v.getId() == R.id.setting_item_Privacy)
	            {
	            	showPrivacy(v);
	            }
	            else if (v.getId() == R.id.setting_item_Agreement)
	            {
	            	showAgreement(v);
	            }
	            else if(v.getId() == R.id.setting_item_Language)
	            {
	            	setLanguageType(v);
	            }
	            else if(v.getId() == R.id.setting_item_clearInfo)
	            {
	            	clearRecord(v);
	            }
	            else if(v.getId() == R.id.setting_item_about)
	            {
	            	doAbout(v);
	            }
	            else if(v.getId() == R.id.setting_item_bugreport)
	            {
	            	onBugReport(v);
	            }
	        }


	    };        	
	    public void setTitle(){
	    	
	    }
	    public void InitView()
	    {
	    	MyTheme.setMainBg(mView);
	    	TextView tv = (TextView)mView.findViewById(R.id.text_title);
	    	tv.setText(R.string.setting_agreement_title);

	    	Button btnBack = (Button)mView.findViewById(R.id.button_headback);
	    	btnBack.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					doBack();
				}
	    		
	    	});
	    	int[] itemLayoutIds = { R.id.setting_item_Privacy, R.id.setting_item_Agreement,
            	   R.id.setting_item_Language,  R.id.setting_item_clearInfo, R.id.setting_item_about,
            	   R.id.setting_item_logcat, R.id.setting_item_bugreport};
			itemLayouts = new LinearLayout[itemLayoutIds.length];
			for(int i=0; i <itemLayoutIds.length; i++)
			{
				// Each id must name a LinearLayout in layout_setting_system, since the cast and
				// the listener call need a non-null view of that type.
				itemLayouts[i] =(LinearLayout) mView.findViewById(itemLayoutIds[i]);
				itemLayouts[i].setOnClickListener(mMainViewItemOnClickListener);
				ViewHelper.setViewBgDrawable(itemLayouts[i],MyTheme.getListLikeItemBg());
				
			}
			
			// The language and clear rows each show their state in a child view with the shared id
			// setting_showtext.
			tvLanguage = (TextView)itemLayouts[2].findViewById(R.id.setting_showtext);
			// Must come before updateView at the end, which indexes mLanguageArray with
			// mSelectLanguage.
			initLanguageItem();
			tvClear = (TextView)itemLayouts[3].findViewById(R.id.setting_showtext);
			btnLogcat = (ToggleButton)itemLayouts[5].findViewById(R.id.setting_TBtn_logcat);
			// Set before the listener is attached, so loading the current debug flag does not
			// trigger the change handler.
			btnLogcat.setChecked(TraderSetting.IS_DEBUG());
			btnLogcat.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The debug flag and log-file writing always change together: checking enables
					// both and unchecking disables both.
					if(isChecked)
					{
						TraderSetting.SET_DEBUG(true);
						{
							TraderSetting.setWriteLogFile(true);
						}
					}
					else
					{
						TraderSetting.SET_DEBUG(false);
						{
							TraderSetting.setWriteLogFile(false);
						}

					}
				}
				
			});;
			itemLayouts[5].setVisibility(systemSetting.isLogcatButtonVisible() ? View.VISIBLE : View.GONE);
			// Kept so tryOpenDebugMode can reveal this row later without searching the array.
			logcatLayout = itemLayouts[5];
			
			
			// Adjust UI for agreement enable
			if(TraderSetting.getInstance().getAppSetting().isAgreementEnable())
			{
				// In agreement mode only the privacy and agreement rows remain. The logcat row is
				// hidden here even if isLogcatButtonVisible showed it above.
				itemLayouts[0].setVisibility(View.VISIBLE);
				itemLayouts[1].setVisibility(View.VISIBLE);
				itemLayouts[2].setVisibility(View.GONE);
				itemLayouts[3].setVisibility(View.GONE);
				itemLayouts[4].setVisibility(View.GONE);
				itemLayouts[5].setVisibility(View.GONE);
				itemLayouts[6].setVisibility(View.GONE);
			}
			else
			{
				// Outside agreement mode the other rows keep their earlier state, so the logcat
				// row still follows isLogcatButtonVisible.
				itemLayouts[0].setVisibility(View.GONE);
				itemLayouts[1].setVisibility(View.GONE);
			}

			updateView();
	   }
	    public SystemSettingController(View view, FragmentActivity activity, TraderSystemSetting  systemSetting)
	    {
	    	mActivity = activity;
	    	mView = view;
	    	this.systemSetting = systemSetting;
	    	// Runs once per controller, which means once each time the view is built, and before
	    	// any Cancel in the language dialog can call tryOpenDebugMode.
	    	systemSetting.resetCountForDebugMode();
	    }
	    private void updateView()
	    {
	    	// mSelectLanguage must be a valid index into mLanguageArray at this point.
	    	tvLanguage.setText(mLanguageArray[mSelectLanguage]);
	    }
	    private String[] getLanguageStringArray()
	    {
	    	return TraderSetting.getInstance().getAppSetting().getLanguages().getLanguageStringArray();   	
	    }


	    private void initLanguageItem()
	    {
	  		// Converts the saved language of systemSetting into its position in the configured
	  		// language list.
	  		mSelectLanguage = TraderSetting.getInstance().getAppSetting().getLanguages().getLanguageIndex(systemSetting.getLanguage());
	        mLanguageArray = getLanguageStringArray();
	    }
	    private void showPrivacy(View v)
	    {
	    	String agreementBaseUrl = TraderSetting.getInstance().getAppSetting().getAgreementUrl();
	    	// The base URL is joined to the name with nothing in between. A base "B" and language
	    	// type "L" give "BPrivacy.L.html", so the base must end with its own separator.
	    	String url = agreementBaseUrl + "Privacy." + TraderFunc.getLanguageType(mActivity) + ".html";
	    	TraderLog.d(TAG, "showPrivacy url = " + url);
	    	TabUrlShowActivity.showDialog(mActivity, "", url);
	    }
	    
	    private void showAgreement(View v)
	    {
	    	String agreementBaseUrl = TraderSetting.getInstance().getAppSetting().getAgreementUrl();
	    	String url = agreementBaseUrl + "Agreement." + TraderFunc.getLanguageType(mActivity) + ".html";
	    	TraderLog.d(TAG, "showAgreement url = " + url);
	    	TabUrlShowActivity.showDialog(mActivity, "", url);
	    }
	    private void setLanguageType(View itemContainer)
	    {        
	    // The dialog preselects the setting's current index rather than any choice left over from
	    // an earlier, cancelled dialog.
	    if (systemSetting != null){
	    	mSelectLanguage = systemSetting.getLanguageIndex();}
		AlertDialog dlg = new AlertDialog.Builder(mActivity).setTitle(R.string.Language)
				.setSingleChoiceItems(mLanguageArray, mSelectLanguage,
		                        new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int whichButton) {
		                            	// A tap only records the choice; nothing reaches
		                            	// systemSetting until OK is pressed.
		                            	mSelectLanguage = whichButton;
		                            }


		                        })
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// An index outside the array, such as -1 when no item was checked,
								// leaves both the label and the setting unchanged.
								if (mSelectLanguage >= 0 && mSelectLanguage <mLanguageArray.length) {
									tvLanguage.setText(mLanguageArray[mSelectLanguage]);

									// Stored on systemSetting only; writing it out is left to
									// doBack through putSaveSetting.
									systemSetting.setLanguage(mSelectLanguage);
								}
							}
						}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelling the language dialog is also an attempt to open debug mode.
						// systemSetting decides whether this attempt unlocks it.
						tryOpenDebugMode();
					}
				}).create();
		dlg.show();
	    }
		private void tryOpenDebugMode()
		{
           // Attempts count only while the logcat row is hidden; once it is shown, further cancels
           // do nothing.
           if(!systemSetting.isLogcatButtonVisible())
           {
        	   boolean enable = systemSetting.tryOpenDebugMode();
        	   // logcatLayout is null until InitView has run.
        	   if(enable && logcatLayout != null)
        	   {
               	logcatLayout.setVisibility(View.VISIBLE);
        	    Toast.makeText(mActivity, "Debug Mode Opened.", Toast.LENGTH_SHORT).show();
        	   }
           }
           
		}
	    private void clearRecord(View itemContainer)
	    {        
	      AlertDialog dlg = new AlertDialog.Builder(mActivity).setTitle(R.string.PlacingConfirmation_PleaseConfirm)
				.setMessage(R.string.WorkingList_ClearAll)
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                    try
                    {
                        // The tag works as a once-only flag. The first confirmed clear sets it, so
                        // later confirmations skip clearRecord until the view is rebuilt.
                        if(tvClear.getTag() == null)
                        {
                        	systemSetting.clearRecord();
                            Toast.makeText(mActivity, R.string.RecoverPassword_Success, Toast.LENGTH_SHORT).show();
                            tvClear.setTag("clear");
                            tvClear.setText(R.string.WorkingList_ClearAll);
                        }
                       }
                    catch (Exception e)
                    {
                        // If clearRecord throws, the tag is still unset, so the user can confirm
                        // again to retry.
                        Log.e("TraderSystemSetting","clearRecord",e);
                    }
                }
            }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).create();
	      dlg.show();        
	    }
	    private void onBugReport(View v)
	    {
	    	String message = TraderFunc.getResString(R.string.email_prepare);
    		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which)
    			{
    				// Runs only when the dialog's confirm button is pressed, passing the
    				// email_client resource text, an empty string and the activity.
    				TraderFunc.onBugReport(TraderFunc.getResString(R.string.email_client), "",mActivity);
    			}
    		};
    		MyDialogHelper.getAndShowAlertDialog(mActivity, TraderFunc.getResString(R.string.bug_report),
    				message, true, clickListener,
    				true);;
	    	
	    }
	    private void doAbout(View itemContainer)
	    {    
	        // Declared final because the update button's listener uses it after this method
	        // returns.
	        final TraderVersion traderVersion = TraderSetting.getInstance().getTraderVersion();
	        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
	        .setTitle(TraderApplication.getTrader().getMobileApi().getAppName(mActivity))
	        .setMessage(traderVersion.getCurVersionMessage(mActivity))
	        .setNegativeButton(traderVersion.newVersionExists() ? R.string.Cancel : R.string.Ok, new DialogInterface.OnClickListener()
	        {      
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	                
	            }            
	        });
	        
	       if(traderVersion.newVersionExists())
	       {
	         builder.setPositiveButton(R.string.str_update, new DialogInterface.OnClickListener()
	         {      
	             public void onClick(DialogInterface dialog, int whichButton)
	             {
	                 traderVersion.doWebDown(mActivity);
	             }            
	         });
	       }
	       AlertDialog dlg = builder.create();
	       dlg.show();
	    }
	    private void doBack()
	    {
	    	// There are three outcomes: RESTARTED_EFFECT saves and asks for a relogin, any other
	    	// non-zero level saves and closes, and zero closes without saving.
	    	int changedLevel = systemSetting.getChangeLevel();
	    	// level 2: the change needs a relogin
	    	if(changedLevel == TraderSystemSetting.RESTARTED_EFFECT)
	    	{
		    	// Saved before asking, so choosing Cancel still keeps what was saved; only
		    	// doChangeConfig and the logout are skipped.
		    	systemSetting.putSaveSetting();
			     AlertDialog dlg = new AlertDialog.Builder(mActivity).setTitle(R.string.PlacingConfirmation_PleaseConfirm)
							.setMessage(R.string.relogin_for_setting)
							.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int whichButton) {
						    		// The new configuration is applied before logging out, then
						    		// the dialog is dismissed and the host activity finished.
						    		systemSetting.doChangeConfig(mActivity);
					            	TraderApplication.getTrader().loginOutForSetting(mActivity);
					            	mFragment.dismiss();
					            	mActivity.finish();
					                                                      
					            }
					        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int whichButton) {
					            	mFragment.dismiss();
					            }
					        }).create();
			        dlg.show();	
	    	}
	    	else
	    	{
	    		if(changedLevel != 0)
	    		{
	    			systemSetting.putSaveSetting();
	    		}
	    		mFragment.dismiss();
	    	}
	    	
	    }
	    
	}


}
