/*
 * Holds what the server allows and shows for a customer or account, plus per-instrument lot and
 * move defaults the user records. setValue dispatches each node by name, ignoring case, into
 * fields that start with defaults; lists are cleared before being refilled, so a later message
 * replaces rather than appends. isNeedUpdateAccountSetting compares an account with the default
 * entry of SelectableAccounts. Recorded lots and moves live in two maps guarded by this object's
 * lock and are written through to private shared preferences, from which
 * getSavedDefaultValueSetting reloads one instrument.
 */
package com.zenviro.trader.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.MobileType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What the server allows and shows for a customer and its accounts. Sent as &lt;Setting&gt; in
 * &lt;Customer&gt; and as &lt;Settings&gt; in &lt;Account&gt;; every value may be an attribute or a
 * child element (names ignore case):
 * DefaultAccount (index into SelectableAccounts), FirstLoginSetting, Timeout (s),
 * TimeOptionInTraderLogAndConfirmWindow (0 time, 1 date and time, 2 none), IsSpotTradeShortCut,
 * DQConfirmShowPrice, EnableAccountDeposit, EnableNetAsset, EnablePaymentRequest, HideNoneBOMenu,
 * NoShowAccountStatus, PaymentInstructionNotAllowNull and PaymentInstructionInvisible (bit sets
 * of PaymentInstructionOption), ConsumerCode, CustomerCode, PaymentRequestUrl, BankAccountOnly,
 * MaxCustomerBankNo, MobileType (a number, or an element with Group children), CloseLotOption and
 * DefaultTraderOption (enum names), DefaultLot; and the lists SelectableAccounts (Account items),
 * SelectableInstruments (Instrument items) and InstrumentGroups (Group elements of Instrument
 * items), each item with Id, Code and Name.
 * The lot and price move a user records per instrument are kept in shared preferences.
 */
public class CustomerSetting extends BMessage {
    /**
     * Name of the shared-preferences file that holds the recorded lots and moves.
     */
    private static final String PREF_NAME = "CustomerSetting";

    public enum DefaultCloseLotSettingOption {
        MaxCloseLot, SettingOpenLot
    }

    public enum DefaultTraderOption {
        OpenFirst, CloseFirst
    }

    public List<SelectableItem> SelectableAccounts = new ArrayList<SelectableItem>();
    public List<SelectableItem> SelectableInstruments = new ArrayList<SelectableItem>();
    /**
     * One inner list per Group element, in document order, each holding that group's instruments.
     */
    private final ArrayList<ArrayList<SelectableItem>> mInstrumentGroup = new ArrayList<ArrayList<SelectableItem>>();

    public String ConsumerCode = "";
    public String PaymentRequestUrl = "";
    public boolean BankAccountOnly = false;
    public int MaxCustomerBankNo = 0;
    /**
     * Set only when the MobileType node is a plain number; the element form fills mMobileType
     * instead and leaves this field as it was.
     */
    public int MobileType = 0;

    private MobileType mMobileType = new MobileType();
    private String customerCode = "";
    /**
     * An index into SelectableAccounts, not an account Id; 0 picks the first listed account.
     */
    private int defaultAccount = 0;
    /**
     * While true, every account needs its settings sent whatever the default account is;
     * setFirstLoginSetting lets callers clear it.
     */
    private boolean firstLoginSetting = false;
    /**
     * Seconds; 30 until the server sends a Timeout.
     */
    private int timeout = 30;
    private int timeOptionInTraderLogAndConfirmWindow = 0;
    private boolean isSpotTradeShortCut = false;
    /**
     * True by default, unlike the other flags, so the price shows unless the server turns it off.
     */
    private boolean dqConfirmShowPrice = true;
    private boolean enableAccountDeposit = false;
    private boolean enableNetAsset = false;
    private boolean enablePaymentRequest = false;
    private boolean hideNoneBOMenu = false;
    private boolean noShowAccountStatus = false;
    /**
     * Bit sets tested against PaymentInstructionOption flags: a value of 5 has bits 1 and 4 set,
     * so options whose flag is 1 or 4 match and one with flag 2 does not.
     */
    private int paymentInstructionNotAllowNull = 0;
    private int paymentInstructionInvisible = 0;
    private DefaultCloseLotSettingOption closeLotOption = DefaultCloseLotSettingOption.MaxCloseLot;
    private DefaultTraderOption defaultTraderOption = DefaultTraderOption.OpenFirst;
    /**
     * Zero until the server sends DefaultLot; getDefaultNewLot returns it whenever no recorded DQ
     * lot applies.
     */
    private BigDecimal defaultLot = BigDecimal.ZERO;

