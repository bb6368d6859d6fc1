package com.zenviro.trader.message;

/**
 * The enums of the message model. Server and config texts name a constant by its name (or, where
 * a number is sent, by its ordinal), so the declaration order below is part of the format.
 */
public class TraderEnums {

    /**
     * Constant of enumClass named exactly name; null when name is null or names none.
     */
    public static <T extends Enum<T>> T parseEnumsName(String name, Class<T> enumClass) {
        return MyDom.parseEnumsName(name, enumClass);
    }

    /**
     * UI and server language; the name is the language code sent to the server.
     */
    public enum LanguageType {
        AUTO, ENG, CHS, CHT, JPN, MAL
    }

    /**
     * Kind of bank account; codes 0, 1, 2 are BankCard, BankBook, ElectricWallet.
     */
    public enum AccountBankTypes {
        BankCard, BankBook, ElectricWallet, IPS, Other
    }

    /**
     * How a physical delivery is charged.
     */
    public enum ChargeBasis {
        UnitFixAmount, OnSpecification, DayOpenPrice
    }

    /**
     * Input kind of a chart indicator parameter: free number or a choice from a list.
     */
    public enum ChartSettingType {
        Number, Enum
    }

    /**
     * Expiry of a pending order. The order matches MakeOrder's RES_ID table (ordinal index).
     */
    public enum ExpireType {
        GoodTillDate, GTF, GTM, GoodTillMonthSession, GoodTillMonthDayOrder
    }

    public enum InstrumentCategory {
        Forex, Physical
    }

    /**
     * Where the price stands against the day's limits and break points.
     */
    public enum InstrumentPriceStatus {
        Normal, OnHighLimit, OnLowLimit, OnHighBPoint, OnLowBPoint
    }

    /**
     * Why the app logged out; the name goes into the "LogoutTypes" intent extra.
     */
    public enum LogoutTypes {
        LogoutNormal, LogoutForActionTimeout, LogoutForBackgroundTimeout
    }

    /**
     * New-order ticket kind: dealing quote (market) or limit/stop.
     */
    public enum NewOrderType {
        DQ, LS
    }

    public enum OrderType {
        SpotTrade, Limit, Stop, Market, OneCancelOther
    }

    public enum PaymentForm {
        FullAmount, Prepay, Instalment
    }

    /**
     * Fields of a payment instruction; settings keep one bit per option (1 << ordinal).
     */
    public enum PaymentInstructionOption {
        BeneficiaryName, BankAccountNo, BankName, BankAddress, SwiftCode, Email, Amount;

        public int getFlag() {
            return 1 << ordinal();
        }
    }

    public enum PaymentMode {
        FullAmount, AdvancePayment, Instalment
    }

    public enum InstalmentType {
        EqualPrincipal, EqualInstalment
    }

    /**
     * When an instalment's interest rate is recalculated: never (fixed) or every year.
     */
    public enum RecalculateRateType {
        FixedRate, YearlyRate
    }

    public enum LimitStopOptions {
        Normal, IfDone
    }

    /**
     * Life of an order. Later phases are declared later: a result line is kept only when its phase
     * has a higher ordinal than the one shown before.
     */
    public enum Phase {
        Placing, Placed, Canceled, Executed, Completed, Deleted
    }

    public enum PlacingType {
        SpotTrade, LimitStop, Market, OneCancelOther, Pair
    }

    /**
     * Where the build is published; None offers the app's own update.
     */
    public enum PublishChannel {
        None, GooglePlay, Tecent
    }

    public enum TradeOptionType {
        Invalid, Better, Stop
    }

    public enum TraderMobileStyle {
        Default, Style1, Style2
    }
}
