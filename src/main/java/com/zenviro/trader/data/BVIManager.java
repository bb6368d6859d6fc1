/*
 * Records each counter party an order was prepared for, keyed by its GetKey value. A connection to
 * it is opened on a new thread named BVIConnect, reusing a connection the client already holds
 * when that one reports connected. Clear walks the same map to remove and close those connections,
 * then empties it, and both methods lock the map. The TcpClient is looked up from the current
 * Trader on each call, so without a Trader or client no connection is opened or closed.
 */
package com.zenviro.trader.data;

import android.util.Log;

import com.zenviro.trader.Trader;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.InstrumentMarket;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.tcp.TcpClient;
import com.zenviro.trader.tcp.TcpConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * Connections to the counter-party servers of instruments that trade through one. Opening an
 * order for such an instrument connects to its counter party beforehand, off the calling thread;
 * Clear (at logout) closes every connection opened here.
 */
public class BVIManager {
    private static final String TAG = "BVIManager";

    public static BVIManager _Def = new BVIManager();

    private final Map<String, InstrumentMarket.CounterParty> mCounterParties =
            new HashMap<String, InstrumentMarket.CounterParty>();

    public void prepareForMakeBVIOrder(MakeOrder order) {
        Instrument instrument = order == null ? null : order.getInstrument();
        final InstrumentMarket.CounterParty counterParty =
                instrument == null ? null : instrument.getCounterParty();
        // With no order, instrument or counter party nothing is recorded and no thread starts.
        if (counterParty == null)
            return;
        synchronized (mCounterParties) {
            // Recorded before the thread starts so that Clear can find the counter party; a
            // repeated key replaces the older entry.
            mCounterParties.put(counterParty.GetKey(), counterParty);
        }
        new Thread("BVIConnect") {
            @Override
            public void run() {
                TcpClient client = getTcpClient();
                if (client == null)
                    return;
                TcpConnection connection = client.getTcpConnection(counterParty);
                boolean connected = false;
                // isConnected may throw; an exception counts as not connected and leads to a new
                // connection.
                try {
                    connected = connection != null && connection.isConnected();
                } catch (Exception e) {
                    connected = false;
                }
                // A failed connect is only logged; no retry is made here.
                if (!connected && client.createTcpConnection(counterParty) == null)
                    Log.w(TAG, "no connection to counter party " + counterParty.GetKey());
            }
        }.start();
    }

    public void Clear() {
        TcpClient client = getTcpClient();
        synchronized (mCounterParties) {
            if (client != null) {
                for (InstrumentMarket.CounterParty counterParty : mCounterParties.values()) {
                    TcpConnection connection = client.removeTcpConnection(counterParty);
                    if (connection != null)
                        connection.close();
                }
            }
            mCounterParties.clear();
        }
    }

    private static TcpClient getTcpClient() {
        Trader trader = TraderApplication.getTrader();
        return trader == null ? null : trader.getTcpClient();
    }
}
