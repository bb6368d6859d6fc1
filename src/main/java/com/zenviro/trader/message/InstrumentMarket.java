package com.zenviro.trader.message;

import java.util.ArrayList;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * The market an instrument trades on and the counter parties that quote it.
 * <p>
 * XML: {@code <Id/><Code/><CounterParties><CounterParty>...</CounterParty></CounterParties>}.
 */
public class InstrumentMarket extends BMessage {
    public UUID Id;
    public String Code;
    public ArrayList<CounterParty> CounterParties = new ArrayList<CounterParty>();

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equalsIgnoreCase("Id"))
            Id = MyDom.parseUUID(item);
        else if (nodeName.equalsIgnoreCase("Code"))
            Code = MyDom.getString(item);
        else if (nodeName.equalsIgnoreCase("CounterParties"))
            parseValuesToList(item, CounterParties, new CounterParty(), "CounterParty");
        else
            ret = false;
        return ret;
    }

    /**
     * A counter party server an instrument's orders go to, reached on its own TCP connection
     * (TcpClient keeps one per key).
     * <p>
     * XML: {@code <CounterParty><Id/><Code/><IP/><Port/></CounterParty>}.
     */
    public static class CounterParty extends BCmpMessage {
        public UUID Id;
        public String Code;
        public String IP;
        public int Port;

        public String getIP() {
            return IP;
        }

        public int getPort() {
            return Port;
        }

        /**
         * "IP:Port": one connection serves every counter party at the same address.
         */
        public String GetKey() {
            return IP + ":" + Port;
        }

        @Override
        public boolean setValue(Node item) {
            boolean ret = true;
            String nodeName = item.getNodeName();
            if (nodeName.equalsIgnoreCase("Id"))
                Id = MyDom.parseUUID(item);
            else if (nodeName.equalsIgnoreCase("Code"))
                Code = MyDom.getString(item);
            else if (nodeName.equalsIgnoreCase("IP"))
                IP = MyDom.getString(item);
            else if (nodeName.equalsIgnoreCase("Port"))
                Port = MyDom.parseInteger(item);
            else
                ret = false;
            return ret;
        }

        @Override
        public int compareTo(BCmpMessage another) {
            return GetKey().compareTo(((CounterParty) another).GetKey());
        }

        @Override
        public CounterParty getNewInstance() {
            return new CounterParty();
        }
    }
}
