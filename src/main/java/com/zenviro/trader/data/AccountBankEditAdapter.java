/*
 * Builds the editable bank-account form from fourteen fixed rows, binding each row's layout to a
 * Depositing.ListItemHolder and wiring it to the shared AccountBankSetting. A row is either a
 * choice row (a button that opens a picker through onBtnSelectChange) or a text row (an edit field
 * watched by BankAccountWatcher). Hidden rows get no holder, and every later pass skips them. Call
 * initHolders once after construction; it attaches listeners, fills values through updateHolders
 * and then adjusts the wallet defaults or labels.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.TraderEnums;

public class AccountBankEditAdapter {

	private View mView = null;
    private Depositing mDepositing = null;
    private AccountBankSetting mAccountBankSetting = null;
    private AccountBankSetting.BankAccountSubmitInfo mSubmitInfo = null;
    private Context mContext = null;

	
    /**
     * The setting and submit info are read once from the Depositing, and the account decides
     * whether any row can be edited.
     */
    public AccountBankEditAdapter(Context context, Depositing deposit, View view) {
    	mView = view;
    	mDepositing = deposit;
    	mContext = context;
        mAccountBankSetting = mDepositing.getBankAccountSetting();
    	mSubmitInfo = mAccountBankSetting.getSubmitInfo();
    	isAllowEditBankAccount = TraderApplication.getTrader().getAccount().isAllowEditBankAccount();
	}
		
    /**
     * Row table whose array index equals the row's Position_Item constant and its layout id
     * suffix, so layout3 is Province and entry 3 is Province. IsChoiceItem true gives a picker
     * button; false gives a text field.
     */
    public static final ItemObject[] Position_Items = new ItemObject[] {
    	new ItemObject(Position_Item.Country, R.string.Country, true),
    	new ItemObject(Position_Item.Bank, R.string.Bank, true),
    	new ItemObject(Position_Item.BankName, R.string.BankName, false),
    	new ItemObject(Position_Item.Province, R.string.Province, true),
    	new ItemObject(Position_Item.City, R.string.City, true),
    	new ItemObject(Position_Item.SwoftCode, R.string.SwoftCode, false),
		new ItemObject(Position_Item.BankAddress, R.string.BankAddress, false),
    	new ItemObject(Position_Item.BankProp, R.string.BankProp, true),
    	new ItemObject(Position_Item.BankAccountOpen, R.string.BankAccountOpen, false),
		new ItemObject(Position_Item.BankNoType, R.string.BankNoType, true),
    	new ItemObject(Position_Item.BankNo, R.string.Margin_BeneficiaryAccountNumber, false),
   	 	new ItemObject(Position_Item.BankAccountBaseCurrency, R.string.BankAccountBaseCurrency, true),
    	new ItemObject(Position_Item.IdType, R.string.IdType, true),
    	new ItemObject(Position_Item.IdNo, R.string.IdNo, false),
    };

    /**
     * One slot per table row. A slot stays null for a row hidden by payment instruction settings,
     * or for any row until initHolders runs.
     */
    private Depositing.ListItemHolder[] mListItemHolders = new Depositing.ListItemHolder[Position_Items.length];

	public Depositing.ListItemHolder[] getmListItemHolders() { 	return mListItemHolders; }

    /**
     * Static description of one form row; only the label resource can change after construction.
     */
    public static final class ItemObject {
        public final int ID;
        public int TextResId;
        public final boolean IsChoiceItem;
        
        public ItemObject(int id, int textID, boolean isChoiceItem) {
    		ID = id;
    		TextResId = textID;
    		IsChoiceItem = isChoiceItem;
    	}
        public int getTextID() { return TextResId; }
        public void setTextResId(int textResId) { TextResId = textResId; }
    }

    public final static class Position_Item {
        public static final int Country = 0;
        public static final int Bank = 1;
        public static final int BankName = 2;
        public static final int Province = 3;
        public static final int City = 4;
        public static final int SwoftCode = 5;
		public static final int BankAddress = 6;
		public static final int BankProp = 7;
        public static final int BankAccountOpen = 8;
		public static final int BankNoType = 9;
		public static final int BankNo = 10;
		public static final int BankAccountBaseCurrency = 11;
		public static final int IdType = 12;
		public static final int IdNo = 13;
    }
    
	/**
	 * Field initializers run before the constructor body, so the account's flag assigned in the
	 * constructor replaces this default.
	 */
	private boolean isAllowEditBankAccount = true; 

    public void initHolders() {
		// Must stay in the same order and length as Position_Items, because index i selects both
		// the layout and the row description.
		int[] resIDs = new int[] {
			R.id.layout0, R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4, 
			R.id.layout5, R.id.layout6, R.id.layout7, R.id.layout8, R.id.layout9, 
			R.id.layout10, R.id.layout11, R.id.layout12, R.id.layout13, 
		};
		
		for(int i=0; i<resIDs.length; i++) {
			Depositing.ListItemHolder holder = new Depositing.ListItemHolder(mView.findViewById(resIDs[i]), i);

			// A hidden row is collapsed and never stored, which leaves its slot in
			// mListItemHolders null.
			if (isInvisibleItems(i))
                holder.mView.setVisibility(View.GONE);
			else {
				holder.mText.setText(Position_Items[i].getTextID());
                boolean isChoiceItem = Position_Items[i].IsChoiceItem;
                // Choice rows hide the edit field and show the button, and store the holder as the
                // button's tag.
                if (isChoiceItem) {
                	holder.mEdit.setVisibility(View.GONE);
                	holder.mBtn1.setVisibility(View.VISIBLE);
                	holder.mBtn1.setTag(holder);

					// With editing off, the button stays visible but ignores taps, so the stored
					// value is still shown.
					if(isAllowEditBankAccount)
						holder.mBtn1.setOnClickListener(new View.OnClickListener() {
	                    	@Override
	                    	public void onClick(View v) {
	                    		mDepositing.getBankAccountSetting().onBtnSelectChange(mContext, (Button)v);
	                    	}
	                    });
					else
						holder.mBtn1.setClickable(false);
                } else {
                	// Every text row except the swift code row shows the required-field marker.
                	if(Position_Items[i].ID != Position_Item.SwoftCode)
                		holder.text_notEmpty.setVisibility(View.VISIBLE);
                	
                	holder.mBtn1.setVisibility(View.GONE);
                	holder.mEdit.setVisibility(View.VISIBLE);
                	holder.mEdit.setTag(holder);

					if (isAllowEditBankAccount) {
						// The watcher gets the row index so edits can be written back to the
						// matching field of the setting.
						BankAccountWatcher watcher = new BankAccountWatcher(i, holder, mDepositing.getBankAccountSetting());
						holder.mEdit.addTextChangedListener(watcher);
					}else
						holder.mEdit.setEnabled(false);

                }
                mListItemHolders[i] = holder;
			}
		}
    	// Runs after every visible row has its holder and listeners, so updateHolder never meets a
    	// null slot for a shown row.
    	updateHolders();

		// For a new application, an account with no default country (-1) starts as an electric
		// wallet; when editing, an existing wallet instead relabels the bank name and address
		// rows.
		if (mDepositing.getBankAccountSetting().getSubmitInfo().getApplicationType() == AccountBankSetting.BankAccountSubmitInfo.ApplicationType_Add) {
			if (TraderApplication.getTrader().getAccount().getBankAccountDefaultCountryId() == -1)
				mAccountBankSetting.resetAccountBankTypes(TraderEnums.AccountBankTypes.ElectricWallet, true);
		} else {
        	if(mAccountBankSetting.getAccountBankType() == TraderEnums.AccountBankTypes.ElectricWallet){
        		Depositing.ListItemHolder holderBankName = getmListItemHolders()[Position_Item.BankName];
        		holderBankName.mText.setText(R.string.Margin_WalletName);
        		
        		Depositing.ListItemHolder holderBankAddress = getmListItemHolders()[Position_Item.BankAddress];
        		
        		// the bank address row may be hidden by the payment instruction settings
        		if (holderBankAddress != null)
        			holderBankAddress.mText.setText(R.string.Margin_WalletAddress);
        	}
        }
	}
	  
	/**
	 * Only the swift code and bank address rows can be hidden, each by its own payment instruction
	 * option; every other row is always shown.
	 */
	private boolean isInvisibleItems(int i) {
		CustomerSetting settings = TraderApplication.getTrader().getSettings();
		boolean isInVisible = false;
		if (Position_Items[i].ID == Position_Item.SwoftCode)
			isInVisible = settings.isPaymentInstructionOptionInVisible(TraderEnums.PaymentInstructionOption.SwiftCode);
		else if (Position_Items[i].ID == Position_Item.BankAddress)
			isInVisible = settings.isPaymentInstructionOptionInVisible(TraderEnums.PaymentInstructionOption.BankAddress);
		return isInVisible;
	}
    
	public void updateHolders() {
		for (int i=0; i<mListItemHolders.length; i++) 
			updateHolder(i);
	}

	/**
	 * Skips hidden rows, so updateWidget only ever receives a holder built by initHolders.
	 */
	public void updateHolder(int position) {
		if (!isInvisibleItems(position))
			mDepositing.getBankAccountSetting().updateWidget(position, mListItemHolders[position]);
	}
	
	/**
	 * Turns the whole form read-only by disabling the edit field and both buttons of each stored
	 * holder; null checks cover rows that lack one of them.
	 */
	public void disableHolderView() {
		Depositing.ListItemHolder holder ;
		for (int i=0; i<mListItemHolders.length; i++) {
			holder = mListItemHolders[i];
			// hidden rows have no holder
			if(holder == null)
				continue;
			if(holder.mEdit != null)
				holder.mEdit.setEnabled(false);
			if(holder.mBtn1 != null)
				holder.mBtn1.setEnabled(false);
			if(holder.mBtn2 != null)
				holder.mBtn2.setEnabled(false);
		}
	}

}
