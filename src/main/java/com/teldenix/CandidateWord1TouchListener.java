/*
 * Commits greetingText1 into the focused editor on press and recolours its TextView through the
 * gesture. On press the text turns red and one character before the cursor is read. The word is
 * then committed: spaced by appendSpace or surroundWithSpaces when the English check holds, or
 * bare otherwise. Move turns the text blue, and release turns it blue and cancels the keyboard's
 * mainDialog.
 */
package com.teldenix;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

final class CandidateWord1TouchListener implements View.OnTouchListener {

    final AnySoftKeyboard keyboard;
    final TextView textView;

    CandidateWord1TouchListener(AnySoftKeyboard keyboard, TextView tv) {
        this.keyboard = keyboard;
        textView = tv;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        // Any other action changes nothing.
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
                // Requests at most one character with flags 0, so no styling comes back; at the
                // start of the field the result is empty.
                CharSequence charBefore = ic.getTextBeforeCursor(1, 0);
                if(AnySoftKeyboard.isEnglishSystemLanguage()){
                    // If the text before the cursor is a single space or is empty, appendSpace is
                    // used. Any other character, or null, leads to surroundWithSpaces.
                    if(charBefore!=null&&charBefore.length()==1&&charBefore.equals(" ")){
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText1),
                                1
                        );
                    }else if(charBefore!=null&&charBefore.length()==0){
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText1),
                                1
                        );
                    }else
                        ic.commitText(
                                AnySoftKeyboard.surroundWithSpaces(AnySoftKeyboard.greetingText1),
                                1
                        );
                }else{
                    // commitText with 1 leaves the cursor just after the inserted word.
                    ic.commitText(
                            AnySoftKeyboard.greetingText1,
                            1
                    );
                }
                break;

            // getAction() is not masked, so ACTION_CANCEL and multi-touch pointer actions land
            // here; after a cancelled gesture the text stays red and mainDialog is not cancelled.
            default:
                break;
        }
        //返回true
        return true;
    }
}
