/*
 * Turns a growing or shrinking string of phonetic symbols into candidate words by cutting it into
 * syllables and querying a dictionary helper, which is created only when a method first needs it.
 * searchPhonetic is the main entry: for the zhuyin schema it first calls segmentInput to update
 * the syllables, then searches the whole input, and either returns those records or falls back to
 * updateComposition, which edits the committed segments, the composed prefix and the first
 * candidate. The result is copied into candidates, stored per input in a static cache shared by
 * all instances while memorizing, and de-duplicated into displayList. rawInput and lastInput keep
 * the previous input so each call works only on what changed, so calls must arrive in keystroke
 * order. saveMemory, insertMemory and importWords write through database handles opened from the
 * helper.
 */
package com.drarevan.ime;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teldenix.ZhuyinComposer;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Holds per-instance composition state; only phoneticCache is static, so cached result lists are
 * shared by every instance.
 */
public class CandidateManager
{
    /**
     * Object Fields
     */
    private boolean   dirty;
    /**
     * Created lazily by initDictionary when a method first needs it, so most methods begin with a
     * null check.
     */
    private PhoneticDbHelper     dictionary;
    private EmptyHolder phoneticCB;

    /**
     * Current candidate list; index 0 is the composed leading candidate that updateComposition,
     * trimPrefix and updateLatest rewrite in place. When it is loaded from phoneticCache it is the
     * cached list object itself, not a copy.
     */
    private List<KeyEntry> candidates;
    /**
     * Refilled by removeDuplicates at the end of searchPhonetic with the result minus repeated
     * values; returned as is when a tone is pending.
     */
    private List<KeyEntry> displayList;

    /**
     * Pieces of the input committed for composing, in order; joined they form the key of the
     * leading candidate and rebuild composedPrefix.
     */
    public List<String>  committedSegments;

    /**
     * Input from the previous zhuyin search; updateComposition treats an input no longer than this
     * as a deletion and a longer one as typing.
     */
    private String        lastInput;
    /**
     * Part of the input already covered by committed segments; removing its first occurrence from
     * the input gives the newly typed part.
     */
    private String        composedPrefix;
    /**
     * Previous input used by segmentInput; while it is empty no segmentation has happened yet and
     * the whole input becomes the only syllable.
     */
    private String        rawInput;
    /**
     * Value of the leading candidate; lookupCandidates and lookupSegments cut it from the front by
     * the length just used.
     */
    private String        displayWord;
    private String        buffer;

    /**
     * Syllables segmentInput has cut the input into, oldest first; the last entry is the one being
     * typed or deleted.
     */
    private List<String>  syllables;
    private Context      context;
    /**
     * Set through setListener and may stay null; segmentInput calls onInvalidTone on it when a new
     * part containing a tone character has no dictionary match.
     */
    private ZhuyinComposer onDbNotifyListener;

    /**
     * Set when updateComposition loads candidates from phoneticCache; searchPhonetic then puts the
     * cached candidates in front of new records on delete and skips its extra syllable search.
     */
    public boolean        fromCache;
    /**
     * Set when the leading value reaches 9 or more characters in the cases checked by
     * searchPhonetic and updateComposition; cleared only there or by clearLongWordFlag.
     */
    private boolean       longWordFound;
    /**
     * Passed to the dictionary through setNoUpdate by startMemorizing and stopMemorizing; while
     * true, searchPhonetic stores its result in phoneticCache.
     */
    public boolean        memorizing;
    /**
     * Set when the whole input matched directly; the next typing step then restarts
     * committedSegments with the input, and rebuildPrefix includes the last segment.
     */
    private boolean       resetNeeded;
    /**
     * Set when the newest typed part is a tone character that cannot be composed; searchPhonetic
     * then returns displayList early and isToneEnd reports true.
     */
    public boolean        symbolPending;
    /**
     * Set by updateLatest when it changed the leading candidate, so the fresh-composition step
     * does not trim that candidate a second time.
     */
    private boolean       listUpdated;
    /**
     * Set when the current typing step has already rewritten committedSegments, so a new match is
     * appended as a segment instead of replacing the last one.
     */
    private boolean       rebuilt;
    private boolean       ready;

    public boolean        suggestEnabled;
    /**
     * Keys are "phonetic" followed by an input string, values the result list searchPhonetic built
     * for it; the whole map is cleared when it reaches 300 entries rather than evicting single
     * entries.
     */
    private static ConcurrentHashMap<String, List> phoneticCache = new ConcurrentHashMap<String, List>(300);
    /**
     * A value length recorded by trimPrefix; updateLatest counts back this many syllables to
     * re-add. Reset to 0 at the start of each typing step.
     */
    private int cutLength;

    /**
     * Starts with empty lists and strings and all flags false; no dictionary helper exists until a
     * method needs one.
     */
    public CandidateManager(Context context)
    {
        super();

        this.context = context;
        this.dirty = false;
        this.dictionary = null;
        this.phoneticCB = null;
        this.candidates = new LinkedList<KeyEntry>();
        this.displayList = new LinkedList<KeyEntry>();

        this.lastInput = "";
        this.composedPrefix = "";
        this.committedSegments = new LinkedList<String>();
        this.memorizing = false;
        this.longWordFound = false;
        this.ready = false;
        this.displayWord = "";
        this.buffer = "";

        this.syllables = new LinkedList<String>();
        this.rawInput = "";
        this.suggestEnabled = false;
        this.fromCache = false;
        this.symbolPending = false;
        this.resetNeeded = false;
        this.rebuilt = false;
        this.listUpdated = false;
        this.cutLength = 0;
    }

    /**
     * Access to syllables list
     * 
     * @return A list of syllables
     */
    public final List getSyllables()
    {
        // Returns the live list, so changes made by a caller affect later segmentation.
        return this.syllables;
    }

    /**
     * Access to display list
     * 
     * @return A list of KeyEntry used for display purposes
     */
    public final List getDisplayList()
    {
        // Returns the live list, which removeDuplicates clears and refills whenever searchPhonetic
        // runs to its end.
        return this.displayList;
    }

    private void initDictionary()
    {
        // Each new helper is built from the context stored at construction.
        this.dictionary = new PhoneticDbHelper(this.context);
    }

    /**
     * Reset the status of long word found
     */
    public final void clearLongWordFlag()
    {
        this.longWordFound = false;
    }

    /**
     * Return the status of long word found
     */
    public final boolean isLongWordFound()
    {
        return this.longWordFound;
    }

    /**
     * stop memorizing symbols
     */
    public final void stopMemorizing()
    {
        this.memorizing = false;

        if (this.dictionary != null)
        {
            // Keeps the dictionary's setting in step with the flag; when no dictionary exists yet
            // only the flag is changed.
            this.dictionary.setNoUpdate(this.memorizing);
        }
    }

    /**
     * Start memorizing symbols
     */
    private void startMemorizing()
    {
        // Called only from searchPhonetic, when segments are already committed or the whole input
        // had no direct match.
        this.memorizing = true;

        if (this.dictionary != null)
        {
            this.dictionary.setNoUpdate(this.memorizing);
        }
    }

    /**
     * Return the total segments committed from the input
     */
    public final int getCommittedCount()
    {
        return this.committedSegments.size();
    }

    /**
     * Reset task manager with necessary status and settings
     */
    public final void reset()
    {
        // Clears committed segments and memorizing but leaves syllables, rawInput, candidates and
        // composedPrefix untouched; clearSyllables resets the syllable side.
        this.committedSegments.clear();
        this.stopMemorizing();
        this.resetNeeded = false;
    }

    /**
     * Reset the related syllable list
     */
    public final void clearSyllables()
    {
        this.syllables.clear();
        // Emptying rawInput makes the next segmentInput call treat the input as a fresh single
        // syllable.
        this.rawInput = "";
    }

    /**
     * Return the size of syllable list
     */
    public final int getSyllableCount()
    {
        return this.syllables.size();
    }

