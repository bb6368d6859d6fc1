/*
 * Stand-in for the trading server: one customer (a login name and password) of the stand-in
 * server with its accounts. customerXml writes the <Customer> that the client's
 * message/Customer.java and CustomerSetting.java read.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class ServerCustomer {
    final UUID id;
    final String loginId;
    final String code;
    final String name;
    /** Password, TelephonePin and MarginPin (SettingsHandlers); guarded by this customer. */
    private final java.util.Map<String, String> secrets = new java.util.HashMap<String, String>();
    final List<ServerAccount> accounts = new ArrayList<ServerAccount>();
    /** The log entries the client saved (SaveLog). */
    final List<String> logs = new ArrayList<String>();
    /** True until the customer's first UpdateAccountSetting; guarded by this customer. */
    private boolean firstLoginSetting = true;

    ServerCustomer(String loginId, String password, String code, String name) {
        this.id = UUID.nameUUIDFromBytes(("customer:" + loginId).getBytes(StandardCharsets.UTF_8));
        this.loginId = loginId;
        secrets.put("Password", password);
        secrets.put("TelephonePin", "1234");
        secrets.put("MarginPin", "5678");
        this.code = code;
        this.name = name;
    }

    boolean checkPassword(String given) {
        return checkSecret("Password", given);
    }

    synchronized boolean checkSecret(String type, String given) {
        String secret = secrets.get(type);
        return secret != null && secret.equals(given);
    }

    /** Sets a new password or PIN when the old one is given right. */
    synchronized boolean changeSecret(String type, String old, String changed) {
        if (!checkSecret(type, old) || changed == null || changed.isEmpty()) {
            return false;
        }
        secrets.put(type, changed);
        return true;
    }

    ServerAccount getAccount(String accountId) {
        for (ServerAccount a : accounts) {
            if (a.id.toString().equalsIgnoreCase(accountId == null ? "" : accountId.trim())) {
                return a;
            }
        }
        return null;
    }

    synchronized boolean isFirstLoginSetting() {
        return firstLoginSetting;
    }

    synchronized void setFirstLoginSetting(boolean value) {
        firstLoginSetting = value;
    }

    /**
     * Id, Code, Name, IsDefAccount (straight into the default account), NeedActiveCustomer and
     * the Setting: selectable accounts, default account index, first-login flag and the
     * instrument lists.
     */
    Xml customerXml(Market market) {
        Xml x = new Xml("Customer");
        x.element("Id", id);
        x.element("Code", code);
        x.element("Name", name);
        x.element("IsDefAccount", "true");
        x.element("NeedActiveCustomer", "false");
        Xml setting = x.add("Setting");
        Xml selectable = setting.add("SelectableAccounts");
        for (ServerAccount a : accounts) {
            selectable.add(a.selectableXml());
        }
        setting.element("DefaultAccount", 0);
        setting.element("FirstLoginSetting", isFirstLoginSetting());
        setting.element("CustomerCode", code);
        addInstrumentLists(setting, market);
        return x;
    }

    /** The instruments a customer may choose from, in a customer's or an account's Setting. */
    static void addInstrumentLists(Xml setting, Market market) {
        Xml instruments = setting.add("SelectableInstruments");
        Xml group = setting.add("InstrumentGroups").add("Group");
        for (MarketInstrument ins : market.instruments()) {
            instruments.add(ins.selectableXml());
            group.add(ins.selectableXml());
        }
    }
}
