package com.teldenix.keyinfo;

import android.content.Context;

/**
 * BaseKeyInfo是KeyInfo介面的實作，它存放按鍵名稱、標籤、說明與圖示的資訊。.
 *
 */
public abstract class BaseKeyInfo implements KeyInfo
{

	/** 鍵的說明. */
	private String hint;
	/** 鍵的名稱. */
	private final String name;
	/** 鍵的label的資源id. */
	private final int labelResId;
	/** 鍵的說明資源id. */
	private final int hintResId;
	/** 鍵動作的執行環境的context. */
	private final Context context;

	/** 鍵的圖示資源id. */
	private final int iconResId;

	/**
	 * 建構式.
	 *
	 * @param context
	 *            鍵動作的執行環境的context
	 * @param name
	 *            鍵的名稱
	 * @param labelResId
	 *            鍵的label的資源id
	 * @param hintResId
	 *            鍵的說明的資源id，若無說明則為-1
	 * @param iconResId
	 *            鍵的圖示資源id
	 */
	protected BaseKeyInfo(Context context, String name, int labelResId, int hintResId, int iconResId)
	{

		this.name = name;
		this.labelResId = labelResId;
		this.hintResId = hintResId;
		this.context = context;
		this.iconResId = iconResId;
	}

	/** 取得鍵的名稱. */
	@Override
	public final String getName()
	{
		return this.name;
	}

	/**
	 * 取得鍵的label資源id.
	 * @return 鍵的label的資源id
	 */
	public final int getLabelResId()
	{
		return labelResId;
	}

	/**
	 * 取得鍵的說明.
	 * @return 鍵的說明，若無說明則傳回null
	 */
	public final String getHint()
	{
		// The hint is read again on every call; the field only keeps the last result.
		if (hintResId != -1)
		{
			hint = context.getString(hintResId);
		}
		else
		{
			hint = null;
		}
		return hint;
	}

	/**
	 * 取得鍵動作的執行環境的context。.
	 * @return 鍵動作的執行環境的context
	 */
	@Override
	public final Context getContext()
	{
		return context;
	}

	/**
	 * 取得鍵的圖示資源id.
	 * @return 鍵的圖示資源id
	 */
	@Override
	public final int getIconResId()
	{
		return iconResId;
	}

	/** 取得鍵的label。. */
	@Override
	public final String getLabel()
	{
		// The label is looked up on each call and never stored.
		return context.getString(labelResId);
	}
}
