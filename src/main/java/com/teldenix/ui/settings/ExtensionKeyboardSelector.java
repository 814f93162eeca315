/*
 * Add-on selector for extension keyboards that supplies AddOnSelector with its layout, kind label,
 * add-on list and preference key, and turns customization off.
 */
package com.teldenix.ui.settings;

import com.teldenix.addons.AddOn;
import com.teldenix.addons.AddOnLoader;
import com.linpusime_tc.android.teldenix.R;

import java.util.List;

public class ExtensionKeyboardSelector extends AddOnSelector<AddOn>{
	
	
	@Override
    protected final int getLayoutResId() {
	    return R.layout.prefs_addon_extension_keyboard_selector;
    }
	
	@Override
	protected final String getKindName() {
		// The leading space lets this label be appended directly after other text.
		return " extension keyboard";
	}

	@Override
    protected final List<AddOn> loadAddOns() {
	    // Loads add-ons through AddOnLoader with kind argument 3 and the application context.
	    return AddOnLoader.getAddOns(getApplicationContext(), 3);
    }

	@Override
    protected final int getKeyResId() {
	    return R.string.settings_key_ext_kbd_ext_ketboard_key;
    }

	@Override
	protected final boolean isCustomizable() {
		return false;
	}
}
