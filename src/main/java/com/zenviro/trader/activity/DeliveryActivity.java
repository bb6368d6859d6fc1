/*
 * Lets the user request physical delivery of an instrument's holdings by choosing lots,
 * specifications, a delivery date, an address and, where one applies, a charge. All of these
 * choices are stored in a single MakeDelivery model. Each widget writes into that model, and
 * updateView copies the model back into the widgets after every change. The fragment builds one of
 * two layouts, depending on whether the instrument uses summarized delivery mode. One background
 * task class handles two jobs: fetching delivery addresses when the fragment resumes, and sending
 * the delivery request when the user submits. The task listener then shows the result and, after a
 * successful submission, closes the screen.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.data.MakeDelivery;
import com.zenviro.trader.data.NumberInputData;
import com.zenviro.trader.data.PhysicalOrderGroup;
import com.zenviro.trader.data.PhysicalOrderManager;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskAdapter;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.util.UUIDHelper;
import com.zenviro.trader.widget.MyDialogHelper;
import com.zenviro.trader.widget.MySpinner;
import com.zenviro.trader.widget.MySpinnerAdapter;
import com.zenviro.trader.widget.MyToast;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Activity that hosts the delivery fragment in its own container layout; the static showDialog
 * lets any other FragmentActivity open the same fragment as a dialog instead.
 */
public class DeliveryActivity extends BaseFragmentActivity  {

    /**
     * Serves as the task listener's name and as the log tag for failures inside the background
     * task.
     */
    static private String TAG = "MakeDelivery";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content, so
        // this order must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_contain);

        MakeDelivery makeDelivery = null;

        DeliveryDialogFragment fragment =  DeliveryDialogFragment.newInstance(makeDelivery);

        // Because the fragment is added to the back stack under "DeliveryFragment", the first Back
        // press pops the fragment instead of going straight past it.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, fragment)
                .addToBackStack("DeliveryFragment")
                .commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Before building the model, this marks which inventory order the delivery starts from. With a
     * null order, the checked flags of the group are left exactly as they were.
     */
    public static void showDialog(FragmentActivity fragActivity,
                                  Instrument instrument,
                                  PhysicalOrder deliveryPhysicalOrder) {

        if (deliveryPhysicalOrder != null) {
            PhysicalOrderManager physicalOrderManager = TraderApplication.getTrader().getTraderData().getPhysicalOrderManager();
            // The inventory group is looked up by instrument id, and each order's checked flag is
            // set from an Id equality test. For a group holding A, B and C with B passed in, A
            // ends false, B true and C false.
            PhysicalOrderGroup physicalOrderGroup = physicalOrderManager.getInventoryOrderGroups().get(instrument.Id);
            for (PhysicalOrder physicalOrder : physicalOrderGroup.getPhysicalOrders()) {
                if (physicalOrder.Id.equals(deliveryPhysicalOrder.Id)) {
                    physicalOrder.setIsChecked(true);
                } else {
                    physicalOrder.setIsChecked(false);
                }
            }
        }

        // The model is built only after the checked flags are updated, so anything it reads from
        // the group at construction already reflects that choice.
        MakeDelivery makeDelivery = new MakeDelivery(instrument);
        DeliveryDialogFragment newFragment = DeliveryDialogFragment.newInstance(makeDelivery);
        newFragment.show(fragActivity.getSupportFragmentManager(), "DeliveryDialogFragment");
    }


    /**
     * The dialog fragment holds the whole delivery form. Its views are found in initView, filled
     * from the model in updateView, and submitted through MakeDeliveryTask.
     */
    public static class DeliveryDialogFragment extends BaseDialogFragment {

        /**
         * This model is shared by every view, every adapter it hands out, and the background task,
         * which both reads and fills it.
         */
        private MakeDelivery _makeDelivery;
        /**
         * Cached in onCreate. It is used for dialogs, toasts, the wait indicator, and finishing
         * the host after a successful submission.
         */
        private Activity _activity;

        private ExpandableListView _expandableListView;

        private View view_div0;
        private View view_div1;
        private View view_div2;
        private View view_div3;

        /**
         * In summarized mode, exactly one of the lot button and the lot edit field is visible,
         * chosen by whether the instrument has specifications. In the other mode only the button
         * is looked up, so _requireLotEdit stays null there.
         */
        private Button _requireLotBtn;
        private TextView _deliverySpecText;
        private EditText _requireLotEdit;

