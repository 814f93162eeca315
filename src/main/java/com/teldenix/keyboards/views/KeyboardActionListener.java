package com.teldenix.keyboards.views;

import com.teldenix.keyboards.KeyboardLayout;

/**
 * Callbacks for key and text input, press and release, multi-tap bounds, swipe, flick and pinch
 * gestures, cancellation, and deleting a given number of characters.
 */
public interface KeyboardActionListener {
   void onMultiTapStarted();

   void onMultiTapEnded();

   void onText(CharSequence text);

   void onKey(int primaryCode, KeyboardLayout.Key key, int index, int[] codes, boolean fromUi);

   void onPress(int code);

   void onRelease(int code);

   void onFlick();

   void onCancel();

   void onSwipeRight();

   void onSwipeLeft();

   void onSwipeDown();

   void onSwipeUp();

   void onPinch();

   void onSwipeStarted();

   void deleteLastCharacters(int count);
}
