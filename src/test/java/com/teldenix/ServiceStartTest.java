/*
 * Checks that a freshly started input method shows its candidate strip and types on the English
 * keyboard, and that the strip stays visible through a suggestion lookup, a keyboard switch, a
 * rotation, and a hide followed by input on a second editor. The strip is read from the service's
 * candidateContainer field by reflection, so renaming that field breaks these tests.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.linpusime_tc.android.teldenix.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    @Test
    public void typesOnTheEnglishKeyboard() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        assertTrue(strip(h).isShown());
        h.type("hi");
        assertEquals("hi", h.text());
    }

    private static View strip(ImeHarness h) {
        return ReflectionHelpers.getField(h.ime, "candidateContainer");
    }

    @Test
    public void theCandidateStripStaysShown() {
        // Cangjie and Sucheng are turned off so that -99 switches straight to Zhuyin instead of
        // raising a picker of several keyboards.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("keyboard_cangjie", false).putBoolean("keyboard_sucheng", false).commit();
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.type("wor");
        // Allows up to one second of looper time for posted suggestion work before the strip is
        // read; "wor" must bring up World.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(h.ime.getCandidateView().getSuggestions().contains("World"));
        assertTrue(strip(h).isShown());
        h.keys(-99);
        assertEquals(R.string.zhuyin, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
        assertTrue(strip(h).isShown());
        KeyboardWindowTest.rotate(h, Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(strip(h).isShown());
        // The window is hidden, then shown for a second editor.
        h.ime.hideWindow();
        EditText second = new EditText(h.host.get());
        // A default EditorInfo is enough here; the check is only that the strip comes back after
        // hideWindow.
        ImeHarness.startInput(h.ime, second, new EditorInfo());
        assertTrue(strip(h).isShown());
    }
}
