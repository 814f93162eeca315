/*
 * Keeps the state of one pinyin composition around the static PinyinAPI calls: the typed letters
 * in pinyinStr, the words already committed in chosenWords, the committed length fixedLen, the
 * display strings, and reused candidate and prediction lists. Typical flow: addChar appends a
 * letter, searchPinyin passes the letters to PinyinAPI and rebuilds the display, getTotalNum and
 * getChoiceList page candidates, chooseCandidate commits one, deleteChar backs off one step and
 * reset clears everything. Each step branches on t9Mode, which takes text and choices from the T9
 * calls instead. choicesActive switches listing between candidates (false) and predictions (true),
 * and an optional English word is spliced into candidate slot 1.
 */
package com.drarevan.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.teldenix.AnySoftKeyboard;
import com.linpusime_tc.android.teldenix.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PinyinDecoderService
{
	
    /**
     * False lists candidates; true lists predictions when predictsOn is set, otherwise nothing.
     * reset sets it true and markChooseFinished sets it false.
     */
    private boolean choicesActive;
    private String decoderName;
    private StringBuffer displayStr;
    /**
     * Taken from PinyinAPI.getSplStart after each choose; element fixedLen + 1 is used as the
     * offset in pinyinStr where the uncommitted letters start. Null after reset, and read only
     * when fixedLen > 0.
     */
    private int[] decodedPositions;
    private StringBuffer decodedDisplay;
    /**
     * Allocated once with 41 bytes: up to 40 letters, which addChar allows, plus the terminating
     * zero written by searchPinyin.
     */
    private byte[] pinyinBytes;
    private int fixedLen;
    private StringBuffer pinyinStr;
    private List<CharSequence> candidates;
    private int totalChoicesNum;
    /**
     * One entry per committed candidate in order; getChosenText joins them, and deleteChar drops
     * the last one when the committed length shrinks.
     */
    private List<String> chosenWords;
    private List<Candidate> dictInfos;
    private int lastDecodeId;
    private String undecodedDisplay;
    private boolean decodeDone;
    /**
     * Static and dereferenced by addChar outside T9 mode, so setInputMethod must run before the
     * first letter is added.
     */
    private static AnySoftKeyboard inputMethod;
    private boolean predictsOn;
    private List<CharSequence> predicts;
    private int totalPredictsNum;
    private boolean debug;
    private PinyinAPI pinyinApi;
    private int candidatesStart;
    private int candidatesEnd;
    private PinyinCorrector fuzzyCorrector;
    /**
     * When non-null, this English word occupies candidate slot 1 and shifts the engine's
     * candidates up by one.
     */
    private CharSequence validEnWord;
    /**
     * Starts at construction time, so refreshIfIdle first flushes 30 seconds after construction.
     */
    private long lastUpdateTime;
    private int predictsStart;
    private int predictsEnd;
    private boolean t9Mode;
    final String displayNameAttr;
    final String fileNameAttr;
    final String lemmaNumAttr;
    final String dictsTag;
    final String dictTag;

    public PinyinDecoderService(Context ctx)
    {
        debug = false;
        displayNameAttr = "displayName";
        fileNameAttr = "filename";
        lemmaNumAttr = "lemmaNum";
        dictsTag = "dicts";
        dictTag = "dict";
        decoderName = "PinyinDecoder";
        lastDecodeId = -1;
        predictsOn = false;
        t9Mode = false;
        pinyinStr = new StringBuffer(40);
        displayStr = new StringBuffer(200);
        fixedLen = 0;
        totalChoicesNum = 0;
        chosenWords = new ArrayList(20);
        pinyinApi = new PinyinAPI(ctx);
        candidates = new ArrayList(50);
        predicts = new ArrayList(50);
        decodedDisplay = new StringBuffer(100);
        dictInfos = new ArrayList(30);
        fuzzyCorrector = new PinyinCorrector();
        lastUpdateTime = System.currentTimeMillis();
    }

    public static void setInputMethod(AnySoftKeyboard ime)
    {
        inputMethod = ime;
    }

    /**
     * Outside T9 mode pinyinStr is reloaded from PinyinAPI rather than kept locally, so deleteChar
     * need not trim it. The decoded part becomes the committed words plus the letters from the end
     * of the committed spelling up to the decoded length, and the rest is undecoded. Example:
     * pinyinStr "nihao", chosenWords ["你"], fixedLen 1, decodedPositions[2] = 2 and decoded length
     * 5 give decodedDisplay "你hao" and undecodedDisplay "".
     */
    private void updateDisplayStr()
    {
        if(true == t9Mode)
        {
            displayStr.setLength(0);
            String composing = PinyinAPI.getComposingString();
            if(composing != null)
                displayStr.append(composing);
            if(debug)
                Log.d("updateStrDisplayed", (new StringBuilder("in T9 mode , the str is : ")).append(displayStr).append("length : ").append(displayStr.length()).toString());
        } else
        {
            int decodedLen = PinyinAPI.getPyStrLen();
            displayStr.setLength(0);
            decodedDisplay.setLength(0);
            pinyinStr.setLength(0);
            pinyinStr.append(PinyinAPI.getPyStr());
            undecodedDisplay = pinyinStr.substring(decodedLen);
            if(debug)
                Log.i("updateStrDisplayed", (new StringBuilder("the mPinyinStr : ")).append(pinyinStr).toString());
            if(debug)
                Log.i("updateStrDisplayed", (new StringBuilder("the mUnDecodedDisplay : ")).append(undecodedDisplay).toString());
            if(debug)
                Log.i("updateStrDisplayed", (new StringBuilder("the Decodec Len: ")).append(decodedLen).toString());
            if(debug && decodedLen > 0)
                Log.i("updateStrDisplayed", (new StringBuilder("the char at(")).append(decodedLen - 1).append("): ").append(pinyinStr.charAt(decodedLen - 1)).toString());
            if(fixedLen > 0)
            {
                if(debug)
                    Log.i("updateStrDisplayed", (new StringBuilder("the pos arrary is null?:")).append(decodedPositions == null ? "true" : "false").toString());
                // Needs decodedPositions to hold at least fixedLen + 2 entries from the same
                // choose that set fixedLen.
                decodedDisplay.append(getChosenText()).append(pinyinStr.substring(decodedPositions[fixedLen + 1], decodedLen));
                if(debug)
                    Log.i("updateStrDisplayed", "mDecodedDisplay.append(getFullToSend()).append(mPinyinStr.substring(getCurrentPos(),decodedLen));");
            } else
            {
                if(debug)
                    Log.i("updateStrDisplayed", (new StringBuilder("mPinyinStr.substring(0,decodedLen): ")).append(pinyinStr.substring(0, decodedLen)).toString());
                decodedDisplay.append(pinyinStr.substring(0, decodedLen));
            }
            displayStr.append(decodedDisplay).append(undecodedDisplay);
            if(debug)
                Log.i("updateStrDisplayed", (new StringBuilder("now the mStrDisplayed is: ")).append(displayStr).toString());
        }
    }

    /**
     * Reads each <dict> element nested in <dicts> from the extended_dict_list resource, then opens
     * or removes each dictionary according to a boolean preference.
     */
    public final void loadExtendedDicts(Context context)
    {
        XmlResourceParser parser = null;
        try
        {
            // Cleared so repeated calls do not add the same dictionaries twice.
            dictInfos.clear();
            parser = context.getResources().getXml(R.xml.extended_dict_list);
            boolean inDicts = false;
            do
            {
                int eventType = parser.next();
                if(eventType == XmlPullParser.END_DOCUMENT)
                    break;
                String tagName = parser.getName();
                // Only START_TAG events collect entries; the loop ends at </dicts> or at the end
                // of the document, and <dict> tags outside <dicts> are ignored.
                if(eventType == XmlPullParser.START_TAG)
                {
                    if(dictsTag.equals(tagName))
                        inDicts = true;
                    else
                    if(inDicts && dictTag.equals(tagName))
                    {
                        AttributeSet attrs = Xml.asAttributeSet(parser);
                        int nameRes = attrs.getAttributeResourceValue(null, displayNameAttr, -1);
                        // A missing or unresolved displayName resource falls back to a fixed
                        // placeholder instead of failing.
                        String displayName = nameRes != -1 ? context.getResources().getString(nameRes) : "????";
                        String fileName = attrs.getAttributeValue(null, fileNameAttr);
                        int lemmaNum = attrs.getAttributeIntValue(null, lemmaNumAttr, 0);
                        Candidate dictInfo = new Candidate(displayName, fileName, lemmaNum);
                        dictInfos.add(dictInfo);
                    }
                } else
                if(eventType == XmlPullParser.END_TAG && dictsTag.equals(tagName))
                    break;
            } while(true);
        }
        catch(XmlPullParserException e)
        {
            // Parse errors are only printed; entries read before the error are still processed
            // below.
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(parser != null)
                parser.close();
        }
        // The preference key for each dictionary is the entry's pinyin field.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Iterator iterator = dictInfos.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            Candidate data = (Candidate)iterator.next();
            if(debug)
                Log.d("EXT_DICT", (new StringBuilder("data.fileName :")).append(data.pinyin).toString());
            // Defaults to false, so a dictionary with no stored preference is removed rather than
            // opened.
            if(sp.getBoolean(data.pinyin, false))
            {
                if(debug)
                    Log.d("EXT_DICT", "will open it");
                pinyinApi.openExtDictFromAssets(data.pinyin, context);
                continue;
            }
            if(debug)
                Log.d("EXT_DICT", (new StringBuilder("will remove ")).append(data.pinyin).toString());
            PinyinAPI.removeExtDict(data.pinyin, context);
        } while(true);
    }

    /**
     * Builds a new buffer on every call, so callers may keep or change the result freely.
     */
    private final StringBuffer getChosenText()
    {
        StringBuffer buffer = new StringBuffer(100);
        for(int i = 0; i < chosenWords.size(); i++)
            buffer.append(chosenWords.get(i));
        return buffer;
    }

    public final boolean isChoicesActive()
    {
        return choicesActive;
    }

    /**
     * In T9 mode a null composing string becomes "".
     */
    public final String getDecodedText()
    {
        String text;
        if(!t9Mode)
            text = decodedDisplay.toString();
        else
        if(PinyinAPI.getComposingString() == null)
            text = "";
        else
            text = PinyinAPI.getComposingString();
        return text;
    }

    /**
     * Can return null before the first reset or display update, because the field starts unset.
     */
    public final String getUndecodedDisplay()
    {
        String text;
        if(!t9Mode)
            text = undecodedDisplay;
        else
            text = "";
        return text;
    }

    public final boolean isDecodeDone()
    {
        return decodeDone;
    }

    public final boolean isPredictsOn()
    {
        return predictsOn;
    }

    public final StringBuffer getDisplayStr()
    {
        return displayStr;
    }

    public final StringBuffer getPinyinStr()
    {
        return pinyinStr;
    }

    public final int getTotalChoicesNum()
    {
        if(debug)
            Log.d("Pinyin", (new StringBuilder("mTotalChoicesNum : ")).append(totalChoicesNum).toString());
        return totalChoicesNum;
    }

    /**
     * Fetches items 0 to choicesEnd - 1. The returned list is a shared field that the next call
     * clears and refills. Example: T9 mode with choicesEnd 150 fetches only 100 items.
     */
    public final List<CharSequence> getChoiceList(int choicesEnd)
    {
    	
        if(debug)
            Log.d("PINYIN", (new StringBuilder("get list, start : ")).append(0).append("end :").append(choicesEnd).toString());
        List list;
        if(!choicesActive)
            if(!t9Mode)
                list = getCandidateList(choicesEnd);
            else
                list = getPinyinChoices(choicesEnd > 100 ? 100 : choicesEnd);
        else
        if(predictsOn)
            list = getPredictList(choicesEnd);
        else
            list = null;
        return list;
    }

    /**
     * Requests each index from PinyinAPI.getChoiceT9 with no check against totalChoicesNum, so
     * callers should pass at most that many.
     */
    private List<CharSequence> getPinyinChoices(int choicesEnd)
    {
        candidates.clear();
        candidatesStart = 0;
        candidatesEnd = choicesEnd;
        for(int i = 0; i < choicesEnd; i++)
        {
            candidates.add(PinyinAPI.getChoiceT9(i));
        }

        return candidates;
    }

    /**
     * Matches getChoiceList: the candidate count when choicesActive is false, the prediction count
     * when it is true with predictsOn, otherwise 0.
     */
    public final int getTotalNum()
    {
        int totalNum = 0;
        if(!choicesActive)
            totalNum = totalChoicesNum;
        else if(predictsOn)
            totalNum = totalPredictsNum;
        if(debug)
        {
            Log.d("PinyinDecode", (new StringBuilder("mTotalChoicesNum : ")).append(totalChoicesNum).append("  mTotalPredictsNum : ").append(totalPredictsNum).toString());
            Log.i("PinyinDecode", (new StringBuilder("getTotalNum : ")).append(totalNum).toString());
        }
        return totalNum;
    }

    public final String getT9Input()
    {
        String text;
        if(t9Mode)
            text = PinyinAPI.getSplidsT9();
        else
            text = "";
        return text;
    }

    /**
     * validEnWord is cleared before pinyinStr is emptied; it can point at the same buffer.
     */
    public final void reset()
    {
        if(debug)
            Log.v("PinYIN", "reset some value");
        validEnWord = null;
        displayStr.setLength(0);
        decodedDisplay.setLength(0);
        undecodedDisplay = "";
        fixedLen = 0;
        pinyinStr.setLength(0);
        totalChoicesNum = 0;
        PinyinAPI.resetSearch();
        chosenWords.clear();
        // After a reset, listing switches to predictions (or nothing) until markChooseFinished is
        // called.
        choicesActive = true;
        decodedPositions = null;
        if(debug)
            Log.v("PinYIN", "reset some end");
    }

    public final void setDecodeDone()
    {
        decodeDone = true;
    }

    public final void setPredictsOn()
    {
        predictsOn = true;
    }

    public final void markChooseFinished()
    {
        if(debug)
            Log.i("PinyinChooseFinished will be set to:", "false");
        choicesActive = false;
    }

    /**
     * Letters are accepted only in T9 mode or while PinyinAPI.getSplStart()[0] is at most 8, and
     * only up to 40 characters.
     */
    public final void addChar(int first)
    {
        if(debug)
            Log.i("addChar", (new StringBuilder("length : ")).append(pinyinStr.length()).toString());
        if(debug)
            Log.i("addChar", (new StringBuilder("mT9on : ")).append(t9Mode).toString());
        if(t9Mode || PinyinAPI.getSplStart()[0] <= 8)
        {
            if(pinyinStr.length() < 40)
            {
                pinyinStr.append((char) first);
                if(debug)
                    Log.i("addChar", (new StringBuilder("The mPinyinStr after append : ")).append(pinyinStr).toString());
            }
            // Runs even when the 40-character cap rejected the letter, and because a correction
            // can shorten the buffer, room may open for the next letter.
            if(!t9Mode && inputMethod.getConfig().isFuzzyPinyinEnabled())
                fuzzyCorrector.applyFuzzyCorrection(pinyinStr);
        }
    }

    public final boolean isT9Mode()
    {
        return t9Mode;
    }

    /**
     * Returns false when nothing is left to delete, also setting choicesActive true; otherwise
     * returns true after updating the count and display.
     */
    public final boolean deleteChar()
    {
        boolean result = false;
        if(!t9Mode && pinyinStr.length() == 0)
            choicesActive = true;
        else if(true == t9Mode && (PinyinAPI.getComposingString() == null || PinyinAPI.getComposingString().length() == 0))
            choicesActive = true;
        else
        {
            if(!t9Mode)
            {
                int previousFixedLen = fixedLen;
                boolean isPosInSpellingId = fixedLen > 0;
                // The last index is passed as the delete position; the flag is true once any word
                // is committed.
                totalChoicesNum = PinyinAPI.delSearch(pinyinStr.length() - 1, isPosInSpellingId);
                fixedLen = PinyinAPI.getFixedLen();
                if(debug)
                    Log.i("delSearch", (new StringBuilder("imGetFixedLen(after delete):")).append(pinyinStr).toString());
                if(debug)
                    Log.i("delSearch", "imDelSearch");
                // Example: fixedLen dropping from 2 to 1 removes the last committed word. Only one
                // word is removed even if it drops by more.
                if(previousFixedLen != 0 && previousFixedLen > fixedLen)
                {
                    if(debug)
                        Log.i("delSearch", "it will delete a Hanzi");
                    chosenWords.remove(chosenWords.size() - 1);
                }
            } else
            {
                totalChoicesNum = PinyinAPI.removeLastChar();
                // Only T9 mode trims the local buffer here, never below zero.
                pinyinStr.setLength(pinyinStr.length() != 0 ? pinyinStr.length() - 1 : 0);
            }
            // Outside T9 mode this reloads pinyinStr from PinyinAPI, which brings in the shortened
            // text.
            updateDisplayStr();
            if(debug)
                Log.i("delSearch", (new StringBuilder("What after del to show is:")).append(displayStr).toString());
            if(debug)
                Log.i("delSearch", (new StringBuilder("mPinyinStr(after delete):")).append(pinyinStr).toString());
            result = true;
        }
        return result;
    }

    public final void setTotalPredictsNum(String str)
    {
        totalPredictsNum = PinyinAPI.getPredictsNum(str);
    }

    /**
     * Like getPinyinChoices, fetches indices 0 to end - 1 into a shared list without checking
     * totalPredictsNum.
     */
    private List<CharSequence> getPredictList(int end)
    {
        predicts.clear();
        predictsStart = 0;
        predictsEnd = end;
        if(debug)
            Log.i("CHOICELIST", (new StringBuilder("now the  predictsStart :")).append(predictsStart).toString());
        if(debug)
            Log.i("CHOICELIST", (new StringBuilder("now the predictsEnd :")).append(predictsEnd).toString());
        for(int i = 0; i < end; i++)
        {
            String item = PinyinAPI.getPredictItem(i);
            predicts.add(item);
        }

        return predicts;
    }

    /**
     * Each char is narrowed to its low byte, so non-ASCII letters would not reach the engine
     * intact. The zero at index length fits because addChar caps the text at 40.
     */
    public final void searchPinyin()
    {
        if(pinyinBytes == null)
            pinyinBytes = new byte[41];
        int i = pinyinStr.length();
        for(int j = 0; j < i; j++)
            pinyinBytes[j] = (byte)pinyinStr.charAt(j);

        pinyinBytes[i] = 0;
        if(!t9Mode)
            totalChoicesNum = PinyinAPI.search(pinyinBytes, i);
        else
        if(true == t9Mode)
            totalChoicesNum = PinyinAPI.searchT9(pinyinBytes, i);
        updateDisplayStr();
    }

    /**
     * Engine indices advance only for engine slots. Example: choicesEnd 4 with English word
     * "hello" gives [choice 0, "hello", choice 1, choice 2].
     */
    private List<CharSequence> getCandidateList(int choicesEnd)
    {
        candidates.clear();
        candidatesStart = 0;
        candidatesEnd = choicesEnd;
        if(debug)
            Log.i("CHOICELIST", (new StringBuilder("now the candidatesStart :")).append(candidatesStart).toString());
        if(debug)
            Log.i("CHOICELIST", (new StringBuilder("now the candidatesEnd :")).append(candidatesEnd).toString());
        int choiceId = 0;
        for(int i = 0; i < choicesEnd; i++)
        {
            String temp;
            // Slot 1 holds the English word when hybrid input is active.
            if(1 != i || validEnWord == null)
                temp = PinyinAPI.getChoice(choiceId++);
            else 
                temp = new String(validEnWord.toString());
            candidates.add(temp);
        }

        // With choicesEnd 0 the loop adds nothing, so the English word alone becomes the list.
        if(candidates.isEmpty() && validEnWord != null)
        {
            CharSequence all = validEnWord.subSequence(0, validEnWord.length());
            candidates.add(all);
        }
        return candidates;
    }

    /**
     * A negative id resets the whole composition; in T9 mode the id goes straight to PinyinAPI;
     * otherwise the English slot is handled before the engine is asked.
     */
    public final void chooseCandidate(int candId)
    {
        if(debug)
            Log.i("imchoose", (new StringBuilder("the original choice id is ")).append(candId).toString());
        if(candId < 0)
            reset();
        else
        if(true == t9Mode)
            {
        	 Log.d("imchoose", "it is t9 mode");
             totalChoicesNum = 0;
             totalChoicesNum = PinyinAPI.chooseCandidate(candId);
             updateDisplayStr();
           } else
           {
        // Choosing slot 0 starts the committed-word list afresh.
        if(candId == 0)
            chosenWords.clear();
        if(validEnWord != null)
        {
            // Picking the English word shows it as the whole display and sets the count to 0,
            // without calling the engine or touching chosenWords.
            if(candId == 1)
            {
                totalChoicesNum = 0;
                displayStr.setLength(0);
                displayStr.append(validEnWord);
                if(debug)
                    Log.i("ichoose", "Chinese - English Hybrid input, what choose is english");
                return;
            } else
            if(candId > 1)
                candId--;
            // Ids above 1 were lowered by one to undo the slot shift; for example, 3 becomes
            // engine index 2. The English word is then dropped for the rest of the composition.
            validEnWord = null;
        }
        if(debug)
            Log.i("imChoose", (new StringBuilder("What you choose (Chinese) (")).append(candId).append(") :").append(PinyinAPI.getChoice(candId)).toString());
        // The word is read before PinyinAPI.choose runs, so it comes from the list the id was
        // picked from.
        chosenWords.add(PinyinAPI.getChoice(candId));
        totalChoicesNum = PinyinAPI.choose(candId);
        // Refreshed together with fixedLen, since updateDisplayStr reads both as a pair.
        decodedPositions = PinyinAPI.getSplStart();
        fixedLen = PinyinAPI.getFixedLen();
        if(debug)
            Log.i("imChoose", (new StringBuilder(" after choose, now the mFixedLen is :")).append(fixedLen).toString());
        updateDisplayStr();
        if(debug)
            Log.i("imChoose", (new StringBuilder("Current string has been selected is :: ")).append(getChosenText()).toString());
           }
    }

    /**
     * Flushes at most once per 30-second window; for example, after a flush at 31 000 ms, a call
     * at 50 000 ms does nothing and one at 62 000 ms flushes again.
     */
    public final void refreshIfIdle()
    {
        long now = System.currentTimeMillis();
        if(now - lastUpdateTime > 30000L)
        {
            PinyinAPI.flushCache();
            lastUpdateTime = now;
        }
    }

    /**
     * Passing false makes the current pinyin the English candidate; passing true removes it.
     */
    public final void setValidEnWord2(boolean isValid)
    {
        if(!isValid)
        {
            // Stores the pinyinStr buffer itself, not a copy, so later edits to the letters change
            // the English candidate too.
            validEnWord = pinyinStr;
            if(debug)
                Log.d("Chinese - Engilish Hybrid", (new StringBuilder("Decoder setValidEnWord() now the validWord is  ")).append(validEnWord).toString());
        } else
        {
            validEnWord = null;
        }
    }

    /**
     * Opens the path from getContactsPath as an extra dictionary through the instance's PinyinAPI.
     */
    public final void syncUserDict()
    {
        pinyinApi.openExtDict(pinyinApi.getContactsPath());
    }
}
