/*
 * Holds one candidate's pinyin text and score, both fixed at construction, plus a selection flag
 * that starts false and is the only mutable state.
 */
package com.drarevan.ime;

public final class CandidateItem
{

	private String pinyin;
	private int score;
	private boolean selected;

	public CandidateItem(String pinyin, int score)
	{
		this.pinyin = pinyin;
		this.score = score;
		selected = false;
	}

	public final String getPinyin()
	{
		return pinyin;
	}

	public final int getScore()
	{
		return score;
	}

	public final boolean isSelected()
	{
		return selected;
	}

	public final void setSelected(boolean s)
	{
		selected = s;
	}
}
