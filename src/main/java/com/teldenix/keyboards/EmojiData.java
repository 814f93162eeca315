/*
 * Builds the emoji lists of the popup lazily from code point ranges and keeps them in static
 * fields shared by the whole process. initialize and prepare each expand one range table, once,
 * into per-category string lists. buildEmojiLists copies the basic lists into the public category
 * lists whenever those are null. addExtraEmojis appends the extra lists once per build. Setting
 * the category fields back to null makes the next build start over from the basic set.
 */
package com.teldenix.keyboards;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji pages of the emoji popup, by category, plus text emoticons. Each category has a basic
 * set (Unicode 6.0 ranges) and extra emoji of later Unicode versions, added by addExtraEmojis().
 */
public final class EmojiData {
	/** Per category (face, merchandise, nature, artificial, symbol): inclusive code point ranges. */
	private static final int[][] BASIC_RANGES = {
			{0x1F600, 0x1F64F},
			{0x1F380, 0x1F393, 0x1F4B0, 0x1F4DA},
			{0x1F337, 0x1F37C, 0x1F400, 0x1F43E},
			{0x1F680, 0x1F6C5, 0x1F3E0, 0x1F3F0},
			{0x1F500, 0x1F53D}};
	/**
	 * Same shape as BASIC_RANGES, with one row per category in the same order, because
	 * addExtraEmojis appends row i to category i. Each row holds start/end pairs, so its length
	 * must be even.
	 */
	private static final int[][] EXTRA_RANGES = {
			{0x1F910, 0x1F91E},
			{0x1F6CB, 0x1F6D2},
			{0x1F980, 0x1F991},
			{0x1F6E0, 0x1F6E5},
			{0x1F549, 0x1F54E}};
	/**
	 * buildEmoticons splits this on single spaces and keeps the pieces in order.
	 */
	private static final String EMOTICONS = ":-) ;-) :-D :-( :'-( :-P :-O :-* <3 B-) :-| :-/ >:-( O:-) ^_^ ^o^ "
			+ "T_T -_- o_O >_< (^_^)/ (*^_^*) (>_<) (;_;) m(_ _)m \\(^o^)/ (^_-) (=^.^=) orz";

	public static List<String> faceEmojis;
	public static List<String> merchandiseEmojis;
	public static List<String> natureEmojis;
	public static List<String> artificialEmojis;
	public static List<String> symbolEmojis;
	public static List<String> emoticons;

	/**
	 * Package-visible so EmojiTable can index them. Null until initialize runs, and never copied
	 * or changed after that.
	 */
	static List<String>[] basic;
	/**
	 * Null until prepare runs; read by both addExtraEmojis and EmojiTable.
	 */
	static List<String>[] extra;
	/**
	 * True once the extras have been appended to the current category lists. buildEmojiLists
	 * resets it whenever it makes new ones.
	 */
	private static boolean extended;

	private EmojiData() {
	}

	/** Makes the basic emoji of each category, once. */
	public static void initialize() {
		if (basic == null) {
			basic = expand(BASIC_RANGES);
		}
	}

	/** Makes the extra emoji of each category, once. */
	public static void prepare() {
		if (extra == null) {
			extra = expand(EXTRA_RANGES);
		}
	}

	/** Fills the category lists with the basic emoji when they were cleared (or never made). */
	public static void buildEmojiLists() {
		initialize();
		// The five lists are always made together, so a null face list stands for all of them.
		if (faceEmojis == null) {
			// Copies, so appending the extras never changes basic, which EmojiTable also reads.
			faceEmojis = new ArrayList<>(basic[0]);
			merchandiseEmojis = new ArrayList<>(basic[1]);
			natureEmojis = new ArrayList<>(basic[2]);
			artificialEmojis = new ArrayList<>(basic[3]);
			symbolEmojis = new ArrayList<>(basic[4]);
			extended = false;
		}
	}

	public static void buildEmoticons() {
		if (emoticons == null) {
			emoticons = new ArrayList<>();
			for (String emoticon : EMOTICONS.split(" ")) {
				emoticons.add(emoticon);
			}
		}
	}

	/** Appends the extra emoji to the category lists, once per build. */
	public static void addExtraEmojis() {
		prepare();
		// Runs first so the lists exist. If it rebuilt them, extended is false again, and the
		// extras go onto the fresh lists exactly once.
		buildEmojiLists();
		if (!extended) {
			faceEmojis.addAll(extra[0]);
			merchandiseEmojis.addAll(extra[1]);
			natureEmojis.addAll(extra[2]);
			artificialEmojis.addAll(extra[3]);
			symbolEmojis.addAll(extra[4]);
			extended = true;
		}
	}

	@SuppressWarnings("unchecked")
	private static List<String>[] expand(int[][] ranges) {
		// Java cannot create a generic array, hence the raw List array and the unchecked cast.
		List<String>[] lists = new List[ranges.length];
		for (int i = 0; i < ranges.length; i++) {
			lists[i] = new ArrayList<>();
			for (int r = 0; r < ranges[i].length; r += 2) {
				// Ends are inclusive, so the first basic row yields 0x1F64F-0x1F600+1 = 80
				// strings. Code points above 0xFFFF become surrogate pairs, so each string is two
				// chars long.
				for (int codePoint = ranges[i][r]; codePoint <= ranges[i][r + 1]; codePoint++) {
					lists[i].add(new String(Character.toChars(codePoint)));
				}
			}
		}
		return lists;
	}
}
