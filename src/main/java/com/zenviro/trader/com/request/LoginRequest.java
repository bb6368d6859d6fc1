package com.zenviro.trader.com.request;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.message.Customer;
import com.zenviro.trader.message.LoginInfo;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * Logs in with name and password. On success the Result gives the session (kept for every later
 * trading packet) and the customer with its settings and selectable accounts. An Error Result
 * with Code "LoginFailed" (wrong name or password) fails with the login-failed message.
 */
public class LoginRequest extends BRequest {

    public static final String ERROR_LOGIN_FAILED = "LoginFailed";

    private final LoginInfo mLoginInfo;

    public LoginRequest(OutputStream os, LoginInfo info) {
        super(os, info);
        mLoginInfo = info;
    }

    @Override
    public ComunicationObject BuildRequest() {
        this.methods = "Login";
        this.arguments = new Element("Arguments");
        addArgument("loginId", mLoginInfo.loginId);
        addArgument("password", mLoginInfo.password);
        addArgument("version", mLoginInfo.version);
        addArgument("appType", "10");
        return super.BuildRequest();
    }

    @Override
    protected void onResult(Node node) throws ConnectionException {
        if (node != null && ErrorResult.isErrorNode(node)
                && ERROR_LOGIN_FAILED.equals(ErrorResult.getErrorCode(node))) {
            throw new ConnectionException("Login failed: " + ErrorResult.getErrorMessage(node),
                    R.string.LoginFailed);
        }
        checkResult(node);
        BRequest.setSession(MyDom.getString(getResultNode(node, "Session")));
        Customer customer = TraderApplication.getTrader().getTraderData().getCustomer();
        Node customerNode = getResultNode(node, "Customer");
        if (customerNode != null) {
            customer.parserXml(customerNode);
        }
        mLoginInfo.parserXml(node);
    }
}
