/*
 * Helpers shared by the settings tests: one drives a preference row through the screen's own click
 * handling, and the other clears ExpiryManager's static instance so each test starts without it.
 */
package com.teldenix.ui.settings;

import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.teldenix.expiry.ExpiryManager;

import java.lang.reflect.Field;

/** Helpers for the settings screen tests. */
final class SettingsTestUtil {
	private SettingsTestUtil() {
	}

	/** Taps the row with the given key, the way the list hands a tap to its screen. */
	static void tapPreference(PreferenceActivity activity, String key) {
		// The row is found by identity against findPreference, and its adapter position is handed
		// to onItemClick; with a null parent no header offset is subtracted, so the position is
		// used as is.
		PreferenceScreen screen = activity.getPreferenceScreen();
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == activity.findPreference(key)) {
				screen.onItemClick(null, null, i, 0);
				return;
			}
		}
		// A key with no preference, or one whose preference is not in the root adapter, fails the
		// test here.
		throw new AssertionError("no row " + key);
	}

	/** Forgets the expiry singleton, which would keep the previous test's application. */
	static void resetExpiryManager() throws Exception {
		Field f = ExpiryManager.class.getDeclaredField("instance");
		// The field is private and static, so access is forced and set is given a null target.
		f.setAccessible(true);
		f.set(null, null);
	}
}
