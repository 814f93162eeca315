/*
 * Tests the English suggestion engine and the correction dictionary against the shipped word list,
 * which is loaded anew before each test. The type helper builds a WordComposer in which each key
 * offers only itself as a candidate.
 */
package com.welrolix.dictionaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.teldenix.WordComposer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuggestionEngineTest {
    private Context context;
    private SuggestionEngine engine;

    @Before
    public void loadShippedList() {
        context = RuntimeEnvironment.getApplication();
        engine = new SuggestionEngine(context);
        // The engine is given its main dictionary here, before any test asks it for suggestions.
        engine.setMainDictionary(DictionaryLoader.loadDefault("en", context));
    }

    static WordComposer type(String word) {
        WordComposer composer = new WordComposer();
        // Each character's code array holds only itself, so no nearby keys are offered.
        for (char c : word.toCharArray()) composer.add(c, new int[] { c });
        return composer;
    }

    @Test
    public void nearbyKeysFindTheMeantWord() {
        WordComposer composer = new WordComposer();
        composer.add('h', new int[] { 'h' });
        // The second key offers 'e' and 'd' besides 'r'. "help" can only be reached through the
        // 'e': h, e, l, p.
        composer.add('r', new int[] { 'r', 'e', 'd' });
        composer.add('l', new int[] { 'l' });
        composer.add('p', new int[] { 'p' });
        assertTrue(engine.getSuggestions(composer).contains("help"));
    }

    @Test
    public void unknownWordsAreCorrectedOneEditAway() {
        WordStore store = DictionaryLoader.loadDefault("en", context);
        Dictionary main = store.createMainDictionary();
        // The main dictionary is loaded before the correction dictionary is created from the same
        // store.
        main.load();
        CorrectionDictionary corrections = store.createCorrectionDictionary();
        // In each call the second argument equals the length of the typed word. "teh" is two
        // swapped letters away from "the", and "hlp" is one missing letter away from "help".
        assertEquals("the", corrections.getCorrection("teh", 3));
        assertEquals("help", corrections.getCorrection("hlp", 3));
        // A known word gets no correction. "hel" also gets none, even though it is one letter
        // short of "help".
        assertNull(corrections.getCorrection("the", 3));
        assertNull(corrections.getCorrection("hel", 3));
        assertNull(corrections.getCorrection("qqqq", 4));
    }
}
