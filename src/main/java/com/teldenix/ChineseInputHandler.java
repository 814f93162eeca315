/*
 * Routes key presses into a pinyin decoder while a composition is active, and otherwise passes
 * them straight to the editor. onKey starts a composition on a pinyin start key and feeds each
 * later pinyin key to the engine, refreshing the candidate list and composing display. Space,
 * Enter or any other non-pinyin key commits the engine's display string and resets everything.
 * onKeyText handles a picked candidate, committing once fewer than two choices remain and then
 * offering predictions, while finishComposing acts as backspace. The composing and hasInput flags
 * are shared by all these paths.
 */
package com.teldenix;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.drarevan.ime.CandidateItem;
import com.drarevan.ime.PinyinAPI;
import com.drarevan.ime.PinyinDecoderService;
import com.teldenix.keyboards.InputKeyboard;
import com.teldenix.keyboards.KeyboardAddOn;
import com.teldenix.keyboards.KeyboardLayout;
import com.teldenix.keyboards.views.CandidateView;
import com.welrolix.dictionaries.WordLearner;
import com.linpusime_tc.android.teldenix.R;

import java.util.ArrayList;
import java.util.List;

public final class ChineseInputHandler implements InputHandler {

    /**
     * Assigned only in the constructor, so every later call reaches the same engine instance.
     */
    private PinyinDecoderService pinyinEngine;
    private AnySoftKeyboard keyboard;
    /**
     * True while keys go to the engine rather than the editor; it is set by a pinyin start key, by
     * remaining choices or by non-empty predictions, and cleared on every commit or reset.
     */
    private boolean composing;
    /**
     * Set on each pinyin key and cleared once predictions are shown, so a space typed over
     * predictions alone sends a plain space instead of choosing candidate 0.
     */
    private boolean hasInput;

    public ChineseInputHandler(AnySoftKeyboard keyboard) {
        this.keyboard = keyboard;

        pinyinEngine = new PinyinDecoderService(this.keyboard.getApplicationContext());
        // The input method is registered with the decoder before the engine is configured and its
        // dictionaries are loaded.
        PinyinDecoderService.setInputMethod(this.keyboard); // for IME access
        pinyinEngine.setDecodeDone();
        pinyinEngine.setPredictsOn();
        pinyinEngine.loadExtendedDicts(this.keyboard.getApplicationContext());
        // The user dictionary is synced only when mContracts_dict.dat exists in the app's private
        // files directory.
        if (this.keyboard.getFileStreamPath("mContracts_dict.dat").exists()) {
            pinyinEngine.syncUserDict();
        }
    }

