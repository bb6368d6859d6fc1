/*
 * Describes one delivery specification: a unit size plus premium, a requested quantity and a
 * per-unit delivery charge, with derived weights and charges. Setting the quantity also sets the
 * selected flag, and createElement writes Size, Quantity and Premium as attributes of an XML
 * element.
 */
package com.zenviro.trader.data;

import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.BMessage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;

import nu.xom.Element;

public class DeliveryRequestSpecification extends BMessage{
    // 规格大小
    private BigDecimal size;
    // 数量
    private int quantity;
    // 单位
    private String unitString;
    
    private int ID;
    
    private boolean isSelected = false;
    
	private BigDecimal premium;
    
    /**
     * Sorts by size from largest to smallest; when either size is null the pair compares as equal.
     */
    public static Comparator<DeliveryRequestSpecification> getComparatorInstance() 
    {
        Comparator<DeliveryRequestSpecification> instance =  new Comparator<DeliveryRequestSpecification>() 
        {
            public int compare(DeliveryRequestSpecification lhs, DeliveryRequestSpecification rhs) 
            {
            	if ((rhs.size == null) || (lhs.size == null))
                {
                    return 0;
                }
                else
                {
                	/* 按规格大小从大到小排序。 */
                	return rhs.size.compareTo(lhs.size);
                }
            }
        };
        return instance;
    }
    
    private int decimal = 2;
    private BigDecimal deliveryCharge = BigDecimal.ZERO;
    //规格描述
    private String description = "";
    
    /**
     * Size and premium are rounded HALF_DOWN to decimal places, so premium must be non-null; e.g.
     * size 1.005 with decimal 2 becomes 1.00. Quantity starts at 0, unselected.
     */
    public DeliveryRequestSpecification(int id, BigDecimal size, int decimal, String dealUnitString , String description, BigDecimal premium) {
    	ID = id;
    	this.decimal = decimal;
        this.size = size.setScale(decimal, RoundingMode.HALF_DOWN) ;
        unitString = dealUnitString;
        this.description = description;
        this.quantity = 0;
        isSelected = false;
        this.premium = premium.setScale(decimal, RoundingMode.HALF_DOWN);
    }

    public int getID() {
        return ID;
    }


	public boolean isSelected() {
		return isSelected  ;
	}


	public BigDecimal getPremium() {
		return premium ;
	}
    
    /**
     * Unit size including premium, e.g. 10.00 + 0.50 = 10.50.
     */
    public BigDecimal getSumSize() {
        return size.add(premium);
    }

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
    public BigDecimal getSize() {
        return size.setScale(decimal, RoundingMode.HALF_UP);
    }
    /**
     * Any positive quantity selects the specification; zero or negative deselects it.
     */
    public void setQuantity(int quantity) 
    {
        this.quantity = quantity;
        if (this.quantity <= 0)
        {
        	this.isSelected = false;
        }
        else
        {
        	this.isSelected = true;
        }
    }
    public int getQuantity() 
    {
        return quantity;
    }
    public BigDecimal getDeliveryCharge() {
        return deliveryCharge;
    }

    public void setDeliveryCharge(BigDecimal deliveryCharge) 
    {
        this.deliveryCharge = deliveryCharge;
    }
    /**
     * Quantity times the per-unit charge, left unrounded.
     */
    public BigDecimal getOnSpecificationDeliveryCharge() 
    {
        return new BigDecimal(quantity).multiply(deliveryCharge);
    }

    public String getDeliveryChargeString()
    {
        return getDeliveryCharge().setScale(decimal, RoundingMode.HALF_UP).toString();
    }

    /**
     * (size + premium) × quantity rounded HALF_UP, e.g. 10.50 × 3 = 31.50.
     */
    public BigDecimal getDeliveryWeight()
    {
        return getSumSize().multiply(new BigDecimal(quantity)).setScale(decimal, RoundingMode.HALF_UP);
    }
    public String getSizeUnitString()
    {
        return getSumSize().toString() +unitString;
    }
    
    /**
     * Stored without rescaling; getSize rounds it HALF_UP on read, while the constructor rounded
     * HALF_DOWN.
     */
    public void setSize(BigDecimal size) 
    {
        this.size = size;
    }
    
    public String getDescription() 
    {
    	if( TraderSetting.IS_DEBUG() )
    	{
    	}
        return description;
    }

    /**
     * Size is written through getSize, so it carries the rounded value.
     */
    @Override
    public Element createElement() {
    	Element ret = new Element("DeliveryRequestSpecification");;
    	
		XmlElementHelper.addAttr(ret, "Size", getSize());
		XmlElementHelper.addAttr(ret, "Quantity", ""+quantity);
		XmlElementHelper.addAttr(ret, "Premium", ""+premium);

        return ret;
	}


}
