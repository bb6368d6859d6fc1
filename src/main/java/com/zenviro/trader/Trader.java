/*
 * Runs a trading client session that owns the TCP connection, the TraderData model and the default
 * preferences, and turns user actions into server requests. Most request methods build a request
 * over mTcpClient's output stream and call onRequest on the caller's thread. Background receive
 * loops match each reply's invoke ID to a waiting SignalObject in SignalContainer.Default, and
 * feed quotation commands into the account, quote and chart models. The onLogin loop runs while
 * the login flag is set, and onServer and the quotation threads handle traffic after that. Dropped
 * connections go through recoverConnection or a disconnection broadcast, and logout and exit paths
 * move AppControl's app state and close the connection through stopConnect.
 */
package com.zenviro.trader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zenviro.trader.activity.ActivityControl;
import com.zenviro.trader.activity.AlertReLoginActivity;
import com.zenviro.trader.activity.BOOrderActivity;
import com.zenviro.trader.activity.BOOrderController;
import com.zenviro.trader.activity.CloseOrderActivity;
import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.activity.MenuTraderActivity;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.NewOrderController;
import com.zenviro.trader.activity.PriceAlertController;
import com.zenviro.trader.activity.WorkmodifyController;
import com.zenviro.trader.com.BCommand;
import com.zenviro.trader.com.SignalContainer;
import com.zenviro.trader.com.SignalObject;
import com.zenviro.trader.com.request.AccountBankReferenceDataRequest;
import com.zenviro.trader.com.request.ApplyDeliveryRequest;
import com.zenviro.trader.com.request.ApplyRequest;
import com.zenviro.trader.com.request.CancelOrderRequest;
import com.zenviro.trader.com.request.ClearOrderRequest;
import com.zenviro.trader.com.request.GetAccountBanksApprovedRequest;
import com.zenviro.trader.com.request.GetChartDataRequest;
import com.zenviro.trader.com.request.GetDeliveryAddress;
import com.zenviro.trader.com.request.GetInitData;
import com.zenviro.trader.com.request.HeartbeatRequest;
import com.zenviro.trader.com.request.InstalmentPayoff;
import com.zenviro.trader.com.request.LogOutRequest;
import com.zenviro.trader.com.request.LogRequest;
import com.zenviro.trader.com.request.LoginRequest;
import com.zenviro.trader.com.request.ModifyOrderRequest;
import com.zenviro.trader.com.request.PaymentInstructionRequest;
import com.zenviro.trader.com.request.PlaceRequest;
import com.zenviro.trader.com.request.QueryOrderRequest;
import com.zenviro.trader.com.request.QuotationServerRequest;
import com.zenviro.trader.com.request.QuoteRequest;
import com.zenviro.trader.com.request.SampleRequest;
import com.zenviro.trader.com.request.UpdateAccountsSetting;
import com.zenviro.trader.com.request.UpdateInstrumentSetting;
import com.zenviro.trader.com.request.UpdatePasswordRequest;
import com.zenviro.trader.com.request.UpdatePriceAlertStateRequest;
import com.zenviro.trader.com.request.VerifyMarginPin;
import com.zenviro.trader.com.result.BResult;
import com.zenviro.trader.data.AccountBankSetting;
import com.zenviro.trader.data.AccountBanks;
import com.zenviro.trader.data.AccountFundHelper;
import com.zenviro.trader.data.AppControl;
import com.zenviro.trader.data.BVIManager;
import com.zenviro.trader.data.ChartDataManager;
import com.zenviro.trader.data.InstalmentPayoffInfo;
import com.zenviro.trader.data.MakeBOOrder;
import com.zenviro.trader.data.MakeDelivery;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.SearchData;
import com.zenviro.trader.data.TraderData;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.BOOrder;
import com.zenviro.trader.message.ChartDataInfo;
import com.zenviro.trader.message.Country;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.EnumFlags;
import com.zenviro.trader.message.InstruementInfo;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.LogInfo;
import com.zenviro.trader.message.LoginInfo;
import com.zenviro.trader.message.PathSetting;
import com.zenviro.trader.message.PaymentInfo;
import com.zenviro.trader.message.PlacingInstruction;
import com.zenviro.trader.message.PriceAlertRequestInfo;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.QuotationClient;
import com.zenviro.trader.message.QuotationCmd;
import com.zenviro.trader.message.QuoteAnswer;
import com.zenviro.trader.message.QuoteInfo;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.VerifyMarginPinInfo;
import com.zenviro.trader.message.WorkOrderInfo;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.tcp.ConnectionUnavailableException;
import com.zenviro.trader.tcp.PackageHead;
import com.zenviro.trader.tcp.TcpClient;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyDialog;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Session facade shared through TraderApplication.getTrader(). Several methods reach back through
 * that accessor instead of using this, so they assume the application-held instance is this
 * object. Build it with the constructor, then call Init() before using activity control; login or
 * setServerUrl must run before any request method that dereferences mTcpClient.
 */
public class Trader {

    private final String TAG = "Trader";

    /**
     * Starts at -1 and changes only through setStartedCount; this class never interprets the
     * value.
     */
    private int mStartedCount = -1;

    /**
     * Stays null until Init() runs, so getActCtl and startBOOrderActivity depend on Init having
     * been called first.
     */
    private ActivityControl mActCtl;
    /**
     * Volatile so the onLogin thread sees changes without a lock. While it is true, onLogin keeps
     * reading, and the onServer and quotation receive loops skip connection recovery when they hit
     * a ConnectionException.
     */
    private volatile boolean mOnLoginingFlag = false;

    /**
     * Null until setServerUrl or login creates it. Almost every request method dereferences it
     * without a check, and the receive and recovery threads read this field on each pass, so
     * replacing it switches them to the new client.
     */
    private TcpClient mTcpClient = null;

    public TcpClient getTcpClient() {
        return mTcpClient;
    }

    public boolean isOnLoginFlag() {
        return mOnLoginingFlag;
    }

    public void setOnLoginFlag(boolean mOnLoginFlag) {
        // Writes take the instance lock, the same monitor used by onDisconnection and the
        // quotation stop flag. Reads rely on the field being volatile.
        synchronized (this) {
            this.mOnLoginingFlag = mOnLoginFlag;
        }

    }

    public final Context mAppContext;
    /**
     * Held only so getMobileApi can return it; nothing else in this class calls it.
     */
    private final IMobile MobileApi;
    /**
     * Default shared preferences of the application context, fixed at construction.
     */
    public final SharedPreferences mPref;
    /**
     * Created here but left uninitialised; Init() and login both call mTraderData.Init().
     */
    public final TraderData mTraderData;

    /**
     * Only stores the context and API and creates the data holder. Activity control and logging
     * setup wait for Init().
     */
    public Trader(Context appContext, IMobile mobileApi) {
        Log.d("Trader", "Trader created Trader(Context appContext)");
        mAppContext = appContext;
        MobileApi = mobileApi;
        mPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        mTraderData = new TraderData();
    }

    /**
     * Resets the data model, creates a fresh ActivityControl and initialises TraderLog with the
     * app context. A second call replaces the ActivityControl.
     */
    public void Init() {
        mTraderData.Init();
        mActCtl = new ActivityControl();
        TraderLog.initBuglyCrashReport(mAppContext);
        // Log-file writing is switched on only when the package name exactly equals one of these
        // two strings; any other package leaves the setting unchanged.
        if (mAppContext.getPackageName().equals("com.zenviro.trader.loader")
                || mAppContext.getPackageName().equals("com.zenviro.trader.loader.demo")) {
            TraderSetting.setWriteLogFile(true);
        }

    }

    public int getStartedCount() {
        // Each read is logged at debug level.
        Log.d("Trader", "getStartedCount() = " + mStartedCount);
        return mStartedCount;
    }

    public void setStartedCount(int StartedCount) {
        this.mStartedCount = StartedCount;
    }

