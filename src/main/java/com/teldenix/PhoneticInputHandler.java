/*
 * Turns key presses from the Zhuyin, Cangjie and Sucheng layouts into Chinese text: raw codes
 * build up in phoneticBuffer, displayBuffer and mappedBuffer hold what is shown, and for Zhuyin a
 * ZhuyinComposer tracks the same input. After each symbol key, refreshCandidates asks the
 * CandidateManager for matches and keeps the first one as mPendingCommit. onKeyText then splices
 * in or commits the chosen candidate, handleSeparator commits on space or line feed, and
 * finishComposing removes the last code. Committed text is converted to simplified characters when
 * the "tctosc" preference is set, and chosen words go to the engine's memory. onStartInput picks
 * the dictionary and starts a DatabaseLoadThread that fills the same engine and dictionaryLoader
 * fields from another thread; most methods create the engine on demand while it is null.
 */
package com.teldenix;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import com.drarevan.ime.CandidateManager;
import com.drarevan.ime.KeyEntry;
import com.drarevan.ime.PhoneticDatabase;
import com.drarevan.ime.PhoneticDbHelper;
import com.teldenix.keyboards.KeyboardAddOn;
import com.teldenix.keyboards.AnyKeyboard;
import com.teldenix.keyboards.KeyboardLayout.Key;
import com.teldenix.keyboards.views.CandidateView;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;
import com.welrolix.dictionaries.WordLearner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class PhoneticInputHandler implements InputHandler {

    /**
     * Index-aligned with KEY_CHARS: entry i is the label shown for KEY_CHARS[i], and both arrays
     * hold 42 entries, which initKeyMap relies on.
     */
    public static String[] ZHUYIN_SYMBOLS = {
        "\u00af", "\u311d", "\u3126", "\u3121", "\u3125", "\u3122", "\u3105", "\u3109",
        "\u02c7", "\u02cb", "\u3113", "\u02ca", "\u02d9", "\u311a", "\u311e", "\u3124",
        "\u3107", "\u3116", "\u310f", "\u310e", "\u310d", "\u3111", "\u3115", "\u3118",
        "\u311b", "\u3128", "\u311c", "\u3120", "\u3129", "\u3119", "\u311f", "\u3123",
        "\u3106", "\u3110", "\u310b", "\u3114", "\u3127", "\u3112", "\u310a", "\u310c",
        "\u3117", "\u3108"
    };

    /**
     * Raw codes as stored in phoneticBuffer; '#' is also the code handleSeparator appends to close
     * an unfinished syllable, so it needs a symbol too.
     */
    public static char[] KEY_CHARS = {
        '#', ',', '-', '.', '/',
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        ';', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
        'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u',
        'v', 'w', 'x', 'y', 'z'
    };

    /**
     * Maps a raw key code to its displayed symbol; it is filled once in the constructor and read
     * by convertCodeToString for composed-key input.
     */
    public final HashMap<Character, String> keyToSymbol;
    
    /**
     * keyToSymbol is created before initKeyMap fills it, and engine and dictionaryLoader start as
     * null so that DatabaseLoadThread or the first method needing them creates them.
     */
    public PhoneticInputHandler(final AnySoftKeyboard keyboard) {

        phoneticBuffer = new StringBuilder();
        mappedBuffer = new StringBuilder();
        displayBuffer = new StringBuilder();
        engine = null;
        dictionaryLoader = null;
        candidates = new ArrayList<>(50);
        phraseCandidates = new ArrayList<>(50);
        SYMBOL_candidates = new ArrayList<>(50);
        tempCandidates = new ArrayList<>(50);
        cursorPos = 0;
        phraseIndex = 0;
        phoneticIndex = 0;
        candidateItems = new LinkedList<>();
        phraseItems = new LinkedList<>();
        mPendingCommit = "";
        candidatesDirty = false;
        composing = false;
        lastChar = "";
        pendingChar = "";
        phonetic_commit ="";
        composeStart =0;
        composeEnd =0;
        phraseCursor =0;
        mKeyboardSwitcher = keyboard;
        keyToSymbol = new HashMap<>();
        initKeyMap();
        mPrefSimplifiedChinese = PreferenceManager.getDefaultSharedPreferences(mKeyboardSwitcher).getBoolean("tctosc", false);
        composer = new ZhuyinComposer();
    }

    /**
     * Pairs KEY_CHARS[i] with ZHUYIN_SYMBOLS[i], so '#' gets the first symbol and 'a' the
     * seventeenth; the loop length comes from ZHUYIN_SYMBOLS, so KEY_CHARS must be at least as
     * long or the loop throws ArrayIndexOutOfBoundsException.
     */
    private void initKeyMap() {
        int numSymbols = ZHUYIN_SYMBOLS.length;
        for (int i = 0; i < numSymbols; i++) {
            keyToSymbol.put(KEY_CHARS[i], ZHUYIN_SYMBOLS[i]);
        }
    }

    /**
     * Builds the display form of a raw code one character at a time, e.g. "ab" becomes the symbol
     * for 'a' followed by the symbol for 'b'; a character with no mapping makes get return null,
     * which StringBuffer appends as the text "null".
     */
    private StringBuffer convertCodeToString(String s) {
        int len = s.length();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < len; ++i) {
            final String sym = keyToSymbol.get(Character.valueOf(s.charAt(i)));
            buf.append(sym);
        }
        return buf;
    }
    /**
     * Package-private so DatabaseLoadThread can assign them from its own thread; many methods here
     * create engine when they find it null.
     */
    CandidateManager engine;
    PhoneticDatabase dictionaryLoader;
    /**
     * Texts handed to the candidate view; refreshCandidates, loadAssociations and finishComposing
     * replace its contents, while the single-match branches in onKeyText append to it without
     * clearing.
     */
    private List<CharSequence> candidates;
    private List<CharSequence> phraseCandidates;
    /**
     * Filled only by handleSeparator, with the results for a syllable closed by '#'.
     */
    private List<CharSequence> SYMBOL_candidates;
    private List<CharSequence> tempCandidates;
    /**
     * phoneticBuffer holds raw codes, displayBuffer holds the shown text and receives chosen
     * candidates spliced into it, and mappedBuffer holds key labels only, so finishComposing can
     * rebuild displayBuffer from it.
     */
    private StringBuilder phoneticBuffer;
    private StringBuilder mappedBuffer;
    private StringBuilder displayBuffer;
    /**
     * Position in displayBuffer up to which candidates have been spliced in by the memorizing path
     * of onKeyText.
     */
    private int cursorPos;
    /**
     * Next unused index into engine.committedSegments (phraseIndex) and into the engine's
     * syllables (phoneticIndex); both advance as candidates are chosen and resetState sets them to
     * 0.
     */
    private int phraseIndex;
    private int phoneticIndex;
    /**
     * Candidate entries with their codes, kept so the index of a later selection can be mapped
     * back to a code length: candidateItems for onKeyText, phraseItems for commitCandidate.
     */
    private List<KeyEntry> candidateItems;
    private List<KeyEntry> phraseItems;
    /**
     * Result of engine.queryStrings for the last single-character choice; learnWord reads elements
     * 0 and 2 from it.
     */
    private String[] lastPair;
    /**
     * Composer text saved when onKeyText commits a whole composition; learnWord falls back to it
     * when phoneticBuffer is empty.
     */
    private String lastCommitCode;
    /**
     * First candidate, committed ahead of punctuation or on space or line feed; it is set to null
     * after a composed-key commit, so readers test for null as well as empty.
     */
    private String mPendingCommit;
    private boolean candidatesDirty;
    /**
     * True from the first symbol key until a commit or reset; finishComposing edits the
     * composition only while it is set, and isHandWritingEnabled returns it.
     */
    private boolean composing;
    /**
     * Characters commitCandidate remembers so the next committed word can be stored with
     * engine.saveMemory as a pair.
     */
    String lastChar;
    String pendingChar;
    public String phonetic_commit;
    /**
     * Splice state for commitCandidate: composeEnd is where the next candidate goes in
     * displayBuffer, composeStart is the code length of the last choice, and phraseCursor is the
     * next syllable index; resetState clears them only while the engine is not memorizing.
     */
    public int composeStart;
    public int composeEnd;
    public int phraseCursor;
    private boolean mPrefSimplifiedChinese;
    public ZhuyinComposer composer;
    /**
     * The input service, used both as the Context for preferences and resources and to show
     * composing text and candidates.
     */
    AnySoftKeyboard mKeyboardSwitcher;

    // Removes entries whose text already appeared earlier in the list
    private static void removeDuplicates( List<KeyEntry> arraylist)
    {
        Set set = new HashSet();
        List newList = new ArrayList();
        for (int i=0; i<arraylist.size(); i++) {
             if (set.add( arraylist.get(i).getValue() ) ==false) {
               // Indices go to the front of newList, so they come out in descending order and
               // removing the highest first keeps the lower indices valid; values [A,B,A,B] give
               // newList [3,2] and leave [A,B].
               newList.add(0,  new Integer(i));
            }
        }
        for (int j=0; j< newList.size(); j++) {
           arraylist.remove( ((Integer) newList.get(j)).intValue() );
        }
    }
    
    /**
     * Handles one key: two special codes reset or bypass composition, listed letters and
     * punctuation commit the pending candidate plus the label, symbol keys extend the buffers and
     * refresh candidates, and everything else goes to handleSeparator.
     */
    @Override
    public final void onKey(final int primaryCode,
            final Key key, final int[] keyCodes) {
        // On the soft keyboard with the Cangjie or Sucheng layout, 'z' or 'Z' is swallowed; the
        // candidate row is hidden only if no suggestions are showing.
        boolean ignoredKey = !mKeyboardSwitcher.isHardKeyboardShown()
                && (AnySoftKeyboard.getKeyboard().getKeyboardNameResId() == R.string.cangjie
                        || AnySoftKeyboard.getKeyboard().getKeyboardNameResId() == R.string.sucheng)
                && Character.toLowerCase((char) primaryCode) == 'z';
        if (ignoredKey) {
            if (mKeyboardSwitcher.hasSuggestions() == false) {
                mKeyboardSwitcher.setCandidatesViewShown(false);
            }
            return;
        }
        final CandidateView candidateView = mKeyboardSwitcher.getCandidateView();
        // With no candidate view, the key goes straight to the editor as a character, except for
        // code 57346.
        if (candidateView == null) {
            if (57346 != primaryCode)      	
              mKeyboardSwitcher.sendKeyChar((char) primaryCode);
            return;
        }

        final InputConnection ic = mKeyboardSwitcher.getCurrentInputConnection();

        // Code 112233 discards all composition state without committing anything and shows an
        // empty candidate row.
        if (112233 == primaryCode) {
            phoneticBuffer.setLength(0);
            displayBuffer.setLength(0);
            mappedBuffer.setLength(0);
            mKeyboardSwitcher.showComposing("", "");
            if (candidateView != null) {
                candidateView.clearSuggestions();
                candidateView.setSuggestions(null, false, false, false);
                mKeyboardSwitcher.setCandidatesViewShown(true);
            }
            composing = false;
            composer.reset();
            return;
        }

        // Space (32) and line feed (10) skip this label check.
        if (key != null && key.label != null && primaryCode != 32 && primaryCode != 10) {
            CharSequence label = key.label;

            boolean commitDirectly = false;
            if (phoneticBuffer.length() == 0
                    && (key.label.equals("\u02c7") || key.label.equals("\u02cb") || key.label
                    .equals("\u02ca") || key.label.equals("\u02d9"))) {

                // a tone key starting the input is committed as is, unless composed keys supply more
            	if( (key.composedText!=null || key.composedCandidates!=null) && AnyApplication.composeKeysEnabled==true)
            	{
            		commitDirectly = false;
            	}
            	else
            	{
                   commitDirectly = true;
            	}

            } else {
                if (phoneticBuffer.length() > 0) {
                    final int lastPosition = phoneticBuffer.length() - 1;
                    char ch;
                    ch = phoneticBuffer.charAt(lastPosition);
                    // these keys already carry a tone
                    if ((ch == '3' || ch == '4' || ch == '6')) {
                        if ((key.label.equals("\u02c7") || key.label.equals("\u02cb") || key.label
                                .equals("\u02ca"))) {
                            // Returning leaves every buffer unchanged; only the first three of the
                            // four tone labels listed above are rejected after such a code.
                            return;
                        }
                    }
                }
            }
            // A label found in this string, or a leading tone key, ends composition. contains
            // matches substrings, so a multi-character label matches only if it appears in the
            // string as a run, e.g. "ab" does but "ba" does not.
            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890,\uff0c\u3002./;-\uff01!\uff1f?"
                    .contains(label) || commitDirectly == true) {
                if (null != ic) {
                    if (mKeyboardSwitcher.hasSuggestions()) {
                        if (mPendingCommit != null
                                && !mPendingCommit.equals("")) {

                            // The preference is read again here; toSimplified returns its input
                            // unchanged when the engine finds no conversion.
                            if(PreferenceManager.getDefaultSharedPreferences(mKeyboardSwitcher).getBoolean("tctosc", false))
                            {
                               	String convertedLan = toSimplified(mPendingCommit);
                                 if (convertedLan!="")
                                 {
                                    ic.commitText(convertedLan, 1);
                                 }
                                 else
                                 {
                                	 ic.commitText(mPendingCommit, 1);
                                 }
                            }
                            else {
                            	    ic.commitText(mPendingCommit, 1);
                            }
                            mPendingCommit = "";
                        }
                    }
                    // The label is committed after the pending candidate, so the editor receives
                    // the candidate first and then the punctuation or letter.
                    ic.commitText(label, 1);
                    if ( engine!=null && engine.isLongWordFound()==true)
                    {
                    	engine.clearLongWordFlag();
                    }

                }

                // Buffers, engine syllables and composer are cleared so the next key starts a new
                // composition; this happens even when ic is null and nothing was committed.
                phoneticBuffer.setLength(0);
                mappedBuffer.setLength(0);
                displayBuffer.setLength(0);
				mKeyboardSwitcher.showComposing("", "");
				if (candidateView != null) {
                    candidateView.clearSuggestions();
				}
				candidateView.setSuggestions(null, false, false, false);
				mKeyboardSwitcher.resetComposing();
				mKeyboardSwitcher.setCandidatesViewShown(true);
				if (engine != null) {
					engine.clearSyllables();
				}
				tempCandidates.clear();
				composing = false;
				composer.reset();
				return;
			}
		}
		// Keys with a symbol extend the composition and keys without one count as separators;
		// while the engine reports a long word found, symbol keys change nothing.
		if (key != null && key.symbol != null) {
			if (engine == null) {
				engine = new CandidateManager(mKeyboardSwitcher
						.getApplicationContext());
			}
			if (!engine.isLongWordFound()) {
				// Differing mapped and display buffers mean a candidate is already spliced into
				// displayBuffer, so the splice positions and stored candidate entries are dropped
				// before new input.
				if(  mappedBuffer.toString().equals( displayBuffer.toString() ) !=true )
				{
					displayBuffer.length();
					composeStart=0;
					composeEnd=0;
					phraseCursor=0;
					candidateItems.clear();
					phraseItems.clear();
				}

				if (key == null) {
					mKeyboardSwitcher.sendKeyChar((char) primaryCode);
				} else {
					if (!composing) {
						composing = true;
						mKeyboardSwitcher.setCandidatesViewShown(true);
					}
					if (composing) {

						StringBuilder composedInput = new StringBuilder();
						// With compose keys enabled, the key's composedText, or failing that its
						// first composedCandidates entry, replaces the whole input; both are
						// cleared on the key so each is used once.
						if (AnyApplication.composeKeysEnabled == true) {
							if (key != null && key.composedText != null) {
								composedInput.append(key.composedText);
								key.composedText = null;
							}
							if (key != null && key.composedCandidates != null) {
								if (composedInput.length() == 0) {
									if (key.composedCandidates.size() > 0) {
										composedInput.append(key.composedCandidates.get(0));
									}
								}
								key.composedCandidates.clear();
							}

							// a composed key first commits the pending word
							if (composedInput.length() > 0) {
								// The pending word is committed only when the composing view shows
								// text; mPendingCommit is then set to null rather than "".
								if (engine != null
										&& mPendingCommit != null
										&& (mKeyboardSwitcher
												.getComposingView().getComposingLength() > 0)) {
									final InputConnection connection = mKeyboardSwitcher
											.getCurrentInputConnection();
									mPrefSimplifiedChinese = PreferenceManager
											.getDefaultSharedPreferences(
													mKeyboardSwitcher)
											.getBoolean("tctosc", false);

									if (mPrefSimplifiedChinese) {

										String convertedLan = toSimplified(mPendingCommit);

										if (convertedLan != "") {
											connection.commitText(convertedLan, 1);
										} else {
											connection.commitText(mPendingCommit, 1);
										}
									} else {
										connection.commitText(mPendingCommit, 1);
									}
									mPendingCommit = null;
									phoneticBuffer.setLength(0);
									displayBuffer.setLength(0);
									mappedBuffer.setLength(0);
									composer.reset();

								}
							}
						}

						// Composed input replaces all three buffers and the composer's contents,
						// while a plain key appends primaryCode to phoneticBuffer and its label to
						// the two shown buffers.
						if (composedInput.length() > 0) {
							phoneticBuffer.setLength(0);
							phoneticBuffer.append(composedInput);
							displayBuffer.setLength(0);
							displayBuffer.append(convertCodeToString(composedInput
									.toString() ));
							mappedBuffer.setLength(0);
							mappedBuffer.append(convertCodeToString(composedInput
									.toString() ));
							composer.reset();
							composer.appendInput(phoneticBuffer.toString());
							composer.appendBopomofo(displayBuffer.toString());
						} else {
							phoneticBuffer.append((char) primaryCode);
							displayBuffer.append(key.label);
							mappedBuffer.append(key.label);
						}

						// On the Zhuyin layout without compose keys the composer records the same
						// key as well, so its input tracks phoneticBuffer.
						if (AnySoftKeyboard.getKeyboard().getKeyboardName().equals(
								mKeyboardSwitcher.getApplicationContext()
										.getResources().getString(R.string.zhuyin))
								&& AnyApplication.composeKeysEnabled == false) {
							composer.cursor = primaryCode;
							composer
									.appendInput(Character.toString((char) primaryCode));
							composer.appendBopomofo(key.label.toString());
						}
						
						// With compose keys enabled, a plain key is recorded in the composer the
						// same way; composed input was already loaded into it above.
						if (AnyApplication.composeKeysEnabled==true && composedInput.length()==0) {
							composer.cursor = primaryCode;
							composer.appendInput(Character.toString((char) primaryCode));
							composer.appendBopomofo(key.label.toString());
						}

						// The lookup runs after the buffers change, so it searches with the new
						// code.
						refreshCandidates();

						if (engine == null)
							engine = new CandidateManager(mKeyboardSwitcher
									.getApplicationContext());
						// When the engine sets symbolPending after the search, the last character
						// is removed from the three buffers, e.g. codes "ab" become "a"; the
						// composer's copy is not changed here.
						if (engine.symbolPending == true) {

							displayBuffer.deleteCharAt(displayBuffer.length() - 1);
							mappedBuffer.deleteCharAt(mappedBuffer.length() - 1);
							phoneticBuffer.deleteCharAt(phoneticBuffer.length() - 1);

						}

						updateComposingText("");

					} else {
						mKeyboardSwitcher.sendKeyChar((char) primaryCode);
					}
					// Every symbol key that reaches here is reported to WordLearner.
					WordLearner.recordKey((char) primaryCode, false);
				}
			}
		} else {
			handleSeparator(primaryCode);
		}
	}

	/**
	 * Zhuyin without compose keys shows the composer's segmented text built from the engine's
	 * syllables, and other layouts show displayBuffer; inputCode is passed through as the second
	 * argument of showComposing.
	 */
	private void updateComposingText(String inputCode) {

		if (AnySoftKeyboard.getKeyboard().getKeyboardName().equals(
				mKeyboardSwitcher.getApplicationContext().getResources()
						.getString(R.string.zhuyin))
				&& AnyApplication.composeKeysEnabled == false) {
			List<String> phonemes = new ArrayList<>();
			for (int i = 0; i < engine.getSyllableCount(); i++) {
				phonemes.add(engine.getSyllable(i));
			}
			
			composer.updateCandidates(engine.getSyllables(), false);
			mKeyboardSwitcher.showComposing(composer.getCandidateText(false), inputCode);
		} else {		
		mKeyboardSwitcher.showComposing(displayBuffer.toString(), inputCode);
		}

	}

	/**
	 * Called with the index and text of a chosen candidate: while the engine is memorizing, the
	 * choice is spliced into the composition syllable by syllable and committed once all are used,
	 * otherwise commitCandidate handles it.
	 */
	@Override
	public final void onKeyText(final int index, final CharSequence text) {
		// Receives the remaining phoneticBuffer after the consumed prefix is deleted, and is the
		// code for the next-syllable lookup.
		StringBuilder remainingCode = new StringBuilder("");

		final CandidateView candidateView = mKeyboardSwitcher.getCandidateView();
		if (candidateView != null) {
			final InputConnection ic = mKeyboardSwitcher
					.getCurrentInputConnection();
            
			if (engine == null) {
				engine = new CandidateManager(mKeyboardSwitcher
						.getApplicationContext());
			}
			boolean memorize = false;
			memorize = engine.memorizing;
			boolean simplified = PreferenceManager
					.getDefaultSharedPreferences(mKeyboardSwitcher).getBoolean(
							"tctosc", false);

			if (memorize == true)
			{
				// Index 0 with nothing spliced yet commits the top candidate at once, learns it
				// and loads associations.
				if (index == 0) {

					if (cursorPos == 0) {

						// The code length recorded with the word comes from the display list
						// entry's key, or from the text length when there is no list.
						if (engine.getDisplayList() == null
								|| engine.getDisplayList().size() == 0) {
							composer.addChosenWord(text.toString(), text.length());
						}
						else
						{
							composer.addChosenWord(text.toString(), ((KeyEntry) engine.getDisplayList().get(index)).getKey().length());
						}
						learnWord(text, index);

						if (simplified) {

							String convertedLan = toSimplified(text.toString() );

							if (convertedLan != "") {
								ic.commitText(convertedLan, 1);
							} else {
								ic.commitText(text, 1);
							}

						} else {

							// Without conversion the composer's chosen text is committed rather
							// than text itself.
							ic.commitText(composer.getChosenText(), 1);
						}

						loadAssociations();
						resetState(false);
						mKeyboardSwitcher.showComposing("", "");
						if (candidateView != null) {
							candidateView.clearSuggestions();
							candidateView.setSuggestions(null, false, false,
									false);
							mKeyboardSwitcher.setCandidatesViewShown(true);
							composing = false;
						}

						engine.clearLongWordFlag();
						composer.reset();
						return;

					}

					// Index 0 after earlier choices, once the composer's input is used up: text
					// replaces everything from cursorPos onward and the whole display is
					// committed; any exception commits displayBuffer as it stands.
					if(composer.isInputEmpty())
					{
						int length =  displayBuffer.length();
						try
						{
							displayBuffer.replace(cursorPos, length, text.toString());
							length = displayBuffer.length();
							CharSequence charSequence = displayBuffer.subSequence(0, length);

							composer.addChosenWord(text.toString(), cursorPos);
							learnWord(charSequence, index);
							if (simplified) {
	
								String convertedLan = toSimplified(displayBuffer.toString());

								if (convertedLan != "") {
									ic.commitText(convertedLan, 1);
								} else {
									ic.commitText(text, 1);
								}
							} else
							{
								ic.commitText(composer.getChosenText(), 1);
							}
							composer.reset();
						}
						catch(Exception e)
						{
							ic.commitText(displayBuffer.toString(), 1);
						}
						resetState(false);
						mKeyboardSwitcher.showComposing("", "");
						if (candidateView != null) {
							candidateView.clearSuggestions();
							candidateView.setSuggestions(null, false, false,
									false);
							mKeyboardSwitcher.setCandidatesViewShown(true);
						}
						composing = false;
                        engine.clearLongWordFlag();
						return;
					}
				}
				// A choice from here on consumes only part of the input. Its code length seekLen
				// is read from candidateItems after an earlier choice, otherwise from the display
				// list, and a bad index commits displayBuffer and resets.
				LinkedList<KeyEntry> candidatesList = new LinkedList<KeyEntry>();
				candidatesList.addAll(engine.getDisplayList());
				boolean typePhrase = false;
				String candidateSound;
				int seekLen;

				if (candidateItems.size() == 0) {
					try {
						candidateSound = candidatesList.get(index).getKey();
						candidatesList.get(index);
						seekLen = candidatesList.get(index).getKey().length();
					} catch (Exception e) {
						commitAndReset(displayBuffer.toString());
						engine.clearLongWordFlag();
						return;
					}
				} else {
					try {
						candidateSound = candidateItems.get(index).getKey();
						candidateItems.get(index);
						seekLen = candidateItems.get(index).getKey().length();
					} catch (IndexOutOfBoundsException e) {
						commitAndReset(displayBuffer.toString());
						engine.clearLongWordFlag();
						return;
					}
				}
				
				composer.addChosenWord(text.toString(), seekLen);

				candidateItems.clear();
				// Splicing runs only while raw input remains or something was already chosen;
				// otherwise the composer's composition is committed after this block.
				if (composer.isInputEmpty() == false || cursorPos != 0) {

				try {
					// seekLen characters at cursorPos are swapped for the text, e.g. cursorPos 0,
					// seekLen 2 and text "X" turn "abcd" into "Xcd" and move cursorPos to 1.
					displayBuffer.delete(cursorPos + 0, cursorPos + seekLen);
					// delete returns the builder itself, so remainingCode receives the code still left after
					// removing the consumed part.
					remainingCode.append(phoneticBuffer.delete(0, seekLen));
					displayBuffer.insert(cursorPos + 0, text);
					cursorPos += text.length();
					updateComposingText("");
					displayBuffer.toString().substring(cursorPos);
				} catch (IndexOutOfBoundsException e) {
					commitAndReset(displayBuffer.toString());
					engine.clearLongWordFlag();
					return;
				}

				// Example: segments of lengths 2 and 3 with seekLen 2 stop at i=0, so phraseIndex
				// becomes 1 and typePhrase is true, while seekLen 1 overshoots at once; a missing
				// segment counts as length 0.
				int phraseNum = engine.getCommittedCount();
				int compoundLen = 0;

				// find the phrase segment that ends where the chosen candidate ends
				for (int i = phraseIndex; i < phraseNum; i++) {
					String seg;
					if (engine.committedSegments.size() > i) {
						seg = engine.committedSegments.get(i);
					} else {
						seg = "";
					}

					compoundLen += seg.length();
					if (compoundLen == seekLen) {
						phraseIndex = i + 1;
						typePhrase = true;
						break;
					}
					if (compoundLen > seekLen) {
						typePhrase = false;
						break;
					}
				}

				// The same scan over syllable lengths: syllables of lengths 3 and 2 with seekLen 5
				// sum to 3 and then 5, so phoneticIndex becomes 2 and typePhonetic is true.
				int phonemeNum = engine.getSyllableCount();
				int lettersLen = 0;
				boolean typePhonetic = false;
				// find the phoneme that ends where the chosen candidate ends
				for (int i = phoneticIndex; i < phonemeNum; i++) {
					lettersLen += engine.getSyllable(i).length();
					if (lettersLen == seekLen) {
						phoneticIndex = i + 1;
						typePhonetic = true;
						break;
					}
					if (lettersLen > seekLen) {
						typePhonetic = false;
						break;
					}
				}

				boolean updateLetter = true;

				LinkedList<KeyEntry> newCandidates = new LinkedList<KeyEntry>();

				// A choice that ends on neither a phrase nor a syllable boundary ends composition:
				// displayBuffer is committed while raw input remains, otherwise the composer's
				// composition is.
				if (typePhrase == false && typePhonetic == false) {
					if(composer.input.equalsIgnoreCase("") == false)
					{
						ic.commitText(displayBuffer.toString(), 1);
					}
					else
					{
						ic.commitText(composer.getCompositionText(), 1);
					}
					resetState(false);
					mKeyboardSwitcher.showComposing("", "");
					if (candidateView != null) {
						candidateView.clearSuggestions();
						candidateView.setSuggestions(null, false, false, false);
						mKeyboardSwitcher.setCandidatesViewShown(true);
					}
					composing = false;
					engine.clearLongWordFlag();
					composer.reset();

					return;
				}
				// On a phrase boundary the engine's segment lookup runs, and updateLetter is set
				// to false for any syllable lookup that follows.
				if (typePhrase == true && phraseIndex < phraseNum) {

					int textLen = text.length();
					String inputPhonetic = composer.getDisplayText();
					int phrasePosition = engine.findSyllableIndex(inputPhonetic);
					engine.lookupSegments(phrasePosition, typePhrase, textLen);
					if (newCandidates.size() > 0) {
						if (newCandidates.get(0).getValue()
								.equals(phoneticBuffer.toString())
								&& newCandidates.size() == 1) {
							candidates.add(newCandidates.get(0).getValue());
						} else {
							candidates.clear();
							for (int i = 0; i < newCandidates.size(); i++) {
								candidates.add(newCandidates.get(i).getValue());
							}
						}
						mPendingCommit = newCandidates.get(0).getValue();
					}
					updateLetter = false;
				}

				// Predictions for the next phoneme use remainingCode and the chosen
				// candidate's code length.
				if (typePhonetic == true && phoneticIndex < phonemeNum) {
					String inputPhonetic = engine.getSyllable(phoneticIndex);
					int textLen = text.length();
					// textLen is replaced by the engine's first-candidate length for the chosen
					// candidate's code, so the length of text is not what is passed on.
					textLen = engine.getFirstCandidateLength(candidateSound);

					newCandidates.addAll(engine.lookupCandidates(remainingCode.toString(), updateLetter,
					textLen, inputPhonetic));

					// A single result equal to phoneticBuffer is appended to candidates, and any
					// other result replaces the list; in both cases the first result becomes
					// mPendingCommit.
					if (newCandidates.size() > 0) {
						if (newCandidates.get(0).getValue().equals(phoneticBuffer.toString())
								&& newCandidates.size() == 1)
						{
							candidates.add(newCandidates.get(0).getValue());

						} else {
							candidates.clear();
							for (int i = 0; i < newCandidates.size(); i++) {
								candidates.add(newCandidates.get(i).getValue());
							}

						}
						mPendingCommit = newCandidates.get(0).getValue();
					}

				}

				// candidateItems now holds the new entries, so the next selection index maps to
				// their codes.
				if (candidateItems.size() > 0) {
					candidateItems.clear();
				}
				for (int i = 0; i < newCandidates.size(); i++) {
					candidateItems.add(newCandidates.get(i));
				}

				candidateView.setSuggestions(candidates, false, true, false);
				mKeyboardSwitcher.setCandidatesViewShown(true);

				boolean committed = false;
				// Once the last syllable is used, the full displayBuffer is committed and learned;
				// the composer is reset directly or through resetState.
				if (phonemeNum == phoneticIndex && typePhonetic == true) {
					engine.stopMemorizing();
					if (simplified) {

						String convertedLan = toSimplified(displayBuffer.toString() );

						if (convertedLan != "") {
							ic.commitText(convertedLan, 1);
						} else {
							ic.commitText(displayBuffer, 1);
						}

					} else {
						ic.commitText(displayBuffer, 1);
						// Saved before composer.reset so that learnWord can fall back to it.
						lastCommitCode = composer.getFullText();
						composer.reset();
					}
					learnWord(displayBuffer, index);

					committed = true;
					mKeyboardSwitcher.showComposing("", "");
					if (candidateView != null) {
						candidateView.clearSuggestions();
						candidateView.setSuggestions(null, false, false, false);
						mKeyboardSwitcher.setCandidatesViewShown(true);
					}
					composing = false;
					engine.clearLongWordFlag();
					resetState(false);

				}

				// Phrase path completion: when every segment is used and the composer has no raw
				// input left, the composition is committed; committed stops this from running
				// again after the syllable commit above.
				if (phraseIndex == phraseNum && composer.isInputEmpty() && typePhrase == true
						&& committed == false) {
					engine.stopMemorizing();
					if (simplified) {

						String convertedLan = toSimplified(
								displayBuffer.toString());

						if (convertedLan != "") {
							ic.commitText(convertedLan, 1);
						} else {
							ic.commitText(displayBuffer, 1);
						}

					} else {
						ic.commitText(composer.getCompositionText(), 1);
					}

					mKeyboardSwitcher.showComposing("", "");
					learnWord(composer.getCompositionText(), index);
					composer.reset();
					if (candidateView != null) {
						candidateView.clearSuggestions();
						candidateView.setSuggestions(null, false, false, false);
						mKeyboardSwitcher.setCandidatesViewShown(true);
						composing = false;
					}
					engine.clearLongWordFlag();
					resetState(false);
				}
				return;
				}

				// Reached when nothing is left to splice: the composer's composition is committed
				// and all state is reset.
				ic.commitText(composer.getCompositionText(), 1);
				resetState(false);
				mKeyboardSwitcher.showComposing("", "");
				if (candidateView != null) {
					candidateView.clearSuggestions();
					candidateView.setSuggestions(null, false, false, false);
					mKeyboardSwitcher.setCandidatesViewShown(true);
				}
				composing = false;
				engine.clearLongWordFlag();

			} else {
				// When not memorizing, a one-character choice made while codes are buffered has
				// its queryStrings result imported and kept in lastPair for learnWord.
				WordLearner.reset();

				if (text.length() == 1) {
					if (phoneticBuffer.length() > 0) {
						String key = text.toString();
						String firstCode = phoneticBuffer.substring(0, 1);
						// Only the first raw code character is used, e.g. "abc" gives "a".
						String[] pair = engine.queryStrings(key, firstCode);
						engine.importWords(pair);
						lastPair = pair;
					}
				}

				commitCandidate(text, index);
			}
		}
	}

	/**
	 * Searches with the composer's input on Zhuyin, removing duplicate texts, and with
	 * phoneticBuffer on other layouts; when phoneticBuffer is empty it returns before touching
	 * candidates or the view.
	 */
	private void refreshCandidates() {
		if (engine == null) {
			engine = new CandidateManager(mKeyboardSwitcher
					.getApplicationContext());
		}
		
		LinkedList<KeyEntry> candidatesList = new LinkedList<KeyEntry>();
		if (phoneticBuffer.toString().length() == 0) {
			return;
		}
		
        String inputMethod = AnySoftKeyboard.getKeyboard().getKeyboardName();
        engine.setListener(composer);
        if(inputMethod.equals(
				mKeyboardSwitcher.getApplicationContext().getResources()
						.getString(R.string.zhuyin)))
        {
        	candidatesList.addAll(engine.searchPhonetic(composer.input, inputMethod, false ));
    		removeDuplicates(candidatesList);
        }
        else
        {
        	candidatesList.addAll(engine.searchPhonetic(phoneticBuffer.toString(),inputMethod, false)); 
        }

		// A single result equal to the raw code becomes the only candidate, and otherwise every
		// result text is copied in order.
		if (candidatesList.size() > 0) {
			if (candidatesList.get(0).getValue()
					.equals(phoneticBuffer.toString())
					&& (candidatesList.size() == 1)) {
				candidates.clear();
				candidates.add(candidatesList.get(0).getValue());

			} else {
				candidates.clear();
				for (int i = 0; i < candidatesList.size(); i++) {
					
					candidates.add(candidatesList.get(i).getValue() );
				}
			}

		} else if(candidatesList.size() ==0 && AnySoftKeyboard.getKeyboard().getKeyboardNameResId() == R.string.cangjie && displayBuffer.length()>7) {
			// Cangjie codes are at most 7 keys long
			displayBuffer.deleteCharAt(7);
			// With no match for an eight-key code, the eighth key is dropped from all three
			// buffers, and the candidates from the previous search stay on screen.
			mappedBuffer.deleteCharAt(7);
			phoneticBuffer.deleteCharAt(7);
		} else if(candidatesList.size() ==0 && AnySoftKeyboard.getKeyboard().getKeyboardNameResId() == R.string.sucheng && displayBuffer.length()>2) {
			// Sucheng codes are at most 2 keys long
			displayBuffer.deleteCharAt(2);
			// The third key is dropped the same way when a longer code finds nothing.
			mappedBuffer.deleteCharAt(2);
			phoneticBuffer.deleteCharAt(2);
		}

		// mPendingCommit follows the first shown candidate, so later punctuation or a separator
		// commits it.
		candidatesDirty = false;
		if (candidates.size() > 0) {
			mPendingCommit = candidates.get(0).toString();
		}
		CandidateView candidateView = mKeyboardSwitcher.getCandidateView();
		if (candidateView != null) {
			candidateView.setSuggestions(candidates, false, true, true);
		}
		mKeyboardSwitcher.setCandidatesViewShown(true);
	}

	/**
	 * On Zhuyin, space before a tone closes the syllable with '#'. Otherwise, with text pending,
	 * the first candidate replaces the unchosen tail of displayBuffer and the whole composition is
	 * committed; if neither applies, the key is sent as a character.
	 */
	private void handleSeparator(int primaryCode) {
		final CandidateView candidateView = mKeyboardSwitcher.getCandidateView();
		if (candidateView != null) {
			final InputConnection ic = mKeyboardSwitcher
					.getCurrentInputConnection();
			boolean simplified = PreferenceManager
					.getDefaultSharedPreferences(mKeyboardSwitcher).getBoolean(
							"tctosc", false);
			if (primaryCode == 32 || primaryCode == 10) {
				if (engine == null) {
					engine = new CandidateManager(mKeyboardSwitcher
							.getApplicationContext());
				}

				// Line feed never takes the '#' path and goes straight to the commit branch.
				boolean autoReplace = primaryCode == 10 ? true : false;
				boolean isNotZhuyin = AnySoftKeyboard.getKeyboard().getKeyboardNameResId() != R.string.zhuyin;
				
				if (!engine.isToneEnd() && autoReplace == false && isNotZhuyin == false) {
					// With empty composer input nothing here runs, and the key falls through to be
					// sent as a character below.
					if (composer.input.length() > 0)
					{
						String code = composer.input;
						LinkedList<KeyEntry> candidatesList;
						if (code.length() > 0) {
							// '#' marks the end of an incomplete syllable
							code = code + "#";
							candidatesList = new LinkedList<KeyEntry>();

							candidatesList.addAll(engine.searchPhonetic(code,mKeyboardSwitcher.getResources().getString(
									R.string.zhuyin),false ));

							// Results go to SYMBOL_candidates under the same single-match rule as
							// refreshCandidates, but mPendingCommit is set only when the list is
							// replaced.
							if (candidatesList.size() > 0) {
								if (candidatesList.get(0).getValue()
										.equals(phoneticBuffer.toString())
										&& (candidatesList.size() == 1)) {
									SYMBOL_candidates.add(candidatesList.get(0).getValue());
								} else {
									SYMBOL_candidates.clear();
									for (int i = 0; i < candidatesList
											.size(); i++) {
										SYMBOL_candidates
												.add(candidatesList.get(i).getValue());
									}
									mPendingCommit = candidatesList.get(0).getValue();
								}
							}
							candidateView.setSuggestions(SYMBOL_candidates,
									false, true, true);
							mKeyboardSwitcher.setCandidatesViewShown(true);
							// '#' goes into phoneticBuffer and the composer's input and '-' into
							// the two shown buffers, so code and display stay aligned one to one.
							phoneticBuffer.append('#');
							displayBuffer.append('-');
							mappedBuffer.append('-');
							composer.appendInput("#");
							composer.appendBopomofo("-");
							List<String> phonemes = new ArrayList<>();
							for (int i = 0; i < engine.getSyllableCount(); i++) {
								phonemes.add(engine.getSyllable(i));
							}
							
							composer.updateCandidates(engine.getSyllables(), false);
							mKeyboardSwitcher.showComposing(composer.getCandidateText(false), "");
						}
						return;
					}
				} else if (displayBuffer.length() > 0) {
					final int lastPosition = displayBuffer.length();

					// With syllables but no committed segments the candidate replaces text from
					// composeEnd, where commitCandidate splices, otherwise from cursorPos, where
					// onKeyText splices; e.g. "XYab", position 2 and pending "Z" give "XYZ".
					if (engine.getCommittedCount() == 0 && engine.getSyllableCount() > 0) {
						displayBuffer.replace(composeEnd,
								lastPosition, mPendingCommit);
					} else {

						displayBuffer.replace(cursorPos, lastPosition,
								mPendingCommit);
					}
					final int length = displayBuffer.length();
					final CharSequence composition = displayBuffer.subSequence(0,
							length);
					if (simplified) {

						String tcTemp = toSimplified(composition.toString());

						if (tcTemp != "") {
							ic.commitText(tcTemp, 1);
						} else {
							ic.commitText(composition, 1);
						}

					} else {
						ic.commitText(composition, 1);
					}
					// Associations for the committed text are shown before resetState clears the
					// buffers; resetState leaves the candidate view alone, so they stay visible.
					showAssociations(ic,composition);
					resetState(false);
					mKeyboardSwitcher.showComposing("", "");
					mKeyboardSwitcher.setCandidatesViewShown(true);

					if (engine.getCommittedCount() > 0) {
						engine.reset();
					}
					engine.clearLongWordFlag();
					this.mPendingCommit = "";

					return;
				}

			}

			// Codes other than 57346 that reach this point are sent to the editor, and space also
			// clears composing state, mPendingCommit and the engine's long-word flag.
			if (primaryCode != 57346) {
                mKeyboardSwitcher.sendKeyChar((char) primaryCode);
                    if(primaryCode==32 )
                    {
                    	mKeyboardSwitcher.showComposing("", "");
                    	mKeyboardSwitcher.resetComposing();
                    	
                    	if(engine!=null)
                    	{
                    	 if (engine.getCommittedCount() > 0) {
 						    engine.reset();                	        
                    	 }
                    	  engine.clearLongWordFlag();	
                    	 
                    	 }
                    	 this.mPendingCommit = "";  
                    	 composing = false;
                    }
                    
			}
		}

	}

	/**
	 * Activating on the symbols keyboard drops any composition through onFinishInput.
	 */
	@Override
	public void onActivated() {
		if (AnySoftKeyboard.getKeyboard().getKeyboardNameResId() == R.string.symbols_keyboard) {
			onFinishInput();
		}
	}

	@Override
	public void onDeactivate() {
		onFinishInput();
	}

	@Override
	public final void refreshWindow() {

	}

	/**
	 * Returns composing, so this is true only while a composition is in progress.
	 */
	@Override
	public boolean isHandWritingEnabled() {
		if (composing == false) {
			return false;
		} else
			return true;
	}

	@Override
	public final void setHandWritingShown(final boolean visible) {

	}

	@Override
	public final void onStartConnection(InputConnection connection) {

	}

	@Override
	public final void onEndConnection(InputConnection connection) {

	}

	/**
	 * Sets the engine's dictionary name by layout, then starts a DatabaseLoadThread on every call;
	 * the thread skips loading once dictionaryLoader is set.
	 */
	@Override
	public void onStartInput(EditorInfo attribute) {
		AnyKeyboard keyboardSetting = AnySoftKeyboard.getKeyboard();
		int keyboardCode = keyboardSetting.getKeyboardNameResId();
		if ((R.string.zhuyin == keyboardCode)
				|| (R.string.cangjie == keyboardCode)
				|| (R.string.sucheng == keyboardCode)) 
		{
			if (engine == null)
				engine = new CandidateManager(mKeyboardSwitcher.getApplicationContext());
			
			if(R.string.zhuyin == keyboardCode)
				engine.setDictionaryName("phonetic");
			else if(R.string.cangjie == keyboardCode)
				engine.setDictionaryName("scj");
			else 	engine.setDictionaryName("ecj");
		}
		 
		DatabaseLoadThread loadThread = new DatabaseLoadThread(this);
		
		// The "cleanupmemorytablebefore" flag lets releaseResources run only while the preference
		// is unset, and the flag is written even when engine is null and nothing was released.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mKeyboardSwitcher);
		boolean initCleanup = prefs.getBoolean("cleanupmemorytablebefore", false);
		SharedPreferences.Editor e=prefs.edit();
		if(initCleanup == false)
		{
			if( engine!= null)
				 engine.releaseResources();
			 e.putBoolean("cleanupmemorytablebefore", true);
			 // commit writes synchronously, so the flag is stored before the loading thread
			 // starts.
			 e.commit();
		}
		
		loadThread.start();
	}

	/**
	 * Discards the composition without committing it; unlike onFinishInput it leaves
	 * mPendingCommit and the composing view as they are.
	 */
	@Override
	public void hideWindows() {
		resetState(false);
		if (engine == null)
			engine = new CandidateManager(mKeyboardSwitcher.getApplicationContext());
		engine.clearLongWordFlag();
	}

	/**
	 * Discards all composition without committing it: buffers, engine and composer are reset, the
	 * composing popup is dismissed and mPendingCommit is emptied.
	 */
	@Override
	public void onFinishInput() {
		resetState(false);
		mKeyboardSwitcher.dismissComposingPopup();
		
		if(engine!=null)
		{
		  if (engine.getCommittedCount() > 0) {
		     engine.reset();
		  }
		  engine.clearLongWordFlag();
		}
		mPendingCommit = "";  
		mKeyboardSwitcher.resetComposing();		
		composing = false;
	}
	
	@Override
	public void onLeaveInput()
	{
	}

	/**
	 * An open composition with a visible composing view is first committed as if line feed were
	 * pressed, so t is inserted after it; otherwise composing is only reset.
	 */
	@Override
	public void commitTextBatch(CharSequence t) {
		InputConnection ic = mKeyboardSwitcher.getCurrentInputConnection();
		if (ic != null) {
			if (composing && mKeyboardSwitcher.getComposingView().getWidth() > 0) {
				handleSeparator(10);
			} else {
				mKeyboardSwitcher.resetComposing();
			}
			ic.commitText(t, 1);
		}
	}

	/**
	 * Only showUncommonCharacters clears PhoneticDbHelper's caches; every other key is ignored.
	 */
	@Override
	public void onPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("showUncommonCharacters"))
			PhoneticDbHelper.clearCaches();
	}

	@Override
	public final void onUpdateSelection(final int oldSelStart,
			final int oldSelEnd, final int newSelStart, final int newSelEnd,
			final int candidatesEnd) {

	}

	/**
	 * On Zhuyin with buffered codes and no tone at the end this acts as a space press. Otherwise
	 * the given text is committed, then associations are shown (other layouts) or input is
	 * finished (Zhuyin); null text sends a space and finishes input.
	 */
	@Override
	public final void onUpdateComposing(CharSequence composingStartText) {
		boolean isNotZhuyin = true;
		if (R.string.zhuyin == AnySoftKeyboard.getKeyboard()
						.getKeyboardNameResId())
			isNotZhuyin = false;
		if (isNotZhuyin == false && engine!=null && engine.isToneEnd() == false && phoneticBuffer.length() > 0) {
			handleSeparator(32);
		} else if (composingStartText != null) {
			InputConnection ic = mKeyboardSwitcher.getCurrentInputConnection();
			if (ic != null) {
				ic.commitText(composingStartText, 1);
				if(isNotZhuyin == true)
				{
					CharSequence seqComp = composingStartText;
					showAssociations(ic, seqComp);
					resetState(false);
					mKeyboardSwitcher.showComposing("", "");
					mKeyboardSwitcher.setCandidatesViewShown(true);

					if (engine.getCommittedCount() > 0) {
						engine.reset();
					}
					engine.clearLongWordFlag();
					mPendingCommit = "";
				}
				else
				{
					onFinishInput();
				}	
			}
		} else {
			mKeyboardSwitcher.sendSpace();
			onFinishInput();
		}
	}

	/**
	 * keepBuffers true resets only the indices and stored candidate items and keeps the buffers,
	 * engine syllables and composer; false clears all of them as well.
	 */
	private void resetState(boolean keepBuffers) {
		if (engine == null)
			engine = new CandidateManager(mKeyboardSwitcher.getApplicationContext());
        
		phraseIndex = 0;
		phoneticIndex = 0;
		cursorPos = 0;
		candidateItems.clear();
		phraseItems.clear();
		if(engine.memorizing == false)
		{
		  composeStart=0;
		  composeEnd=0;
		  phraseCursor =0;
		}
		if (keepBuffers == false) {
			phoneticBuffer.setLength(0);
			displayBuffer.setLength(0);
			mappedBuffer.setLength(0);
			engine.clearSyllables();
			engine.reset();
			composer.reset();

		}
	}

	/**
	 * Resets composing only when suggestions are showing and no codes are buffered.
	 */
	@Override
	public void onInputClosed() {
		if (mKeyboardSwitcher.hasSuggestions() && phoneticBuffer.length() <= 0)
			mKeyboardSwitcher.resetComposing();

	}

	/**
	 * For a single character both code and word come from lastPair and text is ignored; otherwise
	 * the buffered raw code, or failing that lastCommitCode, is stored with text. Null text stores
	 * nothing.
	 */
	private void learnWord(CharSequence text, int index) {
		if (engine == null) {
			engine = new CandidateManager(mKeyboardSwitcher.getApplicationContext());
		}
		if (text != null) {
			if (text.toString().length() == 1 && lastPair != null && lastPair[0] != null && lastPair[2] != null) {
				engine.insertMemory(lastPair[0], lastPair[2], index);
			} else if (phoneticBuffer.length() > 0) {
				engine.insertMemory(phoneticBuffer.toString(), text.toString(), index);
			} else {
				engine.insertMemory(lastCommitCode, text.toString(), index);
			}
		}
	}

	// Converts traditional Chinese text to simplified Chinese
	private String toSimplified(String cin) {

		// A lone backquote or apostrophe is returned as is; otherwise the texts of all
		// queryCandidates results are joined, e.g. results "A" and "B" give "AB", and the input
		// comes back unchanged when there are none.
		if (cin.equals("`") || cin.equals("'")) {
			return cin;
		} else {
			String result = "";
			if (engine == null) {
				engine = new CandidateManager(mKeyboardSwitcher
						.getApplicationContext());
			}

			LinkedList<KeyEntry> candidates = new LinkedList<KeyEntry>();
			candidates.addAll(engine.queryCandidates(cin, 0));
			
			if (candidates.size() > 0) {
				for (int i = 0; i < candidates.size(); i++) {
					result = result + candidates.get(i).getValue().toString();
				}
			}
			if (result != "") {
				cin = result;
			}
		}
		return cin;
	}

	/**
	 * Returns the last character as a string, e.g. "abc" gives "c", and "" for empty input; a null
	 * argument throws NullPointerException.
	 */
	private static String lastCharOf(String q) {
		String x = "";
		if (q.toString().length() > 1) {
			x = q.substring(q.length() - 1, q.length());
		} else if (q.length() == 1) {
			x = q.toString();
		}
		return x;
	}

	/**
	 * With syllables, a candidate covering part of the input is spliced in at composeEnd and
	 * predictions for the next syllable are shown, a whole-input candidate is committed at once,
	 * and displayBuffer is committed once phraseCursor reaches the syllable count. Without
	 * syllables the text is committed and paired for saveMemory.
	 */
	private void commitCandidate(CharSequence text, int index) {

		CandidateView candidateView = mKeyboardSwitcher.getCandidateView();
		String hintSound = null;
		if (candidateView != null) {
			boolean simplified = PreferenceManager.getDefaultSharedPreferences(mKeyboardSwitcher).getBoolean("tctosc", false);
			if (engine == null) {
				engine = new CandidateManager(mKeyboardSwitcher.getApplicationContext());
			}

  		  LinkedList<KeyEntry> candidatesList = new LinkedList<KeyEntry>();
  		  
			// After an earlier partial choice the index refers to phraseItems, otherwise to the
			// engine's display list.
			if(phraseItems.size()==0)
			{
				candidatesList.addAll(engine.getDisplayList() );	
			}
			else
			{
				candidatesList.addAll(phraseItems);
			}

			InputConnection ic = mKeyboardSwitcher.getCurrentInputConnection();

			if (ic != null) {
				if (engine.getSyllableCount() > 0) {

					int lettersLen = engine.getSyllableCount();

					// An index past the end of the list commits nothing and leaves every buffer as
					// it is.
					if(index >= candidatesList.size() ) {
						return;
					}
					int seekLen = candidatesList.get(index).getKey().length();
					String oldString;
					// This is a partial choice: an earlier choice already moved phraseCursor, or
					// the chosen code's length differs from the composer's input.
					if(phraseCursor!=0 || seekLen!=composer.input.length())
					{
						try {
							// replace the chosen part of the display text with the candidate
							composeStart = candidatesList.get(index).getKey().length();
							displayBuffer.delete(composeEnd + 0, composeEnd + composeStart);
							
							displayBuffer.insert(composeEnd + 0, text);
							
							// Example: composeEnd 0, code length 2 and text "X" turn "abcd" into
							// "Xcd", composeEnd becomes 1, and oldString is "cd", the display text
							// not yet chosen.
							composeEnd += text.length();
							oldString = displayBuffer.substring(composeEnd);
						} catch (Exception e) {
							commitAndReset(displayBuffer.toString());

							engine.clearLongWordFlag();
							return;
						}

						int phonemeNum = engine.getSyllableCount();
						int compoundLen = 0;
						// phraseCursor moves past the syllables whose lengths add up exactly to
						// the chosen code length, e.g. lengths 2 and 3 with code length 2 give 1;
						// if no run adds up to it, phraseCursor stays put.
						for (int i = phraseCursor; i < phonemeNum; i++) {
							
							try {
								compoundLen += engine.getSyllable(i).length();
								
								if (compoundLen == composeStart) {											
									phraseCursor = i + 1;									
									break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						if(AnySoftKeyboard.getKeyboard().getKeyboardName().equals(
								mKeyboardSwitcher.getApplicationContext().getResources()
										.getString(R.string.zhuyin)))
						{
						    composer.addChosenWord(text.toString() , composeStart);
						}						    
						updateComposingText("");
						
					}
					else
					{		    
						// Whole-input choice: the composer records the word, its composition is
						// committed (converted when the preference is on), and then all buffers
						// and engine syllables are cleared.
						if (simplified) {
							composer.addChosenWord(text.toString(), seekLen);
							
							String tcTemp = toSimplified(composer.getCompositionText());

							lastCharOf(text.toString());
							
							if (tcTemp != "") {
								ic.commitText(tcTemp, 1);
							} else {
								ic.commitText(text, 1);
							}
							hintSound = null;

							if(AnySoftKeyboard.getKeyboard().getKeyboardName().equals(
									mKeyboardSwitcher.getApplicationContext().getResources()
											.getString(R.string.zhuyin)))
							{
							   hintSound = composer.getCompositionText();
							   
							}						    
						} else {
							hintSound = null;
							
							if(AnySoftKeyboard.getKeyboard().getKeyboardName().equals(
									mKeyboardSwitcher.getApplicationContext().getResources()
											.getString(R.string.zhuyin)))
							{
								composer.addChosenWord(text.toString(), seekLen);
								hintSound = composer.getCompositionText();
							}						    
							ic.commitText(composer.getCompositionText(), 1);
							composer.reset();
						}

						// When the input had one or two syllables, the text is kept in lastChar
						// for the next saveMemory pair.
						if (2 >= lettersLen && lettersLen > 0) {
							lastChar = text.toString();
						}

						// hintSound is set only on the Zhuyin layout; elsewhere it stays null and
						// nothing is learned.
						learnWord(hintSound, index);
						phoneticBuffer.setLength(0);
						mappedBuffer.setLength(0);
						displayBuffer.setLength(0);
						mKeyboardSwitcher.showComposing("", "");
						engine.clearSyllables();
						if (engine.getCommittedCount() > 0) {
							engine.reset();
						}
						composer.reset();
						oldString = "";
					}
					LinkedList<KeyEntry> newPredictedCandidates = new LinkedList<KeyEntry>();		
					// Predictions for the syllable at phraseCursor use the first-candidate length
					// of the previous syllable (0 at the start) and the display text not yet
					// chosen.
					if(phraseCursor < engine.getSyllableCount())
					{
						String	cursorSyllable = engine.getSyllable(phraseCursor);
						int lastWordLen;
						if(phraseCursor>0)
						{
						  String lastWord  = engine.getSyllable(phraseCursor-1);
						  lastWordLen = engine.getFirstCandidateLength(lastWord);
						}
						else
						{
						  lastWordLen = 0;
						}
						
						newPredictedCandidates.addAll(engine.lookupCandidates(cursorSyllable, true,lastWordLen, oldString));

					    // The first prediction becomes mPendingCommit; an empty result leaves
					    // phraseCandidates as they were.
					    if (newPredictedCandidates.size() > 0) {
						
								try {
									phraseCandidates.clear();
									for (int i = 0; i < newPredictedCandidates.size(); i++) {
										phraseCandidates.add(newPredictedCandidates
												.get(i).getValue());
	
									}	
									mPendingCommit = newPredictedCandidates.get(0).getValue();
								} catch (IndexOutOfBoundsException e) {

									e.printStackTrace();
								}
					    }
					
					}
					
					// phraseItems is replaced, so the next selection index maps into these
					// predictions.
					if (phraseItems.size() > 0) {
						phraseItems.clear();
					}
					for (int i = 0; i < newPredictedCandidates.size(); i++) {
						try {
						 phraseItems.add(newPredictedCandidates.get(i));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					candidateView.setSuggestions(phraseCandidates, false, true,
							false);
					mKeyboardSwitcher.setCandidatesViewShown(true);

					// every phoneme has been chosen: commit the whole composition
					if( phraseCursor == engine.getSyllableCount() && phraseCursor!=0)
					{
						
						// phraseCursor != 0 keeps this from firing when the cursor and the
						// syllable count are both 0.
						if (simplified) {
							
							String tmpString = toSimplified(displayBuffer.toString());

							lastCharOf(text.toString());
							
							if (tmpString != "") {
								ic.commitText(tmpString, 1);
							} else {
								ic.commitText(text, 1);
							}
						} else {
							
							ic.commitText(displayBuffer, 1);
						}
						
						// Learned before displayBuffer is cleared just below.
						learnWord(displayBuffer, index);
						
						phoneticBuffer.setLength(0);
						mappedBuffer.setLength(0);
						displayBuffer.setLength(0);
						mKeyboardSwitcher.showComposing("", "");			
						composeStart=0;
						composeEnd=0;
						phraseCursor =0;
						engine.clearSyllables();
						if (engine.getCommittedCount() > 0) {
							engine.reset();
						}
						composer.reset();
						
					}	    
				
				}
				else {
					// Without syllables the chosen text is learned and committed as it is.
					learnWord(text, index);

					if (simplified) {
						
						String tmpString = toSimplified(text.toString());
						lastCharOf(text.toString());
						
						if (tmpString != "") {
							ic.commitText(tmpString, 1);
						} else {
							ic.commitText(text, 1);
						}
					} else {
						ic.commitText(text, 1);
					}
					

					// Both layout branches pair the same way: a remembered lastChar, or
					// pendingChar once the display is empty, is saved with this word and cleared;
					// otherwise, while display text remains, this word becomes pendingChar.
					if (AnySoftKeyboard.getKeyboard()
							.getKeyboardNameResId() == R.string.cangjie) 
					{
						String word = text.toString();
						if (this.lastChar.length() != 0) {
							engine.saveMemory(lastChar, word);
							lastChar = "";
						} else if (pendingChar.length() != 0
								&& displayBuffer.length() == 0) {
							word = text.toString();
							engine.saveMemory(pendingChar, word);
							pendingChar = "";
						} else if (displayBuffer.length() > 0) {
							pendingChar = text.toString();
						}
					}
					else
					{
						String word = text.toString();
						if (this.lastChar.length() != 0) {
							engine.saveMemory(lastChar, word);
							lastChar = "";
						} else if (pendingChar.length() != 0
								&& displayBuffer.length() == 0) {
							word = text.toString();
							engine.saveMemory(pendingChar, word);
							pendingChar = "";
						} else if (displayBuffer.length() > 0) {
							pendingChar = text.toString();
						}
					}

					phoneticBuffer.setLength(0);
					mappedBuffer.setLength(0);
					displayBuffer.setLength(0);
					mKeyboardSwitcher.showComposing("", "");
					composer.reset();
				
				}
			}
			// With nothing left to compose, association candidates are shown; otherwise composing
			// stays true for the next choice.
			if(candidateView != null && displayBuffer.length() ==0 )
			{
				if (engine == null) {
					engine = new CandidateManager(mKeyboardSwitcher.getApplicationContext());
				}
				loadAssociations();
				candidateView.setSuggestions(candidates, false, false, false);
				mKeyboardSwitcher.setCandidatesViewShown(true);
			}
			else
			{
				composing = true;
			}
		}
	}
	
	// Suggests words that follow the text before the cursor, or the most frequent characters
	private void loadAssociations() {
		// mPendingCommit is emptied even when the method returns early below.
		mPendingCommit = "";
		if (mKeyboardSwitcher == null || engine == null)
			return;
		InputConnection ic = mKeyboardSwitcher.getCurrentInputConnection();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mKeyboardSwitcher);
		if (ic == null || prefs == null)
			return;
		boolean simplified = prefs.getBoolean("tctosc", false);
		LinkedList<KeyEntry> candidatesList = new LinkedList<KeyEntry>();
		
		// Tries the two characters before the cursor and then only the last one, stopping at the
		// first query with results; text containing an apostrophe or comma is queried as an empty
		// code.
		for (int i = 2; i > 0; i--) {
			CharSequence textBefore = "";
			textBefore = ic.getTextBeforeCursor(i, 0);

			if (textBefore != null && textBefore.length() > 0) {
				String chCode;
				if(textBefore.toString().contains("\'") || textBefore.toString().contains(","))
				{
					chCode = "";
				}
				else chCode = textBefore.toString();
				candidatesList.addAll(engine
						.queryExact(chCode));
			}
			if (candidatesList.size() > 0) {
				break;
			}

		}

		if (candidatesList.size() > 0) {
			candidates.clear();
			for (int i = 0; i < candidatesList.size(); i++) {
				candidates.add(candidatesList.get(i).getValue());

			}
			return;
		} else if (candidatesList.size() == 0) {
			// With no association found, candidates become the fixed string split into
			// one-character entries.
			candidates.clear();
			String mostfrequentCHAR = "\u7684\u6211\u662f\u4e86\u5728\u4f60\u5c31\u548c\u4e0d\u6709\uff0c\u3002\uff1f\uff01";
			for (int k = 0; k < mostfrequentCHAR.length(); k++) {
				candidates.add(mostfrequentCHAR.substring(k, k + 1));
			}
			return;
		}
	}

	/**
	 * While composing, chosen words are folded back into raw input, displayBuffer is rebuilt from
	 * mappedBuffer, and the last character is dropped from every buffer before searching again.
	 * Otherwise a delete key event is sent.
	 */
	@Override
	public final void finishComposing() {
		boolean notComposing = false;
		final CandidateView candidateView = mKeyboardSwitcher.getCandidateView();
		if (candidateView != null) {
			final InputConnection ic = mKeyboardSwitcher.getCurrentInputConnection();
			if (composing) {
				if (engine == null) {
					engine = new CandidateManager(mKeyboardSwitcher.getApplicationContext());
				}
				// Only indices and stored candidate items are reset; the buffers are kept for the
				// deletion below.
				resetState(true);
				if (composer.chosenWords.size() > 0) {
					// move the chosen words back into the raw input
					ZhuyinComposer zhuyin = composer;
					String input = "";
					String bopomofo = "";
					if (zhuyin.chosenWords.size() > 0) {
						// Walks from the last chosen word back to the first and prepends each
						// part, so the order is kept, e.g. parts "ab" and "c" with input "d" give
						// "abcd".
						for (int i = zhuyin.chosenWords.size() - 1; i >= 0; i--) {
							input = zhuyin.displayParts.get(i) + input;
							bopomofo = zhuyin.rawParts.get(i) + bopomofo;
							zhuyin.chosenWords.remove(i);
							zhuyin.displayParts.remove(i);
							zhuyin.rawParts.remove(i);
						}
						zhuyin.input = input + zhuyin.input;
						zhuyin.bopomofo = bopomofo + zhuyin.bopomofo;
						zhuyin.mode = ComposeMode.STATE_FIRST;
					}
					// phoneticBuffer and displayBuffer are rebuilt from the composer's restored
					// input and bopomofo.
					phoneticBuffer = new StringBuilder(composer.input);
					displayBuffer = new StringBuilder(composer.bopomofo);
					cursorPos = 0;
					phraseIndex = 0;
					phoneticIndex = 0;
				}
				Log.d("CHECKDELETE", "phonetic_letter: " + displayBuffer + ", phonetic_mComposing: " + phoneticBuffer);
				// displayBuffer is replaced by mappedBuffer, which drops any candidate text
				// spliced into it.
				int length = displayBuffer.length();
				displayBuffer.delete(0, length);
				displayBuffer.append(mappedBuffer.toString());
				int codeLength = phoneticBuffer.length();
				int displayLength = displayBuffer.length();
				int mappedLength = mappedBuffer.length();
				// With more than one code the last one is dropped from each buffer, e.g. "abc"
				// becomes "ab"; with one, everything is cleared; with none, the editor's character
				// before the cursor is deleted after the composing text is finished.
				if (codeLength > 1) {
					phoneticBuffer.delete(codeLength - 1, codeLength);
					displayBuffer.delete(displayLength - 1, displayLength);
					mappedBuffer.delete(mappedLength - 1, mappedLength);
					if (AnySoftKeyboard.getKeyboard().getKeyboardName().equals(
							mKeyboardSwitcher.getApplicationContext().getResources()
									.getString(R.string.zhuyin))) {
						List<String> phonemes = new ArrayList<>();
						for (int i = 0; i < engine.getSyllableCount(); i++) {
							phonemes.add(engine.getSyllable(i));
						}
						composer.updateCandidates(engine.getSyllables(), true);
						mKeyboardSwitcher.showComposing(composer.getCandidateText(true), "");
					} else {
						mKeyboardSwitcher.showComposing(displayBuffer.toString(), "");
					}
				} else if (1 == codeLength) {
					phoneticBuffer.setLength(0);
					displayBuffer.setLength(0);
					mappedBuffer.setLength(0);
					mKeyboardSwitcher.showComposing("", "");
					mKeyboardSwitcher.resetComposing();
					composer.reset();
				} else {
					phoneticBuffer.setLength(0);
					ic.finishComposingText();
					ic.deleteSurroundingText(1, 0);
					composing = false;
					mKeyboardSwitcher.resetComposing();
					composer.reset();
				}
				// When no code is left after the deletion, the engine is cleared and no new search
				// runs.
				if (phoneticBuffer.toString().length() <= 0) {
					engine.clearSyllables();
					engine.reset();
					composer.deleteLast();
					return;
				}
				composer.deleteLast();
				LinkedList<KeyEntry> candidatesList = new LinkedList<KeyEntry>();
				String inputMethod = AnySoftKeyboard.getKeyboard().getKeyboardName();
				candidatesList.addAll(engine.searchPhonetic(phoneticBuffer.toString(), inputMethod, true));
				if (candidatesList.size() > 0) {
					if (candidatesList.get(0).getValue().equals(phoneticBuffer.toString())
							&& candidatesList.size() == 1) {
						candidates.clear();
						candidates.add(candidatesList.get(0).getValue());
					} else {
						candidates.clear();
						for (int i = 0; i < candidatesList.size(); i++) {
							candidates.add(candidatesList.get(i).getValue());
						}
					}
					mPendingCommit = candidatesList.get(0).getValue();
				}
				candidateView.setSuggestions(candidates, false, true, false);
			} else {
				notComposing = true;
			}
			// WordLearner is told about every backspace, whether or not a composition is open.
			WordLearner.onBackspace();
			// The delete key is sent only when WordLearner did not
			// consume the delete and no suggestions are shown.
			if (WordLearner.getState() != WordLearner.State.CONSUMED && notComposing
					&& (candidateView == null || !candidateView.isShowingCandidates())) {
				mKeyboardSwitcher.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
				mKeyboardSwitcher.resetComposing();
			}
		}
	}

	// Shows the words that usually follow the committed text
	private void showAssociations(InputConnection ic,CharSequence text) {
		
		// With null or empty text, or no connection, the view is unchanged; results go to a local
		// list, so the candidates field and mPendingCommit stay as they were.
		if (ic != null && text!=null && text.length()!=0) {

			String codeStr = "";
			codeStr = text.toString();
			LinkedList<KeyEntry> candidatesList = new LinkedList<KeyEntry>();

			candidatesList.addAll(engine.queryExact(codeStr));
			List<CharSequence> candidates = new ArrayList<CharSequence>();
			for (int i = 0; i < candidatesList.size(); i++) {
				
				candidates.add(candidatesList.get(i).getValue());
			}
			CandidateView candidateView = mKeyboardSwitcher.getCandidateView();
			if (candidateView != null) {
				candidateView.setSuggestions(candidates, false, true, false);
			}
			mKeyboardSwitcher.setCandidatesViewShown(true);

		}

	}

	/**
	 * Selects the enabled keyboard named like the English keyboard string, if there is one, and
	 * returns the id of the keyboard active before the call whether or not it switched.
	 */
	@Override
	public String switchToEnglishKeyboard(String tcKeyboard) {
		String previousKeyboard = AnySoftKeyboard.getKeyboard().getKeyboardId();
		String newKeyboard = null;
		EditorInfo attribute = mKeyboardSwitcher.getCurrentInputEditorInfo();
		boolean enFound = false;
		KeyboardAddOn[] enabledKeyboards;
		enabledKeyboards = AnySoftKeyboard.getKeyboardManager().getEnabledKeyboards();
		int count = enabledKeyboards.length;

		// The loop does not stop at a match, so the last matching add-on is the one selected.
		for (int i = 0; i < count;) {
			KeyboardAddOn keyboardAddOn = enabledKeyboards[i];
			if (keyboardAddOn.getName().equals(mKeyboardSwitcher.getString(R.string.eng_keyboard))) {
				enFound = true;
				newKeyboard = keyboardAddOn.getId();
			}
			i++;
		}

		if (enFound == true) {
			AnySoftKeyboard.getKeyboardManager().selectKeyboard(attribute, newKeyboard);
			return previousKeyboard;
		} else {
			return previousKeyboard;
		}

	}

	/**
	 * Switches to the enabled handwriting keyboard (the last match wins), or shows a long toast
	 * when none is enabled.
	 */
	@Override
	public void onHideCandidates() {

		EditorInfo attribs = mKeyboardSwitcher.getCurrentInputEditorInfo();
		String newKeyboard = null;
		boolean findDest = false;
		KeyboardAddOn[] enabledKeyboards;
		enabledKeyboards = AnySoftKeyboard.getKeyboardManager().getEnabledKeyboards();
		int count = enabledKeyboards.length;

		for (int i = 0; i < count;) {
			KeyboardAddOn keyboardAddOn = enabledKeyboards[i];
			if (keyboardAddOn.getName().equals(mKeyboardSwitcher.getString(R.string.handwriting))) {
				findDest = true;
				newKeyboard = keyboardAddOn.getId();
			}
			i++;
		}

		if (findDest == true) {
			AnySoftKeyboard.getKeyboardManager().selectKeyboard(attribs, newKeyboard.toString());
		} else {
			Toast.makeText(mKeyboardSwitcher,
					mKeyboardSwitcher.getString(R.string.without_hw),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Fallback for failed indices or splices: commits string when a connection exists, then resets
	 * the buffers, engine and composer and clears the candidate row; without a candidate view it
	 * does nothing.
	 */
	private void commitAndReset(final String string) {
		final CandidateView candidateView = mKeyboardSwitcher.getCandidateView();
		if (candidateView != null) {
			final InputConnection ic = mKeyboardSwitcher
					.getCurrentInputConnection();
			if (ic != null) {

				ic.commitText(string, 1);
			}
			resetState(false);
			mKeyboardSwitcher.showComposing("", "");
			if (candidateView != null) {
				candidateView.clearSuggestions();
				candidateView.setSuggestions(null, false, false, false);
				mKeyboardSwitcher.setCandidatesViewShown(true);
			}

			composing = false;
		}
	}
    
}
