/*
 * Decides pending input by fixed ASCII tests rather than by the keys of the layout, so only
 * lower-case a–z and the apostrophe count, and a syllable must begin with a letter.
 */
package com.teldenix.keyboards;

import android.content.Context;

/** A pinyin keyboard: latin letters spell syllables, the apostrophe splits them. */
public class InputKeyboard extends AnyKeyboard {
	public InputKeyboard(Context context, KeyboardAddOn addOn) {
		super(context, addOn);
	}

	@Override
	public final boolean isInputChar(char c) {
		return isInputStartChar(c) || c == '\'';
	}

	public static boolean isInputStartChar(char c) {
		return c >= 'a' && c <= 'z';
	}
}
