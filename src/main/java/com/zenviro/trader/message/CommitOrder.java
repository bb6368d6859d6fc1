/*
 * Holds the state of one order being composed: instrument, side, lot, prices, if-done prices and
 * which open positions it closes. getPlacingOrder and getPlacingPair turn that state into
 * PlacingOrder lists and set placingType as a side effect, so read placingType after calling them.
 * setFromQuoteAnswer updates price, lot and close relations from a quote reply. After submission,
 * setResult and checkPlaceOrderStateFinished poll the account's open positions and working orders
 * and collect display messages in mResultMsgList. mResultPhase keeps an order's messages from
 * being repeated unless its phase moves forward. One of the setOpenCloseRelations overloads must
 * fill openCloseRelations before any close or pair computation, since those loops read the list
 * directly.
 */
package com.zenviro.trader.message;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.activity.NewOrderController;
import com.zenviro.trader.com.request.PlaceRequest;
import com.zenviro.trader.com.result.ErrorCode;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.CloseOrders;
import com.zenviro.trader.data.InstalmentInfo;
import com.zenviro.trader.data.PhysicalOrderGroup;
import com.zenviro.trader.data.Positions;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

 public class CommitOrder{
	 /**
	  * Copied into every PlacingOrder built by getCommonPlacingOrder as DQMaxMove.
	  */
	 public int DQMoveSet;
	 /**
	  * sellPrice and buyPrice are read only by getPlacingPair, which prices each leg by its side:
	  * buy legs use buyPrice, sell legs use sellPrice.
	  */
	 public String sellPrice;
	 public String buyPrice;
	 /**
	  * Read and written under the instance lock by getSetPrice and setSetPrice. setFromQuoteAnswer
	  * also sets it from the quote, and getCommonPlacingOrder copies it into each order.
	  */
	 public String setPrice;
	 
    /**
     * Lot starts at zero rather than null, so getLotString and the lot comparison in
     * setFromQuoteAnswer have a value to work with before any lot is set.
     */
    public CommitOrder() {
    	PriceIsQuote = false;
    	PriceTimestamp = TimeHelper.getServerTimeInstance();
    	Lot = new BigDecimal(0);
        Log.i(TAG, "create a CommitOrder");
    }
    private String TAG = CommitOrder.class.getSimpleName();
     public UUID InstrumentId ;
    public UUID getInstrumentId()
    {
        return InstrumentId;
    }
    public void setInstrumentId(UUID instrumentId)
    {
        InstrumentId = instrumentId;
    }
     public TraderEnums.PaymentMode paymentMode;
     public TraderEnums.ExpireType expireType = null;
     public TraderEnums.LimitStopOptions limitStopOptions;
     /**
      * bIfStopChecked and bIfLimitChecked mark whether if-done prices are attached to the stop leg
      * or the limit leg. They take effect only together with bIfDoneOpen.
      */
     public boolean bIfStopChecked;
     public boolean bIfLimitChecked;
     /**
      * Null for open orders, because getCommonPlacingOrder clears it when IsOpen is true. For
      * close orders, each entry gives an open position id and the lot to close from it.
      */
     public List<OpenCloseRelation> openCloseRelations = null;
    /**
     * Guarded by the instance lock through its getter and setter.
     */
    private PlaceRequest placeRequest;
    public PlaceRequest getPlaceRequest()
    {
        synchronized (this)
        {
            return placeRequest;
        }
    }

    public void setPlaceRequest(PlaceRequest placeRequest)
    {
        synchronized (this)
        {
            this.placeRequest = placeRequest;
        }
    }
    private InstalmentInfo instalmentInfo = null;
    public InstalmentInfo getInstalmentInfo()
    {
        return instalmentInfo;
    }

    public void setInstalmentInfo(InstalmentInfo instalmentInfo)
    {
        this.instalmentInfo = instalmentInfo;
    }
    public TraderEnums.InstalmentType instalmentType;
    public boolean IsBuy;
     public String setPriceLimit;
    public String setPriceStop;
    public String LimitPriceForIfLimit;
    public String StopPriceForIfLimit;
    public String LimitPriceForIfStop;
    public String StopPriceForIfStop;
    /**
     * Master switch for if-done prices. A leg's if-done prices are used or shown only when this
     * flag and that leg's checked flag are both true.
     */
    public boolean bIfDoneOpen;

    public boolean bIfDQChecked;
    public String StopForIfDQ;
    public String LimitForIfDQ;

    public boolean IsOpen;
     /**
      * Drives getPlacingOrder, getBSStatus and the completion checks after placing.
      */
     public TraderEnums.NewOrderType mType = TraderEnums.NewOrderType.DQ;

     public boolean isOCOchecked = false;
     /**
      * Messages shown to the user after placing. Each ResultMsg gets the list size at insertion as
      * its id.
      */
     public final List<ResultMsg> mResultMsgList = new ArrayList<ResultMsg>();
     /**
      * Highest phase seen per order id, used by the phase-aware addShowMessage so that an order's
      * message is added only when its phase advances.
      */
     private final Map<UUID, TraderEnums.Phase> mResultPhase = new HashMap<UUID, TraderEnums.Phase>();
     /**
      * mIsWaitResultMsg and mIsBackEnable are read and written under the instance lock;
      * setResultState updates both in one locked step.
      */
     private boolean mIsWaitResultMsg = true;
     private boolean mIsBackEnable = false;
     /**
      * Overwritten by getPlacingOrder, getPlaceingLimitStop and getPlacingPair to match the orders
      * they build.
      */
     public TraderEnums.PlacingType placingType = TraderEnums.PlacingType.SpotTrade;
     public Date EndTime = TimeHelper.getServerTimeInstance();
        public String getLimitPrice()
    {
    	return setPriceLimit;
    }
    public String getStopPrice()
    {
    	return setPriceStop;
    }
 
    /**
     * Changing the limit price drops any if-done prices attached to the limit leg. Because
     * bIfLimitChecked has just been cleared, bIfDoneOpen ends up equal to bIfStopChecked. Example:
     * limit checked and stop unchecked gives bIfDoneOpen false.
     */
    public void setSetPriceLimit(String price)
    {
        if(bIfLimitChecked)
        {
            bIfLimitChecked = false;
            this.LimitPriceForIfLimit = null;
            this.StopPriceForIfLimit = null;
            if(bIfLimitChecked == false && bIfStopChecked == false)
                this.bIfDoneOpen = false;
            else
                this.bIfDoneOpen = true;
        }
        setPriceLimit = price;
    }

    /**
     * Mirror of setSetPriceLimit for the stop leg. After the reset, bIfDoneOpen ends up equal to
     * bIfLimitChecked.
     */
    public void setSetPriceStop(String price)
    {
        if(bIfStopChecked)
        {
            bIfStopChecked = false;
            this.LimitPriceForIfStop = null;
            this.StopPriceForIfStop = null;
            if(bIfLimitChecked == false && bIfStopChecked == false)
                this.bIfDoneOpen = false;
            else
                this.bIfDoneOpen = true;
        }
        setPriceStop = price;
    }
    public String getLotString()
    {
        // A null lot is shown as "0".
        return this.Lot != null ? this.Lot.toString(): "0";
    }

    public boolean PriceIsQuote;
    public Date PriceTimestamp;
    public void setPriceTimestamp(Date timestamp)
    {
        PriceTimestamp = timestamp;
    }
    public Date getPriceTimestamp()
    {
        return PriceTimestamp;
    }
    /**
     * Takes the quotation's timestamp when one exists. Otherwise, including when the quotation is
     * null, it falls back to the current server time.
     */
    public void setPriceTimestamp(Quotation quotation)
    {
        if(quotation != null && quotation.Timestamp != null)
            setPriceTimestamp(quotation.Timestamp);
        else
            setPriceTimestamp(TimeHelper.getServerTimeInstance());
    }
      public BigDecimal Lot;
      public String getSetPrice()
      {
          synchronized (this)
          {
              return setPrice;
          }
      }

      public void setSetPrice(String setPrice)
      {
          synchronized (this)
          {
              this.setPrice = setPrice;
          }
      }
      /**
       * Sides the order may take: None, SellOnly, BuyOnly or Both.
       */
      static final class BSStatus{
         public static final int None = -1;
    	 public static final int SellOnly = 0;
         public static final int BuyOnly = 1;
         public static final int Both = 2;
      }
      /**
       * DQ and LS orders are one-sided and follow IsBuy. Any other non-null type allows both
       * sides, and a null type gives None.
       */
      public int getBSStatus()
      {
          if(mType == null)
              return BSStatus.None;
          else if (mType.equals(TraderEnums.NewOrderType.DQ)
                  || mType.equals(TraderEnums.NewOrderType.LS))
              return IsBuy ? BSStatus.BuyOnly : BSStatus.SellOnly;
          else
              return BSStatus.Both;
      }
      public int getDQMoveSet()
      {
          return DQMoveSet;
      }
      public void setDQMoveSet(int dQMoveSet)
      {
          DQMoveSet = dQMoveSet;
      }
      public UUID getAccoutId()
      {
          // Read from the application's current account each time, not stored on this object.
          return TraderApplication.getTrader().mTraderData.getAccount().getId();
      }
      /**
       * DQ builds one order and picks Market over SpotTrade when the instrument lists Market among
       * its placing types. If the instrument cannot be found it stays SpotTrade. LS builds up to
       * two orders. Any other type returns null and leaves placingType unchanged.
       */
      public List<PlacingOrder> getPlacingOrder()
      {
    	  Instrument instrument =  TraderApplication.getTrader().mTraderData.getAccount().getInstrumentById(InstrumentId);

          List<PlacingOrder> result = null;
          if(mType.equals(TraderEnums.NewOrderType.DQ ))
          {
        	  placingType = TraderEnums.PlacingType.SpotTrade;
              if (instrument != null && instrument.PlacingTypes.contains(TraderEnums.PlacingType.Market))
                  placingType = TraderEnums.PlacingType.Market ;
              result = getPlaceingDQOrder();

          }else if(mType.equals(TraderEnums.NewOrderType.LS))
              result = getPlaceingLimitStop();
          return result;
      }

    /**
     * Running totals of lots closed against buy and against sell open positions. firstIsBuyOpen
     * records the side of the first relation. getPairLot returns the smaller total, and when the
     * totals are equal it returns the buy total, which has the same value.
     */
    public class PairLotSet{
   	 public BigDecimal openBuyLot = new BigDecimal(0);
   	 public BigDecimal openSellLot = new BigDecimal(0);
   	 public boolean firstIsBuyOpen = true;

        public BigDecimal getPairLot() {
            int cmp = openBuyLot.compareTo(openSellLot);
            return cmp > 0 ? openSellLot : openBuyLot;
        }
    }
    /**
     * Sums each relation's ClosedLot by the side of its open position, looked up by id in the
     * account. Example: relations buy 2, sell 5, buy 1 give openBuyLot 3, openSellLot 5,
     * firstIsBuyOpen true and a pair lot of 3.
     */
    private PairLotSet getPairLotSet() {
        PairLotSet ret = new PairLotSet();

        for (int i = 0; i < this.openCloseRelations.size(); i++) {

            OpenCloseRelation relation = this.openCloseRelations.get(i);

            OpenPosition open = TraderApplication.getTrader().mTraderData.getAccount().getOpenPositionById(relation.OpenOrderId);
            if (i == 0)
                ret.firstIsBuyOpen = open.IsBuy;
            if (open.IsBuy) {
                ret.openBuyLot = relation.ClosedLot.add(ret.openBuyLot);
            } else {

                ret.openSellLot = relation.ClosedLot.add(ret.openSellLot);
            }
        }


        return ret;
    }
    /**
     * Each call gives the order a fresh random id. For open orders it also nulls
     * this.openCloseRelations as a side effect. For close orders the order holds the same list
     * reference, not a copy.
     */
    private PlacingOrder getCommonPlacingOrder()
    {
    	PlacingOrder placeOrder = new PlacingOrder();

    	placeOrder.Id = UUID.randomUUID();
    	placeOrder.Lot = Lot;
    	placeOrder.IsOpen = IsOpen;
    	placeOrder.IsBuy = IsBuy;
    	placeOrder.TradeOption = TraderEnums.TradeOptionType.Invalid;
    	placeOrder.DQMaxMove = DQMoveSet;
    	placeOrder.SetPrice = setPrice;
    	if(IsOpen)
    	{
    		openCloseRelations = null;
    	}
    	else
    	{

    		placeOrder.openCloseRelations= openCloseRelations;
    	}
    	return placeOrder;
    }
   
    /**
     * Builds exactly one order. If-done prices are attached only when both bIfDoneOpen and
     * bIfDQChecked are true.
     */
    private List<PlacingOrder> getPlaceingDQOrder()
    {
    	List<PlacingOrder> ret = new ArrayList<>();
        PlacingOrder order = getCommonPlacingOrder();
    	order.TradeOption = TraderEnums.TradeOptionType.Invalid;
    	if(bIfDoneOpen && bIfDQChecked)
    	{
    		order.LimitPriceForIfDone = LimitForIfDQ;
    		order.StopPriceForIfDone = StopForIfDQ;
    	}
    	ret.add(order);
    	return ret;
    }
    /**
     * Builds a Better order for a non-null limit price and a Stop order for a non-null stop price.
     * Each gets its own id and its own if-done prices. With both prices null the list is empty,
     * but placingType is still set to OneCancelOther or LimitStop.
     */
    private List<PlacingOrder> getPlaceingLimitStop()
    {
    	List<PlacingOrder> ret = new ArrayList<>();
        PlacingOrder order ;
    	if(isOCOchecked)
    		placingType = TraderEnums.PlacingType.OneCancelOther;
    	else
    		placingType = TraderEnums.PlacingType.LimitStop;
    	
    	if(setPriceLimit != null)
    	{
    		order = getCommonPlacingOrder();
        	order.SetPrice = setPriceLimit;
        	order.TradeOption = TraderEnums.TradeOptionType.Better;	
        	if(bIfDoneOpen && bIfLimitChecked)
        	{
        		order.LimitPriceForIfDone = LimitPriceForIfLimit;
        		order.StopPriceForIfDone = StopPriceForIfLimit;
        	}
        	ret.add(order);
    	}
    	
    	if(setPriceStop != null)
    	{
    		order = getCommonPlacingOrder();
        	order.SetPrice = setPriceStop;
        	order.TradeOption = TraderEnums.TradeOptionType.Stop;
        	if(bIfDoneOpen && bIfStopChecked)
        	{
        		order.LimitPriceForIfDone = LimitPriceForIfStop;
        		order.StopPriceForIfDone = StopPriceForIfStop;
        	}
        	ret.add(order);
    	}
    	
    	return ret;
    }
    /**
     * Splits the close relations into a matched pair plus a remainder. placing1 takes the side
     * opposite the first relation's open position and placing2 takes the same side, each with
     * pairLot. placing3 closes what is left on the larger side. Example: buy 3 and sell 5 give
     * legs of 3 and 3, plus a buy placing3 of 5 - 3 = 2.
     */
    public List<PlacingOrder> getPlacingPair(boolean isMarket) {
    	List<PlacingOrder> ret = new ArrayList<>();
    	PlacingOrder placing3 = null;
        PairLotSet pairLotSet = getPairLotSet();
        BigDecimal pairLot = pairLotSet.getPairLot();

        // 成交一个买平单。同时成交一个卖平单
        PlacingOrder placing1 = new PlacingOrder();
        placing1.Id = UUID.randomUUID();

        placing1.IsBuy = !pairLotSet.firstIsBuyOpen;
        placing1.IsOpen = false;
        placing1.SetPrice = placing1.IsBuy ? this.buyPrice : this.sellPrice;

        placing1.Lot = pairLot;

        placing1.openCloseRelations = new ArrayList<>();

        PlacingOrder placing2 = new PlacingOrder();
        placing2.Id = UUID.randomUUID();

        placing2.IsBuy = pairLotSet.firstIsBuyOpen;
        placing2.SetPrice = placing2.IsBuy ? this.buyPrice : this.sellPrice;
        placing2.IsOpen = false;

        placing2.Lot = pairLot;

        placing2.openCloseRelations = new ArrayList<>();
        // A non-zero comparison means the sides differ, so a remainder order is needed. cmp < 0
        // means the sell side is larger, and selling positions are closed by a buy order.
        int cmp =  pairLotSet.openBuyLot.compareTo(pairLotSet.openSellLot);

        if (cmp != 0) {

            placing3 = new PlacingOrder();
            placing3.Id = UUID.randomUUID();

            placing3.IsBuy = cmp < 0;
            placing3.SetPrice = placing3.IsBuy ? this.buyPrice : this.sellPrice;
            placing3.IsOpen = false;

            placing3.Lot = placing3.IsBuy ? (pairLotSet.openSellLot.subtract(pairLot)) : (pairLotSet.openBuyLot.subtract(pairLot));

            placing3.openCloseRelations = new ArrayList<>();
        }

        // For market placing, every leg's SetPrice is blanked to the empty string.
        if(isMarket)
        {
        	if(placing3!=null)
        		placing3.SetPrice = "";
        	placing2.SetPrice = "";
        	placing1.SetPrice =  "";
        }
        
        // tempSet accumulates per-side totals in relation order, so the relation that crosses
        // pairLot can be split between the pair leg and placing3.
        PairLotSet tempSet = new PairLotSet();

        for (int i = 0; i < this.openCloseRelations.size(); i++) {

            OpenCloseRelation relation = this.openCloseRelations.get(i);

            OpenPosition open = TraderApplication.getTrader().mTraderData.getAccount().getOpenPositionById(relation.OpenOrderId);

            if (open.IsBuy) {

                // 全部是对冲指令
                if (relation.ClosedLot.add(tempSet.openBuyLot).compareTo(pairLot) <= 0) {

                	PlacingOrder placing = placing1.IsBuy ? placing2 : placing1;

                    OpenCloseRelation newRelation = new OpenCloseRelation();
                    newRelation.ClosedLot = relation.ClosedLot;
                    newRelation.CloseOrderId = placing.Id;
                    newRelation.OpenOrderId = relation.OpenOrderId;
                    placing.openCloseRelations.add(newRelation);
                } else if (tempSet.openBuyLot.compareTo(pairLot) < 0) {
                	PlacingOrder placing = placing1.IsBuy ? placing2 : placing1;

                    OpenCloseRelation newRelation = new OpenCloseRelation();
                    newRelation.ClosedLot = pairLot.subtract(tempSet.openBuyLot);
                    newRelation.CloseOrderId = placing.Id;
                    newRelation.OpenOrderId = relation.OpenOrderId;
                    placing.openCloseRelations.add(newRelation);

                    if (placing3 != null) {
                        OpenCloseRelation newRelation2 = new OpenCloseRelation();
                        newRelation2.ClosedLot = relation.ClosedLot.subtract(newRelation.ClosedLot);
                        newRelation2.CloseOrderId = placing3.Id;
                        newRelation2.OpenOrderId = relation.OpenOrderId;
                        placing3.openCloseRelations.add(newRelation2);
                    }
                } else {
                    if (placing3 != null) {
                        OpenCloseRelation newRelation = new OpenCloseRelation();
                        newRelation.ClosedLot = relation.ClosedLot;
                        newRelation.CloseOrderId = placing3.Id;
                        newRelation.OpenOrderId = relation.OpenOrderId;
                        placing3.openCloseRelations.add(newRelation);
                    }
                }
                // Updated after the branch so that the checks above compare against totals from
                // earlier relations only.
                tempSet.openBuyLot = relation.ClosedLot.add(tempSet.openBuyLot);
            } else {
                // 全部是对冲指令
                if (relation.ClosedLot.add(tempSet.openSellLot).compareTo(pairLot) <= 0) {
                	PlacingOrder placing = placing1.IsBuy ? placing1 : placing2;

                    OpenCloseRelation newRelation = new OpenCloseRelation();
                    newRelation.ClosedLot = relation.ClosedLot;
                    newRelation.CloseOrderId = placing.Id;
                    newRelation.OpenOrderId = relation.OpenOrderId;
                    placing.openCloseRelations.add(newRelation);
                } else if (tempSet.openSellLot.compareTo(pairLot) < 0) {
                	PlacingOrder placing = placing1.IsBuy ? placing1 : placing2;

                    OpenCloseRelation newRelation = new OpenCloseRelation();
                    newRelation.ClosedLot = pairLot.subtract(tempSet.openSellLot);
                    newRelation.CloseOrderId = placing.Id;
                    newRelation.OpenOrderId = relation.OpenOrderId;
                    placing.openCloseRelations.add(newRelation);

                    if (placing3 != null) {
                        OpenCloseRelation newRelation2 = new OpenCloseRelation();
                        newRelation2.ClosedLot = relation.ClosedLot.subtract(newRelation.ClosedLot);
                        newRelation2.CloseOrderId = placing3.Id;
                        newRelation2.OpenOrderId = relation.OpenOrderId;
                        placing3.openCloseRelations.add(newRelation2);
                    }
                } else {
                    if (placing3 != null) {
                        OpenCloseRelation newRelation = new OpenCloseRelation();
                        newRelation.ClosedLot = relation.ClosedLot;
                        newRelation.CloseOrderId = placing3.Id;
                        newRelation.OpenOrderId = relation.OpenOrderId;
                        placing3.openCloseRelations.add(newRelation);
                    }
                }

                tempSet.openSellLot = relation.ClosedLot.add(tempSet.openSellLot);
            }
        }

        // When one side has no relations, pairLot is zero and no pair legs are returned. Example:
        // only buy relations totalling 4 give a single sell placing3 of 4, placed as SpotTrade.
        if (pairLot.compareTo(BigDecimal.ZERO) > 0) {
            ret.add(placing1);
            ret.add(placing2);

            placingType = TraderEnums.PlacingType.Pair;
        }
        else {
            placingType = TraderEnums.PlacingType.SpotTrade;
        }

        // placing3 is dropped when its computed lot is not positive.
        if (placing3 != null) {
            if (placing3.Lot.compareTo(BigDecimal.ZERO) > 0)
            {
                ret.add(placing3);
            }
        }
        return ret;
    }

     public boolean isWaitResultMsg()
     {
         synchronized (this)
         {
             return  mIsWaitResultMsg;
         }
     }

     public boolean isBackEnable()
     {
         synchronized (this)
         {
             return  mIsBackEnable;
         }
     }

     /**
      * Both flags are written in one locked step. Each getter reads only its own flag under the
      * lock.
      */
     public void setResultState(boolean isWaitResultMsg, boolean isBackEnable)
     {
         synchronized (this)
         {
             mIsWaitResultMsg = isWaitResultMsg;
             mIsBackEnable = isBackEnable;
         }
     }

     /**
      * Replaces the list with one relation per checked item whose setLot is positive. The open
      * order's id is used both as CloseOrderId and as OpenOrderId. Items left unchecked or with a
      * zero lot are skipped.
      */
     public void setOpenCloseRelations(CloseOrders closeOrder)
     {
    	 openCloseRelations = new ArrayList<>();
         CloseOrders.CloseItem item;
         for (int i = 0; i < closeOrder.getListItems().size(); i++)
         {
             item = closeOrder.getListItems().get(i);
             if (item.checked && item.setLot.compareTo(BigDecimal.ZERO) > 0) {
                 OpenCloseRelation openCloseRelation = new OpenCloseRelation();
                 openCloseRelation.ClosedLot = item.setLot;
                 openCloseRelation.CloseOrderId = item.openOrder.Id;
                 openCloseRelation.OpenOrderId = item.openOrder.Id;
                 if (item.openOrder != null) {
                     openCloseRelation.Price = new BigDecimal(item.openOrder.Price);
                     openCloseRelation.Time = item.openOrder.Time;
                 }
                 openCloseRelations.add(openCloseRelation);
             }
         }
     }
     /**
      * Each checked position with a positive lot is closed in full, with both ids set to the
      * position's id. Returns how many relations were added, which is 0 when nothing qualifies.
      */
     public int setOpenCloseRelations(Positions openOrderSelect1)
     {
         openCloseRelations = new ArrayList<>();
         OpenPosition item;
         int ret = 0;
         for (int i = 0; i < openOrderSelect1.listOpenPositions.size(); i++)
         {
             item = openOrderSelect1.listOpenPositions.get(i);
             if (item.isChecked() && item.Lot.compareTo(BigDecimal.ZERO) > 0) {
                 OpenCloseRelation o = new OpenCloseRelation();
                 o.ClosedLot = item.Lot;
                 o.CloseOrderId = item.Id;
                 o.OpenOrderId = item.Id;
                 o.Price = new BigDecimal(item.Price);
                 o.Time = item.Time;
                 openCloseRelations.add(o);
                 ret++;
             }
         }
         return ret;
     }

     /**
      * Takes checked orders that report isCloseAble and closes each one's full lot. Returns how
      * many relations were added.
      */
     public int setOpenCloseRelations(PhysicalOrderGroup mergedPhysicalOrderGroup)
     {
         openCloseRelations = new ArrayList<>();
         OpenPosition item;
         int ret = 0;
         for (int index = 0; index < mergedPhysicalOrderGroup.getPhysicalOrders().size(); index++)
         {
             item = mergedPhysicalOrderGroup.getPhysicalOrder(index);
             if (item.isChecked() && item.isCloseAble()) {
                 OpenCloseRelation o = new OpenCloseRelation();
                 o.ClosedLot = item.Lot;
                 o.CloseOrderId = item.Id;
                 o.OpenOrderId = item.Id;
                 o.Price = new BigDecimal(item.Price);
                 o.Time = item.Time;
                 openCloseRelations.add(o);
                 ret++;
             }
         }
         return ret;
     }

     /**
      * Replaces the list with a single relation that closes the whole lot of openOrder.
      */
     public void setOpenCloseRelations(Order openOrder)
     {
    	 openCloseRelations = new ArrayList<OpenCloseRelation>();
         OpenCloseRelation o = new OpenCloseRelation();
         o.ClosedLot = openOrder.Lot ;
         o.CloseOrderId = openOrder.Id;
         o.OpenOrderId = openOrder.Id;
         o.Price = new BigDecimal(openOrder.Price);
         o.Time = openOrder.Time;
         openCloseRelations.add(o);
     }

     /**
      * Trims relations from the end until their total equals newCloseLot, rounding down at the
      * current total's scale. Example: relations 2 and 3 with a new lot of 1 remove 4: the 3 is
      * dropped, then the 2 becomes 1. A new lot at or above the total leaves nothing to remove, so
      * the list is unchanged.
      */
     private void resetOpenCloseRelations(BigDecimal newCloseLot)
     {
         if (newCloseLot == null)
             return;
         if (newCloseLot.compareTo(BigDecimal.ZERO) <= 0)
             return;
         if (openCloseRelations == null)
             return;
         if (openCloseRelations.size() <= 0)
             return;

         int decimal = this.getCloseLot().scale();
         BigDecimal needRemoveLots = this.getCloseLot().subtract(newCloseLot).setScale(decimal, RoundingMode.DOWN);

         for (int i = openCloseRelations.size() - 1; i >= 0 && needRemoveLots.compareTo(BigDecimal.ZERO) > 0; i--) {
             OpenCloseRelation o = openCloseRelations.get(i);

             if (needRemoveLots.compareTo(o.ClosedLot) < 0) {
                 o.ClosedLot = o.ClosedLot.subtract(needRemoveLots).setScale(decimal, RoundingMode.DOWN);
                 break;
             } else {
                 needRemoveLots = needRemoveLots.subtract(o.ClosedLot).setScale(decimal, RoundingMode.DOWN);
                 openCloseRelations.remove(i);
             }
         }
     }

     /**
      * Sum of all ClosedLot values. It is zero when the list is null or empty.
      */
     public BigDecimal getCloseLot()
     {
         BigDecimal ret = new BigDecimal(0);
    	 if(openCloseRelations != null)
    	 {
    		 OpenCloseRelation o;

    		 for (int i = 0; i < openCloseRelations.size(); i++) {
    			 o = openCloseRelations.get(i);

                 ret = ret.add(o.ClosedLot);
             }
    	 }
         return ret;
     }


     /**
      * True only when every relation closes either nothing or exactly its position's current lot,
      * and at least one closes a positive whole lot. Example: positions of 5 and 2 closing 5 and 0
      * give true; closing 5 and 1 give false. On an exception it logs and returns the value
      * reached so far.
      */
     public boolean isFullCloseOfSelectedOpenOrders() {
         boolean ret = false;
         try {
             OpenCloseRelation o;

             if (openCloseRelations != null) {
                 for (int i = 0; i < openCloseRelations.size(); i++) {
                     o = openCloseRelations.get(i);

                     OpenPosition openPosition = TraderApplication.getTrader().getAccount().getOpenPositionById(o.OpenOrderId);

                     BigDecimal openOrderlot = openPosition.Lot;

                     if (o.ClosedLot.compareTo(BigDecimal.ZERO) != 0 && o.ClosedLot.compareTo(openOrderlot) != 0)
                         return false;

                     if (ret == false && o.ClosedLot.compareTo(openOrderlot) == 0 && openOrderlot.compareTo(BigDecimal.ZERO) > 0)
                         ret = true;
                 }
             }
         }
         catch (Exception e)
         {
             TraderLog.e(TAG, e);
         }

         return ret;
     }


     /**
      * Turning if-done off clears all six if-done prices. Turning it on leaves any existing prices
      * in place.
      */
     public void setIfDone(boolean bOpen) {

         this.bIfDoneOpen = bOpen;
         if (this.bIfDoneOpen == false) {

             this.LimitPriceForIfLimit = null;
             this.StopPriceForIfLimit = null;
             this.LimitPriceForIfStop = null;
             this.StopPriceForIfStop = null;

             this.LimitForIfDQ = null;
             this.StopForIfDQ = null;
         }
     }

     /**
      * Throws the quote-timeout ConnectionException when there is no answer, the answer is for
      * another instrument, or it has no timestamp. The price is Ask when IsBuy equals the
      * instrument's IsNormal and Bid otherwise, so a normal instrument buys at Ask. A changed
      * answer lot replaces Lot, and for close orders it also trims the relations to match.
      */
     public void setFromQuoteAnswer(QuoteAnswer quoteAnswer) throws ConnectionException
     {
         synchronized (this) {
             if (quoteAnswer == null || !this.InstrumentId.equals(quoteAnswer.InstrumentId) || quoteAnswer.Timestamp == null)
                 throw new ConnectionException(this.LimitPriceForIfLimit , R.string.PlacingConfirmation_QuoteRequestTimeout);

             this.PriceTimestamp = quoteAnswer.Timestamp;

             boolean isNormal = TraderApplication.getTrader().getTraderData().getAccount().getInstrumentById(InstrumentId).IsNormal;

             this.setPrice = IsBuy == isNormal ? quoteAnswer.Ask :  quoteAnswer.Bid ;

             if (this.Lot.compareTo(quoteAnswer.AnswerLot) != 0) {
                 this.Lot = quoteAnswer.AnswerLot;

                 // 若是平仓指令, 根据服务器返回的lot修改对应的OpenCloseRelation.ClosedLot
                 if (!this.IsOpen) {
                     this.resetOpenCloseRelations(quoteAnswer.AnswerLot);
                     Log.d(TAG, "setFromQuoteAnswer lot = " + this.Lot);
                 }
             }
         }
     }

     /**
      * Clears the phase map together with the messages, so later phases for the same ids can be
      * shown again. Nothing is cleared when the message list is empty.
      */
     public void clearResult()
     {
         if(mResultMsgList.size() > 0)
         {
             mResultMsgList.clear();
             mResultPhase.clear();
         }
     }
    public void addShowMessage(String time , String msg)
    {
        // Null or blank messages are ignored.
        if(msg == null || MyStringHelper.isNullOrEmpty(msg.trim()))return ;
        mResultMsgList.add(new ResultMsg(mResultMsgList.size(),time,msg));
        Log.d("CommitOrder", "addShowMessage msg="+msg);
    }
    /**
     * 避免把已经关闭的订单状态又改变了
     * @param id
     * @param phase
     * @param time
     * @param msg
     */
    public void addShowMessage(UUID id ,TraderEnums.Phase phase ,String time , String msg)
    {
        // Without an id, a phase or a message, the phase check is skipped and the plain overload
        // decides.
        if(id == null || phase == null || MyStringHelper.isNullOrEmpty(msg)){
            addShowMessage(time,msg);
            return;
        }

        TraderEnums.Phase OldPhase = mResultPhase.get(id);
        // Compares by enum ordinal, so a message is kept only for a phase declared later than the
        // last one recorded. Repeating the same phase adds nothing.
        if(OldPhase == null || OldPhase.ordinal() < phase.ordinal())
        {
            mResultPhase.put(id, phase);
            addShowMessage(time,msg);
        }
        else {
            Log.d("CommitOrder", "not addShowMessage msg="+msg);
        }

    }
     /**
      * A display entry: an index, a time string and the message text.
      */
     class ResultMsg
     {
         public int id;
         public String time;
         public String message;
         public ResultMsg(int mid , String _time , String msg)
         {
             id = mid;
             time = _time;
             message = msg;
         }
     }
      class ResultPhase
      {
    	 public UUID orderID;
    	 public TraderEnums.Phase phase;
      }

    /**
     * True when every placed order has a working order in the account that is past Placing. A DQ
     * order in Placed also needs a Code at least two characters long. It stops at the first order
     * that fails.
     */
    private boolean isPlaceWorkGeted( PlacingInstruction mPlacingInstruction) {

        boolean ret = true;
        Account account = TraderApplication.getTrader().mTraderData.getAccount();


        PlacingOrder place ;
        WorkingOrder order;
        if (mPlacingInstruction != null) {


            for (int i = 0; i < mPlacingInstruction.PlaceOrders.size(); i++) {

                place = mPlacingInstruction.PlaceOrders.get(i);

                order = account.getWorkingOrderById(place.Id);
                if(mType.equals(TraderEnums.NewOrderType.DQ))
                {
                    if(order == null || order.getPhase().equals(TraderEnums.Phase.Placing)) {
                        ret = false;
                        break;
                    }
                    //place order success, check the ticket status.
                    if(order.getPhase().equals(TraderEnums.Phase.Placed) && (order.Code == null || order.Code.length() < 2))
                    {
                        ret = false;
                        break;
                    }

                }else
                {
                    if(order == null || order.getPhase().equals(TraderEnums.Phase.Placing)) {
                        ret = false;
                        break;
                    }
                }
            }
        }
        if(ret)
        	Log.d("mPlacingInstruction", mPlacingInstruction.toString());
        return ret;

    }
    /**
     * This blocks the calling thread, polling once a second and sending NewOrderController.MSG_PLACING to the handler
     * for every unfinished poll. An interrupt is only logged and does not end the loop.
     */
    public void checkPlaceOrderStateFinished(PlacingInstruction mPlacingInstruction,Handler handle )
    {
        // Each loop iteration re-reads the account. Because interrupts are swallowed, only
        // isPlaceOrderStateFinished returning true ends the wait.
        while (!isPlaceOrderStateFinished(mPlacingInstruction))
        {

            try {
                Thread.sleep(1000);
                handle.sendMessage(handle.obtainMessage(NewOrderController.MSG_PLACING));
                TraderLog.d(TAG,"checkPlaceOrderState not Finished");
            } catch (InterruptedException e) {
                TraderLog.w(TAG,"checkPlaceOrderState InterruptedException ####",e); 
            }
        }
        TraderLog.d(TAG,"checkPlaceOrderState Finished ####");
    }
    /**
     * Finished at once if the instruction reports it. Otherwise each placed order needs a working
     * order whose phase is Canceled or Executed. Phase changes are copied onto the PlacingOrder
     * and shown as messages along the way.
     */
    private boolean isPlaceOrderStateFinished( PlacingInstruction mPlacingInstruction) {

        boolean ret = true;
        if(mPlacingInstruction.isFinished())
        {
            TraderLog.d(TAG,"mPlacingInstruction.isFinished() isPlaceOrderStateFinished = true");
            return true;
        }
        PlacingOrder place ;
        WorkingOrder workOrder;
        Account account = TraderApplication.getTrader().mTraderData.getAccount();
        String dateString = getResultTimeString();
        if (mPlacingInstruction != null) {


            for (int i = 0; i < mPlacingInstruction.PlaceOrders.size(); i++) {

                place = mPlacingInstruction.PlaceOrders.get(i);

                workOrder = account.getWorkingOrderById(place.Id);

                if(workOrder == null)
                {
                    TraderLog.d(TAG,"checkPlaceOrderState workOrder == null id=" +place.Id);
                    ret = false;
                    break;
                }
                // A working order without an instrument id takes this order's InstrumentId.
                if(workOrder != null && workOrder.getInstrumentId() == null)
                {
                    workOrder.setInstrumentId(InstrumentId);
                }
                if(workOrder != null && !place.getPhase().equals(workOrder.getPhase()))
                {
                    place.setPhase(workOrder.getPhase());
                    // A canceled order with assign orders gets no message of its own here; the
                    // assign orders' messages are shown further down instead.
                    if(!workOrder.isAssignOrderExist() || workOrder.getPhase() != TraderEnums.Phase.Canceled)
                        addShowMessage(dateString, workOrder.getPlaceWorkResult());
                }
                if(mType.equals(TraderEnums.NewOrderType.DQ))
                {
                    if(workOrder == null || (!workOrder.getPhase().equals(TraderEnums.Phase.Canceled) && !workOrder.getPhase().equals(TraderEnums.Phase.Executed))) {
                        ret = false;
                        break;
                    }
                }else
                {
                    if(workOrder == null || (!workOrder.getPhase().equals(TraderEnums.Phase.Canceled) && !workOrder.getPhase().equals(TraderEnums.Phase.Executed)))
                    {
                        ret = false;
                        break;
                    }
                }
                // A canceled order with a remark and assign orders ends the check. If the account
                // has no assigning orders yet, the check reports not finished; otherwise it shows
                // each assign order's message and reports finished without checking the remaining
                // orders.
                if(workOrder != null && workOrder.getPhase().equals(TraderEnums.Phase.Canceled))
                {
                    if(workOrder.Remark != null)
                    {
                        boolean hasAssignOrder = workOrder.isAssignOrderExist();
                        if(hasAssignOrder)
                        {
                            List<WorkingOrder> orders = TraderApplication.getTrader().getAccount().getAssigningOrder(workOrder.Id);
	                        if (TraderApplication.getTrader().getAccount().getAssigningOrder(workOrder.Id).size() == 0) {
		                        ret = false;
		                        break;
	                        }else {
                                for (WorkingOrder assignOrdr : orders)
                                    addShowMessage(assignOrdr.Id, assignOrdr.getPhase(), dateString, assignOrdr.getPlaceWorkResult());
                            }
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }
    /**
     * Current server time, formatted with the user's time setting.
     */
    private String getResultTimeString() {
        return TraderFunc.getTime(TimeHelper.getServerTimeInstance(), TraderApplication.getTrader().getSettings().getTimeOptionFormat(false));
    }

    /**
     * Does nothing when the instruction has no error code. When any id maps to KEY_OK, it shows
     * the Placed message, then waits for working orders before reporting per-order results.
     * Otherwise each order is marked Canceled with its own error text.
     */
    public void setResult(PlacingInstruction placeInfo) {
    	if(placeInfo.getResultErrorCode() != null)
    	{
	        ErrorCode eCode = placeInfo.getResultErrorCode();
	        
	        boolean isResultOk = eCode.IdCodeMap.containsValue(ErrorCode.KEY_OK);
	        if(isResultOk)
	        {
	            addShowMessage(getResultTimeString(), TraderFunc.getResString(R.string.PlacingConfirmation_Placed));
	
	            {
	                // At most 60 rounds, each calling waitPlaceResult(1000). Once every working
	                // order is present, the loop waits one more round and stops.
	                for(int index = 60 ; index > 0 ;index--)
	                {
	                    try {
	
	                        if(isPlaceWorkGeted(placeInfo)){
                                Log.d("MY_DEBUG", "isPlaceWorkGeted");
                                placeInfo.waitPlaceResult(1000);
	                            break;
                            }
                            placeInfo.waitPlaceResult(1000);
	                    } catch (InterruptedException e) {
	                        e.printStackTrace();
	                    }
	                }
	            }
	        }
	
	
	        OpenPosition openOrder;
	        WorkingOrder wOrder;
	        PlacingOrder pOrder;
	        Account account = TraderApplication.getTrader().mTraderData.getAccount();
	        for (int i = 0; i < placeInfo.PlaceOrders.size(); i++)
	        {
	
	            pOrder = placeInfo.PlaceOrders.get(i);
	            UUID placeid = pOrder.Id;
	            // An open position with the placed order's id means the order executed, so its
	            // result is shown as Executed.
	            openOrder = account.getOpenPositionById(placeid);
	            String dateString = getResultTimeString();
	            if(openOrder != null)
	            {
	                pOrder.setPhase(TraderEnums.Phase.Executed);
	                addShowMessage(dateString,openOrder.getPlaceOrderResult());
                    Log.d("MY_DEBUG", "openOrder != null");
	            }
	            else
	            {
	                wOrder = account.getWorkingOrderById(placeid);
	                if (wOrder != null) {
                        Log.d("MY_DEBUG", "wOrder != null");
	                    //当返回 rejected 时需要另外显示 remark 里的内容，否则使用 place result
	                    if (wOrder.getInstrumentId() == null)
	                        wOrder.setInstrumentId(InstrumentId);
	
	                    // Canceled orders show their remark: an invisible order shows only the
	                    // remark, an order with a remark resource shows the result and then the
	                    // remark, and otherwise only the result is shown.
	                    if (wOrder.getPhase() == TraderEnums.Phase.Canceled) {
	                        int resId = wOrder.getRemarkResId();
	                        if (wOrder.isInvisible()) {
	                            addShowMessage(wOrder.Id, wOrder.getPhase(), dateString, wOrder.getRemarkString());
	                        } else if (resId > 0) {
	                            addShowMessage(wOrder.Id, wOrder.getPhase(), dateString, wOrder.getPlaceWorkResult());
	                            addShowMessage(wOrder.Id, wOrder.getPhase(), dateString, wOrder.getRemarkString());
	                        }else {
	                            addShowMessage(wOrder.Id, wOrder.getPhase(), dateString, wOrder.getPlaceWorkResult());
                            }
	                    } else {
                            addShowMessage(wOrder.Id, wOrder.getPhase(), dateString, wOrder.getPlaceWorkResult());
                        }
	                    pOrder.setPhase(wOrder.getPhase());
	                }
	            }
	            // Runs after the lookups above, so on a failed result Canceled replaces any phase
	            // taken from the account. The message still goes through the phase check.
	            if (!isResultOk)
	            {
	            	pOrder.setPhase(TraderEnums.Phase.Canceled);
                    Log.d("MY_DEBUG", "wOrder == null");
                    addShowMessage(pOrder.Id, TraderEnums.Phase.Canceled, dateString, eCode.getResString(placeid));
	            }
	        }
    	}
    }
    /**
     * The index is passed directly to the list, so it must be within the message count.
     */
    public String getResultTime(int i)
    {
        return mResultMsgList.get(i).time;
    }
    public String getResultMsg(int i)
    {
        return mResultMsgList.get(i).message;
    }

     /**
      * Empty unless bIfDoneOpen and bIfDQChecked are both set. Each non-null price adds
      * "label=value " with a trailing space.
      */
     public String getIfDone4DQString(Context c)
     {
         String ret = "";
         if (this.bIfDoneOpen && bIfDQChecked) {
             ret += c.getString(R.string.place_IfDone);
             ret += " ";
             if (this.LimitForIfDQ != null) {
                 ret += c.getString(R.string.placeOrder_ifDoneLimit4DQ);
                 ret += "=";
                 ret += this.LimitForIfDQ;
                 ret += " ";
             }
             if (this.StopForIfDQ != null) {
                 ret += c.getString(R.string.placeOrder_ifDoneStop4DQ);
                 ret += "=";
                 ret += this.StopForIfDQ;
                 ret += " ";
             }
         }

         return ret;
     }

     /**
      * isLmt selects the limit leg's if-done prices; false selects the stop leg's. The format
      * matches getIfDone4DQString.
      */
     public String getIfDoneString(Context c, boolean isLmt)
    {
        String ret = "";
        
        if(isLmt)
        {
        	if(bIfDoneOpen && bIfLimitChecked)
            {
            	ret += c.getString(R.string.place_IfDone);
                ret += " ";
                if(this.LimitPriceForIfLimit != null)
                {
                	ret += c.getString(R.string.place_LimitPriceTitle);
                	ret += "=";
                	ret += this.LimitPriceForIfLimit;
                	ret += " ";
                }
                if(this.StopPriceForIfLimit != null)
                {
                	ret += c.getString(R.string.place_StopPriceTitle);
                	ret+="=";
                	ret+= this.StopPriceForIfLimit;
                	ret += " ";
                }
            }
        }
        else
        {
        	if(bIfDoneOpen && bIfStopChecked)
            {
                ret += c.getString(R.string.place_IfDone);
                ret += " ";
                if(this.LimitPriceForIfStop != null)
                {
                	ret += c.getString(R.string.place_LimitPriceTitle);
                	ret += "=";
                	ret += this.LimitPriceForIfStop;
                	ret += " ";
                }
                
                if(this.StopPriceForIfStop != null)
                {
                	ret += c.getString(R.string.place_StopPriceTitle);
                	ret += "=";
                	ret += this.StopPriceForIfStop;
                	ret += " ";
                }
            }
        }
        return ret;
    }


    
    /**
     * Locks on the list object itself, not on this. The entries are joined with single spaces.
     */
    public String getCloseRelationString()
    {
    	String ret = "";
        synchronized (this.openCloseRelations)
        {
            for (int i = 0; i < this.openCloseRelations.size(); i++) {

                OpenCloseRelation relation = this.openCloseRelations.get(i);
                ret += i > 0 ? " ":"";
                ret += relation.getOpenInfoForLog();
            }
        }
        
        return ret;
    }
    
    /**
     * Sums closed lots per side by looking up each relation's open position, as getPairLotSet
     * does. With isSubLot, the sell result is the negation of the buy difference, so buy 3 and
     * sell 5 give 2 for the sell side.
     */
    public BigDecimal getPairCloseLot(boolean isSubLot ,boolean IsBuyLotOfOpenOrder)
    {
    	BigDecimal buyLotOfOpenOrder = BigDecimal.ZERO;
    	BigDecimal sellLotOfOpenOrder = BigDecimal.ZERO;
        for (int i = 0; i < this.openCloseRelations.size(); i++) {

            OpenCloseRelation relation = this.openCloseRelations.get(i);

            OpenPosition open = TraderApplication.getTrader().mTraderData.getAccount().getOpenPositionById(relation.OpenOrderId);
            
            if (open.IsBuy) {
            	buyLotOfOpenOrder = buyLotOfOpenOrder.add(relation.ClosedLot);
            } else {
            	sellLotOfOpenOrder = sellLotOfOpenOrder.add(relation.ClosedLot);
            }
        }
        
        // IsBuyLotOfOpenOrder picks the buy or the sell lot. With isSubLot, that side's lot less
        // the other's, which is negative when the other dominates. Example: buy 3 and sell 5 give
        // -2 for the buy side.
        if(isSubLot)
        {
        	buyLotOfOpenOrder = buyLotOfOpenOrder.subtract(sellLotOfOpenOrder);
        	sellLotOfOpenOrder = buyLotOfOpenOrder.negate();
        }
        
        return IsBuyLotOfOpenOrder ? buyLotOfOpenOrder : sellLotOfOpenOrder;
    }
}
