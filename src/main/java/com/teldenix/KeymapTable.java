/*
 * Loads keyboard mappings from XML resources and translates key presses into Unicode output codes,
 * including dead keys that combine with the next key. loadDeadKeys reads the dead key spec once
 * into a flat key list plus a map from each dead key's first output code to its follow-up entries.
 * getOutputCodes uses the flat list, isDeadKey tests its result, and getDeadCodes resolves the
 * next key against the follow-up list. loadKeymap separately fills two caller-supplied maps from a
 * fixed resource. Until loadDeadKeys has filled the list, getOutputCodes passes key values through
 * unchanged.
 */
package com.teldenix;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.KeyEvent;

import com.linpusime_tc.android.teldenix.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import keymap.error.KeymapFormatException;

public class KeymapTable
{
	/** 所使用的context. */
	protected Context context = null;

	/** 模組名稱. */
	private String name = null;

	/** 模組的圖片名稱. */
	private String resourceName = null;

	/** 鍵碼列表. */
	private List<KeyCode> keys = null;

	/** 無聲鍵（dead key）重新輸入其他鍵碼的列表. */
	private HashMap<Integer, List<KeyCode>> deadKeys = null;

	/** 選字視窗中可顯示的最大字碼. */
	protected int maxCandidates = 20;

	/** 無聲鍵的規格檔. */
	private int xmlResId = 0;

	/** 字詞分隔符號. */
	protected String wordSeparators = null;

	protected boolean active = false;

	private KeymapTable(Context context, String name)
	{

		this.context = context;
		this.name = name;
		this.wordSeparators = context.getResources().getString(R.string.word_separators);
	}

	protected KeymapTable(Context context, String name, String resourceName)
	{
		this(context, name);
		this.resourceName = resourceName;
	}

	protected KeymapTable(Context context, String name, String resourceName, int xmlResId)
	{
		this(context, name, resourceName);
		this.xmlResId = xmlResId;
	}

