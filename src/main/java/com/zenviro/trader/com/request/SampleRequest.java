package com.zenviro.trader.com.request;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.EnumFlags;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.LoginInfo;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;
import java.util.UUID;

import nu.xom.Element;

import org.w3c.dom.Node;

/**
 * Small trading-connection calls, each made by one factory that sets its method and arguments
 * and handles its Result. They all write to the trading connection's current stream.
 */
public class SampleRequest extends BRequest {

    protected SampleRequest(OutputStream os, MessagePackable info) {
        super(os, info);
    }

    private static OutputStream getTradingStream() {
        return TraderApplication.getTrader().getTcpClient().getOutputStream();
    }

    /**
     * Tells the server that the client has shown the trading screen; marks the login notified.
     */
    public static SampleRequest NotifyLoginRequest(final LoginInfo loginInfo) {
        return new SampleRequest(getTradingStream(), loginInfo) {
            @Override
            public ComunicationObject BuildRequest() {
                this.methods = "NotifyLogin";
                this.arguments = new Element("Arguments");
                addArgument("loginId", loginInfo.loginId);
                addArgument("accountId", loginInfo.accountId);
                return super.BuildRequest();
            }

            @Override
            protected void onResult(Node node) throws ConnectionException {
                checkResult(node);
                loginInfo.setNotifyLogin(true);
            }
        };
    }

    /**
     * Sent on a new trading connection during recovery: the session in the packet head tells the
     * server which login to take up again. content_result true sets the trading status Normall,
     * false or an Error Result sets it Unavailable. Waits up to 30 s.
     */
    public static SampleRequest recoverRequest(final CustomerSetting customerSetting) {
        SampleRequest request = new SampleRequest(getTradingStream(), customerSetting) {
            @Override
            public ComunicationObject BuildRequest() {
                this.methods = "Recover";
                this.arguments = new Element("Arguments");
                return super.BuildRequest();
            }

            @Override
            protected void onResult(Node node) throws ConnectionException {
                if (node == null) {
                    throw new ConnectionException("Recover: no result");
                }
                boolean recovered = !ErrorResult.isErrorNode(node)
                        && MyDom.parseBool(getResultNode(node, "content_result"));
                TraderApplication.getTrader().getTcpClient().setTcpStatus(
                        recovered ? EnumFlags.TcpStatus.Normall : EnumFlags.TcpStatus.Unavailable);
                TraderLog.i("TCP_Recover", recovered ? "SampleRequest.recoverRequest Success"
                        : "SampleRequest.recoverRequest Failed");
            }
        };
        request.SignalWaitTime = 30000L;
        return request;
    }

    /**
     * Asks for an instrument's icon; the Result (an Icon element) is parsed into the instrument.
     */
    public static SampleRequest GetInstrumentIconActionRequest(final Account account,
                                                               final Instrument instrument) {
        return new SampleRequest(getTradingStream(), instrument) {
            @Override
            public ComunicationObject BuildRequest() {
                this.methods = "GetInstrumentIcon";
                this.arguments = new Element("Arguments");
                addArgument("accountId", toText(account.Id));
                addArgument("instrumentId", toText(instrument.Id));
                return super.BuildRequest();
            }
        };
    }

    /**
     * Resets the account's alert level; the new level comes back with the next Account push.
     */
    public static SampleRequest ResetAlertLevelRequest(final UUID accountID) {
        return new SampleRequest(getTradingStream(), null) {
            @Override
            public ComunicationObject BuildRequest() {
                this.methods = "ResetAlertLevel";
                this.arguments = new Element("Arguments");
                addArgument("accountId", toText(accountID));
                return super.BuildRequest();
            }
        };
    }
}
