/*
 * Builds one physical delivery request for a single instrument and keeps its lots, weights,
 * specification quantities and charge consistent while the user edits them. The constructor loads
 * the account's delivery-enabled inventory orders as RelationOrder rows, loads the instrument's
 * delivery specifications as DeliveryRequestSpecification rows, and computes a first charge. The
 * nested MakeDeliveryAdapter shows those rows and sends checkbox and number-picker edits back into
 * the MakeDelivery methods that spread lots over orders or set specification quantities.
 * isDeliveryLotOk and isDeliverySpecificationOk check the totals, getSubmitXmlString writes the
 * request as an ApplyDelivery XML element, and setErrorCode records the server's reply.
 * createMakeDeliveryAdapterInsatance must run before the adapter getters return anything but null.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.activity.DeliveryActivity;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.DeliveryCharge;
import com.zenviro.trader.message.DeliverySpecification;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.Order;
import com.zenviro.trader.message.PendingInventory;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.util.UUIDHelper;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import nu.xom.Element;

/**
 * Holds the request state: the rows list mRelationOrders and the specification list
 * mDeliveryRequestSpecifications are read directly by the nested adapter. mRequireLot is the
 * running total that the lot, charge and XML methods all depend on.
 */
public class MakeDelivery extends BMessage {
    /**
     * Compared with Instrument.getDeliveryMode(). In this mode the user sets lots per inventory
     * order, and specification quantities must then match the selected weight.
     */
    public static final int DeliveryMode_ShowDetails = 0;
    /**
     * In this mode the user sets specification quantities instead, and the lots are spread over
     * the orders from the resulting weight, oldest order first.
     */
    public static final int DeliveryMode_Summarized = 1;
    public static final String TAG = "MakeDelivery";
    private Account mAccount;
    private Instrument mInstrument;
    /**
     * A fresh PendingInventory made in initData; this class only hands it out and replaces it
     * through its accessors.
     */
    private PendingInventory mDeliveryRequest;
    /**
     * Kept as display text; only the accessors below read or write it, and nothing in this class
     * parses it.
     */
    private String balance;
    private String usableMargin;
    private DeliverySpecification mDeliverySpecification;
    /**
     * Index into mDeliveryAddressesInfos; getDeliveryAddressID treats an index past the end as "no
     * address". Replacing the address list does not reset it.
     */
    private int mDeliveryAddressPosition = 0;
    /**
     * Filled only by setDeliveryAddressesInfo. Entries whose id or address failed to parse are
     * left out.
     */
    private ArrayList<DeliveryAddressesInfo> mDeliveryAddressesInfos = new ArrayList<MakeDelivery.DeliveryAddressesInfo>();
    /**
     * Total requested lots, stored unscaled; getRequireLot returns it rounded to the instrument's
     * physical lot decimals. setRelationOrderLot keeps it equal to the sum of all order setLot
     * values, and the spec-quantity path sets it from weight instead.
     */
    private BigDecimal mRequireLot = BigDecimal.ZERO;
    /**
     * Last computed charge. calcCharge overwrites it as a side effect, and getSubmitXmlString
     * sends whatever value it holds at that moment.
     */
    private BigDecimal mCharge = BigDecimal.ZERO;
    /**
     * Charge settings from the instrument. Null means no charge, and every charge query below
     * checks for that first.
     */
    private DeliveryCharge mDeliveryCharge = null;
    /**
     * Starts as the server time instance but is moved in initData to the first delivery day.
     */
    private Date mDeliveryDate = TimeHelper.getServerTimeInstance();
    /**
     * One row per delivery-enabled inventory order. In summarized mode the list is sorted by order
     * time so lot filling starts with the oldest order.
     */
    private ArrayList<RelationOrder> mRelationOrders = new ArrayList<RelationOrder>();
    private ArrayList<DeliveryRequestSpecification> mDeliveryRequestSpecifications = new ArrayList<DeliveryRequestSpecification>();
    private boolean hasSpecDesc = false;
    /**
     * Server error code from the last failed apply. It stays null until a non-"ok" result is set
     * and is cleared by setApplySuccess(true).
     */
    private Integer mErrorCode = null;
    private boolean isApplySuccess = false;
    /**
     * Stays null in summarized mode, where only the specification adapter exists.
     */
    private MakeDeliveryAdapter mMakeDeliveryLotAdapter;
    private MakeDeliveryAdapter mMakeDeliverySpecAdapter;

    /**
     * All state is set up at once; initData relies on the instrument, so it must be assigned
     * first.
     */
    public MakeDelivery(Instrument i) {
        mInstrument = i;
        initData();
    }

    /**
     * Reads global trader state, so the account and the physical order manager must already be
     * loaded when a MakeDelivery is built.
     */
    private void initData() {

        mAccount = TraderApplication.getTrader().getAccount();
        mDeliveryRequest = new PendingInventory();
        mDeliverySpecification = mInstrument.getDeliverySpecifications();

        PhysicalOrderManager POManager = TraderApplication.getTrader()
                .getTraderData().getPhysicalOrderManager();
        // Looks up the inventory order group by instrument id; the loop below expects a group to
        // exist for this instrument.
        PhysicalOrderGroup pg = POManager.getInventoryOrderGroups().get(
                getInstrument().Id);
        for (PhysicalOrder inventoryOrder : pg.getPhysicalOrders()) {
            // Orders that are not delivery-enabled never become rows, so they are left out of
            // every lot and weight total.
            if (inventoryOrder.isDeliveryEnable()) {
                RelationOrder relationOrder = new RelationOrder(inventoryOrder);
                mRelationOrders.add(relationOrder);
                // In detail mode an order the user already checked starts fully selected with its
                // whole lot, and mRequireLot adds that lot. In summarized mode every row starts at
                // zero and lots come later from specification quantities.
                if (!isDeliveryMode_Summarized() && inventoryOrder.isChecked()) {
                    relationOrder.setSetLot(inventoryOrder.getLot());
                    this.mRequireLot = this.mRequireLot.add(relationOrder
                            .getSetLot());
                }
            }
        }

        // Sorting oldest first makes resetRelationOrderLotForSpecQuantityChange fill the earliest
        // orders before later ones.
        if (isDeliveryMode_Summarized()) {
            Collections.sort(mRelationOrders,
                    RelationOrder.getComparatorInstance());
        }

        int size;
        if (mDeliverySpecification != null) {
            size = mDeliverySpecification.DeliverySpecificationDetails.size();
            // The loop index becomes the specification's ID, which getSpecificationValueLimit and
            // setDefaultQuantity use to tell a specification from the others. The sort that
            // follows sets the final display order whatever the loop order was.
            for (int i = size - 1; i >= 0; i--) {
                DeliveryRequestSpecification drs = new DeliveryRequestSpecification(
                        i,
                        mDeliverySpecification.DeliverySpecificationDetails
                                .get(i).getSize(), mInstrument
                                .getPhysicalLotDecimal(), mInstrument.getUnit(),
                        mDeliverySpecification.DeliverySpecificationDetails
                                .get(i).Description,
                        mDeliverySpecification.DeliverySpecificationDetails
                                .get(i).Premium);
                drs.setDeliveryCharge(mDeliverySpecification.DeliverySpecificationDetails
                        .get(i).getDeliveryCharge());
                // The flag is raised as soon as any one specification has a description.
                if (!MyStringHelper.isNullOrEmpty(drs.getDescription()))
                    hasSpecDesc = true;
                mDeliveryRequestSpecifications.add(drs);
            }
            Collections.sort(mDeliveryRequestSpecifications,
                    DeliveryRequestSpecification.getComparatorInstance());
        }
        // The settings must be read before calcCharge, which works only from mDeliveryCharge.
        mDeliveryCharge = getInstrument().getDeliveryChargeSettings();
        mCharge = calcCharge();
        // Moves the date to one millisecond after the first entry of the instrument's delivery
        // days, so that array must hold at least one date. The Date object is changed in place
        // rather than replaced.
        this.mDeliveryDate.setTime(getInstrument().getDeliveryDay()[0]
                .getTime() + 1);

    }

