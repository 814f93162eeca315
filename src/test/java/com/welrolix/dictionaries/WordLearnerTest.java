/*
 * Drives WordLearner's static state machine, starting with reset because the state is shared
 * across tests. The steps go: a letter gives CONSUMED, ',' gives WORD, '\n' gives CURSOR, and a
 * commit keeps CURSOR. After a recorded word, a commit gives DELETE and the next gives CONSUMED,
 * and then a backspace returns to DELETE.
 */
package com.welrolix.dictionaries;

import static org.junit.Assert.assertEquals;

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

        WordLearner.recordWord("teh", "the");
        WordLearner.commitLearning();
        assertEquals(State.DELETE, WordLearner.getState());
        WordLearner.commitLearning();
        assertEquals(State.CONSUMED, WordLearner.getState());

        WordLearner.onBackspace();
        assertEquals(State.DELETE, WordLearner.getState());
    }
}
