package com.teldenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.linpusime_tc.android.teldenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Physical-keyboard keymaps as the service uses them: a dead key composes with the next key. */
@RunWith(RobolectricTestRunner.class)
public class KeymapManagerTest {

    private static KeymapManager keymap(int keyboardNameResId) {
        KeymapManager manager = new KeymapManager(RuntimeEnvironment.getApplication());
        manager.setKeymap(keyboardNameResId);
        return manager;
    }

    @Test
    public void portugueseTildeComposesWithTheNextLetter() {
        KeymapManager pt = keymap(R.string.brportuguese);
        int[] dead = pt.mapKey('~', 0);
        assertTrue(pt.consumeKeys(dead));
        assertArrayEquals(new int[]{'ã'}, pt.mapKeyWithLevel('a', 0, dead[0]));
        assertArrayEquals(new int[]{'Õ'}, pt.mapKeyWithLevel('O', 0, '~'));
        // A letter the dead key does not combine with, and a key the table does not list, map to nothing.
        assertArrayEquals(new int[]{0}, pt.mapKeyWithLevel('x', 0, '~'));
        assertArrayEquals(new int[]{0}, pt.mapKey('a', 0));
    }

    @Test
    public void greekMapsLettersAndComposesTonosWhileEnglishPassesThrough() {
        KeymapManager gr = keymap(R.string.greece);
        assertArrayEquals(new int[]{'λ'}, gr.mapKey('l', 0));
        assertFalse(gr.consumeKeys(gr.mapKey('l', 0)));
        int[] tonos = gr.mapKey(';', 0);
        assertTrue(gr.consumeKeys(tonos));
        assertArrayEquals(new int[]{'ώ'}, gr.mapKeyWithLevel('v', 0, tonos[0]));
        assertArrayEquals(new int[]{'l'}, keymap(R.string.eng_keyboard).mapKey('l', 0));
    }
}
