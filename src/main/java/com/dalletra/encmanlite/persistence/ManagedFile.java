package com.dalletra.encmanlite.persistence;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.dalletra.encmanlite.EncMan;
import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.common.FilePathObject;
import com.dalletra.encmanlite.common.FolderInfo;
import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.common.SelectableFile;
import com.dalletra.encmanlite.common.TextUtil;
import com.dalletra.encmanlite.crypto.Base64;
import com.dalletra.encmanlite.crypto.CipherParam;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * DB-oriented presentation of an encrypted file, its attributes and status.
 * <p/>
 * <ul>
 * <li>"filePath" is the path of the file relative to its root.</li>
 * <li>"encryptionRoot" is the directory holding the encrypted link file, key file and thumbnail.</li>
 * <li>"decryptionRoot" is the root under which the decrypted file is stored.</li>
 * <li>"originalRoot", if set, is used by getAccessibleFilePath instead of the decryption root.</li>
 * <li>"linkName" is the name under which the file is encrypted => getLinkFilePath</li>
 * </ul>
 * <p/>
 * It is also able to encode/decode its information into a backup string:
 * <ul>
 * <seealso cref="ManagedFile(String)"/>
 * <seealso cref="ManagedFile.toBackupString()"/>
 * </ul>
 */

public class ManagedFile implements Serializable,Comparable<FilePathObject>, FilePathObject, SelectableFile {

	/**
	 * The link name plus these extensions give the encrypted, temporary, key and thumbnail file
	 * names inside the encryption root.
	 */
	public static final String EXT_ENC_FILE = ".ecmfl";
	public static final String EXT_TEMP_FILE = ".ecmtm";
	public static final String EXT_KEY_FILE = ".ecmbc";
	public static final String EXT_THUMB_FILE = ".ecmth";
	private static final int HASH_LIMIT = 1024 * 1024;

	/**
	 * A null projection makes the Android query return all columns.
	 */
	public static final String[] PROJECTION_ALL = null;
	public static final String[] PROJECTION_LIST = new String[] {
			ManagedFile._ID,		// 0
			ManagedFile.FILEPATH,
			ManagedFile.ENCRYPTION_ROOT,
			ManagedFile.DECRYPTION_ROOT,
			ManagedFile.MIMETYPE,
			ManagedFile.TITLE,		// 5
			ManagedFile.LINKNAME,
			ManagedFile.STATUS,
			ManagedFile.BYTE_SIZE,
			ManagedFile.STRING_SIZE,
			ManagedFile.MODIFIED_DATE,  // 10
			ManagedFile.ENCRYPTION_DATE,
			ManagedFile.HASH_ORIG
	};
	public static final String[] PROJECTION_KEY = new String[] {
			ManagedFile._ID,		// 0
			ManagedFile.FILEPATH,
			ManagedFile.ENCRYPTION_ROOT,
			ManagedFile.DECRYPTION_ROOT,
			ManagedFile.LINKNAME,		// 4
			ManagedFile.ENCALG,
			ManagedFile.ENCKEY    // 6
	};

	/**
	 * These indices must match the order of PROJECTION_LIST.
	 */
	public static final int PROJECTION_LIST_ID = 0;
	public static final int PROJECTION_LIST_FILEPATH = 1;
	public static final int PROJECTION_LIST_ENCRYPTION_ROOT = 2;
	public static final int PROJECTION_LIST_DECRYPTION_ROOT = 3;
	public static final int PROJECTION_LIST_MIMETYPE = 4;
	public static final int PROJECTION_LIST_TITLE = 5;
	public static final int PROJECTION_LIST_LINKNAME = 6;
	public static final int PROJECTION_LIST_STATUS = 7;
	public static final int PROJECTION_LIST_BYTE_SIZE = 8;
	public static final int PROJECTION_LIST_STRING_SIZE = 9;
	public static final int PROJECTION_LIST_MODIFIED_DATE = 10;
	public static final int PROJECTION_LIST_ENCRYPTION_DATE = 11;
	public static final int PROJECTION_LIST_HASH_ORIG = 12;

	/**
	 * These indices must match the order of PROJECTION_KEY.
	 */
	public static final int PROJECTION_KEY_ID = 0;
	public static final int PROJECTION_KEY_FILEPATH = 1;
	public static final int PROJECTION_KEY_ENCRYPTION_ROOT = 2;
	public static final int PROJECTION_KEY_DECRYPTION_ROOT = 3;
	public static final int PROJECTION_KEY_LINKNAME =4 ;
	public static final int PROJECTION_KEY_ENCALG = 5;
	public static final int PROJECTION_KEY_ENCKEY = 6;

