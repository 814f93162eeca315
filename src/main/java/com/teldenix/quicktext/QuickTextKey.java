/*
 * Carries one quick-text add-on's data as given to the constructor: the text its key types, an
 * optional popup keyboard resource where 0 means none, and parallel name and value lists for the
 * dialog.
 */
package com.teldenix.quicktext;

import android.content.Context;

import com.teldenix.addons.AddOn;

/**
 * A quick-text add-on: what the smiley key types, and the list (or popup keyboard) it offers.
 */
public class QuickTextKey extends AddOn {
	private final String keyOutputText;
	private final int popupKeyboardResId;
	/**
	 * Paired by index with popupListValues: the entry shown at i types the value at i.
	 */
	private final String[] popupListNames;
	private final String[] popupListValues;

	public QuickTextKey(Context packageContext, String id, String name, String keyOutputText,
			int popupKeyboardResId, String[] popupListNames, String[] popupListValues) {
		super(packageContext, id, name);
		this.keyOutputText = keyOutputText;
		this.popupKeyboardResId = popupKeyboardResId;
		this.popupListNames = popupListNames;
		this.popupListValues = popupListValues;
	}

	public final String getKeyOutputText() {
		return keyOutputText;
	}

	/** True when the key opens a popup keyboard (getLabel) instead of the list dialog. */
	public final boolean isPopupKeyboardUsed() {
		return popupKeyboardResId != 0;
	}

	/** The R.xml id of the popup keyboard, which the keyboard view puts into Key.value. */
	public final int getLabel() {
		return popupKeyboardResId;
	}

	public final String[] getPopupListNames() {
		return popupListNames;
	}

	public final String[] getPopupListValues() {
		return popupListValues;
	}

	/** Icons of the list entries; these add-ons declare none. */
	public final int[] getPopupListIconResIds() {
		return null;
	}
}
