package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.common.TextUtil;
import com.dalletra.encmanlite.filedialog.KeyFileSelectDialog;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;
import com.dalletra.encmanlite.persistence.KeyFile;
import com.dalletra.encmanlite.persistence.ManagedFile;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Implementation for the main backup window. 
 * @startuml BackupWindow.png
 * left to right direction
 * skinparam backgroundColor transparent
 * start
 * :Estimate where to backup files;
 * :Update key files;
 * :Prepare share information;
 * :Call Android "Send" action;
 * : ;
 * :Ask, if date marker file is to be set;
 * :Update date marker file;
 * stop
 * @enduml
 */
public class BackupWindow extends Activity
{
	private final static int REQUEST_CODE_KEYFILE_SELECT = 1;

	public static final int DIALOG_ERROR = 10;
	public static final int DIALOG_INFO = 11;

	final static int  MENU_ITEM_CANCEL = Menu.FIRST;

	private static final int STATE_CLOUD_SAVE_STARTED = 1;

	private final static int DIALOG_CLOUD_CONFIRM = 1;
	private final static int DIALOG_CLOUD_CONFIRM_TIMESTAMP = 2;
	private final static int DIALOG_RESTORE_ANYWAY = 4;

	private final static int DIALOG_RESTORE_CLOUD_1 = 5;
	private final static int DIALOG_RESTORE_CLOUD_n = 6;
	
	private final static int DIALOG_RESTORE_META_1 = 7;
	private final static int DIALOG_RESTORE_META_n = 8;
	
	private EncMan app;

	private ProgressDialog progressDialog;
	private String lastProgressDialog;

	protected ResultAndInfo<String> result;
	protected String errorOrInfoMessage;

	protected List<KeyFile> restoreListAddContent = null;
	protected List<KeyFile> restoreListUpdateMetaData = null;

	private TextView text;

	/**
	 * The modification time of this file in each encryption root marks the last upload. Files
	 * newer than it count as changed.
	 */
	public final static String TOUCH_FILE = File.separator + "last-cloud-upload.txt";

	protected ArrayList<Uri> cloudArrayUri = null;

	// Keep track of what's happening on the screen
	private int currentState = 0;

