/*
 * Builds the ranked word list offered for the word being composed. getSuggestions resets per-call
 * state, then asks the whitelist, user and main dictionaries for candidates; each dictionary
 * reports them through onCandidateFound, which sorts every new word into one of four buckets by
 * how it relates to the typed word. getSuggestions then merges the prefix-matching lines of a
 * letter group from ResourceBinaryDictionary with those buckets, orders the rest by the shared
 * static wordFrequency map, adds corrections, and removes case-insensitive duplicates.
 * StringBuilders move between the recycledBuilders pool and the working list, so clearState must
 * run before each collection pass.
 */
package com.welrolix.dictionaries;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.teldenix.WordComposer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Receives dictionary candidates as the WordCallback while getSuggestions is running, so the
 * instance's lists hold the state of one call at a time.
 */
public final class SuggestionEngine implements Dictionary.WordCallback {

	/**
	 * Maps each lowercased candidate to the frequency it was last reported with; the sort in
	 * getSuggestions looks up every bucketed word here, and the map is static, so it is shared by
	 * all instances and is never cleared.
	 */
	public static HashMap<CharSequence, Integer> wordFrequency = new HashMap<CharSequence, Integer>();
	/**
	 * While true, onCandidateFound stops searching for a ranked slot and only queues new words;
	 * clearState resets it.
	 */
	public static boolean cancelled = false;
	/**
	 * Index 0 is set when a group line, once hyphens and apostrophes are removed, equals the typed
	 * word ignoring case; index 1 is set when any group line starts with it. Both are reset on
	 * every call that consults the dictionaries.
	 */
	public static boolean matchFlags[] = new boolean[2];
	private Dictionary mainDictionary;
	private CorrectionDictionary correctionDictionary;
	private Dictionary userDictionary;
	private Dictionary shortcutDictionary;
	private Dictionary whitelistDictionary;
	
	private boolean allCaps;
	/**
	 * Smallest composer size at which the dictionaries are consulted.
	 */
	private int minWeight = 1;
	/**
	 * Frequencies kept parallel to the first MAX_SUGGESTIONS entries of suggestions, in descending
	 * order; slots from MAX_SUGGESTIONS upward are never read or written.
	 */
	private int[] distances = new int[MAX_SUGGESTIONS + 100];
	private boolean hasResult;
	private boolean capitalized;
	
	/**
	 * Caps the frequency-ordered list that onCandidateFound builds and the size the builder pool
	 * is refilled to.
	 */
	private static final int MAX_SUGGESTIONS = 500;
	private List<CharSequence> suggestions = new ArrayList<CharSequence>();
	private List<CharSequence> fullPrefixWords = new ArrayList<CharSequence>();
	private List<CharSequence> firstLetterWords = new ArrayList<CharSequence>();
	private List<CharSequence> otherWords = new ArrayList<CharSequence>();
	private List<CharSequence> queuedWords = new ArrayList<CharSequence>();
	/**
	 * Pool of reusable builders; onCandidateFound takes from its end, while clearState and list
	 * overflow return builders to it.
	 */
	public List<CharSequence> recycledBuilders = new ArrayList<CharSequence>();
	private CharSequence currentWord;
	private String currentWordLower;
	private boolean autoCorrect = true;
	private boolean completionEnabled = true;
	private Context appContext;

	/**
	 * Fills the pool with MAX_SUGGESTIONS builders of capacity 32 so the first collection pass
	 * does not have to allocate them.
	 */
	public SuggestionEngine(Context context) {
		appContext = context;
		for (int i = 0; i < MAX_SUGGESTIONS; i++) {
			recycledBuilders.add(new StringBuilder(32));
		}
	}

	public final void setOptions(boolean autoCorrectOn, boolean completionOn) {
		autoCorrect = autoCorrectOn;
		completionEnabled = completionOn;
	}

