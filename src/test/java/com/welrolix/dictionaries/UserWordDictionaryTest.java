/*
 * Checks that a word added through DictionaryProvider's user dictionary, with no user dictionary
 * provider registered in this test, is still found by a fresh dictionary after the first one is
 * closed.
 */
package com.welrolix.dictionaries;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserWordDictionaryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutTheProviderWordsAreKeptInTheFallbackStore() {
        UserWordDictionary user = DictionaryProvider.getInstance().getUserDictionary(context, "en");
        user.addWord("quoggle", 250);
        user.close();
        assertTrue(DictionaryProvider.getInstance().getUserDictionary(context, "en").isValidWord("quoggle"));
    }
}
