/*
 * Runs a migration of managed files from an old folder to a target folder, with a progress bar, a
 * pause button and a start button that doubles as stop. A click on the start button builds a
 * MigrateFolder, lists the files to move and asks for confirmation; confirming calls
 * startMigration, which starts a worker thread running perform_Migrate. The worker reports
 * progress through a Handler bound to the UI thread and reads the volatile status field after each
 * file, so pause, cancel and onStop take effect between files. When the worker ends, it posts
 * onFinished to the UI thread, which resets the window and reports the outcome from result and
 * copiedFiles.
 */
package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;
import com.dalletra.encmanlite.persistence.ManagedFile;
import com.dalletra.encmanlite.persistence.MigrateFolder;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;

import java.io.File;

public class MigrationWindow extends Activity implements View.OnClickListener
{
	/**
	 * Dialog id for the start confirmation; onCreateDialog also handles DIALOG_ERROR and
	 * DIALOG_INFO.
	 */
	private static final int DIALOG_CONFIRM_START = 1;

	public final static int DIALOG_ERROR = 10;
	public final static int DIALOG_INFO = 11;
	private static final String										BUNDLEKEY_MESSAGE						= "message";
	/**
	 * Handler message code for a progress update; arg1 carries the number of files processed so
	 * far.
	 */
	private static final int								MSGX_PROGRESS_SET						= 1;
	private static final int								MENU_CANCEL									= 1;

	/**
	 * Migration states. The worker stops after the current file once status is STATUS_USER_CANCEL
	 * or higher, so both cancel and pause end its loop; onFinished then picks the report text from
	 * the value it saw before resetting.
	 */
	private static final int								STATUS_NULL									= 0;
	private static final int								STATUS_RUNNING							= 1;
	private static final int								STATUS_USER_CANCEL					= 2;
	private static final int								STATUS_USER_PAUSE						= 3;
	private static final int								STATUS_ERROR								= 3;

	// Variables
	private String													errorOrInfoMessage;
	/**
	 * Volatile because the UI thread (buttons, onStop, setRunning, setStopped) and the worker
	 * thread in perform_Migrate both read and write it.
	 */
	private volatile int										status											= STATUS_NULL;
	/**
	 * Null until the first start click; set back to null when init fails or no files are found, so
	 * the next click builds a new one.
	 */
	private MigrateFolder										migrateFolder;
	/**
	 * Counted by the worker for each file whose roots were updated; onFinished reads it only after
	 * the worker has posted to the UI thread.
	 */
	private int															copiedFiles;
	/**
	 * Set to null before each run and filled by the worker; onFinished treats a null value as an
	 * internal error.
	 */
	private ResultAndInfo<String>						result;

	// Controls
	private TextView												text;
	private ProgressBar											progressBar;
	private Button													startButton;
	private Button													pauseButton;
	private EncMan													app;

	// ------------------------------------------------------------

	@Override
   protected void onCreate(Bundle savedInstanceState)
   {
		UiHelper.setStyle(this, true);
		super.onCreate(savedInstanceState);	      
		// When UsageChecker reports a return to the start, the layout is never set and the
		// controls stay null; onStart checks the same condition and finishes the activity.
		if (UsageChecker.isOnTheWayBackToStart())
		{
			return;
		}
		
		app = (EncMan)getApplication();
      setContentView(R.layout.migrate_window);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

   	// Controls
      progressBar = (ProgressBar) findViewById(R.id.migrate_control_progress);
		text = (TextView) findViewById(R.id.migrate_control_text);
		startButton = (Button) this.findViewById(R.id.migrate_start_button);
		startButton.setOnClickListener(this);
		pauseButton = (Button) this.findViewById(R.id.migrate_pause_button);
		pauseButton.setOnClickListener(this);

		UiHelper.setHomeButtonAsBack(this, true);
		UiHelper.tryToHideFromRecentApp(this);
		// Keeps the screen on while this view is shown, so the display does not time out during a
		// long migration.
		findViewById(R.id.migrate_view).setKeepScreenOn(true);
   }

	// ------------------------------------------------------------

