/*
 * Keeps one Storage Access Framework tree URI for a removable card in a static cache and resolves
 * card paths against it. isRootAvailable fills the cache from a persisted grant, onSAFPickerResult
 * fills it from the picker built by getRootRequestIntent, and deleteSAFRoot releases the grant and
 * clears the cache. getInfoDialog tells the user which card is needed and passes the picker intent
 * to a listener. The usual order is dialog, then picker, then onSAFPickerResult, then file work.
 */
package com.dalletra.encmanlite.persistence.saf;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalletra.encmanlite.R;
import com.dalletra.encmanlite.common.FilePathObject;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;

import java.util.List;

public class SAFHelper {

    private static final String TAG = "encmanlite.SAFHelper";
    /**
     * Read and write together; the same pair is used when a grant is taken and when it is
     * released.
     */
    private static final int PERSISTED_URI_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    /**
     * Shared by every caller in the process; null means no tree has been picked or loaded yet.
     */
    private static Uri rootUri = null;

    /**
     * Fills the cache on first use from the persisted grants. With several grants, only the first
     * one in the returned list is used. With none, the method returns false and the cache stays
     * null.
     */
    @TargetApi(21)
    public static boolean isRootAvailable(final Context context) {

        boolean found = false;
        if (rootUri != null) {
            found = true;

        } else {

            // try to find a previously granted permission for the SAFRoot:
            final List<UriPermission> persistedPermissions = context.getContentResolver().getPersistedUriPermissions();
            if (persistedPermissions.size() != 0) {

                rootUri = persistedPermissions.get(0).getUri();
                found = true;
            }
        }
        return found;
    }

    /**
     * The persistable-grant flag is what lets onSAFPickerResult take a grant that outlives the
     * process.
     */
    @TargetApi(21)
    public static Intent getRootRequestIntent() {

        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_FROM_BACKGROUND);
        return intent;
    }

    /**
     * On RESULT_OK with a URI, any cached grant is released before the new one is taken and
     * cached, so a new pick replaces the old grant. It returns true only in that case. Any other
     * result code counts as a cancel.
     */
    @TargetApi(21)
    public static boolean onSAFPickerResult(final Context context, final int resultCode, Intent data) {

        boolean found = false;
        // pre-conditions
        // data != null
        if (resultCode == Activity.RESULT_OK) {
            final Uri uri = data.getData();
            if (uri != null) {
                // Persist URI
                if (rootUri != null) {
                    // Release earlier
                    context.getContentResolver().releasePersistableUriPermission(rootUri, PERSISTED_URI_FLAGS);
                }
                rootUri = uri;
                context.getContentResolver().takePersistableUriPermission(uri, PERSISTED_URI_FLAGS);
                found = true;
            }
        } else {
            onGetRootCanceled(context);
        }
        return found;
    }

    /**
     * Returns 0 on success, ERR_SAF_ROOT_NOT_AVAILABLE with no tree, or ERR_SAF_DELETE_FAILED when
     * the provider answers false. Thrown errors leave through SafTask.sneakyThrow instead of
     * becoming a code.
     */
    @TargetApi(21)
    public static int deleteFile(final Context context, final FilePathObject file) {

        int errorCode = 0;
        if (!SAFHelper.isRootAvailable(context)) {
            Log.i(TAG, "no SAF root available for delete");
            errorCode = FileIoHandling.ERR_SAF_ROOT_NOT_AVAILABLE;
        } else {
            final Uri root = DocumentsContract.buildDocumentUriUsingTree(rootUri,
                DocumentsContract.getTreeDocumentId(rootUri));

            String filePath = file.getFilePath();

            // Remove leading storage specifier:
            filePath = FileIoHandling.stripBase(filePath, false);

            // A stripped path such as "/dir/a.txt" becomes "dir/a.txt", so the encoded part does
            // not start with "%2F".
            if (filePath.startsWith("/")) {
                // cut leading "/"
                filePath = filePath.substring(1);
            }
            // Encoding the whole relative path keeps it inside the last URI segment, slashes and
            // characters such as '#', '?' and '%' alike. For example, "dir/a#1.txt" becomes
            // "dir%2Fa%231.txt" and is appended directly to the root document URI.
            filePath = Uri.encode(filePath);

            final Uri fileUri = Uri.parse(root.toString() + filePath);

            try {
                if (DocumentsContract.deleteDocument(context.getContentResolver(), fileUri)) {
                    Log.i(TAG, "deleted file: " + file.getFilePath());
                } else {
                    Log.i(TAG, "failed to delete file: " + file.getFilePath());
                    errorCode = FileIoHandling.ERR_SAF_DELETE_FAILED;
                }
            } catch (Throwable t) {
                throw SafTask.sneakyThrow(t);
            }
        }
        return errorCode;
    }

    public interface OnStartSelectSDCardRootListener {
        // determines what happens if click on the Select... button
        void onStartSelectSDCardRoot(final Intent intent);
    }

    public static Dialog getInfoDialog(final Context context, final SafTask task, final OnStartSelectSDCardRootListener listener) {

        if (task == null) {
            return null;
        }
        return getInfoDialog(context, task.getFileSystemInfo(), listener);
    }

    /**
     * The caller must show the returned dialog. Both cancelling and the Cancel button end in
     * onGetRootCanceled. Select passes the picker intent to the listener, which must not be null.
     */
    public static Dialog getInfoDialog(final Context context, final FileSystemInfo fileSystemInfo, final OnStartSelectSDCardRootListener listener) {

        final Dialog dialog = new Dialog(context);
        dialog.setTitle(R.string.alert_saf_get_root_info_title);

        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                d.dismiss();
                SAFHelper.onGetRootCanceled(context);
            }
        });

        View contentView = LayoutInflater.from(context).inflate(R.layout.sd_get_access_info, null);
        dialog.setContentView(contentView);

        contentView.findViewById(R.id.dialog_saf_info_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onStartSelectSDCardRoot(SAFHelper.getRootRequestIntent());
            }
        });
        
        contentView.findViewById(R.id.dialog_saf_info_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                SAFHelper.onGetRootCanceled(context);
            }
        });

        final TextView textView = (TextView) contentView.findViewById(R.id.dialog_saf_info_text);

        // The card name is the text after the last slash: "/mnt/ext" gives "ext". With no slash it
        // is "sdcard1", and a trailing slash gives an empty name.
        final String root = fileSystemInfo.getRoot();
        final int slashPos = root.lastIndexOf("/");
        final String rootName = slashPos == -1 ? "sdcard1" : root.substring(slashPos + 1);

        textView.setText(context.getString(R.string.alert_saf_get_root_info_msg, rootName, root));

        return dialog;
    }

    /**
     * isRootAvailable first loads a persisted grant, so this also works when the cache is empty
     * after a restart.
     */
    @TargetApi(21)
    public static void deleteSAFRoot(final Context context) {
        if (SAFHelper.isRootAvailable(context)) {
            context.getContentResolver().releasePersistableUriPermission(rootUri, PERSISTED_URI_FLAGS);
            rootUri = null;
            Log.i(TAG, "deleted SAF root permission");
        }
    }

    /**
     * Reads only the cache and never loads a persisted grant, so it returns null until something
     * has set rootUri.
     */
    @TargetApi(21)
    static Uri getRootDocumentUri() {

        if (rootUri == null) {
            return null;
        }
        return DocumentsContract.buildDocumentUriUsingTree(rootUri,
            DocumentsContract.getTreeDocumentId(rootUri));
    }

    public static void onGetRootCanceled(final Context context) {

        Log.i(TAG, "onGetRootCanceled");
    }
}
