/*
 * Cangjie dictionary built on the punctuation dictionary, with five candidates at most; its
 * dead-key hook fills two key maps once through the inherited loadKeymap.
 */
package com.teldenix;

import android.content.Context;

import java.util.HashMap;

public final class CangjieDictionary extends PunctuationDictionary {
	
	private HashMap<Integer, Integer> primaryMap;
	private HashMap<Integer, Integer> secondaryMap;
	
	protected CangjieDictionary(final Context context) {
		super(context, "cangjie", "chinese_trad_dict");
		super.setMaxCandidates(5);
	}
	
	@Override
	protected final void loadDeadKeys() {
		// A null primaryMap means the maps were never built, so later calls do not load the keymap
		// again.
		if (this.primaryMap == null) {
			this.primaryMap = new HashMap<Integer, Integer>();
			this.secondaryMap = new HashMap<Integer, Integer>();
			super.loadKeymap(this.primaryMap, this.secondaryMap);
		}
	}
}
