/*
 * Drives the input method through ImeHarness on the Zhuyin, Cangjie and Quick Cangjie keyboards,
 * then checks the composing view, the candidate strip and the committed text. Every test calls
 * on() first. It writes the keyboard preferences, resets the static loaded flag and the database
 * caches, and waits for load threads. It then builds a new harness, switches keyboard and waits
 * again, and only then does the test press keys with press() and pick candidates with pick().
 * composing() and strip() read the service's state back, the first by reflection. Later tests open
 * the learnt-words settings page over a memory table and build an older database file to check
 * that the service migrates it when it starts.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarevan.ime.PhoneticDbHelper;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;
import com.teldenix.ui.settings.PhoneticUserWordsActivity;
import com.teldenix.ui.settings.UserDictionaryEditorTest;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Zhuyin, Cangjie and Quick Cangjie typed on the service's own keyboards over the phonetic database. */
@RunWith(RobolectricTestRunner.class)
public class PhoneticTypingTest {
    /**
     * The Robolectric application, shared by the preference writes, the database paths and the
     * learnt-words activity intent.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts the service with English and this keyboard enabled and switches with the next-keyboard key. */
    private ImeHarness on(String keyboard) {
        // All three phonetic keyboards are turned off and only the requested one on, so the one
        // switch after the harness starts lands on it. commit() writes synchronously, so the
        // service sees these values when it is created below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("keyboard_zhuyin", false).putBoolean("keyboard_cangjie", false)
                .putBoolean("keyboard_sucheng", false).putBoolean("keyboard_" + keyboard, true).commit();
        // A new process: the service's install thread has not run, nothing is cached.
        AnySoftKeyboard.dataLoaded = false;
        // Dropping the caches and the active database keeps anything a previous test loaded from
        // being reused.
        PhoneticDbHelper.clearCaches();
        PhoneticDbHelper.setActiveDatabase(null);
        // This wait keeps a load thread from an earlier test from writing the static database
        // after this test's harness has started its own load.
        awaitDatabaseLoads();
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.keys(-99);
        // Switching keyboards can start a new load thread, so the harness is returned only after
        // this second wait.
        awaitDatabaseLoads();
        return h;
    }

