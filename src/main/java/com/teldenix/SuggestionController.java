/*
 * Turns key presses, picked suggestions and cursor moves from the keyboard service into composing
 * text, suggestion lists and next-word predictions in the current editor. Typed characters are
 * gathered in a WordComposer and a raw buffer and shown as composing text. A delayed handler
 * message then asks the SuggestionEngine for candidates, while separators, picks and connection
 * changes commit or discard the word. Cursor moves post a second delayed message that rebuilds
 * composing from the word characters around the new cursor. State is shared through static fields
 * of ResourceBinaryDictionary, WordLearner and AnyApplication, and the suggestionsActive flag
 * decides which path most calls take.
 */
package com.teldenix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import com.teldenix.keyboards.AnyKeyboard;
import com.teldenix.keyboards.KeyboardAddOn;
import com.teldenix.keyboards.KeyboardLayout;
import com.teldenix.keyboards.views.AnyKeyboardView;
import com.teldenix.keyboards.views.CandidateView;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;
import com.welrolix.dictionaries.DictionaryLoader;
import com.welrolix.dictionaries.DictionaryProvider;
import com.welrolix.dictionaries.ResourceBinaryDictionary;
import com.welrolix.dictionaries.ShortcutDictionary;
import com.welrolix.dictionaries.SuggestionEngine;
import com.welrolix.dictionaries.UserWordDictionary;
import com.welrolix.dictionaries.WordLearner;
import com.welrolix.dictionaries.WordStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handles composing, suggestions and word predictions for typed text.
 */
public final class SuggestionController implements InputHandler, TextCallback {
  /** The default delay for updating suggestions, in milli-seconds. */
  private static final int DELAY_UPDATE_COMMIT = 100;
  /** The delay for restarting composing at the cursor, in milli-seconds. */
  private static final int DELAY_UPDATE_LEARNER = 100;

  /** The delay for refreshing the input after a cursor move, in milli-seconds. */
  private static final int DELAY_HIDE_COMPOSING = 150;
  /**
   * Schedules suggestion updates, composing restarts and input refreshes.
   */
  private Handler handler;
  /**
   * Cursor position remembered while the learner is in its CURSOR state. The value -2 means none
   * is recorded, and each composing start, restart or discard sets it back to -2 so that
   * onUpdateSelection records the next position first.
   */
  private int lastCursorPosition = -2;
  /**
   * Engine that builds suggestion lists from the composer; it is created in the constructor, and
   * its dictionaries are attached only when the keyboard manager supports prediction.
   */
  private SuggestionEngine dictionary;

  private int suggestionMode = 1;
  /**
   * True while a word is being composed.
   */
  private boolean suggestionsActive = false;
  /**
   * Set by markUndoPoint after a commit. The next onUpdateSelection that lands on
   * undoCursorPosition clears it instead of restarting composing at the cursor.
   */
  private boolean undoPending = false;
  /**
   * Cursor position recorded by markUndoPoint().
   */
  private int undoCursorPosition = -1;
  /**
   * true if the start of a sentence.
   */
  private boolean sentenceStart = false;
  /**
   * Length of the last committed word; revertToComposing deletes this many characters before the
   * cursor to turn the word back into composing text.
   */
  private int composingLength;
  /**
   * Raw characters typed for the current word.
   */
  private StringBuilder composingBuffer;
  /**
   * Holds the codes of the current word with their alternative key codes, its cursor offset and
   * its capitalisation; its typed word is what the editor shows as composing text and what the
   * engine suggests for.
   */
  private WordComposer wordComposer;
  /** The parent keyboard */
  private AnySoftKeyboard keyboard;
  /** The user dictionary. */
  private UserWordDictionary userDictionary;
  /**
   * Suggestion picked by the last suggestion update.
   */
  private CharSequence lastSuggestion;
  /** Default shared preferences. */
  private SharedPreferences prefs;
  /**
   * The shortcut dictionary.
   */
  private ShortcutDictionary suggestDictionary;
  /** The settings for keyboards. */
  private KeyboardSettings keyboardSettings;
  /**
   * The last two committed words, used to learn word pairs.
   */
  public CharSequence[] recentWords = new CharSequence[2];
  /**
   * True when English predictions are shown for the last committed word.
   */
  private boolean hasEnglishPredictions;

  private boolean pendingFlag = false;

  /** Whether suggestions may be restarted from the text around the cursor. */
  private boolean suggestionsAllowed = true;

