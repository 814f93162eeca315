/*
 * Builds a settings screen with one list preference of all add-ons of one kind, filled from
 * loadAddOns and the abstract hooks in onCreate.
 */
package com.teldenix.ui.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.teldenix.addons.AddOn;
import com.linpusime_tc.android.teldenix.R;

import java.util.List;

/**
 * Lists the add-ons of one kind and stores the id of the chosen one under the preference key named
 * by getKeyResId(), where the keyboard service reads it.
 */
public abstract class AddOnSelector<T extends AddOn> extends PreferenceActivity {

	/** Appended to the list's title, e.g. " theme". */
	protected abstract String getKindName();

	/** The string resource whose text is the preference key. */
	protected abstract int getKeyResId();

	/** The preference screen resource. */
	protected abstract int getLayoutResId();

	protected abstract List<T> loadAddOns();

	/** False when having none of these add-ons is a valid choice, offered as an empty id. */
	protected abstract boolean isCustomizable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getLayoutResId());
		List<T> addOns = loadAddOns();
		// A non-customizable kind gets an extra first entry for no add-on: three add-ons give four
		// entries, with id "" at index 0.
		int offset = isCustomizable() ? 0 : 1;
		CharSequence[] names = new CharSequence[addOns.size() + offset];
		CharSequence[] ids = new CharSequence[names.length];
		if (offset == 1) {
			names[0] = getString(R.string.addon_none);
			ids[0] = "";
		}
		for (int i = 0; i < addOns.size(); i++) {
			names[i + offset] = addOns.get(i).getName();
			ids[i + offset] = addOns.get(i).getId();
		}
		ListPreference list = new ListPreference(this);
		// The key is set before the preference joins the screen, so it shows the value stored
		// under that key.
		list.setKey(getString(getKeyResId()));
		list.setTitle(getString(R.string.addon_selector_title) + getKindName());
		list.setDialogTitle(list.getTitle());
		// "%s" makes ListPreference show the chosen entry's name as its summary.
		list.setSummary("%s");
		list.setEntries(names);
		list.setEntryValues(ids);
		// The default is the first add-on, or the empty no-add-on id when offset is 1.
		list.setDefaultValue(ids[0]);
		getPreferenceScreen().addPreference(list);
	}
}
