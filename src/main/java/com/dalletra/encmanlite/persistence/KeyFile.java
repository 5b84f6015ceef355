package com.dalletra.encmanlite.persistence;

import android.util.Log;

import com.dalletra.encmanlite.EncMan;
import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.crypto.CryptoProvider;
import com.dalletra.encmanlite.crypto.CryptoUtil;

import java.io.File;
import java.util.List;

/**
 * KeyFile is an encrypted backup file holding the data of a managed file.
 * It can be decrypted and compared against the entries of the database.
 */
public class KeyFile extends File
{
    /**
     * The numbering matters because canBeImported() tests state > STATE_older_as_database, so only
     * 3 and 4 count as importable.
     */
    public static final int STATE_modified_in_database = 1;
    public static final int STATE_older_as_database = 2;
    public static final int STATE_not_in_database = 3;
    public static final int STATE_newer_as_database = 4;

    public static final String EXTENSION = "ecmbc";
	/** Extension that will be appended if decryption succeeded */
    public static final String EXTENSION_ok = "ecmbc-ok";
	/** Extension that will be appended if decryption failed */
    public static final String EXTENSION_err = "ecmbc-err";
    
    
    /**
     * Three states: null means decrypt() was never called, false means it was started or failed,
     * and true means it succeeded. getExtension() maps these to EXTENSION, EXTENSION_err and
     * EXTENSION_ok.
     */
    Boolean decryptionDone;
    ManagedFile managedFileSource;
    ManagedFile managedFileResult;
    boolean oldVersion;
    int state;

    
    public KeyFile(File backupFile)
    {
        // Only the absolute path of the given file is kept.
        super(backupFile.getAbsolutePath());
    }

    public ManagedFile getManagedFileSource()
    {
        return this.managedFileSource;
    }

    public void setManagedFileResult(ManagedFile m)
    {
        this.managedFileResult = m;
    }
    
    public ManagedFile getManagedFileResult()
    {
        return this.managedFileResult;
    }

    public String getExtension()
    { 
        return this.decryptionDone == null ? EXTENSION : this.decryptionDone ? EXTENSION_ok : EXTENSION_err;
    }

    public int getState()
    {
        return state;
    }

    public boolean isOldVersion()
    {
        return oldVersion;
    }
    
