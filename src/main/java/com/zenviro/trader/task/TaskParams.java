package com.zenviro.trader.task;

import java.util.HashMap;

/**
 * Named values handed to a GenericTask.
 */
public class TaskParams {

    private final HashMap<String, Object> mParams = new HashMap<String, Object>();

    public TaskParams() {
    }

    public TaskParams(String key, Object value) {
        this();
        put(key, value);
    }

    public void put(String key, Object value) {
        mParams.put(key, value);
    }

    /**
     * Null when no value was put under the key.
     */
    public Object get(String key) {
        return mParams.get(key);
    }
}
