package com.dalletra.encmanlite;

import android.os.Bundle;
import android.widget.EditText;

/**
 * Screen that adds one file as a new managed file, like ManageNewFileSimple, but lets the user
 * edit the title first.
 */
public class ManageNewFile extends ManageNewFileSimple {

    private EditText control_title;

    @Override
    public void onCreateInit() {

        setContentView(R.layout.managed_new_file);
        control_title = (EditText) findViewById(R.id.control_newManaged_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // currentFile is read only after onCreateInit, so the title is filled here. A restored
        // state keeps the text the user edited.
        if (savedInstanceState == null) {
            control_title.setText(currentFile.getTitle());
        }
    }

    /**
     * Newlines become spaces, as in EncMan.renameFileTitle.
     */
    @Override
    protected String getNewTitle() {
        return control_title.getText().toString().replace('\n', ' ').trim();
    }
}
