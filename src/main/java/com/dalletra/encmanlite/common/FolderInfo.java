/*
 * Models one directory as a node in a lazily scanned tree. The child list stays null until setAll
 * fills it, and add needs a list that is already set. Both keep the file and folder counts, the
 * total byte size and the scan time in step with the list. The recursive walks pass each subfolder
 * to DiskScanner.scanFolder as they descend, and the two list walkers stop after 32 nested levels.
 * The formatted size and the two .nomedia flags are cached in fields until a method here resets
 * them to null. The .nomedia helpers look for that marker in this folder and every ancestor, and
 * getIcon uses the result.
 */
package com.dalletra.encmanlite.common;

import com.dalletra.encmanlite.R;
import com.dalletra.encmanlite.persistence.DiskScanner;
import com.dalletra.encmanlite.persistence.FileIoHandling;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Contains data about an file and its relations (parent, childs). */
public class FolderInfo extends FileInfo
{
    public static final String NO_MEDIA_FILE = ".nomedia";
    /**
     * Shared by all instances and returned as is, not copied, by getFilesOnly and
     * getRecursiveFiles for an unscanned folder.
     */
    public static final List<FileInfo> EMPTY_LIST = new ArrayList<FileInfo>(0);
    
    /**
     * Time in milliseconds of the last add or setAll, and 0 until then. Before the first scan,
     * wasChanged therefore reports any folder with a positive modified time as changed.
     */
    long lastScanned;
    /**
     * Null means not yet computed. needsNoMediaFile fills it once from the direct children, and
     * nothing here clears it again.
     */
    Boolean needsNoMedia;
    /**
     * Null means not yet looked up. It is true also when the marker sits only in an ancestor
     * folder, because getNoMediaFile walks upward.
     */
    Boolean hasNoMedia;
    /**
     * Cached text form of totalByteSize. It is cleared whenever the list changes and rebuilt by
     * getStringSize.
     */
    String totalStringSize;
    
    /**
     * Null until the folder is scanned. Several methods read null as not scanned and then scan, or
     * return an empty result.
     */
    List<FileInfo> files = null;
    int numFiles = 0;
    int numFolders = 0;
    /**
     * Sum of getByteSize over the direct children. For a child folder this is its total at the
     * time it was added, which is 0 if that folder had not been scanned yet.
     */
    long totalByteSize = 0;
    boolean hidden;

    public FolderInfo (File file)
    {
        super(file);
        // Names that start with a dot, such as .thumbnails, count as hidden.
        hidden = file.getName().startsWith(".");
    }

    public void add (FileInfo node)
    {
        // files must already be non-null, for example after setAll. On a fresh instance this line
        // throws NullPointerException.
        files.add(node);
        totalByteSize += node.getByteSize();
        // Drops the cached size text so that getStringSize formats the new total.
        totalStringSize = null;
        if (node.isFolder())
            numFolders++;
        else
            numFiles++;
        lastScanned = System.currentTimeMillis();
    }
    
    public void setAll (List<FileInfo> fileList)
    {
        // Keeps a reference to the caller's list rather than a copy. The counts below are computed
        // once from its current contents.
        this.files = fileList;
        this.numFiles = this.numFolders = 0;
        this.totalByteSize = 0;
        this.totalStringSize = null;
        for (FileInfo node : files) {
            this.totalByteSize += node.getByteSize();
            if (node.isFolder())
                numFolders++;
            else
                numFiles++;
        }
        this.lastScanned = System.currentTimeMillis();
    }
    
    public boolean hasNoFiles (boolean forceRescan)
    {
        // Scans when forced or when never scanned. The flag is passed down, so a forced call also
        // rescans every subfolder it visits.
        if (forceRescan || files == null) {
            DiskScanner.scanFolder(this);
        }
        // Any direct file gives the answer at once, without descending into subfolders.
        if (numFiles > 0)
            return false;
        
        for (FileInfo node : files) {
            if (node.isFolder()) {
                if (!((FolderInfo) node).hasNoFiles(forceRescan))
                    return false;
            }
        }
        
        return true;
    }

    public boolean isChildOf (FolderInfo parent)
    {
        // Appending the separator to both paths keeps /a/bc from matching /a/b. A folder also
        // counts as a child of itself, since /a/b/ starts with /a/b/.
        return (this.getFilePath() + File.separator).startsWith(parent.getFilePath() + File.separator);
    }
    
    @Override
    public boolean wasChanged ()
    {
        File file = this.getFile();
        // File.lastModified returns 0 for a missing folder, so a deleted folder never reads as
        // changed.
        return file.lastModified() > this.lastScanned;
    }

    @Override
    public boolean isFolder ()
    {
        return true;
    }
    
