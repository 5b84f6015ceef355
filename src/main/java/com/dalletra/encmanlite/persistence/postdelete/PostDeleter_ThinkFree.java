/*
 * Base for handlers that clean thumbnails under a hidden folder on external storage.
 * getThinkFreeFolder resolves that folder through findThinkFree once per instance and returns the
 * cached value afterwards.
 */
package com.dalletra.encmanlite.persistence.postdelete;

import android.os.Environment;

import java.io.File;

/**
 * sdcard has a thinkfree folder
 * sdcard/.thinkfree/file/${absolute path of the file}/thumbnail.png
 */
public abstract class PostDeleter_ThinkFree
{
    private static final String THINKFREE_NAME = ".thinkfree";

    protected File thinkFreeFolder = null;
    private boolean thinkFreeSearched = false;

    protected File getThinkFreeFolder( File dummy )
    {
        if( !thinkFreeSearched ) {
            thinkFreeFolder = findThinkFree( );
            thinkFreeSearched = true;
        }
        return thinkFreeFolder;
    }

    /**
     * Subclasses may override this to point somewhere else.
     */
    protected File findThinkFree( )
    {
        return new File( Environment.getExternalStorageDirectory( ), THINKFREE_NAME );
    }
}