    /**
     * Return a syllable
     * 
     * @param index Index of syllable
     * @return String A syllable indexed by the parameter
     */
    public final String getSyllable(int index)
    {
        // An index at or past the end yields an empty string instead of an exception.
        return (this.syllables.size() > index) ? this.syllables.get(index) : "";
    }

    /**
     * 詢問注音是否可能已到音節末，以發佈候選字串
     * 
     * @return Boolean T: 注音已到音節末
     */
    public final boolean isToneEnd()
    {
        // Starts from the pending flag; when syllables exist, the last character of the last
        // syllable decides, and the pending flag is ORed back at the end. Example: a last syllable
        // "ab3" gives true, while "ab" gives true only when a tone is pending.
        boolean tone = this.symbolPending;

        if (this.syllables.size() > 0)
        {
            String str = this.syllables.get(this.syllables.size() - 1);
            char s = str.charAt(str.length() - 1);

            tone = (s == '3' || s == '4' || s == '6' || s == '#' || s == '7');
        }

        return (tone || (this.symbolPending));
    }

    public final int getFirstCandidateLength(String code)
    {
        int count = 0;

        if (this.dictionary == null)
        {
            initDictionary();
        }

        // The result is the value length of the first record, or 0 when there is none; a first
        // value of two characters gives 2.
        List<KeyEntry> list = this.dictionary.searchWords(code, false);

        if (list.size() > 0)
        {
            count = list.get(0).getValue().length();
        }

        return count;
    }

    /**
     * Return a list of candidates converted from the code
     * 
     * @param code
     *            The code to lookup the candidate in database
     * @param maxcount
     *            The requested count of candidates
     * @return List of candidates
     */
    public final List queryCandidates(String code, int maxcount)
    {
        if (this.dictionary == null)
        {
            initDictionary();
        }

        List list = new LinkedList();
        // Records from convertCharacters with the requested count are added to a new list, so the
        // caller may change the returned list without touching the helper's.
        List<KeyEntry> records = dictionary.convertCharacters(code, maxcount);

        if (records.size() > 0)
        {
            list.addAll(records);
        }

        return list;
    }

    public final List lookupCandidates(String keyString, boolean display, int len, String raw)
    {
        List list = null;

        // An empty key string returns null; otherwise the result holds searchWords records for the
        // key followed by searchByCode records for raw.
        if (keyString.length() > 0)
        {
            if (this.dictionary == null)
            {
                initDictionary();
            }

            // related_word_first
            if (display)
            {
                try
                {
                    // displayWord is cut by len characters from its front. Special case: a
                    // two-character word with no committed segments and len of at least 2 keeps
                    // its last character instead of becoming empty. Example: "ab" with len 2
                    // becomes "b"; "abcd" with len 1 becomes "bcd". A len past the end throws and
                    // the catch empties the word.
                    if (2 == this.displayWord.length() && 0 == committedSegments.size() && len >= this.displayWord.length())
                    {
                        this.displayWord = this.displayWord.substring(this.displayWord.length() - 1, this.displayWord.length());
                    }
                    else
                    {
                        this.displayWord = this.displayWord.substring(len, this.displayWord.length());
                    }
                }
                catch (Exception ex)
                {
                    this.displayWord = "";
                }
            }
            // End related_word_first

            list = new LinkedList();
            List<KeyEntry> records;

            if (keyString != null)
            {
                records = this.dictionary.searchWords(keyString, false);

                if (records.size() > 0)
                {
                    list.addAll(records);
                }
            }

            // The case-insensitive compare avoids a second lookup when raw is only the key again;
            // a null raw skips it.
            if (raw != null && raw.compareToIgnoreCase(keyString) != 0)
            {
                records = this.dictionary.searchByCode(raw);

                if (records.size() > 0)
                {
                    list.addAll(records);
                }
            }
        }

        return list;
    }

    public final List lookupSegments(int index, boolean display, int len)
    {
        if (this.dictionary == null)
        {
            initDictionary();
        }

        // related_word_first
        if (display)
        {
            try
            {
                // Same cut of displayWord as in lookupCandidates, keeping the two-character
                // special case and emptying the word when len is out of range.
                if (2 == this.displayWord.length() && 0 == committedSegments.size() && len >= this.displayWord.length())
                {
                    this.displayWord = this.displayWord.substring(this.displayWord.length() - 1, this.displayWord.length());
                }
                else
                {
                    this.displayWord = this.displayWord.substring(len, this.displayWord.length());
                }
            }
            catch (Exception ex)
            {
                this.displayWord = "";
            }
        }
        // End related word

        List list = new LinkedList();
        assert (this.syllables != null);
        // Phrase records are searched over all current syllables starting at index.
        List<KeyEntry> records = this.dictionary.searchPhrase(this.syllables, index);

        if (records.size() > 0)
        {
            list.addAll(records);
        }

        return list;
    }

    /**
     * Look up the strings of a code row in database
     */
    public final String[] queryStrings(String word, String proposal)
    {
        if (this.dictionary == null)
        {
            initDictionary();
        }

        // The returned array comes straight from lookupCodeRow.
        return this.dictionary.lookupCodeRow(word, proposal);
    }