    /**
     * Picks one of three formulas by charge basis and then applies the minimum charge.
     * UnitFixAmount is requested lots times rate: 3 lots at rate 10 gives 30, raised to 50 if the
     * minimum is 50. OnSpecification adds up each specification's own charge. Any other basis
     * charges the rate on the market value of the requested lots. Because the minimum is applied
     * last, even zero lots give the minimum charge whenever settings exist.
     */
    private BigDecimal calcCharge() {
        BigDecimal ret = BigDecimal.ZERO;
        DeliveryCharge chargeSettings = mDeliveryCharge;
        if (chargeSettings == null)
            ret = BigDecimal.ZERO;
        else if (chargeSettings.getChargeBasis() == TraderEnums.ChargeBasis.UnitFixAmount) {
            ret = this.mRequireLot.multiply(chargeSettings.getChargeRate());
            if (ret.compareTo(chargeSettings.getMinCharge()) < 0)
                ret = chargeSettings.getMinCharge();
        } else if (chargeSettings.getChargeBasis() == TraderEnums.ChargeBasis.OnSpecification) {
            ret = BigDecimal.ZERO;
            for (DeliveryRequestSpecification drs : mDeliveryRequestSpecifications)
                ret = ret.add(drs.getOnSpecificationDeliveryCharge());
            if (ret.compareTo(chargeSettings.getMinCharge()) < 0)
                ret = chargeSettings.getMinCharge();
        } else {
            BigDecimal price;
            // A DayOpenPrice basis uses the quotation's open price; every other price-based basis
            // uses the live price fetched with false, then with true if that gave null.
            if (chargeSettings.getChargeBasis() == TraderEnums.ChargeBasis.DayOpenPrice)
                price = mInstrument.getQuotation().getOpenPrice();
            else
                price = mInstrument.getLivePrice(false);

            if (price == null)
                price = mInstrument.getLivePrice(true);
            double discountOfOdd = getInstrument().getDiscountOfOdd()
                    .doubleValue();
            int formula = mInstrument.TradePLFormula;
            // Market value comes from the instrument's trade P/L formula, contract size and
            // odd-lot discount, and is worked out in double before the rate is applied.
            double amount = Order.calculateMarketValue(price.doubleValue(),
                    formula, mRequireLot, mInstrument.getContractSize()
                            .doubleValue(), discountOfOdd);
            ret = chargeSettings.getChargeRate().multiply(
                    new BigDecimal(amount));
            if (ret.compareTo(chargeSettings.getMinCharge()) < 0)
                ret = chargeSettings.getMinCharge();
        }
        mCharge = ret;
        Log.i(TAG, "calcCharge() step1 = " + mCharge);
        // A zero charge is returned as is. A multi-currency account keeps the charge in the
        // instrument's currency, rounded to its decimals. Otherwise the amount is converted into
        // the account currency, which matches the ChargeCurrencyId chosen in getSubmitXmlString.
        if (mCharge.compareTo(BigDecimal.ZERO) != 0) {
            if (mAccount.IsMultiCurrency)
                mCharge = DecimalHelper.round(ret,
                        mInstrument.getCurrencyDecimal());
            else
                mCharge = mAccount.getCurrency(mInstrument.getCurrencyId())
                        .ExchangeTo(ret, mAccount.getCurrency());
        }
        Log.i(TAG, "calcCharge() step2 = " + mCharge);
        return mCharge;
    }

    /**
     * True only when charge settings exist and charge per specification. The adapters use this to
     * show or hide the per-specification charge column.
     */
    public boolean isDeliveryChargeOnSpecification() {
        if (mDeliveryCharge != null) {
            return mDeliveryCharge.getChargeBasis() == TraderEnums.ChargeBasis.OnSpecification;
        } else
            return false;
    }

    public MakeDeliveryAdapter getMakeDeliveryLotAdapter() {
        return mMakeDeliveryLotAdapter;
    }

    public MakeDeliveryAdapter getMakeDeliverySpecAdapter() {
        return mMakeDeliverySpecAdapter;
    }

    /**
     * Summarized mode gets a single specification adapter in its own layout. Detail mode gets a
     * lot adapter and a specification adapter that share this MakeDelivery. Either call replaces
     * any adapters made before.
     */
    public void createMakeDeliveryAdapterInsatance(Context context,
            DeliveryActivity.DeliveryDialogFragment fragment) {
        if (this.getInstrument().getDeliveryMode() == DeliveryMode_Summarized) {
            this.mMakeDeliveryLotAdapter = null;
            this.mMakeDeliverySpecAdapter = new MakeDeliveryAdapter(context,
                    fragment, this, MakeDeliveryAdapter.TYPE_DeliverySumMode_spec);
        } else {
            this.mMakeDeliveryLotAdapter = new MakeDeliveryAdapter(context,
                    fragment, this, MakeDeliveryAdapter.TYPE_Delivery_Lot);
            this.mMakeDeliverySpecAdapter = new MakeDeliveryAdapter(context,
                    fragment, this, MakeDeliveryAdapter.TYPE_Delivery_spec);
        }
    }

    public Instrument getInstrument() {
        return mInstrument;
    }

    public PendingInventory getDeliveryRequest() {
        return mDeliveryRequest;
    }

    public void setDeliveryRequest(PendingInventory deliveryRequest) {
        this.mDeliveryRequest = deliveryRequest;
    }

    /**
     * Adds the weight of every row with a positive lot, where each weight is setLot times contract
     * size times unit weight, then rounds HALF_UP to the physical lot decimals. Rows with zero
     * lots add nothing.
     */
    public BigDecimal getSumDeliveryWeight() {
        BigDecimal sumDeliveryWeight = BigDecimal.ZERO;
        for (RelationOrder o : mRelationOrders)
            if (o.isSelected())
                sumDeliveryWeight = sumDeliveryWeight.add(o
                        .getDeliveryWeight());
        return sumDeliveryWeight.setScale(
                mInstrument.getPhysicalLotDecimal(), RoundingMode.HALF_UP);
    }

    public String getSumDeliveryWeightString() {
        BigDecimal sumWeight = this.getSumDeliveryWeight();
        StringBuilder result = new StringBuilder();
        result.append(sumWeight).append(" ")
                .append(this.getInstrument().getUnit());
        return result.toString();
    }

    /**
     * Writes a line break and the product label with a colon, then "description*quantity," for
     * each specification with a positive quantity, and drops the last character. Specs A with 2
     * and B with 0 give the label line followed by "A*2". With no positive quantity, the dropped
     * character is the colon. The isSuccess argument does not change the result.
     */
    public String getSumDeliveryDetailString(boolean isSuccess) {
        String ret = "";
        if (mDeliveryRequestSpecifications != null
                && mDeliveryRequestSpecifications.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n")
                    .append(TraderFunc
                            .getResString(R.string.RunLog_Deliver_Product))
                    .append(":");
            for (DeliveryRequestSpecification drs : this.mDeliveryRequestSpecifications)
                if (drs.getQuantity() > 0)
                    sb.append(drs.getDescription()).append("*")
                            .append(drs.getQuantity()).append(",");
            ret = sb.substring(0, sb.length() - 1);
        }
        return ret;
    }

