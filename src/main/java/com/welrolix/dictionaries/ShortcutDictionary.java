/*
 * Keeps picked words in a map with summed weights. Crossing LEARN_WEIGHT fires the callback once
 * per word.
 */
package com.welrolix.dictionaries;

import com.teldenix.TextCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Words the user picked, with a weight that grows with each pick; a word whose weight reaches
 * LEARN_WEIGHT is handed to the callback to be learnt.
 */
public class ShortcutDictionary extends Dictionary {
	static final int LEARN_WEIGHT = 6;
	private final HashMap<String, Integer> words = new HashMap<String, Integer>();
	private final TextCallback callback;

	public ShortcutDictionary(TextCallback callback) {
		this.callback = callback;
	}

	public void addWord(String word, int weight) {
		Integer old = words.get(word);
		// Weights add up: picks of 3 and 3 give 6, which reaches LEARN_WEIGHT and fires the
		// callback; a third pick gives 9, but old is already 6, so nothing fires.
		int total = (old == null ? 0 : old) + weight;
		words.put(word, total);
		if (total >= LEARN_WEIGHT && (old == null || old < LEARN_WEIGHT) && callback != null) {
			callback.onTextReady(word);
		}
	}

	@Override
	Map<String, Integer> words() {
		return words;
	}
}
