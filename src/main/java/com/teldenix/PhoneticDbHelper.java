package com.teldenix;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.linpusime_tc.android.teldenix.AnyApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

/**
 * 語音輸入時使用的記憶資料庫，由 assets 中的 drarevan.mp3 (zip 檔) 解壓而成，
 * 並從舊版資料庫搬移以下記憶資料表:
 * phonetic_memory
 * scj_memory
 * ecj_memory
 */
public final class PhoneticDbHelper extends SQLiteOpenHelper {

    /**
     * The version is parsed from this name by migrateDatabase, so it must keep the form
     * prefix_N.ext with an integer N.
     */
    public final static String DB_NAME = AnyApplication.DATABASE_NAME;
    private final Context mContext;
    private SQLiteDatabase database;



    /**
     * onUpgrade only logs, so raising the version number passed here leaves the tables unchanged.
     */
    public PhoneticDbHelper(Context context) {
        super(context, DB_NAME, null, 3);
        mContext = context;
    }

    /**
     * Does nothing when the current database file already exists. Otherwise it unpacks a fresh
     * database, copies three memory tables from the newest older file, then deletes or renames
     * that older file.
     */
    public synchronized void migrateDatabase() throws IOException {
        String drarevanDb = AnyApplication.DATABASE_NAME;
        int underscore = drarevanDb.indexOf("_");
        int dot = drarevanDb.indexOf(".");
        // Reads N from between the first "_" and the first ".", e.g. "drarevan_3.db" gives 3. A name
        // without that shape throws a runtime exception, which this method does not catch.
        int drarevanVersion = Integer.parseInt(drarevanDb.substring(underscore+1,dot));
        String databaseFolder = getDatabaseDir();
        String oldDb = "";
        // Probes drarevan_0.db up to drarevan_(N-1).db. A later match overwrites an earlier one, so
        // the highest existing number wins.
        for(int i= 0; i<drarevanVersion; i++){
            String dbFile = databaseFolder + "drarevan_" + Integer.toString(i) + ".db";
            File oldDbFile = new File(dbFile);
            if(oldDbFile.exists()){
                oldDb = dbFile;
            }
        }

        String dbFileName = databaseFolder + DB_NAME;
        File dbFile = new File(dbFileName);
        File mzip = new File(databaseFolder+"drarevan.zip");

        boolean bSuccess = false;
        boolean keepOldDb = false;
        if (!dbFile.exists()) {
            try {
                // copy drarevan.mp3 from assets and unzip it as the new db
                getReadableDatabase().close();
                copyAssetZip();
                bSuccess = PhoneticDbHelper.unzip(mzip, databaseFolder, DB_NAME);
                if (mzip.exists()) {
                    mzip.delete();
                }

                // Releases the helper's handles before the unpacked file is opened directly below.
                close();
                // file name changes after updating to newer version, check if old db exists to insert data
                if (bSuccess && !TextUtils.isEmpty(oldDb)) {
                    String databaseName = databaseFolder + DB_NAME;
                    String backupOldDB = "attach database '" + oldDb + "' as oldDatabase;";

                    SQLiteDatabase newdatabase = null;
                    try {
                        newdatabase = SQLiteDatabase.openDatabase(databaseName, null,
                                SQLiteDatabase.OPEN_READWRITE);
                        if (newdatabase != null) {
                            newdatabase.execSQL(backupOldDB);

                            // "select *" needs the old and new tables to have the same columns in
                            // the same order.
                            String backup1 = String.format("insert into %s select * from oldDatabase.%s;",
                                    "phonetic_memory", "phonetic_memory");
                            String backup2 = String.format("insert into %s select * from oldDatabase.%s;",
                                    "scj_memory", "scj_memory");
                            String backup3 = String.format("insert into %s select * from oldDatabase.%s;",
                                    "ecj_memory", "ecj_memory");

                            // A failing statement jumps to the catch, which skips the remaining
                            // inserts and the detach.
                            newdatabase.execSQL(backup1);
                            newdatabase.execSQL(backup2);
                            newdatabase.execSQL(backup3);
                            newdatabase.execSQL("detach database oldDatabase;");
                        }
                    } catch (Exception e) {
                        keepOldDb = true;
                    } finally {
                        if (newdatabase != null && newdatabase.isOpen()) {
                            newdatabase.close();
                        }
                    }
                }
            } catch (IOException e) {

            }
            // A failed install leaves no database file behind, so the next start installs it again.
            if (!bSuccess) {
                SQLiteDatabase.deleteDatabase(dbFile);
            }

            // After a successful unzip the old file is deleted once its tables are copied, and kept
            // when copying them failed. After a failed unzip it is renamed to the current name.
            File previousDb = new File(oldDb);
            if(previousDb.exists() && !keepOldDb){
                if(bSuccess){
                    previousDb.delete();
                }else{
                    previousDb.renameTo(dbFile);
                }
            }
        }
    }

