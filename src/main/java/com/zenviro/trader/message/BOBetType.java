/*
 * Parses one binary-option bet type element. setValue reads Id and Name. Each Option child becomes
 * an Option, parsed by that class's own setValue, and is appended in document order.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * A binary-option bet type an instrument offers, with the frequencies (seconds until the bet
 * settles) and the odds paid on each: {@code <BOBetType Id Name><Option Frequency Odds/>...</BOBetType>}.
 */
public class BOBetType extends BMessage {
    public UUID Id;
    public String Name;
    /**
     * Only ever appended to. Parsing a second element into the same object adds its options after
     * the first element's.
     */
    public List<Option> Options = new ArrayList<Option>();

    public static class Option extends BMessage {
        public int Frequency;
        public BigDecimal Odds;

        @Override
        public boolean setValue(Node item) {
            // Names match case-sensitively here, unlike Account.
            if (item.getNodeName().equals("Frequency"))
                Frequency = MyDom.parseInteger(item);
            else if (item.getNodeName().equals("Odds"))
                Odds = MyDom.parseBigDecimal(item);
            else
                return false;
            return true;
        }
    }

    @Override
    public boolean setValue(Node item) {
        String n = item.getNodeName();
        if (n.equals("Id"))
            Id = MyDom.parseUUID(item);
        else if (n.equals("Name"))
            Name = MyDom.getString(item);
        else if (n.equals("Option")) {
            Option option = new Option();
            option.parserXml(item);
            Options.add(option);
        } else
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Returns the bare Name, which is null until a Name has been parsed.
        return Name;
    }
}