	/**
	 * Closes the old dictionary only when a different instance replaces it, so passing the current
	 * one again leaves it open; passing null closes it and clears the slot.
	 */
	public final void setUserDictionary(Dictionary d) {
		if (userDictionary != d) {
			if (userDictionary != null) userDictionary.close();
		}
		userDictionary = d;
	}

	/**
	 * Closes the current main dictionary even when the same store is passed again, then rebuilds
	 * it; a null store clears both the main and the correction dictionary.
	 */
	public final void setMainDictionary(WordStore bcm) {
		if (mainDictionary != null) mainDictionary.close();
		if (null == bcm) {
			mainDictionary = null;
			correctionDictionary = null;
		} else {
		// A failed load is logged and leaves no main dictionary; the correction dictionary is still
		// created.
		try {System.gc();
			mainDictionary = bcm.createMainDictionary();
			mainDictionary.load();
		} catch (Exception e) {
			e.printStackTrace();
			mainDictionary = null;
		}
			correctionDictionary = bcm.createCorrectionDictionary();
		}
	}

	public final void setWhitelistDictionary(Dictionary d) {
		if (whitelistDictionary != d) {
			if (whitelistDictionary != null) {
				whitelistDictionary.close();
			}
		}
		whitelistDictionary = d;
	}

	public final void setShortcutDictionary(Dictionary d) {
		if (shortcutDictionary != d) {
			if (shortcutDictionary != null) shortcutDictionary.close();
		}
		shortcutDictionary = d;
	}

	/**
	 * Counts positions, over the shorter length, where both strings have the same normalized
	 * character. Up to two characters always pass, up to four need two matches, and longer ones
	 * need more than half. For example, "hello" against "help" gives 3 matches out of 4 and
	 * passes, while "abcdef" against "abxyzq" gives 2 of 6, which is not above 3, and fails.
	 */
	private final static boolean isSimilarPrefix(String s1, CharSequence s2) {
		int start1 = 0;
		int len2 = s2.length();
		int maxLen = Math.min(s1.length(), len2);
		if (maxLen <= 2) return true;
		int adj = 0;
		for (int i = 0; i < maxLen; i++) {
			if (BaseWordStore.normalizeChar(s1.charAt(start1)) == BaseWordStore.normalizeChar(s2.charAt(i))) {
				adj++;
			}
			start1++;
		}
		if (maxLen <= 4) return adj >= 2;
		if (adj > maxLen / 2) return true;
		return false;
	}

