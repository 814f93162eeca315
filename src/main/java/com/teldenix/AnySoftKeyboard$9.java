package com.teldenix;

import android.content.Intent;
import android.view.View;

import com.teldenix.keyboards.views.CandidateGreetActivity;

final class AnySoftKeyboard$9 implements View.OnClickListener {
	final AnySoftKeyboard gThis;

	AnySoftKeyboard$9(final AnySoftKeyboard anySoftKeyboard) {
		gThis = anySoftKeyboard;
	}
	
	@Override
	public final void onClick(final View view) {
		final Intent intent = new Intent(gThis.getApplicationContext(), CandidateGreetActivity.class);
		intent.setFlags(268435456);
		intent.putExtra("key", AnySoftKeyboard.greetingText10);
		gThis.vibrator.vibrate(gThis.vibrateDuration);
		gThis.getApplicationContext().startActivity(intent);
		gThis.mainDialog.dismiss();
	}
}
