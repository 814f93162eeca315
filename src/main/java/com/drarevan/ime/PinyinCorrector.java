/*
 * Corrects common pinyin typos in a buffer as it is typed, using a fixed table, built in the
 * constructor, that maps each misspelled syllable to its standard spelling. applyFuzzyCorrection
 * scans that table, finds a key present in the buffer and rewrites that one occurrence in place,
 * returning the same buffer object. Keys ending in "uen" are held back until a consonant follows
 * them, so a valid split such as "yue" plus a following syllable is not rewritten.
 */
package com.drarevan.ime;

import java.util.HashMap;
import java.util.Iterator;

public final class PinyinCorrector
{

	/**
	 * Keys are misspellings and values the standard syllable: "gn" or "mg" typed for "ng" (bign
	 * and bimg both give bing), "uei" and "uen" for "ui" and "un", "iou" for "iu", and "v" for "u"
	 * after j, q, x and y and in lve and nve.
	 */
	private HashMap<String, String> fuzzyMap;

	public PinyinCorrector()
	{
		fuzzyMap = new HashMap();
		fuzzyMap.put("agn", "ang");
		fuzzyMap.put("amg", "ang");
		fuzzyMap.put("begn", "beng");
		fuzzyMap.put("bemg", "beng");
		fuzzyMap.put("bign", "bing");
		fuzzyMap.put("bimg", "bing");
		fuzzyMap.put("cegn", "ceng");
		fuzzyMap.put("cemg", "ceng");
		fuzzyMap.put("chegn", "cheng");
		fuzzyMap.put("chemg", "cheng");
		fuzzyMap.put("chogn", "chong");
		fuzzyMap.put("chomg", "chong");
		fuzzyMap.put("chuei", "chui");
		fuzzyMap.put("chuen", "chun");
		fuzzyMap.put("cogn", "cong");
		fuzzyMap.put("comg", "cong");
		fuzzyMap.put("cuei", "cui");
		fuzzyMap.put("cuen", "cun");
		fuzzyMap.put("degn", "deng");
		fuzzyMap.put("demg", "deng");
		fuzzyMap.put("dign", "ding");
		fuzzyMap.put("dimg", "ding");
		fuzzyMap.put("diou", "diu");
		fuzzyMap.put("dogn", "dong");
		fuzzyMap.put("domg", "dong");
		fuzzyMap.put("duei", "dui");
		fuzzyMap.put("duen", "dun");
		fuzzyMap.put("fegn", "feng");
		fuzzyMap.put("femg", "feng");
		fuzzyMap.put("gegn", "geng");
		fuzzyMap.put("gemg", "geng");
		fuzzyMap.put("gogn", "gong");
		fuzzyMap.put("gomg", "gong");
		fuzzyMap.put("guei", "gui");
		fuzzyMap.put("guen", "gun");
		fuzzyMap.put("hegn", "heng");
		fuzzyMap.put("hemg", "heng");
		fuzzyMap.put("hogn", "hong");
		fuzzyMap.put("homg", "hong");
		fuzzyMap.put("huei", "hui");
		fuzzyMap.put("huen", "hun");
		fuzzyMap.put("jign", "jing");
		fuzzyMap.put("jimg", "jing");
		fuzzyMap.put("jiogn", "jiong");
		fuzzyMap.put("jiomg", "jiong");
		fuzzyMap.put("jiou", "jiu");
		fuzzyMap.put("juen", "jun");
		fuzzyMap.put("jv", "ju");
		fuzzyMap.put("kegn", "keng");
		fuzzyMap.put("kemg", "keng");
		fuzzyMap.put("kogn", "kong");
		fuzzyMap.put("komg", "kong");
		fuzzyMap.put("kuei", "kui");
		fuzzyMap.put("kuen", "kun");
		fuzzyMap.put("legn", "leng");
		fuzzyMap.put("lemg", "leng");
		fuzzyMap.put("lign", "ling");
		fuzzyMap.put("limg", "ling");
		fuzzyMap.put("liou", "liu");
		fuzzyMap.put("logn", "long");
		fuzzyMap.put("lomg", "long");
		fuzzyMap.put("lve", "lue");
		fuzzyMap.put("luen", "lun");
		fuzzyMap.put("megn", "meng");
		fuzzyMap.put("memg", "meng");
		fuzzyMap.put("mign", "ming");
		fuzzyMap.put("mimg", "ming");
		fuzzyMap.put("miou", "miu");
		fuzzyMap.put("negn", "neng");
		fuzzyMap.put("nemg", "neng");
		fuzzyMap.put("nign", "ning");
		fuzzyMap.put("nimg", "ning");
		fuzzyMap.put("niou", "niu");
		fuzzyMap.put("nogn", "nong");
		fuzzyMap.put("nomg", "nong");
		fuzzyMap.put("nve", "nue");
		fuzzyMap.put("pegn", "peng");
		fuzzyMap.put("pemg", "peng");
		fuzzyMap.put("pign", "ping");
		fuzzyMap.put("pimg", "ping");
		fuzzyMap.put("qign", "qing");
		fuzzyMap.put("qimg", "qing");
		fuzzyMap.put("qiogn", "qiong");
		fuzzyMap.put("qiomg", "qiong");
		fuzzyMap.put("qiou", "qiu");
		fuzzyMap.put("quen", "qun");
		fuzzyMap.put("qv", "qu");
		fuzzyMap.put("regn", "reng");
		fuzzyMap.put("remg", "reng");
		fuzzyMap.put("rogn", "rong");
		fuzzyMap.put("romg", "rong");
		fuzzyMap.put("ruei", "rui");
		fuzzyMap.put("ruen", "run");
		fuzzyMap.put("segn", "seng");
		fuzzyMap.put("semg", "seng");
		fuzzyMap.put("shegn", "sheng");
		fuzzyMap.put("shemg", "sheng");
		fuzzyMap.put("shuei", "shui");
		fuzzyMap.put("shuen", "shun");
		fuzzyMap.put("sogn", "song");
		fuzzyMap.put("somg", "song");
		fuzzyMap.put("suei", "sui");
		fuzzyMap.put("suen", "sun");
		fuzzyMap.put("tegn", "teng");
		fuzzyMap.put("temg", "teng");
		fuzzyMap.put("tign", "ting");
		fuzzyMap.put("timg", "ting");
		fuzzyMap.put("togn", "tong");
		fuzzyMap.put("tomg", "tong");
		fuzzyMap.put("tuei", "tui");
		fuzzyMap.put("tuen", "tun");
		fuzzyMap.put("wegn", "weng");
		fuzzyMap.put("wemg", "weng");
		fuzzyMap.put("xign", "xing");
		fuzzyMap.put("ximg", "xing");
		fuzzyMap.put("xiogn", "xiong");
		fuzzyMap.put("xiomg", "xiong");
		fuzzyMap.put("xiou", "xiu");
		fuzzyMap.put("xuen", "xun");
		fuzzyMap.put("xv", "xu");
		fuzzyMap.put("yign", "ying");
		fuzzyMap.put("yimg", "ying");
		fuzzyMap.put("yogn", "yong");
		fuzzyMap.put("yomg", "yong");
		fuzzyMap.put("yuen", "yun");
		fuzzyMap.put("yv", "yu");
		fuzzyMap.put("zegn", "zeng");
		fuzzyMap.put("zemg", "zeng");
		fuzzyMap.put("zhegn", "zheng");
		fuzzyMap.put("zhemg", "zheng");
		fuzzyMap.put("zhogn", "zhong");
		fuzzyMap.put("zhomg", "zhong");
		fuzzyMap.put("zhuei", "zhui");
		fuzzyMap.put("zhuen", "zhun");
		fuzzyMap.put("zogn", "zong");
		fuzzyMap.put("zomg", "zong");
		fuzzyMap.put("zuei", "zui");
		fuzzyMap.put("zuen", "zun");
	}

