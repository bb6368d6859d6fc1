package com.zenviro.trader.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.data.CloseOrders;
import com.zenviro.trader.data.MakeOrder;

/**
 * Close-positions dialog for a close order (Trader.createDQCloseOrders): the open positions the
 * close can offset (CloseOrders), a row tap selects a position, the row's lot button picks its
 * lot. OK checks the total lot and hands the selection to the order; pair close (DQ only) lists
 * both sides. Cancel leaves the order's selection as it was.
 */
public class CloseOrderActivity
{
	public static final String TAG = "CloseOrderActivity";

	public static void showDialog(FragmentActivity activity, MakeOrder makeOrder)
	{
		CloseOrderDialogFragment fragment = CloseOrderDialogFragment.newInstance(makeOrder);
		fragment.show(activity.getSupportFragmentManager(), TAG);
	}

	public static class CloseOrderDialogFragment extends BaseDialogFragment
	{
		private MakeOrder _makeOrder = null;
		private boolean mWasPairClose;
		private TextView mTotal;

		public static CloseOrderDialogFragment newInstance(MakeOrder makeOrder)
		{
			CloseOrderDialogFragment fragment = new CloseOrderDialogFragment();
			fragment._makeOrder = makeOrder;
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setStyle(STYLE_NO_TITLE, 0);
			CloseOrders closeOrders = _makeOrder.closeOrders;
			mWasPairClose = closeOrders.isPairClose();
			closeOrders.prepare(_makeOrder.getInstrument(), _makeOrder.isDQ());
			fillList();
		}

		/** The positions of the order's close (both sides in pair close), checked as the order's relations say. */
		private void fillList()
		{
			CloseOrders closeOrders = _makeOrder.closeOrders;
			closeOrders.setCloseOrderList(_makeOrder);
			closeOrders.setCloseItemList(_makeOrder.getCommitOrder().openCloseRelations);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.layout_close_order, container, false);
			final CloseOrders closeOrders = _makeOrder.closeOrders;
			final ListView list = (ListView) view.findViewById(R.id.list_closeorder);
			list.setAdapter(closeOrders.getAdapter(getActivity()));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View row, int position, long id)
				{
					closeOrders.onItemClick(getActivity(), parent, row, position, id, closeOrders.isDQClose());
					showTotal();
				}
			});
			CheckBox pair = (CheckBox) view.findViewById(R.id.check_closeorder_pair);
			pair.setChecked(closeOrders.isPairClose());
			pair.setEnabled(_makeOrder.isDQ());
			pair.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
					closeOrders.setPairClose(isChecked);
					fillList();
					closeOrders.getAdapter().notifyDataSetChanged();
					showTotal();
				}
			});
			view.findViewById(R.id.button_closeorder_cancel).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getDialog().cancel();
				}
			});
			view.findViewById(R.id.button_closeorder_ok).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onOk();
				}
			});
			mTotal = (TextView) view.findViewById(R.id.text_closeorder_total);
			return view;
		}

		@Override
		public void onStart()
		{
			super.onStart();
			// each position's side, lot and price, the lot button and both buttons need the screen's width
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		@Override
		public void onResume()
		{
			super.onResume();
			// a row's lot picker may have changed the total
			showTotal();
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			_makeOrder.closeOrders.setPairClose(mWasPairClose);
			super.onCancel(dialog);
		}

		private void showTotal()
		{
			mTotal.setText(getString(R.string.CloseLot) + ": " + _makeOrder.closeOrders.getLotSetCount().toPlainString());
		}

		private void onOk()
		{
			CloseOrders closeOrders = _makeOrder.closeOrders;
			String message = closeOrders.checkLot();
			if (message.length() > 0)
			{
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				return;
			}
			closeOrders.setCommitOrderCloseLot(_makeOrder);
			closeOrders.onOkClick();
			dismiss();
		}
	}
}
