package com.zenviro.trader.activity;

/**
 * A screen that takes the app's public messages: it registers its handler with the message
 * manager when created and unregisters it when destroyed.
 */
public interface IMyBroadcastReceiverRegister {

    void RegisterToMessageManager();

    void UnRegister();
}
