/*
 * Deletes documents on the card in list order as one task. It stops at the first one the provider
 * refuses and reports that path with ERR_SAF_DELETE_FAILED. Documents deleted before that stay
 * deleted.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class SafDelete extends SafTask {

    private final static String TAG = "encmanlite.saf.delete";

    private List<FilePathObject> files;

    SafDelete(final Collection<? extends FilePathObject> files) {
        // The copy means later changes to the caller's collection do not change what gets deleted.
        this.files = new ArrayList<FilePathObject>(files);
    }

    @Override
    ResultAndInfo doWork(final ContentResolver cr, final Uri rootUri) {

        try {
            for (final FilePathObject file : files) {
                if (!DocumentsContract.deleteDocument(cr, getUriForFile(rootUri, file.getFilePath()))) {
                    Log.w(TAG, "Failed to delete: " + file.getFilePath());
                    return new ResultAndInfo(
                        FileIoHandling.ERR_SAF_DELETE_FAILED,
                        "Cannot delete: " + file.getFilePath());
                }
            }
            return new ResultAndInfo(0);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Only the first file decides the card, so get(0) throws when the list is empty.
     */
    @Override
    FileSystemInfo getFileSystemInfo() {

        return FileIoHandling.getSdBase(files.get(0).getFilePath());
    }
}
