package com.zenviro.trader.data;

import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MyDom;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's mobile display settings: named groups of named items, each with a visible flag
 * (1 = shown). Read from
 * <pre>
 * &lt;MobileType&gt;
 *   &lt;Group Name="AccountStatus"&gt;
 *     &lt;Item Name="FrozenFund" Visible="0"/&gt;
 *   &lt;/Group&gt;
 * &lt;/MobileType&gt;
 * </pre>
 * (attributes or child elements alike).
 */
public class MobileType extends BMessage {

    public static final String GROUP_ACCOUNT_STATUS = "AccountStatus";

    private final List<Group> mGroups = new ArrayList<Group>();

    public MobileType() {
    }

    @Override
    public void parserXml(Node node) {
        mGroups.clear();
        super.parserXml(node);
    }

    @Override
    public boolean setValue(Node item) {
        if (item.getNodeName().equals("Group")) {
            Group group = new Group();
            group.parserXml(item);
            mGroups.add(group);
            return true;
        }
        return false;
    }

    /**
     * The group with this name, or null.
     */
    public Group getGroup(String name) {
        for (Group group : mGroups) {
            if (name.equals(group.getName())) {
                return group;
            }
        }
        return null;
    }

    /**
     * The group of the account status rows, or null when the server sent none.
     */
    public Group getAccountStatus() {
        return getGroup(GROUP_ACCOUNT_STATUS);
    }

    public static class Group extends BMessage {
        private String mName = null;
        private final List<Item> mItems = new ArrayList<Item>();

        public Group() {
        }

        @Override
        public boolean setValue(Node item) {
            String nodeName = item.getNodeName();
            if (nodeName.equals("Name")) {
                mName = MyDom.getString(item);
            } else if (nodeName.equals("Item")) {
                Item it = new Item();
                it.parserXml(item);
                mItems.add(it);
            } else {
                return false;
            }
            return true;
        }

        public String getName() {
            return mName;
        }

        /**
         * The item with this name, or null.
         */
        public Item getItem(String name) {
            for (Item item : mItems) {
                if (name.equals(item.getName())) {
                    return item;
                }
            }
            return null;
        }
    }

    public static class Item extends BMessage {
        private String mName = null;
        private int mVisible = 1;

        public Item() {
        }

        @Override
        public boolean setValue(Node item) {
            String nodeName = item.getNodeName();
            if (nodeName.equals("Name")) {
                mName = MyDom.getString(item);
            } else if (nodeName.equals("Visible")) {
                mVisible = MyDom.parseInteger(item);
            } else {
                return false;
            }
            return true;
        }

        public String getName() {
            return mName;
        }

        /**
         * 1 when the item is shown; 1 when the server gave no flag.
         */
        public int getVisible() {
            return mVisible;
        }
    }
}
