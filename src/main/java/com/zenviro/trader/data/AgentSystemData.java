package com.zenviro.trader.data;

/**
 * Session data of the agent system. The session creates it at every TraderData.Init; nothing in
 * the program fills it yet.
 */
public class AgentSystemData {

    public AgentSystemData() {
    }
}
