/*
 * Pairs a theme add-on with the style resource id that views pass to obtainStyledAttributes in the
 * add-on's package context.
 */
package com.teldenix.theme;

import android.content.Context;

import com.teldenix.addons.AddOn;

/** A keyboard theme add-on: a style resource whose attributes the keyboard and candidate strip read. */
public class KeyboardTheme extends AddOn {
	private final int themeResId;

	public KeyboardTheme(Context packageContext, String id, String name, int themeResId) {
		super(packageContext, id, name);
		this.themeResId = themeResId;
	}

	public final int getThemeResId() {
		return themeResId;
	}
}
