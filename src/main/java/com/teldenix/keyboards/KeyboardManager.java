/*
 * Decides which keyboard is on screen and builds keyboards lazily, caching them by id in made.
 * makeKeyboards rebuilds enabled from preferences, and alphabetIndex points into it for the
 * letters to return to. Mode keyboards are found among the mode entries by the id of their name.
 * Every switch funnels through show, which records current, applies split mode when the context is
 * the service, and hands the keyboard to the input view if one is attached. Alphabet mode simply
 * means that current's id is in enabled, so every other keyboard counts as a mode.
 */
package com.teldenix.keyboards;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.linpusime_tc.android.teldenix.R;
import com.teldenix.AnySoftKeyboard;
import com.teldenix.keyboards.views.AnyKeyboardBaseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the enabled keyboards (the default preferences hold one boolean per KeyboardAddOn id, as
 * the keyboard settings screen writes them), the current one, and the mode keyboards (symbols,
 * emoji, the emotion keyboard as the alternate one), and shows the current one in the input view.
 */
public class KeyboardManager {
	/** Kinds of switch asked for by AnySoftKeyboard.nextKeyboard. */
	public static final class NextKeyboardType {
		/**
		 * PHYSICAL and CYCLE_FORWARD, and ALPHABET while letters show, all reach nextKeyboard's
		 * default branch and move to the next enabled keyboard.
		 */
		public static final int ALPHABET = 0, SYMBOLS = 1, PHYSICAL = 2, CYCLE_FORWARD = 3, CYCLE_BACKWARD = 4,
				CYCLE_INSIDE_MODE = 5, OTHER_MODE = 6;
	}

	private final Context context;
	/**
	 * Keyed by add-on id. Emptied by makeKeyboards(true), and trimmed to the current keyboard by
	 * onLowMemory.
	 */
	private final HashMap<String, AnyKeyboard> made = new HashMap<>();
	private KeyboardAddOn[] enabled;
	private List<KeyboardAddOn> modeKeyboards;
	/**
	 * After makeKeyboards it is always a valid index into enabled.
	 */
	private int alphabetIndex;
	private AnyKeyboard current;
	private AnyKeyboardBaseView inputView;
	/**
	 * Set by toggleAlternateKeyboard; every showAlphabet clears it.
	 */
	public boolean alternateActive;
	/**
	 * True only while makeKeyboards runs.
	 */
	public boolean suspended;

	public KeyboardManager(Context context) {
		this.context = context;
		makeKeyboards(false);
	}

