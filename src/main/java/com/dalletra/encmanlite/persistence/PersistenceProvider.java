/*
 * Stores an encryption manager's records in one SQLite database with three tables: a key/value
 * metadata table, a table of managed files with their encrypted per-file keys, and a table of
 * file-matching patterns. Callers get one shared instance from getInstance. Most public methods
 * read or update one row by _id and throw SQLException when the number of affected rows is not
 * what they expect. File keys go through CryptoProvider: they are encrypted before being written
 * to encKey and decrypted when read back. The metadata holds the data model version, a
 * challenge/response pair and a failure counter; the static MODE is chosen by checkChallenge and
 * reset by saveChallenge. Multi-step writes run in one transaction so that a failure rolls back
 * every step.
 */
package com.dalletra.encmanlite.persistence;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.dalletra.encmanlite.EncMan;
import com.dalletra.encmanlite.common.TextUtil;
import com.dalletra.encmanlite.crypto.CipherParam;
import com.dalletra.encmanlite.crypto.CryptoProvider;
import com.dalletra.encmanlite.crypto.CryptoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Because this extends SQLiteOpenHelper, the framework calls onCreate when the database file is
 * first opened and onUpgrade when the stored schema version is below DATABASE_VERSION. The data
 * model version kept in the metadata table is tracked separately from that schema version.
 */
