/*
 * Stand-in for the trading server: physical delivery and instalment payoff on the stand-in server.
 * The gold bar instrument with its delivery terms, the demo account's inventory of it, the
 * delivery-point addresses, and the handlers of GetDeliveryAddress, ApplyDelivery and
 * InstalmentPayoff (stubs/README.md).
 */
package stubserver;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.w3c.dom.Node;

import stubserver.ClientConnection.Request;
import stubserver.RequestHandlers.Reply;

final class DeliveryHandlers {
    /** Delivery charge: this much per lot, at least MIN_CHARGE (ChargeBasis UnitFixAmount). */
    static final BigDecimal CHARGE_RATE = new BigDecimal("15");
    static final BigDecimal MIN_CHARGE = new BigDecimal("20");
    /** The first delivery day is this many days after today. */
    static final int PREPARE_DAYS = 2;
    static final String[] ADDRESSES = {"Central Vault Hong Kong", "Bahnhofstrasse Vault Zurich"};
    static final int[] BAR_SIZES = {50, 100};

    private DeliveryHandlers() {
    }

    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    private static Xml el(String name, Object value) {
        return new Xml(name).text(String.valueOf(value));
    }

    /** GOLDBAR: physical gold, a lot is 100 g, priced per gram, delivered as 50 g or 100 g bars. */
    static MarketInstrument goldBar(UUID currencyId, UUID quotePolicyId) {
        MarketInstrument ins = new MarketInstrument("GOLDBAR", "Gold Bar", currencyId, quotePolicyId,
                100, 6500, 20, 5, new BigDecimal(100), 20, new BigDecimal(20));
        ins.category = "Physical";
        ins.extras.add(el("Unit", "g"));
        ins.extras.add(el("UnitWeight", 1));
        ins.extras.add(el("InstrumentUnitId", id("unit:g")));
        ins.extras.add(el("PhysicalMinDeliveryQuantity", 1));
        ins.extras.add(el("DeliveryMode", 0));
        ins.extras.add(el("DeliveryPointGroupId", id("deliverypoints:gold")));
        ins.extras.add(el("DeliveryPrepareDays", PREPARE_DAYS));
        ins.extras.add(el("DeliveryPeriodDays", 30));
        Xml spec = new Xml("DeliverySpecification").attr("Id", id("spec:goldbar")).attr("Code", "GOLDBAR");
        Xml details = spec.add("DeliverySpecificationDetails");
        for (int size : BAR_SIZES) {
            details.add("DeliverySpecificationDetail").attr("Id", "bar" + size).attr("Size", size)
                    .attr("Description", size + " g bar");
        }
        ins.extras.add(spec);
        ins.extras.add(new Xml("DeliveryCharge").attr("ChargeBasis", "UnitFixAmount")
                .attr("ChargeRate", CHARGE_RATE).attr("MinCharge", MIN_CHARGE));
        return ins;
    }

    /** The demo inventory: 5 lots bought in full and 2 lots bought by instalments (30 % down). */
    static void seedInventory(ServerAccount account, Market market) {
        for (MarketInstrument ins : market.instruments()) {
            if ("GOLDBAR".equals(ins.code)) {
                account.addOrder(inventoryOrder(account, ins, "GB0001", "5", "64.20", 30, null));
                account.addOrder(inventoryOrder(account, ins, "GB0002", "2", "65.10", 10, new BigDecimal("9114.00")));
            }
        }
    }

    private static ServerOrder inventoryOrder(ServerAccount account, MarketInstrument ins, String code,
                                              String lot, String price, int daysAgo, BigDecimal unpaid) {
        ServerOrder o = new ServerOrder();
        o.id = id("order:" + account.code + ":" + code);
        o.instrumentId = ins.id;
        o.code = code;
        o.isBuy = true;
        o.isOpen = true;
        o.lot = new BigDecimal(lot);
        o.lotBalance = o.lot;
        o.price = price;
        o.time = new Date(System.currentTimeMillis() - daysAgo * 86400000L);
        o.phase = ServerOrder.EXECUTED;
        o.orderType = "SpotTrade";
        o.tradeOption = "Invalid";
        if (unpaid != null) {
            o.paymentMode = "Instalment";
            o.unpaidAmount = unpaid;
        }
        return o;
    }

