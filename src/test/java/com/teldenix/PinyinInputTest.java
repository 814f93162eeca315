/*
 * Checks Pinyin typing through the service. Before each test, switchToPinyin enables the
 * simp_chinese keyboard and switches to it. Letters go into a composing view that is split into a
 * decoded part and an undecoded tail. pick() hands a candidate from the service's suggestion list
 * to pickSuggestion, as the strip would. Text is committed only once all the Pinyin has been
 * chosen. The tests cover partial picks, backspace, predictions after a commit, punctuation, fuzzy
 * Pinyin and an optional dictionary.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.text.InputType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.linpusime_tc.android.teldenix.R;

import java.util.List;

/** Pinyin on the simp_chinese keyboard, reached with the next-keyboard key, through the service. */
@RunWith(RobolectricTestRunner.class)
public class PinyinInputTest {
    /**
     * A new harness for each test, set up in switchToPinyin.
     */
    private ImeHarness h;

    @Before
    public void switchToPinyin() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("keyboard_zhuyin", false).putBoolean("keyboard_cangjie", false)
                .putBoolean("keyboard_sucheng", false).putBoolean("keyboard_simp_chinese", true).commit();
        h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.keys(-99);
        assertEquals(R.string.simp_chinese, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
    }

    /** What the composing view shows: the decoded part and the undecoded tail. */
    private String composing() {
        Object view = h.ime.getComposingView();
        // The two private fields are joined with '|'. "你hao|" means everything is decoded and
        // nothing is pending, while "|qqq" means none of the letters could be decoded.
        return ReflectionHelpers.getField(view, "composingText") + "|" + ReflectionHelpers.getField(view, "pendingText");
    }

    /** Taps a candidate the way the candidate strip hands it to the service. */
    private void pick(String word) {
        List<CharSequence> list = h.ime.getSuggestions();
        // Checking membership first gives a readable failure instead of a pick at index -1.
        assertTrue(word + " in " + list, list.contains(word));
        h.ime.pickSuggestion(list.indexOf(word), word);
        ImeHarness.idle();
    }

    @Test
    public void anExtendedDictionaryChosenInTheSettingsIsOpenedByTheDecoder() {
        h.type("madaochenggong");
        assertTrue(!h.ime.getSuggestions().contains("马到成功"));
        // Without the dictionary the idiom is not offered. The first candidate is picked so the
        // composition is clear before the preference changes.
        pick(h.ime.getSuggestions().get(0).toString());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("chengyu", true).commit();
        // Idling lets the preference change reach the decoder before the same letters are typed
        // again.
        ImeHarness.idle();
        h.type("madaochenggong");
        assertEquals("马到成功", h.ime.getSuggestions().get(0).toString());
    }

    @Test
    public void typedPinyinShowsCandidatesAndAPickCommitsItConverted() {
        h.type("nimen");
        assertEquals("nimen|", composing());
        assertEquals("你们", h.ime.getSuggestions().get(0).toString());
        assertEquals("", h.text());
        pick("你们");
        // The candidate is shown in simplified form but committed as 你們.
        assertEquals("你們", h.text());
    }

    @Test
    public void aPartialPickLeavesTheRestComposingUntilAllIsChosen() {
        h.type("nihao");
        pick("你");
        assertEquals("", h.text());
        assertEquals("你hao|", composing());
        // The candidates left are one for the whole input and one for the remaining syllable.
        assertEquals("[你好, 好]", h.ime.getSuggestions().toString());
        // backspace takes the last letter and keeps the choice
        h.keys(-5);
        assertEquals("你ha|", composing());
        pick("好");
        assertEquals("你好", h.text());
    }

    @Test
    public void predictionsAreOfferedAfterACommit() {
        h.type("ni");
        pick("你");
        assertEquals("你", h.text());
        // After a commit the strip holds predictions, so 们 can be picked with no letters typed; it
        // is committed as 們.
        pick("们");
        assertEquals("你們", h.text());
        // what follows shows and commits only what is picked
        h.type("mingtianzaijian");
        pick("明天");
        assertEquals("明天zaijian|", composing());
        pick("再见");
        assertEquals("你們明天再见", h.text());
    }

    @Test
    public void fuzzyPinyinKeepsAYueSyllableFollowedByOneStartingWithN() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("fuzzy_pinyin", true).commit();
        h.type("yuenan");
        // Only the letters are compared, with the split point ignored, which shows that no letter
        // is dropped when fuzzy matching is on.
        assertEquals("yuenan", composing().replace("|", ""));
    }

    @Test
    public void aPunctuationKeyCommitsThePinyinBeforeItself() {
        h.type("nihao").keys('.');
        assertEquals("nihao.", h.text());
        // The punctuation key commits the letters as typed, then itself, and leaves the
        // composition empty.
        assertEquals("|", composing());
        h.type("ma");
        assertEquals("ma|", composing());
    }

    @Test
    public void backspaceEditsThePinyinAndUnknownPinyinCommitsNothing() {
        h.type("nihao").keys(-5);
        assertEquals("niha|", composing());
        assertTrue(h.ime.getSuggestions().contains("你"));
        h.keys(-5, -5, -5, -5);
        h.type("qqq");
        // Four more deletions empty the input. qqq cannot be decoded, so all of it stays in the
        // pending tail.
        assertEquals("|qqq", composing());
        // space takes the letters as typed
        h.keys(' ');
        assertEquals("qqq", h.text());
    }
}
