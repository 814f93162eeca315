/*
 * Quick Cangjie keymap using the traditional Chinese dictionary and at most two candidates, whose
 * two maps are handed to loadKeymap when it is built.
 */
package com.teldenix;

import android.content.Context;

import java.util.HashMap;

/**
 * Quick Cangjie keymap, set up with empty primary/secondary maps.
 */
public final class QuickCangjieDictionary extends PunctuationDictionary {

    private HashMap<Integer, Integer> primaryMap;
    private HashMap<Integer, Integer> secondaryMap;

    protected QuickCangjieDictionary(Context context) {
        super(context, "quick_cangjie", "chinese_trad_dict");
        super.setMaxCandidates(2);
        primaryMap = new HashMap<Integer, Integer>();
        secondaryMap = new HashMap<Integer, Integer>();
        // The maps are created before this call so loadKeymap receives non-null maps.
        loadKeymap(primaryMap, secondaryMap);
    }
}