        private EditText _requireQuantityEdit;

        /**
         * The date button is enabled or disabled in initView from the instrument's delivery
         * window, and its label is refreshed from the model.
         */
        private Button _deliveryDateBtn;
        private MySpinner _addressSpinner;
        private Button _submitButton;

        private ImageView _settingImgbtn;
        private View _view;
        private EditText  _chargeEdit;

        private View layout_address;

        private MakeDelivery.MakeDeliveryAdapter _adapter;
        /**
         * The lot list adapter is set only in detailed mode, and the spec list adapter only in
         * summarized mode. The one that is not used stays null, which is why updateListView checks
         * each before notifying it.
         */
        private MakeDelivery.MakeDeliveryAdapter _adapter1;
        private MakeDelivery.MakeDeliveryAdapter _adapter2;

        private ExpandableListView _expandableListView2;
        /**
         * Kept as a field so that updateView can refresh the remaining weights after the lot
         * changes; it is assigned only in summarized mode.
         */
        private TextView text_LotBalance;

        /**
         * One task slot is shared by address fetching and submission. Starting either while the
         * slot's task is still running cancels that task and starts nothing.
         */
        private MakeDeliveryTask mTask;

        /**
         * Becomes true once the specification dialog is shown and false again when it is
         * dismissed, so repeated taps on the spec row do not stack several dialogs.
         */
        private Boolean isDeliverySpecDialogShowing = Boolean.valueOf(false);

        public static DeliveryDialogFragment newInstance(MakeDelivery object) {
            DeliveryDialogFragment instance = new DeliveryDialogFragment();
            // This factory must be used; onCreate, onResume and onCreateView all read
            // _makeDelivery. The instrument's id goes into the arguments, so that a fragment the
            // system re-creates through the default constructor builds it again in onCreate.
            instance._makeDelivery = object;
            Bundle args = new Bundle();
            // The id is stored with putSerializable and read back in onCreate with a cast to UUID,
            // so the two sides must agree on that type.
            args.putSerializable("InstrumentId", object.getInstrument().Id);
            instance.setArguments(args);
            return instance;
        }

        /**
         * Restores the model from the saved instrument id when it is missing, then lets the model
         * create its adapters. This happens before onCreateView, whose initView asks the model for
         * those adapters.
         */
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            _activity = getActivity();
            if (_makeDelivery == null) {
                _makeDelivery = new MakeDelivery(TraderApplication.getTrader().getAccount().getInstrumentById((UUID) getArguments().getSerializable("InstrumentId")));
            }

            initData();
            // DialogFragment applies its style when the dialog is created, so setStyle has to run
            // here in onCreate, before onCreateDialog.
            setStyle(STYLE_NO_TITLE, R.style.AppTheme_Black);
        }

