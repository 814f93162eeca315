/*
 * Drives the home settings screen as the launcher opens it and checks what it shows, where it
 * redirects and what it unlocks. setUp resets ExpiryManager and tearDown clears BillingHelper's
 * test-owned items, so purchase and expiry state do not carry between tests. openFromLauncher
 * resolves the launcher intent, builds the home activity, idles the looper so billing answers, and
 * drains the queue of started activities, leaving the tests to read that queue afresh. reachable
 * crawls the preference tree through each row's intent, building every settings page it finds.
 */
package com.teldenix.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.linpusime_tc.android.teldenix.R;
import com.teldenix.ui.billing.BillingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {
	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		SettingsTestUtil.resetExpiryManager();
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("com.linpusime_tc.android.teldenix_preferences", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		BillingHelper.clearForTest();
	}

	/** Opens the home screen the way the launcher does and lets billing answer. */
	private MainSettings openFromLauncher() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
		// Exactly one launcher activity may exist in the package, and it must be MainSettings.
		assertEquals(1, found.size());
		assertEquals(MainSettings.class.getName(), found.get(0).activityInfo.name);
		MainSettings home = Robolectric.buildActivity(MainSettings.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes one intent per call, so the empty loop discards every
		// queued start until it returns null.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the overlay permission screen opened by onCreate
		}
		return home;
	}

	/** Adds the pages that the rows open, and in turn those that the settings pages among them open. */
	private static Set<String> reachable(PreferenceGroup group, Set<String> pages) throws Exception {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference row = group.getPreference(i);
			// Nested groups are searched first; the group row itself is still checked below for an
			// intent of its own.
			if (row instanceof PreferenceGroup) {
				reachable((PreferenceGroup) row, pages);
			}
			Intent intent = row.getIntent();
			// Set.add returns false for a class already seen, which stops cycles and repeated
			// builds when two rows open the same page.
			if (intent != null && intent.getComponent() != null && pages.add(intent.getComponent().getClassName())) {
				Class<?> page = Class.forName(intent.getComponent().getClassName());
				// Only preference pages are built and descended into; other activities are
				// recorded without being opened.
				if (PreferenceActivity.class.isAssignableFrom(page)) {
					reachable(((PreferenceActivity) Robolectric.buildActivity(page.asSubclass(PreferenceActivity.class), intent)
							.setup().get()).getPreferenceScreen(), pages);
				}
			}
		}
		return pages;
	}

	private String key(int resId) {
		return context.getString(resId);
	}

	@Test
	public void launcherOpensHomeShowingTheEnabledKeyboards() {
		// Turning zhuyin off and de on makes the expected summary differ from the defaults, so the
		// asserts below prove the stored choices are read.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("keyboard_zhuyin", false).putBoolean("keyboard_de", true).commit();
		MainSettings home = openFromLauncher();
		StringBuilder expected = new StringBuilder();
		for (com.teldenix.keyboards.KeyboardAddOn k : com.teldenix.keyboards.KeyboardLoader.getAllKeyboards(context)) {
			// A keyboard with no stored value counts as enabled when its own default says so.
			// Names are joined with a comma and space, in loader order.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(k.getId(), k.isDefaultEnabled())) {
				expected.append(expected.length() == 0 ? "" : ", ").append(k.getName());
			}
		}
		assertEquals(expected.toString(), home.findPreference("languages").getSummary());
		assertTrue(expected.toString().contains(context.getString(R.string.de)));
		assertFalse(expected.toString().contains(context.getString(R.string.zhuyin)));
		assertFalse(home.isFinishing());
	}

	@Test
	public void aNewVersionShowsItsChangesOnce() {
		openFromLauncher();
		AlertDialog changes = ShadowAlertDialog.getLatestAlertDialog();
		// The title is the version label followed by the update string. The second launch must
		// leave this same dialog as the latest one, showing that no new one was raised.
		assertEquals("V1.0 " + context.getString(R.string.update), shadowOf(changes).getTitle().toString());
		assertTrue(changes.isShowing());
		openFromLauncher();
		assertSame(changes, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theTopicButtonOpensItsPageOnce() {
		Intent topic = new Intent(context, MainSettings.class).putExtra("Fromtopicbutton", 1);
		ActivityController<MainSettings> controller = Robolectric.buildActivity(MainSettings.class, topic).setup();
		// Pause and resume after setup must not start KeyboardSetting a second time; the loop
		// below counts every queued start.
		controller.pause().resume();
		int opened = 0;
		for (Intent started; (started = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
			if (started.getComponent() != null && started.getComponent().getClassName().equals(KeyboardSetting.class.getName())) {
				opened++;
			}
		}
		assertEquals(1, opened);
	}

	@Test
	public void anotherDefaultInputMethodSendsTheUserToTheSetupGuide() {
		// A default input method from another package makes home start the setup guide and finish
		// itself; the loop keeps the last started component.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.other.ime/.Ime");
		MainSettings home = Robolectric.buildActivity(MainSettings.class).setup().get();
		Intent started;
		String guide = null;
		while ((started = shadowOf(home).getNextStartedActivity()) != null) {
			if (started.getComponent() != null) {
				guide = started.getComponent().getClassName();
			}
		}
		assertEquals(FirstSettingActivity.class.getName(), guide);
		assertTrue(home.isFinishing());
	}

	@Test
	public void lockedRowsStartAPurchaseThatIsRefusedAndStayLocked() throws Exception {
		MainSettings home = openFromLauncher();
		Set<String> pages = reachable(home.getPreferenceScreen(), new HashSet<>());
		// Dictionaries must be reachable from home, while the user dictionary editor must not be
		// reachable without the backup purchase.
		assertTrue(pages.toString(), pages.contains(Dictionaries.class.getName()));
		assertFalse(pages.toString(), pages.contains(UserDictionaryEditorActivity.class.getName()));
		assertNull(home.findPreference(key(R.string.key_buy_full_screen_handwriting_locked)));
		for (int locked : new int[] {R.string.key_trace_setting_locked, R.string.key_backup_locked}) {
			// Each locked row starts a purchase that is refused under test, so no page opens and
			// the locked row stays in place.
			SettingsTestUtil.tapPreference(home, key(locked));
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(home).getNextStartedActivity());
			assertNotNull(home.findPreference(key(locked)));
		}
		assertNull(home.findPreference(key(R.string.key_trace_setting_unlocked)));
		assertNull(home.findPreference(key(R.string.key_backup_unlocked)));
		// Neither item is recorded as bought in the named preferences.
		assertFalse(prefs.getBoolean("tck_trace", false));
		assertFalse(prefs.getBoolean("tck_backup_restore", false));
	}

	@Test
	public void purchasedItemsUnlockTraceAndUserWords() {
		// ownForTest marks both items as owned before home is built, so home shows the unlocked
		// rows in place of the locked ones.
		BillingHelper.ownForTest("tck_trace");
		BillingHelper.ownForTest("tck_backup_restore");
		MainSettings home = openFromLauncher();
		assertNull(home.findPreference(key(R.string.key_trace_setting_locked)));
		SettingsTestUtil.tapPreference(home, key(R.string.key_trace_setting_unlocked));
		assertEquals(TraceSetting.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		SettingsTestUtil.tapPreference(home, key(R.string.key_backup_unlocked));
		assertEquals(UserWordsManagement.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The user dictionary editor is reached through the user-words page, built here directly.
		UserWordsManagement hub = Robolectric.buildActivity(UserWordsManagement.class).setup().get();
		SettingsTestUtil.tapPreference(hub, "user_dictionary");
		assertEquals(UserDictionaryEditorActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
	}
}
