/*
 * Handles a click on the fourth candidate by vibrating, launching CandidateGreetActivity and
 * dismissing mainDialog, all through the shared AnySoftKeyboard.
 */
package com.teldenix;

import android.content.Intent;
import android.view.View;

import com.teldenix.keyboards.views.CandidateGreetActivity;

/**
 * Opens CandidateGreetActivity with greetingText4 under "key".
 */
final class CandidateWord4ClickListener implements View.OnClickListener {

    final AnySoftKeyboard keyboard;

    CandidateWord4ClickListener(AnySoftKeyboard keyboard) {
        this.keyboard = keyboard;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(keyboard.getApplicationContext(), CandidateGreetActivity.class);
        // Needed because startActivity is called on the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The word is read at click time, so the extra carries the current greetingText4.
        intent.putExtra("key", AnySoftKeyboard.greetingText4);
        keyboard.vibrator.vibrate(keyboard.vibrateDuration);
        keyboard.getApplicationContext().startActivity(intent);
        keyboard.mainDialog.dismiss();
    }
}
