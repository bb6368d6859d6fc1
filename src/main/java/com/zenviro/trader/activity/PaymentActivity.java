/*
 * Builds the approve-payment dialog on top of a shared two-row form fragment. showDialog shows a
 * PaymentDialogFragment, whose constructor passes the title and two row labels and puts the amount
 * on row 0. The base form inflates the deposit form layout, labels and marks the rows, and
 * switches the amount row to decimal input. On submit it trims both entries and checks them in row
 * order. It then starts a DepositingActivity.SubmitTask, whose send builds the request through the
 * subclass's createRequest, sends it and returns whether it was accepted.
 */
package com.zenviro.trader.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.request.MarginRequest;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.Depositing;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;
import java.math.BigDecimal;

/**
 * Approve-payment dialog of the deposit menu: an amount paid in (account currency) and remarks,
 * sent as ApprovePayment.
 */
public class PaymentActivity
{
	public static final String TAG = "PaymentActivity";

	public static void showDialog(FragmentActivity activity)
	{
		new PaymentDialogFragment().show(activity.getSupportFragmentManager(), TAG);
	}

	public static class PaymentDialogFragment extends MarginFormDialogFragment
	{
		public PaymentDialogFragment()
		{
			// Index 0 is the title and 1–2 label rows 0 and 1. With amount row 0, the first row is
			// both the required row and the amount, so the remarks on row 1 stay optional.
			super(new int[] { R.string.approvePayment, R.string.Margin_Amount, R.string.Margin_Remarks }, 0);
		}

		@Override
		MarginRequest createRequest(OutputStream os, Account account, String[] values)
		{
			// values follow row order: values[0] is the trimmed amount text that onSubmit checked,
			// values[1] the remarks. The account and currency ids come from the account passed in
			// when send runs.
			return new MarginRequest(os, "ApprovePayment", "accountId", account.getId().toString(),
					"currencyId", account.getCurrency().getId().toString(), "amount", values[0], "remarks", values[1]);
		}
	}

	/**
	 * A deposit-menu form of two text rows (layout0, layout1) and submit, sent as one MarginRequest.
	 * Row 0 and the amount row must be filled; the amount must be above zero.
	 */
	abstract static class MarginFormDialogFragment extends DepositingActivity.DepositDialogFragment
	{
		private final int[] mTextResIds;
		private final int mAmountRow;
		/**
		 * One edit per layout row. This length drives the loops in onCreateView and onSubmit, so
		 * mTextResIds needs at least length + 1 entries.
		 */
		private final EditText[] mEdits = new EditText[2];

		/**
		 * @param textResIds the title, then the labels of rows 0 and 1
		 */
		MarginFormDialogFragment(int[] textResIds, int amountRow)
		{
			mTextResIds = textResIds;
			mAmountRow = amountRow;
		}

		abstract MarginRequest createRequest(OutputStream os, Account account, String[] values);

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.layout_deposit_form, container, false);
			initHead(view, mTextResIds[0]);
			for (int i = 0; i < mEdits.length; i++) {
				Depositing.ListItemHolder holder = new Depositing.ListItemHolder(
						view.findViewById(i == 0 ? R.id.layout0 : R.id.layout1), i);
				holder.mText.setText(mTextResIds[i + 1]);
				// The required marker shows on row 0 and on the amount row; with amount row 0,
				// only row 0 is marked.
				holder.text_notEmpty.setVisibility(i == 0 || i == mAmountRow ? View.VISIBLE : View.INVISIBLE);
				mEdits[i] = holder.mEdit;
			}
			// Set after the loop, because mEdits is only filled there.
			mEdits[mAmountRow].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			view.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSubmit();
				}
			});
			return view;
		}

		private void onSubmit()
		{
			final String[] values = new String[mEdits.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = mEdits[i].getText().toString().trim();
				// On the amount row, ZERO is the fallback given to getBigDecimal, and any result
				// that is not above zero counts as missing: "0" and "-5" fail, while "0.01"
				// passes. On other rows, only row 0 must be non-empty.
				boolean missing = i == mAmountRow
						? MyStringHelper.getBigDecimal(values[i], BigDecimal.ZERO).signum() <= 0
						: i == 0 && values[i].length() == 0;
				if (missing) {
					// Stops at the first missing row and names its label; later rows are not
					// checked and nothing is sent.
					DepositingActivity.showPleaseInput(getActivity(), getString(mTextResIds[i + 1]));
					return;
				}
			}
			new DepositingActivity.SubmitTask(this, mTextResIds[0]) {
				@Override
				boolean send() throws ConnectionException {
					// The output stream and account are read when send runs, not when the form was
					// checked.
					MarginRequest request = createRequest(TraderApplication.getTrader().getTcpClient().getOutputStream(),
							TraderApplication.getTrader().getAccount(), values);
					// send returns the accepted flag as it stands after onRequest.
					request.onRequest();
					return request.isAccepted();
				}
			}.execute();
		}
	}
}
