/*
 * Turns a click on the fifth candidate into a vibration, a CandidateGreetActivity launch carrying
 * the word, and the closing of mainDialog.
 */
package com.teldenix;

import android.content.Intent;
import android.view.View;

import com.teldenix.keyboards.views.CandidateGreetActivity;

/**
 * Launches CandidateGreetActivity with greetingText5 under "key", then dismisses mainDialog.
 */
final class CandidateWord5ClickListener implements View.OnClickListener {

    final AnySoftKeyboard keyboard;

    CandidateWord5ClickListener(AnySoftKeyboard keyboard) {
        this.keyboard = keyboard;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(keyboard.getApplicationContext(), CandidateGreetActivity.class);
        // The application context is not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key", AnySoftKeyboard.greetingText5);
        keyboard.vibrator.vibrate(keyboard.vibrateDuration);
        keyboard.getApplicationContext().startActivity(intent);
        // Dismissed last, after the launch request has been made.
        keyboard.mainDialog.dismiss();
    }
}