    /**
     * Segments the string with syllable rules
     * 
     * @param input
     *            The string to be split
     * @param deleting
     *            User is deleting a symbol
     * @return int Split state used to pick the candidate source
     */
    private int segmentInput(String input, boolean deleting)
    {
        // minLen starts at 999 so the first record's value length always replaces it.
        int         minLen  = 999;
        // Returned state: 0 means searchPhonetic keeps the composed candidates, 1 means the new
        // part is exactly a tone character, 2 means phrases are searched from the leading
        // syllable.
        int         state   = 0;
        String      diff    = "";
        KeyEntry keydata;
        List<KeyEntry> datalist = null;

        if (this.dictionary == null)
        {
            initDictionary();
        }

        // With the application-wide directMode flag set, the whole input is the single syllable
        // and state 2 is returned.
        if (AnyApplication.directMode)
        {
            this.syllables.clear();
            this.syllables.add(input);
            state = 2;
        }
        else
        {
            // With a previous input, the new one is compared to it: longer means symbols were
            // added, otherwise a deletion or a same-length change.
            if (this.rawInput.length() > 0)
            {
                if (input.length() > this.rawInput.length())
                {
                    diff = "";
                    // The new part is the input with the first occurrence of the previous input
                    // removed.
                    diff = input.replaceFirst(Pattern.quote(this.rawInput), "");

                    // If the previous input does not occur in the new one, a walk skips input
                    // characters until the first match, follows the matching run, and takes the
                    // rest of the previous input after that run as the new part. Example: previous
                    // "abc", input "xabd": "x" is skipped, "ab" matches, "d" breaks, so the new
                    // part is "c". With no shared character the new part is empty.
                    if (input.equals(diff))
                    {
                        String previousInput = this.rawInput;
                        StringBuilder sb = new StringBuilder();
                        boolean different = false;
                        int idx = 0;
                        int ix = 0;

                        while (ix < input.length())
                        {
                            int index = ix;

                            if (input.charAt(index) == previousInput.charAt(idx) && !different)
                            {
                                ++idx;
                                different = true;
                                ++ix;
                            }
                            else if (input.charAt(index) == previousInput.charAt(idx))
                            {
                                ++idx;
                                ++ix;
                            }
                            else if (input.charAt(index) != previousInput.charAt(idx) && different)
                            {
                                break;
                            }
                            else
                            {
                                ++ix;
                            }
                        }

                        if (!different)
                        {
                            previousInput = "";
                            diff = "";
                        }
                        else
                        {
                            while (idx < previousInput.length())
                            {
                                sb.append(previousInput.substring(idx));
                                break;
                            }

                            previousInput = sb.toString();
                            diff = previousInput;
                        }
                    }

                    // tmp is the string to test: the last syllable plus the new part when typing,
                    // empty when deleting with syllables present, else the new part alone.
                    // Example: last syllable "ab" and new part "c" while typing give "abc".
                    String tmp = (this.syllables.size() > 0 && !deleting) ? (this.syllables.get(this.syllables.size() - 1) + diff) : (this.syllables.size() > 0 && deleting) ? "" : diff;
                    datalist = this.dictionary.searchWords(tmp, false);

                    if (datalist.size() > 0)
                    {
                        try
                        {
                            Iterator iter = datalist.iterator();

                            while (iter.hasNext())
                            {
                                keydata = (KeyEntry) iter.next();
                                // Finds the shortest value length among the records, stopping as
                                // soon as a one-character value appears.
                                if (keydata.getValue().length() < minLen)
                                {
                                    minLen = keydata.getValue().length();
                                    if (minLen == 1)
                                        break;
                                }

                            }

                            // If no one-character value matches the joined string, the new part
                            // starts its own syllable; otherwise it replaces the last syllable
                            // merged with it and state 2 is chosen. Example: "abc" with a
                            // one-character match replaces "ab" with "abc".
                            if (minLen > 1)
                            {
                                this.syllables.add(diff);
                            }
                            else
                            {
                                this.syllables.remove(this.syllables.size() - 1);
                                this.syllables.add(tmp);
                                state = 2;
                            }
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    else if (!deleting)
                    {
                        // No match while typing: a new part containing any tone character is
                        // reported to the listener and not stored; any other part becomes a new
                        // syllable.
                        if (diff.contains("3") || diff.contains("4") || diff.contains("6") || diff.contains("7") || diff.contains("#"))
                        {
                            if (this.onDbNotifyListener != null)
                            {
                                this.onDbNotifyListener.onInvalidTone();
                            }
                        }
                        else
                        {
                            this.syllables.add(diff);
                        }
                    }
                    else
                    {
                        // No match while the deleting flag is set: the last syllable loses one
                        // character, or is removed when it has only one.
                        int last = this.syllables.size() - 1;

                        if (this.syllables.get(last).length() == 1)
                        {
                            this.syllables.remove(last);
                        }
                        else
                        {
                            String syllable = this.syllables.get(last);
                            syllable = syllable.substring(0, syllable.length() - 1);
                            this.syllables.set(last, syllable.toString());
                        }
                    }
                }
                else if (deleting)
                {
                    // Input not longer and deleting: the last syllable is shortened by one
                    // character and removed once empty; failures from an empty syllable are caught
                    // and ignored.
                    if (this.syllables.size() > 0)
                    {
                        try
                        {
                            String tmp = this.syllables.get(this.syllables.size() - 1);
                            tmp = tmp.substring(0, tmp.length() - 1);

                            if (tmp.length() <= 0)
                            {
                                this.syllables.remove(this.syllables.size() - 1);
                            }
                            else
                            {
                                this.syllables.remove(this.syllables.size() - 1);
                                this.syllables.add(tmp);
                            }

                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }
                else 
                {
                    if (AnyApplication.directMode)
                    {
                        state = 2;
                    }
                    else
                    {
                        try
                        {
                            // Same-length input while typing: the new part is whatever follows the
                            // last occurrence of the last syllable. Example: input "abcd" with
                            // last syllable "bc" gives offset 1 + 2 = 3 and new part "d". With no
                            // syllables the lookup throws and only the final character is taken.
                            int offset = input.lastIndexOf(this.syllables.get(this.syllables.size() - 1));
                            offset += this.syllables.get(this.syllables.size() - 1).length();
                            diff = "";
                            diff = input.substring(offset);
                        }
                        catch (Exception ex)
                        {
                            diff = input.substring(input.length() - 1);
                        }

                        String tmp = (this.syllables.size() > 0) ? (this.syllables.get(this.syllables.size() - 1) + diff) : diff;
                        // Same merge test as the growing case: the joined string is looked up and
                        // the shortest value length decides between merging and a new syllable.
                        List<KeyEntry> records = this.dictionary.searchWords(tmp, false);

                        if (records.size() > 0)
                        {
                            try
                            {
                                Iterator iter = records.iterator();

                                while (iter.hasNext())
                                {
                                    keydata = (KeyEntry) iter.next();

                                    if (keydata.getValue().length() >= minLen)
                                    {
                                        continue;
                                    }

                                    minLen = keydata.getValue().length();

                                    if (minLen == 1)
                                    {
                                        break;
                                    }
                                }

                                // Unlike the growing case, merging here sets no state; the tone
                                // test below decides it.
                                if (minLen > 1)
                                {
                                    this.syllables.add(diff);
                                }
                                else
                                {
                                    this.syllables.remove(this.syllables.size() - 1);
                                    this.syllables.add(tmp);
                                }
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                        else
                        {
                            // With no match the new part becomes its own syllable, even a tone
                            // character.
                            this.syllables.add(diff);
                        }

                        // A new part that is exactly one tone character gives state 1 and any
                        // other gives state 2, so this branch never returns 0.
                        if ((diff.equals("3") || diff.equals("4") || diff.equals("6") || diff.equals("7") || diff.equals("#")))
                        {
                            state = 1;
                        }

                        if (!(diff.equals("3") || diff.equals("4") || diff.equals("6") || diff.equals("7") || diff.equals("#")))
                        {
                            state = 2;
                        }
                    }
                }
            }//[END]is segmentation needed
            else
            {
                // First call after a reset: the whole input is one syllable and state stays 0.
                this.syllables.add(input);
            }
        }

        return state;
    }

    /**
     * Return the index of the first syllable at which the joined syllables
     * become longer than the given input
     */
    public final int findSyllableIndex(String subInput)
    {
        // Joins syllables until the running length exceeds subInput's length. Example: syllables
        // "ab", "cd", "e" and a subInput of length 3: "ab" is 2, "abcd" is 4 > 3, so 1 is
        // returned. If the joined length never exceeds it, 0 is returned.
        String str = new String("");

        for (int i = 0; i < this.syllables.size(); ++i)
        {
            str = str + this.syllables.get(i);

            if (str.length() > subInput.length())
            {
                return i;
            }
        }

        return 0;
    }

    /**
     * Save a related memory record
     * 
     * @param code
     *            code of the record
     * @param value
     *            value of the record
     */
    public final void saveMemory(String code, String value)
    {
        // Empty values are ignored and no database is opened.
        if (value.length() != 0)
        {
            if (this.dictionary == null)
            {
                initDictionary();
            }

            // openDatabase may return null, in which case nothing is written.
            SQLiteDatabase db = dictionary.openDatabase(false);

            if (db != null)
            {
                try
                {
                    // If the transaction cannot start, the error is logged and the handle closed
                    // before returning.
                    db.beginTransaction();
                }
                catch(Exception ex)
                {
                    Log.e("related_Memory", "In SearchDB function error:", ex);
                    db.close();
                    return;
                }

                try
                {
                    // A failure here skips setTransactionSuccessful, so endTransaction rolls the
                    // change back; the finally block ends the transaction and closes the handle
                    // either way.
                    dictionary.updateRelatedScore(db, code, value);
                    db.setTransactionSuccessful();
                }
                catch (Exception ex) {}
                finally 
                {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    private void updateLatest(int offset, String lostValue)
    {
        // offset is the flag from trimPrefix: 1 puts an entry for lostValue in front of the
        // candidates, 2 extends the first candidate with it, and 0 does nothing.
        if (offset != 0 && this.candidates.size() > 0 && this.dictionary != null)
        {
            List<KeyEntry> list = this.dictionary.searchWords(lostValue, true);
            KeyEntry keydata = new KeyEntry();
            String newKey = "";
            String newValue = "";

            // The first record for lostValue supplies the value; with offset 1 it is not added
            // when its value equals the current first value.
            if (list != null && list.size() > 0)
            {
                if (offset == 1)
                {
                    keydata.setKey(lostValue);
                    keydata.setValue(list.get(0).getValue());

                    if (!keydata.getValue().equals(this.candidates.get(0).getValue()))
                    {
                        this.candidates.add(0, keydata);
                    }
                }
                else if (offset == 2)
                {
                    // Example: first key "ab" and lostValue "c" give key "abc" and the first value
                    // followed by the value of the first "c" record.
                    newKey = this.candidates.get(0).getKey() + lostValue;
                    newValue = this.candidates.get(0).getValue() + list.get(0).getValue();
                    keydata.setKey(newKey);
                    keydata.setValue(newValue);
                    this.candidates.set(0, keydata);
                }

                this.listUpdated = true;
            }
            else if (this.cutLength != 0)
            {
                // With no match but a recorded cut length, the last segment is dropped and the
                // trailing syllables, from cutLength back from the end up to but not including the
                // last one, are re-added. Example: 5 syllables and cutLength 3 re-add syllables 2
                // and 3.
                if (this.committedSegments.size() > 0)
                {
                    this.committedSegments.remove(this.committedSegments.size() - 1);
                }

                int i = this.syllables.size() - this.cutLength;

                while (i >= 0 && i < this.syllables.size() - 1)
                {
                    this.committedSegments.add(this.syllables.get(i));
                    newKey = newKey + this.syllables.get(i);
                    List<KeyEntry> matches = this.dictionary.searchWords(this.syllables.get(i), true);

                    if (matches.size() > 0)
                    {
                        newValue = newValue + matches.get(0).getValue();
                    }

                    ++i;
                }

                // The product is positive only when both the joined key and the joined value are
                // non-empty.
                if (newKey.length() * newValue.length() > 0)
                {
                    if (offset == 1)
                    {
                        keydata.setKey(newKey);
                        keydata.setValue(newValue);

                        if (!keydata.getValue().equals(this.candidates.get(0).getValue()))
                        {
                            this.candidates.add(0, keydata);
                        }
                    }
                    else if (offset == 2)
                    {
                        newKey = this.candidates.get(0).getKey() + newKey;
                        newValue = this.candidates.get(0).getValue() + newValue;
                        keydata.setKey(newKey);
                        keydata.setValue(newValue);
                        this.candidates.set(0, keydata);
                    }

                    this.listUpdated = true;
                }
            }
        }
    }

    private void rebuildPrefix(boolean reseted)
    {
        StringBuilder buf = new StringBuilder();
        // Joins the segments into composedPrefix, leaving out the last one unless reseted is true.
        // Example: "ab", "c", "de" with reseted false give "abc"; an empty join leaves the prefix
        // as it was.
        int size = (reseted) ? this.committedSegments.size() : this.committedSegments.size() - 1;

        for (int i = 0; i < size; ++i)
        {
            buf.append(this.committedSegments.get(i));
        }

        if (buf.length() > 0)
        {
            this.composedPrefix = buf.toString();
        }
    }

    public final void setListener(ZhuyinComposer listener)
    {
        // The listener receives onInvalidTone from segmentInput.
        this.onDbNotifyListener = listener;
    }

    /**
     * 回覆注音文之候選字串
     * 
     * @param input
     *            The string to be split
     * @param schema
     *            The input method user selected
     * @param deleting
     *            User is deleting a symbol
     * @return List Candidates list
     */
    public final List searchPhonetic(String input, String schema, boolean deleting)
    {
        // Empty input returns null without changing any state.
        if (input.length() <= 0)
        {
            return null;
        }
        else
        {
            if (this.dictionary == null)
            {
                initDictionary();
            }

            // Schema names are compared with string resources; only the zhuyin schema runs
            // segmentation, caching and the updates of lastInput and rawInput.
            Resources res = this.context.getResources();
            int splitFlag = 0;

            if (schema.equals(res.getString(R.string.zhuyin)))
            {
                splitFlag = segmentInput(input, deleting);
            }

            List list = new LinkedList();
            int phraseFlag = 0;

            if (input != null)
            {
                List<KeyEntry> records;

                if (schema.equals(res.getString(R.string.sucheng)))
                {
                    // sucheng and cangjie switch the helper's table and return a plain word
                    // search; the table stays set after this call.
                    this.dictionary.setCurrentTable("ecj");
                    records = this.dictionary.searchWords(input, false);

                    if (records.size() > 0)
                    {
                        list.addAll(records);
                    }
                }
                else if (schema.equals(res.getString(R.string.cangjie)))
                {
                    this.dictionary.setCurrentTable("scj");
                    records = this.dictionary.searchWords(input, false);

                    if (records.size() > 0)
                    {
                        list.addAll(records);
                    }
                }
                else
                {
                    // Search for viable candidates and keep a copy of previous
                    // state
                    // -----------------------------------------------------------------
                    this.symbolPending = false;
                    // symbolPending is cleared first so a tone pending from an earlier call cannot
                    // end this one early; then the whole input is looked up directly.
                    records = this.dictionary.searchWords(input, false);

                    // Direct hit: the next composing step must restart the segments. With at most
                    // one syllable the segments are emptied; with segments present and several
                    // syllables the input is composed without rewriting the leading candidate;
                    // otherwise memorizing stops and the whole input becomes the prefix.
                    if (records.size() > 0)
                    {
                        this.resetNeeded = true;
                        this.fromCache = false;
                        // len is taken before the segments may be cleared below.
                        int len = this.committedSegments.size();

                        if (this.syllables.size() <= 1)
                        {
                            this.committedSegments.clear();
                        }

                        if (len > 0 && this.syllables.size() > 1)
                        {
                            startMemorizing();
                            phraseFlag = 1;
                            updateComposition(input, false, deleting);
                        }
                        else
                        {
                            stopMemorizing();
                            this.composedPrefix = input;
                        }

                        // After a cache hit during a delete, the records are appended to a copy of
                        // the cached candidate list.
                        list = (deleting && this.fromCache) ? new LinkedList(this.candidates) : list;
                        list.addAll(records);
                    }
                    else
                    {
                        // No direct hit: the first time, the previous prefix becomes the first
                        // segment; later the prefix is rebuilt from the segments, and the reset
                        // flag is used there before it is cleared.
                        startMemorizing();
                        if (this.committedSegments.size() <= 0)
                        {
                            this.committedSegments.add(this.composedPrefix);
                        }
                        else
                        {
                            rebuildPrefix(this.resetNeeded);
                        }

                        this.resetNeeded = false;

                        // Segmentation found?
                        // ---------------------------------------------------------
                        updateComposition(input, true, deleting);

                        // A pending tone ends the call early: displayWord takes the first
                        // displayed value and the earlier displayList is returned, skipping
                        // caching and de-duplication.
                        if (this.symbolPending)
                        {
                            if (this.displayList.size() > 0)
                            {
                                this.displayWord = this.displayList.get(0).getValue();
                            }

                            return this.displayList;
                        }

                        // splitFlag 1 leaves the list empty here, 2 searches phrases, and 0 takes
                        // the composed candidates.
                        if (splitFlag != 0)
                        {
                            if (splitFlag == 1)
                            {
                                phraseFlag = 0;
                            }
                            else
                            {
                                if (this.dictionary == null)
                                {
                                    initDictionary();
                                }
                                // find the lead symbol to form a phrase
                                // -----------------------------------------
                                int keyIndex;
                                List strList = new ArrayList();
                                keyIndex = -1;

                                // keyIndex becomes the lowest index whose syllable is a prefix of
                                // the input, or stays -1 when none is.
                                for (int i = 0; i < this.syllables.size(); ++i)
                                {
                                    if (keyIndex == -1 && input.startsWith(this.syllables.get(i)))
                                    {
                                        keyIndex = i;
                                    }
                                }
                                // ------------------------------------------

                                // Query the possible candidates with the leading
                                // symbol
                                // ----------------------------------------------------------------

                                if (keyIndex != -1)
                                {
                                    // The phrase records replace the list entirely.
                                    records = this.dictionary.searchPhrase(this.syllables, keyIndex);
                                    strList.addAll(records);
                                    list = strList;
                                }
                                else
                                {
                                    Log.d("", "!!!!!!!");
                                }

                                Log.d("", "");
                            }
                        }
                        else
                        {
                            // list and candidates are the same object here, so records added below
                            // go into that list before it is copied.
                            list = this.candidates;
                        }
                    }
                }
            }
            //phrase
            if (schema.equals(res.getString(R.string.zhuyin)))
            {
                // Both previous-input fields are updated only for zhuyin, after the searches above
                // have used their old values.
                this.lastInput = input;
                this.rawInput = input;
                String target = null;
                // With several syllables, unless candidates came from the cache or a memorizing
                // step set no phrase flag, records for the first syllable found inside the input
                // are added. Example: syllables "ab", "cd" and input "abcd" add the records for
                // "ab".
                if (this.syllables.size() > 1 && !this.fromCache && (!this.memorizing || phraseFlag != 0))
                {
                    target = this.syllables.get(0);

                    for (int i = 0; i < this.syllables.size(); ++i)
                    {
                        if (input.indexOf(this.syllables.get(i)) >= 0)
                        {
                            target = this.syllables.get(i);
                            break;
                        }
                    }

                    if (target != null)
                    {
                        List<KeyEntry> records = this.dictionary.searchWords(target, false);

                        if (records.size() > 0)
                        {
                            list.addAll(records);
                        }
                    }
                }

                // The new ArrayList starts with as many null slots as list has entries, because
                // Collections.copy needs the destination at least as long as the source; every
                // slot is then overwritten.
                this.candidates = new ArrayList(Arrays.asList(new Object[list.size()]));

                Collections.copy(this.candidates, list);

                if (this.candidates.size() > 0)
                {
                    this.displayWord = this.candidates.get(0).getValue();

                    if (this.committedSegments.size() > 0)
                    {
                        // With committed segments, longWordFound follows whether the first value
                        // has 9 or more characters; with none the flag keeps its old value.
                        if ((this.candidates.get(0).getValue()).length() >= 9)
                        {
                            this.longWordFound = true;
                        }
                        else
                        {
                            this.longWordFound = false;
                        }
                    }
                }

                if (this.memorizing)
                {
                    // The cache is emptied whole at 300 entries; the list is stored only for a new
                    // key with syllables present, and the stored object is the same list returned
                    // to the caller.
                    if (phoneticCache.size() >= 300)
                    {
                        phoneticCache.clear();
                    }

                    if (!phoneticCache.containsKey("phonetic" + input) && this.syllables.size() > 0)
                    {
                        phoneticCache.put("phonetic" + input, list);
                    }
                }
            }

        // Remove the duplicated records from display list
        // -----------------------------------------------------------------------
        removeDuplicates(list, this.displayList);

        // The returned list keeps any duplicates; only displayList has them removed.
        return list;
        }
    }

    private static void removeDuplicates(List<KeyEntry> in, List<KeyEntry> out)
    {
        // Copies in to out and removes each entry whose value already appeared earlier, keeping
        // the first. Indices are gathered in descending order, each added at the front, so
        // removing one never shifts a later one. Example: values A, B, A, C, B collect indices 4
        // then 2 and leave A, B, C.
        if (out.size() > 0)
        {
            out.clear();
        }

        Set set = new HashSet();
        List index = new ArrayList();

        for (int i = 0; i < in.size(); ++i)
        {
            if (!set.add(in.get(i).getValue()))
            {
                index.add(0, new Integer(i));
            }
        }

        out.addAll(in);

        for (int i = 0; i < index.size(); ++i)
        {
            // intValue makes remove use the index overload rather than remove-by-object.
            out.remove(((Integer)index.get(i)).intValue());
        }
    }

    /**
     * Return a max length match of phrase
     * 
     * @param key
     *            The string to be queried
     * @return List A list of keys matched
     */
    public final List<KeyEntry> queryExact(String key)
    {
        if (this.dictionary == null)
        {
            initDictionary();
        }

        // Returns whatever loadRelatedWords gives for the key.
        return this.dictionary.loadRelatedWords(key);
    }

    /**
     * Kills the error words if there was any. The positive flag, 2: Update from
     * key; 1: Clear all; 0: Nothing remained
     * 
     * @param symbol
     *            The syllabus to validate
     * @return int Flag to indicate the result of trimming
     */
    private int trimPrefix(String symbol)
    {
        if (this.dictionary == null)
        {
            initDictionary();
        }

        List list = this.dictionary.searchWords(symbol, true);
        int flag = 0;

        // Nothing changes and the flag stays 0 when symbol has no match or there are no
        // candidates.
        if (list != null && list.size() > 0 && this.candidates.size() > 0)
        {
            int keyLen = ((KeyEntry)list.get(0)).getValue().length();
            int inputLen = ((KeyEntry)list.get(0)).getKey().length();
            int candKeyLen = this.candidates.get(0).getKey().length();
            int candValLen = this.candidates.get(0).getValue().length();

            // If the candidate key is strictly longer than the match key and its value at least as
            // long as the match value, the match is cut from the end of both (flag 2), and
            // cutLength keeps the match value length. Example: candidate key "abcd" with a
            // 3-character value and a match key "cd" with a 1-character value give key "ab" and
            // the first 2 characters.
            if (candKeyLen != inputLen && candKeyLen >= inputLen && candValLen >= keyLen)
            {
                // Special case to remove error list
                // -------------------------------------------------------
                String key = this.candidates.get(0).getKey().substring(0, candKeyLen - inputLen);
                String value = this.candidates.get(0).getValue().substring(0, candValLen - keyLen);
                KeyEntry keydata = new KeyEntry(key, value);
                this.candidates.set(0, keydata);
                flag = 2;
                this.cutLength = keyLen;
            }
            else
            {
                // Clear the obsoleted list due to wrong symbol input from the
                // user
                // -------------------------------------

                while (this.candidates.size() > 0 && this.candidates.get(0).getKey().length() == inputLen)
                {
                    this.candidates.remove(0);
                }

                // In the other case, leading candidates whose key length equals the match key
                // length were dropped, and cutLength takes the old first value's length (flag 1).
                this.cutLength = candValLen;
                flag = 1;
            }
        }

        return flag;
    }

    /**
     * A test to query the database
     * 
     * @param key
     *            The symbol to be tested
     * @return Boolean T: Phrase(s) found
     */
    private boolean hasPhrase(String key)
    {
        boolean found = false;

        // Strings shorter than 2 characters are never looked up and report false.
        if (key.length() >= 2)
        {
            List<KeyEntry> records = this.dictionary.searchWords(key, true);

            if (records != null && records.size() > 0)
            {
                found = true;
            }
        }

        return found;
    }

    /**
     * Smart Phonetic Composition
     * 
     * Keeps the committed segments and the leading candidate in step with the
     * typed or deleted symbols.
     * 
     * @param symbol
     *            The syllabus to request composing
     * @param fresh
     *            Whether the leading candidate should be recomposed
     * @param deleting
     *            User is deleting a symbol
     */
    private void updateComposition(String symbol, boolean fresh, boolean deleting)
    {
        String prefix;

        // Input no longer than last time is treated as a deletion; this branch only acts when
        // deleting with segments present.
        if (symbol.length() <= this.lastInput.length())
        {
            // If the sequence matching is broken due to deleting a symbol,
            // delete the last entry in segments list
            // ___________________________________________________________________________

            if (deleting && this.committedSegments.size() > 0)
            {
                // Cache hit: candidates become the cached list itself and fromCache is set; the
                // last segment loses one character, or is removed when it has only one.
                if (this.phoneticCache.containsKey("phonetic" + symbol))
                {
                    this.candidates = this.phoneticCache.get("phonetic" + symbol);
                    this.fromCache = true; // load from cache
                    prefix = "";

                    if (1 == this.committedSegments.get(this.committedSegments.size() - 1).length())
                    {
                        this.committedSegments.remove(this.committedSegments.size() - 1);
                    }
                    else
                    {
                        prefix = this.committedSegments.get(this.committedSegments.size() - 1);
                        this.committedSegments.remove(this.committedSegments.size() - 1);

                        if (prefix.length() > 0)
                        {
                            prefix = prefix.substring(0, prefix.length() - 1);
                            this.committedSegments.add(prefix);
                        }
                    }

                    // When the input equals the prefix ignoring case, the prefix is cut by the
                    // last segment's length. Example: prefix "abcde" and last segment "de" give
                    // begin 2, end 5, and prefix "abc".
                    if (symbol.equalsIgnoreCase(this.composedPrefix) && this.committedSegments.size() > 0)
                    {
                        int begin = this.committedSegments.get(this.committedSegments.size() - 1).length();
                        int end = this.composedPrefix.length();

                        if (end - begin > 0 && end - begin <= this.composedPrefix.length())
                        {
                            this.composedPrefix = this.composedPrefix.substring(0, end - begin);
                        }
                    }
                }
                else
                {
                    String value = null;

                    // may have no matches found
                    // --------------------------------------------------------------------
                    if (this.candidates.size() > 0)
                    {
                        value = this.candidates.get(0).getValue();
                    }

                    if (value != null && value.length() != 0)
                    {
                        // A one-character last segment has its whole match value cut from the end
                        // of the leading value and is removed. Example: a 4-character value with a
                        // 1-character match leaves 3; a cut that would leave nothing keeps the
                        // value.
                        if (1 == this.committedSegments.get(this.committedSegments.size() - 1).length())
                        {
                            String right = this.committedSegments.get(this.committedSegments.size() - 1);
                            List<KeyEntry> records = new LinkedList();
                            records = this.dictionary.searchWords(right, true);
                            int lenToMove = 0;

                            try
                            {
                                if (records.size() > 0)
                                {
                                    lenToMove = records.get(0).getValue().length();
                                }

                                if (value.length() - lenToMove > 0)
                                {
                                    value = value.substring(0, value.length() - lenToMove);

                                }

                            }
                            catch (Exception ex)
                            {
                            }

                            this.committedSegments.remove(this.committedSegments.size() - 1);
                            prefix = null;
                        }
                        else
                        {
                            // All the normal symbol(s) are used as possible
                            // prefix(s) of the Chinese word(s)-------------------------
                            String right = this.committedSegments.get(this.committedSegments.size() - 1);
                            List<KeyEntry> records = new LinkedList();
                            records = this.dictionary.searchWords(right, true);

                            int lenToMove = 0;

                            // A longer last segment has its match value cut from the leading
                            // value, leaving an empty value if the cut would use it all; then the
                            // segment is removed and replaced by itself minus its last character.
                            if (records.size() > 0)
                            {
                                lenToMove = records.get(0).getValue().length();
                            }

                            if (value.length() - lenToMove > 0)
                            {
                                value = value.substring(0, value.length() - lenToMove);
                            }
                            else
                            {
                                value = "";
                            }

                            this.committedSegments.remove(this.committedSegments.size() - 1);
                            if (right.length() > 1)
                            {
                                prefix = right.substring(0, right.length() - 1);

                                // Then look up if there is any matches with the
                                // trimmed symbol
                                // plus its preceding symbol.
                                // ---------------------------------------------------
                                if (this.committedSegments.size() > 0)
                                {
                                    // The shortened segment is first tried joined with the segment
                                    // before it; on a match that earlier segment is merged in and
                                    // its match value is cut too, otherwise the shortened segment
                                    // stands alone. Example: segments "ab", "cd" try "abc".
                                    prefix = this.committedSegments.get(this.committedSegments.size() - 1) + prefix;
                                    records = this.dictionary.searchWords(prefix, true);

                                    if (records != null && records.size() > 0)
                                    {
                                        this.committedSegments.remove(this.committedSegments.size() - 1);
                                        lenToMove = records.get(0).getValue().length();

                                        if (value.length() - lenToMove > 0)
                                        {
                                            value = value.substring(0, value.length() - lenToMove);
                                        }
                                    }
                                    else
                                    {
                                        prefix = right.substring(0, right.length() - 1);
                                    }
                                }
                                else
                                {
                                    prefix = right.substring(0, right.length() - 1);
                                }

                                this.committedSegments.add(prefix);

                                // Query the candidate word(s) from database
                                if (prefix != null && prefix.length() > 0)
                                {
                                    // The new segment's first value is appended; with no match the
                                    // segment is removed and the rest is rebuilt syllable by
                                    // syllable from where the remaining segments end.
                                    records = this.dictionary.searchWords(prefix, true);

                                    if (records.size() > 0)
                                    {
                                        value = value + records.get(0).getValue();
                                    }
                                    else if (this.committedSegments.size() > 0)
                                    {
                                        this.committedSegments.remove(this.committedSegments.size() - 1);
                                        lenToMove = 0;

                                        int idx;
                                        int idxtotal;
                                        int total = 0;

                                        // lenToMove is reused as the total character length of the
                                        // remaining segments.
                                        for (idx = 0; idx < this.committedSegments.size(); ++idx)
                                        {
                                            lenToMove += this.committedSegments.get(idx).length();
                                        }

                                        idx = 0;
                                        idxtotal = -2;

                                        // Find the syllable where the remaining segments end
                                        while (lenToMove > 0 && idx < this.syllables.size())
                                        {
                                            // Sums syllable lengths until the total equals that
                                            // length. Example: segments totalling 4 and syllables
                                            // "ab", "cd", "e" stop at index 1, so syllable 2 is
                                            // re-added. If no boundary matches, idxtotal stays -2,
                                            // idx becomes -1 and then 0, and every syllable is
                                            // re-added.
                                            total += this.syllables.get(idx).length();
                                            if (total == lenToMove)
                                            {
                                                idxtotal = idx;
                                                break;
                                            }

                                            ++idx;
                                        }

                                        idx = idxtotal + 1;
                                        if (idx < 0 || idx >= this.syllables.size())
                                        {
                                            idx = 0;
                                        }

                                        while (idx >= 0 && idx < this.syllables.size())
                                        {
                                            // Each re-added syllable becomes a segment, and its
                                            // first match value is appended when one exists.
                                            this.committedSegments.add(this.syllables.get(idx));

                                            List<KeyEntry> list = this.dictionary.searchWords(this.syllables.get(idx), true);

                                            if (list != null && list.size() > 0)
                                            {
                                                value = value + this.dictionary.searchWords(this.syllables.get(idx), true).get(0).getValue();
                                            }

                                            ++idx;
                                        }
                                    }
                                }
                            }
                        }
                        // ----------------------------------------------------------------------
                        KeyEntry keydata = new KeyEntry();

                        StringBuilder keysb = new StringBuilder();

                        // The leading candidate is rebuilt with all segments joined as its key; a
                        // first candidate exists here because value is only set when candidates
                        // are present.
                        for (int i = 0; i < this.committedSegments.size(); ++i)
                        {
                            keysb.append(this.committedSegments.get(i));
                        }

                        keydata.setKey(keysb.toString());
                        keydata.setValue(value);
                        this.candidates.set(0, keydata);

                        // Keep the prefix in step while deleting
                        if (symbol.equalsIgnoreCase(this.composedPrefix) && this.committedSegments.size() > 0)
                        {
                            // Same prefix cut as in the cache case, by the length of the new last
                            // segment.
                            int begin = this.committedSegments.get(this.committedSegments.size() - 1).length();
                            int end = this.composedPrefix.length();

                            if (end - begin > 0)
                            {
                                this.composedPrefix = this.composedPrefix.substring(0, end - begin);
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Typing: with more than one candidate and a first value of 9 or more characters, only
            // longWordFound is set and nothing is composed.
            if (this.candidates.size() > 1 && this.candidates.get(0).getValue().length() >= 9)
            {
                this.longWordFound = true;
            }
            else 
            {
                // After a direct whole-input match the segments restart as just the input.
                if (this.resetNeeded)
                {
                    this.committedSegments.clear();
                    this.committedSegments.add(symbol);
                }
                else
                {
                    // Per-step flags are cleared so values from the previous keystroke do not
                    // steer this one.
                    prefix = "";
                    String diff = "";
                    this.longWordFound = false;
                    this.rebuilt = false;
                    this.listUpdated = false;
                    this.cutLength = 0;
                    // diff is the part typed after the composed prefix.
                    diff = symbol.replaceFirst(Pattern.quote(this.composedPrefix), "");

                    // When the new part is not a phrase and there are more syllables than segments
                    // with a last syllable longer than one character, that syllable minus its last
                    // character is checked against the end of the last segment.
                    if (!hasPhrase(diff))
                    {
                        if (this.committedSegments.size() > 0 && this.syllables.size() > this.committedSegments.size() && (this.syllables.get(this.syllables.size() - 1).length() > 1))
                        {
                            diff = this.syllables.get(this.syllables.size() - 1);

                            if (diff.length() > 1)
                            {
                                // Example: last syllable "abc" gives "ab"; a last segment "xab"
                                // ends with it, so the segment becomes "x".
                                diff = diff.substring(0, diff.length() - 1);
                            }
                            else
                            {
                                diff = "";
                            }

                            StringBuilder sb = new StringBuilder();
                            sb.append(this.committedSegments.get(this.committedSegments.size() - 1));

                            // Trim the one more symbol if the current match is the
                            // same to the last one
                            if (sb.toString().endsWith(diff))
                            {
                                // trimPrefix sees the segment before it is shortened; its flag
                                // then tells updateLatest whether to prepend (1) or extend (2)
                                // with the shortened tag, and the prefix is rebuilt from all
                                // segments.
                                int latest = trimPrefix(this.committedSegments.get(this.committedSegments.size() - 1));
                                sb.setLength(sb.length() - diff.length());
                                this.committedSegments.set(this.committedSegments.size() - 1, sb.toString());

                                String tag = sb.toString();
                                updateLatest(latest, tag);
                                rebuildPrefix(true);

                                this.rebuilt = true;
                            }
                        }
                    }
                    else if (!this.resetNeeded && this.committedSegments.size() > 2)
                    {
                        // The new part is a phrase and there are more than two segments: the last
                        // two segments plus the input's final character are tested as one phrase.
                        int idx = this.committedSegments.size();

                        diff = "";
                        diff = this.committedSegments.get(idx - 2) + this.committedSegments.get(idx - 1);
                        diff = diff + symbol.charAt(symbol.length() - 1);

                        // If the last two segments plus the newest symbol form a phrase, their
                        // values are taken off the first candidate and both segments are dropped.
                        // The prefix is then rebuilt from what remains. A segment with no
                        // dictionary match takes nothing off.
                        if (hasPhrase(diff))
                        {
                            List<KeyEntry> matches = this.dictionary.searchWords(this.committedSegments.get(idx - 2), true);
                            int absLen = (matches.size() > 0) ? matches.get(0).getValue().length() : 0;

                            matches = this.dictionary.searchWords(this.committedSegments.get(idx - 1), true);
                            absLen += (matches.size() > 0) ? matches.get(0).getValue().length() : 0;

                            // inputLen is the two segments' combined length. Example: segments
                            // "ab", "c" plus "d" give "abcd", so the leading key loses 3
                            // characters and the value loses both segments' match lengths.
                            int inputLen = diff.length() - 1;
                            int candidateKeyLen = this.candidates.get(0).getKey().length();
                            int candidateValLen = this.candidates.get(0).getValue().length();

                            if (candidateKeyLen - inputLen > 0 && candidateValLen - absLen > 0)
                            {
                                String key = this.candidates.get(0).getKey().substring(0, candidateKeyLen - inputLen);
                                String value = this.candidates.get(0).getValue().substring(0, candidateValLen - absLen);
                                KeyEntry keydata = new KeyEntry(key, value);
                                this.candidates.set(0, keydata);
                            }

                            // The later index is removed first so the earlier index still points
                            // at its segment.
                            this.committedSegments.remove(idx - 1);
                            this.committedSegments.remove(idx - 2);

                            this.rebuilt = true;
                            this.composedPrefix = "";

                            for (int i = 0; i < this.committedSegments.size(); ++i)
                            {
                                this.composedPrefix = this.composedPrefix + this.committedSegments.get(i);
                            }
                        }
                    }

                    // Whenever there is a whole symbol(s) matched
                    // then 'clear the obsoleted prefix(s) with its following
                    // symbol'
                    // --------------------------------------------------------------
                    String right = symbol.replaceFirst(Pattern.quote(this.composedPrefix), "");

                    // A new part of exactly one tone character marks the tone pending; the tone is
                    // stripped from the last syllable unless that is the only syllable and still
                    // has a match, and the step ends.
                    if (right.length() == 1)
                    {
                        char tone = right.charAt(right.length() - 1);

                        if ((tone == '3' || tone == '4' || tone == '6' || tone == '7' || tone == '#'))
                        {
                            this.symbolPending = true;

                            if (this.syllables.size() != 1 || this.dictionary.searchWords(this.syllables.get(this.syllables.size() - 1), true).size() <= 0)
                            {
                                removeTone(tone);
                            }

                            return;
                        }
                    }

                    List<KeyEntry> records = this.dictionary.searchWords(right, true);
                    boolean toneMark = false;

                    // Query the most qualified Chinese word(s) from database
                    // ------

                    if (records != null && records.size() > 0)
                    {
                        // A matching new part becomes a segment; with no segments yet the step
                        // ends with nothing more changed.
                        if (this.committedSegments.size() == 0)
                        {
                            return;
                        }

                        // It replaces the last segment only when there are several segments,
                        // nothing was rebuilt this step and the part is longer than one character;
                        // otherwise it is appended.
                        if (1 != this.committedSegments.size() && !this.rebuilt && right.length() != 1)
                        {
                            this.committedSegments.remove(this.committedSegments.size() - 1);
                            this.committedSegments.add(right);
                        }
                        else
                        {
                            this.committedSegments.add(right);
                        }
                    }
                    else
                    {
                        // Test if the last symbol is a tone symbol and the
                        // trimmed string exists in syllable list
                        if (right.length() > 0)
                        {
                            // No match: a part ending in a tone character is accepted only when it
                            // ends with the last syllable and segments exist; the last segment
                            // then loses the syllable length minus one, or is removed if not
                            // longer. Example: last syllable "ab3" and segment "xyab" give a cut
                            // of 2 and "xy".
                            char tone = right.charAt(right.length() - 1);
                            toneMark = (tone == '3' || tone == '4' || tone == '6' || tone == '7' || tone == '#');

                            if (toneMark)
                            {
                                if (this.syllables.size() > 0)
                                {
                                    prefix = this.syllables.get(this.syllables.size() - 1);
                                    if (right.endsWith(prefix))
                                    {
                                        toneMark = true;
                                        int pos = this.committedSegments.size();
                                        int cutLen = prefix.length() - 1;

                                        if (this.committedSegments.size() > 0 && cutLen >= 0)
                                        {
                                            int absLen = this.committedSegments.get(pos - 1).length();

                                            if (absLen > cutLen)
                                            {
                                                this.committedSegments.set(pos - 1, this.committedSegments.get(pos - 1).substring(0, absLen - cutLen));
                                            }
                                            else
                                            {
                                                this.committedSegments.remove(pos - 1);
                                            }
                                        }
                                        else
                                        {
                                            toneMark = false;
                                        }
                                    }
                                    else
                                    {
                                        toneMark = false;
                                    }
                                }
                                else
                                {
                                    toneMark = false;
                                }

                                // An unaccepted tone is handled like the lone-tone case: pending
                                // is set, the tone stripped from the last syllable, and the step
                                // ends.
                                if (!toneMark)
                                {
                                    this.symbolPending = true;
                                    removeTone(tone);
                                    return;
                                }
                            }
                        }

                        // After an accepted tone the prefix is rebuilt from the segments;
                        // otherwise the whole previous input becomes the prefix, so the new part
                        // is everything typed since last time.
                        if (toneMark)
                        {
                            this.composedPrefix = "";

                            for (int i = 0; i < this.committedSegments.size(); ++i)
                            {
                                this.composedPrefix = this.composedPrefix + this.committedSegments.get(i);
                            }
                        }
                        else
                        {
                            this.composedPrefix = this.lastInput;
                        }

                        // That remainder becomes a new segment and is looked up again for the
                        // candidate step below.
                        right = symbol.replaceFirst(Pattern.quote(this.composedPrefix), "");
                        this.committedSegments.add(right);
                        records = this.dictionary.searchWords(right, true);
                    }

                    // Only a fresh step rewrites the leading candidate; a cached list for this
                    // exact input is used as is.
                    if (fresh)
                    {
                        // Check if it can be loaded from cache map
                        // ---------------------------------------------------------------
                        if (this.phoneticCache.containsKey("phonetic" + symbol))
                        {
                            this.candidates = this.phoneticCache.get("phonetic" + symbol);
                            this.fromCache = true;
                        }
                        else
                        {
                            // If the candidate list does not contain element
                            // and
                            // there is no match
                            // in database, return.
                            // -----------------------------------------------------------------------
                            if (this.candidates.size() > 0 && records.size() > 0)
                            {
                                // With candidates and a match, the new value is the leading value,
                                // trimmed below unless updateLatest already changed it, followed
                                // by one match for the new part.
                                String trimmed = "";

                                if (right.length() > 1 && !this.listUpdated)
                                {
                                    trimmed = right.substring(0, right.length() - 1);

                                    List<KeyEntry> trimmedMatches = this.dictionary.searchWords(trimmed, true);
                                    // cutCount is the number of characters taken off the current first
                                    // candidate. It is 1 if the new part without its last symbol
                                    // has any single-character match, otherwise the length of its
                                    // top match, and 0 when there is no match.
                                    int cutCount = 0;
                                    boolean singleCharFound = false;

                                    if (trimmedMatches.size() > 0)
                                    {
                                        Iterator iter = trimmedMatches.iterator();
                                        singleCharFound = false;

                                        while (iter.hasNext())
                                        {
                                            KeyEntry keydata = (KeyEntry) iter.next();
                                            if (keydata.getValue().length() == 1)
                                            {
                                                singleCharFound = true;
                                                break;
                                            }
                                        }

                                        if (singleCharFound)
                                        {
                                            cutCount = 1;
                                        }
                                        else
                                        {
                                            cutCount = trimmedMatches.get(0).getValue().length();
                                        }
                                    }

                                    trimmed = "";
                                    trimmed = this.candidates.get(0).getValue();

                                    // Example: a 4-character leading value and cutCount 1 leave 3;
                                    // a cutCount larger than the value leaves it whole.
                                    if (trimmed.length() - cutCount >= 0)
                                    {
                                        trimmed = trimmed.substring(0, trimmed.length() - cutCount);
                                    }
                                }
                                StringBuilder phoneticsb = new StringBuilder();

                                // An empty trim result falls back to the untrimmed leading value.
                                if (trimmed.length() > 0)
                                {
                                    phoneticsb.append(trimmed);
                                }
                                else
                                {
                                    phoneticsb.append(this.candidates.get(0).getValue());
                                }

                                // len is one past the position of the new part among the segments,
                                // or 0 when it is absent; the first record whose value fits within
                                // len together with the text built so far is chosen, else the
                                // first record. Example: 2 characters built and len 3 choose a
                                // one-character value.
                                int len = this.committedSegments.indexOf(right) + 1;
                                int idx;

                                for (idx = 0; idx < records.size(); ++idx)
                                {
                                    int offset = phoneticsb.length();

                                    if (records.get(idx).getValue().length() + offset <= len)
                                    {
                                        break;
                                    }
                                }

                                if (idx == records.size())
                                {
                                    phoneticsb.append(records.get(0).getValue());
                                }
                                else
                                {
                                    phoneticsb.append(records.get(idx).getValue());
                                }

                                KeyEntry keydata = new KeyEntry();
                                // The composed entry's key is the whole input.
                                keydata.setKey(symbol);
                                keydata.setValue(phoneticsb.toString());
                                phoneticsb = null;
                                String firstKey = "";
                                boolean keyIsSegment = false;

                                if (this.candidates.size() > 0)
                                {
                                    firstKey = this.candidates.get(0).getKey();
                                }

                                // If the current first key equals one of the segments, the
                                // composed entry is put in front of it; otherwise it replaces the
                                // first candidate.
                                for (idx = 0; idx < this.committedSegments.size(); ++idx)
                                {
                                    if (firstKey.equalsIgnoreCase(this.committedSegments.get(idx)))
                                    {
                                        keyIsSegment = true;
                                        break;
                                    }
                                }

                                if (keyIsSegment)
                                {
                                    this.candidates.add(0, keydata);
                                }
                                else // just original
                                {
                                    this.candidates.set(0, keydata);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Save a memory record
     * 
     * @param code
     *            code of the record
     * @param value
     *            value of the record
     * @param priority
     *            Of the record
     */

    public final void insertMemory(String code, String value, int priority)
    {
        // Empty values are ignored; otherwise it follows the same open, transaction and close
        // pattern as saveMemory.
        if (value.length() != 0)
        {
            if (this.dictionary == null)
            {
                initDictionary();
            }

            SQLiteDatabase db = dictionary.openDatabase(false);

            if (db != null)
            {
                try
                {
                    db.beginTransaction();
                }
                catch (Exception ex)
                {
                    Log.e("insertMemory", "In SearchDB function error:", ex);
                    db.close();
                    return;
                }

                try
                {
                    // saveWord's result and the priority go to promoteCandidate, which runs after
                    // the transaction is marked successful but before it ends.
                    boolean isInserting = dictionary.saveWord(db, code, value);
                    db.setTransactionSuccessful();
                    dictionary.promoteCandidate(isInserting, code, value, priority);
                }
                catch (Exception ex)
                {
                    // A failure in saveWord skips setTransactionSuccessful, so endTransaction
                    // rolls the save back.
                    Log.e("insertMemory", "In SearchDB function:insertMemory", ex);
                }
                finally
                {
                    db.endTransaction();
                    db.close();
                    Log.d("Rowan", "end insert");
                }
            }
        }
    }

    public final void releaseResources()
    {
        if (this.dictionary != null)
        {
            // Acts only when a dictionary exists; it never creates one.
            this.dictionary.removeInvalidRecords();
        }
    }

    /**
     * Pass the learned record codes to the dictionary
     * 
     * @param codes
     *            codes of the records
     */
    public final void importWords(String[] codes)
    {
        if (this.dictionary == null)
        {
            initDictionary();
        }

        // A handle is opened before setLearnedRecord runs and closed afterwards when it is not
        // null.
        SQLiteDatabase db = this.dictionary.openDatabase(false);
        this.dictionary.setLearnedRecord(codes);

        if (db != null)
        {
            db.close();
        }
    }

    public final void setDictionaryName(String table)
    {
        if (this.dictionary == null)
        {
            initDictionary();
        }

        // The table is switched only when the name differs from the current one.
        if (!this.dictionary.getCurrentTable().equals(table))
        {
            this.dictionary.setCurrentTable(table);
        }
    }

    public final void initDatabase(SQLiteDatabase db)
    {
        if (this.dictionary == null)
        {
            initDictionary();
        }

        // setActiveDatabase is called on the helper class, not on this instance's helper.
        PhoneticDbHelper.setActiveDatabase(db);
    }

    private void removeTone(char tone)
    {
        // Strips the tone only when it is the last character of the last syllable; a one-character
        // syllable equal to it is removed. Example: "ab3" with '3' becomes "ab", "3" alone is
        // removed, and "ab" stays as it is.
        if (this.syllables.size() > 0)
        {
            String symbol = this.syllables.get(this.syllables.size() - 1);

            if (1 == symbol.length())
            {
                if (symbol.charAt(symbol.length() - 1) == tone)
                {
                    this.syllables.remove(this.syllables.size() - 1);
                }
            }
            else if (symbol.charAt(symbol.length() - 1) == tone)
            {
                String buf = symbol.substring(0, symbol.length() - 1);
                this.syllables.remove(this.syllables.size() - 1);
                this.syllables.add(buf);
            }
        }
    }
}
