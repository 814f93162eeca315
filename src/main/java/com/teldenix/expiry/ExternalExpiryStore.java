/*
 * Keeps the installation record as a Java-serialized ExpiryRecord in the file ime_external_info,
 * inside an ime folder under the public Downloads directory. Every read deserializes the file
 * afresh and accepts only the ExpiryRecord class. Any failure to open, read or close the file is
 * treated as "no record". Writes create the folder and file when needed and report success as a
 * boolean instead of throwing. The paths are built only if storage is mounted when the object is
 * constructed.
 */
package com.teldenix.expiry;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public final class ExternalExpiryStore extends ExpiryStore {
    /**
     * Left null when storage was not mounted at construction.
     */
    private File directory;
    private File file;

    /***
     * Initialize a new instance of ExternalExpiryStore by creating a {@link File} object from the
     * given external directory path and file name.
     *
     * @param context context of the application
     */
    public ExternalExpiryStore(final Context context) {
        super(context);
        this.available = this.isStorageMounted();
        if (this.available) {
            final String foldername = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/ime";
            directory = new File(foldername);
            file = new File(directory, "ime_external_info");
        }
    }

    /***
     * Gets whether an external storage exists and is available for use.
     *
     * @return whether external storage is available
     */
    public final boolean isStorageMounted() {
        // Only ever sets available to true, never back to false, so once this returns true it
        // keeps returning true even if storage is later unmounted.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            this.available = true;
        }
        return this.available;
    }

    /***
     * Checks whether a record file is present in external storage.
     *
     * @return whether a record file is present
     */
    public final boolean isRecordPresent() {
        // hasRecord is likewise only turned on here. After a record has been seen once, this keeps
        // returning true even if the file is later deleted.
        final boolean presentation = readRecord() != null;
        if (presentation) {
            this.hasRecord = true;
        }
        return this.hasRecord;
    }

    /**
     * Record the installation timestamp to the external storage file.
     *
     * @param timestamp the installation timestamp in milliseconds
     */
    public final void recordInstallation(final long timestamp) {
        if (!this.available) {
            this.hasRecord = false;
            return;
        }
        // Overwrites any existing file with a type-0 record holding this timestamp and the MAC
        // address, which may be null. hasRecord stays unchanged if the write fails.
        final boolean isWrite = writeRecord(new ExpiryRecord(ExternalExpiryStore.readMacAddress(), timestamp, 0));
        if (isWrite) {
            this.hasRecord = true;
        }
    }

    @Override
    public final long getTimestamp() {
        final ExpiryRecord record = readRecord();
        // 0 here and -1 from getExpiryType mean no readable record, because each call re-reads the
        // file.
        return record != null ? record.getTimestamp() : 0;
    }

    @Override
    public final int getExpiryType() {
        final ExpiryRecord record = readRecord();
        return record != null ? record.getExpiryType() : -1;
    }

    /***
     * Sets the expiry type of record for an installation.
     *
     * @param expiryType the type of expiry
     * @return whether the expiry type was set successfully
     */
    public final boolean setExpiryType(final int expiryType) {
        if (!this.available) {
            return false;
        }
        // An existing record keeps its timestamp and MAC address and only its type changes.
        // Without one, a new record is timestamped now; for example, setExpiryType(1) on a missing
        // file starts a paid record at the current time.
        final ExpiryRecord previous = readRecord();
        final ExpiryRecord current;
        if (previous != null) {
            current = previous;
            current.setExpiryType(expiryType);
        } else {
            current = new ExpiryRecord(ExternalExpiryStore.readMacAddress(), System.currentTimeMillis(), expiryType);
        }
        return (writeRecord(current));
    }

    /***
     * Writes a record to a file. If the file or the intermediate subdirectories do not exist, this
     * method will attempt to create them automatically.
     *
     * @param record the record to write
     * @return whether the record was written to file successfully
     */
    private boolean writeRecord(final ExpiryRecord record) {
        if (!this.available) {
            return false;
        }
        // check exist directory, if not, create it
        boolean success = true;
        try {
            // The results of mkdirs and createNewFile are ignored. isFile alone decides whether
            // writing goes ahead.
            if (!this.directory.exists()) {
                this.directory.mkdirs();
            }
            if (!this.file.exists()) {
                this.file.createNewFile();
            }
            success = this.file.isFile();
        } catch (Exception e) {
            success = false;
        }
        if (!success) {
            return false;
        }
        // write file
        success = false;
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream s = null;
        try {
            // Opening the stream truncates the file, so it always holds exactly one record.
            fileOutputStream = new FileOutputStream(this.file);
            s = new ObjectOutputStream(fileOutputStream);
            s.writeObject(record);
            success = true;
        } catch (Exception ex) {
            // just return the default = false;
        } finally {
            try {
                // close it
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (s != null) {
                    s.close();
                }
            } catch (Exception e) {
                success = false;
            }
        }
        return success;
    }

    private ExpiryRecord readRecord() {
        if (!this.available) {
            return null;
        }
        ExpiryRecord record = null;
        FileInputStream fileInputStream = null;
        ObjectInputStream s = null;
        try {
            fileInputStream = new FileInputStream(this.file);
            // Any class other than ExpiryRecord, and every proxy class, is rejected before it is
            // loaded, so other serialized content makes the read fail.
            s = new ObjectInputStream(fileInputStream) {
                @Override
                protected Class<?> resolveClass(final ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    if (!ExpiryRecord.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in expiry record");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(final String[] interfaces)
                        throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class in expiry record");
                }
            };
            record = (ExpiryRecord) s.readObject();
            record = (record != null) ? record : null;
        } catch (Exception e) {
            record = null;
        } finally {
            try {
                // close it
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (s != null) {
                    s.close();
                }
            } catch (Exception e) {
                record = null;
            }
        }
        return record;
    }
}
