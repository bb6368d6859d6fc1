/*
 * Holds a tiered administrative charge table parsed from XML and computes the fee for buy orders.
 * setValue reads the id, code, convert rate and detail tiers, and sorts the tiers by ascending
 * quantity. calcChargeFee asks the account for the quantity already held under this setting and
 * adds the new lot when opening. It then picks the tier rate for that total through getChargeRate
 * and applies it to the notional. When the account is not multi-currency, the fee is converted
 * into the account currency.
 */
package com.zenviro.trader.message;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.w3c.dom.Node;

public class AdministrativeChargeSetting extends BMessage {

    public UUID Id;
    public String Code;
    public BigDecimal ConvertRate;
    public ArrayList<AdministrativeChargeDetail> Details;

    public AdministrativeChargeSetting() {
        Details = new ArrayList<AdministrativeChargeDetail>();
    }

    public BigDecimal getConvertRate() {
        return ConvertRate;
    }

    /**
     * Returns the rate of the first tier whose Quantity is at least the given total, which relies
     * on Details being sorted. With tiers of 100 at 0.02 and 500 at 0.01, a total of 250 gives
     * 0.01, while a total of 600 matches no tier.
     */
    public BigDecimal getChargeRate(BigDecimal quantity) {
        BigDecimal chargeRate = BigDecimal.ZERO;
        for (AdministrativeChargeDetail detail : Details) {
            Log.d("MY_DEBUG", "Quantity = " + detail.Quantity + " ChargeRate = "
                    + detail.ChargeRate);
            if (detail.Quantity.compareTo(quantity) >= 0) {
                chargeRate = detail.ChargeRate;
                break;
            }
        }

        // No match, or a matched rate of zero or below, falls back to the last tier, which has the
        // largest quantity after sorting. So the total of 600 above also gives 0.01.
        if (chargeRate.compareTo(BigDecimal.ZERO) <= 0) {
            chargeRate = Details.get(Details.size() - 1).ChargeRate;
        }
        return chargeRate;
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equals("Id")) {
            Id = MyDom.parseUUID(item);
        } else if (nodeName.equals("Code")) {
            Code = MyDom.getString(item);
        } else if (nodeName.equals("ConvertRate")) {
            ConvertRate = MyDom.parseBigDecimal(item);
        } else if (nodeName.equals("Details")) {
            BMessage.parseValuesToList(item, Details,
                    new AdministrativeChargeDetail(),
                    "AdministrativeChargeDetail");
            // Sorting through compareTo puts the tiers in ascending quantity, the order that
            // getChargeRate's first-match search depends on.
            Collections.sort(Details);
        } else {
            ret = false;
        }
        return ret;
    }

    public static class AdministrativeChargeDetail extends BCmpMessage {
        public BigDecimal Quantity;

        public BigDecimal getQuantity() {
            return Quantity;
        }

        public BigDecimal ChargeRate;

        public BigDecimal getChargeRate() {
            return ChargeRate;
        }

        private String Id = null;

        public AdministrativeChargeDetail() {
            super();
        }

        @Override
        public boolean setValue(Node item) {
            boolean ret = true;
            String nodeName = item.getNodeName();
            if (nodeName.equals("Id")) {
                Id = MyDom.getString(item);
            } else if (nodeName.equals("Quantity")) {
                Quantity = MyDom.parseBigDecimal(item);
            } else if (nodeName.equals("ChargeRate")) {
                ChargeRate = MyDom.parseBigDecimal(item);
            } else {
                ret = false;
            }
            return ret;
        }

        /**
         * Equal non-null Ids compare as 0. Otherwise the quantities are compared, and if either
         * quantity is null the result is 1.
         */
        @Override
        public int compareTo(BCmpMessage another) {
            return (Id != null && Id
                    .equals(((AdministrativeChargeDetail) another).Id)) ? 0
                    : (Quantity != null && ((AdministrativeChargeDetail) another).Quantity != null) ? Quantity
                    .compareTo(((AdministrativeChargeDetail) another).Quantity)
                    : 1;
        }

        @Override
        public AdministrativeChargeDetail getNewInstance() {
            return new AdministrativeChargeDetail();
        }

    }

    /**
     * Returns zero unless administrative charge is enabled for the instrument, the order is a buy,
     * and both lot and price are positive.
     */
    public static BigDecimal calcChargeFee(Account account,
                                           Instrument instrument, boolean isOpen, boolean isBuy,
                                           BigDecimal lot, BigDecimal price) {
        BigDecimal retChargeFee = BigDecimal.ZERO;

        if (instrument.isAdministrativeChargeEnable() && isBuy
                && lot.compareTo(BigDecimal.ZERO) > 0
                && price.compareTo(BigDecimal.ZERO) > 0) {
            AdministrativeChargeSetting settings = instrument
                    .getAdministrativeChargeSettings();

            BigDecimal sumQuantity = account.getSumPhysicalQuantity(settings.Id);

            // Opening adds the new lot, converted by ConvertRate, so the tier is chosen for the
            // holding after this trade. Closing uses the current total as it is.
            if (isOpen)
                sumQuantity = sumQuantity
                        .add(lot.multiply(settings.getConvertRate()));
            BigDecimal chargeRate = settings.getChargeRate(sumQuantity);

            // The fee before rounding is lot times contract size times price times rate. For
            // example, 2 lots of size 100 at 1.5 with a rate of 0.01 give 3.00.
            retChargeFee = lot.multiply(instrument.getContractSize()).multiply(
                    price);
            retChargeFee = retChargeFee.multiply(chargeRate);

            if (account.IsMultiCurrency) {
                retChargeFee = retChargeFee.setScale(
                        instrument.getCurrencyDecimal(), RoundingMode.HALF_UP);
            } else {
                // The fee is rounded to the instrument currency's decimals first. It is then
                // multiplied by that currency's RateIn and rounded again to the account currency's
                // decimals.
                retChargeFee = retChargeFee.setScale(
                        instrument.getCurrencyDecimal(), RoundingMode.HALF_UP);
                Currency insCurrency = account.getCurrency(instrument
                        .getCurrencyId());
                retChargeFee = retChargeFee.multiply(insCurrency.RateIn);
                retChargeFee = retChargeFee.setScale(account.getCurrency()
                        .getDecimals(), RoundingMode.HALF_UP);
            }

            Log.d("MY_DEBUG",
                    String.format(
                            "getAdministrativeCharge() sumQuantity=%1s, price=%2s, chargeRate=%3s, retChargeFee=%4s",
                            sumQuantity.toString(), price.toString(),
                            chargeRate.toString(), retChargeFee.toString()));
        }
        return retChargeFee;
    }
}
