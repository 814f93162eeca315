package com.teldenix;

import android.content.Intent;
import android.view.View;

import com.teldenix.keyboards.views.CandidateGreetActivity;

final class AnySoftKeyboard$5 implements View.OnClickListener {
	final AnySoftKeyboard gThis;

	AnySoftKeyboard$5(final AnySoftKeyboard anySoftKeyboard) {
		gThis = anySoftKeyboard;
	}
	
	@Override
	public final void onClick(final View view) {
		final Intent intent = new Intent(gThis.getApplicationContext(), CandidateGreetActivity.class);
		intent.setFlags(268435456);
		intent.putExtra("key", AnySoftKeyboard.greetingText6);
		gThis.getApplicationContext().startActivity(intent);
		gThis.vibrator.vibrate(gThis.vibrateDuration);
		gThis.mainDialog.dismiss();
	}
}
