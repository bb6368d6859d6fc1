package com.zenviro.trader.com.request;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.message.QuoteAnswer;
import com.zenviro.trader.message.QuoteInfo;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * Asks the dealer for a price for the order in QuoteInfo. The answer goes into the account's
 * QuoteAnswer: a QuoteAnswer element sets state 3 (price quoted) or its QuoteState; an Error Result sets state 4
 * (cancelled). Nothing is set when no Result comes, so the placing side times out.
 */
public class QuoteRequest extends BRequest {

    private final QuoteInfo mQuoteInfo;

    public QuoteRequest(OutputStream os, QuoteInfo info) {
        super(os, info);
        mQuoteInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "Quote";
        this.arguments = new Element("Arguments");
        addArgument(mQuoteInfo);
        // The dealer has QuoteTimeout seconds to answer.
        this.SignalWaitTime = Math.max(mQuoteInfo.QuoteTimeout, 1) * 1000L;
        return super.BuildRequest();
    }

    @Override
    protected void onResult(Node node) throws ConnectionException {
        if (node == null) {
            return;
        }
        QuoteAnswer answer = TraderApplication.getTrader().getTraderData().getAccount()
                .getQuoteAnswer();
        Node answerNode = getResultNode(node, "QuoteAnswer");
        if (ErrorResult.isErrorNode(node) || answerNode == null) {
            answer.setQuoteState(QuoteAnswer.STATE_CANCELED);
        } else {
            // Sets state 3 (quoted) unless the answer carries its own QuoteState.
            answer.parserXml(answerNode);
        }
    }
}
