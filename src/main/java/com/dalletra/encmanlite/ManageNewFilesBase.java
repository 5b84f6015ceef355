/*
 * Collects the not-yet-managed files of a folder, lets the user choose encryption and decryption
 * roots, an algorithm and deletion options, then encrypts them on a background thread. Subclasses
 * supply the layout and fill the file list through setFilesToBeManaged from the onCreateCustom and
 * onStartCustom hooks, while this class binds the shared controls and sets spinner defaults on the
 * first start. A save click calls manageNew directly, or on Lollipop external SD cards first goes
 * through a storage access info dialog and the picker result. manageNew shows a progress dialog,
 * runs app.newManagedFolder on a worker thread, stores the outcome in the result field and posts
 * onFinished back through a handler. onFinished either returns RESULT_OK to the caller or shows an
 * error dialog, which reads the message and follow-up action that showErrorBox stored in fields.
 */
package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.common.FolderInfo;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A basic implementation of the managed file creation screen (New managed files)
 * <p/>
 * This class implements common behavior of new managed files.
 * Behavior that is specific for file/folder is implemented in derived classes.
 */
public abstract class ManageNewFilesBase extends Activity implements View.OnClickListener
{
  // The current folder to be managed (and must contain the files!)
  protected FolderInfo currentFolder;

  private EncMan app;
  /**
   * Only the files from the last setFilesToBeManaged call whose isManagedCheck was false; null
   * until a subclass calls it, and manageNew returns early while it is null or empty.
   */
  private List<FileInfo> filesToBeManaged;
  private CheckBox control_delete_orig;
  private Spinner control_algorithm;
  private Spinner control_encroot;
  private Spinner control_decroot;
  private CheckBox control_delete_empty_folders;
  /**
   * Sum of getByteSize over filesToBeManaged; used to size the progress dialog.
   */
  private long totalByteSize;
  private Button button_save;
  /**
   * Read from EXTRA_CALLED_FROM_SEND; when true, cancelling deletes the received copies and
   * returns RESULT_CANCELED instead of just finishing.
   */
  protected boolean calledFromSend;
  /**
   * Message and follow-up action passed from showErrorBox to openErrorBox, because showDialog
   * carries only the dialog id.
   */
  private String errorMessage;
  private PostAction errorPostAction;
  /**
   * Written by the worker thread and read by onFinished after the handler post; it stays null when
   * newManagedFolder throws.
   */
  private ResultAndInfo<ManagedFile> result;
  private WakeLockProgressDialog progressDialog;
  /**
   * Keeps onStart from reapplying defaults when the activity becomes visible again.
   */
  private boolean defaultsSet;

  public static final int DIALOG_ERROR = 1;
  public static final int DIALOG_SAF_GET_ROOT = 2;
  /**
   * Request code that onActivityResult matches to handle the SD card root picker result.
   */
  private static final int REQUEST_CODE_SAF_GET_ROOT = 10;

  /**
   * Layout resource for this screen; it must contain the delete-original checkbox and the three
   * spinners, which onCreate uses without null checks.
   */
  public abstract int getCustomContentView();

  /**
   * Called at the end of onCreate, after all shared controls are bound, so a subclass can call
   * setFilesToBeManaged here (it enables or disables button_save).
   */
  public abstract void onCreateCustom();

  public abstract void onStartCustom();

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    UiHelper.setStyle(ManageNewFilesBase.this, true);
    super.onCreate(savedInstanceState);
    app = (EncMan) getApplication();
    setContentView(getCustomContentView());

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    // The folder and the send flag come from the launching intent's extras; the folder must
    // already contain the files to be encrypted.
    currentFolder = (FolderInfo) extras.get(EncMan.EXTRA_SELECT_FILE);
    calledFromSend = extras.getBoolean(EncMan.EXTRA_CALLED_FROM_SEND);

    button_save = (Button) findViewById(R.id.control_newManagedFiles_saveButton);
    if (button_save != null) button_save.setOnClickListener(this);

