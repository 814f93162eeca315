/*
 * Builds a process-wide in-memory SQLite database with one table per entry of phoneticKeys, named
 * phonetic_<key>, and fills it by attaching the dictionary file reported by AnyApplication and
 * copying each table across. initialize runs createTables and then importDictionary. reset empties
 * every table inside one transaction and re-imports, or builds the tables first if no database
 * exists yet. The database is static, so all instances share it; an instance only carries column
 * names and a context. A failure while creating or importing closes the database and normally sets
 * the static reference to null, which getDatabase then returns.
 */
package com.drarevan.ime;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.linpusime_tc.android.teldenix.AnyApplication;

public final class PhoneticDatabase {

	/**
	 * 42 keys; order matters because createTables gives the full layout to all but the last entry
	 * and builds "memory" separately, so "memory" must stay last.
	 */
	private static final String[] phoneticKeys;
	/**
	 * Null until createTables succeeds, and set back to null after most SQL failures, so callers
	 * of getDatabase must expect null.
	 */
	private static SQLiteDatabase database;
	/**
	 * Set from the freshly created in-memory database; it is not updated when the reference is
	 * later set to null.
	 */
	public static String databasePath;
    
	private Context context;
	
	/**
	 * These names match the columns in the CREATE TABLE statements in createTables and must be
	 * kept in step with them.
	 */
	final String idColumn;
	final String codeColumn;
	final String code3rColumn;
	final String wordColumn;
	final String relatedColumn;
	final String scoreColumn;
	final String basescoreColumn;
	final String codemhColumn;

