package com.welrolix.dictionaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrolix.dictionaries.WordLearner.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WordLearnerTest {
    @Test
    public void backspaceRightAfterACommittedWordUndoesIt() {
        WordLearner.reset();
        WordLearner.recordKey('h', false);
        assertEquals(State.CONSUMED, WordLearner.getState());
        WordLearner.recordKey(',', true);
        assertEquals(State.WORD, WordLearner.getState());
        WordLearner.recordKey('\n', true);
        assertEquals(State.CURSOR, WordLearner.getState());
        WordLearner.commitLearning();
        assertEquals(State.CURSOR, WordLearner.getState());

        WordLearner.learn("teh", "the");
        assertTrue(WordLearner.isLearning());
        WordLearner.recordWord("teh", "the");
        WordLearner.commitLearning();
        assertEquals(State.DELETE, WordLearner.getState());
        assertFalse(WordLearner.isLearning());
        WordLearner.commitLearning();
        assertEquals(State.CONSUMED, WordLearner.getState());

        WordLearner.learn("the", "the");
        assertFalse(WordLearner.isLearning());
        WordLearner.onBackspace();
        assertEquals(State.DELETE, WordLearner.getState());
    }
}