    /**
     * Both maps are keyed by instrument Id and are read and written only while holding this
     * object's lock.
     */
    private final Map<UUID, BigDecimal> mSavedLots = new HashMap<UUID, BigDecimal>();
    private final Map<UUID, Integer> mSavedMoves = new HashMap<UUID, Integer>();

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String n = item.getNodeName();
        if (n.equalsIgnoreCase("SelectableAccounts")) {
            // Clearing first makes each SelectableAccounts node replace the previous list instead
            // of appending to it; the same holds for instruments and groups.
            SelectableAccounts.clear();
            parseValuesToList(item, SelectableAccounts, new SelectableItem(), "Account");
        } else if (n.equalsIgnoreCase("SelectableInstruments")) {
            SelectableInstruments.clear();
            parseValuesToList(item, SelectableInstruments, new SelectableItem(), "Instrument");
        } else if (n.equalsIgnoreCase("InstrumentGroups")) {
            mInstrumentGroup.clear();
            NodeList groups = item.getChildNodes();
            for (int i = 0; i < groups.getLength(); i++) {
                Node g = groups.item(i);
                // Only element children named exactly Group count; whitespace text nodes and other
                // names are skipped, and this match is case-sensitive unlike the outer names.
                if (g.getNodeType() == Node.ELEMENT_NODE && g.getNodeName().equals("Group")) {
                    ArrayList<SelectableItem> group = new ArrayList<SelectableItem>();
                    parseValuesToList(g, group, new SelectableItem(), "Instrument");
                    mInstrumentGroup.add(group);
                }
            }
        } else if (n.equalsIgnoreCase("MobileType")) {
            // An element with children is parsed into a fresh MobileType object that replaces the
            // old one; a plain value is read as a number into the public field.
            if (MyDom.hasElementChild(item)) {
                mMobileType = new MobileType();
                mMobileType.parserXml(item);
            } else {
                MobileType = MyDom.parseInteger(item);
            }
        } else if (n.equalsIgnoreCase("ConsumerCode")) {
            ConsumerCode = MyDom.getString(item);
        } else if (n.equalsIgnoreCase("CustomerCode")) {
            customerCode = MyDom.getString(item);
        } else if (n.equalsIgnoreCase("PaymentRequestUrl")) {
            PaymentRequestUrl = MyDom.getString(item);
        } else if (n.equalsIgnoreCase("BankAccountOnly")) {
            BankAccountOnly = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("MaxCustomerBankNo")) {
            MaxCustomerBankNo = MyDom.parseInteger(item);
        } else if (n.equalsIgnoreCase("DefaultAccount")) {
            defaultAccount = MyDom.parseInteger(item);
        } else if (n.equalsIgnoreCase("FirstLoginSetting")) {
            firstLoginSetting = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("Timeout")) {
            timeout = MyDom.parseInteger(item);
        } else if (n.equalsIgnoreCase("TimeOptionInTraderLogAndConfirmWindow")) {
            timeOptionInTraderLogAndConfirmWindow = MyDom.parseInteger(item);
        } else if (n.equalsIgnoreCase("IsSpotTradeShortCut")) {
            isSpotTradeShortCut = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("DQConfirmShowPrice")) {
            dqConfirmShowPrice = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("EnableAccountDeposit")) {
            enableAccountDeposit = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("EnableNetAsset")) {
            enableNetAsset = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("EnablePaymentRequest")) {
            enablePaymentRequest = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("HideNoneBOMenu")) {
            hideNoneBOMenu = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("NoShowAccountStatus")) {
            noShowAccountStatus = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("PaymentInstructionNotAllowNull")) {
            paymentInstructionNotAllowNull = MyDom.parseInteger(item);
        } else if (n.equalsIgnoreCase("PaymentInstructionInvisible")) {
            paymentInstructionInvisible = MyDom.parseInteger(item);
        } else if (n.equalsIgnoreCase("CloseLotOption")) {
            DefaultCloseLotSettingOption v = MyDom.parseEnumsType(item, DefaultCloseLotSettingOption.class);
            // An enum name that yields null leaves the previous option in place; the same applies
            // to DefaultTraderOption.
            if (v != null) {
                closeLotOption = v;
            }
        } else if (n.equalsIgnoreCase("DefaultTraderOption")) {
            DefaultTraderOption v = MyDom.parseEnumsType(item, DefaultTraderOption.class);
            if (v != null) {
                defaultTraderOption = v;
            }
        } else if (n.equalsIgnoreCase("DefaultLot")) {
            BigDecimal v = MyDom.parseBigDecimal(item);
            // A DefaultLot that yields null becomes zero, so the field never holds null.
            defaultLot = v == null ? BigDecimal.ZERO : v;
        } else {
            ret = false;
        }
        return ret;
    }

    public ArrayList<ArrayList<SelectableItem>> getInstrumentGroup() {
        return mInstrumentGroup;
    }

    public MobileType getMobileType() {
        return mMobileType;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public int getDefaultAccount() {
        return defaultAccount;
    }

    /**
     * The account's trading settings must be sent (UpdateAccountsSetting) on the customer's first
     * login, or when the account is not the customer's default one.
     */
    public boolean isNeedUpdateAccountSetting(UUID accountId) {
        // A first login forces the update for every account, before the default index is even
        // checked.
        if (firstLoginSetting) {
            return true;
        }
        // An index outside the list, for example DefaultAccount 3 with two accounts, means no
        // default is known and no update is required.
        if (defaultAccount >= 0 && defaultAccount < SelectableAccounts.size()) {
            UUID def = SelectableAccounts.get(defaultAccount).Id;
            // Example: default index 0 whose Id equals accountId gives false; any other account,
            // or a default entry without an Id, gives true.
            return def == null || !def.equals(accountId);
        }
        return false;
    }

    public void setFirstLoginSetting(boolean firstLoginSetting) {
        this.firstLoginSetting = firstLoginSetting;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getTimeOptionInTraderLogAndConfirmWindow() {
        return timeOptionInTraderLogAndConfirmWindow;
    }

    /**
     * Date pattern for order times: with the date when the time option is 1.
     */
    public String getTimeOptionFormat(boolean withMilliseconds) {
        // Options 0 and 2 both give time only; only 1 adds the date. With milliseconds "HH:mm:ss"
        // becomes "HH:mm:ss.SSS".
        String format = timeOptionInTraderLogAndConfirmWindow == 1 ? "yyyy-MM-dd HH:mm:ss" : "HH:mm:ss";
        return withMilliseconds ? format + ".SSS" : format;
    }

    public boolean getIsSpotTradeShortCut() {
        return isSpotTradeShortCut;
    }

    public boolean isDQConfirmShowPrice() {
        return dqConfirmShowPrice;
    }

    public boolean isEnableAccountDeposit() {
        return enableAccountDeposit;
    }

    public boolean isEnableNetAsset() {
        return enableNetAsset;
    }

    public boolean isEnablePaymentRequest() {
        return enablePaymentRequest;
    }

    public boolean isHideNoneBOMenu() {
        return hideNoneBOMenu;
    }

    public boolean isNoShowAccountStatus() {
        return noShowAccountStatus;
    }

    public boolean isPaymentInstructionNotAllowNull(TraderEnums.PaymentInstructionOption option) {
        // The option's flag is ANDed with the bit set; any common bit means that option may not be
        // left empty.
        return (paymentInstructionNotAllowNull & option.getFlag()) != 0;
    }

    public boolean isPaymentInstructionOptionInVisible(TraderEnums.PaymentInstructionOption option) {
        return (paymentInstructionInvisible & option.getFlag()) != 0;
    }

    public DefaultCloseLotSettingOption getCloseLotOption() {
        return closeLotOption;
    }

    public DefaultTraderOption getDefaultTraderOption() {
        return defaultTraderOption;
    }

    // ---- per-instrument defaults the user records -----------------------------------------

    private SharedPreferences getPreferences() {
        // Any exception while reaching the application context yields null; every caller then
        // skips preferences and works on the in-memory maps only.
        try {
            Context ctx = TraderApplication.getTrader().getAppContext();
            return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        } catch (Exception e) {
            return null;
        }
    }

    private static String lotKey(UUID instrumentId) {
        // Keys embed the instrument Id's string form after the prefix, so each instrument has its
        // own lot and move entries.
        return "Lot_" + instrumentId;
    }

    private static String moveKey(UUID instrumentId) {
        return "Move_" + instrumentId;
    }

    /**
     * Loads the recorded lot and move of the instrument.
     */
    public void getSavedDefaultValueSetting(Instrument instrument) {
        // Nothing can be loaded without an instrument Id, since the keys are built from it.
        if (instrument == null || instrument.Id == null) {
            return;
        }
        SharedPreferences sp = getPreferences();
        if (sp == null) {
            return;
        }
        // Preferences are read outside the lock; only the map updates below are synchronized.
        String lot = sp.getString(lotKey(instrument.Id), null);
        synchronized (this) {
            if (lot != null) {
                try {
                    // A stored lot that is not a valid decimal removes any earlier entry, so
                    // getNewOrderLotDefaultValue falls back to zero.
                    mSavedLots.put(instrument.Id, new BigDecimal(lot));
                } catch (NumberFormatException e) {
                    mSavedLots.remove(instrument.Id);
                }
            }
            // contains is checked first because getInt needs a default; an absent move leaves the
            // map untouched instead of storing -1.
            if (sp.contains(moveKey(instrument.Id))) {
                mSavedMoves.put(instrument.Id, sp.getInt(moveKey(instrument.Id), -1));
            }
        }
    }

    /**
     * The recorded lot of the instrument; 0 when none is recorded.
     */
    public synchronized BigDecimal getNewOrderLotDefaultValue(UUID instrumentId) {
        BigDecimal lot = mSavedLots.get(instrumentId);
        return lot == null ? BigDecimal.ZERO : lot;
    }

    /**
     * Lot a new order starts with: the recorded lot of a DQ order, else the server's default lot
     * (0: the lot setting's own default).
     */
    public BigDecimal getDefaultNewLot(UUID instrumentId, boolean isDQ) {
        BigDecimal saved = getNewOrderLotDefaultValue(instrumentId);
        // Only a DQ order with a positive recorded lot uses it; recorded 2 with isDQ false, or
        // recorded 0 with isDQ true, both return defaultLot.
        if (isDQ && saved.signum() > 0) {
            return saved;
        }
        return defaultLot;
    }

    /**
     * The recorded price move (pips) of the instrument; -1 when none is recorded.
     */
    public synchronized int getMoveDefaultValue(UUID instrumentId) {
        Integer move = mSavedMoves.get(instrumentId);
        return move == null ? -1 : move;
    }

    public void saveLotDefaultValue(UUID instrumentId, BigDecimal lot) {
        synchronized (this) {
            // The map is updated first under the lock so readers see the new value at once; the
            // preferences write follows outside the lock.
            mSavedLots.put(instrumentId, lot);
        }
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            // commit writes before returning; per the Android editor contract a null lot removes
            // the stored key, and the map then holds null, which reads back as zero.
            sp.edit().putString(lotKey(instrumentId), lot == null ? null : lot.toPlainString()).commit();
        }
    }

    public void saveMoveDefaultValue(UUID instrumentId, int move) {
        synchronized (this) {
            mSavedMoves.put(instrumentId, move);
        }
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            // Same write-through as for lots: memory first, then the preferences file when it can
            // be reached.
            sp.edit().putInt(moveKey(instrumentId), move).commit();
        }
    }
}
