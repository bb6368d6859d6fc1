package com.zenviro.trader.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.NumberInputData;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The number (lot/price) picker, started by TraderData.startNumberPicker with request code 257
 * and the input data in TraderData.getNumberInputData(). The value opens at the limit's start
 * value; - and + step it inside the limit. OK hands the typed value to the input's listener,
 * Clear hands null. When it closes it frees the picker slot, so the next startNumberPicker call
 * opens it again. A typed value outside the limit is not taken.
 */
public class NumberPickDlgActivity extends BaseFragmentActivity
{
	private NumberInputData mData;
	private EditText mEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mData = TraderApplication.getTrader().getTraderData().getNumberInputData();
		setContentView(R.layout.layout_number_pick);
		((TextView) findViewById(R.id.text_pick_title)).setText(mData.getTitle());
		mEdit = (EditText) findViewById(R.id.edit_pick_value);
		final ValueLimit limit = mData.getValueLimit();
		if (limit != null)
		{
			show(limit.getStartValue());
			((TextView) findViewById(R.id.text_pick_range)).setText(
					text(limit.minDecimalValue) + " - " + text(limit.maxDecimalValue));
		}
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int id = v.getId();
				if (id == R.id.button_pick_minus || id == R.id.button_pick_plus)
				{
					if (limit != null)
						show(id == R.id.button_pick_plus ? limit.increase(getValue()) : limit.decrease(getValue()));
					return;
				}
				if (id == R.id.button_pick_ok)
				{
					BigDecimal value = getValue();
					if (value == null)
						return;
					if (limit != null && !limit.isInRange(value))
					{
						// not taken: the picker stays open on the range it shows
						Toast.makeText(NumberPickDlgActivity.this, getString(R.string.place_pleaseInput,
								((TextView) findViewById(R.id.text_pick_range)).getText()), Toast.LENGTH_SHORT).show();
						return;
					}
					mData.onBtnOkClick(value);
				}
				else if (id == R.id.button_pick_clear)
				{
					mData.onBtnOkClick(null);
				}
				finish();
			}
		};
		for (int id : new int[] { R.id.button_pick_minus, R.id.button_pick_plus, R.id.button_pick_ok,
				R.id.button_pick_clear, R.id.button_pick_cancel })
		{
			findViewById(id).setOnClickListener(listener);
		}
		findViewById(R.id.button_pick_clear).setVisibility(mData.isClearEnable() ? View.VISIBLE : View.GONE);
	}

	private BigDecimal getValue()
	{
		try
		{
			return new BigDecimal(mEdit.getText().toString().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private void show(BigDecimal value)
	{
		ValueLimit limit = mData.getValueLimit();
		if (value != null && limit != null)
			value = value.setScale(Math.max(limit.getShowDecimalLen(), 0), RoundingMode.HALF_UP);
		mEdit.setText(value == null ? "" : value.toPlainString());
	}

	private static String text(BigDecimal value)
	{
		return value == null ? "" : value.toPlainString();
	}

	@Override
	protected void onDestroy()
	{
		TraderApplication.getTrader().getTraderData().finishNumberPicker();
		super.onDestroy();
	}
}
