/*
 * Describes one tradable instrument as filled from XML by setValue, which takes one child node at
 * a time, ignores case in names and returns false for names it does not know. Nested elements such
 * as PriceSettings, lot settings, delivery and instalment settings are parsed into new objects, so
 * a repeated element replaces the earlier one. PriceDecimals follows the parsed PriceSettings
 * unless an explicit PriceDecimals element was read, in either order. The getters combine flags
 * with IsActive. They read live prices through the application's Trader, and they work out the
 * delivery window from today's date, DeliveryPrepareDays, DeliveryPeriodDays and DeliveryWeekDays.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.Trader;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.Quotes;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * One tradable instrument of the account: its identity, price scale, lot settings, what orders it
 * allows and, for physical instruments, its delivery terms.
 * <p>
 * XML: an {@code <Instrument>} element whose child elements (names ignore case) are the fields
 * below, e.g. {@code <Id/><Code/><Description/><Category>Physical</Category><CurrencyId/>
 * <PriceSettings><Denominator>100</Denominator><NumeratorUnit>1</NumeratorUnit></PriceSettings>
 * <SpotTradeOpenLotSettings><Min/><Max/><Step/><Default/></SpotTradeOpenLotSettings>
 * <PlacingTypes>SpotTrade,LimitStop,OneCancelOther</PlacingTypes>}. Lists of enum names are
 * comma separated; flags are "true"/"false".
 */
public class Instrument extends BMessage {
    public UUID Id;
    public String Code;
    public String Description;
    public TraderEnums.InstrumentCategory Category;
    public UUID CurrencyId;
    /**
     * Fallback for getCurrencyDecimal when the account has no such currency or cannot be reached.
     */
    public int CurrencyDecimals = 2;
    public UUID QuotePolicyId;
    public boolean IsActive = true;
    /**
     * True when a buy is done at Ask and a sell at Bid; false turns the two sides round.
     */
    public boolean IsNormal = true;
    /**
     * In expressions this name means the field, so getPriceStep reads this instance. new
     * PriceSettings() in setValue names the nested class.
     */
    public PriceSettings PriceSettings = new PriceSettings();
    /**
     * Derived from PriceSettings when that element is parsed, e.g. 2 for a 1/100 step, unless an
     * explicit PriceDecimals element set it.
     */
    public int PriceDecimals = 2;
    /**
     * Set once an explicit PriceDecimals is read, so a later PriceSettings element no longer
     * overwrites it. Example: PriceDecimals 4 then PriceSettings 1/100 keeps 4.
     */
    private boolean mPriceDecimalsGiven = false;
    public TraderEnums.InstrumentPriceStatus PriceStatus;

    public int DQMaxMove;
    /**
     * A DQ order above this lot needs a dealer quote first; null means never.
     */
    public BigDecimal QuoteLot;
    /**
     * Replaced in setValue by the list from parseEnumList, which holds each placing type at most
     * once.
     */
    public Collection<TraderEnums.PlacingType> PlacingTypes = new ArrayList<TraderEnums.PlacingType>();
    public List<TraderEnums.ExpireType> PendingOrderExpireTypes = new ArrayList<TraderEnums.ExpireType>();

    /**
     * These four start as default LotSetting objects, so they are never null before parsing; each
     * matching element replaces its object with a newly parsed one.
     */
    public LotSetting SpotTradeOpenLotSettings = new LotSetting();
    public LotSetting SpotTradeCloseLotSettings = new LotSetting();
    public LotSetting LimitStopOpenLotSettings = new LotSetting();
    public LotSetting LimitStopCloseLotSettings = new LotSetting();

    /**
     * 0 none, 1 buy only, 2 sell only, 3 both.
     */
    public int AllowedNewTradeSides = 3;
    /**
     * DQEnable and LimitStopEnable are only honoured while IsActive is true; see getDQEnableNow
     * and getLimitStopEnable.
     */
    public boolean DQEnable = true;
    public boolean LimitStopEnable = true;
    public boolean NewOCOEnable = true;
    public boolean CloseOCOEnable = true;
    public boolean NewLSSameTimeEnable = true;
    public boolean NewLimitEnable = true;
    public boolean NewStopEnable = true;
    public boolean LimitUnlockEnable = true;
    public boolean StopUnlockEnable = true;
    public boolean LimitHedgeEnable = true;
    public boolean StopHedgeEnable = true;
    public boolean DisableNewSpotTradeToClose = false;
    public boolean DisableNewLimitStopToClose = false;
    public boolean ShortSellEnable = true;