    Button cancelButton = (Button) findViewById(R.id.control_newManagedFiles_cancelButton);
    if (cancelButton != null) cancelButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        doFinish();
      }
    });
    control_delete_orig = (CheckBox) findViewById(R.id.control_newManagedFiles_delete_orig);
    control_delete_orig.setChecked(app.deleteOriginalOnEncryption);

    control_algorithm = (Spinner) findViewById(R.id.control_newManagedFiles_algorithm);
    control_encroot = (Spinner) findViewById(R.id.control_newManagedFiles_encroot);
    control_decroot = (Spinner) findViewById(R.id.control_newManagedFiles_decroot);
    // The root adapters are set here so that setRootDefaults in onStart can select positions in
    // them.
    initRootAdapters();

    control_delete_empty_folders = (CheckBox) findViewById(R.id.control_newManagedFiles_delete_empty_folders);
    if (control_delete_empty_folders != null /* Optional! */)
    {
      control_delete_empty_folders.setChecked(app.deleteEmptyFoldersOnEncryption);
    }
    onCreateCustom();

    // Keeps the soft keyboard hidden when the screen opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    UiHelper.tryToHideFromRecentApp(ManageNewFilesBase.this);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // The defaults are set at the first start only, so root and algorithm selections stay as the
    // user chose them when the screen becomes visible again (the SD card picker's result comes
    // after onStart).
    if (!defaultsSet)
    {
      defaultsSet = true;
      setRootDefaults();

      // Set the default algorithm in the spinner :-)
      String[] algorithm_values = getResources().getStringArray(R.array.entryvalues_preference_encryption_algorithm);
      String defaultAlgorithm = EncMan.DEFAULT_CIPHER.toString();
      // Falls back to position 0 when DEFAULT_CIPHER's string is not in the values array; e.g.
      // values {A, B, C} with default B select position 1.
      int index = 0;
      for (int i = 0; i < algorithm_values.length; i++)
      {
        if (algorithm_values[i].equals(defaultAlgorithm)) index = i;
      }
      control_algorithm.setSelection(index);
    }

    onStartCustom();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Registers this screen with the application's stack on every resume.
    app.putOnStack(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Temporarily not necessary
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // showDialog calls this once per id and keeps the dialog; the error dialog removes itself on
    // OK so the next showErrorBox builds it again with the new message.
    if (id == DIALOG_ERROR) return openErrorBox();
    else if (id == DIALOG_SAF_GET_ROOT)
    {
      // The info dialog's callback launches the SD card root picker, whose result arrives in
      // onActivityResult under REQUEST_CODE_SAF_GET_ROOT.
      return SAFHelper.getInfoDialog(this, currentFolder.getFileSystemInfo(), new SAFHelper.OnStartSelectSDCardRootListener()
      {
        @Override
        public void onStartSelectSDCardRoot(Intent selectRootIntent)
        {
          ManageNewFilesBase.this.startActivityForResult(selectRootIntent, REQUEST_CODE_SAF_GET_ROOT);
        }
      });
    }
    else return null;
  }

  @Override
  public void onClick(View v)
  {
    UsageChecker.action(ManageNewFilesBase.this);
    // On Lollipop, a folder on the external SD card needs a storage access root before writing;
    // without an available root the user first sees the picker info dialog.
    if (UiHelper.LOLLIPOP && currentFolder.getFileSystemInfo().isLollipopExtSdCard())
    {
      if (SAFHelper.isRootAvailable(this))
      {
        manageNew();
      }
      else
      {
        showDialog(DIALOG_SAF_GET_ROOT); // --> onCreateDialog(DIALOG_SAF_GET_ROOT)
      }
    }
    else
    {
      manageNew();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CODE_SAF_GET_ROOT)
    {
      SAFHelper.onSAFPickerResult(this, resultCode, data);
      // manageNew is called for every picker result code, cancelled or not, after SAFHelper has
      // processed it.
      manageNew();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    UsageChecker.action(ManageNewFilesBase.this);
    switch (item.getItemId())
    {
      case android.R.id.home:
        doFinish();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  protected void doFinish()
  {
    // For a share (SEND) launch, only files that exist and lie in the app's received directory are
    // deleted, so originals elsewhere stay untouched.
    if (calledFromSend)
    {
      for (FileInfo fileInfo : filesToBeManaged)
      {
        File file = fileInfo.getFile();
        if (fileInfo.exists() && ImageHelper.isInTheAppReceivedDirectory(ManageNewFilesBase.this, file))
        {
          // Delete temp file ...
          file.delete();
        }
      }
      // ... if called from SEND
      Intent retIntent = new Intent();
      retIntent.putExtra("result", false);
      setResult(RESULT_CANCELED, retIntent);
      finish();
    }
    else finish();
  }

  /**
   * Filters out already managed files and sums the sizes of the rest; e.g. 5 files with 2 already
   * managed leave 3 files and the total of their three sizes, and the save button is enabled only
   * when at least one file remains.
   */
  protected void setFilesToBeManaged(Collection<FileInfo> files)
  {
    filesToBeManaged = new ArrayList<FileInfo>(files.size());
    totalByteSize = 0;
    for (FileInfo fileInfo : files)
    {
      if (!fileInfo.isManagedCheck())
      {
        filesToBeManaged.add(fileInfo);
        totalByteSize += fileInfo.getByteSize();
      }
    }
    button_save.setEnabled(filesToBeManaged.size() > 0);
  }

  protected List<FileInfo> getFilesToBeManaged()
  {
    return filesToBeManaged;
  }

  protected long getTotalByteSize()
  {
    return totalByteSize;
  }

  protected void manageNew()
  {
    if (filesToBeManaged == null || filesToBeManaged.size() == 0) return;
    // All UI choices are read into finals on the UI thread before the worker starts, because the
    // worker must not touch views.
    final String encryptionRoot = (String) control_encroot.getSelectedItem();
    final String decryptionRoot = (String) control_decroot.getSelectedItem();

    final boolean delete_orig = control_delete_orig.isChecked();
    final boolean deleteEmptyFolders = control_delete_empty_folders != null && control_delete_empty_folders.isChecked();

    final int pos = control_algorithm.getSelectedItemPosition();
    final String[] algorithm_values = getResources().getStringArray(R.array.entryvalues_preference_encryption_algorithm);
    // The spinner position indexes the same values array used for the default in onStart, so the
    // spinner entries and that array must stay in the same order.
    final String algorithm = algorithm_values[pos];

    String res = getResources().getString(R.string.alert_newManagedFiles_processing);
    // Initial progress text reports file 1 of the total count.
    res = String.format(res, 1, filesToBeManaged.size());

    // The progress maximum is the total byte count divided by PROGRESS_BYTE_DIVIDER, truncated to
    // int, so it fits the dialog's int range.
    progressDialog = EncMan.showDefaultProgressDialog(this, (int) (getTotalByteSize() / EncMan.PROGRESS_BYTE_DIVIDER), currentFolder.getFileName(), res, true);
    // At start of thread: Progress dialog showing!

    final Handler handler = EncMan.getDefaultHandler(progressDialog);

    // Runs after the worker ends, whether or not it threw: it clears keep-screen-on and closes the
    // progress dialog. On success it returns RESULT_OK via backToParent, and when a warning is
    // present it shows that warning first and calls backToParent from the dialog's OK button.
    final Runnable onFinished = new Runnable()
    {
      public void run()
      {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ManageNewFilesBase.this.dismissProgressDialog();
        if (ManageNewFilesBase.this.result != null)
        {
          if (ManageNewFilesBase.this.result.isOK())
          {
            if (ManageNewFilesBase.this.result.isOKWithWarning())
            {
              ManageNewFilesBase.this.showErrorBox(ManageNewFilesBase.this.result.getErrorText(),
                  new PostAction()
                  {
                    @Override
                    public void perform()
                    {
                      backToParent();
                    }
                  });
            }
            else backToParent();
          }
          else
          {
            showErrorBox(ManageNewFilesBase.this.result);
          }
          if (!ManageNewFilesBase.this.result.isOK())
          {
            showErrorBox(ManageNewFilesBase.this.result);
          }
        }
        else
        {
          // result is still null only when newManagedFolder itself threw.
          String res = getResources().getString(R.string.alert_error_internal_text);
          showErrorBox(String.format(res, "Failed to add new managed files!"), null);
        }
      }
    };
    // The screen is kept on while the work runs; onFinished clears the flag.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    Thread t = new Thread()
    {
      public void run()
      {
        // Cleared first so that an exception leaves null for onFinished to report.
        result = null;
        try
        {
          // The list of managed files is reread only after newManagedFolder returns without
          // throwing.
          result = app.newManagedFolder(handler, currentFolder, filesToBeManaged, encryptionRoot, decryptionRoot, algorithm, delete_orig, deleteEmptyFolders);
          // AND we reload the new managed files!
          app.readManagedFilesList(true);
        }
        catch (Exception e)
        {
          // Caught here, as an uncaught exception would end the app.
          Log.e("encmanlite.UI", "ManageNewFilesBase.manageNew", e);
        }
        finally
        {
          // Posting from finally means the progress dialog is closed and the user informed even
          // after an exception.
          handler.post(onFinished);
        }
      }
    };
    t.start();
    // At this point: Progress dialog showing on UI thread!
  }

  /**
   * dismiss can throw, for example when the window is already gone; the exception is logged and
   * the reference is cleared either way.
   */
  private void dismissProgressDialog()
  {
    UsageChecker.action(ManageNewFilesBase.this);
    if (progressDialog != null)
    {
      try
      {
        progressDialog.dismiss();
      }
      catch (Exception e)
      {
        Log.e("encmanlite.UI", "ManageNewFilesBase.onFinished progressDialog.dismiss", e);
      }
      progressDialog = null;
    }
  }

  protected void showErrorBox(final String errorMsg, PostAction postAction)
  {
    // Stored for openErrorBox, which onCreateDialog calls for DIALOG_ERROR.
    errorMessage = errorMsg;
    errorPostAction = postAction;
    showDialog(DIALOG_ERROR);
  }

  protected void showErrorBox(final ResultAndInfo result)
  {
    showErrorBox(result.getErrorTextForUser(getResources()), null);
  }

  /**
   * Returns null when no message is set, so showDialog shows nothing; the OK button removes the
   * dialog before running the post action, so a later error builds a fresh dialog with its own
   * text.
   */
  protected AlertDialog openErrorBox()
  {
    if (errorMessage == null)
    {
      return null;
    }
    final ManageNewFilesBase base = this;
    AlertDialog alertDialog = new AlertDialog.Builder(ManageNewFilesBase.this)
        .setIcon(android.R.drawable.ic_dialog_alert).setMessage(errorMessage)
        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            UsageChecker.action((Activity) base);
            removeDialog(DIALOG_ERROR);
            if (errorPostAction != null) errorPostAction.perform();
          }
        })
        .create();
    return alertDialog;
  }

  protected void initRootAdapters()
  {
    // The converters shorten only the text shown in each spinner row by replacing the app's own
    // encrypted or decrypted data path with a short marker.
    KeyValueAdapterConverter<String> appAndroidDataConverterEnc = new KeyValueAdapterConverter<String>()
    {
      public String convertValueToText(String value)
      {
        return value.replace("/Android/data/com.dalletra.encmanlite/encrypted", "/*And...*");
      }
    };
    KeyValueAdapterConverter<String> appAndroidDataConverterDec = new KeyValueAdapterConverter<String>()
    {
      public String convertValueToText(String value)
      {
        return value.replace("/Android/data/com.dalletra.encmanlite/decrypted", "/*And...*");
      }
    };
    KeyValueAdapter<String> adapter_encroot = new KeyValueAdapter<String>(this,
        android.R.layout.simple_spinner_item, FileIoHandling.getEncRootStrings(), appAndroidDataConverterEnc);
    control_encroot.setAdapter(adapter_encroot);
    KeyValueAdapter<String> adapter_decroot = new KeyValueAdapter<String>(this,
        android.R.layout.simple_spinner_item, FileIoHandling.getDecRootStrings(), appAndroidDataConverterDec);
    control_decroot.setAdapter(adapter_decroot);
  }

  /**
   * Selects the roots that FileIoHandling matches to the folder's file system; a negative position
   * means no match and falls back to the first entry.
   */
  protected void setRootDefaults()
  {
    FileSystemInfo root = currentFolder.getFileSystemInfo();
    int encRootPos = FileIoHandling.getEncRootStringPos(root);
    control_encroot.setSelection(encRootPos >= 0 ? encRootPos : 0);
    int decRootPos = FileIoHandling.getDecRootStringPos(root);
    control_decroot.setSelection(decRootPos >= 0 ? decRootPos : 0);
  }

  /**
   * Returns RESULT_OK with result=true so the caller knows new managed files were created.
   */
  protected void backToParent()
  {
    Intent retIntent = new Intent();
    retIntent.putExtra("result", true);
    setResult(RESULT_OK, retIntent);
    finish();
  }
}
