/*
 * Shows the account's working orders in one list and the results of a date-range query in another.
 * Each list has a WorkingOrder list kept index-aligned with a string adapter, so a tapped row maps
 * to its order. The upper list is rebuilt from TraderData in onStart and whenever a quotation
 * message arrives while the screen is started. The query runs on its own thread and fills the
 * lower list on the UI thread. A tap opens a detail dialog whose buttons depend on the order's
 * phase. Requests go through AccountSecurity.send, and check turns a failed info into a
 * ConnectionException.
 */
package com.zenviro.trader.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.Trader;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.activity.BaseMessageManager.MyMessagehandlerCallback;
import com.zenviro.trader.data.DetailWorkItem;
import com.zenviro.trader.data.SearchData;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.WorkOrderInfo;
import com.zenviro.trader.message.WorkingOrder;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.widget.MyDialogHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Working orders: the account's pending orders (WorkingOrderManager), refreshed on each quotation
 * push (public message 10002), and below them the orders a query by date (SearchData) found. A row
 * opens the order's detail (DetailWorkItem), from which a pending order is modified or cancelled
 * and a finished one cleared. Each request is sent off the UI thread; a toast tells the outcome.
 */
public class WorkingOrdersActivity extends BaseFragmentActivity
{
	private static final String TAG = "WorkingOrdersActivity";

	/**
	 * Backing lists for the two adapters. fill updates each list together with its adapter, so
	 * list positions index these.
	 */
	private final List<WorkingOrder> mWorking = new ArrayList<WorkingOrder>();
	private final List<WorkingOrder> mFound = new ArrayList<WorkingOrder>();
	private ArrayAdapter<String> mWorkingAdapter, mFoundAdapter;
	/**
	 * Bounds of the query range. Only their dates matter, because query resets the times; mFrom
	 * starts seven days back.
	 */
	private final Calendar mFrom = Calendar.getInstance(), mTo = Calendar.getInstance();
	/**
	 * Every message routed to this callback rebuilds the working list. It is registered for
	 * MSG_QUOTATION in onStart and removed by TAG in onStop.
	 */
	private final MyMessagehandlerCallback mCallback = new MyMessagehandlerCallback(this, TAG)
	{
		@Override
		public void handleMessage(Message msg)
		{
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_working_orders);
		setContentView(R.layout.activity_working_orders);
		mWorkingAdapter = bindList(R.id.working_list, mWorking);
		mFoundAdapter = bindList(R.id.query_list, mFound);
		// The default range runs from seven days ago through today: opened on day 10, it spans day
		// 3 to day 10.
		mFrom.add(Calendar.DATE, -7);
		bindDate(R.id.button_query_from, mFrom);
		bindDate(R.id.button_query_to, mTo);
		findViewById(R.id.button_query).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				query();
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Registering in onStart and removing in onStop limits refreshes to while the screen is
		// started. The immediate refresh picks up changes made while stopped.
		addMessagehandlerCallback(mCallback, MenuTraderActivity.MSG_QUOTATION);
		refresh();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Removal is by TAG, the same tag the callback was created with.
		removeMessagehandlerCallback(TAG);
	}