	/**
	 * Groups rows by encryption root, then by path.
	 */
	public static final String SORT_ORDER_PATH = ManagedFile.ENCRYPTION_ROOT + " ASC, " + ManagedFile.FILEPATH + " ASC";
	public static final String SORT_ORDER_TITLE = ManagedFile.TITLE + " ASC";

	public static final String _ID = "_id";
	public static final String FILEPATH = "filePath";
	public static final String ENCRYPTION_ROOT = "encryptionRoot";
	public static final String DECRYPTION_ROOT = "decryptionRoot";
	public static final String LINKNAME = "linkName";
	public static final String ENCALG = "encAlg";
	public static final String ENCKEY = "encKey";
	public static final String MIMETYPE = "mimeType";
	public static final String TITLE = "title";
	public static final String STATUS = "status";
	public static final String BYTE_SIZE = "byteSize";
	public static final String STRING_SIZE = "stringSize";
	public static final String MODIFIED_DATE = "modifiedDate";
	public static final String ENCRYPTION_DATE = "encryptionDate";
	public static final String HASH_ORIG = "hashOrig";

	// Enum
	public static final String STATUS_NOT_YET_ENCRYPTED = "N";
	public static final String STATUS_ENCRYPTED = "E";

	// Backupstring
	static private final String BACKUP_SEP = "@|@";
	/**
	 * Character classes make "|" literal. Without them it would act as regex alternation. This
	 * must stay equivalent to BACKUP_SEP.
	 */
	static private final String BACKUP_SEP_REG = "[@][|][@]";  // Regex needs special characters to be escaped!

	protected long _id;
	protected String filePath;
	protected String encryptionRoot;
	protected String decryptionRoot;
	private String originalRoot; // if set, used instead of the decryption root for the accessible file path
	protected long modifiedDate;
	protected String mimeType;
	protected String title;
	private String linkName;
	protected long encryptionDate;
	protected String status;
	protected long byteSize;
	protected String stringSize;
	protected String hashOrig;
	private String encAlg;
	private byte[] encKey;

	/* computed fields */
	private String extension;
	private String linkFilePath;
	private long byteSizeEnc;
	private String stringSizeEnc;
	private boolean originalExists;
	private boolean encExists;
	private long actualModifiedDate;
	private long actualByteSize;
	private long decryptionDate; // last-modified-date after decryption
	private Boolean actualUnchanged;
	private Boolean isInNoMediaDirFlag;
	private boolean isSelected;
	private FileSystemInfo rootFileSystemInfo;


	protected ManagedFile (long _id) {
		this._id = _id;
	}

	/**
	 * Constructor used by caller to supply basic data about a file, which is not yet encrypted.
	 */
	public ManagedFile (FileInfo fileInfo, String title) {
		this.title = title;
		this.status = STATUS_NOT_YET_ENCRYPTED;
		this.byteSize = fileInfo.getByteSize();
		this.stringSize = fileInfo.getStringSize();
		this.modifiedDate = fileInfo.getModifiedDate();
		this.mimeType = fileInfo.getMimeType();
		if (fileInfo.isFolder()) {
			this.filePath = fileInfo.getFilePath();
			this.encryptionRoot = "";
			this.decryptionRoot = "";
		} else {
			this.filePath = fileInfo.getFilePathWithoutBase();
			FileSystemInfo fsi = fileInfo.getFileSystemInfo();
			this.encryptionRoot = fsi == null ? "" : fsi.getRoot();
			this.decryptionRoot = this.encryptionRoot;
		}
	}

	/**
	 * originalRoot is set to the file's own root, so getAccessibleFilePath points at the original
	 * location instead of the decryption root. An empty originalRoot still overrides, leaving
	 * filePath alone as the path.
	 */
	public ManagedFile (FileInfo fileInfo, String title,
	                    String existingEncryptionRoot, String existingDecryptionRoot)
	{
		this.title = title;
		this.status = STATUS_NOT_YET_ENCRYPTED;
		this.byteSize = fileInfo.getByteSize();
		this.stringSize = fileInfo.getStringSize();
		this.modifiedDate = fileInfo.getModifiedDate();
		this.mimeType = fileInfo.getMimeType();
		this.filePath = fileInfo.getFilePathWithoutBase();
		FileSystemInfo fsi = fileInfo.getFileSystemInfo();
		this.originalRoot = fsi == null ? "" : fsi.getRoot();
		this.encryptionRoot = existingEncryptionRoot;
		this.decryptionRoot = existingDecryptionRoot;
	}

