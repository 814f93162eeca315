/*
 * A bare View that meets the preference and key-detector listener contracts. It draws only what
 * View draws, ignores preference changes and key presses, always reports the keyboard as unshifted
 * and redraws when the keyboard changes.
 */
package com.teldenix.keyboards.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.teldenix.keyboards.KeyboardLayout;

public class SquaredKeyboardView extends View implements SharedPreferences.OnSharedPreferenceChangeListener, KeyDetector.KeyDetectorListener {

	public SquaredKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public final void onKeyboardChanged(KeyboardLayout.Key newKey) {
		// invalidate schedules a fresh onDraw call.
		invalidate();
	}

	@Override
	public final boolean isKeyboardShifted() {
		return false;
	}

	@Override
	public final void onKeyPressedAt(int pressedKeyIndex, KeyDetector detector) {
	}
}
