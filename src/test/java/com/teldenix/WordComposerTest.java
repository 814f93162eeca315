/*
 * Plain JUnit check of WordComposer's cursor, edits and case tracking. Trace: "helo" is typed,
 * then editor positions 13 and 14 map to cursors 3 and 4, so the word begins at editor offset 10.
 * Adding "l" at cursor 3 gives "hello", and deleteLast at cursor 4 removes the second l. A capital
 * X added to lower-case letters sets mixed case, and reset empties the word.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WordComposerTest {
    @Test
    public void editsHappenAtTheCursorThatFollowsTheEditor() {
        WordComposer composer = new WordComposer();
        for (char c : "helo".toCharArray()) composer.add(c, new int[] { c });
        composer.setCursorPosition(14);
        composer.setCursorPosition(13);
        assertEquals(3, composer.getCursor());
        composer.add('l', new int[] { 'l' });
        assertEquals("hello", composer.getTypedWord().toString());
        composer.setCursorPosition(14);
        assertEquals(4, composer.getCursor());
        composer.deleteLast();
        assertEquals("helo", composer.getTypedWord().toString());
        composer.setCursorOffset(9);
        assertEquals(4, composer.getCursor());
        assertFalse(composer.isMixedCase());
        composer.add('X', new int[] { 'X' });
        assertTrue(composer.isMixedCase());
        composer.reset();
        assertEquals(0, composer.size());
    }
}
