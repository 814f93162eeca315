/*
 * Maps the current keyboard, identified by its name string resource id, to an InputHandler and
 * caches one instance per id in a HashMap. English gets a SuggestionController, simplified Chinese
 * a ChineseInputHandler, the sucheng, cangjie and zhuyin ids each their own PhoneticInputHandler,
 * and handwriting a HandWritingHandler. Any other id yields null and nothing is cached. Preference
 * changes are forwarded to every handler created so far.
 */
package com.teldenix;

import android.content.SharedPreferences;

import com.linpusime_tc.android.teldenix.R;

import java.util.HashMap;
import java.util.Iterator;

public final class HandlerFactory
{
  /**
   * Keyed by keyboard name resource id; an entry is added on the first getHandler call for its id
   * and is never removed.
   */
  private HashMap<Integer, InputHandler> handlers;
  private AnySoftKeyboard keyboard = null;

  public HandlerFactory(AnySoftKeyboard keyboard) {
    this.keyboard = keyboard;
    this.handlers = new HashMap();
  }

  public final InputHandler getHandler() {
    InputHandler handler = null;
    int keyboardId = AnySoftKeyboard.getKeyboard().getKeyboardNameResId();
    switch (keyboardId) {
    	case R.string.eng_keyboard:
            if (this.handlers.containsKey(Integer.valueOf(keyboardId)))
                handler = this.handlers.get(Integer.valueOf(keyboardId));
            else {
                handler = new SuggestionController(keyboard);
                this.handlers.put(Integer.valueOf(keyboardId), handler);
            }
            break;
    case R.string.simp_chinese:
      if (this.handlers.containsKey(Integer.valueOf(keyboardId)))
        handler = this.handlers.get(Integer.valueOf(keyboardId));
      else {
        handler = new ChineseInputHandler(this.keyboard);
        this.handlers.put(Integer.valueOf(keyboardId), handler);
      }
      break;
    // These three ids share a case but are cached under separate keys, so each gets its own
    // handler.
    case R.string.sucheng:
    case R.string.cangjie:
    case R.string.zhuyin:
      if (this.handlers.containsKey(Integer.valueOf(keyboardId)))
        handler = this.handlers.get(Integer.valueOf(keyboardId));
      else {
        handler = new PhoneticInputHandler(this.keyboard);
        this.handlers.put(Integer.valueOf(keyboardId), handler);
      }
      break;
    case R.string.handwriting:
      if (this.handlers.containsKey(Integer.valueOf(keyboardId)))
        handler = this.handlers.get(Integer.valueOf(keyboardId));
      else {
        handler = new HandWritingHandler(this.keyboard);
        this.handlers.put(Integer.valueOf(keyboardId), handler);
      }
      break;
    }

    return handler;
  }

  public final void resetHandler()
  {
    // getHandler may create the handler only for it to be finished here.
    InputHandler handler = getHandler();
    if (handler != null)
      handler.onFinishInput();
  }

  public final void onPreferenceChanged(SharedPreferences preferences, String key)
  {
    // Only handlers already in the map receive the change.
    if ((this.handlers != null) && (this.handlers.size() > 0))
    {
      Iterator iterator = this.handlers.values().iterator();
      while (iterator.hasNext())
        ((InputHandler)iterator.next()).onPreferenceChanged(preferences, key);
    }
  }
}