    /**
     * Lowest and highest distance, in price steps, of a limit or stop price from the market.
     */
    public int LimitStopMinMove = 1;
    public int LimitStopMaxMove = 1000;

    public BigDecimal ContractSize = BigDecimal.ONE;
    public String Unit = "";
    public BigDecimal UnitWeight = BigDecimal.ONE;
    public String UnitLotString;
    public int TradePLFormula;
    public UUID InstrumentUnitId;
    public int PhysicalLotDecimal = 2;
    public int DefLotDecimal = 2;
    public BigDecimal PhysicalMinDeliveryQuantity = BigDecimal.ZERO;
    public BigDecimal DiscountOfOdd = BigDecimal.ZERO;
    public int DeliveryMode;
    public UUID DeliveryPointGroupId;
    /**
     * The first delivery day is this many days after today; a period of 0 means no last day.
     */
    public int DeliveryPrepareDays = 1;
    /**
     * When greater than 0, getDeliveryDay gives an end at 23:59:59 of the day this many days after
     * the first delivery day.
     */
    public int DeliveryPeriodDays = 0;
    /**
     * Week days (Calendar.MONDAY..) a delivery can be made on.
     */
    public List<Integer> DeliveryWeekDays = new ArrayList<Integer>();
    private DeliverySpecification mDeliverySpecification;
    private DeliveryCharge mDeliveryCharge;
    private AdministrativeChargeSetting mAdministrativeChargeSetting;
    /**
     * Only counts when an AdministrativeChargeSetting element has also been parsed; see
     * isAdministrativeChargeEnable.
     */
    public boolean AdministrativeChargeEnable = false;
    private InstalmentSetting mInstalmentSetting;
    /**
     * Starts empty and is replaced when an AllowedPayments element is parsed.
     */
    private List<TraderEnums.PaymentForm> mAllowedPayments = new ArrayList<TraderEnums.PaymentForm>();
    private InstrumentMarket.CounterParty mCounterParty;
    /**
     * The binary-option bet types offered on this instrument; empty when it offers none.
     */
    public List<BOBetType> BOBetTypes = new ArrayList<BOBetType>();

    /**
     * Defaults delivery days to Monday through Friday. A DeliveryWeekDays element replaces this
     * list, and an empty list lets any week day through.
     */
    public Instrument() {
        for (int day = Calendar.MONDAY; day <= Calendar.FRIDAY; day++)
            DeliveryWeekDays.add(day);
    }

    /**
     * Price scale: a price moves in steps of NumeratorUnit / Denominator, e.g. 1 / 100 is a step of
     * 0.01 and 5 / 1000 a step of 0.005.
     */
    public static class PriceSettings extends BMessage {
        /**
         * A Denominator of 0 or below is treated as 1 by getStep.
         */
        public int Denominator = 100;
        public int NumeratorUnit = 1;

        public BigDecimal getStep() {
            BigDecimal numerator = new BigDecimal(NumeratorUnit);
            // Using 1 for a non-positive denominator avoids dividing by zero, e.g. 5 / 0 gives a
            // step of 5.
            BigDecimal denominator = new BigDecimal(Denominator <= 0 ? 1 : Denominator);
            try {
                // Exact division throws ArithmeticException when the quotient has no finite
                // decimal form, e.g. 1 / 3, which sends control to the 10-digit fallback.
                return numerator.divide(denominator);
            } catch (ArithmeticException e) {
                // a non-terminating step such as 1/32 is kept to 10 digits
                return numerator.divide(denominator, 10, RoundingMode.HALF_UP);
            }
        }

        /**
         * Digits after the point that the step needs, e.g. 2 for 1/100, 3 for 5/1000.
         */
        public int getDecimals() {
            // Example: 1/100 is 0.01, scale 2. 10/100 strips to 0.1, scale 1. 10/1 strips to 1E+1,
            // scale -1, which max turns into 0. 1/3 gives 0.3333333333, scale 10.
            return Math.max(getStep().stripTrailingZeros().scale(), 0);
        }

        @Override
        public boolean setValue(Node item) {
            boolean ret = true;
            String nodeName = item.getNodeName();
            // Names ignore case here, as in Instrument.setValue.
            if (nodeName.equalsIgnoreCase("Denominator"))
                Denominator = MyDom.parseInteger(item);
            else if (nodeName.equalsIgnoreCase("NumeratorUnit"))
                NumeratorUnit = MyDom.parseInteger(item);
            else
                ret = false;
            return ret;
        }
    }

