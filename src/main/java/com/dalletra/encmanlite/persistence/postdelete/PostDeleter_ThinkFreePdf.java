/*
 * Wipes the thumbnail kept for a deleted PDF and removes the folder that holds it, when the app
 * setting allows.
 */
package com.dalletra.encmanlite.persistence.postdelete;

import com.dalletra.encmanlite.EncMan;
import com.dalletra.encmanlite.persistence.FileIoHandling;

import java.io.File;

/**
 * Project ThinkFreePdf used on the sdcard.
 *
 * sdcard has a thinkfree folder:
 * sdcard/.thinkfree/file/${absolute path of the file}/thumbnail.png
 */
public class PostDeleter_ThinkFreePdf extends PostDeleter_ThinkFree
    implements PostDeletePerformer
{
    @Override
    public int run( File deletedFile )
    {
        // Failure is the default. Each path that finds nothing to clean replaces it with
        // nothing-done, and only a full cleanup sets success.
        int result = ACTION_FAILURE;
        if( !EncMan.getInstance( ).deleteThinkFreeBackupFiles ) {
            result = ACTION_NOTHING_DONE;
        }
        else
        {
            getThinkFreeFolder( deletedFile );
            if( thinkFreeFolder == null )
            {
                result = ACTION_NOTHING_DONE;
            }
            else
            {
                File thumbFile = findThinkFreeThumb( thinkFreeFolder, deletedFile );
                if( thumbFile == null )
                    result = ACTION_NOTHING_DONE;
                else {
                    int ret = FileIoHandling.wipeAndDelete( thumbFile.getAbsolutePath( ), EncMan.DEFAULT_WIPE );
                    // The folder is removed only after the wipe returns zero or less; a positive
                    // code leaves the default failure.
                    if( ret <= 0 ) {
                        ret = FileIoHandling.deleteFolder( thumbFile.getParentFile( ) ); // should be deleted!
                        if( ret == 0 ) {
                            result = ACTION_SUCCESS;
                        }
                    }
                }
            }
        }
        return result;
    }

    protected File findThinkFreeThumb( File thinkFreeFolder, File file )
    {
        // The thumbnail lives in a folder named after the file's absolute path. For example,
        // /sdcard/a.pdf maps to <thinkFree>/file/sdcard/a.pdf/thumbnail.png, since java.io.File
        // folds the doubled separator.
        File thumbFile = new File( thinkFreeFolder, "file" + File.separator + file.getAbsolutePath( ) + File.separator + "thumbnail.png");
        if( !thumbFile.isFile( ) ) {
            thumbFile = null;
        }
        return thumbFile;
    }
}
