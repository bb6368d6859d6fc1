/*
 * Holds the parsed state of one trading account and sends each incoming XML part to the right
 * store. BMessage.parserXml calls setValue once for each attribute and child element. setValue
 * writes scalar flags directly, merges currencies, instruments, quotations and funds into
 * collections that each lock on their own monitor, and hands Orders and PriceAlerts to other
 * owners. Init has to run after the init data has been parsed, so that settings can fall back to
 * the customer's and funds get their decimals. clear empties the stores before another account is
 * loaded, and the order and position getters only delegate to TraderData's managers.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.activity.PriceAlertController;
import com.zenviro.trader.data.Positions;
import com.zenviro.trader.data.TraderData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The trading account of the session. Filled from the &lt;Account&gt; of the GetInitData result and
 * updated by every &lt;Account&gt; the server pushes (a push may carry only the parts that changed).
 * Values are attributes or child elements (names ignore case):
 * Id, Code, Name, CurrencyId, IsMultiCurrency, AlertLevel, OrganizationName,
 * NewAccountRegisterUrl, NeedSMSVerify, AutoClose, CustomerUser, EnablePI, EnableAccountTransfer,
 * AllowEditBankAccount, BankAccountDefaultCountryId (-1: none), DefaultPaymentCurrencyId; and the
 * children Settings (CustomerSetting), Currencies (Currency items), Instruments (Instrument items,
 * merged by Id), Quotations (Quotation items: the last prices), Fund (the summary Fund in the
 * account currency), CurrencyFunds (Fund items, one per currency), Orders (handed to the working
 * order manager), PriceAlerts (handed to PriceAlertController), QuotationClient and QuoteAnswer.
 * Orders and positions are kept by TraderData's managers; Account hands on to them.
 */
public class Account extends BMessage {
    public UUID Id;
    public String Code = "";
    public String Name = "";
    public UUID CurrencyId;
    public boolean IsMultiCurrency = false;
    /**
     * Keyed by currency Id and locked on the map itself. A push replaces entries with the same Id
     * and keeps all the others, so only clear removes a currency.
     */
    public final Map<UUID, Currency> Currencies = new LinkedHashMap<UUID, Currency>();
    /**
     * Replaced by the customer's setting in Init when no Settings element was parsed. It is
     * reassigned without a lock.
     */
    public CustomerSetting Settings = new CustomerSetting();
    /**
     * Locked on this object; AccountFund.clear swaps its inner fund and list, but this class never
     * reassigns accountFund, so the lock target stays the same.
     */
    public AccountFund accountFund = new AccountFund();

    /**
     * A LinkedHashMap, so getInstruments returns instruments in the order they first arrived.
     */
    private final Map<UUID, Instrument> mInstruments = new LinkedHashMap<UUID, Instrument>();
    /**
     * Keyed by instrument id. A HashMap, so getQuotations has no defined order.
     */
    private final Map<UUID, Quotation> mQuotations = new HashMap<UUID, Quotation>();
    private final QuotationClient mQuotationClient = new QuotationClient();
    private final QuoteAnswer mQuoteAnswer = new QuoteAnswer();
    /**
     * Set by a Settings element; Init reads it to decide whether to fall back to the customer's
     * setting, and only clear(true) resets it.
     */
    private boolean mSettingsParsed = false;

    private int alertLevel = 0;
    private String organizationName = "";
    private String newAccountRegisterUrl = "";
    private boolean needSMSVerify = false;
    private boolean autoClose = false;
    private boolean customerUser = true;
    private boolean enablePI = false;
    private boolean enableAccountTransfer = false;
    private boolean allowEditBankAccount = false;
    /**
     * -1 means no default country; see the empty-value case in setValue.
     */
    private int bankAccountDefaultCountryId = -1;
    private UUID defaultPaymentCurrencyId = null;

