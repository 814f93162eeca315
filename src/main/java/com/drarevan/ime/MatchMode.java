/*
 * Three int constants that select a wildcard placement, with a private constructor so the holder
 * is never instantiated.
 */
package com.drarevan.ime;

/**
 * How PhoneticDbHelper.buildCodeFilter places the '%' wildcards in a zhuyin code pattern. Int
 * holders compared with ==, like ComposeMode.
 */
final class MatchMode
{
	public static final int TRIM_AFTER_KEYS = 1;
	public static final int KEY_SEPARATORS = 2;
	public static final int DIGIT_SEPARATORS = 3;

	private MatchMode()
	{
	}
}
