package com.dalletra.encmanlite.persistence.postdelete;

import java.io.File;

/**
 * Base interface for performing actions after a file was deleted.
 */
public interface PostDeletePerformer
{
    /**
     * The codes are ordered by severity because runAll keeps the maximum. Renumbering them changes
     * which outcome is reported.
     */
    public static final int ACTION_NOTHING_DONE = 0;
    public static final int ACTION_SUCCESS = 1;
    public static final int ACTION_FAILURE = 2;
    public static final int ACTION_UNHANDLED_EXCEPTION = 3;

    /**
     * A handler is run after the file and it metadata has been deleted successfully. May delete other files.
     * @param deletedFile The file that got deleted
     * @return one of ACTION_NOTHING_DONE, ACTION_SUCCESS, ACTION_FAILURE, ACTION_UNHANDLED_EXCEPTION
     */
    public int run( File deletedFile );
}
