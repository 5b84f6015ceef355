/*
 * Lets the user pick a mounted storage root and an amount of space to keep free, then fills the
 * rest of that root with random-pattern files in a "_fill" directory and, unless paused, deletes
 * them again. The UI thread reads free space through StatFs, asks for confirmation and then starts
 * perform_Fill on a worker thread. The worker reports progress through Handler messages and
 * finally posts onFinished, which resets the controls and shows the outcome. The volatile status
 * field is shared between the two threads: the UI sets pause or cancel, and the write loop checks
 * it after every block. fetchInfos must have filled rootFreeBytes before getBytesToWrite is used.
 */
package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.common.TextUtil;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Allows to fill the space of the card.
 * Implements the start confirmation and the error/info dialogs.
 */
public class FillCardSpaceWindow extends Activity implements View.OnClickListener {

    /**
     * Dialog ids for showDialog. The error and info dialogs both take their text from
     * errorOrInfoMessage, which showErrorBox and showInfoBox set just before showing.
     */
    private static final int DIALOG_CONFIRM_START = 1;
    public static final int DIALOG_ERROR = 10;
    public static final int DIALOG_INFO = 11;

    /**
     * Message code sent by the worker: arg1 carries the bytes written so far in KB, and arg2
     * carries the measured bytes per second.
     */
    private static final int MSGX_PROGRESS_SET = 1;

    /**
     * The order of these values matters. The write loop runs while status is below
     * STATUS_USER_CANCEL (NULL or RUNNING), so both cancel and pause stop it, and startFilling
     * only begins when status is at most STATUS_NULL.
     */
    private static final int STATUS_NULL = 0;
    private static final int STATUS_RUNNING = 1;
    private static final int STATUS_USER_CANCEL = 2;
    private static final int STATUS_USER_PAUSE = 3;

    // Split into files of at most 1GB.
    private static long MAX_FILE_SIZE = 1L * 1024L * 1024L * 1024L;

    /**
     * Assumed slowest and fastest write rates in bytes per second (5 MiB/s and 30 MiB/s). They
     * bound the time range in the confirm dialog, and MIN_BPS also stands in when a measured rate
     * comes out as 0.
     */
    private static int MIN_BPS = 5 * 1024 * 1024;
    private static int MAX_BPS = 30 * 1024 * 1024;

    /**
     * Each row pairs a size threshold in bytes with a write block size. perform_Fill picks the
     * block size of the last row whose threshold the total to write exceeds. The first row's
     * threshold is never compared; its block size (1 KiB) is only the default.
     */
    private static final int FILL_POLICY[][] = { {                1024,  1 * 1024},
                                                 {          1024 * 1024,  4 * 1024},
                                                 {     100 * 1024 * 1024, 32 * 1024},
                                                 {1 * 1024 * 1024 * 1024, 64 * 1024}
                                               };

    // The values in SPACE_LEFT array MUST match the index positions of the space left spinner entries
    private static final long SPACE_LEFT[] = new long[] {
            10 * 1024 * 1024, // 10M
             1 * 1024 * 1024, //  1M
               100 * 1024,    //100K
                10 * 1024,    // 10K
                         0L   // 0
    };
    
    /**
     * Filled by prepareFillDir and read by perform_Fill. path is the full file-name prefix
     * ".../_fill/_fill", and index is the first number appended to it, so the worker's n-th file
     * is path + (index + n).
     */
    class FillFile
    {
        String path;
        int index;
    }

    private EncMan app;
    /**
     * Written by the UI thread (clicks, onStop, setRunning, setStopped) and read by the worker's
     * write loop, hence volatile.
     */
    private volatile int status;

    private Spinner  sdPaths;
    private ImageButton refreshButton;
    private Spinner  spaceLeftSpinner;
    private ProgressBar progressBar;
    private TextView bpsLabel;
    private TextView bpsValue;
    private TextView estEndLabel;
    private TextView estEndValue;
    private Button startButton;
    private Button pauseButton;
    private TextView text;

    /**
     * Cumulative byte count over all files of one run. It is reset in startFilling before the
     * worker starts, advanced only by the worker, and read by onFinished for the summary.
     */
    private long writtenBytes;
    /**
     * Remaining-time text that the worker sets before each progress message; the handler shows it
     * next to the rate.
     */
    private String estimatedEnd;
    private String errorOrInfoMessage;
    
    /**
     * roots and the three arrays below are parallel: index i of each array describes roots.get(i).
     * The spinner lists the roots in the same order, so a spinner position is also an index here.
     */
    private List<FileSystemInfo> roots;
    private long[] rootTotalBytes;
    private long[] rootFreeBytes;
    private String[] rootInfos;
    private int currentRootIndex;

    /**
     * The worker's return value. It is set to null before each start, so onFinished can tell when
     * no result arrived.
     */
    private ResultAndInfo<String> result;

