/*
 * Callbacks that a keyboard-specific input handler receives: key and text input, editor connection
 * lifecycle, composing, candidate and handwriting window control, and preference changes.
 * HandlerFactory picks the implementation for the current keyboard.
 */
package com.teldenix;

import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.teldenix.keyboards.KeyboardLayout;

public abstract interface InputHandler
{
  /**
   * primaryCode is a character code; HandWritingHandler casts it to char.
   */
  public abstract void onKey(int primaryCode, KeyboardLayout.Key key, int[] nearByKeyCodes);

  public abstract void onKeyText(int primaryCode, CharSequence text);

  public abstract void onStartInput(EditorInfo info);

  public abstract void onStartConnection(InputConnection connection);

  public abstract void onEndConnection(InputConnection connection);

  public abstract void onFinishInput();

  public abstract void finishComposing();

  public abstract void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart);

  public abstract void onActivated();

  public abstract void onDeactivate();

  public abstract void refreshWindow();

  public abstract void onPreferenceChanged(SharedPreferences preferences, String key);

  public abstract void setHandWritingShown(boolean shown);

  public abstract void hideWindows();

  public abstract void onLeaveInput();

  public abstract boolean isHandWritingEnabled();

  public abstract void commitTextBatch(CharSequence text);

  public abstract void onHideCandidates();

  public abstract void onInputClosed();

  /**
   * Returns a keyboard id; the handwriting implementation returns the one active before switching.
   */
  public abstract String switchToEnglishKeyboard(String oldKeyboardCode);

  public abstract void onUpdateComposing(CharSequence text);
}
