package com.zenviro.trader.com.request;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.message.LoginInfo;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * Makes the chosen account the customer's trading account for this session (first login or a
 * changed default account). The Result's content_result says whether it was done.
 */
public class UpdateAccountsSetting extends BRequest {

    private final LoginInfo mLoginInfo;

    public UpdateAccountsSetting(OutputStream os, LoginInfo info) {
        super(os, info);
        mLoginInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "UpdateAccountSetting";
        this.arguments = new Element("Arguments");
        addArgument("accountId", mLoginInfo.accountId);
        return super.BuildRequest();
    }

    @Override
    protected void onResult(Node node) throws ConnectionException {
        checkResult(node);
        mLoginInfo.setUpdateAccountSettingSuccess(
                MyDom.parseBool(getResultNode(node, "content_result")));
    }
}
