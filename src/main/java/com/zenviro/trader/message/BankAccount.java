/*
 * Holds one bank account record parsed from XML and formats it for display and for IPS web pages.
 * setValue copies recognised elements into the public fields. The display helpers look up bank,
 * province and city names through the account bank data held by TraderApplication. The two intent
 * builders put the IPS URL, the culture and the account id into a view intent.
 */
package com.zenviro.trader.message;

import android.content.Intent;
import android.net.Uri;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.AccountBanks;
import com.zenviro.trader.util.TraderFunc;

import java.util.UUID;

import org.w3c.dom.Node;

public class BankAccount extends BMessage {
    public UUID BankId;
    public String BankName;
    public String CountryID;
    public String AccountBankNo;
    public String AccountBankType;
    public String AccountBankBCName;
    public UUID AccountBankBCId;
    public String AccountOpener;
    public String AccountBankProp;
    public String IdType;
    public String IdNo;
    public String BankProvinceId;
    public String BankCityId;
    public String BankAddress;

    public boolean EnableIPS;
    public String IPSOpenURL;
    public int IpsState;

    public String SwiftCode;

    /**
     * Maps the stored type text as follows: IPS in any case gives IPS, 0 or 00 gives BankCard, 1
     * or 01 gives BankBook, and 2 or 02 gives ElectricWallet. Null, empty or any other value gives
     * Other.
     */
    public static TraderEnums.AccountBankTypes string2AccountBankType(String val) {
        TraderEnums.AccountBankTypes ret = TraderEnums.AccountBankTypes.Other;
        if (!MyStringHelper.isNullOrEmpty(val)) {
            if (val.equalsIgnoreCase("IPS")) {
                ret = TraderEnums.AccountBankTypes.IPS;
            } else {
                if (val.equalsIgnoreCase("00") || val.equalsIgnoreCase("0")) {
                    ret = TraderEnums.AccountBankTypes.BankCard;
                } else if (val.equalsIgnoreCase("01") || val.equalsIgnoreCase("1")) {
                    ret = TraderEnums.AccountBankTypes.BankBook;
                } else if (val.equalsIgnoreCase("02") || val.equalsIgnoreCase("2")) {
                    ret = TraderEnums.AccountBankTypes.ElectricWallet;
                }
            }
        }
        return ret;
    }

    public UUID get_Id() {
        return Id;
    }

    /**
     * Starts non-null, built from two zero longs, until an Id element replaces it.
     */
    public UUID Id = new UUID(0L, 0L);