    /**
     * Always returns true; there is no date rule in this class.
     */
    public boolean isDeliveryDateOk() {
        boolean ret = true;
        return ret;
    }

    /**
     * Valid only when the raw lots of the selected rows add up to the scaled required lot, that
     * total is above zero and not below the instrument's minimum delivery quantity, and, when the
     * minimum is positive, it is a whole multiple of the minimum.
     */
    public boolean isDeliveryLotOk() {
        boolean ret = false;
        BigDecimal sumLiqWeight = this.getRequireLot();
        BigDecimal sumSelectedLot = BigDecimal.ZERO;
        // Sums the raw setLot field, not the truncated getSetLot value. compareTo ignores scale,
        // so the sums match whenever their values are equal.
        for (RelationOrder rOrder : this.mRelationOrders)
            if (rOrder.isSelected() && rOrder.setLot.compareTo(BigDecimal.ZERO) > 0)
                sumSelectedLot = sumSelectedLot.add(rOrder.setLot);

        if (sumSelectedLot.compareTo(sumLiqWeight) == 0) {
            Log.i(TAG,
                    String.format(
                            "PhysicalMinDeliveryQuantity = %1$s, sumLiqWeight= %2$s",
                            mInstrument.getPhysicalMinDeliveryQuantity()
                                    .toString(), sumLiqWeight.toString()));

            ret = sumLiqWeight.compareTo(BigDecimal.ZERO) > 0;
            ret &= sumLiqWeight.compareTo(mInstrument
                    .getPhysicalMinDeliveryQuantity()) >= 0;
            if (mInstrument.getPhysicalMinDeliveryQuantity().compareTo(
                    BigDecimal.ZERO) > 0) {
                // The quotient is rounded to a whole number and multiplied back. With minimum 5,
                // 12 lots give 2.4, rounded to 2, and 10 is not 12, so false; 15 lots give exactly
                // 3, and 15 matches. Any arithmetic exception counts as invalid.
                try {
                    // the lot must be a whole multiple of the minimum delivery quantity
                    BigDecimal value = sumLiqWeight.divide(
                            mInstrument.getPhysicalMinDeliveryQuantity(), 0,
                            RoundingMode.HALF_DOWN);
                    ret &= mInstrument.getPhysicalMinDeliveryQuantity().multiply(
                            value).compareTo(sumLiqWeight) == 0;
                } catch (Exception e) {
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * The step hint naming the minimum delivery quantity is added only when some lot is requested;
     * otherwise the bare "lot not valid" text is returned.
     */
    public String getLotIsValidString() {
        String ret = TraderFunc.getResString(R.string.Physical_LotIsNotValid);
        if (this.getRequireLot() != null
                && this.getRequireLot().compareTo(BigDecimal.ZERO) > 0)
            ret += " ("
                    + String.format(TraderFunc
                            .getResString(R.string.ValidStepLot), mInstrument
                            .getPhysicalMinDeliveryQuantity().toString()) + ")";
        return ret;
    }

    /**
     * With no specifications this always passes. Otherwise the weights of selected specifications
     * with positive quantity must be above zero and equal the weight of the selected orders, both
     * rounded HALF_UP to the default lot decimals. Both values have the same scale, so equals
     * compares them by value here. For example, 2 × 500 against 1000 passes.
     */
    public boolean isDeliverySpecificationOk() {
        boolean ret = true;
        int size = mDeliveryRequestSpecifications.size();
        if (size > 0) {
            BigDecimal sumLiqWeight = BigDecimal.ZERO;
            for (DeliveryRequestSpecification o : mDeliveryRequestSpecifications)
                if (o.isSelected() && o.getQuantity() > 0)
                    sumLiqWeight = sumLiqWeight.add(o.getDeliveryWeight());
            BigDecimal sumSpecification = sumLiqWeight.setScale(
                    mInstrument.getDefLotDecimal(), RoundingMode.HALF_UP);
            BigDecimal requireWeight = this.getSumDeliveryWeight().setScale(
                    mInstrument.getDefLotDecimal(), RoundingMode.HALF_UP);
            ret &= sumSpecification.compareTo(BigDecimal.ZERO) > 0;
            ret &= sumSpecification.equals(requireWeight);
        }
        return ret;
    }

    /**
     * Builds the request as XML attributes and child elements. The Id is a new random UUID on
     * every call, so two calls never give the same request id. Charge is the stored mCharge, which
     * this method does not recompute.
     */
    public String getSubmitXmlString() {
        String ret = "";
        Element e_DeliveryApplyRequest = new Element("ApplyDelivery");

        XmlElementHelper.addAttr(e_DeliveryApplyRequest, "Id",
                UUID.randomUUID());
        XmlElementHelper.addAttr(e_DeliveryApplyRequest, "AccountId",
                mAccount.Id);
        XmlElementHelper.addAttr(e_DeliveryApplyRequest, "InstrumentId",
                mInstrument.Id);
        XmlElementHelper.addAttr(e_DeliveryApplyRequest, "RequireLot",
                mRequireLot);
        XmlElementHelper.addAttr(e_DeliveryApplyRequest, "Charge", mCharge);
        XmlElementHelper.addAttr(e_DeliveryApplyRequest, "DeliveryTime",
                this.getDeliveryDateString());
        // Uses the same currency rule as calcCharge: the instrument currency for multi-currency
        // accounts, the account currency otherwise.
        XmlElementHelper.addAttr(e_DeliveryApplyRequest, "ChargeCurrencyId",
                mAccount.IsMultiCurrency ? mInstrument.getCurrencyId()
                        : mAccount.getCurrency().getId());
        // The address attribute is written only when the address list has an entry at the chosen
        // position.
        if (getDeliveryAddressID() != null) {
            XmlElementHelper.addAttr(e_DeliveryApplyRequest, "DeliveryAddressId",
                    getDeliveryAddressID());
        }
        BigDecimal requireQuantity = BigDecimal.ZERO;

        // Only rows with a positive truncated lot become relation elements. RequireQuantity is the
        // sum of their weights, so it can only be written after this loop.
        for (int i = 0; i < mRelationOrders.size(); i++) {
            RelationOrder order = mRelationOrders.get(i);
            if (order.isSelected() && order.getSetLot().compareTo(BigDecimal.ZERO) > 0) {
                Element e_DeliveryRequestOrderRelation = new Element(
                        "DeliveryRequestOrderRelation");
                requireQuantity = requireQuantity.add(order.getDeliveryWeight());
                XmlElementHelper.addAttr(e_DeliveryRequestOrderRelation,
                        "OpenOrderId", order.getOpenOrderId());
                XmlElementHelper.addAttr(e_DeliveryRequestOrderRelation,
                        "DeliveryQuantity", order.getDeliveryWeight());
                XmlElementHelper.addAttr(e_DeliveryRequestOrderRelation,
                        "DeliveryLot", order.getSetLot());
                e_DeliveryApplyRequest.appendChild(e_DeliveryRequestOrderRelation);
            }
        }
        XmlElementHelper.addAttr(e_DeliveryApplyRequest, "RequireQuantity",
                requireQuantity);
        // The container element is added whenever specifications exist, even if none is selected,
        // in which case it stays empty. Each selected entry gets the instrument's unit id on top
        // of its own element content.
        if (mDeliveryRequestSpecifications.size() > 0) {
            Element e_DeliveryRequestSpecifications = new Element(
                    "DeliveryRequestSpecifications");
            for (DeliveryRequestSpecification drs : this.mDeliveryRequestSpecifications)
                if (drs.isSelected()) {
                    Element e_DeliveryRequestSpecification = drs
                            .createElement();
                    XmlElementHelper.addAttr(e_DeliveryRequestSpecification,
                            "UnitId", this.getInstrument().InstrumentUnitId);

                    e_DeliveryRequestSpecifications
                            .appendChild(e_DeliveryRequestSpecification);
                }
            e_DeliveryApplyRequest.appendChild(e_DeliveryRequestSpecifications);
        }

        ret = e_DeliveryApplyRequest.toXML();
        Log.d(TAG, e_DeliveryApplyRequest.toXML());
        return ret;
    }

    /**
     * Rounds HALF_UP to the physical lot decimals on every read; the stored field keeps full
     * precision.
     */
    public BigDecimal getRequireLot() {
        return mRequireLot.setScale(mInstrument.getPhysicalLotDecimal(),
                RoundingMode.HALF_UP);
    }

    /**
     * Sets the total only; the per-order lots are not redistributed here.
     */
    public void setRequireLot(BigDecimal requireLot) {
        this.mRequireLot = requireLot;
    }

    public int getDeliveryAddressPosition() {
        return mDeliveryAddressPosition;
    }

    public void setDeliveryAddressPosition(int mDeliveryAddressSelectPosition) {
        this.mDeliveryAddressPosition = mDeliveryAddressSelectPosition;
    }

    /**
     * Returns null when the chosen position is past the end of the list, including when no
     * addresses were ever set.
     */
    public UUID getDeliveryAddressID() {
        UUID ret = null;
        if (mDeliveryAddressesInfos.size() > mDeliveryAddressPosition) {
            DeliveryAddressesInfo info = mDeliveryAddressesInfos
                    .get(mDeliveryAddressPosition);
            ret = info.getId();
        }

        return ret;
    }

    /**
     * Same order and length as mDeliveryAddressesInfos, so an index chosen in this array can be
     * passed straight to setDeliveryAddressPosition.
     */
    public String[] getDeliveryAddressStrings() {
        String[] ret = new String[mDeliveryAddressesInfos.size()];
        for (int i = 0; i < mDeliveryAddressesInfos.size(); i++) {
            DeliveryAddressesInfo info = mDeliveryAddressesInfos.get(i);
            ret[i] = info.getAddress();
        }
        return ret;
    }

    public Date getDeliveryDate() {
        return mDeliveryDate;
    }

    /**
     * Date-only format; this is the DeliveryTime value sent in the request XML.
     */
    public String getDeliveryDateString() {
        return TimeHelper.getTimeString(mDeliveryDate, "yyyy-MM-dd");
    }

    /**
     * Joins "quantity x getSumSize" for each specification with a positive quantity using "+", for
     * example "2x500+1x250", then appends the unit in brackets. With none it shows "--" before the
     * unit.
     */
    public String getDeliverySpecDescription() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mDeliveryRequestSpecifications.size(); i++) {
            DeliveryRequestSpecification drs = mDeliveryRequestSpecifications
                    .get(i);
            if (drs.getQuantity() > 0)
                sb.append(drs.getQuantity()).append("x")
                        .append(drs.getSumSize()).append("+");

        }
        String ret = sb.length() > 0 ? (sb.substring(0, sb.length() - 1))
                : "--";
        ret += " (" + this.getInstrument().getUnit() + ")";
        return ret;
    }

    public void setDeliveryDate(Date mDeliveryDate) {
        this.mDeliveryDate = mDeliveryDate;
    }

    /**
     * Sums the full lot of every row, whether selected or not, and truncates to the physical lot
     * decimals. This is the most lots that can be requested.
     */
    public BigDecimal getMaxLot() {
        BigDecimal ret = BigDecimal.ZERO;
        for (RelationOrder o : mRelationOrders)
            ret = ret.add(o.order.Lot);
        ret = ret.setScale(
                mInstrument.getPhysicalLotDecimal(), RoundingMode.DOWN);
        return ret;
    }

    /**
     * Used as the picker range for the total lot: the current required lot and the maximum lot
     * over all rows.
     */
    public ValueLimit getDeliveryLotValueLimit() {
        ValueLimit valueLimit = new ValueLimit(this.getRequireLot(),
                this.getMaxLot());
        return valueLimit;
    }

    /**
     * The upper bound is the weight still free for this specification divided by its size, rounded
     * down. Example: maximum weight 1000, other selected specifications 400 and size 250 give
     * 600 / 250 = 2.4, so 2.
     */
    public ValueLimit getSpecificationValueLimit(
            DeliveryRequestSpecification drs) {
        // Counts only other specifications that are selected and have a positive quantity, so the
        // specification being edited never limits itself.
        BigDecimal otherSpecRequestDeliveryWeight = BigDecimal.ZERO;
        int size = mDeliveryRequestSpecifications.size();
        if (size > 0) {

            for (DeliveryRequestSpecification o : mDeliveryRequestSpecifications)
                if (o.isSelected() && drs.getID() != o.getID()) {
                    if (o.getQuantity() > 0)
                        otherSpecRequestDeliveryWeight = otherSpecRequestDeliveryWeight
                                .add(o.getDeliveryWeight());
                }
            otherSpecRequestDeliveryWeight = otherSpecRequestDeliveryWeight
                    .setScale(mInstrument.getDefLotDecimal(),
                            RoundingMode.HALF_UP);
        }

        // In summarized mode the weight ceiling is all open lots converted to weight. In detail
        // mode it is the currently requested lots converted to weight, so the user must select
        // orders first.
        BigDecimal maxLiquidateWeight = null;
        if (this.isDeliveryMode_Summarized())
            maxLiquidateWeight = (this.getSumOpenLots()
                    .multiply(this.getInstrument().getContractSize()))
                    .multiply(this.getInstrument().getUnitWeight());
        else
            maxLiquidateWeight = this.getRequireLot()
                    .multiply(this.getInstrument().getContractSize())
                    .multiply(this.getInstrument().getUnitWeight());
        // The quotient is cut to a whole count. It can fall below zero when the other
        // specifications already pass the ceiling, and a zero size throws ArithmeticException.
        int maxQuantity = maxLiquidateWeight
                .subtract(otherSpecRequestDeliveryWeight)
                .divide(drs.getSumSize(), 0, RoundingMode.DOWN).intValue();
        ValueLimit valueLimit = new ValueLimit(new BigDecimal(
                drs.getQuantity()), new BigDecimal(maxQuantity));

        return valueLimit;
    }

    /**
     * Does nothing when the new total equals the current required lot. Otherwise it fills rows in
     * list order: each row takes its whole lot while the remainder covers it, the next row takes
     * what is left, and all later rows get zero. Rows of 2, 3 and 5 lots with a total of 4 end up
     * as 2, 2 and 0. Any amount above the rows' combined lots stays in mRequireLot but is given to
     * no row.
     */
    public void resetRelationOrderLot(BigDecimal sumSetLot) {
        if (this.getRequireLot().compareTo(sumSetLot) != 0) {
            this.setRequireLot(sumSetLot);
            RelationOrder rOrder;
            for (int i = 0; i < this.mRelationOrders.size(); i++) {
                rOrder = this.mRelationOrders.get(i);
                BigDecimal orderLot = rOrder.order.getLot();
                if (sumSetLot.compareTo(BigDecimal.ZERO) > 0
                        && sumSetLot.compareTo(orderLot) >= 0) {
                    rOrder.setSetLot(orderLot);
                    sumSetLot = sumSetLot.subtract(orderLot);
                } else {
                    rOrder.setSetLot(sumSetLot);
                    sumSetLot = BigDecimal.ZERO;
                }
            }
        }else {
            Log.i(TAG, "(this.getRequireLot().compareTo(sumSetLot) != 0)");
        }
    }

    /**
     * Turns the weight of the selected specifications into lots, stores that as mRequireLot, and
     * spreads it over the rows with the same fill as resetRelationOrderLot. Unlike that method it
     * always runs. Its callers use it in summarized mode after each quantity change.
     */
    private void resetRelationOrderLotForSpecQuantityChange() {
        BigDecimal deliveryRequestWeight = BigDecimal.ZERO;
        for (DeliveryRequestSpecification o : mDeliveryRequestSpecifications)
            if (o.isSelected() && o.getQuantity() > 0) {
                deliveryRequestWeight = deliveryRequestWeight.add(o
                        .getDeliveryWeight());
            }
        BigDecimal sumSetLot = this.getLotByWeight(deliveryRequestWeight);
        this.mRequireLot = sumSetLot;
        RelationOrder rOrder;
        for (int i = 0; i < this.mRelationOrders.size(); i++) {
            rOrder = this.mRelationOrders.get(i);
            BigDecimal orderLot = rOrder.order.getLot();
            if (sumSetLot.compareTo(BigDecimal.ZERO) > 0
                    && sumSetLot.compareTo(orderLot) >= 0) {
                rOrder.setSetLot(orderLot);
                sumSetLot = sumSetLot.subtract(orderLot);
            } else {
                rOrder.setSetLot(sumSetLot);
                sumSetLot = BigDecimal.ZERO;
            }
        }
    }

    /**
     * Sets one row and then totals the raw lots of all rows, so mRequireLot always matches the sum
     * of setLot after a single-row edit.
     */
    public void setRelationOrderLot(RelationOrder relationOrder,
            BigDecimal lot) {
        relationOrder.setSetLot(lot);
        BigDecimal sumSetLot = BigDecimal.ZERO;
        for (int i = 0; i < this.mRelationOrders.size(); i++)
            sumSetLot = sumSetLot.add(this.mRelationOrders.get(i).setLot);
        this.setRequireLot(sumSetLot);
    }

    /**
     * Gives the specification as many whole units as fit in the weight left after every other
     * specification's weight, whether or not the others are selected. With 1200 available, 300
     * used elsewhere and size 400, the result is 2.25 cut to 2 by the int cast. Summarized mode
     * measures against all open lots and then redistributes lots. Detail mode measures against the
     * selected orders' weight and leaves lots alone.
     */
    public void setDefaultQuantity(DeliveryRequestSpecification drs) {
        BigDecimal sumOfOther = BigDecimal.ZERO;
        for (DeliveryRequestSpecification od : this.mDeliveryRequestSpecifications) {
            if (od.getID() != drs.getID())
                sumOfOther = sumOfOther.add(od.getDeliveryWeight());
        }
        if (isDeliveryMode_Summarized()) {
            BigDecimal sumOfAll = getSumDeliveryAbleWeight();
            drs.setQuantity((int) ((sumOfAll.doubleValue() - sumOfOther
                    .doubleValue()) / drs.getSumSize().doubleValue()));
            this.resetRelationOrderLotForSpecQuantityChange();
        } else {
            BigDecimal sumOfAll = this.getSumDeliveryWeight();
            drs.setQuantity((int) ((sumOfAll.doubleValue() - sumOfOther
                    .doubleValue()) / drs.getSumSize().doubleValue()));
        }
    }

    public void setDeliveryAddressesInfo(String deliveryAddressesInfo) {
        // Expects comma-separated entries with '|' between id and address, such as "id1|Addr
        // A,id2|Addr B". Each '|' becomes a comma so DeliveryAddressesInfo can split on it.
        String[] array_DeliveryAddressesInfo = deliveryAddressesInfo.split(",");
        mDeliveryAddressesInfos.clear();
        for (int i = 0; i < array_DeliveryAddressesInfo.length; i++) {
            DeliveryAddressesInfo info = new DeliveryAddressesInfo(
                    array_DeliveryAddressesInfo[i].replace("|", ","));

            // Entries that failed to parse or have no address are dropped. The chosen position is
            // not reset.
            if (!info.isEmpty())
                mDeliveryAddressesInfos.add(info);
        }

    }

    public boolean isApplySuccess() {
        return isApplySuccess;
    }

    /**
     * Success clears the stored error code. A failure leaves the previous code in place.
     */
    public void setApplySuccess(boolean isApplySuccess) {
        if (isApplySuccess)
            mErrorCode = null;
        this.isApplySuccess = isApplySuccess;
    }

    /**
     * @param resultCode
     * @return true when the result code is "ok"
     */
    public boolean setErrorCode(String resultCode) {
        // The comparison ignores case. Any other result is looked up in the ErrorCode key map to
        // get the numeric code. The success branch does not clear mErrorCode, unlike
        // setApplySuccess(true).
        boolean isCorrectCode = resultCode.equalsIgnoreCase("ok");
        if (isCorrectCode) {
            isApplySuccess = true;
        } else {
            mErrorCode = ErrorCode.getCodeKeyString().get(resultCode);
            isApplySuccess = false;
        }
        return isApplySuccess;
    }

    public Integer getErrorCode() {
        return mErrorCode;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getUsableMargin() {
        return usableMargin;
    }

    public void setUsableMargin(String usableMargin) {
        this.usableMargin = usableMargin;
    }

    /**
     * Returns false without settings, and true as soon as a positive minimum charge exists.
     * Otherwise a per-specification basis needs at least one specification detail, and every other
     * basis needs a rate above zero.
     */
    public boolean hasDeliveryCharge() {
        boolean ret = true;
        if (mDeliveryCharge == null)
            return false;
        if (mDeliveryCharge.getMinCharge() != null
                && mDeliveryCharge.getMinCharge().compareTo(BigDecimal.ZERO) > 0) {
            return true;
        }
        if (mDeliveryCharge.getChargeBasis() == TraderEnums.ChargeBasis.OnSpecification) {
            if (mDeliverySpecification == null
                    || mDeliverySpecification.DeliverySpecificationDetails == null
                    || mDeliverySpecification.DeliverySpecificationDetails
                            .size() <= 0)
                return false;
        } else if (mDeliveryCharge.getChargeRate().compareTo(BigDecimal.ZERO) <= 0)
            return false;
        return ret;
    }
    
    public BigDecimal getCharge(){
    	return mCharge;
    }

    /**
     * Recomputes the charge on every call, so the text and mCharge follow the current lots and
     * quantities. The currency name follows the same multi-currency rule as calcCharge.
     */
    public String getChargeString() {
        String currencyName = "";
        mCharge = this.calcCharge();
        if (mAccount.IsMultiCurrency)
            currencyName = mAccount
                    .getCurrency(this.mInstrument.getCurrencyId()).getName();
        else
            currencyName = mAccount.getCurrency().getName();
        return currencyName + " " + mCharge.toString();
    }

    public boolean isDeliveryMode_Summarized() {
        return this.getInstrument().getDeliveryMode() == DeliveryMode_Summarized;
    }

    /**
     * Adds the full lot of every row and rounds to the default lot decimals. getMaxLot sums the
     * same lots but truncates to the physical lot decimals.
     */
    public BigDecimal getSumOpenLots() {
        BigDecimal sumLot = BigDecimal.ZERO;
        for (RelationOrder rOrder : this.mRelationOrders)
            sumLot = sumLot.add(rOrder.order.getLot());
        return DecimalHelper.round(sumLot,this.getInstrument().getDefLotDecimal());
    }

    /**
     * The weight ceiling for summarized mode, used by setDefaultQuantity when it sizes a
     * specification.
     */
    public BigDecimal getSumDeliveryAbleWeight() {
        BigDecimal sumWeight = getWeightByLot(this.getSumOpenLots());
        return sumWeight;
    }

    /**
     * Lots and weight are taken from the same summed value, so the two figures always describe the
     * same stock.
     */
    public String getSumStock() {
        StringBuilder sb = new StringBuilder();
        BigDecimal sumlot = this.getSumOpenLots();
        BigDecimal sumWeight = this.getWeightByLot(sumlot);
        sb.append(sumlot)
                .append(" ")
                .append(TraderFunc
                        .getResString(R.string.PlacingConfirmation_Lot));
        sb.append(" ").append(sumWeight)
                .append(this.getInstrument().getUnit());
        return sb.toString();
    }

    /**
     * Open lots minus the scaled required lot. The result can be negative when more is requested
     * than is held.
     */
    public String getRemainingAvailableLots() {
        StringBuilder sb = new StringBuilder();
        BigDecimal availableLots = this.getSumOpenLots().subtract(
                this.getRequireLot());
        sb.append(availableLots)
                .append(" ")
                .append(TraderFunc
                        .getResString(R.string.PlacingConfirmation_Lot));
        return sb.toString();
    }

    public String getRemainingAvailableWeights() {
        BigDecimal availableWeights = this.getWeightByLot(this
                .getSumOpenLots().subtract(this.getRequireLot()));
        StringBuilder sb = new StringBuilder();
        sb.append(availableWeights).append(" ")
                .append(this.getInstrument().getUnit());
        return sb.toString();
    }

    public boolean isNotHasSpec() {
        return this.mDeliverySpecification == null
                || this.mDeliverySpecification.DeliverySpecificationDetails
                        .size() == 0;
    }

    /**
     * Lots times contract size, times unit weight when the instrument has one, rounded to the
     * default lot decimals. For example, 2 lots × 100 × 0.5 gives 100.
     */
    private BigDecimal getWeightByLot(BigDecimal lots) {
        Instrument ins = this.getInstrument();
        BigDecimal ret = lots.multiply(ins.getContractSize());
        if (ins.getUnitWeight() != null) {
            ret = ret.multiply(ins.getUnitWeight());
        }
        return DecimalHelper.round(ret,ins.getDefLotDecimal());
    }

    /**
     * The inverse of getWeightByLot, rounding HALF_UP to the default lot decimals after each
     * division. For example, 1000 / 100 / 0.5 gives 20 lots. A weight that is not an exact
     * multiple picks up rounding from both steps.
     */
    private BigDecimal getLotByWeight(BigDecimal weight) {
        Instrument ins = this.getInstrument();
        BigDecimal ret = weight.divide(ins.getContractSize(),ins.getDefLotDecimal(),RoundingMode.HALF_UP);
        if (ins.getUnitWeight() != null) {
            ret = ret.divide(ins.getUnitWeight(),ins.getDefLotDecimal(),RoundingMode.HALF_UP);
        }
        return DecimalHelper.round(ret,ins.getDefLotDecimal());
    }

    /**
     * One parsed "id,address" pair. The defaults stay in place when parsing fails, which isEmpty
     * then reports.
     */
    private class DeliveryAddressesInfo {
        UUID id = UUIDHelper.Empty;
        String address = "";

        public UUID getId() {
            return id;
        }

        public String getAddress() {
            return address;
        }

        /**
         * A bad UUID or a missing address part is caught and printed. The object keeps its empty
         * id or blank address and is filtered out by the caller.
         */
        public DeliveryAddressesInfo(String info) {
            try {
                String[] array = info.split(",");
                id = UUID.fromString(array[0]);
                address = array[1];
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Empty when the id still equals UUIDHelper.Empty, compared as text, or when there is no
         * address.
         */
        public boolean isEmpty() {
            return id.toString().equals(UUIDHelper.Empty.toString())
                    || MyStringHelper.isNullOrEmpty(address);
        }

    }

    /**
     * Shows one header group whose children are inventory orders or delivery specifications,
     * depending on adapter_type. It binds views to the shared MakeDelivery and writes user edits
     * back through it.
     */
    public static class MakeDeliveryAdapter extends
            BaseExpandableListAdapter {
        /**
         * Children are RelationOrder rows, and each row's button opens the lot picker.
         */
        static final int TYPE_Delivery_Lot = 1;
        /**
         * Detail-mode specification rows, whose button opens the quantity picker.
         */
        static final int TYPE_Delivery_spec = 2;
        /**
         * Summarized-mode specification rows, which show the quantity as text and have no button.
         */
        static final int TYPE_DeliverySumMode_spec = 4;
        private final Context mContext;
        private int adapter_type = 0;
        private DeliveryActivity.DeliveryDialogFragment mFragment;
        private MakeDelivery mMakeDelivery;

        public MakeDeliveryAdapter(Context context,
                DeliveryActivity.DeliveryDialogFragment fragment, MakeDelivery delivery,
                int adapter_type) {
            mContext = context;
            mFragment = fragment;
            this.mMakeDelivery = delivery;
            this.adapter_type = adapter_type;
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Only the lot type lists orders; both specification types list every specification.
            return adapter_type == TYPE_Delivery_Lot ? mMakeDelivery.mRelationOrders
                    .size()
                    : mMakeDelivery.mDeliveryRequestSpecifications.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        /**
         * Only the summarized specification type returns a row object; the other types return null
         * even though they show rows.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object ret = null;
            if (adapter_type == TYPE_DeliverySumMode_spec)
                ret = mMakeDelivery.mDeliveryRequestSpecifications
                        .get(childPosition);
            return ret;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The group position is shifted into the upper bits. With one group the child ids
            // below are just the child positions.
            return (long) groupPosition << 16;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return ((long) groupPosition << 16) + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            final GroupHolder holder;
            // Inflates once and keeps the four text views in a tag holder so recycled headers skip
            // the lookups. Summarized mode uses its own header layout.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext)
                        .inflate(
                                adapter_type == TYPE_DeliverySumMode_spec ? R.layout.item_list_makedeliverygroup2
                                        : R.layout.item_list_makedeliverygroup,
                                null);
                holder = new GroupHolder();

                holder.text1 = (TextView) convertView.findViewById(R.id.text1);
                holder.text2 = (TextView) convertView.findViewById(R.id.text2);
                holder.text3 = (TextView) convertView.findViewById(R.id.text3);
                holder.text4 = (TextView) convertView.findViewById(R.id.text4);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }
            // Header captions differ per type. The charge column is shown only when the charge is
            // per specification.
            if (adapter_type == TYPE_DeliverySumMode_spec) {
                ViewHelper.setViewBgDrawable(convertView,
                        MyTheme.getItemTileDrawable());
                holder.text1.setText(R.string.Physical_DeliverySpecification);
                holder.text2
                        .setText(R.string.Physical_DeliverySpecificationQuantity);
                holder.text3.setText(mContext
                        .getText(R.string.Delivery_SpecificationDescription));
                holder.text4.setText(R.string.Physical_DeliveryCharge);
                if (mMakeDelivery.isDeliveryChargeOnSpecification())
                    holder.text4.setVisibility(View.VISIBLE);
                else
                    holder.text4.setVisibility(View.GONE);
            } else if (adapter_type == TYPE_Delivery_Lot) {
                holder.text1.setText(R.string.ClosingContract_OpenOrder);
                holder.text3.setText(R.string.Physical_Stock);
                holder.text2.setText(R.string.Lot);
                holder.text4.setVisibility(View.GONE);
            } else {
                // The detail specification header hides its first caption but keeps its space, so
                // the columns stay aligned with the child rows.
                holder.text1.setText(R.string.Physical_DeliverySpecification);
                holder.text1.setVisibility(View.INVISIBLE);
                holder.text3.setText(mContext
                        .getText(R.string.Physical_Size)
                        + " "
                        + mContext.getText(R.string.Margin_To));

                holder.text2
                        .setText(R.string.Physical_DeliverySpecificationQuantity);
                if (mMakeDelivery.isDeliveryChargeOnSpecification()) {
                    holder.text4.setText(R.string.Physical_DeliveryCharge);
                    holder.text4.setVisibility(View.VISIBLE);
                } else
                    holder.text4.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {

            final ChildHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        adapter_type == TYPE_DeliverySumMode_spec ? R.layout.item_list_makedelivery2
                                : R.layout.item_list_makedelivery, null);
                holder = new ChildHolder();
                // The listener is attached once per inflated view. It finds the current row
                // through the holder stored as the checkbox tag, so it always acts on whatever the
                // row is bound to now.
                holder.checkbox_checked = (CheckBox) convertView
                        .findViewById(R.id.checkbox_select);
                holder.checkbox_checked.setTag(holder);
                holder.checkbox_checked
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                onCheckBoxCheckChanged(
                                        (CheckBox) buttonView,
                                        isChecked,
                                        (ChildHolder) buttonView.getTag());

                            }
                        });
                // The summarized layout shows quantity as plain text. The other layouts have a
                // button that opens the lot picker when the row holds an order and the quantity
                // picker when it holds a specification.
                if (adapter_type == TYPE_DeliverySumMode_spec) {
                    holder.text2 = (TextView) convertView
                            .findViewById(R.id.text2);
                } else {
                    holder.button2 = (Button) convertView
                            .findViewById(R.id.button2);
                    holder.button2.setTag(holder);
                    holder.button2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ChildHolder vh = (ChildHolder) v.getTag();
                            if (vh.relationOrder != null)
                                onLotSetting((Button) v, vh);
                            else if (vh.specification != null)
                                onQuantitySetting((Button) v, vh);
                        }
                    });
                }
                holder.text3 = (TextView) convertView.findViewById(R.id.text3);
                holder.text4 = (TextView) convertView.findViewById(R.id.text4);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }
            // The row is unbound before setChecked because setChecked fires the listener when the
            // state changes. With nothing bound, onCheckBoxCheckChanged does nothing, so a
            // recycled view cannot write an old state into the model. The new object is bound only
            // after the widgets are set.
            holder.setChildObject(null);
            if (adapter_type == TYPE_Delivery_Lot) {
                RelationOrder rOrder = mMakeDelivery.mRelationOrders
                        .get(childPosition);
                holder.checkbox_checked.setChecked(rOrder.isSelected());
                holder.checkbox_checked.setText(rOrder.getShortDate());
                // Shows the truncated lot from getSetLot, not the raw stored value.
                holder.button2.setText(rOrder.getSetLot().toString());
                holder.text3.setText(rOrder.getDetailString());
                holder.text4.setVisibility(View.GONE);
                holder.setChildObject(rOrder);
            } else if (adapter_type == TYPE_DeliverySumMode_spec) {
                DeliveryRequestSpecification drs = mMakeDelivery.mDeliveryRequestSpecifications
                        .get(childPosition);
                holder.checkbox_checked.setChecked(drs.isSelected());
                holder.checkbox_checked.setText(drs.getSizeUnitString());

                holder.text2.setText("" + drs.getQuantity());

                holder.text3.setText(drs.getDescription());
                if (mMakeDelivery.isDeliveryChargeOnSpecification()) {
                    holder.text4.setText(drs.getDeliveryChargeString());
                    holder.text4.setVisibility(View.VISIBLE);
                } else
                    holder.text4.setVisibility(View.GONE);
                holder.setChildObject(drs);
            } else {
                DeliveryRequestSpecification drs = mMakeDelivery.mDeliveryRequestSpecifications
                        .get(childPosition);
                holder.checkbox_checked.setChecked(drs.isSelected());
                // Detail specification rows leave the checkbox label blank; their size appears in
                // text3 instead.
                holder.checkbox_checked.setText("   ");
                holder.button2.setText("" + drs.getQuantity());
                holder.text3.setText(drs.getSizeUnitString());
                if (mMakeDelivery.isDeliveryChargeOnSpecification()) {
                    holder.text4.setText(drs.getDeliveryChargeString());
                    holder.text4.setVisibility(View.VISIBLE);
                } else
                    holder.text4.setVisibility(View.GONE);
                holder.setChildObject(drs);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Opens the number picker with the specification's value limit. On OK it stores the
         * whole-number quantity, updates the button and syncs the checkbox, which runs the
         * checkbox handler if the selection state changes. This path refreshes neither lots nor
         * the fragment.
         */
        private void onQuantitySetting(final Button btn,
                final ChildHolder vh) {
            NumberInputData numberInputData = new NumberInputData();
            String title = String.format(
                    TraderFunc
                            .getResString(R.string.place_pleaseInput),
                    TraderFunc
                            .getResString(R.string.Physical_DeliverySpecificationQuantity));
            numberInputData.setTitle(title);
            ValueLimit valuelimit = mMakeDelivery.getSpecificationValueLimit(vh.specification);
            numberInputData.setValueLimit(valuelimit);
            numberInputData.setClearEnable(false);
            numberInputData
                    .setOnListener(new NumberInputData.OnBtnClickListener() {

                        @Override
                        public void onBtnOkClick(BigDecimal value) {
                            if (value != null) {
                                vh.specification.setQuantity(value.intValue());
                                btn.setText(value.toString());
                                vh.checkbox_checked.setChecked(vh.specification.isSelected());
                            }
                        }
                    });
            TraderApplication.getTrader().mTraderData.startNumberPicker(mContext, numberInputData);
        }

        /**
         * The picker is limited from the order's current lot to its full lot. On OK
         * setRelationOrderLot updates the total, the fragment refreshes, and the checkbox is
         * synced to whether the lot is now positive.
         */
        private void onLotSetting(final Button btn,
                final ChildHolder vh) {
            final RelationOrder order = vh.relationOrder;
            NumberInputData numberInputData = new NumberInputData();
            numberInputData.setTitle(R.string.place_pleaseInputLot);
            ValueLimit valuelimit = order.getDeliveryLotValueLimit();

            numberInputData
                    .setOnListener(new NumberInputData.OnBtnClickListener() {

                        @Override
                        public void onBtnOkClick(BigDecimal value) {
                            if (value != null) {
                                mMakeDelivery.setRelationOrderLot(order, value);
                                btn.setText(value.toString());
                                mFragment.updateView();
                                vh.checkbox_checked.setChecked(order.isSelected());
                            }
                            
                        }
                    });
            numberInputData.setValueLimit(valuelimit);
            numberInputData.setClearEnable(false);
            TraderApplication.getTrader().mTraderData.startNumberPicker(mContext, numberInputData);
        }

        /**
         * Acts only in summarized mode, and the given view's tag must be the row's ChildHolder.
         * After storing the quantity it spreads lots from the new weight and refreshes the
         * fragment, so lots and charge follow the quantity.
         */
        public void onQuantitySettingForSpec(View editText,
                final int position) {
            if (adapter_type == TYPE_DeliverySumMode_spec) {
                final ChildHolder vh = (ChildHolder) editText.getTag();
                NumberInputData numberInputData = new NumberInputData();
                String title = String.format(
                        TraderFunc
                                .getResString(R.string.place_pleaseInput),
                        TraderFunc
                                .getResString(R.string.Physical_DeliverySpecificationQuantity));
                numberInputData.setTitle(title);
                ValueLimit valuelimit = mMakeDelivery.getSpecificationValueLimit(vh.specification);
                numberInputData.setValueLimit(valuelimit);
                numberInputData.setClearEnable(false);
                numberInputData
                        .setOnListener(new NumberInputData.OnBtnClickListener() {

                            @Override
                            public void onBtnOkClick(BigDecimal value) {
                                if (value != null) {
                                    vh.specification.setQuantity(value.intValue());
                                    vh.text2.setText(value.toString());
                                    vh.checkbox_checked.setChecked(vh.specification.isSelected());
                                    mMakeDelivery.resetRelationOrderLotForSpecQuantityChange();
                                    mFragment.updateView();
                                }
                            }
                        });
                TraderApplication.getTrader().mTraderData.startNumberPicker(mContext, numberInputData);
            }
        }

        private void onCheckBoxCheckChanged(CheckBox checkBox,
                boolean checkValue, ChildHolder vh) {
            // Checking an order keeps a lot already set or else takes the whole order lot.
            // Unchecking sets zero. Both go through setRelationOrderLot so mRequireLot stays equal
            // to the sum.
            if (vh.relationOrder != null) {
                if (checkValue) {
                    mMakeDelivery.setRelationOrderLot(vh.relationOrder, vh.relationOrder
                            .getSetLot().compareTo(BigDecimal.ZERO) > 0 ? vh.relationOrder
                            .getSetLot() : vh.relationOrder.order
                            .getLot());
                } else {
                    mMakeDelivery.setRelationOrderLot(vh.relationOrder,
                            BigDecimal.ZERO);
                }
                vh.button2.setText(vh.relationOrder.getSetLot()
                        .toString());
                mFragment.updateView();
            } else if (vh.specification != null) {
                if (checkValue)
                    mMakeDelivery.setDefaultQuantity(vh.specification);
                else {
                    vh.specification.setQuantity(0);
                }
                if (mMakeDelivery.isDeliveryMode_Summarized()) {
                    vh.text2.setText(""
                            + vh.specification
                                    .getQuantity());
                    mMakeDelivery.resetRelationOrderLotForSpecQuantityChange();
                } else
                    vh.button2.setText(""
                            + vh.specification
                                    .getQuantity());
                mFragment.updateView();
            }
        }

        /**
         * View references plus the single model object a child row is bound to. The click and
         * check handlers decide what to do by which of the two objects is set.
         */
        private class ChildHolder {
            CheckBox checkbox_checked;
            Button button2;
            TextView text2;
            TextView text3;
            TextView text4;

            RelationOrder relationOrder = null;
            DeliveryRequestSpecification specification = null;

            /**
             * At most one of the two objects is set. Null clears both, and an object of any other
             * type leaves them unchanged.
             */
            public void setChildObject(Object o) {
                if (o == null) {
                    relationOrder = null;
                    specification = null;
                } else if (o instanceof RelationOrder) {
                    relationOrder = (RelationOrder) o;
                    specification = null;
                } else if (o instanceof DeliveryRequestSpecification) {
                    relationOrder = null;
                    specification = (DeliveryRequestSpecification) o;
                }
            }
        }

        private class GroupHolder {
            TextView text1;
            TextView text2;
            TextView text3;
            TextView text4;
        }
    }

    /**
     * Pairs an inventory order with the lots requested from it. The raw setLot field is what the
     * sum methods add, and a row counts as selected exactly when that value is above zero.
     */
    public static class RelationOrder {
        BigDecimal setLot = BigDecimal.ZERO;
        PhysicalOrder order;

        public RelationOrder(PhysicalOrder inventoryOrder) {
            order = inventoryOrder;
        }

        public UUID getOpenOrderId() {
            return order.Id;
        }

        public boolean isSelected() {
            return setLot.compareTo(BigDecimal.ZERO) > 0;

        }

        public String getShortDate() {
            return TimeHelper.getTimeString(this.order.Time, "MM-dd");
        }

        /**
         * Weight of the order's whole lot. Unlike MakeDelivery.getWeightByLot, this multiplies by
         * unit weight without a null check and does no rounding.
         */
        public BigDecimal getDeliveryAbleWeight() {
            return order.Lot.multiply(order.getInstrument().getContractSize())
                    .multiply(order.getInstrument().getUnitWeight());
        }

        /**
         * Weight of the requested lots only. This is the value the selected-weight totals and the
         * XML DeliveryQuantity use.
         */
        public BigDecimal getDeliveryWeight() {
            return setLot.multiply(order.getInstrument().getContractSize())
                    .multiply(order.getInstrument().getUnitWeight());
        }

        public String getDetailString() {
            return order.getLotString(false)
                    + " "
                    + TraderFunc
                            .getResString(R.string.PlacingConfirmation_Lot)
                    + " " + order.getWeightString();
        }

        /**
         * Truncates to the physical lot decimals when read; the stored value keeps full precision.
         */
        public BigDecimal getSetLot() {
            return setLot.setScale(order.getInstrument()
                    .getPhysicalLotDecimal(), RoundingMode.DOWN);
        }

        public void setSetLot(BigDecimal setLot) {
            this.setLot = setLot;
        }
        
        /**
         * The lot picker range for this order, from its current truncated lot to its full lot.
         */
        public ValueLimit getDeliveryLotValueLimit(){
        	ValueLimit valueLimit = new ValueLimit(this.getSetLot(), order.getLot());
        	return valueLimit;
        }

        /**
         * Orders rows by order time, oldest first, so that lot filling in summarized mode takes
         * the earliest orders first.
         */
        public static Comparator<RelationOrder> getComparatorInstance() {
            Comparator<RelationOrder> comparator = new Comparator<MakeDelivery.RelationOrder>() {

                @Override
                public int compare(RelationOrder lhs, RelationOrder rhs) {
                    return lhs.order.Time.compareTo(rhs.order.Time);
                }
            };
            return comparator;
        }
    }
}
