package com.teldenix;

final class ComposeMode
{

	/**
	 * ZhuyinComposer.mode uses these same values, 1 and 2, as plain ints.
	 */
	public static final int STATE_FIRST = 1;
	public static final int STATE_SECOND = 2;
	private static final int[] VALUES = { 1, 2 };

	protected ComposeMode()
	{
	}
}
