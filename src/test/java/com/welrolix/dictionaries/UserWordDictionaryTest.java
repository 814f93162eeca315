package com.welrolix.dictionaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.UserDictionary;

import com.teldenix.TextCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserWordDictionaryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void wordsGoToAndroidsUserDictionaryAndAreSuggested() {
        Robolectric.setupContentProvider(TestUserDictionaryProvider.class, UserDictionary.AUTHORITY);
        DatabaseWordDictionary store = new DatabaseWordDictionary(context, "en");
        store.addWord("zorbly", 250);
        Cursor cursor = context.getContentResolver().query(UserDictionary.Words.CONTENT_URI, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();

        SuggestionEngine engine = new SuggestionEngine(context);
        engine.setUserDictionary(DictionaryProvider.getInstance().getUserDictionary(context, "en"));
        assertTrue(engine.isKnownWord("zorbly"));
        assertTrue(engine.getSuggestions(SuggestionEngineTest.type("zor")).contains("zorbly"));
        assertFalse(DictionaryProvider.getInstance().getUserDictionary(context, "fr").isValidWord("zorbly"));
    }

    @Test
    public void withoutTheProviderWordsAreKeptInTheFallbackStore() {
        UserWordDictionary user = DictionaryProvider.getInstance().getUserDictionary(context, "en");
        user.addWord("quoggle", 250);
        user.close();
        assertTrue(DictionaryProvider.getInstance().getUserDictionary(context, "en").isValidWord("quoggle"));
    }

    @Test
    public void aWordPickedTwiceIsHandedOnToBeLearnt() {
        final List<String> learnt = new ArrayList<String>();
        ShortcutDictionary shortcuts = DictionaryProvider.getInstance().getShortcutDictionary(context,
                new TextCallback() {
                    public void onTextReady(String text) {
                        learnt.add(text);
                    }
                }, "en");
        shortcuts.addWord("blorp", 3);
        assertTrue(shortcuts.isValidWord("blorp") && learnt.isEmpty());
        shortcuts.addWord("blorp", 3);
        shortcuts.addWord("blorp", 3);
        assertEquals(List.of("blorp"), learnt);
    }
}
