/*
 * Fetches the company list over HTTP, parses each company child into a Company, then chooses the
 * selected company. The stored code from shared preferences is matched against the parsed list;
 * failing that, a list of exactly one company is selected. A failed fetch is only logged, leaving
 * an empty list and no selection, so IsCompanySelected is the check callers have before using
 * getSelectedCompany.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MyDom;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The service companies of the enterprise edition. init reads the list from the app setting's
 * serverCompanyUrl (root companies, one company each with code, name and settingUrl, the folder of
 * that company's version.xml) and restores the company chosen before (its code is kept in shared
 * preferences); a list of one company selects it.
 */
public class ServerCompany {
    private static final String TAG = "ServerCompany";
    private static final String PREF_NAME = "ServerCompany";
    private static final String KEY_SELECTED_CODE = "SelectedCompanyCode";

    private final List<Company> mCompanies = new ArrayList<Company>();
    private Company mSelected = null;

    public static class Company extends BMessage {
        /**
         * Start as empty strings and keep that value when the reply lacks the child.
         */
        private String code = "";
        private String name = "";
        private String settingUrl = "";

        @Override
        public boolean setValue(Node item) {
            boolean ret = true;
            String nodeName = item.getNodeName();
            // Child names are compared ignoring case, so "Code" and "CODE" both set the code.
            if (nodeName.equalsIgnoreCase("code")) {
                code = MyDom.getString(item);
            } else if (nodeName.equalsIgnoreCase("name")) {
                name = MyDom.getString(item);
            } else if (nodeName.equalsIgnoreCase("settingUrl")) {
                settingUrl = MyDom.getString(item);
                // A trailing slash lets a file name be appended directly, e.g. "a/b" becomes
                // "a/b/"; an empty URL stays empty.
                if (settingUrl.length() > 0 && !settingUrl.endsWith("/")) {
                    settingUrl += "/";
                }
            } else {
                ret = false;
            }
            return ret;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getSettingUrl() {
            return settingUrl;
        }
    }

    public ServerCompany init(Context ctx) {
        // Reset first so a failed fetch leaves no stale companies or selection behind.
        mCompanies.clear();
        mSelected = null;
        String url = TraderSetting.getInstance().getAppSetting().getServerCompanyUrl();
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Both connecting and reading give up after ten seconds.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            InputStream is = con.getInputStream();
            Node root = MyDom.getNodeFromInputStream(is, "companies");
            is.close();
            BMessage.parseValuesToList(root, mCompanies, new Company(), "company");
        } catch (Exception e) {
            Log.w(TAG, "init " + url + ": " + e);
        } finally {
            // Disconnecting in finally releases the connection on success and on failure.
            if (con != null) {
                con.disconnect();
            }
        }
        SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String code = sp.getString(KEY_SELECTED_CODE, null);
        // The loop does not stop at a match, so with duplicate codes the last one wins; a missing
        // stored code (null) matches nothing.
        for (Company c : mCompanies) {
            if (c.getCode() != null && c.getCode().equals(code)) {
                mSelected = c;
            }
        }
        // A sole company is picked only when no stored code matched.
        if (mSelected == null && mCompanies.size() == 1) {
            mSelected = mCompanies.get(0);
        }
        return this;
    }

    public boolean IsCompanySelected() {
        return mSelected != null;
    }

    public Company getSelectedCompany() {
        return mSelected;
    }
}
