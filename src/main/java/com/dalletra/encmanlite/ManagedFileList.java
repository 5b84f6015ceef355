/*
 * Shows the application's managed files in a list through a ManagedFileListAdapter whose row
 * layout follows the font size, and reloads that list on resume and after content changes before
 * refreshing the title and menu. The scroll position is kept in firstVisiblePos and lastVisiblePos
 * across pause, saved state and configuration changes. It is restored only when the list has more
 * items than the last visible index. A click opens the viewer, or toggles selection in
 * multi-select mode. The context menu offers actions that depend on the file's encryption state.
 */
package com.dalletra.encmanlite;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalletra.encmanlite.persistence.ManagedFile;
import com.dalletra.encmanlite.ui.ManagedFileListAdapter;

import java.util.List;

/**
 * Show the list of managed files.
 */
public class ManagedFileList extends ManagedFileBase
{
    /*=============================================== members ============*/

    /** The first visible list entry, before this activity is paused */
    private int firstVisiblePos = 0;

    /** The last visible list entry, before this activity is paused */
    private int lastVisiblePos = 0;

    /** The layout being used */
    private String currentLayout;

    /*=============================================== methods ============*/

    @Override
    protected void initOnCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.managed_file_main);
        initTitle2();
        ListView lv = getListView();
        lv.setOnCreateContextMenuListener(this);
        // Long presses on rows reach onCreateContextMenu, which builds the menu for the pressed
        // file.
        registerForContextMenu(lv);
        if (savedInstanceState != null)
        {
            currentLayout = savedInstanceState.getString("currentLayout");
            firstVisiblePos = savedInstanceState.getInt("firstVisiblePos", 0);
            // A missing key gives -1, so the check in initOnResume passes even for an empty list;
            // the field's own start value of 0 needs at least one item.
            lastVisiblePos = savedInstanceState.getInt("lastVisiblePos", -1);
        }
    }

    @Override
    protected void initOnStart()
    {
        // The adapter is null only on the first start; a later start reuses it and only checks
        // whether the row layout is still current.
        ManagedFileListAdapter adapter = (ManagedFileListAdapter) getListAdapter();
        if (adapter == null)
        {
            // Passes true, the same flag that reloadContent forwards as updateExcludeList.
            List<ManagedFile> files = app.readManagedFilesList(true);
            adapter = new ManagedFileListAdapter(this, getListLayout(), files);
            adapter.setNotifyOnChange(false); // avoid unnecessary refresh -> loop
            setListAdapter(adapter);
        }
        else
        {
            // Restart the activity, when the list layout has changed
            boolean configChanged = checkForUpdatedListLayout(adapter);
            if (configChanged)
            {
                // Finishing and starting a fresh instance rebuilds the list with the new layout;
                // the new intent carries no extras.
                this.finish();

                Intent intent = new Intent();
                intent.setClass(this, ManagedFileList.class);
                startActivity(intent);
            }
        }
        setDynamicTitle();
    }

    @Override
    protected void initOnResume()
    {
        // Reloading first makes getCount below reflect the current data rather than the list as it
        // stood at pause.
        reloadContent(false);

        ManagedFileListAdapter adapter2 = (ManagedFileListAdapter) getListAdapter();
        int numListItems = adapter2.getCount();

        // For example, with lastVisiblePos 7 and only 5 files now, the old position is not
        // restored.
        if (numListItems > lastVisiblePos)
        {
            getListView().setSelectionFromTop(firstVisiblePos, 0);
        }
    }

    @Override
    protected void initOnPause()
    {
        ListView list = getListView();
        // Read here so that onSaveInstanceState and the next initOnResume can restore the scroll
        // position.
        firstVisiblePos = list.getFirstVisiblePosition();
        lastVisiblePos = list.getLastVisiblePosition();
        onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in initOnCreate.
        outState.putString("currentLayout", currentLayout);
        outState.putInt("firstVisiblePos", firstVisiblePos);
        outState.putInt("lastVisiblePos", lastVisiblePos);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // While a progress dialog is showing, the adapter and stored positions are left as they
        // are.
        if (!isProgressDialogActive())
        {
            // Copy current data, because the following line wipes all data
            ListView list = getListView();
            firstVisiblePos = list.getFirstVisiblePosition();
            lastVisiblePos = list.getLastVisiblePosition();

            // Takes app.getManagedFileOnlyList() rather than calling readManagedFilesList as
            // initOnStart does.
            List<ManagedFile> files = app.getManagedFileOnlyList();

            // A new adapter picks up getListLayout for the current font size.
            ManagedFileListAdapter adapter2 = new ManagedFileListAdapter(this, getListLayout(), files);
            adapter2.setNotifyOnChange(false); // avoid unnecessary refresh -> loop
            setListAdapter(adapter2);

            int numListItems = adapter2.getCount();
            if (numListItems > lastVisiblePos)
            {
                list.setSelectionFromTop(firstVisiblePos, 0);
            }
            list.invalidate();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Only the list gets the file menu; any other view falls through to super.
        if (v.equals(getListView()))
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (info.id >= 0)
            {
                ManagedFile file = getSelectedFile(info.position);
                if (file != null)
                {
                    // The header shows the title of the pressed file.
                    menu.setHeaderTitle(String.format(getString(R.string.title_context_file), file.getTitle()));

                    if (multiSelectMode)
                    {
                        menu.add(Menu.NONE, 19, Menu.NONE, R.string.menu_selectRange);
                    }
                    menu.add(Menu.NONE, 1, 1, R.string.menu_open);
                    menu.add(Menu.NONE, 2, 2, R.string.menu_details);
                    menu.add(Menu.NONE, 12, 3, R.string.menu_send);

                    // The items depend on whether the file is encrypted and which copies exist.
                    // For example, an encrypted file whose .enc and decrypted copies both exist,
                    // with isActualUnchanged true, gets open, details, send, reencrypt, delete
                    // original, set roots, unmanage and edit.
                    if (file.isEncrypted())
                    {
                        if (file.encExists())
                        {
                            if (file.decryptedFileExists())
                            {
                                menu.add(Menu.NONE, 6, 6, R.string.menu_reencrypt);
                                if (!file.isActualUnchanged())
                                {
                                    menu.add(Menu.NONE, 7, 7, R.string.menu_decrypt);
                                    menu.add(Menu.NONE, 8, 8, R.string.menu_delete_orig);
                                }
                                else
                                {
                                    menu.add(Menu.NONE, 8, 6, R.string.menu_delete_orig);
                                }
                            }
                            else
                            {
                                menu.add(Menu.NONE, 7, 6, R.string.menu_decrypt);
                            }
                        }
                        else // .enc files does not exist (some error case)
                        {
                            // With neither the .enc nor the decrypted copy present, this branch
                            // adds nothing, leaving only set roots.
                            if (file.decryptedFileExists())
                            {
                                menu.add(Menu.NONE, 5, 6, R.string.menu_encrypt);
                                menu.add(Menu.NONE, 10, 7, R.string.menu_delete_orig_last);
                            }
                        }
                        menu.add(Menu.NONE, 14, 8, R.string.menu_set_roots);
                    }
                    else // Case: is not an encrypted file
                    {
                        if (file.decryptedFileExists())
                        {
                            menu.add(Menu.NONE, 5, 6, R.string.menu_encrypt);
                            menu.add(Menu.NONE, 10, 7, R.string.menu_delete_orig_last);
                        }
                    }
                    menu.add(Menu.NONE, 3, 10, R.string.menu_unmanage);
                    menu.add(Menu.NONE, 4, 11, R.string.menu_edit);
                    return; // be sure NOT to call super here!
                }
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        beforeEachAction();
        // Stored in the shared currentManagedFile field that the select and viewer actions act on.
        currentManagedFile = getSelectedFile(position);
        if (currentManagedFile == null)
            return;
        // In multi-select mode a click toggles the row's selection instead of opening it.
        if (multiSelectMode)
        {
            if (currentManagedFile.isSelected())
            {
                deselectItem();
            }
            else
            {
                selectItem();
            }
        }
        else
        {
            openViewer1(0);
        }
    }

    @Override
    protected void onManagedContentWasChanged(boolean updateExcludeList)
    {
        // Both change callbacks reload; only this one passes the exclude-list flag through.
        reloadContent(updateExcludeList);
    }

    @Override
    protected void onSingleContentWasChanged()
    {
        reloadContent(false);
    }

    @Override
    protected void refreshView()
    {
        setDynamicTitle();
        updateMenu2();
        ManagedFileListAdapter adapter = (ManagedFileListAdapter) getListAdapter();
        // Notifies explicitly, because notify-on-change is turned off wherever an adapter is
        // created.
        adapter.notifyDataSetChanged();
        // Turned off again after each notify, so later data changes do not redraw until the next
        // explicit refresh.
        adapter.setNotifyOnChange(false);
    }

    @Override
    protected List<ManagedFile> getCurrentManagedFiles()
    {
        return app.getManagedFileOnlyList();
    }

    @Override
    protected boolean checkSelectedContextMenuFile(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info;
        try
        {
            // A menuInfo of the wrong type is logged, and false is returned so no action runs.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        }
        catch (ClassCastException e)
        {
            Log.e("encmanlite.UI", "ManagedFileList.onContextItemSelected: bad menuInfo", e);
            return false;
        }
        // On success the file is left in currentManagedFile for the chosen action.
        currentManagedFile = getSelectedFile(info.position);
        if (currentManagedFile == null)
        {
            Log.e("encmanlite.UI",
                    "ManagedFileList.getSelectedFile returned null for position " + info.position);
            return false;
        }

        return true;
    }

    /*=============================================== helpers ============*/

    private ManagedFile getSelectedFile(int position)
    {
        ManagedFileListAdapter adapter = (ManagedFileListAdapter) getListAdapter();
        // A position with no item yields null and a log entry, and every caller checks for that
        // null.
        ManagedFile ret = adapter.getItem(position);
        if (ret == null)
        {
            Log.e("encmanlite.UI", "ManagedFileList.onListItemClick: item not found for position " + position);
            ret = null;
        }
        return ret;
    }

    private void reloadContent(boolean updateExcludeList)
    {
        // The list is re-read before any selection is re-applied, so reSelect works on the fresh
        // list.
        app.readManagedFilesList(updateExcludeList);
        if (multiSelectMode)
        {
            multiSelectHelper.reSelect(app.getManagedFileOnlyList());
        }
        refreshView();
    }

    @Override
    protected void switchMultiSelect()
    {
        super.switchMultiSelect();
        // In multi-select mode the title shows the selection count, so it must be rebuilt after
        // each toggle.
        setDynamicTitle();
    }

    private void setDynamicTitle()
    {
        if (multiSelectMode)
        {
            String format = getResources().getString(R.string.title2_managed_file_list_multi);
            setTitle2(String.format(format, multiSelectHelper.size()));
        }
        else
        {
            // How many unencrypted files do we have?
            int unencryptedSize = (app.getUnencryptedFiles() == null) ? 0
                    : app.getUnencryptedFiles().size();
            // For example, with 12 managed and 3 unencrypted files, the "unsec" format gets 12 and
            // 3 and menuSecureAll is enabled.
            if (unencryptedSize > 0)
            {
                String format = getResources().getString(R.string.title2_managed_file_list_unsec);
                setTitle2(String.format(format, app.getManagedFileOnlyList().size(), unencryptedSize));
                // The menu item can still be null if the options menu has not been built yet.
                if (menuSecureAll != null)
                {
                    menuSecureAll.setEnabled(true);
                }
            }
            else
            {
                String format = getResources().getString(R.string.title2_managed_file_list);
                setTitle2(String.format(format, app.getManagedFileOnlyList().size()));
                if (menuSecureAll != null)
                {
                    menuSecureAll.setEnabled(false);
                }
            }
        }
    }

    protected int getListLayout()
    {
        // Only the exact value "large" chooses the large rows; any other value, including null,
        // gives the medium layout.
        return "large".equals(app.fontSize) ?
                R.layout.managed_file_list_large :
                R.layout.managed_file_list_medium;
    }

    protected boolean checkForUpdatedListLayout(ManagedFileListAdapter adapter)
    {
        boolean configChanged = false;
        // Check whether the font size has changed since the layout was chosen
        if (currentFontSize == null || !app.fontSize.equals(currentFontSize))
        {
            configChanged = true;
            currentFontSize = app.fontSize;
            // The adapter is switched to the new layout, and currentFontSize is updated so the
            // same change is not reported again.
            adapter.setLayout(getListLayout());
        }
        return configChanged;
    }
}
