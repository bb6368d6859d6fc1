package com.zenviro.trader.message;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.language.LanguageSettings;
import com.zenviro.trader.message.TraderEnums.LanguageType;

import org.w3c.dom.Node;

/**
 * A text in several languages: one attribute or child element per language, named after
 * LanguageType (ENG, CHS, CHT, JPN, MAL; case ignored), e.g. &lt;Name&gt;&lt;ENG&gt;Moving
 * average&lt;/ENG&gt;&lt;CHS&gt;...&lt;/CHS&gt;&lt;/Name&gt;. A node with plain text only gives that
 * text in every language.
 */
public class LocaleText extends BMessage {
    public String eng;
    public String chs;
    public String cht;
    public String jpn;
    public String mal;

    @Override
    public void parserXml(Node node) {
        super.parserXml(node);
        if (node != null && eng == null && chs == null && cht == null && jpn == null && mal == null) {
            String text = MyDom.getString(node);
            if (text != null && text.length() > 0) {
                eng = chs = cht = jpn = mal = text;
            }
        }
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equalsIgnoreCase("ENG")) {
            eng = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("CHS")) {
            chs = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("CHT")) {
            cht = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("JPN")) {
            jpn = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("MAL")) {
            mal = MyDom.getString(item);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * The text in the given language (AUTO: the app's current one), falling back to English when
     * that language has none.
     */
    public String getValue(LanguageType languageType) {
        if (languageType == null || languageType == LanguageType.AUTO) {
            languageType = LanguageSettings.getLanguageType(TraderApplication.getTrader()
                    .getAppContext().getResources().getConfiguration().locale);
        }
        String ret;
        switch (languageType) {
            case CHS:
                ret = chs;
                break;
            case CHT:
                ret = cht;
                break;
            case JPN:
                ret = jpn;
                break;
            case MAL:
                ret = mal;
                break;
            default:
                ret = eng;
                break;
        }
        return ret != null ? ret : eng;
    }

    @Override
    public String toString() {
        return eng;
    }
}
