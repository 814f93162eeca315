/*
 * Checks smaller settings pages one by one: the keyboard checklist and the keyboards the keyboard
 * service then offers, and the slide-up switch. It also covers the floating overlay page, the
 * about page links, the more-apps list, and the home row that opens the upgrade page. Pages are
 * built with Robolectric and tapped through SettingsTestUtil.tapPreference. Started intents are
 * read from the shadow of the page or of the application.
 */
package com.teldenix.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.widget.ListView;

import com.drarevan.moreapp.MoreAppActivity;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;
import com.teldenix.AnySoftKeyboard;
import com.teldenix.ImeHarness;
import com.teldenix.keyboards.KeyboardAddOn;
import com.teldenix.keyboards.KeyboardLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

	/**
	 * The pages wrap their intents in a chooser; this asserts the wrapper and returns the inner
	 * intent carried in EXTRA_INTENT.
	 */
	private static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void keyboardsListsOneCheckboxPerKeyboardAndTheServiceOffersTheChoice() {
		Context context = RuntimeEnvironment.getApplication();
		// As right after install: no keyboard service has been created in the app's process yet.
		ReflectionHelpers.setStaticField(AnySoftKeyboard.class, "keyboardManager", null);
		ActivityController<Keyboards> controller = Robolectric.buildActivity(Keyboards.class).setup();
		Keyboards page = controller.get();
		PreferenceCategory group = (PreferenceCategory) page.findPreference("keyboard_addons_group");
		List<KeyboardAddOn> all = KeyboardLoader.getAllKeyboards(context);
		// Expects one checkbox per loaded keyboard, in loader order, each titled with that
		// keyboard's name.
		assertEquals(all.size(), group.getPreferenceCount());
		for (int i = 0; i < all.size(); i++) {
			assertTrue(group.getPreference(i) instanceof CheckBoxPreference);
			assertEquals(all.get(i).getName(), group.getPreference(i).getTitle());
		}
		// The English keyboard row is disabled, so a tap cannot uncheck it.
		assertFalse(page.findPreference("keyboard_eng_keyboard").isEnabled());
		// Each tap toggles its box: de and simplified Chinese turn on and cangjie turns off.
		// zhuyin is not touched and stays on.
		SettingsTestUtil.tapPreference(page, "keyboard_de");
		SettingsTestUtil.tapPreference(page, "keyboard_cangjie");
		SettingsTestUtil.tapPreference(page, "keyboard_simp_chinese");
		// The user leaves the page and comes back: the choices stay.
		controller.pause().stop().restart().start().resume();
		assertTrue(((CheckBoxPreference) page.findPreference("keyboard_simp_chinese")).isChecked());

		// Building the harness starts the keyboard service, which reads the stored choices into
		// its keyboard manager.
		new ImeHarness(InputType.TYPE_CLASS_TEXT);
		List<String> offered = new ArrayList<>();
		for (KeyboardAddOn k : AnySoftKeyboard.getKeyboardManager().getEnabledKeyboards()) {
			offered.add(k.getId());
		}
		assertTrue(offered.toString(), offered.contains("keyboard_de"));
		assertTrue(offered.toString(), offered.contains("keyboard_simp_chinese"));
		assertFalse(offered.toString(), offered.contains("keyboard_cangjie"));
		assertTrue(offered.toString(), offered.contains("keyboard_zhuyin"));
	}

	@Test
	public void slideUpIsStoredAndReadByTheKeyboard() {
		SubCharSetting page = Robolectric.buildActivity(SubCharSetting.class).setup().get();
		SettingsTestUtil.tapPreference(page, "slide_up");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(page).getBoolean("slide_up", false));
		// The static flag is reset first, so the assert proves the service set it from the stored
		// slide_up value.
		AnyApplication.slideUp = false;
		new ImeHarness(InputType.TYPE_CLASS_TEXT);
		assertTrue(AnyApplication.slideUp);
	}

	@Test
	public void floatingOpensTheOverlayPermissionAndShowsItsState() {
		ShadowSettings.setCanDrawOverlays(false);
		FloatingActivity page = Robolectric.buildActivity(FloatingActivity.class).setup().get();
		assertEquals(page.getString(R.string.floating_off), page.findPreference("floating_state").getSummary());
		SettingsTestUtil.tapPreference(page, "floating_open");
		// The overlay request is recorded on the application's shadow rather than the page's.
		Intent overlay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
		// The data URI names this package, so the system screen opens the permission for this app.
		assertEquals("package:" + page.getPackageName(), overlay.getDataString());
		ShadowSettings.setCanDrawOverlays(true);
		// A fresh page is built because the state summary is read when the page is created.
		page = Robolectric.buildActivity(FloatingActivity.class).setup().get();
		assertEquals(page.getString(R.string.floating_on), page.findPreference("floating_state").getSummary());
	}

	@Test
	public void aboutRatesMailsOpensTheSiteAndShowsTheVersion() throws Exception {
		AboutSettingActivity page = Robolectric.buildActivity(AboutSettingActivity.class).setup().get();
		// The summary must equal the versionName the package manager reports for this package.
		assertEquals(page.getPackageManager().getPackageInfo(page.getPackageName(), 0).versionName,
				page.findPreference("about_version").getSummary());
		SettingsTestUtil.tapPreference(page, "about_rate");
		Intent rate = chosen(shadowOf(page).getNextStartedActivity());
		assertEquals(page.getString(R.string.rate_uri), rate.getDataString());
		SettingsTestUtil.tapPreference(page, "about_mail");
		Intent mail = chosen(shadowOf(page).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(page.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] {"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		SettingsTestUtil.tapPreference(page, "about_drarevan");
		assertEquals(page.getString(R.string.drarevan_uri), chosen(shadowOf(page).getNextStartedActivity()).getDataString());
	}

	@Test
	public void moreAppsListsTheAppsAndATapOpensItsStorePage() {
		MoreAppActivity page = Robolectric.buildActivity(MoreAppActivity.class).setup().get();
		ListView list = page.findViewById(android.R.id.list);
		// Eight apps are listed. Tapping row 2 must open the store page whose id is the
		// more_app_03_pkg string, so row n maps to the string numbered n plus 1.
		assertEquals(8, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent store = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=" + page.getString(R.string.more_app_03_pkg), store.getDataString());
	}

	@Test
	public void buyFullVersionRowOpensTheUpgradePage() throws Exception {
		SettingsTestUtil.resetExpiryManager();
		MainSettings home = Robolectric.buildActivity(MainSettings.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the starts queued by onCreate, so the next read is the one caused by the tap.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the overlay permission screen opened by onCreate
		}
		// The upgrade row must be the BuyFullVersionPreference type, and tapping it must open
		// IabActivity.
		assertTrue(home.findPreference("prefs_iab_key") instanceof BuyFullVersionPreference);
		SettingsTestUtil.tapPreference(home, "prefs_iab_key");
		assertEquals(IabActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
