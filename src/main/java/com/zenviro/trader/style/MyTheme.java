package com.zenviro.trader.style;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.style.MaskFilterSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.util.MyFilesHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyHeadTitle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The app's theme: the colours and drawables of headers, backgrounds, list rows and values.
 * The default theme is built in. A newer theme may be downloaded from the server's update path
 * (PathSetting.getUpdatePath() + "theme.xml") into the app's files; its code and whether it is
 * present are kept in the preferences (iThemesSytleCode, bThemeHaveDown). initData() loads the
 * default colours and lays the downloaded ones over them.
 *
 * theme.xml: root "theme" with "color" children (attribute name = a colour name below, text =
 * "#AARRGGBB" or "#RRGGBB") and "flag" children (name = useOldHeadTitleStyle or headTextEmboss,
 * text = true/false). Unknown names are ignored.
 */
public class MyTheme {

	private static final String TAG = "MyTheme";

	public static final String THEME_FILE_NAME = "theme.xml";

	private static final String HEAD_BG = "headBg";
	private static final String HEAD_TEXT = "headText";
	private static final String HEAD_TEXT_SHADOW = "headTextShadow";
	private static final String MAIN_BG = "mainBg";
	private static final String LIGHT_BG = "lightBg";
	private static final String LIST_ITEM_BG = "listItemBg";
	private static final String LIST_ITEM_PRESSED = "listItemPressed";
	private static final String ITEM_TILE = "itemTile";
	private static final String CONTENT_BAR = "contentBar";
	private static final String IFDONE_LIMIT_BAR = "ifDoneLimitBar";
	private static final String IFDONE_STOP_BAR = "ifDoneStopBar";
	private static final String ACCOUNT_STATUS_VALUE_BG = "accountStatusValueBg";
	private static final String ACCOUNT_STATUS_LABEL_BG = "accountStatusLabelBg";
	private static final String ACCOUNT_STATE_LABEL_4D = "accountStateLabel4D";
	private static final String DECIMAL_POSITIVE = "decimalPositive";
	private static final String DECIMAL_NEGATIVE = "decimalNegative";
	private static final String BUY_4D = "buy4D";
	private static final String SELL_4D = "sell4D";
	private static final String DELIVERY_SPEC_BG = "deliverySpecBg";
	private static final String NORMAL_TEXT = "normalText";

	private static final String FLAG_OLD_HEAD_TITLE_STYLE = "useOldHeadTitleStyle";
	private static final String FLAG_HEAD_TEXT_EMBOSS = "headTextEmboss";

	private static HashMap<String, Integer> sColors = null;
	private static HashMap<String, Boolean> sFlags = null;

	private static HashMap<String, Integer> newDefaultColors() {
		HashMap<String, Integer> colors = new HashMap<String, Integer>();
		colors.put(HEAD_BG, 0xFF2B3A4F);
		colors.put(HEAD_TEXT, 0xFFFFFFFF);
		colors.put(HEAD_TEXT_SHADOW, 0x80000000);
		colors.put(MAIN_BG, 0xFFF2F2F2);
		colors.put(LIGHT_BG, 0xFFF7F7F7);
		colors.put(LIST_ITEM_BG, 0xFFFFFFFF);
		colors.put(LIST_ITEM_PRESSED, 0xFFDDE3EA);
		colors.put(ITEM_TILE, 0xFFE4E8EE);
		colors.put(CONTENT_BAR, 0xFFE8E8E8);
		colors.put(IFDONE_LIMIT_BAR, 0xFFE3EEFA);
		colors.put(IFDONE_STOP_BAR, 0xFFFAEEE3);
		colors.put(ACCOUNT_STATUS_VALUE_BG, 0xFFFFFFFF);
		colors.put(ACCOUNT_STATUS_LABEL_BG, 0xFFEEF1F4);
		colors.put(ACCOUNT_STATE_LABEL_4D, 0xFF666666);
		colors.put(DECIMAL_POSITIVE, TraderPreferences.COLOR_UP);
		colors.put(DECIMAL_NEGATIVE, TraderPreferences.COLOR_DOWN);
		colors.put(BUY_4D, TraderPreferences.COLOR_UP);
		colors.put(SELL_4D, TraderPreferences.COLOR_DOWN);
		colors.put(DELIVERY_SPEC_BG, 0xFFFFFFFF);
		colors.put(NORMAL_TEXT, 0xFF333333);
		return colors;
	}

