package com.zenviro.trader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenviro.trader.activity.NewOrderController;
import com.zenviro.trader.data.ChartDataEventListener;
import com.zenviro.trader.data.ChartDataManager;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.message.Quotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The order screen's price chart: candles of the chart data of its ChartDataManager
 * ("time,open,high,low,close" bars joined by ';') and a line at the price the order would take.
 */
public class PriceChartView extends View implements NewOrderController.PriceChart, ChartDataEventListener
{
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private List<double[]> mBars = Collections.emptyList();
	private ChartDataManager mManager;
	private MakeOrder mMakeOrder;
	private double mPrice = Double.NaN;

	public PriceChartView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** Shows the chart of the manager (it tells this view of new data) for the order. */
	public void setChartDataManager(ChartDataManager manager, MakeOrder makeOrder)
	{
		mManager = manager;
		mMakeOrder = makeOrder;
		manager.setChartDataEventListener(this);
	}

	/** The bars shown, {open, high, low, close} each, oldest first. */
	public List<double[]> getBars()
	{
		return mBars;
	}

	/** Reads the bars from the manager's chart data, on the UI thread. */
	private final Runnable mReload = new Runnable()
	{
		@Override
		public void run()
		{
			List<double[]> bars = new ArrayList<double[]>();
			String data = mManager.getChartDataInfo().getChartData();
			for (String bar : data == null ? new String[0] : data.split(";"))
			{
				String[] p = bar.split(",");
				if (p.length >= 5)
					bars.add(new double[] { Double.parseDouble(p[1]), Double.parseDouble(p[2]),
							Double.parseDouble(p[3]), Double.parseDouble(p[4]) });
			}
			mBars = bars;
			invalidate();
		}
	};

	@Override
	public void onChartDataGotten()
	{
		post(mReload);
	}

	@Override
	public void onChartDataupdate()
	{
		post(mReload);
	}

	@Override
	public void onIndicatorChanged()
	{
		postInvalidate();
	}

	/** A buy takes the ask of a normal instrument, a sell the bid. */
	@Override
	public void setRealTimeAskBid()
	{
		Quotation q = mMakeOrder.getShowQuotation();
		String price = q == null ? null
				: mMakeOrder.getCommitOrder().IsBuy == mMakeOrder.getInstrument().IsNormal ? q.getAsk() : q.getBid();
		mPrice = price == null || price.length() == 0 ? Double.NaN : Double.parseDouble(price);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		List<double[]> bars = mBars;
		if (bars.isEmpty())
			return;
		double min = Double.isNaN(mPrice) ? Double.MAX_VALUE : mPrice;
		double max = Double.isNaN(mPrice) ? -Double.MAX_VALUE : mPrice;
		for (double[] b : bars)
		{
			min = Math.min(min, b[2]);
			max = Math.max(max, b[1]);
		}
		float h = getHeight(), slot = (float) getWidth() / bars.size();
		double scale = max > min ? (h - 2) / (max - min) : 0;
		for (int i = 0; i < bars.size(); i++)
		{
			double[] b = bars.get(i);
			float x = i * slot + slot / 2;
			mPaint.setColor(b[3] >= b[0] ? Color.rgb(0x2E, 0x7D, 0x32) : Color.rgb(0xC6, 0x28, 0x28));
			canvas.drawLine(x, y(b[1], max, scale), x, y(b[2], max, scale), mPaint);
			float top = y(Math.max(b[0], b[3]), max, scale);
			canvas.drawRect(x - slot / 3, top, x + slot / 3, Math.max(top + 1, y(Math.min(b[0], b[3]), max, scale)), mPaint);
		}
		if (!Double.isNaN(mPrice))
		{
			mPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
			float y = y(mPrice, max, scale);
			canvas.drawLine(0, y, getWidth(), y, mPaint);
		}
	}

	private static float y(double price, double max, double scale)
	{
		return (float) ((max - price) * scale) + 1;
	}
}
