/*
 * Keeps the state of a Zhuyin composition: typed key characters in input, a matching string of
 * Bopomofo symbols, and for each chosen word its word, display part and raw part. addChosenWord
 * moves a prefix of the pending input into those lists. updateCandidates turns key strings into
 * symbol strings through zhuyinMap, and getCandidateText and the other getters join the pieces
 * into display strings. mode switches to the second state on onInvalidTone and back on deleteLast.
 */
package com.teldenix;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ZhuyinComposer
{
  /**
   * Pending typed key characters; addChosenWord and deleteLast treat this string as the same
   * length as bopomofo.
   */
  String input;
  String bopomofo;
  /**
   * Words chosen so far, in order; getFullText reads displayParts at the same indices.
   */
  ArrayList<String> chosenWords;
  ArrayList<String> displayParts;
  /**
   * Bopomofo prefixes removed by addChosenWord, one per chosen word.
   */
  ArrayList<String> rawParts;
  /**
   * Symbol strings from the last updateCandidates; reset leaves them in place.
   */
  ArrayList<String> candidates;
  int cursor;
  /**
   * Maps each keyboard character to a single Bopomofo symbol or tone mark, so each mapped key adds
   * exactly one char; "#" maps to "-".
   */
  HashMap<String, String> zhuyinMap = new HashMap();
  int mode = ComposeMode.STATE_FIRST;

  public ZhuyinComposer() {
    this.input = new String("");

    this.bopomofo = new String("");

    this.chosenWords = new ArrayList();

    this.displayParts = new ArrayList();

    this.rawParts = new ArrayList();

    this.candidates = new ArrayList();

    this.mode = ComposeMode.STATE_FIRST;

    this.zhuyinMap.put(",", "ㄝ");
    this.zhuyinMap.put("-", "ㄦ");
    this.zhuyinMap.put(".", "ㄡ");
    this.zhuyinMap.put("/", "ㄥ");
    this.zhuyinMap.put("0", "ㄢ");
    this.zhuyinMap.put("1", "ㄅ");
    this.zhuyinMap.put("2", "ㄉ");
    this.zhuyinMap.put("3", "ˇ");
    this.zhuyinMap.put("4", "ˋ");
    this.zhuyinMap.put("5", "ㄓ");
    this.zhuyinMap.put("6", "ˊ");
    this.zhuyinMap.put("7", "˙");
    this.zhuyinMap.put("8", "ㄚ");
    this.zhuyinMap.put("9", "ㄞ");
    this.zhuyinMap.put(";", "ㄤ");
    this.zhuyinMap.put("a", "ㄇ");
    this.zhuyinMap.put("b", "ㄖ");
    this.zhuyinMap.put("c", "ㄏ");
    this.zhuyinMap.put("d", "ㄎ");
    this.zhuyinMap.put("e", "ㄍ");
    this.zhuyinMap.put("f", "ㄑ");
    this.zhuyinMap.put("g", "ㄕ");
    this.zhuyinMap.put("h", "ㄘ");
    this.zhuyinMap.put("i", "ㄛ");
    this.zhuyinMap.put("j", "ㄨ");
    this.zhuyinMap.put("k", "ㄜ");
    this.zhuyinMap.put("l", "ㄠ");
    this.zhuyinMap.put("m", "ㄩ");
    this.zhuyinMap.put("n", "ㄙ");
    this.zhuyinMap.put("o", "ㄟ");
    this.zhuyinMap.put("p", "ㄣ");
    this.zhuyinMap.put("q", "ㄆ");
    this.zhuyinMap.put("r", "ㄐ");
    this.zhuyinMap.put("s", "ㄋ");
    this.zhuyinMap.put("t", "ㄔ");
    this.zhuyinMap.put("u", "ㄧ");
    this.zhuyinMap.put("v", "ㄒ");
    this.zhuyinMap.put("w", "ㄊ");
    this.zhuyinMap.put("x", "ㄌ");
    this.zhuyinMap.put("y", "ㄗ");
    this.zhuyinMap.put("z", "ㄈ");
    this.zhuyinMap.put("#", "-");
  }

  public final void appendInput(String text)
  {
    this.input += text;
  }

  public final void appendBopomofo(String text)
  {
    this.bopomofo += text;
  }

  /**
   * Moves the first length characters of input and bopomofo into the display and raw parts. This
   * assumes both strings have the same length. If length exceeds the input, the catch records the
   * whole remaining input as the display part and empties both strings.
   */
  public final void addChosenWord(String word, int length)
  {
    try
    {
      this.chosenWords.add(this.chosenWords.size(), word);
      addDisplayPart(this.input.substring(0, length));
      addRawPart(this.bopomofo.substring(0, length));
      this.input = this.input.substring(length);
      this.bopomofo = this.bopomofo.substring(length);
    } catch (Exception e) {
      e.printStackTrace();
      addDisplayPart(this.input.substring(0, this.input.length()));
      addRawPart(this.bopomofo.substring(0, this.input.length()));
      this.input = this.input.substring(this.input.length());
      this.bopomofo = this.bopomofo.substring(this.bopomofo.length());
    }

    Log.d("owl", "addChosenWord " + getCompositionText());
  }

  public final boolean isInputEmpty()
  {
    return this.input.equalsIgnoreCase("");
  }

  private void addDisplayPart(String part)
  {
    this.displayParts.add(part);
  }

  private void addRawPart(String part)
  {
    this.rawParts.add(part);
  }

  /**
   * Drops one trailing char from both strings, e.g. input "su3" becomes "su"; with one or zero
   * chars left, both become empty, so an empty input does not throw here.
   */
  public final void deleteLast()
  {
    if (this.mode == ComposeMode.STATE_SECOND) {
      this.mode = ComposeMode.STATE_FIRST;
    }
    if (this.input.length() > 1) {
      this.input = this.input.substring(0, this.input.length() - 1);
      this.bopomofo = this.bopomofo.substring(0, this.bopomofo.length() - 1);
    } else {
      this.input = "";
      this.bopomofo = "";
    }
  }

  /**
   * Called when a new part holds a tone that matches nothing: the next deleteLast returns to
   * mode 1.
   */
  public final void onInvalidTone()
  {
    this.mode = ComposeMode.STATE_SECOND;
  }

  /**
   * With fewer than two candidates, returns the pending bopomofo, minus its last char when
   * dropLast is set. Otherwise it joins the chosen words, a "|" if bopomofo is pending, then
   * candidates separated by "|", skipping leading candidates while their running length stays
   * within the display text; the last candidate is always appended. E.g. chosen "W", display parts
   * totalling 2 chars and candidates c0, c1, c2 of lengths 2, 2, 1: c0 is skipped because 2 is not
   * greater than 2, giving "W|c1|c2".
   */
  public final String getCandidateText(boolean dropLast)
  {
    String str = "";
    if (this.candidates.size() < 2) {
      if (this.candidates.size() < 0) {
        str = "";
      } else {
        str = this.bopomofo;
        if (dropLast)
          str = this.bopomofo.substring(0, this.bopomofo.length() - 1);
      }
    }
    else
    {
      for (int i = 0; i < this.chosenWords.size(); i++) {
        str = str + this.chosenWords.get(i);
      }
      if ((str.length() > 0) && (this.bopomofo.length() > 0)) {
        str = str + "|";
      }
      String displayText = new String("");
      for (int j = 0; j < this.displayParts.size(); j++) {
        displayText = displayText + this.displayParts.get(j);
      }
      String candidatePrefix = new String("");
      int passed = 0;
      for (int k = 0; k < this.candidates.size() - 1; k++) {
        if (passed == 0) {
          candidatePrefix = candidatePrefix + this.candidates.get(k);

          if (candidatePrefix.length() > displayText.length())
          {
            str = str + this.candidates.get(k) + "|";

            passed = 1;
          }
        } else {
          str = str + this.candidates.get(k) + "|";
        }
      }
      str = str + this.candidates.get(this.candidates.size() - 1);
    }
    return str;
  }

  /**
   * Chosen words followed by the still-pending bopomofo.
   */
  public final String getCompositionText()
  {
    String str = "";
    for (int i = 0; i < this.chosenWords.size(); i++) {
      str = str + this.chosenWords.get(i);
    }
    return str + this.bopomofo;
  }

  public final String getChosenText() {
    String str = "";
    for (int i = 0; i < this.chosenWords.size(); i++) {
      str = str + this.chosenWords.get(i);
    }
    return str;
  }

  /**
   * With no chosen words this is just the pending input; otherwise it is the display part of each
   * chosen word, in order, then the pending input.
   */
  public final String getFullText() {
    String str = "";
    if (this.chosenWords.size() <= 0) {
      str = this.input;
    } else {
      for (int i = this.chosenWords.size() - 1; i >= 0; i--) {
        str = this.displayParts.get(i) + str;
      }
      str = str + this.input;
    }
    return str;
  }

  /**
   * Unlike getFullText, this joins every display part and omits the pending input.
   */
  public final String getDisplayText() {
    String str = "";
    for (int i = 0; i < this.displayParts.size(); i++) {
      str = str + this.displayParts.get(i);
    }
    return str;
  }

  /**
   * Leaves candidates and mode unchanged.
   */
  public final void reset() {
    this.input = "";
    this.bopomofo = "";
    this.chosenWords.clear();
    this.displayParts.clear();
    this.rawParts.clear();
  }

  /**
   * Clears candidates and rebuilds one symbol string per key string. When dropLast is set, the
   * last key loses its final char, and a last key of a single char adds no entry at all; e.g. keys
   * ["su", "3"] and ["su3"] both yield only the symbols for s and u.
   */
  public final void updateCandidates(List<String> keys, boolean dropLast)
  {
    if (this.candidates != null) {
      this.candidates.clear();
    }
    String rawText = new String("");
    for (int i = 0; i < this.rawParts.size(); i++) {
      rawText = rawText + this.rawParts.get(i);
    }
    rawText = rawText + this.bopomofo;

    int i = 0;
    while (i < keys.size())
    {
      if ((i != keys.size() - 1) || (!dropLast) || (keys.get(i).length() != 1))
      {
        int skipLastChar = 0;
        if ((i == keys.size() - 1) && (dropLast)) {
          skipLastChar = 1;
        }
        String key = keys.get(i);
        StringBuilder builder = new StringBuilder();

        for (int k = 0; (k < key.length()) && ((skipLastChar == 0) || (k != key.length() - 1)); k++)
        {
          builder.append(this.zhuyinMap.get(key.charAt(k)+""));
        }

        this.candidates.add(builder.toString());
      }

      i++;
    }
  }
}
