package com.teldenix;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

/**
 * Touch handler for greetingText10. Each press commits the word to the current editor.
 */
final class CandidateWord10TouchListener implements View.OnTouchListener {

    final AnySoftKeyboard keyboard;
    final TextView textView;

    CandidateWord10TouchListener(AnySoftKeyboard keyboard, TextView view) {
        this.keyboard = keyboard;
        textView = view;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        // ACTION_DOWN commits the word, ACTION_UP closes the dialog, and ACTION_MOVE recolours the
        // text.
        switch (motionevent.getAction()) {
            case MotionEvent.ACTION_UP:
                textView.setTextColor(Color.BLUE);
                keyboard.mainDialog.cancel();
                break;

            case MotionEvent.ACTION_MOVE:
                textView.setTextColor(Color.BLUE);
                break;

            case MotionEvent.ACTION_DOWN:
                // 0xFFFF0000 is opaque red, used as the press highlight.
                textView.setTextColor(Color.RED);
                InputConnection ic = keyboard.getCurrentInputConnection();
                CharSequence charBefore = ic.getTextBeforeCursor(1, 0);
                if(AnySoftKeyboard.isEnglishSystemLanguage()){
                    // Example: "hi " gives " " and appendSpace, "hi" gives "i" and
                    // surroundWithSpaces, and an empty field gives "" and appendSpace.
                    if(charBefore!=null&&charBefore.length()==1&&charBefore.equals(" ")){
                        Log.d("Candidate","addOneSpace: "+charBefore.toString().length());
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText10),
                                1
                        );
                    }else if(charBefore!=null&&charBefore.length()==0){
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText10),
                                1
                        );
                    }else{
                        Log.d("Candidate","addTwoSpace: "+(charBefore!=null?charBefore.toString().length():0));
                        ic.commitText(
                                AnySoftKeyboard.surroundWithSpaces(AnySoftKeyboard.greetingText10),
                                1
                        );
                    }
                }else{
                    // When isEnglishSystemLanguage() is false, the word goes in unchanged with the
                    // cursor placed after it.
                    ic.commitText(
                            AnySoftKeyboard.greetingText10,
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
