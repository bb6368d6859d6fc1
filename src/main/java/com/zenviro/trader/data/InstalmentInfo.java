/*
 * Holds the payment choice for a physical buy and the amounts derived from it, and renders them
 * for the confirmation text and the placing XML. getDefaultDInstalmentInfo picks a mode from the
 * instrument's allowed payments and settings, and update stores a chosen policy. The amounts shown
 * and sent are those of the last updateValue, so it has to run after either of them and after any
 * lot or price change. The text methods and addAttributes only read the fields that updateValue
 * set.
 */
package com.zenviro.trader.data;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.InstalmentPolicyDetail;
import com.zenviro.trader.message.InstalmentSetting;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import nu.xom.Element;

/**
 * How a physical buy is paid: in full, by an advance (down) payment with the rest at delivery,
 * or by a down payment and monthly instalments. updateValue works the amounts out of the order:
 * value = lot × contract size × price, down payment = value × ratio, and for instalments the rest
 * plus the yearly interest over the periods (months), paid in equal parts. Example: value 10000,
 * ratio 0.3, 12 periods at 12 % give down 3000 and 12 × 653.33 (7000 + 840 interest).
 */
public class InstalmentInfo {
    /**
     * Null until a mode is set; isEmpty tests it, and the default info of a sell keeps it null.
     */
    private TraderEnums.PaymentMode mPaymentMode = null;
    /**
     * The chosen policy: its Period and InterestRate drive the instalment amount, and its Id goes
     * into the instruction.
     */
    private InstalmentPolicyDetail mDetail = null;
    /**
     * Fraction of the value paid down, e.g. 0.3 for 30 %; zero unless update sets it.
     */
    private BigDecimal mDownPaymentRate = BigDecimal.ZERO;
    private TraderEnums.InstalmentType mInstalmentType = null;
    private TraderEnums.RecalculateRateType mRecalculateRateType = null;
    private BigDecimal mDownPayment = BigDecimal.ZERO;
    /**
     * Value, down payment and instalment amount use the order currency's decimals, rounded half
     * up, as of the last updateValue.
     */
    private BigDecimal mValue = BigDecimal.ZERO;
    private BigDecimal mInstalmentAmount = BigDecimal.ZERO;

    /**
     * The payment a buy of this order starts with: advance payment where allowed, else
     * instalments, else full amount; none for a sell.
     */
    public static InstalmentInfo getDefaultDInstalmentInfo(MakeOrder newOrder) {
        InstalmentInfo info = new InstalmentInfo();
        Instrument ins = newOrder.getInstrument();
        // A sell returns with no mode and zero amounts, before the allowed payments are read.
        if (!newOrder.getIsBuy())
            return info;
        List<TraderEnums.PaymentForm> payments = ins.getAllowedPayments();
        InstalmentSetting settings = ins.getInstalmentSettings();
        InstalmentPolicyDetail detail = null;
        // Full amount is the fallback when payments or settings are missing or neither matching
        // detail exists.
        TraderEnums.PaymentMode mode = TraderEnums.PaymentMode.FullAmount;
        if (payments != null && settings != null) {
            // Prepay is checked first, so an instrument that allows both prepay and instalments
            // starts on advance payment.
            if (payments.contains(TraderEnums.PaymentForm.Prepay) && settings.getAdvancePaymentDetail() != null) {
                mode = TraderEnums.PaymentMode.AdvancePayment;
                detail = settings.getAdvancePaymentDetail();
            } else if (payments.contains(TraderEnums.PaymentForm.Instalment)
                    && settings.getDefaultInstalmentPayDetails() != null) {
                mode = TraderEnums.PaymentMode.Instalment;
                detail = settings.getDefaultInstalmentPayDetails();
            }
        }
        // The default rate is the policy's minimum. The down payment passed is zero because
        // updateValue recomputes it right after.
        if (detail != null)
            info.update(detail, detail.get_MinDownPayment(), settings.getDefaultInstalmentType(),
                    settings.getDefaultRecalculateRateType(), BigDecimal.ZERO, mode);
        else
            info.setPaymentMode(mode);
        info.updateValue(newOrder);
        return info;
    }

    /**
     * True when no payment mode has been chosen.
     */
    public boolean isEmpty() {
        return mPaymentMode == null;
    }

    public TraderEnums.PaymentMode getPaymentMode() {
        return mPaymentMode;
    }

    public void setPaymentMode(TraderEnums.PaymentMode mode) {
        mPaymentMode = mode;
    }

    public InstalmentPolicyDetail getDetail() {
        return mDetail;
    }

    public void update(InstalmentPolicyDetail detail, BigDecimal downPaymentRate,
                       TraderEnums.InstalmentType instalmentType,
                       TraderEnums.RecalculateRateType recalculateRateType,
                       BigDecimal downPayment, TraderEnums.PaymentMode mode) {
        mDetail = detail;
        mDownPaymentRate = downPaymentRate == null ? BigDecimal.ZERO : downPaymentRate;
        mInstalmentType = instalmentType;
        mRecalculateRateType = recalculateRateType;
        mDownPayment = downPayment == null ? BigDecimal.ZERO : downPayment;
        mPaymentMode = mode;
    }

