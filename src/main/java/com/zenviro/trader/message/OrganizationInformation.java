/*
 * Holds an organization's display texts read from XML: name, address, slogan, three label and
 * content pairs, a payment message and a fund transfer note. Every field starts as an empty
 * string, so a field whose node is absent reads as "". `setValue` maps each node name to one field
 * and returns false for any other name. Getters return the fields as they are.
 */
package com.zenviro.trader.message;

import org.w3c.dom.Node;

public class OrganizationInformation extends BMessage {
    public String Name = "";
    public String Address = "";
    public String Slogan = "";

    public String Label0 = "";
    public String Label0Content = "";
    /**
     * Filled from the `Label1` node, and `LabelContent` from `Label1Content`; the field names drop
     * the 1.
     */
    public String Label = "";
    public String LabelContent = "";
    public String Label2 = "";
    public String Label2Content = "";
    public String PaymentMessage = "";
    public String FundTransFerNote = "";

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        // A node seen twice overwrites the earlier value.
        String nodeName = item.getNodeName();
        if (nodeName.equals("Name"))
            Name = MyDom.getString(item);
        else if (nodeName.equals("Address"))
            Address = MyDom.getString(item);
        else if (nodeName.equals("Slogan"))
            Slogan = MyDom.getString(item);
        else if (nodeName.equals("Label0"))
            Label0 = MyDom.getString(item);
        else if (nodeName.equals("Label0Content"))
            Label0Content = MyDom.getString(item);
        else if (nodeName.equals("Label1"))
            Label = MyDom.getString(item);
        else if (nodeName.equals("Label1Content"))
            LabelContent = MyDom.getString(item);
        else if (nodeName.equals("Label2"))
            Label2 = MyDom.getString(item);
        else if (nodeName.equals("Label2Content"))
            Label2Content = MyDom.getString(item);
        else if (nodeName.equals("PaymentMessage"))
            PaymentMessage = MyDom.getString(item);
        else if (nodeName.equals("FundTransFerNote")) {
            FundTransFerNote = MyDom.getString(item);
        } else
            ret = false;
        return ret;
    }

    public String getFundTransFerNote() {
        return FundTransFerNote;
    }

    public String getPaymentMessage() {
        return PaymentMessage;
    }

    public String getName() {
        return Name;
    }

    public String getAddress() {
        return Address;
    }

    public String getSlogan() {
        return Slogan;
    }

    public String getLabel0() {
        return Label0;
    }

    public String getLabel() {
        return Label;
    }

    public String getLabelContent() {
        return LabelContent;
    }

    public String getLabel2() {
        return Label2;
    }

    public String getLabel2Content() {
        return Label2Content;
    }
}
