/*
 * Wipes and deletes office-suite leftovers on external storage after a file deletion, when the app
 * setting allows it. run first resolves two fixed folders through fetchFoldersIfPresent. It then
 * wipes every PNG in the history folder and every writer backup whose name starts with the deleted
 * file's name. The wipe results are reduced to one status.
 */
package com.dalletra.encmanlite.persistence.postdelete;

import android.os.Environment;

import com.dalletra.encmanlite.EncMan;
import com.dalletra.encmanlite.persistence.FileIoHandling;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Project KingsoftOffice used on the sdcard.
 *
 * sdcard has a projects folder:
 * sdcard/KingsoftOffice/.backup/writer/${filename}...
 * sdcard/KingsoftOffice/.history/.nomedia/*.png
 */
public class PostDeleter_KingsoftOffice implements PostDeletePerformer
{
    private static final String HISTORY_NOMEDIA_FOLDER = "KingsoftOffice/.history/.nomedia";
    private static final String BACKUP_WRITER_FOLDER = "KingsoftOffice/.backup/writer";

    protected File nomediaFolder = null;
    protected File backupFolder = null;
    private boolean searched = false;

    /**
     * Builds both folder paths once; the searched flag stops later calls from rebuilding them. The
     * instance held in the shared action table keeps them from then on.
     */
    protected void fetchFoldersIfPresent( File dummy )
    {
        if( !searched ) {
            nomediaFolder = new File( Environment.getExternalStorageDirectory( ), HISTORY_NOMEDIA_FOLDER );
            backupFolder = new File( Environment.getExternalStorageDirectory( ), BACKUP_WRITER_FOLDER );
            searched = true;
        }
    }

    @Override
    public int run(final File deletedFile)
    {
        int result = ACTION_NOTHING_DONE;
        if (!EncMan.getInstance( ).deleteKingsoftBackupFiles)
        {
            return result;
        }

        fetchFoldersIfPresent( deletedFile );
        if( nomediaFolder != null )
        {
            File[] backupFiles = nomediaFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Every PNG in the folder is wiped, not only those tied to the deleted file.
                    return name.endsWith(".png");
                }
            });
            // If the history folder cannot be listed, the writer backups are still checked.
            int ret = 0;
            if( backupFiles != null ) {
                for( File backupFile : backupFiles )
                {
                    int ret2 = FileIoHandling.wipeAndDelete( backupFile.getAbsolutePath( ), EncMan.DEFAULT_WIPE );
                    // Only positive wipe codes count as errors, and the last positive one is kept.
                    if( ret2 > 0 ) {
                        ret = ret2;
                    }
                }
            }

            if( backupFolder != null )
            {
                final String fileName = deletedFile.getName();
                backupFiles = backupFolder.listFiles( new FilenameFilter( ) {
                    @Override
                    public boolean accept( File dir, String name ) {
                        // This is a prefix match on the bare name, so deleting report.doc also
                        // removes report.doc.bak or report.doc1.
                        return name.startsWith( fileName );
                    }
                } );
                if( backupFiles != null ) {
                    for( File backupFile : backupFiles ) {
                        int ret2 = FileIoHandling.wipeAndDelete( backupFile.getAbsolutePath( ), EncMan.DEFAULT_WIPE );
                        if( ret2 > 0 ) {
                            ret = ret2;
                        }
                    }
                }
            }
            // Any positive wipe code from either folder yields failure.
            result = ret == 0 ? ACTION_SUCCESS : ACTION_FAILURE;
        }
        return result;
    }
}
