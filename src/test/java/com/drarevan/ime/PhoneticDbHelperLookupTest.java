/*
 * Robolectric check of PhoneticDbHelper.searchWords. The setup clears the active database,
 * migrates it through the com.teldenix helper and clears caches before building the helper under
 * test. The test then looks for expected words among the results for several typed key strings.
 */
package com.drarevan.ime;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneticDbHelperLookupTest {
    private PhoneticDbHelper helper;

    /**
     * Reduces the entries to their values so the checks compare plain strings.
     */
    private static List<String> words(List<KeyEntry> entries) {
        List<String> out = new ArrayList<>();
        for (KeyEntry e : entries) out.add(e.getValue());
        return out;
    }

    @Before
    public void install() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PhoneticDbHelper.setActiveDatabase(null); // a service started by an earlier test left its database here
        // The com.teldenix PhoneticDbHelper migrates; the helper under test is this package's
        // class of the same name.
        new com.teldenix.PhoneticDbHelper(context).migrateDatabase();
        // Runs after the migration, so the helper built next does not start from entries cached
        // earlier.
        PhoneticDbHelper.clearCaches();
        helper = new PhoneticDbHelper(context);
    }

    /** The typed keys need not carry the tones, nor a first tone inside or at the end of a word. */
    @Test
    public void zhuyinCodesMatchWithoutTheirTones() {
        assertTrue(words(helper.searchWords("su", false)).contains("你"));
        assertTrue(words(helper.searchWords("sucl", false)).contains("你好"));
        assertTrue(words(helper.searchWords("5j/jp6", false)).contains("中文"));
        assertTrue(words(helper.searchWords("w96j0", false)).contains("台灣"));
    }
}
