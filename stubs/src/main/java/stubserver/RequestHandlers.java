/*
 * Stand-in for the trading server: the answers of the stand-in server, one handler method per
 * request Method (stubs/README.md, "Trading-connection methods"). Every answer is a
 * <Result InvokeId> computed from the server's state; a failure is <Result><Error Code>text</Error>.
 */
package stubserver;

import stubserver.ClientConnection.Request;

final class RequestHandlers {
    /** Wrong login name or password: the client shows the refused-login message. */
    static final String ERROR_LOGIN_FAILED = "LoginFailed";
    /** The packet head carries no session of a login. */
    static final String ERROR_SESSION_INVALID = "SessionInvalid";
    static final String ERROR_INVALID_ACCOUNT = "InvalidAccount";
    static final String ERROR_UNKNOWN_METHOD = "UnknownMethod";

    /** The Result to send, and what to do once it is sent. */
    static final class Reply {
        final Xml result;
        final Runnable afterSend;

        Reply(Xml result, Runnable afterSend) {
            this.result = result;
            this.afterSend = afterSend;
        }
    }

    private final TradingServer server;

    RequestHandlers(TradingServer server) {
        this.server = server;
    }

    Reply handle(Request request) {
        TradingServer.log("request " + request.method);
        if ("Login".equals(request.method)) {
            return login(request);
        }
        Session session = server.getSession(request.sessionToken);
        if (session == null) {
            return error(request, ERROR_SESSION_INVALID, "No login for this session");
        }
        switch (request.method) {
            case "UpdateAccountSetting":
                return updateAccountSetting(request, session);
            case "GetInitData":
                return getInitData(request, session);
            case "NotifyLogin":
                return notifyLogin(request, session);
            case "Logout":
                return logout(request, session);
            case "ResetAlertLevel": return AccountHandlers.resetAlertLevel(server, request, session);
            case "UpdatePriceAlertState": return AccountHandlers.updatePriceAlertState(request, session);
            case "Recover": return ConnectionHandlers.recover(request, session);
            case "SaveLog": return ConnectionHandlers.saveLog(request, session);
            case "UpdatePassword": return SettingsHandlers.updatePassword(request, session);
            case "VerifyMarginPin": return SettingsHandlers.verifyMarginPin(request, session);
            case "UpdateInstrumentSetting": return SettingsHandlers.updateInstrumentSetting(server, request, session);
            case "Quote": return new OrderHandlers(server).quote(request, session);
            case "Place": return BOHandlers.isOption(request) ? BOHandlers.place(server, request, session) : new OrderHandlers(server).place(request, session);
            case "ModifyOrder": return new WorkingOrderHandlers(server).modify(request, session);
            case "CancelOrder": return new WorkingOrderHandlers(server).cancel(request, session);
            case "ClearOrder": return new WorkingOrderHandlers(server).clear(request, session);
            case "QueryOrder": return new WorkingOrderHandlers(server).query(request, session);
            case "GetDeliveryAddress": return DeliveryHandlers.getDeliveryAddress(request, session);
            case "ApplyDelivery": return DeliveryHandlers.applyDelivery(server, request, session);
            case "InstalmentPayoff": return DeliveryHandlers.instalmentPayoff(server, request, session);
            case "GetAccountBankReferenceData": return BankHandlers.of(server).referenceData(request, session);
            case "GetAccountBanksApproved": return BankHandlers.of(server).approvedAccounts(request, session);
            case "ApplyBankAccount": return BankHandlers.of(server).applyBankAccount(request, session);
            case "PaymentInstruction": return BankHandlers.of(server).paymentInstruction(request, session);
            case "ApprovePayment": return BankHandlers.of(server).approvePayment(request, session);
            case "AccountTransfer": return BankHandlers.of(server).accountTransfer(request, session);
            case "GetChartData": return server.charts.getChartData(request, session);
            default:
                return error(request, ERROR_UNKNOWN_METHOD, "Unknown method " + request.method);
        }
    }

    static Xml result(Request request) {
        return new Xml("Result").attr("InvokeId", request.invokeId);
    }

    private static Reply reply(Xml result) {
        return new Reply(result, null);
    }

    /** A Result of {@code <content_result>ok</content_result>}. */
    static Reply contentResult(Request request, boolean ok) {
        return reply(result(request).element("content_result", ok));
    }

    static Reply error(Request request, String code, String text) {
        Xml result = result(request);
        result.add("Error").attr("Code", code).text(text);
        return reply(result);
    }

    // ---- Login -------------------------------------------------------------------------------

    /** loginId, password: the Session token and the Customer; a wrong pair fails as LoginFailed. */
    private Reply login(Request request) {
        ServerCustomer customer = server.getCustomer(request.argument("loginId"));
        if (customer == null || !customer.checkPassword(request.argument("password"))) {
            return error(request, ERROR_LOGIN_FAILED, "Wrong login name or password");
        }
        server.kickout(customer.loginId);
        Session session = server.newSession(customer, request.connection);
        Xml result = result(request);
        result.element("Session", session.token);
        result.add(customer.customerXml(server.market));
        return reply(result);
    }

    /** accountId: makes it the session's trading account; content_result true when it is the customer's. */
    private Reply updateAccountSetting(Request request, Session session) {
        ServerAccount account = session.customer.getAccount(request.argument("accountId"));
        if (account != null) {
            session.customer.setFirstLoginSetting(false);
            session.account = account;
        }
        return contentResult(request, account != null);
    }

    /**
     * accountId: the Account with all its data and the ServerTime. Pushes to the session start
     * once this Result is sent.
     */
    private Reply getInitData(Request request, Session session) {
        final ServerAccount account = session.customer.getAccount(request.argument("accountId"));
        if (account == null) {
            return error(request, ERROR_INVALID_ACCOUNT, "The account is not one of the customer's");
        }
        session.account = account;
        Xml result = result(request);
        result.add(BankHandlers.withDepositSettings(account.accountXml(server.market), server, session.customer.code)
                .add(QuotationHandlers.clientXml(session, account, server.market)));
        result.element("ServerTime", TradingServer.formatDate(new java.util.Date()));
        final Session s = session;
        return new Reply(result, new Runnable() {
            @Override
            public void run() {
                if (!s.ended) {
                    s.pushEnabled = true;
                }
            }
        });
    }

    /** loginId, accountId: the client shows the trading screen. */
    private Reply notifyLogin(Request request, Session session) {
        session.notified = true;
        return reply(result(request));
    }

    /** Ends the session: no more pushes, its token is no longer taken. */
    private Reply logout(Request request, Session session) {
        server.endSession(session);
        return reply(result(request));
    }
}
