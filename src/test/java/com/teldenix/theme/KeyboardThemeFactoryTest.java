/*
 * Checks, under Robolectric, that the current keyboard theme is resolved from the default shared
 * preferences. When the stored theme id matches none of the nine loaded themes, the lookup falls
 * back to the first theme's style.
 */
package com.teldenix.theme;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.teldenix.addons.AddOnLoader;
import com.linpusime_tc.android.teldenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardThemeFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes the id synchronously with commit, so the very next getCurrentTheme call already sees
     * it.
     */
    private void select(String id) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("settings_key_keyboard_theme_key", id).commit();
    }

    @Test
    public void anUnknownStoredThemeFallsBackToTheFirst() {
        assertEquals(9, AddOnLoader.getKeyboardThemes(context).size());
        assertEquals(R.style.KeyboardTheme, KeyboardThemeFactory.getCurrentTheme(context).getThemeResId());

        select("no_such_theme");
        assertEquals(R.style.KeyboardTheme, KeyboardThemeFactory.getCurrentTheme(context).getThemeResId());
    }
}
