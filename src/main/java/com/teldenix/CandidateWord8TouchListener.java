package com.teldenix;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

/**
 * Touch handler for candidateWord8. The text is committed on press, before the dialog closes on
 * release.
 */
final class CandidateWord8TouchListener implements View.OnTouchListener {

    final AnySoftKeyboard keyboard;
    final TextView textView;

    CandidateWord8TouchListener(AnySoftKeyboard AnySoftKeyboard, TextView view) {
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
                // The text is red while pressed, and move or release sets it back to blue.
                textView.setTextColor(Color.RED);
                InputConnection icut= keyboard.getCurrentInputConnection();
                CharSequence sceut = icut.getTextBeforeCursor(1, 0);
                if(AnySoftKeyboard.isEnglishSystemLanguage()){
                    // After a space or at the start of the field, appendSpace is used. After any
                    // other character, or when the editor returns null, surroundWithSpaces is used.
                    if(sceut!=null&&sceut.length()==1&&sceut.equals(" ")){
                        Log.d("Candidate","addOneSpace: "+sceut.toString().length());
                        icut.commitText(
                                (AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText8)),
                                1
                        );
                    }else if(sceut!=null&&sceut.length()==0){
                        icut.commitText(
                                (AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText8)),
                                1
                        );
                    }else{
                        Log.d("Candidate","addTwoSpace: "+(sceut!=null?sceut.toString().length():0));
                        icut.commitText(
                                (AnySoftKeyboard.surroundWithSpaces(AnySoftKeyboard.greetingText8)),
                                1
                        );
                    }
                }else{
                    // This is a plain commit of the word when isEnglishSystemLanguage() is false.
                    icut.commitText(
                            (AnySoftKeyboard.greetingText8),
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