	/**
	 * Returns a list that always starts with the typed word when one exists; hasResult is
	 * recomputed along the way and read afterwards through getHasResult.
	 */
	public final List<CharSequence> getSuggestions(WordComposer composer) {
		// Maps lowercase forms to their original spelling for words containing an uppercase
		// letter, so casing can be restored after the lowercase merge.
		HashMap<String,String> map = new HashMap<String,String>();
		Log.d("JNI_TEST", "\t\tstart to get suggestions");
		
		hasResult = false;
		capitalized = composer.isFirstCharCapitalized();
		allCaps = composer.isAllUpperCase();
		clearState();
		Arrays.fill(distances, 0);

		currentWord = composer.getTypedWord();
		if (null != currentWord && currentWord.length() > 0) {
			currentWord = currentWord.toString();
			currentWordLower = currentWord.toString().toLowerCase();
		} else {
			currentWordLower = "";
		}
		
		// Whitelist and user words are gathered first, so hasResult is set here only when one of
		// them produced a candidate and the typed word is itself known.
		if (composer.size() >= minWeight) {
			if (null != whitelistDictionary) {
				whitelistDictionary.getWords(composer, this);
			}
			if (null != userDictionary) {
				userDictionary.getWords(composer, this);
			}
			if (suggestions.size() > 0 && isKnownWord(currentWord)) {
				hasResult = true;
			}
			if (null != mainDictionary) {
				mainDictionary.getWords(composer, this);
			}
			// Discards the frequency-ordered list built by the callbacks; from here on only the
			// four buckets are used.
			suggestions.clear();
			List<CharSequence> lines = new ArrayList<CharSequence>();

			// Word groups: index 0 holds ungrouped words, 1..26 the words for each first letter
			if(((currentWord.charAt(0) >= 'A' && currentWord.charAt(0) <= 'Z') || (currentWord.charAt(0) >= 'a' && currentWord.charAt(0) <= 'z'))){
				if (ResourceBinaryDictionary.wordGroups != null){
					// The group index comes from the lowercased first letter, so 'C' and 'c' both
					// pick 'c' - 'a' + 1 = 3; when that group is null, group 0 is used instead.
					if(currentWord.length() > 0 && null != ResourceBinaryDictionary.wordGroups[currentWordLower.charAt(0) - 'a' + 1]){
						lines = new ArrayList<CharSequence>( ResourceBinaryDictionary.wordGroups[currentWordLower.charAt(0) - 'a' + 1]);
					}else{
						if(null == ResourceBinaryDictionary.wordGroups[0]){
							lines = new ArrayList<CharSequence>();
						}else{
							lines = new ArrayList<CharSequence>( ResourceBinaryDictionary.wordGroups[0]);
						}
					}
				}
			}else{
				lines = new ArrayList<CharSequence>();
			}

			matchFlags[0] = matchFlags[1] = false;
			for (CharSequence lineStr1 : lines) {
				java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(".*[A-Z].*").matcher(lineStr1.toString());
				if (matcher.matches()) {
					map.put(lineStr1.toString().toLowerCase(),lineStr1.toString());
				}
				
				// Hyphens and apostrophes are ignored on the line's side only, so a typed "dont"
				// matches the line "don't".
				if (lineStr1.toString().toLowerCase().replace("-","").replace("'","").startsWith(currentWord.toString().toLowerCase())) {
					if (lineStr1.toString().toLowerCase().replace("-","").replace("'","").equals(currentWord.toString().toLowerCase())) {
						matchFlags[0] = true;
					}
					suggestions.add(lineStr1);
				}
			}

			if (suggestions.size() > 0) {
				matchFlags[1] = true;
			}
			List<CharSequence> fullPrefixWords2 = new ArrayList<CharSequence>();
			List<CharSequence> firstLetterWords2 = new ArrayList<CharSequence>();
			List<CharSequence> otherWords2 = new ArrayList<CharSequence>();
			List<CharSequence> queuedWords2 = new ArrayList<CharSequence>();
			int front1Count = 0;
			// Each bucket contributes at most 100 lowercased entries, not counting the typed word
			// itself, which is skipped and does not count toward the limit.
			for (CharSequence c : fullPrefixWords) {
				if(front1Count == 100) {
					break;
				}
				java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(".*[A-Z].*").matcher(c.toString());
				if (matcher.matches()) {
					map.put(c.toString().toLowerCase(),c.toString());
				}
				if (!c.toString().toLowerCase().equals(currentWord.toString().toLowerCase())
						&& !c.toString().toLowerCase().equals(currentWord.toString().toLowerCase())) {
					fullPrefixWords2.add(c.toString().toLowerCase());
					front1Count++;
				}
			}
			int front2Count = 0;
			for (CharSequence c : firstLetterWords) {
				if(front2Count == 100) {
					break;
				}
				java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(".*[A-Z].*").matcher(c.toString());
				if (matcher.matches()) {
					map.put(c.toString().toLowerCase(),c.toString());
				}
				if (!c.toString().toLowerCase().equals(currentWord.toString().toLowerCase())) {
					firstLetterWords2.add(c.toString().toLowerCase());
					front2Count++;
				}
			}

			int front3Count = 0;
			for (CharSequence c : otherWords) {
				if(front3Count == 100) {
					break;
				}
				java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(".*[A-Z].*").matcher(c.toString());
				if (matcher.matches()) {
					map.put(c.toString().toLowerCase(),c.toString());
				}
				if (!c.toString().toLowerCase().equals(currentWord.toString().toLowerCase())) {
					otherWords2.add(c.toString().toLowerCase());
					front3Count++;
				}
			}

			int front4Count = 0;
			for (CharSequence c : queuedWords) {
				if(front4Count == 100) {
					break;
				}
				java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(".*[A-Z].*").matcher(c.toString());
				if (matcher.matches()) {
					map.put(c.toString().toLowerCase(),c.toString());
				}
				if (!c.toString().toLowerCase().equals(currentWord.toString().toLowerCase())) {
					queuedWords2.add(c.toString().toLowerCase());
					front4Count++;
				}
			}

			// Group lines that matched as a prefix are dropped from the prefix bucket and from the
			// remaining lines so they appear once.
			for (CharSequence charSequence : suggestions) {
				fullPrefixWords2.remove(charSequence.toString());
				lines.remove(charSequence);
			}

			// Remaining group lines that also came back from the dictionaries in a non-prefix
			// bucket are appended in group order, ahead of words that only the dictionaries
			// produced.
			for (int index = 0; index < lines.size(); index++) {
				if (!suggestions.contains(lines.get(index)) && (firstLetterWords2.contains(lines.get(index).toString()) 
						|| otherWords2.contains(lines.get(index).toString()) || queuedWords2.contains(lines.get(index).toString()))) {
					suggestions.add(lines.get(index));
				}
			}

			for (CharSequence charSequence2 : suggestions) {
				queuedWords2.remove(charSequence2.toString());
				firstLetterWords2.remove(charSequence2.toString());
				otherWords2.remove(charSequence2.toString());
				lines.remove(charSequence2);
			}

			suggestions.addAll(fullPrefixWords2);

			// Non-prefix words are sorted by descending frequency; because Collections.sort is
			// stable, equal frequencies keep the first-letter, queued, then other order.
			List<CharSequence> suggestions2 = new ArrayList<CharSequence>();
			suggestions2.clear();
			suggestions2.addAll(firstLetterWords2);
			suggestions2.addAll(queuedWords2);
			suggestions2.addAll(otherWords2);

			// Most frequent words first
			Collections.sort(suggestions2, new Comparator() {
				@Override
				public int compare(Object object1, Object object2) {
					CharSequence charSequence1=(CharSequence)object1;
					CharSequence charSequence2=(CharSequence)object2;
					return wordFrequency.get(charSequence2).intValue()-wordFrequency.get(charSequence1).intValue();
				}
			});
			suggestions.addAll(suggestions2);

			if (completionEnabled && suggestions.size() > 0) {
				hasResult = true;
			}
		}
		
		// The typed word goes to the front, so index 1 holds the best candidate.
		if (currentWord != null) suggestions.add(0, currentWord.toString());

		if (completionEnabled && suggestions.size() > 1) {
			// With completion on, a best candidate that does not resemble the typed word clears
			// hasResult even when candidates were found.
			if (!isSimilarPrefix(currentWordLower, suggestions.get(1))) {
				hasResult = false;
			}
		}
		// With completion off and auto-correct on, only the typed word is checked; otherwise the
		// first six entries are.
		int checkCount = (!(completionEnabled) && autoCorrect) ? 1 : 6;

		for (int index = 0; index < suggestions.size() && index < checkCount; index++) {
			String wordLower = suggestions.get(index).toString().toLowerCase();
			CharSequence correction;
			if (autoCorrect && correctionDictionary != null) {
				correction = correctionDictionary.getCorrection(wordLower, wordLower.length());	
			} else {
				correction = null;
			}
			// A correction is offered only when it exists and differs from its entry; the index is
			// advanced past each inserted correction so it is not itself corrected, and with
			// completion on it is not inserted again when the next entry already equals it.
			boolean recommend = (correction != null) & (!TextUtils.equals(correction, suggestions.get(index)));
			if (!completionEnabled) {
				if (recommend) {
					hasResult = true;
					// The correction is listed after its entry and skipped.
					suggestions.add(index + 1, correction);
					index++;
				}
			} else if (recommend && 
					(index + 1 >= suggestions.size() || 
					!TextUtils.equals(correction, suggestions.get(index + 1))))
			{
				hasResult = true;
				suggestions.add(index + 1, correction);
				index++;
			}
		}
		
		// Remove case-insensitive duplicates, then restore the original casing
		List<String> suggestions2 = new ArrayList<String>();
		for (CharSequence s : suggestions) {
			if (!suggestions2.contains(s.toString().toLowerCase())){
				suggestions2.add(s.toString().toLowerCase());
			}
		}
		suggestions.clear();
		for (String s : suggestions2) {
			// Known casing from the map is restored first; when the typed word starts with a
			// capital, the first letter is then uppercased.
			if (capitalized) {
				if(map.containsKey(s)){
					suggestions.add(Character.toUpperCase(map.get(s).charAt(0)) + map.get(s).substring(1));
				}else{
					suggestions.add(Character.toUpperCase(s.charAt(0)) + s.substring(1));
				}
			} else {
				if(map.containsKey(s)){
					suggestions.add(map.get(s));
				}else{
					suggestions.add(s);
				}
			}
		}
		Log.d("JNI_TEST", "\t\tEnd get suggestion");
		return suggestions;
	}

