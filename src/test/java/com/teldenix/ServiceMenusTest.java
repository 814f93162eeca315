/*
 * Robolectric tests that build an input-method harness on a plain text field, feed one service key
 * code, and then check the dialog raised, the activity started, the text committed or the
 * preference written. Overlay drawing is granted before every test. Started activities are read
 * back from the application shadow's queue, so each nextStarted call consumes the oldest intent
 * not yet read.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;

import com.linpusime_tc.android.teldenix.R;
import com.teldenix.ui.settings.KeyboardSetting;
import com.teldenix.ui.settings.MainSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The options menu, the voice, market and custom-text keys, the toggles and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class ServiceMenusTest {
    /**
     * Every test writes and reads preferences and strings through this one application context,
     * and values are committed before a harness is built so the service sees them at start.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so a Settings.canDrawOverlays check made while the service shows a
     * dialog returns true.
     */
    @Before
    public void overlaysAllowed() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Pops the oldest started activity intent not yet read, or null when none was started; the
     * market test guards that case with assertNotNull.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void optionsMenuOpensSettingsKeyboardSettingsAndThePicker() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        // Code -100 must raise a list dialog with exactly three items.
        h.keys(-100);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, menu.getListView().getCount());
        // Item 0 must start MainSettings with the int extra "key" equal to 1; the default 0 passed
        // to getIntExtra makes a missing extra fail.
        shadowOf(menu).clickOnItem(0);
        Intent settings = nextStarted();
        assertEquals(MainSettings.class.getName(), settings.getComponent().getClassName());
        assertEquals(1, settings.getIntExtra("key", 0));
        // A fresh menu is raised and the latest dialog read again, so the click on item 1 goes to
        // the new menu and not the first one.
        h.keys(-100);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(KeyboardSetting.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void voiceKeyOffersTheMissingVoicePack() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.keys(-4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The prompt is identified by its title alone, compared with the string resource rather
        // than a literal.
        assertEquals(app.getString(R.string.voice_input_not_installed_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void appMarketKeyOpensTheMarket() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.keys(-30);
        Intent market = nextStarted();
        assertNotNull(market);
        // Either form passes: an intent with the APP_MARKET category, or one whose data URI
        // contains "market"; the intent's string is the failure message.
        assertTrue(market.toString(), market.hasCategory("android.intent.category.APP_MARKET")
                || String.valueOf(market.getData()).contains("market"));
    }

    @Test
    public void customKeyTypesTheConfiguredText() {
        // Committed, not applied, so the value is stored before the harness starts the service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("custom_key_text", "hello").commit();
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.keys(-9);
        // The exact match means the configured string is committed as given, with no capital or
        // trailing space added.
        assertEquals("hello", h.text());
    }

    @Test
    public void traditionalSimplifiedAndDictionaryToggles() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        // Code 15 flips tctosc on each press; the opposite defaults given to getBoolean make an
        // unwritten key fail both checks.
        h.keys(15);
        assertTrue(prefs.getBoolean("tctosc", false));
        h.keys(15);
        assertFalse(prefs.getBoolean("tctosc", true));
        // The default true means this passes only if -7 actually writes DictionaryOnOff as false.
        h.keys(-7);
        assertFalse(prefs.getBoolean("DictionaryOnOff", true));
    }

    @Test
    public void ratePromptOnTheFifteenthSession() throws Exception {
        SharedPreferences rate = app.getSharedPreferences("RateAppInfos", 0);
        // Time starts at 14, and the new harness counts one more session, bringing it to 15, where
        // the prompt is expected.
        rate.edit().putInt("Time", 14).commit();
        new ImeHarness(InputType.TYPE_CLASS_TEXT);
        // the rate thread counts the session, then posts the prompt to the main thread
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(50);
            ImeHarness.idle();
        }
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt has three items; clicking item 2 must store DontRate as true in RateAppInfos.
        assertEquals(3, prompt.getListView().getCount());
        shadowOf(prompt).clickOnItem(2);
        assertTrue(rate.getBoolean("DontRate", false));
    }
}