    @Override
    public String getAccessRights ()
    {
        File f = new File(this.filePath);

        // Builds, for example, RW+ for a folder that is readable, writable and accepts new files,
        // or R for a read-only one. The + is tested only after W was granted.
        StringBuilder ret = new StringBuilder();
        if (f.canRead())
            ret.append("R");
        if (f.canWrite()) {
            ret.append("W");
            if (FileIoHandling.canCreateNewFileInFolder(f)) {
                ret.append("+");
            }
        }
        return ret.toString();
    }

    @Override
    public FolderInfo getParent (boolean scanFolder)
    {
        File parentFile = this.getFile().getParentFile();
        if (parentFile == null)
            return null;
        // Each call builds a new, unlinked FolderInfo for the parent, so nothing scanned there is
        // shared with other instances.
        FolderInfo ret = new FolderInfo(parentFile);
        if (scanFolder) {
            DiskScanner.scanFolder(ret);
        }
        return ret;
    }

    /**
     * Get a <b>direct</b> reference to the files list without check if was scanned before.
     */
    public List<FileInfo> getFilesAndFolders ()
    {
        return this.files;
    }
    
    /**
     * Get the files (no folders) directly contained in this folder as a new list.
     */
    public List<FileInfo> getFilesOnly ()
    {
        List<FileInfo> ret;
        // An unscanned folder yields the shared EMPTY_LIST rather than a new list.
        if (this.files == null) {
            ret = EMPTY_LIST;
        }
        else {
            ret = new ArrayList<FileInfo>(files.size());
            for (FileInfo fn : files) {
                if (!fn.isFolder())
                    ret.add(fn);
            }
        }
        return ret;
    }

    /**
     * Get all files that are embedded in this folder and in all subfolders.
     * Also scan each subfolder if it was not scanned before.
     * Make a new list. Use carefully!
     */
    public List<FileInfo> getRecursiveFiles ()
    {
        return this.getRecursiveFiles (0);
    }

    private List<FileInfo> getRecursiveFiles (int level)
    {
        List<FileInfo> ret;

        // Level counts from 0 at the starting folder. Past 32 nested levels, or at an unscanned
        // folder, the branch adds nothing, so deeper files are left out.
        if (level > 32 || this.files == null) {
            ret = EMPTY_LIST;
        }
        else {
            // Twice the direct child count is only a starting capacity; the list grows as
            // subfolder results are appended.
            ret = new ArrayList<FileInfo>(files.size() * 2);

            for (FileInfo fn : this.files) {
                if (fn.isFolder()) {
                    FolderInfo subFolder = (FolderInfo) fn;
                    // Every subfolder is passed to scanFolder before its files are collected, and
                    // folders themselves never appear in the result.
                    DiskScanner.scanFolder(subFolder);
                    ret.addAll(subFolder.getRecursiveFiles(level + 1));
                }
                else {
                    ret.add(fn);
                }
            }
        }
        return ret;
    }

    public void sortByDate ()
    {
        Collections.sort(this.files, new Comparator<FileInfo>()
            {
                @Override
                public int compare (FileInfo fn1, FileInfo fn2)
                {
                    // Null entries sort after the others. Folders come before files, and within
                    // each group older modification dates come first.
                    if (fn2 == null)
                        return -1;
                    if (fn1.isFolder()) {
                        if (fn2.isFolder()) {
                            if (fn1.getModifiedDate() < fn2.getModifiedDate())
                                return -1;
                            if (fn1.getModifiedDate() > fn2.getModifiedDate())
                                return +1;
                            return 0;
                        }
                        return -1;
                    }
                    else if (fn2.isFolder()) {
                        return +1;
                    }
                    if (fn1.getModifiedDate() < fn2.getModifiedDate())
                        return -1;
                    if (fn1.getModifiedDate() > fn2.getModifiedDate())
                        return +1;
                    return 0;
                }
            });
    }

    public void sortByName ()
    {
        // Relies on FileInfo's natural ordering, so the order is whatever its compareTo defines.
        Collections.sort(this.files);
    }

    public interface FileInfoTasker
    {
        /*
         * Called for each media file in current folder and below.
         * Return true to continue traversing.
         * Return false to abort traversing.
         */
        boolean process (FileInfo fileInfo);
    }

    /**
     * Do some task on each media file of this folder. Subfolders are scanned and processed too.
     * Do all this recursive.
     */
    public boolean processOnMediaFiles (FileInfoTasker task)
    {
        return this.processOnMediaFiles (task, 0);
    }

