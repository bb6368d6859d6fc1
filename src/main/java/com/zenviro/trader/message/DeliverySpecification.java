/*
 * Describes a delivery specification read from XML: an Id, a code, and a list of detail entries.
 * `setValue` fills the list through the inherited `parseValuesToList`, giving it a prototype
 * detail and the element name. Each detail starts with a zero premium and an empty description.
 * Details order first by their string Id, then by `Size`.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.com.util.MyStringHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.UUID;

import org.w3c.dom.Node;

public class DeliverySpecification extends BMessage {
    public UUID Id;
    public String Code;
    public ArrayList<DeliverySpecificationDetail> DeliverySpecificationDetails = new ArrayList<>();

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        // Returns false for node names it does not handle.
        String nodeName = item.getNodeName();
        if (nodeName.equals("Id"))
            Id = MyDom.parseUUID(item);
        else if (nodeName.equals("Code"))
            Code = MyDom.getString(item);
        else if (nodeName.equals("DeliverySpecificationDetails"))
            parseValuesToList(item, DeliverySpecificationDetails, new DeliverySpecificationDetail(), "DeliverySpecificationDetail");
        else
            ret = false;
        return ret;
    }

    public static class DeliverySpecificationDetail extends BCmpMessage {
        public BigDecimal Size;
        public BigDecimal DeliveryCharge;
        public String Description;
        public BigDecimal Premium;
        /**
         * Kept as a string and read only by `compareTo`.
         */
        private String Id = null;

        /**
         * Premium and description get non-null defaults because the XML may omit them.
         */
        public DeliverySpecificationDetail() {
            this.Premium = BigDecimal.ZERO;
            this.Description = "";
        }

        public BigDecimal getSize() {
            return Size;
        }

        public BigDecimal getDeliveryCharge() {
            return DeliveryCharge;
        }

        @Override
        public boolean setValue(Node item) {
            boolean ret = true;
            String nodeName = item.getNodeName();
            if (nodeName.equals("Id"))
                Id = MyDom.getString(item);
            else if (nodeName.equals("Size"))
                Size = MyDom.parseBigDecimal(item);
            else if (nodeName.equals("DeliveryCharge"))
                DeliveryCharge = MyDom.parseBigDecimal(item);
            else if (nodeName.equals("Description"))
                Description = MyDom.getString(item);
            else if (nodeName.equals("Premium"))
                Premium = MyDom.parseBigDecimal(item);
            else
                ret = false;
            return ret;
        }

        @Override
        public int compareTo(BCmpMessage another) {
            if (!MyStringHelper.isNullOrEmpty(Id))
                return Id.compareTo(((DeliverySpecificationDetail) another).Id);
            else if (Size != null && ((DeliverySpecificationDetail) another).Size != null) {
                return Size.compareTo(((DeliverySpecificationDetail) another).Size);
            }
            return 1;
        }

        @Override
        public DeliverySpecificationDetail getNewInstance() {
            return new DeliverySpecificationDetail();
        }
    }
}
