/*
 * Sends special key codes to the input method through the harness's keys() and the service's
 * onKeyDown and onPress. It then checks the input view state, the current keyboard, feedback
 * settings, the editor's text and selection, the clipboard and toasts. Each test builds its own
 * harness over a text or phone field. Keyboard checks read the name resource of the static current
 * keyboard, and private service fields are read by reflection.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;

import com.linpusime_tc.android.teldenix.R;
import com.teldenix.keyboards.AnyKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Modifier, mode, keyboard-switch, feedback and clipboard keys through the service's onKey/onPress. */
@RunWith(RobolectricTestRunner.class)
public class ServiceKeysTest {

    @Test
    public void capsLockKeyShiftsTheKeyboard() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        // Caps Lock arrives as a hardware key event, not as a soft key code.
        h.ime.onKeyDown(KeyEvent.KEYCODE_CAPS_LOCK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAPS_LOCK));
        assertTrue(h.ime.getInputView().isShifted());
    }

    @Test
    public void controlKeyTurnsControlOnAndOff() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.keys(-11);
        assertTrue(h.ime.getInputView().isControl());
        // The same code toggles: the first press sets control and the second clears it.
        h.keys(-11);
        assertFalse(h.ime.getInputView().isControl());
    }

    @Test
    public void nextKeyboardAndNextLanguageKeys() {
        ShadowSettings.setCanDrawOverlays(true);
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.keys(-97);
        assertEquals(R.string.zhuyin, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
        h.keys(-96);
        assertEquals(R.string.eng_keyboard, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
        // Leaving Zhuyin through the picker, the language key goes back to it, and then to English.
        h.keys(-97, -98);
        // The picker's first item is English, as the next assertion shows.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(R.string.eng_keyboard, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
        h.keys(-15);
        assertEquals(R.string.zhuyin, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
        h.keys(-15);
        assertEquals(R.string.eng_keyboard, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
    }

    @Test
    public void pressFeedbackFollowsPreferencesAndRinger() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_key_vibrate_on_key_press_duration), "30")
                .putBoolean(app.getString(R.string.settings_key_sound_on), true).commit();
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.ime.onPress('a');
        // onPress alone triggers the feedback, and the vibration uses the 30 ms read from the
        // string preference.
        assertEquals(30, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertFalse((Boolean) ReflectionHelpers.getField(h.ime, "silentMode"));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Changing the ringer alone is not enough: the change broadcast must be sent, and idle()
        // must deliver it, before silentMode is updated.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        ImeHarness.idle();
        assertTrue((Boolean) ReflectionHelpers.getField(h.ime, "silentMode"));
    }

    @Test
    public void pasteCutCopyAndSelectAll() {
        Context app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "pasted"));
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.keys(-12);
        assertEquals("pasted", h.text());
        h.keys(1016);
        assertEquals(0, h.editor.getSelectionStart());
        // After -12 the clip is in the text, and after 1016 all six characters are selected.
        assertEquals(6, h.editor.getSelectionEnd());
        h.keys(-1017);
        assertEquals("", h.text());
        h.keys(1018);
        // After -1017 the characters are gone, and after 1018 they are back, so -1017 put them on
        // the clipboard.
        assertEquals("pasted", h.text());
    }

    // Real text measurement, so the arrows move the cursor by one character.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selectionToggleCopiesOnTheSecondPress() {
        Context app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.host.windowFocusChanged(true);
        h.type("green apple");
        h.keys(1022, -20, -20, -20, -20, -20);
        // The first toggle starts a selection, and the five arrow presses move its end from 11
        // back to 6, so the range covers "apple".
        assertEquals(6, h.editor.getSelectionEnd());
        h.keys(1022);
        // The second press of the toggle copies the selected range.
        assertEquals("apple", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void keyWithNoHandlerOnAEuropeanKeyboardIsSentAsAChar() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("keyboard_zhuyin", false).putBoolean("keyboard_cangjie", false)
                .putBoolean("keyboard_sucheng", false).putBoolean("keyboard_UK", true).commit();
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.keys(-97);
        assertEquals(R.string.UK, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
        h.keys('£', 'x');
        // With no input handler on UK, both codes reach the editor as characters.
        assertEquals("£x", h.text());
    }

    @Test
    public void phoneFieldsRefuseTheLanguageKey() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_PHONE);
        AnyKeyboard before = AnySoftKeyboard.getKeyboard();
        h.keys(-15);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_switch), ShadowToast.getTextOfLatestToast());
        // On a phone field the language key shows the not_switch toast and leaves the very same
        // keyboard object in place.
        assertEquals(before, AnySoftKeyboard.getKeyboard());
    }
}
