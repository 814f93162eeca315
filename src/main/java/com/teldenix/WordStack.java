/*
 * Keeps the dead-key composing codes in a deque used as a stack; pop gives null when nothing is
 * left.
 */
package com.teldenix;

import java.util.ArrayDeque;

/** The characters of the dead-key composing text, last typed on top; popping an empty stack does nothing. */
public class WordStack {
    private final ArrayDeque<Integer> codes = new ArrayDeque<>();

    public Integer pop() {
        return codes.poll();
    }

    public void clear() {
        codes.clear();
    }
}
