/*
 * Turns an account's fund figures into the rows of the account status list, with one summary value
 * per row and, for multi-currency accounts, a per-currency breakdown. The constructor fixes the
 * row order; update recalculates funds, asks isVisible and each AccountStateRow whether a row
 * should appear, and rebuilds listData as maps keyed by the NAME, LABEL, VALUE, DETAIL, ID, SRC
 * and DIV constants. The single AccountStatesAdopter shares that same list object, binds the name,
 * label and value columns, and in getView adds sign colouring, the currency breakdown and divider
 * lines. Rows keep their state between updates, so the Value, Details and isEmpty of a row come
 * from the last time it was visible.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.AccountFund;
import com.zenviro.trader.message.Fund;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * helper to show the account fund infor
 */
public class AccountStates {

    /**
     * One list row: ID is a string resource id that also picks which fund getter supplies the
     * value. Name is that resource's text, and Label is a currency name or, for the account rows,
     * the account code or name.
     */
    public class AccountStateRow {
        public final int ID;
        public String Name;
        public String Label;
        public String Value;
        public MultiCurrencyDetail Details = null;
        public boolean hasDiv = false;
        /**
         * Only the account name and floating P/L rows draw a divider below them.
         */
        public boolean hasBottomDiv() {
            return (ID == ID_AccountName || ID == ID_TradePLFloat);
        }

        /**
         * has no value
         */
         public boolean isEmpty = false;
        /**
         * Name is resolved from the resource at construction time, so it does not follow a later
         * language change.
         */
        public AccountStateRow(int id) {
            ID = id; Name = TraderFunc.getResString(ID);
        }
        public AccountStateRow(int id, String currencyName) {
            this(id);
            Label = currencyName;
        }

        /**
         * update the account and details
         * @param account
         */
        public void updateValue(Account account ) {
            Value = getNewValue( account.accountFund.mFund ); //update summary value
            updateDetails( account); //fund list
            if( ID == ID_Rate || ID == ID_Credit )
                isEmpty = isZeroOrEmpty(Value);
            else if( (ID == ID_Balance || ID == ID_TradePLFloat ) ){
                if( account.IsMultiCurrency ){
                    if( Details.isAllValuesEqualZero() )
                        Details = null;
                }
            }
            else if( ID == ID_PartialPaymentPhysicalNecessary || ID == ID_TotalPledge || ID == ID_TotalUnpaidAmount
                    || ID == ID_PedgeAmount || ID == ID_FrozenFund|| ID == ID_NetAsset|| ID == ID_Equity ) {

                if( account.IsMultiCurrency ){
                    // Details is non-null here because updateDetails always builds one for these
                    // IDs on a multi-currency account.
                    isEmpty = Details.isAllValuesEqualZero();
                    if( isEmpty ){
                        Details = null; //hidden
                    }
                }
                else
                    isEmpty = isZeroOrEmpty(Value);
            }
        } // end method

        /**
         * get from fund
         * @param fund
         * @return
         */
        private String getNewValue( final Fund fund){
            String ret = "";
            if(ID == ID_Account || ID == ID_AccountName){ }
            else if( ID == ID_Balance )  ret = fund.getBalance();
            else if( ID == ID_TotalPledge )  ret = fund.getTotalPaidAmountString();
            else if( ID == ID_TotalUnpaidAmount )   ret = fund.getTotalUnpaidAmountString();
            else if( ID == ID_PedgeAmount )  ret = fund.getValueAsMarginString();
            else if( ID == ID_PartialPaymentPhysicalNecessary )  ret = fund.getPartialPaymentPhysicalNecessaryString();
            else if( ID == ID_FrozenFund )  ret = fund.getFrozenFundString();
            else if( ID == ID_TradePLFloat )   ret = fund.getFloating();
            else if( ID == ID_Equity )  ret = fund.getEquity();
            else if( ID == ID_Necessary )   ret = fund.getNecessary();
            else if( ID == ID_Usable )  ret = fund.getUsable();
            else if( ID == ID_Rate )   ret = fund.getRate();
            else if( ID == ID_Credit )  ret = fund.getCreditAmount();
            else if( ID == ID_NetAsset )  ret = fund.getNetAsset();
            return ret;
        }