    /**
     * Recomputes value, down payment and instalment amount from the order's lot and price.
     */
    public void updateValue(MakeOrder newOrder) {
        Instrument ins = newOrder.getInstrument();
        int decimals = newOrder.getCurrencyDecimal();
        // Zero is given as the fallback price and a missing lot counts as zero, so the amounts
        // then come out as zero.
        BigDecimal price = MyStringHelper.getBigDecimal(newOrder.getLivePriceForPhysical(), BigDecimal.ZERO);
        BigDecimal lot = newOrder.getLot() == null ? BigDecimal.ZERO : newOrder.getLot();
        // Example: lot 2, contract size 100, price 1.2345 and 2 decimals give 246.90.
        mValue = lot.multiply(ins.getContractSize()).multiply(price).setScale(decimals, RoundingMode.HALF_UP);
        // Reset first, so switching to full amount leaves no earlier down payment or instalment
        // behind.
        mDownPayment = BigDecimal.ZERO;
        mInstalmentAmount = BigDecimal.ZERO;
        if (mPaymentMode == TraderEnums.PaymentMode.AdvancePayment
                || mPaymentMode == TraderEnums.PaymentMode.Instalment) {
            // Example: value 246.90 at rate 0.3 gives 74.07.
            mDownPayment = mValue.multiply(mDownPaymentRate).setScale(decimals, RoundingMode.HALF_UP);
        }
        // A Period of 0 or less leaves the instalment amount at zero, which also keeps the
        // division below from dividing by zero.
        if (mPaymentMode == TraderEnums.PaymentMode.Instalment && mDetail != null && mDetail.Period > 0) {
            BigDecimal rest = mValue.subtract(mDownPayment);
            // Simple interest, rate × months / 12, rounded before it is added. Example: rest
            // 172.83 at 0.06 over 6 months gives 5.18, and 177.01 / 6 gives 29.50.
            BigDecimal interest = rest.multiply(mDetail.InterestRate)
                    .multiply(new BigDecimal(mDetail.Period))
                    .divide(new BigDecimal(12), decimals, RoundingMode.HALF_UP);
            // Each part is rounded half up, so Period × part can differ from the total by a few
            // units in the last decimal.
            mInstalmentAmount = rest.add(interest)
                    .divide(new BigDecimal(mDetail.Period), decimals, RoundingMode.HALF_UP);
        }
    }

    private static String getCurrencyName(MakeOrder newOrder) {
        // Needs a logged-in account; an unknown currency id gives an empty name.
        Currency c = TraderApplication.getTrader().getAccount()
                .getCurrency(newOrder.getInstrument().getCurrencyId());
        return c == null ? "" : c.Name;
    }

    /**
     * The payment lines of the confirmation, "" for full payment.
     */
    public String getVerificationInfo(MakeOrder newOrder) {
        String cur = getCurrencyName(newOrder);
        // Advance payment shows only the down payment, since the rest is due at delivery.
        if (mPaymentMode == TraderEnums.PaymentMode.AdvancePayment) {
            return TraderFunc.getResString(R.string.Instalment_AdvancePayment) + ": " + cur + " "
                    + mDownPayment.toPlainString();
        }
        // Instalment without a policy falls through to the empty string, like full amount.
        if (mPaymentMode == TraderEnums.PaymentMode.Instalment && mDetail != null) {
            return TraderFunc.getResString(R.string.Instalment_DownPayment) + ": " + cur + " "
                    + mDownPayment.toPlainString() + " \n"
                    + String.format(TraderFunc.getResString(R.string.Instalment_PeriodAmount), mDetail.Period)
                    + ": " + cur + " " + mInstalmentAmount.toPlainString();
        }
        return "";
    }

    /**
     * The instalment interest line, "" for other payments.
     */
    public String getRateverificationInfo(MakeOrder newOrder) {
        if (mPaymentMode == TraderEnums.PaymentMode.Instalment && mDetail != null) {
            // The rate is stored as a fraction; e.g. 0.12 shows as 12%.
            return TraderFunc.getResString(R.string.Instalment_InterestRate) + ": "
                    + mDetail.InterestRate.multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString() + "%";
        }
        return "";
    }

    /**
     * The payment values a placing instruction carries.
     */
    public void addAttributes(Element e) {
        // Policy id and period are written only when a policy is set. Rate and down payment are
        // always written, and both are zero for full amount after updateValue.
        if (mDetail != null) {
            XmlElementHelper.addAttr(e, "InstalmentPolicyId", mDetail.Id);
            XmlElementHelper.addAttr(e, "Period", Integer.toString(mDetail.Period));
        }
        XmlElementHelper.addAttr(e, "DownPaymentRate", mDownPaymentRate);
        XmlElementHelper.addAttr(e, "DownPayment", mDownPayment);
        if (mInstalmentType != null)
            XmlElementHelper.addAttr(e, "InstalmentType", mInstalmentType.name());
        if (mRecalculateRateType != null)
            XmlElementHelper.addAttr(e, "RecalculateRateType", mRecalculateRateType.name());
    }
}