    /**
     * Id is matched case-sensitively and every other name ignoring case. Unrecognised names are
     * skipped, the base class is never called, and the method still returns true.
     */
    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equals("Id")) {
            Id = MyDom.parseUUID(item);
        } else if (nodeName.equalsIgnoreCase("BankId")) {
            BankId = MyDom.parseUUID(item);
        }

        else if (nodeName.equalsIgnoreCase("CountryID")) {
            CountryID = MyDom.getString(item);
        }

        else if (nodeName.equalsIgnoreCase("BankName")) {
            BankName = MyDom.getString(item);
        }

        else if (nodeName.equalsIgnoreCase("AccountBankNo")) {
            AccountBankNo = MyDom.getString(item);
        }

        else if (nodeName.equalsIgnoreCase("AccountBankType")) {
            AccountBankType = MyDom.getString(item);
        }

        else if (nodeName.equalsIgnoreCase("AccountOpener")) {
            AccountOpener = MyDom.getString(item);
        }

        else if (nodeName.equalsIgnoreCase("AccountBankProp")) {
            AccountBankProp = MyDom.getString(item);
        }

        else if (nodeName.equalsIgnoreCase("AccountBankBCId")) {
            AccountBankBCId = MyDom.parseUUID(item);
        }

        else if (nodeName.equalsIgnoreCase("AccountBankBCName")) {
            AccountBankBCName = MyDom.getString(item);
        }

        else if (nodeName.equalsIgnoreCase("IdType")) {
            IdType = MyDom.getString(item);
        }

        else if (nodeName.equalsIgnoreCase("IdNo")) {
            IdNo = MyDom.getString(item);
        }

        else if (nodeName.equalsIgnoreCase("BankProvinceId")) {
            BankProvinceId = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("BankCityId")) {
            BankCityId = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("BankAddress")) {
            BankAddress = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("SwiftCode")) {
            SwiftCode = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("EnableIPS")) {
            EnableIPS = MyDom.parseBool(item);
        } else if (nodeName.equalsIgnoreCase("IPSOpenURL")) {
            IPSOpenURL = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("IpsState")) {
            IpsState = MyDom.parseInteger(item);
        }

        return ret;
    }

    /**
     * Derived from the AccountBankType text on each call, so it follows any later change to that
     * field.
     */
    public TraderEnums.AccountBankTypes getAccountBankTypes() {
        return string2AccountBankType(AccountBankType);
    }

    /**
     * When no name was parsed but a BankId exists, this looks the name up in the bank map by the
     * id's string form and stores it in BankName. Later calls then skip the lookup, and an unknown
     * id leaves the name unchanged.
     */
    public String getBankName() {

        if (MyStringHelper.isNullOrEmpty(BankName) && null != BankId) {
            Bank b = TraderApplication.getTrader().getTraderData()
                    .getAccountBanks().Banks.get(BankId.toString());
            if (null != b) {
                BankName = b.Name;
            }
        }
        return BankName;
    }

    /**
     * Joins opener, bank name and number with hyphens; StringBuilder writes any null part as the
     * text null.
     */
    public String toDetailString() {
        StringBuilder sbStr = new StringBuilder();
        sbStr.append(AccountOpener).append("-").append(getBankName())
                .append("-").append(AccountBankNo);
        return sbStr.toString();
    }

    /**
     * Builds the province name and city name, each followed by a space, then the street text. An
     * id with no matching entry adds nothing, and absent parts are skipped, so with only a street
     * the result is that street alone.
     */
    public String getAddress() {
        AccountBanks accountBanks = TraderApplication.getTrader()
                .mTraderData.getAccountBanks();
        StringBuilder sbStr = new StringBuilder();
        if (!MyStringHelper.isNullOrEmpty(BankProvinceId)) {
            Province p = accountBanks.Provinces.get(BankProvinceId);
            sbStr.append(p == null ? "" : p.Name + " ");
        }
        if (!MyStringHelper.isNullOrEmpty(BankCityId)) {
            City p = accountBanks.Cities.get(BankCityId);
            sbStr.append(p == null ? "" : p.Name + " ");
        }
        if (!MyStringHelper.isNullOrEmpty(BankAddress)) {
            sbStr.append(BankAddress);
        }

        return sbStr.toString();
    }


    public int getIpsState() {
        return IpsState;
    }

    /**
     * Fills the template as URL?culture=C&accountId=A. C is the string form of
     * TraderFunc.getLanguageType(null) and A comes from getAccount().getId().
     */
    public Intent getIPSOpenURLIntent() {
        String template = "%1$s?culture=%2$s&accountId=%3$s";
        String culture = TraderFunc.getLanguageType(null).toString();
        String url = String.format(template, IPSOpenURL, culture, getAccount().getId().toString());
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }


    /**
     * 切换IpsDeposit, 传参参数为accountId，
     * 为了和ipsOpen界面区分
     * 在参数中加w=1
     *
     * @return
     */
    public Intent getIPSDepositIntent() {
        // Only the trailing parameter differs from getIPSOpenURLIntent, so both pages use
        // IPSOpenURL as their base address.
        String template = "%1$s?culture=%2$s&accountId=%3$s&w=1";
        String culture = TraderFunc.getLanguageType(null).toString();
        String url = String.format(template, IPSOpenURL, culture, getAccount().getId().toString());
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }


}
