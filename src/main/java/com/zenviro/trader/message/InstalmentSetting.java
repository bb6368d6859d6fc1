/*
 * Holds the instalment defaults and plan list of an instrument, filled from XML one child node at
 * a time through setValue, which returns false for names it does not handle. After parsing,
 * getAdvancePaymentDetail and getDefaultInstalmentPayDetails scan the same Details list. The first
 * picks the advance-payment plan; the second skips it and picks the instalment plan a new order
 * starts from.
 */
package com.zenviro.trader.message;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The instalment plans of a physical instrument, with the defaults a new order starts from.
 * &lt;InstalmentSetting DefaultInstalmentType DefaultRecalculateRateType&gt;&lt;InstalmentPolicyDetails&gt;
 * &lt;InstalmentPolicyDetail .../&gt;...
 */
public class InstalmentSetting extends BMessage {
    /**
     * These two defaults stay in force when the XML has no DefaultInstalmentType or
     * DefaultRecalculateRateType element.
     */
    public TraderEnums.InstalmentType DefaultInstalmentType = TraderEnums.InstalmentType.EqualInstalment;
    public TraderEnums.RecalculateRateType DefaultRecalculateRateType = TraderEnums.RecalculateRateType.FixedRate;
    public List<InstalmentPolicyDetail> Details = new ArrayList<InstalmentPolicyDetail>();

    public InstalmentSetting() {
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        // Names are matched with exact case here, unlike Instrument, which ignores case.
        if (nodeName.equals("DefaultInstalmentType"))
            DefaultInstalmentType = MyDom.parseEnumsType(item, TraderEnums.InstalmentType.class);
        else if (nodeName.equals("DefaultRecalculateRateType"))
            DefaultRecalculateRateType = MyDom.parseEnumsType(item, TraderEnums.RecalculateRateType.class);
        else if (nodeName.equals("InstalmentPolicyDetails")) {
            // A new list is made, so a repeated InstalmentPolicyDetails element replaces the
            // earlier plans instead of adding to them.
            Details = new ArrayList<InstalmentPolicyDetail>();
            parseValuesToList(item, Details, new InstalmentPolicyDetail(), "InstalmentPolicyDetail");
        } else
            ret = false;
        return ret;
    }

    public TraderEnums.InstalmentType getDefaultInstalmentType() {
        return DefaultInstalmentType;
    }

    public TraderEnums.RecalculateRateType getDefaultRecalculateRateType() {
        return DefaultRecalculateRateType;
    }

    /**
     * The advance-payment plan; null when the instrument has none.
     */
    public InstalmentPolicyDetail getAdvancePaymentDetail() {
        for (InstalmentPolicyDetail d : Details) {
            if (d.IsAdvancePayment)
                return d;
        }
        return null;
    }

    /**
     * The instalment plan marked default, else the first instalment plan; null when none.
     */
    public InstalmentPolicyDetail getDefaultInstalmentPayDetails() {
        InstalmentPolicyDetail first = null;
        // The scan ends at the first default plan. Example: [advance, A, B(default)] gives B;
        // [advance, A, C] gives A; [advance] alone gives null.
        for (InstalmentPolicyDetail d : Details) {
            if (d.IsAdvancePayment)
                continue;
            if (d.IsDefault)
                return d;
            if (first == null)
                first = d;
        }
        return first;
    }
}
