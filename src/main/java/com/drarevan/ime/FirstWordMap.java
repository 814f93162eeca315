/*
 * Builds, on first request, a map from single keyboard keys (digits, letters and some punctuation)
 * to one Chinese character each, and hands back that same map on every later call.
 */
package com.drarevan.ime;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public final class FirstWordMap {

	/**
	 * Shared between calls; it stays empty until getFirstWords first runs.
	 */
	private HashMap<String, String> firstWords = new HashMap<String, String>();
	private Context context;

	public FirstWordMap(Context context) {
		this.context = context;
	}
	
	/**
	 * Fills the map only while it is empty, so later calls return the same instance untouched, and
	 * if a caller clears it the next call refills it. All 37 keys are distinct, and digits 3, 4, 6
	 * and 7 have no entry, so get returns null for them.
	 */
	public HashMap getFirstWords() {
		if (firstWords.size() > 0) {
			
		} else {
			try {
				firstWords.put("1", "不");
				firstWords.put("2", "的");
				firstWords.put("5", "這");
				firstWords.put("8", "啊");
				firstWords.put("9", "愛");
				firstWords.put("0", "安");
				firstWords.put("q", "平");
				firstWords.put("w", "台");
				firstWords.put("e", "個");
				firstWords.put("r", "經");
				firstWords.put("t", "出");
				firstWords.put("y", "在");
				firstWords.put("u", "一");
				firstWords.put("i", "喔");
				firstWords.put("o", "\u6b38");
				firstWords.put("p", "嗯");
				firstWords.put("a", "美");
				firstWords.put("s", "年");
				firstWords.put("d", "可");
				firstWords.put("f", "其");
				firstWords.put("g", "是");
				firstWords.put("h", "才");
				firstWords.put("j", "我");
				firstWords.put("k", "阿");
				firstWords.put("l", "奧");
				firstWords.put(";", "昂");
				firstWords.put("z", "發");
				firstWords.put("x", "了");
				firstWords.put("c", "好");
				firstWords.put("v", "下");
				firstWords.put("b", "人");
				firstWords.put("n", "所");
				firstWords.put("m", "與");
				firstWords.put(",", "ㄝ");
				firstWords.put(".", "區");
				firstWords.put("/", "\u97a5");
				firstWords.put("-", "二");
			} catch (Exception e) {
				Log.e("ERROR","Return all firt words map failed!!!");
			}
		}
		return firstWords;
	}
}
