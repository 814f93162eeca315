/*
 * Describes one keyboard the loader offers and builds it on demand. The id comes from the name
 * resource's entry name, so it is the same in every language and doubles as the preference key
 * that enables the keyboard. kind decides which AnyKeyboard subclass createKeyboard makes. listed,
 * set by KeyboardLoader after construction, decides whether that keyboard takes the row add-ons.
 * The name's text and resource id and the icon go to BaseKeyInfo.
 */
package com.teldenix.keyboards;

import android.content.Context;

import com.teldenix.keyinfo.BaseKeyInfo;

/**
 * One keyboard of the list: its id (the preference key that enables it, e.g.
 * "keyboard_eng_keyboard"; AnySoftKeyboard rebuilds the keyboards when a "keyboard_" key changes),
 * display name, layout, icon and language.
 */
public class KeyboardAddOn extends BaseKeyInfo {
	/**
	 * ENGLISH and OTHER both lead to a plain AnyKeyboard; only LANGUAGE and PINYIN get their own
	 * subclass.
	 */
	static final int LANGUAGE = 0, ENGLISH = 1, PINYIN = 2, OTHER = 3;

	private final String id;
	private final int layoutResId;
	private final String locale;
	private final boolean defaultEnabled;
	private final boolean free;
	private final int kind;
	/** A typing keyboard a user can enable, which takes the chosen row add-ons (not the handwriting pad or a mode keyboard such as symbols). */
	boolean listed;

	KeyboardAddOn(Context context, int nameResId, int layoutResId, int iconResId, String locale, int kind,
			boolean defaultEnabled, boolean free) {
		super(context, context.getString(nameResId), nameResId, -1, iconResId);
		// Uses the entry name, not the translated text: name resource eng_keyboard gives
		// "keyboard_eng_keyboard".
		this.id = idOf(context, nameResId);
		this.layoutResId = layoutResId;
		this.locale = locale;
		this.kind = kind;
		this.defaultEnabled = defaultEnabled;
		this.free = free;
	}

	/** The id of the keyboard with this name: "keyboard_" and the name's resource entry name. */
	static String idOf(Context context, int nameResId) {
		return "keyboard_" + context.getResources().getResourceEntryName(nameResId);
	}

	public final String getId() {
		return id;
	}

	public final int getNameResId() {
		return getLabelResId();
	}

	public final String getDescription() {
		return getHint();
	}

	public final boolean isDefaultEnabled() {
		return defaultEnabled;
	}

	public final boolean isFree() {
		return free;
	}

	final boolean isListed() {
		return listed;
	}

	final int getLayoutResId() {
		return layoutResId;
	}

	final String getLocale() {
		return locale;
	}

	/** Builds the keyboard this entry stands for. */
	final AnyKeyboard createKeyboard() {
		Context context = getContext();
		// Each call makes a new keyboard, which reads its layout and row preferences at once.
		// KeyboardManager caches the result by id.
		if (kind == LANGUAGE) {
			return new LanguageKeyboard(context, this);
		}
		return kind == PINYIN ? new InputKeyboard(context, this) : new AnyKeyboard(context, this);
	}
}
