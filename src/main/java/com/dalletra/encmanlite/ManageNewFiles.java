/*
 * Lets the user encrypt several original files at once, on top of ManageNewFilesBase. The subclass
 * supplies the layout, needs no extra setup in onCreateCustom, and in onStartCustom reads the
 * chosen files from the intent, hands them to the base class, and fills the intro text with the
 * file count and their total size.
 */
package com.dalletra.encmanlite;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.common.TextUtil;

import java.util.Set;

/**
 * Encryption of multiple original files.
 */

public class ManageNewFiles extends ManageNewFilesBase {

    @Override
    public int getCustomContentView() {
        return R.layout.managed_new_files;
    }

    @Override
    public void onCreateCustom() {
    }

    @Override
    public void onStartCustom() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Unchecked cast; the set must reach the base class before getFilesToBeManaged and
        // getTotalByteSize are read.
        Set<FileInfo> currentFiles = (Set<FileInfo>) extras.get(EncMan.EXTRA_SELECT_MULTI_FILES);
        setFilesToBeManaged(currentFiles);

        TextView intro = (TextView) findViewById(R.id.control_newManagedFiles_intro);
        int numberOfFiles = getFilesToBeManaged().size();
        String title = String.format(getResources().getString(R.string.control_newManagedFiles_intro),
                                     numberOfFiles,
                                     TextUtil.sizeToString(getTotalByteSize()));
        intro.setText(title);
    }
}
