/*
 * Checks the price chart on the new order screen. It must first show an hour of one-minute bars
 * from the server's seeded history, not all of them flat, and after a server price move its last
 * bar must close at the order's current bid.
 */
package com.zenviro.trader;

import static org.junit.Assert.*;

import android.app.Activity;

import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.widget.PriceChartView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChartTest extends AppTestBase {

    @Test
    public void newOrderScreenShowsTheServersHistoryAndMovesWithPrices() throws Exception {
        login("demo", "demo123");
        runStartedServices();
        Instrument eurusd = null;
        for (Instrument ins : TraderApplication.getTrader().getAccount().getInstruments()) {
            if ("EURUSD".equals(ins.Code)) {
                eurusd = ins;
            }
        }
        MakeOrder order = new MakeOrder(eurusd);
        // startNewOrderActivity only needs some activity to start from, so a bare one is used.
        TraderApplication.getTrader().startNewOrderActivity(Robolectric.buildActivity(Activity.class).setup().get(), order);
        ActivityController<NewOrderActivity> screen =
                Robolectric.buildActivity(NewOrderActivity.class, nextStarted(5000)).setup();
        PriceChartView chart = screen.get().findViewById(R.id.view_order_chart);

        // an hour of one-minute bars although the server started seconds ago: its seeded history
        assertTrue(idleUntil(() -> chart.getBars().size() == 60, 20000));
        boolean moved = false;
        for (double[] bar : chart.getBars()) {
            // moved turns true if any bar has element 1 greater than element 2.
            moved |= bar[1] > bar[2];
        }
        assertTrue(moved);

        List<double[]> before = chart.getBars();
        server.movePrices();
        // getBars() must return a new list after the update, since the check compares references,
        // and its last close must equal the bid the order shows.
        assertTrue(idleUntil(() -> chart.getBars() != before
                && lastClose(chart) == order.getShowQuotation().getBidPrice().doubleValue(), 10000));

        screen.destroy();
    }

    private static double lastClose(PriceChartView chart) {
        List<double[]> bars = chart.getBars();
        // Element 3 of the last bar is the value compared with the bid.
        return bars.get(bars.size() - 1)[3];
    }
}