	public final boolean getHasResult() {
		return hasResult;
	}

	// Inserts a candidate word into the suggestions, which are kept ordered by frequency
	@Override
	public final boolean onCandidateFound(char[] charbuf, int index, int len, int freq) {
		int[] distances = this.distances;
		int max = MAX_SUGGESTIONS;

		boolean exactMatch;
		if (currentWordLower.length() != len) {
			exactMatch = false;
		} else {
			exactMatch = true;
			int minLen = currentWordLower.length();
			for (int i = 0; i < minLen; i++) {
				if (currentWordLower.charAt(i) != Character.toLowerCase(charbuf[index + i])) {
					exactMatch = false;
					break;
				}
			}
		}

		int insertAt = 0;
		if (!exactMatch) {
			if (distances[max - 1] >= freq) {
				return true;
			}

			// Moves past higher frequencies, and at equal frequency past entries no longer than
			// the candidate, so shorter words rank first. Example: frequencies 90, 50, 50 with
			// lengths 3, 4, 6 and a candidate of frequency 50 and length 5 stop at slot 2. The
			// scan also stops at the end of the list or once cancelled is set.
			while (insertAt < max && distances[insertAt] >= freq && !cancelled) {
				if (insertAt < suggestions.size() && (distances[insertAt] != freq || len >= suggestions.get(insertAt).length())) {
					insertAt++;
				} else {
					break;
				}
			}
		}
		boolean ret = false;
		
		if (insertAt >= max) {
			ret = true;
		} else {
			StringBuilder builder;
			int size = recycledBuilders.size();
			if (size > 0) {
				builder = (StringBuilder) recycledBuilders.remove(size - 1);
			} else {
				builder = new StringBuilder(32);
			}

			builder.setLength(0);
			if (capitalized) {
				builder.append(Character.toUpperCase(charbuf[index]));
				if (len > 1) {
					builder.append(charbuf, index + 1, len - 1);
				}
			} else {
				builder.append(charbuf, index, len);
			}
			String wordo = builder.toString();
			String wordl = wordo.toLowerCase();
			// Records the frequency before the duplicate check, so a repeated word updates its
			// frequency without being inserted again.
			wordFrequency.put(wordl, freq);
			// Duplicates are detected by exact spelling, including the capital added above.
			if (queuedWords.contains(wordo) || fullPrefixWords.contains(wordo) || firstLetterWords.contains(wordo) || otherWords.contains(wordo)) {
				ret = true;
			} else {
				if (cancelled) {
					queuedWords.add(wordo);
					ret = true;
				} else {
					String word  = builder.toString();
					// The bucket is chosen on the word without apostrophes and hyphens; a word
					// consisting only of those characters is rejected.
					word = word.toLowerCase().replace("'","").replace("-", "");
					if (word.equals("")) {
						ret = false;
					} else {
						// With an empty typed word, every candidate starts with "" and lands in
						// the prefix bucket, so the one-character substring is never taken.
						if (word.startsWith(currentWordLower)) {
							// The buckets keep separate String copies because the builder itself
							// goes into suggestions and will be reused.
							String word2 = new String(builder.toString());
							fullPrefixWords.add(word2);
						} else if (word.startsWith(currentWordLower.substring(0,1))) {
							String word2 = new String(builder.toString());
							firstLetterWords.add(word2);
						}  else {
							String word2 = new String(builder.toString());
							otherWords.add(word2);
						}
						// Shifts the frequencies right by one to open the slot of the word, dropping
						// the last of the first MAX_SUGGESTIONS values.
						System.arraycopy(distances, insertAt, distances, insertAt + 1, max - insertAt - 1);
						distances[insertAt] = freq;
						suggestions.add(insertAt, builder);
						if (suggestions.size() > max) {
							// The entry pushed past the cap is returned to the pool when it is a
							// builder.
							CharSequence garbage = suggestions.remove(max);
							if (garbage instanceof StringBuilder) {
								recycledBuilders.add(garbage);
							}
						}
						ret = true;
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Words are known only when completion or auto-correct is on. The main dictionary is consulted
	 * only with completion on, both as given and with its first letter uppercased, so "paris" also
	 * matches "Paris"; the user and whitelist dictionaries are checked whenever either option is
	 * on.
	 */
	public final boolean isKnownWord(CharSequence s) {
		if (null == s || 0 == s.length()) {
			return false;
		} else {
			if (completionEnabled | autoCorrect) {
				boolean bdmatch = (completionEnabled & (mainDictionary != null)) && mainDictionary.isValidWord(s);
				String word = s.toString();
				bdmatch = bdmatch || (completionEnabled && (null != mainDictionary)) &&
						mainDictionary.isValidWord(
						(word != null && word.length() > 0)
								? (Character.toUpperCase(word.charAt(0)) + (word.length() > 1 ? word.substring(1) : ""))
								: word
								);
				boolean umatch = (null != userDictionary) && userDictionary.isValidWord(s);
				boolean wmatch = (null != whitelistDictionary) && whitelistDictionary.isValidWord(s);
				return bdmatch || umatch || wmatch;
			} else {
				return false;
			}
		}
	}

	private void clearState() {
		int recycledSize = recycledBuilders.size();
		int suggestionSize = suggestions.size();
		int maxExceeded = MAX_SUGGESTIONS;
		
		// Return the builders still held by the suggestions to the pool
		CharSequence garbage;
		// Walks the previous results from the end, returning builders until the pool holds
		// MAX_SUGGESTIONS; String entries are skipped.
		for (int i = suggestionSize; ((recycledSize < maxExceeded) && (i > 0)); i--) {
			garbage = suggestions.get(i - 1);
			if ((null != garbage)) {
				if (garbage instanceof StringBuilder) {
					recycledBuilders.add(garbage);
					recycledSize++;
				}
			}
		}

		suggestions.clear();
		fullPrefixWords.clear();
		firstLetterWords.clear();
		otherWords.clear();
		queuedWords.clear();
		cancelled = false;
	}

	/**
	 * Sets the minimum composer size back to 1.
	 */
	public final void resetMinWeight() {
		 minWeight = Math.max(1, 1);
	}
}