	protected void loadDeadKeys()
	{
		// Runs at most once: keys is assigned before parsing starts, so a failed parse still
		// blocks a retry. With xmlResId 0, keys stays null and every key passes through as itself.
		if (keys != null || xmlResId == 0)
			return;
		XmlResourceParser xmlparser = null;
		try
		{
			xmlparser = context.getResources().getXml(xmlResId);
			keys = new ArrayList<KeyCode>();
			deadKeys = new HashMap<Integer, List<KeyCode>>();

			KeyCode aNewdeadkey = null;
			List<KeyCode> keys4deadkey = null;

			int eventType = xmlparser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				// The event type is re-read after each next() so the loop condition sees
				// END_DOCUMENT.
				eventType = xmlparser.getEventType();
				if (eventType == XmlPullParser.START_TAG && xmlparser.getName().equalsIgnoreCase("deadkey"))
				{
					aNewdeadkey = parseKey(xmlparser, true);
					keys.add(aNewdeadkey);
					keys4deadkey = new ArrayList<KeyCode>();
				}

				if (eventType == XmlPullParser.END_TAG && xmlparser.getName().equalsIgnoreCase("deadkey"))
				{
					// Follow-ups are keyed by the dead key's first output code; a later dead key
					// with the same first code replaces the earlier list.
					deadKeys.put(aNewdeadkey.outCodes[0], keys4deadkey);
					keys4deadkey = null;
					aNewdeadkey = null;
				}

				if (eventType == XmlPullParser.START_TAG && xmlparser.getName().equalsIgnoreCase("Keycode"))
				{
					KeyCode aKeyCode = parseKey(xmlparser, false);
					// Entries nested inside a deadkey go only to its follow-up list, so
					// getOutputCodes and findKey never match them directly.
					if (aNewdeadkey != null)
						keys4deadkey.add(aKeyCode);
					else
						keys.add(aKeyCode);
				}

				xmlparser.next();
			}
		}
		catch (Exception e)
		{
			// Any exception, including the KeymapFormatException from parseKey, ends parsing;
			// entries read before it stay loaded.
			e.printStackTrace();
		}
		finally
		{
			if (xmlparser != null)
				xmlparser.close();
		}
	}

	protected final void loadKeymap(HashMap<Integer, Integer> map_int_char, HashMap<Integer, Integer> map_char_int)
	{
		XmlResourceParser xmlparser = null;
		try
		{
			xmlparser = context.getResources().getXml(R.xml.cangjie_keymap);
			int eventType = xmlparser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				eventType = xmlparser.getEventType();
				if (eventType == XmlPullParser.START_TAG && xmlparser.getName().equalsIgnoreCase("Keycode"))
				{
					// 倉頡的鍵盤對照檔規格與無聲鍵不同
					int key = xmlparser.getAttributeIntValue(null, "key", 0);
					// Here key is read as an integer (0 if absent) and code as the first code
					// point of its text; pairs with either value 0 are skipped.
					int code = xmlparser.getAttributeValue(null, "code").codePointAt(0);

					// 略過無效的鍵碼
					if (key != 0 && code != 0)
					{
						// Filled in both directions; a repeated key or code overwrites the earlier
						// pair.
						map_int_char.put(key, code);
						map_char_int.put(code, key);
					}
				}
				xmlparser.next();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (xmlparser != null)
				xmlparser.close();
		}
	}

	protected final void setMaxCandidates(int max)
	{
		maxCandidates = max;
	}

	// 依輸出字碼尋找對應的鍵碼
	private KeyCode findKey(int[] keyCodes)
	{
		if (keys != null)
		{
			for (KeyCode key : keys)
			{
				// Only arrays of equal length with every element equal match, and the first match
				// in load order is returned.
				if (key.outCodes.length == keyCodes.length)
				{
					boolean isSame = true;
					for (int i = 0; i < key.outCodes.length; i++)
						if (key.outCodes[i] != keyCodes[i])
							isSame = false;
					if (isSame)
						return key;
				}
			}
		}

		return null;
	}

	private final class KeyCode
	{
		public int key; // 在鍵盤上的按鍵值

		public int[] outCodes; // 由按鍵值所轉譯出的Unicode字碼

		public boolean deadKey; // 是否為無聲鍵

		public boolean rightAltOn; // 是否按著RAlt鍵

		KeyCode(int key, int[] outCodes, boolean deadKey, boolean rightAltOn)
		{
			this.key = key;
			this.deadKey = deadKey;
			this.outCodes = outCodes;
			this.rightAltOn = rightAltOn;
			if (outCodes[0] == '^' || outCodes[0] == '¨')
			{
				Log.e("Tattoo", "new keycode outcode=" + outCodes[0] + "isdead=" + deadKey);
			}
		}
	}

	// 處裡規格檔
	private KeyCode parseKey(XmlResourceParser xmlparser, boolean isDeadKey)
	{

		boolean isValidKey = true;

		String key = xmlparser.getAttributeValue(null, "key");

		String code = xmlparser.getAttributeValue(null, "code");

		boolean rightAltOn = xmlparser.getAttributeBooleanValue(null, "RightAltOn", false);

		int[] charCodes = new int[]
			{ 0 };

		isValidKey = key != null && key.length() > 0 ? true : false;

		if (!isValidKey)
			throw new KeymapFormatException("attribute key is wrong!");

		// The key value is the first code point of the attribute, e.g. "q" gives 113.
		int keyCodeInKeyboard = key != null && key.length() > 0 ? key.codePointAt(0) : 0;

		// Each char index yields one entry, e.g. code "ab" gives {97, 98}; a missing or empty code
		// leaves {0}.
		if (code != null && code.length() > 0)
		{
			charCodes = new int[code.length()];
			for (int i = 0; i < code.length(); i++)
				charCodes[i] = code.codePointAt(i);
		}

		return new KeyCode(keyCodeInKeyboard, charCodes, isDeadKey, rightAltOn);
	}

	protected final int[] getOutputCodes(int inKey, int metaState)
	{
		int[] result = new int[]
			{ 0 };

		KeyCode key = null;

		if (keys != null)
		{
			if (keys != null)
			{
				// An entry matches only if its RightAltOn flag equals the current right-Alt state,
				// so the same key can carry two outputs.
				boolean bRAltIsOn = (metaState & KeyEvent.META_ALT_RIGHT_ON) != 0;

				for (KeyCode aKeyCode : keys)
				{
					if (aKeyCode.key == inKey)
					{
						if (aKeyCode.rightAltOn == bRAltIsOn)
						{
							key = aKeyCode;
							break;
						}
					}
				}
			}

			// With no match the result stays {0}.
			if (key != null)
			{
				for (int i = 0; i < key.outCodes.length; i++)
				{
					Log.e("Tattoo", "worddictionary outcode=" + key.outCodes[i]);
				}
				// The result is the entry's own array, so changes made by a caller affect the
				// table.
				result = key.outCodes;
			}
		}
		else
			result[0] = inKey;

		return result;
	}

	protected final boolean isDeadKey(int[] inCodes)
	{
		boolean isDeadKey = false;

		KeyCode key = findKey(inCodes);

		if (key != null)
		{
			Log.e("Tattoo", "key.isdead=" + key.deadKey);
		}

		if (key != null)
			isDeadKey = key.deadKey;

		return isDeadKey;
	}

	/**
	 * loc is taken as a dead key's single output code and key as the next key pressed. For
	 * example, if the list for '^' holds an entry with key 'e' and no RightAltOn, pressing e
	 * without right Alt returns that entry's outCodes. Anything unmatched gives {0}.
	 */
	protected final int[] getDeadCodes(int key, int metaState, int loc)
	{
		int[] returnChar = new int[]
			{ 0 };

		int[] inCode = new int[]
			{ loc };

		KeyCode deadKey = findKey(inCode);
		if (deadKey != null && deadKey.deadKey)
		{
			// Looked up with the same first output code that loadDeadKeys used as the map key.
			List<KeyCode> listKeyCode = deadKeys.get(deadKey.outCodes[0]);

			boolean bisrAlton = (metaState & KeyEvent.META_ALT_RIGHT_ON) != 0;

			Log.e("Tattoo", "getdeadchar bisr" + "alton=" + bisrAlton + ";" + "Key.outCode[0]=" + deadKey.outCodes[0]
					+ ";ListKeyCode.size=" + listKeyCode.size());

			for (KeyCode bKeyCode : listKeyCode)
			{
				Log.e("Tattoo", "aKeyCode.bIsRAltOn=" + bKeyCode.rightAltOn + ";aKeyCode.inKey=" + bKeyCode.key);
				if (bKeyCode.key == key && bKeyCode.rightAltOn == bisrAlton)
				{
					Log.e("Tattoo", "getdeadcher=" + bKeyCode.outCodes[0]);
					returnChar = bKeyCode.outCodes;
					break;
				}
			}
		}
		return returnChar;
	}

}
