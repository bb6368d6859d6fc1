/*
 * Turns a device locale or XML configuration into the app's language choices. getLanguageType maps
 * a Locale to a LanguageType. Languages parses language elements into an ordered list of Language
 * entries, with the automatic entry placed first, and answers index and code lookups over that
 * list. Each Language holds a code, a display name and a locale, and derives the locale from the
 * code when none was parsed.
 */
package com.zenviro.trader.language;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.TraderEnums.LanguageType;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LanguageSettings {

    /**
     * Picks a LanguageType from the locale's language code and uses the application's configured
     * locale when null is passed. Any language other than Chinese, Malay or Japanese gives ENG.
     */
    public static LanguageType getLanguageType(Locale lcl) {
        LanguageType languageType;
        if (null == lcl) {
            lcl = TraderApplication.getTrader().mAppContext.getResources()
                    .getConfiguration().locale;
        }
        if (lcl.getLanguage().equals("zh")
                || lcl.getLanguage().equals("ZH")) {
            // Only the exact locale strings zh_HK and zh_TW give CHT. Any other Chinese locale
            // string gives CHS, including one with a script or variant suffix.
            if (lcl.toString().equals("zh_HK")
                    || lcl.toString().equals("zh_TW"))
                languageType = LanguageType.CHT;
            else
                languageType = LanguageType.CHS;
        } else if (lcl.getLanguage().equals("ms")
                || lcl.getLanguage().equals("MS")) {
            languageType = LanguageType.MAL;
        } else if (lcl.getLanguage().equals("ja")
                || lcl.getLanguage().equals("JA")) {
            languageType = LanguageType.JPN;
        } else
            languageType = LanguageType.ENG;
        return languageType;
    }

    /**
     * Ordered list of selectable languages, whose positions are the indexes used by the
     * index-based lookups and by getLanguageStringArray.
     */
    public static class Languages extends BMessage {
        public List<Language> items;

        public Languages() {
            items = new ArrayList<Language>();
        }

        /**
         * Rebuilds items from scratch on each call, so parsing twice adds no duplicates. AUTO is
         * added even when node is null, which leaves a one-entry list.
         */
        @Override
        public void parserXml(Node node) {
            items.clear();
            items.add(Language.AUTO); // insert auto into first
            if (node != null) {
                // The lock is held only while walking the children; the lookup methods below read
                // items without taking it.
                synchronized (this) {
                    NodeList properties = node.getChildNodes();
                    for (int i = 0; properties != null
                            && i < properties.getLength(); i++) {
                        Node item = properties.item(i);
                        if (item.getNodeName().equalsIgnoreCase("language")) {
                            Language language = new Language();
                            language.parserXml(item);
                            // An element whose code did not map to a LanguageType stops parsing
                            // through the exception below, so the entries after it are never
                            // added.
                            if (language.getCode() != null) {
                                items.add(language);
                            } else {
                                TraderLog
                                        .e("BMessage",
                                                "language.getCode() must not null, please check config.xml and LanguageType.class");

                                // fail fast on an unknown language code
                                language.getCode().toString();
                            }
                        }
                    }
                }

            }
        }

        /**
         * Out-of-range indexes, including -1, fall back to AUTO rather than throwing.
         */
        public Language getLanguage(int index) {
            return (index >= 0 && index < items.size()) ? items.get(index)
                    : Language.AUTO;
        }

        public int getLanguageIndex(Language lang) {
            return getLanguageIndex(lang.code);
        }

        /**
         * Returns the first position whose code matches, or 0 when none does. After parsing,
         * position 0 is AUTO, so an unknown code selects the automatic entry.
         */
        public int getLanguageIndex(LanguageType type) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).code == type) {
                    return i;
                }
            }
            return 0;
        }

        public Language getLanguage(LanguageType languageType) {
            for (int i = 0; i < items.size(); i++) {
                if (languageType == items.get(i).code) {
                    return items.get(i);
                }
            }
            return Language.AUTO;
        }

        public List<Language> getItems() {
            return items;
        }

        /**
         * Names come out in items order, so a choice at position i in this array maps back through
         * getLanguage(int).
         */
        public String[] getLanguageStringArray() {
            String[] mLanguageArray = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                mLanguageArray[i] = items.get(i).getName();
            }
            return mLanguageArray;
        }

    }

    public static class Language extends BMessage {
        /**
         * Built once when the class is initialised, so its locale is whatever the app
         * configuration held at that moment. getLocale later returns that stored value unchanged.
         */
        public static final Language AUTO = new Language(LanguageType.AUTO);
        private LanguageType code;
        private String name;
        private Locale locale;

        public Language() {
            super();
        }

        @TargetApi(Build.VERSION_CODES.N)
        private Language(LanguageType code) {
            super();
            this.code = code;
            Configuration config = TraderApplication
                    .getTrader()
                    .getAppContext().getResources()
                    .getConfiguration();
            // From API level N the configuration carries a locale list whose first entry is the
            // primary locale; older levels expose a single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = config.getLocales().get(0);
            } else {
                locale = config.locale;
            }
        }

        @Override
        public boolean setValue(Node item) {
            boolean ret = true;
            String nodeName = item.getNodeName();
            if (nodeName.equalsIgnoreCase("code")) {
                code = MyDom.parseEnumsName(
                        MyDom.getString(item), LanguageType.class);
            } else if (nodeName.equalsIgnoreCase("name")) {
                name = MyDom.getString(item);
            }
            else if (nodeName.equalsIgnoreCase("locale")) {
                // The value is a comma-separated language, country and variant. For example, zh,TW
                // gives new Locale(zh, TW, empty), and a lone ja gives an empty country and
                // variant.
                String[] args = MyDom.getString(item).split(",");
                String language = args[0];
                String country = args.length > 1 ? args[1] : "";
                String variant = args.length > 2 ? args[2] : "";
                this.locale = new Locale(language, country, variant);
            }
            else {
                ret = super.setValue(item);
            }
            return ret;
        }

        public LanguageType getCode() {
            return code;
        }

        /**
         * The automatic entry takes its label from the string resources. Other entries use the
         * parsed name, which stays null if no name element was seen.
         */
        public String getName() {
            return code == LanguageType.AUTO ? TraderFunc
                    .getResString(R.string.language_auto) : name;
        }

        /**
         * Derives the locale from the code only when no locale element was parsed, then caches it
         * in the field.
         */
        public Locale getLocale() {
            if (locale == null) {
                if (code == LanguageType.ENG) {
                    locale = Locale.ENGLISH;
                } else if (code == LanguageType.CHS) {
                    locale = Locale.SIMPLIFIED_CHINESE;
                } else if (code == LanguageType.CHT) {
                    locale = Locale.TAIWAN;
                } else if (code == LanguageType.JPN) {
                    locale = Locale.JAPANESE;
                } else if (code == LanguageType.AUTO) {
                    locale = Locale.getDefault();
                } else {
                    // Codes without a built-in Locale constant, such as MAL, use the enum's string
                    // form as the language.
                    locale = new Locale(code.toString());
                }
            }
            return locale;
        }
    }
}
