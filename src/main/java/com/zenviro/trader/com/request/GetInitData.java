package com.zenviro.trader.com.request;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.LoginInfo;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TimeHelper;

import java.io.OutputStream;
import java.util.Date;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * Asks for all data of the logged-in account (settings, instruments with their last prices,
 * orders, positions, funds). The Result's Account element is parsed into the live account;
 * its ServerTime (MyDom.DATE_FORMAT) sets the server clock offset.
 */
public class GetInitData extends BRequest {

    private final LoginInfo mLoginInfo;

    public GetInitData(OutputStream os, LoginInfo info) {
        super(os, info);
        mLoginInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "GetInitData";
        this.arguments = new Element("Arguments");
        addArgument("accountId", mLoginInfo.accountId);
        return super.BuildRequest();
    }

    @Override
    protected void onResult(Node node) throws ConnectionException {
        checkResult(node);
        Node accountNode = getResultNode(node, "Account");
        if (accountNode == null) {
            throw new ConnectionException("GetInitData: no Account in the result");
        }
        Account account = TraderApplication.getTrader().getTraderData().getAccount();
        account.parserXml(accountNode);
        Date serverTime = MyDom.parseDate(getResultNode(node, "ServerTime"));
        if (serverTime != null) {
            TimeHelper.setServerTime(serverTime);
        }
    }
}
