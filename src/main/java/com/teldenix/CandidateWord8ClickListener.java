/*
 * Click handler that opens CandidateGreetActivity with AnySoftKeyboard.greetingText8 under the
 * "key" extra. It then vibrates for the keyboard's configured duration and dismisses the
 * keyboard's main dialog.
 */
package com.teldenix;

import android.content.Intent;
import android.view.View;

import com.teldenix.keyboards.views.CandidateGreetActivity;

final class CandidateWord8ClickListener implements View.OnClickListener {
	final AnySoftKeyboard keyboard;

	CandidateWord8ClickListener(final AnySoftKeyboard anySoftKeyboard) {
		keyboard = anySoftKeyboard;
	}
	
	@Override
	public final void onClick(final View view) {
		final Intent intent = new Intent(keyboard.getApplicationContext(), CandidateGreetActivity.class);
		// The activity is started from the application context, which is not an activity, so it
		// needs a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("key", AnySoftKeyboard.greetingText8);
		keyboard.vibrator.vibrate(keyboard.vibrateDuration);
		keyboard.getApplicationContext().startActivity(intent);
		keyboard.mainDialog.dismiss();
	}
}