    public IMobile getMobileApi() {
        return MobileApi;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public SharedPreferences getPref() {
        return mPref;
    }

    public TraderData getTraderData() {
        return mTraderData;
    }

    public Account getAccount() {
        return mTraderData.getAccount();
    }

    /**
     * Returns null while no account has been loaded, for example before login finishes. Callers
     * such as recoverConnectionProcess pass that null straight on.
     */
    public CustomerSetting getSettings() {
        if (mTraderData == null) {
            return null;
        } else if (mTraderData.getAccount() == null) {
            return null;
        } else {
            return mTraderData.getAccount().getSettings();
        }
    }

    public ActivityControl getActCtl() {
        return this.mActCtl;
    }

    /**
     * Resources come from the override context set with setAppResContext when one exists,
     * otherwise from the application context; getString and getStringArray use the same choice.
     */
    public Resources getResources4Language() {
        return getAppResContext().getResources();
    }

    public String getString(int StringId) {
        return getAppResContext().getString(StringId);
    }

    public String[] getStringArray(int StringId) {
        return getAppResContext().getResources().getStringArray(StringId);
    }

    /**
     * Passes null to TraderFunc.getLanguageType and returns the enum name; login sends this text
     * as loginInfo.version.
     */
    public String getLanguageString() {
        TraderEnums.LanguageType languageType = TraderFunc.getLanguageType(null);
        return languageType.toString();
    }

    /**
     * Locks on the client so the check cannot interleave with doStopConnect closing the same
     * client; with no client the result is false.
     */
    public boolean isTcpConnected() {
        boolean connected;
        if (mTcpClient != null) {
            synchronized (mTcpClient) {
                connected = mTcpClient.isConnected();
            }
        } else {
            connected = false;
        }
        return connected;
    }

    /**
     * Closes only a connected client and keeps the TcpClient object, so isTcpConnected reports
     * false afterwards until a new start.
     */
    public void doStopConnect() {
        if (mTcpClient != null) {
            synchronized (mTcpClient) {
                if (mTcpClient.isConnected()) {
                    mTcpClient.close();
                }
            }
        }
    }

    /**
     * Always replaces the client with one for the new URL. An existing client is stopped first so
     * its socket is not left open when the reference is dropped.
     */
    public void setServerUrl(PathSetting.MyUrl myUrl) {
        if (mTcpClient == null) {
            mTcpClient = new TcpClient(myUrl);
        } else {
            doStopConnect();
            mTcpClient = new TcpClient(myUrl);
        }
    }

    /**
     * Resets the model, makes sure a client exists and opens a fresh connection, then sends the
     * login. It picks an account and loads its data through Init(LoginInfo). Any send failure
     * surfaces as ConnectionException to the caller. The login flag is cleared here only on the
     * default-account path when no SMS check is needed; otherwise the onLogin loop keeps running
     * until setOnLoginFlag(false) is called elsewhere.
     */
    public void login(String username, String password) throws ConnectionException {
        mTraderData.Init();
        // With no client yet, the URL comes from the current TraderSetting path setting instead of
        // setServerUrl.
        if (mTcpClient == null) {
            PathSetting path = TraderSetting.getPathSetting();
            mTcpClient = new TcpClient(path.getUrl());
        }

        // An open connection is closed before start, so a repeated login always talks over a newly
        // started connection.
        if (mTcpClient.isConnected()) {
            mTcpClient.close();
        }
        mTcpClient.start();

        Log.d("MY_DEBUG", "Attempt to Login " + username + " ...");
        LoginInfo loginInfo = new LoginInfo(username, password);
        mTraderData.getCustomer().setLoginInfo(loginInfo);
        // Version is filled before prepareLogin and the request are built from loginInfo, so both
        // see the language string.
        loginInfo.version = getLanguageString();
        OutputStream ops = mTcpClient.getOutputStream();
        LoginRequest login = new LoginRequest(ops, loginInfo);
        loginInfo.prepareLogin(login);

        // The flag is raised before onLogin starts because that loop exits at once when the flag
        // is false. The receive thread is what hands replies to waiting signals, so it must be
        // running before login.onRequest sends.
        setOnLoginFlag(true);
        Log.d("MY_DEBUG", "start on Listener of Login server");
        onLogin();

        login.onRequest();
        // Default-account path: used only when the customer has a default account and needs no
        // activation. Otherwise the first selectable account is used.
        if (mTraderData.getCustomer().isDefAccount()
                && !mTraderData.getCustomer().needActiveCustomer()) {
            CustomerSetting setting = mTraderData.getCustomer().setting;
            // getDefaultAccount() is used as an index into SelectableAccounts, and the chosen
            // account's Id becomes the string accountId sent with later requests.
            loginInfo.accountId = setting.SelectableAccounts.get(
                    setting.getDefaultAccount()).Id.toString();
            // The settings update is sent only when the customer setting says that account needs
            // it; the string ID is parsed back with UUID.fromString, which throws on a malformed
            // value.
            if (mTraderData.getCustomer().getSetting().isNeedUpdateAccountSetting(UUID.fromString(loginInfo.accountId))) {
                UpdateAccountSetting(loginInfo);
            }
            // When the update reports failure, a ConnectionException carrying
            // FailedToUpdateAccountSetting is thrown and Init is never reached; the login flag
            // stays set.
            if (loginInfo.isUpdateAccountSettingSuccess()) {
                Init(loginInfo);
                // Accounts needing SMS verification keep the flag on, so the onLogin loop keeps
                // delivering replies during verification.
                if (!mTraderData.getAccount().isNeedSMSVerify()) {
                    setOnLoginFlag(false);
                }
            } else {
                throw new ConnectionException("login UpdateAccountSettingFailed", R.string.FailedToUpdateAccountSetting);
            }
            // Reached only when no exception was thrown, so a failed settings update leaves the
            // first-login setting unchanged.
            setting.setFirstLoginSetting(false);
        } else {
            // Non-default path: reads the setting through the application-held Trader. Index 0
            // throws IndexOutOfBoundsException when SelectableAccounts is empty, and the login
            // flag is not cleared here.
            CustomerSetting setting = TraderApplication.getTrader().getTraderData().getCustomer().setting;
            loginInfo.accountId = setting.SelectableAccounts.get(0).Id.toString();
            Init(loginInfo);
        }
    }

    /**
     * Sends the account-settings update for loginInfo, then rebuilds the account, quote,
     * working-order and position models through prepareMainData.
     */
    public void UpdateAccountSetting(LoginInfo loginInfo) throws ConnectionException {
        Log.d("Trader", " UpdateAccountSetting(LoginInfo loginInfo) ");
        OutputStream ops = mTcpClient.getOutputStream();
        UpdateAccountsSetting updateRequest = new UpdateAccountsSetting(ops, loginInfo);
        updateRequest.onRequest();
        prepareMainData();
    }


    /**
     * Loads initial account data for loginInfo and resets the local models. The quotation-server
     * threads start only when both the global setting and the client enable the quotation server.
     */
    public void Init(LoginInfo loginInfo) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        GetInitData getInitData;
        getInitData = new GetInitData(ops, loginInfo);
        getInitData.onRequest();
        // Runs after GetInitData so the models are rebuilt from the data just received.
        prepareMainData();
        if (TraderSetting.IS_QuotationServerEnable() && mTcpClient.IsUseQuotationServer()) {
            startQuotionServerDataProcess(loginInfo);
        }
        Log.d("Trader", " Init(LoginInfo loginInfo) ");
    }

    /**
     * Sends the notify-login request at most once per LoginInfo state, on its own thread; errors
     * are logged, not thrown, so the declared ConnectionException never escapes this body.
     */
    public void NotifyLogin() throws ConnectionException {
        final LoginInfo loginInfo = mTraderData.getCustomer().getLoginInfo();
        if (!loginInfo.isNotifyLogin()) {
            // Sending from a separate thread keeps the caller, typically the UI thread, from
            // blocking on the network.
            Thread th = new Thread() {
                public void run() {
                    try {
                        SampleRequest sq = SampleRequest.NotifyLoginRequest(loginInfo);
                        sq.onRequest();
                        Log.d("Trader", " NotifyLogin()");
                    } catch (Exception e) {
                        Log.e("Trader", " NotifyLogin()", e);
                    }
                }
            };
            th.start();
        }

    }

