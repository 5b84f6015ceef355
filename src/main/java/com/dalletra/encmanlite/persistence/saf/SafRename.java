/*
 * Renames one document on SAF storage by mapping the stored file path to a document URI under the
 * root, asking the documents provider to rename it, and turning a null reply into a rename-failed
 * result with a message.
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

class SafRename extends SafTask {

    private static final String TAG = "encmanlite.saf.rename";

    private FilePathObject baseFile;
    private String newName;

    /**
     * newName is passed to the provider as the new display name, not as a path.
     */
    SafRename(final FilePathObject baseFile, final String newName) {
        this.baseFile = baseFile;
        this.newName = newName;
    }

    @Override
    /*default*/ ResultAndInfo doWork(final ContentResolver contentResolver, final Uri rootDocumentUri) {
        try {
            Uri baseFileUri = getUriForFile(rootDocumentUri, baseFile.getFilePath());
            // The returned URI can differ from the old one after renaming; null means the provider
            // refused.
            baseFileUri = DocumentsContract.renameDocument(contentResolver, baseFileUri, newName);
            if (baseFileUri != null)
                return new ResultAndInfo<>(0);
            else {
                Log.w(TAG, "Cannot rename " + baseFile.getFilePath());
                return new ResultAndInfo<>(FileIoHandling.ERR_SAF_RENAME_FAILED,
                        "Cannot rename " + baseFile.getFilePath() + " to: " + newName);
            }
        } catch (Throwable t) {
            // Checked exceptions from the rename reach the caller unchanged instead of becoming a
            // result code.
            throw sneakyThrow(t);
        }
    }

    @Override
    FileSystemInfo getFileSystemInfo() {
        return FileIoHandling.getSdBase(baseFile.getFilePath());
    }
}
