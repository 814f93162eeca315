/*
 * Handles input while the handwriting keyboard is active: it commits recognized text, optionally
 * run through a CandidateManager conversion when the "tctosc" preference is on, and shows
 * follow-up candidates from the same manager. It owns two HandwritingPopup windows, a docked one
 * over the keyboard view and a full-screen one. The stored isHandWritingFullScreen flag together
 * with AnyApplication.screenMode decides which one updateWindowLayout shows. Window sizing is
 * posted to the input view, so heights are read on the UI thread after the calling method returns.
 * The service's handwritingBuffer holds text not yet committed; onKey flushes it and onKeyText
 * clears it.
 */
package com.teldenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.drarevan.ime.CandidateManager;
import com.drarevan.ime.HandwritingPopup;
import com.drarevan.ime.KeyEntry;
import com.teldenix.keyboards.AnyKeyboard;
import com.teldenix.keyboards.KeyboardAddOn;
import com.teldenix.keyboards.KeyboardLayout;
import com.teldenix.keyboards.views.AnyKeyboardView;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

final class HandWritingHandler implements InputHandler
{
  /**
   * Log tag used by every Log.e call in this class.
   */
  static String TAG = "HandWritingInputHandler";
  AnySoftKeyboard keyboard;
  /**
   * Docked popup laid over the keyboard view; replaced by a new instance whenever a theme key
   * changes.
   */
  HandwritingPopup handwritingWindow;
  /**
   * Full-screen popup, built with the byte constructor; theme changes keep this instance.
   */
  HandwritingPopup fullScreenWindow;
  /**
   * Default preferences and a single editor, both created lazily by initPrefs; setHandWritingShown
   * writes the full-screen flag through this editor.
   */
  private SharedPreferences defaultPrefs;
  private SharedPreferences.Editor prefsEditor;
  /**
   * Cached tctosc preference used by the commits in onKey; onKeyText and onPreferenceChanged
   * refresh it, and it starts false.
   */
  boolean tctoscEnabled;
  SharedPreferences prefs;
  /**
   * Set by onLeaveInput; the next docked layout pushes the window size through updateSize and
   * clears it again.
   */
  boolean pendingReset = false;
  /**
   * Created lazily by whichever of commitWithConversion or showCandidates runs first, then shared
   * by both and by the word-pair memory in onKeyText.
   */
  private CandidateManager converter = null;
  /**
   * Two word slots filled by onKeyText according to the popup's undo/redo state; a pair is saved
   * once both are non-empty, and showCandidates empties both when it finds fewer than two
   * candidates.
   */
  private String[] lastWords = new String[2];
  
  /**
   * Loads preferences and creates both popups before any callback arrives.
   */
  public HandWritingHandler(AnySoftKeyboard keyboard)
  {
    this.keyboard = keyboard;
    initPrefs();
    createWindows();
  }

  /**
   * Keys that the current keyboard says to send directly go straight to the editor; otherwise
   * pending text is flushed first. For space (32) or newline (10) with a non-empty
   * handwritingBuffer, the buffer is committed and its candidates shown, but the key itself is not
   * sent; e.g. buffer "x" plus space commits only "x". Any other key, or an empty buffer, commits
   * the composing text, then the buffer, then the key character.
   */
  public final void onKey(int primaryCode, KeyboardLayout.Key key, int[] nearByKeyCodes) {
    boolean sendDirectly = false;
    // With suggestions on, the keyboard instance decides; otherwise the static default rule for
    // the character is used.
    if (this.keyboard.hasSuggestions())
      sendDirectly = AnySoftKeyboard.getKeyboard().shouldSendDirectly((char)primaryCode);
    else {
      AnySoftKeyboard.getKeyboard();
      sendDirectly = AnyKeyboard.shouldSendDirectlyByDefault((char)primaryCode);
    }
    InputConnection ic;
    CharSequence composing;
    if (!sendDirectly) {
      ic = this.keyboard.getCurrentInputConnection();
      if (ic != null) {
        composing = this.keyboard.getComposingText();
        if (((primaryCode != 32) && (primaryCode != 10)) || (this.keyboard.handwritingBuffer.equals(""))) {
          // The order is composing text, then buffer, then the key, so the editor receives them in
          // that sequence.
          if (composing != null)
            ic.commitText(composing, 1);
          if (!this.keyboard.handwritingBuffer.equals("")) {
            commitWithConversion(ic, this.tctoscEnabled, this.keyboard.handwritingBuffer);
            this.keyboard.handwritingBuffer = "";
          }
          this.keyboard.sendKeyChar((char)primaryCode);
          // After the key is sent, composing state is reset and the candidate strip is kept
          // visible.
          this.keyboard.resetComposing();
          this.keyboard.setCandidatesViewShown(true);
        } else {
          // Space or newline acts as a confirm: the buffer is committed, then looked up for
          // follow-up candidates, then cleared.
          commitWithConversion(ic, this.tctoscEnabled, this.keyboard.handwritingBuffer);
          showCandidates(this.keyboard.handwritingBuffer);
          this.keyboard.handwritingBuffer = "";
        }
      }
    } else {
      this.keyboard.sendKeyChar((char)primaryCode);
    }
  }

