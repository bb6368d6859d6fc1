/*
 * Two dialog fragments for bank accounts. The list dialog reads the approved bank accounts from
 * the trader's data, and its rows or Add open the edit dialog with that bank account or null. On
 * submit the edit dialog checks for empty required rows, sends the edit, reloads the approved list
 * to find any new entry, and then refreshes the list dialog, found by TAG_MANAGER, and tells the
 * payment-instruction dialog it came from.
 */
package com.zenviro.trader.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.zenviro.trader.R;
import com.zenviro.trader.Trader;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.activity.DepositingActivity.DepositingDialogFragment;
import com.zenviro.trader.data.AccountBankEditAdapter;
import com.zenviro.trader.data.AccountBankSetting;
import com.zenviro.trader.data.AccountBanks;
import com.zenviro.trader.data.Depositing;
import com.zenviro.trader.message.BankAccount;
import com.zenviro.trader.tcp.ConnectionException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bank-account dialogs of the deposit menu: the list of the account's bank accounts, and the
 * edit form for one bank account (a null bank account means a new one).
 */
public class BankAccountManager
{
	/**
	 * TAG_MANAGER is also how the edit dialog finds an open list dialog to refresh after a save.
	 */
	public static final String TAG_MANAGER = "BankAccountManagerDialog";
	public static final String TAG_EDIT = "BankAccountEditDialog";

	public static void showBankAccountManagerDialog(FragmentActivity activity)
	{
		new BankAccountManagerDialogFragment().show(activity.getSupportFragmentManager(), TAG_MANAGER);
	}

	/**
	 * @param depositingDialogFragment the payment-instruction dialog the edit was opened from, or
	 *                                 null; it is told of the saved bank account.
	 */
	public static void showBankAccountEditDialog(FragmentActivity activity, BankAccount bankAccount,
			DepositingDialogFragment depositingDialogFragment)
	{
		// The bank account and the caller are set on the fragment before show, so onCreateView
		// sees them.
		BankAccountEditDialogFragment fragment = new BankAccountEditDialogFragment();
		fragment._bankAccount = bankAccount;
		fragment._depositingDialogFragment = depositingDialogFragment;
		fragment.show(activity.getSupportFragmentManager(), TAG_EDIT);
	}

