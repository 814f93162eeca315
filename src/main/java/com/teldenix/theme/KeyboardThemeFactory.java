/*
 * Returns the theme add-on whose id matches the stored keyboard theme preference, read through
 * AddOnLoader.
 */
package com.teldenix.theme;

import android.content.Context;

import com.teldenix.addons.AddOnLoader;

import java.util.List;

public final class KeyboardThemeFactory {
	private KeyboardThemeFactory() {
	}

	/** The selected theme, or the first declared one when the stored id names none. */
	public static KeyboardTheme getCurrentTheme(Context context) {
		List<KeyboardTheme> themes = AddOnLoader.getAddOns(context, AddOnLoader.THEME);
		return AddOnLoader.findAddOn(themes, AddOnLoader.getKeyboardTheme(context));
	}
}