    @Override
    public void onKey(int primaryCode, KeyboardLayout.Key key, int[] possibleCodes) {
        // The cast keeps only the low 16 bits of the code.
        char keyChar = (char) primaryCode;
        // The answer depends on composing: mid-composition any input char continues it, otherwise
        // only a start char begins one.
        if (!isPinyinKey(primaryCode)) {
            if (pinyinEngine != null) {
                if (composing) {
                    // With typed pinyin, space picks candidate 0 and commits the display string;
                    // with predictions only, it sends a literal space. Either way the composition
                    // ends and nothing more is sent.
                    if (primaryCode == ' ') {
                        if (hasInput) {
                            pinyinEngine.chooseCandidate(0);
                            keyboard.getCurrentInputConnection().commitText(
                                    keyboard.getCandidateText(
                                            pinyinEngine.getDisplayStr().toString(), 1), 1);
                        } else {
                            keyboard.sendKeyChar(keyChar);
                        }
                        clearComposition();
                        clearInputState();
                        composing = false;
                        return;
                    } else if (primaryCode == '\n') {
                        if (pinyinEngine.getPinyinStr().length() > 0) {
                            keyboard.getCurrentInputConnection().commitText(
                                    keyboard.getCandidateText(
                                            pinyinEngine.getDisplayStr().toString(), 1), 1);
                        } else {
                            keyboard.sendKeyChar(keyChar);
                        }
                        clearComposition();
                        clearInputState();
                        composing = false;
                        return;
                    } else {
                        // Any other key first commits the typed pinyin as Enter does and ends the
                        // composition, then is sent itself below.
                        InputConnection ic = keyboard.getCurrentInputConnection();
                        if (pinyinEngine.getPinyinStr().length() > 0) {
                            ic.commitText(keyboard.getCandidateText(
                                    pinyinEngine.getDisplayStr().toString(), 1), 1);
                        }
                        clearComposition();
                        clearInputState();
                        composing = false;
                    }
                }
                // Sent after any pending pinyin was committed above, so committed text comes
                // before this key.
                keyboard.sendKeyChar(keyChar);
            }
        } else {
            // With suggestions off no composition starts, and pinyin keys take the else branch
            // below and are typed directly.
            if (keyboard.isSuggestionsEnabled() && isPinyinKey(primaryCode) && !composing) {
                composing = true;
                keyboard.setCandidatesViewShown(true);
                clearComposition();
            }
            // Set even when not composing.
            hasInput = true;
            if (composing) {

                if (pinyinEngine != null) {
                    boolean validEnWord = false;
                    pinyinEngine.addChar(keyChar);
                    StringBuffer pinyin = pinyinEngine.getPinyinStr();
                    // The English-word flag is true unless the pinyin starts with v, i or u in
                    // either case; "ni" sets it true, "ui" sets it false, and an empty string
                    // leaves it false.
                    if (pinyin.length() > 0) {
                        char firChar = Character.toLowerCase(pinyin.charAt(0));
                        if (firChar != 'v' && firChar != 'i' && firChar != 'u') {
                            validEnWord = true;
                        }
                    }
                    if (validEnWord) {
                        pinyinEngine.setValidEnWord2(true);
                    } else {
                        pinyinEngine.setValidEnWord2(false);
                    }
                    // The search runs after the character is added and before the choice list is
                    // fetched, and the list is sized by getTotalNum().
                    pinyinEngine.searchPinyin();
                    pinyinEngine.markChooseFinished();
                    List<CharSequence> list = pinyinEngine.getChoiceList(pinyinEngine.getTotalNum());
                    CandidateView cv = keyboard.getCandidateView();
                    if (cv != null) {
                        cv.setSuggestions(list, false, true, true);
                    }
                    keyboard.setCandidatesViewShown(true);
                    keyboard.showComposing(pinyinEngine.getDecodedText(),
                            pinyinEngine.getUndecodedDisplay());
                }
            } else {
                keyboard.sendKeyChar(keyChar);
            }
            // word_learning
            WordLearner.recordKey(keyChar, !keyboard.isWordCharacter(primaryCode));
        }
    }

