/*
 * Adds a single file to the managed files: the user picks the encryption and decryption roots, a
 * cipher and whether the original is deleted, and then app.newManagedFile does the work on a
 * background thread. A save click first checks whether the file lies on an external SD card under
 * Lollipop; if no SAF root is stored yet, an info dialog launches the system picker, and
 * onActivityResult continues with the same newManagedFile call. The worker thread stores its
 * outcome in the result field and posts onFinished through a handler, which dismisses the progress
 * dialog and either returns RESULT_OK or shows the error box. The error box reads the text and
 * follow-up action that showErrorBox stored in fields.
 */
package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.common.PostAction;
import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;
import com.dalletra.encmanlite.persistence.ImageHelper;
import com.dalletra.encmanlite.persistence.ManagedFile;
import com.dalletra.encmanlite.persistence.saf.SAFHelper;
import com.dalletra.encmanlite.ui.KeyValueAdapter;
import com.dalletra.encmanlite.ui.KeyValueAdapterConverter;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;
import com.dalletra.encmanlite.ui.WakeLockProgressDialog;

import java.io.File;

public class ManageNewFileSimple extends Activity
        implements View.OnClickListener {

    // Used as Dialog id
    public static final int DIALOG_ERROR = 1;
    /**
     * Shown when the file is on a Lollipop external SD card and no SAF root is available; its
     * dialog starts the root picker.
     */
    public static final int DIALOG_SAF_GET_ROOT = 2;

    /**
     * Request code that onActivityResult uses to recognise the picker's answer.
     */
    private static final int REQUEST_CODE_SAF_GET_ROOT = 10;

    /*
     ************************************************************************************************
     ** Member variables
     ************************************************************************************************
     */

    EncMan app;

    /**
     * Read from the intent extra in onCreate; onStart, onClick, doFinish and newManagedFile all
     * use it without a null check.
     */
    FileInfo currentFile;

    private TextView control_filePath;
    private CheckBox control_delete_orig;
    private Spinner control_encroot;
    private Spinner control_decroot;
    private Spinner control_algorithm;
    /**
     * When true, cancelling deletes the passed file if it lies in the app's received directory and
     * returns RESULT_CANCELED with a false "result" extra.
     */
    private boolean calledFromSend;

    private WakeLockProgressDialog progressDialog;
    /**
     * Written by the worker thread in newManagedFile and read by onFinished once the handler has
     * run it; null there means the call threw.
     */
    private ResultAndInfo<ManagedFile> result;
    /**
     * Together with errorPostAction, this holds the content for the next error dialog that
     * openErrorBox builds.
     */
    private String errorMessage;
    private PostAction errorPostAction;
    /**
     * Set on the first onStart so later starts, such as the return from the SD card picker, do not
     * reset the spinners.
     */
    private boolean defaultsSet;

    /*
     ************************************************************************************************
     ** Activity life cycle
     ************************************************************************************************
     */

    public void onCreateInit(){

        // Must run before the findViewById calls in onCreate, which look up views in this layout.
        setContentView(R.layout.managed_new_file_simple);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Style must be set before call to super to apply the theme.
        UiHelper.setStyle(this, false);
        super.onCreate(savedInstanceState);
        app = (EncMan)getApplication();

        onCreateInit();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Cast from the untyped extra; the caller must put a FileInfo under this key.
        currentFile = (FileInfo)extras.get(EncMan.EXTRA_SELECT_FILE);
        calledFromSend = extras.getBoolean(EncMan.EXTRA_CALLED_FROM_SEND);

        control_filePath = (TextView) findViewById(R.id.control_newManaged_filePath);
        control_delete_orig = (CheckBox) findViewById(R.id.control_newManaged_delete_orig);
        control_algorithm = (Spinner) findViewById(R.id.control_newManaged_algorithm);
        control_encroot = (Spinner) findViewById(R.id.control_newManaged_encroot);
        control_decroot = (Spinner) findViewById(R.id.control_newManaged_decroot);
        // Adapters are set here, and the defaults are selected later in onStart once the adapters
        // exist.
        initRootAdapters();

        // The checkbox starts from the app-wide setting, and the user may change it for this file
        // only.
        control_delete_orig.setChecked(app.deleteOriginalOnEncryption);

        Button saveButton = (Button) findViewById(R.id.control_newManaged_saveButton);
        if (saveButton != null) {
            saveButton.setOnClickListener(this);
        }

        Button cancelButton = (Button) findViewById(R.id.control_newManaged_cancelButton);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doFinish();
                }
            });
        }

        // Hide keyboard at start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        UiHelper.tryToHideFromRecentApp(this);
    }

    /**
     * Fills the file path, the root defaults and preselects the default cipher. The defaults are
     * set at the first start only, so a return to the screen (the SD card picker's result comes
     * after onStart) keeps the user's choices.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The path is refreshed on every start, before the early return for defaults.
        control_filePath.setText(currentFile.getFilePath());
        if (defaultsSet) {
            return;
        }
        defaultsSet = true;
        setRootDefaults();

        // Preselects the spinner entry whose value equals the default cipher; the spinner's
        // positions match this value array. If the array were {"A","B","C"} and the default "B",
        // pos becomes 1. If nothing matches, pos stays 0.
        String[] algorithms = getResources().getStringArray(R.array.entryvalues_preference_encryption_algorithm);
        String defaultCipher = EncMan.DEFAULT_CIPHER.toString();
        int pos = 0;
        for (int i=0; i < algorithms.length; i++) {
            if (algorithms[i].equals(defaultCipher)) {
                pos = i;
            }
        }
        control_algorithm.setSelection(pos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.putOnStack(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Maps dialog ids to dialogs: DIALOG_ERROR gives the error box, which is null when no
        // message is set; DIALOG_SAF_GET_ROOT gives an info dialog whose listener launches the
        // picker; any other id gives null.
        return (id== DIALOG_ERROR) ? openErrorBox() :
                (id == DIALOG_SAF_GET_ROOT ?
                        SAFHelper.getInfoDialog(this, currentFile.getFileSystemInfo(), new SAFHelper.OnStartSelectSDCardRootListener() {
                            @Override
                            public void onStartSelectSDCardRoot(Intent selectRootIntent) {
                                startActivityForResult(selectRootIntent, REQUEST_CODE_SAF_GET_ROOT);
                            }
                        }) : null);
    }

    /*
     ************************************************************************************************
     ** Button/interaction callback
     ************************************************************************************************
     */

    @Override
    public void onClick(View v) {
        UsageChecker.action(this);
        // The SAF root is needed only on Lollipop for a file on an external SD card; other files
        // go straight to newManagedFile.
        if (UiHelper.LOLLIPOP && currentFile.getFileSystemInfo().isLollipopExtSdCard()) {
            if (SAFHelper.isRootAvailable(this))
                newManagedFile();
            else
                showDialog(DIALOG_SAF_GET_ROOT);
        } else {
            newManagedFile();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SAF_GET_ROOT) {
            // The picker's result is handed to SAFHelper first, and then the file is processed
            // whatever resultCode was.
            SAFHelper.onSAFPickerResult(this, resultCode, data);
            newManagedFile();
        }
    }

    /*
     ************************************************************************************************
     ** Options Menu Handling
     ************************************************************************************************
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        UsageChecker.action(this);
        switch (item.getItemId()) {
            case android.R.id.home:
                doFinish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void doFinish() {
        UsageChecker.action(this);
        // On cancel from a send, the received copy is removed, but only a file inside the app's
        // received directory, so files elsewhere are kept.
        if (calledFromSend) {
            // the original file -- to be deleted
            File file = currentFile.getFile();
            if (file.exists() && ImageHelper.isInTheAppReceivedDirectory(this, file)) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            Intent retIntent = new Intent();
            retIntent.putExtra("result", false);
            setResult(RESULT_CANCELED, retIntent);
            finish();
        } else {
            finish();
        }
    }


    /*
     ************************************************************************************************
     ** Manage the files that go into the list
     ************************************************************************************************
     */

    protected String getNewTitle() {
        return currentFile.getTitle();
    }

    protected void newManagedFile() {

        String title = getNewTitle();
        // An empty title stops processing without any message.
        if (title.equals("")) {
            return;
        }

        // The spinner items are the root strings from FileIoHandling, so the selected item is
        // passed on as a root path.
        final String encryptionRoot = (String) control_encroot.getSelectedItem();
        final String decryptionRoot = (String) control_decroot.getSelectedItem();
        final boolean delete_orig = control_delete_orig.isChecked();
        final int pos = control_algorithm.getSelectedItemPosition();
        // Indexes the same value array that onStart searched, so the spinner position maps to a
        // cipher value.
        final String algorithm = getResources().getStringArray(R.array.entryvalues_preference_encryption_algorithm)[pos];

        final String msg1 =
                getResources().getString(R.string.alert_newManagedFile_processing);

        // The size is cast to int and used for the block size and for the progress maximum.
        int byteSize = (int) currentFile.getByteSize();
        final int blockSize = FileIoHandling.getBlockSize(byteSize);
        final Handler finalHandler;
        // Small files get a plain Handler on the UI thread and no dialog. Larger ones get a
        // progress dialog, holding a wake lock from MAX_SIZE_WITHOUT_WAKE_LOCK on, plus a handler
        // tied to it.
        if (byteSize < EncMan.MAX_SIZE_WITHOUT_PROGRESS) {
            // never use progress dialog for smaller files (< 20 KB)
            finalHandler = new Handler();
        } else {
            progressDialog = EncMan.showDefaultProgressDialog(this, byteSize, currentFile.getFileName(), msg1, byteSize >= EncMan.MAX_SIZE_WITHOUT_WAKE_LOCK);
            finalHandler = EncMan.getDefaultHandler(progressDialog);
        }

        final Runnable onFinished = new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread after the worker finishes, whether it succeeded or
                // threw.
                dismissProgressDialog();
                if (result != null) {
                    if (result.isOK()) {
                        // A success with a warning shows the warning first and returns to the
                        // parent only after the user confirms it.
                        if (result.isOKWithWarning()) {
                            showErrorBox(result.getErrorText(), new PostAction() {
                                @Override
                                public void perform() {
                                    backToParent();
                                }
                            });
                        } else {
                            backToParent();
                        }
                    } else {
                        showErrorBox(result);
                    }
                } else {
                    // A null result means newManagedFile threw, and the exception was only logged.
                    String res = getResources().getString(R.string.alert_error_internal_text);
                    String msg = String.format(res, "Failed to add new managed file!");
                    showErrorBox(msg, null);
                }
            }
        };

        Thread t = new Thread() {
            public void run() {
                // Cleared so an outcome from an earlier attempt cannot be reported for this one.
                result = null;
                try {
                    result = app.newManagedFile(finalHandler, blockSize, true, msg1, currentFile, title,
                                           encryptionRoot, decryptionRoot,
                                           algorithm, delete_orig, app.deleteEmptyFoldersOnEncryption);
                    // update UI list
                    app.readManagedFilesList(true);
                } catch (Exception e) {
                    // Caught here, as an uncaught exception would end the app.
                    Log.e("encmanlite.UI", "ManageNewFileSimple.newManagedFile", e);
                } finally {
                    // Posted in finally so the progress dialog is dismissed and the user informed
                    // even after an exception.
                    finalHandler.post(onFinished);
                }
            }
        };
        t.start();
    }

    private void dismissProgressDialog() {
        UsageChecker.action(this);
        // progressDialog is null for small files or once it has been dismissed, so a second call
        // does nothing.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e("encmanlite.UI", "ManageNewFileSimple.onFinished progressDialog.dismiss", e);
            }

            progressDialog = null;
        }
    }

    /*
     ************************************************************************************************
     ** UI Handling
     ************************************************************************************************
     */

    protected void showErrorBox(String errorMsg, PostAction postAction) {
        // showDialog builds the dialog from these fields through onCreateDialog, so they must be
        // set first.
        this.errorMessage = errorMsg;
        this.errorPostAction = postAction;
        showDialog(DIALOG_ERROR);
    }

    protected void showErrorBox(ResultAndInfo result) {
        showErrorBox(result.getErrorTextForUser(getResources()), null);
    }

    protected AlertDialog openErrorBox() {
        if (errorMessage == null) {
            // Returning null lets onCreateDialog yield no dialog when no message was ever stored.
            return null;
        }
        final ManageNewFileSimple simple = this;
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(errorMessage)
                .setNeutralButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UsageChecker.action(simple);
                                // Removing the dialog instead of only dismissing it makes the next
                                // showDialog rebuild it with the current message.
                                removeDialog(DIALOG_ERROR);
                                if (errorPostAction != null) {
                                    errorPostAction.perform();
                                }
                            }
                        })
                .create();
    }

    protected void initRootAdapters() {
        initRootAdapters(this, control_encroot, control_decroot);
    }

    /**
     * Fills the two root spinners; also used by the set-roots dialog of the managed files.
     */
    static void initRootAdapters(Context context, Spinner control_encroot, Spinner control_decroot) {

        // Both converters replace the app's own data folder part of a root path with a short
        // marker for the spinner text.
        KeyValueAdapterConverter<String> ce = new KeyValueAdapterConverter<String>() {
            @Override
            public String convertValueToText(String valueFromIn) {
                return valueFromIn.replace("/Android/data/com.dalletra.encmanlite/encrypted", "/*And...*");
            }
        };

        KeyValueAdapterConverter<String> cd = new KeyValueAdapterConverter<String>() {
            @Override
            public String convertValueToText(String valueFromIn) {
                return valueFromIn.replace("/Android/data/com.dalletra.encmanlite/decrypted", "/*And...*");
            }
        };

        KeyValueAdapter<String> adapter_encroot =
                new KeyValueAdapter<String> (context, android.R.layout.simple_spinner_item, FileIoHandling.getEncRootStrings(), ce);
        control_encroot.setAdapter(adapter_encroot);

        KeyValueAdapter<String> adapter_decroot =
                new KeyValueAdapter<String> (context, android.R.layout.simple_spinner_item, FileIoHandling.getDecRootStrings(), cd);
        control_decroot.setAdapter(adapter_decroot);
    }

    protected void setRootDefaults() {
        // Selects the roots that match the file's base; a negative position, meaning no match,
        // falls back to the first entry.
        FileSystemInfo root = currentFile.getBase();
        int pos = FileIoHandling.getEncRootStringPos(root);
        control_encroot.setSelection((pos >= 0) ? pos : 0);
        pos = FileIoHandling.getDecRootStringPos(root);
        control_decroot.setSelection((pos >= 0) ? pos : 0);
    }

    protected void backToParent() {
        Intent retIntent = new Intent();
        // Tells the caller the file was added: RESULT_OK with a true "result" extra.
        retIntent.putExtra("result", true);
        setResult(RESULT_OK, retIntent);
        finish();
    }
}