  /**
   * The construct of SuggestionController. Sets up the dictionaries and reads the
   * default shared preferences.
   *
   * @param keyboard
   *          The parent keyboard.
   */
  public SuggestionController(final AnySoftKeyboard keyboard) {
    composingBuffer = new StringBuilder();
    wordComposer = new WordComposer();
    // The handler carries every delayed action of this class, and each scheduler first removes
    // pending messages of its own kind, so only the latest request of each kind runs.
    handler = new Handler() {
      @Override
      public final void handleMessage(final Message msg) {
        switch (msg.what) {
        case MSG_UPDATE_SUGGESTIONS:
          // Posted by scheduleCommit, usually 100 ms after a letter, a delete or a composing
          // restart.
          updateSuggestions();
          break;
        case MSG_UPDATE_COMPOSING:
          // Restart composing on the word around the cursor.
          InputConnection ic = keyboard.getCurrentInputConnection();
          final AnyKeyboardView keyView = keyboard.getInputView();
          // A restart needs suggestions enabled, a shown input view, a keyboard manager that is
          // neither suspended nor locked, the restart preference on and a prediction mode other
          // than 2.
          boolean ok = (keyboard.isSuggestionsEnabled() && keyView != null
                  && keyView.isShown() && !AnySoftKeyboard.getKeyboardManager().suspended
                  && !AnySoftKeyboard.getKeyboardManager().isLocked() && suggestionsAllowed
                  && AnyApplication.predictionMode != 2);

          if (ok) {
            boolean connected = false;
            InputConnection connection = keyboard.getCurrentInputConnection();
            if (connection != null) {
              // Composing is restarted only when the cursor touches a word key: the one character
              // before it is checked first, then the one character after it.
              CharSequence text = connection.getTextBeforeCursor(1, 0);
              if (!TextUtils.isEmpty(text) && 1 == text.length()
                      && (isWordKey(text.charAt(0)))) {
                connected = true;
              } else {
                text = connection.getTextAfterCursor(1, 0);
                if (!TextUtils.isEmpty(text) && 1 == text.length()
                        && (isWordKey(text.charAt(0)))) {
                  connected = true;
                }
              }
            }
            ok = connected;
          }
          if (ok) {
            // The batch keeps the reads and the new composing region together in the editor;
            // discardComposing first finishes any old composing text and empties the composer.
            ic.beginBatchEdit();
            discardComposing(true);
            // Read the word characters before and after the cursor.
            CharSequence before = "";
            CharSequence read;
            // Grows the read one character at a time. The text nearest the cursor comes last, so
            // charAt(0) is the newly added character. The loop stops on a non-word character, on
            // empty text, or when the length stops growing at the start of the text. With 'a cat|'
            // it reads 't', 'at', 'cat', then ' cat' fails, so before stays 'cat'.
            while (true) {
              read = ic.getTextBeforeCursor(
                      before.length() + 1, 0);
              if (!TextUtils.isEmpty(read)
                      && isWordKey(read.charAt(0))
                      && read.length() != before.length()) {
                before = read;
              } else {
                break;
              }
            }

            CharSequence after = "";
            // Same growth after the cursor, but here the newly added character is the last one of
            // the read; with '|s dog' after becomes 's'.
            while (true) {
              read = ic.getTextAfterCursor(after.length() + 1, 0);
              if (!TextUtils.isEmpty(read)
                      && isWordKey(read.charAt(read.length() - 1))
                      && read.length() != after.length()) {
                after = read;
              } else {
                break;
              }
            }

            // With 'ca|ts' around the cursor, before is 'ca' and after is 'ts', so the composing
            // word is 'cats' and suggestionsActive turns true only because it is non-empty.
            final String composing = before.toString() + after.toString();
            suggestionsActive = composing.length() > 0;
            lastCursorPosition = -2;
            wordComposer.reset();

            // Neighbouring keys of each letter a..z on a QWERTY layout.
            final int qwerty[][] = { { 97, 119, 115, 113, 122, 101 },
                    { 98, 104, 110, 106, 48, 46, 118, 103, 117, 121 },
                    { 99, 120, 102, 100, 118, 103 },
                    { 100, 115, 101, 114, 120, 122, 102, 119, 99 },
                    { 101, 119, 115, 100, 114, 97 },
                    { 102, 114, 116, 100, 103, 99, 120, 101, 118 },
                    { 103, 102, 116, 121, 118, 99, 114, 104, 98 },
                    { 104, 117, 121, 106, 103, 98, 110, 105, 118 },
                    { 105, 111, 107, 106, 117, 108 },
                    { 106, 117, 105, 107, 104, 110, 109, 98, 121, 111 },
                    { 107, 106, 109, 110, 105, 111, 108, 117 },
                    { 108, 107, 109, 111, 112, 105 },
                    { 109, 107, 108, 44, 110, 106, 111, 105 },
                    { 110, 106, 109, 107, 46, 44, 98, 104, 105, 117 },
                    { 111, 107, 108, 105, 112, 106, 109 }, { 112, 108, 111, 107 },
                    { 113, 97, 119, 115 }, { 114, 100, 101, 102, 116, 115, 120 },
                    { 115, 119, 97, 101, 122, 100, 120, 113 },
                    { 116, 103, 102, 121, 114, 104 },
                    { 117, 104, 106, 121, 105, 103, 107 },
                    { 118, 103, 98, 104, 99, 102, 121, 116 },
                    { 119, 101, 115, 97, 113, 100 },
                    { 120, 100, 99, 102, 122, 115, 114, 101 },
                    { 121, 104, 103, 117, 116, 106 }, { 122, 115, 120, 100, 97, 101, 119 } };

            // Each character of the word is fed to the composer, either with a neighbour row as
            // its alternative codes or, when it is not an ASCII letter, with only itself.
            int j, x, k;
            k = composing.length();
            int codes[] = new int[1];
            for (x = 0; x < k; x++) {
              char ch = composing.charAt(x);
              // Capitalisation of the whole word is taken from its first character only.
              if (x == 0) {
                wordComposer.setFirstCapital(Character
                        .isUpperCase(ch));
              }
              // codes is one array reused for every non-letter character and holds just that
              // character.
              codes[0] = composing.charAt(x);
              // Uppercase ASCII letters use the row of their lowercase form: 'C' (67) gives j = 2,
              // the same row that 'c' (99 - 97) gives. An apostrophe or a digit gets the one-entry
              // codes array.
              if (ch >= 65 && ch <= 90) {
                j = ch - 65;
                wordComposer.add(ch, qwerty[j]);
              } else if (ch >= 97 && ch <= 122) {
                j = ch - 97;
                wordComposer.add(ch, qwerty[j]);
              } else {
                wordComposer.add(ch, codes);
              }
              // Each character is also replayed into the WordLearner as a non-separator key, so
              // its state matches a word typed from scratch.
              WordLearner.recordKey(ch, false);
            }

            // The composing region runs from pos minus the before length to pos plus the after
            // length. At cursor 10 in 'ca|ts' it spans 8 to 12, so the existing text becomes the
            // composing word without being retyped.
            final int pos = getCursorPosition(ic);

            try {
              ic.setComposingRegion(pos - before.length(), pos
                      + after.length());
            } catch (final Exception e) {
              // Some editors claim to have text but won't take composition.
            }
            // Keep the cursor at the insertion point inside the word.
            wordComposer.setCursorOffset(before.length());

            ic.endBatchEdit();

            // After the batch ends, suggestions for the rebuilt word are requested with the usual
            // 100 ms delay.
            scheduleCommit(DELAY_UPDATE_COMMIT);
          }
          break;

        case MSG_HIDECANDIDATE_SUGGESTIONS:
          // Pending hide messages are dropped so a burst of moves gives one refresh; the refresh
          // only updates the shift key state for the current editor.
          handler.removeMessages(MSG_HIDECANDIDATE_SUGGESTIONS);
          keyboard.updateShiftKeyState(keyboard.getCurrentInputEditorInfo());
          break;

        // Both tutorial message codes are accepted and ignored.
        case MSG_START_TUTORIAL:
        case MSG_TUTORIAL:
          break;

        default:
          super.handleMessage(msg);
          break;
        } // End switch
      } // End handleMessage
    };

    this.keyboard = keyboard;

    // Gives the dictionary classes access to a context.
    ResourceBinaryDictionary.context = this.keyboard;
    this.prefs = PreferenceManager.getDefaultSharedPreferences(this.keyboard);

    keyboardSettings = this.keyboard.getConfig();

    dictionary = new SuggestionEngine(this.keyboard);
    // The candidates-on and quick-fix flags are read again in onKeyText and updateSuggestions,
    // where they decide whether picked words are learned and whether a correction is picked.
    dictionary.setOptions(this.keyboard.isCandidatesOn(), this.keyboard.isQuickFix());
    suggestionMode = 1;
    dictionary.resetMinWeight();
    AnyKeyboardView keyView = this.keyboard.getInputView();

    // Emoji Keyboard
    if (dictionary != null) {
      // On the emoji keyboard, matched by its display name, the input view is unshifted.
      String str_emoji = this.keyboard.getResources().getText(R.string.emojikbd)
              .toString();
      if (AnySoftKeyboard.getKeyboard().getKeyboardName().equals(str_emoji)) {
        if (keyView != null) {
          keyView.setShifted(false);
        }
      }
      // Dictionaries are attached only when a keyboard manager exists and supports prediction;
      // otherwise userDictionary and suggestDictionary stay null.
      if (AnySoftKeyboard.getKeyboardManager() != null) {
        if (AnySoftKeyboard.getKeyboardManager().isPredictionSupported()) {
          AnyKeyboard layout = AnySoftKeyboard.getKeyboard();
          // The per-layout preference key is the layout name plus '_override_dictionary'. When it
          // holds a value, that value is loaded through loadOverride in place of the layout's
          // default dictionary.
          final String preDicLayoutName = layout.getLayoutName()
                  + "_override_dictionary";
          final String preDicName = layout.getDictionaryName();

          // Fetch the default setting for override dictionary
          String override = PreferenceManager.getDefaultSharedPreferences(
                  this.keyboard).getString(preDicLayoutName, null);
          WordStore loadDic;
          if (override == null) {
            loadDic = DictionaryLoader.loadDefault(
                    layout.getDictionaryName(), this.keyboard);
          } else {
            loadDic = DictionaryLoader.loadOverride(override,
                    this.keyboard);
          }

          // This is the MainDictionary
          dictionary.setMainDictionary(loadDic);
          String dicName;
          // User and shortcut dictionaries are looked up by the loaded dictionary's name, falling
          // back to the layout's dictionary name when loading gave null.
          if (loadDic != null) {
            dicName = loadDic.getName();
          } else {
            dicName = preDicName;
          }

          userDictionary = DictionaryProvider.getInstance()
                  .getUserDictionary(this.keyboard, dicName);
          dictionary.setUserDictionary(userDictionary);
          suggestDictionary = DictionaryProvider.getInstance()
                  .getShortcutDictionary(this.keyboard, this, dicName);
          dictionary.setShortcutDictionary(suggestDictionary);

          // The whitelist dictionary is attached only once the tutorial has been shown; before
          // that the engine gets null.
          if (keyboardSettings.isTutorialShown()) {
            dictionary
                    .setWhitelistDictionary(DictionaryProvider.getInstance()
                            .getWhitelistDictionary(
                                    this.keyboard.getApplicationContext()));
          } else {
            dictionary.setWhitelistDictionary(null);
          }
        }
      }
    }

    // Initial value of the restart preference, defaulting to true; onPreferenceChanged keeps it
    // current afterwards.
    suggestionsAllowed = PreferenceManager.getDefaultSharedPreferences(this.keyboard)
            .getBoolean(this.keyboard.getResources().getString(R.string.settings_key_allow_suggestions_restart), true);
  }

