/*
 * Adds to the parsed key layout an identity taken from a KeyboardAddOn and the character rules the
 * input service asks about. Name, id, locale and icon all forward to the add-on. Separator and
 * direct-send tests come from fixed strings and Character checks, while word membership depends on
 * the keys actually loaded. Shift lock and split state live here, and setSplit reloads the layout
 * before reshaping the keys in place. translate maps physical letter and digit keys onto this
 * layout's key codes.
 */
package com.teldenix.keyboards;

import android.content.Context;
import android.view.KeyEvent;

import com.linpusime_tc.android.teldenix.R;
import com.teldenix.addons.AddOnLoader;

import java.util.HashSet;

/**
 * A keyboard the service types with: the keys of its layout plus its name, language and state.
 * HardKeyboardTranslator and KeyStateSource (declared in KeyboardLayout) are reached as
 * AnyKeyboard.HardKeyboardTranslator and AnyKeyboard.KeyStateSource.
 */
public class AnyKeyboard extends KeyboardLayout implements KeyboardLayout.HardKeyboardTranslator {
	/**
	 * Mixes ASCII punctuation and whitespace with full-width CJK punctuation, so words end the
	 * same way in both scripts.
	 */
	private static final String DEFAULT_SEPARATORS = " \n\t.,;:!?()[]{}\"，。！？；：、「」";
	/**
	 * The subset that ends a sentence; getSentenceSeparators turns it into a set on each call.
	 */
	private static final String SENTENCE_SEPARATORS = ".!?\n。！？";

	private final KeyboardAddOn addOn;
	private boolean shiftLocked;
	private boolean split;

	/** The keyboards the user enables show the chosen top and bottom row add-ons. */
	public AnyKeyboard(Context context, KeyboardAddOn addOn) {
		// Rows are read inside the super constructor, so the row choices in preferences are fixed
		// when the keyboard is built. Unlisted keyboards pass 0 and get only their own layout.
		super(context, addOn.isListed() ? AddOnLoader.getSelectedLayout(context, AddOnLoader.TOP_ROW, R.string.settings_key_ext_kbd_top_row_key) : 0,
				addOn.getLayoutResId(),
				addOn.isListed() ? AddOnLoader.getSelectedLayout(context, AddOnLoader.BOTTOM_ROW, R.string.settings_key_ext_kbd_bottom_row_key) : 0);
		this.addOn = addOn;
	}

	public final String getKeyboardName() {
		// Resolved through this keyboard's context on each call, so it follows that context's
		// configuration.
		return context.getString(addOn.getNameResId());
	}

	public final int getKeyboardNameResId() {
		return addOn.getNameResId();
	}

	public final String getKeyboardId() {
		return addOn.getId();
	}

	public final String getLocale() {
		return addOn.getLocale();
	}

	public final String getEncoding() {
		return "Unicode";
	}

	public final Context getKeyboardContext() {
		return context;
	}

	public final int getKeyboardIconResId() {
		return addOn.getIconResId();
	}

	public final int getDefaultHeight() {
		return getRowHeight();
	}

	public final String getLayoutName() {
		return addOn.getId();
	}

	public final String getDictionaryName() {
		return addOn.getLocale();
	}

	public HashSet<Character> getSentenceSeparators() {
		// A new set every call, so a caller may change it without affecting other callers.
		HashSet<Character> set = new HashSet<>();
		for (char c : SENTENCE_SEPARATORS.toCharArray()) {
			set.add(c);
		}
		return set;
	}

	public boolean isSeparator(char c) {
		return isDefaultSeparator(c);
	}

	public static boolean isDefaultSeparator(char c) {
		return DEFAULT_SEPARATORS.indexOf(c) >= 0;
	}

	/** Digits never join pending text; they go straight to the editor. */
	public boolean shouldSendDirectly(char c) {
		return shouldSendDirectlyByDefault(c);
	}

	public static boolean shouldSendDirectlyByDefault(char c) {
		return Character.isDigit(c);
	}

	/** A character of a word typed on this keyboard: a letter or apostrophe one of its keys types. */
	public boolean acceptsChar(char c) {
		// Both tests must hold. A digit is rejected even when a key types it, and so is a letter
		// that no key of the loaded layout has.
		return (Character.isLetter(c) || c == '\'') && findKey(c) != null;
	}

	public boolean isInputChar(char c) {
		return acceptsChar(c);
	}

	/** The first key whose code is c, ignoring case, or null. */
	public final Key findKey(int c) {
		// Only each key's first code counts. Keys are scanned in layout order, top row first, so
		// when several keys share a letter the earliest one is returned.
		for (Key key : keys) {
			if (Character.toLowerCase(key.codes[0]) == Character.toLowerCase(c)) {
				return key;
			}
		}
		return null;
	}

	public final boolean isShiftLocked() {
		return shiftLocked;
	}

	/** Returns true when the lock state changed. */
	public final boolean setShiftLocked(boolean locked) {
		// Compared before assigning, so the result reports whether this call changed anything.
		boolean changed = shiftLocked != locked;
		shiftLocked = locked;
		return changed;
	}

	/** Split moves the keys of each half outwards, leaving a fifth of the width free in the middle. */
	public final void setSplit(boolean split) {
		// Without this guard, a repeated call would reload the layout and redo the shrink for
		// nothing.
		if (this.split == split) {
			return;
		}
		this.split = split;
		// Turning split off ends after this reload, which restores the plain geometry at the
		// current width.
		int width = getMinWidth();
		load(width);
		if (split) {
			for (Key key : keys) {
				// Each key goes to the half its centre lies in. With width 1000, a key at x=600 of
				// width 100 has centre 650 > 500, so it moves to 480+200=680 with width 80. A key
				// at x=0 stays at 0 with width 80. The halves span 0–400 and 600–1000, leaving a
				// 200-pixel gap.
				boolean right = key.x + key.width / 2 > width / 2;
				key.x = key.x * 4 / 5 + (right ? width / 5 : 0);
				key.width = key.width * 4 / 5;
			}
		}
	}

	/** Letter and digit keys map to the key of this keyboard that types that character. */
	@Override
	public void translate(KeyStateSource state) {
		int keyCode = state.getKeyCode();
		char c;
		// Android's letter and digit key codes are contiguous, so the offset from KEYCODE_A or
		// KEYCODE_0 gives the character; KEYCODE_C yields 'c'.
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
			c = (char) ('a' + keyCode - KeyEvent.KEYCODE_A);
		} else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			c = (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
		} else {
			// Any other key keeps its original key code.
			return;
		}
		Key key = findKey(c);
		if (key != null) {
			int code = key.codes[0];
			// When no key types the character, the state is left unchanged. Shift upper-cases the
			// key's code, which leaves non-letter codes as they are.
			state.setKeyCode(state.isShiftPressed() ? Character.toUpperCase(code) : code);
		}
	}
}
