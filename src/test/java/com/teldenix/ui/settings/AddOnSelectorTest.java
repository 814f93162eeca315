package com.teldenix.ui.settings;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.teldenix.theme.KeyboardThemeFactory;
import com.linpusime_tc.android.teldenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddOnSelectorTest {

    private static ListPreference open(Class<? extends PreferenceActivity> selector, int keyResId) {
        PreferenceActivity activity = Robolectric.buildActivity(selector).setup().get();
        return (ListPreference) activity.findPreference(activity.getString(keyResId));
    }

    @Test
    public void themeSelectorStoresTheChosenThemeWhereTheKeyboardReadsIt() {
        ListPreference themes = open(KeyboardThemeSelector.class, R.string.settings_key_keyboard_theme_key);
        assertEquals(9, themes.getEntryValues().length);
        assertEquals(themes.getContext().getString(R.string.settings_select_keyboard_theme_key_7),
                themes.getEntryValues()[7]);

        themes.setValue(themes.getEntryValues()[7].toString());
        assertEquals(R.style.KeyboardTheme_Pink,
                KeyboardThemeFactory.getCurrentTheme(themes.getContext()).getThemeResId());
    }
}
