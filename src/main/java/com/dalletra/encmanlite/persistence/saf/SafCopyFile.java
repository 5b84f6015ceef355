/*
 * Copies one file when either end lies on the card reached through the tree grant. The card side
 * uses a content-resolver stream and the other side a plain file stream. A card target is first
 * created as a new document by getTargetUri and is deleted again if the copy fails. Results come
 * back as ResultAndInfo codes, while provider errors are rethrown through sneakyThrow.
 * getFileSystemInfo reports the target path's base.
 */
package com.dalletra.encmanlite.persistence.saf;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SafCopyFile extends SafTask {

    private final static String TAG = "encmanlite.saf.copyFile";

    private String sourceFilePath;
    private String targetFilePath;

    SafCopyFile(final String sourceFilePath, final String targetFilePath) {
        this.sourceFilePath = sourceFilePath;
        this.targetFilePath = targetFilePath;
    }

    @Override
    ResultAndInfo doWork(final ContentResolver cr, final Uri rootUri) {

        // Check whether source and target are on same removable SD Card
        final FileSystemInfo sourceBase = FileIoHandling.getSdBase(sourceFilePath);
        final FileSystemInfo targetBase = FileIoHandling.getSdBase(targetFilePath);
        // Both paths are on the card, so both streams come from the resolver. A null from
        // getTargetUri (a trailing slash, or no document created) ends the copy before any stream
        // opens.
        if (sourceBase.isLollipopExtSdCard() && targetBase.isLollipopExtSdCard()) {
            Log.i(TAG, "from LollipopExtSdCard to LollipopExtSdCard");

            final Uri sourceFileUri = getUriForFile(rootUri, sourceFilePath);
            final Uri targetFileUri = getTargetUri(cr, rootUri);
            if (targetFileUri == null) {
                Log.w(TAG, "targetFileUri can not be created from " + targetFilePath);
                return new ResultAndInfo(
                    FileIoHandling.ERR_FILE_NOT_FOUND,
                    "Cannot create target file for copy.");
            }

            InputStream is = null;
            OutputStream os = null;
            try {
                is = cr.openInputStream(sourceFileUri);
                os = cr.openOutputStream(targetFileUri);
                // The copy and the explicit close sit in the same try, so an IOException from
                // either one reaches the catch below.
                FileIoHandling.copy(is, os);
                // Closing writes the last bytes, so a failed close is a failed copy.
                os.close();
                return new ResultAndInfo(0);

            } catch (IOException e) {
                Log.e(TAG, "Failed to copy saf document to saf document", e);
                // The target document was created above, so an empty or partial one is removed.
                try {
                    DocumentsContract.deleteDocument(cr, targetFileUri);
                } catch (Throwable t) {
                    // Errors in removing the target are not turned into a code; they propagate
                    // from doWork.
                    throw sneakyThrow(t);
                }
                return new ResultAndInfo(
                    FileIoHandling.ERR_FILE_IO,
                    "Cannot copy file content.");

            } finally {
                // This runs after each return above. Close errors are only logged because the
                // result has already been chosen.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e2) {
                    Log.w(TAG, "Failed to close streams", e2);
                }
            }

        } else if (sourceBase.isLollipopExtSdCard()) {
            Log.i(TAG, "from LollipopExtSdCard to normal");

            final Uri sourceFileUri = getUriForFile(rootUri, sourceFilePath);

            InputStream is = null;
            OutputStream os = null;
            try {
                is = cr.openInputStream(sourceFileUri);
                os = new FileOutputStream(targetFilePath);
                FileIoHandling.copy(is, os);
                // Closing writes the last bytes, so a failed close is a failed copy.
                os.close();
                return new ResultAndInfo(0);

            } catch (IOException e) {
                Log.e(TAG, "Failed to copy saf document to file", e);
                return new ResultAndInfo(
                    FileIoHandling.ERR_FILE_IO,
                    "Cannot copy file content.");

            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e2) {
                    Log.w(TAG, "Failed to close streams", e2);
                }
            }

        } else if (targetBase.isLollipopExtSdCard()) {
            Log.i(TAG, "from normal to LollipopExtSdCard");

            final Uri targetFileUri = getTargetUri(cr, rootUri);
            if (targetFileUri == null) {
                Log.w(TAG, "targetFileUri can not be created from " + targetFilePath);
                return new ResultAndInfo(
                    FileIoHandling.ERR_FILE_NOT_FOUND,
                    "Cannot create target file for copy.");
            }

            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(sourceFilePath);
                os = cr.openOutputStream(targetFileUri);
                FileIoHandling.copy(is, os);
                // Closing writes the last bytes, so a failed close is a failed copy.
                os.close();
                return new ResultAndInfo(0);

            } catch (IOException e) {
                Log.e(TAG, "Failed to copy file to saf document", e);
                // The target document was created above, so an empty or partial one is removed.
                try {
                    DocumentsContract.deleteDocument(cr, targetFileUri);
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
                return new ResultAndInfo(
                    FileIoHandling.ERR_FILE_IO,
                    "Cannot copy file content.");

            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e2) {
                    Log.w(TAG, "Failed to close streams", e2);
                }
            }

        } else {
            return new ResultAndInfo(0);
        }
    }

    /**
     * Splits targetFilePath at its last slash and creates an empty document with that name in the
     * folder. "a/b/c.txt" gives folder "a/b" and name "c.txt". "c.txt" gives folder "" and the
     * same name. "a/b/" returns null. createDocument's result is returned as is, including null.
     */
    private Uri getTargetUri(final ContentResolver cr, final Uri rootUri) {

        String targetFolderPath, targetFileName;
        int pos = targetFilePath.lastIndexOf('/');
        if (pos == -1) {
            targetFolderPath = "";
            targetFileName = targetFilePath;
        } else {
            if (pos + 1 >= targetFilePath.length()) {
                return null;
            } else {
                targetFolderPath = targetFilePath.substring(0, pos);
                targetFileName = targetFilePath.substring(pos + 1);
            }
        }
        final Uri targetFolderUri = getUriForFile(rootUri, targetFolderPath);
        try {
            return DocumentsContract.createDocument(cr,
                targetFolderUri,
                null, // No type detection please
                targetFileName);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Uses the target path's base whichever branch doWork takes; the info dialog shows it.
     */
    @Override
    FileSystemInfo getFileSystemInfo() {

        return FileIoHandling.getSdBase(targetFilePath);
    }
}
