/*
 * Covers the keyboard settings page: the size list, the theme list with its buy markers, and the
 * trial and purchase dialogs for paid themes. It also covers the time-up dialog that the keyboard
 * itself raises. prefs is the named preferences file holding trial flags and times, while defaults
 * is the default shared preferences holding the chosen theme. Dialogs are found as the latest one
 * shown, so helpers dismiss each list before the next is opened and idle the main looper after
 * every tap.
 */
package com.teldenix.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.linpusime_tc.android.teldenix.R;
import com.teldenix.ImeHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingTest {
	private static final String THEME = "settings_key_keyboard_theme_key";
	private Context context;
	private SharedPreferences prefs;
	private SharedPreferences defaults;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("com.linpusime_tc.android.teldenix_preferences", Context.MODE_PRIVATE);
		defaults = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Opens the theme list and taps one of its rows. */
	private static void tapTheme(KeyboardSetting activity, int row) {
		// Opens the list afresh each time so the rows reflect the current trial and purchase
		// state.
		SettingsTestUtil.tapPreference(activity, THEME);
		ListView list = latest().getListView();
		ListAdapter themes = list.getAdapter();
		// getView builds a new row view and performClick fires that row's own listener, which is
		// what applies the choice, rather than the list's item click.
		themes.getView(row, null, list).performClick();
		idle();
	}

	private static boolean buyMarkerShown(KeyboardSetting activity, int row) {
		SettingsTestUtil.tapPreference(activity, THEME);
		ListView list = latest().getListView();
		// Reopening the list rebuilds the row, so themeBuy's visibility reflects the current
		// state; the list is then dismissed so the next lookup finds a new dialog.
		boolean shown = list.getAdapter().getView(row, null, list).findViewById(R.id.themeBuy).getVisibility() == View.VISIBLE;
		latest().dismiss();
		idle();
		return shown;
	}

	@Test
	public void sizeListIsStoredAndThemeListMarksThePaidThemes() {
		KeyboardSetting activity = Robolectric.buildActivity(KeyboardSetting.class).setup().get();
		idle();
		SettingsTestUtil.tapPreference(activity, "keyboard_size");
		// Item 2 stores "4" with the summary Large, so stored values do not equal row positions.
		latest().getListView().performItemClick(null, 2, 2);
		latest().dismiss();
		idle();
		assertEquals("4", defaults.getString("keyboard_size", null));
		assertEquals("Large", activity.findPreference("keyboard_size").getSummary());

		SettingsTestUtil.tapPreference(activity, THEME);
		ListView list = latest().getListView();
		assertEquals(9, list.getAdapter().getCount());
		latest().dismiss();
		for (int row = 0; row < 9; row++) {
			// With nothing bought or tried, row 1 and rows 4 to 8 are paid, and rows 0, 2 and 3
			// are free.
			boolean paid = row == 1 || row >= 4;
			assertEquals("row " + row, paid, buyMarkerShown(activity, row));
		}
		// A free row is applied at once.
		tapTheme(activity, 2);
		assertEquals(context.getString(R.string.settings_select_keyboard_theme_key_2), defaults.getString(THEME, null));
	}

	@Test
	public void theKeyboardsThemeButtonOpensTheThemeListOnce() {
		// The extra marks an entry from the keyboard's theme button, which opens the theme list
		// immediately.
		Intent fromKeyboard = new Intent(context, KeyboardSetting.class).putExtra("Fromtopicbutton", 1);
		ActivityController<KeyboardSetting> controller = Robolectric.buildActivity(KeyboardSetting.class, fromKeyboard).setup();
		idle();
		assertEquals(9, latest().getListView().getAdapter().getCount());
		// The user closes the list, leaves the page and comes back: the list stays closed.
		latest().dismiss();
		controller.pause().resume();
		idle();
		// Still only one shown dialog after pause and resume means that resuming does not reopen
		// the list.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aPaidThemeOffersOneFreeTrialThenOnlyAPurchaseWhichIsRefused() {
		KeyboardSetting activity = Robolectric.buildActivity(KeyboardSetting.class).setup().get();
		idle();
		tapTheme(activity, 1);
		AlertDialog offer = latest();
		assertEquals(context.getString(R.string.trial_dialog_first_free), shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(context.getString(R.string.settings_select_keyboard_theme_key), defaults.getString(THEME, null));
		assertTrue(prefs.getBoolean(context.getString(R.string.keyboard_black_trail_flag), false));
		// Times are compared as yyyyMMddhhmm numbers. A difference under 100 leaves the day and
		// hour digits untouched, so the trial stamp was just written.
		long now = Long.parseLong(new SimpleDateFormat("yyyyMMddhhmm").format(new Date()));
		assertTrue(now - prefs.getLong(context.getString(R.string.keyboard_black_time), 0) < 100);
		// firstfreeuse_1 is the flag for row 1; false means its single trial is spent, and the buy
		// marker stays hidden while the trial runs.
		assertFalse(prefs.getBoolean("firstfreeuse_1", true));
		assertFalse(buyMarkerShown(activity, 1));

		// The trial has ended: the next visit puts the default theme back and reopens the page.
		prefs.edit().putLong(context.getString(R.string.keyboard_black_time), now - 30000).commit();
		KeyboardSetting again = Robolectric.buildActivity(KeyboardSetting.class).setup().get();
		idle();
		assertEquals(context.getString(R.string.settings_default_keyboard_theme_key), defaults.getString(THEME, null));
		assertFalse(prefs.getBoolean(context.getString(R.string.keyboard_black_trail_flag), true));
		assertEquals(KeyboardSetting.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// On an ended trial the page restores the default theme, clears the trial flag, restarts
		// itself and finishes.
		assertTrue(again.isFinishing());

		// The used trial is not offered again: only a purchase, which the store refuses.
		KeyboardSetting third = Robolectric.buildActivity(KeyboardSetting.class).setup().get();
		idle();
		tapTheme(third, 1);
		AlertDialog buy = latest();
		assertNotSame(offer, buy);
		assertEquals(context.getString(R.string.check_buy), shadowOf(buy).getTitle().toString());
		buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The purchase is refused under test, so tck_themes stays false, the default theme stays,
		// and the marker shows again.
		assertFalse(prefs.getBoolean("tck_themes", false));
		assertEquals(context.getString(R.string.settings_default_keyboard_theme_key), defaults.getString(THEME, null));
		assertTrue(buyMarkerShown(third, 1));
	}

	@Test
	public void theKeyboardShowsTheTimeUpDialogThatPutsTheDefaultThemeBack() {
		// The harness brings up the keyboard service; onWindowShown below is where the expired
		// leather-theme time leads to the dialog.
		ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
		long now = Long.parseLong(new SimpleDateFormat("yyyyMMddhhmm").format(new Date()));
		defaults.edit().putString(THEME, context.getString(R.string.settings_select_keyboard_theme_key_3)).commit();
		prefs.edit().putLong(context.getString(R.string.keyboard_leather_time), now - 30000).commit();
		ImeHarness.idle();
		// Recorded first so the check below proves onWindowShown raised a new dialog rather than
		// one left from earlier.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		h.ime.onWindowShown();
		AlertDialog timeUp = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, timeUp);
		assertTrue(timeUp.isShowing());
		timeUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ImeHarness.idle();
		assertEquals(context.getString(R.string.settings_default_keyboard_theme_key), defaults.getString(THEME, null));
	}
}
