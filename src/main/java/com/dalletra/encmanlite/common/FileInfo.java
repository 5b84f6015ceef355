/*
 * Describes one file as a Serializable value; isFolder is always false. The constructors capture
 * the canonical path, the MIME type guessed from the extension, the byte size, the modification
 * time and a managed flag. Other properties are computed on first request and cached in nullable
 * fields: display size, hash, extension, the can-be-managed and can-be-deleted flags, no-media
 * status and the path without its base. The path serves as the selection id. compareTo orders
 * folders before files and otherwise sorts by case-insensitive path. wasChanged compares the
 * stored modification time with the file on disk.
 */
package com.dalletra.encmanlite.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dalletra.encmanlite.EncMan;
import com.dalletra.encmanlite.crypto.Base64;
import com.dalletra.encmanlite.persistence.DiskScanner;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;
import com.dalletra.encmanlite.persistence.ImageHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Class for defining all required properties of a "file" (not folder).
 */
public class FileInfo
    implements Serializable, Comparable<FilePathObject>, FilePathObject, SelectableFile
{
    /**
     * Set by setFilePath from the canonical path passed through FileSystemInfo.fixLegacyPath; it
     * is used as the id, for sorting and for every lazy lookup.
     */
    String   			filePath;
    String              filePathWithoutBase;
    /**
     * Set from isExcluded in the first constructor, supplied by the caller in the second, and
     * refreshed by isManagedCheck.
     */
    boolean				managed;            // managed by this application
    String				mimeType;
    /**
     * stringSize, hash and extension stay null until first requested, then the cached value is
     * returned.
     */
    String				stringSize;
    long				byteSize;
    long				modifiedDate;
    String				hash;
    boolean             selected;
    /**
     * Boolean wrappers let null mean "not yet computed"; the first getter call fills the value and
     * later calls reuse it.
     */
    Boolean             canBeManaged;
    Boolean				canBeDeleted;
    String              extension;
    Boolean             isInNoMediaDirFlag;

    /**
     * Asks the application through isExcluded whether this path is already managed, which requires
     * EncMan.getInstance() to be available.
     */
    public FileInfo(File file)
    {
        setFilePath (file);
        mimeType = getMimeType(filePath);
        byteSize = file.length();
        modifiedDate = file.lastModified();
        managed  = isExcluded(file);
    }

    /**
     * Lets the caller supply the managed flag and so skip the application lookup.
     */
    public FileInfo(File file, boolean isExcluded)
    {
        setFilePath (file);
        mimeType = getMimeType(filePath);
        byteSize = file.length();
        modifiedDate = file.lastModified();
        managed  = isExcluded;
    }

    /**
     * Implementation of the SelectableFile interface.
     * @param yes  Select or unselect this file.
     */
    @Override
    public void setSelected(boolean yes)
    {
        selected = yes;
    }

    /**
     * Implementation of the SelectableFile interface.
     * @return Return the selected state.
     */
    @Override
    public boolean isSelected()
    {
        return selected;
    }

    /**
     * Implementation of the SelectableFile interface.
     * @return Return the file path as the unique id.
     */
    @Override
    public Object getId()
    {
        return filePath;
    }

    /**
     * The canonical path resolves symlinks and . or .. segments; if resolving throws IOException,
     * the absolute path is used instead so that construction still succeeds.
     */
    private void setFilePath(File file)
    {
        try
        {
            filePath = FileSystemInfo.fixLegacyPath(file.getCanonicalPath());
        }
        catch (IOException ioe)
        {
            Log.e("encmanlite.UI", "Cannot get canonical path of " + file, ioe);
            filePath = file.getAbsolutePath();
        }
    }

    /**
     * Strips the storage base from the absolute path and asks the application whether that
     * relative path is already managed; a true result is what the constructor stores in managed.
     */
    public static boolean isExcluded(File file)
	{
		String checkPath = FileIoHandling.stripBase(file.getAbsolutePath(), false);
		return EncMan.getInstance().isAlreadyManaged(checkPath);
	}
    
    /**
     * Builds a FolderInfo for the containing directory and runs DiskScanner.scanFolder on it only
     * when scanFolder is true.
     */
    public FolderInfo getParent(boolean scanFolder)
    {
        File parentFile = getFile().getParentFile();
        FolderInfo ret  = new FolderInfo(parentFile);
        if (scanFolder)
            DiskScanner.scanFolder(ret);
        return ret;
    }

    /**
     * Implementation of the FilePathObject interface.
     * @return Returns always false, because a FileInfo is always a file.
     */
    @Override
    public boolean isFolder()
    {
        return false;
    }

    /**
     * Computed once: true only when a storage base is found for the path and it is marked used;
     * later calls return the cached value.
     */
    public boolean isCanBeManaged()
    {
        if (canBeManaged == null)
        {
            FileSystemInfo base = FileIoHandling.getSdBase(filePath);
            canBeManaged        = base != null && base.isUsed();
        }
        return canBeManaged;
    }

    public boolean isManaged()
    {
        return managed;
    }

    /**
     * Unlike isManaged, this queries the application again and overwrites the stored flag.
     */
    public boolean isManagedCheck()
    {
        managed  = isExcluded(getFile());
        return managed;
    }

    /**
     * Computed once: true only when a storage base is found and it reports write access.
     */
    public boolean isCanBeDeleted()
    {
        if (canBeDeleted == null)
        {
            FileSystemInfo base = FileIoHandling.getSdBase(filePath);
            canBeDeleted        = base != null && base.isCanWrite();
        }
        return canBeDeleted;
    }

    /**
     * A null argument yields -1, so this object sorts before it. Since isFolder returns false
     * here, files sort after folders and among themselves by lowercase path, e.g. "/a/B.txt"
     * before "/a/c.txt".
     */
    public int compareTo(FilePathObject o)
    {
        if (o == null)
            return -1;
        if (isFolder())
        {
            if (o.isFolder())
                return filePath.toLowerCase().compareTo(o.getFilePath().toLowerCase());
            else
                // Directories are before all files
                return -1;
        }
        else
        {
            if (o.isFolder())
                // Files are after all directories
                return 1;
            else
                return filePath.toLowerCase().compareTo(o.getFilePath().toLowerCase());
        }
    }

    /**
     * Implementation of the FilePathObject interface.
     * @return Returns the absolute path.
     */
    @Override
    public String getFilePath() {
        return filePath;
    }

    /**
     * Returns a new File on each call, built from the stored path.
     */
    public File getFile()
    {
        return new File(filePath);
    }

    public String getTitle()
    {
        return getFilePathWithoutBase();
    }

    public String getFilePathWithoutBase()
    {
        if (filePathWithoutBase == null)
            filePathWithoutBase = FileIoHandling.stripBase(filePath, false);
        return filePathWithoutBase;
    }

    /**
     * getBase and getFileSystemInfo both look up the storage base from the path on every call,
     * with no caching.
     */
    public FileSystemInfo getBase()
    {
        return FileIoHandling.getSdBase(filePath);
    }
    
    public FileSystemInfo getFileSystemInfo()
    {
    	return FileIoHandling.getSdBase(filePath);
    }

    /**
     * Compares by reference: true only when both lookups return the same FileSystemInfo object; a
     * null from either side gives false.
     */
    public boolean hasSameFileSystem(FileInfo compareFile)
    {
    	boolean same = false;
    	FileSystemInfo fileSystemInfo1 = getFileSystemInfo();
    	if (fileSystemInfo1 != null)
    	{
    		FileSystemInfo fileSystemInfo2 = compareFile.getFileSystemInfo();
    		if (fileSystemInfo2 != null)
    		{
    			if (fileSystemInfo1 == fileSystemInfo2)
    				same = true;
    		}
    	}
    	return same;
    }

    public String getFileName()
    {
        return FileIoHandling.getFileName(filePath);
    }

    public String getMimeType()
	{
		return mimeType;
	}
	
    public long getByteSize()
	{
		return byteSize;
	}
	
    /**
     * Formatted from byteSize on first call and cached from then on.
     */
    public String getStringSize()
	{
	    if (stringSize == null)
	        stringSize = TextUtil.sizeToString(byteSize);
		return stringSize;
	}

	public long getModifiedDate()
	{
		return modifiedDate;
	}

	/**
	 * Synchronized so concurrent callers compute the hash only once; the bytes from
	 * FileIoHandling.computeHash are Base64-encoded and cached, so later edits to the file do not
	 * change the result.
	 */
	public synchronized String getHash()
	{
		if (hash == null)
			hash = Base64.encodeBase64StringPlain(FileIoHandling.computeHash(filePath));
		return hash;
	}

    public String getExtension()
    {
        if (extension == null)
            extension = FileIoHandling.getFileExtension(filePath);
        return extension;
    }

    public boolean exists()
	{
		return new File(filePath).exists();
	}

    /**
     * Returns "RW", "R", "W" or an empty string, based on the current read and write checks.
     */
    public String getAccessRights()
    {
        File f = new File(filePath);
        StringBuilder ret = new StringBuilder();
        if (f.canRead())
            ret.append("R");
        if (f.canWrite())
            ret.append("W");
        return ret.toString();
    }

	/**
	 * True if the file is gone or its modification time differs from the one captured at
	 * construction.
	 */
	public boolean wasChanged()
	{
		File file = new File(filePath);
		return !file.exists() || file.lastModified() != modifiedDate;
	}

	@Override
	public boolean isImage()
	{
		return mimeType != null && mimeType.startsWith("image/");
	}
	public boolean isVideo()
	{
		return mimeType != null && mimeType.startsWith("video/");
	}
	public boolean isMedia()
	{
		return isImage() || isVideo();
	}

    /**
     * Cached on first call: true when FolderInfo finds a no-media file in the parent directory.
     */
    public boolean isInNoMediaDir()
    {
        if (isInNoMediaDirFlag == null)
            isInNoMediaDirFlag = new Boolean(FolderInfo.getNoMediaFile(new File(filePath).getParentFile()) != null);
        return isInNoMediaDirFlag;
    }

    /**
     * Returns null for anything that is neither an image nor a video.
     */
    public Bitmap getBitmapIfMediaFile(Context ctx)
    {
        Bitmap bitmap = null;
        if (isImage())
            bitmap = ImageHelper.getThumbnailBitmapForImage(ctx, filePath);
        else if (isVideo())
            bitmap = ImageHelper.getThumbnailBitmapForVideo(ctx, filePath);
        return bitmap;
    }

    public String toString()
    {
        return "FileInfo(" + getFilePath() + ")";
    }

    /**
     * Fallback entries, consulted only when the platform MimeTypeMap has no type for an extension.
     */
    private static HashMap<String, String> ExtraMimeTypes = new HashMap<String, String>();
    static
    {
        ExtraMimeTypes.put("flv", "video/x-flv");
    }

	// Guess MIME type (simple way using file extension).
	public static String getMimeType(String filePath)
	{
		// An empty extension yields null without any lookup; for the extension flv the platform
		// map is tried first, and if it returns null the result is "video/x-flv".
		String ext       = FileIoHandling.getFileExtension(filePath);
		String retval = null;
		if (ext.length() > 0)
		{
			retval = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (retval == null)
                retval = ExtraMimeTypes.get(ext);
		}
		return retval;
	}
}
