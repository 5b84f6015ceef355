/*
 * Runs cleanup handlers after a file is deleted. A fixed table pairs each handler with a regular
 * expression on the file name, and runAll calls every handler whose expression matches, folding
 * their status codes into one.
 */
package com.dalletra.encmanlite.persistence.postdelete;

import android.util.Log;

import java.io.File;

public class PostDeleteAction
{
    String name;
    /**
     * Matched against the whole file name by String.matches, so ".*\\.pdf" accepts "a.pdf" but not
     * "a.pdf.bak".
     */
    String filePattern;
    PostDeletePerformer postDeletePerformer;

    public PostDeleteAction( String name, String filePattern, PostDeletePerformer postDeletePerformer )
    {
        this.name = name;
        this.filePattern = filePattern;
        this.postDeletePerformer = postDeletePerformer;
    }

    /** A list of delete handler for specific applications and file types. */
    public final static PostDeleteAction[] POST_DELETE_ACTIONS =
    {
        new PostDeleteAction( "txt_backup", ".*", new PostDeleter_Jota( ) ),
        new PostDeleteAction( "kingsoft_office", ".*\\.doc|.*\\.docx|.*\\.xls|.*\\.xlsx|.*\\.txt", new PostDeleter_KingsoftOffice( ) ),
        new PostDeleteAction( "thinkfree_pdf", ".*\\.pdf", new PostDeleter_ThinkFreePdf( ) ),
        new PostDeleteAction( "thinkfree_office", ".*\\.doc|.*\\.docx|.*\\.xls|.*\\.xlsx|.*\\.txt", new PostDeleter_ThinkFreeOffice( ) )
    };

    public static int runAll(File deletedFile) {
        // Starts below every status code so the first matching handler's result replaces it. The
        // highest code then wins: 0 from one handler and 1 from another returns 1.
        int ret = -1;
        String fileName = deletedFile.getName();
        for (PostDeleteAction pda : PostDeleteAction.POST_DELETE_ACTIONS)
        {
            if (fileName.matches(pda.filePattern)) {
                try {
                    int ret2 = pda.postDeletePerformer.run(deletedFile);
                    if (ret2 > ret)
                        ret = ret2;
                } catch (Exception e) {
                    Log.e("encmanlite.UI", "PostDeleteAction " + pda.name + " failed on " + deletedFile, e );
                    // A throwing handler forces the unhandled-exception code, and the loop still
                    // runs the handlers after it.
                    ret = PostDeletePerformer.ACTION_UNHANDLED_EXCEPTION;
                }
            }
        }
        return ret;
    }
}
