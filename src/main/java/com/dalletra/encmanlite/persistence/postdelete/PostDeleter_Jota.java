/*
 * Wipes and deletes the text editor backup that sits beside a deleted file, when the app setting
 * allows it.
 */
package com.dalletra.encmanlite.persistence.postdelete;

import com.dalletra.encmanlite.EncMan;
import com.dalletra.encmanlite.persistence.FileIoHandling;

import java.io.File;

/**
 * The Jota text editor keeps a backup next to the edited file:
 * ${filename}~
 */
public class PostDeleter_Jota implements PostDeletePerformer
{
    @Override
    public int run( File deletedFile )
    {
        int result = ACTION_NOTHING_DONE;
        if (EncMan.getInstance( ).deleteTextEditorBackupFiles)
        {
            // The backup path is the deleted path plus a tilde, so /sdcard/notes.txt gives
            // /sdcard/notes.txt~.
            File backupTextFile = new File( deletedFile + "~" );
            if ( backupTextFile.isFile())
            {
                int ret = FileIoHandling.wipeAndDelete( backupTextFile.getAbsolutePath( ), EncMan.DEFAULT_WIPE );
                // Only a zero code from the wipe counts as success.
                result = ret == 0 ? ACTION_SUCCESS : ACTION_FAILURE;
            }
        }
        return result;
    }
}
