/*
 * Turns raw key codes into output codes through a keymap table picked by keyboard name, and loads
 * a punctuation map from XML when built. The constructor creates one table per language and
 * registers each under the string resource ids of the keyboards that use it. setKeymap selects the
 * active table and loads its dead keys; mapKey, mapKeyWithLevel and consumeKeys then consult it.
 * Before setKeymap, for id 0 or for an unregistered id, the codes pass through unchanged and
 * nothing is consumed.
 */
package com.teldenix;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.linpusime_tc.android.teldenix.R;

import java.util.HashMap;

public final class KeymapManager {

    private Context context;
    /**
     * Keyed by the string resource id of a keyboard name.
     */
    private HashMap<Integer, KeymapTable> keymaps = null;

    // punctuation text keyed by key code
    private HashMap<Integer, String> punctuationMap = null;

    /**
     * Zero means no keymap is active.
     */
    private int currentKeymapId = 0;

    private KeymapTable activeKeymap = null;

    KeymapManager(Context context) {
        this.context = context;

        keymaps = new HashMap<Integer, KeymapTable>();
        CandidateEntry engTable = new CandidateEntry(context, "english", "en_dict", 0);
        CandidateEntry ptTable = new CandidateEntry(context, "portuguese", null,
                R.xml.pt_keymap);
        CandidateEntry grTable = new CandidateEntry(context, "greek", null, R.xml.gr_keymap);
        CangjieDictionary cangjieDict = new CangjieDictionary(context);
        QuickCangjieDictionary squickCangjie = new QuickCangjieDictionary(context);
        PinyinDictionary zhuyinTable = new PinyinDictionary(context, 0);
        PinyinDictionary simpTable = new PinyinDictionary(context, 1);

        // English and UK share one table instance, as do the two Portuguese ids.
        keymaps.put(R.string.eng_keyboard, engTable);
        keymaps.put(R.string.UK, engTable);
        keymaps.put(R.string.portuguese, ptTable);
        keymaps.put(R.string.brportuguese, ptTable);
        keymaps.put(R.string.greece, grTable);
        keymaps.put(R.string.cangjie, cangjieDict);
        keymaps.put(R.string.sucheng, squickCangjie);
        keymaps.put(R.string.zhuyin, zhuyinTable);
        keymaps.put(R.string.simp_chinese, simpTable);
        loadPunctuation();
    }

    /**
     * Each Punch tag, matched in any case, with a nonzero Code and a Word adds an entry; a missing
     * Code reads as 0 and is skipped, and a repeated code keeps the last Word. Any exception stops
     * parsing and keeps the entries read so far.
     */
    private void loadPunctuation() {
        XmlResourceParser pm = context.getResources().getXml(R.xml.punc_map);
        punctuationMap = new HashMap<Integer, String>();

        try {
            int event = pm.getEventType();
            while (event != XmlResourceParser.END_DOCUMENT) {
                // The type is read again at the top of each pass because the loop advances with
                // next() at the bottom without keeping its result.
                event = pm.getEventType();
                if (event == XmlResourceParser.START_TAG &&
                        pm.getName().equalsIgnoreCase("Punch")) {
                    int code = pm.getAttributeIntValue(null, "Code", 0);
                    String outStr = pm.getAttributeValue(null, "Word");
                    if (code != 0 && outStr != null) {
                        Integer keyCode = new Integer(code);
                        punctuationMap.put(keyCode, outStr);
                    }
                }
                pm.next();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Id 0 clears the keymap, an unregistered id leaves none active, and each selection of a table
     * loads its dead keys again.
     */
    public void setKeymap(int id) {
        currentKeymapId = id;

        if (currentKeymapId == 0) {
            activeKeymap = null;
        } else {
            int keymap_id = currentKeymapId;
            activeKeymap =
                keymaps.containsKey(keymap_id) ? keymaps.get(keymap_id) : null;
            if (activeKeymap != null) {
                activeKeymap.loadDeadKeys();
            }
        }
    }

    /**
     * Without an active keymap the code comes back alone, e.g. 97 gives {97}.
     */
    public int[] mapKey(int primaryCode, int keyboardState) {
        // translate the key value to a temp array
        int[] codes = {primaryCode};

        if (activeKeymap != null) {
            // look up the active keymap
            codes = activeKeymap.getOutputCodes(primaryCode, keyboardState);
        }
        return codes;
    }

    /**
     * Same pass-through as mapKey, but the table is asked for dead-key output using deadState.
     */
    public int[] mapKeyWithLevel(int primaryCode, int keyboardState, int deadState) {
        // translate the key value to a temp array
        int[] codes = {primaryCode};

        if (activeKeymap != null) {
            // look up the active keymap
            codes = activeKeymap.getDeadCodes(primaryCode, keyboardState, deadState);
        }
        return codes;
    }

    /**
     * True only when an active keymap reports the codes as a dead key.
     */
    public boolean consumeKeys(int[] codes) {
        boolean consume = false;

        if (activeKeymap != null) {
            consume = activeKeymap.isDeadKey(codes);
        }
        return consume;
    }
}
