package com.zenviro.trader.data;

/**
 * Settings kept for the session in TraderData (getmSettingData/setmSettingData). TraderData
 * holds and clears it; nothing in the program reads members of it.
 */
public class SettingData {

    public SettingData() {
    }
}
