package com.teldenix.keyboards.views;

import com.teldenix.keyboards.KeyboardLayout;

/**
 * Receives key, text, gesture and editing-key events. An implementer must provide every method,
 * since none has a default body.
 */
public interface KeyboardActionListener {
   void onPressStart();

   void onPressEnd();

   void onText(CharSequence text);

   void onKey(int primaryCode, KeyboardLayout.Key key, int index, int[] codes, boolean fromUi);

   void onRepeat(int code);

   void onSwipe(int code);

   void onFlick();

   void onCancel();

   void onShift();

   void onSpace();

   void onDelete();

   void onEnter();

   void onSymbols();

   void onEmojiToggle();
}