	/**
	 * Constructor used, when retrieving data from DB-Cursor
	 */
	public ManagedFile(long _id, String filePath, String encryptionRoot, String decryptionRoot, String mimeType,
					   String title, String linkName, String status,
					   long modifiedDate, long byteSize, String stringSize,
					   long encryptionDate, String hashOrig) {
		this._id = _id;
		this.filePath = filePath;
		this.encryptionRoot = encryptionRoot;
		this.decryptionRoot = decryptionRoot;
		this.mimeType = mimeType;
		this.title = title;
		this.linkName = linkName;
		this.status = status;
		this.modifiedDate = modifiedDate;
		this.byteSize = byteSize;
		this.stringSize = stringSize;
		this.encryptionDate = encryptionDate;
		this.hashOrig = hashOrig;
	}

	/**
	 * Copy constructor
	 */
	public ManagedFile(ManagedFile other) {
		this.filePath = other.filePath;
		this.encryptionRoot = other.encryptionRoot;
		this.decryptionRoot = other.decryptionRoot;
		this.mimeType = other.mimeType;
		this.title = other.title;
		this.status = other.status;
		this.encAlg = other.encAlg;
		if (other.encKey != null) {
			this.encKey = new byte[other.encKey.length];
			System.arraycopy(other.encKey, 0, this.encKey, 0, other.encKey.length);
		}
		this.linkName = other.linkName;
		this.byteSize = other.byteSize;
		this.stringSize = other.stringSize;
		this.modifiedDate = other.modifiedDate;
		this.hashOrig = other.hashOrig;
		this.encryptionDate = other.encryptionDate;
	}

	/**
	 * Sets the basic attributes data into this object.
	 */
	public void set(String filePath, String encryptionRoot, String decryptionRoot, String mimeType, String title,
					   String linkName, String status,
					   long modifiedDate, long byteSize, String stringSize,
					   long encryptionDate, String hashOrig) {
		// Unlike the DB constructor, the roots here pass through fixLegacyPath.
		this.filePath = filePath;
		this.encryptionRoot = FileSystemInfo.fixLegacyPath(encryptionRoot);
		this.decryptionRoot = FileSystemInfo.fixLegacyPath(decryptionRoot);
		this.mimeType = mimeType;
		this.title = title;
		this.linkName = linkName;
		this.status = status;
		this.modifiedDate = modifiedDate;
		this.byteSize = byteSize;
		this.stringSize = stringSize;
		this.encryptionDate = encryptionDate;
		this.hashOrig = hashOrig;
	}

