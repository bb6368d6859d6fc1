/*
 * Turns one working order into label/value rows appended to the inherited listData for a detail
 * list. Two parallel arrays give each row's label resource and its value, and the loop builds one
 * map per index. Rows that do not apply to the order are dropped.
 */
package com.zenviro.trader.data;

import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.WorkingOrder;
import com.zenviro.trader.style.MyTheme;

import java.math.BigDecimal;
import java.util.HashMap;

public class DetailWorkItem extends ListItemDetail {

	private final String TAG = "WorkItemDetail";
	private WorkingOrder order = null;

	public DetailWorkItem() {

	}

	@Override
	public void setListData(Object item) {
		// An item that is not a WorkingOrder leaves the previously set order in place.
		if (item instanceof WorkingOrder)
			order = (WorkingOrder) item;
		if (order != null) {
			// Must stay the same length and order as strValue below, since both are read with the
			// same index.
			int nameIds[] = { R.string.OrderCode/* code */,
					R.string.Instruction_InstrumentCode /* name */,
					R.string.Instruction_BuyOrSell /* closeBuyOrSell */,
					R.string.Instruction_Lot /* lot */,
					R.string.Instruction_SetPirce /* price */,

					R.string.Confirmation_Time/* mTraderDetailTime */,
					R.string.Instruction_OrderType/* mOrderType */,
					R.string.Currency/* currencyName */,
					R.string._workContractTable__tradePLTitle/* TradePL */,
					R.string._workContractTable__commissionTitle /* commission */,

					R.string._workContractTable__levyTitle/* levy */,
					R.string.ClosingContract_OpenOrder/* order */,
					R.string._workContractTable__endTimeTitle /* endTime */,
					R.string._workContractTable__workRemarks /* Remark */

			};
			String strValue[] = {
					order.Code,
					order.getInstrumentName(),
					order.getBuySellString(),
					order.Lot.toString(),
					order.getPriceShow(),

					order.getExecuteFullTimes(),
					order.getOrderTypeString(),
					order.getCurrencyName(),
					order.getTradePLString(),
					order.getCommissionSum(),

					order.getLevySum(),
					order.getOpenRelationString(),
					order.getEndTime(),
					order.getRemarkString() };
			for (int i = 0; i < nameIds.length; ++i) {
				HashMap<String, String> mMap = new HashMap<String, String>();
				// The id is the array index, not the row count, so skipped rows leave gaps: an
				// open order with zero commission drops indexes 8, 9 and 11, giving ids 0 to 7,
				// 10, 12 and 13.
				mMap.put("id", "" + i);
				mMap.put("name", TraderApplication.getTrader().getString(
						nameIds[i]));
				mMap.put("value", strValue[i]);
				if (nameIds[i] == R.string.Instruction_BuyOrSell) {
					// The colour value is stored as a string, like the other map values.
					mMap.put("color",
							MyTheme.getBuySellColor4D(order.IsBuy) + "");
				} else if (nameIds[i] == R.string.ClosingContract_OpenOrder) {
					if (order.IsOpen)
						mMap = null;
				} else if (nameIds[i] == R.string._workContractTable__commissionTitle) {
					// compareTo treats amounts such as 0.00 as zero regardless of scale, which
					// BigDecimal.equals would not.
					if (order.CommissionSum == null
							|| BigDecimal.ZERO.compareTo(order.CommissionSum) == 0)
						mMap = null;
				} else if (nameIds[i] == R.string._workContractTable__levyTitle) {
					if (order.LevySum == null
							|| BigDecimal.ZERO.compareTo(order.LevySum) == 0)
						mMap = null;
				} else if (nameIds[i] == R.string._workContractTable__tradePLTitle) {
					if (order.IsOpen)
						mMap = null;
				} else if (nameIds[i] == R.string._workContractTable__endTimeTitle) {
					// Spot trades and cancelled orders show no end time row.
					if (order.getOrderType() == TraderEnums.OrderType.SpotTrade
							|| order._Phase == TraderEnums.Phase.Canceled) {
						mMap = null;
					}
				}
				if (mMap != null)
					listData.add(mMap);
			}
		} else {
			Log.e(TAG, "this.order == null no srcuse work");
		}
	}

	public Object getOrder() {
		return order;
	}

	public void OnCommendListener(String action) {
		if (action.equals("cancel")) {

		} else if (action.equals("clear")) {

		}
		if (action.equals("modify")) {

		}
	}

}
