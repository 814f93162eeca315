/*
 * Supplies the AddOnSelector base with the keyboard-theme specifics: the " theme" kind name, the
 * theme preference key and layout resources, the add-ons loaded by AddOnLoader.getKeyboardThemes,
 * and that themes are customizable.
 */
package com.teldenix.ui.settings;

import com.teldenix.addons.AddOn;
import com.teldenix.addons.AddOnLoader;
import com.linpusime_tc.android.teldenix.R;

import java.util.List;

public class KeyboardThemeSelector extends AddOnSelector<AddOn> {

	@Override
	protected final String getKindName() {

		return " theme";
	}

	@Override
	protected final int getKeyResId() {

		return R.string.settings_key_keyboard_theme_key;
	}


	@Override
	protected final int getLayoutResId() {

		return R.layout.prefs_addon_keyboard_theme_selector;
	}

	@Override
	protected final List<AddOn> loadAddOns() {

		return AddOnLoader.getKeyboardThemes(
				getApplicationContext());
	}

	@Override
	protected final boolean isCustomizable() {

		return true;
	}
}
