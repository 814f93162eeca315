package com.teldenix;

import android.content.Context;

/**
 * Keymap table that also keeps its resource name as a label.
 */
public final class CandidateEntry extends KeymapTable{
	private String label = null;
	
	protected CandidateEntry(Context context, String name,
			String resourceName, int xmlResId) {
		super(context, name, resourceName, xmlResId);
		label = resourceName;
	}

}
