package com.zenviro.trader.message;

import android.util.Log;

import com.zenviro.trader.TraderSetting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Settings shared by all users of a server, e.g. the reset-password page. They come from
 * TraderCommonSettings.xml in the PathSetting update folder (root TraderCommonSettings, one child
 * element per setting, e.g. &lt;resetPasswordUrl&gt;). prepareAsync starts the download;
 * prepareAllBNodes waits for it and reads every setting. A missing file gives no settings.
 */
public class TraderCommonSettings extends BMessage {
    private static final String TAG = "TraderCommonSettings";
    public static final String FILE_NAME = "TraderCommonSettings.xml";
    private static final int TIMEOUT_MS = 10000;

    private final Map<String, String> values = new HashMap<String, String>();
    private Thread mDownThread = null;
    private byte[] mContent = null;

    public void prepareAsync() {
        final String url = TraderSetting.getPathSetting().getUpdatePath() + FILE_NAME;
        mDownThread = new Thread() {
            @Override
            public void run() {
                byte[] content = download(url);
                synchronized (TraderCommonSettings.this) {
                    mContent = content;
                }
            }
        };
        mDownThread.start();
    }

    private static byte[] download(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download " + url + ": HTTP " + con.getResponseCode());
                return null;
            }
            InputStream is = con.getInputStream();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            is.close();
            return os.toByteArray();
        } catch (Exception e) {
            Log.w(TAG, "download " + url + ": " + e);
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public void prepareAllBNodes() {
        if (mDownThread != null) {
            try {
                mDownThread.join(TIMEOUT_MS * 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] content;
        synchronized (this) {
            content = mContent;
        }
        if (content != null) {
            parserXml(MyDom.getNodeFromInputStream(new ByteArrayInputStream(content),
                    "TraderCommonSettings"));
        }
    }

    @Override
    public boolean setValue(Node item) {
        synchronized (values) {
            values.put(item.getNodeName(), MyDom.getString(item));
        }
        return true;
    }

    /**
     * The named setting, or null.
     */
    public String getValue(String name) {
        synchronized (values) {
            return values.get(name);
        }
    }

    /**
     * Page where a user resets a forgotten password; null when the server has none.
     */
    public String getResetPasswordUrl() {
        return getValue("resetPasswordUrl");
    }

    /**
     * Page where a new real or demo account is opened; null when the server has none.
     */
    public String getNewAccountRegisterUrl(boolean isDemo) {
        return getValue(isDemo ? "newDemoAccountRegisterUrl" : "newAccountRegisterUrl");
    }
}
