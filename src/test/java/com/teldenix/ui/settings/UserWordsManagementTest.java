/*
 * Checks the preference hubs. Every top-level row must carry an intent that the package manager
 * resolves to a declared activity, and tapping rows of UserWordsManagement must start the expected
 * activity with the expected extra.
 */
package com.teldenix.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserWordsManagementTest {

	private static void assertEveryRowOpensADeclaredPage(PreferenceActivity activity) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		PackageManager pm = activity.getPackageManager();
		// Only the screen's direct children are walked, so rows nested inside categories or
		// sub-screens are not checked.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference row = screen.getPreference(i);
			// A null result means no declared activity handles the row's intent; the row key is
			// used as the failure message.
			assertNotNull(row.getKey(), pm.resolveActivity(row.getIntent(), 0));
		}
	}

	@Test
	public void hubRowsOpenEachUserWordsPage() {
		UserWordsManagement hub = Robolectric.buildActivity(UserWordsManagement.class).setup().get();
		assertEveryRowOpensADeclaredPage(hub);

		SettingsTestUtil.tapPreference(hub, "scj_memory");
		// getNextStartedActivity takes the intent off the queue, so the later call returns the
		// intent started by the backup tap.
		Intent started = shadowOf(hub).getNextStartedActivity();
		assertEquals("com.teldenix.ui.settings.PhoneticUserWordsActivity", started.getComponent().getClassName());
		// The tapped key is passed on as the "table" extra.
		assertEquals("scj_memory", started.getStringExtra("table"));

		SettingsTestUtil.tapPreference(hub, "backup");
		assertEquals("com.teldenix.backup_restore.BackupActivity", shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tweaksAndDictionariesRowsOpenDeclaredPages() {
		assertEveryRowOpensADeclaredPage(Robolectric.buildActivity(Tweaks.class).setup().get());
		assertEveryRowOpensADeclaredPage(Robolectric.buildActivity(Dictionaries.class).setup().get());
	}
}
