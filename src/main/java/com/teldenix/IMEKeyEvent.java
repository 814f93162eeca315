/*
 * KeyEvent that carries extra meta-state bits beside the platform ones. Before API 11 the
 * constructor adds one fixed bit for key codes 97, 98 and 99. getCompatMetaState then merges those
 * bits into the platform meta state, and clearCompatMetaState removes the bit belonging to a given
 * key code.
 */
package com.teldenix;

import android.os.Build;
import android.view.KeyEvent;

public class IMEKeyEvent extends KeyEvent {
    /**
     * On API 11 and later this value is stored but not used by getCompatMetaState.
     */
    private int extraMetaState;

    public IMEKeyEvent(KeyEvent keyEvent, int extraMetaState) {
        super(keyEvent);
        this.extraMetaState = extraMetaState;
        // Before API 11 the extra meta bits for key codes 97-99 are tracked here
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            switch (keyEvent.getKeyCode()) {
                case 97:
                    this.extraMetaState |= 16384;
                    return;
                case 98:
                    this.extraMetaState |= 8192;
                    return;
                case 99:
                    this.extraMetaState |= 1048576;
                    return;
                default:
                    return;
            }
        }
    }

    public final int getCompatMetaState() {
        // From API 11 on, only the platform meta state is returned.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? super.getMetaState() | this.extraMetaState : super.getMetaState();
    }

    public static int clearCompatMetaState(int keyCode, int extraMetaState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (keyCode == 98) {
                // -8193 is the complement of 8192, so only the bit that the constructor sets for
                // key code 98 is cleared and all other bits are kept.
                extraMetaState &= -8193;
            } else if (keyCode == 97) {
                extraMetaState &= -16385;
            } else if (keyCode == 99) {
                extraMetaState &= -1048577;
            }
        }
        return extraMetaState;
    }
}
