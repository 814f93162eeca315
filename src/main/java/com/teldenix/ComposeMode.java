/*
 * Two int constants for ZhuyinComposer.mode; the class holds no instance state.
 */
package com.teldenix;

final class ComposeMode
{

	/**
	 * The states of ZhuyinComposer.mode.
	 */
	public static final int STATE_FIRST = 1;
	public static final int STATE_SECOND = 2;
	private static final int[] VALUES = { 1, 2 };

	protected ComposeMode()
	{
	}
}
