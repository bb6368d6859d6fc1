package com.zenviro.trader.message;

import org.w3c.dom.Node;

/**
 * Anything that a received XML node can be parsed into (results, commands, account pushes) or
 * that a request carries as its info.
 */
public interface MessagePackable {
    void parserXml(Node node);
}
