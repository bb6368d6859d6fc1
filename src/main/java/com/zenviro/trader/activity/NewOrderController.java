package com.zenviro.trader.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenviro.trader.data.MakeOrder;

/**
 * Controller of the new-order screen: it ties the MakeOrder to the screen, redraws on the
 * "ui data changed" message (what 3) and keeps which page of the order panel shows.
 */
public class NewOrderController
{
	/** Sent to getmHandle() when the order data changed and the view must be redrawn. */
	public static final int MSG_UPDATE_VIEW = 3;

	private final Activity mActivity;
	private final MakeOrder mMakeOrder;
	private PriceChart mPriceChart = null;
	public final ViewHolder mViewHolder = new ViewHolder();

	private final Handler mHandle = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == MSG_UPDATE_VIEW && !mActivity.isFinishing())
			{
				updateView();
			}
		}
	};

	public NewOrderController(Activity activity, MakeOrder makeOrder)
	{
		mActivity = activity;
		mMakeOrder = makeOrder;
		mMakeOrder.setContext(activity);
		mMakeOrder.setViewContraller(this);
	}

	public Handler getmHandle()
	{
		return mHandle;
	}

	/**
	 * Shows page index of the order panel (0 = the main order page).
	 */
	public void setShowFlipper(int index)
	{
		mMakeOrder.flipperViewID = index;
		mMakeOrder.isMainView = (index == 0);
		updateView();
	}

	/**
	 * @return the order screen's price chart, or null while it has none.
	 */
	public PriceChart getPriceChart()
	{
		return mPriceChart;
	}

	/**
	 * Redraws the order screen from the MakeOrder.
	 */
	public void updateView()
	{
	}

	/**
	 * The order screen's price chart.
	 */
	public interface PriceChart
	{
		/** Shows the current ask/bid for the order's buy/sell side. */
		void setRealTimeAskBid();
	}

	/**
	 * The parts of the order view that the MakeOrder redraws itself.
	 */
	public static class ViewHolder
	{
		private final PaymentHolder mPrepayHolder = new PaymentHolder();
		private final PaymentHolder mInstallmentHolder = new PaymentHolder();

		public PaymentHolder getPrepayHolder()
		{
			return mPrepayHolder;
		}

		public PaymentHolder getInstallmentHolder()
		{
			return mInstallmentHolder;
		}
	}

	/**
	 * The prepay or instalment panel of a physical order.
	 */
	public static class PaymentHolder
	{
		/** Redraws the panel from the order's payment mode. */
		public void update()
		{
		}
	}
}
