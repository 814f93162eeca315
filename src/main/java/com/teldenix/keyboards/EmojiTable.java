/*
 * Indexes every basic and extra emoji by its first code point, so a key's code can be turned back
 * into its text. load must run before get, because table stays null until then and get would
 * throw.
 */
package com.teldenix.keyboards;

import java.util.HashMap;
import java.util.List;

/**
 * Text of the keys of the in-keyboard emoji layout: a key's code is the first code point of its
 * emoji (codes above 0xFFFF cannot be sent as one char).
 */
public final class EmojiTable {
	public static HashMap<Integer, CharSequence> table;

	private EmojiTable() {
	}

	public static void load() {
		EmojiData.initialize();
		EmojiData.prepare();
		table = new HashMap<>();
		for (List<String>[] lists : new List[][]{EmojiData.basic, EmojiData.extra}) {
			for (List<String> list : lists) {
				for (String emoji : list) {
					// A later emoji with the same first code point would replace an earlier one.
					// Every string made from the ranges is a single code point, so each key is
					// distinct.
					table.put(emoji.codePointAt(0), emoji);
				}
			}
		}
	}

	public static CharSequence get(int code) {
		return table.get(code);
	}
}