        /**
         * update from multiple account fund
         * @param account
         */
        private void updateDetails(Account account ) {
            if ( !account.getIsMultiCurrency() )
                Details = null;
            else {
                AccountFund accountFund = account.accountFund;
                if( ID == ID_Account || ID == ID_AccountName || ID == ID_Rate || ID == ID_Credit ){
                    Details = null;
                }else{
                    if( Details == null )   Details = new MultiCurrencyDetail();
                    StringBuilder labelsBuf = new StringBuilder();
                    StringBuilder valuesBuf = new StringBuilder();
                    for( int curencyLine = 0; curencyLine < accountFund.mCurrencyFundList.size(); curencyLine++ ) {
                        Fund curFund = accountFund.mCurrencyFundList.get(curencyLine);
                        // Balance and TradePLFloat list every currency, even when the value is 0.
                        if( ID == ID_Balance || ID == ID_TradePLFloat ){
                            // The separator goes before every line but the first, so a list of
                            // three currencies gives two newlines in each string.
                            if( curencyLine > 0 ){
                                labelsBuf.append("\n"); valuesBuf.append("\n");
                            }
                            labelsBuf.append(account.getCurrency(curFund.Id).getName());
                            valuesBuf.append(getNewValue(curFund) );
                        }else{ //If Value (Details) is 0, then should be ignored.
                            String value = getNewValue(curFund);
                            // Zero or empty currencies are skipped, and the separator depends on
                            // valuesBuf already holding text, so labels and values stay aligned.
                            // With currencies A = "0" and B = "5" the result is labels "B" and
                            // values "5".
                            if( !isZeroOrEmpty(value) ){
                                if( valuesBuf.length() > 0 ){ labelsBuf.append("\n");  valuesBuf.append("\n"); }
                                labelsBuf.append(account.getCurrency(curFund.Id).getName());
                                valuesBuf.append(getNewValue(curFund) );
                            }
                        }
                    }
                    Details.labels = labelsBuf.toString();
                    Details.values = valuesBuf.toString();
                }
            }
        } // end method

    } // end AccountStateRow Class


    /**
     * Holds the newline-joined currency breakdown shown under a row.
     */
    public class MultiCurrencyDetail {
        public String names = "";
        public String labels = "";
        public String values = "";

        public boolean isAllValuesEqualZero(){
            // Newlines and the digit 0 become spaces and the result is trimmed; "0\n0" becomes
            // empty and counts as all zero. Any other character survives, so "0.00" leaves "." and
            // counts as non-zero, and an empty values string counts as all zero.
            String temp = values.replace("\n", " ").replace("0", " ").trim();
            return MyStringHelper.isNullOrEmpty(temp);
        }
    }


    /**
     * Keys of each listData map; NAME, LABEL and VALUE are also the columns the adapter binds to
     * text views.
     */
    public final static String NAME = "name";
    public final static String LABEL = "label";
    public final static String VALUE = "value";
    public final static String DETAIL = "detail";
    public final static String ID = "id";
    public final static String SRC = "src";
    public final static String DIV = "DIV";

    /**
     * Row IDs are string resource ids, so one value both names the row and selects its fund
     * getter.
     */
    public  final int ID_Account = R.string.Account;
    public  final int ID_AccountName = R.string.AccountName;
    public  final int ID_Balance = R.string.Balance;
    public  final int ID_TotalPledge = R.string.TotalPledge;
    public  final int ID_TotalUnpaidAmount = R.string.TotalUnpaidAmount;
    public  final int ID_PedgeAmount = R.string.PedgeAmount;
    public  final int ID_PartialPaymentPhysicalNecessary = R.string.PartialPaymentPhysicalNecessary;
    public  final int ID_FrozenFund = R.string.FrozenFund;
    public  final int ID_TradePLFloat = R.string.TradePLFloat;
    public  final int ID_Equity = R.string.Equity;
    public  final int ID_Necessary = R.string._AccountInfor__necessaryCaption;
    public  final int ID_Usable = R.string.Usable;
    public  final int ID_Rate = R.string._AccountInfor__marginbilvCaption;
    public  final int ID_Credit = R.string._AccountInfor__creditCaption;
    public  final int ID_NetAsset = R.string._AccountInfor__NetAsset;


