package com.teldenix;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

/**
 * Handles touches on the view for candidateWord7. It returns true for every action, so the gesture
 * is consumed.
 */
final class CandidateWord7TouchListener implements View.OnTouchListener {

    final AnySoftKeyboard keyboard;
    final TextView textView;

    CandidateWord7TouchListener(AnySoftKeyboard AnySoftKeyboard, TextView view) {
        keyboard = AnySoftKeyboard;
        textView = view;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        switch (motionevent.getAction()) {
            // The dialog is cancelled rather than dismissed, so a cancel listener set on it runs.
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
                    // Both length 1 and equality with " " are needed, so a tab or other single
                    // whitespace character falls to surroundWithSpaces.
                    if(sceut!=null&&sceut.length()==1&&sceut.equals(" ")){
                        Log.d("Candidate","addOneSpace: "+sceut.toString().length());
                        icut.commitText(
                                (AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText7)),
                                1
                        );
                    }else if(sceut!=null&&sceut.length()==0){
                        icut.commitText(
                                (AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText7)),
                                1
                        );
                    }else{
                        // This log line does not affect what gets committed.
                        Log.d("Candidate","addTwoSpace: "+(sceut!=null?sceut.toString().length():0));
                        icut.commitText(
                                (AnySoftKeyboard.surroundWithSpaces(AnySoftKeyboard.greetingText7)),
                                1
                        );
                    }
                }else{
                    icut.commitText(
                            (AnySoftKeyboard.greetingText7),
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