    @Override
    public void onKeyText(int position, CharSequence text) {
        InputConnection ic = keyboard.getCurrentInputConnection();
        if (ic != null) {
            ic.beginBatchEdit();
        }
        try {
            // When not composing the position is ignored and the engine state is used as it is.
            if (composing) {
                pinyinEngine.chooseCandidate(position);
            }
            // While two or more choices remain, the composing display is refreshed from the
            // engine.
            if (pinyinEngine.getTotalChoicesNum() > 1) {
                keyboard.showComposing(pinyinEngine.getDecodedText(),
                        pinyinEngine.getUndecodedDisplay());
            }
            List<CharSequence> list = null;

            CandidateView cv = keyboard.getCandidateView();
            if (cv != null) {

                InputConnection inputConnection = keyboard.getCurrentInputConnection();
                // Once fewer than two choices remain, text is committed: with no active choices
                // the display string is committed and the engine is reset, ending the composition;
                // with active choices the picked text is committed when predictions are on,
                // otherwise the display string.
                if (inputConnection != null && pinyinEngine != null
                        && pinyinEngine.getTotalChoicesNum() < 2) {
                    if (!pinyinEngine.isChoicesActive()) {
                        inputConnection.commitText(
                                keyboard.getCandidateText(
                                        pinyinEngine.getDisplayStr().toString(), 1), 1);
                        composing = false;
                        if (pinyinEngine.isT9Mode()) {
                            updatePinyinHints(true);
                        }
                        pinyinEngine.refreshIfIdle();
                        pinyinEngine.reset();
                    } else {
                        if (pinyinEngine.isPredictsOn()) {
                            inputConnection.commitText(
                                    keyboard.getCandidateText(
                                            text.toString(), 1), 1);
                        } else {
                            inputConnection.commitText(
                                    keyboard.getCandidateText(
                                            pinyinEngine.getDisplayStr()
                                                    .toString(), 1), 1);
                        }
                    }
                    keyboard.showComposing("", "");
                }
                if (cv != null && pinyinEngine != null
                        && pinyinEngine.getTotalChoicesNum() < 2) {
                    if (pinyinEngine.isPredictsOn()) {
                        // Predictions are seeded from at most three characters before the cursor.
                        CharSequence prevStr = inputConnection.getTextBeforeCursor(3, 0);

                        if (prevStr != null) {
                            pinyinEngine.setTotalPredictsNum(prevStr.toString());
                            list = pinyinEngine.getChoiceList(pinyinEngine.getTotalNum());
                            // After "嗎" or "啊" the list becomes only the three marks, after "了"
                            // they are appended, and after picking a mark the list is emptied so
                            // no composition restarts.
                            if (text.equals("嗎") || text.equals("啊")) {
                                list.clear();
                                list.add("?");
                                list.add("！");
                                list.add("。");
                            }
                            if (text.equals("了")) {
                                list.add("?");
                                list.add("！");
                                list.add("。");
                            }
                            if (text.equals("?") || text.equals("！") || text.equals("。")) {
                                list.clear();
                            }
                            // A non-empty list resumes composing so the next pick goes through
                            // this method, while clearing hasInput makes a following space send a
                            // plain space.
                            if (!list.isEmpty()) {
                                composing = true;
                            }
                            cv.setSuggestions(list, false, true, false);
                            keyboard.setCandidatesViewShown(true);
                            hasInput = false;
                        }
                    } else {
                        // With predictions off only the composing display is reset.
                        keyboard.resetComposing();
                    }
                } else {
                    // Two or more choices remain, so the composition stays open with the remaining
                    // list and the T9 hints are refreshed without clearing.
                    list = pinyinEngine.getChoiceList(pinyinEngine.getTotalNum());

                    composing = true;

                    if (pinyinEngine.isT9Mode()) {
                        updatePinyinHints(false);
                    }

                    cv.setSuggestions(list, false, true, false);
                }
            }
        } finally {
            if (ic != null) {
                ic.endBatchEdit();
            }
        }
    }

    /**
     * Resets the engine and empties the spelling panel; the editor's composing text is left to
     * clearInputState.
     */
    private void clearComposition() {
        pinyinEngine.refreshIfIdle();
        pinyinEngine.reset();
        updatePinyinHints(true);
    }

    /**
     * Clears the keyboard's composing text and display without touching the engine.
     */
    private void clearInputState() {
        keyboard.resetComposing();
        keyboard.showComposing("", "");
    }

    @Override
    public void finishComposing() {
        boolean notComposing = false;

        CandidateView cv = keyboard.getCandidateView();
        if (cv != null) {
            InputConnection inputConnection = keyboard.getCurrentInputConnection();
            if (composing) {
                // While composing with decoding not done, backspace changes nothing here.
                if (pinyinEngine != null && pinyinEngine.isDecodeDone()) {
                    if (!pinyinEngine.deleteChar()) {
                        if (cv.isShowingCandidates()) {
                            clearInputState();
                        } else {
                            inputConnection.deleteSurroundingText(1, 0);
                        }
                        clearComposition();
                        composing = false;
                    } else {
                        pinyinEngine.setValidEnWord2(true);
                        keyboard.showComposing(pinyinEngine.getDecodedText(),
                                pinyinEngine.getUndecodedDisplay());
                        List<CharSequence> list = pinyinEngine
                                .getChoiceList(pinyinEngine.getTotalNum());
                        cv.setSuggestions(list, false, true, true);
                    }
                }
            } else {
                notComposing = true;
            }
            WordLearner.onBackspace();
            WordLearner.State learnerState = WordLearner.getState();
            // A real DEL key event is sent only when not composing, the word learner did not
            // consume the backspace and the candidate view had nothing pending to clear.
            if (learnerState != WordLearner.State.CONSUMED && notComposing) {
                if (cv != null && cv.clearIfPending())
                    return;
                keyboard.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
                keyboard.resetComposing();
            }
        }
    }

    @Override
    public boolean isHandWritingEnabled() {
        // Reports the composing flag.
        return composing;
    }

    @Override
    public void setHandWritingShown(boolean b) {
        // noop

    }

    @Override
    public void commitTextBatch(CharSequence currentBatch) {
    }

    @Override
    public void onStartInput(EditorInfo attribute) {
    }