	@Override
	protected void onStart()
	{
		super.onStart();
		if (UsageChecker.isOnTheWayBackToStart())
		{
			finish();
			return;
		}	
		// Every time the window becomes visible with no migration under way it returns to the idle
		// state with an empty message area. A migration paused by onStop is left to its onFinished.
		if (status == STATUS_NULL)
		{
			setStopped();
		}
	}

	// ------------------------------------------------------------

	@Override
	protected void onResume()
	{
		super.onResume();
		app.putOnStack(this);
		if (UsageChecker.actionOnResume(this))
		{
			UsageChecker.killThisActivity(this);
			return;
		}		
	}

	// ------------------------------------------------------------

	@Override
	protected void onStop()
	{
		// Leaving the screen pauses a running migration: the worker ends after its current file
		// and onFinished reports it as paused. Other states are left alone.
		if (status == STATUS_RUNNING)
		{
			status = STATUS_USER_PAUSE;
		}			
		super.onStop();
	}

	// ----------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// With a Holo theme the cancel item is shown as an action with the Holo icon; otherwise it
		// uses the older menu icon.
		if (UiHelper.HOLO)
		{
			MenuItem menuItem = menu.add(0, MENU_CANCEL, 0, R.string.menu_cancel).setIcon(R.drawable.ic_menu_back_holo);
			UiHelper.showAsActionAlways(menuItem, false);
		}
		else
		{
			menu.add(0, MENU_CANCEL, 0, R.string.menu_cancel).setIcon(R.drawable.ic_menu_back);
		}
		return true;
	}

	// ------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		UsageChecker.action(this);
		switch (item.getItemId())
		{
			case MENU_CANCEL:
			case android.R.id.home:
				UsageChecker.action(this);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// showDialog builds each id once and reuses it; because every button here calls
		// removeDialog, the next showDialog rebuilds it, so the error and info dialogs pick up the
		// current errorOrInfoMessage and the confirmation its current file count.
		Dialog dialog;
		switch (id)
		{
		case DIALOG_CONFIRM_START:
			dialog = confirmDialog(id);
			break;

			case DIALOG_ERROR:
				dialog = errorDialog(errorOrInfoMessage, false);
				break;

			case DIALOG_INFO:
				dialog = errorDialog(errorOrInfoMessage, true);
				break;

			default:
				dialog = null;
		}
		return dialog;
	}

	// ------------------------------------------------------------

	public Dialog errorDialog(String message, boolean info)
	{
		// Serves the managed DIALOG_ERROR and DIALOG_INFO dialogs and, in onClick, dialogs shown
		// directly with show(); info selects the info icon and title, otherwise the alert icon and
		// error title.
		final Activity window = (Activity) this;
		final int dialogId = ((info) ? DIALOG_INFO : DIALOG_ERROR);
		return new AlertDialog.Builder(MigrationWindow.this).
				setIcon((info) ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert).
				setTitle((info) ? R.string.alert_info_title : R.string.alert_error_title).
				setMessage(message).
				setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						UsageChecker.action(window);
						removeDialog(dialogId);
					}
				}).create();
	}

	// ------------------------------------------------------------

	public Bundle getDialogBundle(int what)
	{
		// Precondition: migrateFolder is set and fetchFilesToCopy has run, since the message shows
		// the old folder, the target folder and the number of files. Any id other than
		// DIALOG_CONFIRM_START throws.
		Bundle ret = new Bundle();
		switch (what)
		{
			case DIALOG_CONFIRM_START:
				ret.putString(BUNDLEKEY_MESSAGE,
					String.format(getResources().getString(R.string.migrate_confirm_start),
						migrateFolder.getOldFolder(),
						migrateFolder.getTargetFolder(),
						migrateFolder.getFilesToCopy().length));
				break;
			default:
				throw new IllegalArgumentException("getDialogBundle called with id " + what);
		}
		return ret;
	}

	// ------------------------------------------------------------

	public Dialog confirmDialog(final int what)
	{
		// Yes removes the dialog and, for DIALOG_CONFIRM_START, starts the migration; No only
		// removes it.
		Bundle b = getDialogBundle(what);
		String message = b.getString(BUNDLEKEY_MESSAGE);

		return new AlertDialog.Builder(MigrationWindow.this).
			setIcon(android.R.drawable.ic_dialog_alert).
			setTitle(R.string.alert_confirm_title).
			setMessage(message).
			setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					removeDialog(what);
					switch (what)
					{
						case DIALOG_CONFIRM_START:
							startMigration();
							break;
						default:
					}
				}
			}).
			setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					removeDialog(what);
				}
			}).create();
	}

	// ------------------------------------------------------------

	protected void showInfoBox(String infoMsg)
	{
		// The message goes into a field because onCreateDialog receives only the id.
		errorOrInfoMessage = infoMsg;
		showDialog(MigrationWindow.DIALOG_INFO);
	}

	// ------------------------------------------------------------

	protected void showErrorBox(String errorMsg)
	{
		errorOrInfoMessage = errorMsg;
		showDialog(MigrationWindow.DIALOG_ERROR);
	}

	// ------------------------------------------------------------

	protected void showErrorBox(ResultAndInfo<String> result)
	{
		showErrorBox(result.getErrorTextForUser(getResources()));
	}

	// ------------------------------------------------------------

	private void clearMessage()
	{
		text.setText("");
	}

	// ------------------------------------------------------------

	private void setMessage(String s)
	{
		text.setText(s);
	}

	// ------------------------------------------------------------

	private void appendMessage(String s)
	{
		// Each piece ends with a newline, so reports from several calls stack up line by line
		// until setStopped clears them.
		text.setText(text.getText() + s + "\n");
	}

	// ------------------------------------------------------------

	private void appendMessage(ResultAndInfo<String> r)
	{
		// An OK result contributes its plain error text, a failed one the text prepared for the
		// user.
		appendMessage(r.isOK() ? r.getErrorText() : r.getErrorTextForUser(getResources()));
	}

	// ------------------------------------------------------------

	public void onClick(View v)
	{
		UsageChecker.action(this);
		// The pause button only acts while running. While a migration is under way (running or
		// pausing), the other button means cancel; otherwise it prepares a new migration.
		if (v == pauseButton)
		{
			if (status == STATUS_RUNNING)
			{
				status = STATUS_USER_PAUSE;
			}
		}
		else if (status != STATUS_NULL)
		{
			status = STATUS_USER_CANCEL;
		}
		else
		{
			// The folder pair is set up once and kept across runs; a failed init is shown at once
			// and dropped, so the next click tries again.
			if (migrateFolder == null)
			{
				migrateFolder = new MigrateFolder();
				ResultAndInfo<String> r = migrateFolder.init(FileSystemInfo.EXT_KITKAT_WRITE_PROTECTED);
				if (!r.isOK())
				{
					Dialog d = errorDialog(r.getErrorText(), false);
					d.show();
					migrateFolder = null;
					return;
				}
			}
			// The file list is fetched anew on every start click, so the count in the confirmation
			// matches the folder at that moment.
			migrateFolder.fetchFilesToCopy();
			if (migrateFolder.getFilesToCopy().length > 0)
			{
				showDialog(DIALOG_CONFIRM_START);
			}
			else
			{
				migrateFolder = null;
				Dialog d = errorDialog("No files to migrate!", false);
				d.show();
			}
		}
	}

	// ------------------------------------------------------------

	public void startMigration()
	{
		// Created on the UI thread, so its handleMessage and the onFinished runnable posted to it
		// run there and may touch the views.
		final Handler hd = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case MSGX_PROGRESS_SET:
						// A count of zero is ignored; the bar is set to 0 before the run starts
						// anyway.
						if (msg.arg1 > 0)
						{
							progressBar.setProgress(msg.arg1);
						}
						break;
				}
			}
		};

		// Init UI
		progressBar.setMax(migrateFolder.getFilesToCopy().length);
		progressBar.setProgress(0);
		copiedFiles = 0;
		final Runnable onFinished = new Runnable()
		{
			public void run()
			{
				// Read status before setStopped resets it, and clear the window first so
				// clearMessage does not wipe the report appended below.
				int lastStatus = status;
				setStopped();

				if (result == null)
				{
					String res = getResources().getString(R.string.alert_error_internal_text);
					showErrorBox(String.format(res, "No result!"));
				}
				else if (!result.isOK())
				{
					appendMessage(result);
					showErrorBox(result);
				}
				else
				{
					String errors = result.getValue();
					if (errors != null && errors.length() > 0)
					{
						appendMessage(errors);
					}
					int nrOfFiles = migrateFolder.getFilesToCopy().length;
					int id;
					// The saved status picks the text: a pause keeps the bar where it stopped,
					// while cancel and a full run reset it to 0. For example, pausing after 2 of 5
					// files reports 2 and 5 and leaves the bar at 2.
					switch (lastStatus)
					{
						case STATUS_USER_PAUSE:
							id = R.string.migrate_info_pause;
							break;
						case STATUS_USER_CANCEL:
							id = R.string.migrate_info_cancel;
							progressBar.setProgress(0);
							break;
						default:
							id = R.string.migrate_info_success;
							progressBar.setProgress(0);
					}
					String success = String.format(getResources().getString(id),
						migrateFolder.getOldFolder(), migrateFolder.getTargetFolder(), copiedFiles, nrOfFiles);
					appendMessage(success);
					showInfoBox(success);
				}
			}
		};

		// Cleared first so a result left from an earlier run is never reported for this one.
		result = null;
		Thread t = new Thread()
		{
			public void run()
			{
				result = perform_Migrate(hd);
				hd.post(onFinished);
			}
		};
		// Set to running before the thread starts, so a status the worker writes, such as the
		// pause after a failed update, cannot be overwritten by this call.
		setRunning();
		t.start();
	}

	// ------------------------------------------------------------

	public ResultAndInfo<String> perform_Migrate(Handler hd)
	{
		// Runs on the worker thread and touches no views; progress goes out through hd. Each
		// file's name without extension is looked up as a managed file's link name. Files with no
		// match are skipped; the others are passed to updateRoots with the target folder path and
		// this file system's decryption directory.
		EncMan em = EncMan.getInstance();
		ResultAndInfo<String> ret;
		StringBuilder errors = new StringBuilder();
		File[] files = migrateFolder.getFilesToCopy();

		// Iterate over all files that should be migrated and migrate
		for (File f : files)
		{
			String linkName = FileIoHandling.getFileWithoutExtension(f.getName());
			ManagedFile mf = em.getManagedFileByLinkName(linkName);
			if (mf == null)
			{
				// nothing to do for this one
				continue;
			}

			ret = em.updateRoots(
				mf,
				migrateFolder.getTargetFolder().getAbsolutePath(),
				migrateFolder.getFileSystemInfo().getMyDecryptionDirInThisFileSystem());

			if (!ret.isOK())
			{
				// A failed update stops the run and marks it paused; its error text becomes the
				// returned value.
				status = STATUS_USER_PAUSE;
				errors.append(ret.getErrorText());
				break;
			}
			copiedFiles++;
			// The message carries the running count in arg1 and the file name as obj; the handler
			// uses only the count.
			hd.sendMessage(Message.obtain(hd, MSGX_PROGRESS_SET, copiedFiles, 0, f.getName()));
			// Checked after each file, so a pause or cancel never interrupts an update halfway.
			if (status >= STATUS_USER_CANCEL)
			{
				break;
			}
		}
		// The errors are the value, which the window shows.
		return new ResultAndInfo<String>(errors.toString());
	}

	// ------------------------------------------------------------

	private void setRunning()
	{
		// While running, the start button reads as stop and the pause button is enabled; onClick
		// then treats the start button as cancel.
		status = STATUS_RUNNING;
		startButton.setText(getResources().getString(R.string.migrate_button_stop));
		pauseButton.setEnabled(true);
	}

	// ------------------------------------------------------------

	private void setStopped()
	{
		// Back to idle: the start text is restored, pause is disabled and the message area is
		// cleared.
		status = STATUS_NULL;
		startButton.setText(getResources().getString(R.string.migrate_button_start));
		pauseButton.setEnabled(false);
		clearMessage();
	}
}
