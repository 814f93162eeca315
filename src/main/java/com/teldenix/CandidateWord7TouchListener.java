/*
 * Commits greetingText7 into the focused editor on press, reading the keyboard's current
 * InputConnection. Spacing depends on the single character before the cursor: appendSpace after a
 * space or at the start of the field, surroundWithSpaces after anything else, and none when
 * isEnglishSystemLanguage() is false. Move and release recolour the TextView blue, and release
 * also cancels mainDialog on the shared AnySoftKeyboard.
 */
package com.teldenix;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

/**
 * Handles touches on the view for greetingText7. It returns true for every action, so the gesture
 * is consumed.
 */
final class CandidateWord7TouchListener implements View.OnTouchListener {

    final AnySoftKeyboard keyboard;
    final TextView textView;

    CandidateWord7TouchListener(AnySoftKeyboard keyboard, TextView view) {
        this.keyboard = keyboard;
        textView = view;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        switch (motionevent.getAction()) {
            case MotionEvent.ACTION_UP:
                textView.setTextColor(Color.BLUE);
                // The commit happens on press, so this cancel runs after the word is already in
                // the editor.
                keyboard.mainDialog.cancel();
                break;

            case MotionEvent.ACTION_MOVE:
                textView.setTextColor(Color.BLUE);
                break;

            case MotionEvent.ACTION_DOWN:
                // Red marks the press until a move or release sets blue.
                textView.setTextColor(Color.RED);
                InputConnection ic = keyboard.getCurrentInputConnection();
                // Asks for at most one character, with flags 0 so no styling comes back; the
                // result is empty at the start of the field.
                CharSequence charBefore = ic.getTextBeforeCursor(1, 0);
                if(AnySoftKeyboard.isEnglishSystemLanguage()){
                    // Both length 1 and equality with " " are needed, so a tab or other single
                    // whitespace character falls to surroundWithSpaces.
                    if(charBefore!=null&&charBefore.length()==1&&charBefore.equals(" ")){
                        Log.d("Candidate","addOneSpace: "+charBefore.toString().length());
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText7),
                                1
                        );
                    }else if(charBefore!=null&&charBefore.length()==0){
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText7),
                                1
                        );
                    }else{
                        // Logs 1 after a non-space character and 0 when charBefore is null.
                        Log.d("Candidate","addTwoSpace: "+(charBefore!=null?charBefore.toString().length():0));
                        ic.commitText(
                                AnySoftKeyboard.surroundWithSpaces(AnySoftKeyboard.greetingText7),
                                1
                        );
                    }
                }else{
                    ic.commitText(
                            AnySoftKeyboard.greetingText7,
                            1
                    );
                }
                break;

            default:
                // ACTION_CANCEL lands here, so a cancelled gesture keeps the red colour and
                // mainDialog is not cancelled.
                break;
        }
        //返回true
        return true;
    }
}
