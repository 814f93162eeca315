/*
 * Tracks the word being composed as two parallel lists, one char per typed key in typedWord and
 * its nearby-key codes in codes. The lists stay index-aligned because both insert and remove at
 * the same cursor. cursor is the insertion point inside the word, and cursorPosition mirrors it in
 * editor coordinates so that editor cursor moves can be turned into word offsets. The case queries
 * scan typedWord on each call.
 */
package com.teldenix;

import java.util.ArrayList;

/**
 * The word being typed: its characters, the key codes near each typed key, and an insertion
 * cursor inside the word.
 */
public final class WordComposer {
	private final StringBuilder typedWord = new StringBuilder();
	private final ArrayList<int[]> codes = new ArrayList<int[]>();
	/** Insertion point inside the word, 0..size(). */
	private int cursor;
	/** Editor position of the cursor, or -1 while unknown. */
	private int cursorPosition = -1;
	private boolean firstCapital;

	public void reset() {
		typedWord.setLength(0);
		codes.clear();
		cursor = 0;
		cursorPosition = -1;
		firstCapital = false;
	}

	/** Inserts a character at the cursor; nearby holds the codes of the keys around it. */
	public void add(int code, int[] nearby) {
		// The char cast keeps only the low 16 bits of code.
		typedWord.insert(cursor, (char) code);
		codes.add(cursor, nearby);
		cursor++;
		// An unknown editor position stays -1 and does not advance.
		if (cursorPosition >= 0) cursorPosition++;
	}

	/** Deletes the character before the cursor. */
	public void deleteLast() {
		if (cursor > 0) {
			cursor--;
			typedWord.deleteCharAt(cursor);
			codes.remove(cursor);
			// Only a known positive position moves back, so -1 stays -1 and the value never goes
			// below 0.
			if (cursorPosition > 0) cursorPosition--;
		}
	}

	public int[] getCodesAt(int index) {
		return codes.get(index);
	}

	public CharSequence getTypedWord() {
		return typedWord.toString();
	}

	public int size() {
		return typedWord.length();
	}

	public int getCursor() {
		return cursor;
	}

	public void setCursorOffset(int offset) {
		// Clamped to 0..size(), so offset 9 on a 5-character word gives 5 and -2 gives 0.
		cursor = Math.max(0, Math.min(offset, typedWord.length()));
	}

	/** Follows a move of the editor cursor to the given position. */
	public void setCursorPosition(int position) {
		// Shifts the word cursor by the editor's movement. With cursor 2, a known position of 10
		// and a new position of 13, the offset becomes 5 and is then clamped to size(). The first
		// call after a reset only records the position.
		if (cursorPosition >= 0) setCursorOffset(cursor + position - cursorPosition);
		cursorPosition = position;
	}

	public void setFirstCapital(boolean capital) {
		firstCapital = capital;
	}

	public boolean isFirstCharCapitalized() {
		return firstCapital;
	}

	private int upperCaseCount() {
		int count = 0;
		for (int i = 0; i < typedWord.length(); i++) {
			if (Character.isUpperCase(typedWord.charAt(i))) count++;
		}
		return count;
	}

	public boolean isAllUpperCase() {
		return typedWord.length() > 0 && upperCaseCount() == typedWord.length();
	}

	/** True for a word with capitals other than a single leading one, unless it is all capitals. */
	public boolean isMixedCase() {
		int upper = upperCaseCount();
		// "Hello" has one capital and it is leading, so it gives false. "hEllo" gives true, and
		// "HELLO" gives false as all capitals.
		return upper > 0 && !isAllUpperCase() && !(upper == 1 && Character.isUpperCase(typedWord.charAt(0)));
	}
}
