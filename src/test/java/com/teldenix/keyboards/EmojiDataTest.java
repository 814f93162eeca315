/*
 * Plain JUnit checks of the static emoji tables: building the face list and the emoticons, adding
 * the extras only once however often they are requested, and looking emoji up by Unicode code
 * point.
 */
package com.teldenix.keyboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmojiDataTest {

    @Test
    public void extraEmojisAreAddedOnce() {
        // faceEmojis is static, so it is cleared first and the build starts from an empty state
        // within this test.
        EmojiData.faceEmojis = null;
        EmojiData.buildEmojiLists();
        EmojiData.buildEmoticons();
        int basic = EmojiData.faceEmojis.size();
        assertEquals("\uD83D\uDE00", EmojiData.faceEmojis.get(0));
        assertTrue(EmojiData.emoticons.contains(":-)"));

        EmojiData.addExtraEmojis();
        EmojiData.addExtraEmojis();
        int all = EmojiData.faceEmojis.size();
        // Two calls still add only 15 entries in total.
        assertEquals(basic + 15, all);
    }

    @Test
    public void emojiKeyboardCodesAreCodePoints() {
        EmojiTable.load();
        // U+1F680 and U+1F980 are above U+FFFF, so each lookup yields a surrogate pair.
        assertEquals("\uD83D\uDE80", EmojiTable.get(0x1F680).toString());
        assertEquals("\uD83E\uDD80", EmojiTable.get(0x1F980).toString());
    }
}
