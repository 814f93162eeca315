/*
 * Turns a click on the third candidate into a launch of CandidateGreetActivity, using state held
 * by the shared AnySoftKeyboard: its application context, vibrator, vibrateDuration and
 * mainDialog.
 */
package com.teldenix;

import android.content.Intent;
import android.view.View;

import com.teldenix.keyboards.views.CandidateGreetActivity;

/**
 * On click, opens CandidateGreetActivity with greetingText3 as extra "key", then dismisses the
 * dialog.
 */
final class CandidateWord3ClickListener implements View.OnClickListener {

    final AnySoftKeyboard keyboard;

    CandidateWord3ClickListener(AnySoftKeyboard keyboard) {
        this.keyboard = keyboard;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(keyboard.getApplicationContext(), CandidateGreetActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key", AnySoftKeyboard.greetingText3);
        keyboard.vibrator.vibrate(keyboard.vibrateDuration);
        keyboard.getApplicationContext().startActivity(intent);
        keyboard.mainDialog.dismiss();
    }
}