    private boolean processOnMediaFiles (FileInfoTasker task, int level)
    {
        boolean ret = true;
        // Unlike getRecursiveFiles, exceeding the depth limit returns false here. The caller
        // treats that as an abort, so the whole traversal stops.
        if (level > 32)
            return false;

        // An unscanned folder is skipped and counts as success.
        if (this.files != null) {
            for (FileInfo file : this.files) {
                if (file.isFolder()) {
                    FolderInfo subFolder = (FolderInfo) file;
                    DiskScanner.scanFolder(subFolder);
                    // A false from any subtree ends this loop and propagates up through every
                    // level.
                    ret = subFolder.processOnMediaFiles(task, level + 1);
                    if (!ret)
                        break; // abort traversing
                }
                else if (file.isMedia()) {
                    // Only files whose isMedia is true reach the task; other files are passed
                    // over.
                    ret = task.process(file);
                    if (!ret)
                        break; // abort traversing
                }
            }
        }
        return ret;
    }

    public int getNumberOfChildNodes ()
    {
        // Counts list entries, files and folders together, and gives 0 before a scan.
        return this.files == null ? 0 : files.size();
    }

    public int getNumberOfFiles ()
    {
        return this.numFiles;
    }

    public int getNumberOfSubFolders ()
    {
        return this.numFolders;
    }

    @Override
    public long getByteSize ()
    {
        return totalByteSize;
    }
    @Override
    public String getStringSize ()
    {
        // Formatted lazily, once per change of the total. For example, 1536 bytes becomes 1.5 KB.
        if (this.totalStringSize == null)
            this.totalStringSize = TextUtil.sizeToString(this.totalByteSize);
        return this.totalStringSize;
    }
    @Override
    public String getMimeType ()
    {
        return "folder";
    }
    public boolean isHidden ()
    {
        return hidden;
    }
    
    public int getIcon ()
    {
        // The media state takes precedence: a folder with direct media gets one of the two media
        // icons even when its name marks it hidden.
        if (needsNoMediaFile()) {
            if (hasNoMediaFile())
                return R.drawable.ic_list_36_folder_nomedia;
            else
                return R.drawable.ic_list_36_folder_media;
        }
        else if (hidden) {
            return R.drawable.ic_list_36_hiddenfolder;
        }
        else {
            return R.drawable.ic_list_36_folder;
        }
    }
    
    public boolean needsNoMediaFile ()
    {
        // Nothing is cached while the folder is unscanned, so a call after scanning still checks
        // the children.
        if (files == null)
            return false;
        if (needsNoMedia == null) {
            boolean mediaContent = false;
            // Looks only at direct children; media further down does not make this folder need a
            // marker.
            for (FileInfo file : files) {
                if (file.isMedia()) {
                    mediaContent = true;
                    break;
                }
            }
            needsNoMedia = new Boolean(mediaContent);
        }
        return needsNoMedia;
    }
    
    public boolean hasNoMediaFile ()
    {
        if (hasNoMedia == null) {
            // True also when only an ancestor holds the marker, because getNoMediaFile searches
            // upward.
            hasNoMedia = this.getNoMediaFile() != null;
        }
        return hasNoMedia;
    }
    
    public boolean createNoMediaFile ()
    {
        // A marker inherited from an ancestor also counts, so in that case no file is created
        // here.
        if (hasNoMediaFile()) {
            return true;
        }
        File noMedia = new File(filePath + File.separatorChar + NO_MEDIA_FILE);
        boolean ret = false;
        try {
            // createNewFile returns false if the file already exists. An IOException leaves ret
            // false and the cached flag untouched.
            ret = noMedia.createNewFile();
            hasNoMedia = ret;
        }
        catch (IOException e1) {
        }
        return ret;
    }
    
    public boolean removeNoMediaFile ()
    {
        if (hasNoMediaFile()) {
            File noMedia = new File(filePath + File.separatorChar + NO_MEDIA_FILE);
            // Asked again next time, as a parent's file may still count.
            hasNoMedia = null;
            // Deletes only this folder's own marker. If the flag was true because of an ancestor,
            // there is no file here and delete returns false.
            return noMedia.delete();
        }
        else {
            return true;
        }
    }
    
    public String getNoMediaFile ()
    {
        return getNoMediaFile(new File(filePath));
    }
    
    public static String getNoMediaFile (File folder)
    {
        File thisFolder = folder;
        // Walks from the given folder up through getParentFile until no parent remains, and
        // returns the absolute path of the nearest marker found.
        while (thisFolder != null && ! "/".equals(thisFolder.getName())) {
            String path = thisFolder.getAbsolutePath() + File.separatorChar + NO_MEDIA_FILE;
            if (new File(path).exists())
                return path;
            thisFolder = thisFolder.getParentFile();
        }
        return null;
    }
}