    public UUID getId() {
        return Id;
    }

    public String getCode() {
        return Code;
    }

    public String getDescription() {
        return Description;
    }

    public boolean isPhysical() {
        return Category == TraderEnums.InstrumentCategory.Physical;
    }

    public UUID getCurrencyId() {
        return CurrencyId;
    }

    /**
     * Decimals of the instrument currency as the account knows it, else as the instrument says.
     */
    public int getCurrencyDecimal() {
        try {
            // Any exception, for example when no trader or account exists yet, falls through to
            // the instrument's own CurrencyDecimals.
            Currency currency = TraderApplication.getTrader().getAccount().getCurrency(CurrencyId);
            if (currency != null)
                return currency.Decimals;
        } catch (Exception e) {
            // no account yet
        }
        return CurrencyDecimals;
    }

    public boolean getIsActive() {
        return IsActive;
    }

    public TraderEnums.InstrumentPriceStatus getPriceStatus() {
        return PriceStatus;
    }

    public int getDQMaxMove() {
        return DQMaxMove;
    }

    public BigDecimal getPriceStep() {
        return PriceSettings.getStep();
    }

    /**
     * The current quotation kept by the session's quote list (else the account's last price), or
     * null before the first price.
     */
    public Quotation getQuotation() {
        Trader trader = TraderApplication.getTrader();
        // Without a trader or its data there is nowhere to look, so no quotation is given.
        if (trader == null || trader.getTraderData() == null)
            return null;
        Quotes quotes = trader.getTraderData().getQuotes();
        Quotation q = quotes == null ? null : quotes.getQuotation(Id);
        // The account's quotation is consulted only when the session quote list has none for this
        // Id.
        if (q == null && trader.getTraderData().getAccount() != null)
            q = trader.getTraderData().getAccount().getQuotationById(Id);
        return q;
    }

    /**
     * The live price inventory is valued at: Bid for a normal instrument, Ask otherwise. Without
     * a live price it gives null, or with orLastPrice the previous close, then the open.
     */
    public BigDecimal getLivePrice(boolean orLastPrice) {
        Quotation q = getQuotation();
        BigDecimal price = null;
        if (q != null) {
            // Example: a normal instrument with Bid 10.20 and Ask 10.25 gives 10.20; with IsNormal
            // false it gives 10.25.
            price = IsNormal ? q.getBidPrice() : q.getAskPrice();
            // The fallbacks apply only when that side's price is missing. Without any quotation
            // the result is null even with orLastPrice.
            if (price == null && orLastPrice) {
                price = Quotation.toDecimal(q.PrevClose);
                if (price == null)
                    price = q.getOpenPrice();
            }
        }
        return price;
    }

    public boolean getDQEnableNow() {
        return DQEnable && IsActive;
    }

    public boolean getLimitStopEnable() {
        return LimitStopEnable && IsActive;
    }

    public boolean getAllowedNewTradeSides(boolean isBuy) {
        // Example: 3 & 1 is 1, so buy is allowed. 2 & 1 is 0, so buy is refused. 0 refuses both
        // sides.
        return (AllowedNewTradeSides & (isBuy ? 1 : 2)) != 0;
    }

    public boolean getNewOCOEnable() {
        return NewOCOEnable;
    }

    public boolean getCloseOCOEnable() {
        return CloseOCOEnable;
    }

    public boolean getNewLSSameTimeEnable() {
        return NewLSSameTimeEnable;
    }

    /**
     * isLimit selects the limit flag when true and the stop flag when false; the next two getters
     * follow the same rule.
     */
    public boolean getNewLimitStopEnable(boolean isLimit) {
        return isLimit ? NewLimitEnable : NewStopEnable;
    }

    public boolean getLimitStopUnlockEnable(boolean isLimit) {
        return isLimit ? LimitUnlockEnable : StopUnlockEnable;
    }

    public boolean getLimitStopHedgeEnable(boolean isLimit) {
        return isLimit ? LimitHedgeEnable : StopHedgeEnable;
    }

    public boolean getDisableNewSpotTradeToClose() {
        return DisableNewSpotTradeToClose;
    }

    public boolean getDisableNewLimitStopToClose() {
        return DisableNewLimitStopToClose;
    }

    public boolean isShortSellEnable() {
        return ShortSellEnable;
    }

    public BigDecimal getContractSize() {
        return ContractSize;
    }

    public String getUnit() {
        return Unit;
    }

    public BigDecimal getUnitWeight() {
        return UnitWeight;
    }

