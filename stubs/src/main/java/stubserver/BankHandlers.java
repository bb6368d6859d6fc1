/*
 * Stand-in for the trading server: the deposit-menu answers of the stand-in server
 * (stubs/README.md): bank reference data (countries, their banks, provinces and cities), each
 * account's approved bank accounts, and the payment instructions, bank-account applications,
 * payment approvals and account transfers it is sent.
 */
package stubserver;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;

import org.w3c.dom.Node;

import stubserver.ClientConnection.Request;
import stubserver.RequestHandlers.Reply;

final class BankHandlers {
    /** The client's built-in Others country and bank (its name is typed). */
    static final String OTHERS_COUNTRY = "0";
    static final String OTHERS_BANK = new UUID(0L, 0L).toString();
    static final int MAX_BANK_ACCOUNTS = 5;
    /** id, name */
    private static final String[][] COUNTRIES = {{"86", "China"}, {"44", "United Kingdom"}};
    /** country, name (the id is a name-based UUID) */
    private static final String[][] BANKS = {{"86", "Bank of China"}, {"86", "Industrial Bank"},
            {"44", "Barclays"}, {"44", "Lloyds Bank"}};
    /** country, id, name */
    private static final String[][] PROVINCES = {{"86", "8601", "Guangdong"}, {"86", "8602", "Zhejiang"},
            {"44", "4401", "England"}};
    /** province, id, name */
    private static final String[][] CITIES = {{"8601", "860101", "Guangzhou"}, {"8601", "860102", "Shenzhen"},
            {"8602", "860201", "Hangzhou"}, {"4401", "440101", "London"}};
    /** The children of a {@code <BankAccount>} (message/BankAccount.java). */
    private static final String[] FIELDS = {"Id", "BankId", "CountryID", "BankName", "AccountBankNo",
            "AccountBankType", "AccountOpener", "AccountBankProp", "AccountBankBCId", "AccountBankBCName",
            "IdType", "IdNo", "BankProvinceId", "BankCityId", "BankAddress", "SwiftCode"};

    private static final Map<TradingServer, BankHandlers> ALL = new WeakHashMap<TradingServer, BankHandlers>();

    private final TradingServer server;
    /** Approved bank accounts by account id (FIELDS, names ignore case); guarded by this. */
    private final Map<UUID, List<Map<String, String>>> approved = new HashMap<UUID, List<Map<String, String>>>();
    /** The requests each account sent here (method and arguments); guarded by this. */
    private final Map<UUID, List<Map<String, String>>> received = new HashMap<UUID, List<Map<String, String>>>();

    private BankHandlers(TradingServer server) {
        this.server = server;
    }

    static synchronized BankHandlers of(TradingServer server) {
        return ALL.computeIfAbsent(server, BankHandlers::new);
    }

    /**
     * Adds the flags and Settings the deposit menu reads to a GetInitData {@code <Account>}; the
     * Settings carry the instrument lists too, since the account then uses them in place of the customer's.
     */
    static Xml withDepositSettings(Xml account, TradingServer server, String customerCode) {
        account.element("EnablePI", true).element("EnableAccountTransfer", true).element("AllowEditBankAccount", true);
        Xml settings = account.add("Settings");
        ServerCustomer.addInstrumentLists(settings, server.market);
        settings.attr("EnableAccountDeposit", true).attr("EnablePaymentRequest", true)
                .attr("PaymentRequestUrl", "http://localhost:" + server.getHttpPort() + "/paymentRequest.html")
                .attr("ConsumerCode", "ZT").attr("CustomerCode", customerCode)
                .attr("MaxCustomerBankNo", MAX_BANK_ACCOUNTS)
                .attr("PaymentInstructionNotAllowNull", 7); // beneficiary name, account number, bank name
        return account;
    }

    /** countryId "": the countries; otherwise CountryId and that country's banks, provinces, cities. */
    Reply referenceData(Request request, Session session) {
        String countryId = value(args(request), "countryId");
        Xml result = RequestHandlers.result(request);
        if (countryId.isEmpty()) {
            for (String[] c : COUNTRIES) {
                result.add("Country").attr("Id", c[0]).attr("Name", c[1]);
            }
            return new Reply(result, null);
        }
        if (!isCountry(countryId)) {
            return RequestHandlers.error(request, "InvalidCountry", "No reference data for country " + countryId);
        }
        result.element("CountryId", countryId);
        for (String[] b : BANKS) {
            if (b[0].equals(countryId)) {
                result.add("Bank").attr("Id", bankId(b[1])).attr("Name", b[1]).attr("CountryId", countryId);
            }
        }
        for (String[] p : PROVINCES) {
            if (p[0].equals(countryId)) {
                result.add("Province").attr("Id", p[1]).attr("Name", p[2]).attr("CountryId", countryId);
                for (String[] c : CITIES) {
                    if (c[0].equals(p[1])) {
                        result.add("City").attr("Id", c[1]).attr("Name", c[2]).attr("ProvinceId", c[0]);
                    }
                }
            }
        }
        return new Reply(result, null);
    }

