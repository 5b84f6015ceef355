package com.dalletra.encmanlite.filedialog;

import android.view.View;
import android.widget.Button;

import com.dalletra.encmanlite.R;
import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.persistence.KeyFile;
import com.dalletra.encmanlite.persistence.ManagedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A dialog to select KeyFiles from a selected directory.
 */
public class KeyFileSelectDialog extends FileDialog {

    // ----------- Attributes

    Button selectedAllButton;

    // ----------- Override

    @Override
    protected boolean isMultiSelect() {
        // We change the state, because we need a multi-select button (selectAll)
        return true;
    }

    @Override
    protected void onCreateHook() {

        // The select-all button starts disabled; refreshView enables it once the listing holds an
        // importable key file.
        selectedAllButton = (Button) findViewById(R.id.control_browse_selectAllButton);
        selectedAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll();
            }
        });
        selectedAllButton.setEnabled(false);
        setMultiSelect(true);
        setCurrentSelectedFile(null);

        // If showing a folder containing keyFiles, switch to sort order 3 (date down)
        if (showFolderContainsKeyFiles()) {
            // The old order's button gets its OFF bitmap before sortOrder changes, and the new one
            // gets its ON bitmap; index 3 is the last entry of SortIconHelper's arrays.
            sortButton[sortOrder].setImageBitmap(SortIconHelper.OFF[sortOrder]);
            sortOrder = SORT_DATE_DOWN;
            sortButton[sortOrder].setImageBitmap(SortIconHelper.ON[sortOrder]);
        }
    }

    @Override
    protected void refreshView() {
        super.refreshView();
        // Loop over ALL files in this directory without filtering:
        for (File file : list) {
            // Enables on the first valid file and stops; an empty list or one with no valid file
            // falls through and disables the button.
            if (fileIsValid(file)) {
                selectedAllButton.setEnabled(true);
                return;
            }
        }
        selectedAllButton.setEnabled(false);
    }

    @Override
    protected String getMyTitle() {
        // The suffix is empty only while the selection list is null, so an empty list shows " [0]"
        // and two selected files show " [2]".
        String selFilesCount = currentSelectedFiles == null ? "" : " [" + Integer.toString(currentSelectedFiles.size()) + "]";
        return String.format(getResources().getString(R.string.keyfile_select_title), selFilesCount);
    }

    @Override
    protected String getMyTitle1() {
        return getResources().getString(R.string.keyfile_select_title1);
    }

    @Override
    protected String getMyTitle2() {
        String selFilesCount = currentSelectedFiles == null ? "" : " [" + Integer.toString(currentSelectedFiles.size()) + "]";
        return String.format(getResources().getString(R.string.keyfile_select_title2), selFilesCount);
    }

    @Override
    protected boolean fileIsValid(File file) {
        // Only keyFiles can be selected
        return file instanceof KeyFile && ((KeyFile) file).canBeImported();
    }

    @Override
    protected void selectFile(File file) {
        // Plain files and key files that cannot be imported never reach the selection.
        if (fileIsValid(file)) super.selectFile(file);
    }

    @Override
    protected void showStateReady() {
        super.showStateReady();
    }

    @Override
    protected void addFile(List<File> fileList, File file) {
        // Every .ecmbc file is kept as a KeyFile even if decrypt fails; only a successful decrypt
        // is checked against the database. Other plain files are not added at all.
        if (file.getName().endsWith(ManagedFile.EXT_KEY_FILE)) {
            KeyFile keyFile = new KeyFile(file);
            ResultAndInfo<String> ret = keyFile.decrypt();
            if (ret.isOK()) {
                keyFile.checkAgainstDatabase();
            }
            fileList.add(keyFile);
        } else if (file.isDirectory()) {
            fileList.add(file);
        }
    }

    /**
     * A list with no KeyFile is left unchanged.
     */
    @Override
    protected void proveList(List<File> fileList) {
        // Optimize list (in case this folder contains keyFiles)
        // If any keyFile is in the list, then remove any plain file
        boolean hasKeyFile = false;
        for (File f : fileList)
            if (f instanceof KeyFile) {
                hasKeyFile = true;
                break;
            }
        if (hasKeyFile) {
            List<File> newList = new ArrayList<File>(fileList.size());
            // Collect only keyFiles and folders, remove plain files
            for (File f : fileList)
                if (f instanceof KeyFile || f.isDirectory()) newList.add(f);
            fileList.clear();
            fileList.addAll(newList);
        }
    }

    protected void selectAll() {
        // Loop over ALL files in this directory without filtering:
        for (File file : list) {
            // Calls super.selectFile directly because fileIsValid has already been checked. A
            // selected file is skipped, as selectFile toggles.
            if (fileIsValid(file) && !currentSelectedFiles.contains(file)) super.selectFile(file);
        }
    }

    /**
     * Looks at raw names in the shown folder, not the filtered list. A null from list() counts as
     * no key files.
     */
    private boolean showFolderContainsKeyFiles() {
        boolean result = false;
        if (currentShownFolder != null) {
            String[] files = currentShownFolder.list();
            if (files != null) {
                for (String name : files) {
                    if (name.endsWith(ManagedFile.EXT_KEY_FILE)) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

}
