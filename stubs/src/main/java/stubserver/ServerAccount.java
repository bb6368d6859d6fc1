/*
 * Stand-in for the trading server: one trading account of a customer on the stand-in server,
 * with its balance, orders and positions. accountXml writes the <Account> that the client's
 * message/Account.java reads.
 */
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class ServerAccount {
    /** Margin needed for a position: its value divided by this leverage. */
    static final BigDecimal LEVERAGE = new BigDecimal(100);

    final UUID id;
    final String code;
    final String name;
    /** The branch that keeps the account, shown as the main screen's title. */
    final String organizationName;
    final UUID currencyId;
    final String currencyCode;
    final int currencyDecimals;
    /** Guarded by this account. */
    private BigDecimal balance;
    private final List<ServerOrder> orders = new ArrayList<ServerOrder>();
    /** Accepted delivery requests (DeliveryHandlers.applyDelivery). */
    final List<Xml> deliveryRequests = new java.util.concurrent.CopyOnWriteArrayList<Xml>();
    /** The instruments the account trades (UpdateInstrumentSetting); null: all of the market's. */
    volatile List<UUID> instrumentIds;
    /** Kept alert level, and the level of the margin rate at the last check (AccountHandlers). */
    volatile int alertLevel;
    int marginLevel;
    final List<AccountHandlers.PriceAlert> priceAlerts = new java.util.concurrent.CopyOnWriteArrayList<AccountHandlers.PriceAlert>();

    ServerAccount(String code, String name, String organizationName, String currencyCode, BigDecimal balance) {
        this.id = UUID.nameUUIDFromBytes(("account:" + code).getBytes(StandardCharsets.UTF_8));
        this.code = code;
        this.name = name;
        this.organizationName = organizationName;
        this.currencyId = currencyId(currencyCode);
        this.currencyCode = currencyCode;
        this.currencyDecimals = 2;
        this.balance = balance;
        AccountHandlers.seedPriceAlerts(this);
    }

    static UUID currencyId(String currencyCode) {
        return UUID.nameUUIDFromBytes(("currency:" + currencyCode).getBytes(StandardCharsets.UTF_8));
    }

    synchronized BigDecimal getBalance() {
        return balance;
    }

    /** Margin held by the open positions: lot x contract size x open price / leverage. */
    synchronized BigDecimal necessary(Market market) {
        BigDecimal sum = BigDecimal.ZERO;
        for (ServerOrder o : orders) {
            MarketInstrument ins = market.get(o.instrumentId);
            if (o.isOpenPosition() && ins != null && o.price != null) {
                sum = sum.add(o.lotBalance.multiply(ins.contractSize).multiply(new BigDecimal(o.price)));
            }
        }
        return sum.divide(LEVERAGE, currencyDecimals, RoundingMode.HALF_UP);
    }

    synchronized void addBalance(BigDecimal amount) {
        balance = balance.add(amount);
    }

    /** Equity (balance and floating P/L) less the margin the open positions hold. */
    synchronized BigDecimal usable(Market market) {
        return AccountHandlers.equity(this, market).subtract(necessary(market));
    }

    synchronized void addOrder(ServerOrder order) {
        orders.add(order);
    }

    synchronized ServerOrder getOrder(UUID orderId) {
        for (ServerOrder o : orders) {
            if (o.id.equals(orderId)) {
                return o;
            }
        }
        return null;
    }

    /** {@code <Account><Id/><Fund/><Orders>changed orders</Orders></Account>}, pushed after a change. */
    Xml changeXml(Market market, List<ServerOrder> changed) {
        Xml x = new Xml("Account");
        x.element("Id", id);
        x.add(fundXml(market));
        Xml ordersXml = x.add("Orders");
        for (ServerOrder o : changed) {
            ordersXml.add(o.toXml());
        }
        return x;
    }

    synchronized List<ServerOrder> allOrders() {
        return new ArrayList<ServerOrder>(orders);
    }

    /** The working orders (Placed) and open positions, the ones a client must know. */
    synchronized List<ServerOrder> liveOrders() {
        List<ServerOrder> list = new ArrayList<ServerOrder>();
        for (ServerOrder o : orders) {
            if (ServerOrder.PLACED.equals(o.phase) || o.isOpenPosition()) {
                list.add(o);
            }
        }
        return list;
    }

    /** {@code <Account Id Code Name/>}, an item of the customer's SelectableAccounts. */
    Xml selectableXml() {
        return new Xml("Account").attr("Id", id).attr("Code", code).attr("Name", name);
    }

    /**
     * All data of the account, as GetInitData returns it: identity, currency, instruments, their
     * quotations, the fund and the live orders (working orders and open positions).
     */
    Xml accountXml(Market market) {
        Xml x = new Xml("Account");
        x.element("Id", id);
        x.element("Code", code);
        x.element("Name", name);
        x.element("CurrencyId", currencyId);
        x.element("IsMultiCurrency", "false");
        x.element("AlertLevel", alertLevel);
        x.element("OrganizationName", organizationName);
        x.element("NeedSMSVerify", "false");
        x.element("CustomerUser", "true");
        x.add("Currencies").add("Currency")
                .attr("Id", currencyId).attr("Code", currencyCode).attr("Name", currencyCode)
                .attr("Decimals", currencyDecimals).attr("RateIn", "1").attr("RateOut", "1");
        Xml instruments = x.add("Instruments");
        Xml quotations = x.add("Quotations");
        List<UUID> traded = instrumentIds;
        for (MarketInstrument ins : market.instruments()) {
            if (traded != null && !traded.contains(ins.id)) {
                continue;
            }
            instruments.add(ins.instrumentXml());
            quotations.add(ins.quotationXml());
        }
        x.add(fundXml(market));
        x.add(AccountHandlers.priceAlertsXml(this));
        Xml ordersXml = x.add("Orders");
        for (ServerOrder o : liveOrders()) {
            ordersXml.add(o.toXml());
        }
        return x;
    }

    /** {@code <Fund CurrencyId Balance Necessary FrozenFund Credit/>} in the account currency. */
    Xml fundXml(Market market) {
        BigDecimal necessary = necessary(market);
        return new Xml("Fund")
                .attr("CurrencyId", currencyId)
                .attr("Balance", getBalance().setScale(currencyDecimals, RoundingMode.HALF_UP).toPlainString())
                .attr("Necessary", necessary.toPlainString())
                .attr("FrozenFund", "0")
                .attr("Credit", "0");
    }
}