    /** accountId, instrumentId: DeliveryAddresses = "id|address,..." of the delivery points. */
    static Reply getDeliveryAddress(Request request, Session session) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ADDRESSES.length; i++) {
            sb.append(i > 0 ? "," : "").append(id("deliveryaddress:" + i)).append('|').append(ADDRESSES[i]);
        }
        return new Reply(RequestHandlers.result(request).element("DeliveryAddresses", sb), null);
    }

    /**
     * The ApplyDelivery element: checks the date, the address, each order's lot against its
     * inventory and the specifications against the weight; then lowers the inventory and the
     * balance by the charge, records the request and pushes the changed Account.
     */
    static Reply applyDelivery(final TradingServer server, Request request, Session session) {
        final ServerAccount account = session.account;
        Node e = Xml.child(request.arguments, "ApplyDelivery");
        MarketInstrument ins = server.market.get(UUID.fromString(Xml.attribute(e, "InstrumentId")));
        String code = "OK";
        final List<ServerOrder> changed = new ArrayList<ServerOrder>();
        synchronized (account) {
            BigDecimal lots = BigDecimal.ZERO;
            BigDecimal weight = BigDecimal.ZERO;
            List<BigDecimal> taken = new ArrayList<BigDecimal>();
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                if ("DeliveryRequestOrderRelation".equals(c.getNodeName())) {
                    ServerOrder o = account.getOrder(UUID.fromString(Xml.attribute(c, "OpenOrderId")));
                    BigDecimal lot = new BigDecimal(Xml.attribute(c, "DeliveryLot"));
                    if (o == null || !o.isOpenPosition() || !o.instrumentId.equals(ins.id) || !o.isBuy) {
                        code = "OpenOrderNotExists";
                    } else if (lot.signum() <= 0 || lot.compareTo(o.lotBalance) > 0) {
                        code = "ExceedOpenLotBalance";
                    }
                    changed.add(o);
                    taken.add(lot);
                    lots = lots.add(lot);
                } else if ("DeliveryRequestSpecifications".equals(c.getNodeName())) {
                    for (Node s = c.getFirstChild(); s != null; s = s.getNextSibling()) {
                        if (s.getNodeType() == Node.ELEMENT_NODE) {
                            weight = weight.add(new BigDecimal(Xml.attribute(s, "Size"))
                                    .add(new BigDecimal(Xml.attribute(s, "Premium")))
                                    .multiply(new BigDecimal(Xml.attribute(s, "Quantity"))));
                        }
                    }
                }
            }
            BigDecimal charge = lots.multiply(CHARGE_RATE).max(MIN_CHARGE);
            if (!"OK".equals(code)) {
                changed.clear();
            } else if (changed.isEmpty() || lots.multiply(ins.contractSize).compareTo(weight) != 0
                    || addressIndex(Xml.attribute(e, "DeliveryAddressId")) < 0) {
                code = "InvalidRelation";
                changed.clear();
            } else if (!dateAccepted(Xml.attribute(e, "DeliveryTime"))) {
                code = "TimingIsNotAcceptable";
                changed.clear();
            } else if (account.getBalance().compareTo(charge) < 0) {
                code = "BalanceOrEquityIsShort";
                changed.clear();
            } else {
                for (int i = 0; i < changed.size(); i++) {
                    changed.get(i).lotBalance = changed.get(i).lotBalance.subtract(taken.get(i));
                }
                account.addBalance(charge.negate());
                account.deliveryRequests.add(new Xml("DeliveryRequest").attr("Id", Xml.attribute(e, "Id"))
                        .attr("Lot", lots).attr("Quantity", weight).attr("Charge", charge)
                        .attr("DeliveryTime", Xml.attribute(e, "DeliveryTime"))
                        .attr("DeliveryAddressId", Xml.attribute(e, "DeliveryAddressId")));
            }
        }
        Xml result = RequestHandlers.result(request).element("content_result", code)
                .element("Balance", account.getBalance().toPlainString())
                .element("UsableMargin", account.usable(server.market).toPlainString());
        return afterChange(server, account, result, changed);
    }

    /**
     * The InstalmentPayoff element (OrderId, Amount): pays the unpaid rest of an instalment order
     * from the balance; Amount must be that rest.
     */
    static Reply instalmentPayoff(TradingServer server, Request request, Session session) {
        ServerAccount account = session.account;
        Node e = Xml.child(request.arguments, "InstalmentPayoff");
        String code = "OK";
        List<ServerOrder> changed = new ArrayList<ServerOrder>();
        synchronized (account) {
            ServerOrder o = account.getOrder(UUID.fromString(Xml.attribute(e, "OrderId")));
            if (o == null || !o.isOpenPosition() || o.unpaidAmount == null || o.unpaidAmount.signum() <= 0) {
                code = "OpenOrderNotExists";
            } else if (o.unpaidAmount.compareTo(new BigDecimal(Xml.attribute(e, "Amount"))) != 0) {
                code = "InvalidRelation";
            } else if (account.getBalance().compareTo(o.unpaidAmount) < 0) {
                code = "BalanceOrEquityIsShort";
            } else {
                account.addBalance(o.unpaidAmount.negate());
                o.paymentMode = "FullAmount";
                o.unpaidAmount = BigDecimal.ZERO;
                changed.add(o);
            }
        }
        return afterChange(server, account, RequestHandlers.result(request).element("content_result", code), changed);
    }

    private static Reply afterChange(final TradingServer server, final ServerAccount account, Xml result,
                                     final List<ServerOrder> changed) {
        return new Reply(result, changed.isEmpty() ? null : new Runnable() {
            @Override
            public void run() {
                server.pushAccount(account, account.changeXml(server.market, changed));
            }
        });
    }

    private static int addressIndex(String addressId) {
        for (int i = 0; i < ADDRESSES.length; i++) {
            if (id("deliveryaddress:" + i).toString().equalsIgnoreCase(addressId)) {
                return i;
            }
        }
        return -1;
    }

    /** yyyy-MM-dd, not before today plus PREPARE_DAYS. */
    private static boolean dateAccepted(String day) {
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DAY_OF_MONTH, PREPARE_DAYS);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return day != null && day.compareTo(f.format(first.getTime())) >= 0 && f.parse(day) != null;
        } catch (ParseException ex) {
            return false;
        }
    }
}
