/*
 * Holds the state behind a bank-account edit form: the selectable lists (currencies, countries,
 * and each country's banks, provinces and cities), one selected index per form row, and a
 * BankAccountSubmitInfo that collects the values to send. The constructor fills the lists and
 * picks defaults, or initEditBankAccountInfo loads an existing account. Row buttons then open
 * dialogs through onBtnSelectChange. Choosing OK goes through updateHolderViewStateAndValue, which
 * updates the selections and the submit info and then redraws every holder via the adapter. A
 * country whose reference data is not ready is first loaded by a background BankAccountTask, whose
 * result returns through the static handler.
 */
package com.zenviro.trader.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.AccountBankEditAdapter.Position_Item;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.Bank;
import com.zenviro.trader.message.BankAccount;
import com.zenviro.trader.message.City;
import com.zenviro.trader.message.Country;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.Province;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskAdapter;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.util.UUIDHelper;
import com.zenviro.trader.widget.MyEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.w3c.dom.Node;

public class AccountBankSetting {

	public static final String TAG = "AccountBankSetting";
	/**
	 * Optional submit button; setSubmitEnable enables it only while checkNotEmptyAble reports no
	 * missing required field.
	 */
	private Button button_submit;
	
	 /**
	  * The what codes posted to _Handler after a country's data is ready or has failed to load.
	  */
	 static final int  MSG_GETCOUNTRYSUCCESS = 101 ;
	 static final int  MSG_GETCOUNTRYFAILED = 102 ;
	 
	 private AccountBankEditAdapter mAccountBankEditAdapter;
	 /**
	  * Index 0 always holds the account's own currency and the rest follow in comparator order, so
	  * a selected index of 0 means the account currency.
	  */
	 private final ArrayList<Currency> mCurrencies = new ArrayList<Currency>();

	 //----------------加载国家数据---------------
	private  BankAccountSubmitInfo mSubmitInfo = new BankAccountSubmitInfo();
	/**
	 * Sorted once by the constructor; UpdateData and addCountries may later insert or append
	 * countries without re-sorting.
	 */
	private ArrayList<Country> mCountries = new ArrayList<Country>();
	
	/**
	 * Reference data (countries, banks, provinces, cities) taken from the trader data, refreshed
	 * by UpdateData and addCountries.
	 */
	private AccountBanks mAccountBanks;
	 //----------------选中的信息项---------------
	 private Country mCountry ;
	 private  Bank mBank;
	 private Province mProvince =null;
	 private City    mCity=null;
	
		/**
		 * One selected list index per form row, indexed by the Position_Item constants; every slot
		 * starts at 0.
		 */
		private final int[] curSelected = new int[14];
		
		//-----------------------处理消息-----------
		static Handler _Handler = new Handler() {
			public void handleMessage(Message msg) {
				if(msg.obj instanceof AccountBankSetting)
				{
					AccountBankSetting s = (AccountBankSetting)msg.obj;
					s.handleMessage(msg);
				}
			}
		};
		
		public AccountBankEditAdapter getAccountBankEditAdapter() {
			return mAccountBankEditAdapter;
		}

		public void setAccountBankEditAdapter(
				AccountBankEditAdapter mAccountBankEditAdapter) {
			this.mAccountBankEditAdapter = mAccountBankEditAdapter;
		}

