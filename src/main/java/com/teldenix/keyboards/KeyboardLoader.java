/*
 * Hard-codes the keyboard catalogue as KeyboardAddOn entries in two lists: the keyboards a user
 * chooses from, and the mode keyboards the manager switches to itself. Each call builds fresh
 * entries from the context's resources, and the order of the first list is the order keyboards
 * cycle in. The arguments give the name, layout, icon, locale and kind, whether the keyboard is on
 * when no preference says otherwise, and the free flag nextFreeKeyboard looks for.
 */
package com.teldenix.keyboards;

import android.content.Context;

import com.linpusime_tc.android.teldenix.R;

import java.util.ArrayList;

/** The keyboards this input method ships. */
public final class KeyboardLoader {
	private KeyboardLoader() {
	}

	/** The keyboards a user can enable, in list order. */
	public static ArrayList<KeyboardAddOn> getAllKeyboards(Context context) {
		// Position 0 matters: KeyboardManager falls back to the first entry when no keyboard is
		// enabled.
		ArrayList<KeyboardAddOn> list = new ArrayList<>();
		// Only the first four entries default to enabled, so a fresh install cycles English,
		// Zhuyin, Cangjie and Sucheng.
		list.add(new KeyboardAddOn(context, R.string.eng_keyboard, R.xml.eng_keyboard, R.drawable.tray_en, "en", KeyboardAddOn.ENGLISH, true, true));
		list.add(new KeyboardAddOn(context, R.string.zhuyin, R.xml.zhuyin, R.drawable.tray_zhuyin, "zh_TW", KeyboardAddOn.OTHER, true, false));
		list.add(new KeyboardAddOn(context, R.string.cangjie, R.xml.cangjie, R.drawable.tray_cangjie, "zh_HK", KeyboardAddOn.OTHER, true, false));
		list.add(new KeyboardAddOn(context, R.string.sucheng, R.xml.sucheng, R.drawable.tray_sucheng, "zh_HK", KeyboardAddOn.OTHER, true, false));
		list.add(new KeyboardAddOn(context, R.string.simp_chinese, R.xml.simp_chinese, R.drawable.tray_en, "zh_CN", KeyboardAddOn.PINYIN, false, false));
		list.add(new KeyboardAddOn(context, R.string.handwriting, R.xml.handwriting, R.drawable.tray_handwriting, "zh_TW", KeyboardAddOn.OTHER, false, false));
		list.add(new KeyboardAddOn(context, R.string.UK, R.xml.uk, R.drawable.tray_en, "en_GB", KeyboardAddOn.LANGUAGE, false, true));
		list.add(new KeyboardAddOn(context, R.string.de, R.xml.de, R.drawable.tray_en, "de", KeyboardAddOn.LANGUAGE, false, false));
		list.add(new KeyboardAddOn(context, R.string.es, R.xml.es, R.drawable.tray_en, "es", KeyboardAddOn.LANGUAGE, false, false));
		list.add(new KeyboardAddOn(context, R.string.fr2, R.xml.fr2, R.drawable.tray_en, "fr", KeyboardAddOn.LANGUAGE, false, false));
		list.add(new KeyboardAddOn(context, R.string.italy, R.xml.italy, R.drawable.tray_en, "it", KeyboardAddOn.LANGUAGE, false, false));
		list.add(new KeyboardAddOn(context, R.string.portuguese, R.xml.portuguese, R.drawable.tray_en, "pt_PT", KeyboardAddOn.LANGUAGE, false, false));
		list.add(new KeyboardAddOn(context, R.string.brportuguese, R.xml.brportuguese, R.drawable.tray_en, "pt_BR", KeyboardAddOn.LANGUAGE, false, false));
		list.add(new KeyboardAddOn(context, R.string.greece, R.xml.greece, R.drawable.tray_en, "el", KeyboardAddOn.LANGUAGE, false, false));
		// The handwriting keyboard's one row belongs to its pad, so it takes no row add-ons.
		for (KeyboardAddOn addOn : list) {
			// Decided by the name resource after construction, because the constructor takes no
			// listed flag.
			addOn.listed = addOn.getNameResId() != R.string.handwriting;
		}
		return list;
	}

	/** Keyboards reached through keys and modes, never listed for the user. */
	static ArrayList<KeyboardAddOn> getModeKeyboards(Context context) {
		// These entries keep listed false, so they never take the top and bottom row add-ons.
		ArrayList<KeyboardAddOn> list = new ArrayList<>();
		// Icon 0, since these keyboards are reached through keys and never appear in the list with
		// a tray icon.
		list.add(new KeyboardAddOn(context, R.string.symbols_keyboard, R.xml.symbols_keyboard, 0, "en", KeyboardAddOn.OTHER, false, true));
		list.add(new KeyboardAddOn(context, R.string.emojikbd, R.xml.emojikbd, 0, "en", KeyboardAddOn.OTHER, false, true));
		list.add(new KeyboardAddOn(context, R.string.emotion, R.xml.emotion, 0, "en", KeyboardAddOn.OTHER, false, true));
		// PINYIN kind, so this one is built as an InputKeyboard even though it is a mode keyboard.
		list.add(new KeyboardAddOn(context, R.string.t9py, R.xml.t9py, 0, "zh_CN", KeyboardAddOn.PINYIN, false, false));
		list.add(new KeyboardAddOn(context, R.string.handwriting_fullscreen, R.xml.handwriting_fullscreen, R.drawable.tray_handwriting, "zh_TW", KeyboardAddOn.OTHER, false, false));
		return list;
	}
}
