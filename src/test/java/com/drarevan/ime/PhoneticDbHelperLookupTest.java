package com.drarevan.ime;

import static org.junit.Assert.assertEquals;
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

    private static List<String> words(List<KeyEntry> entries) {
        List<String> out = new ArrayList<>();
        for (KeyEntry e : entries) out.add(e.getValue());
        return out;
    }

    @Before
    public void install() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PhoneticDbHelper.setActiveDatabase(null); // a service started by an earlier test left its database here
        new com.teldenix.PhoneticDbHelper(context).migrateDatabase();
        PhoneticDbHelper.clearCaches();
        helper = new PhoneticDbHelper(context);
    }

    @Test
    public void zhuyinCodesGiveTheirWords() {
        assertEquals("你", words(helper.searchWords("su3", false)).get(0));
        assertTrue(words(helper.searchWords("su", false)).contains("你"));
        assertEquals("你好", words(helper.searchWords("su3cl3", false)).get(0));
        assertTrue(words(helper.searchWords("sucl", false)).contains("你好"));
        assertEquals("中", words(helper.searchWords("5j/", false)).get(0));
        assertTrue(words(helper.searchWords("5j/jp6", false)).contains("中文"));
        assertTrue(words(helper.searchWords("w96j0", false)).contains("台灣"));
    }

    @Test
    public void cangjieAndQuickCodesGiveTheirCharacters() {
        helper.setCurrentTable("scj");
        assertEquals("明", words(helper.searchWords("ab", false)).get(0));
        assertEquals("你", words(helper.searchWords("onf", false)).get(0));
        assertTrue(helper.searchWords("zzz", false).isEmpty());
        helper.setCurrentTable("ecj");
        assertEquals("你", words(helper.searchWords("of", false)).get(0));
    }

    @Test
    public void relatedWordsAndConversion() {
        assertEquals("[好, 們]", words(helper.loadRelatedWords("你")).toString());
        assertEquals("[嗎]", words(helper.loadRelatedWords("你好")).toString());
        assertEquals("[台, 湾]", words(helper.convertCharacters("台灣", 0)).toString());
        assertEquals("[們]", words(helper.convertCharacters("们", 1)).toString());
    }
}
