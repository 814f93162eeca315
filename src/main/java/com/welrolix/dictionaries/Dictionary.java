/*
 * Subclasses supply only words(), a map from word to frequency; getWords and isValidWord both work
 * from that map. load and close do nothing here and are hooks for subclasses that read or hold
 * resources.
 */
package com.welrolix.dictionaries;

import com.teldenix.WordComposer;

import java.util.Map;

/**
 * A source of words: reports the words that fit a typed word, and tells whether a word is known.
 */
public abstract class Dictionary {

	/** Receives each candidate word found by getWords. */
	public interface WordCallback {
		/**
		 * getWords ignores the returned value, so it never stops early.
		 */
		boolean onCandidateFound(char[] word, int offset, int length, int frequency);
	}

	/** The words this dictionary holds, with their frequencies. */
	abstract Map<String, Integer> words();

	public void load() {
	}

	public void close() {
	}

	/**
	 * Reports every word that is at least as long as the typed one and whose letters each match
	 * the typed letter or one of the keys near it; apostrophes and hyphens are skipped.
	 */
	public void getWords(WordComposer composer, WordCallback callback) {
		final int typedLength = composer.size();
		for (Map.Entry<String, Integer> entry : words().entrySet()) {
			// Stripping is only for matching: "don't" is compared as "dont" but reported with its
			// apostrophe.
			String plain = entry.getKey().replace("'", "").replace("-", "");
			// An empty composer reports nothing, and a word shorter than the typed text after
			// stripping cannot match.
			if (typedLength == 0 || plain.length() < typedLength) continue;
			boolean match = true;
			for (int i = 0; i < typedLength && match; i++) {
				// Letter i of the stripped word is tested against typed letter i and that
				// position's nearby key codes.
				match = fits(plain.charAt(i), composer.getTypedWord().charAt(i), composer.getCodesAt(i));
			}
			if (match) {
				char[] word = entry.getKey().toCharArray();
				callback.onCandidateFound(word, 0, word.length, entry.getValue());
			}
		}
	}

	public boolean isValidWord(CharSequence word) {
		// An exact, case-sensitive key lookup: "Help" is not valid just because "help" is held.
		return word != null && words().containsKey(word.toString());
	}

	/**
	 * Both sides are normalized; codes of zero or below are skipped, and a null array leaves only
	 * the typed letter itself.
	 */
	private static boolean fits(char wordChar, char typed, int[] nearby) {
		char c = BaseWordStore.normalizeChar(wordChar);
		if (c == BaseWordStore.normalizeChar(typed)) return true;
		if (nearby != null) {
			for (int code : nearby) {
				if (code > 0 && c == BaseWordStore.normalizeChar((char) code)) return true;
			}
		}
		return false;
	}
}
