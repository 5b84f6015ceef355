/*
 * Lists the stored match entries, sorted by description, and lets the user add, edit, activate,
 * deactivate and delete them. The list runs over one cursor that onCreate opens and onDestroy
 * closes. Each change is written through app.db and then passed to refreshList, which requeries
 * that cursor and drops the app's cached DiskMatch. The options menu and the context menu first
 * set currentEntry and then call showDialog with one of two ids, and onCreateDialog builds the
 * dialog from currentEntry. Each dialog removes itself when it closes, so the next showDialog
 * builds a new one for whatever entry is current then.
 */
package com.dalletra.encmanlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalletra.encmanlite.persistence.DiskMatchEntry;
import com.dalletra.encmanlite.ui.FilterListAdapter;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;

/**
 * Edits the entries (patterns table) that decide which files and folders the file system browser
 * shows. The caller resets the cached DiskMatch when this screen returns.
 */
public class FilterList extends ListActivity {

    /* MENU ITEMS */
    private static final int MENU_ITEM_ADD = Menu.FIRST;
    /**
     * The context menu ids follow MENU_ITEM_ADD, so all five are distinct. The options menu
     * handles only ADD, and onContextItemSelected handles the other four.
     */
    private static final int MENU_ITEM_EDIT = Menu.FIRST + 1;
    private static final int MENU_ITEM_ACTIVATE = Menu.FIRST + 2;
    private static final int MENU_ITEM_DEACTIVATE = Menu.FIRST + 3;
    private static final int MENU_ITEM_DELETE = Menu.FIRST + 4;

    /* DIALOGS */
    private static final int DIALOG_EDIT = 1;
    /**
     * These ids are passed to showDialog and removeDialog, and onCreateDialog maps each one to its
     * builder method.
     */
    private static final int DIALOG_DELETE = 2;

    /**
     * The application object. All reads and writes of entries go through its db field.
     */
    private EncMan app;

    /**
     * The cursor behind the list adapter. It is requeried after each change, so it has to stay
     * open until onDestroy closes it.
     */
    private Cursor cursor;

    /**
     * The entry of the open context menu or dialog; an id of 0 marks a new entry.
     */
    private DiskMatchEntry currentEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate so it applies to the window created there.
        UiHelper.setStyle(this, true);
        super.onCreate(savedInstanceState);
        // app has to be set before the query below, because the query goes through app.db.
        app = (EncMan) getApplication();

        setContentView(R.layout.filter_list);

        ListView list = getListView();
        // A long-press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(list);

        // The adapter reads the columns by index, so the projection must be PROJECTION_LIST.
        cursor = app.db.selectDiskMatchEntries(DiskMatchEntry.PROJECTION_LIST, null, null,
                DiskMatchEntry.SORT_ORDER_DESCRIPTION);
        // The one mapped column, DESCRIPTION, fills the view listFilter_text in each row of
        // filter_list_entry.
        setListAdapter(new FilterListAdapter(this, R.layout.filter_list_entry, cursor,
                new String[]{DiskMatchEntry.DESCRIPTION}, new int[]{R.id.listFilter_text}));

        // This works together with the android.R.id.home case in onOptionsItemSelected, which
        // finishes the activity.
        UiHelper.setHomeButtonAsBack(this, true);

