/*
 * Declares a keyboard whose candidate strip always stays empty, because isNoCandidates is fixed to
 * true; layout loading comes entirely from AnyKeyboard.
 */
package com.teldenix.keyboards;

import android.content.Context;

/** A European-language keyboard: typed straight into the editor, no input engine behind it. */
public class LanguageKeyboard extends AnyKeyboard {
	public LanguageKeyboard(Context context, KeyboardAddOn addOn) {
		super(context, addOn);
	}

	/** No engine makes candidates for these languages, so the strip shows none. */
	public final boolean isNoCandidates() {
		return true;
	}
}
