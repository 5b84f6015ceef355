package com.dalletra.encmanlite.persistence;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.common.FolderInfo;

/**
 * This class is responsible of scanning the given path in the media database.
 */
public class SingleMediaScanner
    implements MediaScannerConnection.MediaScannerConnectionClient, FolderInfo.FileInfoTasker
{
    /**
     * Set to null once a scan completes; isReady reads that null as the finished signal.
     */
    private MediaScannerConnection mediaScannerConnection;
    private FolderInfo folderInfo;
    private String path;
    /** Scans started and not yet completed */
    private int pending;

    /**
     * Constructor
     *
     * @param context The context.
     * @param path    The path.
     */
    public SingleMediaScanner( Context context, String path )
    {
        this.path = path;
        // The connection only starts here. No scan runs until onMediaScannerConnected is called
        // back.
        mediaScannerConnection = new MediaScannerConnection( context, this );
        mediaScannerConnection.connect( );
    }

    /**
     * Constructor
     *
     * @param context    The context.
     * @param folderInfo The folder whose media files are scanned.
     */
    public SingleMediaScanner( Context context, FolderInfo folderInfo )
    {
        this.folderInfo = folderInfo;
        mediaScannerConnection = new MediaScannerConnection( context, this );
        mediaScannerConnection.connect( );
    }

    @Override
    public synchronized void onMediaScannerConnected( )
    {
        // In folder mode each media file of the folder is scanned through process. Otherwise only
        // the single path is scanned.
        if( folderInfo != null )
        {
            folderInfo.processOnMediaFiles( this );
        }
        else
        {
            scanFile( path );
        }
    }

    @Override
    public synchronized void onScanCompleted( String path, Uri uri )
    {
        // The last completed scan closes the connection and marks this scanner ready.
        if( --pending == 0 )
        {
            mediaScannerConnection.disconnect( );
            mediaScannerConnection = null;
        }
    }

    /**
     * Method which is called by the folder info for each media file; scans the file.
     *
     * @param mediaFileInfo The file info.
     * @return boolean true normally.
     */
    @Override
    public boolean process( FileInfo mediaFileInfo )
    {
        scanFile( mediaFileInfo.getFilePath( ) );
        // Always true.
        return true;
    }

    /**
     * Stays false until a scan has completed, including when a folder has no media files.
     */
    public boolean isReady( )
    {
        return mediaScannerConnection == null;
    }

    private void scanFile( String path )
    {
        pending++;
        mediaScannerConnection.scanFile( path, null );
    }

}
