/*
 * Dictionary base that maps a backtick followed by an ASCII punctuation mark to another character,
 * with the map built once in the constructor.
 */
package com.teldenix;

import android.content.Context;

import java.util.HashMap;

public class PunctuationDictionary extends KeymapTable {

	/**
	 * Static and non-final, so subclasses may reassign it. The map keys below are literal strings
	 * starting with a backtick, so they do not follow such a change.
	 */
	protected static char ESCAPE_CHAR = '`';

    private HashMap<String, String> punctuationMap = null;

	protected PunctuationDictionary(final Context context, final String name, final String resource) {
		super(context, name, resource);
        this.punctuationMap = new HashMap<String, String>();
        this.punctuationMap.put("`[", "\u300C");
        this.punctuationMap.put("`]", "\u300D");
        this.punctuationMap.put("`{", "\u300E");
        this.punctuationMap.put("`}", "\u300F");
        this.punctuationMap.put("`;", "\uFF1B");
        this.punctuationMap.put("`'", "\u3001");
        this.punctuationMap.put("`:", "\uFF1A");
        this.punctuationMap.put("`,", "\uFF0C");
        this.punctuationMap.put("`.", "\u3002");
        this.punctuationMap.put("`?", "\uFF1F");
        this.punctuationMap.put("`!", "\uFF01");
	}
}