  /**
   * Commits a whole piece of text, rereading tctosc on each call, and records words for the pair
   * memory.
   */
  public final void onKeyText(int primaryCode, CharSequence text) {
    InputConnection ic = this.keyboard.getCurrentInputConnection();
    if (ic != null)
    {
      this.tctoscEnabled = PreferenceManager.getDefaultSharedPreferences(this.keyboard).getBoolean("tctosc", false);
      commitWithConversion(ic, this.tctoscEnabled, text.toString());
      this.keyboard.handwritingBuffer = "";
        // Slot 0 is filled when the popup can undo, otherwise slot 1 when it can redo; when it can
        // do neither, neither slot changes.
        if (handwritingWindow.canUndo())
            lastWords[0] = text.toString();
        else if (handwritingWindow.canRedo())
            lastWords[1] = text.toString();

        // Must run before the pair check: with fewer than two candidates it resets both slots to
        // empty, so no pair is saved for this word.
        showCandidates(text);

      if (lastWords[0] != null && lastWords[1] != null) {
          // Save the word pair once both slots hold a word
          if (!lastWords[0].equals("") && !lastWords[1].equals(""))
              converter.saveMemory(lastWords[0], lastWords[1]);
      }
    }
  }

  /**
   * The finally block closes the batch even if commitText throws, so begin and end stay paired.
   */
  public final void commitTextBatch(CharSequence text) {
    InputConnection ic = this.keyboard.getCurrentInputConnection();
    if (ic != null) {
      ic.beginBatchEdit();
      try {
        ic.commitText(text, 1);
      }
      finally {
        ic.endBatchEdit();
      }
    }
  }

