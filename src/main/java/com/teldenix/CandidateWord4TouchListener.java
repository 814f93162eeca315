package com.teldenix;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

/**
 * Touch handler for candidateWord4. Colour changes act on the TextView given at construction, not
 * on the touched view.
 */
final class CandidateWord4TouchListener implements View.OnTouchListener {

    final AnySoftKeyboard keyboard;
    final TextView textView;

    CandidateWord4TouchListener(AnySoftKeyboard AnySoftKeyboard, TextView view) {
        keyboard = AnySoftKeyboard;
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
                InputConnection icut= keyboard.getCurrentInputConnection();
                CharSequence sceut = icut.getTextBeforeCursor(1, 0);
                if(AnySoftKeyboard.isEnglishSystemLanguage()){
                    // Example: with "ab" before the cursor, sceut is "b", neither check matches,
                    // and surroundWithSpaces supplies the text. With "a " it is " ", and
                    // appendSpace does.
                    if(sceut!=null&&sceut.length()==1&&sceut.equals(" ")){
                        Log.d("Candidate","addOneSpace: "+sceut.toString().length());
                        icut.commitText(
                                (AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText4)),
                                1
                        );
                    }else if(sceut!=null&&sceut.length()==0){
                        icut.commitText(
                                (AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText4)),
                                1
                        );
                    }else{
                        // The logged length is 1 for a non-space character and 0 when sceut is
                        // null.
                        Log.d("Candidate","addTwoSpace: "+(sceut!=null?sceut.toString().length():0));
                        icut.commitText(
                                (AnySoftKeyboard.surroundWithSpaces(AnySoftKeyboard.greetingText4)),
                                1
                        );
                    }
                }else{
                    // When isEnglishSystemLanguage() is false, the word is committed unchanged.
                    icut.commitText(
                            (AnySoftKeyboard.greetingText4),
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