    public String getUnitLotString() {
        return UnitLotString;
    }

    public int getPhysicalLotDecimal() {
        return PhysicalLotDecimal;
    }

    public int getDefLotDecimal() {
        return DefLotDecimal;
    }

    public BigDecimal getPhysicalMinDeliveryQuantity() {
        return PhysicalMinDeliveryQuantity;
    }

    public BigDecimal getDiscountOfOdd() {
        return DiscountOfOdd;
    }

    public int getDeliveryMode() {
        return DeliveryMode;
    }

    public UUID getDeliveryPointGroupId() {
        return DeliveryPointGroupId;
    }

    public DeliverySpecification getDeliverySpecifications() {
        return mDeliverySpecification;
    }

    public DeliveryCharge getDeliveryChargeSettings() {
        return mDeliveryCharge;
    }

    public AdministrativeChargeSetting getAdministrativeChargeSettings() {
        return mAdministrativeChargeSetting;
    }

    public boolean isAdministrativeChargeEnable() {
        // Both the flag and a parsed setting are needed, so callers of
        // getAdministrativeChargeSettings after a true result get a non-null setting.
        return AdministrativeChargeEnable && mAdministrativeChargeSetting != null;
    }

    public InstalmentSetting getInstalmentSettings() {
        return mInstalmentSetting;
    }

    public List<TraderEnums.PaymentForm> getAllowedPayments() {
        return mAllowedPayments;
    }

    public InstrumentMarket.CounterParty getCounterParty() {
        return mCounterParty;
    }

    /**
     * [first delivery day, last delivery day or null]. The first is today plus DeliveryPrepareDays,
     * moved on to the next delivery week day; the last is DeliveryPeriodDays after it.
     */
    public Date[] getDeliveryDay() {
        Calendar c = Calendar.getInstance();
        // The clock is set to local midnight, so the first delivery day starts at 00:00:00.000.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Example: on a Thursday with DeliveryPrepareDays 1, the candidate is Friday.
        c.add(Calendar.DAY_OF_MONTH, DeliveryPrepareDays);
        // Moves forward at most 7 days to the first listed week day. Example: on a Friday with
        // prepare 1, Saturday and Sunday are skipped, giving Monday. An empty list leaves the day
        // unchanged, and a list with no real week day stops after 7 days.
        for (int i = 0; i < 7 && !DeliveryWeekDays.isEmpty()
                && !DeliveryWeekDays.contains(c.get(Calendar.DAY_OF_WEEK)); i++)
            c.add(Calendar.DAY_OF_MONTH, 1);
        Date begin = c.getTime();
        Date end = null;
        if (DeliveryPeriodDays > 0) {
            // Counts from the first delivery day, not from today. Example: a Monday start with
            // period 3 ends on Thursday at 23:59:59, with milliseconds still 0.
            c.add(Calendar.DAY_OF_MONTH, DeliveryPeriodDays);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            end = c.getTime();
        }
        return new Date[]{begin, end};
    }

