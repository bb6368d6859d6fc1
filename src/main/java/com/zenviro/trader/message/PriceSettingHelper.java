package com.zenviro.trader.message;

import com.zenviro.trader.data.Positions;
import com.zenviro.trader.data.PriceLimits;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Price ranges for limit, stop and if-done prices, and the lot caps of limit/stop orders.
 * <p>
 * The side rule is the one MakeOrder uses: an order whose IsBuy equals the instrument's IsNormal
 * trades at Ask, otherwise at Bid, and for that order a lower price is the better one. A limit
 * price must be better than the reference price by at least LimitStopMinMove steps, a stop price
 * worse by at least that much; neither may be more than LimitStopMaxMove steps away.
 */
public class PriceSettingHelper {

    private PriceSettingHelper() {
    }

    /**
     * Range of a new limit or stop price, measured from the quotation price the order trades at.
     */
    public static PriceLimits getLimitStopPriceSettings(Account account, Instrument instrument,
            Quotation quotation, boolean isLimit, boolean isBuy, BigDecimal lot) {
        BigDecimal reference = null;
        if (quotation != null) {
            reference = isBuy == instrument.IsNormal ? quotation.getAskPrice() : quotation.getBidPrice();
            if (reference == null)
                reference = isBuy == instrument.IsNormal ? quotation.getBidPrice() : quotation.getAskPrice();
        }
        return getRange(instrument, reference, isLimit, isBuy, 0);
    }

    /**
     * Range of an if-done price attached to a limit/stop order that executes at price. The
     * if-done order closes what the first one opens, so it is on the other side.
     */
    public static PriceLimits getDonePriceSettings(Account account, Instrument instrument,
            BigDecimal price, boolean isLimit, boolean isBuy) {
        return getRange(instrument, price, isLimit, !isBuy, 0);
    }

    /**
     * Range of an if-done price attached to a DQ order around price. The fill may slip up to
     * dqMove steps against the first order, so the range keeps that much further away.
     */
    public static PriceLimits getDonePrice4DOSettings(Account account, Instrument instrument,
            BigDecimal price, boolean isLimit, boolean isBuy, int dqMove) {
        return getRange(instrument, price, isLimit, !isBuy, Math.max(dqMove, 0));
    }

    /**
     * The largest new limit/stop open lot that only hedges: the lot held on the other side.
     */
    public static BigDecimal getMaxHedgeLimitStopOpenLot(Account account, Instrument instrument,
            boolean isBuy, boolean isNewLimit) {
        Positions positions = account.getPositions(instrument.Id);
        if (positions == null)
            return BigDecimal.ZERO;
        BigDecimal other = positions.getOpenLot(!isBuy);
        return other == null ? BigDecimal.ZERO : other;
    }

    /**
     * The largest limit/stop close lot that leaves a locked (two-sided) position locked: the lot
     * of the closed side beyond the lot of the side the order is on. A buy closes sells.
     */
    public static BigDecimal getMaxLimitStopUnLockCloseLot(Account account, Instrument instrument,
            boolean isBuy, boolean isNewLimit) {
        Positions positions = account.getPositions(instrument.Id);
        if (positions == null)
            return BigDecimal.ZERO;
        BigDecimal closed = positions.getOpenLot(!isBuy);
        BigDecimal same = positions.getOpenLot(isBuy);
        if (closed == null)
            return BigDecimal.ZERO;
        BigDecimal max = same == null ? closed : closed.subtract(same);
        return max.compareTo(BigDecimal.ZERO) > 0 ? max : BigDecimal.ZERO;
    }

    /**
     * For a limit the range lies on the better side of the reference, for a stop on the worse
     * side; the default is the allowed price closest to the reference. slipSteps widens the
     * distance from the reference.
     */
    private static PriceLimits getRange(Instrument instrument, BigDecimal reference,
            boolean isLimit, boolean isBuy, int slipSteps) {
        BigDecimal step = instrument.getPriceStep();
        int decimals = instrument.PriceDecimals;
        if (step.compareTo(BigDecimal.ZERO) <= 0)
            step = BigDecimal.ONE.movePointLeft(Math.max(decimals, 0));
        PriceLimits limits = new PriceLimits();
        limits.Step = step;
        if (reference == null)
            return limits;
        reference = reference.divide(step, 0, RoundingMode.HALF_UP).multiply(step);
        int minMove = Math.max(instrument.LimitStopMinMove, 0) + slipSteps;
        int maxMove = Math.max(instrument.LimitStopMaxMove, minMove + 1) + slipSteps;
        BigDecimal near = step.multiply(new BigDecimal(minMove));
        BigDecimal far = step.multiply(new BigDecimal(maxMove));
        // lower prices are better when the order trades at Ask (IsBuy == IsNormal)
        boolean lowerIsBetter = isBuy == instrument.IsNormal;
        boolean below = isLimit == lowerIsBetter;
        BigDecimal nearest;
        BigDecimal farthest;
        if (below) {
            nearest = reference.subtract(near);
            farthest = reference.subtract(far);
            if (farthest.compareTo(step) < 0)
                farthest = step;
            if (nearest.compareTo(farthest) < 0)
                nearest = farthest;
            limits.maxPrice = nearest;
            limits.minPrice = farthest;
        } else {
            nearest = reference.add(near);
            farthest = reference.add(far);
            limits.minPrice = nearest;
            limits.maxPrice = farthest;
        }
        limits.defPrice = nearest;
        limits.defPrice = limits.defPrice.setScale(decimals, RoundingMode.HALF_UP);
        limits.maxPrice = limits.maxPrice.setScale(decimals, RoundingMode.HALF_UP);
        limits.minPrice = limits.minPrice.setScale(decimals, RoundingMode.HALF_UP);
        return limits;
    }
}
