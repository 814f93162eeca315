package com.teldenix;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

/**
 * Touch handler for greetingText4. Colour changes act on the TextView given at construction, not
 * on the touched view.
 */
final class CandidateWord4TouchListener implements View.OnTouchListener {

    final AnySoftKeyboard keyboard;
    final TextView textView;

    CandidateWord4TouchListener(AnySoftKeyboard keyboard, TextView view) {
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
                    // Example: with "ab" before the cursor, charBefore is "b", neither check
                    // matches, and surroundWithSpaces supplies the text. With "a " it is " ", and
                    // appendSpace does.
                    if(charBefore!=null&&charBefore.length()==1&&charBefore.equals(" ")){
                        Log.d("Candidate","addOneSpace: "+charBefore.toString().length());
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText4),
                                1
                        );
                    }else if(charBefore!=null&&charBefore.length()==0){
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText4),
                                1
                        );
                    }else{
                        // The logged length is 1 for a non-space character and 0 when charBefore is
                        // null.
                        Log.d("Candidate","addTwoSpace: "+(charBefore!=null?charBefore.toString().length():0));
                        ic.commitText(
                                AnySoftKeyboard.surroundWithSpaces(AnySoftKeyboard.greetingText4),
                                1
                        );
                    }
                }else{
                    // When isEnglishSystemLanguage() is false, the word is committed unchanged.
                    ic.commitText(
                            AnySoftKeyboard.greetingText4,
                            1
                    );
                }
                break;

            default:
                break;
        }
        //返回true
        return true;
    }
}
