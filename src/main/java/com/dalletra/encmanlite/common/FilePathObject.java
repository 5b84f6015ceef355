package com.dalletra.encmanlite.common;

/**
 * FilePathObjects are file objects, that have a filePath.
 */
public interface FilePathObject
{
    /**
     * FileInfo.compareTo uses isFolder to place all folders before files.
     */
    public String getFilePath();
    public boolean isFolder();
    public boolean isImage();
}
