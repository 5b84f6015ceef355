/*
 * Folder variant of the new managed files screen: a recursive checkbox switches the file set
 * between the folder's direct files and all files below it. Each switch recomputes the list
 * through the base class and rewrites the intro text with the count, total size and number of
 * files already managed.
 */
package com.dalletra.encmanlite;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.common.TextUtil;

import java.util.List;

/**
 * Screen to manage the files in a whole folder (or recursive)
 * <p/>
 */
public class ManageNewFolder extends ManageNewFilesBase implements View.OnClickListener
{
  @Override
  public int getCustomContentView()
  {
    return R.layout.managed_new_folder;
  }

  @Override
  public void onCreateCustom()
  {
    // The list starts with the direct files only, and the listener recomputes it on every toggle
    // of the checkbox.
    CheckBox control_recursive = (CheckBox) findViewById(R.id.control_newManagedFolder_recursive);
    recursiveCheckBoxChanged(false);
    control_recursive.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b)
      {
        recursiveCheckBoxChanged(b);
      }
    });
  }

  @Override
  public void onStartCustom()
  {
  }

  /**
   * Replaces the file list through setFilesToBeManaged, which also enables or disables save, and
   * then picks one of four messages: folder has no files, all files already managed, some files
   * with the rest already managed, or all files new.
   */
  protected void recursiveCheckBoxChanged(boolean value)
  {
    TextView intro = (TextView) findViewById(R.id.control_newManagedFolder_intro);
    String msg;
    if (value)
    {
      List<FileInfo> recursiveFiles = currentFolder.getRecursiveFiles();
      setFilesToBeManaged(recursiveFiles);
      int size = getFilesToBeManaged().size();
      if (size == 0)
      {
        // Files were found but none remain after filtering, so all of them are already managed.
        if (recursiveFiles.size() > 0)
          msg = getResources().getString(R.string.control_newManagedFolder_intro0_rec_already);
        else
          msg = getResources().getString(R.string.control_newManagedFolder_intro0_rec);
      }
      else
      {
        // Example: 10 files found with 7 unmanaged gives size 7 and reports 3 as already managed.
        if (recursiveFiles.size() > size)
        {
          msg = String.format(getResources().getString(R.string.control_newManagedFolder_intro_rec_already), size, TextUtil.sizeToString(getTotalByteSize()), recursiveFiles.size() - size);
        }
        else
        {
          msg = String.format(getResources().getString(R.string.control_newManagedFolder_intro_rec), size, TextUtil.sizeToString(getTotalByteSize()));
        }
      }
    }
    else
    {
      List<FileInfo> filesOnly = currentFolder.getFilesOnly();
      setFilesToBeManaged(filesOnly);
      int size = getFilesToBeManaged().size();
      if (size == 0)
      {
        if (filesOnly.size() > 0)
          msg = getResources().getString(R.string.control_newManagedFolder_intro0_already);
        else
          msg = getResources().getString(R.string.control_newManagedFolder_intro0);
      }
      else
      {
        if (filesOnly.size() > size)
          msg = String.format(getResources().getString(R.string.control_newManagedFolder_intro_already), size, TextUtil.sizeToString(getTotalByteSize()), filesOnly.size() - size);
        else
          msg = String.format(getResources().getString(R.string.control_newManagedFolder_intro), size, TextUtil.sizeToString(getTotalByteSize()));
      }
    }
    intro.setText(msg);
  }
}
