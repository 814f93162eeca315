/*
 * Holds the key code and meta state of the latest key event for the keyboard's KeyStateSource
 * queries. update loads a new event and clears the override flag, setKeyCode substitutes a code
 * and sets that flag, and the Alt and Shift queries read the stored meta state.
 */
package com.teldenix.keyboards.modifier;

import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;

import com.teldenix.keyboards.AnyKeyboard;

public final class MetaKeyState implements AnyKeyboard.KeyStateSource {

    private final int altMask;
    private final int shiftMask;
    private int keyCode = 0;
    private long metaState;
    private boolean overridden = false;

    {
        // Locked states count as pressed: Alt is reported for ON or LOCKED, and Shift for SHIFT_ON
        // or CAP_LOCKED.
        altMask = MetaKeyKeyListener.META_ALT_ON | MetaKeyKeyListener.META_ALT_LOCKED;
        shiftMask = MetaKeyKeyListener.META_SHIFT_ON | MetaKeyKeyListener.META_CAP_LOCKED;
    }

    public MetaKeyState() {
    }

    public final void update(KeyEvent keyevent, long metaState) {
        overridden = false;
        keyCode = keyevent.getKeyCode();
        this.metaState = metaState;
    }

    @Override
    public final int getKeyCode() {
        return keyCode;
    }

    @Override
    public final boolean isAltPressed() {
        return (altMask & MetaKeyKeyListener.getMetaState(metaState)) != 0;
    }

    @Override
    public final boolean isShiftPressed() {
        return (shiftMask & MetaKeyKeyListener.getMetaState(metaState)) != 0;
    }

    @Override
    public final void setKeyCode(int keyCodeInt) {
        overridden = true;
        keyCode = keyCodeInt;
    }

    public final boolean isOverridden() {
        return overridden;
    }
}
