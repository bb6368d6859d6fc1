package com.zenviro.trader.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenviro.trader.TraderApplication;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Where the app connects and what it downloads: asset PathSetting.xml (root PathSetting), or the
 * &lt;PathSetting&gt; of a downloaded version.xml. Children:
 * code, themeVersionCode, updatePath (folder of version.xml), updateForAndroid, updateForGoogle,
 * updateForTecent, and urls holding one url per server (index 0 real, 1 demo), each with host,
 * port, quotation_host, quotation_port and titleNames (a LocaleText).
 * The chosen server index is kept in shared preferences.
 */
public class PathSetting extends BMessage {
    private static final String PREF_NAME = "PathSetting";
    private static final String KEY_SELECTED_INDEX = "SelectedServerIndex";

    private int code = 0;
    private int themeVersionCode = 0;
    private String updatePath = "";
    private String updateForAndroid = "";
    private String updateForGoogle = "";
    private String updateForTecent = "";
    private final List<MyUrl> urls = new ArrayList<MyUrl>();
    private int selectedServerIndex = 0;

    /**
     * One server: the trading (TLS) host and port, and the quotation host and port (port 0: no
     * quotation server).
     */
    public static class MyUrl extends BMessage {
        private String host = "";
        private int port = 0;
        private String quotation_host = "";
        private int quotation_port = 0;
        private LocaleText titleNames = null;

        @Override
        public boolean setValue(Node item) {
            boolean ret = true;
            String nodeName = item.getNodeName();
            if (nodeName.equalsIgnoreCase("host")) {
                host = MyDom.getString(item);
            } else if (nodeName.equalsIgnoreCase("port")) {
                port = MyDom.parseInteger(item);
            } else if (nodeName.equalsIgnoreCase("quotation_host")) {
                quotation_host = MyDom.getString(item);
            } else if (nodeName.equalsIgnoreCase("quotation_port")) {
                quotation_port = MyDom.parseInteger(item);
            } else if (nodeName.equalsIgnoreCase("titleNames")) {
                titleNames = new LocaleText();
                titleNames.parserXml(item);
            } else {
                ret = false;
            }
            return ret;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        /**
         * The quotation host; the trading host when none is given.
         */
        public String getQuotation_host() {
            return quotation_host == null || quotation_host.length() == 0 ? host : quotation_host;
        }

        public int getQuotation_port() {
            return quotation_port;
        }

        public LocaleText getTitleNames() {
            return titleNames;
        }
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equalsIgnoreCase("code")) {
            code = MyDom.parseInteger(item);
        } else if (nodeName.equalsIgnoreCase("themeVersionCode")) {
            themeVersionCode = MyDom.parseInteger(item);
        } else if (nodeName.equalsIgnoreCase("updatePath")) {
            updatePath = MyDom.getString(item);
            if (updatePath.length() > 0 && !updatePath.endsWith("/")) {
                updatePath += "/";
            }
        } else if (nodeName.equalsIgnoreCase("updateForAndroid")) {
            updateForAndroid = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("updateForGoogle")) {
            updateForGoogle = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("updateForTecent")) {
            updateForTecent = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("urls")) {
            urls.clear();
            parseValuesToList(item, urls, new MyUrl(), "url");
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Applies what the user chose earlier (the server index).
     */
    public void getSavedSettings() {
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            selectedServerIndex = sp.getInt(KEY_SELECTED_INDEX, selectedServerIndex);
        }
    }

    private SharedPreferences getPreferences() {
        try {
            Context ctx = TraderApplication.getTrader().getAppContext();
            return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        } catch (Exception e) {
            return null;
        }
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getThemeVersionCode() {
        return themeVersionCode;
    }

    public String getUpdatePath() {
        return updatePath;
    }

    public String getUpdateForAndroid() {
        return updateForAndroid;
    }

    public String getUpdateForGoogle() {
        return updateForGoogle;
    }

    public String getUpdateForTecent() {
        return updateForTecent;
    }

    public int getSelectedServerIndex() {
        return selectedServerIndex;
    }

    /**
     * Chooses the server and remembers the choice.
     */
    public void setSelectedServerIndex(int index) {
        selectedServerIndex = index;
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            sp.edit().putInt(KEY_SELECTED_INDEX, index).commit();
        }
    }

    /**
     * The chosen server; the last one when fewer are configured, null when none is.
     */
    public MyUrl getUrl() {
        if (urls.isEmpty()) {
            return null;
        }
        int index = selectedServerIndex;
        if (index < 0) {
            index = 0;
        }
        if (index >= urls.size()) {
            index = urls.size() - 1;
        }
        return urls.get(index);
    }
}
