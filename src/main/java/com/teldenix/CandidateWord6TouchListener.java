/*
 * Commits greetingText6 into the current editor when its candidate view is pressed. On press the
 * TextView turns red and one character before the cursor is read. Under the English check, a space
 * before the cursor or an empty field gets appendSpace, and anything else or null gets
 * surroundWithSpaces; otherwise the word is committed bare. Moving recolours the text blue, and
 * release recolours it blue and cancels the keyboard's mainDialog.
 */
package com.teldenix;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

/**
 * Returns true for every action, so the gesture is consumed and an OnClickListener on the same
 * view would not get the click.
 */
final class CandidateWord6TouchListener implements View.OnTouchListener {

    final AnySoftKeyboard keyboard;
    final TextView textView;

    CandidateWord6TouchListener(AnySoftKeyboard keyboard, TextView view) {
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
                CharSequence charBefore = ic.getTextBeforeCursor(1, 0);
                if(AnySoftKeyboard.isEnglishSystemLanguage()){
                    if(charBefore!=null&&charBefore.length()==1&&charBefore.equals(" ")){
                        // The logged length is 1, as this branch requires.
                        Log.d("Candidate","addOneSpace: "+charBefore.toString().length());
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText6),
                                1
                        );
                    }else if(charBefore!=null&&charBefore.length()==0){
                        // This gives the same result as the single-space case: appendSpace is
                        // used.
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText6),
                                1
                        );
                    }else{
                        Log.d("Candidate","addTwoSpace: "+(charBefore!=null?charBefore.toString().length():0));
                        ic.commitText(
                                AnySoftKeyboard.surroundWithSpaces(AnySoftKeyboard.greetingText6),
                                1
                        );
                    }
                }else{
                    // With cursor position 1 the cursor ends after the word.
                    ic.commitText(
                            AnySoftKeyboard.greetingText6,
                            1
                    );
                }
                break;

            default:
                // Reached by ACTION_CANCEL, which leaves the red press colour in place.
                break;
        }
        //返回true
        return true;
    }
}