	static {

		database = null;
		databasePath = null;
        phoneticKeys = (new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "a", "s", "d", "f", "g", "h", "j", "k", "l", "semicolon", "z", "x", "c", "v", "b", "n", "m", "comma", "dot", "slash", "midline", "memory"});
       
	}

    /**
     * Touches no static state; initialize must still be called to create and fill the shared
     * database.
     */
    public PhoneticDatabase(Context context) {
    	
    	this.idColumn = "_id";
    	this.codeColumn = "code";
    	this.code3rColumn = "code3r";
    	this.wordColumn = "word";
    	this.relatedColumn = "related";
    	this.scoreColumn = "score";
    	this.basescoreColumn = "basescore"; 
    	this.codemhColumn = "codemh";
         
    	this.context = context;
    	
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Each call creates a new in-memory database and replaces the static reference, so any earlier
     * contents are no longer reachable through getDatabase.
     */
    public static void initialize() {
    	
    	createTables();
    	importDictionary();
    	
    }

    /**
     * Reuses the existing tables when a database exists; either way the dictionary is imported
     * again at the end.
     */
    public static void reset() {
    	
        int i = 0;
        
        if (database != null) {
        	
            if (database !=null) {
            	
            	try {
            		
            		// All 42 deletes run in one transaction, so they take effect together or not
            		// at all.
            		database.beginTransaction();
                    
                    for (i = 0; i < phoneticKeys.length; i++) {
                    	
                        // Removes rows only, keeping tables and indexes; the loop covers all keys,
                        // including phonetic_memory.
                        String deleteSQL = String.format("delete from %s;", new Object[] { "phonetic_" + phoneticKeys[i] });
                        database.execSQL(deleteSQL);
                    	
                    }
                    
                    // Skipped if any delete throws, in which case endTransaction rolls every
                    // delete back and the exception is dropped.
                    database.setTransactionSuccessful();
                   
               } catch (Exception e) {
            	   
            	   
               } finally {

                   database.endTransaction();

               } 
        	}
        	
          } else {
          
        	  // No database yet, so build the tables from scratch before importing.
        	  createTables();
              
          }
        	// Runs in both branches; if createTables failed and left the reference null, the
        	// import does nothing.
        	importDictionary();
    }
    
    private static void createTables() {
    	
        try {
        	
            // A null path asks SQLite for an in-memory database, so its contents last only while
            // it stays open.
            database = SQLiteDatabase.create(null);

        } catch (Exception e1) {
        	
            if (database !=null && database.isOpen()) {

                database.close();
                database = null;
                
            }
            
            return;
        	
        }

        databasePath = database.getPath();
        
        // The last key ("memory") gets its own table layout below.
        for (int i = 0; i < phoneticKeys.length - 1; i++) {
            
        	String tableName = "phonetic_" + phoneticKeys[i];                       
            // Column order matters: importDictionary copies rows with select *, which fills these
            // eight columns by position.
            String createTableSQL = String.format("CREATE TABLE %s (_id INTEGER primary key autoincrement, code text, code3r text, word text, related text, score integer, 'basescore' type integer, codemh INTEGER)", new Object[] { tableName });
            String codeIndexSQL = String.format("CREATE INDEX [%s_idx_code] ON [%s] ([code])", new Object[] { tableName, tableName });
            String code3rIndexSQL = String.format("CREATE INDEX [%s_idx_code3r] ON [%s] ([code3r])", new Object[] { tableName, tableName });
            String codemhIndexSQL = String.format("CREATE INDEX [%s_idx_codemh] ON [%s] ([codemh])", new Object[] { tableName, tableName });
            String wordIndexSQL = String.format("CREATE INDEX [%s_idx_word] ON [%s] ([word])", new Object[] { tableName, tableName });

            try {
            	
                // Dropping first lets the statements run against a database that already holds the
                // table.
                database.execSQL(("DROP TABLE IF EXISTS " + tableName));
                database.execSQL(createTableSQL);
                database.execSQL(codeIndexSQL);
                database.execSQL(code3rIndexSQL);
                database.execSQL(codemhIndexSQL);
                database.execSQL(wordIndexSQL);
                
            } catch (Exception e2) {

                // A failed table or index closes the whole database and clears the shared
                // reference.
                if (database !=null && database.isOpen()) {

                	database.close();
                    
                }
                database = null;
            
            }
            
        }

        if (database !=null) {
            
        	// Same layout as the other tables minus the codemh column, with only the code index.
        	String createTableSQL = String.format("CREATE TABLE %s (_id INTEGER primary key autoincrement, code text, code3r text, word text, related text, score integer, 'basescore' type integer)", new Object[] { "phonetic_memory" });                                  
            String indexSQL = String.format("CREATE INDEX [%s_idx_code] ON [%s] ([code])", new Object[] { "phonetic_memory", "phonetic_memory" });
            
            try {
            	
                database.execSQL("DROP TABLE IF EXISTS " + "phonetic_memory");
                database.execSQL(createTableSQL);
                database.execSQL(indexSQL);

            } catch (Exception e3) {

            	if (database !=null && database.isOpen()) {
                   
            		database.close();
                    database = null;
                    
                }                
            }
            
        }
    }

    // Copies every phonetic table of the bundled dictionary into the in-memory database.
    private static void importDictionary() {
    	
    	// The path is embedded in the ATTACH statement below; attaching it as dict makes its
    	// tables addressable as dict.<name>.
    	String path = AnyApplication.getInstance().getDictionaryPath();
        String attachSQL = new StringBuilder().append("attach database '").append(path).append("' as dict;").toString(); 
        
        	if (database != null) {
        		
        	try {
        		
                database.execSQL(attachSQL);
              	
        	} catch (Exception e) {  
        	      
            	if (database != null && database.isOpen()) {
     	             
            		database.close();
                   
            		 database = null;

            	 }
                 
            	       return;
        	      
        }
        
            	
        // Copies all 42 tables, including phonetic_memory; select * maps columns by position, so
        // each dict table needs the same column count and order as the table created here, _id
        // values included.
        for (int i = 0; i < phoneticKeys.length; i++) {
            
        	String tableName = "phonetic_" + phoneticKeys[i];
            String importSQL = String.format("insert into %s select * from dict.%s;", new Object[] { tableName, tableName });
        
            try {
                               
                database.execSQL(importSQL);

            } catch (Exception e1) {
            	
            	// Closing here discards tables already filled in earlier iterations, since the
            	// database is in memory.
            	if (database !=null && database.isOpen()) {

            		database.close();
                    database = null;
                    
                }            	
            	return;
                
            }
            
        }

        try {            
            // Detaching only after every table is copied; a failure here also closes the database.
            database.execSQL("detach database dict;");
            
        } catch (Exception e2) {

        	if (database !=null && database.isOpen()) {

                database.close();
                database = null;
                
            }            
            return;
            
        }
        	}
    }

}
