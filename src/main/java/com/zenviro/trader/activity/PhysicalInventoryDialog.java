/*
 * Lists the account's deliverable physical orders in a dialog and routes a chosen one to delivery
 * or instalment payoff. show refreshes the physical order manager, then, holding its lock, copies
 * each delivery-enabled order of every inventory group into two parallel lists: one of orders and
 * one of row labels. A tapped index therefore maps straight to its order. onOrder sends an order
 * without payoff straight to DeliveryActivity; otherwise it asks which action to take and confirms
 * the unpaid amount. payoff then runs Trader.InstalmentPayoff in a GenericTask behind a wait
 * indicator and shows the result, adding the error text when one maps to a string.
 */
package com.zenviro.trader.activity;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.data.InstalmentPayoffInfo;
import com.zenviro.trader.data.PhysicalOrderGroup;
import com.zenviro.trader.data.PhysicalOrderManager;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskAdapter;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.widget.MyDialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The physical inventory of the account, opened from the main screen's menu. A chosen order is
 * delivered (DeliveryActivity.showDialog) or, when bought by instalments, paid off
 * (Trader.InstalmentPayoff).
 */
public class PhysicalInventoryDialog {

    public static void show(final FragmentActivity activity) {
        PhysicalOrderManager manager = TraderApplication.getTrader().getTraderData().getPhysicalOrderManager();
        // updateData runs before the groups are read, so the list is built from refreshed data.
        manager.updateData();
        final List<PhysicalOrder> orders = new ArrayList<PhysicalOrder>();
        List<String> items = new ArrayList<String>();
        // Holds the manager's monitor while walking its groups, so other code that synchronizes on
        // the manager cannot change them mid-iteration.
        synchronized (manager) {
            for (PhysicalOrderGroup group : manager.getInventoryOrderGroups().values())
                for (PhysicalOrder o : group.getPhysicalOrders())
                    if (o.isDeliveryEnable()) {
                        orders.add(o);
                        items.add(o.getInstrumentName() + "  " + o.Code + "  " + o.getLotString(true) + "  " + o.getWeightString());
                    }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.menu_physical_inventory);
        // With nothing to list, a message replaces the items, so the item click handler never runs
        // on an empty list.
        if (orders.isEmpty())
            builder.setMessage(R.string.Physical_NoInventory);
        else
            builder.setItems(items.toArray(new String[0]), (dialog, which) -> onOrder(activity, orders.get(which)));
        builder.show();
    }

    private static void onOrder(final FragmentActivity activity, final PhysicalOrder order) {
        // Without payoff, the order goes straight to delivery and the action chooser is skipped.
        if (!order.isInstalmentPayoffEnable()) {
            DeliveryActivity.showDialog(activity, order.getInstrument(), order);
            return;
        }
        // Index 0 is delivery and index 1 is payoff; the listener below relies on this order.
        String[] actions = {activity.getString(R.string.Physical_Delivery), activity.getString(R.string.Instalment_Payoff)};
        new AlertDialog.Builder(activity).setTitle(order.getInstrumentName()).setItems(actions, (dialog, which) -> {
            if (which == 0) {
                DeliveryActivity.showDialog(activity, order.getInstrument(), order);
            } else {
                // The text is the account currency name, a space, and the order's whole unpaid
                // amount in plain notation, e.g. the name followed by "1250.50".
                String amount = TraderApplication.getTrader().getAccount().getCurrency().getName() + " "
                        + order.UnpaidAmount.toPlainString();
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.Instalment_PayoffConfirm, amount, order.getInstrumentName()))
                        .setPositiveButton(R.string.PlacingConfrimation_Confirm, (d, w) -> payoff(activity, order))
                        .setNegativeButton(R.string.Cancel, null)
                        .show();
            }
        }).show();
    }

    private static void payoff(final FragmentActivity activity, PhysicalOrder order) {
        // The payoff is always for the full UnpaidAmount. info is read after the call for its
        // success flag and error code.
        final InstalmentPayoffInfo info = new InstalmentPayoffInfo(order, order.UnpaidAmount);
        // The name is captured now for the result message built in onPostExecute.
        final String name = order.getInstrumentName();
        GenericTask task = new GenericTask() {
            @Override
            protected TaskResult _doInBackground(TaskParams... params) {
                try {
                    TraderApplication.getTrader().InstalmentPayoff(info);
                    // A call that returns normally still counts as failed when info does not
                    // report success.
                    return info.isSuccess() ? TaskResult.OK : TaskResult.FAILED;
                } catch (Exception e) {
                    TraderLog.e("PhysicalInventoryDialog", "InstalmentPayoff", e);
                    return TaskResult.FAILED;
                }
            }
        };
        task.setListener(new TaskAdapter() {
            @Override
            public String getName() {
                return "InstalmentPayoff";
            }

            @Override
            public void onPreExecute(GenericTask task) {
                // onPreExecute starts, and onPostExecute cancels, the feedback got with the same
                // arguments, so the wait indicator brackets the request.
                TaskFeedback.getInstance(1, activity).start(activity.getString(R.string.str_please_wait));
            }

            @Override
            public void onPostExecute(GenericTask task, TaskResult result) {
                TaskFeedback.getInstance(1, activity).cancel();
                String msg = activity.getString(result == TaskResult.OK
                        ? R.string.Instalment_PayoffDone : R.string.Instalment_PayoffFailed, name);
                // The code maps to a string resource, and 0 means none. The detail is added only
                // on failure: a failed payoff with a mapped code shows the failure line, then the
                // error text in parentheses on a new line.
                int errorRes = ErrorCode.getErrorCodeResID(info.getErrorCode());
                if (result != TaskResult.OK && errorRes != 0)
                    msg += "\n(" + activity.getString(errorRes) + ")";
                MyDialogHelper.showDialog(activity, msg);
            }
        });
        task.execute(new TaskParams());
    }
}
