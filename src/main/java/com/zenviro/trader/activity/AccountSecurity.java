/*
 * Offers a four-item dialog whose choice index picks the action: a password or telephone PIN
 * change, a margin PIN check, or the instrument selection. Each action turns its form into a Call
 * and hands it to send. send runs the call on a new thread against the shared Trader from
 * TraderApplication, turns the outcome into a message, and posts a toast, plus any after step,
 * back to the UI thread.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.Trader;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.data.InstrumentSelectableItem;
import com.zenviro.trader.data.TraderData;
import com.zenviro.trader.message.Customer;
import com.zenviro.trader.message.InstruementInfo;
import com.zenviro.trader.message.VerifyMarginPinInfo;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's account-security entry: password and telephone PIN change, the margin PIN
 * check and the account's instrument list. Each is sent off the UI thread; a toast tells the
 * outcome.
 */
public class AccountSecurity {

	/** A request sent off the UI thread: true when the server accepted it. */
	interface Call {
		/**
		 * Runs on the worker thread that send starts. True gives the success toast, false the
		 * refusal text, and a ConnectionException the exception's own message.
		 */
		boolean run(Trader trader) throws ConnectionException;
	}

	public static void show(final Activity a) {
		// The order of these labels fixes the meaning of which in the click handler: 0 password, 1
		// telephone PIN, 2 margin PIN, 3 instruments.
		String[] items = { a.getString(R.string.security_password), a.getString(R.string.security_telephone_pin),
				a.getString(R.string.security_margin_pin), a.getString(R.string.security_instruments) };
		new AlertDialog.Builder(a).setTitle(R.string.menu_account_security)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Read at click time, so it uses the customer of the session that is
						// current when the item is picked.
						Customer customer = TraderApplication.getTrader().getTraderData().getCustomer();
						if (which == 0) {
							changeSecret(a, customer.getPWInfo(), R.string.security_password);
						} else if (which == 1) {
							changeSecret(a, customer.getTelephonePinInfo(), R.string.security_telephone_pin);
						} else if (which == 2) {
							verifyMarginPin(a);
						} else {
							// Any index other than 0, 1 or 2 lands here, which in this four-item
							// list means index 3.
							chooseInstruments(a);
						}
					}
				}).show();
	}

	private static EditText addField(LinearLayout box, int hintRes) {
		EditText e = new EditText(box.getContext());
		e.setHint(hintRes);
		// Every field of these forms is masked as password text, the margin PIN one included.
		e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		box.addView(e);
		return e;
	}

	private static LinearLayout newBox(Activity a) {
		LinearLayout box = new LinearLayout(a);
		box.setOrientation(LinearLayout.VERTICAL);
		return box;
	}

	/**
	 * The password and the telephone PIN share this form; info.Type later decides which trader
	 * request is sent.
	 */
	private static void changeSecret(final Activity a, final Customer.PasswordInfo info, int titleRes) {
		LinearLayout box = newBox(a);
		final EditText oldEdit = addField(box, R.string.security_old);
		final EditText newEdit = addField(box, R.string.security_new);
		final EditText confirmEdit = addField(box, R.string.security_confirm);
		new AlertDialog.Builder(a).setTitle(titleRes).setView(box)
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String newValue = newEdit.getText().toString();
						// Rejects an empty new value, and a confirmation that differs even by a
						// space ("ab" against "ab "), before anything is sent. The old value is
						// not checked here.
						if (newValue.length() == 0 || !newValue.equals(confirmEdit.getText().toString())) {
							Toast.makeText(a, R.string.security_mismatch, Toast.LENGTH_SHORT).show();
							return;
						}
						// The old and new values are written into the customer's own info object
						// on the UI thread, before the request thread starts.
						info.set(oldEdit.getText().toString(), newValue);
						send(a, new Call() {
							public boolean run(Trader trader) throws ConnectionException {
								if (Customer.PasswordInfo.TYPE_PASSWORD.equals(info.Type)) {
									trader.updatePassword();
								} else {
									trader.changeTelephonePin();
								}
								// The outcome is read from the same info object after the trader
								// call returns.
								return info.Success;
							}
						});
					}
				}).setNegativeButton(R.string.Cancel, null).show();
	}

	private static void verifyMarginPin(final Activity a) {
		LinearLayout box = newBox(a);
		final EditText pinEdit = addField(box, R.string.security_pin);
		new AlertDialog.Builder(a).setTitle(R.string.security_margin_pin).setView(box)
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Built at click time from the current account's Id and the typed PIN; an
						// empty PIN is sent as it is.
						final VerifyMarginPinInfo info = new VerifyMarginPinInfo(
								TraderApplication.getTrader().getAccount().Id, pinEdit.getText().toString());
						send(a, new Call() {
							public boolean run(Trader trader) throws ConnectionException {
								trader.VerifyMarginPin(info);
								return info.Success;
							}
						});
					}
				}).setNegativeButton(R.string.Cancel, null).show();
	}

	private static void chooseInstruments(final Activity a) {
		// The groups are flattened in order, so the dialog's index which maps straight to an entry
		// of items.
		final InstrumentSelectableItem[][] groups = TraderApplication.getTrader().getTraderData().getGroupInstruments(true);
		final List<InstrumentSelectableItem> items = new ArrayList<InstrumentSelectableItem>();
		for (InstrumentSelectableItem[] group : groups) {
			for (InstrumentSelectableItem item : group) {
				items.add(item);
			}
		}
		// names and checked are parallel to items and hold each instrument's code and current
		// selection.
		String[] names = new String[items.size()];
		boolean[] checked = new boolean[items.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = items.get(i).Code;
			checked[i] = items.get(i).IsSelected;
		}
		new AlertDialog.Builder(a).setTitle(R.string.security_instruments)
				.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Toggles the shared item object itself; groups holds the same objects, so
						// the InstruementInfo built from groups carries the ticks.
						items.get(which).SetIsSelect(isChecked);
					}
				}).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final InstruementInfo info = new InstruementInfo(TraderApplication.getTrader().getAccount().Id, groups);
						send(a, new Call() {
							public boolean run(Trader trader) throws ConnectionException {
								trader.setInstrumentList(info);
								// Only an accepted list reloads the session: prepare, re-init with
								// the stored login info, then finish. All of it runs on the
								// request thread before the toast.
								if (info.Success) {
									// the session's data follow the new list, as for another account
									TraderData data = trader.getTraderData();
									data.prepareForAccountChange();
									trader.Init(data.getCustomer().getLoginInfo());
									data.onAccountChangeFinish();
									// Broadcasts under the quotation message id with the
									// instrument-set action name, so screens listening for
									// quotations can refresh.
									TraderFunc.sendPublicMessage(MenuTraderActivity.MSG_QUOTATION, TraderPreferences.ACTION_NAME_INSTRUMENTSET);
								}
								return info.Success;
							}
						});
					}
				}).setNegativeButton(R.string.Cancel, null).show();
	}

	/** Runs call off the UI thread, then toasts success, refusal or the failure. */
	static void send(final Activity a, final Call call) {
		// Uses the generic refusal text and no follow-up step.
		send(a, call, a.getString(R.string.security_refused), null);
	}

	/** As above, with the refusal's text, and then runs the given step (if any) on the UI thread. */
	static void send(final Activity a, final Call call, final String refused, final Runnable after) {
		// A new plain thread is started for each request.
		new Thread() {
			public void run() {
				String message;
				try {
					// Every accepted request shows the same success string, whatever its kind.
					message = call.run(TraderApplication.getTrader()) ? a.getString(R.string.RecoverPassword_Success) : refused;
				} catch (ConnectionException e) {
					message = a.getString(e.getShownMessageStringId());
				}
				// Copied into a final local so the UI-thread Runnable can use it.
				final String shown = message;
				// The toast and the after step are posted together. after runs on success, on
				// refusal and on a connection failure alike.
				a.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(a, shown, Toast.LENGTH_SHORT).show();
						if (after != null) {
							after.run();
						}
					}
				});
			}
		}.start();
	}
}
