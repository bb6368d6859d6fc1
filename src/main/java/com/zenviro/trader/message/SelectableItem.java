/*
 * Holds one account or instrument entry that can be picked, filled from XML through setValue and
 * shown in lists by its Code via toString. The copy constructor takes all four fields, so the
 * copy's selection can be changed without changing the entry it came from.
 */
package com.zenviro.trader.message;

import java.util.UUID;

import org.w3c.dom.Node;

/**
 * An account or instrument the customer may choose: &lt;... Id Code Name IsSelected/&gt;.
 */
public class SelectableItem extends BMessage {
    public UUID Id;
    public String Code = "";
    public String Name = "";
    public boolean IsSelected = false;

    public SelectableItem() {
    }

    public SelectableItem(SelectableItem other) {
        Id = other.Id;
        Code = other.Code;
        Name = other.Name;
        IsSelected = other.IsSelected;
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        // Names match ignoring case; any other name returns false to tell the caller the node was
        // not taken.
        if (nodeName.equalsIgnoreCase("Id")) {
            Id = MyDom.parseUUID(item);
        } else if (nodeName.equalsIgnoreCase("Code")) {
            Code = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("Name")) {
            Name = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("IsSelected")) {
            IsSelected = MyDom.parseBool(item);
        } else {
            ret = false;
        }
        return ret;
    }

    public void SetIsSelect(boolean isSelected) {
        IsSelected = isSelected;
    }

    @Override
    public String toString() {
        return Code;
    }
}
