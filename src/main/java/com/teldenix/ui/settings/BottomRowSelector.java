/*
 * Adapts the generic add-on selector to the bottom-row kind: it supplies the label, layout and
 * preference key, loads the add-ons AddOnLoader returns for argument 1, and turns customization
 * off.
 */
package com.teldenix.ui.settings;

import com.teldenix.addons.AddOn;
import com.teldenix.addons.AddOnLoader;
import com.linpusime_tc.android.teldenix.R;

import java.util.List;

public class BottomRowSelector extends AddOnSelector<AddOn> {
	
	@Override
	protected final String getKindName() {
		return " bottom row";
	}
	
	@Override
	protected final int getLayoutResId() {
		return R.layout.prefs_addon_bottom_row_selector;
	}
	
	@Override
	protected final int getKeyResId() {
		return R.string.settings_key_ext_kbd_bottom_row_key;
	}
	
	@Override
	protected final List<AddOn> loadAddOns() {
		return AddOnLoader.getAddOns(getApplicationContext(), 1);
	}
	
	@Override
	protected final boolean isCustomizable() {
		return false;
	}
}