        /**
         * Runs after onCreateView, so layout_address is already assigned. The address row is
         * hidden when the instrument has no delivery point group. Otherwise an address fetch is
         * triggered, which does nothing once the model already holds addresses.
         */
        public void onResume() {
            super.onResume();

            if (UUIDHelper.isNullOrEmpty(_makeDelivery.getInstrument().getDeliveryPointGroupId())) {
                layout_address.setVisibility(View.GONE);
                view_div3.setVisibility(View.GONE);
            } else {
                layout_address.setVisibility(View.VISIBLE);
                getDeliveryAddressGroup();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Both layouts go through the same initView and updateView. initView checks the mode
            // again to find the view ids that exist only in each layout.
            if (_makeDelivery.isDeliveryMode_Summarized()) {
                _view = inflater.inflate(R.layout.fragment_delivery2, container, false);
                initView(_view);

                updateView();
            } else {
                _view = inflater.inflate(R.layout.fragment_delivery, container, false);
                initView(_view);

                updateView();
            }

            return _view;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // A touch outside the dialog no longer closes the form, so the user leaves it through
            // the back button in the header or after the submit result.
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Override
        public void onStop() {
            super.onStop();
            // Hides the shared wait indicator started in onPreExecute, so it does not stay on
            // screen after the fragment stops; mTask itself is not cancelled here.
            TaskFeedback.getInstance(1, _activity).cancel();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * The adapters are built with both the activity and this fragment. initView later fetches
         * them through getMakeDeliveryLotAdapter and getMakeDeliverySpecAdapter.
         */
        private void initData() {
            _makeDelivery.createMakeDeliveryAdapterInsatance(_activity, this);
        }

        private void initView(View container) {
            MyTheme.setMainBg(container);

            // The title is the localized delivery label followed by the instrument description in
            // parentheses.
            String titleString = getString(R.string.Physical_Delivery) + "(" + _makeDelivery.getInstrument().Description + ")";

            TextView title = (TextView) container.findViewById(R.id.text_title);
            title.setText(titleString);

            Button btnBack = (Button) container.findViewById(R.id.button_headback);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack();
                }
            });

            // Returning true marks the header click as handled, so the list skips its default
            // toggle and group 0, expanded below, cannot be collapsed.
            ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                    return true;
                }
            };
            // Forwards a tapped spec row and its position to the spec adapter. The listener is
            // attached only to the summarized spec list, which is the only mode where _adapter2 is
            // set.
            ExpandableListView.OnChildClickListener onSpecClickListener = new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    _adapter2.onQuantitySettingForSpec(v, childPosition);
                    return true;
                }
            };
            // In summarized mode, a header shows the total stock and remaining weights, and the
            // spec list is embedded directly in the form.
            if (_makeDelivery.isDeliveryMode_Summarized()) {
                // OpenPositionSummary headUp Panel
                View layout_openposition_summaryhead = container.findViewById(R.id.layout_openposition_summaryhead);
                ViewHelper.setViewBgDrawable(layout_openposition_summaryhead, MyTheme.getItemTileDrawable());

                View layout_openposition_summary = container.findViewById(R.id.layout_openposition_summary);

                TextView text_insTitle = (TextView) layout_openposition_summary.findViewById(R.id.text_insTitle);
                text_insTitle.setText(_makeDelivery.getInstrument().getDescription());

                TextView text_Stock = (TextView) layout_openposition_summary.findViewById(R.id.text_Stock);
                // Both header values come from the model as ready-made strings. Only the balance
                // is refreshed later, in updateView.
                text_Stock.setText(_makeDelivery.getSumStock());

                text_LotBalance = (TextView) layout_openposition_summary.findViewById(R.id.text_LotBalance);
                text_LotBalance.setText(_makeDelivery.getRemainingAvailableWeights());

                _expandableListView2 = (ExpandableListView) container.findViewById(R.id.expandableListView2);
                _adapter2 = _makeDelivery.getMakeDeliverySpecAdapter();

                _expandableListView2.setAdapter(_adapter2);
                _expandableListView2.expandGroup(0);
                _expandableListView2.setOnGroupClickListener(onGroupClickListener);
                _expandableListView2.setOnChildClickListener(onSpecClickListener);
                // When the instrument has no specifications, the embedded spec list is removed
                // from the layout entirely.
                if (_makeDelivery.isNotHasSpec()) {
                    _expandableListView2.setVisibility(View.GONE);
                }else {
                    _expandableListView2.setVisibility(View.VISIBLE);
                }
                // Disabling fading keeps the scroll bar visible the whole time, not only while the
                // list is moving.
                _expandableListView2.setScrollbarFadingEnabled(false);
            } else {
                // In detailed mode, the lot list is embedded in the form, and the specifications
                // are edited in a separate popup opened from a settings row.
                _expandableListView = (ExpandableListView) container.findViewById(R.id.expandableListView1);
                _adapter1 = _makeDelivery.getMakeDeliveryLotAdapter();

                _expandableListView.setAdapter(_adapter1);
                _expandableListView.expandGroup(0);
                _expandableListView.setOnGroupClickListener(onGroupClickListener);
                _expandableListView.setScrollbarFadingEnabled(false);

                View settingSpecLayout = container.findViewById(R.id.setting_item_about);
                _deliverySpecText = (TextView) settingSpecLayout.findViewById(R.id.text2);
                _settingImgbtn = (ImageView) settingSpecLayout.findViewById(R.id.setting_imgbtn);
                settingSpecLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDeliverySpecSetting();
                    }
                });

                // With no specifications, the row is made INVISIBLE rather than GONE, so it keeps
                // its space. _deliverySpecText is still assigned, so updateDeliverySpec keeps
                // writing to it.
                if (_makeDelivery.getInstrument().getDeliverySpecifications() == null) {
                    settingSpecLayout.setVisibility(View.INVISIBLE);
                }
            }

            view_div0 = container.findViewById(R.id.view_div0);

            view_div1 = container.findViewById(R.id.view_div1);
            view_div2 = container.findViewById(R.id.view_div2);
            view_div3 = container.findViewById(R.id.view_div3);

            // In summarized mode without specifications, the lot comes from a number picker behind
            // the button. With specifications, the lot is only shown in a disabled field, so it
            // cannot be typed in here.
            if (_makeDelivery.isDeliveryMode_Summarized()) {
                _requireLotBtn = (Button) container.findViewById(R.id.button_lotset);
                _requireLotEdit = (EditText) container.findViewById(R.id.edit_lotset);

                if (_makeDelivery.isNotHasSpec()) {
                    _requireLotEdit.setVisibility(View.GONE);
                    _requireLotBtn.setVisibility(View.VISIBLE);
                    _requireLotBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onRequireLotSetting(v);
                        }
                    });

                    _requireLotBtn.setText(_makeDelivery.getRequireLot().toString());
                } else {
                    _requireLotBtn.setVisibility(View.GONE);
                    _requireLotEdit.setEnabled(false);

                    _requireLotEdit.setText(_makeDelivery.getRequireLot().toString());
                }


            } else {
                // In detailed mode the button always opens the number picker. updateView relies on
                // this field being non-null in this branch.
                _requireLotBtn = (Button) container.findViewById(R.id.button_lotset);
                _requireLotBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRequireLotSetting(v);
                    }
                });
            }


            // Shows the total delivery weight; updateView rewrites it from the model.
            _requireQuantityEdit = (EditText) container.findViewById(R.id.edit2);

            _deliveryDateBtn = (Button) container.findViewById(R.id.button_date);
            // Any error thrown while preparing the date picker is logged and swallowed, so a tap
            // can never crash the form.
            _deliveryDateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onDeliveryDateSet((Button)v);
                    }catch (Throwable ex){
                        TraderLog.e("DeliveryActivity", "onDeliveryDateSet", ex);
                    }
                }
            });

            // getDeliveryDay returns the window's start at index 0 and its end at index 1. The
            // button stays enabled only when there is no end or compDateDay(start, end) is
            // negative, so a window whose end does not come after its start leaves the date fixed.
            Date[] days = _makeDelivery.getInstrument().getDeliveryDay();
            _deliveryDateBtn.setEnabled(days[1] == null || (TimeHelper.compDateDay(days[0], days[1]) < 0));

            // Charge
            View layout_charge = container.findViewById(R.id.layout_charge);
            // The charge field is shown only when the model reports a charge. Otherwise
            // _chargeEdit stays null, and updateView skips it.
            if (_makeDelivery.hasDeliveryCharge()) {
                _chargeEdit = (EditText) container.findViewById(R.id.edit_charge);
                _chargeEdit.setText(_makeDelivery.getChargeString());
            } else {
                layout_charge.setVisibility(View.GONE);
                view_div2.setVisibility(View.GONE);
            }

            // Deliver Address
            layout_address = container.findViewById(R.id.layout_address);
            _addressSpinner = (MySpinner) container.findViewById(R.id.spinner1);

            _submitButton = (Button) container.findViewById(R.id.button_submit);
            _submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });
        }

        /**
         * Copies the model into every widget. It is called after the lot picker, the spec dialog
         * and the date picker change the model, as well as right after initView.
         */
        public void updateView() {
            if (_makeDelivery.isDeliveryMode_Summarized()) {
                if (_requireLotBtn != null) {
                    _requireLotBtn.setText(_makeDelivery.getRequireLot().toString());
                }
                if (_requireLotEdit != null) {
                    _requireLotEdit.setText(_makeDelivery.getRequireLot().toString());
                }
                // This field is non-null here because initView always assigns it in summarized
                // mode.
                text_LotBalance.setText(_makeDelivery.getRemainingAvailableWeights());
            } else {
                _requireLotBtn.setText(_makeDelivery.getRequireLot().toString());
            }

            _requireQuantityEdit.setText(_makeDelivery.getSumDeliveryWeight().toString());
            _deliveryDateBtn.setText(_makeDelivery.getDeliveryDateString());
            // Reapplies the stored address position. The spinner's listener writes the user's
            // later picks back into the same model field.
            _addressSpinner.setSelection(_makeDelivery.getDeliveryAddressPosition());
            if (_chargeEdit != null) {
                _chargeEdit.setText(_makeDelivery.getChargeString());
            }

            updateDeliverySpec();
        }

        /**
         * Does nothing in summarized mode, where _deliverySpecText is never assigned. In detailed
         * mode it shows the spec summary and picks the icon_right icon when the specification is
         * valid, or list_indecator_button when it is not.
         */
        private void updateDeliverySpec() {
            if (_deliverySpecText != null) {
                _deliverySpecText.setText(_makeDelivery.getDeliverySpecDescription());

                Drawable left = TraderFunc.getResDrawable(_activity,
                        _makeDelivery.isDeliverySpecificationOk()
                                ? R.drawable.icon_right
                                : R.drawable.list_indecator_button);
                if (_settingImgbtn != null)
                    _settingImgbtn.setImageDrawable(left);
            }
        }

        /**
         * Called after a successful address fetch. If the model still has no addresses, it only
         * shows a toast and leaves the spinner without an adapter.
         */
        private void resetAddressSpinner() {
            if (_makeDelivery.getDeliveryAddressStrings().length <= 0) {
                Toast.makeText(_activity, "getDeliveryAddressStrings Error", Toast.LENGTH_LONG).show();
                return;
            }

            ArrayAdapter<String> adapter = MySpinnerAdapter.newInstance(
                    _activity,R.layout.layout_myspinner,
                    _makeDelivery.getDeliveryAddressStrings());
            adapter.setDropDownViewResource(R.layout.layout_spinner_item);

            _addressSpinner.setAdapter(adapter);
            _addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {

                    _makeDelivery.setDeliveryAddressPosition(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Starts on the first address. Later selections reach the model through the listener
            // set above.
            _addressSpinner.setSelection(0);
        }

        /**
         * Opens the specification popup for detailed mode, backed by the model's spec adapter. The
         * flag check inside the synchronized block keeps a second tap from opening a second copy.
         */
        @SuppressLint("InflateParams") private void onDeliverySpecSetting() {
            synchronized (isDeliverySpecDialogShowing) {
                if (!isDeliverySpecDialogShowing) {

                    LayoutInflater inflater = _activity.getLayoutInflater();
                    final View container = inflater.inflate(R.layout.list_deliveryspec, null);

                    container.setBackgroundColor(MyTheme.getBGDeliverySpecColor());

                    AlertDialog.Builder builder = new AlertDialog.Builder(_activity)
                            .setView(container);

                    builder.setTitle(R.string.Physical_DeliverySpecification);
                    final AlertDialog deliverySpecSettingDialog = builder.create();
                    deliverySpecSettingDialog.setCanceledOnTouchOutside(false);

                    ExpandableListView expandableListView2 = (ExpandableListView) container.findViewById(R.id.expandableListView2);

                    MakeDelivery.MakeDeliveryAdapter adapter2 = _makeDelivery.getMakeDeliverySpecAdapter();

                    expandableListView2.setAdapter(adapter2);
                    expandableListView2.expandGroup(0);
                    // Consumes header taps, as in the main form, so the spec group stays expanded.
                    expandableListView2.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View v,
                                                    int groupPosition, long id) {
                            return true;
                        }
                    });


                    Button btnOK = (Button) container.findViewById(R.id.button_ok);
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // OK closes the popup only when the model accepts the specification.
                            // Otherwise it keeps the popup open and shows a short toast.
                            if (_makeDelivery.isDeliverySpecificationOk()) {
                                deliverySpecSettingDialog.dismiss();
                                updateView();
                            } else {

                                MyToast.makeTextWithIcon(_activity, R.string.Physical_SpecificationIsIncorrect, Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    Button btnCancel =  (Button)container.findViewById(R.id.button_cancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel closes without checking validity. Both buttons call
                            // updateView so the spec row and icon match the model.
                            deliverySpecSettingDialog.dismiss();
                            updateView();
                        }
                    });

                    // The flag is cleared on every dismissal, including the OK and Cancel paths,
                    // so the row can open the popup again.
                    deliverySpecSettingDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                        @Override
                        public void onDismiss(final DialogInterface dialog){
                            synchronized(isDeliverySpecDialogShowing){
                                isDeliverySpecDialogShowing = false;
                            }
                        }
                    });

                    deliverySpecSettingDialog.show();
                    // The flag is set only after show succeeds, inside the same block that checked
                    // it.
                    isDeliverySpecDialogShowing = true;
                }
            }

        }

        /**
         * Tells each existing adapter to rebind, so list rows re-read the model after the lot has
         * been redistributed.
         */
        public void updateListView() {
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }

            if (_adapter1 != null) {
                _adapter1.notifyDataSetChanged();
            }

            if (_adapter2 != null) {
                _adapter2.notifyDataSetChanged();
            }
        }

        private void onBack() {
            dismiss();
        }

        /**
         * Opens the number picker bounded by the model's lot limit, with clearing disabled. A
         * confirmed value makes the model redistribute that lot over the related orders, then
         * refreshes the lists and fields. A null value leaves everything as it was.
         */
        private void onRequireLotSetting(View v) {

            NumberInputData numberInputData = new NumberInputData();
            numberInputData.setTitle(R.string.place_pleaseInputLot);

            ValueLimit valuelimit = _makeDelivery.getDeliveryLotValueLimit();

            numberInputData.setValueLimit(valuelimit);
            numberInputData.setClearEnable(false);

            numberInputData.setOnListener(new NumberInputData.OnBtnClickListener() {
                @Override
                public void onBtnOkClick(BigDecimal value) {

                    if (value != null) {
                        _makeDelivery.resetRelationOrderLot(value);
                        updateListView();
                        updateView();
                    }
                }
            });
            TraderApplication.getTrader().mTraderData.startNumberPicker(_activity, numberInputData);

        }

        /**
         * Fetches addresses only while the model has none, so returning to the fragment after a
         * successful load does not fetch again.
         */
        private void getDeliveryAddressGroup() {
            if (_makeDelivery.getDeliveryAddressStrings().length <= 0) {

                if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mTask.cancel(true);
                    mTask = null;
                } else {
                    mTask = new MakeDeliveryTask();
                    mTask.task_type = MakeDeliveryTask.task_getAddress;
                    mTask.setListener(mTaskListener);
                    mTask.execute(new TaskParams());
                }
            }
        }

        /**
         * Shows a date picker starting from the model's delivery date. After a pick, the date is
         * moved into the delivery window and onto a day the instrument accepts, the user is told
         * if it changed, and the model is updated.
         */
        @SuppressLint("NewApi")
        private void onDeliveryDateSet(final Button btn) {

            final Calendar calendar = Calendar.getInstance();

            Date[] delivery_day =  _makeDelivery.getInstrument().getDeliveryDay();
            final Date deliveryBeginDay = delivery_day[0];
            final Date deliveryEndDay = delivery_day[1];

            Date time = _makeDelivery.getDeliveryDate();
            calendar.setTime(time);

            DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    try {
                        // Only the year, month and day are replaced, so the time of day from the
                        // model's date carries over.
                        calendar.set(year, monthOfYear, dayOfMonth);

                        Date dateSet = new Date();
                        dateSet.setTime(calendar.getTimeInMillis());

                        // The picked day is recorded before any adjustment, so a change can be
                        // detected and reported afterwards.
                        String oldDateSetString = TimeHelper.getTimeString(dateSet, "yyyy-MM-dd");
                        // A day before the window start is moved up to the start. For example, a
                        // pick two days before the start becomes the start day, while a pick on
                        // the start day itself is left alone.
                        if ( !TimeHelper.compDateDayEqual(dateSet, deliveryBeginDay)) {
                            if (dateSet.before(deliveryBeginDay)) {
                                dateSet.setTime(deliveryBeginDay.getTime());
                            }
                        }
                        // With an end day, a pick past it is moved back to it. With no end day, no
                        // upper clamp applies.
                        if (deliveryEndDay == null ||  !TimeHelper.compDateDayEqual(dateSet, deliveryEndDay)) {
                            if (deliveryEndDay != null &&  dateSet.after(deliveryEndDay)) {
                                dateSet.setTime(deliveryEndDay.getTime());
                            }
                        }

                        // Steps forward one day at a time through getNowDate(dateSet, 1) until the
                        // instrument accepts the day. If the first two days are rejected and the
                        // third is accepted, the result is two days later. With an end day, the
                        // walk stops once it reaches or passes that day, whether or not that day
                        // is accepted.
                        while (!_makeDelivery.getInstrument().isDeliveryDay(dateSet)) {
                           dateSet.setTime(TimeHelper.getNowDate(dateSet, 1).getTime());
                           if (deliveryEndDay != null &&  TimeHelper.compDateDay(dateSet, deliveryEndDay) >= 0) { break; }
                        }

                        String newDateSetString = TimeHelper.getTimeString(dateSet, "yyyy-MM-dd");

                        // The toast uses the format string with the picked day and the adjusted
                        // day, both as yyyy-MM-dd.
                        if (!oldDateSetString.equals(newDateSetString)) {
                            String text = String.format(_activity.getString(R.string.deliveryTimeInvalidAdjustTo),
                                    oldDateSetString, newDateSetString);
                            Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
                        }

                        // The model is updated first, so the button label and updateView both read
                        // the adjusted date.
                        _makeDelivery.setDeliveryDate(dateSet);
                        _deliveryDateBtn.setText(_makeDelivery.getDeliveryDateString());
                        updateView();
                    }catch (Throwable ex){
                        TraderLog.e("DeliveryActivity", "onDeliveryDateSet.DatePickerDialog.OnDateSetListener", ex);
                    }
                }
            };
            // A limit of 0 is passed when there is no bound. Each real limit is widened to include
            // the current date, so a stored date outside the window can still be shown. For
            // example, with a stored date before the start, the minimum becomes the stored date.
            long minDate = 0;
            if (deliveryBeginDay != null) {
                minDate = Math.min(calendar.getTimeInMillis(), deliveryBeginDay.getTime()); }
            long maxDate = 0;
            if (deliveryEndDay != null) {
            maxDate = Math.max(calendar.getTimeInMillis(), deliveryEndDay.getTime()); }
            MyDialogHelper.showDatePickerDialog(_activity,
                    mDateSetListener,
                    calendar,
                    null,
                    false,
                    maxDate,
                    minDate);
        }


        /**
         * Checks the lot first, then the specification, showing the model's message for the first
         * failure and stopping there. Only when both pass does it start the submission task,
         * unless a task is running, in which case that task is cancelled instead.
         */
        private void submit() {
            if (!_makeDelivery.isDeliveryLotOk()) {

                String msg =  _makeDelivery.getLotIsValidString();
                MyDialogHelper.showDialog(_activity, msg);
                return;
            }

            if (!_makeDelivery.isDeliverySpecificationOk()) {

                MyDialogHelper.showDialog(_activity, getString(R.string.Physical_SpecificationIsIncorrect));
                return;
            }

            if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
                mTask.cancel(true);
                mTask = null;
            } else {
                mTask = new MakeDeliveryTask();
                mTask.task_type = MakeDeliveryTask.task_submitDelivery;
                mTask.setListener(mTaskListener);
                mTask.execute(new TaskParams());
            }
        }

        /**
         * Builds the text for the submission outcome. Summarized mode reports the weight string
         * and a per-order detail string, while the other mode reports the total weight and lot. A
         * failure also gets the model's error code appended on a new line in parentheses; the code
         * is read as a string resource id.
         */
        private String getSubmitResultMsg(boolean isSuccess) {

            // The mode is read from the instrument here, where onCreateView and initView use
            // isDeliveryMode_Summarized on the model.
            boolean isSummarizedMode = _makeDelivery.getInstrument().getDeliveryMode() == MakeDelivery.DeliveryMode_Summarized;

            String msg;
            if (isSuccess) {
                if (isSummarizedMode) {
                    msg = String.format(_activity.getString(R.string.RunLog_DeliverySuccess_SummarizedMode),
                            _makeDelivery.getInstrument().Description,
                            _makeDelivery.getSumDeliveryWeightString(),
                            _makeDelivery.getSumDeliveryDetailString(isSuccess));
                }else {
                    msg = String.format(_activity.getString(R.string.RunLog_DeliverySuccess),
                            _makeDelivery.getInstrument().Description,
                            _makeDelivery.getSumDeliveryWeight(),
                            _makeDelivery.getRequireLot());
                }
            } else {
                if (isSummarizedMode) {
                    msg = String.format(_activity.getString(R.string.RunLog_DeliveryFailed_SummarizedMode),
                            _makeDelivery.getInstrument().Description,
                            _makeDelivery.getSumDeliveryWeightString(),
                            _makeDelivery.getSumDeliveryDetailString(isSuccess));
                }else {
                    msg = String.format(_activity.getString(R.string.RunLog_DeliveryFailed),
                            _makeDelivery.getInstrument().Description,
                            _makeDelivery.getSumDeliveryWeight(),
                            _makeDelivery.getRequireLot());
                }
                if (_makeDelivery.getErrorCode() != null) {
                    msg += "\n(" + _activity.getString(_makeDelivery.getErrorCode()) + ")";

                }
            }

            return  msg;
        }

        /**
         * Shared by both task types. It shows the wait indicator before the work and hides it
         * afterwards, then branches on the finished task's task_type.
         */
        private TaskListener mTaskListener = new TaskAdapter() {

            @Override
            public String getName() {
                return TAG;
            }

            @Override
            public void onPreExecute(GenericTask task) {
                TaskFeedback.getInstance(1, _activity)
                        .start(getString(R.string.str_please_wait));

            }

            @Override
            public void onProgressUpdate(GenericTask task, Object param) {

            }

            @Override
            public void onPostExecute(GenericTask task, TaskResult result) {
                TaskFeedback.getInstance(1, _activity)
                        .cancel();

                // The cast holds because this listener is only attached to MakeDeliveryTask
                // instances.
                if (((MakeDeliveryTask)task).task_type == MakeDeliveryTask.task_submitDelivery) {
                    if (result == TaskResult.OK) {
                        // On success, a confirmation dialog shows the result. Confirming it or
                        // cancelling it both dismiss the form. When the host is not a
                        // MenuTraderActivity, the host activity is also finished, because it
                        // exists only to show this form.
                        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                        builder.setMessage(getSubmitResultMsg(true));

                        builder.setNegativeButton(R.string.PlacingConfrimation_Confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (_activity instanceof MenuTraderActivity) {
                                            dismiss();
                                        } else {
                                            dismiss();
                                            _activity.finish();

                                        }
                                    }
                                });

                        AlertDialog dialog = builder.create();

                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (_activity instanceof MenuTraderActivity) {
                                dismiss();
                                } else {
                                    dismiss();
                                    _activity.finish();
                                }
                            }
                        });

                        dialog.show();
                    } else {

                        // A failed submission leaves the form open with its current values, so the
                        // user can correct them and submit again.
                        String msg = getSubmitResultMsg(false);
                        Toast.makeText(_activity, msg, Toast.LENGTH_LONG).show();
                    }
                }else {
                    if (result == TaskResult.OK) {
                        // After a successful address fetch, the spinner is rebuilt from the
                        // model's address list; a failure only shows a toast.
                        resetAddressSpinner();
                    } else {

                        Toast.makeText(_activity, R.string.Physical_FailedToGetDeliveryAddress, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        /**
         * Does the network work for both jobs. task_type must be set before execute, and it
         * defaults to submission.
         */
        private class MakeDeliveryTask extends GenericTask {
            public static final int task_getAddress = 0;
            public static final int task_submitDelivery = 1;

            public int task_type = task_submitDelivery;

            @Override
            protected void onCancelled() {
                super.onCancelled();

            }

            @Override
            protected TaskResult _doInBackground(TaskParams... params) {
                try {

                    // Submission returns OK only when the model reports the request was applied.
                    // The address path returns OK whenever GetDeliveryAddress does not throw, and
                    // resetAddressSpinner then checks whether any addresses arrived.
                    if (task_type == task_submitDelivery) {
                        TraderApplication.getTrader().ApplyDelivery(_makeDelivery);
                        return _makeDelivery.isApplySuccess() ? TaskResult.OK : TaskResult.FAILED;
                    } else {
                        TraderApplication.getTrader().GetDeliveryAddress(_makeDelivery);
                    }
                } catch (ConnectionException e) {
                    Log.d(TAG, e.getMessage(), e);
                    return TaskResult.FAILED;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    return TaskResult.FAILED;
                }

                return TaskResult.OK;
            }
        }
    }


}
