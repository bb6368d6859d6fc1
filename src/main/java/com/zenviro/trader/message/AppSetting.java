/*
 * Holds app-wide options read from configuration XML. setValue matches each element name ignoring
 * case and stores the value in a field that starts with a default. A languages element builds a
 * fresh language list, and unknown names are passed to the base class. Two elements switch global
 * TraderSetting flags at once instead of being stored, and the getters expose the stored values.
 */
package com.zenviro.trader.message;

import android.util.Log;

import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.language.LanguageSettings;

import org.w3c.dom.Node;

/**
 * App Setting
 */
public class AppSetting extends BMessage {
    /**
     * Stays null unless the configuration contains a languages element.
     */
    private LanguageSettings.Languages languages;
    private boolean showLogoInHeader = false;
    private boolean disableDepositing = false;
    /**
     * Null, not empty, when no companyCode element is present.
     */
    private String companyCode = null;
    private boolean isUserSettingConfig = false;
    private String chart_themeName = "";
    private TraderEnums.PublishChannel publishChannel = TraderEnums.PublishChannel.None;
    private boolean isNewLoginMode = true;
    private boolean isShareTraderEnable = true;
    private String serverCompanyUrl = ""; // 企业版总服务的公司信息
    private boolean isQuotationServerEnable = true;
    private boolean isRecoverEnable = true;// 恢复tomp/trader长连接
    private boolean placeConfirmMsgLinefeed = true;
    private boolean isAgreementEnable = false;// 自动显示协议开户
    /**
     * The default points into the app assets and already ends with a slash.
     */
    private String agreementUrl = "file:///android_asset/agreement/";// 合同网址

    /**
     * Adds nothing to the base parsing; the per-element handling lives in setValue.
     */
    @Override
    public void parserXml(Node node) {
        super.parserXml(node);

    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        String nodeName = item.getNodeName();
        if (nodeName.equalsIgnoreCase("languages")) {
            // A new list replaces any earlier one, so a repeated languages element keeps only the
            // last.
            languages = new LanguageSettings.Languages();
            languages.parserXml(item);
        } else if (nodeName.equalsIgnoreCase("disableDepositing")) {
            disableDepositing = MyDom.parseBool(item);
        } else if (nodeName.equalsIgnoreCase("showLogoInHeader")) {
            showLogoInHeader = MyDom.parseBool(item);
        } else if (nodeName.equalsIgnoreCase("companyCode")) {
            companyCode = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("isUserSettingConfig")) {
            isUserSettingConfig = MyDom.parseBool(item);
        } else if (nodeName.equalsIgnoreCase("chart_themeName")) {
            chart_themeName = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("publishChannel")) {
            publishChannel = MyDom.parseEnumsType(item, TraderEnums.PublishChannel.class);
        } else if (nodeName.equalsIgnoreCase("isNewLoginMode")) {
            isNewLoginMode = MyDom.parseBool(item);
        } else if (nodeName.equalsIgnoreCase("isShareTraderEnable")) {
            isShareTraderEnable = MyDom.parseBool(item);
        } else if (nodeName.equalsIgnoreCase("writeLogFileEnable")) {
            boolean writeLogFileEnable = MyDom.parseBool(item);
            // The flag is only ever switched on here; a false value leaves whatever TraderSetting
            // already holds.
            if (writeLogFileEnable) {
                TraderSetting.setWriteLogFile(true);
            }
        } else if (nodeName.equalsIgnoreCase("debugEnable")) {
            boolean debugEnable = MyDom.parseBool(item);
            // As with log writing, a false value does not turn debugging off.
            if (debugEnable) {
                TraderSetting.SET_DEBUG(true);
            }
        } else if (nodeName.equalsIgnoreCase("serverCompanyUrl")) {
            serverCompanyUrl = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("quotationServerEnable")) {
            isQuotationServerEnable = MyDom.parseBool(item);
        } else if (nodeName.equalsIgnoreCase("recoverEnable")) {
            isRecoverEnable = MyDom.parseBool(item);
        } else if (nodeName.equalsIgnoreCase("agreementEnable")) {
            isAgreementEnable = MyDom.parseBool(item);
        } else if (nodeName.equalsIgnoreCase("placeConfirmMsgLinefeed")) {
            placeConfirmMsgLinefeed = MyDom.parseBool(item);
        } else if (nodeName.equalsIgnoreCase("agreementUrl")) {
            agreementUrl = MyDom.getString(item);
            // Appends a slash when missing so the stored value always ends with one, like the
            // default; for example, a value ending in agreement becomes agreement/.
            if (!agreementUrl.endsWith("/")) {
                agreementUrl += "/";
            }
        } else {
            // Unhandled names go to BMessage.setValue, whose result becomes this method's result.
            ret = super.setValue(item);
        }
        return ret;
    }

    public LanguageSettings.Languages getLanguages() {
        return languages;
    }

    public boolean isShowLogoInHeader() {
        return showLogoInHeader;
    }

    /**
     * 不启用存款
     */
    public boolean isDisableDepositing() {
        return disableDepositing;
    }

    /**
     * 许可开户的服务公司代码
     */
    public String getCompanyCode() {
        return companyCode;
    }

    public boolean isUserSettingConfig() {
        return isUserSettingConfig;
    }

    /**
     * Lets this flag change after parsing; the other fields are set only through setValue.
     */
    public void setUserSettingConfig(boolean val) {
        this.isUserSettingConfig = val;
    }

    public String getChartThemeName() {
        return chart_themeName;
    }

    /**
     * Logs the channel at error level on every call before returning it.
     */
    public TraderEnums.PublishChannel getPublishChannel() {
        Log.e("TraderVersion", "publishChannel = " + publishChannel);
        return publishChannel;
    }

    public boolean isNewLoginMode() {
        return isNewLoginMode;
    }

    public boolean isShareTraderEnable() {
        return isShareTraderEnable;
    }

    public String getServerCompanyUrl() {
        return serverCompanyUrl;
    }

    public boolean getQuotationServerEnable() {
        return isQuotationServerEnable;
    }

    public boolean isRecoverEnable() {
        return isRecoverEnable;
    }

    public boolean isPlaceConfirmMsgLinefeed() {
        return placeConfirmMsgLinefeed;
    }

    public boolean isAgreementEnable() {
        return isAgreementEnable;
    }

    public String getAgreementUrl() {
        return agreementUrl;
    }

}
