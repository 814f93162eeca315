/*
 * Read-only view of the keyboard's preferences. Boolean getters switch features such as
 * prediction, auto-complete, key repeat, fuzzy pinyin and memory on or off. Int getters give the
 * key codes bound to four swipe directions and pinch, plus a feedback code. It has no setters, so
 * implementers decide where values come from.
 */
package com.teldenix;

public abstract interface KeyboardSettings
{
    public abstract boolean isPredictionSettingOn();

    public abstract boolean isAutoCompleteOn();

    public abstract boolean useVolumeKeysForCursor();

    public abstract boolean useCameraKeysForBackspace();

    public abstract boolean isKeyRepeatAllowed();

    public abstract boolean isShiftBackspaceDeletesWord();

    public abstract int getSwipeRightKeyCode();

    public abstract int getSwipeLeftKeyCode();

    public abstract int getSwipeUpKeyCode();

    public abstract int getSwipeDownKeyCode();

    public abstract int getPinchKeyCode();

    public abstract String getCustomKeyText();

    public abstract boolean isSuggestionsEnabled();

    public abstract boolean isDirectTextDrawing();

    public abstract boolean isTutorialShown();

    public abstract int getFeedbackCode();

    public abstract boolean isFuzzyPinyinEnabled();

    public abstract boolean isMemoryEnabled();
}