  /**
   * Email address and URI fields skip window layout; only the variation bits of inputType are
   * compared.
   */
  public final void onStartInput(EditorInfo info) {
    // No handwriting window for e-mail address and URI fields
    if (((info.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) || ((info.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_URI)) {
      return;
    }
    updateWindowLayout();
  }

  /**
   * Connection and finish callbacks do nothing for handwriting.
   */
  public final void onStartConnection(InputConnection connection) {
  }

  public final void onEndConnection(InputConnection connection) {
  }

  public final void onFinishInput() {
  }
  @Override
  public final void hideWindows() {
    dismissWindows();
  }
  @Override
  public final void finishComposing() {
  // Order: reset the service's composing state, ask the editor to finish composing text, then
  // delete one character through the service.
  this.keyboard.resetComposing();
  this.keyboard.getCurrentInputConnection().finishComposingText();
  this.keyboard.deleteOneChar();
  }

  public final void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart) {
  }

  public final void onActivated() {
  // The symbols keyboard gets no handwriting window, and any other keyboard lays the windows out;
  // in both cases the composing display is cleared afterwards.
  if (AnySoftKeyboard.getKeyboard().getKeyboardNameResId() == R.string.symbols_keyboard) {
  this.keyboard.resetComposing();
  dismissWindows();
  } else {
  updateWindowLayout();
  }
  this.keyboard.showComposing("", "");
  }

  public final void onDeactivate() {
  dismissWindows();
  this.keyboard.resetComposing();
  }

  /**
   * Re-runs the layout, which picks docked or full screen from the stored flag.
   */
  public final void refreshWindow() {
  updateWindowLayout();
  }

  public final void onPreferenceChanged(SharedPreferences preferences, String key) {
  if (key.startsWith("settings_key_keyboard_theme_key")) {
  // A theme change rebuilds only the docked popup; the full-screen one keeps its instance. The
  // old docked popup is closed first; the next window layout shows the new one.
  if (this.handwritingWindow != null) {
  this.handwritingWindow.dismiss();
  }
  this.handwritingWindow = new HandwritingPopup(this.keyboard);
  }
  // A pen colour or size change clears strokes already drawn in both popups.
  if ((key.equals("hw_pen_color")) || (key.equals("pensize"))) {
  if (this.handwritingWindow != null) {
  this.handwritingWindow.clearStrokes();
  }
  if (this.fullScreenWindow != null) {
  this.fullScreenWindow.clearStrokes();
  }
  }

  // Updates the cached flag so later onKey commits use the new setting.
  if (key.equals("tctosc")) {
  this.prefs = PreferenceManager.getDefaultSharedPreferences(this.keyboard);
  this.tctoscEnabled = this.prefs.getBoolean("tctosc", false);
  }
  }

  public final void onLeaveInput()
  {
    // Finishes composing in the editor and marks the docked window for a size reset on its next
    // layout.
    InputConnection ic = this.keyboard.getCurrentInputConnection();
    if (ic != null) {
      ic.finishComposingText();
    }
    this.pendingReset = true;
    // Any exception in this block, such as one from a null editor info, is swallowed.
    try {
      EditorInfo info = this.keyboard.getCurrentInputEditorInfo();
      // Close the windows when leaving e-mail address and URI fields
      if (((info.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) || ((info.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_URI)) {
        if ((this.handwritingWindow != null) && (this.handwritingWindow.isShowing()))
          this.handwritingWindow.dismiss();
        if ((this.fullScreenWindow != null) && (this.fullScreenWindow.isShowing()))
          this.fullScreenWindow.dismiss();
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * With shown true this toggles the window mode: a showing docked window is closed and the
   * full-screen flag set when screenMode is 0 or 1, while a showing full-screen window is closed
   * and the flag cleared. updateWindowLayout then shows whichever window the flag selects. If
   * neither window was showing, the flag stays unchanged and the layout just re-applies it. With
   * false, both windows close.
   */
  public final void setHandWritingShown(boolean shown) {
  if (shown) {
  initPrefs();
  this.keyboard.resetComposing();
  if ((this.handwritingWindow != null) && (this.handwritingWindow.isShowing())) {
  try {
  this.handwritingWindow.dismiss();
  // Full screen is recorded only for screen modes 0 and 1, the same check updateWindowLayout
  // applies.
  if ((AnyApplication.screenMode == 0) || (AnyApplication.screenMode == 1))
  this.prefsEditor.putBoolean("isHandWritingFullScreen", true);
  else {
  this.prefsEditor.putBoolean("isHandWritingFullScreen", false);
  }
  } catch (Exception e) {
  Log.e(TAG, "dismiss hand writing window: " + e);
  this.prefsEditor.putBoolean("isHandWritingFullScreen", false);
  }

  // commit writes synchronously, so updateWindowLayout below reads the new flag.
  this.prefsEditor.commit();
  this.keyboard.hideDragButtons();
  } else if ((this.fullScreenWindow != null) && (this.fullScreenWindow.isShowing()))
  {
  try {
  this.fullScreenWindow.dismiss();
  this.prefsEditor.putBoolean("isHandWritingFullScreen", false);
  } catch (Exception e) {
  Log.e(TAG, "dismiss fullscreen hand writing window: " + e);
  this.prefsEditor.putBoolean("isHandWritingFullScreen", false);
  }

  this.prefsEditor.commit();
  // Leaving full screen restores the more button that the full-screen layout hides.
  this.keyboard.setMoreButtonVisibility(View.VISIBLE);
  this.keyboard.resetComposing();
  }
  updateWindowLayout();
  } else {
  dismissWindows();
  }
  }

  /**
   * Handwriting counts as enabled exactly when the service has suggestions on.
   */
  public final boolean isHandWritingEnabled() {
  return this.keyboard.hasSuggestions();
  }

  /**
   * Creates the preferences and editor only once; later calls reuse them, so all flag writes go
   * through one editor.
   */
  private void initPrefs() {
  if (this.defaultPrefs == null) {
  this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.keyboard);
  }
  if (this.prefsEditor == null)
  this.prefsEditor = this.defaultPrefs.edit();
  }

  /**
   * Chooses full screen only when the stored flag is set and screenMode is 0 or 1, otherwise the
   * docked window. The other window is dismissed first, then sizing and showing are posted to the
   * input view; without an input view nothing is shown.
   */
  private void updateWindowLayout()
  {
  if (this.defaultPrefs == null)
  initPrefs();
  if ((this.defaultPrefs.getBoolean("isHandWritingFullScreen", false)) && ((AnyApplication.screenMode == 0) || (AnyApplication.screenMode == 1)))
  {
  if ((this.handwritingWindow != null) && (this.handwritingWindow.isShowing())) {
  try {
  this.handwritingWindow.dismiss();
  } catch (Exception e) {
  Log.e(TAG, "dismiss handwriting window error:" + e);
  }
  }

  final AnyKeyboardView view = this.keyboard.getInputView();
  if (view != null) {
  this.keyboard.hideDragButtons();
  // Runs later on the UI thread, where the window is recreated if it is missing.
  view.post(new Runnable()
  {
  public final void run() {
  WindowManager windowManager = (WindowManager)HandWritingHandler.this.keyboard.getSystemService(Context.WINDOW_SERVICE);
  int width = windowManager.getDefaultDisplay().getWidth();
  int height = windowManager.getDefaultDisplay().getHeight();
  Drawable background = HandWritingHandler.this.keyboard.getBaseContext().getResources().getDrawable(R.drawable.fullColor);

  // These heights feed the offset below; if either is still 0, the window is configured but not
  // shown.
  int candidateHeight = HandWritingHandler.this.keyboard.getCandidateView().getHeight();
  int keyboardHeight = view.getHeight();

  if (HandWritingHandler.this.fullScreenWindow == null) {
  HandWritingHandler.this.createWindows();
  }
  HandWritingHandler.this.fullScreenWindow.setClippingEnabled(false);
  HandWritingHandler.this.fullScreenWindow.setWidth(width);
  HandWritingHandler.this.fullScreenWindow.setHeight(height);
  HandWritingHandler.this.fullScreenWindow.setBackgroundDrawable(background);
  // The more button is hidden even when the window ends up not shown.
  HandWritingHandler.this.keyboard.setMoreButtonVisibility(View.GONE);
  if ((keyboardHeight > 0) && (candidateHeight > 0)){
    try {
  // The y offset shifts the window up by its height minus candidate and
  // keyboard height; clipping is off so it may extend past the anchor. For example, height 1280,
  // candidate 80 and keyboard 400 give y = 80 + 400 - 1280 = -800.
  HandWritingHandler.this.fullScreenWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, 0, candidateHeight + keyboardHeight - height);

  // update repeats the same position and size that showAtLocation used.
  HandWritingHandler.this.fullScreenWindow.update(0, candidateHeight + keyboardHeight - height, width, height);


  } catch (Exception e) {
  Log.e(HandWritingHandler.TAG, "show fullscreen handwriting window: " + e);
  }

  }
  }
  });
  }

  }
  else
  {
  if ((this.fullScreenWindow != null) && (this.fullScreenWindow.isShowing())) {
  try {
  this.fullScreenWindow.dismiss();
  } catch (Exception e) {
  Log.e(TAG, "dismiss full screen handwriting window error:" + e);
  }
  }

  final AnyKeyboardView view = this.keyboard.getInputView();
  if (view != null) {
  this.keyboard.hideDragButtons();
  view.post(new Runnable()
  {
  public final void run()
  {
  // The docked window spans the display width, takes the keyboard view's height and is placed at y
  // offset candidateHeight.
  int candidateHeight = HandWritingHandler.this.keyboard.getCandidateView().getHeight();
  WindowManager windowManager = (WindowManager)HandWritingHandler.this.keyboard.getSystemService(Context.WINDOW_SERVICE);
  Display display = windowManager.getDefaultDisplay();
  if (HandWritingHandler.this.handwritingWindow == null)
  HandWritingHandler.this.createWindows();
  int width = display.getWidth();
  HandWritingHandler.this.handwritingWindow.setWidth(width);
  int height = view.getHeight();
  HandWritingHandler.this.handwritingWindow.setHeight(height);
  // Only the first layout after onLeaveInput pushes the size into the popup; e.g. a display 1080
  // wide and a keyboard view 600 high give updateSize([1080, 600]).
  if (HandWritingHandler.this.pendingReset)
  {
  int[] size = new int[2];
  size[0] = 0;
  size[1] = 0;
  size[0] = width;
  size[1] = height;
  HandWritingHandler.this.handwritingWindow.updateSize(size);
  HandWritingHandler.this.pendingReset = false;
  }

  // The popup is shown only while the keyboard view is visible; otherwise it is sized but stays
  // hidden.
  if (view.isShown()) {
  HandWritingHandler.this.handwritingWindow.showAt(HandWritingHandler.this.keyboard.getInputView(), Gravity.TOP | Gravity.LEFT, candidateHeight);
  HandWritingHandler.this.handwritingWindow.update(0, candidateHeight, width, height);
  }
  }
  });
  }
  }
  }

  /**
   * Each window is closed separately and errors are only logged, so a failure on the first still
   * lets the second close.
   */
  private void dismissWindows() {
  if ((this.handwritingWindow != null) && (this.handwritingWindow.isShowing())) {
  try {
  this.handwritingWindow.dismiss();
  } catch (Exception e) {
  Log.e(TAG, "dismiss handwriting window: " + e);
  }
  }
  if ((this.fullScreenWindow != null) && (this.fullScreenWindow.isShowing())) {
  try {
  this.fullScreenWindow.dismiss();
  } catch (Exception e) {
  Log.e(TAG, "dismiss fullscreen handwriting window: " + e);
  }
  }
  }

  /**
   * Creates only the windows that are missing, so the posted layouts keep existing instances.
   */
  final void createWindows()
  {
  if (this.handwritingWindow == null) {
  this.handwritingWindow = new HandwritingPopup(this.keyboard);
  }
  if (this.fullScreenWindow == null)
  this.fullScreenWindow = new HandwritingPopup(this.keyboard, (byte) 0);
  }

  @Override
  public final void onInputClosed() {
      // Composing state is reset only when suggestions are on.
      if (keyboard.hasSuggestions()) {
          keyboard.resetComposing();
      }
  }

  @Override
  public final void onHideCandidates() {
      // Hiding candidates re-runs setHandWritingShown(true), which can switch between docked and
      // full-screen mode.
      setHandWritingShown(true);
  }

  @Override
  public final void onUpdateComposing(CharSequence text) {
  }


  /**
   * When enabled, the text is looked up with queryCandidates(text, 0) and the values of every
   * returned entry are joined and committed; e.g. entries with values "A" and "B" commit "AB". An
   * empty result commits the original text, and backquote or apostrophe skip the lookup. When
   * disabled, the text is committed unchanged.
   */
  private void commitWithConversion(InputConnection ic_, boolean enable, String text) {
      if (enable) {
          String output = "";
          if (text.equals("`") || text.equals("'"))
              output = text;
          else {
              if (converter == null)
                  converter = new CandidateManager(keyboard.getApplicationContext());
              LinkedList<KeyEntry> candidate_entries = new LinkedList<KeyEntry>();
              candidate_entries.addAll(converter.queryCandidates(text, 0));
              if (candidate_entries.size() > 0) {
                  for (int i = 0; i < candidate_entries.size(); ++i)
                      output += candidate_entries.get(i).getValue().toString();
              }
              if (output == "")
                  output = text;
          }
          if (output != "")
              ic_.commitText(output, 1);
          else
              ic_.commitText(text, 1);
      } else {
          ic_.commitText(text, 1);
      }
  }


  /**
   * Looks up exact matches for the word and shows their values as suggestions; returns early when
   * there is no connection or the word is empty.
   */
  private void showCandidates(CharSequence word) {
      if (keyboard.getCurrentInputConnection() == null) {
          return;
      }
      if (word == null || word.length() == 0)
          return; // Nothing to show
      if (converter == null) {
          converter = new CandidateManager(keyboard);
      }
      String output = word.toString();
      LinkedList<KeyEntry> candidate_entries = new LinkedList<KeyEntry>();
      candidate_entries.addAll(converter.queryExact(output));

      List<CharSequence> candidates = new ArrayList<CharSequence>();
      for (int i = 0; i < candidate_entries.size(); ++i)
          candidates.add(candidate_entries.get(i).getValue());

      keyboard.setSuggestions(candidates, false, false, false);
      keyboard.setCandidatesViewShown(true);

      if (handwritingWindow != null) {
          handwritingWindow.setStrokeVisible(true);
          // Fewer than two matches hide the strokes and clear both lastWords slots, which stops
          // onKeyText from saving a pair.
          if (candidates.size() < 2) {
              handwritingWindow.setStrokeVisible(false);
              lastWords[0] = lastWords[1] = "";
          }
      }
  }
    @Override
    public final String switchToEnglishKeyboard(String oldKeyboardCode) {
        String oldCode = AnySoftKeyboard.getKeyboard().getKeyboardId();

        EditorInfo attribute = keyboard.getCurrentInputEditorInfo();
        boolean isGetEngCode = false;
        String keyboardCode = null;
        for (KeyboardAddOn availableKeyboard : AnySoftKeyboard.getKeyboardManager()
                .getEnabledKeyboards()) {
            if (availableKeyboard.getName().equals(
                    keyboard.getString(R.string.eng_keyboard))) {
                keyboardCode = availableKeyboard.getId();
                isGetEngCode = true;
                break;
            }
        }
        if (isGetEngCode) {
            if (handwritingWindow != null && handwritingWindow.isShowing()) {
                handwritingWindow.dismiss();
            }
            if (fullScreenWindow != null && fullScreenWindow.isShowing()) {
                fullScreenWindow.dismiss();
            }
            AnySoftKeyboard.getKeyboardManager().selectKeyboard(attribute, keyboardCode);
        }
        return oldCode;
    }
}
