package com.drarevan.ime;

import static org.junit.Assert.assertArrayEquals;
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
public class PinyinAPITest {
    private Context context;

    @Before
    public void openDecoder() {
        context = RuntimeEnvironment.getApplication();
        new PinyinAPI(context);
        PinyinAPI.resetSearch();
    }

    private static int search(String pinyin) {
        return PinyinAPI.search(pinyin.getBytes(), pinyin.length());
    }

    private static List<String> choices(int n) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add(PinyinAPI.getChoice(i));
        return list;
    }

    @Test
    public void decodesPinyinAndKeepsTheRestAfterAPartialPick() {
        List<String> first = choices(search("nihao"));
        assertEquals("你好", first.get(0));
        assertEquals(5, PinyinAPI.getPyStrLen());
        assertArrayEquals(new int[] {2, 0, 2, 5}, PinyinAPI.getSplStart());

        List<String> rest = choices(PinyinAPI.choose(first.indexOf("你")));
        assertEquals(1, PinyinAPI.getFixedLen());
        assertEquals("好", rest.get(0));
        assertEquals(1, PinyinAPI.choose(0));
        assertEquals("你好", PinyinAPI.getChoice(0));

        // backspace inside the fixed part undoes the last pick
        PinyinAPI.delSearch(4, true);
        assertEquals(1, PinyinAPI.getFixedLen());
        assertEquals("niha", PinyinAPI.getPyStr());
        assertEquals("好", PinyinAPI.getChoice(0));
        assertEquals(0, search("vvv"));
    }

    @Test
    public void predictsTheRestOfWordsAfterTheTextBeforeTheCursor() {
        int n = PinyinAPI.getPredictsNum("说你");
        List<String> items = new ArrayList<>();
        for (int i = 0; i < n; i++) items.add(PinyinAPI.getPredictItem(i));
        assertTrue(items.contains("好"));
        assertTrue(items.contains("们"));
    }

    @Test
    public void opensAndRemovesExtendedDictionaries() {
        assertTrue(!choices(search("yimadangxian")).contains("一马当先"));
        new PinyinAPI(context).openExtDictFromAssets("chengyu", context);
        assertEquals("一马当先", choices(search("yimadangxian")).get(0));
        PinyinAPI.removeExtDict("chengyu", context);
        assertTrue(!choices(search("yimadangxian")).contains("一马当先"));
    }
}