    /**
     * Rows in display order, built once in the constructor; listData is rebuilt from them on each
     * update.
     */
    private List<AccountStateRow> listSrcData = null;  //text from account data
    private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>(); //view for UI
    private AccountStatesAdopter mAdapter = null;
    /**
     * Taken from the global trader when the object is created; setListData can replace it later.
     */
    private Account mAccount  = TraderApplication.getTrader().getAccount();
    /**
     * Read once from the first account; setListData does not refresh it.
     */
    private MobileType.Group mAccountStatusGroup =  mAccount.getSettings().getMobileType().getAccountStatus();

    /**
     * The rate row gets an empty label, and the account rows carry the account code and name in
     * place of a currency.
     */
    public AccountStates( ) {
        //Init dynamic
        listSrcData = new ArrayList<AccountStateRow>();
        listSrcData.add(new AccountStateRow( ID_Account, mAccount.Code) );
        listSrcData.add(new AccountStateRow( ID_AccountName, mAccount.Name) );
        String currencyName = mAccount.getCurrency().getName() ;
        listSrcData.add(new AccountStateRow( ID_Balance , currencyName ) );
        listSrcData.add(new AccountStateRow( ID_TotalPledge, currencyName ) );
        listSrcData.add(new AccountStateRow( ID_TotalUnpaidAmount, currencyName ) );
        listSrcData.add(new AccountStateRow( ID_PedgeAmount , currencyName ) );
        listSrcData.add(new AccountStateRow( ID_PartialPaymentPhysicalNecessary, currencyName ) );
        listSrcData.add(new AccountStateRow( ID_FrozenFund, currencyName ) );
        listSrcData.add(new AccountStateRow( ID_TradePLFloat, currencyName ) );
        listSrcData.add(new AccountStateRow( ID_Equity  , currencyName ) );
        listSrcData.add(new AccountStateRow( ID_Necessary, currencyName ) );
        listSrcData.add(new AccountStateRow( ID_Usable  ,currencyName ) );
        listSrcData.add(new AccountStateRow( ID_Rate, "") );
        listSrcData.add(new AccountStateRow( ID_Credit, currencyName ) );
        listSrcData.add(new AccountStateRow( ID_NetAsset, currencyName) );

    }


    /**
     * Levels 1 to 3 map to their own prompts; level 0, any other level, or a missing account falls
     * back to the level 0 prompt.
     */
    public int getAlertLevelResId() {
        int level = 0;
        int strId ;
        if( mAccount != null )
            level = mAccount.getAlertLevel();
        if (level == 1) strId = R.string.AlertLevel1Prompt;
        else if (level == 2) strId = R.string.AlertLevel2Prompt;
        else if (level == 3) strId = R.string.AlertLevel3Prompt;
        else strId = R.string.AlertLevel0Prompt;
        return strId;
    }



