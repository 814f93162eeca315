/*
 * Sets which quick text set the smiley key uses and whether a long press opens the popup, then
 * presses the smiley and utility keys through the harness. pick() reads the service's private
 * smileyDialog, requires it to be showing, and clicks a row.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.text.InputType;

import com.linpusime_tc.android.teldenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QuickTextTest {
    private static ImeHarness start(String quickTextKey, boolean longPressOpensPopup) {
        android.content.Context c = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putString(c.getString(R.string.settings_key_active_quick_text_key), quickTextKey)
                .putBoolean(c.getString(R.string.settings_key_emoticon_long_press_opens_popup), longPressOpensPopup)
                .commit();
        return new ImeHarness(InputType.TYPE_CLASS_TEXT);
    }

    private static void pick(ImeHarness h, int item) {
        AlertDialog list = ReflectionHelpers.getField(h.ime, "smileyDialog");
        assertTrue(list.isShowing());
        // The row index serves as both the position and the id.
        list.getListView().performItemClick(null, item, item);
        ImeHarness.idle();
    }

    @Test
    public void smileyKeyOffersTheListAndTheUtilityKeyTypesTheDefault() {
        ImeHarness h = start("0077b34d-770f-4083-83e4-081957e06c27", false);
        h.keys(-10);
        pick(h, 1);
        // With the emoticon set the smiley key opens the list and row 1 types ;-). The utility key
        // then types :-) directly.
        assertEquals(";-)", h.text());
        h.keys(-102);
        assertEquals(";-):-)", h.text());
    }

    @Test
    public void theChosenQuickTextKeyIsWhatTheSmileyKeyTypes() {
        ImeHarness h = start("kaomoji", true);
        h.keys(-10);
        // With kaomoji the smiley key types its first entry straight away, with no list.
        assertEquals("^_^", h.text());
        // Any key but the smileys opens its list from the utility key.
        h.keys(-102);
        pick(h, 1);
        assertEquals("^_^\u00af\\_(\u30c4)_/\u00af", h.text());
    }
}
