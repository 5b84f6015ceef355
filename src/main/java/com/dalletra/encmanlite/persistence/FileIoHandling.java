package com.dalletra.encmanlite.persistence;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import org.bouncycastle.crypto.InvalidCipherTextException;
import com.dalletra.encmanlite.EncMan;
import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.common.TextUtil;
import com.dalletra.encmanlite.crypto.Base64;
import com.dalletra.encmanlite.crypto.CipherParam;
import com.dalletra.encmanlite.crypto.CryptoUtil;
import com.dalletra.encmanlite.crypto.HashCheckOutputStream;
import com.dalletra.encmanlite.ui.UiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A set of file related utility functions - mostly static
 */
@SuppressWarnings({"UnusedDeclaration", "ResultOfMethodCallIgnored", "MalformedRegex"})
public class FileIoHandling {

	private static final String TAG = "encmanlite.FileIO";
	// Set only by initAppDirectory; getRootInfos throws IllegalStateException until then.
	private static List<FileSystemInfo> ROOT_INFOS = null;
	// The writeable, usable, enc and dec lists are derived from ROOT_INFOS on first use and kept.
	// Calling initAppDirectory again does not rebuild them.
	private static List<FileSystemInfo> ROOT_INFOS_WRITEABLE = null;
	private static List<FileSystemInfo> ROOT_INFOS_USEABLE = null;
	private static List<String> ENC_ROOT_STRINGS = null;
	private static List<String> DEC_ROOT_STRINGS = null;

	public static final int    ERR_DIR_CREATE_FAILED_EXISTS      = 17;
	public static final int    ERR_DIR_CREATE_FAILED             = 18;
	public static final int    ERR_NO_DIRECTORY                  = 3;
	public static final int    ERR_NO_SPACE_ON_DEVICE            = 4;
	public static final int    ERR_FILE_OPEN_WRITE               = 5;
	public static final int    ERR_FILE_OPEN_READ                = 6;
	public static final int    ERR_FILE_WRITE_DATA               = 7;
	public static final int    ERR_FILE_NOT_FOUND                = 9;
    public static final int    ERR_FILE_IO                       = 10;
	public static final int    ERR_DELETE_FAILED                 = 11;
	public static final int    ERR_WIPE                          = 12;

	public static final int    ERR_FILE_RENAME_FAILED_EXISTS   	 = 14;
	public static final int    ERR_FOLDER_RENAME_FAILED_EXISTS 	 = 15;
	public static final int    ERR_FILE_RENAME_FAILED            = 16;

	public static final int    ERR_READ_WRITE_ENCRYPT            = 19;
	public static final int    ERR_READ_WRITE_DECRYPT            = 20;
	public static final int    ERR_INVALID_CIPHER                = 21;
	public static final int    ERR_HASH                          = 22;
	public static final int    ERR_SET_MODIFY_FAILED             = 23;
	public static final int    ERR_FOLDER_NOT_EMPTY              = 24;
	public static final int    ERR_SAF_ROOT_NOT_AVAILABLE        = 25;
	public static final int    ERR_SAF_DELETE_FAILED             = 26;
	public static final int    ERR_NEED_SAF                      = 27;
	public static final int    ERR_SAF_RENAME_FAILED             = 28;
	public static final int    ERR_SAF_CREATE_FAILED             = 29;

	// File name (relative to the encryption dir) a wiped file is renamed to before deletion
	private static final String FILENAME_FOR_WIPE = "/_";
	public static final int WIPE_1 = 1;

	// The array index is the error code, so a new code needs its constant and its entry here at
	// the same position. Codes 1, 2, 8 and 13 have names here but no constant in this class.
	public final static String[] ERRS = new String[] {
		/* 0 */ "OK",
		/* 1 */ "ERR_NO_ACCESS",
		/* 2 */ "ERR_MKDIR_FAILED",
        /* 3 */ "ERR_NO_DIRECTORY",
		/* 4 */ "ERR_NO_SPACE_ON_DEVICE",
        /* 5 */ "ERR_FILE_OPEN_WRITE",
        /* 6 */ "ERR_FILE_OPEN_READ",
        /* 7 */ "ERR_FILE_WRITE_DATA",
        /* 8 */ "ERR_FILE_READ_DATA",
        /* 9 */ "ERR_FILE_NOT_FOUND",
		/* 10 */ "ERR_FILE_IO",
        /* 11 */ "ERR_DELETE_FAILED",
		/* 12 */ "ERR_WIPE",
        /* 13 */ "ERR_FILE_OVERWRITE",
        /* 14 */ "ERR_FILE_RENAME_FAILED_EXISTS",
        /* 15 */ "ERR_FOLDER_RENAME_FAILED_EXISTS",
		/* 16 */  "ERR_FILE_RENAME_FAILED",
		/* 17 */  "ERR_DIR_CREATE_FAILED_EXISTS",
		/* 18 */  "ERR_DIR_CREATE_FAILED",
		/* 19 */  "ERR_READ_WRITE_ENCRYPT",
		/* 20 */  "ERR_READ_WRITE_DECRYPT",
		/* 21 */  "ERR_INVALID_CIPHER",
		/* 22 */  "ERR_HASH",
		/* 23 */  "ERR_SET_MODIFY_FAILED",
		/* 24 */  "ERR_FOLDER_NOT_EMPTY",
		/* 25 */  "ERR_SAF_ROOT_NOT_AVAILABLE",  
		/* 26 */  "ERR_SAF_DELETE_FAILED",
		/* 27 */  "ERR_NEED_SAF",
		/* 28 */  "ERR_SAF_RENAME_FAILED",  
		/* 29 */  "ERR_SAF_CREATE_FAILED",  
    };

	/**
	 * To increase encryption and decryption speed, we read/write blocks of different size depending on
	 * file size.
	 */
	public final static int BLOCKSIZE_LIMITS[] = { 81920, 163840, 327680, 655360, 1312720, 2625440, 5250880, 10501760 };
	// Each limit is BLOCKSIZE_STEPS (20) times the block size beside it, so a file below a limit
	// needs at most 20 blocks of that size. Example: 81920 = 20 × 4096, 163840 = 20 × 8192.
	public final static int BLOCKSIZE_VALUES[] = {  4096,   8192,  16384,  32768,   65636,  131272,  262544,   525088 };
	public static final int BLOCKSIZE_STEPS = 20;
	public static final int BLOCKSIZE_VALUE_MAX = 65636;

	// Picks the block size of the first limit above fileSize. Example: 100000 is not below 81920
	// but is below 163840, so the result is 8192. Sizes at or above 10501760 get the largest
	// value, 525088.
	public static int getBlockSize(int fileSize) {
		for (int i = 0; i < BLOCKSIZE_LIMITS.length; i++ ) {
			if (fileSize < BLOCKSIZE_LIMITS[i])
				return BLOCKSIZE_VALUES[i];
		}
		return BLOCKSIZE_VALUES[BLOCKSIZE_VALUES.length - 1];
	}

	/**
	 * Get the available file systems and determine the names of the SAF folders.
	 * @param context to access the external file directories
	 * @return the number of used file systems - i.e. where encrypted files are found
	 */
	public static int initAppDirectory(Context context) {
		if (UiHelper.KITKAT) {
			// The return value is ignored. The call stays before fetchMountPoints so that the
			// per-app directories on each volume are set up first.
			context.getExternalFilesDirs(null);
		}

		ROOT_INFOS = MountPointLookup.fetchMountPoints();

		int number = 0;
		// Counts only file systems marked as used; the full list is kept in ROOT_INFOS regardless.
		for (FileSystemInfo fs : ROOT_INFOS) {
			if (fs.isUsed()) {
				number++;
			}
		}
		return number;
	}