    /**
     * Sends the chart request synchronously on the caller's thread; failures come back as
     * ConnectionException.
     */
    public void GetChartData(ChartDataInfo info) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        GetChartDataRequest request = new GetChartDataRequest(ops, info);
        request.onRequest();
    }


    /**
     * Re-initialises the account, quotes, working orders and position groups and drops queued work
     * messages. It runs after every request that reloads account data so stale views of the
     * previous account are not mixed with new data.
     */
    private void prepareMainData() {
        mTraderData.getAccount().Init();
        mTraderData.getQuotes().Init();
        mTraderData.getWorkings().Init();
        mTraderData.getMsgQueue().clearWorkMsg();
        mTraderData.getmPositionsGroup().InitData();
    }


    /**
     * A null order is ignored. The order travels through TraderData rather than Intent extras, so
     * NewOrderActivity must read it from getNewOrder-side state after starting.
     */
    public void startNewOrderActivity(Context context, MakeOrder newOrder) {
        if (newOrder != null) {
            mTraderData.setNewOrder(newOrder);
            Intent intent = new Intent(context, NewOrderActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Stores the order in TraderData for the activity to pick up, then starts it through the
     * shared ActivityControl, which is null until Init() has run.
     */
    public void startBOOrderActivity(Context context, MakeBOOrder newOrder) {
        if (newOrder != null) {
            mTraderData.setNewBOOrder(newOrder);
            TraderApplication.getTrader().getActCtl().startAct(context, context, BOOrderActivity.class);
        }
    }

    public void createDQCloseOrders(Context context, MakeOrder newOrder) {
        // The cast requires a FragmentActivity; any other Context throws ClassCastException.
        CloseOrderActivity.showDialog((FragmentActivity) context, newOrder);
    }

    /**
     * Places an order on a background thread and reports progress by posting NewOrderController
     * messages to handle. Quote-required orders first run a quote round and wait for a price; then
     * the placing instruction is sent and the commit order records result text. Every run that
     * gets past reading the time format ends with setResultState(false, true), updateNotifyMsg and
     * a final MSG_PLACING, whether the order succeeded or failed.
     */
    public void submitNewOrder(final MakeOrder newOrder, final Handler handle) {
        Thread th = new Thread() {

            public void run() {
                try {
                    place();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            private void place() throws Exception {
                // Read outside the inner try, so a missing account or setting throws straight out
                // of place() and is only printed by run(), with no message shown to the user.
                String timeFormat = TraderApplication.getTrader().getAccount().getSettings().getTimeOptionFormat(false);
                String msgTime;
                try {
                    OutputStream ops = mTcpClient.getOutputStream();

                    PlacingInstruction placeInfo = newOrder.createPlacingInstruction();
                    // Quote round: only for orders that say a quote is required; other orders go
                    // straight to placing.
                    if (newOrder.checkIsQuoteRequired()) {
                        msgTime = TraderFunc.getTime(TimeHelper.getServerTimeInstance(), timeFormat);
                        newOrder.getCommitOrder().addShowMessage(msgTime, getString(R.string.PlacingConfirmation_InQuoting));
                        handle.sendMessage(handle.obtainMessage(NewOrderController.MSG_PLACING));

                        // The account holds a single shared QuoteAnswer. It is set to WAITING
                        // before the request goes out, so the state checked after the wait
                        // reflects only this round.
                        QuoteAnswer answer = TraderApplication.getTrader().getTraderData().getAccount().getQuoteAnswer();
                        answer.setQuoteState(QuoteAnswer.STATE_WAITING);
                        QuoteInfo quoteInfo = new QuoteInfo();
                        quoteInfo.setQuote(newOrder);
                        // The quote is sent on its own thread while this thread blocks in
                        // waitAnswer below.
                        doQuoteRequest(quoteInfo);
                        try {
                            // QuoteTimeout is in seconds; for example 30 becomes a 30000 ms wait.
                            // An interrupt is printed and treated like a finished wait.
                            answer.waitAnswer(quoteInfo.QuoteTimeout * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Still WAITING after the wait means no answer came in time. The state
                        // becomes TIMEOUT and the order stops with the quote-timeout message.
                        if (answer.getQuoteState() == QuoteAnswer.STATE_WAITING) {
                            answer.setQuoteState(QuoteAnswer.STATE_TIMEOUT);
                            throw new ConnectionException("TimeOut", R.string.PlacingConfirmation_QuoteRequestTimeout);
                        }
                        // With the DQ shortcut, either an accepted or a quoted answer supplies the
                        // price and placing goes on at once with no second wait.
                        if (newOrder.isDQShortCutEnable()) {
                            if (answer.getQuoteState() == QuoteAnswer.STATE_ACCEPTED
                                    || answer.getQuoteState() == QuoteAnswer.STATE_QUOTED) {
                                newOrder.getCommitOrder().setFromQuoteAnswer(answer);
                            } else {
                                throw new ConnectionException("cancled", R.string.TransactionError_PriceIsOutOfDate);
                            }
                        } else {
                            // Without the shortcut the answer must be QUOTED. MSG_QUOTED then lets
                            // the UI show the price, and the thread waits with no timeout for the
                            // next answer state.
                            if (answer.getQuoteState() == QuoteAnswer.STATE_QUOTED) {
                                newOrder.getCommitOrder().setFromQuoteAnswer(answer);
                            } else {
                                throw new ConnectionException("cancled", R.string.TransactionError_PriceIsOutOfDate);
                            }
                            handle.sendMessage(handle.obtainMessage(NewOrderController.MSG_QUOTED));
                            try {
                                answer.waitAnswer();
                            } catch (InterruptedException e) {
                            }
                            // After the second wait, ACCEPTED takes the price, CANCELED stops with
                            // the canceled title, and any other state stops with the
                            // price-out-of-date message.
                            if (answer.getQuoteState() == QuoteAnswer.STATE_ACCEPTED) {
                                newOrder.getCommitOrder().setFromQuoteAnswer(answer);
                            } else if (answer.getQuoteState() == QuoteAnswer.STATE_CANCELED) {
                                throw new ConnectionException("cancled", R.string.CanceledPhaseTitle);
                            } else {
                                throw new ConnectionException("priceChange", R.string.TransactionError_PriceIsOutOfDate);
                            }
                        }
                    }

                    // request placing
                    msgTime = TraderFunc.getTime(TimeHelper.getServerTimeInstance(), timeFormat);
                    // Pair close builds the instruction from the whole order, passing false, and
                    // shows every confirmation line; otherwise it is built from the commit order
                    // with one confirmation line.
                    if (newOrder.closeOrders.isPairClose()) {
                        placeInfo.setPlace(newOrder, false);
                        ArrayList<String> list = newOrder.getSubmitConfirmMsgArrays();
                        for (int i = 0; i < list.size(); i++)
                            newOrder.getCommitOrder().addShowMessage(msgTime, list.get(i));
                        handle.sendMessage(handle.obtainMessage(NewOrderController.MSG_PLACING));
                    } else {
                        placeInfo.setPlace(newOrder.getCommitOrder());
                        newOrder.getCommitOrder().addShowMessage(msgTime, newOrder.getSubmitConfirmMsg(false));
                    }
                    handle.sendMessage(handle.obtainMessage(NewOrderController.MSG_PLACING));

                    PlaceRequest place = new PlaceRequest(ops, placeInfo);
                    // The request is attached to the commit order before it is sent, so the commit
                    // order can refer to it while the send is in progress.
                    newOrder.getCommitOrder().setPlaceRequest(place);
                    // The DQ timeout message is queued before the send so it still fires after
                    // NORMAL_DQWAITING_TIMEOUT even if onRequest blocks for a long time.
                    if (newOrder.isDQ()) {
                        handle.sendMessageDelayed(handle.obtainMessage(NewOrderController.MSG_DQ_TIMEOUT),
                                TraderPreferences.NORMAL_DQWAITING_TIMEOUT);
                    }
                    place.onRequest();
                    // The first setResultState argument is true only for DQ orders; both cases
                    // pass true as the second.
                    if (!newOrder.isDQ()) {
                        newOrder.getCommitOrder().setResultState(false, true);
                    } else {
                        newOrder.getCommitOrder().setResultState(true, true);
                    }
                    handle.sendMessage(handle.obtainMessage(NewOrderController.MSG_PLACING));

                    // The commit order takes its result from placeInfo, then
                    // checkPlaceOrderStateFinished gets the handler for any further progress
                    // messages.
                    newOrder.getCommitOrder().setResult(placeInfo);
                    handle.sendMessage(handle.obtainMessage(NewOrderController.MSG_PLACING));
                    newOrder.getCommitOrder().checkPlaceOrderStateFinished(placeInfo, handle);

                    TraderLog.d("Trader", "submitNewOrder on submit finish");
                } catch (ConnectionException e) {
                    // A positive string resource ID from the exception is shown as is; zero or a
                    // negative value falls back to the generic communication-retry text.
                    int resID = e.getMessageStringId();
                    msgTime = TraderFunc.getTime(TimeHelper.getServerTimeInstance(), timeFormat);
                    if (resID > 0) {
                        newOrder.getCommitOrder().addShowMessage(msgTime, TraderFunc.getResString(resID));
                    } else {
                        newOrder.getCommitOrder().addShowMessage(msgTime, TraderFunc.getResString(R.string.CommunicationErrorPlsRetry));
                    }
                    TraderLog.e("Trader", "submitNewOrder error!");
                    e.printStackTrace();
                } catch (Exception e) {
                    // Any other exception is shown to the user as the transaction-not-exists
                    // message and logged with its stack trace.
                    msgTime = TraderFunc.getTime(TimeHelper.getServerTimeInstance(), timeFormat);
                    newOrder.getCommitOrder().addShowMessage(msgTime, TraderFunc.getResString(R.string.TransactionError_TransactionNotExists));
                    TraderLog.e("Trader", "submitNewOrder error!", e);
                }
                newOrder.getCommitOrder().setResultState(false, true);
                newOrder.getPlacingInstruction().updateNotifyMsg();
                handle.sendMessage(handle.obtainMessage(NewOrderController.MSG_PLACING));
            }
        };
        // State 0 means not yet submitted. Moving it to 1 under the order's lock lets only the
        // first of several concurrent calls start the thread; later calls return without doing
        // anything.
        boolean needstart = false;
        synchronized (newOrder) {
            if (newOrder.getOrderState() == 0) {
                newOrder.setOrderState(1);
                needstart = true;
            }
        }
        if (needstart) {
            th.start();
        }
    }

    /**
     * Sends the quote request without waiting. A failure is only printed, so a waiting
     * submitNewOrder sees it as a quote timeout.
     */
    public void doQuoteRequest(final QuoteInfo quoteInfo) {

        Thread th = new Thread() {
            public void run() {
                try {
                    OutputStream ops = mTcpClient.getOutputStream();
                    QuoteRequest quote = new QuoteRequest(ops, quoteInfo);
                    quote.onRequest();

                } catch (ConnectionException e) {
                    e.printStackTrace();
                }

            }
        };
        th.start();
    }

    /**
     * Sends the modify request synchronously; a send failure is thrown to the caller.
     */
    public void submitModifyOrder(WorkmodifyController.WorkModifiy workModify, Handler handle)
            throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        ModifyOrderRequest modifyRequest = new ModifyOrderRequest(ops, workModify);
        modifyRequest.onRequest();

    }

    /**
     * Sends the order query built from searchData on the caller's thread.
     */
    public void submitQueryOrder(SearchData searchData)
            throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        QueryOrderRequest queryRequest = new QueryOrderRequest(ops, searchData);
        queryRequest.onRequest();
    }

    /**
     * Sends the instrument-list update synchronously.
     */
    public void setInstrumentList(InstruementInfo info) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        UpdateInstrumentSetting setInstrumentsRequest = new UpdateInstrumentSetting(ops, info);
        setInstrumentsRequest.onRequest();
    }

    /**
     * Sends the customer's password-change info held in TraderData; the caller must have filled
     * getPWInfo beforehand.
     */
    public void updatePassword() throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        UpdatePasswordRequest request = new UpdatePasswordRequest(ops, mTraderData.getCustomer().getPWInfo());
        request.onRequest();
    }

    /**
     * Uses the same password request class, but with the customer's telephone-PIN info.
     */
    public void changeTelephonePin() throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        UpdatePasswordRequest request = new UpdatePasswordRequest(ops, mTraderData.getCustomer().getTelephonePinInfo());
        request.onRequest();
    }

    /**
     * Clear and cancel of a working order both send synchronously and use the same WorkOrderInfo
     * type.
     */
    public void clearWorkOrder(WorkOrderInfo info) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        ClearOrderRequest clearOrderRequest = new ClearOrderRequest(ops, info);
        clearOrderRequest.onRequest();
    }

    public void CancelWorkOrder(WorkOrderInfo info) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        CancelOrderRequest cancelOrderRequest = new CancelOrderRequest(ops, info);
        cancelOrderRequest.onRequest();
    }

    /**
     * Sends the margin-PIN check synchronously.
     */
    public void VerifyMarginPin(VerifyMarginPinInfo verifyMarginPinInfo) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        VerifyMarginPin request = new VerifyMarginPin(ops, verifyMarginPinInfo);
        request.onRequest();
    }

    /**
     * Sends a payment instruction on the caller's thread.
     */
    public void paymentInstruction(PaymentInfo paymentInfo) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        PaymentInstructionRequest payRequest = new PaymentInstructionRequest(ops, paymentInfo);
        payRequest.onRequest();
    }

    /**
     * Sends a bank-account edit as an apply request.
     */
    public void BankAccountEdit(AccountBankSetting.BankAccountSubmitInfo submitInfo) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        ApplyRequest applyRequest = new ApplyRequest(ops, submitInfo);
        applyRequest.onRequest();
    }

    /**
     * Places a BO order on a background thread and reports through controller messages. A missing
     * error code or a non-OK result gives MSG_FAILED. An OK result polls for the placed order,
     * then sends MSG_PLACED and, if the order is already canceled or executed, a second message
     * for that phase. Any exception also ends with MSG_FAILED.
     */
    public void SubmitBOOrder(final MakeBOOrder newBOOrder, final BOOrderController controller) {
        Thread th = new Thread() {
            public void run() {
                try {
                    OutputStream ops = mTcpClient.getOutputStream();
                    PlacingInstruction placingInstruction = newBOOrder.createPlacingInstruction();
                    PlaceRequest request = new PlaceRequest(ops, placingInstruction);
                    request.onRequest();
                    if (placingInstruction.getResultErrorCode() == null) {
                        controller.sendMessage(BOOrderController.MSG_FAILED);
                    } else {
                        if (placingInstruction.getResultErrorCode().isResultOk()) {
                            // Polls every 100 ms for at most 60000 ms, which is 600 checks; the
                            // loop ends early as soon as the placed order appears.
                            long timeCount = 60 * 1000;
                            while (timeCount > 0
                                    && newBOOrder.getPlacedBOOrder(placingInstruction) == null) {
                                Thread.sleep(100);
                                timeCount -= 100;
                            }
                            BOOrder boOrder = newBOOrder.getPlacedBOOrder(placingInstruction);
                            // The order is looked up once more after the loop. Still null means
                            // the minute ran out, so the controller gets MSG_FAILED.
                            if (boOrder == null) {
                                controller.sendMessage(BOOrderController.MSG_FAILED);
                                return;
                            } else {
                                controller.sendMessage(BOOrderController.MSG_PLACED);
                                // Only canceled and executed phases get an extra message; any
                                // other phase stops after MSG_PLACED.
                                if (boOrder.getPhase() == TraderEnums.Phase.Canceled) {
                                    controller.sendMessage(BOOrderController.MSG_CANCELED);
                                } else if (boOrder.getPhase() == TraderEnums.Phase.Executed) {
                                    controller.sendMessage(BOOrderController.MSG_EXECUTED);
                                }
                            }
                        } else {
                            controller.sendMessage(BOOrderController.MSG_FAILED);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    controller.sendMessage(BOOrderController.MSG_FAILED);
                }
            }
        };
        th.start();

    }

    /**
     * Sends the log record on a new thread and only logs failures, so the declared
     * ConnectionException is never thrown from this body.
     */
    public void SaveLog(final LogInfo info) throws ConnectionException {

        Thread th = new Thread() {
            public void run() {
                try {
                    OutputStream ops = mTcpClient.getOutputStream();
                    LogRequest request = new LogRequest(ops, info);
                    request.onRequest();
                } catch (Exception e) {
                    Log.e("SaveLog", e.getMessage(), e);
                }
            }
        };
        th.start();
    }

    /**
     * Starts the login-time receive thread. It reads packets while the login flag is true and
     * stops when the flag is cleared or a ConnectionException occurs.
     */
    public void onLogin() {

        Thread th = new Thread() {
            public void run() {

                Log.i("Trader", "onLogin run...");
                while (isOnLoginFlag()) {
                    try {
                        onLoginDataReceived();
                    } catch (ConnectionException e) {

                        Log.e("MY_DEBUG", "ConnectionException:", e);

                        // On a connection error it posts public message 10006 with the
                        // disconnection action, then wakes every waiting signal so requests
                        // blocked on replies do not hang.
                        String action = TraderPreferences.ACTION_NAME_DISCONNECTION;
                        TraderFunc.sendPublicMessage(10006, action);
                        SignalContainer.Default.NotifyAllSignalObject();
                        break;
                    }
                }
                Log.i("MY_DEBUG", "onLogin stop");
            }
        };
        th.start();

    }

    /**
     * Reads one batch of packets during login and hands each BResult to the signal registered
     * under its invoke ID. Results with no registered signal are dropped, and command packets are
     * ignored at this stage. Receiving also stamps the heartbeat I/O time.
     */
    private void onLoginDataReceived() throws ConnectionUnavailableException, ConnectionException  {
        if (mTcpClient.isConnectionUnavailable()) {
            // An unavailable client is reported with the Kickout string ID, the same marker
            // onServer checks to broadcast a disconnection.
            throw new ConnectionUnavailableException("!mTcpClient.isConnected()", R.string.Kickout);
        }

        PackageHead head = new PackageHead();
        List<Object> myList = mTcpClient.ReceiveData(head);
        HeartbeatRequest.HeartbeatHelper.setLastIOTime();

        for (int i = 0; i < myList.size(); i++) {

            Object item = myList.get(i);
            if (item instanceof BResult) {
                UUID invokeID = ((BResult) item).getinvokeID();
                SignalObject signal = SignalContainer.Default.get(invokeID.toString());
                if (signal != null) {
                    // notify requires holding the signal's monitor. The result is stored before
                    // notify so the woken waiter sees it, and the entry is removed so a repeated
                    // reply with the same ID finds no signal.
                    synchronized (signal) {
                        signal.setResultNode(((BResult) item).getResultNode());
                        signal.notify();
                        SignalContainer.Default.remove(invokeID.toString());
                        Log.i("MY_DEBUG", "signal.notify()" + invokeID.toString());
                    }
                }
            }
        }
    }

    /**
     * Runs the main receive loop on its own thread until it decides to stop. While the login flag
     * is true, a ConnectionException is ignored and reading resumes. Afterwards a kick-out
     * broadcasts a disconnection and stops. Other errors ask recoverConnection; if a recovery is
     * running the thread blocks in wait_Recover until recoverConnectionProcess wakes it, then
     * reads again, and otherwise it stops.
     */
    public void onServer(final ITraderService traderService) {
        Thread th = new Thread() {
            public void run() {
                Log.i("Trader", "onServer run...");
                while (true) {
                    try {
                        onServerDataReceived();
                        Log.i("Trader", "onServerDataReceived() finish");
                    } catch (ConnectionException e) {
                        TraderLog.w("TCP_Recover", "onServer onServerDataReceived ConnectionException.", e);
                        if (!isOnLoginFlag()) { //判断是否登录成功
                            boolean isRecovering = false;
                            if (e.getMessageStringId() == R.string.Kickout) {
                                sendDisconnectionMessage(); //被踢掉发送断开广播
                            } else {
                                isRecovering = recoverConnection();
                                if (isRecovering) {
                                    Log.w("Trader", "threadQuotationSeverDataReceived Recovering ! getAppState = " + AppControl.getAppState());
                                    mTcpClient.wait_Recover(); //恢复连接
                                    continue;
                                } else { //不是恢复状态，退出
                                    Log.w("Trader", "Not Recover, break! getAppState = " + AppControl.getAppState());
                                }
                            }
                            Log.i("Trader", "onServer stop");
                            break;
                        }
                    }
                }
            }
        };
        th.start();
    }

    /**
     * The message text is only logged; the broadcast is the same for every caller.
     */
    public void sendDisconnectIntent(String message) {
        Log.i("Trader", "sendDisconnectIntent() message = " + message);
        sendDisconnectionMessage();
    }

    /**
     * Broadcasts an Intent carrying the disconnection action through the application context; no
     * extras are attached.
     */
    private void sendDisconnectionMessage() {
        Log.i("Trader", "onDisconnection()");
        String action = TraderPreferences.ACTION_NAME_DISCONNECTION;
        Intent mIntent = new Intent(action);
        mAppContext.sendBroadcast(mIntent);
    }

    /**
     * Handles one batch from the main connection. Results with an invoke ID wake their waiting
     * signal, and results without one are treated as pushed data, of which only ChartData is
     * handled. Command packets go to onCommand.
     */
    private void onServerDataReceived() throws ConnectionException {
        if (mTcpClient.isConnectionUnavailable()) {
            throw new ConnectionUnavailableException("!mTcpClient.isConnected()", R.string.Kickout);
        }

        PackageHead head = new PackageHead();
        List<Object> myList = mTcpClient.ReceiveData(head);
        HeartbeatRequest.HeartbeatHelper.setLastIOTime();

        for (int i = 0; i < myList.size(); i++) {
            Object item = myList.get(i);
            if (item instanceof BResult) {
                UUID invokeID = ((BResult) item).getinvokeID();
                if (invokeID == null) {
                    // Pushed chart data updates both the main and the placing chart managers when
                    // each exists; a parse or update error is logged and the rest of the batch
                    // still runs.
                    if (BResult.getContextNode(((BResult) item).getResultNode(), "ChartData") != null) {
                        try {

                            BResult bResult = (BResult) item;
                            ChartDataInfo chartResult = ChartDataManager.parserChartResult(bResult.getResultNode());
                            ChartDataManager chartDataManager = mTraderData.getChartDataManager();
                            if (chartDataManager != null) {
                                chartDataManager.updateChartData(chartResult);
                            }
                            chartDataManager = mTraderData.getPlaceChartDataManager();
                            if (chartDataManager != null)
                                chartDataManager.updateChartData(chartResult);

                        } catch (Exception e) {
                            Log.w("Trader", "ChartData", e);
                        }

                    }
                } else {
                    SignalObject signal = SignalContainer.Default.get(invokeID.toString());
                    if (signal != null) {
                        synchronized (signal) {
                            signal.setResultNode(((BResult) item).getResultNode());
                            signal.notify();
                            SignalContainer.Default.remove(invokeID.toString());
                            Log.i("MY_DEBUG", "signal.notify()" + invokeID.toString());
                        }
                    }
                }
            } else if (item instanceof BCommand) {
                onCommand((BCommand) item);
            } else if (item instanceof ChartDataInfo) {
                try {
                    TraderApplication
                            .getTrader()
                            .getTraderData()
                            .getChartDataManager()
                            .getChartDataInfo()
                            .parserXml(((BResult) item).getResultNode());

                } catch (Exception e) {
                    Log.e("Trader", "ChartDataInfo", e);
                }
            }
        }
    }

    /**
     * Starts two threads for the quotation server. One logs in with retries, and the other reads
     * quotation packets. Both stop when isStopQuotationServerProcess is set, which stopConnect and
     * the reader itself can do. Clearing the flag first lets a new session restart the threads
     * after an earlier stop.
     */
    private void startQuotionServerDataProcess(final LoginInfo loginInfo) {
        Log.i("Trader", "startQuotionServerDataProcess Begin");
        synchronized (this) {
            this.isStopQuotationServerProcess = false;
        }
        Thread threadLogin = new Thread() {
            public void run() {
                // Login gives up after the fourth failure. Failures 1 to 3 each wait 3000 ms, and
                // failure 4 makes timeCount 4, which is greater than 3, so a disconnection is
                // broadcast. An interrupt during the wait is logged and retried without counting.
                int timeCount = 0;
                while (true) {
                    try {
                        if (isStopQuotationServerProcess) {
                            break;
                        } else {
                            if (onQuotationSeverLogin(loginInfo)) {
                                Log.i("Trader", "onQuotationSeverLogin Success");
                                break;
                            } else {
                                timeCount++;
                                Log.i("Trader", "onQuotationSeverLogin Failed Count:" + timeCount);
                                if (timeCount > 3) {
                                    sendDisconnectionMessage();
                                    break;
                                } else {
                                    Thread.sleep(3000);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("Trader", "threadLogin Error.", ex);
                    }
                }
            }
        };
        threadLogin.start();

        Thread threadQuotationSeverDataReceived = new Thread() {
            public void run() {
                Log.i("Trader", "startQuotionServerDataProcess run...");
                while (true) {
                    try {
                        if (isStopQuotationServerProcess) {
                            break;
                        } else {
                            // If the client no longer uses the quotation server, the reader sets
                            // the stop flag, which also halts the login thread at its next check.
                            if (!mTcpClient.IsUseQuotationServer()) {
                                stopQuotionServerDataProcess(); //退出接收
                                break;
                            } else {
                                // An unavailable quotation connection is reset first; only a
                                // failed reset ends the session with a disconnection broadcast.
                                if (mTcpClient.isQuotationConnectionUnavailable()) {
                                    if (!mTcpClient.resetQuotationConnection()) {
                                        sendDisconnectionMessage(); //已经尝试失败，发送退出广播
                                        break;
                                    }
                                } else {
                                    onQuotationSeverDataReceived();
                                    Log.i("Trader", "threadQuotationSeverDataReceived() finish");
                                }
                            }
                        }
                    } catch (ConnectionException e) {
                        TraderLog.w("Trader", "threadQuotationSeverDataReceived ConnectionException.");
                        // Kick-out ends the reader with a broadcast. During login other errors
                        // just loop again, and afterwards recovery follows the same pattern as
                        // onServer.
                        if (e.getMessageStringId() == R.string.Kickout) {
                            sendDisconnectionMessage(); //发送被踢广播
                            break;
                        } else {
                            if (isOnLoginFlag()) {
                                continue; //返回到登录界面，不做Recover
                            }
                            boolean isRecovering = false;
                            if (e.getMessageStringId() == R.string.Kickout) {
                                sendDisconnectionMessage();
                                break;
                            } else {
                                isRecovering = recoverConnection();
                                if (isRecovering) {
                                    Log.w("Trader", "threadQuotationSeverDataReceived Recovering ! getAppState = " + AppControl.getAppState());
                                    mTcpClient.wait_Recover();
                                    continue;
                                } else { //不是恢复状态，退出
                                    Log.w("Trader", "threadQuotationSeverDataReceived Not Recover, break! getAppState = " + AppControl.getAppState());
                                    break;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        TraderLog.w("Trader", "threadQuotationSeverDataReceived exception.");
                        sendDisconnectionMessage();
                        break;
                    }
                }

                Log.i("Trader", "startQuotionServerDataProcess finish.");
            }
        };
        threadQuotationSeverDataReceived.start();

        Log.i("Trader", "startQuotionServerDataProcess End.");
    }

    /**
     * Volatile and checked at the top of each loop pass, so the threads notice a stop only between
     * reads, not during a blocking receive.
     */
    private volatile boolean isStopQuotationServerProcess = false;

    private void stopQuotionServerDataProcess() {
        synchronized (this) {
            this.isStopQuotationServerProcess = true;
        }
    }

    /**
     * Clears the authenticated flag before sending, so the returned value reflects only this
     * attempt; any exception gives false.
     */
    private boolean onQuotationSeverLogin(LoginInfo loginInfo) {
        boolean result = false;
        try {
            QuotationClient client = getAccount().getQuotationClientInfo();
            client.setAuthenticated(false);
            QuotationServerRequest loginRequest = QuotationServerRequest.loginForQuotationServer(loginInfo, client);
            loginRequest.onRequest();
            result = client.isAuthenticated();
        } catch (Exception ex) {
            Log.e("Trader", "onQuotationSeverLogin Error.", ex);
        }
        return result;
    }

    /**
     * Reads from the quotation connection with ReceiveData_Q and stamps the quotation heartbeat
     * time. Results without an invoke ID are skipped, and commands share onCommand with the main
     * loop.
     */
    private void onQuotationSeverDataReceived() throws ConnectionException {
        PackageHead head = new PackageHead();
        List<Object> myList = mTcpClient.ReceiveData_Q(head);
        Log.d("Trader", "onQuotationSeverDataReceived() Package Size: " + myList.size());
        QuotationServerRequest.HeartbeatHelper.setLastIOTime();
        for (int i = 0; i < myList.size(); i++) {
            Object item = myList.get(i);
            if (item instanceof BResult) {
                UUID invokeID = ((BResult) item).getinvokeID();
                if (invokeID != null) {
                    SignalObject signal = SignalContainer.Default.get(invokeID.toString());
                    if (signal != null) {
                        synchronized (signal) {
                            signal.setResultNode(((BResult) item).getResultNode());
                            signal.notify();
                            SignalContainer.Default.remove(invokeID.toString());
                            Log.i("MY_DEBUG", "signal.notify()" + invokeID.toString());
                        }
                    }
                }
            } else if (item instanceof BCommand) {
                onCommand((BCommand) item);
            }
        }
    }

    /**
     * Marks recovery as begun, sets both connection statuses to Recovering and resets heartbeat
     * times so the heartbeat check does not time out mid-recovery. Then, on a thread, it retries
     * once a second until both statuses are Normall, the recover state becomes Recover_Failed, or
     * _TcpRecoverTimeout runs out. The outcome is published as public message 10021 or 10022.
     */
    private void recoverConnectionProcess() {
        AppControl.setRecoverState(AppControl.Recover_Begin);
        mTcpClient.setQuotationStatus(EnumFlags.TcpStatus.Recovering);
        mTcpClient.setTcpStatus(EnumFlags.TcpStatus.Recovering);
        HeartbeatRequest.HeartbeatHelper.resetLastIOTime();
        if (mTcpClient.IsUseQuotationServer()) {
            QuotationServerRequest.HeartbeatHelper.resetLastIOTime();
        }
        Thread th = new Thread() {
            public void run() {
                long timeStart = System.currentTimeMillis();
                long timeNow = timeStart;
                while (timeNow < timeStart + TcpClient._TcpRecoverTimeout) {
                    try {
                        // Each pass waits 1000 ms, restarts the client and wakes receive threads
                        // blocked in wait_Recover before sending the recover requests.
                        Thread.sleep(1000);
                        if (mTcpClient != null) {
                            mTcpClient.recoverStart();
                            mTcpClient.notifyAll_Recover();

                            AppControl.setRecoverState(AppControl.Recover_Processing);
                            CustomerSetting setting = getSettings();
                            SampleRequest sq = SampleRequest.recoverRequest(setting);
                            sq.onRequest();

                            // Without a quotation server the quotation status is set to Normall
                            // directly, so only the main status decides success.
                            if (mTcpClient.IsUseQuotationServer()) {
                                QuotationServerRequest qsq = QuotationServerRequest.createRecoverRequest(setting);
                                qsq.onRequest();
                            } else {
                                mTcpClient.setQuotationStatus(EnumFlags.TcpStatus.Normall);
                            }
                        } else {
                            TraderLog.d("TCP_Recover", "recoverConnectionProcess() mTcpClient == null");
                        }
                    } catch (Exception ex) {
                        TraderLog.e("TCP_Recover", "recoverConnection", ex);
                        timeNow = System.currentTimeMillis();
                        continue;
                    }
                    if ((mTcpClient.getTcpStatus() == EnumFlags.TcpStatus.Normall)
                            && (mTcpClient.getQuotationStatus() == EnumFlags.TcpStatus.Normall)) {
                        break;
                    } else if (AppControl.getRecoverState() == AppControl.Recover_Failed) {
                        TraderLog.d("TCP_Recover", "recoverConnectionProcess() Recover_Failed, set TcpStatus Unavailable");
                        mTcpClient.setTcpStatus(EnumFlags.TcpStatus.Unavailable);
                        break;
                    } else {
                        timeNow = System.currentTimeMillis();
                    }
                }

                // Success needs both statuses Normall; anything else, including a timeout, marks
                // the client Unavailable and the recovery failed.
                if ((mTcpClient.getTcpStatus() == EnumFlags.TcpStatus.Normall) && (mTcpClient.getQuotationStatus() == EnumFlags.TcpStatus.Normall)) {
                    AppControl.setRecoverState(AppControl.Recover_Success);
                    TraderFunc.sendPublicMessage(10021, "MSG_RECOVERSUCCESS");
                    TraderLog.d("TCP_Recover", "recoverConnection Recover Success.");
                } else {
                    mTcpClient.setTcpStatus(EnumFlags.TcpStatus.Unavailable);
                    AppControl.setRecoverState(AppControl.Recover_Failed);
                    TraderFunc.sendPublicMessage(10022, "MSG_RECOVERFAILED");
                    TraderLog.d("TCP_Recover", "recoverConnection RecoverFailed.");
                }

                TraderLog.d("TCP_Recover", "recoverConnection Thread end");
            }
        };
        th.start();

    }

    /**
     * Decides what a receive thread does after a connection error. True means a recovery has just
     * started or is running and the caller should wait; false means the session is ending or no
     * one is logged in. With recovery disabled it only broadcasts a disconnection.
     */
    public boolean recoverConnection() {
        TraderLog.d("TCP_Recover", "checkConnection()");
        boolean isRecovering = false;
        if (!TraderSetting.IS_RecoverEnable()) {
            TraderLog.d("TCP_Recover", "NOT  NewLoginMode");
            sendDisconnectionMessage();
        } else {
            if (AppControl.getAppState() == AppControl.APP_NORMAL) {
                // Locking the client serialises concurrent failures. recoverConnectionProcess sets
                // Recover_Begin before the lock is released, so when both receive threads fail
                // together, the second sees Begin and waits instead of starting another recovery.
                synchronized (mTcpClient) {
                    mTcpClient.getTcpStatus();
                    if (AppControl.getRecoverState() == AppControl.Recover_None) { //第一次检测到掉线信号
                        TraderLog.d("TCP_Recover", "recoverConnection Begin...(TcpStatus.Normall)");
                        TraderFunc.sendPublicMessage(10019, "MSG_RECOVERSTART");

                        mTcpClient.close();
                        recoverConnectionProcess(); //恢复掉线处理
                        isRecovering = true;
                    } else if (AppControl.getRecoverState() == AppControl.Recover_Processing || AppControl.getRecoverState() == AppControl.Recover_Begin) {
                        TraderLog.d("TCP_Recover", "recoverConnection Recover_Processing");
                        isRecovering = true; //判断是否在恢复则否则退出线程
                    } else { //正常处理退出
                        TraderLog.d("TCP_Recover", "RecoverFailed seedDisconnectionMessage");
                        mTcpClient.setTcpStatus(EnumFlags.TcpStatus.Unavailable);
                        sendDisconnectionMessage();
                    }
                }
            } else if (AppControl.getAppState() == -1) {
                TraderLog.d("TCP_Recover", "not recover, not login");
            } else {
                sendDisconnectionMessage();
            }
        }
        return isRecovering;
    }

    /**
     * Timer entry for keep-alive. During recovery it only resets the I/O time. An unavailable
     * client throws. Otherwise it skips, reports a response timeout, or sends a heartbeat, and
     * then runs the quotation-server timer when that server is used.
     */
    public void onHeartbeat() throws ConnectionException {

        if (mTcpClient.getTcpStatus() == EnumFlags.TcpStatus.Recovering) {
            Log.i("Trader", "onHeartbeat() --return for TcpStatus.Recovering --");
            HeartbeatRequest.HeartbeatHelper.resetLastIOTime();
        } else if ((this.mTcpClient.getTcpStatus() == EnumFlags.TcpStatus.Unavailable)
                || mTcpClient == null
                || mTcpClient.isConnectionUnavailable()) {
            HeartbeatRequest.HeartbeatHelper.resetLastIOTime();
            TraderLog.w("Trader", "onHeartbeat() --mTcpClient  Unavailable --");
            throw new ConnectionException(
                    "mTcpClient == null || mTcpClient.isConnectionUnavailable() ");
        } else {

            // The heartbeat helper decides skip and timeout; a skip still lets the
            // quotation-server tick below run.
            if (HeartbeatRequest.HeartbeatHelper.trySkipRequest()) {
                Log.i("Trader", "onHeartbeat() -- Skip this Heartbeat Request  --");
            } else if (HeartbeatRequest.HeartbeatHelper.isResponseTimeout()) {
                TraderLog.w("Trader", "onHeartbeat() --  Response Timeout --");
                throw new ConnectionException("Response Timeout");
            } else {
                OutputStream ops = mTcpClient.getOutputStream();
                HeartbeatRequest hRequest = new HeartbeatRequest(ops, null);
                hRequest.onRequest();
                Log.i("Trader", "onHeartbeat() -- HeartbeatRequest --");
            }

            if (mTcpClient.IsUseQuotationServer()) {
                QuotationServerTimerRequest();
            }
        }
    }

    /**
     * Acts only after the quotation client is authenticated. An unavailable quotation link throws.
     * A changed instrument-quote-policy list sends an update in place of the heartbeat for that
     * tick and is marked processed; otherwise the quotation heartbeat helper decides skip, timeout
     * or send.
     */
    private void QuotationServerTimerRequest() throws ConnectionException {
        QuotationClient quotationClientInfo = getAccount().getQuotationClientInfo();
        if (quotationClientInfo.isAuthenticated()) {
            if (this.mTcpClient.isQuotationConnectionUnavailable()) {
                QuotationServerRequest.HeartbeatHelper.resetLastIOTime();
                TraderLog.e("Trader", "QuotationServerTimerRequest() Error : this.mTcpClient.isQuotationConnectionUnavailable() == true");
                throw new ConnectionException("this.mTcpClient.isQuotationConnectionUnavailable() == true");
            } else {
                if (quotationClientInfo.isInstrumentQuotePolicyIDArrayChanged()) {
                    QuotationServerRequest qRequest =
                            QuotationServerRequest.createUpdateInstrumentRequest(quotationClientInfo);
                    qRequest.onRequest();
                    quotationClientInfo.setInstrumentQuotePolicyIDArrayChangeProcessed();
                } else {
                    if (QuotationServerRequest.HeartbeatHelper.trySkipRequest()) {
                        Log.i("Trader", "QuotationServerTimerRequest() -- Skip this Heartbeat Request  --");
                    } else if (QuotationServerRequest.HeartbeatHelper.isResponseTimeout()) {
                        TraderLog.w("Trader", "QuotationServerTimerRequest() --  Response Timeout --");
                        throw new ConnectionException("QuotationServerHeartbeat Response Timeout");
                    } else {
                        QuotationServerRequest qRequest =
                                QuotationServerRequest.createQuotationHeartbeatRequest();
                        qRequest.onRequest();
                    }
                }
            }
        } else {
            Log.d("Trader", "QuotationServerTimerRequest() QuotationClient is not Authenticated()");
        }
    }

    /**
     * Applies each QuotationCmd in the command: updates quotes, recalculates account funds and
     * posts the quotation public message. Other entries are only logged.
     */
    private void onCommand(BCommand cmd) {
        List<Object> myList = cmd.getCmdList();
        for (int i = 0; i < myList.size(); i++) {
            Object item = myList.get(i);
            if (item instanceof QuotationCmd) {
                QuotationCmd qcmd = (QuotationCmd) item;
                ArrayList<Quotation> qList = qcmd.getUpdateQuotes();
                Log.i("Trader", "get Quotation size = " + qList.size());
                UpdateQuotation(qList);
                AccountFundHelper.Calculate(mTraderData.getAccount());
                TraderFunc.sendPublicMessage(
                        MenuTraderActivity.MSG_QUOTATION,
                        TraderPreferences.ACTION_NAME_QUOTATION);
            } else {
                Log.w("MY_DEBUG", "unknrown commend");
            }
        }

    }

    /**
     * Time of the last back press that showed the exit toast; 0 makes the first press always show
     * the toast.
     */
    private long mExitTime = 0;

    /**
     * Two back presses within 2000 ms exit the app. For example, a press at 10000 ms shows the
     * toast, and one at 11500 ms differs by 1500, so exitApp runs; a press at 12500 ms would show
     * the toast again. Returns true only for the back key so the caller can consume it.
     */
    public boolean onKeyBackDown(Context context, int keyCode, KeyEvent event) {
        boolean result = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            result = true;
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(context, R.string.str_for_exit, Toast.LENGTH_LONG).show();
                mExitTime = System.currentTimeMillis();
            } else {
                exitApp(context);
            }
        }

        return result;
    }

    /**
     * Feeds the same list to the account, the quote list and the shared chart cache, in that
     * order.
     */
    public void UpdateQuotation(List<Quotation> quotations) {
        this.mTraderData.getAccount().UpdateQuotation(quotations);
        this.mTraderData.getQuotes().updateQuotation(quotations);
        ChartDataManager.getCache().updateChartQuotations(quotations);

    }

    /**
     * The dialog and the activity it was built for are kept together so showNotifyMsg can reuse
     * the dialog for the same activity.
     */
    private MyNotifyMsgDialog mNotifyMsgDialog = null;
    private Activity mNotifyMsgActivity = null;

    /**
     * Dialog whose text comes from the work-message queue; pressing OK clears those messages.
     */
    private class MyNotifyMsgDialog extends MyDialog {
        @Override
        public String getMsg() {
            return mTraderData.getMsgQueue().getMsg();
        }

        @Override
        public void onOkClick() {
            mTraderData.getMsgQueue().clearWorkMsg();
        }

        @Override
        public void show() {
            super.show();
            TraderLog.i("Trader.ShowNotifyDialog", "MyNotifyMsgDialog.show()");
        }
    }

    /**
     * The dialog is created with the activity passed in, and again when a later call gives
     * another activity.
     */
    public void showNotifyMsg(Activity activity) {
        try {
            // Activities are compared by identity, and any exception from building or showing the
            // dialog is printed instead of thrown.
            if (mNotifyMsgDialog == null || mNotifyMsgActivity != activity) {
                mNotifyMsgDialog = new MyNotifyMsgDialog();
                mNotifyMsgDialog.createDialog(activity);
                mNotifyMsgActivity = activity;
            }
            mNotifyMsgDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until showNotifyMsg has created a dialog at least once.
     */
    public void checkNotifyMsg() {
        if (mNotifyMsgDialog != null) {
            mNotifyMsgDialog.check();
        }
    }

    /**
     * Closes the client without checking whether it is connected, stops the quotation threads
     * through the stop flag and clears BVIManager._Def. The TcpClient object is kept for reuse.
     */
    public void stopConnect() {
        Log.i("Trader", "## stopConnect()");
        if (mTcpClient != null) {
            mTcpClient.close();
        }
        stopQuotionServerDataProcess();
        BVIManager._Def.Clear();
    }


    /**
     * Loads reference data first when the bank list is not initialised, then loads approved bank
     * accounts when they are not ready, rebuilding the list after each request.
     */
    public void GetAccountBanksApproved(AccountBanks accountBanks) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        if (!accountBanks.isInit()) {
            AccountBankReferenceDataRequest request1 = new AccountBankReferenceDataRequest(ops, accountBanks);
            request1.onRequest();
            accountBanks.UpdateAccountBanks();
        }
        if (!accountBanks.isBankAccountReady()) {
            GetAccountBanksApprovedRequest request2 = new GetAccountBanksApprovedRequest(ops, accountBanks);
            request2.onRequest();
            accountBanks.UpdateAccountBanks();
        }
    }

    /**
     * When not initialised, it sends one request with the request country ID set to an empty
     * string. Per-country requests for countries not yet ready are sent only when reference data
     * is incomplete and there are at most two country IDs; with three IDs, for example, this step
     * is skipped.
     */
    public void GetAccountBankReferenceData(AccountBanks accountBanks) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        if (!accountBanks.isInit()) {
            accountBanks.setRequestCountryId("");
            AccountBankReferenceDataRequest request1 = new AccountBankReferenceDataRequest(ops, accountBanks);
            request1.onRequest();
            accountBanks.UpdateAccountBanks();
        }
        if (!accountBanks.isReferenceDataReady() && accountBanks.getCountryIds().length <= 2) {
            for (Country country : accountBanks.Countries.values()) {
                if (!country.get_IsReady()) {
                    accountBanks.setRequestCountryId(country.get_Id());
                    AccountBankReferenceDataRequest request2 = new AccountBankReferenceDataRequest(ops, accountBanks);
                    request2.onRequest();
                }
            }
            accountBanks.UpdateAccountBanks();
        }
    }

    /**
     * Requests reference data only for listed countries not yet ready, reusing one AccountBanks by
     * changing its request country ID each time, then rebuilds the list once.
     */
    public void getAccountBankReferenceDataOfAccountBanks(AccountBanks accountBanks, Country[] Countries) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        for (Country country : Countries) {
            if (!country.get_IsReady()) {
                accountBanks.setRequestCountryId(country.get_Id());
                AccountBankReferenceDataRequest request2 = new AccountBankReferenceDataRequest(ops, accountBanks);
                request2.onRequest();
            }
        }
        accountBanks.UpdateAccountBanks();
    }


    public void UpdatePriceAlertState(PriceAlertController mPriceAlertController) throws ConnectionException {
        PriceAlertRequestInfo requestInfo = mPriceAlertController.getRequestInfo();
        // Sends nothing when the alert ID list is empty.
        if (requestInfo.getPriceAlertIDs().length() > 0) {
            OutputStream ops = mTcpClient.getOutputStream();
            UpdatePriceAlertStateRequest request = new UpdatePriceAlertStateRequest(ops, requestInfo);
            request.onRequest();
        }
    }

    /**
     * Delivery, address and instalment requests each send on the caller's thread with the current
     * client stream.
     */
    public void ApplyDelivery(MakeDelivery makeDelivery) throws ConnectionException {
        ApplyDeliveryRequest request = new ApplyDeliveryRequest(this.mTcpClient.getOutputStream(), makeDelivery);
        request.onRequest();
    }

    public void GetDeliveryAddress(MakeDelivery makeDelivery) throws ConnectionException {
        GetDeliveryAddress request = new GetDeliveryAddress(this.mTcpClient.getOutputStream(), makeDelivery);
        request.onRequest();
    }

    public void InstalmentPayoff(InstalmentPayoffInfo info) throws ConnectionException {
        InstalmentPayoff request = new InstalmentPayoff(this.mTcpClient.getOutputStream(), info);
        request.onRequest();
    }

    /**
     * Asks for the instrument's icons through the shared request helper, using the current
     * account.
     */
    public void GetInstrumentIcons(Instrument instrument) throws ConnectionException {
        SampleRequest sq = SampleRequest.GetInstrumentIconActionRequest(getAccount(), instrument);
        sq.onRequest();
    }

    /**
     * Sends the alert-level reset on a new thread; failures are only logged.
     */
    public void ResetAlertLevelAsync(final UUID accountID) {
        Thread th = new Thread() {
            public void run() {
                try {
                    SampleRequest sq = SampleRequest.ResetAlertLevelRequest(accountID);
                    sq.onRequest();
                } catch (Exception e) {
                    Log.e("Trader", "ResetAlertLevelAsync", e);
                }
            }
        };
        th.start();
    }


    /**
     * Only sends the logout request. The context is not used, and the local data and connection
     * stay until endLogout runs.
     */
    public void startLogout(final Context context) throws ConnectionException {
        Log.i("Trader", "## logOut(final Context context) Start");
        OutputStream ops = mTcpClient.getOutputStream();
        LogOutRequest logRequest = new LogOutRequest(ops, new BMessage());
        logRequest.onRequest();
        Log.i("TraderloginOut", "loginOut Success");
    }

    /**
     * Clears logout data before closing, so the receive threads stop with the model already
     * emptied.
     */
    public void endLogout() {
        Log.i("Trader", "## endLogout()");
        mTraderData.clearDataForLogout();
        stopConnect();
    }

    /**
     * Only the first call while the app is normal acts: it switches to pending relogin, closes the
     * connection and opens the relogin screen. Repeated disconnection broadcasts then do nothing.
     */
    public void onDisconnection(Context context) {
        synchronized (this) {
            if (AppControl.getAppState() == AppControl.APP_NORMAL) {
                AppControl.setAppState(AppControl.APP_PENDING_RELOGIN);
                TraderApplication.getTrader().stopConnect();
                Intent it = new Intent(context, AlertReLoginActivity.class);
                context.startActivity(it);
                Log.d("Trader", " startRelogin () end");
            }
        }
    }

    /**
     * Sends no logout request; it marks the app pending relogin, closes the connection and returns
     * to LoginActivity with CLEAR_TOP so activities above it are finished.
     */
    public void loginOutForSetting(final Context context) {
        Log.i("Trader", "## loginOutForSetting(Context context)  Start");
        AppControl.setAppState(AppControl.APP_PENDING_RELOGIN);
        stopConnect();
        Intent intent = new Intent(TraderApplication.getTrader().getAppContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public void loginOutForActionTimeout(final Context currentContext) {
        loginOutForActionTimeout(currentContext, TraderEnums.LogoutTypes.LogoutForActionTimeout);
    }
    /**
     * Runs at most once per reset of the message manager's process state, which moves from 0 to 1
     * here and to 2 after logout succeeds. It also does nothing when the app is already pending
     * relogin. The logout request and stopConnect run on a background thread, while the prompt is
     * shown on the caller's thread. A null context falls back to the application context, and any
     * exception is only logged.
     */
    public void loginOutForActionTimeout(final Context currentContext, final TraderEnums.LogoutTypes logoutTypes) {
        final Context context;
        try {
            if (getTraderData().getMessageManager().getProcessStateForLastUserActionTime() == 0) {
                getTraderData().getMessageManager().setProcessStateForLastUserActionTime(1);
                synchronized (this) {
                    if (AppControl.getAppState() == AppControl.APP_PENDING_RELOGIN) {
                        Log.i("Trader", "## loginOutForActionTimeout setAppState == APP_PENDING_RELOGIN, do nothing and return");
                        return;
                    }
                    AppControl.setAppState(AppControl.APP_PENDING_RELOGIN);
                    Log.i("Trader", "## loginOutForActionTimeout setAppState APP_PENDING_RELOGIN");
                }

                Runnable loginOutForActionTimeoutRunnable = new Runnable() {
                    public void run() {
                        try {
                            Log.i("Trader", "## logOut(final Context context) Start");
                            OutputStream ops = mTcpClient.getOutputStream();
                            LogOutRequest logRequest = new LogOutRequest(ops, new BMessage());
                            logRequest.onRequest();
                            Log.i("Trader", "loginOutForActionTimeoutRunnable Success");
                            Log.i("Trader", "## endLogout()");
                            stopConnect();
                            getTraderData().getMessageManager().setProcessStateForLastUserActionTime(2);
                            Log.i("Trader", "## loginOutForActionTimeoutRunnable() MSG_LOGOUT");
                        } catch (Exception e) {
                            Log.e("Trader", "## loginOutForActionTimeoutRunnable() MSG_LOGOUTFAILED", e);
                        }
                    }
                };
                // Network work goes to its own thread because this method shows a dialog or starts
                // an activity and is likely called from the UI thread.
                Thread th = new Thread(loginOutForActionTimeoutRunnable);
                th.start();

                if (currentContext == null) {
                    context = mAppContext;
                } else {
                    context = currentContext;
                }

                // Background timeout asks the user to sign in again or exit; any other type opens
                // AlertReLoginActivity flagged as a timeout logout.
                if (logoutTypes == TraderEnums.LogoutTypes.LogoutForBackgroundTimeout){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getText(R.string.Prompt_TraderIdleTimeout));
                    // Add the buttons
                    builder.setPositiveButton(R.string.login_label_signin, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(mAppContext, LoginActivity.class);
                            intent.putExtra("LogoutTypes", logoutTypes.toString());
                            context.startActivity(intent);
                            // The current activity is finished after LoginActivity starts so back
                            // does not return to the logged-out screen.
                            if (context instanceof FragmentActivity) {
                                ((FragmentActivity) context).finish();
                            } else if (context instanceof Activity) {
                                ((Activity) context).finish();
                            }
                            Log.d("Trader", " loginOutForActionTimeout start LoginActivity");
                        }
                    });
                    builder.setNegativeButton(R.string.Exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            exitApp(context);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    Intent intent = new Intent(context, AlertReLoginActivity.class);
                    intent.putExtra(TraderPreferences.IsLogoutForTimeout, true);
                    context.startActivity(intent);
                    Log.d("Trader", " loginOutForActionTimeout () end");
                }
            } else {
                Log.i("Trader", "## loginOutForActionTimeout setAppState == APP_PENDING_RELOGIN, do nothing and return");
            }
        } catch (Exception ex) {
            Log.e("Trader", " loginOutForActionTimeout () Error", ex);
        }
    }

    /**
     * Optional override for string and resource lookups; when null, lookups fall back to the
     * application context.
     */
    private Context mAppResContext = null;

    private Context getAppResContext() {
        return mAppResContext != null ? mAppResContext : mAppContext;
    }

    public void setAppResContext(Context appResContext) {
        mAppResContext = appResContext;
    }


    /**
     * Marks the app as exiting and closes the connection. It then starts MainActivity with the
     * exit flag and CLEAR_TOP and ends the process with System.exit(0) right after the start
     * request.
     */
    public void exitApp(Context context) {
        Log.i("Trader", "## exitApp(Context context)  Start");
        AppControl.setAppState(AppControl.APP_EXIT);
        stopConnect();
        Intent intent = new Intent(context, MainActivity.class);
        Bundle extras = new Bundle();
        extras.putInt(MainActivity.KEY_FLAG, MainActivity.FLAG_EXIT);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        System.exit(0);
    }

}
