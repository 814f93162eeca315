/*
 * Turns the add-on declarations of one XML resource into objects and answers which of them the
 * user picked. getAddOns walks the whole document on every call and keeps only AddOn elements
 * whose integer type matches. From their attributes it builds a KeyboardTheme, a QuickTextKey or a
 * plain AddOn. The selection getters call it afresh and resolve the stored id with findAddOn,
 * which falls back to the first declared add-on. Nothing is cached, so every query parses the
 * resource again.
 */
package com.teldenix.addons;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import com.teldenix.quicktext.QuickTextKey;
import com.teldenix.theme.KeyboardTheme;
import com.linpusime_tc.android.teldenix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the add-ons declared in res/xml/addons.xml. Each {@code <AddOn>} has a type, an id and a
 * name; themes add a style, quick-text keys their output text and popup lists, rows their layout.
 */
public final class AddOnLoader {
	/**
	 * Values of the type attribute. It is read as an integer defaulting to 0, so a declaration
	 * without a type matches none of them.
	 */
	public static final int BOTTOM_ROW = 1;
	public static final int TOP_ROW = 2;
	public static final int EXTENSION_KEYBOARD = 3;
	public static final int THEME = 4;
	public static final int QUICK_TEXT = 5;

	private AddOnLoader() {
	}

	/** The add-ons of one type, in the order they are declared. */
	@SuppressWarnings("unchecked")
	public static <T extends AddOn> List<T> getAddOns(Context context, int type) {
		Context appContext = context.getApplicationContext();
		Resources res = appContext.getResources();
		List<T> addOns = new ArrayList<>();
		XmlResourceParser parser = res.getXml(R.xml.addons);
		try {
			for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
				// Skips end tags, text and other elements, plus AddOn elements of any other type,
				// before any attribute is read.
				if (event != XmlResourceParser.START_TAG || !"AddOn".equals(parser.getName())
						|| parser.getAttributeIntValue(null, "type", 0) != type) {
					continue;
				}
				String id = text(res, parser, "id");
				String name = text(res, parser, "name");
				AddOn addOn;
				if (type == THEME) {
					addOn = new KeyboardTheme(appContext, id, name, parser.getAttributeResourceValue(null, "style", 0));
				} else if (type == QUICK_TEXT) {
					// Both popup array attributes must be present: with a resource id of 0,
					// getStringArray fails, and that failure surfaces below as
					// IllegalStateException.
					addOn = new QuickTextKey(appContext, id, name, text(res, parser, "output"),
							parser.getAttributeResourceValue(null, "popupKeyboard", 0),
							res.getStringArray(parser.getAttributeResourceValue(null, "popupNames", 0)),
							res.getStringArray(parser.getAttributeResourceValue(null, "popupValues", 0)));
				} else {
					addOn = new AddOn(appContext, id, name, parser.getAttributeResourceValue(null, "layout", 0));
				}
				// The caller picks T to match the type it asked for: themes for THEME,
				// QuickTextKey for QUICK_TEXT, AddOn for the rest. A wrong choice only fails where
				// an element is used.
				addOns.add((T) addOn);
			}
		} catch (Exception e) {
			// Any parse or resource failure is rethrown unchecked, so a caller never gets a partly
			// filled list.
			throw new IllegalStateException("Bad add-on declarations", e);
		} finally {
			// Closed on both the normal and the failing path, since the parser holds the resource
			// open.
			parser.close();
		}
		return addOns;
	}

	/** An attribute's text, whether written inline or as a string resource. */
	private static String text(Resources res, XmlResourceParser parser, String attribute) {
		// A reference such as @string/x yields its id. Inline text yields 0 and falls back to the
		// raw value, which is null when the attribute is absent.
		int resId = parser.getAttributeResourceValue(null, attribute, 0);
		return resId != 0 ? res.getString(resId) : parser.getAttributeValue(null, attribute);
	}

	public static List<AddOn> getKeyboardThemes(Context context) {
		return getAddOns(context, THEME);
	}

	/**
	 * The id of the selected keyboard theme, as stored by KeyboardThemeSelector (the key's text is
	 * the value of R.string.settings_key_keyboard_theme_key); the first declared theme by default.
	 */
	public static String getKeyboardTheme(Context context) {
		// The default argument is evaluated on every call, so the declarations are parsed even
		// when a theme id is stored. With no theme declared, get(0) throws.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"settings_key_keyboard_theme_key", getKeyboardThemes(context).get(0).getId());
	}

	/**
	 * The layout of the add-on of this type chosen under the preference key (e.g. the top row that
	 * TopRowSelector stored); 0 when none is chosen.
	 */
	public static int getSelectedLayout(Context context, int type, int prefKeyResId) {
		// An empty string means nothing was ever chosen, and 0 tells KeyboardLayout to read no
		// extra row.
		String id = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(prefKeyResId), "");
		// A stored id that is no longer declared resolves to the first add-on of that type, not to
		// 0.
		return id.isEmpty() ? 0 : findAddOn(getAddOns(context, type), id).getLayoutResId();
	}

	/** The add-on with this id among the given ones, or the first when none has it. */
	public static <T extends AddOn> T findAddOn(List<T> addOns, String id) {
		// Linear scan in declaration order, so with duplicate ids the first one wins.
		for (T addOn : addOns) {
			if (addOn.getId().equals(id)) {
				return addOn;
			}
		}
		// An empty list makes get(0) throw IndexOutOfBoundsException.
		return addOns.get(0);
	}
}