    /**
     * Decrypt the content of this key file.
     * @return a ResultAndInfo object with a value of the decrypts content.
     *         Check for property OK of the returned object.
     */
    public ResultAndInfo<String> decrypt()
    {
        ResultAndInfo<String> result;
        if (this.decryptionDone != null)
        {
            // Already decrypted
            result = new ResultAndInfo<String>(0);
        }
        else
        {
            // Set before the first read, so a later call never reads the file again, even after a
            // failure. It returns a ResultAndInfo built from 0 instead of the content.
            this.decryptionDone = new Boolean(false); // to prevent duplicate decryption
            String backupFilePath = this.getAbsolutePath();
            result = FileIoHandling.restoreFrom(backupFilePath,
                    CryptoUtil.CIPHER_ALGORITHM_TWOFISH_CBC_128,
                    CryptoProvider.getHashedKeyForBackup(false));
            // If both key hashings fail, the result of the second attempt is the one returned.
            if (result.isOK() == false)
            {
                // Try again with the old algorithm for password hashing
                result = FileIoHandling.restoreFrom(backupFilePath,
                        CryptoUtil.CIPHER_ALGORITHM_TWOFISH_CBC_128,
                        CryptoProvider.getHashedKeyForBackup(true));
            }
            if (result.isOK())
            {
                try
                {
                    String backupString = result.getValue();
                    String backupStringOldRoot = ManagedFile.extractRootFromBackupString(backupString);
                    // A non-null root marks the newer backup format, and only that format can be
                    // moved to another root. A null root means the old format, which can only be
                    // restored in place.
                    if (backupStringOldRoot != null)
                    {
                        this.managedFileSource = new ManagedFile(backupString);
                        // patch the directory -in case KeyFile was copied or the mount point path was changed
                        if (this.managedFileSource.getDecryptionRoot() == null)
                        {
                            // not a valid root of this file system
                            FileSystemInfo newRoot = FileIoHandling.getSdBase(backupFilePath);
                            if (newRoot != null)
                            {
                                // On failure, and on the early returns below, decryptionDone stays
                                // false and managedFileSource is already set.
                                boolean ok = this.managedFileSource.switchRoot(backupStringOldRoot, newRoot);
                                if (!ok)
                                {
                                    Log.e("encmanlite.UI", "KeyFile.decrypt: switchRoot failed");
                                    result = new ResultAndInfo<String>(-1,
                                            "Restoring file " + backupFilePath + " failed after key file was read. Error: " + "switch root failed");
                                    return result;
                                }
                            }
                            else
                            {
                                if (this.managedFileSource.getDecryptionRoot() == null)
                                {
                                    result = new ResultAndInfo<String>(-1,
                                                "Key file " + backupFilePath + " is not related to any of the root file systems:\n" +
                                                FileIoHandling.getAllRootStrings());
                                    return result;
                                }
                            }
                        }
                    }
                    else
                    {
                        // old format -> the managed file contains no alias roots -> only repair / restore in place possible
                        this.oldVersion = true;
                        this.managedFileSource = new ManagedFile(backupString);
                        if (this.managedFileSource.getDecryptionRoot() == null)
                        {
                            result = new ResultAndInfo<String>(-1,
                                    "Key file " + backupFilePath + " was written with an old version of Encryption Manager. Restore is possible only with identical paths.");
                            return result;
                        }
                    }
                    // Reached only when the managed file's decryption root resolves on this
                    // device.
                    this.decryptionDone = new Boolean(true);
                }
                catch (Exception e)
                {

                    Log.e("encmanlite.UI", "KeyFile.decrypt " + backupFilePath + " : " + e.getMessage(), e);
                    // Any exception replaces the successful read result with error -1, and
                    // decryptionDone stays false.
                    result = new ResultAndInfo<String>(-1, "Restoring file " + backupFilePath + " failed after key file was read. Error: " + e.getMessage());
                }
            }
            else
            {
                Log.e("encmanlite.UI", "KeyFile.decrypt " + backupFilePath + " : " + result.getErrorCode() + " " + result.getErrorText());
            }
        }
        return result;
    }

    /**
     * Check, if the database contains the managed file with the same linkFileName and
     * compare its encryption date with the modified date of the key file.
     */
    public void checkAgainstDatabase()
    {
        // Precondition: decrypt() must have set managedFileSource, otherwise the comparison below
        // throws. The first entry with an equal link file name wins.
        List<ManagedFile> fileList = EncMan.getInstance().getManagedFileOnlyList();
        this.managedFileResult = null;
        for (ManagedFile m : fileList)
        {
            if (m.getLinkFileName().equals(this.managedFileSource.getLinkFileName()))
            {
                // The same encrypted file ...
                this.managedFileResult = m;
                break;
            }
        }
        if (this.managedFileResult == null)
        {
            // having a new key in a appropriate directory
            this.state = STATE_not_in_database;
        }
        else
        {
            if (this.managedFileResult.isActualUnchanged() == false)
            {
                // decrypted file in database was modified
                this.state = STATE_modified_in_database;
            }
            else
            {
                // check, if the key file was created later -> suggest restoring from the key file
                long threshold = this.managedFileSource.modifiedDate + 1000L;
                // The threshold adds a grace of 1000 to the modifiedDate stored in the key file.
                // With modifiedDate 5000 the threshold is 6000: an encryptionDate of 6000 still
                // yields STATE_newer_as_database, while 6001 yields STATE_older_as_database.
                if (this.managedFileResult.encryptionDate > threshold)
                {
                    // database contains newer version -> but we cannot import
                    this.state = STATE_older_as_database;
                }
                else
                {
                    // suggest restoring from the key file
                    this.state = STATE_newer_as_database;
                }
            }
        }
    }

    public boolean canBeImported()
    {
        // State is 0 until checkAgainstDatabase() runs, so this is false before that call.
        return (managedFileSource != null && this.state > STATE_older_as_database);
    }

    @Override
    public String toString()
    {
        return "KeyFile(" + getAbsolutePath() + ")";
    }
}
