package com.teldenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.linpusime_tc.android.teldenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Physical-keyboard tables as KeymapManager builds them: a dead key composes with the next key. */
@RunWith(RobolectricTestRunner.class)
public class KeymapTableTest {

    private static KeymapTable load(int xml) {
        KeymapTable table = new CandidateEntry(RuntimeEnvironment.getApplication(), "test", null, xml);
        table.loadDeadKeys();
        return table;
    }

    @Test
    public void portugueseTildeComposesWithTheNextLetter() {
        KeymapTable pt = load(R.xml.pt_keymap);
        int[] dead = pt.getOutputCodes('~', 0);
        assertTrue(pt.isDeadKey(dead));
        assertArrayEquals(new int[]{'ã'}, pt.getDeadCodes('a', 0, dead[0]));
        assertArrayEquals(new int[]{'Õ'}, pt.getDeadCodes('O', 0, '~'));
        // A letter the dead key does not combine with, and a key the table does not list, map to nothing.
        assertArrayEquals(new int[]{0}, pt.getDeadCodes('x', 0, '~'));
        assertArrayEquals(new int[]{0}, pt.getOutputCodes('a', 0));
    }

    @Test
    public void greekMapsLettersAndComposesTonos() {
        KeymapTable gr = load(R.xml.gr_keymap);
        assertArrayEquals(new int[]{'λ'}, gr.getOutputCodes('l', 0));
        assertFalse(gr.isDeadKey(gr.getOutputCodes('l', 0)));
        int[] tonos = gr.getOutputCodes(';', 0);
        assertTrue(gr.isDeadKey(tonos));
        assertArrayEquals(new int[]{'ώ'}, gr.getDeadCodes('v', 0, tonos[0]));
    }
}
