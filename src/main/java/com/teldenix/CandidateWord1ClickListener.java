package com.teldenix;

import android.content.Intent;
import android.view.View;

import com.teldenix.keyboards.views.CandidateGreetActivity;

/**
 * A click opens CandidateGreetActivity with greetingText1 as "key".
 */
final class CandidateWord1ClickListener implements View.OnClickListener {

    final AnySoftKeyboard keyboard;

    CandidateWord1ClickListener(AnySoftKeyboard keyboard) {
        this.keyboard = keyboard;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(keyboard.getApplicationContext(), CandidateGreetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key", AnySoftKeyboard.greetingText1);
        keyboard.getApplicationContext().startActivity(intent);
        // Here the vibration runs after startActivity, while the other click listeners vibrate
        // before it.
        keyboard.vibrator.vibrate(keyboard.vibrateDuration);
        keyboard.mainDialog.dismiss();
    }
}