    /**
     * True for a day inside the delivery window that falls on a delivery week day.
     */
    public boolean isDeliveryDay(Date day) {
        if (day == null)
            return false;
        // The window is recomputed from the current time on every call.
        Date[] window = getDeliveryDay();
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        // Moving the time to noon puts a matching date after the first day's midnight start and
        // before the last day's 23:59:59 end, whatever time the given Date carried.
        c.set(Calendar.HOUR_OF_DAY, 12);
        Date noon = c.getTime();
        if (noon.before(window[0]))
            return false;
        if (window[1] != null && noon.after(window[1]))
            return false;
        // An empty week-day list accepts any day inside the window.
        return DeliveryWeekDays.isEmpty() || DeliveryWeekDays.contains(c.get(Calendar.DAY_OF_WEEK));
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        // Each branch below overwrites one field or replaces one nested object, and any other name
        // returns false.
        String n = item.getNodeName();
        if (n.equalsIgnoreCase("Id"))
            Id = MyDom.parseUUID(item);
        else if (n.equalsIgnoreCase("Code"))
            Code = MyDom.getString(item);
        else if (n.equalsIgnoreCase("Description"))
            Description = MyDom.getString(item);
        else if (n.equalsIgnoreCase("Category"))
            Category = MyDom.parseEnumsType(item, TraderEnums.InstrumentCategory.class);
        else if (n.equalsIgnoreCase("CurrencyId"))
            CurrencyId = MyDom.parseUUID(item);
        else if (n.equalsIgnoreCase("CurrencyDecimals"))
            CurrencyDecimals = MyDom.parseInteger(item);
        else if (n.equalsIgnoreCase("QuotePolicyId"))
            QuotePolicyId = MyDom.parseUUID(item);
        else if (n.equalsIgnoreCase("IsActive"))
            IsActive = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("IsNormal"))
            IsNormal = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("PriceSettings")) {
            // A fresh PriceSettings starts from 1/100, so numerator or denominator values missing
            // from this element fall back to those defaults.
            PriceSettings = new PriceSettings();
            PriceSettings.parserXml(item);
            // Decimals are derived here only if no explicit PriceDecimals came first.
            if (!mPriceDecimalsGiven)
                PriceDecimals = PriceSettings.getDecimals();
        } else if (n.equalsIgnoreCase("PriceDecimals")) {
            PriceDecimals = MyDom.parseInteger(item);
            // The flag stops any later PriceSettings element from replacing this value.
            mPriceDecimalsGiven = true;
        } else if (n.equalsIgnoreCase("PriceStatus"))
            PriceStatus = MyDom.parseEnumsType(item, TraderEnums.InstrumentPriceStatus.class);
        else if (n.equalsIgnoreCase("DQMaxMove"))
            DQMaxMove = MyDom.parseInteger(item);
        else if (n.equalsIgnoreCase("QuoteLot"))
            QuoteLot = MyDom.parseBigDecimal(item);
        else if (n.equalsIgnoreCase("PlacingTypes"))
            PlacingTypes = parseEnumList(MyDom.getString(item), TraderEnums.PlacingType.class);
        else if (n.equalsIgnoreCase("PendingOrderExpireTypes"))
            PendingOrderExpireTypes = parseEnumList(MyDom.getString(item), TraderEnums.ExpireType.class);
        else if (n.equalsIgnoreCase("AllowedPayments"))
            mAllowedPayments = parseEnumList(MyDom.getString(item), TraderEnums.PaymentForm.class);
        else if (n.equalsIgnoreCase("SpotTradeOpenLotSettings"))
            SpotTradeOpenLotSettings = parseLotSetting(item);
        else if (n.equalsIgnoreCase("SpotTradeCloseLotSettings"))
            SpotTradeCloseLotSettings = parseLotSetting(item);
        else if (n.equalsIgnoreCase("LimitStopOpenLotSettings"))
            LimitStopOpenLotSettings = parseLotSetting(item);
        else if (n.equalsIgnoreCase("LimitStopCloseLotSettings"))
            LimitStopCloseLotSettings = parseLotSetting(item);
        else if (n.equalsIgnoreCase("AllowedNewTradeSides"))
            AllowedNewTradeSides = MyDom.parseInteger(item);
        else if (n.equalsIgnoreCase("DQEnable"))
            DQEnable = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("LimitStopEnable"))
            LimitStopEnable = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("NewOCOEnable"))
            NewOCOEnable = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("CloseOCOEnable"))
            CloseOCOEnable = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("NewLSSameTimeEnable"))
            NewLSSameTimeEnable = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("NewLimitEnable"))
            NewLimitEnable = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("NewStopEnable"))
            NewStopEnable = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("LimitUnlockEnable"))
            LimitUnlockEnable = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("StopUnlockEnable"))
            StopUnlockEnable = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("LimitHedgeEnable"))
            LimitHedgeEnable = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("StopHedgeEnable"))
            StopHedgeEnable = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("DisableNewSpotTradeToClose"))
            DisableNewSpotTradeToClose = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("DisableNewLimitStopToClose"))
            DisableNewLimitStopToClose = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("ShortSellEnable"))
            ShortSellEnable = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("LimitStopMinMove"))
            LimitStopMinMove = MyDom.parseInteger(item);
        else if (n.equalsIgnoreCase("LimitStopMaxMove"))
            LimitStopMaxMove = MyDom.parseInteger(item);
        else if (n.equalsIgnoreCase("ContractSize"))
            ContractSize = MyDom.parseBigDecimal(item);
        else if (n.equalsIgnoreCase("Unit"))
            Unit = MyDom.getString(item);
        else if (n.equalsIgnoreCase("UnitWeight"))
            UnitWeight = MyDom.parseBigDecimal(item);
        else if (n.equalsIgnoreCase("UnitLotString"))
            UnitLotString = MyDom.getString(item);
        else if (n.equalsIgnoreCase("TradePLFormula"))
            TradePLFormula = MyDom.parseInteger(item);
        else if (n.equalsIgnoreCase("InstrumentUnitId"))
            InstrumentUnitId = MyDom.parseUUID(item);
        else if (n.equalsIgnoreCase("PhysicalLotDecimal"))
            PhysicalLotDecimal = MyDom.parseInteger(item);
        else if (n.equalsIgnoreCase("DefLotDecimal"))
            DefLotDecimal = MyDom.parseInteger(item);
        else if (n.equalsIgnoreCase("PhysicalMinDeliveryQuantity"))
            PhysicalMinDeliveryQuantity = MyDom.parseBigDecimal(item);
        else if (n.equalsIgnoreCase("DiscountOfOdd"))
            DiscountOfOdd = MyDom.parseBigDecimal(item);
        else if (n.equalsIgnoreCase("DeliveryMode"))
            DeliveryMode = MyDom.parseInteger(item);
        else if (n.equalsIgnoreCase("DeliveryPointGroupId"))
            DeliveryPointGroupId = MyDom.parseUUID(item);
        else if (n.equalsIgnoreCase("DeliveryPrepareDays"))
            DeliveryPrepareDays = MyDom.parseInteger(item);
        else if (n.equalsIgnoreCase("DeliveryPeriodDays"))
            DeliveryPeriodDays = MyDom.parseInteger(item);
        else if (n.equalsIgnoreCase("DeliveryWeekDays")) {
            // The list is replaced, so an empty element leaves no week days and any day is then
            // accepted. Entries are Calendar day numbers, and a non-numeric entry makes
            // Integer.parseInt throw NumberFormatException.
            DeliveryWeekDays = new ArrayList<Integer>();
            String days = MyDom.getString(item);
            if (!MyStringHelper.isNullOrEmpty(days))
                for (String day : days.split(","))
                    if (day.trim().length() > 0)
                        DeliveryWeekDays.add(Integer.parseInt(day.trim()));
        } else if (n.equalsIgnoreCase("DeliverySpecification")) {
            // A new object per element, so a repeated DeliverySpecification, DeliveryCharge,
            // AdministrativeChargeSetting, InstalmentSetting or CounterParty replaces the earlier
            // one.
            mDeliverySpecification = new DeliverySpecification();
            mDeliverySpecification.parserXml(item);
        } else if (n.equalsIgnoreCase("DeliveryCharge")) {
            mDeliveryCharge = new DeliveryCharge();
            mDeliveryCharge.parserXml(item);
        } else if (n.equalsIgnoreCase("AdministrativeChargeSetting")) {
            mAdministrativeChargeSetting = new AdministrativeChargeSetting();
            mAdministrativeChargeSetting.parserXml(item);
        } else if (n.equalsIgnoreCase("AdministrativeChargeEnable"))
            AdministrativeChargeEnable = MyDom.parseBool(item);
        else if (n.equalsIgnoreCase("InstalmentSetting")) {
            mInstalmentSetting = new InstalmentSetting();
            mInstalmentSetting.parserXml(item);
        } else if (n.equalsIgnoreCase("BOBetTypes")) {
            // The bet-type list is recreated so that a repeated BOBetTypes element does not add to
            // earlier entries.
            BOBetTypes = new ArrayList<BOBetType>();
            parseValuesToList(item, BOBetTypes, new BOBetType(), "BOBetType");
        } else if (n.equalsIgnoreCase("CounterParty")) {
            mCounterParty = new InstrumentMarket.CounterParty();
            mCounterParty.parserXml(item);
        } else
            ret = false;
        return ret;
    }

    private static LotSetting parseLotSetting(Node item) {
        // Each call returns a new LotSetting filled only from this node.
        LotSetting setting = new LotSetting();
        setting.parserXml(item);
        return setting;
    }

    private static <T extends Enum<T>> List<T> parseEnumList(String text, Class<T> type) {
        // A null or empty text gives an empty list, never null.
        List<T> list = new ArrayList<T>();
        if (!MyStringHelper.isNullOrEmpty(text)) {
            for (String name : text.split(",")) {
                // Names are trimmed and matched ignoring case. Names the parser returns null for
                // are dropped, and repeats are kept once in first-seen order. Example: "SpotTrade,
                // limitstop,SpotTrade" gives [SpotTrade, LimitStop].
                T value = MyDom.parseEnumsNameIgnoreCase(name.trim(), type);
                if (value != null && !list.contains(value))
                    list.add(value);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        // Falls back to the Id text when Code is null; with both null, String.valueOf gives
        // "null".
        return Code != null ? Code : String.valueOf(Id);
    }
}
