/*
 * Tracks one modifier key through three calls made in order: press, any other key presses,
 * release.
 */
package com.teldenix.util;

/**
 * State of an on-screen modifier key (shift, control). It becomes active when another key is
 * pressed while the modifier is held, i.e. the modifier is used as a chord, and stays active until
 * the modifier is released.
 */
public class StateLatch {
    private boolean pressed;
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void onPress() {
        pressed = true;
        // A new press starts inactive, so a plain tap of the modifier never becomes active: press
        // then release leaves it false, while press, another key, release is active only in
        // between.
        active = false;
    }

    public void onOtherKeyPressed() {
        if (pressed) {
            active = true;
        }
    }

    public void onRelease() {
        pressed = false;
        active = false;
    }
}