    /**
     * Two independent filters, and either can hide a row. The mobile layout filter applies only
     * when MobileType is above 1 and a status group exists; a named item hides its row only when
     * present with a visible value other than 1, and a missing item leaves the row shown. The
     * settings filter is listed below.
     */
    private boolean isVisible( Account account, int srcID ){
        boolean visible = true;

        if( mAccount.getSettings().MobileType > 1
                && mAccountStatusGroup != null ){
            if (srcID == ID_PartialPaymentPhysicalNecessary) {
                MobileType.Item item = mAccountStatusGroup.getItem("PartialPaymentPhysicalNecessary");
                if(item != null && item.getVisible() != 1){
                    visible = false;
                    Log.d("MobileType", "PartialPaymentPhysicalNecessary invisible");
                }
            }else if (srcID == ID_FrozenFund) {
                MobileType.Item item = mAccountStatusGroup.getItem("FrozenFund");
                if(item != null && item.getVisible() != 1){
                    visible = false;
                    Log.d("MobileType", "FrozenFund invisible");
                }
            }else if (srcID == ID_Necessary) {
                MobileType.Item item = mAccountStatusGroup.getItem("Necessary");
                if(item != null && item.getVisible() != 1){
                    visible = false;
                    Log.d("MobileType", "_AccountInfor__necessaryCaption invisible");
                }
            }else if (srcID == ID_Usable) {
                MobileType.Item item = mAccountStatusGroup.getItem("UsableMargin");
                if(item != null && item.getVisible() != 1){
                    visible = false;
                    Log.d("MobileType", "Usable invisible");
                }
            }else if (srcID == ID_Rate) {
                MobileType.Item item = mAccountStatusGroup.getItem("Ratio");
                if(item != null && item.getVisible() != 1){
                    visible = false;
                    Log.d("MobileType", "Usable invisible");
                }
            }
        }


        // Because && binds tighter than ||, this reads as four alternatives. The no-status setting
        // hides the P/L, equity, necessary, usable, rate and credit rows. The pledge, unpaid,
        // pledge amount, partial payment and frozen rows hide under that setting or when the
        // account has no physical instrument. The non-BO setting hides everything but account,
        // name and balance. Net asset hides unless enabled.
        if((account.getSettings().isNoShowAccountStatus() && (srcID == ID_TradePLFloat || srcID == ID_Equity||
                srcID == ID_Necessary|| srcID == ID_Usable|| srcID == ID_Rate|| srcID == ID_Credit))
                || (account.getSettings().isNoShowAccountStatus() 
                || !account.hasInstrument(TraderEnums.InstrumentCategory.Physical)) && (srcID == ID_TotalPledge
                	|| srcID == ID_TotalUnpaidAmount || srcID ==  ID_PedgeAmount  
                	|| srcID == ID_PartialPaymentPhysicalNecessary || srcID == ID_FrozenFund)
				|| (account.getSettings().isHideNoneBOMenu() && !(srcID == ID_Account 
						|| srcID == ID_AccountName || srcID ==  ID_Balance))
				||(!account.getSettings().isEnableNetAsset() && srcID ==ID_NetAsset)){
            visible = false;
        }

        return visible;
    }



    public void getEnableCommission_backgroud() {
    }

    /**
     * Replaces the account used by update and isVisible, then rebuilds the list at once.
     */
    public void setListData(Account account) {
        mAccount = account ;
        update();
    }

    /**
     * create a arraylist for view
     */
    public void update() {
        Account account = mAccount ;
        // Runs before any row reads the account's funds, so the values below come from this
        // calculation.
        AccountFundHelper.Calculate( account );
        // The list is cleared and refilled while holding its monitor, so other code that locks the
        // same list never sees it half built.
        synchronized (listData) {
            listData.clear();
            AccountStateRow row;

            for (int index = 0; index < listSrcData.size(); index++) {
                row = listSrcData.get(index);
                // A hidden row skips updateValue, so it keeps its old values until it is visible
                // again.
                if( isVisible(account, row.ID) ){
                    row.updateValue(account);
                    if( row.isEmpty ) continue;
                    HashMap<String, Object> mMap = new HashMap<String, Object>();
                    mMap.put(SRC, row);
                    // Stores the position in listSrcData, not the row's resource ID.
                    mMap.put(ID, index);
                    mMap.put(NAME, row.Name);
                    mMap.put(LABEL, row.Label);
                    mMap.put(VALUE, row.Value);
                    // The key is added only when a divider is wanted; the adapter tests for its
                    // presence, not its value.
                    if( row.hasBottomDiv() )  mMap.put(DIV, "true");
                    // Single-currency accounts always get a null detail, which makes the adapter
                    // hide the breakdown area.
                    if( mAccount.getIsMultiCurrency() )  mMap.put(DETAIL, row.Details);
                    else  mMap.put(DETAIL, null);
                    listData.add( mMap);
                }
            } //end for
        } //end synchronized
    } //end update