		/**
		 * Builds the currency list, for example account currency USD with EUR and JPY also held
		 * gives USD, EUR, JPY, and chooses the default country, bank, province and city.
		 */
		public AccountBankSetting()
		{
			// ----------------货币------------------
			Account account =TraderApplication.getTrader().getTraderData().getAccount();
			for( Currency c : account.Currencies.values())
			{
				// Skips the account currency here so that it can be inserted ahead of the sorted
				// others.
				if(!account.getCurrency().Id.equals(c.Id))
					mCurrencies.add(c);
				
			}
			Collections.sort(mCurrencies, Currency.getComparatorInstance());
			
			mCurrencies.add(0,account.getCurrency());
			
			 
			 //----------------银行账号————————————————————————
			 mAccountBanks =  TraderApplication.getTrader().mTraderData.getAccountBanks();

			 for (Country country : mAccountBanks.Countries.values())
			 {
				 mCountries.add(country);
			 }
			 Collections.sort(mCountries, Country.getComparatorInstance());
			 
			 // Takes the first sorted country unless the account names a default country id of 0
			 // or more that matches a loaded country.
			 mCountry = mCountries.get(0);
			 if(TraderApplication.getTrader().getAccount().getBankAccountDefaultCountryId()>= 0){
				 String countryId = ""+TraderApplication.getTrader().getAccount().getBankAccountDefaultCountryId();
				 for(int i=0;i<mCountries.size();i++){
					 if(mCountries.get(i).get_Id().equals(countryId)){
						 mCountry = mCountries.get(i);
						 break;
					 }
				 }
			 
			 } 
			// The Others country keeps province and city null; other countries with provinces
			// start on the first province and that province's first city.
			if (!mCountry.get_Id().equals(Country.Others.get_Id())) {
				if (mCountry.get_Provinces().size() > 0){
					mProvince = mCountry.Provinces.get(0);
					mCity = mProvince.get_Cities().get(0);
				}

			}
			if (mCountry.get_Banks().size() > 0)
				mBank = mCountry.get_Banks().get(0);
		
		} 
		 
		 
		 	/**
		 	 * Completes a country change that prepareCountryData started; both cases clear the
		 	 * pending country and holder so a later change starts fresh.
		 	 */
		 	public void handleMessage(Message msg) {

				switch (msg.what) {

				case MSG_GETCOUNTRYSUCCESS:
					// Runs only after the country's reference data is available, so its banks and
					// provinces can be read safely.
					updateHolderViewStateAndValue(Position_Item.Country,false, mTempHolder);
					mChangeToCountry = null;
					mTempHolder = null;
					
					break;
				case MSG_GETCOUNTRYFAILED :
					mChangeToCountry = null;
					mTempHolder = null;
					break;
				}

			}

		 
		    /**
		     * Shows the chosen entry on the button, or "-" when the index lies past the list. For
		     * the Country row it records the pending country and holder, then either posts success
		     * at once or loads the data first.
		     */
		    private void prepareCountryData(Context context, Button button,int rowPosition)
		    {
		    	int selected = this.getBindInfoSelected(rowPosition);
				if(getBindInfoString(rowPosition) !=null && getBindInfoString(rowPosition).length >selected)
					button.setText(getBindInfoString(rowPosition)[selected]);
				else
					button.setText("-");
		    	if(rowPosition == Position_Item.Country) //国家
				{
					Country country = mCountries.get(selected);
					// Read by BankAccountTask on its background thread, so it must be set before
					// the task starts.
					mChangeToCountry = country;
					mTempHolder = (Depositing.ListItemHolder) button.getTag();
					   if(country.get_IsReady()){
						   
						   Message msg = _Handler.obtainMessage(MSG_GETCOUNTRYSUCCESS);
		            	   msg.obj = this;
		            	   _Handler.sendMessage(msg);
		            	   
					   }else{
						   // A running load for an earlier country is cancelled so that only the
						   // latest choice reports back.
						   if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING){
								mTask.cancel(true);
								mTask = null;
							   }
							   mTask = new BankAccountTask(context,"prepareCountryData");
							   mTask.setListener(mbankTaskListener);
							   TaskParams params = new TaskParams();
							   params.put("Type", "prepareCountryData");
							   mTask.execute(new TaskParams[] { params });
					   }
				}
		    }
		    
		    /**
		     * Reloads the reference data, puts the Others country at index 0 if it is missing, and
		     * appends any other new countries in map order.
		     */
		    public void  UpdateData()
		    {
		    	mAccountBanks = TraderApplication.getTrader().mTraderData.getAccountBanks();
		    	Country countryOther = mAccountBanks.Countries.get(Country.Others.Id);
		    	if(!mCountries.contains(countryOther))
		    		mCountries.add(0, countryOther);
		    	
		    	 for (Country country : mAccountBanks.Countries.values())
				 {
					 if(!mCountries.contains(country))
					 mCountries.add(country);
				 }
		    }
		    /**
		     * Fills the submit info from the current selections before sending; the result code
		     * returns to -1 until a reply sets it.
		     */
		    public void checkSubmitInfo()
		    {
		    	mSubmitInfo.setResultCode(-1);
		    	// A named bank supplies its own identity, so any free-text bank name typed earlier
		    	// is dropped; the name is kept only for the Others bank.
		    	if(mBank != null)
		    		if(!mBank.Id.equals(Bank.Others.Id))
		    		{
		    		mSubmitInfo.bankName = "";
		    		
		    		}
		    	// When no base currency has been set, the currency at the selected row index is
		    	// used and its name is left blank.
		    	if(mSubmitInfo.accountBankBCId ==null || mSubmitInfo.accountBankBCId.equals(new UUID(0,0)))
		    	{
		    		Currency c = mCurrencies.get(curSelected[Position_Item.BankAccountBaseCurrency]);
					mSubmitInfo.accountBankBCId = c.Id;
					mSubmitInfo.accountBankBCName = "";
		    	}
		    	
		    	if(this.mCountry !=null)
		    		mSubmitInfo.countryId = mCountry.Id;
		    	if(this.mBank !=null)
		    		mSubmitInfo.bankId = mBank.Id.toString() ;
		    	if(this.mProvince !=null)
		    		mSubmitInfo.bankProvinceId = mProvince.Id;
		    	if(this.mCity !=null)
		    		mSubmitInfo.bankCityId = mCity.Id;
		    }
		 
		 public void UpdateWidget() {
			 mAccountBankEditAdapter.updateHolders();
		 }
		//从已存在的银行账户进来缺省的显示
		public void initEditBankAccountInfo(BankAccount bankAccount) {
			// Any failure, such as a type code that is not a number, is logged and stops the copy
			// there, leaving the remaining fields at their earlier values.
			try {

				 mCountry = mAccountBanks.Countries.get(bankAccount.CountryID);
				  int position;
				 if(mCountry !=null) 
				 {
					 // A country not in the list (index -1) leaves the previous country selection
					 // index in place.
					 position  =mCountries.indexOf(mCountry);
					 if(position >=0)
						 this.curSelected[Position_Item.Country] = position;
					 
					 

					 
					 mBank  = mAccountBanks.Banks.get(bankAccount.BankId.toString()); 
					 position = mCountry.Banks.indexOf(mBank);
					 this.curSelected[Position_Item.Bank] = position;
					
					
					 // Province and city are looked up only when a country was found, and city
					 // only when its province was found.
					 mProvince = mAccountBanks.Provinces.get(bankAccount.BankProvinceId);
					 
					 if(mProvince !=null) 
					 {
						 position  = mCountry.Provinces.indexOf(mProvince);
						if(position>=0) 
							this.curSelected[Position_Item.Province] = position;

						mCity = mAccountBanks.Cities.get(bankAccount.BankCityId);
						if(mCity !=null) 
						 {
							 position = mProvince.Cities.indexOf(mCity);
							 if(position>=0)
								this.curSelected[Position_Item.City] = position;
						 }
				
					 }
				 }
				mSubmitInfo.accountBankApprovedId =bankAccount.Id.toString();
				mSubmitInfo.countryId =bankAccount.CountryID;
				mSubmitInfo.bankId =bankAccount.BankId.toString();
				mSubmitInfo.bankName =bankAccount.BankName;
				mSubmitInfo.accountBankNo =bankAccount.AccountBankNo;
				mSubmitInfo.accountBankType =bankAccount.AccountBankType;
				 // Type codes map to dialog indices by number, for example "01" parses to 1, the
				 // BankBook entry in getBankNoTypeNames.
				 this.curSelected[Position_Item.BankNoType] =Integer.parseInt(mSubmitInfo.accountBankType);
				mSubmitInfo.accountOpener =bankAccount.AccountOpener;
				mSubmitInfo.accountBankProp =bankAccount.AccountBankProp;
				 this.curSelected[Position_Item.BankProp] =Integer.parseInt(mSubmitInfo.accountBankProp);
				mSubmitInfo.accountBankBCId =bankAccount.AccountBankBCId;
				 Currency currency = TraderApplication.getTrader().getTraderData().getAccount().getCurrency(mSubmitInfo.accountBankBCId);
				 position  =mCurrencies.indexOf(currency);
				 // A currency not found in the list (index -1) falls back to index 0, the account
				 // currency.
				 this.curSelected[Position_Item.BankAccountBaseCurrency] = position>0?position:0;
				mSubmitInfo.accountBankBCName =bankAccount.AccountBankBCName;
				mSubmitInfo.idType =bankAccount.IdType;
				// Finds the id type index by comparing codes; for example "x" matches at i = 10,
				// and an unknown code keeps the previous index.
				for(int i=0;i<=10;i++)
				{
					if(mSubmitInfo.idType.equalsIgnoreCase(getIdTypeValue(i)))
					{
						this.curSelected[Position_Item.IdType] = i;
						break;
					}
				}
				
				
				mSubmitInfo.idNo =bankAccount.IdNo;
				mSubmitInfo.bankProvinceId =bankAccount.BankProvinceId;
				mSubmitInfo.bankCityId =bankAccount.BankCityId;
				mSubmitInfo.bankAddress =bankAccount.BankAddress;
				mSubmitInfo.swiftCode =bankAccount.SwiftCode;
				mSubmitInfo.applicationType = BankAccountSubmitInfo.ApplicationType_Modify;
				
			} catch (Throwable tr) {
				Log.e(TAG, "initEditBankAccountInfo",tr);
			}
			Log.e("MY_DEBUG", "initEditBankAccountInfo"+bankAccount.toString());
		}

		/**
		 * Appends countries not yet listed, under this object's lock.
		 */
		public void addCountries() {
			synchronized (this) {
				mAccountBanks = TraderApplication.getTrader().mTraderData.getAccountBanks();
				for (Country country : mAccountBanks.Countries.values()) {
					if(!mCountries.contains(country))
						mCountries.add(country);
				}
			}
		}
		
		/**
		 * Country waiting for its data and the row holder to update once it arrives; both are
		 * cleared by handleMessage.
		 */
		private Country mChangeToCountry = null;
		private Depositing.ListItemHolder mTempHolder = null;

		public BankAccountSubmitInfo getSubmitInfo() {
			return mSubmitInfo;
		}

		public void setSubmitInfo(BankAccountSubmitInfo mSubmitInfo) {
			this.mSubmitInfo = mSubmitInfo;
		}
		
		
		public AccountBanks getAccountBanks() {
			return mAccountBanks;
		}
		
		public String getDescription() {
			StringBuilder sb = new StringBuilder();

			return sb.toString();
		}
		
		private String[] mCountriesNames = null; 
		private String[] mIdTypeNames = null;

		/**
		 * Maps a row id to the list of texts its dialog offers; unknown rows get an empty array,
		 * and City is empty while no province is chosen.
		 */
		public String[] getBindInfoString(int id) {
			String[] ret = new String[0];
			// The lookup goes through Position_Items[id].ID, so id must be a valid index into that
			// array.
			int positionID = AccountBankEditAdapter.Position_Items[id].ID;
			if (positionID == Position_Item.Country) {
				ret = getmCountriesNames();
			} else if (positionID == Position_Item.Bank) {
				ret = mCountry.getBankNames();
			} else if (positionID == Position_Item.Province) {
				ret = mCountry.getProvinceNames();
			} else if (positionID == Position_Item.City) {
				if(mProvince !=null) 
					ret = mProvince.getCityNames();
			} else if (positionID == Position_Item.BankProp) {
				ret = getBankPropNames();
			} else if (positionID == Position_Item.BankNoType) {
				ret = getBankNoTypeNames();
			} else if (positionID == Position_Item.BankAccountBaseCurrency) {
				ret = getBaseCurrencyCodes();
			} else if (positionID == Position_Item.IdType) {
				ret = getIdTypeNames();
			}

			return ret;
		}
		

		private String[] getBaseCurrencyCodes() {
			String[] contents = new String[mCurrencies.size()];
			for (int i = 0; i < contents.length; i++) {
				Currency c = mCurrencies.get(i);
				contents[i] = c.getCode();
			}
			return contents;
		}
		/**
		 * Built on first use and cached, so countries added later by UpdateData or addCountries do
		 * not appear in this array.
		 */
		private String[] getmCountriesNames() {
			if(mCountriesNames == null) {
			mCountriesNames = new String[mCountries.size()];
			for (int i = 0; i < mCountries.size(); i++) {
				mCountriesNames[i] = mCountries.get(i).Name;
			}
			}  
			return mCountriesNames;
		}

		/**
		 * Index 0 is private and 1 is company; updateHolderViewStateAndValue stores the index
		 * itself as the property code.
		 */
		private String[] getBankPropNames() {
			String[] ret = { TraderFunc.getResString(R.string.PrivateBankProp), TraderFunc.getResString(R.string.CompanyBankProp) };
			return ret;
		}

		/**
		 * The order 0 card, 1 book, 2 electronic wallet matches onAccountBankTypeChange and
		 * resetAccountBankTypes.
		 */
		private  String[] getBankNoTypeNames() {
			String[] ret = { TraderFunc.getResString(R.string.BankCard), TraderFunc.getResString(R.string.BankBook), TraderFunc.getResString(R.string.Margin_ElectronicWallet) };
			return ret;
		}

        /**
         * Eleven labels, cached on first use; position i pairs with the code that
         * getIdTypeValue(i) returns.
         */
        private String[] getIdTypeNames() {
        	if (mIdTypeNames==null) 
        	mIdTypeNames = new String[] { TraderFunc.getResString(R.string.ShenFenZheng),
    				TraderFunc.getResString(R.string.HuKouBo), TraderFunc.getResString(R.string.HuZhao),
    				TraderFunc.getResString(R.string.JunGuanZheng), TraderFunc.getResString(R.string.ShiBingZheng),
    				TraderFunc.getResString(R.string.GangAoTongXingZheng), TraderFunc.getResString(R.string.TaiBaoZheng),
    				TraderFunc.getResString(R.string.LinShiShenFenZheng), TraderFunc.getResString(R.string.JunLiuZheng),
    				TraderFunc.getResString(R.string.JingGuanZheng), TraderFunc.getResString(R.string.QiTaZhengJian)};
    		return mIdTypeNames;
    	}
          /**
           * Converts a dialog index into the stored id type code, for example 3 to "3" and 10 to
           * "x"; select must be 0 to 10 or the array access throws.
           */
          public  String getIdTypeValue(int select){
        	  String[] rets =  {"0","1","2","3","4","5","6","7","8","9","x"};
        	  return rets[select];
          }




		public int getBindInfoSelected(int id) {
			return curSelected[id];
		}

		/**
		 * Records the choice only; the button argument is not used and nothing is redrawn here.
		 */
		public void setBindInfoSelect(Button button, int id, int selected) {
			curSelected[id] = selected;
		}

	
	    /**
	     * Opens a single-choice dialog for the row held in the button's tag. Each tap stores the
	     * index at once, and OK applies it: the Country row may need a data load first, while
	     * other rows update directly. An empty list shows a toast instead.
	     */
	    public void onBtnSelectChange(final Context context,final Button button) {
	    	final Depositing.ListItemHolder holder = (Depositing.ListItemHolder) button.getTag();
	    	final int rowPosition = holder.mPosition;
	    	if(getBindInfoString(rowPosition) !=null && getBindInfoString(rowPosition).length >0){
	    	if(rowPosition == Position_Item.Country) {
	    	AlertDialog dialog = new AlertDialog.Builder(context)
				.setSingleChoiceItems(getBindInfoString(rowPosition), getBindInfoSelected(rowPosition),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setBindInfoSelect(button, rowPosition, which);
							}

						})
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						prepareCountryData(context,button,rowPosition);
					}

				}).create();
	    	      dialog.setCanceledOnTouchOutside(false);
				  dialog.show();
		}else{

				AlertDialog dialog = new AlertDialog.Builder(context)
				.setSingleChoiceItems(getBindInfoString(rowPosition), getBindInfoSelected(rowPosition),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setBindInfoSelect(button, rowPosition, which);
							}

						})
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						updateHolderViewStateAndValue(rowPosition,false,holder);
					}

				}).create();
		        dialog.setCanceledOnTouchOutside(false);
				  dialog.show();
		
		      }
	    	}else
	    		Toast.makeText(context, R.string.ListIsEmpty, Toast.LENGTH_LONG).show();
	    }
	     
	    	/**
	    	 * Sets the button label to the selected entry when the index is in range. An
	    	 * out-of-range index on a non-empty list leaves the text unchanged, and an empty list
	    	 * shows "-" and disables the button.
	    	 */
	    	private void updateButton(int position,Depositing.ListItemHolder holder,boolean isAllowEdit) { 
	    		if (holder != null && holder.mBtn1 != null) {
	    			Button button = holder.mBtn1;
	    			if ( getBindInfoString(position) != null && getBindInfoSelected(position)<getBindInfoString(position).length) {
	    				button.setText(getBindInfoString(position)[getBindInfoSelected(position)]);
	    				button.setClickable(isAllowEdit);
	    			}
	    			else if (getBindInfoString(position) != null && getBindInfoString(position).length > 0)
	    		    {
	    				button.setClickable(isAllowEdit);
	    		    }
	    			
	    			else{
	    				button.setText("-");
	    				button.setClickable(false);
	    			}
	    		}
	    	}
	 
		/**
		 * Refreshes one row from the submit info: text rows take their stored string, and list
		 * rows go through updateButton. Errors are logged rather than thrown so that one bad row
		 * does not stop the others.
		 */
		public void updateWidget(final int position,Depositing.ListItemHolder holder) {
			try {
				AccountBankEditAdapter.Position_Items[position].getTextID();
				MyEditText mEdit = holder.mEdit;
				boolean isAllowEdit = TraderApplication.getTrader().getAccount().isAllowEditBankAccount();
				
				// The bank name is read-only when a named bank is chosen, and editable only when
				// the bank is Others or none and the account allows edits.
				if(position == Position_Item.BankName) {
					if(mBank !=null && !mBank.Id.equals(Bank.Others.Id)) {
						mEdit.setText(mSubmitInfo.bankName);
						mEdit.setEnabled(false);
					}else 
					{ mEdit.setText(mSubmitInfo.bankName);
		    		 	mEdit.setEnabled(isAllowEdit);
					}
				}else	if(position == Position_Item.SwoftCode) {
					mEdit.setText(mSubmitInfo.swiftCode);
				}
				else	if(position == Position_Item.BankAddress) {
					mEdit.setText(mSubmitInfo.bankAddress);
				} 
				else	if(position == Position_Item.BankAccountOpen) {
					mEdit.setText(mSubmitInfo.accountOpener);
				}
				else	if(position == Position_Item.BankNo) {
					mEdit.setText(mSubmitInfo.accountBankNo);
				}
				else	if(position == Position_Item.IdNo) {
					mEdit.setText(mSubmitInfo.idNo);
				}else
				updateButton(position,holder,isAllowEdit);
			} 
			catch (Exception e) {
				Log.e("B", "updateWidget", e);
			}
		}
		
		
		
		public TraderEnums.AccountBankTypes getAccountBankType()
		{
			return BankAccount.string2AccountBankType(getSubmitInfo().accountBankType);
		}
		
		/**
		 * Stores the type as both a row index and a two-digit code (BankBook 1 "01",
		 * ElectricWallet 2 "02", anything else 0 "00"). It then relabels the name and address rows
		 * and moves the base currency, but only when an adapter is attached.
		 */
		public void resetAccountBankTypes(TraderEnums.AccountBankTypes type,boolean updateAccountBankTypeWidtget)
		{
			Log.d(TAG, "resetAccountBankTypes type "+type);
			if(type == TraderEnums.AccountBankTypes.BankBook){
				
				curSelected[Position_Item.BankNoType] = 1;
				getSubmitInfo().accountBankType = "01";
				
			}else if(type == TraderEnums.AccountBankTypes.ElectricWallet){
				
				curSelected[Position_Item.BankNoType] = 2;
				getSubmitInfo().accountBankType = "02";
				
			}else{
				
				curSelected[Position_Item.BankNoType] = 0;
				getSubmitInfo().accountBankType = "00";
			}
			Account account = TraderApplication.getTrader().getAccount();
			AccountBankEditAdapter  adapter = this.mAccountBankEditAdapter;
			if(adapter!=null) {
				if(type == TraderEnums.AccountBankTypes.ElectricWallet){
						
						/*电子钱包
						  (1)表头银行名称显示为：所属钱包名称
						  (2)表头所属银行地址显示为：钱包地址
						  (3)帐户币种修改：缺省为默认付款币种。*/
						Depositing.ListItemHolder holderBankName = adapter.getmListItemHolders()[Position_Item.BankName];
						holderBankName.mText.setText(R.string.Margin_WalletName);
						
						Depositing.ListItemHolder holderBankAddress = adapter.getmListItemHolders()[Position_Item.BankAddress];
						holderBankAddress.mText.setText(R.string.Margin_WalletAddress);
						
						// The caller passes true when the type row itself also needs redrawing;
						// onAccountBankTypeChange passes false because its caller refreshes all
						// rows afterwards.
						if(updateAccountBankTypeWidtget){
						Depositing.ListItemHolder holderBankNoType = adapter.getmListItemHolders()[Position_Item.BankNoType];
						updateWidget(Position_Item.BankNoType, holderBankNoType);
						}
						//将帐户币种修改为默认付款币种
						if(!UUIDHelper.isNullOrEmpty(account.getDefaultPaymentCurrencyId())) {
							Depositing.ListItemHolder holderBankCur = adapter.getmListItemHolders()[Position_Item.BankAccountBaseCurrency];
							for(int i=0;i<mCurrencies.size();i++) {
								if(mCurrencies.get(i).Id.equals(account.getDefaultPaymentCurrencyId())) {
									curSelected[Position_Item.BankAccountBaseCurrency] = i;
									updateWidget(Position_Item.BankAccountBaseCurrency, holderBankCur);
									Currency c = mCurrencies.get(i);
									getSubmitInfo().accountBankBCId = c.Id;
									mSubmitInfo.accountBankBCName = c.Name;
									break;
								}		
							}
							
						}
				}else{
					Depositing.ListItemHolder holderBankName = adapter.getmListItemHolders()[Position_Item.BankName];
					holderBankName.mText.setText(R.string.BankName);
					
					Depositing.ListItemHolder holderBankAddress = adapter.getmListItemHolders()[Position_Item.BankAddress];
					holderBankAddress.mText.setText(R.string.BankAddress);
					
					if(updateAccountBankTypeWidtget){
					Depositing.ListItemHolder holderBankNoType = adapter.getmListItemHolders()[Position_Item.BankNoType];
					updateWidget(Position_Item.BankNoType, holderBankNoType);
					}
					//将帐户币种修改为帐户币种
					if(!UUIDHelper.isNullOrEmpty(account.getCurrency().getId())) {
						Depositing.ListItemHolder holderBankCur = adapter.getmListItemHolders()[Position_Item.BankAccountBaseCurrency];
						for(int i=0;i<mCurrencies.size();i++) {
							if(mCurrencies.get(i).Id.equals(account.getCurrency().getId())) {
								curSelected[Position_Item.BankAccountBaseCurrency] = i;
								updateWidget(Position_Item.BankAccountBaseCurrency, holderBankCur);
								Currency c = mCurrencies.get(i);
								getSubmitInfo().accountBankBCId = c.Id;
								mSubmitInfo.accountBankBCName = c.Name;
								break;
							}		
						}
						
					}
				}
				
				
			}
		}
		
		/**
		 * Applies the index already stored for rowPosition to the selection fields and submit
		 * info, then redraws all holders. Edit-text rows (isEditItem true) only re-evaluate the
		 * submit button.
		 */
		public void updateHolderViewStateAndValue(int rowPosition, boolean isEditItem, Depositing.ListItemHolder holder) {
	        try	{

	            // checkNotEmptyAble returns -1 when every required field is filled; it runs before
	            // this row's change is applied.
	            boolean isEnable = mSubmitInfo.checkNotEmptyAble()<0?true:false;
				setSubmitEnable(isEnable);
						if (!isEditItem)
							{
								Button button = holder.mBtn1;
				                int selected = this.getBindInfoSelected(rowPosition);
								if(getBindInfoString(rowPosition) !=null && getBindInfoString(rowPosition).length >selected)
									button.setText(getBindInfoString(rowPosition)[selected]);
								else
									button.setText("-");
								
								if(rowPosition == Position_Item.Country)//国家
								{
									onCountryChange(selected);
								}
								else if(rowPosition == Position_Item.Bank) //银行
								{
									mBank = this.mCountry.Banks.get(selected);
									if(mBank!=null) {
										if(!mBank.Id.toString().equals(mSubmitInfo.bankId))
											mSubmitInfo.bankName = "";
										mSubmitInfo.bankId = mBank.Id.toString();
									}
									else
										mSubmitInfo.bankName="";
								}
								else if(rowPosition == Position_Item.Province)//省
								{ if(!this.mCountry.get_Id().equals(Country.Others.Id))
									{
									Province p  = this.mCountry.get_Provinces().get(selected);
									// A different province resets the city to its first entry, or
									// to none when the province has no cities.
									if(!this.mProvince.equals(p)) {
										this.mProvince = p;
										this.curSelected[Position_Item.City] = 0;
										if (this.mProvince.get_Cities().size() > 0)
											this.mCity = this.mProvince.get_Cities().get(0);
										else
											this.mCity = null;
									}
								}else
								{	
									// The Others country has no provinces, so province and city
									// are cleared.
									this.curSelected[Position_Item.City] = 0;
									this.mProvince = null;
									this.mCity = null;
								}
								}
								else if(rowPosition == Position_Item.City)//城市
								{  if(!this.mCountry.get_Id().equals(Country.Others.Id))
										mCity = this.mProvince.Cities.get(selected);
								
								} 
								else if(rowPosition == Position_Item.BankProp)//账户属性
								{
									// The property code is the dialog index, for example choosing
									// company (index 1) stores "1".
									this.getSubmitInfo().accountBankProp =selected+"";
								}
								else if(rowPosition == Position_Item.BankNoType) //帐号类型
								{
									 onAccountBankTypeChange(selected);	
								}
								else if(rowPosition == Position_Item.BankAccountBaseCurrency) //币种
								{
									Currency c = mCurrencies.get(selected);
									this.getSubmitInfo().accountBankBCId = c.Id;
									this.mSubmitInfo.accountBankBCName = c.Name;
								} 
								else if(rowPosition == Position_Item.IdType) //证件类型
								{
									this.getSubmitInfo().idType = getIdTypeValue(selected);
								} 
								// Redraws every row, since a country or type change can affect
								// rows other than this one.
								this.UpdateWidget();
							}
					} catch (Exception e)
				     {
				    	 Log.e("AccountBank", "updateHolderViewState",e); 
				     }
		 }
		 
		 public Country getCountry()
		 {
			 return mCountry;
		 }
		 /**
		  * Does nothing to the selections when the same country is chosen again. Otherwise it
		  * resets the bank, province and city to the first entries of the new country, or to
		  * Bank.Others and none. The country id is written to the submit info either way.
		  */
		 private void onCountryChange(int selected)
		 {
			 Log.d(TAG, "onCountryChange "+selected);
			 Country c = mCountries.get(selected);
				if (mCountry == null || !c.get_Id().equals(mCountry.get_Id()))
				{
					// Only when the account has no default country (-1) does a change also switch
					// the account type: Others selects the electronic wallet, any other country
					// selects the bank card.
					if(TraderApplication.getTrader().getAccount().getBankAccountDefaultCountryId() == -1)
					{
						resetAccountBankTypes(c.get_Id().equals(Country.Others.get_Id())?TraderEnums.AccountBankTypes.ElectricWallet:TraderEnums.AccountBankTypes.BankCard,true);
					}
					mCountry = c;
					curSelected[Position_Item.City] = curSelected[Position_Item.Province] = 0;
					curSelected[Position_Item.Bank] = 0;
					 
					if (mCountry.Banks.size() > 0){
						mBank = mCountry.get_Banks().get(0);
						mSubmitInfo.bankName = "";
					}
					else{
						mBank =com.zenviro.trader.message.Bank.Others ;
						mSubmitInfo.bankName = "";
					}
					if (mCountry.Provinces.size() > 0)
					{
						mProvince = mCountry.get_Provinces().get(0);
						if (mProvince.get_Cities().size() > 0)
							mCity = mProvince.get_Cities().get(0);
						else
							mCity = null;
					}
					else
					{
						mProvince = null;
						mCity = null;
					}
				}
				if( mCountry!=null)
				{
					this.getSubmitInfo().countryId = mCountry.get_Id();
				}
		 }
		 /**
		  * Index 0 is bank card, 1 bank book and 2 electronic wallet; any other index is treated
		  * as bank card.
		  */
		 private void onAccountBankTypeChange(int selected)
		 {
			 TraderEnums.AccountBankTypes type = TraderEnums.AccountBankTypes.BankCard;
				if(selected == 1)
					type = TraderEnums.AccountBankTypes.BankBook;
				else if(selected == 2)
					type = 	TraderEnums.AccountBankTypes.ElectricWallet;
				resetAccountBankTypes(type,false);	
		 }
		 private void setSubmitEnable(boolean  isEnable) 
		 {
			 if(this.button_submit !=null) 
				 button_submit.setEnabled(isEnable);
		 }

		public void setButton_submit(Button button_submit) {
			this.button_submit = button_submit;
		}
		
		public BankAccountSubmitInfo getNewSubmitInfoInstance(){
			
			return new BankAccountSubmitInfo();
			
		}
		
	//------------------------提交的数据格式-----------	 
	 public class BankAccountSubmitInfo extends BMessage {
        public final static int ApplicationType_Add = 0;
        public final static int ApplicationType_Modify = 1;
        public final static int ApplicationType_Delete = 2;
        
        public BankAccountSubmitInfo()
        {
		    } 
               
		/**
		 * Defaults describe an empty add request: no country (-1), the Others bank, bank card type
		 * "00", private property "0" and id type "0".
		 */
		public String accountBankApprovedId = "";
		public String countryId = "-1";
		public String bankId  = com.zenviro.trader.message.Bank.Others.Id.toString();
		public String bankName = "";
		public String accountBankNo = "";
		public String accountBankType = "00";
		public String accountOpener = "";
		public String accountBankProp = "0";
		public UUID accountBankBCId = null;
		public String accountBankBCName = "";
		
		public String idType = "0";
		public String idNo ="";
		public String bankProvinceId = "";
		public String bankCityId = "";
		public String bankAddress ="";
		
		public String swiftCode ="";
		public int applicationType = 0;
		public int  getApplicationType() {
            return applicationType;
        }
        public void setApplicationType(int applicationType) {
            this.applicationType = applicationType;
        }
        
        public int getResultCode() {
            return mResultCode;
        }
        public void setResultCode(int mResultCode) {
            this.mResultCode = mResultCode;
        }
		/**
		 * -1 until setValue reads a result from the reply; checkSubmitInfo sets it back to -1
		 * before each submit.
		 */
		private int mResultCode = -1;
		/**
		 * A fresh random request id and the current account id, both fixed when the instance is
		 * created.
		 */
		public UUID id = UUID.randomUUID();
		public String accountId = TraderApplication.getTrader().getTraderData().getAccount().Id.toString();

        /**
         * Reads the result code from either a content_result or an approved node and ignores other
         * nodes; it always returns true.
         */
        public boolean setValue(Node item) {
            boolean ret = true;
            String nodeName = item.getNodeName();
            if (nodeName.equalsIgnoreCase("content_result") || nodeName.equalsIgnoreCase("approved")) {
            	mResultCode = MyDom.parseInteger(item);
            }
            return ret;
        }
        
		public String getDescription() {
			StringBuilder sb = new StringBuilder();
			sb.append(TraderFunc.getResString(R.string.Account)).append(" : ").append(TraderApplication.getTrader().getTraderData().getAccount().Name).append("\n");
			sb.append(TraderFunc.getResString(R.string.BankAccount)).append(" ");
		    if(TraderApplication.getTrader().getTraderData().getAccount().isAllowEditBankAccount())
		    sb.append((applicationType == ApplicationType_Add ? TraderFunc.getResString(R.string.Add) : TraderFunc.getResString(R.string.Modify))).append(" ");
			return sb.toString();

		}
		/**
		 * Returns -1 when all required fields are present, otherwise the row of the first missing
		 * one, checked in this order: bank name when the bank is Others, account number, account
		 * holder, id number. Blank strings count as missing, and delete requests skip every check.
		 */
		public int checkNotEmptyAble() {
            int ret=-1;
            if(this.applicationType != ApplicationType_Delete)
            {
            /*任何国家，如果银行选择其他，银行名称必须输入*/
			if(bankId.equals(com.zenviro.trader.message.Bank.Others.Id.toString()) &&MyStringHelper.isNullOrEmpty(bankName)){
            	ret = Position_Item.BankName; //银行名称未输入
            }else
            if(MyStringHelper.isNullOrEmpty(this.accountBankNo)||MyStringHelper.isNullOrEmpty(this.accountBankNo.trim())){
                ret = Position_Item.BankNo;
            }
			else  if(MyStringHelper.isNullOrEmpty(this.accountOpener)||MyStringHelper.isNullOrEmpty(this.accountOpener.trim())){
                ret = Position_Item.BankAccountOpen;
            } 
			else  if(MyStringHelper.isNullOrEmpty(this.idNo)||MyStringHelper.isNullOrEmpty(this.idNo.trim())){
                ret = Position_Item.IdNo;
            } 
            }

			return ret;
		}

		/**
		 * Nineteen values in a fixed order read by position, so reordering or inserting fields
		 * changes what each position carries; an unset base currency is sent as an empty string.
		 */
		public String[] getSubmitStrings() {
			return new String[] { 
			id.toString(),	
			accountBankApprovedId,
			accountId,
			countryId ,
			bankId ,
			bankName, 
			accountBankNo, 
			accountBankType, 
			accountOpener, 
			accountBankProp, 
			accountBankBCId!=null?accountBankBCId.toString():"",
			accountBankBCName,
			idType,
			idNo,
			bankProvinceId,
			bankCityId,
			bankAddress,
			swiftCode,
			Integer.toString(applicationType) };
		}

		

	}
	// ------------------------end 提交数据格式---------
	
	public class BindInfo {
		public int positon;
		public String text;
		public String value;

		public BindInfo(int p, String t, String v) {
			positon = p;
			text = t;
			value = v;
		}
	}
	private BankAccountTask mTask = null;
	/**
	 * On completion it posts success or failure for this instance to _Handler, so handleMessage
	 * runs on the handler's thread, then cancels the progress feedback tied to the task's context.
	 */
	private TaskListener   mbankTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			BankAccountTask bankAccountTask = (BankAccountTask) task;
			bankAccountTask.getType();
			Message msg = _Handler.obtainMessage(result == TaskResult.OK?MSG_GETCOUNTRYSUCCESS:MSG_GETCOUNTRYFAILED);
     	   msg.obj = AccountBankSetting.this;
     	   _Handler.sendMessage(msg);
			TaskFeedback.getInstance(1, bankAccountTask.getContext()).cancel();
		}

		@Override
		public String getName() {

			return "BankAccount";
		}

	};
	/**
	 * Loads the reference data for the pending country into mAccountBanks off the main thread; any
	 * exception, connection or other, is logged and reported as FAILED.
	 */
	private class BankAccountTask extends GenericTask {
		private String mType = "";
		private Context context;

		public BankAccountTask(Context c,String type) {
			context = c;
			mType = type;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			publishProgress(TraderFunc.getResString(R.string.str_please_wait));
			try {
				// Reads the pending country when the task runs, so a later change made before the
				// task starts would be the one that loads.
				Country country = mChangeToCountry;
				TraderApplication.getTrader().getAccountBankReferenceDataOfAccountBanks(mAccountBanks, new Country[] { country });
			} catch (ConnectionException e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.FAILED;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.FAILED;
			}

			return TaskResult.OK;
		}

		public String getType() {
			return mType;
		}

		public Context getContext() {
			return context;
		}

	}

}
