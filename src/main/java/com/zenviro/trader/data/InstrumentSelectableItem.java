package com.zenviro.trader.data;

import com.zenviro.trader.message.SelectableItem;

/**
 * An instrument in the instrument-selection groups; a copy of the group's item, so selecting it
 * leaves the customer settings alone until the choice is sent.
 */
public class InstrumentSelectableItem extends SelectableItem {

    public InstrumentSelectableItem(SelectableItem item) {
        super(item);
    }
}
