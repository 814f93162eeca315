/*
 * Finds quick-text add-ons through AddOnLoader and picks the one whose id is stored in the
 * preferences.
 */
package com.teldenix.quicktext;

import android.content.Context;

import com.teldenix.SettingsHost;
import com.teldenix.addons.AddOnLoader;
import com.linpusime_tc.android.teldenix.R;

import java.util.List;

public final class QuickTextKeyFactory {
	private QuickTextKeyFactory() {
	}

	public static List<QuickTextKey> loadAddOns(Context context) {
		return AddOnLoader.getAddOns(context, AddOnLoader.QUICK_TEXT);
	}

	/** The selected quick-text key, or the first declared one when none is stored. */
	public static QuickTextKey getCurrentQuickTextKey(SettingsHost host) {
		// The preference key's name comes from a string resource; an unset preference yields null,
		// which goes to findAddOn unchanged.
		Context context = host.getApplicationContext();
		return AddOnLoader.findAddOn(loadAddOns(context), host.getPreferences()
				.getString(context.getString(R.string.settings_key_active_quick_text_key), null));
	}
}
