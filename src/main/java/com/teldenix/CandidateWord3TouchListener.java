/*
 * Commits greetingText3 into the current editor on press and gives colour feedback on its
 * TextView. The press decides spacing from the one character before the cursor: after a space or
 * at the start of the field appendSpace wraps the word, otherwise surroundWithSpaces does. Without
 * the English check the word goes in bare. Release recolours the text blue and cancels the
 * keyboard's mainDialog.
 */
package com.teldenix;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

/**
 * Touch handler for greetingText3. The word is read from the static field when the view is
 * pressed, not captured at construction.
 */
final class CandidateWord3TouchListener implements View.OnTouchListener {

    final AnySoftKeyboard keyboard;
    final TextView textView;

    CandidateWord3TouchListener(AnySoftKeyboard keyboard, TextView view) {
        this.keyboard = keyboard;
        textView = view;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        // Every branch falls through to return true, so the listener consumes each event it sees.
        switch (motionevent.getAction()) {
            case MotionEvent.ACTION_UP:
                textView.setTextColor(Color.BLUE);
                keyboard.mainDialog.cancel();
                break;

            case MotionEvent.ACTION_MOVE:
                textView.setTextColor(Color.BLUE);
                break;

            case MotionEvent.ACTION_DOWN:
                // Red marks the press until a later move or release sets blue again.
                textView.setTextColor(Color.RED);
                InputConnection ic = keyboard.getCurrentInputConnection();
                CharSequence charBefore = ic.getTextBeforeCursor(1, 0);
                if(AnySoftKeyboard.isEnglishSystemLanguage()){
                    // Example: "hello " gives " " and takes this branch, while "hello" gives "o"
                    // and reaches surroundWithSpaces.
                    if(charBefore!=null&&charBefore.length()==1&&charBefore.equals(" ")){
                        Log.d("Candidate","addOneSpace: "+charBefore.toString().length());
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText3),
                                1
                        );
                    }else if(charBefore!=null&&charBefore.length()==0){
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText3),
                                1
                        );
                    }else{
                        Log.d("Candidate","addTwoSpace: "+(charBefore!=null?charBefore.toString().length():0));
                        ic.commitText(
                                AnySoftKeyboard.surroundWithSpaces(AnySoftKeyboard.greetingText3),
                                1
                        );
                    }
                }else{
                    // Cursor position 1 puts the cursor right after the committed word.
                    ic.commitText(
                            AnySoftKeyboard.greetingText3,
                            1
                    );
                }
                break;

            default:
                // ACTION_CANCEL ends here, so a cancelled gesture keeps the red colour and does
                // not cancel mainDialog.
                break;
        }
        //返回true
        return true;
    }
}
