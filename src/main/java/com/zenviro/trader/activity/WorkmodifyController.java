package com.zenviro.trader.activity;

import com.zenviro.trader.message.BMessage;

import java.math.BigDecimal;
import java.util.UUID;

import nu.xom.Attribute;
import nu.xom.Element;

/**
 * Controller of the working-order modify screen. Its WorkModifiy holds one modification, which
 * Trader.submitModifyOrder sends (ModifyOrderRequest); TraderData keeps the order as it was
 * before the edit (setOldWork).
 */
public class WorkmodifyController
{
	/**
	 * A working order's modification: the order and account ids and the new price and lot. It is
	 * sent as {@code <ModifyOrder OrderId=".." AccountId=".." SetPrice=".." Lot=".."/>}; an unset
	 * value is left out.
	 */
	public static class WorkModifiy extends BMessage
	{
		public UUID OrderId = null;
		public UUID AccountId = null;
		public String SetPrice = null;
		public BigDecimal Lot = null;

		@Override
		public Element createElement()
		{
			Element element = new Element("ModifyOrder");
			if (OrderId != null)
			{
				element.addAttribute(new Attribute("OrderId", OrderId.toString()));
			}
			if (AccountId != null)
			{
				element.addAttribute(new Attribute("AccountId", AccountId.toString()));
			}
			if (SetPrice != null)
			{
				element.addAttribute(new Attribute("SetPrice", SetPrice));
			}
			if (Lot != null)
			{
				element.addAttribute(new Attribute("Lot", Lot.toPlainString()));
			}
			return element;
		}
	}
}
