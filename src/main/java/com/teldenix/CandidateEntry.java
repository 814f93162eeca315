package com.teldenix;

import android.content.Context;

/**
 * Keymap entry that also keeps its output string as a label.
 */
public final class CandidateEntry extends KeymapTable{
	private String label = null;
	
	protected CandidateEntry(Context base, String input,
			String output, int weight) {
		super(base, input, output, weight);
		label = output;
	}

}
