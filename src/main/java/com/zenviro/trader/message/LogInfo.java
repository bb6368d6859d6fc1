/*
 * Builds one log entry and turns it into a Log element. The constructor stamps the entry with
 * TimeHelper.getServerTimeInstance(), and each addDetailDescription call adds a per-account
 * Detail. createElement writes the entry's fields as attributes and its details as child Detail
 * elements.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.util.TimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import nu.xom.Attribute;
import nu.xom.Element;

/**
 * One entry of the user's run log that is saved on the server (Trader.SaveLog).
 */
public class LogInfo extends BMessage {
    public enum LogCode {
        Login, Logout, Placing, Modify, Cancel, Delivery, Payment, Other
    }

    public static class Detail {
        public final UUID AccountId;
        public final String Description;

        public Detail(UUID accountId, String description) {
            this.AccountId = accountId;
            this.Description = description;
        }
    }

    public LogCode Code;
    public String Description;
    public Date Time;
    /**
     * Details are kept in the order addDetailDescription adds them, and createElement writes the
     * Detail children in that order.
     */
    public final List<Detail> Details = new ArrayList<Detail>();

    public LogInfo(LogCode code, String description) {
        this.Code = code;
        this.Description = description;
        // Time is taken once, when the entry is made, not when it is written out; the public field
        // can still be reassigned before createElement.
        this.Time = TimeHelper.getServerTimeInstance();
    }

    public void addDetailDescription(UUID accountId, String description) {
        Details.add(new Detail(accountId, description));
    }

    /**
     * {@code <Log Code=".." Time="yyyy-MM-dd HH:mm:ss" Description=".."><Detail AccountId=".."
     * Description=".."/>...</Log>}
     */
    @Override
    public Element createElement() {
        Element e = new Element("Log");
        // Null fields become empty attributes rather than being left out, so every Log and Detail
        // carries the same set of attributes; MyDom.formatDate likewise gives "" for a null Time.
        e.addAttribute(new Attribute("Code", Code == null ? "" : Code.name()));
        e.addAttribute(new Attribute("Time", MyDom.formatDate(Time)));
        e.addAttribute(new Attribute("Description", Description == null ? "" : Description));
        for (Detail d : Details) {
            Element de = new Element("Detail");
            de.addAttribute(new Attribute("AccountId", d.AccountId == null ? "" : d.AccountId.toString()));
            de.addAttribute(new Attribute("Description", d.Description == null ? "" : d.Description));
            e.appendChild(de);
        }
        return e;
    }
}
