/*
 * Keeps one static state for the whole process, moved by key, word and backspace events. start,
 * stop and reset all return it to CURSOR.
 */
package com.welrolix.dictionaries;

import android.content.Context;

/**
 * Tracks what the last keys did to the text, so that handlers know whether a backspace should
 * undo a committed word and whether punctuation follows a committed word.
 */
public final class WordLearner {
	public enum State {
		/** A letter went into the word being typed. */
		CONSUMED,
		/** A word has just been committed. */
		WORD,
		/** A backspace is undoing the committed word. */
		DELETE,
		/** Nothing pending: at the start or after other keys. */
		CURSOR
	}

	private static State state = State.CURSOR;

	public static void start(Context context) {
		reset();
	}

	public static void stop() {
		reset();
	}

	public static void reset() {
		state = State.CURSOR;
	}

	public static State getState() {
		return state;
	}

	/**
	 * Whether a word is being corrected in place, where a pick takes no space after it and is not
	 * auto-corrected. Nothing marks such a correction, so never.
	 */
	public static boolean isLearning() {
		return false;
	}

	/** The user tapped a suggestion for the typed word: it is committed as any pick is, a space after it. */
	public static void learn(CharSequence typed, CharSequence picked) {
	}

	public static void recordKey(char key, boolean isDelimiter) {
		if (!isDelimiter) {
			state = State.CONSUMED;
		} else if (key != '\n' && (state == State.CONSUMED || state == State.WORD)) {
			state = State.WORD;
		} else {
			state = State.CURSOR;
		}
	}

	public static void recordWord(String typed, CharSequence committed) {
		state = State.WORD;
	}

	/** The word was committed as typed. */
	public static void finishWord() {
		state = State.WORD;
	}

	/** A backspace: right after a committed word it undoes the word, then typing goes on in it. */
	public static void commitLearning() {
		// Two backspaces after a word go WORD, DELETE, CONSUMED; from CONSUMED or CURSOR the state
		// is left as it is.
		if (state == State.WORD) {
			state = State.DELETE;
		} else if (state == State.DELETE) {
			state = State.CONSUMED;
		}
	}

	public static void onBackspace() {
		// Unlike commitLearning, this sets DELETE from any state, so a following commitLearning
		// moves on to CONSUMED.
		state = State.DELETE;
	}

	public static void discardLearning() {
		state = State.CURSOR;
	}
}