    /**
     * Created once and then reused, so the context of the first call is kept. The adapter holds
     * listData itself, so later updates change the rows it shows.
     */
    public AccountStatesAdopter getAdapterInstance(Context context) {
        if(mAdapter != null)
            return mAdapter;
        else {
            mAdapter = new AccountStatesAdopter(
                    context,
                    listData,
                    R.layout.item_list_accountstate,
                    new String[] {
                            NAME,
                            LABEL,
                            VALUE,
                    },
                    new int[] {
                            R.id.text_itemAccountState_name,
                            R.id.text_itemAccountState_label,
                            R.id.text_itemAccountState_value,
                    }
            );
            return mAdapter;
        }
    }

    public AccountStatesAdopter getAdapter() { return mAdapter; }

    /**
     * multiple currency adapter
     */
    public class AccountStatesAdopter extends SimpleAdapter {

        public Context mContext = null;
        List<Map<String, Object>> mListData;

        public AccountStatesAdopter(Context context, List<? extends Map<String, ?>> data,
                                      int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            mContext = context;
            mListData = (List<Map<String, Object>>)data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass binds the name, label and value texts from the map before the styling
            // below.
            View ret = super.getView(position, convertView, parent);
            // Background drawables and the label colour are set only when a view is first
            // inflated; a recycled view keeps them.
            if (convertView == null) {
                //Add Text Style
                ViewHelper.setViewBgDrawable(ret.findViewById(R.id.layout1), MyTheme.getAccountStatusValueDrawable());
                ViewHelper.setViewBgDrawable(ret.findViewById(R.id.text_itemAccountState_name), MyTheme.getAccountStatusLabelDrawable());
                if( MyTheme.is4Default() ){
                    TextView accountState_label = (TextView)ret.findViewById(R.id.text_itemAccountState_label);
                    accountState_label.setTextColor( MyTheme.getAccoutStateLableColor4D() );
                }
            }//convert is null

            TextView accountState_value = (TextView)ret.findViewById(R.id.text_itemAccountState_value);
            String thisValue = accountState_value.getText().toString();
            // A value whose first character is '-' gets the negative colour, and any other value,
            // including an empty one, gets the positive colour.
            if(thisValue != null && thisValue.length() > 0 && thisValue.charAt(0) == '-')
                accountState_value.setTextColor( MyTheme.getDecimalTextColor(false) );
            else
                accountState_value.setTextColor( MyTheme.getDecimalTextColor(true) );

                Map<String, Object> map = mListData.get(position);

                // A non-null detail shows the dropdown marker and fills the breakdown texts;
                // without one, the breakdown is collapsed and the marker is made invisible but
                // keeps its space.
                if( map.get(DETAIL) != null ){
                    MultiCurrencyDetail detailValue = (MultiCurrencyDetail)map.get(DETAIL);
                    View dropimageView = ret.findViewById(R.id.imge_dropdown);
                    dropimageView.setVisibility(View.VISIBLE);
                    TextView text_detail_name = (TextView)ret.findViewById(R.id.text_detail_name);
                    text_detail_name.setText(detailValue.names);

                    TextView text_detail_label = (TextView)ret.findViewById(R.id.text_detail_label);
                    text_detail_label.setText(detailValue.labels);

                    TextView text_detail_value = (TextView)ret.findViewById(R.id.text_detail_value);
                    text_detail_value.setText(detailValue.values);
                }else{
                    View detailsView = ret.findViewById(R.id.layout_detail);
                    detailsView.setVisibility(View.GONE);
                    View dropimageView = ret.findViewById(R.id.imge_dropdown);
                    dropimageView.setVisibility(View.INVISIBLE);
                }

                View bottomDiv = ret.findViewById(R.id.layout_div);
                // Shown only for rows whose map has the DIV key, which update adds for the account
                // name and floating P/L rows.
                bottomDiv.setVisibility( (map.get(DIV) != null) ?
                        View.VISIBLE : View.GONE);

            return ret;
        }
    } //end AccountStatesAdopter sub Class


    /**
     * Treats only null, "" and the exact text "0" as zero, so a formatted value such as "0.00"
     * counts as non-zero.
     */
    private static boolean isZeroOrEmpty(String value) {
        return value == null || value.equals("") || value.equals("0");
    }



}