	private static HashMap<String, Boolean> newDefaultFlags() {
		HashMap<String, Boolean> flags = new HashMap<String, Boolean>();
		flags.put(FLAG_OLD_HEAD_TITLE_STYLE, true);
		flags.put(FLAG_HEAD_TEXT_EMBOSS, false);
		return flags;
	}

	// ---------------- theme data ----------------

	private static Context getContext() {
		return TraderApplication.getTrader().getAppContext();
	}

	private static File getThemeFile(Context context) {
		return new File(context.getFilesDir(), THEME_FILE_NAME);
	}

	/**
	 * The code of the theme in use: 0 for the built-in default, the server's theme code for a
	 * downloaded one, -1 when no theme was ever chosen.
	 */
	public static int getCurrentThemeCode() {
		SharedPreferences preferences = TraderFunc.getSharedPreferences(getContext());
		return preferences.getInt(TraderPreferences.THEMESSTYLE_INT_CODE, -1);
	}

	/**
	 * Chooses the built-in theme: a downloaded theme file is removed and the code becomes 0.
	 */
	public static void getDefaultTheme() {
		Context context = getContext();
		File themeFile = getThemeFile(context);
		if (themeFile.exists() && !themeFile.delete()) {
			Log.w(TAG, "getDefaultTheme: cannot delete " + themeFile);
		}
		TraderFunc.getSharedPreferences(context).edit()
				.putInt(TraderPreferences.THEMESSTYLE_INT_CODE, 0)
				.putBoolean(TraderPreferences.THEMESSTYLE_DOWNVERSION, false)
				.commit();
	}

	/**
	 * Downloads the server's theme.xml and chooses it, with the server's theme code. Throws when
	 * the download or the file fails; the theme in use is then left as it was.
	 */
	public static void getTheme() throws Exception {
		Context context = getContext();
		String url = TraderSetting.getPathSetting().getUpdatePath() + THEME_FILE_NAME;
		int serverThemeCode = TraderSetting.getPathSetting().getThemeVersionCode();
		String dir = context.getCacheDir().getPath();
		File downFile = MyFilesHelper.downFile(url, dir, THEME_FILE_NAME);
		if (downFile == null || !downFile.exists()) {
			throw new Exception("theme download failed: " + url);
		}
		// Read once to be sure the file is a theme before it replaces the one in use.
		readThemeFile(downFile, newDefaultColors(), newDefaultFlags());

		File themeFile = getThemeFile(context);
		copyFile(downFile, themeFile);
		TraderFunc.getSharedPreferences(context).edit()
				.putInt(TraderPreferences.THEMESSTYLE_INT_CODE, serverThemeCode)
				.putBoolean(TraderPreferences.THEMESSTYLE_DOWNVERSION, true)
				.commit();
	}

	/**
	 * Loads the theme in use: the default colours, with those of a downloaded theme over them.
	 * A downloaded theme that cannot be read leaves the default.
	 */
	public static void initData() {
		HashMap<String, Integer> colors = newDefaultColors();
		HashMap<String, Boolean> flags = newDefaultFlags();
		try {
			Context context = getContext();
			boolean haveDown = TraderFunc.getSharedPreferences(context)
					.getBoolean(TraderPreferences.THEMESSTYLE_DOWNVERSION, false);
			File themeFile = getThemeFile(context);
			if (haveDown && themeFile.exists()) {
				HashMap<String, Integer> themeColors = newDefaultColors();
				HashMap<String, Boolean> themeFlags = newDefaultFlags();
				readThemeFile(themeFile, themeColors, themeFlags);
				colors = themeColors;
				flags = themeFlags;
			}
		} catch (Throwable e) {
			Log.e(TAG, "initData", e);
		}
		sColors = colors;
		sFlags = flags;
	}