	private ArrayAdapter<String> bindList(int listId, final List<WorkingOrder> orders)
	{
		ListView list = (ListView) findViewById(listId);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Reads the order at the clicked position from the backing list, which matches the
				// adapter rows because fill updates both.
				showDetail(orders.get(position));
			}
		});
		return adapter;
	}

	private static void fill(ArrayAdapter<String> adapter, List<WorkingOrder> orders, List<WorkingOrder> items)
	{
		// Clears orders before copying items, so passing the same list as both would empty it. The
		// clear handler passes a copy for that reason.
		orders.clear();
		orders.addAll(items);
		adapter.clear();
		for (WorkingOrder o : items)
		{
			adapter.add(o.getPlaceWorkResult());
		}
	}

	private void refresh()
	{
		fill(mWorkingAdapter, mWorking, TraderApplication.getTrader().getTraderData().getWorkings().getWorkingOrders());
	}

	private void bindDate(int buttonId, final Calendar date)
	{
		final Button button = (Button) findViewById(buttonId);
		button.setText(TimeHelper.getTimeString(date.getTime(), "yyyy-MM-dd"));
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MyDialogHelper.showDatePickerDialog(WorkingOrdersActivity.this, new DatePickerDialog.OnDateSetListener()
				{
					public void onDateSet(DatePicker view, int year, int month, int day)
					{
						// month arrives zero-based from the picker, matching Calendar's month
						// field.
						date.set(year, month, day);
						button.setText(TimeHelper.getTimeString(date.getTime(), "yyyy-MM-dd"));
					}
				}, date, null);
			}
		});
	}

	/** The orders from the start of the first day to the end of the last. */
	private void query()
	{
		Calendar from = (Calendar) mFrom.clone(), to = (Calendar) mTo.clone();
		// Times are reset so the range covers whole days: a from time of 15:42 becomes 00:00:00,
		// and the to day ends at 23:59:59.
		from.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DATE), 0, 0, 0);
		to.set(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DATE), 23, 59, 59);
		// The orders found are read back from search.getOrders once submitQueryOrder returns.
		final SearchData search = new SearchData(null, from.getTime(), to.getTime());
		new Thread()
		{
			public void run()
			{
				try
				{
					// On a ConnectionException, a toast shows its message and the lower list is
					// left unchanged.
					TraderApplication.getTrader().submitQueryOrder(search);
				}
				catch (final ConnectionException e)
				{
					toast(e.getShownMessageStringId());
					return;
				}
				// The adapter is changed only on the UI thread, so the result is posted there.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						fill(mFoundAdapter, mFound, search.getOrders());
					}
				});
			}
		}.start();
	}

	private void showDetail(final WorkingOrder order)
	{
		final DetailWorkItem detail = new DetailWorkItem();
		detail.setListData(order);
		ListView rows = new ListView(this);
		rows.setAdapter(new SimpleAdapter(this, detail.getListData(), android.R.layout.simple_list_item_2,
				new String[] { "name", "value" }, new int[] { android.R.id.text1, android.R.id.text2 })
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View v = super.getView(position, convertView, parent);
				// A row's map may carry a color as a decimal integer string, which is applied to
				// the value text. Rows without one keep the default color.
				String color = ((Map<String, String>) getItem(position)).get("color");
				if (color != null)
				{
					((TextView) v.findViewById(android.R.id.text2)).setTextColor(Integer.parseInt(color));
				}
				return v;
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(order.Code).setView(rows)
				.setNeutralButton(R.string.OK, null);
		// Placed orders can be modified or cancelled, Placing orders get only OK, and any other
		// phase can be cleared.
		if (order.getPhase() == TraderEnums.Phase.Placed)
		{
			builder.setPositiveButton(R.string.Modify, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					modify(order);
				}
			}).setNegativeButton(R.string.working_cancel_order, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					final WorkOrderInfo info = new WorkOrderInfo(order);
					AccountSecurity.send(WorkingOrdersActivity.this, new AccountSecurity.Call()
					{
						public boolean run(Trader trader) throws ConnectionException
						{
							trader.CancelWorkOrder(info);
							// check throws when info reports failure, so AccountSecurity.send
							// receives the error instead of true.
							return check(info);
						}
					});
				}
			});
		}
		else if (order.getPhase() != TraderEnums.Phase.Placing)
		{
			builder.setPositiveButton(R.string.Clear, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					final WorkOrderInfo info = new WorkOrderInfo(order);
					AccountSecurity.send(WorkingOrdersActivity.this, new AccountSecurity.Call()
					{
						public boolean run(Trader trader) throws ConnectionException
						{
							trader.clearWorkOrder(info);
							if (info.isSuccess())
							{
								// The removal is posted to the UI thread. A copy goes to fill
								// because fill clears mFound before adding.
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										mFound.remove(order);
										fill(mFoundAdapter, mFound, new ArrayList<WorkingOrder>(mFound));
									}
								});
							}
							return check(info);
						}
					});
				}
			});
		}
		builder.show();
	}

	/** New price and lot of a pending order; the order as it was is kept (TraderData.setOldWork). */
	private void modify(final WorkingOrder order)
	{
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		final EditText price = new EditText(this), lot = new EditText(this);
		price.setHint(R.string.Instruction_SetPirce);
		price.setText(order.getPriceShow());
		lot.setHint(R.string.Instruction_Lot);
		lot.setText(order.Lot.toPlainString());
		box.addView(price);
		box.addView(lot);
		new AlertDialog.Builder(this).setTitle(R.string.Modify).setView(box)
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// old holds the order's current price and lot, built before the edits are
						// parsed, so it is the order as it was.
						final WorkmodifyController.WorkModifiy old = newModify(order, order.getPriceShow(), order.Lot);
						final WorkmodifyController.WorkModifiy change;
						try
						{
							// The lot must parse as a BigDecimal, while the price is sent as
							// trimmed text. A lot of "1.5" passes; "" or "abc" shows the
							// invalid-lot toast and nothing is sent.
							change = newModify(order, price.getText().toString().trim(),
									new BigDecimal(lot.getText().toString().trim()));
						}
						catch (NumberFormatException e)
						{
							toast(R.string.TransactionError_InvalidLotBalance);
							return;
						}
						// Stored before the modify request is sent.
						TraderApplication.getTrader().getTraderData().setOldWork(old);
						AccountSecurity.send(WorkingOrdersActivity.this, new AccountSecurity.Call()
						{
							public boolean run(Trader trader) throws ConnectionException
							{
								trader.submitModifyOrder(change, null);
								// Reports success whenever submitModifyOrder returns without
								// throwing.
								return true;
							}
						});
					}
				}).setNegativeButton(R.string.Cancel, null).show();
	}

	private static WorkmodifyController.WorkModifiy newModify(WorkingOrder order, String price, BigDecimal lot)
	{
		WorkmodifyController.WorkModifiy m = new WorkmodifyController.WorkModifiy();
		m.OrderId = order.Id;
		// The account id comes from the current account, not from the order.
		m.AccountId = TraderApplication.getTrader().getAccount().getId();
		m.SetPrice = price;
		m.Lot = lot;
		return m;
	}

	/** True when the request succeeded; else throws with the info's error. */
	private static boolean check(WorkOrderInfo info) throws ConnectionException
	{
		if (!info.isSuccess())
		{
			// The exception carries info's error code and string resource to whoever handles it.
			throw new ConnectionException(info.getErrorCode(), info.getErrorResId());
		}
		return true;
	}

	private void toast(final int message)
	{
		// Posts to the UI thread, so the query thread can call this.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(WorkingOrdersActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
