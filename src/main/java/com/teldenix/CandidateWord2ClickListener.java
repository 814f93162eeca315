package com.teldenix;

import android.content.Intent;
import android.view.View;

import com.teldenix.keyboards.views.CandidateGreetActivity;

/**
 * Same flow as the other click listeners, for greetingText2.
 */
final class CandidateWord2ClickListener implements View.OnClickListener {

    final AnySoftKeyboard keyboard;

    CandidateWord2ClickListener(AnySoftKeyboard keyboard) {
        this.keyboard = keyboard;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(keyboard.getApplicationContext(), CandidateGreetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key", AnySoftKeyboard.greetingText2);
        // The vibration runs before startActivity, so it comes before the launch request.
        keyboard.vibrator.vibrate(keyboard.vibrateDuration);
        keyboard.getApplicationContext().startActivity(intent);
        keyboard.mainDialog.dismiss();
    }
}
