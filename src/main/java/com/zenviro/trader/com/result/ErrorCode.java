/*
 * Turns a placing reply into per-order result codes and localized messages, and maps server error
 * codes to string resources. setValue handles one node at a time. Order nodes add to the parallel
 * lists and the id map, Account nodes are parsed into the trader's account, and other nodes are
 * ignored. Message lookups use a HashMap rebuilt from CODE_KEY_STRINGS on each call, so that array
 * alone defines the code-to-resource mapping.
 */
package com.zenviro.trader.com.result;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Result of a placing call. Each Order node adds one entry at the same index in orderIDList,
 * keyList and resStringList, and getResString relies on those indices staying aligned.
 */
public class ErrorCode extends BMessage {

	public static final String CODE_Action_NeedDealerConfirmCanceling = "Action_NeedDealerConfirmCanceling";
	public static final String CODE_AdjustedToFullPaidOrderForHasShortSell = "AdjustedToFullPaidOrderForHasShortSell";
	public static final String CODE_SplittedForHasShortSell = "SplittedForHasShortSell";
	public static final String CODE_InvalidPrice = "InvalidPrice";
	public static final String CODE_PriceIsDisabled = "PriceIsDisabled";
	public static final String KEY_OK = "OK";
	/**
	 * Keyed by order id. A repeated id overwrites the earlier code here, while the lists keep both
	 * entries.
	 */
	public HashMap<UUID, String> IdCodeMap = new HashMap<UUID, String>();
	public List<UUID> orderIDList = new ArrayList<UUID>();
	public List<String> keyList = new ArrayList<String>();
	public List<String> resStringList = new ArrayList<String>();
	/**
	 * Only stored and returned by its accessors; nothing in this class reads it.
	 */
	private boolean isForBVI = false;

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		String nodeName = item.getNodeName();
		if (nodeName != null && nodeName.equals("Order")) {
			NamedNodeMap attrs = item.getAttributes();
			UUID id = MyDom.parseUUID(attrs.getNamedItem("Id"));
			// The ErrorCode attribute must be present, because getNodeValue is called on it
			// directly; a missing attribute throws NullPointerException.
			String codeValue = attrs.getNamedItem("ErrorCode").getNodeValue();
			// OK is compared without regard to case, but stored in IdCodeMap and keyList as the
			// constant KEY_OK.
			if (codeValue.equalsIgnoreCase(KEY_OK)) {
				String codeString = TraderFunc
						.getResString(R.string.OrderPlaced);
				IdCodeMap.put(id, KEY_OK);
				orderIDList.add(id);
				keyList.add(KEY_OK);
				resStringList.add(codeString);
			} else {
				// The raw code is recorded before the lookup, so keyList and IdCodeMap hold it
				// even when no message exists.
				IdCodeMap.put(id, codeValue);
				orderIDList.add(id);
				keyList.add(codeValue);
				// getCodeKeyString builds a new map, so each non-OK Order rebuilds the whole
				// table.
				HashMap<String, Integer> map = getCodeKeyString();
				if (map.containsKey(codeValue)) {
					String codeString = TraderFunc.getResString(map
							.get(codeValue));
					resStringList.add(codeString);
				} else {
					// The empty string keeps resStringList the same length as orderIDList.
					// Example: codes OK then Foo give messages [placed text, ""], and setValue
					// returns false for Foo.
					resStringList.add("");
					ret = false;
				}
			}
		} else if (nodeName != null && nodeName.equals("Account")) {

			// Account nodes update the application-wide account directly, and nothing is stored on
			// this object.
			TraderApplication.getTrader().getTraderData().getAccount()
					.parserXml(item);
		}
		return ret;
	}

	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
	}

	public boolean isForBVI() {
		return isForBVI;
	}

	public void setForBVI(boolean isForBVI) {
		this.isForBVI = isForBVI;
	}

	/**
	 * Returns the message at the first index of id, so an id seen twice gives its first message
	 * while IdCodeMap holds its last code. An id never parsed gives null.
	 */
	public String getResString(UUID id) {
		if (orderIDList.contains(id)) {
			int index = orderIDList.indexOf(id);
			// Guards against resStringList being shorter than orderIDList, which the public lists
			// allow.
			if (index < resStringList.size()) {
				return resStringList.get(index);
			}
		}
		return null;
	}

	/**
	 * Looks only at resultNode and ignores this object's parsed state.
	 */
	public boolean isErrorCodeNode(Node resultNode) {
		Node node = BResult.getContextNode(resultNode, "ErrorCode");
		return node != null;
	}

	/**
	 * True when any order got OK, even if others failed: codes OK and MarginIsNotEnough together
	 * give true.
	 */
	public boolean isResultOk() {
		return keyList.contains(KEY_OK);
	}

	/** key to Resource Id */
	static class CodeKeyString {
		public String keyCode;
		public int KeyStrId;

		public CodeKeyString() {
		}

		/**
		 * keyCode must match the server's code exactly, since lookups are case-sensitive HashMap
		 * gets.
		 */
		public CodeKeyString(String key, int id) {
			keyCode = key;
			KeyStrId = id;
		}
	}

	/**
	 * Codes absent here, such as Action_NeedDealerConfirmCanceling and
	 * AdjustedToFullPaidOrderForHasShortSell, get no message and a resource id of 0. CanceleFailed
	 * and TransactionCannotBeCanceled share one resource. OutOfAcceptDQVariation appears twice
	 * with the same resource, so the map holds it once.
	 */
	static final CodeKeyString[] CODE_KEY_STRINGS = { //
	new CodeKeyString("OutOfAcceptDQVariation",
			R.string.TransactionError_OutOfAcceptDQVariation),
			new CodeKeyString("AccountIsInAlerting",
					R.string.TransactionError_AccountIsInAlerting),
			new CodeKeyString("AccountIsNotTrading",
					R.string.TransactionError_AccountIsNotTrading),
			new CodeKeyString("AccountResetFailed",
					R.string.TransactionError_AccountResetFailed),
			new CodeKeyString("NeedDealerConfirmCanceling",
					R.string.PlacingConfrimation_NeedDealerConfirmCanceling),
			new CodeKeyString("AssigningOrderNotExists",
					R.string.TransactionError_AssigningOrderNotExists),
			new CodeKeyString("CanceleFailed",
					R.string.TransactionError_TransactionCannotBeCanceled),
			new CodeKeyString("CancelRejected",
					R.string.PlacingConfrimation_CancelRejected),
			new CodeKeyString("CustomerCanceled",
					R.string.TransactionError_CustomerCanceled),
			new CodeKeyString("DatabaseDataIntegralityViolated",
					R.string.TransactionError_DatabaseDataIntegralityViolated),
			new CodeKeyString("DbOperationFailed",
					R.string.TransactionError_DbOperationFailed),
			new CodeKeyString("DealerCanceled",
					R.string.TransactionError_DealerCanceled),
			new CodeKeyString("ExceedAssigningLotBalance",
					R.string.TransactionError_ExceedAssigningLotBalance),
			new CodeKeyString("ExceedMaxOpenLot",
					R.string.TransactionError_ExceedMaxOpenLot),
			new CodeKeyString("ExceedOpenLotBalance",
					R.string.TransactionError_ExceedOpenLotBalance),
			new CodeKeyString("ExecuteTimeMustBeInTradingTime",
					R.string.TransactionError_ExecuteTimeMustBeInTradingTime),
			new CodeKeyString("FillOnMarketCloseNotAllowed",
					R.string.TransactionError_FillOnMarketCloseNotAllowed),
			new CodeKeyString("HasNoAccountsLocked",
					R.string.TransactionError_HasNoAccountsLocked),
			new CodeKeyString("HasNoOrders",
					R.string.TransactionError_HasNoOrders),
			new CodeKeyString("HasNoQuotationExists",
					R.string.TransactionError_HasNoQuotationExists),
			new CodeKeyString("HasUnassignedOvernightOrders",
					R.string.TransactionError_HasUnassignedOvernightOrders),
			new CodeKeyString("InstrumentIsNotAccepting",
					R.string.TransactionError_InstrumentIsNotAccepting),
			new CodeKeyString("InvalidLotBalance",
					R.string.TransactionError_InvalidLotBalance),
			new CodeKeyString("InvalidOrderRelation",
					R.string.TransactionError_InvalidOrderRelation),
			new CodeKeyString("InvalidPrice",
					R.string.TransactionError_InvalidPrice),
			new CodeKeyString("InvalidRelation",
					R.string.TransactionError_InvalidRelation),
			new CodeKeyString("InvalidTransactionPhase",
					R.string.TransactionError_InvalidTransactionPhase),
			new CodeKeyString("IsLockedByAgent",
					R.string.TransactionError_IsLockedByAgent),
			new CodeKeyString("IsNotAccountOwner",
					R.string.TransactionError_IsNotAccountOwner),
			new CodeKeyString("IsNotLockedByAgent",
					R.string.TransactionError_IsNotLockedByAgent),
			new CodeKeyString("StopNewPositionIsNotAllowed",
					R.string.StopNewPositionIsNotAllowed),
			new CodeKeyString("LossExecutedOrderInOco",
					R.string.TransactionError_LossExecutedOrderInOco),
			new CodeKeyString("MarginIsNotEnough",
					R.string.TransactionError_MarginIsNotEnough),
			new CodeKeyString("MooMocNewPositionNotAllowed",
					R.string.TransactionError_LmtMooMocNewPositionNotAllowed),
			new CodeKeyString("NecessaryIsNotWithinThreshold",
					R.string.TransactionError_NecessaryIsNotWithinThreshold),
			new CodeKeyString("OneCancelOtherPrompt",
					R.string.TransactionError_OneCancelOtherPrompt),
			new CodeKeyString("OnlySptMktIsAllowedForPreCheck",
					R.string.TransactionError_OnlySptMktIsAllowedForPreCheck),
			new CodeKeyString("OpenOrderIsClosed",
					R.string.CancelReason_OpenOrderIsClosed),
			new CodeKeyString("OpenOrderNotExists",
					R.string.TransactionError_OpenOrderNotExists),
			new CodeKeyString("OrderCannotBeDeleted",
					R.string.TransactionError_OrderCannotBeDeleted),
			new CodeKeyString("OrderLotExceedMaxLot",
					R.string.TransactionError_OrderLotExceedMaxLot),
			new CodeKeyString("OrderTypeIsNotAcceptable",
					R.string.TransactionError_OrderTypeIsNotAcceptable),
			new CodeKeyString("OutOfAcceptDQVariation",
					R.string.TransactionError_OutOfAcceptDQVariation),
			new CodeKeyString("PriceChangedSincePlace",
					R.string.TransactionError_PriceChangedSincePlace),
			new CodeKeyString(CODE_PriceIsDisabled,
					R.string.TransactionError_PriceIsDisabled),
			new CodeKeyString("PriceIsOutOfDate",
					R.string.TransactionError_PriceIsOutOfDate),
			new CodeKeyString("RejectDQByDealer",
					R.string.TransactionError_RejectDQByDealer),
			new CodeKeyString("RiskMonitorDelete",
					R.string.TransactionError_RiskMonitorDelete),
			new CodeKeyString("RuntimeError", R.string.RuntimeError),
			new CodeKeyString("SetPriceTooCloseToMarket",
					R.string.TransactionError_SetPriceTooCloseToMarket),
			new CodeKeyString("TimingIsNotAcceptable",
					R.string.TransactionError_TimingIsNotAcceptable),
			new CodeKeyString("TradePolicyIsNotActive",
					R.string.TransactionError_TradePolicyIsNotActive),
			new CodeKeyString("TransactionAlreadyExists",
					R.string.TransactionError_TransactionAlreadyExists),
			new CodeKeyString("TransactionCannotBeBooked",
					R.string.TransactionError_TransactionCannotBeBooked),
			new CodeKeyString("TransactionCannotBeCanceled",
					R.string.TransactionError_TransactionCannotBeCanceled),
			new CodeKeyString("TransactionCannotBeExecuted",
					R.string.TransactionError_TransactionCannotBeExecuted),
			new CodeKeyString("TransactionExpired",
					R.string.TransactionError_TransactionExpired),
			new CodeKeyString("TransactionNotExists",
					R.string.TransactionError_TransactionNotExists),
			new CodeKeyString("ExceedMaxPhysicalValue",
					R.string.TransactionError_ExceedMaxPhysicalValue),
			new CodeKeyString("BalanceOrEquityIsShort",
					R.string.TransactionError_BalanceOrEquityIsShort),
			new CodeKeyString("SplittedForHasShortSell",
					R.string.TransactionError_SplittedForHasShortSell),
			new CodeKeyString("ShortSellNotAllowed",
					R.string.TransactionError_ShortSellNotAllowed),
			new CodeKeyString("TimeSpanBetweenOrders",
					R.string.TransactionError_TimeSpanBetweenOrders),
			new CodeKeyString("OpenContractsWithDifferentSizes",
					R.string.TransactionError_OpenContractsWithDifferentSizes),

	};

	/**
	 * Copies the table into a fresh map on each call, so callers may change the result without
	 * affecting CODE_KEY_STRINGS. For a repeated key, the later array entry wins.
	 */
	public static HashMap<String, Integer> getCodeKeyString() {
		HashMap<String, Integer> keyIdMap = new HashMap<String, Integer>();
		for (int i = 0; i < CODE_KEY_STRINGS.length; i++) {
			keyIdMap.put(CODE_KEY_STRINGS[i].keyCode, CODE_KEY_STRINGS[i].KeyStrId);
		}
		return keyIdMap;
	}

	/**
	 * Returns 0 for a null or unmapped code, which callers must read as no message. Example:
	 * "PriceIsDisabled" gives R.string.TransactionError_PriceIsDisabled, while "OK" gives 0.
	 */
	public static int getErrorCodeResID(String code) {
		int ret = 0;
		if (code != null) {
			HashMap<String, Integer> map = getCodeKeyString();
			Integer v = map.get(code);
			if (v != null) {
				ret = v.intValue();
			}
		}
		return ret;
	}

}
