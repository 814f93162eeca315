/*
 * Checks the trial period that ExpiryManager keeps in the app's default preferences file. The
 * singleton is cleared before each test so that getInstance builds a new manager, which records an
 * installation time under sp_expiry_installation. Tests then move that time back 31 days, past the
 * 30-day limit, or set an expiry type, and read isExpired. One test also starts the keyboard to
 * see the trial turn Zhuyin tracing on or off.
 */
package com.teldenix.expiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpiryManagerTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void freshInstall() {
        // Cleared so each test starts as a new install; the static field would otherwise keep the
        // manager from an earlier test.
        ExpiryManager.instance = null;
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("com.linpusime_tc.android.teldenix_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void newInstallIsInTrialAndExpiresAfterThirtyDays() {
        ExpiryManager manager = ExpiryManager.getInstance(context);
        assertTrue(prefs.contains("sp_expiry_installation"));
        assertFalse(manager.isExpired());
        // 31 days in milliseconds is 31 × 86,400,000 = 2,678,400,000, which is above the int
        // maximum, so the L suffix keeps the product in long arithmetic.
        prefs.edit().putLong("sp_expiry_installation", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000).commit();
        assertTrue(manager.isExpired());
    }

    /** The keyboard turns Zhuyin tracing off on the Zhuyin keyboard once the trial has expired. */
    @Test
    public void zhuyinTraceFollowsTheTrial() {
        ExpiryManager manager = ExpiryManager.getInstance(context);
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("zhuyin_trace_input", true).putBoolean("keyboard_zhuyin", true).commit();
        // The same steps run with the trial active and then expired. The harness is built after
        // the date change, Zhuyin is selected, and onStartInputView is called again so the start
        // sees the Zhuyin keyboard.
        for (boolean expired : new boolean[] {false, true}) {
            if (expired) {
                prefs.edit().putLong("sp_expiry_installation", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000).commit();
            }
            com.teldenix.ImeHarness h = new com.teldenix.ImeHarness(android.text.InputType.TYPE_CLASS_TEXT);
            com.teldenix.AnySoftKeyboard.getKeyboardManager().selectKeyboard(h.info, "keyboard_zhuyin");
            h.ime.onStartInputView(h.info, true);
            assertEquals(expired, manager.isExpired());
            assertEquals(!expired, com.linpusime_tc.android.teldenix.AnyApplication.zhuyinTraceInput);
        }
    }

    @Test
    public void expiredTypeIsExpiredAtOnce() {
        ExpiryManager manager = ExpiryManager.getInstance(context);
        // Type 2 makes isExpired true even though the installation time was only just recorded.
        manager.setExpiryType(2);
        assertTrue(manager.isExpired());
    }
}
