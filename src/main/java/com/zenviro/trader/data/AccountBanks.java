package com.zenviro.trader.data;

import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.Bank;
import com.zenviro.trader.message.BankAccount;
import com.zenviro.trader.message.City;
import com.zenviro.trader.message.Country;
import com.zenviro.trader.message.Province;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * The bank-account reference data (countries, their banks, provinces and cities) and the
 * customer's approved bank accounts. The reference data comes in steps: first the base data
 * (request country id ""), which lists the countries, then per country (request country id set)
 * its banks, provinces and cities. Each reply holds any of &lt;Countries&gt;&lt;Country/&gt;,
 * &lt;Banks&gt;&lt;Bank/&gt;, &lt;Provinces&gt;&lt;Province/&gt;, &lt;Cities&gt;&lt;City/&gt; lists; the approved
 * accounts reply holds &lt;BankAccounts&gt;&lt;BankAccount/&gt;. Maps are keyed by the id text (a bank's
 * UUID as a string). The Others country is always listed.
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
     * Takes a reference-data reply for the current request country id. Banks and provinces that
     * name no country belong to that country, which is then ready; a reply to the base request
     * marks the base data loaded.
     */
    public synchronized void setReferenceData(Node resultNode) {
        mNewBanks.clear();
        mNewProvinces.clear();
        parserXml(resultNode);
        if (!MyStringHelper.isNullOrEmpty(mRequestCountryId)) {
            for (Bank b : mNewBanks) {
                if (MyStringHelper.isNullOrEmpty(b.CountryId))
                    b.CountryId = mRequestCountryId;
            }
            for (Province p : mNewProvinces) {
                if (MyStringHelper.isNullOrEmpty(p.CountryId))
                    p.CountryId = mRequestCountryId;
            }
            Country c = Countries.get(mRequestCountryId);
            if (c != null)
                c.setIsReady(true);
        } else {
            mIsInit = true;
        }
        mNewBanks.clear();
        mNewProvinces.clear();
    }

    /**
     * Takes the approved-accounts reply; the list replaces the one held.
     */
    public synchronized void setBankAccountsApproved(Node resultNode) {
        BankAccounts.clear();
        parserXml(resultNode);
        mIsBankAccountReady = true;
    }

    @Override
    public boolean setValue(Node item) {
        String nodeName = item.getNodeName();
        if (nodeName.equals("Countries")) {
            List<Country> list = new ArrayList<Country>();
            parseValuesToList(item, list, new Country(), "Country");
            for (Country c : list) {
                Country old = Countries.get(c.Id);
                if (old != null)
                    old.Name = c.Name;
                else if (c.Id != null)
                    Countries.put(c.Id, c);
            }
        } else if (nodeName.equals("Banks")) {
            List<Bank> list = new ArrayList<Bank>();
            parseValuesToList(item, list, new Bank(), "Bank");
            for (Bank b : list) {
                if (b.Id != null) {
                    Banks.put(b.Id.toString(), b);
                    mNewBanks.add(b);
                }
            }
        } else if (nodeName.equals("Provinces")) {
            List<Province> list = new ArrayList<Province>();
            parseValuesToList(item, list, new Province(), "Province");
            for (Province p : list) {
                if (p.Id != null) {
                    Province old = Provinces.get(p.Id);
                    if (old != null) {
                        old.Name = p.Name;
                        old.CountryId = p.CountryId;
                        mNewProvinces.add(old);
                    } else {
                        Provinces.put(p.Id, p);
                        mNewProvinces.add(p);
                    }
                }
            }
        } else if (nodeName.equals("Cities")) {
            List<City> list = new ArrayList<City>();
            parseValuesToList(item, list, new City(), "City");
            for (City c : list) {
                if (c.Id != null)
                    Cities.put(c.Id, c);
            }
        } else if (nodeName.equals("BankAccounts")) {
            List<BankAccount> list = new ArrayList<BankAccount>();
            parseValuesToList(item, list, new BankAccount(), "BankAccount");
            for (BankAccount a : list)
                BankAccounts.put(a.Id.toString(), a);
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
