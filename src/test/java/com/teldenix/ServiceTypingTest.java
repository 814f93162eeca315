package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.widget.EditText;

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
        for (int i = 0; i < 200 && !AnySoftKeyboard.dataLoaded; i++) {
            Thread.sleep(50);
        }
        assertTrue(AnySoftKeyboard.dataLoaded);
        File db = RuntimeEnvironment.getApplication().getDatabasePath(AnyApplication.DATABASE_NAME);
        assertTrue(db.exists() && db.length() > 0);
        assertEquals(2, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        assertNotNull(h.ime.getInputView());
        assertTrue(h.ime.getInputView().isShown() || h.ime.getInputView().getParent() != null);
    }

    @Test
    public void keyboardModeFollowsTheInputType() {
        // As once the user has picked a keyboard: the locale no longer chooses one on each start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("shouldCheckSystemLang", false).commit();
        ImeHarness text = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        assertTrue(text.ime.isSuggestionsEnabled());
        ImeHarness mail = new ImeHarness(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        assertFalse(mail.ime.isSuggestionsEnabled());
        new ImeHarness(InputType.TYPE_CLASS_PHONE);
        assertEquals(R.string.symbols_keyboard, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
        new ImeHarness(InputType.TYPE_CLASS_TEXT);
        assertEquals(R.string.eng_keyboard, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
    }

    @Test
    public void typesLettersAndDigits() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.type("ab1 2");
        assertEquals("ab1 2", h.text());
    }

    @Test
    public void enterAndTab() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        h.type("a").keys(10).type("b").keys(9);
        assertEquals("a\nb\t", h.text());
    }

    @Test
    public void arrowsHomeAndEndMoveTheCursor() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.type("abc").keys(-20);
        assertEquals(2, h.editor.getSelectionStart());
        h.keys(-24);
        assertEquals(0, h.editor.getSelectionStart());
        h.keys(-21);
        assertEquals(1, h.editor.getSelectionStart());
        h.keys(-25);
        assertEquals(3, h.editor.getSelectionStart());
    }

    @Test
    public void backspaceDeletesOneCharShiftBackspaceAWord() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("shift_backspace_deletes_word", true).commit();
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.type("one two").keys(-5);
        assertEquals("One tw", h.text());
        h.keys(-1, -5);
        assertEquals("One ", h.text());
    }

    @Test
    public void forwardDeleteAndClearField() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.type("abc").keys(-20, -1015);
        assertEquals("ab", h.text());
        h.keys(-13);
        assertEquals("", h.text());
    }
}
