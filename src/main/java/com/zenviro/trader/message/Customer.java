/*
 * Holds the logged-in customer parsed from the login result, plus two password-change messages.
 * setValue matches names ignoring case and hands a Setting or Settings node to the embedded
 * CustomerSetting, which parses it itself. The PasswordInfo objects for password and telephone PIN
 * are created once per customer and reused: set fills one, createElement builds the outgoing
 * element, and setValue reads content_result from the reply into Success.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.com.util.XmlElementHelper;

import java.util.UUID;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * The logged-in customer: the &lt;Customer&gt; of the login result, with Id, Code, Name,
 * IsDefAccount (log straight into the default account), NeedActiveCustomer (the customer must be
 * activated first) and its &lt;Setting&gt; (a CustomerSetting).
 */
public class Customer extends BMessage {
    public UUID Id;
    public String Code = "";
    public String Name = "";
    public CustomerSetting setting = new CustomerSetting();
    /**
     * Not parsed from XML; stays null until setLoginInfo is called.
     */
    public LoginInfo loginInfo = null;
    private boolean isDefAccount = false;
    private boolean needActiveCustomer = false;
    /**
     * Final and one per type, so getPWInfo and getTelephonePinInfo hand out the same instance each
     * time and a new change overwrites the previous one through set.
     */
    private final PasswordInfo mPWInfo = new PasswordInfo(PasswordInfo.TYPE_PASSWORD);
    private final PasswordInfo mTelephonePinInfo = new PasswordInfo(PasswordInfo.TYPE_TELEPHONE_PIN);

    /**
     * A password or telephone PIN change. The settings screen fills it (set), the request sends
     * &lt;PasswordInfo Type OldPassword NewPassword/&gt;, and the result's content_result says
     * whether it was done.
     */
    public static class PasswordInfo extends BMessage {
        public static final String TYPE_PASSWORD = "Password";
        public static final String TYPE_TELEPHONE_PIN = "TelephonePin";
        public final String Type;
        public String OldPassword = "";
        public String NewPassword = "";
        public boolean Success = false;

        public PasswordInfo(String type) {
            Type = type;
        }

        public void set(String oldPassword, String newPassword) {
            OldPassword = oldPassword;
            NewPassword = newPassword;
            // Clearing Success means a reused object never reports the previous change's outcome
            // before the new reply has been parsed.
            Success = false;
        }

        @Override
        public boolean setValue(Node item) {
            // Only content_result is taken from the reply; any other node is reported as unhandled
            // by returning false.
            if (item.getNodeName().equalsIgnoreCase("content_result")) {
                Success = MyDom.parseBool(item);
                return true;
            }
            return false;
        }

        @Override
        public Element createElement() {
            Element e = new Element("PasswordInfo");
            // Type is fixed at construction, which lets the receiver tell a password change from a
            // PIN change carried in the same element shape.
            XmlElementHelper.addAttr(e, "Type", Type);
            XmlElementHelper.addAttr(e, "OldPassword", OldPassword);
            XmlElementHelper.addAttr(e, "NewPassword", NewPassword);
            return e;
        }
    }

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
        } else if (n.equalsIgnoreCase("IsDefAccount")) {
            isDefAccount = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("NeedActiveCustomer")) {
            needActiveCustomer = MyDom.parseBool(item);
        } else if (n.equalsIgnoreCase("Setting") || n.equalsIgnoreCase("Settings")) {
            // Both the singular and plural names are accepted, since the same settings arrive
            // under different names; the existing setting object parses the node.
            setting.parserXml(item);
        } else {
            ret = false;
        }
        return ret;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public boolean isDefAccount() {
        return isDefAccount;
    }

    public boolean needActiveCustomer() {
        return needActiveCustomer;
    }

    public CustomerSetting getSetting() {
        return setting;
    }

    public PasswordInfo getPWInfo() {
        return mPWInfo;
    }

    public PasswordInfo getTelephonePinInfo() {
        return mTelephonePinInfo;
    }
}
