/*
 * Shows a detail screen for one folder. onCreate reads the FolderInfo from the intent extras and
 * fills the values it already holds: path, access rights, file and subfolder counts, date, total
 * size and no-media marker. The three recursive totals are recomputed on each onResume. The views
 * first show a calculating text, then a background thread runs DiskScanner.calculateFiles and
 * stores formatted strings in the shared total fields. Finally it posts onFinished (and onError
 * when the scan throws) through a Handler to the UI thread. The on flag is set in onResume and
 * cleared in onPause, so results that arrive while the activity is paused are not written to the
 * views.
 */
package com.dalletra.encmanlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dalletra.encmanlite.common.FolderInfo;
import com.dalletra.encmanlite.common.TextUtil;
import com.dalletra.encmanlite.persistence.DiskScanner;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;

/**
 * SelectFolderDetails UI.
 * The idea is to show up all details about an arbitrary folder.
 * This activity receives a reference to a FolderInfo object via the intent parameter "select_file".
 */
public class SelectFolderDetails
        extends Activity
{
    /**
     * Application object, cast to EncMan in onCreate and used in onResume to register this
     * activity.
     */
    protected EncMan                    app;
    protected FolderInfo                folderInfo;
    /**
     * The three views that receive the scan results; they are fields because the runnables posted
     * from onResume write to them.
     */
    protected TextView                  control_numberOfFiles_rec;
    protected TextView                  control_numberOfSubFolders_rec;
    protected TextView                  control_totalFileSize_rec;
    /**
     * These three strings are written by the scan thread and read by onFinished on the UI thread
     * after handler.post.
     */
    protected String                    totalNumberOfFiles;
    protected String                    totalNumberOfSubFolders;
    protected String                    totalFileSizeString;
    /**
     * True while the activity is resumed; both posted runnables check it and do nothing when it is
     * false.
     */
    protected boolean                   on;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app  = (EncMan) getApplication();

        setContentView(R.layout.select_folder_details);
        Intent                  intent = getIntent();

        // Uses the same extra key as the file screen but requires a FolderInfo under it; missing
        // extras make this line throw.
        folderInfo = (FolderInfo) intent.getExtras().get(EncMan.EXTRA_SELECT_FILE);

        TextView                control_name                   = (TextView) findViewById(R.id.control_folderDetails_name);
        TextView                control_numberOfFiles          = (TextView) findViewById(R.id.control_folderDetails_numberOfFiles);
        TextView                control_accessRights           = (TextView) findViewById(R.id.control_folderDetails_accessRights);
        TextView                control_numberOfSubFolders     = (TextView) findViewById(R.id.control_folderDetails_numberOfSubFolders);
        TextView                control_totalFileSize          = (TextView) findViewById(R.id.control_folderDetails_totalFileSize);
        TextView                control_modified               = (TextView) findViewById(R.id.control_folderDetails_modified);
        // Only the recursive views are kept in fields; the others are needed only during onCreate.
        control_numberOfFiles_rec      = (TextView) findViewById(R.id.control_folderDetails_numberOfFiles_rec);
        control_numberOfSubFolders_rec = (TextView) findViewById(R.id.control_folderDetails_numberOfSubFolders_rec);
        control_totalFileSize_rec      = (TextView) findViewById(R.id.control_folderDetails_totalFileSize_rec);
        TextView                control_media                  = (TextView) findViewById(R.id.control_folderDetails_media);

        control_name                  .setText(folderInfo.getFilePath());
        control_accessRights          .setText(folderInfo.getAccessRights());
        control_numberOfFiles         .setText(Integer.toString(folderInfo.getNumberOfFiles()));
        control_numberOfSubFolders    .setText(Integer.toString(folderInfo.getNumberOfSubFolders()));
        control_modified              .setText(TextUtil.formatDateShort(folderInfo.getModifiedDate()));
        // A size that is already in plain bytes is shown alone; otherwise the exact byte count is
        // appended in parentheses.
        if (folderInfo.getStringSize().endsWith(" Byte"))
            control_totalFileSize     .setText(folderInfo.getStringSize());
        else
            control_totalFileSize     .setText(folderInfo.getStringSize()+" ("+folderInfo.getByteSize()+" Bytes)");

        // A null no-media file is displayed as "-".
        String                  noMedia = folderInfo.getNoMediaFile();
        if (noMedia == null)
            noMedia = "-";
        control_media.setText(noMedia);

        UiHelper.setHomeButtonAsBack(this, true);
        UiHelper.tryToHideFromRecentApp(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reset to the calculating text on each resume because the scan runs again every time the
        // screen returns.
        control_numberOfFiles_rec     .setText(R.string.browse_calculating);
        control_numberOfSubFolders_rec.setText(R.string.browse_calculating);
        control_totalFileSize_rec     .setText(R.string.browse_calculating);
        // Created on the UI thread, so runnables posted to it from the scan thread run on that
        // thread, where views may be changed.
        final Handler           handler = new Handler();
        final Runnable          onFinished = new Runnable()
        {
            public void run()
            {
                if (on)
                {
                    control_numberOfFiles_rec.setText(totalNumberOfFiles);
                    control_numberOfSubFolders_rec.setText(totalNumberOfSubFolders);
                    control_totalFileSize_rec.setText(totalFileSizeString);
                }
            }
        };
        final Runnable          onError = new Runnable()
        {
            public void run()
            {
                if (on)
                {
                    control_numberOfFiles_rec.setText("ERROR");
                    control_numberOfSubFolders_rec.setText("ERROR");
                    control_totalFileSize_rec.setText("ERROR");
                }
            }
        };
        // The scan runs off the UI thread because calculateFiles walks the whole folder tree; only
        // the shared fields and handler posts link it back to the views.
        Thread              t = new Thread()
        {
            public void run()
            {
                // Filled by calculateFiles with, in the order read below, the file count, the
                // subfolder count and the total byte size.
                long[]          result = new long[3];
                // -2 is the value left when calculateFiles throws. In that case onError is posted,
                // then the else branch sets "ERROR -2" and onFinished is posted after it, so the
                // views end up showing "ERROR -2".
                int             ret    = -2;
                try
                {
                    ret= DiskScanner.calculateFiles(folderInfo.getFile(), result);
                }
                catch (Exception e)
                {
                    Log.e("encmanlite.UI", "SelectFolderDetails.onResume Error", e);
                    handler.post(onError);
                }
                // 0 means the scan completed; the total size gets the exact byte count appended.
                if (ret == 0)
                {
                    totalNumberOfFiles     = Long.toString(result[0]);
                    totalNumberOfSubFolders = Long.toString(result[1]);
                    totalFileSizeString  = TextUtil.sizeToString(result[2]) + " (" + result[2] + " Bytes)";
                }
                else if (ret == -1)
                {
                    // scan was interrupted, show the partial result
                    final String incompleteString = getResources().getString(R.string.result_incomplete);
                    // Partial values carry the localized incomplete marker, and the size gets no
                    // exact byte count.
                    totalNumberOfFiles      = Long.toString(result[0]) + " (" + incompleteString + ")";
                    totalNumberOfSubFolders = Long.toString(result[1]) + " (" + incompleteString + ")";
                    totalFileSizeString     = TextUtil.sizeToString(result[2]) + " (" + incompleteString + ")";
                }
                else
                {
                    // Any other return code is shown as is in all three views, e.g. ret 3 gives
                    // "ERROR 3".
                    totalNumberOfFiles     = "ERROR " + ret;
                    totalNumberOfSubFolders = "ERROR " + ret;
                    totalFileSizeString  = "ERROR " + ret;
                }
                // Posted in every outcome, including after an exception, so the calculating text
                // is always replaced.
                handler.post(onFinished);
            }
        };
        t.start();
        // on is set after the thread starts, but the posted runnables cannot run before onResume
        // returns on the UI thread, so they still see true.
        app.putOnStack(this);
        on = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Results posted after this point are dropped by the runnables; the scan thread itself is
        // not stopped and keeps running.
        on = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Both variants add the back entry with item id 1; only Holo passes it to
        // showAsActionAlways.
        if (UiHelper.HOLO)
        {
            MenuItem menuItem = menu.add(Menu.NONE, 1, 0, R.string.menu_cancel).setIcon(R.drawable.ic_menu_back_holo);
            UiHelper.showAsActionAlways(menuItem, false);
        }
        else
            menu.add(Menu.NONE, 1, 0, R.string.menu_cancel).setIcon(R.drawable.ic_menu_back);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean                     retval = true;

        switch (item.getItemId())
        {
            // The menu entry and the home button both close the screen, killing the activity
            // through UsageChecker when actionOnResume returns true, and calling finish()
            // otherwise.
            case 1:
            case android.R.id.home:
                if (UsageChecker.actionOnResume(this))
                    UsageChecker.killThisActivity(this);
                else
                    finish();
                break;

            // Any other item goes to the default handler, and its result is returned.
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }
}
