package com.zenviro.trader.message;

import android.content.Context;

import com.zenviro.trader.language.LanguageSettings;

import org.w3c.dom.Node;

/**
 * The &lt;package&gt; entry of the downloaded version.xml: the newest build and where to get it.
 * Children (or attributes): versionCode, versionName, downPath, and text (a LocaleText with the
 * release notes).
 */
public class VersionMsg extends BMessage {
    public int versionCode = 0;
    public String versionName = "";
    public String downPath = "";
    private LocaleText text = null;

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equalsIgnoreCase("versionCode")) {
            versionCode = MyDom.parseInteger(item);
        } else if (nodeName.equalsIgnoreCase("versionName")) {
            versionName = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("downPath")) {
            downPath = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("text")) {
            text = new LocaleText();
            text.parserXml(item);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Release notes in the context's language; "" when the package has none.
     */
    public String getLocaleText(Context ctx) {
        if (text == null) {
            return "";
        }
        String ret = text.getValue(LanguageSettings.getLanguageType(
                ctx.getResources().getConfiguration().locale));
        return ret == null ? "" : ret;
    }
}
