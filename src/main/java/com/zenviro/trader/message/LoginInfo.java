package com.zenviro.trader.message;

import com.zenviro.trader.com.request.LoginRequest;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * The credentials of one login and what became of it: the chosen account, whether the account
 * settings update succeeded and whether the server has been told of the login.
 */
public class LoginInfo extends BMessage {
    public String loginId;
    public String password;
    /**
     * Set by Trader to the language name of the session.
     */
    public String version;
    public String accountId;

    /**
     * True unless an UpdateAccountsSetting request reports a failure; a login that needs no
     * update therefore goes on.
     */
    private boolean mUpdateAccountSettingSuccess = true;
    private boolean mNotifyLogin = false;

    public LoginInfo(String loginId, String password) {
        this.loginId = loginId;
        this.password = password;
    }

    /**
     * Starts this login's state afresh for the request that carries it.
     */
    public void prepareLogin(LoginRequest request) {
        synchronized (this) {
            this.mUpdateAccountSettingSuccess = true;
            this.mNotifyLogin = false;
            this.accountId = null;
        }
    }

    public synchronized boolean isUpdateAccountSettingSuccess() {
        return mUpdateAccountSettingSuccess;
    }

    public synchronized void setUpdateAccountSettingSuccess(boolean success) {
        this.mUpdateAccountSettingSuccess = success;
    }

    public synchronized boolean isNotifyLogin() {
        return mNotifyLogin;
    }

    public synchronized void setNotifyLogin(boolean notified) {
        this.mNotifyLogin = notified;
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String n = item.getNodeName();
        if (n.equalsIgnoreCase("LoginId") || n.equalsIgnoreCase("loginName"))
            loginId = MyDom.getString(item);
        else if (n.equalsIgnoreCase("AccountId"))
            accountId = MyDom.getString(item);
        else
            ret = false;
        return ret;
    }

    /**
     * {@code <LoginInfo loginName=".." password=".." version=".." [accountId=".."]/>}
     */
    @Override
    public Element createElement() {
        Element e = new Element("LoginInfo");
        e.addAttribute(new nu.xom.Attribute("loginName", loginId == null ? "" : loginId));
        e.addAttribute(new nu.xom.Attribute("password", password == null ? "" : password));
        e.addAttribute(new nu.xom.Attribute("version", version == null ? "" : version));
        if (accountId != null)
            e.addAttribute(new nu.xom.Attribute("accountId", accountId));
        return e;
    }
}