	/**
	 * Creates a ManagedFile from a backup made by toBackupString().
	 */
	public ManagedFile(String backupString) {
		String[] ss = splitBackupString(backupString);

		int ver = Integer.parseInt(ss[0]);
		String path = null;
		String encRoot = null;
		String decRoot = null;
		Log.d("encmanlite.UI", "BACKUP "+ver);

		encKey = Base64.decodeBase64(ss[1]);
		if(ver == 0) {
			// version 0 stores the full path, so the roots are looked up from it
			String fixedPath = FileSystemInfo.fixLegacyPath(ss[2]);
			path = FileIoHandling.stripBase(ss[2],true);
			FileSystemInfo fsi = FileIoHandling.getSdBase(fixedPath);
			if(fsi != null) {
				encRoot = fsi.getMyEncryptionDirInThisFileSystem();
				decRoot = fsi.getMyDecryptionDirInThisFileSystem();
			} else {
				// Use defaults... :-(
				encRoot = FileSystemInfo.DEFAULT_FS_FOR_ENC.getMyEncryptionDirInThisFileSystem();
				decRoot = FileSystemInfo.DEFAULT_FS_FOR_DEC.getMyDecryptionDirInThisFileSystem();
			}
		} else if( ver == 1) {
			path = ss[2];
			String fullPath =ss[13] + path;
			FileSystemInfo fsi = FileIoHandling.getSdBase(fullPath);

			if(fsi != null) {
				encRoot = fsi.getMyEncryptionDirInThisFileSystem();
				decRoot = fsi.getMyDecryptionDirInThisFileSystem();
			} else {
				// Use defaults... :-(
				encRoot = FileSystemInfo.DEFAULT_FS_FOR_ENC.getMyEncryptionDirInThisFileSystem();
				decRoot = FileSystemInfo.DEFAULT_FS_FOR_DEC.getMyDecryptionDirInThisFileSystem();
			}
		} else {
			path = ss[2];

			// ss[14] contains the decryption root
			String fullPath = ss[14]+path;
			FileSystemInfo fsi = FileIoHandling.getSdBase(fullPath);

			if(fsi != null) {
				decRoot = fsi.getMyDecryptionDirInThisFileSystem();
			} else {
				// Use defaults... :-(
				decRoot = FileSystemInfo.DEFAULT_FS_FOR_DEC.getMyDecryptionDirInThisFileSystem();
			}

			// ss[13] contains the encryption root
			String encRootPath =ss[13] + "/";
			FileSystemInfo fsi2 = FileIoHandling.getSdBase(encRootPath);

			if(fsi2 != null) {
				encRoot = fsi2.getMyEncryptionDirInThisFileSystem();
			} else {
				// Use defaults... :-(
				encRoot = FileSystemInfo.DEFAULT_FS_FOR_ENC.getMyEncryptionDirInThisFileSystem();
			}
		}
		Log.d("encmanlite.UI", "BACKUP "+ver+" "+path+" "+encRoot+" "+decRoot);

		filePath = path;
		encryptionRoot = encRoot;
		decryptionRoot = decRoot;

		mimeType=ss[3];
		title=ss[4];
		status=ss[5];
		encAlg=ss[6];
		linkName=ss[7];
		byteSize=Long.parseLong(ss[8]);
		stringSize=ss[9];
		modifiedDate=Long.parseLong(ss[10]);
		hashOrig=ss[11];
		encryptionDate = Long.parseLong(ss[12]);
	}

	/**
	 * BACKUP
	 */
	public String toBackupString() {
		StringBuilder sb = new StringBuilder();
		sb.append("2")
				.append(BACKUP_SEP).append(Base64.encodeBase64StringPlain(encKey))
				.append(BACKUP_SEP).append(getFilePath())
				.append(BACKUP_SEP).append(mimeType)
				.append(BACKUP_SEP).append(title!=null ? title : "")
				.append(BACKUP_SEP).append(status)
				.append(BACKUP_SEP).append(encAlg!=null ? encAlg : "")
				.append(BACKUP_SEP).append(linkName!=null ? linkName : "")
				.append(BACKUP_SEP).append(Long.toString(byteSize))
				.append(BACKUP_SEP).append(stringSize)
				.append(BACKUP_SEP).append(Long.toString(modifiedDate))
				.append(BACKUP_SEP).append(hashOrig!=null ? hashOrig.trim() : "")
				.append(BACKUP_SEP).append(Long.toString(encryptionDate))
				.append(BACKUP_SEP)
				.append(getEncryptionRoot())
				.append(BACKUP_SEP)
				.append(getDecryptionRoot())
				.append(BACKUP_SEP);

		return sb.toString();
	}

	/**
	 * BACKUP
	 */
	public static String[] splitBackupString(String backupString) {
		return backupString.split(BACKUP_SEP_REG);
	}

	static public String extractRootFromBackupString(String backupString) {
		String[] parts = splitBackupString(backupString);
		String root = null;

		// A root is the last field: index 13 of a 14-part version-1 string, index 14 (the
		// decryption root) of a 15-part string written by toBackupString.
		if(parts.length == 14 || parts.length == 15) {
			root = FileSystemInfo.fixLegacyPath(parts[parts.length - 1]);
		}

		return root;
	}

