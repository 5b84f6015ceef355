/*
 * Shows the details of one ManagedFolder, which is read from the launching intent's extras under
 * EncMan.EXTRA_MANAGED_FILE. onCreate fills in its name, its direct and recursive file and
 * subfolder counts, and its sizes, once. Each resume registers the activity with the application.
 * One cancel item, or the home button, closes the screen through UsageChecker or finish.
 */
package com.dalletra.encmanlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dalletra.encmanlite.persistence.ManagedFolder;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;

/**
 * Displays details of a ManagedFolder.
 */
public class ManagedFolderDetails extends Activity
{
    /*=============================================== members ============*/

    /** A reference to the application */
    protected EncMan app;

    /**
     * Set only in onCreate from the intent extra; the extra must hold a ManagedFolder or the cast
     * fails.
     */
    protected ManagedFolder managedFolder;

    /*=============================================== methods ============*/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Applied before super.onCreate and setContentView, so the style is in place when the
        // layout is inflated.
        UiHelper.setStyle(this, true);
        super.onCreate(savedInstanceState);
        app = (EncMan) getApplication();
        setContentView(R.layout.managed_folder_details);
        Intent intent = getIntent();

        managedFolder = (ManagedFolder) intent.getExtras().get(EncMan.EXTRA_MANAGED_FILE);

        TextView control_name = (TextView) findViewById(R.id.control_folderManagedDetails_name);
        TextView control_numberOfFiles = (TextView) findViewById(R.id.control_folderManagedDetails_numberOfFiles);
        TextView control_numberOfSubFolders = (TextView) findViewById(R.id.control_folderManagedDetails_numberOfSubFolders);
        TextView control_totalFileSize = (TextView) findViewById(R.id.control_folderManagedDetails_totalFileSize);

        TextView control_numberOfFiles_rec = (TextView) findViewById(R.id.control_folderManagedDetails_numberOfFiles_rec);
        TextView control_numberOfSubFolders_rec = (TextView) findViewById(R.id.control_folderManagedDetails_numberOfSubFolders_rec);
        TextView control_totalFileSize_rec = (TextView) findViewById(R.id.control_folderManagedDetails_totalFileSize_rec);

        control_name.setText(managedFolder.getAccessibleFilePath());
        control_numberOfFiles.setText(Integer.toString(managedFolder.getNumberOfFiles()));
        control_numberOfSubFolders.setText(Integer.toString(managedFolder.getNumberOfSubFolders()));

        control_numberOfFiles_rec.setText(Integer.toString(managedFolder.getNumFilesRec()));
        control_numberOfSubFolders_rec.setText(Integer.toString(managedFolder.getNumFoldersRec()));

        // A size already given in plain bytes is shown as is; otherwise the exact byte count is
        // added in parentheses, such as "2 MB (N Bytes)".
        if (managedFolder.getStringSize().endsWith(" Byte"))
        {
            control_totalFileSize.setText(managedFolder.getStringSize());
        }
        else
        {
            control_totalFileSize.setText(managedFolder.getStringSize() + " ("
                    + managedFolder.getByteSize() + " Bytes)");
        }

        // The same rule applies to the recursive total.
        if (managedFolder.getTotalStringSizeRec().endsWith(" Byte"))
        {
            control_totalFileSize_rec.setText(managedFolder.getTotalStringSizeRec());
        }
        else
        {
            control_totalFileSize_rec.setText(managedFolder.getTotalStringSizeRec() + " ("
                    + managedFolder.getTotalByteSizeRec() + " Bytes)");
        }

        UiHelper.setHomeButtonAsBack(this, true);
        UiHelper.tryToHideFromRecentApp(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registers again on every resume, not just on creation.
        app.putOnStack(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The Holo style gets its own back icon and always shows the item in the action bar.
        if (UiHelper.HOLO)
        {
            MenuItem menuItem =
                    menu.add(0, 1, 0, R.string.menu_cancel).setIcon(
                            R.drawable.ic_menu_back_holo);
            UiHelper.showAsActionAlways(menuItem, false);
        }
        else
        {
            menu.add(0, 1, 0, R.string.menu_cancel).setIcon(R.drawable.ic_menu_back);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;
        switch (item.getItemId())
        {
            case 1:
            // The menu item and the home button share one handler.
            case android.R.id.home:
                // If UsageChecker.actionOnResume returns true, the activity is closed through
                // killThisActivity instead of a plain finish.
                if (UsageChecker.actionOnResume(this))
                {
                    UsageChecker.killThisActivity(this);
                }
                else
                {
                    finish();
                }
                ret = true;
                break;
            default:
                // Any other item goes to the default handling.
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