	// Replaces the first misspelling found; only one replacement per call.
	public final StringBuffer applyFuzzyCorrection(StringBuffer str)
	{
		// HashMap iteration order is unspecified, so when the buffer holds several keys the one
		// rewritten depends on that order; for "chuenb" either "chuen" or "huen" may be found
		// first, and both yield "chunb".
		Iterator iterator = fuzzyMap.entrySet().iterator();
		do
		{
			if(!iterator.hasNext())
				break;
			java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
			// Only the first occurrence of each key is examined; an empty buffer matches no key
			// and comes back unchanged.
			int pos = str.indexOf((String)entry.getKey());
			if(pos < 0)
				continue;
			// A "uen" key may be a "ue" syllable and one starting with n ("yuenan"), so it is only
			// rewritten once a consonant follows it.
			int end = pos + ((String)entry.getKey()).length();
			// Trace: in "yuenan" the key "yuen" is found at 0, end is 4 and 'a' is a vowel, so it
			// is skipped and the search moves on to other keys; "yuen" at the very end of the
			// buffer is likewise left until the next letter arrives.
			if(((String)entry.getKey()).endsWith("uen") && (end == str.length() || "aeiouv".indexOf(str.charAt(end)) >= 0))
				continue;
			// Edits the caller's buffer in place; uei, uen and iou rewrites shorten it by one
			// character, while the gn, mg and v swaps keep its length.
			str.replace(pos, pos + ((String)entry.getKey()).length(), (String)entry.getValue());
			// One rewrite per call, so a buffer with two typos needs two calls; addChar calls this
			// after every appended letter, which picks up later typos on later keystrokes.
			break;
		} while(true);
		return str;
	}
}