  /**
   * Check if a character is acceptable by current keyboard.
   *
   * @param c
   * @return
   */
  final private boolean isWordChar(int c) {
    // While composing, the current keyboard decides; otherwise KeyboardLayout's static check is
    // used. The same character can therefore be accepted in one state and rejected in the other.
    if (suggestionsActive) {
      return AnySoftKeyboard.getKeyboard().acceptsChar((char) c);
    }
    return KeyboardLayout.canTypeChar((char) c);
  }

  /**
   * Check if a character is acceptable by current keyboard and is an apostrophe or
   * the primary code of one of its keys.
   *
   * @param c
   * @return
   */
  final private boolean isWordKey(int c) {
    // Besides being accepted, the character must be an apostrophe or equal, ignoring case, the
    // first code of some key on the current keyboard. A character reachable only as a later code
    // of a key is rejected.
    boolean isWordChar = isWordChar(c);
    if (!isWordChar) {
      return isWordChar;
    }

    if ((char) c == '\'') {
      return true;
    }
    for (KeyboardLayout.Key key : AnySoftKeyboard.getKeyboard().getKeys()) {
      if (Character.toLowerCase(key.codes[0]) == Character.toLowerCase(c)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Routes one key press: non-word characters end the word, control-modified printable keys become
   * control characters, and all other keys go to handleCharacter.
   */
  @Override
  final public void onKey(final int primaryCode, final KeyboardLayout.Key key, final int[] keyCodes) {
    final AnyKeyboardView keyView = this.keyboard.getInputView();
    InputConnection connection = this.keyboard.getCurrentInputConnection();

    int keyCode = primaryCode;

    // In right-to-left layouts '(' sends ')' and ')' sends '('.
    if (AnySoftKeyboard.getKeyboardManager().isRtl()) {
      if (primaryCode == ')')
        keyCode = '(';
      else if (primaryCode == '(')
        keyCode = ')';
    }

    // Every key press drops a pending undo point and marks shown English predictions as stale.
    clearUndoPoint();

    hasEnglishPredictions = false;

    // Non-word characters end the current word. Space may commit the selected suggestion, while
    // other separators commit the typed word and then send themselves.
    if (!isWordChar(keyCode)) {
      InputConnection ic = this.keyboard.getCurrentInputConnection();
      if (ic == null) {
        return;
      }
      final CandidateView view = this.keyboard.getCandidateView();

      // Without a candidate view, the character is sent as is and no composing state changes.
      if (view == null) {
        this.keyboard.sendKeyChar((char) keyCode);
        return;
      }

      if (view != null && view.isShowingCandidates()) {
        scheduleCommit(DELAY_UPDATE_COMMIT);
      }

      boolean isInsertion = true;
      boolean didCommit = false;

      // isInsertion is true when the composer cursor sits inside the word, for example between
      // 'ca' and 'ts' of 'cats'. Then the word is finished as it stands and the separator is typed
      // at the cursor.
      isInsertion = wordComposer.getCursor() < wordComposer.size();

      if (suggestionsActive && !isInsertion) {

        // Space (code 32) hands the word to onUpdateComposing and returns before the reset below.
        // With space submission on and suggestions not suppressed, the selected suggestion is
        // committed; otherwise the word as typed is committed.
        if (keyCode == 32) {
          if (this.keyboard.isSpaceSubmission() && !AnyApplication.suppressSuggest) {
            onUpdateComposing(view.getSelectedSuggestion());
            return;
          }
          onUpdateComposing(wordComposer.getTypedWord());
          return;
        } else if (wordComposer.size() > 0) {

          // For separators other than newline, the typed word is committed and the separator sent
          // after it; newline commits only the word, without sending the newline.
          if (keyCode != '\n') {
            ic.commitText(wordComposer.getTypedWord(), 1);

            this.keyboard.sendKeyChar((char) keyCode);
            didCommit = true;

          } else {

            ic.commitText(wordComposer.getTypedWord(), 1);
          }

        } else if (keyCode == '\n') {
          this.keyboard.sendKeyChar((char) keyCode);
          didCommit = true;
        } else {
          ic.commitText(Character.toString((char) keyCode), 1);
          didCommit = true;
        }

      } else if (isInsertion) {
        // Insert operation
        discardComposing(true);
        this.keyboard.sendKeyChar((char) keyCode);
        didCommit = true;
      } else {

        if (keyCode != '\n') {
          ic.commitText(Character.toString((char) keyCode), 1);
          didCommit = true;

        } else {
          this.keyboard.sendKeyChar((char) keyCode);
          didCommit = true;
        }
      }
      // Both the local composing state and the keyboard's are cleared whichever branch ran.
      resetComposing();
      this.keyboard.resetComposing();
      suggestionsActive = false;

      // didCommit stays false only for the newline-after-word case, which leaves an undo point at
      // the current cursor.
      if (didCommit) {
        clearUndoPoint();
      } else {
        markUndoPoint();
      }

      // collapseDoubleDot sees the learner state left by the previous key, because the key is
      // recorded only afterwards. After recording, a WORD state lets swapPunctuationAndSpace act
      // on every separator except newline.
      if (WordLearner.getState() == WordLearner.State.WORD && keyCode == '.') {
        this.keyboard.collapseDoubleDot();
      }
      WordLearner.recordKey((char) keyCode, true);
      if (WordLearner.getState() == WordLearner.State.WORD && keyCode != '\n') {
        this.keyboard.swapPunctuationAndSpace();
      }

      this.keyboard.updateShiftKeyState(this.keyboard.getCurrentInputEditorInfo());

    } else if (keyView != null && keyView.isControl() && (32 <= keyCode)
            && (keyCode < 127)) {

      // With control active, printable ASCII keys keep only their low five bits. 'i' (105) becomes
      // 9 and is sent as a Tab key, while 'a' (97) becomes 1 and is committed as text.
      final int keyCodeLocaled = (keyCode & 0x1f);

      // Control character of Tab.
      if (keyCodeLocaled == 9) {
        this.keyboard.sendTab();

      } else {
        connection.commitText(Character.toString((char) keyCodeLocaled), 1);
      }

    } else {
      // Word characters go to handleCharacter, and a null alternatives array is replaced by an
      // empty one.
      int[] primaryCodes = keyCodes;
      if (primaryCodes != null) {
        handleCharacter(keyCode, key, primaryCodes);
      } else {
        handleCharacter(keyCode, key, new int[0]);
      }

    }
  }

  /**
   * Here we handle case where characters are typed by touching on-screen keyboard.
   *
   * @param primaryCode
   * @param key
   * @param keyCodes
   */
  private void handleCharacter(int primaryCode, final KeyboardLayout.Key key, int[] keyCodes) {
    // 'DictionaryOnOff' defaults to true. Composing starts only when suggestions are enabled, the
    // dictionary or spell checking is on and the character is a word character. Starting a word
    // shows the candidate view and empties the composer and raw buffer.
    boolean dictionaryOn = prefs.getBoolean("DictionaryOnOff", true);

    if (this.keyboard != null && this.keyboard.getInputView() != null) {
      if (this.keyboard.isSuggestionsEnabled()
              && (dictionaryOn || this.keyboard.getInputView().isSpellEnabled()) && isWordChar(primaryCode)) {
        if (!suggestionsActive) {
          suggestionsActive = true;
          this.keyboard.setCandidatesViewShown(true);

          lastCursorPosition = -2;
          resetComposing();
        }

      } else {
        suggestionsActive = false;
      }

    } else {
      suggestionsActive = false;
    }

    // Handle shift stuff.
    final AnyKeyboardView keyboardView = this.keyboard.getInputView();

    // Shift is applied here only to utility keys; other keys keep the code they arrived with.
    if (keyboardView != null && keyboardView.isShifted()) {
      if (key != null && key instanceof KeyboardLayout.UtilityKey) {
        primaryCode = Character.toUpperCase(primaryCode);
      }
    }

    // The possibly shifted primary code is moved to the front of the alternatives, and the old
    // first entry takes its place. With codes [a, s, A] and primary 'A' the array becomes [A, s,
    // a]. The caller's array is changed in place.
    if (keyCodes != null && keyCodes.length > 1 && primaryCode != keyCodes[0]) {
      // switch original code with primary code
      int originalCode = keyCodes[0];
      keyCodes[0] = primaryCode;

      for (int i = 1; i < keyCodes.length; ++i) {
        if (keyCodes[i] == primaryCode) {
          keyCodes[i] = originalCode;

          break;
        }
      }
    }

    InputConnection inputConnection = this.keyboard.getCurrentInputConnection();

    if (inputConnection != null) {
      if (suggestionsActive) {

        // The first letter is marked capital when shift is on at the start of the word, or when
        // the text before the cursor begins a sentence; the latter is checked on every character.
        if (keyboardView != null && keyboardView.isShifted()
                && 0 == wordComposer.getCursor()) {
          wordComposer.setFirstCapital(true);
        }

        if (isSentenceStart()) {
          wordComposer.setFirstCapital(true);
        }

        // With useKeyText, a key's outputText is added whole: to the raw buffer, and to the
        // composer one character at a time. It is then cleared on the key so it is used only once.
        if (key != null && key.outputText != null && AnyApplication.useKeyText) {
          composingBuffer.append(key.outputText);
        } else {
          composingBuffer.append((char) primaryCode);
        }

        // A key's popup options become candidateList, which updateSuggestions inserts after the
        // first suggestion; otherwise the list is cleared.
        if (key != null && key.popupOptions != null && AnyApplication.useKeyText) {
          this.keyboard.candidateList = key.popupOptions;
        } else {
          this.keyboard.candidateList = null;
        }

        if (key != null && key.outputText != null && AnyApplication.useKeyText) {
          for (int i = 0; i < key.outputText.length(); i++) {
            wordComposer.add(key.outputText.charAt(i), new int[] { key.outputText
                    .charAt(i) });
          }
          key.outputText = null;
        } else {
          wordComposer.add(primaryCode, keyCodes);
        }
        WordLearner.recordKey((char) primaryCode, false);

        if (inputConnection != null) {
          // setComposingText with position 1 moves the cursor to the end of the text. When the
          // composer cursor is inside the word, the editor cursor is read first and put back one
          // place further. Typing 'r' at 10 in 'ca|ts' gives 'carts' with the cursor at 11.
          int cursorCache = -1;
          if (wordComposer.getCursor() != wordComposer.size()) {
            cursorCache = getCursorPosition(inputConnection);
          }
          if (cursorCache >= 0) {
            inputConnection.beginBatchEdit();
          }
          inputConnection.setComposingText(wordComposer.getTypedWord(), 1);
          if (cursorCache >= 0) {
            inputConnection.setSelection(cursorCache + 1, cursorCache + 1);
            inputConnection.endBatchEdit();
          }
        }

        // Suggestions are refreshed only after letters and apostrophes; other accepted characters
        // are shown but leave the list unchanged.
        if (Character.isLetter((char) primaryCode)
                || (char) primaryCode == '\'') {
          scheduleCommit(DELAY_UPDATE_COMMIT);
        }

      } else {
        // When not composing, the character is sent straight to the editor.
        this.keyboard.sendKeyChar((char) primaryCode);
      }
    }
  }

  // Shows the English predictions that follow the given word.
  private void loadEnglishPredictions(CharSequence word) {
    // Next-word predictions exist only for the English keyboard; on any other keyboard composing
    // simply ends.
    if (AnySoftKeyboard.getKeyboard().getKeyboardNameResId() != R.string.eng_keyboard) {
      suggestionsActive = false;
      keyboard.resetComposing();
    } else {
      final String q = word.toString().toLowerCase();
      final String[] args = { q };
      ResourceBinaryDictionary.currentWord = word.toString().toLowerCase();
      ContentResolver cr = keyboard.getContentResolver();
      final ArrayList<CharSequence> newence = new ArrayList<CharSequence>();
      // The provider is queried for rows whose originalword equals the lowercased word.
      Cursor c = cr.query(EnglishPredictionProvider.CONTENT_URI, null, "originalword=?",
              args, null);
      ResourceBinaryDictionary.currentWord = args[0];
      final int cc = c != null ? c.getCount() : 0;
      if (cc != 0) {
        for (int ix = 0; ix < cc; ix++) {
          c.moveToPosition(ix);
          // Each predictionword value is either one word or several joined by '|', so 'the|a|an'
          // yields three suggestions. ResourceBinaryDictionary receives each row's list in turn,
          // so it ends up holding the last row's list.
          String nextWord = getColumnString(c, "predictionword");
          if (nextWord.contains("|")) {
            final String in = nextWord;
            final String[] predictions = in.split("\\|");
            ResourceBinaryDictionary.setPredictions(new ArrayList<String>(
                    Arrays.asList(predictions)));
            for (int i = 0; i < predictions.length; i++) {
              newence.add(predictions[i]);
            }
          } else {
            final String prediction = nextWord;
            ResourceBinaryDictionary.setPredictions(new ArrayList<String>(
                    Arrays.asList(prediction)));
            newence.add(prediction);
          }
        }
      }
      if (c != null) {
        c.close();
      }

      EnglishPredictionProvider.closeDatabase();
      // When any prediction was found, the engine's two match flags are raised and the list is
      // shown with the space-submission setting; an empty result resets the keyboard's composing
      // state.
      if (newence.size() > 0) {
        SuggestionEngine.matchFlags[0] = true;
        SuggestionEngine.matchFlags[1] = true;
        hasEnglishPredictions = true;
      }
      if (newence.size() > 0) {
        keyboard.setSuggestions(newence, false, true, keyboard.isSpaceSubmission());
        if (newence.size() > 0) {
          hasEnglishPredictions = true;
        }
        suggestionsActive = true;
      } else {
        keyboard.resetComposing();
        suggestionsActive = false;
      }
    }
    // The local composer is emptied on every path.
    resetComposing();
  }

  /**
   * Records the cursor so that the selection update caused by a commit just made is recognised
   * once by onUpdateSelection and not treated as a user move.
   */
  private void markUndoPoint() {
    undoPending = true;
    undoCursorPosition = getCursorPosition(keyboard.getCurrentInputConnection());
  }

  /**
   * Forgets the undo point; -1 matches no reported cursor position.
   */
  private void clearUndoPoint() {
    undoPending = false;
    undoCursorPosition = -1;
  }

  /**
   * Commits text chosen or typed as a whole word: it applies casing, updates word history and
   * predictions, and learns the word or word pair.
   */
  @Override
  public final void onKeyText(final int primaryCode, final CharSequence text) {
    if (keyboard.getInputView() != null) {
      keyboard.getInputView().candidatesPending = false;
    }

    // learning is read at entry, so the space and key recording below follow the learner state
    // from before this commit.
    boolean learning = WordLearner.isLearning();
    final InputConnection inputConnection = keyboard.getCurrentInputConnection();

    if (inputConnection != null) {
      // All edits below form one batch, and the finally block ends it even if an edit throws.
      inputConnection.beginBatchEdit();
    }

    try {

      ResourceBinaryDictionary.currentWord = text.toString();
      // The history is shifted only when it already holds at least two entries; onEndConnection is
      // what creates or pads it.
      if (ResourceBinaryDictionary.wordHistory.size() > 1) {
        ResourceBinaryDictionary.wordHistory.set(0,
                ResourceBinaryDictionary.wordHistory.get(1));
        ResourceBinaryDictionary.wordHistory.set(1, text.toString());
      }

      if (keyboard.getInputView() != null) {
        keyboard.getInputView().candidatesPending = false;
      }

      if (keyboard.getCandidateView() != null) {

        AnyKeyboardView keyView = keyboard.getInputView();
        CharSequence casedText;
        // With shift on, the text is all caps. A capitalised first letter, or a shifted view with
        // prediction support, capitalises only the first character. 'hello' becomes 'HELLO' in the
        // first case and 'Hello' in the second.
        if (keyboard.isShiftOn()) {
          casedText = text.toString().toUpperCase();
        } else if (wordComposer.isFirstCharCapitalized()
                || (AnySoftKeyboard.getKeyboardManager().isPredictionSupported()
                && keyView != null && keyView.isShifted())) {
          casedText = Character.toUpperCase(text.charAt(0))
                  + text.subSequence(1, text.length()).toString();

        } else {
          casedText = text;
        }

        final InputConnection ic = keyboard.getCurrentInputConnection();
        if (ic != null) {
          ic.commitText(casedText, 1);
          // recentWords[0] holds the previous committed word. When predictions were showing, this
          // text is the word that followed it, so the pair is learned and the flag cleared.
          if (hasEnglishPredictions) {
            recentWords[1] = casedText;
            learnWordPair(keyboard, recentWords);
            hasEnglishPredictions = false;
          } else {
            recentWords[0] = casedText;
          }
        }

        // composingLength lets revertToComposing remove this word later. With prediction on,
        // next-word predictions replace the list; otherwise an undo point is set and composing is
        // cleared.
        composingLength = casedText.length();
        if (keyboard.isPredictOn()) {
          loadEnglishPredictions(casedText);
        } else {
          markUndoPoint();
          keyboard.resetComposing();
          resetComposing();
        }

        keyboard.setCandidatesViewShown(true);
        keyboard.updateShiftKeyState(keyboard.getCurrentInputEditorInfo());
      } // End getCandidateView != null

      // For primary code 0, with quick fix or candidates on, the text is added to the shortcut
      // dictionary with weight 3. This happens when it is already valid there, or when the engine
      // knows neither it nor its lowercase form.
      if (primaryCode == 0) {
        if (text != null && text.length() > 0 && (keyboard.isQuickFix() || keyboard.isCandidatesOn())) {
          // Learn the word the user picked.
          if (text != null
                  && suggestDictionary != null
                  && (suggestDictionary.isValidWord(text) || !dictionary
                  .isKnownWord(text.toString())
                  && !dictionary
                  .isKnownWord(text.toString().toLowerCase()))) {
            suggestDictionary.addWord(text.toString(), 3);
          }
        }
      }

      WordLearner.recordWord(composingBuffer.toString(), text);

      // With prediction on and no learning at entry, a space follows the word.
      if (keyboard.isPredictOn() && !learning) {
        keyboard.sendSpace();
      }
      if (hasEnglishPredictions) {
        markUndoPoint();
      }

      // pickedUnknownWord stays true only for a primary code 0 commit, with quick fix or
      // candidates on, of a word the engine knows in neither case. When learning, a known word
      // ends composing; otherwise a space is recorded as a separator.
      boolean pickedUnknownWord = true;

      if (primaryCode != 0 || !keyboard.isQuickFix() && !keyboard.isCandidatesOn()
              || dictionary.isKnownWord(text)
              || dictionary.isKnownWord(text.toString().toLowerCase())) {
        pickedUnknownWord = false;
      }

      if (learning) {
        if (!pickedUnknownWord) {
          keyboard.resetComposing();
        }
      } else {
        WordLearner.recordKey((char) 32, true);
      }

    } finally {
      if (inputConnection != null) {
        inputConnection.endBatchEdit();
      }
    }
  }

  /**
   * Turns the last committed word back into composing text, or sends a delete key
   * if there is nothing to revert.
   *
   * @param ignoreSpace
   *          whether to delete one character before the word first.
   */
  private void revertToComposing(boolean ignoreSpace) {
    // Reverting needs a word left in the composer while suggestionsActive is false; in every other
    // case a delete key event is sent instead.
    int wordLength = wordComposer.size();
    if (!suggestionsActive && wordLength > 0) {
      final CharSequence typedWord = wordComposer.getTypedWord();
      final InputConnection ic = keyboard.getCurrentInputConnection();
      suggestionsActive = true;
      lastCursorPosition = -2;

      ic.beginBatchEdit();
      // With ignoreSpace, one character after the word, such as a space, is removed first.
      if (ignoreSpace) {
        ic.deleteSurroundingText(1, 0);
      }
      // composingLength characters before the cursor are then deleted, one fewer when the first of
      // them is not a word character. A committed 'cat' of length 3 is removed and set again as
      // composing text.
      int length = composingLength;
      CharSequence cs = ic.getTextBeforeCursor(composingLength, 0);
      if (cs != null && cs.length() > 0 && !keyboard.isWordCharacter(cs.charAt(0))) {
        // quickfix delimiter
        length--;
      }
      ic.deleteSurroundingText(length, 0);

      ic.setComposingText(typedWord, 1);
      WordLearner.commitLearning();
      // Once the batch ends, suggestions for the restored word are requested at once through a
      // delay of -1.
      ic.endBatchEdit();

      // Update suggestions
      scheduleCommit(-1);
    } else {
      keyboard.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
    }
  }

  /** Handles a delete key press. */
  @Override
  public final void finishComposing() {
    boolean deleteComposing = false;

    final CandidateView view = keyboard.getCandidateView();
    if (view != null) {
      final InputConnection ic = keyboard.getCurrentInputConnection();
      if (suggestionsActive) {
        // While composing with characters before the composer cursor, one is removed and the
        // composing text rewritten. When the cursor was inside the word, it is put back one place
        // earlier.
        final boolean lengthTest1 = wordComposer.size() > 0
                && wordComposer.getCursor() > 0;
        if (lengthTest1) {
          wordComposer.deleteLast();

          int cacheCursor = -1;
          if (wordComposer.getCursor() != wordComposer.size()) {
            cacheCursor = getCursorPosition(ic);
          }
          if (cacheCursor >= 0) {
            ic.beginBatchEdit();
          }
          ic.setComposingText(wordComposer.getTypedWord(), 1);

          // An emptied composer ends composing; the update scheduled next then clears the list.
          if (wordComposer.size() == 0) {
            suggestionsActive = false;
          } else if (cacheCursor >= 0) {
            ic.setSelection(cacheCursor - 1, cacheCursor - 1);
          }

          if (cacheCursor >= 0) {
            ic.endBatchEdit();
          }

          scheduleCommit(DELAY_UPDATE_COMMIT);

        } else {
          // With nothing before the composer cursor, a shown list is dismissed along with its undo
          // point; otherwise one character before the cursor is deleted.
          if (view.isShowingCandidates()) {
            keyboard.resetComposing();

            clearUndoPoint();
            hasEnglishPredictions = false;
          } else {
            ic.deleteSurroundingText(1, 0);
          }
        }
      } else {
        // Outside composing, what the delete does is decided after the learner has been updated.
        deleteComposing = true;
      }

      // update state for next keystroke
      WordLearner.commitLearning();
      // A DELETE learner state turns the last word back into composing text. Outside composing, a
      // shown candidate list also reverts the word; otherwise a plain delete key event is sent.
      if (WordLearner.getState() == WordLearner.State.DELETE) {
        revertToComposing(deleteComposing);
      } else if (deleteComposing) {
        if (view != null && view.isShowingCandidates()) {
          revertToComposing(deleteComposing);
        } else {
          keyboard.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
        }
      }
    }

  }

  /**
   * Clears the raw buffer and composer and cancels a pending suggestion update. It leaves
   * suggestionsActive and the editor's composing text as they are; callers handle those.
   */
  private void resetComposing() {
    composingBuffer.setLength(0);
    wordComposer.reset();
    handler.removeMessages(MSG_UPDATE_SUGGESTIONS);
  }

  @Override
  public final boolean isHandWritingEnabled() {
    // Reports whether a word is being composed.
    return suggestionsActive;
  }

  @Override
  public final void onActivated() {
    // Do not commit composing text if using symbols keyboard.
    if (AnySoftKeyboard.getKeyboard().getKeyboardNameResId() != R.string.symbols_keyboard) {
      // Activation commits the composing word, except on the symbols keyboard.
      onEndConnection(keyboard.getCurrentInputConnection());
    }
  }

  @Override
  public final void onDeactivate() {
    onEndConnection(keyboard.getCurrentInputConnection());
  }

  @Override
  public final void refreshWindow() {
  }

  @Override
  public final void setHandWritingShown(boolean isShown) {
  }

  @Override
  public final void onStartConnection(final InputConnection ic) {
    if (ic != null) {
      // While composing, the composing text is replaced by an empty string, dropping the typed
      // word; the list is then refreshed and the shift state updated after the hide delay.
      if (suggestionsActive) {
        wordComposer.reset();
        suggestionsActive = false;
        ic.setComposingText("", 1);
        scheduleCommit(DELAY_UPDATE_COMMIT);
        scheduleHide();
      } else {
        // Delete the trailing letters before the cursor, keeping the separator before them. With
        // no letter there, the one character before the cursor is deleted.
        final int guessLimit = 128;
        final CharSequence read = ic.getTextBeforeCursor(guessLimit, 0);
        if (!TextUtils.isEmpty(read)) {
          final int cc = read.length();
          int i = cc - 1;
          // With 'hi there' before the cursor, i stops at the space at index 2, so 8 - 1 - 2 = 5
          // characters ('there') are deleted. With 'end.' the last character is not a letter,
          // which gives 0, raised to 1.
          for (; i >= 0; i--) {
            if (!Character.isLetter(read.charAt(i))) {
              break;
            }
          }
          ic.deleteSurroundingText(Math.max(cc - 1 - i, 1), 0);
          scheduleHide();
        }
      }
    }
  }

  @Override
  public final void onEndConnection(final InputConnection ic) {
    // The composing word is pushed into the shared history. A missing history starts as three
    // '<s>' entries and a short one is padded to two, so indices 0 and 1 exist for the shift
    // below.
    ResourceBinaryDictionary.currentWord = composingBuffer.toString();
    if (ResourceBinaryDictionary.wordHistory == null) {
      ResourceBinaryDictionary.wordHistory = new ArrayList<>();
      ResourceBinaryDictionary.wordHistory.add("<s>");
      ResourceBinaryDictionary.wordHistory.add("<s>");
      ResourceBinaryDictionary.wordHistory.add("<s>");
    } else if (ResourceBinaryDictionary.wordHistory.size() < 2) {
      while (ResourceBinaryDictionary.wordHistory.size() < 2) {
        ResourceBinaryDictionary.wordHistory.add("<s>");
      }
    }
    // The previous word moves to index 0 and the newest goes to index 1.
    ResourceBinaryDictionary.wordHistory.set(0,
            ResourceBinaryDictionary.wordHistory.get(1));
    ResourceBinaryDictionary.wordHistory.set(1, composingBuffer.toString());

    if (keyboard.getInputView() != null) {
      keyboard.getInputView().candidatesPending = false;
    }

    // A composing word is committed as typed and its length kept for reverting, and the learner
    // finishes the word. A pending suggestion update runs now instead of later, and onFinishInput
    // then clears all composing state.
    if (suggestionsActive) {
      if (wordComposer.size() > 0) {
        if (ic != null) {
          ic.commitText(wordComposer.getTypedWord(), 1);
        }
        composingLength = wordComposer.size();
        wordComposer.getTypedWord();
        WordLearner.finishWord();
      }
      if (handler.hasMessages(MSG_UPDATE_SUGGESTIONS)) {
        updateSuggestions();
      }
      onFinishInput();
    }
  }

  /**
   * onStartInput() is called for EditText but not TextView.
   */
  @Override
  public final void onStartInput(EditorInfo attribute) {

  }

  @Override
  public final void hideWindows() {
  }

  @Override
  public final void onFinishInput() {
    // The composer is emptied, so the editor's composing word is kept as typed.
    InputConnection ic = keyboard.getCurrentInputConnection();
    // finishComposingText keeps the editor's text and only removes its composing mark.
    if (ic != null) {
      ic.finishComposingText();
    }
    resetComposing();
    keyboard.resetComposing();
    suggestionsActive = false;
    clearUndoPoint();
  }

  @Override
  public final void onInputClosed() {

  }

  @Override
  final public void commitTextBatch(CharSequence comp) {
    // Commits text in place of the composing word. Within one batch, a still-active word is
    // committed as typed before comp.
    final InputConnection inputConnection = keyboard.getCurrentInputConnection();

    if (inputConnection == null) {
      return;
    }

    // With false, discarding happens only while the learner is learning.
    discardComposing(false);

    inputConnection.beginBatchEdit();
    if (suggestionsActive) {
      onEndConnection(inputConnection);
    }

    inputConnection.commitText(comp, 1);
    inputConnection.endBatchEdit();

    keyboard.updateShiftKeyState(keyboard.getCurrentInputEditorInfo());
  }

  /**
   * Message codes handled by the handler; the two tutorial codes are accepted but ignored.
   */
  private static final int MSG_UPDATE_SUGGESTIONS = 0;
  private static final int MSG_HIDECANDIDATE_SUGGESTIONS = 2;

  private static final int MSG_UPDATE_COMPOSING = 1;

  private static final int MSG_START_TUTORIAL = 17;

  private static final int MSG_TUTORIAL = 1000;

  final private void discardComposing(boolean hasFinishedComposing) {
    // Drops the current word without committing anything new. Pending updates and restarts are
    // cancelled, the editor keeps its text but loses the composing mark, and the learner's pending
    // learning is discarded.
    if (hasFinishedComposing || WordLearner.isLearning()) {
      handler.removeMessages(MSG_UPDATE_SUGGESTIONS);
      handler.removeMessages(MSG_UPDATE_COMPOSING);
      InputConnection ic = keyboard.getCurrentInputConnection();
      if (ic != null) {
        ic.finishComposingText();
      }

      keyboard.resetComposing();
      WordLearner.discardLearning();
      lastCursorPosition = -2;
      wordComposer.reset();
      suggestionsActive = false;
    }
  }

  private static int getCursorPosition(final InputConnection connection) {
    // The absolute cursor is the extracted text's start offset plus its selection start; the
    // result is 0 when there is no connection or no extracted text.
    int result = 0;
    if (connection != null) {
      final ExtractedText extracted = connection.getExtractedText(
              new ExtractedTextRequest(), 0);
      if (extracted != null) {
        result = extracted.startOffset + extracted.selectionStart;
      }
    }
    return result;
  }

  private void scheduleUpdate() {
    // Restarts composing after DELAY_UPDATE_LEARNER. Moves within that time replace the pending
    // restart, so only the last cursor position is used.
    handler.removeMessages(MSG_UPDATE_COMPOSING);
    handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_COMPOSING),
            DELAY_UPDATE_LEARNER);
  }

  private void scheduleHide() {
    // Refreshes the shift state after DELAY_HIDE_COMPOSING, keeping only the latest request.
    handler.removeMessages(MSG_HIDECANDIDATE_SUGGESTIONS);
    handler.sendMessageDelayed(
            handler.obtainMessage(MSG_HIDECANDIDATE_SUGGESTIONS),
            DELAY_HIDE_COMPOSING);
  }

  private void updateSuggestions() {
    // Check if we have a suggestion engine attached.
    final CandidateView view = keyboard.getCandidateView();
    // Without a candidate view or engine, nothing changes.
    if (view == null || dictionary == null) {
      return;
    }

    // Outside composing, the list is emptied and the view's pending flag cleared.
    if (!suggestionsActive) {
      if (keyboard.getInputView() != null) {
        keyboard.getInputView().candidatesPending = false;
      }
      if (view != null) {
        view.setSuggestions(null, false, false, false);
      }

      return;
    }

    List<CharSequence> stringList = dictionary.getSuggestions(wordComposer);

    hasEnglishPredictions = false;

    // correctionAvailable is the engine's result flag, read right after the query above.
    final boolean correctionAvailable = dictionary.getHasResult();

    CharSequence typedWord = wordComposer.getTypedWord();

    // Check if the user hit a known word.
    boolean typedWordValid = dictionary.isKnownWord(typedWord);
    // Check for word in all lowercase (assume that words can only be capitalized.
    if (!typedWordValid && wordComposer.isFirstCharCapitalized()) {
      typedWordValid = dictionary.isKnownWord(typedWord.toString().toLowerCase());
    }

    // autoSuggestWord1 chooses whether the second entry becomes lastSuggestion. It starts as the
    // correction flag, and with candidates or quick fix a known typed word also counts. It is
    // never set for mixed case or while learning.
    boolean autoSuggestWord1 = correctionAvailable;

    if (keyboard.isCandidatesOn() || keyboard.isQuickFix()) {
      autoSuggestWord1 = correctionAvailable | typedWordValid;
    }

    autoSuggestWord1 = autoSuggestWord1 && !wordComposer.isMixedCase()
            && !WordLearner.isLearning();

    // Insert the candidates of the pressed key after the first suggestion.
    if (keyboard.candidateList != null) {
      // Key candidates go in from index 1 on: suggestions [cat, car] with candidates [c1, c2] give
      // [cat, c1, c2, car].
      int j = 1;
      for (CharSequence text : keyboard.candidateList) {
        stringList.add(j, text);
        j++;
      }
    }

    // The view's pending flag tracks whether any entries are shown.
    if (stringList.size() > 0 && keyboard.getInputView() != null) {
      keyboard.getInputView().candidatesPending = true;
    } else if (keyboard.getInputView() != null) {
      keyboard.getInputView().candidatesPending = false;
    }

    view.setSuggestions(stringList, false, typedWordValid, true);
    // lastSuggestion is entry 1 when an auto pick applies to an unknown typed word and there is
    // more than one entry; otherwise it is the typed word, and null for an empty list.
    if (stringList.size() > 0) {
      if (autoSuggestWord1 && !typedWordValid && stringList.size() > 1) {
        lastSuggestion = stringList.get(1);
      } else {
        lastSuggestion = typedWord;
      }
    } else {
      lastSuggestion = null;
    }
  }

  /**
   * Reacts to cursor and selection changes reported by the editor, keeping, ending or scheduling a
   * rebuild of composing.
   */
  @Override
  public final void onUpdateSelection(int oldSelStart, int newSelStart, int newSelEnd,
          int candidatesStart, int candidatesEnd) {
    // The composer cursor follows the selection end on every update, before any other check.
    wordComposer.setCursorPosition(newSelEnd);

    if (prefs.getBoolean("DictionaryOnOff", true) && keyboard.isSuggestionsEnabled()
            && keyboard.getCurrentInputConnection() != null) {

      // A non-empty selection always ends composing.
      if (newSelStart != newSelEnd) {
        discardComposing(true);

      } else if (suggestionsActive) {

        // Inside the composing region, the composer offset is the distance from the region start:
        // a region of 8 to 12 with the cursor at 10 gives offset 2.
        if ((newSelStart >= candidatesStart) && (newSelStart <= candidatesEnd)) {
          wordComposer.setCursorOffset(newSelEnd - candidatesStart);

        } else if (undoPending && undoCursorPosition == newSelStart) {
          // An update landing on the recorded undo position only clears the mark, once.
          undoPending = false;

        } else if (!undoPending) {
          // Any other move out of the word ends composing, and after the delays it is restarted at
          // the new cursor and the shift state is refreshed.
          discardComposing(true);

          scheduleUpdate();
          scheduleHide();
        }
      } else {

        // In the learner's CURSOR state, the first position seen is recorded, and moving away from
        // it discards composing. With 5 recorded, a move from 5 to 9 discards, while a move from 3
        // to 9 does not.
        if (WordLearner.getState() == WordLearner.State.CURSOR) {
          // for moving cursor outside of word region
          if (lastCursorPosition == oldSelStart && lastCursorPosition != newSelStart) {
            discardComposing(true);
          } else if (lastCursorPosition == -2) {
            lastCursorPosition = newSelStart;
          }
        }

        // Outside composing, any move other than the undo echo schedules a restart at the new
        // cursor.
        if (undoPending && undoCursorPosition == newSelStart) {
          undoPending = false;

        } else if (!undoPending) {
          scheduleUpdate();
          scheduleHide();
        }

      }

    } // End if
  }

  @Override
  public final void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only the restart setting is tracked, and other keys are ignored.
    if (key.equals(this.keyboard.getResources().getString(R.string.settings_key_allow_suggestions_restart))) {
      suggestionsAllowed = sharedPreferences.getBoolean(
              keyboard.getResources().getString(R.string.settings_key_allow_suggestions_restart), true);
    }
  }