	/**
	 * The approved bank accounts (AccountBanks.BankAccounts); a row opens its account, Add a new one
	 * while the account may edit and has fewer than MaxCustomerBankNo.
	 */
	public static class BankAccountManagerDialogFragment extends DepositingActivity.DepositDialogFragment
	{
		/**
		 * Kept parallel to the adapter's rows, so a clicked position maps to its bank account.
		 */
		private final List<BankAccount> mBankAccounts = new ArrayList<BankAccount>();
		private ArrayAdapter<String> mAdapter;
		private Button mAddButton;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.layout_bank_account_list, container, false);
			initHead(view, R.string.BankAccount);
			mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_list_deposit, R.id.text_name);
			ListView list = (ListView) view.findViewById(R.id.listview_deposit);
			list.setAdapter(mAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Opened from this list, no payment-instruction dialog is told of the save.
					showBankAccountEditDialog(getActivity(), mBankAccounts.get(position), null);
				}
			});
			mAddButton = (Button) view.findViewById(R.id.button_right);
			mAddButton.setText(R.string.Add);
			mAddButton.setVisibility(View.VISIBLE);
			mAddButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBankAccountEditDialog(getActivity(), null, null);
				}
			});
			// Runs after the adapter and the Add button exist, since refresh uses both.
			refresh();
			return view;
		}

		void refresh()
		{
			Trader trader = TraderApplication.getTrader();
			mBankAccounts.clear();
			// Rows follow the iteration order of the approved-accounts map's values.
			mBankAccounts.addAll(trader.getTraderData().getAccountBanks().BankAccounts.values());
			mAdapter.clear();
			for (BankAccount account : mBankAccounts)
				mAdapter.add(account.toDetailString());
			// For example, with MaxCustomerBankNo 3 and 3 accounts Add is disabled; with 2
			// accounts it is enabled if the account may edit.
			mAddButton.setEnabled(trader.getAccount().isAllowEditBankAccount()
					&& trader.getSettings().MaxCustomerBankNo > mBankAccounts.size());
		}
	}

	/**
	 * The AccountBankEditAdapter form. A new account is sent as an add application; an existing
	 * one is sent as its modify application (initEditBankAccountInfo).
	 */
	public static class BankAccountEditDialogFragment extends DepositingActivity.DepositDialogFragment
	{
		private BankAccount _bankAccount = null;
		private DepositingDialogFragment _depositingDialogFragment = null;
		private AccountBankSetting mSetting;
		private AccountBankEditAdapter mAdapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.layout_bank_account_edit, container, false);
			initHead(view, R.string.BankAccount);
			Depositing depositing = new Depositing();
			// Each edit dialog builds its form setting from a fresh Depositing.
			mSetting = depositing.getBankAccountSetting();
			// An existing bank account preloads the form and makes the submit a modify
			// application.
			if (_bankAccount != null)
				mSetting.initEditBankAccountInfo(_bankAccount);
			mAdapter = new AccountBankEditAdapter(getActivity(), depositing, view);
			mSetting.setAccountBankEditAdapter(mAdapter);
			Button submit = (Button) view.findViewById(R.id.button_submit);
			mSetting.setButton_submit(submit);
			mAdapter.initHolders();
			boolean allowEdit = TraderApplication.getTrader().getAccount().isAllowEditBankAccount();
			if (_bankAccount != null)
				submit.setText(R.string.Modify);
			// checkNotEmptyAble gives the index of the first empty required row, or a negative
			// value when there is none. Submit starts enabled only with edit rights and no empty
			// row.
			submit.setEnabled(allowEdit && mSetting.getSubmitInfo().checkNotEmptyAble() < 0);
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSubmit();
				}
			});
			return view;
		}

		private void onSubmit()
		{
			// Runs before the empty-row check is read.
			mSetting.checkSubmitInfo();
			final AccountBankSetting.BankAccountSubmitInfo info = mSetting.getSubmitInfo();
			int row = info.checkNotEmptyAble();
			if (row >= 0) {
				// The returned row indexes the form's holders, so the prompt names that field's
				// label.
				DepositingActivity.showPleaseInput(getActivity(), mAdapter.getmListItemHolders()[row].mText.getText());
				return;
			}
			// A one-slot array lets send hand the new bank account to onAccepted.
			final BankAccount[] saved = new BankAccount[1];
			new DepositingActivity.SubmitTask(this, R.string.BankAccount) {
				@Override
				boolean send() throws ConnectionException {
					Trader trader = TraderApplication.getTrader();
					AccountBanks banks = trader.getTraderData().getAccountBanks();
					trader.BankAccountEdit(info);
					// Only result code 1 counts as accepted; any other code ends the task as
					// refused.
					if (info.getResultCode() != 1)
						return false;
					// Snapshots the ids before the reload, so any id present only afterwards marks
					// the saved account. If several appear, the last in iteration wins.
					Set<String> before = new HashSet<String>(banks.BankAccounts.keySet());
					// The list is marked not ready before it is reloaded from the server.
					banks.setBankAccountReady(false);
					trader.GetAccountBanksApproved(banks);
					for (String id : banks.BankAccounts.keySet())
						if (!before.contains(id))
							saved[0] = banks.BankAccounts.get(id);
					return true;
				}

				@Override
				void onAccepted() {
					// The list dialog is refreshed only if one is currently open under its tag.
					Fragment manager = getFragmentManager().findFragmentByTag(TAG_MANAGER);
					if (manager instanceof BankAccountManagerDialogFragment)
						((BankAccountManagerDialogFragment) manager).refresh();
					if (_depositingDialogFragment != null)
						_depositingDialogFragment.onBankAccountSaved(saved[0]);
				}
			}.execute();
		}
	}
}
