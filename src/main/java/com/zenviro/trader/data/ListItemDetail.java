package com.zenviro.trader.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of a detail list: each row a map of "id", "name", "value" and optionally "color", ready
 * for a SimpleAdapter. A subclass fills listData from its item in setListData.
 */
public abstract class ListItemDetail {
    public List<Map<String, String>> listData = new ArrayList<Map<String, String>>();

    public ListItemDetail() {
    }

    public abstract void setListData(Object item);

    public List<Map<String, String>> getListData() {
        return listData;
    }
}
