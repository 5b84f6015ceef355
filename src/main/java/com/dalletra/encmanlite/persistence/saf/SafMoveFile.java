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

/**
 * Moves one file by copying its bytes and then deleting the source. Either end may be on the
 * SAF-managed card or on the normal file system, and each pairing takes its own branch.
 */
class SafMoveFile extends SafTask {

    private static final String TAG = "encmanlite.saf.moveFile";

    private String sourceFilePath;
    private String targetFilePath;

    SafMoveFile(final String sourceFilePath, final String targetFilePath) {
        this.sourceFilePath = sourceFilePath;
        this.targetFilePath = targetFilePath;
    }

    /**
     * The result codes are 0 for success, 9 if the target document cannot be created, 10 if the
     * copy fails, and 26 if the source document cannot be deleted. For a plain-file source, a
     * failed delete returns FileIoHandling.delete's own nonzero code instead of 26.
     */
    @Override
    /*default*/ ResultAndInfo doWork(final ContentResolver contentResolver, final Uri rootDocumentUri) {
        try {
            // Each path is classified on its own, so the source and target may sit on different
            // storages.
            FileSystemInfo sourceFileSystemInfo = FileIoHandling.getSdBase(sourceFilePath);
            FileSystemInfo targetFileSystemInfo = FileIoHandling.getSdBase(targetFilePath);

            // Different possibilities for different source and target :

            // Both LollipopExtSdCard :

            if (sourceFileSystemInfo.isLollipopExtSdCard() && targetFileSystemInfo.isLollipopExtSdCard()) {

                Log.i(TAG, "from LollipopExtSdCard to LollipopExtSdCard");
                Uri sourceFileUri = getUriForFile(rootDocumentUri, sourceFilePath);
                // The target document is created before any bytes are read. A null result, such as
                // from a target path ending in '/', stops the move before the source is touched.
                Uri targetFileUri = getTargetUri(contentResolver, rootDocumentUri);
                if (targetFileUri == null) {
                    Log.w(TAG, "targetFileUri can not be created from " + targetFilePath);
                    return new ResultAndInfo<>(FileIoHandling.ERR_FILE_NOT_FOUND, "Cannot create target file for move.");
                }

                // Both streams start as null so the finally block closes only the ones that were
                // actually opened.
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = contentResolver.openInputStream(sourceFileUri);
                    out = contentResolver.openOutputStream(targetFileUri);
                    // Transfer bytes from in to out
                    FileIoHandling.copy(in, out);
                    // Closing writes the last bytes, so a failed close is a failed copy.
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to copy saf document to saf document", e);
                    // The target document was created above, so an empty or partial one is removed.
                    DocumentsContract.deleteDocument(contentResolver, targetFileUri);
                    return new ResultAndInfo<>(FileIoHandling.ERR_FILE_IO, "Cannot move file content.");
                } finally {
                    // The output was closed in the try when the copy succeeded. A failure while
                    // closing here is only logged and does not change the result.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception e2) {
                        Log.w(TAG, "Failed to close streams", e2);
                    }
                }

                // The source is deleted only after the copy and the close of the target completed
                // without an IOException, so a failed copy leaves the source in place.
                return DocumentsContract.deleteDocument(contentResolver, sourceFileUri) ?
                        new ResultAndInfo<>(0) :
                        new ResultAndInfo<>(FileIoHandling.ERR_SAF_DELETE_FAILED, "Cannot delete source file");
            }

            // From LollipopExtSdCard to normal :

            else if (sourceFileSystemInfo.isLollipopExtSdCard()) {

                Log.i(TAG, "from LollipopExtSdCard to normal");
                Uri sourceFileUri = getUriForFile(rootDocumentUri, sourceFilePath);

                InputStream in = null;
                OutputStream out = null;
                try {
                    in = contentResolver.openInputStream(sourceFileUri);
                    // The target here is a plain path on the normal file system, so no SAF
                    // document has to be created first.
                    out = new FileOutputStream(targetFilePath);
                    // Transfer bytes from in to out
                    FileIoHandling.copy(in, out);
                    // Closing writes the last bytes, so a failed close is a failed copy.
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to copy saf document to file", e);
                    return new ResultAndInfo<>(FileIoHandling.ERR_FILE_IO, "Cannot move file content");
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception e2) {
                        Log.w(TAG, "Failed to close streams", e2);
                    }
                }
                return DocumentsContract.deleteDocument(contentResolver, sourceFileUri) ?
                        new ResultAndInfo<>(0) :
                        new ResultAndInfo<>(FileIoHandling.ERR_SAF_DELETE_FAILED, "Cannot delete source file");
            }

            // From normal to LollipopExtSdCard :

            else if (targetFileSystemInfo.isLollipopExtSdCard()) {

                Log.i(TAG, "from normal to LollipopExtSdCard");
                Uri targetFileUri = getTargetUri(contentResolver, rootDocumentUri);
                if (targetFileUri == null) {
                    Log.w(TAG, "targetFileUri can not be created from " + targetFilePath);
                    return new ResultAndInfo<>(FileIoHandling.ERR_FILE_NOT_FOUND, "Cannot create target file for copy.");
                }

                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(sourceFilePath);
                    out = contentResolver.openOutputStream(targetFileUri);
                    // Transfer bytes from in to out
                    FileIoHandling.copy(in, out);
                    // Closing writes the last bytes, so a failed close is a failed copy.
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to copy file to saf document", e);
                    // The target document was created above, so an empty or partial one is removed.
                    DocumentsContract.deleteDocument(contentResolver, targetFileUri);
                    return new ResultAndInfo<>(FileIoHandling.ERR_FILE_IO, "Cannot move file content");
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception e2) {
                        Log.w(TAG, "Failed to close streams", e2);
                    }
                }
                // The source is a plain file, so it is deleted through FileIoHandling and not
                // through DocumentsContract.
                int ret = FileIoHandling.delete(sourceFilePath);
                return ret == 0 ?
                        new ResultAndInfo<>(0) :
                        new ResultAndInfo<>(ret, "Cannot delete source file");
            }

            // Both normal :

            else
                return new ResultAndInfo<>(0);
        } catch (Throwable t) {
            // Checked exceptions from the SAF calls leave unchanged instead of being wrapped. The
            // throw keyword only tells the compiler this branch ends, because sneakyThrow never
            // returns.
            throw sneakyThrow(t);
        }
    }

    /**
     * Creates an empty document for targetFilePath inside the document of its parent folder. For
     * example, "/a/b/c.txt" becomes folder "/a/b" and name "c.txt". Returns null when the path
     * ends with '/'.
     */
    private Uri getTargetUri(final ContentResolver contentResolver, final Uri rootDocumentUri) {
        try {
            final Uri result;
            String fileName;
            String folder;

            int slash = targetFilePath.lastIndexOf('/');
            // With no slash, the whole path is taken as the name and the folder is the empty
            // string.
            if (slash == -1) {
                folder = "";
                fileName = targetFilePath;
            } else if (slash + 1 >= targetFilePath.length()) {
                // '/' at the end of string !
                return null;
            } else {
                folder = targetFilePath.substring(0, slash);
                fileName = targetFilePath.substring(slash + 1);
            }

            // The parent folder has to exist as a document already, since only the last path
            // segment is created here.
            result = DocumentsContract.createDocument(contentResolver, getUriForFile(rootDocumentUri, folder),
                    null, fileName);
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The storage decision for this task is based on the target path, not the source.
     */
    @Override
    FileSystemInfo getFileSystemInfo() {
        return FileIoHandling.getSdBase(targetFilePath);
    }
}
