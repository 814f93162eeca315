/*
 * Inserts greetingText9 into the current editor when its candidate view is pressed, and recolours
 * its TextView through the gesture. The press turns the text red, reads one character before the
 * cursor and commits the word. The word is spaced by appendSpace or surroundWithSpaces under the
 * English check, or committed bare otherwise. Move sets blue, and release sets blue and cancels
 * the keyboard's mainDialog.
 */
package com.teldenix;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

/**
 * Listener for greetingText9. Its flow matches the other candidate listeners, and only the field
 * it reads differs.
 */
final class CandidateWord9TouchListener implements View.OnTouchListener {

    final AnySoftKeyboard keyboard;
    final TextView textView;

    CandidateWord9TouchListener(AnySoftKeyboard keyboard, TextView view) {
        this.keyboard = keyboard;
        textView = view;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        switch (motionevent.getAction()) {
            // The word was committed on press, so release only recolours and closes the dialog.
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
                // A null result from this call leads to surroundWithSpaces.
                CharSequence charBefore = ic.getTextBeforeCursor(1, 0);
                if(AnySoftKeyboard.isEnglishSystemLanguage()){
                    // Example: "see " gives " " and appendSpace, "see" gives "e" and
                    // surroundWithSpaces, and an empty field gives "" and the next branch.
                    if(charBefore!=null&&charBefore.length()==1&&charBefore.equals(" ")){
                        Log.d("Candidate","addOneSpace: "+charBefore.toString().length());
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText9),
                                1
                        );
                    }else if(charBefore!=null&&charBefore.length()==0){
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText9),
                                1
                        );
                    }else{
                        Log.d("Candidate","addTwoSpace: "+(charBefore!=null?charBefore.toString().length():0));
                        ic.commitText(
                                AnySoftKeyboard.surroundWithSpaces(AnySoftKeyboard.greetingText9),
                                1
                        );
                    }
                }else{
                    // Cursor position 1 leaves the cursor after the word.
                    ic.commitText(
                            AnySoftKeyboard.greetingText9,
                            1
                    );
                }
                break;

            default:
                // ACTION_CANCEL and unmasked pointer actions end here, leaving the colour as it
                // was.
                break;
        }
        //返回true
        return true;
    }
}
