/*
 * Supplies the words-table columns that the editor tests read and write.
 */
package com.welrolix.dictionaries;

/** Test stand-in for Android's user dictionary provider: one in-memory words table. */
public class TestUserDictionaryProvider extends TestTableProvider {
    public TestUserDictionaryProvider() {
        super("words", "_id INTEGER PRIMARY KEY, word TEXT, frequency INTEGER, locale TEXT, appid INTEGER, shortcut TEXT");
    }
}
