/*
 * Checks that choosing another keyboard theme in preferences rebuilds the candidate strip with new
 * colours. The strip is read from the service's candidateView field by reflection, before and
 * after the change. assertNotSame proves that a new view replaced the old one rather than the old
 * one being recoloured, and normalColor is read from its private text colour field.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;

import com.linpusime_tc.android.teldenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThemeChangeTest {
    private static View strip(ImeHarness h) {
        return ReflectionHelpers.getField(h.ime, "candidateView");
    }

    @Test
    public void choosingAThemeRecolorsTheCandidateStrip() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        View before = strip(h);
        assertEquals(0xFF535353, ((ColorDrawable) before.getBackground()).getColor());
        assertEquals(Color.WHITE, (int) ReflectionHelpers.<Integer>getField(before, "normalColor"));

        PreferenceManager.getDefaultSharedPreferences(h.ime).edit().putString(
                "settings_key_keyboard_theme_key", h.ime.getString(R.string.settings_select_keyboard_theme_key_7)).commit();
        // Drains the main looper so any work posted in response to the preference change has run
        // before the strip is read again.
        ImeHarness.idle();
        View after = strip(h);
        assertNotSame(before, after);
        assertEquals(Color.rgb(241, 164, 166), ((ColorDrawable) after.getBackground()).getColor());
        assertEquals(0xFF800030, (int) ReflectionHelpers.<Integer>getField(after, "normalColor"));
    }
}
