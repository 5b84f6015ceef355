/*
 * Collects the master key, checks it on a background thread and routes the user onward; it also
 * accepts files shared from other apps through single or multiple send intents. Each onStart
 * re-reads the launching intent into sendFiles and wantedDirectory, and when the app is
 * initialized and not timed out it skips key entry and goes straight to the add-files screen or
 * the managed list. Otherwise onHandleOk runs the check and handleCheckResult turns the result
 * into a dialog or into goToSecretList, which uses the pending files to pick the next screen.
 * After the add-files activity returns, onActivityResult either finishes or asks where to go.
 */
package com.dalletra.encmanlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.dalletra.encmanlite.common.CheckResult;
import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.persistence.ImageHelper;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <pre>
 * Master key input activity.
 * - Shows Dialog for successful initialization.
 * - May start to manage a shared file (Intent.ACTION_SEND)
 * - Can manage multiple files (Intent.ACTION_SEND_MULTIPLE)
 * </pre>
 */
public class MasterKeyInput extends MasterKeyBase
{
    /**
     * Request code for the add-files activity started by openNewFiles; onActivityResult reacts
     * only to this code.
     */
    private static final int REQUESTCODE_ADD_BY_SEND = 1; 

    /**
     * Files taken from the current send intent; null means no share is pending. Filled by the two
     * checkSendIntent helpers, cleared in onStart and after openNewFiles hands them on.
     */
    private HashSet<FileInfo> sendFiles = null;
    /**
     * Once true, checkSendIntent ignores the send intent, so sendFiles stays null; only
     * openNewFiles resets it to false.
     */
    private boolean sendFileCancelled = false;
	/**
	 * Parent directory of the last accepted shared file, passed to openManagedList and cleared
	 * there; with several files the last URI in the list wins.
	 */
	private String wantedDirectory = null;

	// ========================================================================

	/**
	 * Get the Id (see string.xml) of the text on the initial intro label
	 */
	@Override
	protected int getInitialLabelId()
	{
		return R.string.control_label_masterkey_intro;
	}
	
	// ========================================================================
	
    @Override
    protected void onStart()
    {
        super.onStart();
        sendFiles = null;
        // Runs on every start, so coming back to this activity re-reads the intent; openNewFiles
        // replaces a used send intent with an empty one to stop a second pass.
        checkSendIntent();
    }

	// ========================================================================
	
	/**
	 * For specific master key action, call the database check to see if we have
	 * to call the create dialog. If yes, show a suitable alert dialog. 
	 */
	@Override
    protected void onCreateEndHook()
    {
        // A positive return is a dialog id to show; zero or less means no dialog is needed.
        int dialogToShow = app.initialDatabaseCheck(this);

		if (dialogToShow > 0)
		{
			// The first-call case switches the intro text before the dialog, the same text the
			// dialog's OK button sets.
			if (dialogToShow == EncMan.DIALOG_FIRST_CALL)
				introText.setText(R.string.control_label_masterkey_intro_new);
			showDialog(dialogToShow);
		}
    }

	// ========================================================================
	
