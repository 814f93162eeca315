/*
 * Inserts greetingText2 into the focused editor when its candidate view is pressed. ACTION_DOWN
 * paints the TextView red and commits the word, choosing appendSpace or surroundWithSpaces from
 * the character before the cursor when isEnglishSystemLanguage() holds. ACTION_MOVE and ACTION_UP
 * paint it blue, and ACTION_UP also cancels mainDialog on the shared AnySoftKeyboard.
 */
package com.teldenix;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

/**
 * Same flow as the other candidate listeners, here for greetingText2. Every event returns true,
 * so the whole gesture stays with this listener.
 */
final class CandidateWord2TouchListener implements View.OnTouchListener {

    final AnySoftKeyboard keyboard;
    /**
     * The view recoloured on each event, which need not be the view passed to onTouch.
     */
    final TextView textView;

    CandidateWord2TouchListener(AnySoftKeyboard keyboard, TextView view) {
        this.keyboard = keyboard;
        textView = view;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        switch (motionevent.getAction()) {
            case MotionEvent.ACTION_UP:
                textView.setTextColor(Color.BLUE);
                // The word is already committed by this point, so the release only closes the
                // dialog.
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
                    // getTextBeforeCursor may return null. A null result skips both checks and
                    // gets surroundWithSpaces.
                    if(charBefore!=null&&charBefore.length()==1&&charBefore.equals(" ")){
                        // Logs 1 here, since this branch requires length 1.
                        Log.d("Candidate","addOneSpace: "+charBefore.toString().length());
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText2),
                                1
                        );
                    }else if(charBefore!=null&&charBefore.length()==0){
                        ic.commitText(
                                AnySoftKeyboard.appendSpace(AnySoftKeyboard.greetingText2),
                                1
                        );
                    }else{
                        // Logs 1 for a non-space character and 0 when charBefore is null.
                        Log.d("Candidate","addTwoSpace: "+(charBefore!=null?charBefore.toString().length():0));
                        ic.commitText(
                                AnySoftKeyboard.surroundWithSpaces(AnySoftKeyboard.greetingText2),
                                1
                        );
                    }
                }else{
                    ic.commitText(
                            AnySoftKeyboard.greetingText2,
                            1
                    );
                }
                break;

            default:
                // Unmasked actions such as ACTION_CANCEL end here and leave the red colour from
                // the press in place.
                break;
        }
        //返回true
        return true;
    }
}