    public FillCardSpaceWindow ()
    {
        status = STATUS_NULL;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate (final Bundle savedInstanceState) 
    {
        // Has to be done before super.onCreate() !
        UiHelper.setStyle (this, true);
        // When the app is heading back to its start window, onCreate stops here without a layout,
        // and onStart then finishes the activity.
        super.onCreate (savedInstanceState);
        if (UsageChecker.isOnTheWayBackToStart ())
        {
            // On the way back to the start window
            return;
        }
        /* Get all possible mounts */
        roots = FileIoHandling.getRootInfos ();
        final int rootSize = roots.size ();
        // With no roots the activity cannot work: the arrays would be empty and getBytesToWrite
        // would index past them.
        if (rootSize == 0) 
        {
            finish ();
            return;
        }        
        rootTotalBytes = new long[rootSize];
        rootFreeBytes  = new long[rootSize];
        rootInfos      = new String[rootSize];
        app = (EncMan)this.getApplication ();
        
        this.setContentView (R.layout.fillcard_window);
        this.getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        sdPaths = (Spinner)findViewById (R.id.fillcard_control_sdPaths);
        refreshButton = (ImageButton)findViewById (R.id.fillcard_refresh_button);
        spaceLeftSpinner = (Spinner)findViewById (R.id.fillcard_control_spaceLeft);
        progressBar = (ProgressBar)findViewById (R.id.fillcard_control_progress);
        bpsLabel = (TextView)findViewById (R.id.fillcard_label_bps);
        bpsValue = (TextView)findViewById (R.id.fillcard_value_bps);
        estEndLabel = (TextView)findViewById (R.id.fillcard_label_estend);
        estEndValue = (TextView)findViewById (R.id.fillcard_value_estend);
        text            = (TextView)findViewById (R.id.fillcard_control_text);

        currentRootIndex = 0;

        // The infos must exist before the spinner gets its adapter, because the selection listener
        // immediately shows rootInfos[position].
        fetchInfos ();
        prepareSdPathAdapter ();

        sdPaths.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() 
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
            {
                // currentRootIndex is read by getBytesToWrite, the confirm dialog and
                // startFilling. setRunning disables this spinner, so the index cannot change
                // during a fill.
                currentRootIndex = position;
                setMessage (rootInfos[position]);
            }

            public void onNothingSelected(AdapterView<?> parent) 
            {
            }
        });
        sdPaths.setSelection (0);

        startButton = (Button)findViewById (R.id.fillcard_start_button);
        startButton.setOnClickListener (this);

        pauseButton = (Button)findViewById (R.id.fillcard_pause_button);
        pauseButton.setOnClickListener (this);

        refreshButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Re-reads StatFs for every root and shows the current one; the list of roots
            	// itself is not rebuilt.
            	FillCardSpaceWindow.this.refreshPaths();
            }
        });

        UiHelper.setHomeButtonAsBack (this, true);
        UiHelper.tryToHideFromRecentApp (this);
        
        // Keep screen on while filling
        findViewById (R.id.fillcard_view).setKeepScreenOn (true);
    }

    @Override
    protected void onStart ()
    {
        super.onStart ();
        if (UsageChecker.isOnTheWayBackToStart ()) 
        {
            finish ();
        } 
        else if (status == STATUS_NULL)
        {
            // Resets the controls and status while no fill is under way. A fill paused by onStop
            // is left to its onFinished.
            setStopped ();
        }
    }

    //--------------------------------------------------------------------------------------------------------

    /**
     * What to do if the window was put on stack or resumed and we got control again.
     */
    @Override
    protected void onResume ()
    {
        super.onResume ();
        app.putOnStack (this);
        if (UsageChecker.actionOnResume (this))
        {
            UsageChecker.killThisActivity (this);
        }
    }

    //--------------------------------------------------------------------------------------------------------

    /**
     * What to do if the window got invisible.
     */
    @Override
    protected void onStop ()
    {
        // Leaving the window during a fill pauses it. The worker stops after its current block,
        // keeps the files, and onFinished later reports a pause.
        if (status == STATUS_RUNNING)
            status = STATUS_USER_PAUSE;
        super.onStop ();
    }

    //--------------------------------------------------------------------------------------------------------
    
    @Override
    public boolean onCreateOptionsMenu (final Menu menu)
    {
        super.onCreateOptionsMenu (menu);
        if (UiHelper.HOLO)
        {
            final MenuItem m1 = menu.add (0, Menu.FIRST, 0, R.string.menu_cancel).setIcon (R.drawable.ic_menu_back_holo);
            UiHelper.showAsActionAlways (m1, false);
        }
        else
        {
            menu.add (0, Menu.FIRST, 0, R.string.menu_cancel).setIcon (R.drawable.ic_menu_back);
        }
        return true;
    }
    //--------------------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected (final MenuItem item)
    {
        UsageChecker.action (this);
        boolean retval;
        switch (item.getItemId ())
        {
        // Menu cancel and the home button both just finish. A running fill is then paused through
        // onStop rather than cancelled.
        case Menu.FIRST: // cancel
        case android.R.id.home:
            UsageChecker.action (this);
            finish ();
            retval =  true;
            break;

        default:
            retval = super.onOptionsItemSelected (item);
            break;
        }
        return retval;
    }    

    //--------------------------------------------------------------------------------------------------------
    
    @Override
    protected Dialog onCreateDialog (final int id) 
    {
        Dialog returnDialog;

        // Managed dialogs are cached by id. Every button handler below calls removeDialog, so the
        // next showDialog builds a new dialog with the current message instead of reusing stale
        // text.
        switch (id) 
        {
        case DIALOG_CONFIRM_START:
            returnDialog = confirmDialog (id);
            break;

        case DIALOG_ERROR:
            returnDialog = errorDialog (errorOrInfoMessage, false);
            break;

        case DIALOG_INFO:
            returnDialog = errorDialog (errorOrInfoMessage, true);
            break;
            
        default:
            returnDialog = null;
            break;
        }
        return returnDialog;
    }    

    //--------------------------------------------------------------------------------------------------------
    
    public Dialog errorDialog (final String message, final boolean info) 
    {
        // Keeps the id under which the dialog was shown, so OK removes exactly that cached dialog.
        final int what = info ? DIALOG_INFO : DIALOG_ERROR;
        final Activity activity = this;
        return new AlertDialog.Builder (this)
            .setIcon (info ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
            .setTitle (info ? R.string.alert_info_title : R.string.alert_error_title)
            .setMessage (message)
            .setPositiveButton (R.string.alert_dialog_ok, 
                                new DialogInterface.OnClickListener() 
                                {
                                    public void onClick (final DialogInterface dialog, final int whichButton) 
                                    {
                                        /* User clicked OK so do some stuff */
                                        UsageChecker.action (activity);
                                        removeDialog (what);
                                    }
                                }
                               )
            .create ();
    }    

    //--------------------------------------------------------------------------------------------------------
    
    public Bundle getDialogBundle (final int what)
    {
        final Bundle ret = new Bundle ();
        switch (what) 
        {
        case DIALOG_CONFIRM_START:
        	// The confirm text names the selected root, the bytes to write (free space minus the
        	// kept reserve) and an estimated time range from calculateEstimatedTime.
        	final long writeFreeByte = getBytesToWrite ();
            ret.putString ("message",  String.format (getResources().getString (R.string.fillcard_confirm_start),
                                                      roots.get(currentRootIndex).getRoot(), TextUtil.sizeToString (writeFreeByte)) + "\n\n" +
                                                      calculateEstimatedTime (writeFreeByte));
            break;

        default:
            // Only the start confirmation has a bundle; any other id is a caller error.
            throw new IllegalArgumentException ("getDialogBundle called with id " + what);
        }
        return ret;
    }

    //--------------------------------------------------------------------------------------------------------

    public Dialog confirmDialog (final int what) 
    {
        final String message = getDialogBundle(what).getString ("message");
        return new AlertDialog.Builder (this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle (R.string.alert_confirm_title)
            .setMessage (message)
            .setPositiveButton (R.string.alert_dialog_yes, 
                                new DialogInterface.OnClickListener() 
                                {
                                    public void onClick (final DialogInterface dialog, final int whichButton) 
                                    {
                                        // The dialog is removed before the fill starts, so a later
                                        // confirmation is rebuilt with fresh figures.
                                        FillCardSpaceWindow.this.removeDialog (what);
                                        switch (what) 
                                        {
                                        case DIALOG_CONFIRM_START:
                                            FillCardSpaceWindow.this.startFilling ();
                                            break;
                                        default:
                                            break;
                                        }
                                    }
                                }
                               )
            .setNegativeButton (R.string.alert_dialog_no, 
                                new DialogInterface.OnClickListener() {
                                    public void onClick (final DialogInterface dialog, final int whichButton) 
                                    {
                                        /* User clicked No so do some stuff */
                                        FillCardSpaceWindow.this.removeDialog (what);
                                    }
                                }
                               )
            .create ();
    }

    //--------------------------------------------------------------------------------------------------------
    
    protected void showInfoBox (final String infoMsg)
    {
        errorOrInfoMessage = infoMsg;
        showDialog (DIALOG_INFO);
    }

    //--------------------------------------------------------------------------------------------------------
    
    protected void showErrorBox (final String errorMsg)
    {
        errorOrInfoMessage = errorMsg;
        showDialog (DIALOG_ERROR);
    }
    
    //--------------------------------------------------------------------------------------------------------
    
    protected void showErrorBox (final ResultAndInfo<String> result)
    {
        showErrorBox (result.getErrorTextForUser (getResources ()));
    }

    //--------------------------------------------------------------------------------------------------------
    
    private void clearMessage ()
    {
        text.setText ("");
    }
    
    //--------------------------------------------------------------------------------------------------------

    private void setMessage (final String message)
    {
        text.setText (message);
    }
    
    //--------------------------------------------------------------------------------------------------------

    private void appendMessage (final String message)
    {
        // Each appended message ends with a newline, so messages stack up in the text view.
        text.setText (text.getText() + message + "\n");
    }

    //--------------------------------------------------------------------------------------------------------
    
    private void appendMessage (final ResultAndInfo<String> result)
    {
        // An OK result shows its plain error text, while a failed one shows the user-facing text
        // resolved from resources.
        appendMessage (result.isOK() ? 
                       result.getErrorText() : result.getErrorTextForUser (getResources ()));
    }
    
    //--------------------------------------------------------------------------------------------------------

    public void onClick (final View v) 
    {
        UsageChecker.action (this);
        // The pause button only acts during a fill. The start button doubles as the stop button
        // (setRunning relabels it), so it cancels a running fill, and otherwise it checks the
        // space and asks for confirmation.
        if (v == pauseButton)
        {
            // User pauses the filling
            if (status == STATUS_RUNNING)
            {
                status = STATUS_USER_PAUSE;
            }
        }
        else if (status == STATUS_RUNNING)
        {
            // User cancels the filling
            status = STATUS_USER_CANCEL;
        }
        else
        {
        	final long writeFreeByte = getBytesToWrite ();
        	// Less than 1 KiB to write counts as full. For example, 800 KiB free with the 1M
        	// reserve selected gives a negative amount, so no dialog is offered.
        	if (writeFreeByte < 1024L)
        	{
        		showAlreadyFull (writeFreeByte);
        	}
        	else
        	{
        		this.showDialog (DIALOG_CONFIRM_START);
        	}
        }
    }

    //--------------------------------------------------------------------------------------------------------
    
    public void startFilling ()
    {
        final FileSystemInfo currentRootFileSystem = roots.get (currentRootIndex);
        final String msg_per_second = " " + getResources().getString(R.string.fillcard_per_second);
        final String msg_minutes    = " " + getResources().getString(R.string.fillcard_minutes);

        // A new fill starts only from the idle state, so a second worker is never started over a
        // running one.
        if (status <= STATUS_NULL)
        {
        	// A one-element array, because the anonymous handler has to change this counter. Every
        	// fifth rate message (counts 0, 5, 10, ...) also refreshes the free-space text from
        	// StatFs.
        	final int msgs[] = new int[] { 0 };
            // Needed for information update from perform_Fill ()
            final Handler handler = new Handler ()
            {
                @Override
                public void handleMessage (final Message msg) {
                    switch (msg.what) 
                    {

                    case MSGX_PROGRESS_SET: 
                        // Progress and rate are applied separately. The worker always sends a
                        // positive rate, since it falls back to MIN_BPS.
                        if (msg.arg1 > 0) 
                        {
                            progressBar.setProgress (msg.arg1);
                        }
                        if (msg.arg2 > 0)
                        {
                            bpsValue.setText (TextUtil.sizeToString (msg.arg2) + msg_per_second);
                            estEndValue.setText (estimatedEnd + msg_minutes);
                            if ((msgs[0]++ % 5) == 0)
                            {
	                            final StringBuilder sb = new StringBuilder ();
	                            getFreeMemory(currentRootFileSystem.getRoot(), sb);                            
	                            setMessage (sb.toString());
                            }
                        }
                        break;
                    } // switch
                }
            };

            // Subtracting 1 ms keeps the elapsed time from being zero. Here it is only used for
            // the duration shown in the final message.
            final long start = System.currentTimeMillis() - 1; // remember start time - prevent div by zero
            // The amount is checked again because the same 1 KiB rule must hold when the fill
            // actually starts.
            final long writeFreeByte = getBytesToWrite ();
            if (writeFreeByte < 1024L)
            {
                showAlreadyFull (writeFreeByte);
            }
            else
            {
                final FillFile fillFile = new FillFile ();
                final ResultAndInfo<String> ret = prepareFillDir (currentRootFileSystem, fillFile);
                if (! ret.isOK ())
                {
                    appendMessage (ret.getErrorText ());
                    showErrorBox (ret.getErrorText ());
                }
                else
                {
                    // progress bar works with int only, so count in KB
                    progressBar.setMax ((int)(writeFreeByte/ 1024L));
                    progressBar.setProgress (0);
                    estimatedEnd = "";
                    writtenBytes = 0L; 

                    // Needed for starting perform_Fill (...) asynchronously
                    final Runnable onFinished = new Runnable () 
                    {
                        public void run () 
                        {
                            // The status is captured before setStopped resets it to STATUS_NULL,
                            // since it decides between the cancel, pause and success texts.
                            final int lastStatus = status;

                            setStopped ();
                            // Free space is re-read so the window reflects the files written or
                            // deleted.
                            fetchInfos ();
                            
                            if (result == null)  
                            {
                                final String res = getResources ().getString (R.string.alert_error_internal_text);
                                showErrorBox (String.format (res, "No result!"));
                            }
                            else if (! result.isOK()) 
                            {
                                // Write error to UI
                                appendMessage (result);
                                // Display error message in alert box
                                showErrorBox (result);
                            } 
                            else 
                            {
                                final String errors = result.getValue ();
                                if (errors != null && errors.length () > 0)
                                {
                                    appendMessage (errors);
                                }
                                final String bytesString = TextUtil.sizeToString (writtenBytes);
                                final String time        = TextUtil.secondsToString ((int)((System.currentTimeMillis() - start) / 1000L));
                                int id;
                                switch (lastStatus)
                                {
                                case STATUS_USER_CANCEL:
                                    id = R.string.fillcard_info_filled_cancel;
                                    progressBar.setProgress (0);
                                    break;

                                case STATUS_USER_PAUSE:
                                    id = R.string.fillcard_info_filled_pause;
                                    break;

                                default:
                                    id = R.string.fillcard_info_filled_success;
                                    progressBar.setProgress (0);
                                    break;
                                }
                                final String success = String.format (getResources().getString(id),
                                                                      currentRootFileSystem.getRoot(), bytesString, time, bpsValue.getText ());
                                appendMessage (success);
                                showInfoBox (success);
                            }
                        } // run
                    }; // onFinished
                    
                    // Cleared so that onFinished sees null if the worker never set a result.
                    result = null;
                    final Thread t = new Thread () 
                    {
                        public void run () 
                        {
                            // The handler was created on the UI thread that calls startFilling, so
                            // the posted onFinished and all progress messages run there.
                            result = perform_Fill(handler, currentRootFileSystem, fillFile, writeFreeByte);
                            handler.post (onFinished);
                        }
                    };

                    // The status becomes RUNNING before the worker starts, so pause and stop
                    // clicks are routed to the running fill from the first moment.
                    setRunning();
                    t.start();
                }
            }
        }
    }
    
    //--------------------------------------------------------------------------------------------------------

    /**
     * Here the real IO work of filling the card is done.
     * We create big files of MAX_FILE_SIZE bytes and one smaller file.
     * This is asynchronous to the UI thread and 
     * sends messages to the handler to display current status information
     */
	public ResultAndInfo<String> perform_Fill (final Handler handler, final FileSystemInfo currentFileSystem,
			final FillFile fillFile, final long bytesToWrite) 
	{
        final StringBuilder errors = new StringBuilder ();
        // One file per started MAX_FILE_SIZE. For example, 2.5 GiB needs 3 files. With exactly 2
        // GiB there are also 3 iterations, but the third one's limit is already reached and its
        // loop writes nothing.
        final int gigFiles = (int)(bytesToWrite / MAX_FILE_SIZE) + 1;

        // remember block size
        int blockSize = FILL_POLICY[0][1];
        // For example, 500 MB exceeds the 1 MiB and 100 MiB thresholds but not 1 GiB, so blocks
        // are 32 KiB. Anything up to 1 MiB uses 1 KiB blocks.
        for (int i = 1; i < FILL_POLICY.length; i++)
        {
        	if (bytesToWrite > FILL_POLICY[i][0])
        		blockSize = FILL_POLICY[i][1];
        }
        /* fill a buffer with a random pattern */
        final Random random = new Random ();
        // One random block is written over and over, so every block of every file holds the same
        // pattern.
        final byte[] buffer = new byte[blockSize];
        random.nextBytes (buffer);

        // This start time is separate from the one in startFilling and only feeds the rate
        // calculation.
        final long start = System.currentTimeMillis() - 1; // remember start time - prevent div by zero
        int gigIndex;
        for (gigIndex = 0; gigIndex < gigFiles; gigIndex++)
        {
            // A cumulative target, min(writtenBytes + MAX_FILE_SIZE, bytesToWrite). Writes are
            // whole blocks, so the total can end up to one block beyond bytesToWrite when it is
            // not a block multiple.
            final long nextWrittenBytesLimit = (writtenBytes + MAX_FILE_SIZE) > bytesToWrite ? bytesToWrite : (writtenBytes + MAX_FILE_SIZE);
            final File largeFile = new File (fillFile.path + (fillFile.index + gigIndex));
            final FileOutputStream fo;
            try 
            {
                fo = new FileOutputStream(largeFile);
            } 
            catch (final FileNotFoundException e1) 
            {
                /* If there were already some files, we try to remove them */
                handleException (e1, errors);
                // If even the first file cannot be opened, the run fails with -1 and nothing is
                // cleaned up. A later failure, which a full file system can cause, ends the loop
                // and falls through to keeping or deleting the files.
                if (gigIndex == 0)
                    return new ResultAndInfo<String> (-1, "Cannot open " + largeFile + ": " + e1.getMessage ()); 
                // could be that there was a filesystem-full, so break loop out      	
                break;
            }
            // Amount of writes we have to do to fill the remaining bytes
            final int loops = (int) (bytesToWrite / buffer.length);
            int bps, restTime;
            try 
            {
                int update;
                if (loops < 200) 
                {
                    update = 10;
                } 
                else if (loops < 2000) 
                {
                    update = 50;
                } 
                else if (loops < 20000) 
                {
                    update = 200;
                } 
                else 
                {
                    update = 500;
                }
                int loop = 0;
                // Ends when this file reaches its share, or as soon as a pause or cancel is seen
                // after a block.
                while (writtenBytes < nextWrittenBytesLimit && status < STATUS_USER_CANCEL) 
                {
                    // fill it with bytes (long loop)
                    fo.write (buffer);
                    writtenBytes += buffer.length;
                    loop++;

                    // The first 19 writes each report, so a rate appears quickly; after that only
                    // every update-th write reports.
                    if (loop < 20 || loop % update == 0) 
                    {
                        // estimate the rest time ...
                        bps = (int) (writtenBytes * 1000L / (System.currentTimeMillis() - start));
                        bps = bps > 0 ? bps : MIN_BPS;
                        restTime = (int)((bytesToWrite - writtenBytes) / bps);
                        restTime = restTime > 0 ? restTime : 0;
                        estimatedEnd = TextUtil.secondsToString (restTime);

                        handler.sendMessage (Message.obtain (handler, 
                                                             MSGX_PROGRESS_SET, 
                                                             (int)(writtenBytes/1024L), 
                                                             bps, null));
                    }
                }
                // send one final message with the current progress
                bps = (int) (writtenBytes * 1000L / (System.currentTimeMillis() - start));
                bps = bps > 0 ? bps : MIN_BPS;
                restTime = (int)((bytesToWrite - writtenBytes) / bps);
                restTime = restTime > 0 ? restTime : 0;
                estimatedEnd = TextUtil.secondsToString (restTime);

                handler.sendMessage (Message.obtain (handler, 
                                                     MSGX_PROGRESS_SET, 
                                                     (int)(writtenBytes/1024L), 
                                                     bps, null));
            } 
            catch (IOException e) 
            {
                // A write error, such as a full file system, is recorded and ends this file. The
                // for loop then moves on to the next file unless the status stops it.
                handleException (e, errors);
            } 
            finally 
            {
                /* Close it */
                try 
                {
                    fo.close();
                } 
                catch (IOException e1) 
                {
                    errors.append ("Error: File ").append (largeFile).append (" was not closed!\n");
                    Log.e ("encmanlite.UI", "Cannot close " + largeFile, e1);
                }
            } 
            // A pause or cancel is also checked between files, so no further file is opened.
            if (status >= STATUS_USER_CANCEL)
                break;
        } // for
        ResultAndInfo<String> info;
        // A pause keeps every fill file. A later run continues numbering after them, and only a
        // finished or cancelled run removes them.
        if (status == STATUS_USER_PAUSE) 
        {
            // result is OK, we quit without deleting
            info = new ResultAndInfo<String> (0, errors.toString ()); 
        } 
        else 
        {
            // delete all files (gigIndex + 1)
            boolean allDeleted = true;
            // Walks from the highest file index used in this run down to 0. This also covers files
            // left behind by earlier paused runs, because numbering starts after the highest
            // existing suffix.
            for (int i = fillFile.index + gigIndex; i >= 0; i--) 
            {
                File largeFile = new File (fillFile.path + i);
                if (largeFile.exists ())
                {
                    // A delete that returns false or throws counts as not deleted.
                    boolean retDelete = false;
                    try
                    {
                        retDelete = largeFile.delete ();
                    }
                    catch (Exception e)
                    {
                        errors.append ("Error: File ").append (largeFile).append (" was not deleted!\n");
                        errors.append ("       Reason: ").append (e.getMessage ()).append ("\n");
                        Log.e ("encmanlite.UI", "Cannot delete " + largeFile, e);
                    }
                    if (! retDelete)
                        allDeleted = false;
                }
            }
            // Afterwards the whole fill directory is removed. The run counts as successful if
            // either the per-file deletion or the directory removal fully succeeded.
            ResultAndInfo<String> ret2 = clearFillDir (currentFileSystem);
            if (allDeleted || ret2.isOK ())
            {
                info = new ResultAndInfo<String> (0, errors.toString ());
            }
            else
            {
                // -2 marks a cleanup failure, as opposed to the -1 open failure.
                info = new ResultAndInfo<String> (-2, "Cannot delete all wipe files: " + fillFile.path + "[0-" + gigIndex + "]");
            }
        }
        return info;
	}

    //--------------------------------------------------------------------------------------------------------
    
    private void setRunning ()
    {
        // Shows rate and time, relabels start as stop, and locks the root, refresh and reserve
        // controls so the figures the worker uses cannot change mid-run.
        bpsLabel.setVisibility (View.VISIBLE);
        bpsValue.setVisibility (View.VISIBLE);
        estEndLabel.setVisibility (View.VISIBLE);
        estEndValue.setVisibility (View.VISIBLE);
        status = STATUS_RUNNING;
        startButton.setText (getResources().getString (R.string.fillcard_button_stop));
        pauseButton.setEnabled (true);
        sdPaths.setEnabled (false);
        refreshButton.setEnabled (false);
        spaceLeftSpinner.setEnabled (false);
    }

    //--------------------------------------------------------------------------------------------------------

    private void setStopped ()
    {
        // Reverses setRunning and also clears the message text. Setting status to STATUS_NULL is
        // what allows the next startFilling.
        bpsLabel.setVisibility (View.INVISIBLE);
        bpsValue.setVisibility (View.INVISIBLE);
        estEndLabel.setVisibility (View.INVISIBLE);
        estEndValue.setVisibility (View.INVISIBLE);
        status = STATUS_NULL;
        startButton.setText (getResources().getString (R.string.fillcard_button_start));
        pauseButton.setEnabled (false);
        sdPaths.setEnabled (true);
        refreshButton.setEnabled (true);
        spaceLeftSpinner.setEnabled (true);
        clearMessage ();
    }

    //--------------------------------------------------------------------------------------------------------
    
    private void refreshPaths ()
    {
        fetchInfos ();
        // Shows the refreshed figures for the currently selected root.
        setMessage (rootInfos[currentRootIndex]);
    }

    //--------------------------------------------------------------------------------------------------------

    private void fetchInfo (final int i)
    {
        final FileSystemInfo fsi = roots.get(i);
        final StringBuilder sb = new StringBuilder ();
        // getFreeMemory returns {total, free} and appends a readable summary to sb, which becomes
        // this root's info text.
        final long[] figures = getFreeMemory (fsi.getRoot(), sb);
        final long totalMemory = figures[0];
        final long freeMemory  = figures[1];
        rootTotalBytes[i] = totalMemory;
        rootFreeBytes[i] = freeMemory; 
        rootInfos[i] = sb.toString();
    }

    //--------------------------------------------------------------------------------------------------------

    private void fetchInfos ()
    {
        for (int i = 0; i < roots.size(); i++)
        {
            fetchInfo (i);
        }
    }
    
    //--------------------------------------------------------------------------------------------------------

    private void prepareSdPathAdapter ()
    {
        // The adapter keeps the order of roots, which keeps spinner positions aligned with the
        // parallel arrays.
        List<CharSequence> sdPathsStrings = new ArrayList<CharSequence>();
        for (FileSystemInfo root : roots) 
        {
            sdPathsStrings.add(root.getRoot());
        }
        
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
            this, android.R.layout.simple_spinner_item, sdPathsStrings);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sdPaths.setAdapter(adapter);
        sdPaths.setSelection (currentRootIndex);
    }

    //--------------------------------------------------------------------------------------------------------
    
    private void handleException (final Exception e, final StringBuilder errors)
    {
        // A full file system is told apart from other errors only by "no space" in the exception
        // message, for example "No space left on device".
        if (e.getMessage().toLowerCase().contains("no space"))
        {
            errors.append ("File system full was reached.\n");
            Log.w ("encmanlite.UI", "FillCardSpaceWindow.perform_Fill: file system is full!");
        }
        else
        {
            errors.append ("Error: ").append (e.getMessage ()).append ("\n");
            Log.e ("encmanlite.UI", "IOException", e);
        }
    }

    //--------------------------------------------------------------------------------------------------------

    private long[] getFreeMemory (final String rootDir, final StringBuilder info)
    {
        info.append (rootDir).append ("\n");

        final StatFs statFs = new StatFs (rootDir);
        // The block size is held as a long, so the products below are computed in long arithmetic
        // and do not overflow int on large volumes.
        final long blockSize = statFs.getBlockSize ();
        final long totalMemory = blockSize * statFs.getBlockCount ();
        info.append (" " + getResources().getString(R.string.fillcard_memory_total) 
                          + ": " + TextUtil.sizeToString (totalMemory)).append ("\n");
        final long free1 = blockSize * statFs.getAvailableBlocks ();
        final long free2 = blockSize * statFs.getFreeBlocks ();
        // The smaller of the blocks available to the app and the total free blocks is used, so the
        // fill never aims at space it cannot use.
        final long freeMemory  = (free1 < free2) ? free1 : free2;
        info.append (" " + getResources().getString(R.string.fillcard_memory_free)   
                         + ": " + TextUtil.sizeToString (freeMemory)).append ("\n");
        return new long[] { totalMemory, freeMemory }; 
    }
    
    //--------------------------------------------------------------------------------------------------------
    
    private long getBytesToWrite ()
    {
    	// Uses the free space cached by the last fetchInfos, not a fresh StatFs reading. The
    	// result can be negative when the reserve exceeds the free space; callers treat anything
    	// below 1024 as full.
    	final long freeBytes = rootFreeBytes[currentRootIndex];
    	final long spaceLeft = SPACE_LEFT[spaceLeftSpinner.getSelectedItemPosition()];
        return freeBytes - spaceLeft;
    }
    
    //--------------------------------------------------------------------------------------------------------
    
    private void showAlreadyFull (final long bytesToWrite)
    {
        // The alert shows the root's cached free size, not the amount passed in.
        showErrorBox (String.format (getResources().getString(R.string.fillcard_alert_leftSpace), TextUtil.sizeToString (rootFreeBytes[currentRootIndex])));
    }

    //--------------------------------------------------------------------------------------------------------
    
    private ResultAndInfo<String> prepareFillDir (final FileSystemInfo currentFileSystemInfo, final FillFile fillFile)
    {
        // The fill files live in a "_fill" directory under this file system's encryption
        // directory, the same one clearFillDir removes.
        final File fillDir = new File (currentFileSystemInfo.getMyEncryptionDirFileInThisFileSystem(), "_fill");
        if (! fillDir.exists ())
        {
            final boolean ret = fillDir.mkdir ();
            if (! ret)
            {
                return new ResultAndInfo<String> (-1, "Cannot create directory " + fillDir + "\"!");
            }
        }
        fillFile.path  = new File (fillDir, "_fill").getAbsolutePath ();
        final File existingContent[] = fillDir.listFiles ();
        // Numbering starts at 0 when no numbered fill files exist. Otherwise it starts after the
        // highest suffix found, so no file of an earlier paused run is written again.
        fillFile.index = 0;
        if (existingContent != null)
        {
            for (final File f : existingContent)
            {
                final String name = f.getName ();
                // Only names of "_fill" followed by digits count, and substring(5) strips that
                // prefix. A number too large for int leaves index at -1, so the file is ignored.
                // For example, _fill0 and _fill3 make index 4.
                if (name.matches ("_fill[0-9]+"))
                {
                    int index = -1;
                    try
                    {
                        index = Integer.parseInt (name.substring(5));
                    }
                    catch (final NumberFormatException nfe)
                    {
                        Log.e ("encmanlite.UI", "Invalid file " + f + " found!", nfe);
                    }
                    if (index >= fillFile.index)
                    {
                        fillFile.index = index + 1;
                    }
                }
            }
        }
        return new ResultAndInfo<String> ("");
    }
    
    //--------------------------------------------------------------------------------------------------------
    
    private ResultAndInfo<String> clearFillDir (final FileSystemInfo currentFileSystemInfo)
    {
        final File largeFileDir = new File (currentFileSystemInfo.getMyEncryptionDirFileInThisFileSystem(), "_fill");
        if (largeFileDir.exists())
        {
            // A plain file under the directory's name is deleted, and the result is an error
            // carrying the delete code.
            if (! largeFileDir.isDirectory())
            {
                final int ret = FileIoHandling.delete (largeFileDir.getAbsolutePath ()); 
                return new ResultAndInfo<String> (-1, "Cannot delete file \"" + largeFileDir + "\"! Error=" + ret);
            }
            else
            {
                final int ret = FileIoHandling.deleteFolderWithContent(largeFileDir);
                if (ret != 0)
                {
                    return new ResultAndInfo<String> (-1, "Cannot delete directory \"" + largeFileDir + "\"! Error=" + ret);
                }
            }
        }
        return new ResultAndInfo<String> ("");
    }
    
    //--------------------------------------------------------------------------------------------------------
    
    private String calculateEstimatedTime (final long bytesToWrite)
    {
    	// Whole minutes at the fastest and slowest assumed rates. Under one minute at the fastest
    	// rate, no estimate is shown.
    	final int minutesAtMaxBps = (int)(bytesToWrite / MAX_BPS / 60L); 
    	final int minutesAtMinBps = (int)(bytesToWrite / MIN_BPS / 60L);
    	String s;
    	if (minutesAtMaxBps < 1) 
    	{
    		s = "";
    	}
    	else
    	{
    		/* Not so precise if too big */
    		final int t1 = (minutesAtMaxBps <= 10 ?         minutesAtMaxBps : minutesAtMaxBps / 5 * 5); // round DOWN in 5 minute steps if > 10
    		// For example, 10 GiB takes 341 s at 30 MiB/s, giving t1 = 5, and 2048 s at 5 MiB/s,
    		// giving 34 minutes, which rounds up to t2 = 35. Above 10 minutes, t1 is rounded down
    		// to a multiple of 5.
    		final int t2 = (minutesAtMinBps <= 10 ? minutesAtMinBps :           (minutesAtMinBps + 4) / 5 * 5); // round UP in 5 minute steps
    		s = "\n" + String.format (getResources().getString(R.string.fillcard_estimated_time), t1, t2);
    	}
        return s;
    }
}
