package com.teldenix;

import android.content.Intent;
import android.view.View;

import com.teldenix.keyboards.views.CandidateGreetActivity;

/**
 * Same flow as the other click listeners, for candidateWord2.
 */
final class CandidateWord2ClickListener implements View.OnClickListener {

    final AnySoftKeyboard keyboard;

    CandidateWord2ClickListener(AnySoftKeyboard AnySoftKeyboard) {
        keyboard = AnySoftKeyboard;
    }

    @Override
    public final void onClick(View view) {
        Intent it2 = new Intent(keyboard.getApplicationContext(), CandidateGreetActivity.class);
        it2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it2.putExtra("key", AnySoftKeyboard.greetingText2);
        // The vibration runs before startActivity, so it comes before the launch request.
        keyboard.vibrator.vibrate(keyboard.vibrateDuration);
        keyboard.getApplicationContext().startActivity(it2);
        keyboard.mainDialog.dismiss();
    }
}