	public static boolean deleteAppDirectory() {
		boolean ret = true;
		// Only files directly inside each encryption dir are deleted. A subfolder with content
		// fails its delete and keeps the dir.
		for (FileSystemInfo fs : getRootInfos()) {
			if (!fs.isCanWrite())
				continue;
			File myDir = fs.getMyEncryptionDirFileInThisFileSystem();
			if (!(myDir.exists() && myDir.isDirectory())) {
				continue;
			}
			boolean ok = true;
			try {
				File[] content = myDir.listFiles();
				if (content != null) {
					for (File file : content) {
						try {
							if (!file.delete()) {
								Log.e(TAG, "deleteAppDirectory of file \"" + file + "\" failed!");
								ok = false;
							}
						} catch (Exception e) {
							Log.e(TAG, "deleteAppDirectory of file \"" + file + "\" failed!", e);
							ok = false;
						}
					}
				}
			} catch (Exception exc) {
				Log.e(TAG, "deleteAppDirectory exception!", exc);
				ok = false;
			}
			// The dir itself is removed only when all its entries went away. A failure to remove
			// the dir is only logged and leaves the result true; only failed entries make it
			// false.
			if (ok) {
				try {
					ok = myDir.delete();
				} catch (Exception e) {
					Log.e(TAG, "deleteAppDirectory \"" + myDir + "\" failed!", e);
					ok = false;
				}
				if (!ok)
					Log.e(TAG, "deleteAppDirectory \"" + myDir + "\" returned false!");
			} else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * a relativ file name (internal standard) replaces the first part of a file path with the base string.
	 * If this fails (when the found iteration over the root paths does not return a good result)
	 * we can try to find a folder with the unique old encman folder ".encmanlite".
	 * @param filePath file path to strip
	 * @param tryToFix if the first step of just cutting a substring fails and a try-to-fix is requested
	 * @return the file path after substring
	 */
	public static String stripBase(String filePath, boolean tryToFix) {

		byte[] filePathBytes = filePath.getBytes();
		for (FileSystemInfo fs : getRootInfos()) {
			final String root = fs.getRoot();
			if (root == null)
				continue;
			// The separator is added before comparing so that a root like "/mnt/sdcard" does not
			// match "/mnt/sdcard2/x".
			final byte[] fsRootBytes = (root + File.separator).getBytes();
			if (TextUtil.startsWith(filePathBytes, fsRootBytes)) {
				// Related file name:
				return filePath.substring(root.length());
			}
		}

		// Failed to strip the beginning!
		if (!tryToFix)
			return filePath;

		File fileDir = new File(filePath);
		File parentDir = fileDir.getParentFile();
		while (parentDir != null && parentDir.exists()) {
			// Walks up existing parent folders looking for the ".encmanlite" marker and makes the
			// path relative to the first folder that holds it. The walk stops at the first parent
			// that does not exist.
			if (new File(parentDir + "/.encmanlite").exists()) {
				Log.w(TAG, "FileIoHandling.stripBase: Found in old folder \"" + parentDir.getAbsolutePath() + "\"");
				return filePath.substring(parentDir.getAbsolutePath().length());
			}
			parentDir = parentDir.getParentFile();
		}
		Log.e("encmanlite.UI", "FileIoHandling.stripBase: FilePath \"" + filePath + "\" does not match any of ["+ getAllRootStrings() + "]");
		return filePath;
	}

	@SuppressWarnings("SameParameterValue")
	public static FileSystemInfo getSdBase(String filePath) {
		return getSdBase(filePath, false);
	}

	/**
	 * get the FileSystemInfo associated with a file pat. Try to fix the file path accessing old
	 * encman folder.
	 * @param filePath file path to check with access to the SD card root file system
	 * @param fixPaths whether a try-to-fix should be made or not
	 * @return the related FileSystemInfo
	 */
	public static FileSystemInfo getSdBase(String filePath, boolean fixPaths) {
		for (FileSystemInfo fs : getRootInfos()) {
			if (fs.isFileContained(filePath)) {
				return fs;
			}
		}

		if (!fixPaths)
			return null;

		File fileDir = new File(filePath);
		File parentDir = fileDir.getParentFile();
		while (parentDir != null && parentDir.exists()) {
			// The folder holding the marker only counts if its canonical path equals the canonical
			// root of a known file system; otherwise null is returned without looking further up.
			if (new File(parentDir + "/.encmanlite").exists()) {
				Log.w(TAG, "FileIoHandling.getSdBase: Found in old folder \"" + parentDir.getAbsolutePath() + "\"");
				String dirCanonicalPath;
				try {
					dirCanonicalPath = parentDir.getCanonicalPath();
				} catch (IOException e) {
					Log.w(TAG, "FileIoHandling.getSdBase: Cannot get dirCanonicalPath", e);
					return null;
				}

				// Now search if dirCanonicalPath corresponds with any of the rootInfos
				for (FileSystemInfo fs : getRootInfos()) {
					if (fs.getRoot() == null)
						continue;
					final String fsCanonicalPath;
					try {
						fsCanonicalPath = new File(fs.getRoot()).getCanonicalPath();
					} catch (IOException e) {
						Log.w(TAG, "FileIoHandling.getSdBase: Cannot get fsCanonicalPath", e);
						return null;
					}
					if (fsCanonicalPath.equals(dirCanonicalPath)) {
						return fs;
					}
				}
				return null;
			}
			parentDir = parentDir.getParentFile();
		}
		return null;
	}

	public static String getAllRootStrings() {
		StringBuilder ret = null;
		for (FileSystemInfo fs : getRootInfos()) {
			if (ret == null) {
				ret = new StringBuilder();
				ret.append(fs.getRoot());
			} else {
				ret.append("\n").append(fs.getRoot());
			}
		}
		return (ret == null ? "NULL" : ret.toString());
	}

	/**
	 * @return this is the lowest common rootPath, if the rootPath values are not an empty string. If the rootPath
	 * values are empty, then this is the highest commen parent 
	 */
	public static String getStartRoot() {

		// Answer1 - Maybe we can use External Storage (EMULATED):
		final File standard = Environment.getExternalStorageDirectory();
		String standardPath = null;
		if (standard != null && standard.canWrite()) {
			standardPath = standard.getAbsolutePath();
		}
		// Answer2 - calculate the common root path from all available rootPath values:
		if (standardPath != null) {
			return standardPath;
		}
		// Reached only when external storage is not writable. At least one root is needed here,
		// since get(size - 1) throws on an empty list.
		List<FileSystemInfo> roots = getRootInfos();
		String root = roots.get(roots.size()-1).getRoot();
		// Starts from the last root and narrows to a common parent. Example: with roots
		// "/storage/emulated/0" and "/storage/1234-5678", a common start of "/storage/" is cut at
		// its last slash, giving "/storage".
		for (int i = roots.size() - 2; i >= 0; i--) {
			String fs = roots.get(i).getRoot();
			// A root below the current result is already covered and changes nothing.
			if (fs.startsWith(root)) {
				continue;
			}
			String common = TextUtil.getCommonStart(root, fs);
			final int indexOfLastSlash = common.lastIndexOf('/');

			// A last slash at index 0 or none at all means the roots share only "/".
			if (indexOfLastSlash <= 0) {
				root = "/";  // Means: no common parent directory except "/"
				break;
			}
			root = common.substring(0, indexOfLastSlash);

		}
		if (root == null) {
			root = "/";
		}
		standardPath = root;

		return standardPath;
	}

	/**
	 * Get root locations
	 * @return the array of FileSystemInfo
	 */
	public static List<FileSystemInfo> getRootInfos() {
		if (ROOT_INFOS == null) {
			throw new IllegalStateException("initAppDirectory was not called!");
		}
		return ROOT_INFOS;
	}

	public static List<FileSystemInfo> getWriteableRootInfos() {
		if (ROOT_INFOS_WRITEABLE == null) {
			List<FileSystemInfo> roots = getRootInfos();
			ROOT_INFOS_WRITEABLE = new ArrayList<>(roots.size());

			for (FileSystemInfo info : roots) {
				if (info.isCanWrite()) {
					ROOT_INFOS_WRITEABLE.add(info);
				}
			}
		}
		return ROOT_INFOS_WRITEABLE;
	}

	public static List<FileSystemInfo> getUsableRootInfos() {
		if (ROOT_INFOS_USEABLE == null) {
			List<FileSystemInfo> roots = getRootInfos();
			ROOT_INFOS_USEABLE = new ArrayList<>(roots.size());

			for (FileSystemInfo info : roots) {
				if (info.isUsed()) {
					ROOT_INFOS_USEABLE.add(info);
				}
			}
		}
		return ROOT_INFOS_USEABLE;
	}

	/**
	 * This returns us a list of all encrypted directories
	 */
	@SuppressWarnings("IfCanBeSwitch")
	public static List<String> getEncRootStrings() {
		if (ENC_ROOT_STRINGS == null) {
			ENC_ROOT_STRINGS = new ArrayList<>();
			// The enc and dec lists are built together. An old encryption dir adds a second enc
			// entry for the same root, so an index in one list need not match the same root in the
			// other.
			DEC_ROOT_STRINGS = new ArrayList<>();
			for (FileSystemInfo root : getRootInfos()) {
				ENC_ROOT_STRINGS.add(root.getMyEncryptionDirInThisFileSystem());
				if (root.isKitkatWriteProtected()) {
					String oldDir = root.getOldEncryptionDirInThisFileSystem();
					File oldDirFile = new File(oldDir);
					if (oldDirFile.isDirectory()) {
						ENC_ROOT_STRINGS.add(oldDir);
					}
				}
				DEC_ROOT_STRINGS.add(root.getMyDecryptionDirInThisFileSystem());
			}
		}
		return ENC_ROOT_STRINGS;
	}

	public static List<String> getDecRootStrings() {
		if (ENC_ROOT_STRINGS == null) {
			// ENC_ROOT_STRINGS serves as the flag for both lists; DEC_ROOT_STRINGS is never built
			// on its own.
			getEncRootStrings();    // This will also create the dec root strings!
		}
		return DEC_ROOT_STRINGS;
	}

	public static int getEncRootStringPos(FileSystemInfo root) {
		if (root != null) {
			List<String> l = getEncRootStrings();
			for (int i = 0; i < l.size(); i++) {
				if (root.getMyEncryptionDirInThisFileSystem().equals(l.get(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	public static int getDecRootStringPos(FileSystemInfo root) {
		if (root != null) {
			List<String> l = getDecRootStrings();
			for (int i = 0; i < l.size(); i++) {
				if (root.getMyDecryptionDirInThisFileSystem().equals(l.get(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	public static int getEncRootStringPos(String pathValue) {
		if (pathValue != null) {
			List<String> l = getEncRootStrings();
			for (int i = 0; i < l.size(); i++) {
				if (pathValue.equals(l.get(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	public static int getDecRootStringPos(String pathValue) {
		if (pathValue != null) {
			List<String> l = getDecRootStrings();
			for (int i = 0; i < l.size(); i++) {
				if (pathValue.equals(l.get(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Get the file name including extension from a path
	 * @param filePath the file path
	 * @return the file name including extension, but without a path
	 */
	public static String getFileName(String filePath) {
		// A path ending in "/" has no file name and gives "".
		int i = filePath.lastIndexOf('/');
		if (i == -1)
			return filePath;
		if (i + 1 < filePath.length())
			return filePath.substring(i + 1);
		return "";
	}

	/**
	 * Get directory without the trailing "/"
	 * @param filePath the file path
	 * @return the directory name without a file name and the trailing "/"
	 */
	public static String getDirName(String filePath) {
		// Repeated slashes before the last one are dropped. Example: "a//b" gives "a", and "/b"
		// gives "" rather than "/".
		int i = filePath.lastIndexOf('/');
		if (i == -1)
			return "";
		if (i > 0) {
			while (i > 0 && (filePath.charAt(i - 1) == '/')) {
				i--;
			}
			return filePath.substring(0, i);
		}
		return "";
	}

	/**
	 * Get the file extension in lower case
	 * @param filePath the file path
	 * @return the file extension without the prepended "."
	 */
	public static String getFileExtension(String filePath) {
		String fileName = getFileName(filePath);
		int i = fileName.lastIndexOf('.');
		if (i == -1)
			return "";
		// A trailing dot gives "". Example: "Archive.TAR" gives "tar".
		if (i < fileName.length() - 1)
			return fileName.substring(i + 1).toLowerCase(Locale.ROOT);
		return "";
	}

	/**
	 * Get the file name without extension from a path
	 * @param filePath the file path
	 * @return the file name without extension and without a path
	 */
	public static String getFileWithoutExtension(String filePath) {
		String fileName = getFileName(filePath);
		int i = fileName.lastIndexOf('.');
		if (i == -1)
			return fileName;
		// A name that starts with its only dot gives "". Example: ".profile" gives "".
		return fileName.substring(0, i);
	}

	/**
	 * Build a file location for a copy of a file.
	 * Example: Given "xyc.txt" a copy will be "xyc(1).txt"
	 * @param sourceFile the source file, to be copied - path, name, extension
	 * @return the file object to where the copy would have been placed
	 */
	public static File buildCopyPath(File sourceFile) {
		File newFile;
		if (sourceFile.isDirectory()) {
			File dir = sourceFile.getParentFile();
			String base = sourceFile.getName();
			int i = 0;
			do {
				// Counts up from (1) until the name is free. Example: "pics" becomes "pics(1)",
				// then "pics(2)".
				newFile = new File(dir, base + "(" + (++i) + ")");
			} while (newFile.exists());
		} else {
			File dir = sourceFile.getParentFile();
			String sourcePath = sourceFile.getAbsolutePath();
			String base = getFileWithoutExtension(sourcePath);
			String ext = getFileExtension(sourcePath);

			int i = 0;
			do {
				// Example: "xyc.txt" becomes "xyc(1).txt", or "xyc(2).txt" if that exists.
				newFile = new File(dir, base + "(" + (++i) + ")" + (ext.length() > 0 ? "." + ext : ""));
			} while (newFile.exists());
		}
		return newFile;
	}

	/**
	 * whether a file or a folder exists or not.
	 * @param path file or folder path, either absolute or relative
	 * @return whether a file or a folder exists or not.
	 */
	public static boolean exists(String path) {
		final File f = new File(path);
		return f.exists();
	}

	/**
	 * Delete a file at a given path. On error try SAF.
	 * @param path the file to be deleted
	 * @return the result as an errorCode
	 */
	public static int delete(String path) {
		File f = new File(path);
		try {
			boolean ok = f.delete();
			if (!ok) {
				Log.e(TAG, "delete \"" + path + "\" returned false! Trying with SAF");
				FileSystemInfo fileSystemInfo = getSdBase(path);
				// A failed delete on a Lollipop external SD card is reported as ERR_NEED_SAF so
				// the caller can repeat it through SAF. Nothing is tried through SAF here.
				return (fileSystemInfo != null && fileSystemInfo.isLollipopExtSdCard())
						? ERR_NEED_SAF
						: ERR_DELETE_FAILED;
			} else {
				return 0;
			}
		} catch (Exception e) {
			Log.e(TAG, "delete \"" + path + "\" failed! Trying with SAF", e);
			FileSystemInfo fileSystemInfo = getSdBase(path);
			return (fileSystemInfo != null && fileSystemInfo.isLollipopExtSdCard())
					? ERR_NEED_SAF
					: ERR_DELETE_FAILED;
		}
	}

	// Deletes a tree made only of folders. Any file anywhere below gives ERR_FOLDER_NOT_EMPTY,
	// possibly after some empty subfolders were already removed.
	public static int deleteFolder(File folder) {
		if (!folder.isDirectory()) {
			return ERR_NO_DIRECTORY;
		}
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.isDirectory()) {
					// Not a recursive delete, if there are files in that folder!
					return ERR_FOLDER_NOT_EMPTY;
				}
				// Stops at the first failing subfolder; the remaining siblings are left in place.
				int errorCode = deleteFolder(file);
				if (errorCode > 0) {
					return errorCode;
				}
			}
		}
		try {
			boolean ok = folder.delete();
			if (!ok) {
				Log.e(TAG, "delete folder \"" + folder.getAbsolutePath() + "\" returned false! Trying with SAF");
				FileSystemInfo fileSystemInfo = getSdBase(folder.getAbsolutePath());
				return (fileSystemInfo != null && fileSystemInfo.isLollipopExtSdCard())
						? ERR_NEED_SAF
						: ERR_DELETE_FAILED;
			} else {
				return 0;
			}
		} catch (Exception e) {
			Log.e(TAG, "delete folder \"" + folder.getAbsolutePath() + "\" failed! Trying with SAF", e);
			FileSystemInfo fileSystemInfo = getSdBase(folder.getAbsolutePath());
			return (fileSystemInfo != null && fileSystemInfo.isLollipopExtSdCard())
					? ERR_NEED_SAF
					: ERR_DELETE_FAILED;
		}
	}

	public static int deleteFiles(Collection<File> files, int wipeMethod) {
		int errorCode = 0;
		for (File file : files) {
			if (file.isDirectory())
				continue;
			errorCode = deleteFolderWithContent(file, wipeMethod);
			// Stops at the first error; an empty collection returns 0.
			if (errorCode != 0)
				break;
		}
		return errorCode;
	}

	// Deletes depth first: contents before the folder, files wiped first when wipeMethod > 0. The
	// first error stops the walk and leaves the rest in place.
	public static int deleteFolderWithContent(File file, int wipeMethod) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File subFile : files) {
					int errorCode = deleteFolderWithContent(subFile, wipeMethod);
					if (errorCode != 0)
						return errorCode;
				}
			}
			try {
				boolean ok = file.delete();
				if (!ok) {
					Log.e(TAG, "deleteFolderWithContent \"" + file.getAbsolutePath() + "\" returned false! Trying with SAF");
					FileSystemInfo fileSystemInfo = getSdBase(file.getAbsolutePath());
					return (fileSystemInfo != null && fileSystemInfo.isLollipopExtSdCard())
							? ERR_NEED_SAF
							: ERR_DELETE_FAILED;
				} else {
					return 0;
				}
			} catch (Exception e) {
				Log.e(TAG, "deleteFolderWithContent \"" + file.getAbsolutePath() + "\" failed! Trying with SAF", e);
				FileSystemInfo fileSystemInfo = getSdBase(file.getAbsolutePath());
				return (fileSystemInfo != null && fileSystemInfo.isLollipopExtSdCard())
						? ERR_NEED_SAF
						: ERR_DELETE_FAILED;
			}
		} else {
			if (wipeMethod > 0) {
				return wipeAndDelete(file.getAbsolutePath(), wipeMethod);
			} else {
				return delete(file.getAbsolutePath());
			}
		}
	}

	public static int deleteFolderWithContent(File file) {
		return deleteFolderWithContent(file, EncMan.DEFAULT_WIPE);
	}

	public static ResultAndInfo<String> rename(String fromPath, String toPath, boolean force) {
		File fromFile = new File(fromPath);
		File toFile = new File(toPath);
		try {
			// With force, an existing target is deleted first, and a target folder that still has
			// content makes this fail with ERR_DELETE_FAILED. With no target, missing parent
			// folders are created so renameTo has a place to land. Without force, an existing
			// target is refused.
			if (force) {
				if (toFile.exists()) {
					boolean ok = toFile.delete();
					if (!ok) {
						Log.e(TAG, "Cannot remove file \"" + toPath + "\"!");
						return new ResultAndInfo<String>(ERR_DELETE_FAILED, "Cannot remove file \"" + toPath + "\"!");
					}
				} else {
					String toDir = getDirName(toPath);
					if (!exists(toDir)) {
						boolean ok = new File(toDir).mkdirs();
						if (!ok) {
							Log.e(TAG, "Cannot re-create path \"" + toDir + "\"!");
							return new ResultAndInfo<String>(ERR_DIR_CREATE_FAILED, "Cannot re-create path \"" + toDir + "\"!");
						}
					}
				}
				// Now the target file does not exist - we can start
			} else if (toFile.exists() && !toPath.equalsIgnoreCase(fromPath)) {
				// renameTo would replace an existing file; a change of case only is let through.
				return new ResultAndInfo<String>(toFile.isDirectory() ? ERR_FOLDER_RENAME_FAILED_EXISTS : ERR_FILE_RENAME_FAILED_EXISTS,
						"Rename failed!\n\nFrom: " + fromPath + "\n\nTo:" + toPath);
			}
			boolean ok = fromFile.renameTo(toFile);
			if (!ok) {
				Log.e(TAG, "Rename \"" + fromPath + "\" to \"" + toPath + "\" failed!");
				FileSystemInfo fileSystemInfo = getSdBase(fromFile.getAbsolutePath());
				int err;
				// The SAF check uses the source path and comes before the exists checks, so on a
				// Lollipop external SD card any rename failure is ERR_NEED_SAF.
				if (fileSystemInfo != null && fileSystemInfo.isLollipopExtSdCard()) {
					err = ERR_NEED_SAF;
				} else if (toFile.exists()) {
					err = (toFile.isDirectory() ? ERR_FOLDER_RENAME_FAILED_EXISTS : ERR_FILE_RENAME_FAILED_EXISTS);
				} else {
					err = ERR_FILE_RENAME_FAILED;
				}
				return new ResultAndInfo<String>(err, "Rename failed!\n\nFrom: " + fromPath + "\n\nTo:" + toPath);
			}

		} catch (Exception e) {
			Log.e(TAG, "Rename \"" + fromPath + "\" to \"" + toPath + "\" failed!", e);
			return new ResultAndInfo<String>(ERR_FILE_RENAME_FAILED, "Rename failed: "+e.getMessage()+"\n\nFrom: " + fromPath + "\n\nTo:" + toPath);
		}
		// On success the value is the new path.
		return new ResultAndInfo<String>(toPath);
	}

	@SuppressWarnings("StatementWithEmptyBody")
	public static boolean canCreateNewFileInFolder(File folder) {
		boolean ret;
		// A folder is created and removed as the probe. A leftover probe from an earlier run is
		// removed first, and failing to remove it counts as "cannot create".
		File testFile = new File(folder, ".encman_test_remove_if_found");
		if (testFile.exists()) {
			ret = testFile.delete();
			if (!ret) {
				Log.e("encmanlite.UI", "FileIoHandling.canCreateNewFileInFolder cannot delete existing file \"" + testFile + "\"");
				return false;
			}
		}
		try {
			ret = testFile.mkdir() && testFile.isDirectory();
			if (!ret) {
				Log.w("encmanlite.UI", "FileIoHandling.canCreateNewFileInFolder cannot create file \"" + testFile + "\"");
			}
			return ret;

		} catch (Exception e) {
			ret = false;

		} finally {

			// Runs after the return inside try as well, so the probe never stays behind when it
			// could be deleted.
			if (testFile.exists()) {
				boolean ret1 = testFile.delete();
				if (!ret1) {
					Log.e("encmanlite.UI", "FileIoHandling.canCreateNewFileInFolder cannot remove \"" + testFile + "\"");
				}
			}
		}
		return ret;
	}

	public static ResultAndInfo<String> createFolder(String newDir) {
		File folder = new File(newDir);
		// mkdirs returns false when the folder already exists, so an existing folder is reported
		// as ERR_DIR_CREATE_FAILED_EXISTS rather than success.
		boolean ok = folder.mkdirs();
		ResultAndInfo<String> info;
		if (!ok) {
			FileSystemInfo fileSystemInfo = getSdBase(newDir);
			if (fileSystemInfo != null && fileSystemInfo.isLollipopExtSdCard()) {
				info = new ResultAndInfo<String>(ERR_NEED_SAF);
			} else {
				Log.e(TAG, "Creation of folder \"" + newDir + "\" failed!");
				info = (folder.exists()
						? new ResultAndInfo<String>(ERR_DIR_CREATE_FAILED_EXISTS, "Create directory failed for :\n\n" + newDir)
						: new ResultAndInfo<String>(ERR_DIR_CREATE_FAILED, "Create directory failed for :\n\n" + newDir));
			}
		} else {
			info = new ResultAndInfo<String>(newDir);
		}
		return info;
	}

	// *****************************************************************************************
	// move and copy
	// *****************************************************************************************

	public static ResultAndInfo<String> moveFile(File srcFile, File targetDirOrFile) {
		String src = srcFile.getAbsolutePath();
		// Forced, so an existing file of the same name in the target is replaced. moveFolder does
		// not force and keeps an existing target.
		return rename(src, (targetDirOrFile.isDirectory()
				? targetDirOrFile.getAbsolutePath() + "/" + srcFile.getName()
				: targetDirOrFile.getAbsolutePath()), true);
	}

	/**
	 * Because we won't copy folders, the returned OK result value of ResultAndInfo is the full path to the target file copy
	 * @param srcFile   source file
	 * @param targetDirOrFile target path of copied file!
	 * @return the success information
	 */
	public static ResultAndInfo<String> copyFile(File srcFile, File targetDirOrFile) {
		String src = srcFile.getAbsolutePath();
		// A directory target gets the source name appended; the OK value is this full target path.
		String target = (targetDirOrFile.isDirectory()
				? targetDirOrFile.getAbsolutePath() + "/" + srcFile.getName()
				: targetDirOrFile.getAbsolutePath());
		ResultAndInfo<String> info = copy(src, target);
		return info.isOK()
				? new ResultAndInfo<String>(target)
				: info;
	}

	public static ResultAndInfo<String> moveFolder(File srcFolder, File targetFolder) {
		String src = srcFolder.getAbsolutePath();
		String target = targetFolder.getAbsolutePath();
		return rename(src, target, false);
	}

	/**
	 * Recursively copy a folder (or a single file) to the target location.
	 * @param srcFolder source folder or file
	 * @param targetFolder target folder or file
	 * @return the target path on success, otherwise the error information
	 */
	public static ResultAndInfo<String> copyFolder(File srcFolder, File targetFolder) {
		ResultAndInfo<String> info;
		if (srcFolder.isDirectory()) {
			// An existing target folder is reused and merged into. Files are copied with copyFile,
			// which overwrites same-named files.
			if (!targetFolder.exists()) {
				info = createFolder(targetFolder.getAbsolutePath());
				if (!info.isOK()) {
					return info;
				}
			}
			String[] files = srcFolder.list();

			if (files != null) {
				for (String file : files) {
					File srcFile = new File(srcFolder, file);
					File targetFile = new File(targetFolder, file);
					// The first failure aborts and leaves a partial copy behind.
					info = copyFolder(srcFile, targetFile);
					if (!info.isOK()) {
						return info;
					}
				}
			}
			info = new ResultAndInfo<String>(targetFolder.getAbsolutePath());
		} else {
			info = copyFile(srcFolder, targetFolder);
		}
		return info;
	}

	/**
	 * Set modification date of a file or folder to current time!
	 * @param filePath file path
	 * @return the result of the operation
	 */
	public static ResultAndInfo<String> touchFile(String filePath) {
		File file = new File(filePath);
		// A missing path gives ERR_FILE_NOT_FOUND; the date is set to the current time.
		return file.exists()
				? (file.setLastModified(System.currentTimeMillis())
					? new ResultAndInfo<String>(filePath)
					: new ResultAndInfo<String>(ERR_SET_MODIFY_FAILED, "Cannot set modification date for " + filePath))
				: new ResultAndInfo<String>(ERR_FILE_NOT_FOUND, "File path " + filePath + " not found");
	}

	/**
	 * Write the ISO formatted date as the content of a file
	 * @param filePath file path to write
	 * @param date the new date
	 * @return the result of the operation
	 */
	public static ResultAndInfo<String> updateDateFile(String filePath, Date date) {
		// FileOutputStream creates the file or truncates it, so the date replaces any earlier
		// content.
		FileOutputStream out;
		try {
			out = new FileOutputStream(filePath);
		} catch (FileNotFoundException e) {
			Log.e("encmanlite.UI", "FileIoHandling.touchFile", e);
			return new ResultAndInfo<String>(ERR_FILE_NOT_FOUND, "File path " + filePath + " not found");
		}
		try {
			out.write(TextUtil.formatDateIso(date).getBytes());
		} catch (IOException e) {
			Log.e("encmanlite.UI", "FileIoHandling.touchFile", e);
			return new ResultAndInfo<String>(ERR_FILE_IO, "Can write to file " + filePath);
		} finally {
			try {
				out.close();
			} catch (IOException ignore) {
				// ok
			}
		}
		return new ResultAndInfo<String>(0);
	}

	/**
	 * Overwrite a file's content with random data to ensure physical deletion (we hope).
	 * @param path the files to wipe away randomly
	 * @param count the number of rounds to do
	 * @param factor the multiplier of the file length
	 * @return 0 for OK, or ErrorCode
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static int wipe(String path, int count, int factor) {
		int ret;
		do {
			RandomAccessFile rwFile;
			try {
				rwFile = new RandomAccessFile(path, "rw");
			} catch (Exception e) {
				Log.e(TAG, "File access failed for path \"" + path + "\":" + e.getMessage());
				return ERR_WIPE;
			}
			try {
				try {
					FileChannel rwChannel = rwFile.getChannel();
					try {
						// Will only work on files < 2 GB!
						int fileSize = (int) rwChannel.size() * factor;
						int blockSize = getBlockSize((int) rwChannel.size());
						// The buffer follows the unmultiplied file size from getBlockSize and is
						// capped at BLOCKSIZE_VALUE_MAX (65636), so large files never get the
						// 131272 to 525088 byte buffers.
						if (blockSize > BLOCKSIZE_VALUE_MAX) {
							blockSize = BLOCKSIZE_VALUE_MAX;
						}
						byte[] dataToOverwrite = new byte[blockSize];
						Random rndNumberGenerator = new Random();
						// The first range is one block, or the whole region if that is smaller.
						// With factor > 1 the region reaches past the current end of the file, and
						// a READ_WRITE mapping past the end enlarges the file.
						int range = (fileSize > dataToOverwrite.length ? dataToOverwrite.length : fileSize);
						int start = 0;
						// Each pass maps the next range and fills it with fresh random bytes; the
						// last range is cut to what is left. Example: a 100000-byte file with
						// factor 1 gets block size 8192, so twelve full ranges cover 98304 bytes
						// and a last range covers 1696. A zero-length file skips the loop and
						// counts as a successful pass.
						while (start < fileSize) {
							rndNumberGenerator.nextBytes(dataToOverwrite);    // get random bytes
							ByteBuffer buffer = rwChannel.map(FileChannel.MapMode.READ_WRITE, start, range);
							buffer.put(dataToOverwrite, 0, range);    // write them
							rwChannel.write(buffer);                        // and write again
							start += dataToOverwrite.length;                // move forward
							int nextRange = fileSize - start;
							range = (nextRange > dataToOverwrite.length ? dataToOverwrite.length : nextRange);
						}
					} finally {
						rwChannel.close();
					}
				} finally {
					rwFile.close();
				}
				ret = 0;
			} catch (Exception e) {
				Log.e(TAG, "Wipe failed for path \"" + path + "\"", e);
				ret = ERR_WIPE;
			}
		} while (ret == 0 && --count > 0);
		return ret;
	}

	/**
	 * First wipe a file, then rename it to the FILENAME_FOR_WIPE file name, then delete that filename.
	 * A failed wipe is only logged. If the rename fails, the original file is deleted.
	 * @param filePath       file path
	 * @param wipeMethod the number of wipe rounds
	 * @return errorcode
	 */
	public static int wipeAndDelete(String filePath, int wipeMethod) {
		// A failed wipe does not stop the delete; the error is only logged and never returned.
		int retWipe = wipe(filePath, wipeMethod, 1);
		if (retWipe != 0) {
			Log.e(TAG, "FileIoHandling.wipeAndDelete wipe failed: errorCode=" + retWipe);
		}
		/* To avoid SAF handling twice - one time here for wipe, delete a little bit later, we only use SAF on final DELETE */
		final FileSystemInfo fileSystemInfo = getSdBase(filePath);
		if (fileSystemInfo != null)  {
			// The wiped file is moved to a fixed name in the encryption dir of its own file system
			// before deletion, so the original name does not remain. Forced rename deletes any
			// earlier leftover at that name first.
			String tmpFile = fileSystemInfo.getMyEncryptionDirFileInThisFileSystem() + FILENAME_FOR_WIPE;
			ResultAndInfo<String> retRename = rename(filePath, tmpFile, true);
			if (retRename.isOK()) {
				return delete(tmpFile);
			} else {
				Log.e(TAG, "FileIoHandling.wipeAndDelete cannot rename: errorCode=" + retRename.getErrorCode());
				// Falls back to deleting under the original name when the move fails. On a
				// Lollipop external SD card any failure here becomes ERR_NEED_SAF, even if delete
				// gave another code.
				final int retDelete = delete(filePath);    // May return ERR_NEED_SAF
				if (retDelete != 0 && fileSystemInfo.isLollipopExtSdCard()) {
					return ERR_NEED_SAF;
				}
				return retDelete;
			}
		} else {
			/* This branch will not handle SAF! */
			return delete(filePath);
		}
	}

	/**
	 * Compute the hash of a file.
	 * @param sourcePath path
	 * @return : a byte array from computing the hash of a file
	 */
	public static byte[] computeHash(String sourcePath) {
		FileInputStream fin;
		byte[] ret = null;
		try {
			fin = new FileInputStream(sourcePath);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileOpen failed: " + sourcePath, e);
			return null;
		}
		try {
			ret = CryptoUtil.computeHash(fin);
		} catch (Exception e) {
			Log.e(TAG, "computeHashString failed: " + sourcePath, e);
		} finally {
			try {
				fin.close();
			} catch (Exception e) {
				Log.e(TAG, "File close (in) failed: " + sourcePath, e);
			}
		}
		return ret;
	}

	/**
	 * Copy a file sourcePath to targetPath using intermediate buffer of 1024 bytes
	 * @param sourcePath source path
	 * @param targetPath target path
	 * @return the result of the action
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static ResultAndInfo<String> copy(String sourcePath, String targetPath) {
		FileInputStream fin;
		try {
			fin = new FileInputStream(sourcePath);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileOpen failed: " + sourcePath, e);
			return new ResultAndInfo<String>(ERR_FILE_NOT_FOUND, "Input file \""+sourcePath+"\" not found or not readable!");
		}
		try {
			boolean deleteOnError = false;
			FileOutputStream fout;
			try {
				fout = new FileOutputStream(targetPath);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "FileOpen failed: " + targetPath, e);
				// The message is matched without its first letter so both capitalisations of
				// "Permission denied" and "No space left on device" are caught.
				if (e.getMessage().contains("ermission denied"))
					return new ResultAndInfo<String>(ERR_FILE_OPEN_WRITE, "No write permission for \""+targetPath+"\"!");
				return new ResultAndInfo<String>(ERR_FILE_NOT_FOUND, "Output file \""+targetPath+"\" not found or directory not writable!");
			}
			try {
				byte[] buffer = new byte[1024];
				int r;
				while ((r = fin.read(buffer)) != -1) {
					fout.write(buffer, 0, r);
				}
				return new ResultAndInfo<String>(0);

			} catch (IOException ioe) {
				// Marks the partly written target for removal in finally, after fout is closed.
				deleteOnError = true;
				Log.e(TAG, "FileCopy failed: " + sourcePath + " => " + targetPath, ioe);
				if (ioe.getMessage().contains("o space left on device")) {
					return new ResultAndInfo<String>(ERR_NO_SPACE_ON_DEVICE, "NO SPACE LEFT ON DEVICE!");
				}
				return new ResultAndInfo<String>(ERR_FILE_IO, "IO error copying from \""+sourcePath+"\" to \""+targetPath+"\"");
			} finally {
				try {
					fout.close();
				} catch (Exception e) {
					Log.e(TAG, "File close (out) failed: " + targetPath, e);
				}
				if (deleteOnError) {
					try {
						delete(targetPath);
					} catch (Exception e) {
						Log.e(TAG, "Delete on error failed for : " + targetPath, e);
					}
				}
			}
		} finally {
			try {
				fin.close();
			} catch (Exception e) {
				Log.e(TAG, "File close (in) failed: " + sourcePath, e);
			}
		}
	}

	/**
	 * Copy an input stream to targetFile using intermediate buffer of 1024 bytes
	 * @param in  the input stream
	 * @param inContextName  just for error messages
	 * @param targetFile  the target file
	 * @return the result of the action
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static ResultAndInfo<Long> copy(InputStream in, String inContextName, File targetFile) {
		try {
			FileOutputStream fout;
			boolean deleteOnError = false;
			try {
				fout = new FileOutputStream(targetFile);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "FileOpen failed: " + targetFile, e);
				if (e.getMessage().contains("ermission denied"))
					return new ResultAndInfo<Long>(ERR_FILE_OPEN_WRITE, null);
				return new ResultAndInfo<Long>(ERR_FILE_NOT_FOUND, null);
			}
			try {
				byte[] buffer = new byte[1024];
				long copied = 0;
				int r;
				while ((r = in.read(buffer)) != -1) {
					fout.write(buffer, 0, r);
					copied += r;
				}
				// The value is the number of bytes copied.
				return new ResultAndInfo<Long>(Long.valueOf(copied));

			} catch (IOException ioe) {
				deleteOnError = true;
				Log.e(TAG, "FileCopy failed: \"" + inContextName + "\" => \"" + targetFile.getAbsolutePath() + "\"", ioe);
				if (ioe.getMessage().contains("o space left on device")) {
					return new ResultAndInfo<Long>(ERR_NO_SPACE_ON_DEVICE, null);
				}
				return new ResultAndInfo<Long>(ERR_FILE_IO, null);
			} finally {
				try {
					fout.close();
				} catch (Exception e) {
					Log.e(TAG, "File close (out) failed: " + targetFile, e);
				}
				if (deleteOnError) {
					try {
						delete(targetFile.getAbsolutePath());
					} catch (Exception e) {
						Log.e(TAG, "Delete on error failed for : " + targetFile.getAbsolutePath(), e);
					}
				}
			}
		} finally {
			try {
				// The input stream is always closed, even when the target could not be opened. The
				// caller hands over ownership of in.
				in.close();
			} catch (Exception e) {
				Log.e(TAG, "Close input stream \"" + inContextName + "\" failed", e);
			}
		}
	}

	/**
	 * Copy an input stream to an output stream. Neither stream is closed.
	 * @param in  the input stream
	 * @param out  the output stream
	 * @return the number of copied bytes
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		long copied = 0;
		int r;
		while ((r = in.read(buffer)) != -1) {
			out.write(buffer, 0, r);
			copied += r;
		}
		return copied;
	}

	/**
	 * Copy sourcePath to targetPath as an encrypted file with cipherParam and key.
	 * @param sourcePath    source path
	 * @param targetPath  target path
	 * @param cipherParam the crypto parameters
	 * @param key           key for encryption
	 * @return the result of the action
	 */
	public static ResultAndInfo<String> encryptTo(Handler handler, final int blockSize, String sourcePath, String targetPath, CipherParam cipherParam, byte[] key) {
		FileInputStream fin;
		try {
			fin = new FileInputStream(sourcePath);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileOpen failed: " + sourcePath, e);
			return new ResultAndInfo<String>(ERR_FILE_NOT_FOUND, "Encryption failed: Source file \""+sourcePath + "\" not found!");
		}
		try {
			FileOutputStream fout;
			boolean deleteOnError = false;
			try {
				fout = new FileOutputStream(targetPath);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "FileOpen failed: " + targetPath, e);
				return new ResultAndInfo<String>(ERR_FILE_NOT_FOUND, "Encryption failed: Target file \""+targetPath + "\" not found!");
			}
			try {
				// blockSize is passed straight to CryptoUtil; callers get it from getBlockSize.
				CryptoUtil.encrypt(handler, blockSize, cipherParam, key, fin, fout);
				return new ResultAndInfo<String>(targetPath);

			} catch (IOException ioe) {
				// IOException and any other exception both remove the partial target. Only the
				// error code differs: ERR_NO_SPACE_ON_DEVICE or ERR_FILE_IO for I/O,
				// ERR_READ_WRITE_ENCRYPT otherwise.
				deleteOnError = true;
				Log.e(TAG, "File Read/Write/Encrypt failed: " + sourcePath + " => " + targetPath, ioe);
				if (ioe.getMessage().contains("o space left on device")) {
					return new ResultAndInfo<String>(ERR_NO_SPACE_ON_DEVICE, "Encryption failed: No space left!");
				}
				return new ResultAndInfo<String>(ERR_FILE_IO, "Encryption failed: " + ioe.getMessage());

			} catch (Exception e) {
				deleteOnError = true;
				Log.e(TAG, "File Read/Write/Encrypt failed: " + sourcePath + " => " + targetPath, e);
				return new ResultAndInfo<String>(ERR_READ_WRITE_ENCRYPT, "Encryption failed: " + e.getMessage());
			} finally {
				try {
					fout.close();
				} catch (Exception e) {
					Log.e(TAG, "File close (out) failed: " + targetPath, e);
				}
				if (deleteOnError) {
					try {
						delete(targetPath);
					} catch (Exception e) {
						Log.e(TAG, "Delete on error failed for : " + targetPath, e);
					}
				}
			}
		} finally {
			try {
				fin.close();
			} catch (Exception e) {
				Log.e(TAG, "File close (in) failed: " + sourcePath, e);
			}
		}
	}

	/**
	 * Decrypt a file to targetPath with cipherParam and key. If tempPath is not null, sourcePath
	 * is decrypted to that temp file and then renamed to targetPath using rename(....) from file utilities.
	 * If hashOrig == null no verification is done. Hash is an encoded Base64 string.
	 * @param sourcePath    source path
	 * @param tempPath	temporary path when tempfile usage
	 * @param targetPath    target path
	 * @param cipherParam the crypto parameters
	 * @param key           key for decryption
	 * @param hashOrig	original hash to verify
	 * @return the result of the action
	 */
	public static ResultAndInfo<String> decryptTo(Handler handler, int blockSize, String sourcePath, String tempPath, String targetPath, CipherParam cipherParam, byte[] key, String hashOrig) {
		// With a temp path, targetPath is only replaced after decryption finished, by the forced
		// rename below. On failure only the temp file is removed.
		String target1 = (tempPath == null ? targetPath : tempPath);
		ResultAndInfo<String> ret;
		if (sourcePath == null) {
			Log.e(TAG, "FileIoHandling.decryptTo failed: sourcePath is null");
			return new ResultAndInfo<String>(ERR_FILE_NOT_FOUND, "File open for source file null failed.");
		}
		FileInputStream fin;
		try {
			fin = new FileInputStream(sourcePath);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileOpen failed: " + sourcePath, e);
			return new ResultAndInfo<String>(ERR_FILE_NOT_FOUND, "File open for source file failed: " + sourcePath + " : " + e.getMessage());
		}
		final String target1Dir = getDirName(target1);
		// The folder of the file written first is created if missing.
		if (!exists(target1Dir)) {
			boolean ok = new File(target1Dir).mkdirs();
			if (!ok) {
				Log.e(TAG, "Cannot re-create path \"" + target1Dir + "\"!");
				try {
					fin.close();
				} catch (Exception e) {
					Log.e(TAG, "File close (in) failed: " + sourcePath, e);
				}
				return new ResultAndInfo<String>(ERR_DIR_CREATE_FAILED, "Cannot re-create target folder \"" + target1Dir + "\"!");
			}
		}
		try {
			FileOutputStream fout;
			// ret stays null on success; any value set below marks a failure and deletes target1.
			ret = null;
			try {
				fout = new FileOutputStream(target1);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "FileOpen failed: " + target1, e);
				ret = new ResultAndInfo<String>(ERR_FILE_NOT_FOUND, "File open for target file failed: " + target1 +" : " + e.getMessage());
				return ret;
			}
			try {
				CryptoUtil.decrypt(handler, blockSize, cipherParam, key, fin, fout);

			} catch (IOException ioe) {
				Log.e(TAG, "File Read/Write/Encrypt failed: " + sourcePath + " => " + targetPath, ioe);
				if (ioe.getMessage().contains("o space left on device")) {
					ret = new ResultAndInfo<String>(ERR_NO_SPACE_ON_DEVICE, "Decryption failed: NO SPACE LEFT ON DEVICE\n\nSource=" + sourcePath + "\n\nTarget=" + target1);
				} else {
					ret = new ResultAndInfo<String>(ERR_READ_WRITE_DECRYPT, "Decryption failed: " + ioe.getMessage() + "\n\nSource=" + sourcePath + "\n\nTarget=" + target1);
				}
			} catch (Exception e) {
				Log.e(TAG, "Decryption failed: " + sourcePath + " => " + target1, e);
				ret = new ResultAndInfo<String>(ERR_READ_WRITE_DECRYPT, "Decryption failed: " + e.getMessage() + "\n\nSource=" + sourcePath + "\n\nTarget=" + target1);
			} finally {
				try {
					fout.close();
				} catch (Exception e) {
					Log.e(TAG, "File close for temp file on decrypt failed: " + target1, e);
				}
			}
			if (ret != null) {
				delete(target1);
				return ret;
			}
		} finally {
			try {
				fin.close();
			} catch (Exception e) {
				Log.e(TAG, "File close (in) failed: " + sourcePath, e);
			}
		}
		if (tempPath != null) {
			// Forced, so an existing file at targetPath is replaced.
			ret = FileIoHandling.rename(tempPath, targetPath, true);
			if (!ret.isOK()) {
				return ret;
			}
		}
		FileInputStream fin1;
		try {
			fin1 = new FileInputStream(targetPath);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileOpen for verify failed: " + targetPath, e);
			return new ResultAndInfo<String>(ERR_FILE_NOT_FOUND, "FileOpen for verify failed: " + targetPath + " : " + e.getMessage());
		}
		try {
			// Verification reads the file at targetPath after any rename. On ERR_HASH the decrypted
			// file stays at targetPath.
			if (hashOrig != null) {
				try {
					byte[] newHash = CryptoUtil.computeHash(fin1);
					final String newHashString = Base64.encodeBase64StringPlain(newHash);
					// hashOrig is compared after trim against the plain Base64 encoding of the new
					// hash.
					if (newHashString.equals(hashOrig.trim())) {
						return new ResultAndInfo<String>(targetPath);
					}
					Log.e(TAG, "Hash differ: old=" + hashOrig + ", new=" + newHashString);
					return new ResultAndInfo<String>(ERR_HASH, "Hash difference on decrypt!");

				} catch (Exception e) {
					Log.e(TAG, "Compute hash to verify decryption failed: " + targetPath, e);
					return new ResultAndInfo<String>(ERR_HASH, "Compute hash to verify decryption failed: " + targetPath + " : " + e.getMessage());
				}
			}
			return new ResultAndInfo<String>(targetPath);
		} finally {
			try {
				fin1.close();
			} catch (Exception e) {
				Log.e(TAG, "File close (verify) failed: " + targetPath, e);
			}
		}
	}

	/**
	 * Check by computing ther hash after decrypting that your document can be decrypted and has no flipped bits.
	 * @param blockSize block size
	 * @param sourcePath path of the encrypted file
	 * @param cipherParam crypto parameters
	 * @param key the key
	 * @param hashOrig the original hash to compare with
	 * @return result
	 */
	public static ResultAndInfo<String> validateEncryption(Handler handler, int blockSize, String sourcePath, CipherParam cipherParam, byte[] key, String hashOrig) {
		ResultAndInfo<String> ret;
		if (sourcePath == null) {
			Log.e(TAG, "FileIoHandling.validateEncryption failed: sourcePath is null");
			return new ResultAndInfo<String>(ERR_FILE_NOT_FOUND, "File open for source file null failed.");
		}
		FileInputStream fin;
		ret = null;
		try {
			fin = new FileInputStream(sourcePath);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileOpen failed: " + sourcePath, e);
			return new ResultAndInfo<String>(ERR_FILE_NOT_FOUND, "File open for source file failed: " + sourcePath + " : " + e.getMessage());
		}
		try {
			HashCheckOutputStream fout = null;
			try {
				// Decrypts into a hashing stream only; no clear-text file is written.
				fout = new HashCheckOutputStream();
				CryptoUtil.decrypt(handler, blockSize, cipherParam, key, fin, fout);

			} catch (IOException e) {
				Log.e(TAG, "File Read/Decrypt failed: " + sourcePath, e);
				ret = new ResultAndInfo<String>(ERR_READ_WRITE_DECRYPT, "Validation (decrypt) failed: " + e.getMessage() + "\n\nSource=" + sourcePath);

			} catch (Exception e) {
				Log.e(TAG, "Validation (decrypt) failed: " + sourcePath, e);
				ret = new ResultAndInfo<String>(ERR_READ_WRITE_DECRYPT, "Validation (decrypt) failed: " + e.getMessage() + "\n\nSource=" + sourcePath);

			} finally {
				if (fout != null) {
					try {
						fout.close();
					} catch (Exception e) {
						Log.e(TAG, "File close for validation failed: " + sourcePath, e);
					}
				}
			}
			// ret stays null on success, which also means fout was created and holds the hash.
			if (ret != null) {
				return ret;
			}
			// Compare hash
			byte[] validationHash = fout.getCalculatedHash();
			final String validationHashString = Base64.encodeBase64StringPlain(validationHash);
			// hashOrig must not be null here, unlike in decryptTo where null skips the check.
			String hashOrig1 = hashOrig.trim();
			if (validationHashString.equals(hashOrig1)) {
				return new ResultAndInfo<String>(sourcePath);
			}
			Log.e(TAG, "FileIoHandling.validateEncryption: hash differs! hashOrig=\"" + hashOrig1 + "\", hashValidation=\"" + validationHashString + "\"");
			ret = new ResultAndInfo<String>(ERR_HASH, "Hash difference on decrypt! Validation failed.");

		} finally {
			try {
				fin.close();
			} catch (Exception e) {
				Log.e(TAG, "File close (in) failed: " + sourcePath, e);
			}
		}
		return ret;
	}

	/**
	 * Store a byte array to targetPath as an encrypted file with cipherParam and key
	 * @param byteArray the content as a byte array
	 * @param targetPath  target path
	 * @param cipherParam the crypto parameters
	 * @param key           key for encryption
	 * @return the result of the action
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static ResultAndInfo<String> storeEncrypted(byte[] byteArray, String targetPath, CipherParam cipherParam, byte[] key) {
		boolean deleteOnError = false;
		FileOutputStream fout;
		try {
			fout = new FileOutputStream(targetPath);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileOpen failed: " + targetPath, e);
			return new ResultAndInfo<String>(ERR_FILE_NOT_FOUND, "FileOpen failed: " + targetPath);
		}
		try {
			// The whole content is encrypted in memory with cryptSecret rather than streamed with
			// blockSize.
			byte[] encryptedBytes = CryptoUtil.cryptSecret(true, cipherParam, key, byteArray);
			fout.write(encryptedBytes);
			return new ResultAndInfo<String>(targetPath);

		} catch (IOException ioe) {
			Log.e(TAG, "Encrypted file storage failed: => " + targetPath, ioe);
			deleteOnError = true;
			if (ioe.getMessage().contains("o space left on device")) {
				return new ResultAndInfo<String>(ERR_NO_SPACE_ON_DEVICE, "NO SPACE LEFT ON DEVICE!");
			}
			return new ResultAndInfo<String>(ERR_FILE_WRITE_DATA, "Encrypted file storage failed: => " + targetPath + "\n" + ioe.getMessage());

		} catch (Exception e) {
			return new ResultAndInfo<String>(ERR_FILE_WRITE_DATA, "Encrypted file storage failed: => " + targetPath + "\n" + e.getMessage());

		} finally {
			try {
				fout.close();
			} catch (Exception e) {
				Log.e(TAG, "File close (fout) failed: " + targetPath, e);
			}
			if (deleteOnError) {
				try {
					delete(targetPath);
				} catch (Exception e) {
					Log.e(TAG, "Delete on error failed for : " + targetPath, e);
				}
			}
		}
	}

	/**
	 * Read an entire file from sourcePath decrypt it and return the content as byte array
	 * @param sourcePath  source path of an encrypted file
	 * @param cipherParam the crypto parameters
	 * @param key           key for decryption
	 * @return the decrypted file content in a byte array
	 */
	public static ResultAndInfo<byte[]> restoreEncrypted(String sourcePath, CipherParam cipherParam, byte[] key) {
		File inFile = new File(sourcePath);
		// The length is cast to int and one read must return the whole file; a short read is
		// reported as ERR_FILE_OPEN_READ. A missing file gives length 0 but still fails at open.
		int len = (int) inFile.length();
		FileInputStream fin;
		try {
			fin = new FileInputStream(sourcePath);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileOpen (restoreEncrypted) failed: " + sourcePath, e);
			return new ResultAndInfo<byte[]>(ERR_FILE_NOT_FOUND, "FileOpen failed: " + sourcePath);
		}
		byte[] encryptedBytes = new byte[len];
		try {
			if (fin.read(encryptedBytes) < len) {
				Log.e(TAG, "FileRead (restoreEncrypted) failed: not enough data" + sourcePath);
				return new ResultAndInfo<byte[]>(ERR_FILE_OPEN_READ, "FileRead failed: not enough data: " + sourcePath);
			}
		} catch (Exception e) {
			Log.e(TAG, "FileRead (restoreEncrypted) failed: " + sourcePath, e);
			return new ResultAndInfo<byte[]>(ERR_FILE_OPEN_READ, "FileRead failed: " + sourcePath);

		} finally {
			try {
				fin.close();
			} catch (Exception e) {
				Log.e(TAG, "File close (restoreEncrypted) failed: " + sourcePath, e);
			}
		}
		byte[] clearTextBytes;
		try {
			clearTextBytes = CryptoUtil.cryptSecret(false, cipherParam, key, encryptedBytes);
		} catch (InvalidCipherTextException icte) {
			Log.e(TAG, "FileReadAndDecrypt (restoreEncrypted) failed: " + sourcePath, icte);
			return new ResultAndInfo<byte[]>(ERR_INVALID_CIPHER, "Invalid cipher text.");
		} catch (Exception e) {
			Log.e(TAG, "FileReadAndDecrypt (restoreEncrypted) failed: " + sourcePath, e);
			return new ResultAndInfo<byte[]>(ERR_READ_WRITE_DECRYPT, "FileReadAndDecrypt failed: " + sourcePath + "\n\n" + e.getMessage());
		}
		return new ResultAndInfo<byte[]>(clearTextBytes);
	}

	// *****************************************************************************************
	// Backup and restore of key/password informations
	// *****************************************************************************************

	@SuppressWarnings({"ResultOfMethodCallIgnored", "UnusedReturnValue"})
	public static ResultAndInfo<String> backupTo(String backupString, String targetPath, CipherParam cipherParam, byte[] key) {
		boolean deleteOnError = false;
		FileOutputStream fout;
		try {
			fout = new FileOutputStream(targetPath);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileOpen failed: " + targetPath, e);
			return new ResultAndInfo<String>(ERR_FILE_NOT_FOUND, "FileOpen failed: " + targetPath);
		}
		try {
			// UTF-8 here must match the decoding in restoreFrom.
			byte[] backupBytes = backupString.getBytes("UTF-8");
			byte[] encryptedBackupBytes = CryptoUtil.cryptSecret(true, cipherParam, key, backupBytes);
			fout.write(encryptedBackupBytes);
			return new ResultAndInfo<String>(targetPath);

		} catch (IOException ioe) {
			deleteOnError = true;
			Log.e(TAG, "File backup storage failed: => " + targetPath, ioe);
			if (ioe.getMessage().contains("o space left on device")) {
				return new ResultAndInfo<String>(ERR_NO_SPACE_ON_DEVICE, "NO SPACE LEFT ON DEVICE!");
			}
			return new ResultAndInfo<String>(ERR_FILE_WRITE_DATA, "File backup storage failed: => " + targetPath + "\n" + ioe.getMessage());

		} catch (Exception e) {
			return new ResultAndInfo<String>(ERR_FILE_WRITE_DATA, "File backup storage failed: => " + targetPath + "\n" + e.getMessage());

		} finally {
			try {
				fout.close();
			} catch (Exception e) {
				Log.e(TAG, "File close (fout) failed: " + targetPath, e);
			}
			if (deleteOnError) {
				try {
					delete(targetPath);
				} catch (Exception e) {
					Log.e(TAG, "Delete on error failed for : " + targetPath, e);
				}
			}
		}
	}

	public static ResultAndInfo<String> restoreFrom(String sourcePath, CipherParam cipherParam, byte[] key) {
		File inFile = new File(sourcePath);
		int len = (int) inFile.length();
		FileInputStream fin;
		try {
			fin = new FileInputStream(sourcePath);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileOpen failed: " + sourcePath, e);
			return new ResultAndInfo<String>(ERR_FILE_NOT_FOUND, "FileOpen failed: " + sourcePath);
		}
		byte[] encryptedBackupBytes = new byte[len];
		try {
			// Same single-read rule as restoreEncrypted: the whole file must arrive in one read.
			if (fin.read(encryptedBackupBytes) < len) {
				Log.e(TAG, "FileRead failed: not enough data" + sourcePath);
				return new ResultAndInfo<String>(ERR_FILE_OPEN_READ, "FileRead failed: not enough data: " + sourcePath);
			}
		} catch (Exception e) {
			Log.e(TAG, "FileRead failed: " + sourcePath, e);
			return new ResultAndInfo<String>(ERR_FILE_OPEN_READ, "FileRead failed: " + sourcePath);

		} finally {
			try {
				fin.close();
			} catch (Exception e) {
				Log.e(TAG, "File close (in) failed: " + sourcePath, e);
			}
		}
		String backupString;
		try {
			byte[] backupBytes = CryptoUtil.cryptSecret(false, cipherParam, key, encryptedBackupBytes);
			// Decodes as UTF-8 to match backupTo.
			backupString = new String(backupBytes, "UTF-8");
		} catch (InvalidCipherTextException icte) {
			Log.e(TAG, "FileReadAndDecrypt failed: " + sourcePath, icte);
			return new ResultAndInfo<String>(ERR_INVALID_CIPHER, "Invalid cipher text.");
		} catch (Exception e) {
			Log.e(TAG, "FileReadAndDecrypt failed: " + sourcePath, e);
			return new ResultAndInfo<String>(ERR_READ_WRITE_DECRYPT, "FileReadAndDecrypt failed: " + sourcePath + "\n\n" + e.getMessage());
		}
		return new ResultAndInfo<String>(backupString);
	}

	// Returns null for 0, so "OK" is never returned, and null for any code outside the table.
	public static String getErrorText(int errorCode) {
		return (errorCode > 0 && errorCode < ERRS.length ? ERRS[errorCode] : null);
	}
}
