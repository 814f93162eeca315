/*
 * load reads the raw resource line by line into words, which keeps file order, and sorts each word
 * into 27 first-letter groups that it publishes in the static wordGroups. The static fields are
 * shared by the whole process, not by one instance. Until load has run, words is empty, so lookups
 * and corrections find nothing.
 */
package com.welrolix.dictionaries;

import android.content.Context;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The main word list, read from a raw resource holding one "word frequency" pair a line, most
 * frequent first.
 */
public class ResourceBinaryDictionary extends Dictionary {
	public static Context context;
	public static String currentWord;
	/** The last committed words, oldest first. */
	public static List<String> wordHistory = new ArrayList<String>();
	/** Words of the list by first letter: 0 holds the others, 1..26 the words for a..z. */
	public static List<CharSequence>[] wordGroups;
	/** Next-word predictions for currentWord. */
	public static ArrayList<String> predictions;

	private final Context appContext;
	private final int resourceId;
	/**
	 * Insertion order is kept, so CorrectionDictionary iterates in file order and a tie goes to
	 * the earlier line.
	 */
	final LinkedHashMap<String, Integer> words = new LinkedHashMap<String, Integer>();

	public ResourceBinaryDictionary(Context appContext, int resourceId) {
		this.appContext = appContext;
		this.resourceId = resourceId;
	}

	public static void setPredictions(ArrayList<String> list) {
		predictions = list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void load() {
		List<CharSequence>[] groups = new List[27];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = new ArrayList<CharSequence>();
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				appContext.getResources().openRawResource(resourceId), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Only lines with exactly two whitespace-separated fields count: "good 500" is
				// kept, "good" and "good morning 5" are dropped; a non-numeric second field throws
				// NumberFormatException, which is not caught here.
				String[] parts = line.trim().split("\\s+");
				if (parts.length != 2) continue;
				// A repeated word takes the later frequency but keeps its first position in the
				// map, and it is added to its group a second time.
				words.put(parts[0], Integer.valueOf(parts[1]));
				char first = Character.toLowerCase(parts[0].charAt(0));
				// "Apple" goes to group 1, a word starting with 'é' or a digit goes to group 0.
				groups[first >= 'a' && first <= 'z' ? first - 'a' + 1 : 0].add(parts[0]);
			}
		} catch (IOException e) {
			// An IOException becomes unchecked, so callers of load need not declare it.
			throw new IllegalStateException("cannot read the word list", e);
		}
		// Assigned only after the whole file is read, so a failed read leaves the previous groups
		// in place, though words may be partly filled.
		wordGroups = groups;
	}

	@Override
	Map<String, Integer> words() {
		return words;
	}
}