	/**
	 * Called when the activity is first created. 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		UiHelper.setStyle(this, true);
		super.onCreate(savedInstanceState);

		// Returns before app and the views are assigned. onStart then finishes the activity.
		if (UsageChecker.isOnTheWayBackToStart()) {
			// On the way back to the start activity: nothing to set up, onStart() finishes this activity
			return;
		}

		app = (EncMan)getApplication();

		setContentView(R.layout.backup_window);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		TextView introPath = (TextView)findViewById(R.id.backup_label_intro_pathes);
		List<FileSystemInfo> roots = FileIoHandling.getRootInfos();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < roots.size(); i++) {
			if (i > 0) {
				sb.append("\n");
			}
			sb.append(roots.get(i).getMyEncryptionDirFileInThisFileSystem().getAbsolutePath());
		}
		introPath.setText(sb.toString());

		Button backupButton = (Button)findViewById(R.id.control_backup_button);
		final Button restoreButton = (Button)findViewById(R.id.control_restore_button);
		text = (TextView)findViewById(R.id.control_backup_text);

		// The inner listeners need the activity for UsageChecker.action.
		final Activity window = this;
		backupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UsageChecker.action(window);
				onClickBackup();
			}
		});
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UsageChecker.action(window);
				onClickRestore(false);
			}
		});
		// The fix button exists only while checkFixPaths reports work to do. It copies the restore
		// button's layout parameters so the row stays uniform.
		if (app.checkFixPaths()) {
			// A recovery of file system relative paths is necessary; the button is only shown as long as it is
			LinearLayout buttons = (LinearLayout)findViewById(R.id.control_backup_all_buttons);
			Button fixButton = new Button(this);
			fixButton.setText(R.string.backup_button_startFixing);
			ViewGroup.LayoutParams params = restoreButton.getLayoutParams();
			fixButton.setLayoutParams(params);
			fixButton.setTextSize(14);
			fixButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UsageChecker.action(window);
					onClickFixPath();
				}
			});
			if (buttons != null) {
				buttons.addView(fixButton);
			}
		}

		UiHelper.setHomeButtonAsBack(this, true);
		UiHelper.tryToHideFromRecentApp(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (UsageChecker.isOnTheWayBackToStart()) {
			// We are on the way back to the start activity, kill(finish) this
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Store this window for any time later ...
		app.putOnStack(this);

		if (UsageChecker.actionOnResume(this)) {
			UsageChecker.killThisActivity(this);
		} else {
			// if we returned from the cloud application show a dialog to update our timestamp file
			if (currentState == STATE_CLOUD_SAVE_STARTED) {
				showDialog(DIALOG_CLOUD_CONFIRM_TIMESTAMP);
			}
		}
	}
	
	//===============================================
	// M E N U
	//===============================================

	/**
	 * Set once the menu of the activity. 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		if (UiHelper.HOLO) {
			MenuItem item = menu.add(Menu.NONE, MENU_ITEM_CANCEL, Menu.NONE, R.string.menu_cancel).setIcon(R.drawable.ic_menu_back_holo);
			UiHelper.showAsActionAlways(item, false);
		} else {
			menu.add(Menu.NONE, MENU_ITEM_CANCEL, Menu.NONE, R.string.menu_cancel).setIcon(R.drawable.ic_menu_back);
		}
		return true;
	}

	/**
	 * Returns false, if there was nothing to do ;-)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean ret;
        
		UsageChecker.action(this);
        
		switch (item.getItemId()) {
		case MENU_ITEM_CANCEL:
		// The home/up button acts exactly like the cancel menu item.
		case android.R.id.home:
			UsageChecker.action(this);
			finish();			
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	//====================================================
	// A L E R T  D I A L O G
	//===================================================

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CLOUD_CONFIRM:
		case DIALOG_CLOUD_CONFIRM_TIMESTAMP:
		case DIALOG_RESTORE_ANYWAY:
		case DIALOG_RESTORE_CLOUD_1:
		case DIALOG_RESTORE_CLOUD_n:
		case DIALOG_RESTORE_META_1:
		case DIALOG_RESTORE_META_n:
			dialog = confirmDialog(id);
			break;
		case DIALOG_ERROR:
			dialog = errorDialog(errorOrInfoMessage, false);
			break;
		case DIALOG_INFO:
			dialog = errorDialog(errorOrInfoMessage, true);
			break;
		}
		return dialog;
	}

	public Dialog errorDialog(String message, boolean info)
	{
		int what = (info) ? DIALOG_INFO : DIALOG_ERROR;
		final BackupWindow window = this;
		return new AlertDialog.Builder(this)
		.setIcon((info) ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
		.setTitle((info) ? R.string.alert_info_title : R.string.alert_error_title)
		.setMessage(message)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				UsageChecker.action(window);
				// Removing the dialog makes the next showDialog for this id rebuild it, so it
				// picks up the current errorOrInfoMessage.
				removeDialog(what);
			}
		})
		.create();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode != RESULT_CANCELED) {

			switch (requestCode) {	

			case (REQUEST_CODE_KEYFILE_SELECT) :
				String result = data.getStringExtra("result");
				if (result != null && result.trim().length() != 0) {
					// Paths arrive joined by the literal separator "@|@". The character classes
					// keep '|' from acting as regex alternation.
					String[] keyFileNames = result.split("[@][|][@]");
					List<KeyFile> files = new ArrayList<KeyFile>();
					for (String filePath: keyFileNames) {
						File file = new File(filePath);
						KeyFile keyFile = new KeyFile(file);
						/* Try to decrypt the key file */
						ResultAndInfo<String> ret = keyFile.decrypt();
						// A key file is added even if decryption failed. Only decrypted files are
						// checked against the database, and getRestoreList sorts them out later.
						if (ret.isOK()) {
							/* If decrypt was ok, check it against the database */
							keyFile.checkAgainstDatabase();
						}
						files.add(keyFile);
					}
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// The folder of the first chosen file becomes the start folder of the next
					// restore. onClickRestore falls back to the start root if it is no longer a
					// directory.
					editor.putString(EncMan.PREF_preference_cloud_restore_dir, files.get(0).getParent());
					editor.commit();
					onRestoreFilesChosen(files);
				}
				break;
			}
		}
	}

	public Bundle getDialogBundle(int what)
	{
		String message;
		Resources resources;
		Bundle ret = new Bundle();
		switch(what) {
		case DIALOG_CLOUD_CONFIRM:
			message = errorOrInfoMessage + "\n" + getResources().getString(R.string.backup_cloud_confirm);
			ret.putString("message", message);
			break;
		case DIALOG_CLOUD_CONFIRM_TIMESTAMP:
			message = getResources().getString(R.string.confirm_cloud_timestamp);
			ret.putString("message", message);
			break;
		case DIALOG_RESTORE_ANYWAY:
			message = getResources().getString(R.string.restore_confirm_keyFilesNeedUpdate);
			ret.putString("message", message);
			break;
		case DIALOG_RESTORE_CLOUD_1:
			message = getResources().getString(R.string.confirm_restore_all_1);
			ret.putString("message", message);
			break;
		case DIALOG_RESTORE_CLOUD_n:
			resources = getResources();
			// restoreListAddContent must be non-null before this id is shown. onRestoreFilesChosen
			// fills it first.
			message = String.format(resources.getString(R.string.confirm_restore_all_n), restoreListAddContent.size());
			ret.putString("message", message);
			break;
		case DIALOG_RESTORE_META_1:
			message = getResources().getString(R.string.confirm_restore_meta_1);
			ret.putString("message", message);
			break;
		case DIALOG_RESTORE_META_n:
			resources = getResources();
			// Same rule here: restoreListUpdateMetaData is filled by onRestoreFilesChosen before
			// this id is shown.
			message = String.format(resources.getString(R.string.confirm_restore_meta_n), restoreListUpdateMetaData.size());
			ret.putString("message", message);
			break;
		default:
			// Only the confirm ids listed in onCreateDialog are valid here.
			throw new IllegalArgumentException("getDialogBundle called with id " + what);
		}

		return ret;
	}

	public Dialog confirmDialog(final int what)
	{
		// The message is read only when the dialog is created. showDialog reuses a created dialog
		// for the same id until removeDialog(id) is called, so a new count or summary appears only
		// after removal.
		String message = getDialogBundle(what).getString("message");
		return new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.alert_confirm_title)
		.setMessage(message)
		.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Both buttons reset the state and remove the dialog, so the timestamp question after
				// returning from the send target is asked only once and the next one shows its own
				// summary or count.
				currentState = 0;
				removeDialog(what);
				switch(what) {
				case DIALOG_CLOUD_CONFIRM:
					performBackup_callSendShare2();
					break;
				case DIALOG_CLOUD_CONFIRM_TIMESTAMP:
					onClickCloudStoreTimestamp();
					break;
				case DIALOG_RESTORE_ANYWAY:
					onClickRestore(true);
					break;
				case DIALOG_RESTORE_CLOUD_1:
				case DIALOG_RESTORE_CLOUD_n:
					restoreCloudContent();
					break;
				case DIALOG_RESTORE_META_1:
				case DIALOG_RESTORE_META_n:
					restoreAllMetaData();
					break;
				}
			}
		})
		.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				currentState = 0;
				removeDialog(what);
			}
		})
		.create();
	}

	/**
	 * Shows a info box with a CLOSE button
	 * @param infoMsg
	 */
	protected void showInfoBox(String infoMsg)
	{
		errorOrInfoMessage = infoMsg;
		showDialog(DIALOG_INFO);
	}

	/**
	 * Shows an error box with a CLOSE button
	 * @param errorMsg
	 */
	protected void showErrorBox(String errorMsg)
	{
		errorOrInfoMessage = errorMsg;
		showDialog(DIALOG_ERROR);
	}

	/**
	 * Shows an error box with a CLOSE button
	 * @param result the information and error text of which is shown
	 */
	protected void showErrorBox(ResultAndInfo<String> result)
	{
		showErrorBox(result.getErrorTextForUser(getResources()));
	}

	//=====================================================
	// M E S S A G E S 
	//=====================================================

	private void clearMessage()
	{
		text.setText("");
	}

	private void appendMessage(String message)
	{
		// Each message becomes its own line after the existing text.
		text.setText(text.getText() + message + "\n");
	}

	private void appendMessage(ResultAndInfo<String> result)
	{
		// On success getErrorText holds the informational text, so it is shown as it is.
		appendMessage((result.isOK()) ? result.getErrorText() : result.getErrorTextForUser(getResources())); 
	}

	//=====================================================
	// P R O G R E S S   D I A L O G
	//=====================================================

	private void setDefaultProgressDialog(String title, String message)
	{
		progressDialog = ProgressDialog.show(this, title, message, true);
		lastProgressDialog = title + " " + message;
	}

	private void cancelProgressDialog()
	{
		UsageChecker.action(this);
		
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		lastProgressDialog = null;
	}

	/**
	 * All workers share result and progressDialog, so a new action is refused while a dialog is
	 * open. The log entry names the blocking dialog.
	 */
	private boolean isProgressDialogActive()
	{
		if (progressDialog != null) {
			Log.e("encmanlite.UI", "ProgressDialog is still active " + lastProgressDialog);
			return true;
		} else {
			return false;
		}
	}
	
	//=====================================================
	// B A C K U P  &  R E S T O R E 
	//=====================================================

	private boolean checkBackupRestoreCondition() {
		boolean ok = false;
		clearMessage();
		if (app.hasUnencryptedFiles()) {
			String message = getResources().getString(R.string.backup_impossible_decryptedFiles);
			appendMessage(message);
			showInfoBox(message);
		} else {
			HashSet<ManagedFile> unaccessibleFiles = app.getUnaccessibleFiles();
			if (!unaccessibleFiles.isEmpty()) {
				String message = getResources().getString(R.string.backup_impossible_encryptedFilesUnaccessible);
				appendMessage(message);
				showInfoBox(message);
			} else {
				ok = true;						
			}
		}
		return ok;
	}

	//===================================================
	// A  B A C K U P  /  U P D A T E
	//===================================================

	public void onClickBackup()
	{
		/* check, first if any progress dialog is still running */
		if (isProgressDialogActive()) {
			return;
		}
		/* check, if any file is decrypted or unaccessible */
		if (!checkBackupRestoreCondition()) {
			return;
		}
		setDefaultProgressDialog(getResources().getString(R.string.backup_progress_title), getResources().getString(R.string.backup_progress_label));

		/* The handler runs inside the UI thread and updates
		 * the ProgressDialog with messages from the worker thread.
		 */
		Handler handler = EncMan.getDefaultHandler(progressDialog);
		performBackup_UpdateKeyFiles(handler);
	}

	// For the backup, we create and start a new Thread.
	// That is, current method is executed inside the UI thread and is only called
	// by a click event (see onClickBackup).
	public void performBackup_UpdateKeyFiles(Handler handler)
	{
		final Runnable onFinished = new Runnable() {
			// Runs on the UI thread via the handler. A null result or a failure ends the backup
			// with an error box, and success continues with the share step.
			@Override
			public void run() {
				if (result == null) {
					cancelProgressDialog();
					String res = getResources().getString(R.string.alert_error_internal_text);
					showErrorBox(String.format(res, "Failed to create key files!"));
				} else if (!result.isOK()) {
					cancelProgressDialog();
					appendMessage(result);
					showErrorBox(result);					
				} else {
					// On success the value is the number of created key files as a decimal string.
					// parseInt throws if it is not numeric.
					int num = Integer.parseInt(result.getValue());
					String res = String.format(getResources().getString(R.string.backup_info_keyfiles_finish), num);
					appendMessage(res);
					// The progress dialog stays open and the same handler is passed on. The next
					// step cancels the dialog in its own onFinished.
					performBackup_callSendShare(handler);
				}
			}
		};
		// result is shared by every worker and cleared before each start. A null result in
		// onFinished therefore means the worker returned nothing. isProgressDialogActive keeps a
		// second worker from starting while one runs.
		result = null;

		Thread t = new Thread() {
			@Override
			public void run()
			{
				// Key files are created in incremental mode only when no full backup is requested
				// and at least one encryption root already has a touch file from an earlier
				// upload.
				result = app.createKeyFiles(!app.fullBackup && isThereATouchFile());
				handler.post(onFinished);
			}
		};
		t.start(); // activate thread! This method executes in UI Thread and returns immediately
	}

	public void performBackup_callSendShare(Handler handler)
	{
		final Runnable onFinished = new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				appendMessage(result);
				// The summary travels as the info text of a code-0 result. It is shown in the text
				// view and becomes the confirm question if anything is queued.
				if (cloudArrayUri != null && cloudArrayUri.size() > 0) {
					errorOrInfoMessage = result.getErrorText();
					showDialog(DIALOG_CLOUD_CONFIRM);
				}
			}
		};
		result = null;

		Thread t = new Thread() {
			@Override
			public void run()
			{
				result = prepareShareIntent();
				handler.post(onFinished);
			}
		};
		t.start(); // activate thread! This method executes in UI Thread and returns immediately
	}

	private ResultAndInfo<String> prepareShareIntent()
	{
		// Runs on the worker thread and replaces the URI list. The UI thread reads it only after
		// handler.post delivers onFinished.
		cloudArrayUri = new ArrayList<Uri>();

		List<ManagedFile> cloudList = app.getManagedFileOnlyList();

		int countEncFiles = 0;
		int countKeyFiles = 0;
		int upToDateEncFiles = 0;
		int upToDateKeyFiles = 0;
		int missingEncFiles = 0; // not possible, only existing encrypted files are looked at
		int missingKeyFiles = 0;
		
		long sizeEncFiles = 0;
		long sizeKeyFiles = 0;
		long sizeEncFilesOk = 0;
		long sizeKeyFilesOk = 0;

		for (ManagedFile m : cloudList) {
			if (m.encExists()) {
				File touchFile = new File(m.getEncryptionRoot() + TOUCH_FILE);
				File encryptedFile = new File(m.getLinkFilePath());

				// An encrypted file is queued when a full backup is requested, when its root has
				// no touch file yet, or when the touch file is older than the file. Example: touch
				// file at 10:00 and file changed at 10:05 means it is sent.
				if (app.fullBackup || !touchFile.exists() || touchFile.lastModified() < encryptedFile.lastModified()) {
					// A file URI is built from the absolute path for the send intent's stream
					// list.
					Uri uriFile = Uri.parse("file://" + encryptedFile.getAbsolutePath());
					cloudArrayUri.add(uriFile);
					countEncFiles++;
					sizeEncFiles += encryptedFile.length();
				} else {
					upToDateEncFiles++;
					sizeEncFilesOk += encryptedFile.length();
				}
				File keyBackupFile = new File(m.getKeyFilePath());
				if (keyBackupFile.exists()) {
					// Key files ignore fullBackup and are queued only by the touch file rule: sent
					// when the touch file is missing or older than the key file.
					if (!touchFile.exists() || touchFile.lastModified() < keyBackupFile.lastModified()) {
						Uri uriFile = Uri.parse("file://" + keyBackupFile.getAbsolutePath());
						cloudArrayUri.add(uriFile);
						countKeyFiles++;
						sizeKeyFiles += keyBackupFile.length();
					} else {
						upToDateKeyFiles++;
						sizeKeyFilesOk += keyBackupFile.length();
					}
				} else {
					missingKeyFiles++;
				}
			}
		}
		final ResultAndInfo<String> info;
		// Whether anything is left to send is decided by total bytes, not by count. Files of
		// length 0 that were queued still leave URIs in cloudArrayUri, and that list alone decides
		// whether the confirm dialog appears.
		if (sizeEncFiles + sizeKeyFiles == 0) {
			// nothing to do
			String info1 = getResources().getString(R.string.info_cloud_nothing) +
					String.format(getResources().getString(R.string.info_cloud_data2), 
							upToDateEncFiles, TextUtil.sizeToString(sizeEncFilesOk),
							upToDateKeyFiles, TextUtil.sizeToString(sizeKeyFilesOk));
			if (missingEncFiles + missingKeyFiles > 0) {
				info1 += String.format(getResources().getString(R.string.info_cloud_data3), missingEncFiles, missingKeyFiles);
			}
			info = new ResultAndInfo<String>(0, info1); 
		} else {
			String info1 = String.format(getResources().getString(R.string.info_cloud_data1), 
					countEncFiles, TextUtil.sizeToString(sizeEncFiles),
					countKeyFiles, TextUtil.sizeToString(sizeKeyFiles));
			if (sizeEncFilesOk + sizeKeyFilesOk > 0) {
				info1 += String.format(getResources().getString(R.string.info_cloud_data2),
						upToDateEncFiles, TextUtil.sizeToString(sizeEncFilesOk),
						upToDateKeyFiles, TextUtil.sizeToString(sizeKeyFilesOk));
			}
			if (missingEncFiles + missingKeyFiles > 0) {
				info1 += String.format(getResources().getString(R.string.info_cloud_data3), missingEncFiles, missingKeyFiles);
			}
			info = new ResultAndInfo<String>(0, info1); 
		}
		return info;
	}

	public void performBackup_callSendShare2()
	{
		if (cloudArrayUri != null && cloudArrayUri.size() > 0) {
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, cloudArrayUri);
			// A wildcard type is used because encrypted files and key files are sent together.
			intent.setType("*/*");
			try {
				String title = String.format(getResources().getString(R.string.backup_select_title), cloudArrayUri.size());
				if (app.useSendChooserOnBackup) {
					startActivity(Intent.createChooser(intent, title)); // with the chooser dialog
				} else {
					// try to set the title without a chooser
					intent.putExtra(Intent.EXTRA_TITLE, title);
					startActivity(intent); // without the chooser dialog
				}
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, getResources().getString(R.string.alert_no_send_target), Toast.LENGTH_LONG).show();
				appendMessage(getResources().getString(R.string.alert_no_send_target));
				// The list is cleared on both outcomes, so a repeated Yes cannot start a second
				// send with the same files.
				cloudArrayUri = null;
				return;
			}
			appendMessage(String.format(getResources().getString(R.string.info_cloud_transmission), cloudArrayUri.size()));
			// onResume reads this state to ask about the timestamp when the user comes back.
			currentState = STATE_CLOUD_SAVE_STARTED;
			cloudArrayUri = null;
		}
	}

	public void onClickCloudStoreTimestamp()
	{
		ResultAndInfo<String> result = updateLastBackupFiles();
		if (result.isOK()) {
			appendMessage(String.format(getResources().getString(R.string.info_cloud_timestamp_set), TextUtil.formatDateShort(System.currentTimeMillis())));
		} else {
			appendMessage(result);
		}
	}
	
	//===================================================
	// B  R E S T O R E
	//===================================================

	public void onClickRestore(boolean anyway)
	{
		/* check, first if any progress dialog is still running */
		if (isProgressDialogActive()) {
			return;
		}
		/* check, if any file is decrypted or unaccessible */
		if (!checkBackupRestoreCondition()) {
			return;
		}
		
		// anyway is true only after the user confirmed DIALOG_RESTORE_ANYWAY. That skips the key
		// file update check.
		if (!anyway && app.checkIfKeyFilesNeedUpdate()) {
			showDialog(DIALOG_RESTORE_ANYWAY);
		} else {
			// Explicit start for KeyFileSelectDialog
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			String initialDir = sharedPreferences.getString(EncMan.PREF_preference_cloud_restore_dir, null);
			
			if (initialDir == null || !new File(initialDir).isDirectory()) {
				initialDir = FileIoHandling.getStartRoot();
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(this, KeyFileSelectDialog.class);
			intent.putExtra(KeyFileSelectDialog.EXTRA_INITIAL_DIR, initialDir);
			startActivityForResult(intent, REQUEST_CODE_KEYFILE_SELECT);
		}
	}

	public void onRestoreFilesChosen(List<KeyFile> files)
	{
		restoreListAddContent = new ArrayList<KeyFile>();
		restoreListUpdateMetaData = new ArrayList<KeyFile>();
		app.getRestoreList(files, restoreListAddContent, restoreListUpdateMetaData);
		// Content restores take priority. Meta-data-only dialogs appear when no content needs
		// restoring, and otherwise after a full content restore.
		if (restoreListAddContent.size() == 0) {
			if (restoreListUpdateMetaData.size() == 0) {
				showInfoBox(getResources().getString(R.string.info_restore_nothing_cloud));
			} else {
				// Restore only meta data
				showDialog(restoreListUpdateMetaData.size() == 1 ? DIALOG_RESTORE_META_1 : DIALOG_RESTORE_META_n);
			}
		} else {
			showDialog(restoreListAddContent.size() == 1 ? DIALOG_RESTORE_CLOUD_1 : DIALOG_RESTORE_CLOUD_n);
		}
	}
	
	protected void restoreCloudContent()
	{
		/* check, first if any progress dialog is still running */
		if (isProgressDialogActive()) {
			return;
		}

		if (restoreListAddContent == null || restoreListAddContent.size() == 0) {
			showErrorBox("Nothing to restore!");
			return;
		}

		String progressText;
		if (restoreListAddContent.size() == 1) {
			progressText = getResources().getString(R.string.alert_progress_restore_all_1);
		} else {
			progressText = String.format(getResources().getString(R.string.alert_progress_restore_all_n),
					restoreListAddContent.size());
		}
		setDefaultProgressDialog(getResources().getString(R.string.restore_progress_title), progressText);

		/* The handler runs inside the UI thread and updates
		 * the ProgressDialog with messages from the worker thread.
		 */
		final Handler handler = EncMan.getDefaultHandler(progressDialog);
		final Runnable onFinished = new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();

				if (result == null) {
					String res = getResources().getString(R.string.alert_error_internal_text);
					showErrorBox(String.format(res, "Failed to restore the files!"));
				} else if (!result.isOK()) {
					// Error code -2 carries text meant for the user. Every other failure gets the
					// generic restore-failed message.
					if (result.getErrorCode() == -2) {
						showErrorBox(result.getErrorText());
					} else {
						showErrorBox(getResources().getString(R.string.alert_finish_restore_failed));
					}
					appendMessage(result.getErrorText());				
				} else {
					// we try to save/modify the timestamp
					updateLastBackupFiles();

					int num = Integer.parseInt(result.getValue());
					// The outcome is full, partial or none by comparing the restored count with
					// the list size. Meta data is offered only after a full content restore.
					if (restoreListAddContent.size() == num) {
						String res;
						if (num == 1) {
							res = getResources().getString(R.string.alert_finish_restore_all_1);
						} else {
							res = String.format(getResources().getString(R.string.alert_finish_restore_all_n), num);
						}
						appendMessage(String.format(res, result.getValue()));
						if (restoreListUpdateMetaData.size() > 0) {
							showDialog(restoreListUpdateMetaData.size() == 1 ? DIALOG_RESTORE_META_1 : DIALOG_RESTORE_META_n);
						}
					} else if (num > 0) {
						String res = String.format(getResources().getString(R.string.alert_finish_restore_some_n), 
								num, restoreListAddContent.size());
						appendMessage(String.format(res, result.getValue()));
					} else {
						String res = String.format(getResources().getString(R.string.alert_finish_restore_none_n), 
								restoreListAddContent.size());
						appendMessage(String.format(res, result.getValue()));
					}
				}
			}
		};
		result = null;

		Thread t = new Thread() {
			@Override
			public void run()
			{
				result = app.restoreContent(handler, restoreListAddContent);
				handler.post(onFinished);
			}
		};
		t.start(); // activate thread! This method executes in UI Thread and returns immediately
	}

	/**
	 * Restore all management data, that is available. 
	 */
	protected void restoreAllMetaData()
	{
		/* check, first if any progress dialog is still running */
		if (isProgressDialogActive()) {
			return;
		}

		if (restoreListUpdateMetaData == null || restoreListUpdateMetaData.size() == 0) {
			showErrorBox("No meta data to restore!");
			return;
		}
		
		String progressText;
		if (restoreListUpdateMetaData.size() == 1) {
			progressText = getResources().getString(R.string.alert_progress_restore_all_1);
		} else {
			progressText = String.format(getResources().getString(R.string.alert_progress_restore_all_n),
					restoreListUpdateMetaData.size());
		}
		setDefaultProgressDialog(getResources().getString(R.string.restore_progress_title), progressText);

		/* The handler runs inside the UI thread and updates
		 * the ProgressDialog with messages from the worker thread.
		 */
		final Handler handler = EncMan.getDefaultHandler(progressDialog);
		final Runnable onFinished = new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();

				if (result == null) {
					String res = getResources().getString(R.string.alert_error_internal_text);
					showErrorBox(String.format(res, "Failed to restore the key files!"));
				} else if (!result.isOK()) {
					showErrorBox(getResources().getString(R.string.alert_finish_restore_failed));
					appendMessage(result.getErrorText());				
				} else {
					// we try to save/modify the timestamp
					updateLastBackupFiles();

					int num = Integer.parseInt(result.getValue());
					if (restoreListUpdateMetaData.size() == num) {
						String res;
						if (num == 1) {
							res = getResources().getString(R.string.alert_finish_restore_all_meta_1);
						} else {
							res = String.format(getResources().getString(R.string.alert_finish_restore_all_meta_n), num);
						}
						appendMessage(String.format(res, result.getValue()));
					} else if (num > 0) {
						String res = String.format(getResources().getString(R.string.alert_finish_restore_some_meta_n), 
								num, restoreListUpdateMetaData.size());
						appendMessage(String.format(res, result.getValue()));
					} else {
						String res = String.format(getResources().getString(R.string.alert_finish_restore_none_meta_n), 
								restoreListUpdateMetaData.size());
						appendMessage(String.format(res, result.getValue()));
					}
				}
			}
		};
		result = null;

		Thread t = new Thread() {
			@Override
			public void run()
			{
				result = app.restoreAllMetaData(handler, restoreListUpdateMetaData);
				handler.post(onFinished);
			}
		};
		t.start(); // activate thread! This method executes in UI Thread and returns immediately
	}

	//===================================================
	// U T I L
	//===================================================
	
	private boolean isThereATouchFile()
	{
		for (ManagedFile m : app.getManagedFileOnlyList()) {
			// Roots that are null are skipped. One existing touch file is enough.
			if (m.getEncryptionRoot() != null) {
				File touchFile = new File(m.getEncryptionRoot() + TOUCH_FILE);
				if (touchFile.exists()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes one touch file per distinct encryption root. The HashSet drops duplicate roots, and
	 * all files get the same timestamp. If nothing exists the result is OK. If several writes
	 * fail, the last failure is returned.
	 */
	private ResultAndInfo<String> updateLastBackupFiles()
	{
		List<ManagedFile> cloudList = app.getManagedFileOnlyList();
		HashSet<String> touchFiles = new HashSet<String>();
		for (ManagedFile m : cloudList) {
			if (m.encExists()) {
				touchFiles.add(m.getEncryptionRoot() + TOUCH_FILE);
			}
		}
		ResultAndInfo<String> info;
		if (touchFiles.isEmpty()) {
			info = new ResultAndInfo<String>(0); 
		} else {
			info = null;
			Date now = new Date();
			for (String touchFile : touchFiles) {
				ResultAndInfo<String> ret = FileIoHandling.updateDateFile(touchFile, now); 
				if (!ret.isOK()) {
					info = ret;
				}
			}
			if (info == null) {
				info = new ResultAndInfo<String>(0);
			}
		}
		return info;
	}
	
	//=====================================================
	// F I X   P A T H E S
	//=====================================================
	
	public void onClickFixPath()
	{
		/* check, first if any progress dialog is still running */
		if (isProgressDialogActive()) {
			return;
		}
		setDefaultProgressDialog(getResources().getString(R.string.alert_fix_pathes_title), 
				getResources().getString(R.string.alert_fix_pathes_message));

		/* The handler runs inside the UI thread and updates
		 * the ProgressDialog with messages from the worker thread.
		 */
		final Handler handler = EncMan.getDefaultHandler(progressDialog);
		final Runnable onFinished = new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				if (result == null) {
					String res = getResources().getString(R.string.alert_error_internal_text);
					showErrorBox(String.format(res, "Failed to fix the paths!"));
				} else if (!result.isOK()) {
					showErrorBox(getResources().getString(R.string.alert_fix_pathes_failed));
					appendMessage(result.getErrorText());				
				} else {
					appendMessage(result.getValue());
				}
			}
		};
		result = null;
		Thread t = new Thread() {
			@Override
			public void run()
			{
				result = fixPaths();
				handler.post(onFinished);
			}
		};
		t.start(); // activate thread! This method executes in UI Thread and returns immediately
	}
	
	public ResultAndInfo<String> fixPaths()
	{
		ResultAndInfo<String> info;
		try {
			app.fixPaths();
			String text = String.format(getResources().getString(R.string.alert_fix_pathes_fixed));
			info = new ResultAndInfo<String>(text);
		} catch (Exception e) {
			// Any exception becomes a code -1 result, so onFinished shows the fix failure instead
			// of the worker thread dying.
			info = new ResultAndInfo<String>(-1, e.toString());
		}
		return info;		
	}
}
