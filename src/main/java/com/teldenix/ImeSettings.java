/*
 * Holds a snapshot of the keyboard preferences in fields and answers the KeyboardSettings getters
 * from that snapshot, so reading a setting needs no preference lookup. load fills every field at
 * once, first from the constructor and again whenever it is called with new preferences. The
 * getters return the last loaded values until load runs again. Boolean settings use getBoolean
 * with a default, while key codes and the feedback code are stored as strings and parsed to int.
 */
package com.teldenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The keyboard's settings, read from the default shared preferences. The service reloads them on
 * every preference change; the defaults are those of res/xml/ime_defaults.xml.
 */
public class ImeSettings implements KeyboardSettings {
    private boolean predictionOn;
    private boolean autoCompleteOn;
    private boolean volumeKeysForCursor;
    private boolean cameraKeysForBackspace;
    private boolean keyRepeatAllowed;
    private boolean shiftBackspaceDeletesWord;
    private int swipeRightKeyCode;
    private int swipeLeftKeyCode;
    private int swipeUpKeyCode;
    private int swipeDownKeyCode;
    private int pinchKeyCode;
    private String customKeyText;
    private boolean suggestionsEnabled;
    private boolean directTextDrawing;
    private boolean tutorialShown;
    private int feedbackCode;
    private boolean fuzzyPinyinEnabled;
    private boolean memoryEnabled;

    /**
     * Reads the settings at once, so the instance can be used as soon as it is built.
     */
    public ImeSettings(Context context) {
        load(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /** Key codes are stored as strings (list preferences), so a non-numeric value throws. */
    public void load(SharedPreferences prefs) {
        predictionOn = prefs.getBoolean("prediction_on", true);
        autoCompleteOn = prefs.getBoolean("auto_complete", true);
        volumeKeysForCursor = prefs.getBoolean("use_volume_key_for_left_right", false);
        cameraKeysForBackspace = prefs.getBoolean("use_camera_key_for_backspace", false);
        keyRepeatAllowed = prefs.getBoolean("use_keyrepeat", true);
        shiftBackspaceDeletesWord = prefs.getBoolean("shift_backspace_deletes_word", false);
        // A missing key yields the default string, which always parses. Only a stored value can
        // fail.
        swipeRightKeyCode = Integer.parseInt(prefs.getString("swipe_right_action", "-1"));
        swipeLeftKeyCode = Integer.parseInt(prefs.getString("swipe_left_action", "32"));
        swipeUpKeyCode = Integer.parseInt(prefs.getString("swipe_up_action", "10"));
        swipeDownKeyCode = Integer.parseInt(prefs.getString("swipe_down_action", "0"));
        pinchKeyCode = Integer.parseInt(prefs.getString("pinch_gesture_action", "-2"));
        // Kept as stored, with no parsing or check.
        customKeyText = prefs.getString("custom_key_text", ".com");
        suggestionsEnabled = prefs.getBoolean("candidates_on", true);
        directTextDrawing = prefs.getBoolean("direct_text_drawing", false);
        // The default is true, so a fresh install with no stored value reports the tutorial as
        // already shown.
        tutorialShown = prefs.getBoolean("tutorial_shown", true);
        // Parsed like the key codes, so a non-numeric stored value throws here as well.
        feedbackCode = Integer.parseInt(prefs.getString("feedback_code", "1"));
        fuzzyPinyinEnabled = prefs.getBoolean("fuzzy_pinyin", false);
        // isMemoryEnabled follows the "autolearn" key.
        memoryEnabled = prefs.getBoolean("autolearn", true);
    }

    @Override
    public boolean isPredictionSettingOn() {
        return predictionOn;
    }

    @Override
    public boolean isAutoCompleteOn() {
        return autoCompleteOn;
    }

    @Override
    public boolean useVolumeKeysForCursor() {
        return volumeKeysForCursor;
    }

    @Override
    public boolean useCameraKeysForBackspace() {
        return cameraKeysForBackspace;
    }

    @Override
    public boolean isKeyRepeatAllowed() {
        return keyRepeatAllowed;
    }

    @Override
    public boolean isShiftBackspaceDeletesWord() {
        return shiftBackspaceDeletesWord;
    }

    @Override
    public int getSwipeRightKeyCode() {
        return swipeRightKeyCode;
    }

    @Override
    public int getSwipeLeftKeyCode() {
        return swipeLeftKeyCode;
    }

    @Override
    public int getSwipeUpKeyCode() {
        return swipeUpKeyCode;
    }

    @Override
    public int getSwipeDownKeyCode() {
        return swipeDownKeyCode;
    }

    @Override
    public int getPinchKeyCode() {
        return pinchKeyCode;
    }

    @Override
    public String getCustomKeyText() {
        return customKeyText;
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return suggestionsEnabled;
    }

    @Override
    public boolean isDirectTextDrawing() {
        return directTextDrawing;
    }

    @Override
    public boolean isTutorialShown() {
        return tutorialShown;
    }

    @Override
    public int getFeedbackCode() {
        return feedbackCode;
    }

    @Override
    public boolean isFuzzyPinyinEnabled() {
        return fuzzyPinyinEnabled;
    }

    @Override
    public boolean isMemoryEnabled() {
        return memoryEnabled;
    }
}