    Reply approvedAccounts(Request request, Session session) {
        ServerAccount account = account(request, session);
        if (account == null) {
            return invalidAccount(request);
        }
        Xml result = RequestHandlers.result(request);
        synchronized (this) {
            for (Map<String, String> a : approved(account)) {
                Xml x = result.add("BankAccount");
                for (String f : FIELDS) {
                    x.element(f, a.get(f));
                }
            }
        }
        return new Reply(result, null);
    }

    /** applicationType 0 adds an approved account when the fields are valid, 1 replaces one with valid fields, 2 deletes one: content_result 1, else 0. */
    Reply applyBankAccount(Request request, Session session) {
        ServerAccount account = account(request, session);
        if (account == null) {
            return invalidAccount(request);
        }
        Map<String, String> app = args(request);
        boolean ok = false;
        synchronized (this) {
            record(account, request, app);
            List<Map<String, String>> list = approved(account);
            String type = value(app, "applicationType");
            if ("0".equals(type) && list.size() < MAX_BANK_ACCOUNTS && isValid(app)) {
                ok = list.add(toApproved(UUID.randomUUID(), app));
            } else if ("1".equals(type) && isValid(app)) {
                int i = list.indexOf(find(list, value(app, "accountBankApprovedId")));
                if (i >= 0) {
                    ok = list.set(i, toApproved(UUID.fromString(list.get(i).get("Id")), app)) != null;
                }
            } else if ("2".equals(type)) {
                ok = list.remove(find(list, value(app, "accountBankApprovedId")));
            }
        }
        return new Reply(RequestHandlers.result(request).element("content_result", ok ? 1 : 0), null);
    }

    /**
     * Accepted (content_result true) when the amount is above zero, in the account currency and
     * within the usable balance, the beneficiary, account number and bank name are given, and a
     * named bank account is one of the account's approved ones.
     */
    Reply paymentInstruction(Request request, Session session) {
        ServerAccount account = account(request, session);
        if (account == null) {
            return invalidAccount(request);
        }
        Map<String, String> a = args(request);
        String bankAccountId = value(a, "bankAccountId");
        boolean ok;
        synchronized (this) {
            ok = isAmount(account, a, account.usable(server.market)) && !value(a, "beneficiaryName").isEmpty()
                    && !value(a, "bankAccount").isEmpty() && !value(a, "bankerName").isEmpty()
                    && (bankAccountId.isEmpty() || find(approved(account), bankAccountId) != null);
            if (ok) {
                record(account, request, a);
            }
        }
        return RequestHandlers.contentResult(request, ok);
    }

    /** A paid-in amount to approve: accepted when above zero and in the account currency. */
    Reply approvePayment(Request request, Session session) {
        ServerAccount account = account(request, session);
        if (account == null) {
            return invalidAccount(request);
        }
        Map<String, String> a = args(request);
        boolean ok;
        synchronized (this) {
            ok = isAmount(account, a, null);
            if (ok) {
                record(account, request, a);
            }
        }
        return RequestHandlers.contentResult(request, ok);
    }

