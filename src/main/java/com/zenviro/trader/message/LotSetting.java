package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.w3c.dom.Node;

/**
 * Lot limits of one kind of order on an instrument (spot trade or limit/stop, open or close).
 * <p>
 * XML: {@code <Default/><Max/><Min/><Step/><Decimals/>}; without Decimals the scale of Step is used.
 */
public class LotSetting extends BMessage {
    public BigDecimal Default = BigDecimal.ONE;
    public BigDecimal Max = new BigDecimal(100);
    public BigDecimal Min = new BigDecimal("0.01");
    public BigDecimal Step = new BigDecimal("0.01");
    public int Decimals = 2;
    private boolean mDecimalsGiven = false;

    public LotSetting() {
    }

    public LotSetting(BigDecimal def, BigDecimal max, BigDecimal min, BigDecimal step) {
        this.Default = def;
        this.Max = max;
        this.Min = min;
        this.Step = step;
        this.Decimals = Math.max(step.stripTrailingZeros().scale(), 0);
    }

    /**
     * The given lot (or Default when it is null) put on the Step grid (whole multiples of Step,
     * rounding the number of steps with the given mode) and then kept inside Min..Max, at Decimals
     * scale. For example Step 0.5 and lot 1.3 give 1.0 with DOWN and 1.5 with HALF_UP.
     */
    public BigDecimal getDefaultLot(BigDecimal lot, RoundingMode mode) {
        BigDecimal value = lot != null ? lot : Default;
        if (value == null)
            value = Min != null ? Min : BigDecimal.ZERO;
        if (Step != null && Step.compareTo(BigDecimal.ZERO) > 0)
            value = value.divide(Step, 0, mode).multiply(Step);
        if (Min != null && value.compareTo(Min) < 0)
            value = Min;
        if (Max != null && value.compareTo(Max) > 0)
            value = Max;
        return value.setScale(Decimals, RoundingMode.HALF_UP);
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equalsIgnoreCase("Default"))
            Default = MyDom.parseBigDecimal(item);
        else if (nodeName.equalsIgnoreCase("Max"))
            Max = MyDom.parseBigDecimal(item);
        else if (nodeName.equalsIgnoreCase("Min"))
            Min = MyDom.parseBigDecimal(item);
        else if (nodeName.equalsIgnoreCase("Step")) {
            Step = MyDom.parseBigDecimal(item);
            if (!mDecimalsGiven && Step != null)
                Decimals = Math.max(Step.stripTrailingZeros().scale(), 0);
        } else if (nodeName.equalsIgnoreCase("Decimals")) {
            Decimals = MyDom.parseInteger(item);
            mDecimalsGiven = true;
        } else
            ret = false;
        return ret;
    }
}
