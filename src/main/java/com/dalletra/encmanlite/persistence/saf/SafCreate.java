/*
 * Creates one new document, named newName with the given MIME type, inside baseDir on the card. It
 * runs as a task whose doWork receives the resolver and the tree root. A null URI from the
 * provider becomes ERR_SAF_CREATE_FAILED, and thrown errors leave through sneakyThrow.
 */
package com.dalletra.encmanlite.persistence.saf;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import com.dalletra.encmanlite.common.FilePathObject;
import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;

class SafCreate extends SafTask {

    private final static String TAG = "encmanlite.saf.create";

    private FilePathObject baseDir;
    private String mimeType;
    private String newName;


    SafCreate(final FilePathObject baseDir, final String mimeType, final String newName) {
        this.baseDir = baseDir;
        this.mimeType = mimeType;
        this.newName = newName;
    }

    @Override
    ResultAndInfo doWork(final ContentResolver cr, final Uri rootUri) {

        final Uri baseUri = getUriForFile(rootUri, baseDir.getFilePath());
        final Uri newUri;
        try {
            // Passing DocumentsContract.Document.MIME_TYPE_DIR makes a folder. The new URI is only
            // tested against null and is not returned to the caller.
            newUri = DocumentsContract.createDocument(cr, baseUri, mimeType, newName);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        if (newUri != null) {
            return new ResultAndInfo(0);
        } else {
            Log.w(TAG, "Failed to create in " + baseDir.getFilePath());
            return new ResultAndInfo(
                FileIoHandling.ERR_SAF_CREATE_FAILED,
                "Cannot create file or folder");
        }
    }

    /**
     * The base directory decides which card this task needs.
     */
    @Override
    FileSystemInfo getFileSystemInfo() {

        return FileIoHandling.getSdBase(baseDir.getFilePath());
    }
}
