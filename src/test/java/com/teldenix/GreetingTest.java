/*
 * Checks the greeting slots from start to finish. A value saved under GreetingInput3, in the
 * preferences file named by R.string.greeting_user_input, shows in slot 3 of mainDialog after key
 * -27, and tapping the slot types it and closes the dialog. The slot's edit button starts
 * CandidateGreetActivity on the slot text. Its OK writes the trimmed text back to the same key,
 * which the next opening shows, and its Cancel leaves the key unchanged. The steps run in order on
 * one harness, so each phase starts from the state the last one left.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.teldenix.keyboards.views.CandidateGreetActivity;
import com.linpusime_tc.android.teldenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GreetingTest {
    @Test
    public void slotIsInsertedAndItsEditIsStoredForTheNextOpening() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        String file = h.ime.getString(R.string.greeting_user_input);
        // commit writes synchronously, so the value is stored before key -27 builds the dialog
        // that reads it.
        h.ime.getSharedPreferences(file, 0).edit().putString("GreetingInput3", "Good morning").commit();

        h.keys(-27);
        TextView slot3 = h.ime.mainDialog.findViewById(R.id.edit_view3);
        assertEquals("Good morning", slot3.getText().toString());
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent; the release alone is enough for the slot to type its text and
        // close the dialog.
        slot3.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        ImeHarness.idle();
        assertEquals("Good morning", h.text());
        assertFalse(h.ime.mainDialog.isShowing());

        // Edit slot 3: the editor opens on the slot's text and its OK keeps the edited text.
        h.keys(-27);
        h.ime.mainDialog.findViewById(R.id.imageButton3).performClick();
        // The edit button starts the editor through the application, so the Intent is taken from
        // the shadow's record of started activities and the activity is built from it by hand.
        Intent edit = shadowOf(h.ime.getApplication()).getNextStartedActivity();
        assertEquals(CandidateGreetActivity.class.getName(), edit.getComponent().getClassName());
        CandidateGreetActivity editor = Robolectric.buildActivity(CandidateGreetActivity.class, edit).setup().get();
        EditText field = editor.findViewById(R.id.edit_view);
        assertEquals("Good morning", field.getText().toString());
        // The trailing spaces check that OK trims: the slot and the preference both read "Good
        // night" afterwards.
        field.setText("Good night  ");
        editor.findViewById(R.id.btnOK).performClick();

        h.keys(-27);
        assertEquals("Good night",
                ((TextView) h.ime.mainDialog.findViewById(R.id.edit_view3)).getText().toString());
        assertEquals("Good night", h.ime.getSharedPreferences(file, 0).getString("GreetingInput3", null));

        // Cancel keeps the slot's text.
        h.ime.mainDialog.findViewById(R.id.imageButton3).performClick();
        editor = Robolectric.buildActivity(CandidateGreetActivity.class,
                shadowOf(h.ime.getApplication()).getNextStartedActivity()).setup().get();
        editor.findViewById(R.id.btnCancel).performClick();
        h.keys(-27);
        assertEquals("Good night", h.ime.getSharedPreferences(file, 0).getString("GreetingInput3", null));
    }
}