    /**
     * A new file should have been added to the managed area. Check result and ask where to go,
     * or finish when cancelled.
     */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUESTCODE_ADD_BY_SEND)
        {
        	// A missing data Intent or a false "result" extra counts as cancel; the extra defaults
        	// to true, so a returned Intent without it counts as success.
        	if (data == null || !data.getBooleanExtra("result", true))
        	{
        		// Cancelled!
                sendFileCancelled = true;
        		UsageChecker.forceInitOnNextCall();
				finish();
        	}
        	else
        	{
        		// The returned folder is not used here; the call is made for its effect before the
        		// where-to-go dialog is shown.
        		app.getRebuildedRootFolder(true);
        		showDialog(EncMan.DIALOG_WHERE_TO_GO);
        	}
        }
    }

	// ========================================================================
	
	// Get key from view and check value.
	@Override
	public void onHandleOk(boolean hideKeyboard)
	{
	    UsageChecker.action(this);

	    // Works as a toggle: if a progress dialog already exists, this call only dismisses it and
	    // starts no second check; the running check still reaches handleCheckResult when it ends.
	    if (progressDialog != null)
	    {
	    	try
	    	{
	    		progressDialog.dismiss();
	    	} catch (Exception ex) {/* ignore */}
    		progressDialog = null;
	    }
	    else
	    {
	    	// Show an interim progress dialog while the key is checked in the background
	    	progressDialog = ProgressDialog.show(
	    		this, "", getResources().getString(R.string.alert_masterkey_progress), true);

	    	// A one-element array lets the worker thread hand its result to onReady, since locals
	    	// captured by anonymous classes must be final.
	    	final CheckResult[] result = new CheckResult[1];
	    	// Created on the UI thread, so onReady runs there and may touch dialogs and views.
	    	final Handler handler = new Handler();
	    	final Runnable onReady = new Runnable()
	    	{
	    		@Override
				public void run()
	    		{
	    			if (progressDialog != null)
	    			{
	    		    	try
	    		    	{
	    		    		progressDialog.dismiss();
	    		    	} catch (Exception ex) {/* ignore */}
	    	    		progressDialog = null;
	    			}
	    			// Runs whether or not the progress dialog was already dismissed by a second
	    			// tap.
	    			handleCheckResult(result[0]);
	    		}
	    	};
	    	Thread t = new Thread()
	    	{
	    		@Override
				public void run()
	    		{
	    		    try 
	    		    {
	    		        // The last argument is the number of pending shared files, 0 when there
	    		        // are none.
	    		        result[0] = app.checkMasterKey(
	    		        	masterKey.getText(),
	    		        	false,
	    		        	sendFiles == null ? 0 : sendFiles.size()
	    		    	);
	    		    }
	    		    catch (Exception ex) {
	    		        Log.e("encmanlite.UI", "\"Master password check failed!", ex);
	    		        // Any exception becomes a CHECK_CORRUPT result with a long toast, so the
	    		        // user gets the corrupt dialog instead of a progress dialog that never
	    		        // closes.
	    		        result[0] = new CheckResult(EncMan.CHECK_CORRUPT, "Master password check not possible!\n\n" + ex.getMessage(), Toast.LENGTH_LONG);
	    		    }
	       			// Posted only after result[0] has been assigned, so onReady never reads an
	       			// empty slot.
	       			handler.post(onReady);
	    		}
	    	};
	    	t.start();

	        // Hidden after the thread has started; the check runs in parallel.
	        if (hideKeyboard)
				UiHelper.hideSoftkeyboard(this, masterKey);
	    }
	}

	// ========================================================================
	
	@Override
	protected void onHandleCancel()
	{
		// Cancelling key entry leaves the whole app through app.exit.
		app.exit(this);
	}

	// ========================================================================
	
    /**
     * This check, if this activity is called by a send intent from an external app.
     * Check, if the user is in standard mode (not init mode).
     */
    protected void checkSendIntent()
    {
        Uri singleFileUri = null;
        ArrayList<Uri> uriArray = null;
        // Stays true unless a helper rejects a URI.
        boolean ret = true;

        sendFiles = null;
        Intent intent = getIntent();
        // After a cancelled add, the same send intent is not evaluated again.
        if (!sendFileCancelled)
        {
            if (Intent.ACTION_SEND.equals(intent.getAction())) 
            {
                // A send intent without a stream extra is treated like a normal launch.
                singleFileUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);            
                if (singleFileUri == null)
                    return;
            }
            else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) 
            {
                uriArray = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uriArray == null)
                    return;
            }
            else
                return;

            // Only one of the two can be non-null here.
            if (uriArray != null)
                ret = checkSendIntentMultiple(uriArray);
            else if (singleFileUri != null)
                ret = checkSendIntentSingle(singleFileUri);
            else
                return;

            // A rejected share leaves sendFiles null and normal key entry continues; an accepted
            // share with the app initialized and not timed out skips key entry entirely.
            if (!ret)
                return;

            // Seems to be good!
            if (EncMan.isInitialized() && !UsageChecker.isTimedOut())
            {
	            // App not in initialization mode!
	            if (app.insertAllowed())
	            	openNewFiles();
	            else
	            	openManagedList();
            }
        }
    }

    // ========================================================================

    /**
     * Check, if a FileInfo can be derived from the URI.
     * FileInfo must exist and must not be in managed area.
     */
    protected boolean checkSendIntentMultiple(ArrayList<Uri> uriArray)
    {
        FileInfo fileInfo;

        // All or nothing: with three URIs where the second is already managed, the set is dropped,
        // false is returned and the first file is lost too.
        sendFiles = new HashSet<FileInfo>();
        for (Uri singleUri : uriArray)
        {
            fileInfo = ImageHelper.getFileInfoFromURI(this, singleUri);
            // Null means the URI could not be resolved to a file; isManagedCheck rejects files
            // already in the managed area.
            if (fileInfo == null || fileInfo.isManagedCheck())
            {
                sendFiles = null;
                return false;
            }
            else
            {
                sendFiles.add(fileInfo);
                // Overwritten on every pass, so the last file's parent is kept.
                wantedDirectory = fileInfo.getFile().getParent();
            }
        }
        // An empty URI list also returns true with an empty set, which openNewFiles treats as no
        // files.
        return true;
    }

    // ========================================================================

    /**
     * Check, if a FileInfo can be derived from the URI.
     * FileInfo must exist and must not be in managed area.
     */
    protected boolean checkSendIntentSingle(Uri singleFileUri)
    {
        FileInfo fileInfo = ImageHelper.getFileInfoFromURI(this, singleFileUri);

        // Cleared first so a rejected file leaves no stale set behind.
        sendFiles = null;
    	if (fileInfo == null || fileInfo.isManagedCheck())
    	{
    		return false;
    	}
    	else
    	{
    	    sendFiles = new HashSet<FileInfo>();
            sendFiles.add(fileInfo);
            wantedDirectory = fileInfo.getFile().getParent();
    	    return true;
    	}
    }

    // ========================================================================

    private void handleCheckResult(CheckResult result)
    {
		// The toast is shown before any branch, including a wrong key.
		if (result.toastText != null)
		{
			Toast.makeText(this, result.toastText, result.toastLength).show();
		}

		int ret = result.retCode;

		if (ret == EncMan.CHECK_OK)
		{
			try {
				// show "recent changes" list, if version has changed
		        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);       			
		        // Defaults to 0, so a first login after install shows the changes whenever the
		        // version code is positive.
		        int lastSeenVersion = sharedPreferences.getInt(EncMan.PREF_RECENT_CHANGES_SHOWN, 0);
				int versionCode = UiHelper.getVersionCode(this);
				// Example: stored 5, current 6 stores 6, shows the changes dialog after 300 ms and
				// returns; the dialog's OK button then calls goToSecretList.
				if (lastSeenVersion < versionCode)
				{
				    // set new version and show recent changes
	                SharedPreferences.Editor editor = sharedPreferences.edit();
	                editor.putInt(EncMan.PREF_RECENT_CHANGES_SHOWN, versionCode);
	                // Written before showing, so the list appears only once per version.
	                editor.commit();
					
					final Handler handler = new Handler();
					final Runnable goOnRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							showDialog(EncMan.DIALOG_RECENT_CHANGES);
						}
					};
					
					// TimerTask runs off the UI thread, hence the post through handler; cancel
					// ends the timer thread after its single run.
					final Timer t = new Timer();
					t.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							handler.post(goOnRunnable);
							t.cancel();
						}
					}, 300);
					// Skips goToSecretList here; openRecentChanges continues the flow.
					return;
				}
			} catch (Exception e) {
				// A failed lookup falls through to goToSecretList without showing the changes.
				Log.e("encmanlite.UI", "Error retrieving version code or last shown version!", e);
			}
			goToSecretList();
		}
		else if (ret == EncMan.CHECK_INIT)
		{
			// save version code
			try {
		        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);       			
				int versionCode = UiHelper.getVersionCode(this);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// A fresh setup stores the current version, so the changes dialog is not shown on
				// the first regular login.
				editor.putInt(EncMan.PREF_RECENT_CHANGES_SHOWN, versionCode);
				editor.commit();
			} catch (Exception e) {
				Log.e("encmanlite.UI", "Error retrieving version code or last shown version!", e);
			}
			// The check code itself is passed as the dialog id to onCreateDialog.
			showDialog(ret);
		}
		else if (ret == EncMan.CHECK_CORRUPT)
		{
			// INTERNAL_ERROR
			masterKey.setText("");
			// Dialog ids again come straight from the check code; any other code is a wrong key
			// that only clears the field after the toast.
			showDialog(ret);
		}
		else if (ret == EncMan.CHECK_LIMIT)
		{
			// BLOCK
			masterKey.setText("");
			showDialog(ret);
		}
		else
		{
			// FAILED
			masterKey.setText("");
		}
	}
    
	// ========================================================================
	
    @Override
    protected Dialog onCreateDialog(int id)
    {
		// Kept for the listeners, where this refers to the listener object.
		final MasterKeyInput input = this;
    	
        switch (id) {
	        // OK switches to init mode; cancelling with back exits the app.
	        case EncMan.DIALOG_FIRST_CALL:
	            return new AlertDialog.Builder(this)
	                .setIcon(android.R.drawable.ic_dialog_info)
	                .setTitle(R.string.alert_first_call_title)
	                .setMessage(R.string.alert_first_call_text)
					.setCancelable(true)
				    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			    		    UsageChecker.action(input);
			                input.introText.setText(R.string.control_label_masterkey_intro_new);
			                input.app.setInitMode(true);
			            }
			        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
						@Override
						public void onCancel(DialogInterface dialog)
						{
			    		    UsageChecker.action(input);
							// The user rejected the init
							app.exit(input);
						}
                    })
					.create();
				    
	        case EncMan.DIALOG_INIT_OK:
	        	// Formatted with the entered key and the failure limit before the field is
	        	// cleared, so the text is fixed when the dialog is built.
	        	String text = getResources().getString(R.string.alert_init_ok_text);
				text = String.format(text,
						masterKey.getText(), 
						app.getMaxFailures());
	        	masterKey.setText("");
	            return new AlertDialog.Builder(this)
	                .setIcon(android.R.drawable.ic_dialog_info)
	                .setTitle(R.string.alert_init_ok_title)
	                .setMessage(text)
				    .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			    		    UsageChecker.action(input);
			                goToSecretList();
			            }
			        })
					.create();

	        case EncMan.DIALOG_LIMIT_REACHED:
	        	text = getResources().getString(R.string.alert_limit_reached_text);
				text = String.format(text,
						Integer.toString(app.getMaxFailures()));
	            // Not cancelable, so the only way out is OK, which calls limitFailuresReached.
	            return new AlertDialog.Builder(this)
					.setCancelable(false)
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setTitle(R.string.alert_limit_reached_title)
			        .setMessage(text)
				    .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			    		    UsageChecker.action(input);
			                app.limitFailuresReached(input);
			            }
			        })
					.create();

	        case EncMan.DIALOG_CORRUPT:
	            return new AlertDialog.Builder(this)
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setTitle(R.string.alert_database_corrupt_title)
			        .setMessage(R.string.alert_database_corrupt_text)
				        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			    		    UsageChecker.action(input);
			                app.exit(input);
			            }
			        })
					.create();
	        
	        // Shown after shared files were added: the positive button finishes back to the
	        // sending app, the negative one opens the managed list.
	        case EncMan.DIALOG_WHERE_TO_GO:
	            return new AlertDialog.Builder(this)
	                .setIcon(android.R.drawable.ic_dialog_info)
	                .setTitle(R.string.alert_where_to_go_title)
	                .setMessage(R.string.alert_where_to_go_text)
				    .setPositiveButton(R.string.alert_where_to_go_back, new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			    			UsageChecker.forceInitOnNextCall();
			            	// Finish the MasterKeyInput activity => go back!
			            	finish();
			            }
			        })
				    .setNegativeButton(R.string.alert_where_to_go_stay, new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			    			UsageChecker.action(input);
							openManagedList();
			            }
			        })
					.create();

	        case EncMan.DIALOG_RECENT_CHANGES:
	            return openRecentChanges();
        }
        // Unknown ids produce no dialog.
        return null;
    }

    protected Dialog openRecentChanges()
    {
    	// Inflated without a parent because the AlertDialog hosts the view.
    	View recentChangesView = LayoutInflater.from(this).inflate(R.layout.recent_changes_dialog, null);
    	WebView recentChanges = (WebView)recentChangesView.findViewById(R.id.recent_changes_text);

    	// "No changes" is the fallback text passed with the asset name.
    	UiHelper.loadLanguageDependentAsset(recentChanges, "recent_changes", "No changes");
		
		final MasterKeyInput input = this;
        Dialog ret = new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_info)
	        .setView(recentChangesView)
	        .setTitle(R.string.title_recent_changes)
	        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
					// Resumes the login flow that handleCheckResult paused for this dialog.
					input.goToSecretList();
					dialog.dismiss();
	            }
	        }).create();
        return ret;
    }

    /**
     * Hides all key-entry controls, then after 300 ms opens the add-files screen or the managed
     * list.
     */
    protected void goToSecretList()
    {
    	// hide the input controls and go on after a short delay
    	View introView = findViewById(R.id.control_masterkey_intro);
    	introView.setVisibility(View.INVISIBLE);
    	introView.invalidate();

    	masterKey.setText("");
    	masterKey.setVisibility(View.INVISIBLE);
		masterKey.invalidate();
		for (Button nButton : nButtons)
		{
			nButton.setVisibility(View.INVISIBLE);
			nButton.invalidate();
		}
		for (Button dButton : dButtons)
		{
			dButton.setVisibility(View.INVISIBLE);
			dButton.invalidate();
		}
		
		final Handler handler = new Handler();
		final Runnable goOnRunnable = new Runnable()
		{
			@Override
			public void run()
			{
		    	// Pending files go to openNewFiles only when insertion is allowed; otherwise the
		    	// list opens.
		    	if (sendFiles == null || !app.insertAllowed())
					openManagedList();
				else
					openNewFiles();
			}
		};
		
		// Same one-shot timer pattern as in handleCheckResult, posting back to the UI thread.
		final Timer t = new Timer();
		t.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				handler.post(goOnRunnable);
				t.cancel();
			}
		}, 300);
    }
    
    protected void openManagedList()
    {
	    UsageChecker.action(this);
		// A null wantedDirectory is passed through as is; clearing it keeps a later open from
		// reusing the shared files' folder.
		app.openManagedList(this, wantedDirectory);
		wantedDirectory = null;
		// Finishing keeps back from returning to key entry.
		finish();
    }

    // ========================================================================
    
    protected void openNewFiles()
    {
	    UsageChecker.action(this);
        Intent intent = null;

        // Null or empty: only resets the share state, starts nothing and leaves this activity
        // open.
        if (sendFiles == null || sendFiles.size() == 0)
        {
            sendFiles = null;
            sendFileCancelled = false;
        }
        else
        {
            intent = new Intent();

            // One file opens ManageNewFileSimple or ManageNewFile depending on useFolderView.
            if (sendFiles.size() == 1)
            {
                FileInfo file = sendFiles.iterator().next();

                intent.putExtra(EncMan.EXTRA_SELECT_FILE, file);
                if (app.useFolderView)
                    intent.setClass(this, ManageNewFileSimple.class);
                else
                    intent.setClass(this, ManageNewFile.class);
            }
            else
            {
                // Several files: the parent of whichever file the HashSet iterates first is passed
                // as the selection, along with the whole set.
                intent.putExtra(EncMan.EXTRA_SELECT_FILE, sendFiles.iterator().next().getParent(false));
                intent.putExtra(EncMan.EXTRA_SELECT_MULTI_FILES, sendFiles);
                intent.setClass(this, ManageNewFiles.class);
            }
            intent.putExtra(EncMan.EXTRA_CALLED_FROM_SEND, true);
            startActivityForResult(intent, REQUESTCODE_ADD_BY_SEND);
            // The send intent is used up: onStart on the way back must not receive it (and copy
            // its content) again. The outcome arrives in onActivityResult.
            setIntent(new Intent());
            // Cleared once handed on; the outcome is handled in onActivityResult.
            sendFiles = null;
            sendFileCancelled = false;
        }
    }
}
