/*
 * Shows a read-only detail screen for one file. onCreate takes the FileInfo passed in the
 * launching intent's extras and fills text views with its name, directory, MIME type, size and
 * modification date. For images and videos only, it also shows the thumbnail path, date and size.
 * onResume registers the activity with the application object. The single menu entry (id 1) and
 * the home button share one exit path, which either kills the activity through UsageChecker or
 * simply finishes it.
 */
package com.dalletra.encmanlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.common.TextUtil;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.ImageHelper;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;

import java.io.File;

/**
 * SelectFileDetails UI.
 * The idea is to show up all details about an arbitrary file.
 * This activity receives a reference to a FileInfo object via the intent parameter "select_file".
 */
public class SelectFileDetails
    extends Activity
{
    /**
     * Application object, cast to EncMan in onCreate and used in onResume to push this activity
     * onto its stack.
     */
    protected EncMan                    app;
    protected FileInfo                  fileInfo;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app  = (EncMan) getApplication();

        setContentView(R.layout.select_file_details);
        Intent                  intent = getIntent();

        // Requires the intent to carry a FileInfo under EncMan.EXTRA_SELECT_FILE; without extras
        // getExtras() returns null and this line throws before any view is filled.
        fileInfo = (FileInfo) intent.getExtras().get(EncMan.EXTRA_SELECT_FILE);

        TextView                control_fileName     = (TextView) findViewById(R.id.control_fileDetails_fileName);
        TextView                control_dirName      = (TextView) findViewById(R.id.control_fileDetails_dirName);
        TextView                control_mime         = (TextView) findViewById(R.id.control_fileDetails_mime);
        TextView                control_size         = (TextView) findViewById(R.id.control_fileDetails_size);
        TextView                control_modified     = (TextView) findViewById(R.id.control_fileDetails_modified);
        TextView                control_additional   = (TextView) findViewById(R.id.control_fileDetails_additional);

        control_fileName.setText(FileIoHandling.getFileName(fileInfo.getFilePath()));
        control_dirName .setText(FileIoHandling.getDirName(fileInfo.getFilePath()));
        control_mime    .setText(fileInfo.getMimeType());
        // Sizes already rendered in plain bytes (ending in " Byte") are shown as they are; larger
        // sizes get the exact count appended, e.g. for byteSize 2048 the formatted size is
        // followed by " (2048 Bytes)".
        if (fileInfo.getStringSize().endsWith(" Byte"))
            control_size    .setText(fileInfo.getStringSize());
        else
            control_size    .setText(fileInfo.getStringSize()+" ("+fileInfo.getByteSize()+" Bytes)");
        control_modified.setText(TextUtil.formatDateMedium(fileInfo.getModifiedDate()));
        // For non-media files control_additional keeps whatever text the layout gives it.
        if (fileInfo.isMedia())
        {
            // The label string is the prefix, and the thumbnail details are appended to it below.
            String              path     = getResources().getString(R.string.control_fileDetails_additional_thumbPath);
            String              thumbPath;

            // Videos and images use separate thumbnail lookups through the content resolver; a
            // null result is shown as "-" after the label.
            if (fileInfo.isVideo())
                thumbPath = ImageHelper.getThumbPathOfVideo(getContentResolver(), fileInfo.getFilePath());
            else
                thumbPath = ImageHelper.getThumbPathOfImage(getContentResolver(), fileInfo.getFilePath());
            if (thumbPath == null)
                path += "-";
            else
            {
                path += "\n" + thumbPath;
                File    thumbFile = new File(thumbPath);
                // A thumbnail path can be returned even when no file is there, so the date and
                // size are added only when the file exists on disk.
                if (thumbFile.exists())
                {
                    path += "\n\n"+getResources().getString(R.string.control_fileDetails_additional_modified)+
                            TextUtil.formatDateMedium(thumbFile.lastModified()) +
                            "\n\n"+getResources().getString(R.string.control_fileDetails_additional_size)+
                            thumbFile.length()+ " Bytes";
                }
            }
            control_additional.setText(path);
        }
        // Makes the action-bar home icon act as back; selecting it arrives in
        // onOptionsItemSelected as android.R.id.home.
        UiHelper.setHomeButtonAsBack(this, true);
        UiHelper.tryToHideFromRecentApp(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so returning to this screen registers it with the application
        // again.
        app.putOnStack(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // On Holo the back entry uses the Holo icon and is passed to showAsActionAlways; otherwise
        // the older icon is used. Both variants use item id 1.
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
            // The menu entry and the home button both close the screen: if
            // UsageChecker.actionOnResume returns true, the activity is killed through
            // UsageChecker instead of calling finish().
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
