/*
 * Handles input-connection work for the AnySoftKeyboard service, which must be passed in as the
 * Context. It types a key with Shift held, runs a two-step copy and forwards the four standard
 * context-menu edit actions. Methods that take a connection fall back to the service's current one
 * when given null.
 */
package com.teldenix.keyboards.views;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.teldenix.AnySoftKeyboard;
import com.linpusime_tc.android.teldenix.AnyApplication;

/**
 * Sends key events and edit actions to the current input connection.
 */
public final class KeyboardInputHelper {
    AnySoftKeyboard keyboard;


    public KeyboardInputHelper(Context context) {
        keyboard = (AnySoftKeyboard) context;
    }

    public final void sendShiftedKey(int keyCode) {
        long eventTime = SystemClock.uptimeMillis();
        InputConnection conn = keyboard.getCurrentInputConnection();
        // Without a connection nothing is sent. The Shift-left down and up events share one down
        // time, and the key's down-up pair is sent between them while Shift is held.
        if (conn != null) {
            conn.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0, 0,
                    0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
            keyboard.sendDownUpKeyEvents(keyCode);
            conn.sendKeyEvent(new KeyEvent(eventTime,
                    SystemClock.uptimeMillis(), KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        }
    }

    public final void handleCopyToggle(InputConnection conn) {

        // The first call only arms the shared AnyApplication.copyPending flag; the second call
        // copies and disarms it.
        if (!AnyApplication.copyPending) {
            AnyApplication.copyPending = true;
        } else {

            if (conn == null){
                conn = this.keyboard.getCurrentInputConnection();
            }
            AnyApplication.copyPending = false;
            conn.performContextMenuAction(android.R.id.copy);
            ExtractedText et = keyboard.getCurrentInputConnection().getExtractedText(
                    new ExtractedTextRequest(), 0);
            if (et != null) {
                // Collapses the selection to its start, so the copied text stays in place but is
                // no longer selected.
                conn.setSelection(et.selectionStart, et.selectionStart);
            }
        }

    }

    public final void performEditAction(InputConnection conn, int editKey) {
        if (conn == null)
            conn = this.keyboard.getCurrentInputConnection();
        // Only selectAll, cut, copy and paste are forwarded; any other id is ignored.
        switch (editKey) {
            case android.R.id.selectAll:
                conn.performContextMenuAction(editKey);
                break;
            case android.R.id.cut:
                conn.performContextMenuAction(editKey);
                break;
            case android.R.id.copy:
                conn.performContextMenuAction(editKey);
                break;
            case android.R.id.paste:
                conn.performContextMenuAction(editKey);
                break;
            default:
                // do nothing
                break;

        }
    }
}