	private static void readThemeFile(File file, HashMap<String, Integer> colors, HashMap<String, Boolean> flags) throws Exception {
		InputStream is = new FileInputStream(file);
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			Element root = doc.getDocumentElement();
			if (!"theme".equalsIgnoreCase(root.getNodeName())) {
				throw new Exception("not a theme file: " + root.getNodeName());
			}
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element element = (Element) node;
				String name = element.getAttribute("name");
				String value = element.getTextContent().trim();
				if ("color".equalsIgnoreCase(element.getNodeName()) && colors.containsKey(name)) {
					colors.put(name, Color.parseColor(value));
				} else if ("flag".equalsIgnoreCase(element.getNodeName()) && flags.containsKey(name)) {
					flags.put(name, Boolean.parseBoolean(value));
				}
			}
		} finally {
			is.close();
		}
	}

	private static void copyFile(File from, File to) throws Exception {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Before initData has run (a failed start-up check goes on to login without it) the default
	 * theme is used.
	 */
	private static int color(String name) {
		if (sColors == null) {
			sColors = newDefaultColors();
			sFlags = newDefaultFlags();
		}
		return sColors.get(name);
	}

	private static boolean flag(String name) {
		if (sFlags == null) {
			sColors = newDefaultColors();
			sFlags = newDefaultFlags();
		}
		return sFlags.get(name);
	}

	// ---------------- colours ----------------

	public static int getHeadTextColor() {
		return color(HEAD_TEXT);
	}

	public static int getNormalTextColor() {
		return color(NORMAL_TEXT);
	}

	public static int getBGDeliverySpecColor() {
		return color(DELIVERY_SPEC_BG);
	}

	/**
	 * positive: the colour of a value that is not negative.
	 */
	public static int getDecimalTextColor(boolean positive) {
		return color(positive ? DECIMAL_POSITIVE : DECIMAL_NEGATIVE);
	}

	public static int getBuySellColor4D(boolean isBuy) {
		return color(isBuy ? BUY_4D : SELL_4D);
	}

	public static int getAccoutStateLableColor4D() {
		return color(ACCOUNT_STATE_LABEL_4D);
	}

	/**
	 * True when the default mobile style is in use, the style the "4D" colours are for.
	 */
	public static boolean is4Default() {
		return TraderSetting.IsDefaultStyle();
	}

	public static boolean isUseOldHeadTitleStyle() {
		return flag(FLAG_OLD_HEAD_TITLE_STYLE);
	}

	// ---------------- drawables (a new one on every call, as each view needs its own) ----------------

	public static Drawable getHeadBgDrawable() {
		return new ColorDrawable(color(HEAD_BG));
	}

	/**
	 * The header background with a gradient: light to the head colour, or for OTHER the head
	 * colour to a darker shade.
	 */
	public static Drawable getHeadTitleDrawable(int style) {
		int headBg = color(HEAD_BG);
		int[] colors = style == MyHeadTitle.OTHER
				? new int[] { headBg, DrawableHelper.getMyColor(headBg, 0.8f) }
				: new int[] { DrawableHelper.getMyColor(headBg, 1.2f), headBg };
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
	}

	public static Drawable getLightBgDrawable() {
		return new ColorDrawable(color(LIGHT_BG));
	}

	public static Drawable getListLikeItemBg() {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(color(LIST_ITEM_PRESSED)));
		drawable.addState(new int[] {}, new ColorDrawable(color(LIST_ITEM_BG)));
		return drawable;
	}

	public static Drawable getItemTileDrawable() {
		return new ColorDrawable(color(ITEM_TILE));
	}

	public static Drawable getContentBarDrawable() {
		return new ColorDrawable(color(CONTENT_BAR));
	}

	public static Drawable getIfDoneLimitStopBarBgColor(boolean isLimit) {
		return new ColorDrawable(color(isLimit ? IFDONE_LIMIT_BAR : IFDONE_STOP_BAR));
	}

	public static Drawable getAccountStatusValueDrawable() {
		return new ColorDrawable(color(ACCOUNT_STATUS_VALUE_BG));
	}

	public static Drawable getAccountStatusLabelDrawable() {
		return new ColorDrawable(color(ACCOUNT_STATUS_LABEL_BG));
	}

	/**
	 * The app's drawable resource of that name, or null when there is none.
	 */
	public static Drawable getDrawable(String name) {
		Context context = getContext();
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		if (id == 0) {
			return null;
		}
		return context.getResources().getDrawable(id);
	}

	// ---------------- applied to views ----------------

	public static void setMainBg(View view) {
		if (view != null) {
			view.setBackgroundColor(color(MAIN_BG));
		}
	}

	public static void setHeadTextShadowColor(TextView textView) {
		if (textView != null) {
			textView.setShadowLayer(1f, 0f, 1f, color(HEAD_TEXT_SHADOW));
		}
	}

	/**
	 * Null unless the theme turns the embossed header text on.
	 */
	public static MaskFilterSpan getHeadTextShadowSpan() {
		if (!flag(FLAG_HEAD_TEXT_EMBOSS)) {
			return null;
		}
		return new MaskFilterSpan(new EmbossMaskFilter(new float[] { 1f, 1f, 1f }, 0.4f, 6f, 3.5f));
	}
}
