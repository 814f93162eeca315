package com.teldenix;

import android.content.Intent;
import android.view.View;

import com.teldenix.keyboards.views.CandidateGreetActivity;

/**
 * A click opens CandidateGreetActivity with candidateWord1 as "key".
 */
final class CandidateWord1ClickListener implements View.OnClickListener {

    final AnySoftKeyboard keyboard;

    CandidateWord1ClickListener(AnySoftKeyboard AnySoftKeyboard) {
        keyboard = AnySoftKeyboard;
    }

    @Override
    public final void onClick(View view) {
        Intent it2 = new Intent(keyboard.getApplicationContext(), CandidateGreetActivity.class);
        it2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it2.putExtra("key", AnySoftKeyboard.candidateWord1);
        keyboard.getApplicationContext().startActivity(it2);
        // Here access$2800 runs after startActivity, while the other click listeners call their
        // access$ method before it.
        AnySoftKeyboard.access$2800(this.keyboard);
        keyboard.mainDialog.dismiss();
    }
}