    /**
     * The in-memory phonetic database is static and each handler's load thread rebuilds it, so
     * typing starts only once no load (this test's or an earlier one's) is still running.
     */
    private static void awaitDatabaseLoads() {
        // Thread.getAllStackTraces() gives a snapshot of the live threads. Only DatabaseLoadThread
        // instances are joined, so other background threads never delay the test.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof DatabaseLoadThread) {
                try {
                    // Each join is bounded at 60 seconds. A thread still alive after that is not
                    // reported, so the test goes on to its own assertions instead of hanging.
                    t.join(60000);
                } catch (InterruptedException e) {
                    // An interrupt becomes an AssertionError, so the test fails instead of going
                    // on with a half-loaded database.
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Presses keys of the current keyboard as its view does, with the Key that was touched. */
    private static void press(ImeHarness h, String codes) {
        for (char c : codes.toCharArray()) {
            // Each char is both the primary code and the only entry of the codes array. findKey
            // looks up the Key with that code on the current keyboard, so handlers that read the
            // touched Key get the same one a real tap would give; for "su3" the codes are 's', 'u'
            // and '3'.
            h.ime.onKey(c, AnySoftKeyboard.getKeyboard().findKey(c), 0, new int[] {c}, true);
            // Idling the main looper after every key runs posted work, such as candidate updates,
            // before the next key arrives.
            ImeHarness.idle();
        }
    }

    /** Picks a candidate of the strip the way the strip does. */
    private static void pick(ImeHarness h, String word) {
        // The word must already be on the strip, since its position there is what pickSuggestion
        // receives.
        h.ime.pickSuggestion(h.ime.getSuggestions().indexOf(word), word);
        ImeHarness.idle();
    }

    private static String composing(ImeHarness h) {
        // composingText is a private field of the composing view. In Zhuyin it holds the Bopomofo
        // with '|' between syllables, as the assertions below show.
        return ReflectionHelpers.getField(h.ime.getComposingView(), "composingText");
    }

    private static List<String> strip(ImeHarness h) {
        List<CharSequence> s = h.ime.getSuggestions();
        // Rebuilds the strip from the list's toString: the outer brackets are stripped and the
        // rest split on ", ", so "[你, 妳]" becomes [你, 妳]. Null stays null, and an empty list gives
        // one empty string.
        return s == null ? null : Arrays.asList(s.toString().replaceAll("^\\[|\\]$", "").split(", "));
    }

    @Test
    public void zhuyinKeysShowBopomofoAndThePickCommitsTheCharacter() {
        ImeHarness h = on("zhuyin");
        press(h, "su3");
        // On this keyboard s, u and 3 give ㄋ, ㄧ and the third-tone mark, one syllable with two
        // candidates.
        assertEquals("ㄋㄧˇ", composing(h));
        assertEquals(Arrays.asList("你", "妳"), strip(h));
        pick(h, "你");
        assertEquals("你", h.text());
        assertEquals("", composing(h));
    }

    @Test
    public void zhuyinMultiSyllableWordWholeOrPickedSyllableBySyllable() {
        ImeHarness h = on("zhuyin");
        press(h, "su3cl3");
        assertEquals("ㄋㄧˇ|ㄏㄠˇ", composing(h));
        // With two syllables the whole-word match comes first, followed by the candidates for the
        // first syllable alone.
        assertEquals(Arrays.asList("你好", "你", "妳"), strip(h));
        pick(h, "你好");
        assertEquals("你好", h.text());

        press(h, "su3cl3");
        pick(h, "你");
        // A one-syllable pick replaces only the first syllable in the composition. Nothing is
        // committed until the last syllable is chosen, so the text grows by 你好 only after the
        // second pick.
        assertEquals("你|ㄏㄠˇ", composing(h));
        assertEquals(Arrays.asList("好"), strip(h));
        pick(h, "好");
        assertEquals("你好你好", h.text());
    }

    @Test
    public void zhuyinPickLongerThanTheCodeLeftCommitsNoLeftoverBopomofo() {
        ImeHarness h = on("zhuyin");
        press(h, "su cl3");
        pick(h, "你");
        // After 你 takes the first syllable, the two-character 你奧 is picked for the single syllable
        // left. The commit must replace all of the remaining code, giving 你你奧 with no Bopomofo
        // after it.
        pick(h, "你奧");
        assertEquals("你你奧", h.text());
    }

    @Test
    public void zhuyinSpaceIsTheFirstTone() {
        ImeHarness h = on("zhuyin");
        press(h, "5j/ ");
        // The first tone has no mark, so only the start of the composition is checked.
        assertTrue(composing(h), composing(h).startsWith("ㄓㄨㄥ"));
        assertEquals(Arrays.asList("中"), strip(h));
        pick(h, "中");
        assertEquals("中", h.text());
    }

    @Test
    public void cangjieCodeCommitsItsCharacter() {
        ImeHarness h = on("cangjie");
        // On the soft keyboard 'z' is swallowed.
        press(h, "zab");
        // The a and b keys show their radicals 日 and 月 while composing.
        assertEquals("日月", composing(h));
        assertEquals(Arrays.asList("明"), strip(h));
        pick(h, "明");
        assertEquals("明", h.text());
    }

    @Test
    public void quickCangjieCodeCommitsItsCharacter() {
        ImeHarness h = on("sucheng");
        press(h, "of");
        // Quick Cangjie goes through the same composition and strip path, and here two codes
        // already give a single character.
        assertEquals("人火", composing(h));
        assertEquals(Arrays.asList("你"), strip(h));
        pick(h, "你");
        assertEquals("你", h.text());
    }

    @Test
    public void cangjieCodeWithNoMatchGivesNoCandidates() {
        ImeHarness h = on("cangjie");
        press(h, "xx");
        assertEquals("難難", composing(h));
        // A code with no entry still shows its radicals, but it leaves the strip empty and commits
        // nothing.
        assertFalse(h.ime.hasSuggestions());
        assertEquals("", h.text());
    }

    @Test
    public void moreGridOpensFromTheStripAndATapCommits() {
        ImeHarness h = on("zhuyin");
        press(h, "su3");
        // The strip's more button is found from the candidate view's root. The popup it opens and
        // the popup's cells are private fields, read by reflection below.
        h.ime.getCandidateView().getRootView().findViewById(R.id.more_btn).performClick();
        ImeHarness.idle();
        PopupWindow popup = ReflectionHelpers.getField(h.ime, "moreMenuPopup");
        assertTrue(popup.isShowing());
        TextView[][] cells = ReflectionHelpers.getField(popup, "candidateViews");
        // Cells are indexed by row and then column, and the first row follows the strip's order,
        // so [0][1] is the second candidate, 妳.
        assertEquals("你", cells[0][0].getText().toString());
        assertEquals("妳", cells[0][1].getText().toString());
        cells[0][1].performClick();
        ImeHarness.idle();
        assertEquals("妳", h.text());
    }

    @Test
    public void nextWordsAreOfferedFromRelatedAfterACommit() {
        ImeHarness h = on("zhuyin");
        press(h, "su3cl3");
        pick(h, "你好");
        // After 你好 is committed, the strip switches to follow-on words. A single 你 then gives a
        // different list of its own.
        assertEquals(Arrays.asList("嗎"), strip(h));
        press(h, "su3");
        pick(h, "你");
        assertEquals(Arrays.asList("好", "們"), strip(h));
    }

    @Test
    public void aPickedWordIsRememberedAndRanksFirst() {
        ImeHarness h = on("zhuyin");
        press(h, "su3");
        pick(h, "妳");
        press(h, "su3");
        // One pick of 妳 is enough to move it ahead of 你 for the same code.
        assertEquals(Arrays.asList("妳", "你"), strip(h));

        // The learnt words page lists it, and OK on it deletes all its rows from the list.
        ListView list = learntWords("phonetic_memory");
        assertTrue(list.getAdapter().getCount() > 0);
        // Clicking row 0 opens a confirmation dialog. Its positive button starts the delete, and
        // runTasks finishes the background work before the count is read.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserDictionaryEditorTest.runTasks();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void withWordMemoryOffAPickIsNotRemembered() {
        // autolearn is written before on(), so the service reads it when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autolearn", false).commit();
        ImeHarness h = on("zhuyin");
        press(h, "su3");
        pick(h, "妳");
        press(h, "su3");
        assertEquals(Arrays.asList("你", "妳"), strip(h));

        // nor is a Cangjie pick kept on the learnt words page
        h = on("cangjie");
        // on() resets the database state and starts a new harness, so the Cangjie check does not
        // depend on the Zhuyin half.
        press(h, "zab");
        pick(h, "明");
        ListView list = learntWords("scj_memory");
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The learnt words page of a memory table, once its words are loaded. */
    private ListView learntWords(String table) {
        Intent intent = new Intent(app, PhoneticUserWordsActivity.class).putExtra("table", table);
        // The memory table to list goes in the "table" extra. setup() takes the activity to
        // resumed, and runTasks finishes its loading so the adapter count is final.
        ListView list = Robolectric.buildActivity(PhoneticUserWordsActivity.class, intent).setup().get().getListView();
        UserDictionaryEditorTest.runTasks();
        return list;
    }

    @Test
    public void tctoscConvertsTheOutputToSimplified() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tctosc", true).commit();
        ImeHarness h = on("zhuyin");
        press(h, "wu3");
        pick(h, "體");
        // tctosc is on before the service starts, so the Traditional 體 picked from the strip is
        // committed as 体.
        assertEquals("体", h.text());
    }

    @Test
    public void serviceStartMigratesTheMemoryOfAnOlderDatabase() {
        File old = app.getDatabasePath("drarevan_2.db");
        old.getParentFile().mkdirs();
        SQLiteDatabase oldDb = SQLiteDatabase.openOrCreateDatabase(old, null);
        for (String table : new String[] {"phonetic_memory", "scj_memory", "ecj_memory"}) {
            // Builds the older file in the app's database folder, with the three memory tables in
            // the older column layout.
            oldDb.execSQL("create table " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT,"
                    + " code3r TEXT, word TEXT, related TEXT, score INTEGER, basescore INTEGER)");
        }
        // A learnt 妳 for su3 with score 5. After migration it must still rank ahead of 你.
        oldDb.execSQL("insert into phonetic_memory (code, code3r, word, score) values ('su3', 'su', '妳', 5)");
        // 是一 without its tones: a ㄧ after a ㄕ starts a character of its own
        oldDb.execSQL("insert into phonetic_memory (code, code3r, word, score) values ('gu', 'gu', '是一', 5)");
        oldDb.close();

        ImeHarness h = on("zhuyin");
        // Starting the service has migrated the older file and removed it.
        assertFalse(old.exists());
        press(h, "su3");
        assertEquals(Arrays.asList("妳", "你"), strip(h));
        // the clean-up of the memory at the first start on Zhuyin keeps every record whose code spells its word
        ImeHarness.startInput(h.ime, h.editor, h.info);
        // The current database is opened read-only and closed straight after the count.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(AnyApplication.databaseName).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "phonetic_memory", "word = '是一'"));
        db.close();
    }
}
