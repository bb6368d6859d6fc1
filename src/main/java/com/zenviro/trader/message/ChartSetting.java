/*
 * Holds the chart indicator setup read from XML: a list of main indicators, a list of other
 * indicators, a static map of default parameters, and the index chosen in each list. `setValue`
 * sends each node to a parser by name. `Indicator.parseParameters` looks up
 * `Default_Parameters_Maps` while it parses, so a `DefaultParameters` node fills that map only for
 * indicators parsed after it. `saveData` and `getSaveData` keep the two chosen indexes in
 * SharedPreferences through `SavedSettings`. `Indicator.getString` builds a bracketed text of
 * code, name, colors and parameter values.
 */
package com.zenviro.trader.message;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.TraderEnums.ChartSettingType;
import com.zenviro.trader.message.TraderEnums.LanguageType;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChartSetting extends BMessage {
    /**
     * Static, so every ChartSetting instance shares it and `clearData` on any one empties it for
     * all. Keyed by `Parameter.Code`; only parameters with a non-null `Type` are stored, and a
     * later duplicate code replaces the earlier entry.
     */
    public static final Map<String, Parameter> Default_Parameters_Maps = new HashMap<>();
    public final List<Indicator> MainIndicators = new ArrayList<>();
    public final List<Indicator> OtherIndicators = new ArrayList<>();
    public long versionCode;
    /**
     * Index into `MainIndicators`, with no range check; `getMainIndicator` throws
     * `IndexOutOfBoundsException` if it is past the end, for example after the lists are cleared.
     */
    private int mainIndicatorPos = 0;
    private int otherIndicatorPos = 0;

    public int getMainIndicatorPos() {
        return mainIndicatorPos;
    }

    /**
     * Stores the index unchecked; call `saveData` afterward to persist it.
     */
    public void setMainIndicator(int _mainIndicator) {
        mainIndicatorPos = _mainIndicator;
    }

    /**
     * Throws when `MainIndicators` is empty or the stored position is out of range.
     */
    public Indicator getMainIndicator() {
        return MainIndicators.get(mainIndicatorPos);
    }

    public int getOtherIndicatorPos() {
        return otherIndicatorPos;
    }

    public void setOtherIndicator(int _otherIndicator) {
        otherIndicatorPos = _otherIndicator;
    }

    public Indicator getOtherIndicator() {
        return OtherIndicators.get(otherIndicatorPos);
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equals("versionCode"))
            versionCode = MyDom.parseInteger(item);
        else if (nodeName.equals("MainIndicators") || nodeName.equals("OtherIndicators")) {
            // Both indicator sections share one parser; the node name decides which list receives
            // the indicators.
            parseParameters(item, nodeName);
        } else if (nodeName.equals("DefaultParameters")) {
            parseDefParameters(item);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Writes both indexes; any exception is logged and swallowed, so callers get no failure
     * signal.
     */
    public void saveData() {
        try {
            SavedSettings settings = new SavedSettings();
            settings.mainPos = mainIndicatorPos;
            settings.otherPos = otherIndicatorPos;
            settings.save();
        } catch (Exception ex) {
            Log.e("ChartSetting", "saveData(}", ex);
        }
    }

    /**
     * Missing preference keys read as 0. If reading throws, the two assignments are skipped, so
     * the current positions are left unchanged.
     */
    public void getSaveData() {
        try {
            SavedSettings settings = new SavedSettings();
            settings.getSave();
            mainIndicatorPos = settings.mainPos;
            otherIndicatorPos = settings.otherPos;
        } catch (Exception ex) {
            Log.e("ChartSetting", "saveData(}", ex);
        }
    }

    /**
     * Positions are not reset, so a later `getMainIndicator` can go out of range until the lists
     * are refilled.
     */
    public void clearData() {
        Default_Parameters_Maps.clear();
        MainIndicators.clear();
        OtherIndicators.clear();
    }

    /**
     * Array order matches list order, so index i is the position to pass to `setMainIndicator` or
     * `setOtherIndicator`.
     */
    public String[] getIndicatorsName(boolean isMain, LanguageType languageType) {
        String[] ret;
        if (isMain) {
            ret = new String[MainIndicators.size()];
            for (int i = 0; i < MainIndicators.size(); i++) {
                ret[i] = MainIndicators.get(i).Name.getValue(languageType);
            }
        } else {
            ret = new String[OtherIndicators.size()];
            for (int i = 0; i < OtherIndicators.size(); i++) {
                ret[i] = OtherIndicators.get(i).Name.getValue(languageType);
            }
        }
        return ret;
    }

    public String[] getIndicatorsFullName(boolean isMain, LanguageType languageType) {
        String[] ret;
        if (isMain) {
            ret = new String[MainIndicators.size()];
            for (int i = 0; i < MainIndicators.size(); i++) {
                ret[i] = MainIndicators.get(i).getFullName(languageType);
            }
        } else {
            ret = new String[OtherIndicators.size()];
            for (int i = 0; i < OtherIndicators.size(); i++) {
                ret[i] = OtherIndicators.get(i).getFullName(languageType);
            }
        }
        return ret;
    }

    /**
     * Appends to the existing list, so parsing the same section twice duplicates indicators.
     * Children not named `Indicator`, such as whitespace text nodes, are skipped.
     */
    private void parseParameters(Node item, String nodeName) {
        NodeList properties = item.getChildNodes();
        for (int i = 0; i < properties.getLength(); i++) {
            Node child = properties.item(i);
            String cName = child.getNodeName();
            if (cName.equals("Indicator")) {
                Indicator add = new Indicator();
                add.parserXml(child);
                if (nodeName.equals("MainIndicators")) {
                    MainIndicators.add(add);
                } else {
                    OtherIndicators.add(add);
                }
            }
        }
    }

    private void parseDefParameters(Node item) {
        NodeList properties = item.getChildNodes();
        for (int i = 0; i < properties.getLength(); i++) {
            Node child = properties.item(i);
            String cName = child.getNodeName();
            // A `Param` without a `Type` is dropped here; it can only serve as an override inside
            // an indicator.
            if (cName.equals("Param")) {
                Parameter add = new Parameter();
                add.parserXml(child);
                if (add.Type != null)
                    Default_Parameters_Maps.put(add.Code, add);
            }
        }
    }

    class SavedSettings {
        public final String Key_MainPos = "ChartSetting_MainPos";
        public final String Key_OtherPos = "ChartSetting_OtherPos";
        public int mainPos = 0;
        public int otherPos = 0;

        public void getSave() {
            // Fetches preferences through the application context on each call, so the application
            // must already be set up.
            SharedPreferences sharePre = TraderFunc.getSharedPreferences(TraderApplication.getTrader().getAppContext());
            mainPos = sharePre.getInt(Key_MainPos, 0);
            otherPos = sharePre.getInt(Key_OtherPos, 0);
        }

        public void save() {
            SharedPreferences sharePre = TraderFunc.getSharedPreferences(TraderApplication.getTrader().getAppContext());
            Editor editor = sharePre.edit();
            editor.putInt(Key_MainPos, mainPos);
            editor.putInt(Key_OtherPos, otherPos);
            // `commit` writes synchronously before returning.
            editor.commit();
        }
    }

    /**
     * With `Type` Number, `Default` is the input text itself. With any other type, `Default` is an
     * index into `EnumTypes`, and the stored value is that entry's English text.
     */
    public class Parameter extends BMessage {
        public ChartSettingType Type;
        public String Code;
        public String Default = null;
        public LocaleText Name;
        public List<LocaleText> EnumTypes = null;
        /**
         * Computed lazily from `Default` by `Init`; `location` is the chosen `EnumTypes` index.
         */
        private String inputValue = null;
        private int location = 0;

        /**
         * Example: `Default` "2" with three enum entries sets `location` to 2 and `inputValue` to
         * the third entry's `eng`. A non-numeric `Default` or a null `EnumTypes` is caught and
         * printed, leaving `inputValue` null.
         */
        private void Init() {
            try {
                if (inputValue == null) {
                    if (Type == ChartSettingType.Number)
                        inputValue = Default;
                    else {
                        location = Integer.parseInt(Default);
                        setInputValue(location);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public int getLocation() {
            return location;
        }

        public String getInputValue() {
            // While `inputValue` stays null, for example a Number type with no `Default`, every
            // call runs `Init` again.
            if (inputValue == null) {
                Init();
            }
            return inputValue;
        }

        public void setInputValue(String value) {
            inputValue = value;
        }

        /**
         * Always stores the English text whatever the display language. Throws if `EnumTypes` is
         * null or the index is out of range.
         */
        public void setInputValue(int _location) {
            location = _location;
            inputValue = EnumTypes.get(_location).eng;
        }

        @Override
        public boolean setValue(Node item) {
            boolean ret = true;
            String itemName = item.getNodeName();
            if (itemName.equals("Code")) {
                Code = MyDom.getString(item);
            } else if (itemName.equals("Type")) {
                Type = MyDom.parseEnumsType(item, ChartSettingType.class);
            } else if (itemName.equals("Name")) {
                Name = new LocaleText();
                Name.parserXml(item);
            } else if (itemName.equals("EnumTypes")) {
                parseEnumTypes(item);
            } else if (itemName.equals("Default")) {
                Default = MyDom.getString(item);
            } else {
                ret = false;
            }
            return ret;
        }

        @Override
        public void parserXml(Node node) {
            super.parserXml(node);
        }

        private void parseEnumTypes(Node item) {
            // Replaces any earlier list; only `Name` children become entries.
            EnumTypes = new ArrayList<>();
            NodeList properties = item.getChildNodes();
            for (int i = 0; i < properties.getLength(); i++) {
                Node child = properties.item(i);
                String cName = child.getNodeName();
                if (cName.equals("Name")) {
                    LocaleText add = new LocaleText();
                    add.parserXml(child);
                    EnumTypes.add(add);
                }
            }
        }

        public String[] getEnumTypes(LanguageType languageType) {
            // Returns null, not an empty array, when the parameter has no enum list.
            String[] ret = null;
            if (EnumTypes != null) {
                ret = new String[EnumTypes.size()];
                for (int i = 0; i < EnumTypes.size(); i++) {
                    ret[i] = EnumTypes.get(i).getValue(languageType);
                }
            }
            return ret;
        }

        @Override
        public Parameter clone() {
            Parameter cloneParm = new Parameter();
            cloneParm.Code = Code;
            cloneParm.Type = Type;
            cloneParm.Default = Default;
            cloneParm.Name = Name;
            if (EnumTypes != null) {
                cloneParm.EnumTypes = new ArrayList<>();
                for (int i = 0; i < EnumTypes.size(); i++) {
                    cloneParm.EnumTypes.add(EnumTypes.get(i));
                }
            }
            cloneParm.inputValue = inputValue;
            cloneParm.location = location;
            return cloneParm;
        }
    }

    /**
     * Each instance gets its own four-color array, preset to red, green, blue and gray; parsed
     * colors overwrite these slots from the start.
     */
    public class ColorStyle extends BMessage {
        public String Code;
        public int Count;
        public final int[] ColorSets = {Color.rgb(0xff, 0x00, 0x00),
                Color.rgb(0x00, 0xff, 0x00),
                Color.rgb(0x00, 0x00, 0xff),
                Color.rgb(0x80, 0x80, 0x80)};

        @Override
        public boolean setValue(Node item) {
            boolean ret = true;
            String itemName = item.getNodeName();
            if (itemName.equals("Code")) {
                Code = MyDom.getString(item);
            } else if (itemName.equals("Count")) {
                Count = MyDom.parseInteger(item);
            } else if (itemName.equals("ColorSets")) {
                parseColorSets(item);
            } else {
                ret = false;
            }
            return ret;
        }

        /**
         * Reads `ColorSets[0..Count-1]`, so `Count` must be at most 4. Index 0 is always written,
         * so `Count` 0 still yields one color. Example: `Count` 2 gives `['c0','c1']`, where each
         * c is from `Color2String`.
         */
        public String getString() {
            String ret = "['" + TraderFunc.Color2String(ColorSets[0]);
            for (int i = 1; i < Count; i++) {
                ret += "','" + TraderFunc.Color2String(ColorSets[i]);
            }
            ret += "']";
            return ret;
        }

        // Reads up to four '|'-separated colors into ColorSets.
        private void parseColorSets(Node item) {
            String value = MyDom.getString(item);
            for (int i = 0; i < 4; ) {
                int end = value.length();
                // Example: "#FF0000|#00FF00" parses slot 0 up to the bar, then the rest "#00FF00"
                // has no bar, fills slot 1, and the loop stops at the end of the text. A trailing
                // bar also stops the loop, and slots not reached keep their preset colors.
                if (value.indexOf("|") > 0) {
                    end = value.indexOf("|");
                }
                ColorSets[i++] = Color.parseColor(value.substring(0, end));
                if (end + 1 >= value.length()) {
                    break;
                }
                value = value.substring(end + 1);
            }
        }
    }

    /**
     * One chart indicator: its code, localized name, optional color style, and parameters in XML
     * order.
     */
    public class Indicator extends BMessage {
        public final List<Parameter> Parameters = new ArrayList<>();
        public String Code;
        public LocaleText Name;
        public ColorStyle Style = null;

        @Override
        public boolean setValue(Node item) {
            boolean ret = true;
            String itemName = item.getNodeName();
            if (itemName.equals("Code")) {
                Code = MyDom.getString(item);
            } else if (itemName.equals("Parameters")) {
                parseParameters(item);
            } else if (itemName.equals("Name")) {
                Name = new LocaleText();
                Name.parserXml(item);
            } else if (itemName.equals("ColorStyle")) {
                Style = new ColorStyle();
                Style.parserXml(item);
            } else {
                ret = false;
            }
            return ret;
        }

        private void parseParameters(Node item) {
            NodeList properties = item.getChildNodes();
            for (int i = 0; i < properties.getLength(); i++) {
                Node child = properties.item(i);
                String cName = child.getNodeName();
                if (cName.equals("Param")) {
                    Parameter parm = new Parameter();
                    parm.parserXml(child);
                    // A `Param` with no `Type` but a code known in the default map is replaced by
                    // a clone of that default, keeping its own `Default` if given. Example: Code N
                    // with Default 20 over a default N (Number, 14) yields Number with 20. If the
                    // default's `inputValue` was already computed, the clone keeps it, and the new
                    // `Default` is not used. An unmatched, typeless `Param` is added as it is.
                    if (parm.Type == null && Default_Parameters_Maps.containsKey(parm.Code)) {
                        Parameter pDefaultClone = Default_Parameters_Maps.get(parm.Code).clone();
                        if (parm.Default != null) {
                            pDefaultClone.Default = parm.Default;
                        }
                        parm = pDefaultClone;
                    }
                    Parameters.add(parm);
                }
            }
        }

        public String getName(LanguageType languageType) {
            return Name.getValue(languageType);
        }

        public String getFullName(LanguageType languageType) {
            // Non-English languages give "Name(Code)"; English gives the name alone.
            return languageType != LanguageType.ENG ? String.format("%1$s(%2$s)", getName(languageType), Code) : getName(languageType);
        }

        /**
         * Example: Code MA, name "Moving Average", no style, parameter values 5 and 10 give
         * `[['MA','Moving Average'],[],[5,10]]`. With no parameters the tail is `,[]]`.
         */
        public String getString(LanguageType languageType) {
            String ret = "[['" + Code + "','" + Name.getValue(languageType) + "'],"
                    + (Style != null ? Style.getString() : "[]");
            if (Parameters.size() > 0)
                ret += ",[" + Parameters.get(0).getInputValue();
            else
                ret += ",[";
            for (int i = 1; i < Parameters.size(); i++) {
                ret += "," + Parameters.get(i).getInputValue();
            }
            ret += "]]";
            return ret;
        }

        @Override
        public String toString() {
            return getString(LanguageType.ENG);
        }
    }
}
