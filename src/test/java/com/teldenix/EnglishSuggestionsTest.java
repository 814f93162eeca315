/*
 * Each check builds an ImeHarness over an editor holding some text, sends keys or taps, then reads
 * the candidate strip after idling the looper. Preferences are written before building the harness
 * that should see them. Several checks depend on the shipped English word list and prediction
 * data, e.g. "help" for "hel" and "morning", "night", "luck" after "good".
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.provider.UserDictionary;
import android.text.InputType;
import android.view.inputmethod.BaseInputConnection;

import com.teldenix.keyboards.views.CandidateView;
import com.welrolix.dictionaries.TestUserDictionaryProvider;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** English suggestions, learning and next-word predictions, through keys sent to the service. */
@RunWith(RobolectricTestRunner.class)
public class EnglishSuggestionsTest {
    /** The candidate strip once the service's delayed updates have run. */
    private static List<CharSequence> strip(ImeHarness h) {
        // Every strip read advances the main looper one second, so posted and delayed suggestion
        // updates have run first.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return h.ime.getCandidateView().getSuggestions();
    }

    private static ImeHarness after(String text) {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.editor.setText(text);
        // The cursor is placed at the end, so typed keys append.
        h.editor.setSelection(text.length());
        return h;
    }

    private static void pref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(key, value).commit();
    }

    /** Taps the word on the candidate strip. */
    private static void pick(ImeHarness h, String word) {
        List<CharSequence> s = strip(h);
        // The strip is the failure message, which shows what was offered instead.
        assertTrue(s.toString(), s.contains(word));
        KeyboardWindowTest.tapStripItem(h, s.indexOf(word));
    }

    @Test
    public void typedWordComesFirstAndAPickedSuggestionIsCommitted() {
        ImeHarness h = after("we do ");
        h.type("hel");
        // The typed text itself is the first entry.
        assertEquals("hel", strip(h).get(0).toString());
        pick(h, "help");
        h.type("go");
        // A picked word is committed with a space after it: "help " then "go".
        assertEquals("we do help go", h.text());
    }

    @Test
    public void spaceCommitsTheHighlightedCorrection() {
        pref("en_space_submission", true);
        ImeHarness h = after("we do ");
        h.type("hel");
        strip(h);
        // The strip highlights its correction as it draws.
        CandidateView strip = h.ime.getCandidateView();
        strip.layout(0, 0, 480, 60);
        strip.draw(new Canvas(Bitmap.createBitmap(480, 60, Bitmap.Config.ARGB_8888)));
        h.keys(' ');
        assertEquals("we do help ", h.text());
        // A word the list doesn't hold is listed with its correction, which space commits.
        h.type("teh");
        // "teh" is not held and no word starts with it, and it differs from "the" by one swap of
        // neighbours, so the strip holds exactly the typed word and its correction.
        assertEquals("[teh, the]", strip(h).toString());
        strip.draw(new Canvas(Bitmap.createBitmap(480, 60, Bitmap.Config.ARGB_8888)));
        h.keys(' ');
        assertEquals("we do help the ", h.text());
    }

    @Test
    public void capitalisedTypingGivesCapitalisedSuggestions() {
        ImeHarness h = after("we do ");
        // The keys -1 and 'H' start the word with a capital; the typed entry and the suggestions
        // keep it: "Hel", "Help".
        h.keys(-1, 'H');
        h.type("el");
        List<CharSequence> s = strip(h);
        assertEquals("Hel", s.get(0).toString());
        assertTrue(s.toString(), s.contains("Help"));
    }

    @Test
    public void movingTheCursorOntoAWordRestartsComposingOnIt() {
        ImeHarness h = after("we do hello world");
        h.editor.setSelection(8);
        // The cursor moves from 17 to 8, inside "hello" (6 to 11); candidates -1, -1 mean no
        // composing region before the move.
        h.ime.onUpdateSelection(17, 17, 8, 8, -1, -1);
        assertEquals("hello", strip(h).get(0).toString());
        // The composing span now covers the whole word, 6 to 11.
        assertEquals(6, BaseInputConnection.getComposingSpanStart(h.editor.getText()));
        assertEquals(11, BaseInputConnection.getComposingSpanEnd(h.editor.getText()));

        pref("settings_key_allow_suggestions_restart", false);
        // A new harness, so the preference written just above is in place when it starts.
        ImeHarness off = after("we do hello world");
        off.editor.setSelection(8);
        off.ime.onUpdateSelection(17, 17, 8, 8, -1, -1);
        strip(off);
        // getComposingSpanStart gives -1 when there is no composing span.
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(off.editor.getText()));
    }

    @Test
    public void aWordKeptAsTypedIsLearntAndSuggestedLater() {
        // Registers the test provider under the user dictionary authority, so the provider store
        // can be read and the word ends up there.
        Robolectric.setupContentProvider(TestUserDictionaryProvider.class, UserDictionary.AUTHORITY);
        ImeHarness h = after("we do ");
        h.type("zorbly");
        pick(h, "zorbly");
        h.type("zorbly");
        pick(h, "zorbly");
        // Each pick of the typed word commits it with a space.
        assertEquals("we do zorbly zorbly ", h.text());
        Cursor words = h.ime.getContentResolver().query(UserDictionary.Words.CONTENT_URI,
                new String[] {UserDictionary.Words.WORD}, null, null, null);
        assertTrue(words.moveToFirst());
        assertEquals("zorbly", words.getString(0));
        words.close();

        // A new harness reads the word back from the provider, so "zor" offers "zorbly".
        ImeHarness later = after("we do ");
        later.type("zor");
        assertTrue(strip(later).contains("zorbly"));
    }

    @Test
    public void aCommittedWordBringsNextWordPredictions() {
        ImeHarness h = after("we do ");
        h.type("good");
        h.keys(' ');
        // After a word and a space, the strip holds only the predictions, in this order, with no
        // typed entry.
        assertEquals(List.of("morning", "night", "luck"), strip(h));
        pick(h, "night");
        h.type("go");
        assertEquals("we do good night go", h.text());
    }

    @Test
    public void aPickedPredictionIsOfferedFirstNextTime() {
        ImeHarness h = after("we do ");
        h.type("goo");
        pick(h, "good");
        // "good" is picked from the suggestions and "night" from the predictions that follow it,
        // without typing a space.
        pick(h, "night");
        h.type("goo");
        pick(h, "good");
        // The prediction picked before now comes first; the others keep their order.
        assertEquals(List.of("night", "morning", "luck"), strip(h));
    }

    @Test
    public void noSuggestionsInPasswordUriAndEmailFields() {
        // Each variation is combined with TYPE_CLASS_TEXT.
        for (int variation : new int[] {InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_URI, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS}) {
            ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT | variation);
            h.type("hel");
            assertEquals("hel", h.text());
            // The letters still go into the editor, but the strip does not offer them.
            assertFalse(strip(h).toString(), strip(h).contains("hel"));
        }
    }
}