public class PersistenceProvider extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "dalletra_encmanlite.db";
    private static final String TABLE_NAME_METADATA = "metadata";
    private static final String TABLE_NAME_ITEMS = "managedfiles";
    private static final String TABLE_NAME_PATTERNS = "patterns";
    /**
     * Every use passes its values as selectionArgs to fill the ? placeholders, so ids, paths and
     * link names are bound as arguments rather than joined into the SQL text.
     */
    private static final String WHERE_ID = "_id=?";
    /**
     * Identifies a managed file by its path together with its encryption root. insertManagedFile
     * uses this pair to decide between inserting a new row and refreshing an existing one.
     */
    private static final String WHERE_FULL_PATH = "filePath=? AND encryptionRoot=?";
    private static final String WHERE_LINKNAME = "linkName=?";

    private static final String TAG = "encmanlite.PersistenceProvider";

    /**
     * Created lazily by getInstance. Every later call returns this same object, whatever Context
     * it passes.
     */
    private static PersistenceProvider _THIS;

    /**
     * The database version.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * initDatabase writes this value to the metadata under "version", so a freshly initialised
     * database reports 3 from getDataModelVersion.
     */
    public static int CURRENT_MODEL_VERSION = DATABASE_VERSION;
    /**
     * Passed to CryptoProvider.decryptFileKey whenever a file key is read back. saveChallenge also
     * restores MODE to this value.
     */
    public static int LATEST_MODE = 2;
    /**
     * Handed to CryptoProvider.checkChallenge. checkChallenge sets it to 0 when only the old
     * challenge keys exist, and to 1 when the new challenge is shorter than 32 characters;
     * otherwise it keeps its last value.
     */
    public static int MODE = LATEST_MODE;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static PersistenceProvider getInstance(Context context) {
        if (_THIS == null) {
            _THIS = new PersistenceProvider(context);
        }
        return _THIS;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private PersistenceProvider(Context context) {
        // name of the file and database version, null for no CursorFactory -> default CursorFactory
        // Context context, String name, CursorFactory factory, int version
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping the tables before creating them lets initDatabase call onCreate on an existing
        // database to reset it to empty tables. On a brand-new file the drops do nothing.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_METADATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ITEMS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PATTERNS);

        // A key/value store. setMetaValue and getMetaValue look rows up by key, and setMetaValue
        // keeps at most one row per key.
        db.execSQL("CREATE TABLE " + TABLE_NAME_METADATA + " (" +
                "key TEXT PRIMARY KEY," +
                "value TEXT" +
            ");"
        );

        // encKey holds the file key only in its CryptoProvider-encrypted form. filePath,
        // encryptionRoot and decryptionRoot hold the three parts that ManagedFile.split produces.
        db.execSQL("CREATE TABLE " + TABLE_NAME_ITEMS + " (" +
                "_id INTEGER PRIMARY KEY," +
                "filePath TEXT," +
                "mimeType TEXT," +
                "title TEXT," +
                "status TEXT," +
                "linkName TEXT," +
                "encAlg TEXT," +
                "byteSize INTEGER," +
                "stringSize TEXT," +
                "modifiedDate INTEGER," +
                "hashOrig TEXT," +
                "encryptionDate INTEGER," +
                "encKey BLOB," +
                "encryptionRoot TEXT," +
                "decryptionRoot TEXT" +
            ");"
        );

        // The active and userDefined columns hold integer flags taken from DiskMatchEntry
        // constants.
        db.execSQL("CREATE TABLE " + TABLE_NAME_PATTERNS + " (" +
                        "_id INTEGER PRIMARY KEY," +
                        "type INTEGER," +
                        "active INTEGER," +
                        "userDefined INTEGER," +
                        "pattern TEXT," +
                        "description TEXT" +
                        ");"
        );
    }

    /**
     * Schema changes are not applied here. tryUpdateDb applies them, based on the version stored
     * in the metadata table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Get model version from Database.
     * @return 0 if uninitalized. Otherwise version number stored in the metadata as "version"
     */
    public int getDataModelVersion()
    {
        // Opening the database runs onCreate for a new file. getMetaValue also returns null if its
        // query fails, so an absent table reads as uninitialised.
        SQLiteDatabase db = getReadableDatabase();
        String versionString = getMetaValue(db, "version");
        if (versionString == null)
            return 0;
        // A missing key returns 0. A stored value that is not a number falls back to this 1. For
        // example, "3" gives 3 but "x" gives 1.
        int i = 1;
        try
        {
            i = Integer.parseInt(versionString);
        }
        catch (NumberFormatException ex)
        {
            // ignore
        }
        return i;
    }

    @SuppressLint("LongLogTag")
    public void tryUpdateDb(int fromVersion) throws Exception
    {
        SQLiteDatabase db = getWritableDatabase();
        if (fromVersion <= 1) {
            ContentValues values = new ContentValues();
            values.put("pattern", "jpg,jpeg");
            // Changes the pattern "jpg" to "jpg,jpeg". Rows changed by an earlier run no longer
            // match, so repeating this step updates nothing and logs nothing.
            if (db.update(TABLE_NAME_PATTERNS, values, "pattern=?", new String[]{"jpg"}) > 0) {
                Log.d(TAG, "Database update version 1 => version 2 DONE");
            }
        }
        if (fromVersion <= 3) {
            try {
                // onCreate already defines both columns, so on a database created at version 3 the
                // first ALTER fails with duplicate column name. That case is logged and the
                // migration continues; any other SQLite error is rethrown.
                db.execSQL("ALTER TABLE " + TABLE_NAME_ITEMS + " ADD COLUMN encryptionRoot TEXT;");
                db.execSQL("ALTER TABLE " + TABLE_NAME_ITEMS + " ADD COLUMN decryptionRoot TEXT;");
            } catch (SQLiteException sqe) {
                if (sqe.getMessage().contains("duplicate column name")) {
                    Log.e(TAG, "Database update version 2 => version 3 : " + sqe.getMessage());
                } else {
                    throw sqe;
                }
            }
            Log.d(TAG, "Database update version 2 => version 3 : ALTER TABLE DONE");
            // now split the filePath in reduced path and encryptionRoot and decryptionRoot
            splitAllPathEntriesInTransaction(db);
            Log.d(TAG, "Database update version 2 => version 3 : SPLIT PATH DONE");

            // Written only after the split returns, so an exception in the earlier steps leaves
            // the stored version unchanged.
            setMetaValue(db, "version", "3");
            Log.d(TAG, "Database update version 2 => version 3 : MODEL VERSION CHANGE DONE");
        }
    }

    /**
     * Read access for a managed file. Only the key data are read.
     *
     * @param m         The ManagedFile to fetch data for. Field _id needs to be set beforehand.
     * @param withKey   If true, the file key is decrypted.
     */
    public void fetchManagedFileKeyData(ManagedFile m, boolean withKey)
    {
        SQLiteDatabase db = getReadableDatabase();
        // Reads only the key projection. Columns are fetched by the PROJECTION_KEY index
        // constants, so those constants must match the projection's column order.
        Cursor c = db.query(TABLE_NAME_ITEMS, ManagedFile.PROJECTION_KEY,
                WHERE_ID, new String[] { Long.toString(m._id) }, null, null, null);
        try
        {
            // A missing row is only logged. In that case m keeps whatever link name, algorithm and
            // key it already had.
            if (!c.moveToFirst()) {
                Log.e(TAG, "fetchManagedFileKeyData ERROR ManagedFile with id=" + m._id + " not found!");
                return;
            }
            m.setLinkName(c.getString(ManagedFile.PROJECTION_KEY_LINKNAME));
            m.setEncAlg(c.getString(ManagedFile.PROJECTION_KEY_ENCALG));
            if (withKey) {
                try {
                    byte[] encryptedEncKey = c.getBlob(ManagedFile.PROJECTION_KEY_ENCKEY);
                    if (encryptedEncKey != null) {
                        // Decrypts with the algorithm just read, the row id and LATEST_MODE. A
                        // null blob clears the key on m instead.
                        byte[] plainEncKey = CryptoProvider.decryptFileKey(m.getEncAlg(), encryptedEncKey, m._id, LATEST_MODE);
                        m.setEncKey(plainEncKey);
                    } else {
                        m.setEncKey(null);
                    }
                } catch (Exception e) {
                    Log.e("encmanlite.UI", "Cannot decrypt file encryption key from database!", e);
                    throw new IllegalStateException("Cannot decrypt file encryption key from database!", e);
                }
            }
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Read back an ManagedFile object that was inserted or updated before returning to the list view.
     *
     * @param m         The ManagedFile to fetch data for. ONLY field _id needs to be set beforehand.
     */
    public void refetchManagedFile(ManagedFile m)
    {
        SQLiteDatabase db = getReadableDatabase();
        // Reloads every stored column for m._id into the same object, so values the database
        // holds, such as sizes, status and encryption date, reach the UI. The key is not among the
        // values passed to set.
        Cursor c = db.query(TABLE_NAME_ITEMS, ManagedFile.PROJECTION_ALL,
                            WHERE_ID, new String[] { Long.toString(m._id) }, null, null, null);
        try
        {
            // A missing row is only logged, and m is left unchanged.
            if (!c.moveToFirst()) {
                Log.e(TAG, "refetchManagedFile ERROR ManagedFile with id=" + m._id + " not found!");
                return;
            }
            // add fields that may have been changed to get back to UI
            m.set(c.getString(c.getColumnIndexOrThrow("filePath")),
                    c.getString(c.getColumnIndexOrThrow("encryptionRoot")),
                    c.getString(c.getColumnIndexOrThrow("decryptionRoot")),
                    c.getString(c.getColumnIndexOrThrow("mimeType")),
                    c.getString(c.getColumnIndexOrThrow("title")),
                    c.getString(c.getColumnIndexOrThrow("linkName")),
                    c.getString(c.getColumnIndexOrThrow("status")),
                    c.getLong(c.getColumnIndexOrThrow("modifiedDate")),
                    c.getLong(c.getColumnIndexOrThrow("byteSize")),
                    c.getString(c.getColumnIndexOrThrow("stringSize")),
                    c.getLong(c.getColumnIndexOrThrow("encryptionDate")),
                    c.getString(c.getColumnIndexOrThrow("hashOrig")));
            m.setEncAlg(c.getString(c.getColumnIndexOrThrow("encAlg")));
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Read access to a file we know to exist in the database matching a link name.
     * Full read of all data including key data are read.
     *
     * @param linkName  The linkName to be searched.
     */
    public ManagedFile getManagedFileByLinkName(String linkName)
    {
        SQLiteDatabase db = getReadableDatabase();
        // If several rows share the link name, the first row the query returns is used. encAlg is
        // read but the encrypted key is not; fetchManagedFileKeyData with withKey loads it.
        Cursor c = db.query(TABLE_NAME_ITEMS, ManagedFile.PROJECTION_ALL,
                WHERE_LINKNAME, new String[] { linkName }, null, null, null);
        try
        {
            // Returns null when no file has this link name.
            if (!c.moveToFirst()) {
                return null;
            }
            ManagedFile m = new ManagedFile(c.getLong(c.getColumnIndexOrThrow("_id")));
            // add fields that may have been changed to get back to UI
            m.set(c.getString(c.getColumnIndexOrThrow("filePath")),
                    c.getString(c.getColumnIndexOrThrow("encryptionRoot")),
                    c.getString(c.getColumnIndexOrThrow("decryptionRoot")),
                    c.getString(c.getColumnIndexOrThrow("mimeType")),
                    c.getString(c.getColumnIndexOrThrow("title")),
                    c.getString(c.getColumnIndexOrThrow("linkName")),
                    c.getString(c.getColumnIndexOrThrow("status")),
                    c.getLong(c.getColumnIndexOrThrow("modifiedDate")),
                    c.getLong(c.getColumnIndexOrThrow("byteSize")),
                    c.getString(c.getColumnIndexOrThrow("stringSize")),
                    c.getLong(c.getColumnIndexOrThrow("encryptionDate")),
                    c.getString(c.getColumnIndexOrThrow("hashOrig")));
            m.setEncAlg(c.getString(c.getColumnIndexOrThrow("encAlg")));
            return m;
        }
        finally
        {
            c.close();
        }
    }

    public Cursor selectFiles(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // A null or empty sort order defaults to ordering by title. The cursor is returned open,
        // and the caller must close it.
        final String s = TextUtils.isEmpty(sortOrder) ? "title ASC" : sortOrder;
        final SQLiteDatabase db = getReadableDatabase();
        return db.query(TABLE_NAME_ITEMS, projection, selection, selectionArgs, null, null, s);
    }

    public void insertManagedFile(ManagedFile managedFile)
    {
        // Uses the shared writable database for the two-argument overload.
        final SQLiteDatabase db = getWritableDatabase();

        insertManagedFile(db, managedFile);
    }

    /**
     * Inserts a managed file or updates the size data of an existing entry with the same path.
     *
     * @param db                The writable database.
     * @param managedFile       The ManagedFile to insert or update.
     */
    public void insertManagedFile(SQLiteDatabase db, ManagedFile managedFile)
    {
        // Check, if we have an entry with the same file path (+ encryptionRootPath)
        String[] filePathKey = new String[] { managedFile.filePath, managedFile.encryptionRoot };
        // Looks for an existing row with the same path and encryption root; only its _id is
        // needed.
        Cursor c = db.query(TABLE_NAME_ITEMS, new String[] { "_id" }, WHERE_FULL_PATH,
                            filePathKey, null,null, null);
        try
        {
            if (!c.moveToFirst()) {
                // Case Insert
                ContentValues values = new ContentValues();
                values.put("filePath", managedFile.filePath);
                values.put("encryptionRoot", managedFile.encryptionRoot);
                values.put("decryptionRoot", managedFile.decryptionRoot);
                values.put("mimeType", managedFile.mimeType);
                values.put("title", managedFile.title);

                // Only a file whose status is already "E" carries its link name, hash, encryption
                // date and encrypted key into the new row. Any other status is stored as "N", with
                // those columns left null.
                if ("E".equals(managedFile.status))
                {
                    values.put("status", managedFile.status);
                    values.put("linkName", managedFile.getLinkName());
                    values.put("hashOrig", managedFile.hashOrig);
                    values.put("encryptionDate", managedFile.encryptionDate);
                    byte[] plainEncKey = managedFile.getEncKey();
                    try {
                        // The plain key is encrypted with the object's _id as it stands before the
                        // insert. A failure aborts the insert with IllegalStateException, and no
                        // row is written.
                        byte[] encryptedEncKey = CryptoProvider.encryptFileKey(plainEncKey, managedFile._id);
                        values.put("encKey", encryptedEncKey);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to encrypt encryptionKey for " + managedFile.getAccessibleFilePath());
                        throw new IllegalStateException("Failed to encrypt encryptionKey for " + managedFile.getAccessibleFilePath(), e);
                    }
                }
                else
                {
                    values.put("status", "N");
                }

                values.put("byteSize", managedFile.byteSize);
                values.put("stringSize", managedFile.stringSize);
                values.put("modifiedDate", managedFile.modifiedDate);
                values.put("encAlg", managedFile.getEncAlg());
                // Record did not exist ->insert it!
                final long rowId = db.insert(TABLE_NAME_ITEMS, "filePath", values);
                if (rowId <= 0) {
                    Log.e(TAG, "Failed to insertManagedFile row into " + TABLE_NAME_ITEMS +
                          " for file " + managedFile.getAccessibleFilePath());
                    throw new SQLException("Failed to insertManagedFile row into " + TABLE_NAME_ITEMS +
                            " for file " + managedFile.getAccessibleFilePath());
                }
                // Writes the new row id back so that later calls on this object address this row.
                managedFile._id = rowId;
            } else {
                // For an existing entry, only byteSize, stringSize and modifiedDate are refreshed;
                // status, key and link name keep their stored values.
                long rowId = c.getLong(0);

                ContentValues values = new ContentValues();
                values.put("byteSize", managedFile.byteSize);
                values.put("stringSize", managedFile.stringSize);
                values.put("modifiedDate", managedFile.modifiedDate);

                int rows = db.update(TABLE_NAME_ITEMS, values, WHERE_ID, new String[] { Long.toString(rowId) });
                // An update that touches no row throws, so the caller never sees a silent miss.
                if (rows == 0) {
                    Log.e(TAG, "Failed to update row of " + TABLE_NAME_ITEMS + " for file " + managedFile.getAccessibleFilePath());
                    throw new SQLException("Failed to update row of " + TABLE_NAME_ITEMS + " for file " + managedFile.getAccessibleFilePath());
                }
                // this should not happen!
                if (c.moveToNext()) {
                    // A second matching row is only logged. The update above changed just the
                    // first match.
                    Log.e(TAG, "DUPLICATE for file " + managedFile.getAccessibleFilePath());
                }
                // Read back some values to get back to UI
                refetchManagedFile(managedFile);
            }
        }
        finally
        {
            c.close();
        }
    }

    public void updateManagedFile(ManagedFile existingManagedFile, ManagedFile newManagedFile) throws Exception
    {
        // Uses the shared writable database for the three-argument overload.
        final SQLiteDatabase db = getWritableDatabase();
        updateManagedFile(db, existingManagedFile, newManagedFile);
    }

    /**
     * Updates a managed file, which is already in the database and where managedFile has been updated.
     * The following values can have changed: file size, encryption key.
     * The linkname should stay the same.
     *
     * @param db                   The writable database.
     * @param existingManagedFile  The ManagedFile to update.
     * @param newManagedFile       A helper object holding the accumulated changes.
     */
    public void updateManagedFile(SQLiteDatabase db, ManagedFile existingManagedFile, ManagedFile newManagedFile)
            throws Exception
    {
        // The newManagedFile contains key, file.path and so on of the newManagedFile.

        byte[] encryptedEncKey = CryptoProvider.encryptFileKey(newManagedFile.getEncKey(), existingManagedFile._id);

        // The new key has already been encrypted with the existing row's id, so a crypto failure
        // has thrown before anything is written.
        ContentValues values = new ContentValues();
        values.put("filePath", newManagedFile.filePath);
        values.put("encryptionRoot", newManagedFile.encryptionRoot);
        values.put("decryptionRoot", newManagedFile.decryptionRoot);
        values.put("mimeType", newManagedFile.mimeType);
        values.put("title", newManagedFile.title);
        // The row is always marked "E" and its encryptionDate set to the current time, whatever
        // newManagedFile holds in those fields.
        values.put("status", "E");

        values.put("encAlg", newManagedFile.getEncAlg());
        values.put("encKey", encryptedEncKey);
        values.put("byteSize", newManagedFile.byteSize);
        values.put("stringSize", newManagedFile.stringSize);
        values.put("modifiedDate", newManagedFile.modifiedDate);
        values.put("hashOrig", newManagedFile.hashOrig);
        values.put("encryptionDate", System.currentTimeMillis());

        // Writes newManagedFile's values into the row of existingManagedFile's id. Anything other
        // than exactly one updated row throws SQLException, and the in-memory object is then not
        // reloaded.
        int count = db.update(TABLE_NAME_ITEMS, values, WHERE_ID, new String[] { Long.toString(existingManagedFile._id) });
        if (count != 1) {
            Log.e(TAG, "Failed to update managed file id=" + existingManagedFile._id + ", path=" + existingManagedFile.getAccessibleFilePath());
            throw new SQLException("Failed to update managed file " + existingManagedFile.getAccessibleFilePath());
        }
        // Read back some values to get back to UI
        refetchManagedFile(existingManagedFile);
    }

    public void renameFileTitle(long id, String title)
    {
        // Changes only the title; path and mime type stay as stored. Exactly one row with this id
        // must exist, or SQLException is thrown.
        ContentValues values = new ContentValues();
        values.put("title", title);

        SQLiteDatabase db = getWritableDatabase();
        int count = db.update(TABLE_NAME_ITEMS, values, WHERE_ID, new String[] { Long.toString(id) });
        if (count != 1) {
            Log.e(TAG, "Failed to update title for row " + id);
            throw new SQLException("Failed to update title for row " + id);
        }
    }

    public void renameFileName(long id, String filePath, String title, String mimeType)
    {
        // Replaces path, title and mime type in a single update, so the three change together or
        // not at all.
        ContentValues values = new ContentValues();
        values.put("filePath", filePath);
        values.put("title", title);
        values.put("mimeType", mimeType);

        SQLiteDatabase db = getWritableDatabase();
        int count = db.update(TABLE_NAME_ITEMS, values, WHERE_ID, new String[] { Long.toString(id) });
        if (count != 1) {
            Log.e(TAG, "Failed to update name and filePath for row " + id);
            throw new SQLException("Failed to update name and filePath for row " + id);
        }
      }

    public void updateRoots(long id, String encryptionRoot, String decryptionRoot)
    {
        ContentValues values = new ContentValues();
        // A null argument leaves that root unchanged, because its column is left out of the
        // update.
        if (encryptionRoot != null)
            values.put("encryptionRoot", encryptionRoot);
        if (decryptionRoot != null)
            values.put("decryptionRoot", decryptionRoot);

        SQLiteDatabase db = getWritableDatabase();
        int count = db.update(TABLE_NAME_ITEMS, values, WHERE_ID, new String[] { Long.toString(id) });
        if (count != 1) {
            Log.e(TAG, "Failed to update encryptionRoot/decryptionRoot for row " + id);
            throw new SQLException("Failed to update encryptionRoot/decryptionRoot for row " + id);
        }
    }

    public void updatePath(long id, String newPath)
    {
        // Changes filePath alone. Exactly one row must match, or SQLException is thrown.
        ContentValues values = new ContentValues();
        values.put("filePath", newPath);

        SQLiteDatabase db = getWritableDatabase();
        int count = db.update(TABLE_NAME_ITEMS, values, WHERE_ID, new String[] { Long.toString(id) });
        if (count != 1) {
            Log.e(TAG, "Failed to update file path for row " + id);
            throw new SQLException("Failed to update file path for row " + id);
        }
    }

    public void createEncryptionKey(ManagedFile managedFile)
    {
        // Keeps a key, cipher and link name the object already has and generates only the missing
        // ones. It then stores them and reloads them into the object.
        byte[] plainEncKey = null;

        if (managedFile.getEncKey() != null)
            plainEncKey = managedFile.getEncKey();

        CipherParam cipherParam = managedFile.getCipherParam();
        if (cipherParam == null)
            cipherParam = EncMan.DEFAULT_CIPHER;

        String linkName = managedFile.getLinkName();
        if (linkName == null)
            linkName = TextUtil.encodeAsPlainChars(CryptoUtil.getRandom(12));

        if (plainEncKey == null)
            plainEncKey = CryptoUtil.getRandom(cipherParam.keyLength/8);

        ContentValues values = new ContentValues();
        byte[] encryptedEncKey;
        try {
            // Encryption happens before the database is opened for writing. A failure throws
            // IllegalStateException with the row untouched.
            encryptedEncKey = CryptoProvider.encryptFileKey(plainEncKey, managedFile._id);
        } catch (Exception e) {
            Log.e(TAG, "Failed to encrypt encryptionKey for " + managedFile.getAccessibleFilePath());
            throw new IllegalStateException("Failed to encrypt encryptionKey for " + managedFile.getAccessibleFilePath(), e);
        }
        // The cipher's toString form is what fetchManagedFileKeyData later passes, as the
        // algorithm, to decryptFileKey.
        values.put("encAlg", cipherParam.toString());
        values.put("encKey", encryptedEncKey);
        values.put("linkName", linkName);

        final SQLiteDatabase db = getWritableDatabase();
        int count = db.update(TABLE_NAME_ITEMS, values, WHERE_ID, new String[] { Long.toString(managedFile._id) });

        // On success, fetchManagedFileKeyData reloads the link name and algorithm and decrypts the
        // stored key, so the object ends up holding exactly what was saved.
        if (count != 1) {
            Log.e(TAG, "Failed to update encryptionKey for " + managedFile.getAccessibleFilePath());
            throw new SQLException("Failed to update encryptionKey for " + managedFile.getAccessibleFilePath());
        }
        // read back
        fetchManagedFileKeyData(managedFile, true);
    }

    public void setEncryptionDone(ManagedFile managedFile)
    {
        final long id = managedFile._id;
        ContentValues values = new ContentValues();
        // Marks the row as encrypted with the current time as its date. Unlike the other update
        // methods, this one throws only when no row matches, and then reloads the object for the
        // UI.
        values.put("status", "E");
        values.put("hashOrig", managedFile.hashOrig);
        values.put("encryptionDate", System.currentTimeMillis());
        values.put("stringSize", managedFile.stringSize);
        values.put("byteSize", managedFile.byteSize);
        values.put("modifiedDate", managedFile.modifiedDate);

        SQLiteDatabase db = getWritableDatabase();
        int count = db.update(TABLE_NAME_ITEMS, values, WHERE_ID, new String[] { Long.toString(id) });
        if (count == 0) {
            Log.e(TAG, "Failed to update status for row " + id);
            throw new SQLException("Failed to update status for row " + id);
        }
        // Read back some values to get back to UI
        refetchManagedFile(managedFile);
    }

    public boolean deleteManagedFile(long id)
    {
        // Ids of 0 or less are rejected before the database is opened. The result tells whether a
        // row was removed, so an unknown positive id returns false.
        if (id <= 0)
            throw new IllegalArgumentException("id for deleteManagedFile must not be 0!");
        final SQLiteDatabase db = getWritableDatabase();
        final int count = db.delete(TABLE_NAME_ITEMS, WHERE_ID, new String[] { Long.toString(id) });
        return count > 0;
    }

    public int getNumberOfDiskMatchEntries() {
        SQLiteDatabase db = getReadableDatabase();
        // count(*) returns one row even for an empty table, giving 0. -1 is returned only if the
        // cursor has no row at all.
        Cursor c = db.rawQuery( "SELECT count(*) FROM " + TABLE_NAME_PATTERNS, null);
        try
        {
            if (!c.moveToFirst()) {
                return -1;
            } else {
                return c.getInt(0);
            }
        }
        finally {
            c.close();
        }
    }

    /**
     * Read access for a disk match entry.
     *
     * @param id                The id of the DiskMatchEntry to get.
     * @return                  The entry or null
     */
    public DiskMatchEntry fetchDiskMatchEntry(long id)
    {
        SQLiteDatabase db = getReadableDatabase();
        // Returns null when no pattern has this id. All six columns are read by name.
        Cursor c = db.query(TABLE_NAME_PATTERNS, DiskMatchEntry.PROJECTION_ALL,
                WHERE_ID, new String[] { Long.toString(id) }, null, null, null);
        try
        {
            if (!c.moveToFirst()) {
                return null;
            }
            return new DiskMatchEntry(
                    c.getLong(c.getColumnIndexOrThrow("_id")),
                    c.getInt(c.getColumnIndexOrThrow("type")),
                    c.getInt(c.getColumnIndexOrThrow("active")),
                    c.getInt(c.getColumnIndexOrThrow("userDefined")),
                    c.getString(c.getColumnIndexOrThrow("pattern")),
                    c.getString(c.getColumnIndexOrThrow("description")));
        }
        finally
        {
            c.close();
        }
    }

    public Cursor selectDiskMatchEntries(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // A null or empty sort order sorts by type, then description. The caller must close the
        // returned cursor.
        String s = TextUtils.isEmpty(sortOrder) ? "type ASC, description ASC" : sortOrder;
        SQLiteDatabase db = getReadableDatabase();
        return db.query(TABLE_NAME_PATTERNS, projection, selection, selectionArgs, null, null, s);
    }

    public ArrayList<DiskMatchEntry> getAllDiskMatchEntries() {
        ArrayList<DiskMatchEntry> l = new ArrayList<>();
        // Columns are read by name, so PROJECTION_LIST must contain all six columns, or
        // getColumnIndexOrThrow throws IllegalArgumentException.
        final Cursor c = selectDiskMatchEntries(
                DiskMatchEntry.PROJECTION_LIST, null, null,
                "type ASC, description ASC");

        try
        {
            while (c.moveToNext())
            {
                DiskMatchEntry m = new DiskMatchEntry(
                        c.getLong(c.getColumnIndexOrThrow("_id")),
                        c.getInt(c.getColumnIndexOrThrow("type")),
                        c.getInt(c.getColumnIndexOrThrow("active")),
                        c.getInt(c.getColumnIndexOrThrow("userDefined")),
                        c.getString(c.getColumnIndexOrThrow("pattern")),
                        c.getString(c.getColumnIndexOrThrow("description")));
                l.add(m);
            }
        }
        finally
        {
            c.close();
        }
        return l;
    }

    public void insertDiskMatchEntries(List<DiskMatchEntry> diskMatchEntries) {
        final SQLiteDatabase db = getWritableDatabase();
        // Marks every entry as not user defined and inserts them all in one transaction. If any
        // insert throws, endTransaction runs without success and none of the entries remain.
        db.beginTransaction();
        try {
            for (DiskMatchEntry entry : diskMatchEntries) {
                entry.userDefined = DiskMatchEntry.USERDEFINED_FALSE;
                insertDiskMatchEntry(db, entry);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public DiskMatchEntry insertDiskMatchEntry(DiskMatchEntry diskMatchEntry) {
        final SQLiteDatabase db = getWritableDatabase();
        // Single inserts through this overload are always flagged as user defined.
        diskMatchEntry.userDefined = DiskMatchEntry.USERDEFINED_TRUE;
        return insertDiskMatchEntry(db, diskMatchEntry);
    }

    public DiskMatchEntry insertDiskMatchEntry(SQLiteDatabase db, DiskMatchEntry diskMatchEntry)
    {
        // Stores userDefined exactly as the entry holds it. The caller sets it first, as the two
        // overloads above do.
        ContentValues values = new ContentValues();
        values.put("type", diskMatchEntry.type);
        values.put("active", diskMatchEntry.active);
        values.put("userDefined", diskMatchEntry.userDefined);
        values.put("pattern", diskMatchEntry.pattern);
        values.put("description", diskMatchEntry.description);

        // Record did not exist ->insert it!
        final long rowId = db.insert(TABLE_NAME_PATTERNS, "pattern", values);
        if (rowId <= 0) {
            Log.e(TAG, "Failed to insertDiskMatchEntry row into " + TABLE_NAME_PATTERNS);
            throw new SQLException("Failed to insertDiskMatchEntry row into " + TABLE_NAME_PATTERNS);
        }
        diskMatchEntry.id = rowId;
        return diskMatchEntry;
    }

    public DiskMatchEntry updateDiskMatchEntry(DiskMatchEntry diskMatchEntry)
    {
        final SQLiteDatabase db = getWritableDatabase();

        // userDefined is not part of the update, so an edited pattern keeps whether it was user
        // defined.
        ContentValues values = new ContentValues();
        values.put("type", diskMatchEntry.type);
        values.put("active", diskMatchEntry.active);
        values.put("pattern", diskMatchEntry.pattern);
        values.put("description", diskMatchEntry.description);

        long count = db.update(TABLE_NAME_PATTERNS, values, WHERE_ID, new String[] { Long.toString(diskMatchEntry.id) });
        if (count <= 0) {
            Log.e(TAG, "Failed to updateDiskMatchEntry row in " + TABLE_NAME_PATTERNS);
            throw new SQLException("Failed to updateDiskMatchEntry row in " + TABLE_NAME_PATTERNS);
        }
        return diskMatchEntry;
    }

    public void setActivateDiskMatchEntry(long id, boolean active)
    {
        final SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        // Maps the boolean onto the DiskMatchEntry active constants before storing it.
        values.put("active", active ? DiskMatchEntry.ACTIVE_TRUE : DiskMatchEntry.ACTIVE_FALSE);

        long count = db.update(TABLE_NAME_PATTERNS, values, WHERE_ID, new String[] { Long.toString(id) });
        if (count == 0) {
            Log.e(TAG, "Failed to setActivateDiskMatchEntry row in " + TABLE_NAME_PATTERNS);
            throw new SQLException("Failed to setActivateDiskMatchEntry row in " + TABLE_NAME_PATTERNS);
        }
    }

    public boolean deleteDiskMatchEntry(long id)
    {
        // Ids of 0 or less are rejected. Returns false when no pattern had this id.
        if (id <= 0)
            throw new IllegalArgumentException("id for deleteDiskMatchEntry must not be 0!");
        final SQLiteDatabase db = getWritableDatabase();
        final int count = db.delete(TABLE_NAME_PATTERNS, WHERE_ID, new String[] { Long.toString(id) });
        return count > 0;
    }

    /**
     * Result = -1 challenge/response not found
     * Result = +x ok with x previous failures
     * Result = -(x+1) not ok with x failures
     */
    public int checkChallenge()
    {
        // Starts at -1, which is returned when either part of the pair is missing. The newer keys
        // c_new and r_new are preferred; the older challenge and response keys are read only when
        // c_new is absent, and then MODE is set to 0.
        int ret = -1;
        SQLiteDatabase db = getReadableDatabase();
        String challenge = getMetaValue(db, "c_new");
        String response;
        if (challenge == null)
        {
            // get old values
            MODE = 0;
            challenge = getMetaValue(db, "challenge");
            if (challenge == null)
            {
                Log.e(TAG, "KEY_CHALLENGE not found!");
                return ret;
            }
            response = getMetaValue(db, "response");
            if (response == null)
            {
                Log.e(TAG, "KEY_RESPONSE not found!");
                return ret;
            }
        }
        else
        {
            response = getMetaValue(db, "r_new");
            if (response == null)
            {
                Log.e(TAG, "KEY_RESPONSE_NEW not found!");
                return ret;
            }
            // A new challenge shorter than 32 characters selects MODE 1. A longer one leaves MODE
            // as it was, which is LATEST_MODE unless something changed it earlier.
            if (challenge.length() < 32)
                MODE = 1;
        }
        boolean ok = CryptoProvider.checkChallenge(challenge, response, MODE);
        // A missing counter counts as 0. An unparsable counter is also 0, because ret is set to 0
        // before parsing.
        String fString = getMetaValue(db, "failures");
        if (fString == null)
            fString = "0";
        ret = 0;
        try
        {
            ret = Integer.parseInt(fString);
        }
        catch (NumberFormatException nfe)
        {
            // ignore
        }
        // Example with 2 stored failures: success returns 2 and resets the counter to "0", while
        // failure stores "3" and returns -(3+1) = -4. The first failure after a reset returns -2.
        if (ok) {
            setMetaValue(db, "failures", "0");
        } else {
            ret++;
            setMetaValue(db, "failures", Integer.toString(ret));
            ret = -(ret+1);
        }
        return ret;
    }

    public void initDatabase(String[] cr)
    {
        // Resets the database in one transaction: onCreate drops and recreates all three tables,
        // then the model version and the first challenge/response pair are stored. The
        // transactions inside setMetaValue nest within this one.
        SQLiteDatabase db = getWritableDatabase();
        // Lock database
        db.beginTransaction();
        try
        {
            onCreate(db);
            setMetaValue(db, "version", Integer.toString(CURRENT_MODEL_VERSION));
            saveChallenge(db, cr);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public int updateAll(ArrayList<ReEncryptData> workingList, String[] cr) throws Exception
    {
        SQLiteDatabase db = getWritableDatabase();
        // Lock database
        db.beginTransaction();
        try {
            // Replacing the encrypted keys and saving the new challenge share one transaction, so
            // either the keys and the challenge both change or neither does. The result is the
            // number of list entries.
            int ret = updateAllSecrets(db, workingList);
            saveChallenge(db, cr);
            db.setTransactionSuccessful();
            return ret;
        } finally {
            db.endTransaction();
        }
    }

    public int splitAllPathEntriesInTransaction(SQLiteDatabase db) throws Exception
    {
        // Lock database
        db.beginTransaction();
        // Commits only if every row update succeeds. An exception from splitAllPathEntries rolls
        // back all of its updates.
        try {
            int ret = splitAllPathEntries(db);
            db.setTransactionSuccessful();
            return ret;
        } finally {
            db.endTransaction();
        }
    }

    public void destroyDatabase()
    {
        // Drops the file and metadata tables but keeps the patterns table. Afterwards the metadata
        // query fails and getMetaValue returns null, so getDataModelVersion gives 0 until
        // initDatabase recreates the tables.
        final SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ITEMS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_METADATA);
    }

    private void setMetaValue(SQLiteDatabase db, String key, String value)
    {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        db.beginTransaction();
        try
        {
            // Inserts when the key has no row and updates it otherwise, keeping one row per key.
            // The check and the write share a transaction, which nests inside a caller's
            // transaction if there is one.
            if (getMetaValue(db, key) == null)
                db.insert(TABLE_NAME_METADATA, "key", values);
            else
                db.update(TABLE_NAME_METADATA, values, "key=?", new String[] {key});
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    private void resetMetaValue(SQLiteDatabase db, String key)
    {
        db.beginTransaction();
        try
        {
            // Removes the key; a key that is not present is not an error.
            db.delete(TABLE_NAME_METADATA, "key=?", new String[] {key});
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

	private String getMetaValue(SQLiteDatabase db, String key)
    {
        Cursor c;
        try {
            c = db.query(TABLE_NAME_METADATA, DatabaseMetaData.PROJECTION_BASE,
                    "key=?", new String[] { key }, null, null, null);
        } catch (SQLiteException e) {
            // Returns null both when the query fails and, below, when the key has no row, so
            // callers treat a missing table like a missing value.
            Log.e(TAG, "PersistenceProvider.getMetaValue: key=" + key + " failed", e);
            return null;
        }
		try
		{
			if (!c.moveToFirst()) {
				return null;
			}
			return c.getString(c.getColumnIndexOrThrow("value"));
		}
		finally
		{
			c.close();
		}
	}

    private int updateAllSecrets(SQLiteDatabase db, ArrayList<ReEncryptData> workingList) throws Exception
    {
        // Returns the list size as the count. Rows are updated in list order.
        int nr = workingList.size();
        for (ReEncryptData rd : workingList) {
            try {
                ContentValues values = new ContentValues();
                values.put("encKey", rd.newEncryptedKey);
                // Rows are matched by id. Anything other than exactly one hit throws.
                // Because updateAll sets the transaction successful only after every row succeeds,
                // one failure rolls back every key written before it.
                int count = db.update(TABLE_NAME_ITEMS, values, WHERE_ID, new String[] { Long.toString(rd.id) });

                if (count != 1) {
                    Log.e(TAG, "PersistenceProvider.updateAll: Failed to update row " + rd.filePath + " of " + nr);
                    throw new android.database.SQLException("Failed to update row " + rd.filePath + " of " + nr);
                }
                rd.newEncryptedKey = null; // free memory
            } catch (Exception e) {
                Log.e(TAG, "PersistenceProvider.updateAll: Failed to update row " + rd.filePath + " of " + nr, e);
                // The failing row is logged with its exception, then the exception is rethrown so
                // that updateAll rolls back.
                throw e;
            }
        }
        return nr;
    }

    /**
     * Save a new challenge/response pair as _NEW.
     * Results in deletion of OLD c/r values.
     */
    private void saveChallenge(SQLiteDatabase db, String[] cr)
    {
        // cr must hold the challenge at index 0 and the response at index 1.
        String challenge = cr[0];
        String response = cr[1];
        setMetaValue(db, "c_new", challenge);
        setMetaValue(db, "r_new", response);
        setMetaValue(db, "failures", "0");
        // The old-format keys are deleted so that checkChallenge takes the c_new path from now on.
        // MODE returns to LATEST_MODE for the new pair.
        resetMetaValue(db, "challenge");
        resetMetaValue(db, "response");
        MODE = LATEST_MODE;
    }

    private int splitAllPathEntries(SQLiteDatabase db) throws Exception
    {
        final Cursor c;
        int ret = 0;
        try {
            // A failing query returns -1 without throwing. Otherwise the result counts the rows
            // updated, and rows are processed in ascending _id order.
            c = db.query(TABLE_NAME_ITEMS, ManagedFile.PROJECTION_KEY,
                    null, null, null, null, "_id ASC");
        } catch (SQLiteException e) {
            Log.e(TAG, "PersistenceProvider.splitAllPathEntries failed", e);
            return -1;
        }
        try {
            while (c.moveToNext()) {
                final String id = Long.toString(c.getLong(ManagedFile.PROJECTION_KEY_ID));
                final String filePath = c.getString(ManagedFile.PROJECTION_KEY_FILEPATH);
                // id is never null, because Long.toString always returns text. Rows with a null
                // filePath are skipped and keep their values.
                if ((id != null) && (filePath != null)) {
                    // The result must have at least three elements: the path, the encryption root
                    // and the decryption root, written to the matching columns.
                    final String[] splitted = ManagedFile.split(filePath);
                    ContentValues values = new ContentValues();
                    values.put("filePath", splitted[0]);
                    values.put("encryptionRoot", splitted[1]);
                    values.put("decryptionRoot", splitted[2]);
                    final int count = db.update(TABLE_NAME_ITEMS, values, WHERE_ID, new String[] { id });
                    ret += count;
                }
            }
        } finally {
            c.close();
        }
        return ret;
    }
}