	/**
	 * Returns false and changes nothing when the accessible path does not start with oldRoot.
	 * Example: oldRoot "/mnt/a", accessible path "/mnt/a/x/y.jpg", new root "/mnt/b" gives
	 * decryption root "/mnt/b" and filePath "/x/y.jpg".
	 */
	public boolean switchRoot(String oldRoot, FileSystemInfo newRoot) {
		boolean switched = false;

		String oldPath = getAccessibleFilePath(); // full, prefixed path.
		if(!oldPath.startsWith(oldRoot)) {
			Log.w("encmanlite.UI", "ManageFile.switchRoot: \""+oldPath+"\" does not start with \""+oldRoot+"\"");
		} else {
			rootFileSystemInfo = newRoot;

			// replace @oldRoot@ part
			int lev = oldRoot.length();
			decryptionRoot = newRoot.getRoot();
			filePath = oldPath.substring(lev);
			// The cached link path must be cleared before checkActualAttributes, which reads it
			// through getLinkFilePath; otherwise encExists would reflect the old location.
			getLinkFilePathFresh(); // Find out again about new path.
			checkActualAttributes();
			switched = true;
		}

		return switched;
	}
	/* Standard Getters */

	public Object getId() {
		return _id;
	}

	public long get_Id() {
		return _id;
	}

	/* **************************************************************************************** */

	public boolean isFolder() {
		return false;
	}

	/* **************************************************************************************** */

