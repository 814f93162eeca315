/*
 * Pinyin keymap table: type 0 selects the traditional keymap and dictionary, any other type the
 * simplified ones, with ten candidates.
 */
package com.teldenix;

import android.content.Context;

public final class PinyinDictionary extends PunctuationDictionary {

    protected PinyinDictionary(Context context, int type) {
        super(context, (type == 0) ? "pinyin_trad" : "pinyin_simp",
                (type == 0) ? "chinese_trad_dict" : "chinese_simp_dict");
        super.setMaxCandidates(10);
    }
}
