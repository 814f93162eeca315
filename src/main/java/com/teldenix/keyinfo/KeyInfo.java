package com.teldenix.keyinfo;

import android.content.Context;

/**
 * KeyInfo介面定義了按鍵在鍵盤上顯示的最基本資訊，如名稱。.
 */
public interface KeyInfo
{

	/**
	 * 取得鍵的名稱。.
	 * @return 鍵的名稱。
	 */
	String getName();

	/**
	 * 取得鍵的標籤。.
	 * @return 鍵的標籤。
	 */
	String getLabel();

	/**
	 * 將該鍵動作的執行環境的context回傳。.
	 * @return 該鍵動作的執行環境的context。
	 */
	Context getContext();

	/**
	 * 取得鍵的圖示。.
	 * @return 圖示的資源ID。
	 */
	int getIconResId();
}