    /**
     * 將 assets 中的 drarevan.mp3 複製為資料庫目錄下的 drarevan.zip
     * @throws IOException
     */
    private synchronized void copyAssetZip() throws IOException {
                InputStream myInput = mContext.getAssets().open("drarevan.mp3");

                // Path to the zip file in the database folder
                String outFileName = getDatabaseDir()+ "drarevan.zip";
                // Open the zip file as the output stream
                OutputStream myOutput = null;
                try {
                    myOutput = new FileOutputStream(outFileName);
                    // transfer bytes from the inputfile to the outputfile
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = myInput.read(buffer)) > 0) {
                        myOutput.write(buffer, 0, length);
                    }
                    myOutput.flush();
                } finally {
                    // Close the streams, also after a failed copy
                    if (myOutput != null) {
                        myOutput.close();
                    }
                    myInput.close();
                }
    }

    /**
     * Returns true only if the whole archive is read without an IOException. An archive with no
     * entries still returns true and writes nothing.
     */
    public static boolean unzip(File sourceZip, String targetFolder, String relocatToFile) {
        boolean success = false;
        BufferedOutputStream bufferedOutputStream = null;
        ZipInputStream zipinputstream = null;
        try {
            File file = new File(targetFolder);
            if(!file.exists()) {
                file.mkdirs();
            }
            FileInputStream fistream = new FileInputStream(sourceZip);
            zipinputstream = new ZipInputStream(
                    new BufferedInputStream(fistream));

            // every entry is written to the same target file
            while (zipinputstream.getNextEntry() != null) {
                byte[] data = new byte[2048];
                File unzipFile = new File(file.getAbsolutePath() +File.separator + relocatToFile);
                // Every entry replaces the same file, so the last entry in the archive is what
                // remains.
                unzipFile.delete();
                FileOutputStream fout = new FileOutputStream(unzipFile);
                bufferedOutputStream = new BufferedOutputStream(fout, 2048);
                int temp = 0;
                while ((temp = zipinputstream.read(data, 0, 2048)) != -1) {
                    bufferedOutputStream.write(data, 0, temp);
                }
                zipinputstream.closeEntry();
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            }
            zipinputstream.close();
            fistream.close();
            success = true;
        } catch (IOException ioexception) {
            // A failed read or write still closes the files it opened.
            try {
                if (zipinputstream != null) zipinputstream.close();
                if (bufferedOutputStream != null) bufferedOutputStream.close();
            } catch (IOException e) {}
        }
        return success;
    }


    @Override
    public synchronized void close() {
        if (database != null)
            database.close();
        super.close();
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v("PhoneticDBHepler", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
    }

    /**
     * Returns the database path
     */
    private String getDatabaseDir() {
        final StringBuilder databaseDir = new StringBuilder();
        final String path = mContext.getFilesDir().getPath();

        databaseDir.append(path.substring(0, path.lastIndexOf("/")));
        databaseDir.append("/databases/");
        return databaseDir.toString();
    }
}
