package com.dalletra.encmanlite.persistence.postdelete;

import android.util.Log;

import com.dalletra.encmanlite.EncMan;
import com.dalletra.encmanlite.persistence.FileIoHandling;

import java.io.File;

/**
 * Project ThinkFreeOffice used on the sdcard.
 *
 * sdcard has a thinkfree folder:
 * sdcard/.thinkfree/file/${absolute path of the file}/thumbnail.png
 */
public class PostDeleter_ThinkFreeOffice extends PostDeleter_ThinkFree
    implements PostDeletePerformer
{
    @Override
    public int run( File deletedFile )
    {
        int result = ACTION_NOTHING_DONE;
        if (!EncMan.getInstance( ).deleteThinkFreeBackupFiles ) {
            return result;
        }
        // The return value is ignored. This only fills the cached thinkFreeFolder field.
        getThinkFreeFolder( deletedFile );
        if( thinkFreeFolder != null ) {
            File thumbFile = findThinkFreeThumb( thinkFreeFolder, deletedFile );
            if( thumbFile != null )
            {
                int ret = FileIoHandling.wipeAndDelete( thumbFile.getAbsolutePath( ), EncMan.DEFAULT_WIPE );
                if( ret > 0 ) {
                    Log.w( "encmanlite.UI", "PostDeleter_ThinkFreeOffice.run: File " + thumbFile.getAbsolutePath( ) + " was not wiped/deleted!" );
                }
                // The folder is deleted even after a failed thumbnail wipe; the wipe's code is kept
                // for the result.
                int retFolder = FileIoHandling.deleteFolderWithContent( thumbFile.getParentFile( ) ); // should be deleted!
                if( thumbFile.getParentFile( ).exists( ) ) {
                    Log.w( "encmanlite.UI", "PostDeleter_ThinkFreeOffice.run: Folder " + thumbFile.getParentFile( ) + " was not wiped/deleted!" );
                }
                // Example: wipe returns 1 and folder deletion returns 0, giving FAILURE.
                result = ret == 0 && retFolder == 0 ? ACTION_SUCCESS : ACTION_FAILURE;
            }
        }
        return result;
    }

    protected File findThinkFreeThumb( File thinkFreeFolder, File file )
    {
        // Example: "/sdcard/x.doc" gives ".thinkfree/file/sdcard/x.doc/thumbnail.png".
        // java.io.File collapses the doubled separators.
        File thumbFile = new File( thinkFreeFolder, "file" + File.separator + file.getAbsolutePath( ) + File.separator + "/thumbnail.png");
        if( !thumbFile.isFile( ) ) {
            thumbFile = null;
        }
        return thumbFile;
    }
}
