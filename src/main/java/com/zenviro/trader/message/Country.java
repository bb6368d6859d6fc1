package com.zenviro.trader.message;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A country of the bank-account reference data: &lt;Country Id Name/&gt;. Its banks and provinces
 * arrive with the country's own reference-data request; until then it is not ready.
 */
public class Country extends BMessage {
    /**
     * Stands for every country not listed; it has no banks or provinces and needs no loading.
     */
    public static final Country Others = new Country("0", "Others", true);

    public String Id;
    public String Name;
    public List<Bank> Banks = new ArrayList<Bank>();
    public List<Province> Provinces = new ArrayList<Province>();
    private boolean mIsReady = false;

    public Country() {
    }

    public Country(String id, String name, boolean isReady) {
        Id = id;
        Name = name;
        mIsReady = isReady;
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equals("Id"))
            Id = MyDom.getString(item);
        else if (nodeName.equals("Name"))
            Name = MyDom.getString(item);
        else
            ret = false;
        return ret;
    }

    public String get_Id() {
        return Id;
    }

    public boolean get_IsReady() {
        return mIsReady;
    }

    public void setIsReady(boolean isReady) {
        mIsReady = isReady;
    }

    public List<Bank> get_Banks() {
        return Banks;
    }

    public List<Province> get_Provinces() {
        return Provinces;
    }

    /**
     * Names in the order of Banks, so a chosen index picks the bank at that index.
     */
    public String[] getBankNames() {
        String[] ret = new String[Banks.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = Banks.get(i).Name;
        return ret;
    }

    public String[] getProvinceNames() {
        String[] ret = new String[Provinces.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = Provinces.get(i).Name;
        return ret;
    }

    /**
     * Others first, then by name.
     */
    public static Comparator<Country> getComparatorInstance() {
        return new Comparator<Country>() {
            @Override
            public int compare(Country lhs, Country rhs) {
                boolean lo = Others.Id.equals(lhs.Id);
                boolean ro = Others.Id.equals(rhs.Id);
                if (lo || ro)
                    return lo == ro ? 0 : (lo ? -1 : 1);
                String ln = lhs.Name == null ? "" : lhs.Name;
                String rn = rhs.Name == null ? "" : rhs.Name;
                return ln.compareTo(rn);
            }
        };
    }

    @Override
    public String toString() {
        return Name;
    }
}
