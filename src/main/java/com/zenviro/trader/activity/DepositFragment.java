/*
 * Shows the deposit menu: it builds a list of deposit options from the current account's settings,
 * shows them in a list view, and acts on a tap by opening a dialog or a browser page. The list is
 * built in onCreate, before onCreateView hands that same list to the adapter. For the payment
 * instruction and bank account entries, the bank data in mAccountBanks must be loaded first. If it
 * is not ready, a DepositTask fetches it in the background. When the task ends,
 * onDepositTaskResult opens the dialog for the entry at the remembered tap position, or shows an
 * error.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.AccountBanks;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.task.BaseTaskListener;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.MyColorHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyTextView;

import java.util.ArrayList;
import java.util.List;

public class DepositFragment extends Fragment {

	public static DepositFragment newInstance(Bundle args) {
		DepositFragment fragment = new DepositFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static final String TAG = "DepositFragment";

	/**
	 * These ids name the menu entries, not their rows. Entries whose setting is off are left out
	 * of the list, so an entry's position changes, and clicks are dispatched by comparing ids
	 * instead.
	 */
	private static final int _id_Deposit_Web = 0;
	private static final int _id_approvePayment = 1;
	private static final int _id_PaymentInstruction = 2;
	private static final int _id_BankAccount = 3;
	private static final int _id_MarginDocument_AccountTransfer = 4;

	// Feedback type used for the progress indicator of the deposit task
	private static final int _TASK_DEPOSIT = 1;

	private View mView;
	private DepositTask mTask;
	/**
	 * This is the shared bank data object taken from the trader data when the fragment is created.
	 * The background task fills it in, and the readiness checks in onItemClick read it.
	 */
	private AccountBanks mAccountBanks = TraderApplication.getTrader().getTraderData().getAccountBanks();
	private final List<DepositItem> mDepositItemList = new ArrayList<DepositItem>();

	private Activity _activity;
	private Account mAccount;

	/**
	 * Holds the row of the last tap. onDepositTaskResult reads it once the fetch ends to decide
	 * which dialog to open, so a tap on another row during a fetch changes that choice.
	 */
	private int mSelectedItemPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_activity = getActivity();
		mAccount = TraderApplication.getTrader().mTraderData.getAccount();

		initDepositItem();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A fetch still running would report to the screen this fragment has left.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
			TaskFeedback.getInstance(_TASK_DEPOSIT, _activity).cancel();
		}
	}

	public ListView mList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_deposit, container, false);

		MyTheme.setMainBg(mView);

		prepareView();

		return mView;
	}

	/**
	 * Adds entries in a fixed order, each only when its setting is on. For example, with payment
	 * requests off and account deposit on, a customer user with PI and transfer enabled gets
	 * approvePayment at 0, PaymentInstruction at 1, BankAccount at 2 and AccountTransfer at 3.
	 */
	private void initDepositItem() {
		mDepositItemList.clear();

		DepositItem depositWeb = new DepositItem(_id_Deposit_Web,
				R.string.PaymentRequest);
		if (mAccount.getSettings().isEnablePaymentRequest()) {
			depositWeb.enable = true;
			depositWeb.visible = true;
			mDepositItemList.add(depositWeb);
		}

		DepositItem approvePayment = new DepositItem(_id_approvePayment,
				R.string.approvePayment);

		boolean enable = mAccount.getSettings().isEnableAccountDeposit();
		if(enable){
			approvePayment.enable = enable;
			approvePayment.visible = enable;
			mDepositItemList.add(approvePayment);
		}

		// the following items are only offered to customer users
		if (!mAccount.isCustomerUser())
			return;

		DepositItem paymentInstruction = new DepositItem(_id_PaymentInstruction,
				R.string.Margin_PaymentInstructionTitle);
		enable = mAccount.isEnablePI();
		if(enable){
			paymentInstruction.enable = enable;
			paymentInstruction.visible = enable;
			mDepositItemList.add(paymentInstruction);
		}

		DepositItem bankAccount = new DepositItem(_id_BankAccount,
				R.string.BankAccount);
		// The bank account entry uses the same PI flag as the payment instruction entry, so the
		// two appear together or not at all.
		enable = mAccount.isEnablePI();
		if(enable){
			bankAccount.enable = enable;
			bankAccount.visible = enable;
			mDepositItemList.add(bankAccount);
		}

		DepositItem accountTransfer = new DepositItem(
				_id_MarginDocument_AccountTransfer,
				R.string.MarginDocument_AccountTransfer);
		enable = mAccount.isEnableAccountTransfer();
		if (enable) {
			accountTransfer.enable = enable;
			accountTransfer.visible = enable;
			mDepositItemList.add(accountTransfer);
		}
	}

	private void prepareView() {
		LinearLayout layout_rect = (LinearLayout) mView
				.findViewById(R.id.layout_rect);
		ViewHelper.setViewBgDrawable(layout_rect, MyTheme.getListLikeItemBg());

		mList = (ListView) mView.findViewById(R.id.listview_deposit);
		// The adapter keeps a reference to mDepositItemList itself, so the rows reflect whatever
		// that list holds.
		MyAdapter adapter = new MyAdapter(_activity, mDepositItemList);
		mList.setAdapter(adapter);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				DepositFragment.this.onItemClick(position);
			}
		});
	}

	private void onItemClick(int position) {
		mSelectedItemPosition = position;

		// The position is stored before this bounds check, so a stale position can remain set even
		// when nothing is done.
		if (mDepositItemList.size() <= position) {
			return;
		}

		int clickId = mDepositItemList.get(position).getId();

		if (clickId == _id_PaymentInstruction) {
			// When bank data is missing, the dialog is not opened here; the fetch result opens it
			// later through onDepositTaskResult.
			if (!mAccountBanks.isBankAccountReady()) {
				getAccountBanksApproved();
			} else {
				DepositingActivity
						.showDialog((FragmentActivity) _activity);
			}
		} else if (clickId == _id_BankAccount) {
			if (!mAccountBanks.isReferenceDataReady()) {
				getAccountBankReferenceData();
			} else {
				BankAccountManager
						.showBankAccountManagerDialog((FragmentActivity) _activity);
			}
		} else if (clickId == _id_approvePayment) {
			PaymentActivity.showDialog((FragmentActivity) _activity);
		} else if (clickId == _id_MarginDocument_AccountTransfer) {
			AccountTransfer.showDialog((FragmentActivity) _activity);
		} else if (clickId == _id_Deposit_Web) {
			try{

				Account account = TraderApplication.getTrader().getAccount();
				String url = account.getSettings().PaymentRequestUrl;
				// The four positional slots take the consumer code, language, account id and
				// customer code in that order. The query string is appended directly to
				// PaymentRequestUrl.
				String param = "?consumerCode=%1$s&culture=%2$s&accountId=%3$s&customer=%4$s&isNewAccount=false&emailAddress=";
				Uri uri = Uri.parse(url+ String.format(param,
						account.getSettings().ConsumerCode,
						TraderFunc.getLanguageType(_activity).toString(),
						account.getId().toString(),
						account.getSettings().getCustomerCode()
				));
				// Hands the URL to any app that can view it, normally a browser.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				_activity.startActivity(intent);

			}catch(Exception ex){
				Log.e(TAG, "Deposit_Web", ex);
			}
		}
	}

	/**
	 * Brackets the deposit task: it shows the shared progress indicator before the work, then
	 * reduces the task result to a plain success flag.
	 */
	private TaskListener mDepositTaskListener = new BaseTaskListener() {

		@Override
		public void onPreExecute(GenericTask task) {
			TaskFeedback.getInstance(_TASK_DEPOSIT, _activity).start(
					getString(R.string.str_please_wait));
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			onDepositTaskResult(result.equals(TaskResult.OK));
		}

		@Override
		public String getName() {
			return "DepositTask";
		}
	};

	private void getAccountBanksApproved() {
		// A tap while a fetch is running cancels it and starts nothing. Only a later tap, after
		// the task is no longer running, starts a fresh fetch.
		if (mTask != null
				&& mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
			mTask = null;
		} else {
			mTask = new DepositTask();
			mTask.setListener(mDepositTaskListener);

			// The "Type" value chosen here is read back by DepositTask._doInBackground.
			TaskParams params = new TaskParams("Type", "getAccountBanksApproved");
			mTask.execute(new TaskParams[] { params });
		}
	}

	private void getAccountBankReferenceData() {
		if (mTask != null
				&& mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
			mTask = null;
		} else {
			mTask = new DepositTask();
			mTask.setListener(mDepositTaskListener);

			TaskParams params = new TaskParams("Type", "getAccountBankReferenceData");
			mTask.execute(new TaskParams[] { params });
		}
	}

	private void onDepositTaskResult(boolean success) {
		// Closes the progress indicator in both the success and the failure path.
		TaskFeedback.getInstance(_TASK_DEPOSIT, _activity).cancel();
		if (success) {
			// Re-checks the bounds, since the stored position comes from an earlier tap.
			if (mDepositItemList.size() > mSelectedItemPosition) {
				DepositItem clickItem = mDepositItemList.get(mSelectedItemPosition);
				if (clickItem.getId() == _id_PaymentInstruction) {
					DepositingActivity
							.showDialog((FragmentActivity) _activity);
				} else if (clickItem.getId() == _id_BankAccount) {
					BankAccountManager
							.showBankAccountManagerDialog((FragmentActivity) _activity);
				}
			}
		} else {
			int messageResId = R.string.FailedToGetAccountBank;

			if (mDepositItemList.size() > mSelectedItemPosition) {
				DepositItem clickItem = mDepositItemList.get(mSelectedItemPosition);
				if (clickItem.getId() == _id_PaymentInstruction) {
					messageResId = R.string.FailedToGetAccountBank;
				} else if (clickItem.getId() == _id_BankAccount) {
					messageResId = R.string.FailedToGetAccountBank;
				}
			}
			// A one-button alert whose listener does nothing, so the button only dismisses the
			// dialog.
			AlertDialog dialog = new AlertDialog.Builder(_activity).setMessage(
					messageResId).setNegativeButton(
					R.string.PlacingConfrimation_Confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}

					}).create();

			dialog.show();
		}
	}

	/**
	 * Runs off the UI thread through GenericTask. It fills mAccountBanks by calling the
	 * approved-banks fetch and then the reference-data fetch, and it does this for both recognised
	 * types. An unrecognised type skips both calls and still returns OK.
	 */
	private class DepositTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				String type = params[0].get("Type").toString();
				if (type.equalsIgnoreCase("getAccountBanksApproved")){
					TraderApplication.getTrader().GetAccountBanksApproved(mAccountBanks);
					TraderApplication.getTrader().GetAccountBankReferenceData(mAccountBanks);
				}else if (type.equalsIgnoreCase("getAccountBankReferenceData")){
					TraderApplication.getTrader().GetAccountBanksApproved(mAccountBanks);
					TraderApplication.getTrader().GetAccountBankReferenceData(mAccountBanks);
				}

			} catch (ConnectionException e) {
				Log.e(TAG, "ConnectionException", e);
				return TaskResult.FAILED;
			} catch (Throwable e) {
				Log.e(TAG, "", e);
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}

	/**
	 * One menu row: the id drives click dispatch and the string resource gives its label. The
	 * visible and enable flags start as true.
	 */
	class DepositItem {
		int id;
		int stringResId;

		boolean visible = true;
		boolean enable = true;

		DepositItem(int id, int stringResId) {
			this.id = id;
			this.stringResId = stringResId;
		}

		DepositItem(int id, int stringResId, boolean visible, boolean enable) {
			this.id = id;
			this.stringResId = stringResId;
			this.visible = true;
			this.enable = true;
		}

		public int getId() {
			return id;
		}

		public int getStringResId() {
			return stringResId;
		}

		public boolean isVisible() {
			return visible;
		}

		public boolean isEnable() {
			return enable;
		}
	}

	/**
	 * Binds DepositItem rows to the item_list_deposit layout, using a view holder to cache the
	 * label view.
	 */
	class MyAdapter extends BaseAdapter {

		private List<DepositItem> mData;
		private Context mContext;

		public MyAdapter(Context context, List<DepositItem> data) {
			mContext = context;
			mData = data;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public DepositItem getItem(int position) {
			// Returns null past the end of the list instead of throwing.
			return position < mData.size() ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder itemHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_list_deposit, null);
				itemHolder = new ItemViewHolder(convertView);
				convertView.setTag(itemHolder);
			}
			// Read back for both new and recycled rows, since a new row stores its holder in the
			// tag just above.
			itemHolder = (ItemViewHolder) convertView.getTag();

			DepositItem item = mData.get(position);

			// Disabled entries get a grey shade derived from the theme's normal text colour.
			itemHolder.text_name.setTextColor(item.isEnable() ? MyTheme
					.getNormalTextColor() : MyColorHelper
					.getGreyColor(MyTheme.getNormalTextColor()));
			itemHolder.text_name.setText(item.getStringResId());

			convertView.setClickable(!item.isEnable());

			return convertView;
		}

	}

	/**
	 * Caches the label lookup so recycled rows skip findViewById.
	 */
	class ItemViewHolder {

		MyTextView text_name;

		ItemViewHolder(View convertView) {
			text_name = (MyTextView) convertView.findViewById(R.id.text_name);
		}
	}
}
