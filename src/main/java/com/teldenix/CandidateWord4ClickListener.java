package com.teldenix;

import android.content.Intent;
import android.view.View;

import com.teldenix.keyboards.views.CandidateGreetActivity;

/**
 * Opens CandidateGreetActivity with candidateWord4 under "key".
 */
final class CandidateWord4ClickListener implements View.OnClickListener {

    final AnySoftKeyboard keyboard;

    CandidateWord4ClickListener(AnySoftKeyboard AnySoftKeyboard) {
        keyboard = AnySoftKeyboard;
    }

    @Override
    public final void onClick(View view) {
        Intent it2 = new Intent(keyboard.getApplicationContext(), CandidateGreetActivity.class);
        it2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The word is read from the static field at click time.
        it2.putExtra("key", AnySoftKeyboard.greetingText4);
        keyboard.vibrator.vibrate(keyboard.vibrateDuration);
        keyboard.getApplicationContext().startActivity(it2);
        // Unlike cancel, dismiss does not run a cancel listener.
        keyboard.mainDialog.dismiss();
    }
}