    /**
     * Names match ignoring case. It returns false for any name not listed, and in that case
     * nothing changes.
     */
    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String n = item.getNodeName();
        if (n.equalsIgnoreCase("Id")) {
            Id = MyDom.parseUUID(item);
        } else if (n.equalsIgnoreCase("Code")) {
            Code = MyDom.getString(item);
        } else if (n.equalsIgnoreCase("Name")) {
            Name = MyDom.getString(item);
        } else if (n.equalsIgnoreCase("CurrencyId")) {
            CurrencyId = MyDom.parseUUID(item);
        } else if (n.equalsIgnoreCase("IsMultiCurrency")) {
            IsMultiCurrency = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("AlertLevel")) {
            alertLevel = MyDom.parseInteger(item);
        } else if (n.equalsIgnoreCase("OrganizationName")) {
            organizationName = MyDom.getString(item);
        } else if (n.equalsIgnoreCase("NewAccountRegisterUrl")) {
            newAccountRegisterUrl = MyDom.getString(item);
        } else if (n.equalsIgnoreCase("NeedSMSVerify")) {
            needSMSVerify = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("AutoClose")) {
            autoClose = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("CustomerUser")) {
            customerUser = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("EnablePI")) {
            enablePI = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("EnableAccountTransfer")) {
            enableAccountTransfer = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("AllowEditBankAccount")) {
            allowEditBankAccount = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("BankAccountDefaultCountryId")) {
            String v = MyDom.getString(item);
            // An empty or missing value gives -1 instead of being parsed. For example,
            // BankAccountDefaultCountryId="" gives -1, and "86" gives 86.
            bankAccountDefaultCountryId = v == null || v.length() == 0 ? -1 : MyDom.parseInteger(item);
        } else if (n.equalsIgnoreCase("DefaultPaymentCurrencyId")) {
            defaultPaymentCurrencyId = MyDom.parseUUID(item);
        } else if (n.equalsIgnoreCase("Settings")) {
            Settings.parserXml(item);
            // Recording that Settings arrived stops Init from replacing them with the customer's.
            mSettingsParsed = true;
        } else if (n.equalsIgnoreCase("Currencies")) {
            // Currencies are parsed into a temporary list first, so the map lock is held only for
            // the puts. Entries without an Id are dropped.
            List<Currency> list = new ArrayList<Currency>();
            parseValuesToList(item, list, new Currency(), "Currency");
            synchronized (Currencies) {
                for (Currency c : list) {
                    if (c.Id != null) {
                        Currencies.put(c.Id, c);
                    }
                }
            }
        } else if (n.equalsIgnoreCase("Instruments")) {
            parseInstruments(item);
        } else if (n.equalsIgnoreCase("Quotations")) {
            List<Quotation> list = new ArrayList<Quotation>();
            parseValuesToList(item, list, new Quotation(), "Quotation");
            UpdateQuotation(list);
        } else if (n.equalsIgnoreCase("Fund")) {
            // The summary fund is parsed in place into the same object, so fields absent from a
            // partial push keep their values. Its Id is then forced to the account currency. If
            // CurrencyId comes later in document order, it is still null here, and Init sets it
            // again.
            synchronized (accountFund) {
                accountFund.mFund.parserXml(item);
                accountFund.mFund.Id = CurrencyId;
            }
        } else if (n.equalsIgnoreCase("CurrencyFunds")) {
            parseCurrencyFunds(item);
        } else if (n.equalsIgnoreCase("Orders")) {
            // Orders are not stored on Account; the working-order manager owns them.
            TraderData data = TraderApplication.getTrader().getTraderData();
            data.getWorkings().updateOrders(item);
        } else if (n.equalsIgnoreCase("PriceAlerts")) {
            PriceAlertController.getInstance().update(item);
        } else if (n.equalsIgnoreCase("QuotationClient")) {
            mQuotationClient.parserXml(item);
        } else if (n.equalsIgnoreCase("QuoteAnswer")) {
            mQuoteAnswer.parserXml(item);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Each Instrument child is parsed into a new object first, only to learn its Id. For a known
     * Id, the same node is parsed again into the stored object, so references already returned by
     * getInstrumentById see the update. The element name match here is case-sensitive.
     */
    private void parseInstruments(Node item) {
        NodeList children = item.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE || !child.getNodeName().equals("Instrument")) {
                continue;
            }
            Instrument parsed = new Instrument();
            parsed.parserXml(child);
            // Instruments without an Id are skipped, because they cannot be keyed.
            if (parsed.Id == null) {
                continue;
            }
            synchronized (mInstruments) {
                Instrument existing = mInstruments.get(parsed.Id);
                if (existing != null) {
                    existing.parserXml(child);
                } else {
                    mInstruments.put(parsed.Id, parsed);
                }
            }
        }
    }

    /**
     * Each parsed Fund replaces the list entry with the same Id, at the same position, and is
     * appended otherwise. For example, with [USD, EUR], a push of EUR gives [USD, EUR(new)], and a
     * push of JPY gives [USD, EUR, JPY]. An entry is replaced whole, not merged, unlike the
     * summary fund. A Fund with a null Id never matches and is appended each time.
     */
    private void parseCurrencyFunds(Node item) {
        List<Fund> list = new ArrayList<Fund>();
        parseValuesToList(item, list, new Fund(), "Fund");
        synchronized (accountFund) {
            for (Fund f : list) {
                Fund existing = null;
                // The loop does not stop at the first match, so if duplicate Ids exist, the last
                // one is replaced.
                for (Fund e : accountFund.mCurrencyFundList) {
                    if (e.Id != null && e.Id.equals(f.Id)) {
                        existing = e;
                    }
                }
                if (existing != null) {
                    accountFund.mCurrencyFundList.set(accountFund.mCurrencyFundList.indexOf(existing), f);
                } else {
                    accountFund.mCurrencyFundList.add(f);
                }
            }
        }
    }

    /**
     * Runs after the init data arrived: an account sent without its own Settings uses the
     * customer's, and the funds get their currency's decimals.
     */
    public void Init() {
        // The fallback takes the customer's setting object itself, not a copy, so later changes to
        // it show through getSettings. Each null check leaves the default CustomerSetting in
        // place.
        if (!mSettingsParsed) {
            TraderData data = TraderApplication.getTrader().getTraderData();
            if (data != null && data.getCustomer() != null && data.getCustomer().setting != null) {
                Settings = data.getCustomer().setting;
            }
        }
        synchronized (accountFund) {
            // This is repeated here because the Fund element may have been parsed before
            // CurrencyId.
            accountFund.mFund.Id = CurrencyId;
            // getCurrency never returns null: an unknown account currency yields the decimals of a
            // fresh empty Currency.
            accountFund.mFund.Decimals = getCurrency().Decimals;
            for (Fund f : accountFund.mCurrencyFundList) {
                // A fund whose currency the account does not list takes the account currency's
                // decimals.
                f.Decimals = getCurrency(f.Id).Decimals;
            }
        }
    }

    /**
     * Forgets the account's data before another account is loaded; with clearSettings also its
     * settings.
     */
    public void clear(boolean clearSettings) {
        // Each store is cleared under its own lock. Id, the flags, QuotationClient and QuoteAnswer
        // keep their values, and orders are left to the working-order manager.
        synchronized (mInstruments) {
            mInstruments.clear();
        }
        synchronized (mQuotations) {
            mQuotations.clear();
        }
        synchronized (Currencies) {
            Currencies.clear();
        }
        synchronized (accountFund) {
            accountFund.clear();
        }
        if (clearSettings) {
            // A new object is created instead of resetting the old one, so a customer setting
            // shared through Init is left untouched.
            Settings = new CustomerSetting();
            mSettingsParsed = false;
        }
    }

    /**
     * Takes in new prices: each merges into the instrument's last quotation.
     */
    public void UpdateQuotation(List<Quotation> quotations) {
        // A null list is ignored, and null entries or entries without an InstrumentId are skipped.
        if (quotations == null) {
            return;
        }
        synchronized (mQuotations) {
            for (Quotation q : quotations) {
                if (q == null || q.InstrumentId == null) {
                    continue;
                }
                Quotation last = mQuotations.get(q.InstrumentId);
                if (last == null) {
                    // The first quote for an instrument is stored as q.copy(), not as the caller's
                    // object. Later quotes merge into that stored object.
                    mQuotations.put(q.InstrumentId, q.copy());
                } else {
                    last.merge(q);
                }
            }
        }
    }

    /**
     * Returns the stored object itself, unlike getQuotations. An unknown or null id gives null.
     */
    public Quotation getQuotationById(UUID instrumentId) {
        synchronized (mQuotations) {
            return mQuotations.get(instrumentId);
        }
    }

    /**
     * The last price of every instrument, copied.
     */
    public List<Quotation> getQuotations() {
        List<Quotation> list = new ArrayList<Quotation>();
        synchronized (mQuotations) {
            for (Quotation q : mQuotations.values()) {
                list.add(q.copy());
            }
        }
        return list;
    }

    public Instrument getInstrumentById(UUID instrumentId) {
        if (instrumentId == null) {
            return null;
        }
        synchronized (mInstruments) {
            return mInstruments.get(instrumentId);
        }
    }

    /**
     * The account's instruments in the order the server sent them.
     */
    public List<Instrument> getInstruments() {
        // A snapshot list: callers can iterate it while pushes change the map.
        synchronized (mInstruments) {
            return new ArrayList<Instrument>(mInstruments.values());
        }
    }

    /**
     * A linear scan that stops at the first instrument of that category.
     */
    public boolean hasInstrument(TraderEnums.InstrumentCategory category) {
        synchronized (mInstruments) {
            for (Instrument ins : mInstruments.values()) {
                if (ins.Category == category) {
                    return true;
                }
            }
        }
        return false;
    }

    public UUID getId() {
        return Id;
    }

    public boolean getIsMultiCurrency() {
        return IsMultiCurrency;
    }

    /**
     * The account currency (an empty one before the data arrived).
     */
    public Currency getCurrency() {
        // A missing id or currency gives a new empty Currency on each call, so callers never see
        // null.
        Currency c;
        synchronized (Currencies) {
            c = CurrencyId == null ? null : Currencies.get(CurrencyId);
        }
        return c != null ? c : new Currency();
    }

    /**
     * The currency with this id; the account currency when the account does not know it.
     */
    public Currency getCurrency(UUID currencyId) {
        Currency c;
        synchronized (Currencies) {
            c = currencyId == null ? null : Currencies.get(currencyId);
        }
        // A null or unknown id falls through to getCurrency(), which itself never returns null.
        return c != null ? c : getCurrency();
    }

    public CustomerSetting getSettings() {
        return Settings;
    }

    public QuotationClient getQuotationClientInfo() {
        return mQuotationClient;
    }

    public QuoteAnswer getQuoteAnswer() {
        return mQuoteAnswer;
    }

    // ---- orders and positions, kept by TraderData's managers ------------------------------

    public WorkingOrder getWorkingOrderById(UUID id) {
        // This getter and the four below it look the value up on each call, with nothing cached on
        // Account.
        return TraderApplication.getTrader().getTraderData().getWorkings().getWorkingOrderById(id);
    }

    public List<WorkingOrder> getAssigningOrder(UUID orderId) {
        return TraderApplication.getTrader().getTraderData().getWorkings().getAssigningOrder(orderId);
    }

    public OpenPosition getOpenPositionById(UUID id) {
        return TraderApplication.getTrader().getTraderData().getmPositionsGroup().getOpenPositionById(id);
    }

    public Positions getPositions(UUID instrumentId) {
        return TraderApplication.getTrader().getTraderData().getmPositionsGroup().getPositions(instrumentId);
    }

    public BigDecimal getSumPhysicalQuantity(UUID administrativeChargeId) {
        return TraderApplication.getTrader().getTraderData().getPhysicalOrderManager()
                .getSumPhysicalQuantity(administrativeChargeId);
    }

    // ---- flags -----------------------------------------------------------------------------

    public int getAlertLevel() {
        return alertLevel;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getNewAccountRegisterUrl() {
        return newAccountRegisterUrl;
    }

    public boolean isNeedSMSVerify() {
        return needSMSVerify;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public boolean isCustomerUser() {
        return customerUser;
    }

    public boolean isEnablePI() {
        return enablePI;
    }

    public boolean isEnableAccountTransfer() {
        return enableAccountTransfer;
    }

    public boolean isAllowEditBankAccount() {
        return allowEditBankAccount;
    }

    public int getBankAccountDefaultCountryId() {
        return bankAccountDefaultCountryId;
    }

    public UUID getDefaultPaymentCurrencyId() {
        return defaultPaymentCurrencyId;
    }
}
