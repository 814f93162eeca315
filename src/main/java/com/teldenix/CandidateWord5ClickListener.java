package com.teldenix;

import android.content.Intent;
import android.view.View;

import com.teldenix.keyboards.views.CandidateGreetActivity;

/**
 * Launches CandidateGreetActivity with candidateWord5 under "key", then dismisses mainDialog.
 */
final class CandidateWord5ClickListener implements View.OnClickListener {

    final AnySoftKeyboard keyboard;

    CandidateWord5ClickListener(AnySoftKeyboard AnySoftKeyboard) {
        keyboard = AnySoftKeyboard;
    }

    @Override
    public final void onClick(View view) {
        Intent it2 = new Intent(keyboard.getApplicationContext(), CandidateGreetActivity.class);
        // Without FLAG_ACTIVITY_NEW_TASK, starting an activity from a non-Activity context throws.
        it2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it2.putExtra("key", AnySoftKeyboard.greetingText5);
        keyboard.vibrator.vibrate(keyboard.vibrateDuration);
        keyboard.getApplicationContext().startActivity(it2);
        keyboard.mainDialog.dismiss();
    }
}
