package com.zenviro.trader.data;

import com.zenviro.trader.Trader;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Quotation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The current quotation of every instrument of the session, in the order the instruments were
 * first priced. Pushed quotations (Trader.UpdateQuotation) are merged in: a push carries only the
 * values that changed.
 */
public class Quotes {
    private final LinkedHashMap<UUID, Quotation> mQuotations = new LinkedHashMap<UUID, Quotation>();

    /**
     * Run after the session data are (re)loaded: drops the quotations of instruments the account
     * no longer has and takes in the prices the loaded data carried.
     */
    public synchronized void Init() {
        Account account = null;
        Trader trader = TraderApplication.getTrader();
        if (trader != null && trader.getTraderData() != null)
            account = trader.getTraderData().getAccount();
        if (account == null)
            return;
        Iterator<Map.Entry<UUID, Quotation>> it = mQuotations.entrySet().iterator();
        while (it.hasNext()) {
            if (account.getInstrumentById(it.next().getKey()) == null)
                it.remove();
        }
        updateQuotation(account.getQuotations());
    }

    public synchronized void updateQuotation(List<Quotation> quotations) {
        if (quotations == null)
            return;
        for (Quotation q : quotations) {
            if (q == null || q.InstrumentId == null)
                continue;
            Quotation current = mQuotations.get(q.InstrumentId);
            if (current == null)
                mQuotations.put(q.InstrumentId, q.copy());
            else
                current.merge(q);
        }
    }

    /**
     * The instrument's current quotation, or null before its first price.
     */
    public synchronized Quotation getQuotation(UUID instrumentId) {
        return instrumentId == null ? null : mQuotations.get(instrumentId);
    }

    public synchronized List<Quotation> getQuotations() {
        return new ArrayList<Quotation>(mQuotations.values());
    }

    public synchronized void clear() {
        mQuotations.clear();
    }
}
