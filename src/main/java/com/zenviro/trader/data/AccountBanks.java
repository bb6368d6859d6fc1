package com.zenviro.trader.data;

import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.Bank;
import com.zenviro.trader.message.BankAccount;
import com.zenviro.trader.message.City;
import com.zenviro.trader.message.Country;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.Province;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * The bank-account reference data (countries, their banks, provinces and cities) and the
 * customer's approved bank accounts. The reference data comes in steps: first the base data
 * (request country id ""), which lists the countries (and common banks), then per country
 * (request country id set) its banks, provinces and cities. Each reply is a Result whose children
 * are &lt;Country&gt;, &lt;Bank&gt;, &lt;Province&gt;, &lt;City&gt; elements, plus &lt;CountryId&gt; in a per-country
 * reply; the approved-accounts reply holds &lt;BankAccount&gt; elements. Maps are keyed by the id
 * text (a bank's UUID as a string). The Others country is always listed.
 */
public class AccountBanks extends BMessage {
    public Map<String, Country> Countries = new LinkedHashMap<String, Country>();
    public Map<String, Bank> Banks = new LinkedHashMap<String, Bank>();
    public Map<String, Province> Provinces = new LinkedHashMap<String, Province>();
    public Map<String, City> Cities = new LinkedHashMap<String, City>();
    public Map<String, BankAccount> BankAccounts = new LinkedHashMap<String, BankAccount>();

    private String mRequestCountryId = "";
    private boolean mIsInit = false;
    private boolean mIsBankAccountReady = false;

    private final List<Bank> mNewBanks = new ArrayList<Bank>();
    private final List<Province> mNewProvinces = new ArrayList<Province>();
    private final List<BankAccount> mNewBankAccounts = new ArrayList<BankAccount>();
    private String mReplyCountryId = null;
    private boolean mReplyHasCountries = false;

    public AccountBanks() {
        Countries.put(Country.Others.Id, Country.Others);
    }

    public void setRequestCountryId(String countryId) {
        mRequestCountryId = countryId == null ? "" : countryId;
    }

    /**
     * Country whose reference data the next request asks for; "" asks for the base data.
     */
    public String getRequestCountryId() {
        return mRequestCountryId;
    }

    public boolean isInit() {
        return mIsInit;
    }

    public boolean isBankAccountReady() {
        return mIsBankAccountReady;
    }

    /**
     * False makes the next Trader.GetAccountBanksApproved ask for the approved list again.
     */
    public void setBankAccountReady(boolean ready) {
        mIsBankAccountReady = ready;
    }

    /**
     * Base data and the data of every country are loaded.
     */
    public synchronized boolean isReferenceDataReady() {
        if (!mIsInit)
            return false;
        for (Country c : Countries.values()) {
            if (!c.get_IsReady())
                return false;
        }
        return true;
    }

    public synchronized String[] getCountryIds() {
        return Countries.keySet().toArray(new String[0]);
    }

    /**
     * Takes one reply. A per-country reference-data reply names its country in &lt;CountryId&gt;;
     * its banks and provinces that name no country belong to that one, which is then ready. A
     * reply with &lt;Country&gt; elements is the base data. Any other reply is the approved-accounts
     * list, which replaces the one held.
     */
    @Override
    public synchronized void parserXml(Node node) {
        mReplyCountryId = null;
        mReplyHasCountries = false;
        mNewBanks.clear();
        mNewProvinces.clear();
        mNewBankAccounts.clear();
        super.parserXml(node);
        if (!MyStringHelper.isNullOrEmpty(mReplyCountryId)) {
            for (Bank b : mNewBanks) {
                if (MyStringHelper.isNullOrEmpty(b.CountryId))
                    b.CountryId = mReplyCountryId;
            }
            for (Province p : mNewProvinces) {
                if (MyStringHelper.isNullOrEmpty(p.CountryId))
                    p.CountryId = mReplyCountryId;
            }
            Country c = Countries.get(mReplyCountryId);
            if (c != null)
                c.setIsReady(true);
        } else if (mReplyHasCountries) {
            mIsInit = true;
        } else {
            BankAccounts.clear();
            for (BankAccount a : mNewBankAccounts)
                BankAccounts.put(a.Id.toString(), a);
            mIsBankAccountReady = true;
        }
        mNewBanks.clear();
        mNewProvinces.clear();
        mNewBankAccounts.clear();
    }

    @Override
    public boolean setValue(Node item) {
        String nodeName = item.getNodeName();
        if (nodeName.equals("CountryId")) {
            mReplyCountryId = MyDom.getString(item);
        } else if (nodeName.equals("Country")) {
            Country c = new Country();
            c.parserXml(item);
            mReplyHasCountries = true;
            Country old = c.Id == null ? null : Countries.get(c.Id);
            if (old != null)
                old.Name = c.Name;
            else if (c.Id != null)
                Countries.put(c.Id, c);
        } else if (nodeName.equals("Bank")) {
            Bank b = new Bank();
            b.parserXml(item);
            if (b.Id != null) {
                Banks.put(b.Id.toString(), b);
                mNewBanks.add(b);
            }
        } else if (nodeName.equals("Province")) {
            Province p = new Province();
            p.parserXml(item);
            if (p.Id != null) {
                Province old = Provinces.get(p.Id);
                if (old != null) {
                    old.Name = p.Name;
                    old.CountryId = p.CountryId;
                    p = old;
                } else {
                    Provinces.put(p.Id, p);
                }
                mNewProvinces.add(p);
            }
        } else if (nodeName.equals("City")) {
            City c = new City();
            c.parserXml(item);
            if (c.Id != null)
                Cities.put(c.Id, c);
        } else if (nodeName.equals("BankAccount")) {
            BankAccount a = new BankAccount();
            a.parserXml(item);
            mNewBankAccounts.add(a);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Links the banks and provinces to their countries and the cities to their provinces, in the
     * order they arrived. The lists keep their identity, so holders of them see the new entries.
     */
    public synchronized void UpdateAccountBanks() {
        for (Country c : Countries.values()) {
            if (c == Country.Others)
                continue;
            c.Banks.clear();
            c.Provinces.clear();
        }
        for (Bank b : Banks.values()) {
            Country c = b.CountryId == null ? null : Countries.get(b.CountryId);
            if (c != null && c != Country.Others)
                c.Banks.add(b);
        }
        for (Province p : Provinces.values()) {
            p.Cities.clear();
            Country c = p.CountryId == null ? null : Countries.get(p.CountryId);
            if (c != null && c != Country.Others)
                c.Provinces.add(p);
        }
        for (City city : Cities.values()) {
            Province p = city.ProvinceId == null ? null : Provinces.get(city.ProvinceId);
            if (p != null)
                p.Cities.add(city);
        }
    }
}
