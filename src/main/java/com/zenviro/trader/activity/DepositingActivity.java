package com.zenviro.trader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.Depositing;
import com.zenviro.trader.data.PaymentAdapter;
import com.zenviro.trader.message.BankAccount;
import com.zenviro.trader.message.PaymentInfo;
import com.zenviro.trader.task.BaseTaskListener;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.widget.MyDialogHelper;

/**
 * Payment-instruction (deposit notice) dialog of the deposit menu: the PaymentAdapter form over a
 * new Depositing, sent with Trader.paymentInstruction.
 */
public class DepositingActivity
{
	public static final String TAG = "DepositingActivity";

	public static void showDialog(FragmentActivity activity)
	{
		new DepositingDialogFragment().show(activity.getSupportFragmentManager(), TAG);
	}

	/**
	 * A deposit-menu dialog: no title bar, the black theme, a head with a title and a back button.
	 */
	static class DepositDialogFragment extends BaseDialogFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setStyle(STYLE_NO_TITLE, R.style.AppTheme_Black);
		}

		/**
		 * Sets the title of the dialog's head; its back button closes the dialog.
		 */
		void initHead(View view, int titleResId)
		{
			((TextView) view.findViewById(R.id.text_title)).setText(titleResId);
			view.findViewById(R.id.button_headback).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	/**
	 * Tells the user to fill in the named row.
	 */
	static void showPleaseInput(Activity activity, CharSequence label)
	{
		MyDialogHelper.showDialog(activity, activity.getString(R.string.place_pleaseInput, label));
	}

	public static class DepositingDialogFragment extends DepositDialogFragment
	{
		private Depositing mDepositing;
		private PaymentAdapter mPaymentAdapter;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			mDepositing = new Depositing();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.layout_payment_instruction, container, false);
			initHead(view, R.string.Margin_PaymentInstructionTitle);
			Button submit = (Button) view.findViewById(R.id.button_submit);
			Button ips = (Button) view.findViewById(R.id.button_ips);
			mPaymentAdapter = new PaymentAdapter(getActivity(), this, mDepositing, view);
			mPaymentAdapter.setButtons(submit, ips);
			mPaymentAdapter.Init();
			mPaymentAdapter.updateView();
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSubmit();
				}
			});
			ips.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BankAccount account = mDepositing.getPaymentInfo().getBankAccount();
					startActivity(account.getIpsState() == 3 ? account.getIPSDepositIntent() : account.getIPSOpenURLIntent());
				}
			});
			return view;
		}

		/**
		 * A bank account saved from this form (BankAccountManager's edit dialog) becomes the chosen one.
		 */
		void onBankAccountSaved(BankAccount bankAccount)
		{
			if (bankAccount != null && mPaymentAdapter != null) {
				mDepositing.getPaymentInfo().setBankAccount(bankAccount);
				mPaymentAdapter.updateView();
			}
		}

		private void onSubmit()
		{
			final PaymentInfo info = mDepositing.getPaymentInfo();
			int row = info.checkNotEmptyAble();
			if (row >= 0) {
				showPleaseInput(getActivity(), getString(PaymentAdapter.getTextResId(row, mDepositing.getPaymentInfoAccountBankTypes())));
				return;
			}
			new SubmitTask(this, R.string.Margin_PaymentInstructionTitle) {
				@Override
				boolean send() throws ConnectionException {
					TraderApplication.getTrader().paymentInstruction(info);
					return info.isAccepted();
				}
			}.execute();
		}
	}

	/**
	 * Sends one deposit-menu request off the UI thread behind the wait indicator, then shows the
	 * answer; an accepted one closes the dialog.
	 */
	abstract static class SubmitTask extends GenericTask
	{
		private final Activity mActivity;
		private int mErrorResId = 0;

		SubmitTask(final DialogFragment dialog, int titleResId)
		{
			mActivity = dialog.getActivity();
			final String title = dialog.getString(titleResId);
			setListener(new BaseTaskListener() {
				@Override
				public String getName() {
					return TAG;
				}

				@Override
				public void onPreExecute(GenericTask task) {
					TaskFeedback.getInstance(1, mActivity).start(mActivity.getString(R.string.str_please_wait));
				}

				@Override
				public void onPostExecute(GenericTask task, TaskResult result) {
					TaskFeedback.getInstance(1, mActivity).cancel();
					boolean ok = result == TaskResult.OK;
					MyDialogHelper.showDialog(mActivity, mErrorResId != 0 ? mActivity.getString(mErrorResId)
							: mActivity.getString(ok ? R.string.Deposit_Accepted : R.string.Deposit_Refused, title));
					if (ok) {
						onAccepted();
						dialog.dismiss();
					}
				}
			});
		}

		/**
		 * Sends the request (off the UI thread): true when the server accepted it.
		 */
		abstract boolean send() throws ConnectionException;

		/**
		 * Runs on the UI thread after an accepted request.
		 */
		void onAccepted()
		{
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params)
		{
			try {
				return send() ? TaskResult.OK : TaskResult.FAILED;
			} catch (ConnectionException e) {
				Log.e(TAG, "SubmitTask", e);
				mErrorResId = e.getShownMessageStringId();
				return TaskResult.FAILED;
			}
		}
	}
}