	/** Reads the enabled list again; force also drops the built keyboards (e.g. a new width). */
	public final void makeKeyboards(boolean force) {
		suspended = true;
		// Records whether letters were showing before the lists are rebuilt. With nothing shown
		// yet, as during the constructor, that counts as letters.
		boolean alphabet = current == null || isAlphabetMode();
		// enabled is null on the first call, so there is no previous letters keyboard to keep.
		String currentId = alphabet && enabled != null ? enabled[alphabetIndex].getId() : null;
		if (force) {
			made.clear();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		List<KeyboardAddOn> all = KeyboardLoader.getAllKeyboards(context);
		List<KeyboardAddOn> on = new ArrayList<>();
		for (KeyboardAddOn addOn : all) {
			// With no stored choice, the entry's defaultEnabled applies.
			if (prefs.getBoolean(addOn.getId(), addOn.isDefaultEnabled())) {
				on.add(addOn);
			}
		}
		// Guarantees at least one keyboard, so the modulo in showAlphabet never divides by zero.
		if (on.isEmpty()) {
			on.add(all.get(0));
		}
		enabled = on.toArray(new KeyboardAddOn[0]);
		modeKeyboards = KeyboardLoader.getModeKeyboards(context);
		// The previous letters keyboard keeps its place if it is still enabled, else index 0. With
		// [eng, zhuyin, cangjie] showing zhuyin, disabling eng gives [zhuyin, cangjie] and index
		// 0, still zhuyin.
		alphabetIndex = Math.max(0, indexOf(currentId));
		// A mode keyboard on screen stays there. Only when force emptied the cache is it rebuilt
		// and shown again.
		if (alphabet) {
			showAlphabet(alphabetIndex);
		} else if (force) {
			show(keyboard(find(current.getKeyboardId())));
		}
		suspended = false;
	}

	private int indexOf(String id) {
		for (int i = 0; i < enabled.length; i++) {
			if (enabled[i].getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private KeyboardAddOn find(String id) {
		int i = indexOf(id);
		if (i >= 0) {
			return enabled[i];
		}
		for (KeyboardAddOn addOn : modeKeyboards) {
			if (addOn.getId().equals(id)) {
				return addOn;
			}
		}
		// An id that matches nothing falls back to the current letters keyboard.
		return enabled[alphabetIndex];
	}

	private AnyKeyboard keyboard(KeyboardAddOn addOn) {
		AnyKeyboard keyboard = made.get(addOn.getId());
		if (keyboard == null) {
			// Built at most once per id until the cache is cleared.
			keyboard = addOn.createKeyboard();
			made.put(addOn.getId(), keyboard);
		}
		return keyboard;
	}

	private AnyKeyboard show(AnyKeyboard keyboard) {
		current = keyboard;
		// Split mode is applied only when the manager lives inside the service itself.
		if (context instanceof AnySoftKeyboard) {
			((AnySoftKeyboard) context).applySplitMode(keyboard);
		}
		if (inputView != null) {
			inputView.setKeyboard(keyboard);
		}
		return keyboard;
	}

	private AnyKeyboard showAlphabet(int index) {
		alternateActive = false;
		// Wraps both ways: with 3 keyboards, index -1 becomes (−1+3)%3 = 2 and index 3 becomes 0.
		alphabetIndex = (index + enabled.length) % enabled.length;
		return show(keyboard(enabled[alphabetIndex]));
	}

	private AnyKeyboard showMode(int nameResId) {
		return show(keyboard(find(KeyboardAddOn.idOf(context, nameResId))));
	}

	public final AnyKeyboard getCurrentKeyboard() {
		return current;
	}

	public final AnyKeyboardBaseView getInputView() {
		return inputView;
	}

	public final void setInputView(AnyKeyboardBaseView view) {
		inputView = view;
		// Reattaches the keyboard already current, which the constructor's makeKeyboards set.
		show(current);
	}

	/** Modes 2 (number, date) and 3 (phone) show the symbols keyboard, the others the letters. */
	public final void setMode(int mode, EditorInfo attribute) {
		// Every other mode goes back to the letters, even from emoji or the alternate keyboard.
		if (mode == 2 || mode == 3) {
			showMode(R.string.symbols_keyboard);
		} else {
			showAlphabet(alphabetIndex);
		}
	}

	/** Letters and language keyboards, as opposed to symbols, emoji and the alternate keyboard. */
	public final boolean isAlphabetMode() {
		// Looked up on every call, so after makeKeyboards a keyboard that is no longer enabled
		// stops counting as alphabet.
		return current != null && indexOf(current.getKeyboardId()) >= 0;
	}

	public final AnyKeyboard nextKeyboard(EditorInfo attribute, int type) {
		switch (type) {
			case NextKeyboardType.SYMBOLS:
				return showMode(R.string.symbols_keyboard);
			case NextKeyboardType.CYCLE_BACKWARD:
				// From the first keyboard this wraps to the last.
				return showAlphabet(alphabetIndex - 1);
			case NextKeyboardType.CYCLE_INSIDE_MODE:
				// Outside alphabet mode the keyboard on screen stays.
				return isAlphabetMode() ? showAlphabet(alphabetIndex + 1) : current;
			case NextKeyboardType.OTHER_MODE:
				return isAlphabetMode() ? showMode(R.string.symbols_keyboard) : showAlphabet(alphabetIndex);
			case NextKeyboardType.ALPHABET:
				// From symbols, emoji or the alternate keyboard, back to the letters first.
				if (!isAlphabetMode()) {
					return showAlphabet(alphabetIndex);
				}
			// ALPHABET falls through to here while letters show, so it advances to the next
			// enabled keyboard.
			default:
				return showAlphabet(alphabetIndex + 1);
		}
	}

	/**
	 * Shows the enabled or mode keyboard with this name (an enabled one while a mode keyboard shows
	 * only becomes the letters to come back to); null when there is none.
	 */
	public final AnyKeyboard findKeyboard(int nameResId) {
		String id = KeyboardAddOn.idOf(context, nameResId);
		int i = indexOf(id);
		if (i >= 0 && isAlphabetMode()) {
			return showAlphabet(i);
		} else if (i >= 0) {
			// The letters to come back to; the symbols or emoji keyboard on screen stays.
			alphabetIndex = i;
			// Built and remembered, but not shown.
			return keyboard(enabled[i]);
		}
		for (KeyboardAddOn addOn : modeKeyboards) {
			if (addOn.getId().equals(id)) {
				return show(keyboard(addOn));
			}
		}
		return null;
	}

	/** Shows the keyboard with this id (a KeyboardAddOn id). */
	public final AnyKeyboard selectKeyboard(EditorInfo attribute, String id) {
		int i = indexOf(id);
		// An enabled id also moves alphabetIndex. Any other id goes to a mode keyboard, or to the
		// letters when unknown.
		return i >= 0 ? showAlphabet(i) : show(keyboard(find(id)));
	}

	public final KeyboardAddOn[] getEnabledKeyboards() {
		return enabled;
	}

	/** With more than two keyboards a picker beats cycling. */
	public final boolean hasManyKeyboards() {
		return enabled.length > 2;
	}

	/** The emotion keyboard in place of the letters, and back. */
	public final void toggleAlternateKeyboard(EditorInfo attribute) {
		if (alternateActive) {
			showAlphabet(alphabetIndex);
		} else {
			showMode(R.string.emotion);
			// Set after showMode, which leaves the flag alone.
			alternateActive = true;
		}
	}

	public final void toggleEmojiKeyboard(EditorInfo attribute) {
		if (isEmojiActive()) {
			showAlphabet(alphabetIndex);
		} else {
			showMode(R.string.emojikbd);
		}
	}

	public final boolean isEmojiActive() {
		// Recognised by its name resource, the same test the emoji toggle uses.
		return current != null && current.getKeyboardNameResId() == R.string.emojikbd;
	}

	/** Shows the emoji keyboard; its one page holds every category. */
	public final void setEmojiCategory(EditorInfo attribute, int category) {
		showMode(R.string.emojikbd);
	}

	/** Letters to symbols and back. */
	public final void switchToNextMode(EditorInfo attribute) {
		nextKeyboard(attribute, NextKeyboardType.OTHER_MODE);
	}

	public final AnyKeyboard nextEnabledKeyboard() {
		return showAlphabet(alphabetIndex + 1);
	}

	/** The next enabled keyboard that is free; the current one when no other is. */
	public final AnyKeyboard nextFreeKeyboard() {
		// Starts one past the current keyboard and ends on it. With 3 enabled and index 2, it
		// checks 0, 1, then 2.
		for (int i = 1; i <= enabled.length; i++) {
			int index = (alphabetIndex + i) % enabled.length;
			if (enabled[index].isFree()) {
				return showAlphabet(index);
			}
		}
		// Reached only when no enabled keyboard, the current one included, is free.
		return current;
	}

	/** Only the composing state restarts while letters show. */
	public final boolean isLocked() {
		return !isAlphabetMode();
	}

	public final boolean isPredictionSupported() {
		return current != null && current.getKeyboardNameResId() == R.string.eng_keyboard;
	}

	public final boolean isRtl() {
		// The whole stored locale string, such as "zh_TW", is passed as the language argument.
		return current != null && TextUtils.getLayoutDirectionFromLocale(new Locale(current.getLocale()))
				== View.LAYOUT_DIRECTION_RTL;
	}

	/** Keeps only the keyboard on screen. */
	public final void onLowMemory() {
		// Other keyboards are rebuilt on demand. Keeping current means the next show of it needs
		// no rebuild.
		made.clear();
		if (current != null) {
			made.put(current.getKeyboardId(), current);
		}
	}
}
