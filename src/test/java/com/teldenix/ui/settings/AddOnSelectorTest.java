/*
 * Drives each add-on list preference screen through Robolectric and checks what it offers and
 * where a chosen value lands. open builds a fully set-up selector activity and finds its
 * ListPreference by the same string resource used as the key. stored reads that key back from the
 * default shared preferences, so a passing assertion proves the list writes where other code
 * reads. Entry values are compared element by element and in order.
 */
package com.teldenix.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.teldenix.theme.KeyboardThemeFactory;
import com.linpusime_tc.android.teldenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddOnSelectorTest {

    /**
     * The cast throws ClassCastException if the key names a preference of another type. The result
     * is null if the screen holds no such key.
     */
    private static ListPreference open(Class<? extends PreferenceActivity> selector, int keyResId) {
        PreferenceActivity activity = Robolectric.buildActivity(selector).setup().get();
        return (ListPreference) activity.findPreference(activity.getString(keyResId));
    }

    private static String stored(ListPreference list) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(list.getContext());
        return prefs.getString(list.getKey(), null);
    }

    @Test
    public void themeSelectorStoresTheChosenThemeWhereTheKeyboardReadsIt() {
        ListPreference themes = open(KeyboardThemeSelector.class, R.string.settings_key_keyboard_theme_key);
        assertEquals(9, themes.getEntryValues().length);
        assertEquals("Pink", themes.getEntries()[7]);

        // Index 7 is both the entry shown as Pink and the value passed on, so the theme factory
        // must then map that stored value to the Pink style.
        themes.setValue(themes.getEntryValues()[7].toString());
        assertEquals(R.style.KeyboardTheme_Pink,
                KeyboardThemeFactory.getCurrentTheme(themes.getContext()).getThemeResId());
    }

    @Test
    public void quickTextSelectorListsItsKeysWithoutNone() {
        ListPreference keys = open(QuickTextKeys.class, R.string.settings_key_active_quick_text_key);
        assertArrayEquals(new CharSequence[] {"0077b34d-770f-4083-83e4-081957e06c27", "kaomoji"}, keys.getEntryValues());
        keys.setValue("kaomoji");
        assertEquals("kaomoji", stored(keys));
    }

    @Test
    public void rowAndExtensionSelectorsOfferNoneAndStoreUnderTheirOwnKeys() {
        ListPreference top = open(TopRowSelector.class, R.string.settings_key_ext_kbd_top_row_key);
        ListPreference bottom = open(BottomRowSelector.class, R.string.settings_key_ext_kbd_bottom_row_key);
        ListPreference ext = open(ExtensionKeyboardSelector.class, R.string.settings_key_ext_kbd_ext_ketboard_key);
        // The empty string is the value for the none choice. Storing it, as bottom does below,
        // leaves the key present, so stored returns an empty string rather than null.
        assertArrayEquals(new CharSequence[] {"", "numbers_top_row"}, top.getEntryValues());
        assertArrayEquals(new CharSequence[] {"", "standard_bottom_row"}, bottom.getEntryValues());
        assertArrayEquals(new CharSequence[] {"", "symbols_extension_keyboard"}, ext.getEntryValues());
        top.setValue("numbers_top_row");
        bottom.setValue("");
        assertEquals("numbers_top_row", stored(top));
        assertEquals("", stored(bottom));
    }
}