    /**
     * Moves the amount (within the usable balance) to the account whose code is toAccountCode and
     * pushes the new Fund to the session.
     */
    Reply accountTransfer(Request request, final Session session) {
        final ServerAccount account = account(request, session);
        if (account == null) {
            return invalidAccount(request);
        }
        Map<String, String> a = args(request);
        ServerAccount target = null;
        for (String loginId : server.getLoginIds()) {
            for (ServerAccount t : server.getCustomer(loginId).accounts) {
                if (t != account && t.code.equalsIgnoreCase(value(a, "toAccountCode"))) {
                    target = t;
                }
            }
        }
        boolean ok;
        synchronized (this) {
            ok = target != null && isAmount(account, a, account.usable(server.market));
            if (ok) {
                BigDecimal amount = new BigDecimal(value(a, "amount"));
                account.addBalance(amount.negate());
                target.addBalance(amount);
                record(account, request, a);
            }
        }
        Runnable push = !ok ? null : new Runnable() {
            @Override
            public void run() {
                if (session.pushEnabled && !session.ended) {
                    session.connection.push(account.changeXml(server.market, new ArrayList<ServerOrder>()));
                }
            }
        };
        return new Reply(RequestHandlers.result(request).element("content_result", ok), push);
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static Reply invalidAccount(Request request) {
        return RequestHandlers.error(request, RequestHandlers.ERROR_INVALID_ACCOUNT, "The account is not the session's");
    }

    private static ServerAccount account(Request request, Session session) {
        return session.customer.getAccount(request.argument("accountId"));
    }

    /** The request's arguments by name (names ignore case), trimmed. */
    private static Map<String, String> args(Request request) {
        Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Node c = request.arguments == null ? null : request.arguments.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                map.put(c.getNodeName(), c.getTextContent().trim());
            }
        }
        return map;
    }

    private static String value(Map<String, String> map, String name) {
        String v = map.get(name);
        return v == null ? "" : v;
    }

    /** amount above zero (and at most max, if given) in the account currency. */
    private static boolean isAmount(ServerAccount account, Map<String, String> a, BigDecimal max) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(value(a, "amount"));
        } catch (NumberFormatException e) {
            return false;
        }
        return amount.signum() > 0 && (max == null || amount.compareTo(max) <= 0)
                && account.currencyId.toString().equalsIgnoreCase(value(a, "currencyId"));
    }

    private void record(ServerAccount account, Request request, Map<String, String> args) {
        Map<String, String> r = new TreeMap<String, String>(args);
        r.put("method", request.method);
        received.computeIfAbsent(account.id, k -> new ArrayList<Map<String, String>>()).add(r);
    }

    private static String bankId(String name) {
        return UUID.nameUUIDFromBytes(("bank:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String bankName(String countryId, String bankId) {
        for (String[] b : BANKS) {
            if (b[0].equals(countryId) && bankId(b[1]).equalsIgnoreCase(bankId)) {
                return b[1];
            }
        }
        return null;
    }

    private static boolean isCountry(String countryId) {
        for (String[] c : COUNTRIES) {
            if (c[0].equals(countryId)) {
                return true;
            }
        }
        return false;
    }

    /** A known country (or Others), a bank of it (or Others with a typed name), holder, number and id number. */
    private static boolean isValid(Map<String, String> app) {
        String country = value(app, "countryId");
        String bank = value(app, "bankId");
        boolean bankOk = bank.equalsIgnoreCase(OTHERS_BANK) ? !value(app, "bankName").isEmpty()
                : bankName(country, bank) != null;
        return (country.equals(OTHERS_COUNTRY) || isCountry(country)) && bankOk
                && !value(app, "accountOpener").isEmpty() && !value(app, "accountBankNo").isEmpty()
                && !value(app, "idNo").isEmpty();
    }

    /** An approved account from an application's fields; a listed bank's name is filled in. */
    private static Map<String, String> toApproved(UUID id, Map<String, String> app) {
        Map<String, String> a = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        a.putAll(app);
        a.put("Id", id.toString());
        String name = bankName(value(app, "countryId"), value(app, "bankId"));
        if (name != null) {
            a.put("BankName", name);
        }
        return a;
    }

    private static Map<String, String> find(List<Map<String, String>> list, String id) {
        for (Map<String, String> a : list) {
            if (a.get("Id").equalsIgnoreCase(id)) {
                return a;
            }
        }
        return null;
    }

    /** The account's approved list; a new account starts with one in its own name. */
    private List<Map<String, String>> approved(ServerAccount account) {
        List<Map<String, String>> list = approved.get(account.id);
        if (list == null) {
            list = new ArrayList<Map<String, String>>();
            Map<String, String> seed = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            String[] kv = {"countryId", "86", "bankId", bankId("Bank of China"), "accountBankNo", "6222" + account.code,
                    "accountBankType", "00", "accountOpener", account.name, "accountBankProp", "0",
                    "accountBankBCId", account.currencyId.toString(), "accountBankBCName", account.currencyCode,
                    "idType", "0", "idNo", "ID" + account.code, "bankProvinceId", "8601", "bankCityId", "860101",
                    "bankAddress", "1 Bank Road", "swiftCode", "BKCHCNBJ"};
            for (int i = 0; i < kv.length; i += 2) {
                seed.put(kv[i], kv[i + 1]);
            }
            list.add(toApproved(UUID.nameUUIDFromBytes(("bankaccount:" + account.code).getBytes(StandardCharsets.UTF_8)), seed));
            approved.put(account.id, list);
        }
        return list;
    }
}
