/*
 * Describes one storage root by probing it on disk when the object is built: whether it exists,
 * can be read or written, whether a new file can be created in it on newer platform versions,
 * whether it has LOST.DIR or Android/data, and whether the app's encryption folder exists or can
 * be created. The encryption and decryption folder paths depend on the write-protected flag, so
 * update() sets that flag before it resolves the encryption folder. Constructing an instance does
 * disk I/O and may create that folder. The static fields are shared by all instances: setDefault()
 * fills the two defaults, and update() can fill the write-protected one.
 */
package com.dalletra.encmanlite.persistence;

import android.util.Log;

import com.dalletra.encmanlite.ui.UiHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class FileSystemInfo implements Serializable
{
    // Used names in the filesystem
    public static final String ENCRYPTED = "encrypted";
    public static final String DECRYPTED = "decrypted";
    /**
     * Fallback folder that getMyAndroidDataFilesDirFile() returns when the files subfolder cannot
     * be created.
     */
    private static final String FOLDER_NAME_IF_NOT_WRITEABLE = "/Android/data/com.dalletra.encmanlite";
    /**
     * Serves as the encryption folder on roots that are not write-protected, and also as the "old"
     * encryption folder.
     */
    public static final String FOLDER_NAME_IF_WRITEABLE = "/.encmanlite";

    public static final String STORAGE_EMULATED       = "/storage/emulated";
    public static final String STORAGE_EMULATED_0     = "/storage/emulated/0";
    public static final String STORAGE_EMULATED_LEGACY= "/storage/emulated/legacy";
    public static final String STORAGE_0              = "/storage/0";

    public static final String MY_APP_DATA_FILES      = "/Android/data/com.dalletra.encmanlite/files";
    public static final String ANDROID_DATA_REPLACEMENT_PATH = "/*And...*";
    public static final String ANDROID_DATA_REPLACEMENT_NAME = "*And...*";

    public static final String ENCRYPTED_FOLDER_NAME_SINCE_KITKAT= "/Android/data/com.dalletra.encmanlite/encrypted";
    public static final String DECRYPT_TARGET_SINCE_KITKAT =       "/Android/data/com.dalletra.encmanlite/decrypted";

    public static final String ANDROID_ENC_REPLACEMENT_PATH = "/*And...*";
    public static final String ANDROID_ENC_REPLACEMENT_NAME = "*And...*";

    /**
     * Null until setDefault() is called; both defaults are then set to the same instance.
     */
    public static FileSystemInfo DEFAULT_FS_FOR_ENC = null;
    public static FileSystemInfo DEFAULT_FS_FOR_DEC = null;
    /**
     * Set by update() from inside a constructor, so the last matching instance built wins.
     */
    public static FileSystemInfo EXT_KITKAT_WRITE_PROTECTED = null;

    private String root;
    private Set<String> aliases;
    private String fsType;

    private boolean exists;
    private boolean canRead;
    private boolean canWrite;
    private boolean kitkatWriteProtected;
    private boolean lollipopExtSdCard;
    private boolean lostDir;
    private boolean androidDataDir;

    /**
     * True when the encryption folder already existed as a directory or mkdirs() created it during
     * update(); setUsed() can override it later.
     */
    private boolean used;

    public FileSystemInfo(String root) {
    	 this(root, "-");
    }

    /**
     * Pure prefix swap, e.g. "/storage/emulated/legacy/DCIM" becomes "/storage/emulated/0/DCIM";
     * any other path comes back unchanged, and a null path throws.
     */
    public static String fixLegacyPath(final String path) {
        if (path.startsWith(STORAGE_EMULATED_LEGACY)) {
            return STORAGE_EMULATED_0 + (path.substring(STORAGE_EMULATED_LEGACY.length()));
        } else {
            return path;
        }
    }

    /**
     * Create a new instance of a filesystem description.
     * Calls update() to calculate all properties.
     * @param root folder name that specifies this normalized filesystem
     * @param fsType filesystem type
     */
    public FileSystemInfo(final String root, final String fsType) {
        this.root = root;
        this.aliases = null;
        this.fsType = fsType;
        update();
    }
    
    /**
     * Updates all properties to the current state.
     */
    private void update() {
    	final File f = new File(this.root);
        exists = f.exists();
        canRead = f.canRead();

        canWrite = f.canWrite();

        kitkatWriteProtected = false;
        // Both flags come from the same file-creation probe, so whenever both version checks pass
        // they hold the same value.
        if (UiHelper.KITKAT) {
            if (!FileIoHandling.canCreateNewFileInFolder(f)) {
                kitkatWriteProtected = true;
            }
        }

        lollipopExtSdCard = false;
        if (UiHelper.LOLLIPOP) {
            if (!FileIoHandling.canCreateNewFileInFolder(f)) {
                lollipopExtSdCard = true;
            }
        }

        lostDir = hasLostDir(root);
        androidDataDir = hasAndroidDataDir(root);

        // Must come after kitkatWriteProtected is set: a protected root gives root +
        // "/Android/data/com.dalletra.encmanlite/encrypted", otherwise root + "/.encmanlite".
        final File myDir = getMyEncryptionDirFileInThisFileSystem();

        used = myDir.exists() && myDir.isDirectory();

        // Here the outcome of mkdirs() replaces the canWrite value from File.canWrite(); for
        // example, a root reported writable whose folder cannot be created ends with canWrite
        // false unless the check below finds the folder writable.
        if (!used)
        {
            // Now we try to create the folder. If ok, we are new
            boolean isNewInThisFileSystem = false;
            try {
                isNewInThisFileSystem = myDir.mkdirs();
                if (!isNewInThisFileSystem) {
                    Log.w("encmanlite.UI", "mkdirs \"" + myDir + "\" returned false!");
                }
            }
            catch(final Exception ce) { // API doc: must catch a security exception, which is a RuntimeException
                Log.w("encmanlite.UI", "mkdirs \"" + myDir + "\" failed!", ce);
            }
            used = isNewInThisFileSystem;
            canWrite = isNewInThisFileSystem;
        }

        // When the folder already existed but the root reports no write access, the folder's own
        // write permission decides canWrite.
        if (!canWrite)
        {
            // Can we really write a file in this FS?
            if (myDir.canWrite()) {
                canWrite = true;
            }
        }

        // Remember a write protected filesystem that still has the old encryption folder
        if (used && kitkatWriteProtected)
        {
            if (getOldEncryptionDirFileInThisFileSystem().exists()) {
                EXT_KITKAT_WRITE_PROTECTED = this;
            }
        }
    }
    
    /**
     * If a default already exists and fs is null, building the log message throws before anything
     * is assigned.
     */
    public static void setDefault(final FileSystemInfo fs) {
    	if (DEFAULT_FS_FOR_ENC != null) {
    		Log.w("encmanlite.UI", "FileSystemInfo.setDefault OVERWRITE " + DEFAULT_FS_FOR_ENC.root + " with " + fs.root);
    	}
        DEFAULT_FS_FOR_ENC = fs;
        DEFAULT_FS_FOR_DEC = fs;
    }
      
    /**
     * Adds an alias. E.g. a symbolic link.
     */
    public void addAlias(final String alias)
    {
    	// The set is created on first use, so getAliases() returns null until an alias is added.
    	if (aliases == null)
            aliases = new HashSet<>();
        aliases.add(alias);
    }
    
    /**
     * Retrieve, whether a file main root is this FileSystemInfo's root or of any of its aliases.
     */
    public boolean isFileContained(final String fullPath)
    {
        // Compares string prefixes, not path segments: a root "/storage/sdcard1" also matches
        // "/storage/sdcard10/x".
        if (fullPath.startsWith(root)) {
            return true;
        }
        if (aliases != null)
        {
            for (final String a : aliases)
            {
                if (fullPath.startsWith(a)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getRoot() {
        return root;
    }

    public Set<String> getAliases() {
        // Returns the instance's own set, or null if no alias was ever added.
        return aliases;
    }
    
    public String getFsType() {
    	return fsType;
    }
    
    public boolean isExists() {
        return exists;
    }

    public boolean isCanRead() {
        return canRead;
    }

    public boolean isCanWrite() {
        return canWrite;
    }

    public boolean isKitkatWriteProtected() {
        return kitkatWriteProtected;
    }

    public boolean isLollipopExtSdCard() {
        return lollipopExtSdCard;
    }

    public boolean isLostDir() {
        return lostDir;
    }

    public boolean isAndroidDataDir() {
        return androidDataDir;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(final boolean used) {
        this.used = used;
    }

    // -------------------------------------------------------

    public String getMyEncryptionDirInThisFileSystem()
    {
        // The same root gives different folders depending on the write-protection probe made in
        // update().
        return isKitkatWriteProtected() ? root + ENCRYPTED_FOLDER_NAME_SINCE_KITKAT : root + FOLDER_NAME_IF_WRITEABLE;
    }

    /**
     * The former encryption folder directly under the root.
     */
    public String getOldEncryptionDirInThisFileSystem()
    {
        return root + FOLDER_NAME_IF_WRITEABLE;
    }

    /**
     * The former encryption folder directly under the root.
     */
    public File getOldEncryptionDirFileInThisFileSystem()
    {
        return new File(getOldEncryptionDirInThisFileSystem());
    }

    /**
     * The app's data files folder; falls back to the app folder if it cannot be created.
     */
    public File getMyAndroidDataFilesDirFile()
    {
        // The fallback folder is neither created nor checked here, so the returned File may not
        // exist.
        File myAndroidDataFilesDirFile = new File(root + MY_APP_DATA_FILES);
        if (!myAndroidDataFilesDirFile.exists()) {
            final boolean ret = myAndroidDataFilesDirFile.mkdirs();
            if (!ret) {
                myAndroidDataFilesDirFile = new File(root + FOLDER_NAME_IF_NOT_WRITEABLE);
            }
        }
        return myAndroidDataFilesDirFile;
    }

    /**
     * On a write protected filesystem the decrypted data goes into the app's private
     * decryption folder, otherwise into the root.
     */
    public String getMyDecryptionDirInThisFileSystem()
    {
        // When not protected, decrypted files go directly into the root itself.
        return isKitkatWriteProtected() ? (root + DECRYPT_TARGET_SINCE_KITKAT) : root;
    }

    public File getMyEncryptionDirFileInThisFileSystem()
    {
        return new File(getMyEncryptionDirInThisFileSystem());
    }

    public File getMyDecryptionDirFileInThisFileSystem()
    {
        return new File(getMyDecryptionDirInThisFileSystem());
    }

    /**
     * Probes timestamp support with a scratch file in the root: "?" if the file cannot be created,
     * "-" if setLastModified() reports failure, "x" if the timestamp really changed, "--" if the
     * call succeeded but the timestamp stayed the same.
     */
    public String allowsSetModified()
    {
        final File testFile = new File(root, "._encman_test_file_remove_if_found.txt");
        boolean ret;
        // A leftover file from an earlier run is removed first; if removal fails, createNewFile()
        // returns false and the result is "?".
        if (testFile.exists())
        {
            ret = testFile.delete();
            if (!ret) {
                Log.e("encmanlite.UI", "FileSystemInfo.allowsSetModified cannot remove existing " + testFile);
            }
        }
        try {
            ret = testFile.createNewFile();
            if (!ret) {
                return "?";
            }
        } catch (IOException ioe) {
            Log.e("encmanlite.UI", "FileSystemInfo.allowsSetModified creating " + testFile + " failed: " + ioe.getMessage());
            return "?";
        }

        try {
            // Value of last modified in milliseconds since the Epoch can never be negative
            final long now = testFile.lastModified();

            // Setting the last modified to past should work
            ret = testFile.setLastModified((now / 1000 * 1000) - 3660 * 1000);
            if (!ret) {
                return "-";
            }
            if (testFile.lastModified() != now)
            {
                return "x";
            }
            return "--";

        } finally {
            ret = testFile.delete();
            if (!ret) {
                Log.e("encmanlite.UI", "FileSystemInfo.allowsSetModified cannot remove " + testFile);
            }
        }
    }

    public String toString() {
    	// Leaves out the aliases, the used flag and the folder-presence flags.
    	return "FileSystemInfo(" + root + ", type=" + fsType + ", r=" + canRead + ", w=" + canWrite + ", kkwp=" + kitkatWriteProtected + ")";
    }

    private static boolean hasLostDir(final String dir) {
        // A directory named LOST.DIR directly under the root; a plain file with that name does not
        // count.
        final File lostDir = new File(dir + File.separatorChar + "LOST.DIR");
        return (lostDir.exists() && lostDir.isDirectory());
    }

    private static boolean hasAndroidDataDir(final String dir) {
        final File addDir = new File(dir + "/Android/data");
        return (addDir.exists() && addDir.isDirectory());
    }
}