        UiHelper.tryToHideFromRecentApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A timeout detected on resume closes the activity.
        if (UsageChecker.actionOnResume(this)) {
            UsageChecker.killThisActivity(this);
        } else {
            // The activity is handed to app.putOnStack only when the resume check did not end it.
            app.putOnStack(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor opened in onCreate, after the list has been torn down.
        cursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The options menu has a single Add item, and its icon depends on the HOLO flag.
        MenuItem menuAdd = menu.add(Menu.NONE, MENU_ITEM_ADD, Menu.NONE, R.string.menu_add)
                .setIcon(UiHelper.HOLO ? R.drawable.ic_menu_add_holo : R.drawable.ic_menu_add);
        UiHelper.showAsActionIfRoom(menuAdd, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options choice is reported to UsageChecker before it is handled.
        UsageChecker.action(this);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case MENU_ITEM_ADD:
                // A new entry of type file suffix include, with an empty pattern and an empty
                // description. The editor's save button inserts it because its id is 0.
                currentEntry = new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, "", "");
                // The editor always removes itself when it closes, so this call builds a fresh
                // editor bound to the new entry.
                showDialog(DIALOG_EDIT);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // For a ListView's context menu the info is an AdapterContextMenuInfo, so this cast holds.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The list's item id is the entry's _id.
        DiskMatchEntry entry = app.db.fetchDiskMatchEntry(info.id);
        // If the row is no longer in the database the lookup gives null, and only the default menu
        // is built.
        if (entry == null) {
            super.onCreateContextMenu(menu, v, menuInfo);
            return;
        }
        menu.setHeaderTitle(entry.description);
        // The order values 1 to 3 keep the items as edit, then the toggle, then delete.
        menu.add(Menu.NONE, MENU_ITEM_EDIT, 1, R.string.menu_edit_filter);
        // Only the toggle that fits the current state is offered. For example, an entry stored
        // with ACTIVE_TRUE shows only Deactivate.
        if (entry.active == DiskMatchEntry.ACTIVE_TRUE) {
            menu.add(Menu.NONE, MENU_ITEM_DEACTIVATE, 2, R.string.menu_deactivate_filter);
        } else {
            menu.add(Menu.NONE, MENU_ITEM_ACTIVATE, 2, R.string.menu_activate_filter);
        }
        menu.add(Menu.NONE, MENU_ITEM_DELETE, 3, R.string.menu_delete_filter);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        UsageChecker.action(this);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The entry is looked up again, as the list may have changed while the menu was open.
        if (info == null || (currentEntry = app.db.fetchDiskMatchEntry(info.id)) == null) {
            // Returning false lets the system pass the item on to other handlers.
            return false;
        }
        switch (item.getItemId()) {
            case MENU_ITEM_EDIT:
                showDialog(DIALOG_EDIT);
                return true;
            case MENU_ITEM_ACTIVATE:
            case MENU_ITEM_DEACTIVATE:
                // One call covers both ids: the flag is true only for MENU_ITEM_ACTIVATE, so the
                // deactivate id passes false.
                app.db.setActivateDiskMatchEntry(currentEntry.id, item.getItemId() == MENU_ITEM_ACTIVATE);
                // The list shows the new state, and the cached DiskMatch is reset so it is rebuilt
                // from the changed entries.
                refreshList();
                return true;
            case MENU_ITEM_DELETE:
                // Nothing is deleted here. confirmDelete deletes only after the user answers yes.
                showDialog(DIALOG_DELETE);
                return true;
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Without an entry (e.g. a dialog restored after the activity was recreated) no dialog is
        // shown.
        if (currentEntry == null) {
            return null;
        }
        switch (id) {
            case DIALOG_EDIT:
                return openEditor();
            case DIALOG_DELETE:
                return confirmDelete();
        }
        // An unknown id gets no dialog.
        return null;
    }

    /************************************************
     ************************************************ *
     * Implementation
     */

    private void refreshList() {
        // requery runs the cursor's query again so the adapter shows the change. resetDiskMatch
        // drops the app's cached DiskMatch.
        cursor.requery();
        app.resetDiskMatch();
    }

    /**
     * Confirmation dialog for deleting the current entry.
     */
    protected AlertDialog confirmDelete() {
        // Captured so the inner listeners can pass the activity to UsageChecker. Inside a
        // listener, this is the listener itself.
        final FilterList filterList = this;
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.alert_confirm_title)
                .setMessage(String.format(getResources().getString(R.string.confirm_delete_filter), currentEntry.description))
                .setPositiveButton(R.string.alert_dialog_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UsageChecker.action(filterList);
                                // The dialog is removed before the delete runs. currentEntry is
                                // still set, so the id below is the confirmed entry's id.
                                removeDialog(DIALOG_DELETE);
                                // The id comes from the entry looked up in onContextItemSelected
                                // when the menu item was chosen.
                                app.db.deleteDiskMatchEntry(currentEntry.id);
                                refreshList();
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UsageChecker.action(filterList);
                                removeDialog(DIALOG_DELETE);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Removed as well, so the next entry gets its own dialog.
                        removeDialog(DIALOG_DELETE);
                    }
                }).create();
    }

    /**
     * Editor for the current entry: type, pattern, description and active. An entry with an id of
     * 0 is inserted, any other is updated. An empty pattern is not saved.
     */
    protected AlertDialog openEditor() {
        final FilterList filterList = this;
        // The view is inflated without a parent, because the dialog hosts it through setView.
        View view = LayoutInflater.from(this).inflate(R.layout.filter_editor, null);
        final Spinner control_type = (Spinner) view.findViewById(R.id.control_editFilter_type);
        final TextView control_pattern_label = (TextView) view.findViewById(R.id.control_editFilter_pattern_label);
        final EditText control_pattern = (EditText) view.findViewById(R.id.control_editFilter_pattern);
        final EditText control_description = (EditText) view.findViewById(R.id.control_editFilter_description);
        final CheckBox control_active = (CheckBox) view.findViewById(R.id.control_editFilter_active);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.entries_selection_matchentry, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The spinner items come from the resource array. Their positions stand for type values,
        // so the array order must match the type constants.
        control_type.setAdapter(adapter);
        // The spinner position is the entry type: 0 file suffix include, 1 folder exclude.
        control_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The position is compared directly with the folder exclude constant. Any other
                // position shows the file suffix label and hint.
                boolean isDir = position == DiskMatchEntry.DIR_EXACT_EXCLUDE;
                control_pattern_label.setText(isDir ? R.string.control_editFilter_pattern_label_dir : R.string.control_editFilter_pattern_label_ext);
                control_pattern.setHint(isDir ? R.string.control_editFilter_pattern_hint_dir : R.string.control_editFilter_pattern_hint_ext);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The selection is set after the listener is attached, so the label and hint follow the
        // entry's type once the spinner reports the selection.
        control_type.setSelection(currentEntry.type);
        control_pattern.setText(currentEntry.pattern);
        control_description.setText(currentEntry.description);
        // Any value other than ACTIVE_TRUE shows as unchecked.
        control_active.setChecked(currentEntry.active == DiskMatchEntry.ACTIVE_TRUE);

        // The builder gets no buttons. The layout's own save and cancel buttons close the dialog,
        // which lets save keep it open when the pattern is empty.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_filter_edit)
                .setView(view)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Removed as well, so the next entry gets its own editor.
                        removeDialog(DIALOG_EDIT);
                    }
                })
                .create();

        view.findViewById(R.id.control_editFilter_saveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UsageChecker.action(filterList);
                // The pattern is trimmed first, so a pattern of only spaces counts as empty.
                String pattern = control_pattern.getText().toString().trim();
                // An empty pattern is refused; the editor stays open.
                if (pattern.length() == 0) {
                    return;
                }
                // The spinner position is stored as the type, following the same mapping the label
                // listener uses.
                currentEntry.type = control_type.getSelectedItemPosition();
                currentEntry.pattern = pattern;
                // The description may be left empty, and it is saved as the trimmed text.
                currentEntry.description = control_description.getText().toString().trim();
                currentEntry.active = control_active.isChecked() ? DiskMatchEntry.ACTIVE_TRUE : DiskMatchEntry.ACTIVE_FALSE;
                // An id of 0 means the entry came from the Add item and is inserted. Any other id
                // was read from the database and is updated.
                if (currentEntry.id == 0) {
                    app.db.insertDiskMatchEntry(currentEntry);
                } else {
                    app.db.updateDiskMatchEntry(currentEntry);
                }
                // The keyboard is hidden while the pattern field is still attached to a window.
                UiHelper.hideSoftkeyboard(filterList, control_pattern);
                // Removed rather than just dismissed, so the next add or edit builds an editor for
                // its own entry.
                removeDialog(DIALOG_EDIT);
                refreshList();
            }
        });
        view.findViewById(R.id.control_editFilter_cancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UsageChecker.action(filterList);
                UiHelper.hideSoftkeyboard(filterList, control_pattern);
                removeDialog(DIALOG_EDIT);
            }
        });
        // The save and cancel listeners were attached after create. They act on the inflated view,
        // which the dialog shows.
        return dialog;
    }
}
