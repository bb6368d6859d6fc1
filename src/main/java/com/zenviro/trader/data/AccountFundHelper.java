package com.zenviro.trader.data;

import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.AccountFund;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.Fund;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.OpenPosition;
import com.zenviro.trader.message.Quotation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Values the account's funds at current prices. The floating profit of an open position is
 * (closing price - open price) x lot x contract size, negated for a sell (and for an instrument
 * quoted inversely); a buy closes at the bid, a sell at the ask. Each instrument's profit counts in
 * its currency's fund, and through the currency's RateIn in the summary fund of the account
 * currency; then every fund derives its equity, usable margin, rate and net asset.
 */
public class AccountFundHelper {

    public static void Calculate(Account account) {
        if (account == null) {
            return;
        }
        Map<UUID, BigDecimal> floatingByCurrency = new HashMap<UUID, BigDecimal>();
        BigDecimal floatingInAccount = BigDecimal.ZERO;
        for (Instrument instrument : account.getInstruments()) {
            BigDecimal pl = getFloating(account, instrument);
            if (pl.signum() == 0) {
                continue;
            }
            UUID currencyId = instrument.getCurrencyId();
            BigDecimal sum = floatingByCurrency.get(currencyId);
            floatingByCurrency.put(currencyId, sum == null ? pl : sum.add(pl));
            Currency currency = account.getCurrency(currencyId);
            floatingInAccount = floatingInAccount.add(pl.multiply(currency.RateIn));
        }
        AccountFund accountFund = account.accountFund;
        synchronized (accountFund) {
            Fund summary = accountFund.mFund;
            summary.Floating = floatingInAccount.setScale(summary.Decimals, RoundingMode.HALF_UP);
            summary.calculate();
            for (Fund fund : accountFund.mCurrencyFundList) {
                BigDecimal pl = floatingByCurrency.get(fund.Id);
                fund.Floating = pl == null ? BigDecimal.ZERO
                        : pl.setScale(fund.Decimals, RoundingMode.HALF_UP);
                fund.calculate();
            }
        }
    }

    private static BigDecimal getFloating(Account account, Instrument instrument) {
        BigDecimal ret = BigDecimal.ZERO;
        Quotation q = account.getQuotationById(instrument.Id);
        if (q == null) {
            return ret;
        }
        BigDecimal bid = q.getBidPrice();
        BigDecimal ask = q.getAskPrice();
        Positions positions = account.getPositions(instrument.Id);
        if (positions == null || positions.listOpenPositions == null) {
            return ret;
        }
        List<OpenPosition> list = positions.listOpenPositions;
        synchronized (list) {
            for (OpenPosition open : list) {
                BigDecimal openPrice = Quotation.toDecimal(open.Price);
                BigDecimal closePrice = open.IsBuy ? bid : ask;
                if (openPrice == null || closePrice == null || open.Lot == null) {
                    continue;
                }
                BigDecimal pl = closePrice.subtract(openPrice).multiply(open.Lot)
                        .multiply(instrument.getContractSize());
                if (open.IsBuy != instrument.IsNormal) {
                    pl = pl.negate();
                }
                ret = ret.add(pl);
            }
        }
        return ret;
    }
}
