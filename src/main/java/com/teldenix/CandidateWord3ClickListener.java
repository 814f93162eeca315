package com.teldenix;

import android.content.Intent;
import android.view.View;

import com.teldenix.keyboards.views.CandidateGreetActivity;

/**
 * On click, opens CandidateGreetActivity with candidateWord3 as extra "key", then dismisses the
 * dialog.
 */
final class CandidateWord3ClickListener implements View.OnClickListener {

    final AnySoftKeyboard keyboard;

    CandidateWord3ClickListener(AnySoftKeyboard AnySoftKeyboard) {
        keyboard = AnySoftKeyboard;
    }

    @Override
    public final void onClick(View view) {
        Intent it2 = new Intent(keyboard.getApplicationContext(), CandidateGreetActivity.class);
        // This flag is needed because the activity is started from the application context rather
        // than from an Activity.
        it2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it2.putExtra("key", AnySoftKeyboard.greetingText3);
        keyboard.vibrator.vibrate(keyboard.vibrateDuration);
        keyboard.getApplicationContext().startActivity(it2);
        keyboard.mainDialog.dismiss();
    }
}
