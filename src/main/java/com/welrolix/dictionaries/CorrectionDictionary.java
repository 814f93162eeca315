/*
 * getCorrection scans the main dictionary's word map in its iteration order and gives up as soon
 * as any word begins with the typed text. Otherwise it keeps the most frequent word that
 * isOneEditAway accepts. Keys are lowercased before comparing, but the typed text is used as
 * given, and the winner is returned with its stored case.
 */
package com.welrolix.dictionaries;

import java.util.Map;

/**
 * Corrects a word that the main word list neither holds nor begins to its most frequent word one edit away
 * (a letter replaced, added, dropped, or two neighbours swapped).
 */
public class CorrectionDictionary {
	private final ResourceBinaryDictionary mainDictionary;

	public CorrectionDictionary(ResourceBinaryDictionary mainDictionary) {
		this.mainDictionary = mainDictionary;
	}

	/** Returns the correction of the first len characters of word, or null when there is none. */
	public CharSequence getCorrection(String word, int len) {
		// A len past the end is clamped, e.g. "tehx" with len 3 gives "teh".
		String typed = word.substring(0, Math.min(len, word.length()));
		if (mainDictionary == null || typed.length() < 2 || mainDictionary.isValidWord(typed)) return null;
		String best = null;
		int bestFrequency = -1;
		for (Map.Entry<String, Integer> entry : mainDictionary.words.entrySet()) {
			// A word still being typed is completed, not corrected.
			if (entry.getKey().toLowerCase().startsWith(typed)) return null;
			// The strict greater-than keeps the earlier of two equally frequent candidates.
			if (entry.getValue() > bestFrequency && isOneEditAway(typed, entry.getKey().toLowerCase())) {
				best = entry.getKey();
				bestFrequency = entry.getValue();
			}
		}
		return best;
	}

	private static boolean isOneEditAway(String a, String b) {
		if (Math.abs(a.length() - b.length()) > 1) return false;
		int start = 0;
		while (start < a.length() && start < b.length() && a.charAt(start) == b.charAt(start)) start++;
		if (a.length() == b.length()) {
			// Equal strings are zero edits apart, so they are not a correction.
			if (start == a.length()) return false;
			if (a.substring(start + 1).equals(b.substring(start + 1))) return true;
			// Neighbour swap: "teh" against "the" first differ at start 1; the tails "h" and "e"
			// differ, but a[1]=b[2]='e', a[2]=b[1]='h' and both rest strings are empty, so true.
			return start + 1 < a.length() && a.charAt(start) == b.charAt(start + 1)
					&& a.charAt(start + 1) == b.charAt(start) && a.substring(start + 2).equals(b.substring(start + 2));
		}
		// Lengths differ by one: skip the mismatched letter of the longer word, e.g. "hep" and
		// "help" share "he", and b.substring(3) "p" equals a.substring(2) "p".
		return a.length() > b.length() ? a.substring(start + 1).equals(b.substring(start))
				: b.substring(start + 1).equals(a.substring(start));
	}
}
