/*
 * Prepares the move of one file system's encrypted files from an old directory to a new one.
 * init() must run first: it stores the FileSystemInfo, resolves both directories and creates the
 * new one if missing, returning code 1 when the old directory is absent and code 2 when the new
 * one cannot be created. Files ending in ".ecmfl" are then listed on demand, and getTargetFile
 * maps each one to the same name inside the target folder.
 */
package com.dalletra.encmanlite.persistence;

import com.dalletra.encmanlite.common.ResultAndInfo;

import java.io.File;
import java.io.FilenameFilter;

/**
 * One run of a migration changes the old folder of one independently removable FileSystem to the new folder.
 * Iterate over all single file systems in case of more to migrate.
 */
public class MigrateFolder {

    File oldFolder;
    File targetFolder;
    FileSystemInfo fileSystemInfo;
    File[] filesToCopy;

    public MigrateFolder() {
    }

    public File getOldFolder() {
        return oldFolder;
    }

    public File getTargetFolder() {
        return targetFolder;
    }

    public FileSystemInfo getFileSystemInfo() {
        return fileSystemInfo;
    }

    public File getTargetFile(File sourceFile) {
        return new File(targetFolder, sourceFile.getName());
    }

    public ResultAndInfo<String> init(FileSystemInfo fileSystemInfo) {

        ResultAndInfo<String> result;
        this.fileSystemInfo = fileSystemInfo;
        oldFolder = fileSystemInfo.getOldEncryptionDirFileInThisFileSystem();
        // On this branch targetFolder is not resolved, so getTargetFolder keeps returning its
        // earlier value.
        if (oldFolder.isDirectory() == false) {
            result = new ResultAndInfo<String>(1, "The old directory \"" + this.oldFolder + "\" does not exist!");
        } else {
            targetFolder = fileSystemInfo.getMyEncryptionDirFileInThisFileSystem();
            if (targetFolder.isDirectory() == false) {
                boolean ret = targetFolder.mkdirs();
                if (!ret) {
                    return new ResultAndInfo<String>(2, "The new directory \"" + this.targetFolder + "\" cannot be created!");
                }
            }
            result = new ResultAndInfo<String>("Folder " + targetFolder.getAbsolutePath() + " ready to be filled!");
        }
        return result;
    }

    public void fetchFilesToCopy() {
        filesToCopy = oldFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".ecmfl");
            }
        });
        // listFiles returns null if the directory cannot be read, so an empty array lets callers
        // loop without a null check.
        if (filesToCopy == null)
            filesToCopy = new File[]{};
    }

    public File[] getFilesToCopy() {
        // The list is cached after the first call; files added to the old folder later appear only
        // after fetchFilesToCopy runs again.
        if (filesToCopy == null)
            fetchFilesToCopy();
        return filesToCopy;
    }
}
