package com.dalletra.encmanlite.persistence;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalletra.encmanlite.R;
import com.dalletra.encmanlite.common.FilePathObject;

import java.util.List;

import lombok.SneakyThrows;

/**
 * Helper class for the Android SAF (Storage Access Framework). Especially for handling SD cards.
 */
public class SAFHelper
{

    private final static String TAG = "encmanlite.SAFHelper";  /** Logger Tag */
    /**
     * Cached once found and never cleared here, so later calls skip reading the persisted
     * permissions. A grant revoked outside the app stays cached until the process restarts.
     */
    private static Uri rootUri = null;
    private static final int PERSISTED_URI_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    public static interface OnStartSelectSDCardRootListener
    {
        public abstract void onStartSelectSDCardRoot( );
    }

    /**
     * Check, whether a SAF root is available. It is sufficient, when one root is available.
     * 1) value is already read into rootUri, then it is available
     * 2) is there a root URI in persistent storage? ==> Use it
     * @return boolean true, when root is available
     */
    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    public static boolean isRootAvailable( Context context ) {
        if( rootUri != null ) {
            // 1) value is already read into rootUri, then it is available
            return true;
        }
        // 2) is there a root URI in persistent storage ==> use it !
        final List<UriPermission> persistedUris = context.getContentResolver().getPersistedUriPermissions( );
        // No persisted grant means the user has not picked a root yet, or it was released.
        if( persistedUris.size() == 0) {
            return false;
        }
        // Only the first persisted grant is used. onSAFPickerResult releases the old grant before
        // taking a new one, which keeps at most one entry here.
        rootUri = persistedUris.get( 0 ).getUri( );
        return true;
    }

    /**
     * Prepare a SAF intent for asking for a root path.
     * @return Intent to be used on ACTION_OPEN_DOCUMENT_TREE intent
     */
    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    public static Intent getRootRequestIntent( ) {

        final Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE );
        // The persistable flag is what lets onSAFPickerResult call takePersistableUriPermission on
        // the returned tree URI, so the grant survives restarts.
        intent.addFlags( Intent.FLAG_FROM_BACKGROUND | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION );
        return intent;
    }

    /**
     * Actions on return from SAF get root request.
     */
    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    public static void onSAFPickerResult( final Context context, final int resultCode, final Intent resultData ) {

        // Any result other than RESULT_OK counts as a cancel, including a back press in the
        // picker.
        if( resultCode == Activity.RESULT_OK) {
            final Uri newRootUri = resultData.getData( );
            if( newRootUri != null ) {
                // The old grant is released first. Otherwise both grants would persist, and after
                // a restart isRootAvailable could pick the old one.
                if( rootUri != null ) {
                    context.getContentResolver( ).releasePersistableUriPermission( rootUri, PERSISTED_URI_FLAGS );
                }
                rootUri = newRootUri;
                context.getContentResolver( ).takePersistableUriPermission( rootUri, PERSISTED_URI_FLAGS );
            }
        } else {
            // open canceled ...
            SAFHelper.onGetRootCanceled( context );
        }
    }

    /**
     * Delete a file using SAF framework instead of standard Java.
     * @param filePathObject The file object to delete.
     * @return int File i/o status code
     */
    @SneakyThrows
    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    public static int deleteFile( Context context, FilePathObject filePathObject ) {

        if( !SAFHelper.isRootAvailable( context ) ) {
            Log.i( TAG, "no SAF root available for delete" );
            return FileIoHandling.ERR_SAF_ROOT_NOT_AVAILABLE;
        }
        // This is the document URI of the tree's root. The file's path is appended to its string
        // form below.
        final Uri rootDocUri = DocumentsContract.buildDocumentUriUsingTree( rootUri, DocumentsContract.getTreeDocumentId( rootUri ) );
        String pathWithoutLeadingSlash = filePathObject.getFilePath( );
        if( pathWithoutLeadingSlash.startsWith( "/") ) {
            pathWithoutLeadingSlash = pathWithoutLeadingSlash.substring( 1 );
        }
        // Example: "/Docs/a.txt" becomes "Docs%2Fa.txt". The slashes are encoded so the appended
        // text extends the root's encoded document ID rather than adding URI path segments.
        pathWithoutLeadingSlash = pathWithoutLeadingSlash.replace( "/", "%2F" );
        final Uri fileUri = Uri.parse( rootDocUri.toString( ) + pathWithoutLeadingSlash );
        if( DocumentsContract.deleteDocument( context.getContentResolver( ), fileUri ) ) {
            Log.i( TAG, "deleted file: " + filePathObject.getFilePath( ) );
            return 0;
        }
        Log.i( TAG, "failed to delete file: " + filePathObject.getFilePath( ) );
        return FileIoHandling.ERR_SAF_DELETE_FAILED;
    }


    /**
     * Every way of leaving the dialog dismisses it first. Back, tapping outside and the Cancel
     * button all end in onGetRootCanceled; Select hands off to the listener instead.
     */
    public static Dialog getInfoDialog( final Context context, final FileSystemInfo fileSystemInfo,
                                        final OnStartSelectSDCardRootListener listener) {

        final Dialog dialog = new Dialog( context );
        dialog.setTitle( R.string.title_migrate );
        dialog.setCancelable( true );
        dialog.setOnCancelListener( new DialogInterface.OnCancelListener( ) {
            @Override
            public void onCancel( DialogInterface dialogInterface ) {
                dialog.dismiss( );
                onGetRootCanceled( context );
            }
        } );
        final View dialogView = LayoutInflater.from( context ).inflate( R.layout.sd_get_access_info, null );
        dialog.setContentView( dialogView );
        // select button
        dialogView.findViewById( R.id.dialog_saf_info_select ).setOnClickListener(  new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                dialog.dismiss( );
                listener.onStartSelectSDCardRoot( );
            }
        } );
        // cancel button
        dialogView.findViewById( R.id.dialog_saf_info_cancel ).setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                dialog.dismiss( );
                onGetRootCanceled( context );
            }
        } );
        // text
        final TextView textView = (TextView) dialogView.findViewById( R.id.dialog_saf_info_text );
        String root = fileSystemInfo.getRoot( ), pointName;
        int lastSlash = root.lastIndexOf( '/' );
        // Example: root "/mnt/extSd" shows "extSd". A root with no slash falls back to "sdcard1".
        pointName = lastSlash == -1 ? "sdcard1" : root.substring( lastSlash + 1 );
        textView.setText( context.getString( R.string.migrate_intro, pointName, root ) );
        return dialog;
    }

    /**
     * Shared end point for picker cancel and dialog cancel. It only logs.
     */
    public static void onGetRootCanceled( final Context context ) {

        Log.i( TAG, "onGetRootCanceled" );
    }
}
