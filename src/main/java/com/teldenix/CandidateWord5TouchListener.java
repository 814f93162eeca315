/*
 * Inserts greetingText5 into the focused editor through the keyboard's current InputConnection.
 * Spacing is chosen from the single character before the cursor: appendSpace after a space or at
 * the start, surroundWithSpaces otherwise, and no added spacing when the English check fails. The
 * shared AnySoftKeyboard supplies the connection and mainDialog, and the word is read from the
 * static field on each press.
 */
package com.teldenix;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

/**
 * A press commits greetingText5, while move and release only recolour. Release also closes
 * mainDialog.
 */
final class CandidateWord5TouchListener implements View.OnTouchListener {

    final AnySoftKeyboard keyboard;
    /**
     * The view whose colour changes, which may differ from the touched view.
     */
    final TextView textView;

    CandidateWord5TouchListener(AnySoftKeyboard keyboard, TextView view) {
        this.keyboard = keyboard;
        textView = view;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        switch (motionevent.getAction()) {
            case MotionEvent.ACTION_UP:
                textView.setTextColor(Color.BLUE);
                keyboard.mainDialog.cancel();
                break;

            case MotionEvent.ACTION_MOVE:
                textView.setTextColor(Color.BLUE);
                break;

            case MotionEvent.ACTION_DOWN:
                textView.setTextColor(Color.RED);
                InputConnection ic = keyboard.getCurrentInputConnection();
                // One character, flags 0: plain text with no styling.
                CharSequence charBefore = ic.getTextBeforeCursor(1, 0);
                // isEnglishSystemLanguage() is checked on every press, so a change takes effect on
                // the next touch.
                if(AnySoftKeyboard.isEnglishSystemLanguage()){
                    // Example: "ok " gives " " and takes this branch, an empty field gives "" and
                    // takes the next one, and "ok" gives "k" and takes the last.
                    if(charBefore!=null&&charBefore.length()==1&&charBefore.equals(" ")){
                        Log.d("Candidate","addOneSpace: "+charBefore.toString().length());
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText5),
                                1
                        );
                    }else if(charBefore!=null&&charBefore.length()==0){
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText5),
                                1
                        );
                    }else{
                        Log.d("Candidate","addTwoSpace: "+(charBefore!=null?charBefore.toString().length():0));
                        ic.commitText(
                                AnySoftKeyboard.surroundWithSpaces(AnySoftKeyboard.greetingText5),
                                1
                        );
                    }
                }else{
                    // Cursor position 1 leaves the cursor after the word.
                    ic.commitText(
                            AnySoftKeyboard.greetingText5,
                            1
                    );
                }
                break;

            default:
                // ACTION_CANCEL and unmasked pointer actions arrive here and change nothing.
                break;
        }
        //返回true
        return true;
    }
}
