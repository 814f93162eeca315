/*
 * Holds the fixed description of one add-on: the context its resources resolve against, its id,
 * its display name and an optional layout resource. Every field is set once in a constructor and
 * only read afterwards. The three-argument form leaves the layout at 0, which the row-loading code
 * reads as "no row".
 */
package com.teldenix.addons;

import android.content.Context;

/**
 * An add-on of the app: a theme, quick-text key, top row, bottom row or extension keyboard,
 * declared in res/xml/addons.xml. Its id is the value stored in the preference that selects it.
 */
public class AddOn {
	private final Context packageContext;
	private final String id;
	private final String name;
	private final int layoutResId;

	public AddOn(Context packageContext, String id, String name) {
		// Themes and quick-text keys carry no layout, so they get 0.
		this(packageContext, id, name, 0);
	}

	public AddOn(Context packageContext, String id, String name, int layoutResId) {
		this.packageContext = packageContext;
		this.id = id;
		this.name = name;
		this.layoutResId = layoutResId;
	}

	public final String getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	/** The keys of a row add-on (a keyboard layout in res/xml); 0 for other add-ons. */
	public final int getLayoutResId() {
		return layoutResId;
	}

	/** The context whose resources the add-on's resource ids belong to. */
	public final Context getPackageContext() {
		return packageContext;
	}
}
