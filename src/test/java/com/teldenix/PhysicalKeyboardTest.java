/*
 * Feeds hardware key events to the input method through onKeyDown and onKeyUp and checks the text
 * that reaches the harness editor. press() mirrors the framework: an event the service does not
 * consume is dispatched to the editor itself, and the main looper is idled after each down and up
 * pair. onKeyboard() switches from English to the one other enabled keyboard and checks its name
 * resource. Other tests cover password fields, picking candidates with a shifted digit, volume
 * keys as cursor keys, and the trial state.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.os.Looper;
import android.view.KeyEvent;

import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A physical keyboard's keys through the service's onKeyDown/onKeyUp. */
@RunWith(RobolectricTestRunner.class)
public class PhysicalKeyboardTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void press(ImeHarness h, int keyCode, int meta) {
        // Both events carry the same meta state, so a shifted key is still shifted on key-up. The
        // times and the repeat count are zero.
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta);
        // A false return means the service did not consume the key, so the editor handles it as a
        // focused view would.
        if (!h.ime.onKeyDown(keyCode, down)) {
            h.editor.dispatchKeyEvent(down);
        }
        KeyEvent up = new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta);
        if (!h.ime.onKeyUp(keyCode, up)) {
            h.editor.dispatchKeyEvent(up);
        }
        ImeHarness.idle();
    }

    /** Only English and the given keyboard enabled; the next-keyboard key moves to it. */
    private static ImeHarness onKeyboard(String id, int nameResId) {
        // commit() writes synchronously, before the harness creates the service that reads these
        // keys.
        prefs().edit().putBoolean("keyboard_zhuyin", false).putBoolean("keyboard_cangjie", false)
                .putBoolean("keyboard_sucheng", false).putBoolean(id, true).commit();
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.keys(-97);
        // This fails early if the switch reached some other keyboard, so later checks never run
        // against the wrong one.
        assertEquals(nameResId, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
        return h;
    }

    @Test
    public void keysAreTypedIntoTheEditor() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.host.windowFocusChanged(true);
        press(h, KeyEvent.KEYCODE_H, 0);
        press(h, KeyEvent.KEYCODE_I, 0);
        press(h, KeyEvent.KEYCODE_2, 0);
        assertEquals("hi2", h.text());
    }

    @Test
    public void typedKeysAreNotLogged() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        h.host.windowFocusChanged(true);
        // The log is cleared so that only this test's entries are scanned.
        ShadowLog.clear();
        press(h, KeyEvent.KEYCODE_Q, 0);
        press(h, KeyEvent.KEYCODE_Z, 0);
        assertEquals("qz", h.text());
        // and soft keys of a keyboard without an input handler
        ImeHarness greek = onKeyboard("keyboard_greece", R.string.greece);
        greek.type("λ");
        assertEquals("λ", greek.text());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches a log message with "=" followed by one of the typed characters or by 113 or
            // 122, which are the char values of 'q' and 'z'. \b keeps longer numbers from
            // matching.
            assertFalse(item.msg, item.msg.matches(".*=([qzλ]|113|122)\\b.*"));
        }
    }

    @Test
    public void greekLettersAndTonos() {
        ImeHarness h = onKeyboard("keyboard_greece", R.string.greece);
        press(h, KeyEvent.KEYCODE_L, 0);
        press(h, KeyEvent.KEYCODE_SEMICOLON, 0);
        press(h, KeyEvent.KEYCODE_V, 0);
        // On the Greek keyboard L gives λ, and semicolon then V gives ώ: the tonos goes onto the
        // next letter.
        assertEquals("λώ", h.text());
    }

    @Test
    public void shiftDigitPicksACandidate() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.type("th");
        // Suggestions come after a delay, so the looper is moved on a second before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(h.ime.hasSuggestions());
        // Shift+2 picks the second candidate (the first is the word as typed) instead of typing '@'.
        press(h, KeyEvent.KEYCODE_2, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
        // Only the shape of the result is checked: the word starts capitalised, something longer
        // than the two typed letters was committed, and no '@' was typed.
        assertTrue(h.text(), h.text().startsWith("Th") && h.text().trim().length() > 2 && !h.text().contains("@"));
    }

    @Test
    public void volumeKeysMoveTheCursorOnlyWhenSet() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.host.windowFocusChanged(true);
        List<Integer> sent = ServiceTypingTest.keysReaching(h.editor);
        // Before the preference is set, the volume key is not consumed and is left to the system.
        assertFalse(h.ime.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        prefs().edit().putBoolean("use_volume_key_for_left_right", true).commit();
        press(h, KeyEvent.KEYCODE_VOLUME_UP, 0);
        press(h, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        // keysReaching records the key codes the editor receives. Volume up and then down become
        // left and right arrows, in that order.
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT), sent);
    }

    @Test
    public void expiredTrialLetsPhysicalKeysPassUntouched() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        // The static trial state is changed for this test only and set back to 1 in finally, so
        // later tests in the same process never see 2.
        AnyApplication.trialState = 2;
        try {
            assertFalse(h.ime.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
            assertEquals("", h.text());
        } finally {
            AnyApplication.trialState = 1;
        }
    }
}