    /**
     * Full reset of engine, hints, display and flag; onActivated and onDeactivate reuse it.
     */
    @Override
    public void onFinishInput() {
        clearComposition();
        clearInputState();
        composing = false;
    }

    @Override
    public void onStartConnection(InputConnection connection) {
    }

    @Override
    public void onEndConnection(InputConnection connection) {
    }

    @Override
    public void refreshWindow() {
    }

    @Override
    public void hideWindows() {
    }

    @Override
    public void onLeaveInput() {
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart,
                                  int newSelEnd, int candidatesEnd) {
    }

    @Override
    public void onUpdateComposing(CharSequence text) {
        if (text != null) {
            CandidateView cv = keyboard.getCandidateView();
            if (cv != null) {
                int index = cv.getSuggestions().indexOf(text);
                if (index >= 0) {
                    onKeyText(index, text);
                }
            }
        } else {
            keyboard.sendSpace();
            clearInputState();
            clearComposition();
        }
    }

    /**
     * Check for pinyin input
     */
    private boolean isPinyinKey(int primaryCode) {
        // Mid-composition the wider input-char set applies; otherwise only start characters begin
        // a composition.
        if (composing) {
            return AnySoftKeyboard.getKeyboard().isInputChar((char) primaryCode);
        }
        AnySoftKeyboard.getKeyboard();
        return InputKeyboard.isInputStartChar((char) primaryCode);
    }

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
    public String switchToEnglishKeyboard(String curId) {
        curId = AnySoftKeyboard.getKeyboard().getKeyboardId();

        boolean found = false;
        EditorInfo ei = keyboard.getCurrentInputEditorInfo();

        // id of the English keyboard to switch to
        String saveKbId = null;

        for (KeyboardAddOn k : AnySoftKeyboard.getKeyboardManager().getEnabledKeyboards()) {
            if (k.getName().equals(keyboard.getString(R.string.eng_keyboard))) {
                saveKbId = k.getId();
                found = true;
            }
        }
        if (found) {
            AnySoftKeyboard.getKeyboardManager().selectKeyboard(ei, saveKbId);
        }
        return curId;
    }

    /**
     * Builds one panel item per character of the T9 input with its lowercased spelling; a zero
     * character gets an empty spelling. With clear true the loop stops at once, so the panel gets
     * an empty list, e.g. three T9 characters give three items only when clear is false.
     */
    private void updatePinyinHints(boolean clear) {

        if (pinyinEngine != null) {
            String hints = pinyinEngine.getT9Input();

            List<CandidateItem> items = new ArrayList<CandidateItem>();
            for (int i = 0; hints != null && i < hints.length(); i++) {
                if (clear) {
                    break;
                }
                char hint = hints.charAt(i);
                String spelling = "";
                if (hint > 0) {
                    spelling = PinyinAPI.getSpellingStrT9(hint);
                }

                spelling = spelling.toLowerCase();
                items.add(new CandidateItem(spelling, hint));
            }
            if (keyboard.getSpellingPanel() != null)
                keyboard.getSpellingPanel().setItems(items);
        }
    }

    @Override
    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // reset drarevan dictionary in settings changed
        if ((key.equals("chengyu") || key.equals("wangluoliuxing") ||
                key.equals("diming")) && pinyinEngine != null) {
            pinyinEngine.loadExtendedDicts(keyboard.getApplicationContext());
        }
        // when keyboard size in preference changes, reload the corresponding
        // t9 keyboard
        if (key.equals("keyboard_size")) {
            if (AnySoftKeyboard.getKeyboard().getKeyboardNameResId() == R.string.t9py) {
                AnySoftKeyboard.selectT9Keyboard();
            }
        }
    }

    @Override
    public void onHideCandidates() {
        EditorInfo ei = keyboard.getCurrentInputEditorInfo();
        boolean found = false;
        String saveKbId = null;
        for (KeyboardAddOn k : AnySoftKeyboard.getKeyboardManager().getEnabledKeyboards()) {
            if (k.getName().equals(keyboard.getString(R.string.handwriting))) {
                saveKbId = k.getId();
                found = true;
            }
        }

        if (found) {
            AnySoftKeyboard.getKeyboardManager().selectKeyboard(ei, saveKbId.toString());
        }
    }

    @Override
    public void onInputClosed() {
        if (keyboard.hasSuggestions()) {
            keyboard.resetComposing();
        }
    }

}
