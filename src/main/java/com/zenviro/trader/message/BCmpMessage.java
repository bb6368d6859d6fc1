package com.zenviro.trader.message;

/**
 * A message that list parsing can copy (getNewInstance) and sort (compareTo).
 */
public abstract class BCmpMessage extends BMessage implements Comparable<BCmpMessage> {

    public BCmpMessage() {
        super();
    }

    @Override
    public abstract BCmpMessage getNewInstance();

    @Override
    public abstract int compareTo(BCmpMessage another);
}