  /**
   * Schedule a suggestion update. To update the suggestion list immediately, set
   * the delay to -1.
   *
   * @param delay
   *          The delay for scheduling the update. To update it immediately, set this
   *          value to -1.
   */
  private void scheduleCommit(long delay) {
    // A delay of zero or less posts the update at once; at most one update is pending at a time.
    handler.removeMessages(MSG_UPDATE_SUGGESTIONS);
    if (delay > 0) {
      handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_SUGGESTIONS), delay);
    } else {
      handler.sendMessage(handler.obtainMessage(MSG_UPDATE_SUGGESTIONS));
    }
  }

  /**
   * Commits a picked suggestion.
   *
   * @param suggestion
   */
  @Override
  final public void onUpdateComposing(CharSequence suggestion) {
    // The committed word becomes the current word, and is pushed into history when the history
    // holds at least two entries.
    if (suggestion != null) {
      ResourceBinaryDictionary.currentWord = suggestion.toString();
      if (ResourceBinaryDictionary.wordHistory.size() > 1) {
        ResourceBinaryDictionary.wordHistory.set(0,
                ResourceBinaryDictionary.wordHistory.get(1));
        ResourceBinaryDictionary.wordHistory.set(1, suggestion.toString());
      }

    }
    // Check for null suggestions
    if (suggestion == null || !(suggestion.length() > 0)) {
      // A null or empty suggestion only sends a space and clears composing.
      keyboard.sendSpace();
      keyboard.resetComposing();

      resetComposing();

      return;
    }

    InputConnection ic = keyboard.getCurrentInputConnection();
    if (ic == null) {
      return;
    }

    // At a sentence start the first character is uppercased, so 'hello' is committed as 'Hello'.
    // commitText replaces the editor's composing text.
    if (isSentenceStart()) {
      ic.commitText(
              suggestion.subSequence(0, 1).toString().toUpperCase()
                      + suggestion.subSequence(1, suggestion.length()).toString(), 1);
      sentenceStart = false;

    } else {
      ic.commitText(suggestion, 1);
    }

    // With prediction on or suggestions suppressed, a space follows and next-word predictions
    // replace the list, and an undo point is set only if any were found. Otherwise an undo point
    // is set and composing is cleared.
    if (keyboard.isPredictOn() || AnyApplication.suppressSuggest) {
      keyboard.sendSpace();
      loadEnglishPredictions(suggestion);
      if (hasEnglishPredictions) {
        markUndoPoint();
      }
      return;
    }
    markUndoPoint();
    keyboard.resetComposing();
    resetComposing();

  } // End onUpdateComposing

  @Override
  public final void onTextReady(String suggestion) {
    // Learn the word the user selected.
    if (!userDictionary.isValidWord(suggestion)) {
      // A word missing from the user dictionary is added with weight 250.
      userDictionary.addWord(suggestion, 250);
    }
  }

  @Override
  final public void onHideCandidates() {

    // Switches to the first enabled keyboard whose name equals the handwriting string; when none
    // is enabled, a long toast is shown.
    String str_hand = keyboard.getString(R.string.handwriting);
    final EditorInfo currentEditorInfo = keyboard.getCurrentInputEditorInfo();

    boolean hw_flag = false;
    String hw_id = null;
    for (KeyboardAddOn entry : AnySoftKeyboard.getKeyboardManager().getEnabledKeyboards()) {
      if (entry.getName().equals(str_hand)) {
        hw_flag = true;
        hw_id = entry.getId();
        break;
      }
    }

    if (hw_flag) {
      AnySoftKeyboard.getKeyboardManager().selectKeyboard(currentEditorInfo, hw_id.toString());

    } else {
      int duration = Toast.LENGTH_LONG;
      String message = keyboard.getString(R.string.without_hw);
      Toast toast = Toast.makeText(keyboard, message, duration);
      toast.show();
    }

  }

  @Override
  final public String switchToEnglishKeyboard(String s) {
    // For null or empty input, the keyboard picker is shown and the system language is returned,
    // or null when that is empty. Otherwise the keyboard with id s is selected; when that succeeds
    // on a handwriting keyboard, the dispatcher's handler shows handwriting, and null is returned.
    if (s == null || s.equals("")) {
      // Get back the keyboard picker and the keyboard
      keyboard.showKeyboardPicker();
      String result = null;
      String language = keyboard.systemLanguage;
      if (language != null && !language.equals("")) {
        result = language;
      }
      return result;

    } else {
      final EditorInfo currentEditorInfo = keyboard.getCurrentInputEditorInfo();
      if (AnySoftKeyboard.getKeyboardManager().selectKeyboard(currentEditorInfo, s.toString()) != null
              && keyboard.isHandwritingKeyboard()) {
        InputHandler handDispatcher = keyboard.suggestionDispatcher.getHandler();
        if (handDispatcher != null) {
          handDispatcher.setHandWritingShown(true);
        }
      }
      return null;
    }
  }

  private void learnWordPair(final Context context, final CharSequence[] recentWords) {
    // Runs only while predictions were showing and only for prediction modes 0 and 1. The stored
    // predictions for word0 are read, with the last row winning when several match. If word1 is
    // among them but not first, it is moved to the front.
    if (hasEnglishPredictions) {
      if ((AnyApplication.predictionMode == 0)
              || (AnyApplication.predictionMode == 1)) {
        CharSequence word1 = recentWords[1];
        CharSequence word0 = recentWords[0];
        ContentResolver cr = context.getContentResolver();
        if (word0 != null) {
          String newPredictions = null;
          final String q = word0.toString().toLowerCase();
          final String[] args = { q };
          Cursor c = cr.query(EnglishPredictionProvider.CONTENT_URI, null,
                  "originalword=?", args, null);
          final int cc = c != null ? c.getCount() : 0;
          if (cc != 0) {
            for (int i = 0; i < cc; i++) {
              c.moveToPosition(i);
              newPredictions = getColumnString(c, "predictionword");
            }
          }
          // Stored 'a|the|an' with word1 'the': '|a|the|an|' becomes '|a|an|', then 'the|a|an|',
          // and the trailing bar is cut to give 'the|a|an'. The bars make only whole entries
          // match, so 'the' never matches 'then'.
          final String item = "|" + word1 + "|";
          if (newPredictions != null
                  && ("|" + newPredictions + "|").contains(item)
                  && !(newPredictions + "|").startsWith(word1 + "|")) {
            // Move the second word, matched whole between the bars, to the front of the
            // predictions and store them.
            newPredictions = ("|" + newPredictions + "|").replace(item, "|");
            newPredictions = word1.toString() + newPredictions;
            if (newPredictions.endsWith("|")) {
              newPredictions = newPredictions.substring(0, newPredictions.lastIndexOf("|"));
            }
            final ContentValues values = new ContentValues();
            values.put("predictionword", newPredictions);
            // The update uses the same lowercased originalword as the query.
            cr.update(EnglishPredictionProvider.CONTENT_URI, values, "originalword=?", args);
          }

          if (c != null) {
            c.close();
          }

          EnglishPredictionProvider.closeDatabase();
        }
      }
    }
  }

  @Override
  public final void onLeaveInput() {
  }

  private static String getColumnString(Cursor cursor, String columnName) {
    // Reads a column by name from the cursor's current row.
    return cursor.getString(cursor.getColumnIndex(columnName));
  }

  private boolean isSentenceStart() {
    // Decides from the text before the cursor; most true paths also set sentenceStart, which
    // onUpdateComposing clears after capitalising.
    final InputConnection inputConnection = keyboard.getCurrentInputConnection();

    if (inputConnection != null) {
      CharSequence firstChars = inputConnection.getTextBeforeCursor(2, 0);

      // Null text counts as a sentence start, and so does empty text or a newline among the last
      // two characters.
      if (firstChars == null) {
        return true;
      }
      if (firstChars.length() <= 0) {
        sentenceStart = true;
        return true;
      } else {
        if ((firstChars.length() > 1 && firstChars.charAt(1) == '\n')
                || (firstChars.length() > 0 && firstChars.charAt(0) == '\n')) {
          sentenceStart = true;
          return true;
        } else {
          // if starts with a period return true and if starts with
          // period && space return true
          if (firstChars.equals(". ") || firstChars.equals(".")) {
            // Text ending in exactly '.' or '. ' starts a sentence.
            sentenceStart = true;
            return true;
          } else {
            // if word before that has a period at the end return
            // true.
            CharSequence wholeText = inputConnection.getTextBeforeCursor(50, 0);
            // Up to 50 characters are scanned backwards past spaces, and a period as the last
            // non-space character means true. 'Hi.  ' gives true.
            if (wholeText != null) {
              for (int i = wholeText.length() - 1; i >= 0; --i) {
                char c = wholeText.charAt(i);
                if (c == ' ') {
                  continue;
                }
                if (c == '.') {
                  sentenceStart = true;
                  return true;
                }
                break;
              }
              // When the text holds a single word, it is the first word, so the result is true.
              // Splitting into no parts gives false.
              String[] wordsTemp = wholeText.toString().split("[ .]+");
              if (wordsTemp.length == 1) {
                return true;
              }
              final int size = wordsTemp.length;
              if (size == 0) {
                return false;
              } else {
                // True when the last period sits just before the last word or one character
                // earlier. 'He left. Th' has length 11, last word length 2 and period at 7, which
                // matches 11 - 3 - 1.
                int lastWordLength = wordsTemp[size - 1].length();
                int periodIndex = wholeText.toString().lastIndexOf(".");
                if ((periodIndex == ((wholeText.toString().length()) - (lastWordLength + 1)))
                        || (periodIndex == (((wholeText.toString().length()) - (lastWordLength + 1)) - 1))) {
                  return true;
                }
                return false;
              }
            }

            return true;
          }
        }
      }
    }
    return false;
  }

}
