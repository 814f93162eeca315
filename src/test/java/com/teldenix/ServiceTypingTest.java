/*
 * Drives the input method through its own key handling and checks start-up, the keyboard mode
 * chosen for each field type, and the editing keys. Each test builds its own harness for a given
 * input type. keysReaching attaches a listener to the harness's editor so tests can see which
 * codes the service sends as key events rather than committing them as text. Start-up work that
 * finishes asynchronously is awaited by polling a static flag.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Start, input types and typing through the service's own onKey. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTypingTest {
    @Test
    public void startInstallsTheDatabaseAndRegistersReceivers() throws Exception {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        // Polls the static flag up to 200 times at 50 ms intervals, about ten seconds; the assert
        // after the loop reports a timeout.
        for (int i = 0; i < 200 && !AnySoftKeyboard.dataLoaded; i++) {
            Thread.sleep(50);
        }
        assertTrue(AnySoftKeyboard.dataLoaded);
        File db = RuntimeEnvironment.getApplication().getDatabasePath(AnyApplication.DATABASE_NAME);
        // Existence alone is not enough; an empty file would mean nothing was written into it.
        assertTrue(db.exists() && db.length() > 0);
        // Exactly two receivers must be registered on the application, so any further registration
        // at start changes this count.
        assertEquals(2, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        assertNotNull(h.ime.getInputView());
        assertTrue(h.ime.getInputView().isShown());
    }

    @Test
    public void keyboardModeFollowsTheInputType() {
        // A fresh install: the locale picks the letters on each start, the field keeps its mode.
        ImeHarness text = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        // Plain text keeps suggestions on, while the email and URI variations turn them off.
        assertTrue(text.ime.isSuggestionsEnabled());
        ImeHarness mail = new ImeHarness(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        assertFalse(mail.ime.isSuggestionsEnabled());
        assertFalse(new ImeHarness(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI).ime.isSuggestionsEnabled());
        new ImeHarness(InputType.TYPE_CLASS_PHONE);
        // A phone field opens the symbols keyboard, and the next plain text start returns to
        // English, so the mode is not carried over from the previous field.
        assertEquals(R.string.symbols_keyboard, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
        new ImeHarness(InputType.TYPE_CLASS_TEXT);
        assertEquals(R.string.eng_keyboard, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
    }

    /** The key codes that reach the editor as key events (what it does with them is the host's part). */
    static List<Integer> keysReaching(EditText editor) {
        // The list fills as events arrive, so callers read it after typing. Only ACTION_DOWN is
        // recorded, so each key counts once, and returning false leaves the event to the editor's
        // normal handling.
        List<Integer> codes = new ArrayList<>();
        editor.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                codes.add(keyCode);
            }
            return false;
        });
        return codes;
    }

    @Test
    public void enterAndTab() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The host window is given focus first so the editor can receive the key events the
        // service dispatches.
        h.host.windowFocusChanged(true);
        List<Integer> sent = keysReaching(h.editor);
        h.type("a ").keys(10).type("b");
        // Trace: "a " is capitalised to "A ", code 10 adds a newline and also sends ENTER, and "b"
        // after the newline stays lower case; code 9 then sends only a TAB event.
        assertEquals("A \nb", h.text());
        h.keys(9);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_TAB), sent);
    }

    @Test
    public void arrowsHomeAndEndReachTheEditor() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.host.windowFocusChanged(true);
        List<Integer> sent = keysReaching(h.editor);
        // The six codes -20 to -25 must arrive in order as left, right, up, down, home and end key
        // events.
        h.keys(-20, -21, -22, -23, -24, -25);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_MOVE_END), sent);
    }

    @Test
    public void backspaceDeletesOneCharShiftBackspaceAWord() {
        // Set before the harness is built, so the service reads it at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("shift_backspace_deletes_word", true).commit();
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.type("one two").keys(-5);
        // Trace: "one two" is capitalised to "One two", and -5 removes one character to give "One
        // tw"; the pair -1, -5 then removes the rest of the word being composed, leaving "One ".
        assertEquals("One tw", h.text());
        h.keys(-1, -5);
        assertEquals("One ", h.text());
        // Committed words: the separator before a word stays.
        h.type("two three ").keys(-1, -5);
        // Trace: "One two three " loses only its trailing space to the pair. The following single
        // -5 removes "three" whole and keeps the space before it.
        assertEquals("One two three", h.text());
        h.keys(-5);
        assertEquals("One two ", h.text());
    }

    @Test
    public void forwardDeleteAndClearField() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.type("abc");
        h.editor.setSelection(1);
        // With the cursor after "a", -1015 removes the character after it, "b"; lower-casing
        // ignores any capital applied to the first letter. -13 then empties the field.
        h.keys(-1015);
        assertEquals("ac", h.text().toLowerCase());
        h.keys(-13);
        assertEquals("", h.text());
    }
}