	public FileInfo getFileInfo() {
		return new FileInfo(getAccessibleFile());
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Get accessible file path of decrypted file.
	 */
	public String getAccessibleFilePath() {
		String path;

		if(originalRoot != null) {
			// if originalRoot is filled, it is used as root
			path = originalRoot + getFilePath();
		} else {
			// if not, the decryption root is used
			path= getDecryptionRoot() + getFilePath();
		}
		return path;
	}

	/**
	 * Get accessible file of decrypted file.
	 */
	public File getAccessibleFile() {
		return new File(getAccessibleFilePath());
	}

	/**
	 * Extract directory name from file path
	 */
	public String getDirName() {
		return FileIoHandling.getDirName(filePath);
	}

	/**
	 * Extract file name from file path
	 */
	public String getFileName() {
		return FileIoHandling.getFileName(filePath);
	}

	public Uri getUri() {
		return Uri.parse("file://"+getAccessibleFilePath());
	}

	/**
	 * Get the directory where the encrypted files are stored.
	 */
	public String getEncryptionRoot() {
		return encryptionRoot;
	}

	/**
	 * Get the root where the decrypted file is stored.
	 */
	public String getDecryptionRoot() {
		return decryptionRoot;
	}

	public String getOriginalRoot() {
		return originalRoot;
	}

	public void setOriginalRoot(String originalRoot) {
		this.originalRoot = originalRoot;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getTitle() {
		return title;
	}

	public String getStatus() {
		return status;
	}

	public long getModifiedDate() {
		return modifiedDate;
	}

	public String getHashOrig() {
		return hashOrig;
	}

	/**
	 * Update hash of decrypted file.
	 */
	public void setHashOrig(String hashOrig) {
		this.hashOrig = hashOrig;
	}

	public long getEncryptionDate() {
		return encryptionDate;
	}

	public void setEncryptionDate(long encryptionDate) {
		this.encryptionDate = encryptionDate;
	}

	public String getEncAlg() {
		return encAlg;
	}

	public void setEncAlg(String encAlg) {
		this.encAlg = encAlg;
	}

	public byte[] getEncKey() {
		return encKey;
	}

	public void setEncKey(byte[] encKey) {
		this.encKey = encKey;
	}

	public boolean isEncrypted() {
		return STATUS_ENCRYPTED.equals(status);
	}

	public long getByteSize() {
		return byteSize;
	}

	public String getStringSize() {
		return stringSize;
	}

	public String getLinkName() {
		return linkName;
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	public String getLinkFileName() {
		return linkName == null ? null : linkName + EXT_ENC_FILE;
	}

	public String getLinkTempFileName() {
		return linkName == null ? null : linkName + EXT_TEMP_FILE;
	}

	/**
	 * Null when no algorithm is known.
	 */
	public CipherParam getCipherParam() {
		return this.getEncAlg() != null ? CipherParam.getInstance(this.getEncAlg()) : null;
	}

	public String getKeyFileName() {
		return linkName == null ? null : linkName + EXT_KEY_FILE;
	}

	public String getThumbFileName() {
		return linkName == null ? null : linkName + EXT_THUMB_FILE;
	}

	/**
	 * Get full path of link file name (the encrypted file).
	 * Uses the root where it was encrypted => getEncryptionRoot()
	 */
	public String getLinkFilePath() {
		if(linkFilePath == null)
			checkActualLinkFileAttributes(); // sets linkFilePath
		return linkFilePath;
	}

	/**
	 * Get full path of link file name (the encrypted file).
	 * Uses the root where it was encrypted => getEncryptionRoot()
	 * This instance method guarantees that a fresh path evaluation is forced.
	 */
	public String getLinkFilePathFresh() {
		linkFilePath = null;
		checkActualLinkFileAttributes(); // sets linkFilePath
		return linkFilePath;
	}

	/**
	 * Looks up the first usable root, whose encryption directory contains the link file.
	 * @return the root or null, if none was found.
	 */
	public String getLinkFilePathLookupRoot() {
		String locatedPath = null;
		if(linkName != null) {
			List<FileSystemInfo> usableRootInfos = FileIoHandling.getUsableRootInfos();
			for (FileSystemInfo fsi : usableRootInfos) {
				File f = new File(fsi.getMyEncryptionDirFileInThisFileSystem(), getLinkFileName());
				if (f.exists()) {
					locatedPath = fsi.getRoot();
					break;
				}
			}
		}
		return locatedPath;
	}

	/**
	 * Get full path of key file name
	 */
	public String getKeyFilePath() {
		String kfp = null;
		if(linkName != null) {
			String mySdBase = getEncryptionRoot();
			if(mySdBase != null)
				kfp = mySdBase + File.separator + getKeyFileName();
		}
		return kfp;
	}

	/**
	 * Get full path of encrypted thumbnail file name
	 */
	public String getThumbFilePath() {
		String ret = null;
		if(linkName != null) {
			String mySdBase = getEncryptionRoot();
			if(mySdBase != null)
				ret = mySdBase + File.separator +  getThumbFileName();
		}
		return ret;
	}

	/**
	 * Checks if the original file has changed.
	 */
	public boolean isActualUnchanged() {
		checkActualAttributes(); // Do check files
		return actualUnchanged;
	}

	/**
	 * Checks if the key file needs an update.
	 */
	public boolean keyFileNeedsUpdate() {
		checkActualAttributes(); // Do check files
		File keyFile = new File(getKeyFilePath());
		return !keyFile.exists() || keyFile.lastModified() < modifiedDate;
	}

	/**
	 * Get actual byte size of encrypted link file.
	 */
	public long getByteSizeEnc() {
		if(linkFilePath == null)
			checkActualLinkFileAttributes(); // Do check files
		return byteSizeEnc;
	}

	/**
	 * Get actual string size of encrypted link file.
	 */
	public String getStringSizeEnc() {
		if(linkFilePath == null)
			checkActualLinkFileAttributes(); // Do check files
		return stringSizeEnc;
	}

	/**
	 * Get actual byte size of original decrypted file.
	 */
	public long getActualByteSize() {
		if(actualUnchanged == null)
			checkActualAttributes(); // Do check files
		return actualByteSize;
	}

	/**
	 * Get actual string size of original decrypted file.
	 */
	public String getActualStringSize() {
		if(actualUnchanged == null)
			checkActualAttributes(); // Do check files
		return TextUtil.sizeToString(actualByteSize);
	}

	/**
	 * Get actual modification date of original decrypted file.
	 */
	public long getActualModifiedDate() {
		if(actualUnchanged == null)
			checkActualAttributes(); // Do check files
		return actualModifiedDate;
	}

	/**
	 * Checks, if the original decrypted file exists.
	 */
	public boolean decryptedFileExists() {
		if(actualUnchanged == null)
			checkActualAttributes(); // Do check files
		return originalExists;
	}

	/**
	 * Checks, if the file is in status "E" and an decrypted file exists.
	 */
	public boolean isDecrypted() {
		return STATUS_ENCRYPTED.equals(status) && decryptedFileExists();
	}

	/**
	 * Checks, if the encrypted link file exists.
	 */
	public boolean encExists() {
		// Without a link name the answer is false, without touching the disk.
		if(linkName == null) {
			encExists = false;
		} else {
			if(actualUnchanged == null)
				checkActualAttributes(); // Do check files
		}
		return encExists;
	}

	/**
	 * Checks if the key file for the file exists.
	 */
	public boolean backupExists() {
		boolean backupExists = false;
		String keyFilePath = null;
		if(linkName != null && (keyFilePath=getKeyFilePath()) != null)
			backupExists = new File(keyFilePath).exists();
		return backupExists;
	}

	/**
	 * Checks if the encrypted thumbnail file exists.
	 */
	public boolean encryptedThumbnailFileExists() {
		boolean thumbExists = false;
		String thumbFilePath = null;
		if(linkName != null && (thumbFilePath=getThumbFilePath()) !=null)
			thumbExists = new File(thumbFilePath).exists();
		return thumbExists;
	}

	/**
	 * Calculated
	 */
	public String getExtension() {
		if (extension == null)
			extension = FileIoHandling.getFileExtension(filePath);
		return extension;
	}

	/**
	 * Calculated
	 */
	public boolean isImage() {
		return mimeType != null && mimeType.startsWith("image/");
	}

	/**
	 * Calculated
	 */
	public boolean isVideo() {
		return mimeType != null && mimeType.startsWith("video/");
	}

	/**
	 * Calculated
	 */
	public boolean isMedia() {
		return isImage() || isVideo();
	}

	/**
	 * Is the file inside a directory, which is tagged with a ".nomedia" file?
	 */
	public boolean isInNoMediaDir() {
		if (isInNoMediaDirFlag == null) {
			isInNoMediaDirFlag = new Boolean(FolderInfo.getNoMediaFile(getAccessibleFile().getParentFile()) != null);
		}
		return isInNoMediaDirFlag;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * Get a bitmap for media files (isImage(), isVideo()), if the decrypted file
	 * or an encrypted thumbnail exists.
	 * @return null, if there is no thumbnail available!
	 */
	public Bitmap getBitmapIfMediaFile(Context context) {
		Bitmap bitmap = null;
		if(decryptedFileExists()) {
			if (isImage()) {
				bitmap = ImageHelper.getThumbnailBitmapForImage(context, getAccessibleFilePath());
			} else if (isVideo()) {
				bitmap = ImageHelper.getThumbnailBitmapForVideo(context, getAccessibleFilePath());
			}
		} else if(encryptedThumbnailFileExists()) {
			ResultAndInfo<byte[]> r;

			if(this.getEncAlg()==null || this.getEncKey()==null)
				EncMan.getInstance().db.fetchManagedFileKeyData(this, true);

			r = FileIoHandling.restoreEncrypted(getThumbFilePath(), getCipherParam(), getEncKey());
			if(r.isOK() && r.getValue() != null) {
				byte[] bm = r.getValue();
				bitmap = ImageHelper.byteArrayToBitmap(bm);
			}
		}
		return bitmap;
	}

	/* **************************************************************************************** */

	public int compareTo(FilePathObject other) {
		int ret = -1;
		if (other != null) {
			if (this.isFolder()) {
				if (other.isFolder())
					ret = this.getFilePath().toLowerCase().compareTo(other.getFilePath().toLowerCase());
			} else {
				ret = other.isFolder() ? 1 : filePath.toLowerCase().compareTo(other.getFilePath().toLowerCase());
			}
		}
		return ret;
	}

	/* **************************************************************************************** */

	/**
	 * Remembers the last-modified date of the decrypted file and restores its original modification date.
	 */
	public void finalizeDecryption() {
		File origFile = getAccessibleFile();
		decryptionDate = origFile.lastModified();
		if (decryptionDate == 0) {
			decryptionDate = new Date().getTime(); // Hack if lastModified is not implemented
		}
		if (modifiedDate > 0) {
			origFile.setLastModified(modifiedDate);
			if (origFile.lastModified() != modifiedDate) {
				Log.w("encmanlite.UI", "File.setLastModified failed for \"" + getAccessibleFilePath() + "\"!");
			}
		}
	}

	/**
	 * Reads the actual attributes of the decrypted file and checks, whether it was changed.
	 */
	public void checkActualAttributes() {
		File origFile = getAccessibleFile();
		if(origFile.exists()) {
			originalExists = true;
			actualModifiedDate = origFile.lastModified();
			actualByteSize = origFile.length();
			// decryptionDate is set only by finalizeDecryption on this instance. Objects built
			// from the DB, a backup or the copy constructor start at 0, so this date test is
			// skipped for them.
			if(decryptionDate > 0 && actualModifiedDate > decryptionDate) {
				// modified after decryption
				actualUnchanged = Boolean.valueOf(false);
			} else if( actualByteSize != byteSize ) {
				// size changed
				actualUnchanged = Boolean.valueOf(false);
			} else if( hashOrig != null && byteSize < HASH_LIMIT ) {
				// hash is only compared for small files
				String hashActual = Base64.encodeBase64StringPlain(FileIoHandling.computeHash(origFile.getAbsolutePath()));
				// hashOrig is trimmed before comparing, matching the trim in toBackupString.
				if(hashOrig.trim().equals(hashActual))
					actualUnchanged = Boolean.valueOf(true);
				else
					actualUnchanged = Boolean.valueOf(false); // Hash change detected file changed.
			} else
				actualUnchanged = Boolean.valueOf(true);
		} else {
			originalExists = false;
			actualModifiedDate = 0;
			actualUnchanged = Boolean.valueOf(true);
		}
		String linkFilePath = getLinkFilePath();
		// encExists is only updated when a link path exists; otherwise it keeps its previous
		// value.
		if(linkFilePath != null) {
			File encFile = new File(linkFilePath);
			encExists = encFile.exists();
		}
	}

	public void checkActualLinkFileAttributes() {
		if (linkName == null)
			linkFilePath = null;
		else {
			String encRoot = getEncryptionRoot();
			if(encRoot == null)
				linkFilePath = null;
			else {
				File encFile = new File(encRoot, getLinkFileName());
				linkFilePath = encFile.getAbsolutePath();
				encExists = encFile.exists();
				byteSizeEnc = encFile.length();
				stringSizeEnc = TextUtil.sizeToString(byteSizeEnc);
			}
		}
	}

	/**
	 * Copy actually found attributes to evaluated attributes.
	 */
	public void passActualAttributes() {
		modifiedDate = actualModifiedDate;
		byteSize = actualByteSize;
		stringSize = TextUtil.sizeToString(byteSize);
	}

	public String toString() {
		return "ManagedFile(" + _id + ", " + filePath + ", " + status + ")";
	}

	/**
	 * Consistent with equals, since equal objects share filePath. Both methods require a non-null
	 * filePath, and equals also a non-null encryptionRoot.
	 */
	public int hashCode() {
		return filePath.hashCode();
	} // not really unique

	public boolean equals(Object fenc) {
		boolean equals = false;
		if (fenc != null) {
			if (fenc == this)
				equals = true;
			else if (fenc instanceof ManagedFile) {
				equals = filePath.equals(((ManagedFile) fenc).filePath) && encryptionRoot.equals(((ManagedFile) fenc).encryptionRoot);
			}
		}
		return equals;
	}

	/**
	 * Split a full path in 3 pieces: <br/>
	 * + filePath<br/>
	 * + encryptionRoot<br/>
	 * + decryptionRoot<br/>
	 * @param fullPath a full path
	 */
	static public String[] split(String fullPath) {
		String		decryptionRoot;
		String		encryptionRoot;
		String		filePath;
		int         index;
		FileSystemInfo fsiOfEncryption = null;

		filePath = FileIoHandling.stripBase(fullPath, true);
		if (filePath.equals(fullPath)) {
			// No known base found => take the root from the path itself
			if (fullPath.startsWith("/storage/emulated/")) {
				index = fullPath.indexOf('/', "/storage/emulated".length());
				index = fullPath.indexOf('/', index + 1);
				if (index > 0) {
					fsiOfEncryption = new FileSystemInfo(fullPath.substring(0, index));
					filePath = fullPath.substring(index);
				}
			} else {
				index = fullPath.indexOf('/', 1); // Skip leading separator
				if (index > 0) {
					index = fullPath.indexOf('/', index + 1);
					if (index > 0) {
						fsiOfEncryption = new FileSystemInfo(fullPath.substring(0, index));
						filePath = fullPath.substring(index);
					}
				}
			}
		} else {
			fsiOfEncryption = FileIoHandling.getSdBase(fullPath, true);
			if(fsiOfEncryption == null) {
				filePath = fullPath;
			}
		}
		if(fsiOfEncryption != null) {
			// The encryption root comes from getOldEncryptionDirInThisFileSystem here, unlike the
			// getMy... variants used by the backup constructor.
			encryptionRoot = fsiOfEncryption.getOldEncryptionDirInThisFileSystem();
			decryptionRoot = fsiOfEncryption.getMyDecryptionDirInThisFileSystem();
		} else {
			filePath = fullPath;
			encryptionRoot = "";
			decryptionRoot = "";
		}
		return new String[] { filePath, encryptionRoot, decryptionRoot };
	}
}
