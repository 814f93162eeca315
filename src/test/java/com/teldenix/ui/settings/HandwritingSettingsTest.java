/*
 * Exercises the handwriting settings: a pen colour list preference, two seek-bar pages that store
 * pen size and reaction time, and a page of extended dictionary checkboxes. Each test taps or
 * drags through the real views via Robolectric. It then reads the default shared preferences to
 * check the stored value and, for the colour, the summary shown.
 */
package com.teldenix.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.linpusime_tc.android.teldenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HandwritingSettingsTest {

    @Test
    public void penColourIsChosenFromTheListAndShownAsSummary() {
        HandwritingSetting activity = Robolectric.buildActivity(HandwritingSetting.class).setup().get();
        SettingsTestUtil.tapPreference(activity, "hw_pen_color");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Position 2 with id 2 picks the third colour, which must be stored as #FF0000 and
        // summarised as Red.
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.dismiss(); // the list posts this to a window the host never attaches
        // Runs the posted main-thread work so the list choice and the dismissal have landed before
        // the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("#FF0000", prefs.getString("hw_pen_color", null));
        assertEquals("Red", activity.findPreference("hw_pen_color").getSummary());
    }

    @Test
    public void sliderPagesStorePenSizeAndReactionTime() {
        ActivityController<hwPenSize> pen = Robolectric.buildActivity(hwPenSize.class).setup();
        SeekBar bar = pen.get().findViewById(R.id.seekbar);
        // Progress 7 is labelled as 12, so the label adds 5 to the bar position while the stored
        // pensize stays the raw 7.
        bar.setProgress(7);
        pen.get().onStopTrackingTouch(bar);
        assertEquals("Current value: 12", ((TextView) pen.get().findViewById(R.id.seekbarvalue)).getText().toString());
        // Both values are asserted only after their pages are paused and stop-tracking has run. A
        // page that stopped saving along that path would show up here as 0.
        pen.pause();

        ActivityController<hwReactionTime> reaction = Robolectric.buildActivity(hwReactionTime.class).setup();
        bar = reaction.get().findViewById(R.id.reactionseekbar);
        bar.setProgress(8);
        reaction.get().onStopTrackingTouch(bar);
        reaction.pause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pen.get());
        assertEquals(7, prefs.getInt("pensize", 0));
        assertEquals(8, prefs.getInt("reactiontime", 0));
    }

    @Test
    public void extendedDictionariesAreListedAndChosen() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        CheckBoxPreference idioms = (CheckBoxPreference) activity.findPreference("chengyu");
        assertEquals("Idioms", idioms.getTitle());
        assertTrue(activity.findPreference("diming") != null);
        SettingsTestUtil.tapPreference(activity, "chengyu");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("chengyu", false));
    }
}
