package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * The dealer's answer to a quote request, shared through the account. State: 0 waiting, 1
 * accepted, 2 timed out, 3 quoted (the trader still has to take it), 4 cancelled.
 * <p>
 * XML of the pushed answer: {@code <QuoteAnswer><InstrumentId/><Ask/><Bid/><AnswerLot/>
 * <Timestamp/><QuoteState/></QuoteAnswer>}; without QuoteState it counts as 3.
 */
public class QuoteAnswer extends BMessage {
    public static final int STATE_WAITING = 0;
    public static final int STATE_ACCEPTED = 1;
    public static final int STATE_TIMEOUT = 2;
    public static final int STATE_QUOTED = 3;
    public static final int STATE_CANCELED = 4;

    public UUID InstrumentId;
    public String Ask;
    public String Bid;
    public BigDecimal AnswerLot;
    public Date Timestamp;
    private int mQuoteState = STATE_WAITING;

    public synchronized int getQuoteState() {
        return mQuoteState;
    }

    /**
     * Wakes every thread that waits for an answer.
     */
    public synchronized void setQuoteState(int state) {
        this.mQuoteState = state;
        notifyAll();
    }

    /**
     * Waits at most timeout ms while no answer has come (state 0).
     */
    public synchronized void waitAnswer(long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        long left = timeout;
        while (mQuoteState == STATE_WAITING && left > 0) {
            wait(left);
            left = end - System.currentTimeMillis();
        }
    }

    /**
     * Waits, without a time limit, until the answer is final: neither waiting nor only quoted.
     */
    public synchronized void waitAnswer() throws InterruptedException {
        while (mQuoteState == STATE_WAITING || mQuoteState == STATE_QUOTED)
            wait();
    }

    /**
     * Takes a pushed answer: values first, then the state, which wakes the waiting order.
     */
    @Override
    public void parserXml(Node node) {
        int state;
        synchronized (this) {
            mParsedState = STATE_QUOTED;
            super.parserXml(node);
            state = mParsedState;
        }
        setQuoteState(state);
    }

    private int mParsedState = STATE_QUOTED;

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String n = item.getNodeName();
        if (n.equalsIgnoreCase("InstrumentId"))
            InstrumentId = MyDom.parseUUID(item);
        else if (n.equalsIgnoreCase("Ask"))
            Ask = MyDom.getString(item);
        else if (n.equalsIgnoreCase("Bid"))
            Bid = MyDom.getString(item);
        else if (n.equalsIgnoreCase("AnswerLot"))
            AnswerLot = MyDom.parseBigDecimal(item);
        else if (n.equalsIgnoreCase("Timestamp"))
            Timestamp = MyDom.parseDate(item);
        else if (n.equalsIgnoreCase("QuoteState"))
            mParsedState = MyDom.parseInteger(item);
        else
            ret = false;
        return ret;
    }
}
