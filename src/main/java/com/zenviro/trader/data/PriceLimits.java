/*
 * Plain holder whose public fields are set directly or through the four-argument constructor,
 * which takes them as default, highest, lowest, then step; toString lists them as min..max,
 * default and step, mainly for logs.
 */
package com.zenviro.trader.data;

import java.math.BigDecimal;

/**
 * The range a price may be picked from: default, highest, lowest and step.
 */
public class PriceLimits {
    public BigDecimal defPrice;
    public BigDecimal maxPrice;
    public BigDecimal minPrice;
    public BigDecimal Step;

    public PriceLimits() {
    }

    public PriceLimits(BigDecimal defPrice, BigDecimal maxPrice, BigDecimal minPrice, BigDecimal step) {
        this.defPrice = defPrice;
        this.maxPrice = maxPrice;
        this.minPrice = minPrice;
        this.Step = step;
    }

    @Override
    public String toString() {
        // A field still null prints as "null" through string concatenation.
        return "PriceLimits[" + minPrice + ".." + maxPrice + " def " + defPrice + " step " + Step + "]";
    }
}
