/*
 * Looks up input-method candidates in an SQLite database by key code, learns the user's choices,
 * converts characters between two character tables and lists related follow-up words. searchWords,
 * searchByCode and searchPhrase pick a table from the code's first key, build a WHERE clause
 * through buildCodeFilter and its helpers, and turn cursor rows into KeyEntry lists through
 * readCandidates. Per-key tables are named phonetic_ plus the key, with named tables for
 * punctuation. All instances share static state: the connection set by setActiveDatabase, a
 * candidate cache, and a record of codes known to return nothing, both keyed by table name plus
 * code; saveWord, promoteCandidate and clearCaches keep that state in step. buildMatchCode and
 * buildEncodedCode leave results in the hasExtraCode and codeBuffer fields, so each must run right
 * before the filter code that reads them.
 */
package com.drarevan.ime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teldenix.ImeSettings;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class PhoneticDbHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = AnyApplication.databaseName;

  /**
   * Table that queries read; while it starts with "phonetic" it is rewritten on every search to
   * the per-key table for the code's first character, and the values scj and ecj change the
   * selected columns and filters.
   */
  private String currentTable = "phonetic";
  /**
   * Table holding learned code/word pairs; setCurrentTable keeps every phonetic table mapped to
   * the single phonetic_memory table.
   */
  private String memoryTable = "phonetic_memory";
  /**
   * Kept as a string because it is spliced into SQL; single-character words scoring below it are
   * hidden unless the showUncommonCharacters preference is on.
   */
  private String minScore = "20000";
  private Context context;

  /**
   * Connection shared by all instances: phonetic searches reuse it instead of opening a file,
   * saveWord mirrors its writes onto it, and closeDatabase never closes it.
   */
  private static SQLiteDatabase m_db = null;

  /**
   * Related words already added during the current search, so that readCandidates adds each one
   * only once across several cursors; searchWords and searchPhrase clear it at the start.
   */
  private HashMap seenWords = new HashMap();

  /**
   * Candidate lists keyed by table name plus code, for example "phonetic_s" + "su";
   * removeCachedEntry and promoteCandidate rebuild keys in the same form.
   */
  private static ConcurrentHashMap<String, List> candidateCache = null;
  // keys that are known to have no candidates
  private static HashMap emptyQueries=new HashMap();

  /**
   * Loaded once from codeStore on the first phonetic search and then shared; clearCaches leaves it
   * in place.
   */
  private static HashMap codeCache = null;

  private boolean memoryEnabled = true;
  private boolean useWordSuggest = true;
  private ArrayList<String> pendingWords = new ArrayList<String>();

  private boolean codeMatchEnabled = true;
  private boolean noUpdate = false;
  /**
   * Pipe-separated key lists searched with indexOf on a single upper-cased character; the U, J and
   * M keys of the second group may merge with a preceding first-group key into one unit.
   */
  private String keyGroup1 = "1|Q|A|Z|2|W|S|X|E|D|C|R|F|V|5|T|G|B|Y|H|N";
  private String keyGroup2 = "U|J|M";
  /**
   * Each "|XY" pair names a key followed by U, M or J that is read as one unit; the concatenation
   * below is searched with indexOf for two-character pairs.
   */
  private String comboCodesU = "|1U|AU|2U|QU|WU|SU|XU|RU|FU|VU";
  private String comboCodesM = "|SM|XM|RM|FM|VM";
  private String comboCodesJ = "|1J|AJ|2J|QJ|ZJ|WJ|SJ|XJ|EJ|DJ|CJ|5J|TJ|GJ|BJ|YJ|HJ|NJ";
  private String allComboCodes = comboCodesU + comboCodesM + comboCodesJ;

  /**
   * Source of the one-key lookup table that searchWords answers from without SQL.
   */
  private FirstWordMap codeStore = null;
  /**
   * Set through setLearnedRecord; markLearnedFirst reads index 0 as the code and index 2 as the
   * word to put first.
   */
  private String[] learnedRecord;

  /**
   * Matches a key followed by a tone character (3, 4, 6 or #); when it matches, the '%' wildcard
   * after certain keys is trimmed before LIKE matching.
   */
  private String phoneticPatternText = "[1|q|a|z|2|w|s|x|e|d|c|r|f|v|5|t|g|b|y|h|n|u|j|m][3|4|6|#]";
  private Pattern phoneticPattern = Pattern.compile(phoneticPatternText);
  /**
   * Second output of buildEncodedCode, read by the filter builders right after the call to add a
   * code3r LIKE condition; buildEncodedCode clears it first.
   */
  private StringBuilder codeBuffer = new StringBuilder();
  /**
   * Output of buildMatchCode; true when characters were merged or skipped, or when there are more
   * tone marks than keys, and then the filter builders switch to the encoded LIKE pattern.
   */
  private boolean hasExtraCode = false;

  /**
   * Keys, per second-group letter, that merge with it into one unit; countCodeUnits uses it and
   * its contents mirror the comboCodes strings.
   */
  private Multimap<String, String> codeLetters;

  /**
   * Classification per position in countCodeUnits; each position's type decides whether the next
   * character merges or counts.
   */
  private static final int KEY_TYPE_LETTER_GROUP1 = 0;
  private static final int KEY_TYPE_LETTER_GROUP2_1 = 1;
  private static final int KEY_TYPE_LETTER_GROUP2_2 = 2;
  private static final int KEY_TYPE_SPECIAL = 3;
  private static final int KEY_TYPE_SPECIAL_PIN = 4;

  /**
   * Related table chosen by the last loadRelatedWords call; updateRelatedScore writes to whatever
   * is stored here.
   */
  private String relatedTable = null;

  /**
   * onCreate and onUpgrade do nothing, so this helper never creates or migrates tables; every
   * query relies on tables already present in the database file opened by path.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {

  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  /**
   * Reads the memory setting once here; setCurrentTable reads it again on every table change.
   */
  public PhoneticDbHelper(Context activityContext) {

    super(activityContext, DATABASE_NAME, null, 66);
    this.context = activityContext;
    ImeSettings setting = new ImeSettings(activityContext);
    memoryEnabled = setting.isMemoryEnabled();

    codeStore = new FirstWordMap(context);

    // ArrayListMultimap keeps the order of insertion and allows several keys per letter, so
    // countCodeUnits can scan all keys for a letter.
    codeLetters = ArrayListMultimap.create();
    codeLetters.put("U", "1");
    codeLetters.put("U", "A");
    codeLetters.put("U", "2");
    codeLetters.put("U", "Q");
    codeLetters.put("U", "W");
    codeLetters.put("U", "S");
    codeLetters.put("U", "X");
    codeLetters.put("U", "R");
    codeLetters.put("U", "F");
    codeLetters.put("U", "V");
    codeLetters.put("M", "S");
    codeLetters.put("M", "X");
    codeLetters.put("M", "R");
    codeLetters.put("M", "F");
    codeLetters.put("M", "V");
    codeLetters.put("J", "1");
    codeLetters.put("J", "A");
    codeLetters.put("J", "2");
    codeLetters.put("J", "Q");
    codeLetters.put("J", "Z");
    codeLetters.put("J", "W");
    codeLetters.put("J", "S");
    codeLetters.put("J", "X");
    codeLetters.put("J", "E");
    codeLetters.put("J", "D");
    codeLetters.put("J", "C");
    codeLetters.put("J", "5");
    codeLetters.put("J", "T");
    codeLetters.put("J", "G");
    codeLetters.put("J", "B");
    codeLetters.put("J", "Y");
    codeLetters.put("J", "H");
    codeLetters.put("J", "N");

  }

  /**
   * Opens a new connection to the database file; returns null when opening throws, so callers must
   * check before use. The caller owns the connection and should release it with closeDatabase or
   * close.
   */
  public final SQLiteDatabase openDatabase(boolean isLoadOnly) {
    String path;
    SQLiteDatabase sqlitedatabase = null;
    try {
      StringBuilder builder = new StringBuilder();
      String filepath = context.getFilesDir().getPath();
      // The database directory is a sibling of the files directory: the last path segment of
      // getFilesDir is dropped and /databases/ plus the name is appended.
      builder.append(filepath.substring(0, filepath.lastIndexOf("/")));
      builder.append("/databases/").append(DATABASE_NAME);
      path = builder.toString();
      if (isLoadOnly) {
        sqlitedatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
      } else {
        sqlitedatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return sqlitedatabase;
  }

  /**
   * Only phonetic tables reuse the shared connection; every other table gets a new read-only
   * connection, which closeDatabase later closes.
   */
  private SQLiteDatabase openCurrentDatabase() {
    SQLiteDatabase database = null;
    if (currentTable.startsWith("phonetic") && m_db != null) {
      database = m_db;
    } else {
      database = openDatabase(true);
    }
    return database;
  }

  /**
   * Closes any connection except the shared one; passing null does nothing.
   */
  public static void closeDatabase(SQLiteDatabase database) {
    if (database != null && (m_db == null || database != m_db)) database.close();
  }

  public final String getCurrentTable() {
    return currentTable;
  }

  /**
   * An empty name or the current name is ignored, so the memory table and memory setting are
   * refreshed only on a real change.
   */
  public final void setCurrentTable(String table) {
    if (table.length() > 0 && !currentTable.equals(table)) {
      currentTable = table;
      if (currentTable.startsWith("phonetic")) {
        memoryTable = "phonetic_memory";
      } else {
        memoryTable = table + "_memory";
      }
      memoryEnabled = new ImeSettings(context).isMemoryEnabled();
    }

  }

  /**
   * Later phonetic searches use this connection and saveWord repeats its writes on it;
   * closeDatabase will not close it.
   */
  public static void setActiveDatabase(SQLiteDatabase database) {
    m_db = database;
  }

  /**
   * Returns the highest score among rows of phonetic_<first key> whose codemh is the hash of that
   * first key alone; returns 0 for non-phonetic tables or when the query throws.
   */
  private int getMaxScore(SQLiteDatabase db, String code) {
    int score = 0;
    if (currentTable.startsWith("phonetic")) {
      // For code "su3" this queries table phonetic_s with codemh = '115', the hash of "s".
      String table = "phonetic_" + code.charAt(0);
      String sql =
          "select Max(score) as score from " + table + " where codemh = '"
              + hashCodeOf(new StringBuilder(String.valueOf(code.charAt(0)))) + "'";

      Cursor cursor = null;
      try {
        cursor = db.rawQuery(sql, null);
      } catch (Exception e) {
        return score;
      }

      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        score = cursor.getInt(cursor.getColumnIndex("score"));
        cursor.close();
      }
    }
    return score;

  }

  /**
   * Returns true only when every statement ran without throwing; returns false when memory is off,
   * when the code is blank or the word is null, or on any failure. Phonetic tables also raise the
   * word's main-table score and store the word under two reduced codes.
   */
  public final boolean saveWord(SQLiteDatabase database, String code, String word) {
    boolean result = false;

    if (memoryEnabled) {
      if (code != null && !code.trim().equals("") && word != null) {
        String current = currentTable;
        String table;
        if (current.startsWith("phonetic")) {
          table = "phonetic_memory";
        } else {
          table = current + "_memory";
        }
        ContentValues contentvalues = new ContentValues();
        ContentValues code3rValues = new ContentValues();
        ContentValues code4cValues = new ContentValues();

        contentvalues.put("code", code);
        contentvalues.put("word", word);
        // Delete-before-insert keeps one memory row per code/word pair, so saving the same choice
        // twice does not duplicate it.
        String deleteSql = "delete from " + table + " where code=? and word =?";

        String deleteCode3rSql = "";
        String code3r = "";
        String deleteCode4cSql = "";
        String code4c = "";
        int maxScore = 0;
        String tempTable = current;

        if (current.startsWith("phonetic")) {
          maxScore = getMaxScore(database, code);
          tempTable = "phonetic_" + code.charAt(0);
          // For code "su3" and a one-character word, buildMatchCode gives "s%3" and stripping
          // leaves "s"; the length 1 equals the word length, so the word is also saved under "s".
          code3r = stripCodeDigits(buildMatchCode(code).toString());

          if (code3r.length() > 0 && word.length() == code3r.length()) {
            deleteCode3rSql = "delete from " + table + " where code=? and word =?";
            code3rValues.put("code", code3r);
            code3rValues.put("word", word);
          }

          // code4c drops tone marks and wildcards but keeps merged letters: "su3" becomes "su".
          code4c = stripCodeDigits(code);
          if (code4c.length() > 0) {
            deleteCode4cSql = "delete from " + table + " where code=? and word =?";
            code4cValues.put("code", code4c);
            code4cValues.put("word", word);
          }
        }
        try {
          database.execSQL(deleteSql, new Object[]{code, word});
          database.insert(table, null, contentvalues);
          if (table.startsWith("phonetic")) {

            // Sets the matching main-table rows to one above the first key's maximum, so the word
            // sorts first; the rows are picked with the same filter searchWords tries first, and
            // quotes are doubled because the code is spliced into SQL.
            String updateScoreSql = "update " + tempTable + " set score=" + (maxScore + 1) + " where "
                + buildCodeFilter(code.replaceAll("\'", "\'\'"), MatchMode.TRIM_AFTER_KEYS)
                + " and word =?";
            // Skipped when getMaxScore returned 0, which covers a failed lookup.
            if (maxScore > 0) database.execSQL(updateScoreSql, new Object[]{word});
            // The same writes are repeated on the shared connection whenever one is set.
            if (m_db != null) {
              m_db.execSQL(deleteSql, new Object[]{code, word});
              m_db.insert(table, null, contentvalues);
              if (maxScore > 0) m_db.execSQL(updateScoreSql, new Object[]{word});
            }

            if (deleteCode3rSql.length() > 0) {
              database.execSQL(deleteCode3rSql, new Object[]{code3r, word});
              database.insert(table, null, code3rValues);
              if (m_db != null) {
                m_db.execSQL(deleteCode3rSql, new Object[]{code3r, word});
                m_db.insert(table, null, code3rValues);
              }
              // The cached list for the reduced code no longer includes the new word, so it is
              // dropped and the next search re-reads it.
              removeCachedEntry(code3r);
            }
            if (deleteCode4cSql.length() > 0) {
              database.execSQL(deleteCode4cSql, new Object[]{code4c, word});
              database.insert(table, null, code4cValues);
              if (m_db != null) {
                m_db.execSQL(deleteCode4cSql, new Object[]{code4c, word});
                m_db.insert(table, null, code4cValues);
              }
              removeCachedEntry(code4c);
            }
          }
          result = true;
        } catch (Exception ex) {
          ex.printStackTrace();
          result = false;
        }
      }

    }
    return result;

  }

  /**
   * Deletes memory rows whose code cannot spell exactly one unit per character of the word;
   * reading and deleting use separate connections.
   */
  public final void removeInvalidRecords() {
    ArrayList ids = new ArrayList();
    collectInvalidIds("phonetic_memory", ids);
    deleteRecords("phonetic_memory", ids);
  }

  /**
   * Fills the list with _id values of invalid rows; the list is cleared first, and it stays empty
   * when the query throws.
   */
  private void collectInvalidIds(String table, List list) {
    Cursor cursor;
    list.clear();
    SQLiteDatabase database = openDatabase(true);
    try {
      cursor = database.rawQuery((new StringBuilder()).append("SELECT * FROM ").append(table).toString(), null);
    } catch (Exception ex) {
      return;
    }
    if (cursor.getCount() > 0) {

      cursor.moveToFirst();
      do {
        String word = cursor.getString(cursor.getColumnIndex("word"));
        String code = cursor.getString(cursor.getColumnIndex("code"));
        int recordId = cursor.getInt(cursor.getColumnIndex("_id"));
        Log.d("owl",
            (new StringBuilder()).append("word ").append(word).append(" +  recordID ")
                .append(Integer.toString(recordId)).toString());

        // a record is invalid when its code cannot spell one key unit per character
        if (code.length() < word.length()) {
          list.add(new Integer(recordId));
        } else if (countCodeUnits(code) != word.length()) {
          list.add(new Integer(recordId));
        }

      } while (cursor.moveToNext());

    }
    cursor.close();
    database.close();
  }

  /**
   * Needs a writable connection; if opening fails, nothing is deleted.
   */
  private void deleteRecords(String table, List list) {
    Iterator iterator;
    SQLiteDatabase database = openDatabase(false);
    if (database != null) {
      for (iterator = list.iterator(); iterator.hasNext(); ) {

        Integer integer = (Integer) iterator.next();
        String whereArgs = "_id=" + Integer.toString(integer.intValue());
        database.delete(table, whereArgs, null);
      }

      database.close();
    }
  }

  /**
   * Counts the characters a code spells. For "su3": s counts 1, u follows S, which is listed for
   * U, so it merges, and 3 is a tone mark, giving 1. For "bu", B is not listed for U, giving 2.
   */
  private int countCodeUnits(String code) {
    String pinSymbols = new String("3467#");
    String upperLetter;
    int unitCount;
    int keyTypes[];
    int i;

    unitCount = 0;
    keyTypes = new int[code.length()];
    for (i = 0; i < code.length(); i++) {
      upperLetter = code.subSequence(i, i + 1).toString().toUpperCase();
      if (i == 0) {
        if (keyGroup1.indexOf(upperLetter) >= 0) {
          keyTypes[0] = KEY_TYPE_LETTER_GROUP1;
          unitCount++;
        } else if (keyGroup2.indexOf(upperLetter) >= 0) {
          keyTypes[0] = KEY_TYPE_LETTER_GROUP2_1;
          unitCount++;
        } else if (pinSymbols.indexOf(upperLetter) >= 0) {
          keyTypes[0] = KEY_TYPE_SPECIAL_PIN;
        } else {
          keyTypes[0] = KEY_TYPE_SPECIAL;
          unitCount++;
        }
      } else if (keyGroup1.indexOf(upperLetter) >= 0) {
        keyTypes[i] = KEY_TYPE_LETTER_GROUP1;
        unitCount++;
      } else if (keyGroup2.indexOf(upperLetter) >= 0) {
        // Only a second-group key right after a first-group key can merge; after a tone mark or
        // another second-group key it always counts as its own unit.
        if (keyTypes[i - 1] == KEY_TYPE_LETTER_GROUP1) {
          // the previous key may combine with this one into a single unit
          boolean isCombined = false;
          for (String next : codeLetters.get(upperLetter)) {
            if (next.equalsIgnoreCase(code.substring(i - 1, i))) {
              isCombined = true;
            }
          }
          if (isCombined) {
            keyTypes[i] = KEY_TYPE_LETTER_GROUP2_2;
          } else {
            keyTypes[i] = KEY_TYPE_LETTER_GROUP2_1;
            unitCount++;
          }
        } else {
          keyTypes[i] = KEY_TYPE_LETTER_GROUP2_1;
          unitCount++;
        }
      } else if (pinSymbols.indexOf(upperLetter) >= 0) {
        keyTypes[i] = KEY_TYPE_SPECIAL_PIN;
      } else {
        // Any other character counts at position 0; after that it counts only when the character
        // before it was of the same kind.
        keyTypes[i] = KEY_TYPE_SPECIAL;
        if (keyTypes[i - 1] == KEY_TYPE_SPECIAL) {
          unitCount++;
        }
      }
    }
    return unitCount;
  }

  /**
   * Only index 0 (code) and index 2 (word) of the array are read later, so the array needs at
   * least three elements.
   */
  public final void setLearnedRecord(String as[]) {
    (new String[1])[0] = "word";
    (new String[1])[0] = as[2];
    learnedRecord = as;
  }

  /**
   * Rebuilds the searchWords cache key for a phonetic code: the table name for its first
   * character, with punctuation mapped to the named tables, followed by the code. For example "su"
   * gives "phonetic_ssu".
   */
  private static void removeCachedEntry(String code) {
    if (code == null || code.length() == 0) return;

    String prefix = new String("phonetic_");
    String cacheKey;

    if (code.substring(0, 1).compareToIgnoreCase("/") == 0) {
      cacheKey = prefix + "slash";
    } else if (code.substring(0, 1).compareToIgnoreCase(",") == 0) {
      cacheKey = prefix + "comma";
    } else if (code.substring(0, 1).compareToIgnoreCase(".") == 0) {
      cacheKey = prefix + "dot";
    } else if (code.substring(0, 1).compareToIgnoreCase("-") == 0) {
      cacheKey = prefix + "midline";
    } else if (code.substring(0, 1).compareToIgnoreCase(";") == 0) {
      cacheKey = prefix + "semicolon";
    } else {
      cacheKey = prefix + code.charAt(0);
    }
    cacheKey = cacheKey + code;
    if (candidateCache != null) candidateCache.remove(cacheKey);
  }

  /**
   * Moves the word at cacheIndex to the front of the cached list for the code, but only when its
   * value equals promotedWord. The list must hold more than one entry and cacheIndex must be below
   * its size. The code's empty-result mark is cleared as well.
   */
  public final void promoteCandidate(boolean phrasePrediction, String cachedCandidates, String promotedWord,
      int cacheIndex) {
    if (cachedCandidates == null || cachedCandidates.length() == 0) return;

    if (phrasePrediction) {
      if (currentTable.startsWith("phonetic")) {
        char letterCode;

        letterCode = cachedCandidates.charAt(0);
        if (letterCode == '/') {
          setCurrentTable("phonetic_slash");
        } else if (letterCode == ',') {
          setCurrentTable("phonetic_comma");
        } else if (letterCode == '.') {
          setCurrentTable("phonetic_dot");
        } else if (letterCode == '-') {
          setCurrentTable("phonetic_midline");
        } else if (letterCode == ';') {
          setCurrentTable("phonetic_semicolon");
        } else {
          currentTable = (new StringBuilder()).append("phonetic_")
              .append(letterCode).toString();
          setCurrentTable(currentTable);
        }
      }

      if (candidateCache != null) {
        String candidateKey = (new StringBuilder()).append(currentTable).append(cachedCandidates)
            .toString();
        List candidates = candidateCache.get(candidateKey);
        if (candidates != null) {
          if (candidates.size() <= 1 || cacheIndex + 1 > candidates.size()) {
            return;
          }
          KeyEntry entry = (KeyEntry) candidates.get(cacheIndex);
          if (entry.getValue().equals(promotedWord)) {
            // For [A, B, C] and index 2, adding C at the front gives [C, A, B, C], and removing
            // index 3 leaves [C, A, B].
            candidates.add(0, (KeyEntry) candidates.get(cacheIndex));
            candidates.remove(cacheIndex + 1);
            candidateCache.replace(candidateKey, candidates);
          }
        }
      }
      if (emptyQueries != null && emptyQueries.containsKey((new StringBuilder()).append(currentTable)
          .append(cachedCandidates).toString())) emptyQueries.remove((new StringBuilder()).append(currentTable)
          .append(cachedCandidates).toString());
    }
  }

  /**
   * Sets the score of the pword/cword pair to one above the highest score for pword in the table
   * last chosen by loadRelatedWords, so that pair is listed first next time.
   */
  public final void updateRelatedScore(SQLiteDatabase db, String sword, String cword) {
    int key;
    Cursor cursor;
    key = 0;
    if (db !=null) {
      try {
        String sql = (new StringBuilder()).append("SELECT max(score) as score FROM ")
            .append(relatedTable).append(" WHERE pword = ?").toString();
        String selectionArgs[] = new String[]{ sword };
        cursor = db.rawQuery(sql, selectionArgs);
        if (cursor.getCount() > 0) {

          cursor.moveToFirst();
          key = cursor.getInt(cursor.getColumnIndex("score")) + 1;
          cursor.close();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    String s2 =
        (new StringBuilder()).append("update ").append(relatedTable).append(" set score=")
            .append(key).append(" where pword =? and cword =?").toString();
    try {
      db.execSQL(s2, new Object[]{sword, cword});
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  /**
   * Returns code, code3r, word and score of the first row for the word in the per-key table. Every
   * element is "" when the query throws, and the elements stay null when no row matches.
   */
  public final String[] lookupCodeRow(String word, String key) {
    String row[] = new String[4];
    Cursor cursor;
    SQLiteDatabase db = openDatabase(true);
    String columns[] = {
        "code", "code3r", "word", "score"
    };
    String tableName = "phonetic_" + key;

    if (key.equalsIgnoreCase("-")) {
      tableName = "phonetic_midline";
    } else if (key.equalsIgnoreCase(",")) {
      tableName = "phonetic_comma";
    } else if (key.equalsIgnoreCase(";")) {
      tableName = "phonetic_semicolon";
    } else if (key.equalsIgnoreCase("/")) {
      tableName = "phonetic_slash";
    } else if (key.equalsIgnoreCase(".")) {
      tableName = "phonetic_dot";
    }
    assert tableName != null;

    try {
        cursor = db.query(tableName, columns, "word = ?", new String[] {word}, null, null, null, null);
    } catch (Exception ex) {
      ex.printStackTrace();
      closeDatabase(db);
      row[0] = "";
      row[1] = "";
      row[2] = "";
      row[3] = "";
      return row;
    }
    if (cursor.getCount() > 0) {

      cursor.moveToFirst();
      row[0] = cursor.getString(0);
      row[1] = cursor.getString(1);
      row[2] = cursor.getString(2);
      row[3] = Integer.toString(cursor.getInt(3));
      Log.d("tag","");

    }
    cursor.close();
    closeDatabase(db);
    return row;

  }
  /**
   * Adds a user_words row of type 2; clearLearntContacts deletes by that type. Returns the new row
   * id, or 0 when the insert throws.
   */
  private static long insertUserWordRecord(SQLiteDatabase database, int wordLength) {
    long l = 0L;
    ContentValues contentvalues = new ContentValues();
    contentvalues.put("length", Integer.valueOf(wordLength));
    contentvalues.put("type", Integer.valueOf(2));
    try {
      l = database.insert("user_words", null, contentvalues);
    } catch (Exception ex) {
      Log.e("insertUserWord", "insert user word error!", ex);
    }
    return l;
  }
  /**
   * Finds the code3r recorded for one character. With several rows, it takes the row sharing the
   * longest leading run with the code once tone marks are removed; with one row, that row; with
   * none, the stripped code.
   */
  private static String findCode3r(SQLiteDatabase database, String code, String character) {
    String plainCode = code.replaceAll("[3467#]", "");
    Cursor cursor = database.query(true, "tctosc", new String[]{"code3r"}, "tc = ?", new String[]{character}, null,
        null, null, null);
    int columnIndex = cursor.getColumnIndex("code3r");
    cursor.moveToFirst();
    if (cursor.getCount() > 1) {
      // pick the code3r sharing the longest prefix with the given code
      int i = 0;
      String best = null;
      String rowCode3r;
      do {
        rowCode3r = cursor.getString(columnIndex);
        // Only rows at least as long as the stripped code compete. For "su", row "sa" matches 1
        // character and row "su" matches 2, so "su" wins.
        if (plainCode.length() <= rowCode3r.length()) {
          int k = 0;
          for (int l = 0; l < plainCode.length() && plainCode.length() > 0 && plainCode.charAt(l) == rowCode3r.charAt(l); l++) {
            k++;
          }

          if (k > i) {
            best = rowCode3r;
            i = k;
          }
        }
      } while (cursor.moveToNext());
      // When no row shares even one leading character, as always happens for an empty code, the
      // last row read is used.
      if (best == null || best.length() == 0) best = rowCode3r;
      cursor.deactivate();
      cursor.close();
      code = best;
    } else {
      if (cursor.getCount() > 0) {
        code = cursor.getString(columnIndex);
        cursor.deactivate();
        cursor.close();
      } else {
        cursor.deactivate();
        cursor.close();
        Log.w("Jordan", "Not find code3r for :" + character + " |" + plainCode);
        code = plainCode;
      }
    }
    return code;
  }

  /**
   * Converts each character through the lookup table chosen by convertType: 0 reads column sc from
   * tctosc, anything else reads column tc from hwsctotc. Every matching row adds one entry, so one
   * input character may yield several entries, and an unmatched character is kept as it is.
   */
  public final List<KeyEntry> convertCharacters(String query, int convertType) {
    List arraylist;
    arraylist = new LinkedList();
    if (query == null || query.length() == 0) return arraylist;

    SQLiteDatabase database = openDatabase(true);
    if (database != null) {
      for (int i = 0; i < query.length(); i++) {
        Cursor word;
        char c = query.charAt(i);
        // An apostrophe is passed through unchanged and never queried, so it cannot break the
        // quoted condition below.
        if (c == '\'') {
          KeyEntry keyentry = new KeyEntry();
          keyentry.setValue("\'");
          arraylist.add(keyentry);
          continue;
        }
        try {
          if (convertType == 0) {
            word =
                database.query("tctosc", null, "tc = \'" + c + "\'", null, null, null, null);
          } else {
            word =
                database.query("hwsctotc", null, "sc = \'" + c + "\'", null, null, null, null);
          }
        } catch (Exception ex) {
          // A failed query returns the entries gathered so far; a failure while reading rows stops
          // the loop the same way.
          closeDatabase(database);
          return arraylist;
        }
        try {
          if (word != null && word.moveToFirst()) {
            int columnIndex;
            if (convertType == 0) {
              // 转简体
              columnIndex = word.getColumnIndex("sc");
            } else {
              // 转繁体
              columnIndex = word.getColumnIndex("tc");
            }

            KeyEntry keyentry1;
            do {
              keyentry1 = new KeyEntry();
              keyentry1.setValue(word.getString(columnIndex));
              arraylist.add(keyentry1);
            } while (word.moveToNext());
          } else {
            KeyEntry keyentry2 = new KeyEntry();
            keyentry2.setValue(String.valueOf(c));
            arraylist.add(keyentry2);
          }
          if (word != null) {
            word.deactivate();
            word.close();
          }
        } catch (Exception exception) {
          exception.printStackTrace();
          break;
        }
      }
      closeDatabase(database);
    }
    return arraylist;
  }

  /**
   * Adds a user_letters row pairing one character with its code; returns the row id, or 0 when the
   * insert throws.
   */
  private static long insertUserLetter(SQLiteDatabase database, String code, String word) {
    long l = 0L;
    ContentValues contentvalues = new ContentValues();
    contentvalues.put("word", word);
    contentvalues.put("code", code);
    try {
      l = database.insert("user_letters", null, contentvalues);
    } catch (Exception ex) {
      ex.printStackTrace();
      Log.e("insertUserWord", "insert user letter error!", ex);
    }
    return l;
  }
  /**
   * Stores the phrase as a related pair (first character → rest) with score 8 unless that pair
   * exists. Then learns it as a user word. Returns 1 only when every character has a code3r;
   * otherwise it returns 0 and leaves the related row in place.
   */
  public static int learnRelated(SQLiteDatabase database, String phrase) {

    int result = 0;
    int i = 0;
    if (phrase.length()  > 0) {
      String pword = phrase.substring(0,1);
      String cword = phrase.substring(1,phrase.length());
      String sql = (new StringBuilder())
          .append("SELECT _id FROM ")
          .append("related")
          .append(" WHERE pword = ? and cword = ?").toString();
      Cursor cursor = database.rawQuery(sql, new String[]{pword,cword});
      if (cursor.getCount() > 0) {
        i = 1;
      }
    }

    if(i == 0 && phrase.length() > 0)
    {
      ContentValues contentvalues = new ContentValues();
      try {
        String pword = phrase.substring(0,1);
        String cword = phrase.substring(1,phrase.length());
        contentvalues.put("pword", pword);
        contentvalues.put("cword", cword);
        // Score 8 is what clearLearntContacts deletes by, so rows written here must keep it.
        contentvalues.put("score", Integer.valueOf(8));
      } catch (Exception ex) {

      }
      try {
        database.insert("related", null, contentvalues);
      } catch (Exception ex) {
        Log.e("insertContactPredict", "insertContactPredict is having problems!", ex);
      }
    }
    ArrayList arraylist = new ArrayList();
    char ac[] = phrase.toCharArray();
    char ac1[] = ac;
    int j = ac1.length;
    for (int k = 0; k < j; k++) {
      // An empty code makes findCode3r fall back to the last matching row, or to "" when the
      // character has no row, which stops learning here.
      String value = findCode3r(database, "", String.valueOf(ac1[k]));
        if(value.length() == 0)
        {
            return result;
        }else
        {
            arraylist.add(value);
        }

    }

    learnContact(database, phrase, arraylist);
    result = 1;

    return result;
  }

  /**
   * Removes what learnRelated stored: related rows with score 8, then links of type-2 user words
   * before the words themselves.
   */
  public static void clearLearntContacts(SQLiteDatabase database) {
    try {
      database.delete("related", "score = 8", null);
      database.delete("user_words_letters",
          (new StringBuilder()).append("word_id IN (SELECT _id FROM user_words WHERE type = 2)")
              .toString(), null);
      database.delete("user_words", "type = 2", null);
    } catch (Exception ex) {
      Log.e("clearLearntContacts", "To delete the contacts in database is having problems!", ex);
    }
  }

  /**
   * Writes one user_words row, then for each character a user_letters row, reused when the same
   * character/code pair exists. It links them in user_words_letters by word_id and position.
   */
  private static void learnContact(SQLiteDatabase database, String pword, ArrayList mycode3r) {
    try{
      ArrayList arraylist = mycode3r;
      int size = arraylist.size();
      // More codes than characters would index past the phrase, so nothing is written then.
      if(size > pword.length())return;
      long word_id = insertUserWordRecord(database, size);
      for (int i = 0; i < size; i++) {
        long letter_id = 0L;
        String ch = String.valueOf(pword.charAt(i));
        String code3r = (String) arraylist.get(i);
        if (database != null && code3r != null && ch != null) {
          Cursor cursor = database.query("user_letters", new String[] {
              "_id"
          }, "word = ? and code = ?", new String[] {
              ch, code3r
          }, null, null, null);
          // letter_id stays 0 when no cursor or database is available, yet the link row below is
          // still inserted.
          if (cursor == null) {
            letter_id = 0L;
          } else {
            if (cursor.getCount() > 0) {
              cursor.moveToFirst();
              letter_id = cursor.getLong(cursor.getColumnIndex("_id"));
            } else {
              letter_id = insertUserLetter(database, code3r, ch);
            }
            if (cursor != null) {
              cursor.deactivate();
              cursor.close();
            }
          }
        }

        ContentValues contentValues = new ContentValues();

        contentValues.put("word_id", word_id);
        contentValues.put("position", i);
        contentValues.put("letter_id", letter_id);
        try
        {
          database.insert("user_words_letters", null, contentValues);
        }
        catch(Exception ex)
        {
          Log.e("insertUserWord", "insert user word error!", ex);
        }
      }
    }catch (Exception ex)
    {
      Log.e("learnContact", "learnContact is having problems!", ex);
    }
  }

  /**
   * True when the single character, upper-cased, is in the first key group.
   */
  private boolean isKeyGroup1(String code) {
    return code != null && code.length() > 0 && (keyGroup1.indexOf(code.toUpperCase()) != -1);
  }

  /**
   * True when the character at i is U, J or M and does not merge with the key before it. In "su",
   * index 1 is false because "SU" is a combo; in "bu" it is true.
   */
  private boolean isKeyGroup2At(String code, int i) {
    if (i >= code.length()) return false;
    String upperCase = String.valueOf(code.charAt(i));
    if (upperCase == null || upperCase.length() <= 0
        || (keyGroup2.indexOf(upperCase.toUpperCase()) == -1)) return false;
    if (i <= 0) return true;

    try {
      String codeFromPre = code.substring(i - 1, i + 1);

      if ((allComboCodes.indexOf(codeFromPre.toUpperCase()) == -1)) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Polynomial hash with multiplier 131, masked to a non-negative int, matched against the codemh
   * column. Empty input gives 0. "s" gives 115, and "sa" gives 115*131+97 = 15162.
   */
  private static int hashCodeOf(StringBuilder text) {
    int key = 0;
    if (text.length() <= 0) return key;

    char c = text.charAt(0);
    int i = 0, hashCode = 0;
    while (String.valueOf(c).length() > 0) {
      hashCode = (hashCode * 131) + c;
      i++;
      if (i >= text.length()) break;
      c = text.charAt(i);
    }
    return (hashCode & 0x7fffffff);
  }

  /**
   * Only 3, 4, 6 and # count here; 7 does not.
   */
  private static boolean hasExtraCodeChar(String text) {
    return (text.indexOf("3") != -1) || (text.indexOf("4") != -1) || (text.indexOf("6") != -1)
        || (text.indexOf("#") != -1);
  }

  /**
   * Removes tone marks and LIKE wildcards; 7 is kept. Null or empty input is returned as it is.
   */
  private static String stripCodeDigits(String code) {
    if (code == null || code.length() <= 0) return code;

    return code.replaceAll("[346#%]", "");
  }

  /**
   * Builds a LIKE pattern with '%' after each unit that is followed by another unit or a tone
   * mark, or that ends the text. codeBuffer gets a lighter copy. For "su" the pattern is "su%" and
   * the buffer is "su". Returns null for empty text.
   */
  private StringBuilder buildEncodedCode(String text) {
    if (codeBuffer.length() > 0) {
      codeBuffer.setLength(0);
    }
    if (text.length() <= 0) return null;

    StringBuilder encodedCode = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char keyCode = text.charAt(i);
      encodedCode.append(keyCode);
      codeBuffer.append(keyCode);
      if (isKeyGroup1(String.valueOf(keyCode)) || isKeyGroup2At(text, i)) {
        if (i + 1 < text.length()) {
          char nextCode = text.charAt(i + 1);
          if (isKeyGroup1(String.valueOf(nextCode)) || isKeyGroup2At(text, i + 1)
              || (nextCode == '3') || (nextCode == '4') || (nextCode == '6')
              || (nextCode == '#') || (nextCode == '7')) {
            encodedCode.append('%');
            codeBuffer.append('%');
          }
        } else {
          encodedCode.append('%');
          codeBuffer.append('%');
        }
      } else if ((keyCode != '#') && (keyCode != '3') && (keyCode != '4') && (keyCode != '6')
          && (keyCode != '7')) {
        if (i + 1 < text.length()) {
          char nextCode = text.charAt(i + 1);
          if (isKeyGroup1(String.valueOf(nextCode)) || isKeyGroup2At(text, i + 1)) {
            encodedCode.append("%");
            // Only u, j and m add the wildcard to codeBuffer here, so merged letters keep their
            // place in the code3r pattern.
            if ((keyCode == 'u') || (keyCode == 'j') || (keyCode == 'm')) {
              codeBuffer.append('%');
            }
          }
        } else {
          encodedCode.append("%");
        }
      }

    }

    return encodedCode;
  }

  /**
   * Drops a '%' directly after any of 5tgbyhnujm, so those keys must be followed by exactly the
   * next character: "t%3" becomes "t3".
   */
  private static StringBuilder trimPercentAfterKeys(StringBuilder text) {
    for (int i = 0; i < text.length(); i++) {
      char letter = text.charAt(i);
      int j = 0;
      while ((j < "5tgbyhnujm".length()) && (letter != "5tgbyhnujm".charAt(j))) {
        j++;
      }
      if ((j < "5tgbyhnujm".length()) && (i + 1 < text.length())) {
        char nextLetter = text.charAt(i + 1);
        if (nextLetter == '%') {
          text.replace(i + 1, i + 2, "");
        }
      }
    }

    return text;
  }

  /**
   * Inserts '%' after a key letter not already followed by one. A trailing '%' before the last
   * character is removed when it follows one of 5tgbyhnujm. Used as the second fallback pattern.
   */
  private static StringBuilder insertKeySeparators(StringBuilder text) {
    for (int i = 0; i < text.length() - 1; i++) {
      char firstCode = text.charAt(i);
      char secondCode = text.charAt(i + 1);
      for (int j = 0; j < "1qaz2wsxedcrfv5tgbyhnujm".length(); j++) {
        char letter = "1qaz2wsxedcrfv5tgbyhnujm".charAt(j);
        if ((i == text.length() - 2) && (text.charAt(i) == '%')) {
          if ("5tgbyhnujm".contains(text.subSequence(i - 1, i))) {
            text.replace(i, i + 1, "");
          }
        }
        if ((firstCode == letter) && (secondCode != '%')) {
          text.insert(i + 1, "%");
        }
      }
    }

    return text;
  }

  /**
   * First inserts '%' before tone characters not already preceded by one, then after key letters
   * other than 5, u, j and m; the last positions are left out of both passes. Used as the third
   * fallback pattern.
   */
  private static StringBuilder insertDigitSeparators(StringBuilder text) {
    for (int i = 1; i < text.length() - 1; i++) {
      char currentCode = text.charAt(i);
      char prevCode = text.charAt(i - 1);
      for (int j = 0; j < "3467#".length(); j++) {
        if ((currentCode == "3467#".charAt(j)) && (prevCode != '%')) {
          text.insert(i, "%");
        }
      }
    }

    for (int i = 0; i < text.length() - 2; i++) {
      char currentCode = text.charAt(i);
      char nextCode = text.charAt(i + 1);
      for (int j = 0; j < "1qaz2wsxedcrfvtgbyhn".length(); j++) {
        if ((currentCode == "1qaz2wsxedcrfvtgbyhn".charAt(j)) && (nextCode != '%')) {
          text.insert(i + 1, "%");
        }
      }
    }


    return text;
  }

  /**
   * Keeps keys that stand as units and writes each tone mark as '%' plus the mark. For "s3" the
   * result is "s%3" and hasExtraCode is false. For "su3" it is also "s%3", but u merged away, so 1
   * key against 2 stripped characters sets hasExtraCode to true.
   */
  private StringBuilder buildMatchCode(String cachedCandidates) {
    int extraCodeCount = 0;
    int normalCodeCount = 0;

    String purePhoneticCode = stripCodeDigits(cachedCandidates);
    if (purePhoneticCode.length() <= 0) return null;

    StringBuilder matchCodeList = new StringBuilder();
    for (int i = 0; i < cachedCandidates.length(); i++) {
      String keyCode = String.valueOf(cachedCandidates.charAt(i));
      if (isKeyGroup1(keyCode) || isKeyGroup2At(cachedCandidates, i)) {
        matchCodeList.append(keyCode);
        normalCodeCount++;
      } else if (keyCode.equals("3") || keyCode.equals("4") || keyCode.equals("6")
          || keyCode.equals("#")) {
        matchCodeList.append("%").append(keyCode);
        extraCodeCount++;
      }
    }

    // Returns null, leaving hasExtraCode untouched, when nothing remains after stripping, for
    // example for "3".
    if (normalCodeCount != purePhoneticCode.length() || extraCodeCount > normalCodeCount) {
      hasExtraCode = true;
    } else {
      hasExtraCode = false;
    }

    return matchCodeList;
  }

  public final void setNoUpdate(boolean noUpdate) {
    this.noUpdate = noUpdate;
  }

  /**
   * Returns candidates for a code. It tries, in order: the cache, the empty-result record, the
   * one-key lookup, then the memory table and up to four main-table filters. With word set it asks
   * for a single row and does not cache the result.
   */
  final public List<KeyEntry> searchWords(String text, boolean word) {
    List candidates = new LinkedList();
    text = text == null ? "" : text;

    if (text.length() == 0) return candidates;

    // The cache is emptied completely at 500 entries rather than trimmed, and the empty-result
    // record at more than 300.
    if (candidateCache == null) {
      candidateCache = new ConcurrentHashMap<String, List>(500);
    } else if (candidateCache.size() >= 500) {
      candidateCache.clear();
    }

    if (currentTable.startsWith("phonetic") && (codeCache == null))
      codeCache = codeStore.getFirstWords();

    if (emptyQueries.size() > 300) {
      emptyQueries.clear();
    }

    // The per-key table must be chosen before the cache key is built, because the key includes the
    // table name.
    char c = text.charAt(0);
    if (currentTable.startsWith("phonetic")) {
      if (c == '/') {
        setCurrentTable("phonetic_slash");
      } else if (c == ',') {
        setCurrentTable("phonetic_comma");
      } else if (c == '.') {
        setCurrentTable("phonetic_dot");
      } else if (c == '-') {
        setCurrentTable("phonetic_midline");
      } else if (c == ';') {
        setCurrentTable("phonetic_semicolon");
      } else {
        currentTable = "phonetic_" + c;
        setCurrentTable(currentTable);
      }

    }
    String key = currentTable + text;
    List cached = candidateCache.get(key);
    if (cached != null) {

      // A cached list of one entry is discarded and re-queried. Larger lists are copied, so the
      // learned-word reordering and deduplication do not change the cached list.
      if (cached.size() > 1) {
        candidates.addAll(cached);
        if (memoryEnabled) markLearnedFirst(candidates, text);

        removeDuplicateWords(candidates);
        return candidates;
      } else {
        candidateCache.remove(key);
      }
    }

    if (emptyQueries.containsKey(currentTable + text)) return candidates;

    Cursor cur = null;
    // A single phonetic key in word mode is answered from the preloaded one-key table without
    // opening the database.
    if (currentTable.startsWith("phonetic") && word && text.length() == 1
        && codeCache.get(text) != null) {
      KeyEntry entry = new KeyEntry();
      entry.setValue(codeCache.get(text).toString());
      entry.setKey(text);
      candidates.add(entry);
    } else if ((text != null) && !text.trim().equals("")) {
      String originText = text.toLowerCase();
      SQLiteDatabase db = openCurrentDatabase();
      if (originText != null) {
        originText = originText.replaceAll("\'", "\'\'");
      }
      String zeroScoreCondiction = "";
      // Unless uncommon characters are enabled, single-character phonetic words below minScore are
      // filtered out; phrases always pass.
      if (currentTable.startsWith("phonetic") && !PreferenceManager
          .getDefaultSharedPreferences(context).getBoolean("showUncommonCharacters", false)) {
        zeroScoreCondiction = " and (score >= ".concat(minScore).concat(" or length(word) > 1)");
      }

      try {
        seenWords.clear();
        // Memory rows come first. They are read highest score first and reversed into ascending
        // order, then the learned record is moved to the front.
        if (memoryEnabled) {
          String condition = "code= \'" + originText + "\'";
          cur = db.query(memoryTable, null, condition, null, null, null, "score DESC", null);
          candidates = readCandidates(originText, cur, word);
          if (cur != null) {
            cur.deactivate();
            cur.close();
          }
          if (candidates.size() > 0) {
            Collections.reverse(candidates);
          }
          markLearnedFirst(candidates, originText);
        }

        String selectedColumns = new String("word, score");
        String queryLimit = null;
        if (currentTable.equals("scj") || currentTable.equals("ecj")) {
          selectedColumns = new String("word, score, related");
        }
        if (word) {
          queryLimit = "1";
        } else {
          queryLimit = "150";
        }

        // The three match modes differ only when the code has tone marks and no merged keys. Each
        // later pattern runs only when the previous cursor returned no rows.
        String lowLevelHash = buildCodeFilter(originText, MatchMode.TRIM_AFTER_KEYS);
        String sqlExceptCodeFilter =
            "select " + selectedColumns + " from " + currentTable + " where ("
                + lowLevelHash + ")" + zeroScoreCondiction + " order by score DESC limit "
                + queryLimit;

        cur = db.rawQuery(sqlExceptCodeFilter, null);
        candidates.addAll(readCandidates(originText, cur, word));
        if (cur.getCount() <= 0) {
          lowLevelHash = buildCodeFilter(originText, MatchMode.KEY_SEPARATORS);
          cur.close();
          cur =
              db.rawQuery("select " + selectedColumns + " from " + currentTable + " where ("
                  + lowLevelHash + ")" + zeroScoreCondiction + " order by score DESC limit "
                  + queryLimit, null);
          candidates.addAll(readCandidates(originText, cur, word));
        }
        if (cur.getCount() <= 0) {
          lowLevelHash = buildCodeFilter(originText, MatchMode.DIGIT_SEPARATORS);
          cur.close();
          cur =
              db.rawQuery("select " + selectedColumns + " from " + currentTable + " where ("
                  + lowLevelHash + ")" + zeroScoreCondiction + " order by score DESC limit "
                  + queryLimit, null);
          candidates.addAll(readCandidates(originText, cur, word));
        }
        // As a last resort for codes ending in a U/M/J combo, the filter is built inline; unlike
        // buildCodeFilter, it lets code3r match either exactly or as a prefix of the buffer.
        if (candidates.size() <= 0 && endsInGroupKey(originText)) {
          String codeFilter =
              "code3r = '" + originText + "' or code = '" + originText + "'";
          String pinCodeFilter = "code = '" + originText + "\'";
          String coolCangjie5Filter = "code = '" + originText + "\'";
          if (currentTable.startsWith("phonetic")) {

            boolean isPhonetic = phoneticPattern.matcher(originText).find();

            if (codeMatchEnabled) {
              StringBuilder matchStripCode = buildMatchCode(originText);

              if ((matchStripCode != null) && (matchStripCode.length() > 0)) {
                String hashData = stripCodeDigits(matchStripCode.toString());
                int mh = hashCodeOf(new StringBuilder(hashData));
                if (hasExtraCode) {
                  StringBuilder encodedCode = buildEncodedCode(originText);

                  if (isPhonetic) {
                    encodedCode = trimPercentAfterKeys(encodedCode);
                  }

                  codeFilter = "code like \'" + encodedCode + "\'";
                  if (mh > 0) {
                    codeFilter = "codemh = \'" + mh + "\' and " + codeFilter;
                  }

                  if (codeBuffer.length() > 0) {
                    if (!endsInGroupKey(originText)) {
                      codeFilter +=
                          " and code3r like \'" + codeBuffer.toString().replaceAll("[3467#]", "")
                              + "\'";
                    } else {
                      codeFilter +=
                          " and (code3r like \'"
                              + codeBuffer.toString().replaceAll("[3467#]", "")
                              + "\' or code3r like \'"
                              + codeBuffer.toString().replaceAll("[3467#]", "") + "%')";
                    }
                  }

                } else {
                  if (hasExtraCodeChar(originText)) {
                    if (isPhonetic) {
                      matchStripCode = trimPercentAfterKeys(matchStripCode);
                    }
                    codeFilter = " and code like \'" + matchStripCode + "\'";
                    codeFilter = "codemh = \'" + mh + "\'" + codeFilter;
                  } else {
                    codeFilter = "codemh = \'" + mh + "\'";
                  }
                }
              }
            }
          } else if (currentTable.equals("ecj")) {
            codeFilter = coolCangjie5Filter;
          } else {
            codeFilter = pinCodeFilter;
          }

          String sql =
              "select " + selectedColumns + " from " + currentTable + " where (" + codeFilter
                  + ")" + zeroScoreCondiction + " order by score DESC limit " + queryLimit;
          cur.close();
          cur = db.rawQuery(sql, null);
          candidates.addAll(readCandidates(originText, cur, word));
        }

        removeDuplicateWords(candidates);
        if (cur != null) {
          cur.deactivate();
          cur.close();
        }
      } catch (Exception err) {
        err.printStackTrace();
      }
      closeDatabase(db);
      text = originText;
    }
    // Results are stored under the lowercased, quote-doubled code; an empty result is recorded,
    // even in word mode, so the same miss skips SQL until the record is cleared.
    if ((candidates.size() > 0) && !word) {
      candidateCache.put(currentTable + text, candidates);
    } else if (candidates.size() == 0) {
      emptyQueries.put((currentTable + text), 1);
    }

    return candidates;
  }

  /**
   * If the learned record's code equals this code, ignoring case, its word is moved or inserted at
   * the front as a new entry, so that choice is offered first.
   */
  private void markLearnedFirst(List list, String code) {
    if (learnedRecord != null && learnedRecord[0] != null &&
        learnedRecord[0].equalsIgnoreCase(code)) {
      boolean isExisted = false;
      int removedIndex = 0;
      Iterator iterator = list.iterator();

      int pos = 0;
      while (iterator.hasNext()) {
        KeyEntry keyentry1 = (KeyEntry) iterator.next();
        if (keyentry1.getValue().equalsIgnoreCase(learnedRecord[2])) {
          isExisted = true;
          removedIndex = pos;
          break;
        }
        pos++;
      }
      if (!isExisted) {
        list.add(0, new KeyEntry(learnedRecord[0], learnedRecord[2]));
      } else {
        list.remove(removedIndex);
        list.add(0, new KeyEntry(learnedRecord[0], learnedRecord[2]));
      }

    }
  }

  /**
   * Removes only later entries equal to the first entry's word, ignoring case; [a, b, A, b]
   * becomes [a, b, b].
   */
  private static void removeDuplicateWords(List entries) {
    if (entries.size() > 1) {
      KeyEntry key = (KeyEntry) entries.get(0);
      for (int i = 1; i < entries.size(); i++) {
        String t = ((KeyEntry) entries.get(i)).getValue();
        if (t.equalsIgnoreCase(key.getValue())) {
          entries.remove(i);
          i--;
        }
      }
    }
  }

  /**
   * Joins the code segments from start onward, querying each growing prefix. When a prefix has no
   * match, the segment alone is searched and its best word is appended to the running phrase
   * entry. The phrase entry is put first only when the final prefix fails.
   */
  final public List<KeyEntry> searchPhrase(List<String> text, int start) {
    List candidates = new LinkedList();

    if ((text == null) || (text.size() == 0) || (start >= text.size())) {
      return candidates;
    }

    seenWords.clear();

    candidates = new ArrayList();
    StringBuilder phraseText = new StringBuilder();
    KeyEntry phraseEntry = new KeyEntry();

    for (int i = start; i < text.size(); ++i) {
      KeyEntry key = null;
      List<KeyEntry> keyList = new ArrayList<KeyEntry>();
      phraseText.append(text.get(i));

      // phraseText keeps growing after a failed prefix, so later queries include segments that
      // matched only on their own.
      keyList = searchByCode(phraseText.toString());
      // with no match for the whole phrase, the last segment is appended as a single word
      if ((i == text.size() - 1) && !(keyList.size() > 0)) {

        // If the last segment alone finds nothing, get(0) throws and the catch returns the
        // candidates without a phrase entry.
        try {
          key = (KeyEntry) searchByCode(text.get(i)).get(0);
          phraseEntry.setKey(phraseEntry.getKey() + key.getKey());
          phraseEntry.setValue(phraseEntry.getValue() + key.getValue());
          candidates.add(0, phraseEntry);
        } catch (Exception e) {
        }
        return candidates;
      }

      if (keyList.size() > 0 && i == start) {
        KeyEntry temp = keyList.get(0);

        phraseEntry = new KeyEntry(temp);
        candidates.addAll(keyList);
      } else if (keyList.size() > 0) {
        KeyEntry temp = keyList.get(0);

        phraseEntry = new KeyEntry(temp);

        KeyEntry entryObj;
        // Iterating backwards while inserting at index 0 keeps this prefix's order and puts it
        // ahead of shorter prefixes; entries already present are skipped.
        for (int j = keyList.size() - 1; j >= 0; --j) {
          entryObj = (KeyEntry) keyList.get(j);
          if (!candidates.contains(entryObj)) {
            candidates.add(0, entryObj);
          }
        }

      } else if (keyList.size() <= 0) {
        keyList = searchByCode(text.get(i));
        if (keyList.size() > 0) {
          key = (KeyEntry) keyList.get(0);
          phraseEntry.setKey(phraseEntry.getKey() + key.getKey());
          phraseEntry.setValue(phraseEntry.getValue() + key.getValue());
        } else {
          Log.d("", "!!!!!!");
        }
      }

    }

    return candidates;
  }

  /**
   * Single-pass lookup used by searchPhrase: one filter, up to 150 rows, no caching, and no memory
   * table. Unlike searchWords, the score threshold applies to every table here.
   */
  public final List<KeyEntry> searchByCode(String code) {

    SQLiteDatabase db = openCurrentDatabase();

    List candidates = new LinkedList();
    if ((code == null) || (code.length() == 0)) {
      closeDatabase(db);
      return candidates;
    }

    if (currentTable.startsWith("phonetic")) {
      char c = code.charAt(0);
      if (c == '/') {
        setCurrentTable("phonetic_slash");
      } else if (c == ',') {
        setCurrentTable("phonetic_comma");
      } else if (c == '.') {
        setCurrentTable("phonetic_dot");
      } else if (c == '-') {
        setCurrentTable("phonetic_midline");
      } else if (c == ';') {
        setCurrentTable("phonetic_semicolon");
      } else {
        currentTable = "phonetic_" + c;
        setCurrentTable(currentTable);
      }
    }
    Cursor cursor = null;
    String selectedColumns = new String("word, score");
    if (currentTable.equals("scj") || currentTable.equals("ecj")) {
      selectedColumns = new String("word, score, related");
    }
    String zeroScoreCondiction = "";
    if (!PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("showUncommonCharacters", false)) {
      zeroScoreCondiction = " and (score >= ".concat(minScore).concat(" or length(word) > 1)");
    }
    String code3r = buildCodeFilter(code.replaceAll("\'", "\'\'"), MatchMode.TRIM_AFTER_KEYS);
    String sql =
        "select " + selectedColumns + " from " + currentTable + " where (" + code3r + ")"
            + zeroScoreCondiction + " order by score DESC limit 150";
    try {
      cursor = db.rawQuery(sql, null);
      candidates.addAll(readCandidates(code, cursor, false));
    } catch (Exception err) {
      err.printStackTrace();
      closeDatabase(db);
      return candidates;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    // fall back to a prefix search on the first key
    if ((candidates.size() <= 0) && AnyApplication.prefixSearchEnabled) {
      sql =
          "select " + selectedColumns + " from " + currentTable + " where (code like \'"
              + String.valueOf(code.charAt(0)).replaceAll("\'", "\'\'") + "%" + "\' )"
              + zeroScoreCondiction + " order by score DESC limit 150";
      try {
        cursor = db.rawQuery(sql, null);
        candidates.addAll(readCandidates(code, cursor, false));
      } catch (Exception err) {
        err.printStackTrace();
      } finally {
        if (cursor != null) {
          cursor.close();
        }

      }
    }
    closeDatabase(db);

    return candidates;
  }

  /**
   * Builds the WHERE clause for a code; hash is a MatchMode value choosing the fallback pattern.
   * Phonetic "s3" with TRIM_AFTER_KEYS gives "codemh = '115' and code like 's%3'". "su" gives
   * "codemh = '115' and code like 'su%' and code3r like 'su'". Other tables get "code = '<text>'".
   */
  private String buildCodeFilter(String text, int hash) {
    String codeFilter = "code3r = \'" + text + "\' or code = \'" + text + "\'";
    String pinCodeFilter = "code = \'" + text + "\'";
    String coolCangjiePinCodeFilter = "code = \'" + text + "\'";

    if (currentTable.startsWith("phonetic")) {
      boolean isPhonetic = phoneticPattern.matcher(text).find();
      if (codeMatchEnabled) {
        StringBuilder matchStripCode = buildMatchCode(text);
        if ((matchStripCode != null) && (matchStripCode.length() > 0)) {
          String hashData = stripCodeDigits(matchStripCode.toString());
          int mh = hashCodeOf(new StringBuilder(hashData));
          // The merged or skipped keys make the plain match code unreliable, so the pattern comes
          // from buildEncodedCode, and codemh is added only when the hash is positive.
          if (hasExtraCode) {
            StringBuilder encodedCode = buildEncodedCode(text);
            if (isPhonetic) {
              encodedCode = trimPercentAfterKeys(encodedCode);
            }
            codeFilter = "code like \'" + encodedCode + "\'";
            if (mh > 0) {
              codeFilter = "codemh = \'" + mh + "\' and " + codeFilter;
            }

            if (codeBuffer.length() > 0) {
              String codeString = codeBuffer.toString().replaceAll("[3467#]", "");

              codeFilter += " and code3r like \'" + codeString + "\'";
            }
          } else {
            // Without tone marks, the hash of the keys alone selects the rows.
            if (hasExtraCodeChar(text)) {
              if (isPhonetic) {
                if (hash == MatchMode.TRIM_AFTER_KEYS) {
                  matchStripCode = trimPercentAfterKeys(matchStripCode);
                } else if (hash == MatchMode.KEY_SEPARATORS) {
                  matchStripCode = insertKeySeparators(matchStripCode);
                } else if (hash == MatchMode.DIGIT_SEPARATORS) {
                  matchStripCode = insertDigitSeparators(matchStripCode);
                }
              }
              codeFilter = " and code like \'" + matchStripCode + "\'";
              codeFilter = "codemh = \'" + mh + "\'" + codeFilter;
            } else {
              codeFilter = "codemh = \'" + mh + "\'";
            }
          }
        }

      }
    } else if (currentTable.equals("ecj")) {
      codeFilter = coolCangjiePinCodeFilter;
    } else {
      codeFilter = pinCodeFilter;
    }
    return codeFilter;
  }

  /**
   * True when the last two characters, upper-cased, form a U/M/J combo such as "SU". The text
   * needs at least two characters.
   */
  private boolean endsInGroupKey(String text) {
    String last2CharsCode = text.substring(text.length() - 2);

    return allComboCodes.indexOf(last2CharsCode.toUpperCase()) != -1;
  }

  /**
   * Turns rows into entries keyed by the code, with the word as value and the score as priority;
   * blank words are skipped. With single set, reading stops at the first kept word.
   */
  private List<KeyEntry> readCandidates(String code, Cursor cursor, boolean single) {
    List candidates = new ArrayList();

    if (cursor.moveToFirst()) {
      KeyEntry entry = null;
      String related = null;
      int wordIndex = cursor.getColumnIndex("word");
      int scoreIndex = cursor.getColumnIndex("score");

      int relatedIndex = cursor.getColumnIndex("related");
      do {

        entry = new KeyEntry();
        entry.setValue(cursor.getString(wordIndex));
        entry.setKey(code);
        // Only the first non-null related string is used. A column at index 0 would be ignored,
        // which is harmless because related is always selected third.
        if (relatedIndex > 0 && related == null) {

          if (cursor.getString(relatedIndex) != null)
            related = cursor.getString(relatedIndex);
        }
        entry.setPriority(cursor.getInt(scoreIndex));
        if ((entry.getValue() != null) && !entry.getValue().trim().equals("")) {
          candidates.add(entry);
          if (single) {
            break;
          }
        }

      } while (cursor.moveToNext());
      // The pipe-separated related words are appended unless already seen during this search, at
      // most 21 of them; "a|b|a" adds a and b.
      if (related != null && related.indexOf("|") != -1) {
        String[] related_words = related.split("\\|");
        int addedCount = 0;
        for (String w : related_words) {
          if (addedCount > 20) {
            break;
          }
          if (seenWords.get(w) == null) {
            KeyEntry keyEntry = new KeyEntry();
            keyEntry.setValue(w);
            candidates.add(keyEntry);
            seenWords.put(w, w);
            addedCount++;
            if (single) {
              break;
            }
          }
        }
      }
    }

    return candidates;
  }

  /**
   * Returns the follow-up words stored for a word, highest score first. The table is chosen by
   * length: related4, related3, related2, or related for any other length. Apostrophes are removed
   * because the word is spliced into SQL.
   */
  public final List<KeyEntry> loadRelatedWords(String word) {
    List candidates = new LinkedList();

    if (((word == null) || word.trim().equals(""))) {
      return candidates;
    }
    try {
      SQLiteDatabase db = openDatabase(true);
      if ((word != null) && (word.length() > 0)) {
        word = word.replaceAll("\'", "");
      }
      Cursor cursor = null;
      try {
        if (word.length() == 4) {
          cursor =
              db.query("related4", null, "pword = \'" + word + "\'", null, null, null,
                  "score DESC", null);
        } else if (word.length() == 3) {
          cursor =
              db.query("related3", null, "pword = \'" + word + "\'", null, null, null,
                  "score DESC", null);
        } else if (word.length() == 2) {
          // Only the related2 and related branches record the table for updateRelatedScore;
          // lengths 3 and 4 leave the previous choice in place.
          relatedTable = "related2";
          cursor =
                  db.query("related2", null, "pword = \'" + word + "\'", null, null, null,
                  "score DESC", null);
        } else {
          relatedTable = "related";
          cursor =
                  db.query("related", null, "pword = \'" + word + "\'", null, null, null,
                  "score DESC", null);
        }
      } catch (Exception ex) {
        db.close();
        return candidates;
      }

      if (cursor.moveToFirst()) {
        int columnIndex = cursor.getColumnIndex("cword");
        do {
          KeyEntry key = new KeyEntry();
          key.setValue(cursor.getString(columnIndex));
          candidates.add(key);

        } while (cursor.moveToNext());
      }
      if (cursor != null) {
        cursor.deactivate();
        cursor.close();
      }
      closeDatabase(db);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return candidates;
  }

  /**
   * Clears both static result caches for every instance; the one-key table and the database are
   * left untouched.
   */
  public static void clearCaches() {
    if (candidateCache != null) {
      candidateCache.clear();
    }

    if (emptyQueries != null) {
      emptyQueries.clear();
    }
  }

}
