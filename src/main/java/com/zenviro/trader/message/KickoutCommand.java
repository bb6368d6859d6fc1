package com.zenviro.trader.message;

import org.w3c.dom.Node;

/**
 * The server's notice that this session was logged out because the same user logged in
 * elsewhere. XML: {@code <KickoutCommand><Reason/></KickoutCommand>}.
 */
public class KickoutCommand extends BMessage {
    public String Reason;

    @Override
    public boolean setValue(Node item) {
        if (item.getNodeName().equalsIgnoreCase("Reason")) {
            Reason = MyDom.getString(item);
            return true;
        }
        return false;
    }
}
