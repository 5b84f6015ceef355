/*
 * Base activity shared by the screens that show managed files. It builds the options menu, carries
 * out the context-menu and multi-select actions, and calls the subclass hooks from each life-cycle
 * step; subclasses supply the list, the context items and currentManagedFile. Every file operation
 * goes through runAction, which runs a FileAction on a worker thread, stores its ResultAndInfo in
 * result and posts onFinished to the main thread. onFinished closes the progress dialog, reloads
 * the content, and then either shows an error or runs the follow-up. A file opened in a viewer is
 * kept in viewedFile and checked in onResume.
 */
package com.dalletra.encmanlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.encmanlite.common.PostAction;
import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;
import com.dalletra.encmanlite.persistence.ManagedFile;
import com.dalletra.encmanlite.persistence.ManagedFolder;
import com.dalletra.encmanlite.ui.MultiSelectHelper;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;
import com.dalletra.encmanlite.ui.WakeLockProgressDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Common part of the two views of the managed files (ManagedFileFolder and ManagedFileList): life
 * cycle, titles, options menu, the actions of the context menu and multi-select.
 */
public abstract class ManagedFileBase extends ListActivity
{
    /*=============================================== constants ==========*/

    /* Request codes; the list is read again on the return of both */
    protected static final int START_FOR_RESULT_BROWSER = 1;
    /**
     * Both request codes make onActivityResult reload the content, including the exclude list.
     */
    protected static final int START_FOR_RESULT_CHANGED = 2;

    /* Options menu items; the context menu items 1..19 are built by the subclasses */
    private static final int MENU_ITEM_MULTISELECT = Menu.FIRST + 40;
    /**
     * The options ids start at Menu.FIRST + 40, so they stay clear of the context ids 1 to 19 that
     * onContextItemSelected handles.
     */
    private static final int MENU_ITEM_ADD = Menu.FIRST + 41;
    private static final int MENU_ITEM_SECURE_ALL = Menu.FIRST + 42;
    private static final int MENU_ITEM_BACKUP = Menu.FIRST + 43;
    private static final int MENU_ITEM_MIGRATE = Menu.FIRST + 44;
    private static final int MENU_ITEM_NEW_KEY = Menu.FIRST + 45;
    private static final int MENU_ITEM_WIPE_CARD = Menu.FIRST + 46;
    private static final int MENU_ITEM_PREFERENCES = Menu.FIRST + 47;
    private static final int MENU_ITEM_HELP = Menu.FIRST + 48;
    private static final int MENU_ITEM_EXIT = Menu.FIRST + 49;

    /* Multi-select menu items (menu2) */
    private static final int MENU_ITEM2_ENCRYPT = Menu.FIRST + 60;
    /**
     * The multi-select ids start at Menu.FIRST + 60, so a single switch in onOptionsItemSelected
     * can handle them along with the options ids.
     */
    private static final int MENU_ITEM2_DECRYPT = Menu.FIRST + 61;
    private static final int MENU_ITEM2_SELECT_ALL = Menu.FIRST + 62;
    private static final int MENU_ITEM2_SELECT_NONE = Menu.FIRST + 63;
    private static final int MENU_ITEM2_SELECT_INVERSE = Menu.FIRST + 64;

    /* Dialog id */
    private static final int DIALOG_ERROR = 1;

    /*=============================================== members ============*/

    protected EncMan app;

    /** The file of the last click or long-press; the actions work on it */
    protected ManagedFile currentManagedFile;

    /** Font size the list layout was built for */
    protected String currentFontSize;

    /**
     * Kept so that switchMultiSelect can change this item's icon and title when it is called
     * without the menu.
     */
    protected MenuItem menuMultiSelect;
    protected MenuItem menuAdd;
    /** May be null, while the options menu is not built yet */
    protected MenuItem menuSecureAll;
    /**
     * The menu2 fields stay null until onCreateOptionsMenu runs, which is why updateMenu2 checks
     * menu2Encrypt and onPrepareOptionsMenu checks menuMultiSelect.
     */
    protected MenuItem menu2Encrypt;
    protected MenuItem menu2Decrypt;
    protected MenuItem menu2SelectAll;
    protected MenuItem menu2SelectNone;
    protected MenuItem menu2SelectInverse;

    /**
     * Decides which menu group onPrepareOptionsMenu shows, and which title and icon the
     * multi-select item gets.
     */
    protected boolean multiSelectMode = false;
    /**
     * Holds the selected files. selectItem and deselectItem never pass a folder to it.
     */
    protected MultiSelectHelper<ManagedFile> multiSelectHelper = new MultiSelectHelper<ManagedFile>();

    /**
     * Written by the worker thread and read by the onFinished runnable posted to the main thread.
     */
    private ResultAndInfo<String> result;

    /**
     * Set by runAction only for sizes at or above MAX_SIZE_WITHOUT_PROGRESS. It is null otherwise,
     * and dismissProgressDialog sets it back to null.
     */
    private WakeLockProgressDialog progressDialog;
    /**
     * Read by openErrorBox when the system builds DIALOG_ERROR.
     */
    private String errorMessage;
    /**
     * Runs after the OK button of the error box. beforeEachAction sets it back to null.
     */
    private PostAction errorPostAction;

    /** The file handed to a viewer; checked in onResume when the viewer returns */
    private ManagedFile viewedFile;

    /** One file operation, run on a worker thread by runAction */
    private interface FileAction
    {
        /**
         * Runs on the worker thread. The handler is the progress dialog's handler, or a plain
         * main-thread Handler for small sizes, and runAction also posts onFinished through it.
         * blockSize comes from FileIoHandling.getBlockSize.
         */
        ResultAndInfo<String> perform(Handler handler, int blockSize);
    }

    /*=============================================== hooks ==============*/

    protected abstract void initOnCreate(Bundle savedInstanceState);

    /**
     * initOnStart and initOnPause run after their super calls. initOnResume runs only when the
     * resume check did not end the activity.
     */
    protected abstract void initOnStart();

    protected abstract void initOnResume();

    protected abstract void initOnPause();

    /** The managed content was changed: read it again and show it */
    protected abstract void onManagedContentWasChanged(boolean updateExcludeList);

    /** One managed file was changed */
    protected abstract void onSingleContentWasChanged();

    /** Show the current content again (title, menu2, list) */
    protected abstract void refreshView();

    /** The files shown now; the multi-select actions work on them */
    protected abstract List<ManagedFile> getCurrentManagedFiles();

    /** Sets currentManagedFile from the item of the context menu; false, if there is none */
    protected abstract boolean checkSelectedContextMenuFile(MenuItem item);

    /*=============================================== life cycle =========*/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The style is set before super.onCreate so it applies to the window created there.
        UiHelper.setStyle(this, false);
        super.onCreate(savedInstanceState);
        // On a restore, a timed-out or uninitialized app ends the activity and skips all setup.
        if (savedInstanceState != null)
        {
            // Only a restored instance is checked here. If the check ends the activity, the rest
            // of onCreate is skipped and app stays unset.
            if (inactivityCheck())
                return;
        }
        // The cast holds because the app's Application class is EncMan.
        app = (EncMan) getApplication();
        // Remembered so initOnStart can tell whether the font size changed since the layout was
        // built.
        currentFontSize = app.fontSize;

        // Subclasses build their screen here, after app and currentFontSize have been set.
        initOnCreate(savedInstanceState);

        UiHelper.tryToHideFromRecentApp(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The hook runs after super.onStart.
        initOnStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // This is the bottom screen after the unlock, so a timeout goes back to the unlock screen.
        if (UsageChecker.actionOnResume(this))
        {
            UsageChecker.killThisTopActivity(this);
        }
        else
        {
            // initOnResume runs before putOnStack and before the check of a viewed file.
            initOnResume();
            app.putOnStack(this);
            // Back from a viewer: the decrypted copy is secured or deleted.
            if (viewedFile != null)
            {
                // viewedFile is cleared before the check, so each return from a viewer is checked
                // only once.
                ManagedFile file = viewedFile;
                viewedFile = null;
                checkViewedFile(file);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        initOnPause();
    }

    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas)
    {
        // The task thumbnail comes from UiHelper.onCreateThumbnailOverwrite rather than from the
        // screen contents.
        return UiHelper.onCreateThumbnailOverwrite(outBitmap, canvas, getResources());
    }

    /**
     * Check the activity for timeout and kill it, if needed.
     */
    protected boolean inactivityCheck()
    {
        // Returns true when the activity has been ended, either because EncMan is not initialized
        // or because the resume check fired. Callers must stop their setup when it returns true.
        boolean handled = false;
        // The || stops at the first true, so the resume check is skipped when EncMan is not
        // initialized.
        if (!EncMan.isInitialized() || UsageChecker.actionOnResume(this))
        {
            UsageChecker.killThisTopActivity(this);
            handled = true;
        }
        return handled;
    }

    /**
     * Results of the browser (1) and of windows that may change the managed content (2).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode and data are ignored, so coming back from either request reloads the content,
        // even after a cancel.
        switch (requestCode)
        {
            case START_FOR_RESULT_BROWSER:
            case START_FOR_RESULT_CHANGED:
                onManagedContentWasChanged(true);
                break;
        }
    }

    /*=============================================== titles =============*/

    protected void initTitle2()
    {
        // The app name is set as the title only when an action bar exists, because without one
        // setTitle2 uses the window title.
        if (UiHelper.HOLO && getActionBar() != null)
        {
            setTitle(R.string.app_name);
        }
    }

    /**
     * The subtitle of the action bar, or the title without one.
     */
    protected void setTitle2(String title2)
    {
        if (UiHelper.HOLO && getActionBar() != null)
        {
            // With an action bar, the second title becomes the subtitle under the app name.
            getActionBar().setSubtitle(title2);
        }
        else
        {
            setTitle(title2);
        }
    }

    /*=============================================== options menu =======*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // The title and icon depend on multiSelectMode, so a rebuilt menu matches the current
        // mode.
        menuMultiSelect = menu.add(Menu.NONE, MENU_ITEM_MULTISELECT, Menu.NONE,
                multiSelectMode ? R.string.menu_singleSelect : R.string.menu_multiSelect)
                .setIcon(multiSelectMode ? (UiHelper.HOLO ? R.drawable.ic_menu_single_holo : R.drawable.ic_menu_single)
                        : (UiHelper.HOLO ? R.drawable.ic_menu_multi_holo : R.drawable.ic_menu_multi));
        UiHelper.showAsActionAlways(menuMultiSelect, false);

        /* multi-select items (menu2): enabled by updateMenu2 */
        menu2Encrypt = menu.add(Menu.NONE, MENU_ITEM2_ENCRYPT, 1, R.string.menu2_encrypt)
                .setIcon(UiHelper.HOLO ? R.drawable.ic_menu_encrypt_selected_holo : R.drawable.ic_menu_encrypt_selected);
        // The order values place encrypt and decrypt first, then select all, select inverse and
        // select none.
        UiHelper.showAsActionIfRoom(menu2Encrypt, false);

        menu2Decrypt = menu.add(Menu.NONE, MENU_ITEM2_DECRYPT, 1, R.string.menu2_decrypt)
                .setIcon(UiHelper.HOLO ? R.drawable.ic_menu_decrypt_selected_holo : R.drawable.ic_menu_decrypt_selected);
        UiHelper.showAsActionIfRoom(menu2Decrypt, false);

        menu2SelectAll = menu.add(Menu.NONE, MENU_ITEM2_SELECT_ALL, 2, R.string.menu2_selectAll)
                .setIcon(UiHelper.HOLO ? R.drawable.ic_menu_select_all_holo : R.drawable.ic_menu_select_all);
        UiHelper.showAsActionIfRoom(menu2SelectAll, false);

        menu2SelectInverse = menu.add(Menu.NONE, MENU_ITEM2_SELECT_INVERSE, 3, R.string.menu2_selectInverse)
                .setIcon(UiHelper.HOLO ? R.drawable.ic_menu_select_inverse_holo : R.drawable.ic_menu_select_inverse);
        UiHelper.showAsActionIfRoom(menu2SelectInverse, false);

        menu2SelectNone = menu.add(Menu.NONE, MENU_ITEM2_SELECT_NONE, 4, R.string.menu2_selectNone)
                .setIcon(UiHelper.HOLO ? R.drawable.ic_menu_select_none_holo : R.drawable.ic_menu_select_none);
        UiHelper.showAsActionIfRoom(menu2SelectNone, false);

        /* single-select items */
        menuAdd = menu.add(Menu.NONE, MENU_ITEM_ADD, 1, R.string.menu_add)
                .setIcon(UiHelper.HOLO ? R.drawable.ic_menu_add_holo : R.drawable.ic_menu_add);
        // Add and Secure all are the single-select group. onPrepareOptionsMenu hides them in
        // multi-select mode.
        UiHelper.showAsActionIfRoom(menuAdd, false);

        menuSecureAll = menu.add(Menu.NONE, MENU_ITEM_SECURE_ALL, 2, R.string.menu_secure_all)
                .setIcon(UiHelper.HOLO ? R.drawable.ic_menu_umbrella_holo : R.drawable.ic_menu_umbrella);
        UiHelper.showAsActionIfRoom(menuSecureAll, false);
        // This is the only place that sets the enabled state, so it reflects the files as they
        // were when the menu was built.
        menuSecureAll.setEnabled(app.hasUnencryptedFiles());

        MenuItem item;
        item = menu.add(Menu.NONE, MENU_ITEM_BACKUP, 5, R.string.menu_backup)
                .setIcon(UiHelper.HOLO ? R.drawable.ic_menu_backup_holo : R.drawable.ic_menu_backup);
        // Backup and all items after it are never shown as actions, so they stay in the overflow
        // menu.
        UiHelper.showAsActionNever(item, true);
        item = menu.add(Menu.NONE, MENU_ITEM_MIGRATE, 6, R.string.menu_migrate)
                .setIcon(R.drawable.ic_menu_migrate_holo);
        UiHelper.showAsActionNever(item, true);
        // Migrate is shown only when FileSystemInfo.EXT_KITKAT_WRITE_PROTECTED is not null.
        item.setVisible(FileSystemInfo.EXT_KITKAT_WRITE_PROTECTED != null);
        item = menu.add(Menu.NONE, MENU_ITEM_NEW_KEY, 7, R.string.menu_new_key)
                .setIcon(UiHelper.HOLO ? R.drawable.ic_menu_new_key_holo : R.drawable.ic_menu_new_key);
        UiHelper.showAsActionNever(item, true);
        item = menu.add(Menu.NONE, MENU_ITEM_WIPE_CARD, 8, R.string.menu_wipe_card)
                .setIcon(UiHelper.HOLO ? R.drawable.ic_menu_wipecard_holo : R.drawable.ic_menu_wipecard);
        UiHelper.showAsActionNever(item, true);
        item = menu.add(Menu.NONE, MENU_ITEM_PREFERENCES, 9, R.string.menu_preferences)
                .setIcon(UiHelper.HOLO ? R.drawable.ic_menu_preferences_holo : android.R.drawable.ic_menu_preferences);
        UiHelper.showAsActionNever(item, true);
        item = menu.add(Menu.NONE, MENU_ITEM_HELP, 10, R.string.menu_help)
                .setIcon(android.R.drawable.ic_menu_help);
        UiHelper.showAsActionNever(item, true);
        item = menu.add(Menu.NONE, MENU_ITEM_EXIT, 11, R.string.menu_exit)
                .setIcon(UiHelper.HOLO ? R.drawable.ic_menu_exit_holo : R.drawable.ic_menu_exit);
        UiHelper.showAsActionNever(item, true);

        // Called directly so the visible group already matches multiSelectMode. updateMenu2 then
        // enables encrypt and decrypt according to the current selection.
        onPrepareOptionsMenu(menu);
        updateMenu2();
        return true;
    }

    /**
     * Shows either the multi-select group (menu2) or the single-select group. Works on the fields,
     * because switchMultiSelect calls it with null.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // menuMultiSelect is set in the same call as all the other menu fields, so when it is not
        // null every field used below exists. Before the menu is built, nothing is changed.
        if (menuMultiSelect != null)
        {
            menu2Encrypt.setVisible(multiSelectMode);
            menu2Decrypt.setVisible(multiSelectMode);
            menu2SelectAll.setVisible(multiSelectMode);
            menu2SelectNone.setVisible(multiSelectMode);
            menu2SelectInverse.setVisible(multiSelectMode);
            menuAdd.setVisible(!multiSelectMode);
            menuSecureAll.setVisible(!multiSelectMode);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item goes through beforeEachAction first, which reports activity and clears result
        // and errorPostAction.
        beforeEachAction();
        switch (item.getItemId())
        {
            case MENU_ITEM_MULTISELECT:
                // switchMultiSelect updates the item and the visible groups itself, without
                // needing the menu.
                switchMultiSelect();
                return true;
            case MENU_ITEM_ADD:
                openAddByBrowser();
                return true;
            case MENU_ITEM_SECURE_ALL:
                confirmSecureAll();
                return true;
            case MENU_ITEM_BACKUP:
                // These windows come back through onActivityResult with START_FOR_RESULT_CHANGED,
                // which reloads the content.
                startForResult(BackupWindow.class);
                return true;
            case MENU_ITEM_MIGRATE:
                startForResult(MigrationWindow.class);
                return true;
            case MENU_ITEM_NEW_KEY:
                startForResult(MasterKeyChange.class);
                return true;
            case MENU_ITEM_WIPE_CARD:
                startForResult(FillCardSpaceWindow.class);
                return true;
            case MENU_ITEM_PREFERENCES:
                startForResult(PreferencesScreen.class);
                return true;
            case MENU_ITEM_HELP:
                openHelp();
                return true;
            case MENU_ITEM_EXIT:
                exit();
                return true;
            case MENU_ITEM2_ENCRYPT:
                secureSelected();
                return true;
            case MENU_ITEM2_DECRYPT:
                decryptSelected();
                return true;
            case MENU_ITEM2_SELECT_ALL:
                selectAll();
                return true;
            case MENU_ITEM2_SELECT_NONE:
                selectNone();
                return true;
            case MENU_ITEM2_SELECT_INVERSE:
                selectInverse();
                return true;
        }
        // Any other id, including android.R.id.home, is left to the framework.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Start the file system browser to add files.
     */
    protected void openAddByBrowser()
    {
        // An ACTION_EDIT intent aimed at an explicit class. Its result code makes onActivityResult
        // reload the content.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClass(this, BrowseFileSystem.class);
        startActivityForResult(intent, START_FOR_RESULT_BROWSER);
    }

    /**
     * Windows that may change the managed content come back through onActivityResult.
     */
    private void startForResult(Class<?> activityClass)
    {
        Intent intent = new Intent();
        intent.setClass(this, activityClass);
        startActivityForResult(intent, START_FOR_RESULT_CHANGED);
    }

    private void openHelp()
    {
        // The help page is loaded into a WebView inside a plain dialog, and the dialog is not
        // managed by showDialog.
        View view = LayoutInflater.from(this).inflate(R.layout.help_window, null);
        WebView wv = (WebView) view.findViewById(R.id.control_help_wv);
        // The asset named help is loaded through UiHelper.loadLanguageDependentAsset, with an
        // empty third argument.
        UiHelper.loadLanguageDependentAsset(wv, "help", "");
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_help)
                .setView(view)
                .setNeutralButton(R.string.alert_dialog_close, null)
                .show();
    }

    /**
     * Exit the app; with the preference secureAllOnExit all files are secured first.
     */
    protected void exit()
    {
        // Captured so the PostAction can hand the activity to app.exit.
        final ManagedFileBase base = this;
        PostAction exit = new PostAction()
        {
            @Override
            public void perform()
            {
                app.exit(base);
            }
        };
        // Files are secured first only when the preference is on and there is something to secure.
        // exit is passed as both onSuccess and onError, so the app exits whether securing succeeds
        // or not, after the error box when it fails.
        if (app.secureAllOnExit && app.hasUnencryptedFiles())
        {
            secureAll(exit);
        }
        else
        {
            exit.perform();
        }
    }

    private void confirmSecureAll()
    {
        // n picks the wording. For example, n = 1 uses confirm_secure_all_1, and n = 3 uses
        // confirm_secure_all_n filled with 3.
        final int n = app.getUnencryptedFiles().size();
        String msg = (n == 1) ? getString(R.string.confirm_secure_all_1) : getString(R.string.confirm_secure_all_n, n);
        confirm(msg, new PostAction()
        {
            @Override
            public void perform()
            {
                // null means nothing follows the securing apart from the reload in onFinished.
                secureAll(null);
            }
        });
    }

    private void secureAll(PostAction onDone)
    {
        // The sum of the actual sizes decides in runAction whether a progress dialog and a wake
        // lock are used.
        long byteSize = 0;
        for (ManagedFile f : app.getUnencryptedFiles())
        {
            byteSize += f.getActualByteSize();
        }
        int n = app.getUnencryptedFiles().size();
        // msg is final because it is used both as the dialog text and as an argument to
        // app.secureAll on the worker.
        final String msg = (n == 1) ? getString(R.string.alert_progress_secure_all_1) : getString(R.string.alert_progress_secure_all_n, n);
        runAction(getString(R.string.menu_secure_all), msg, byteSize, new FileAction()
        {
            @Override
            public ResultAndInfo<String> perform(Handler handler, int blockSize)
            {
                return app.secureAll(handler, blockSize, msg);
            }
        }, onDone, onDone);
    }

    /*=============================================== context menu =======*/

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        beforeEachAction();
        // The subclass sets currentManagedFile from the item. If it finds no file, nothing runs.
        if (!checkSelectedContextMenuFile(item))
        {
            return false;
        }
        // Copied into a final local because the confirmation callbacks below run later, when
        // currentManagedFile may already point to another file.
        final ManagedFile file = currentManagedFile;
        switch (item.getItemId())
        {
            // The numeric ids are the ones the subclasses give their context items. Ids with no
            // case here, such as 9, 11 or 15, fall through to super.
            case 1: // open
                // openViewer1 reads currentManagedFile, which is the same file as the local.
                openViewer1(0);
                return true;
            case 2: // details
                openDetails(file);
                return true;
            case 3: // unmanage
                confirmUnmanage(file);
                return true;
            case 4: // edit title
                editTitle(file);
                return true;
            case 5: // encrypt
                encrypt(file);
                return true;
            // secure encrypts again only when the copy has changed, and then deletes the copy.
            case 6: // re-encrypt and wipe the plain text
                confirm(getString(R.string.confirm_secure_1_delete, file.getTitle()), new PostAction()
                {
                    @Override
                    public void perform()
                    {
                        secure(file);
                    }
                });
                return true;
            case 7: // decrypt
                // null means no follow-up runs after decrypting.
                decrypt(file, R.string.alert_progress_decrypt, null);
                return true;
            case 8: // delete decrypted copy
                confirmDeleteOrig(file, R.string.confirm_delete_file_orig);
                return true;
            // Uses the same delete path as case 8, but with a different confirmation text.
            case 10: // delete the last copy (no encrypted file)
                confirmDeleteOrig(file, R.string.confirm_delete_file_orig_last);
                return true;
            case 12: // send
                openViewer1(1);
                return true;
            case 13: // rename
                editName(file);
                return true;
            case 14: // set roots
                editRoots(file);
                return true;
            // The casts in cases 16 to 18 hold only if the subclass offers these ids for folders
            // only.
            case 16: // secure folder
                confirm(getString(R.string.confirm_secure_folder, file.getFilePath()), new PostAction()
                {
                    @Override
                    public void perform()
                    {
                        secureFiles(((ManagedFolder) file).getRecursiveFiles(), R.string.alert_progress_secure_folder_title,
                                getString(R.string.alert_progress_secure_folder, file.getFilePath()));
                    }
                });
                return true;
            case 17: // decrypt folder
                // There is no confirmation here. decryptFiles picks out the files that still need
                // decrypting.
                decryptFiles(((ManagedFolder) file).getRecursiveFiles(), getString(R.string.alert_progress_decrypt, file.getFilePath()));
                return true;
            case 18: // unmanage folder
                confirmUnmanageFolder((ManagedFolder) file);
                return true;
            case 19: // select range
                // The helper works out the range over the files currently shown.
                selectRange();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * A single-item action is starting, so any earlier multi-item action state is reset first.
     */
    protected void beforeEachAction()
    {
        UsageChecker.action(this);
        result = null;
        errorPostAction = null;
    }

    /**
     * Folders open the folder details screen and files open the file details screen. A file first
     * gets its key data loaded into the object that is put into the intent.
     */
    protected void openDetails(ManagedFile file)
    {
        Intent intent = new Intent();
        intent.setClass(this, file.isFolder() ? ManagedFolderDetails.class : ManagedFileDetails.class);
        if (!file.isFolder()) app.db.fetchManagedFileKeyData(file, false); // the list holds no algorithm
        intent.putExtra(EncMan.EXTRA_MANAGED_FILE, file);
        startActivity(intent);
    }

    /*=============================================== viewer =============*/

    /**
     * Open (mode 0) or send (mode 1) the current file; an encrypted file is decrypted first.
     */
    protected void openViewer1(final int mode)
    {
        // Captured now, because the decrypt callback runs only after the worker has finished.
        final ManagedFile file = currentManagedFile;
        // Decryption happens only for an encrypted file with no decrypted copy yet. Otherwise the
        // existing file is used directly.
        if (file.isEncrypted() && !file.decryptedFileExists())
        {
            // mode picks the progress text. openViewer2 is passed as onSuccess, so a failed
            // decrypt shows the error box and opens nothing.
            decrypt(file, (mode == 0) ? R.string.alert_progress_decrypt_open : R.string.alert_progress_decrypt_send, new PostAction()
            {
                @Override
                public void perform()
                {
                    openViewer2(file, mode);
                }
            });
        }
        else
        {
            openViewer2(file, mode);
        }
    }

    protected void openViewer2(ManagedFile file, int mode)
    {
        if (mode == 0)
        {
            // viewedFile is set only when a viewer was actually started, so onResume checks
            // nothing after a failed open. Sending never sets it.
            if (UiHelper.openViewer(this, file.getAccessibleFilePath(), file.getMimeType()))
            {
                viewedFile = file;
            }
        }
        else
        {
            UiHelper.send(this, file.getAccessibleFilePath(), file.getMimeType());
        }
    }

    /**
     * Back from the viewer: a changed copy is encrypted again, an unchanged one is deleted. Both
     * ask first, unless the preferences say otherwise.
     */
    private void checkViewedFile(final ManagedFile file)
    {
        // The attributes are refreshed so that decryptedFileExists and isActualUnchanged describe
        // the copy as it is now.
        file.checkActualAttributes();
        // If the copy is gone there is nothing to secure or delete.
        if (!file.decryptedFileExists())
        {
            return;
        }
        PostAction action;
        // A changed copy is encrypted again and then deleted. An unchanged copy is only deleted.
        if (!file.isActualUnchanged())
        {
            action = new PostAction()
            {
                @Override
                public void perform()
                {
                    secure(file);
                }
            };
            // When this preference is set, the question is skipped and the action runs at once.
            if (app.encryptAfterChangedWithoutConfirm)
                action.perform();
            else
                confirm(getString(R.string.confirm_secure_1_reencrypt, file.getTitle()), action);
        }
        else
        {
            action = new PostAction()
            {
                @Override
                public void perform()
                {
                    deleteOrig(file);
                }
            };
            // The same applies for unchanged copies, using the deleteAfterViewingWithoutConfirm
            // preference.
            if (app.deleteAfterViewingWithoutConfirm)
                action.perform();
            else
                confirm(getString(R.string.confirm_delete_file_orig_after, file.getTitle()), action);
        }
    }

    /*=============================================== file actions =======*/

    protected void decrypt(final ManagedFile file, int msgRes, PostAction onSuccess)
    {
        // The progress is sized with getByteSize, while encrypt and secure use getActualByteSize.
        runAction(getString(R.string.alert_progress_decrypt_title), getString(msgRes, file.getTitle()),
                file.getByteSize(), new FileAction()
                {
                    @Override
                    public ResultAndInfo<String> perform(Handler handler, int blockSize)
                    {
                        return app.decryptFile(handler, blockSize, file);
                    }
                }, onSuccess, null);
    }

    /**
     * Encrypts one file. No follow-up runs afterwards, and any error is shown in the error box.
     */
    protected void encrypt(final ManagedFile file)
    {
        final String msg = getString(R.string.alert_progress_encrypt, file.getTitle());
        // The file title becomes the dialog title, and msg becomes both the dialog message and the
        // text passed to encryptFile.
        runAction(file.getTitle(), msg, file.getActualByteSize(), new FileAction()
        {
            @Override
            public ResultAndInfo<String> perform(Handler handler, int blockSize)
            {
                return app.encryptFile(handler, blockSize, msg, file);
            }
        }, null, null);
    }

    /**
     * Encrypt a changed decrypted copy again, then wipe it.
     */
    protected void secure(final ManagedFile file)
    {
        final String msg = getString(R.string.alert_progress_reencrypt, file.getTitle());
        runAction(file.getTitle(), msg, file.getActualByteSize(), new FileAction()
        {
            @Override
            public ResultAndInfo<String> perform(Handler handler, int blockSize)
            {
                return secureOne(handler, blockSize, msg, file);
            }
        }, null, null);
    }

    /**
     * Runs on the worker thread for secure and secureFiles.
     */
    private ResultAndInfo<String> secureOne(Handler handler, int blockSize, String msg, ManagedFile file)
    {
        // An unchanged copy skips encryption and is only deleted. If encryption fails, the method
        // returns before the delete, so the copy is kept.
        if (!file.isActualUnchanged())
        {
            ResultAndInfo<String> ret = app.encryptFile(handler, blockSize, msg, file);
            if (!ret.isOK())
            {
                return ret;
            }
        }
        // The preference deleteEmptyFoldersOnEncryption is passed along to app.deleteOrig.
        return app.deleteOrig(file, app.deleteEmptyFoldersOnEncryption);
    }

    private void confirmDeleteOrig(final ManagedFile file, int confirmRes)
    {
        confirm(getString(confirmRes, file.getTitle()), new PostAction()
        {
            @Override
            public void perform()
            {
                deleteOrig(file);
            }
        });
    }

    protected void deleteOrig(final ManagedFile file)
    {
        // A size of 0 stays below the progress threshold, so no progress dialog is shown and only
        // onFinished goes through a plain Handler.
        runAction(file.getTitle(), getString(R.string.alert_progress_wait), 0, new FileAction()
        {
            @Override
            public ResultAndInfo<String> perform(Handler handler, int blockSize)
            {
                return app.deleteOrig(file, app.deleteEmptyFoldersOnEncryption);
            }
        }, null, null);
    }

    /**
     * Secure every decrypted file of the list; a failure does not stop the other files.
     */
    private void secureFiles(Collection<ManagedFile> files, int titleRes, final String msg)
    {
        // Only decrypted files count, both for the work list and for the size that sizes the
        // progress.
        final List<ManagedFile> todo = new ArrayList<ManagedFile>();
        long byteSize = 0;
        for (ManagedFile f : files)
        {
            if (f.isDecrypted())
            {
                todo.add(f);
                byteSize += f.getActualByteSize();
            }
        }
        runAction(getString(titleRes), msg, byteSize, new FileAction()
        {
            @Override
            public ResultAndInfo<String> perform(Handler handler, int blockSize)
            {
                // Errors are collected instead of returned, so one failed file does not stop the
                // rest.
                StringBuilder errors = new StringBuilder();
                for (ManagedFile f : todo)
                {
                    appendError(errors, secureOne(handler, blockSize, msg, f));
                }
                return toResult(errors);
            }
        }, null, null);
    }

    /**
     * Decrypt every file of the list that has an encrypted file but no decrypted copy.
     */
    private void decryptFiles(Collection<ManagedFile> files, String msg)
    {
        final List<ManagedFile> todo = new ArrayList<ManagedFile>();
        long byteSize = 0;
        for (ManagedFile f : files)
        {
            // A file is taken only if it is encrypted, its encrypted file exists, and it has no
            // decrypted copy.
            if (f.isEncrypted() && f.encExists() && !f.decryptedFileExists())
            {
                todo.add(f);
                // The size is counted with getByteSize, the same as in decrypt.
                byteSize += f.getByteSize();
            }
        }
        runAction(getString(R.string.alert_progress_decrypt_title), msg, byteSize, new FileAction()
                {
                    @Override
                    public ResultAndInfo<String> perform(Handler handler, int blockSize)
                    {
                        StringBuilder errors = new StringBuilder();
                        for (ManagedFile f : todo)
                        {
                            appendError(errors, app.decryptFile(handler, blockSize, f));
                        }
                        return toResult(errors);
                    }
                }, null, null);
    }

    /**
     * Adds the user text of a failed result to errors. A successful result adds nothing.
     */
    private void appendError(StringBuilder errors, ResultAndInfo<String> ret)
    {
        if (!ret.isOK())
        {
            // The separator goes only between messages. For example, two failures with texts a and
            // b give a, then \r\n, then b.
            if (errors.length() > 0)
            {
                errors.append("\r\n");
            }
            errors.append(ret.getErrorTextForUser(getResources()));
        }
    }

    private ResultAndInfo<String> toResult(StringBuilder errors)
    {
        // An empty builder means every file succeeded. Otherwise the result is built from -1 and
        // the joined messages, and onFinished shows them in the error box.
        return errors.length() == 0 ? new ResultAndInfo<String>("OK") : new ResultAndInfo<String>(-1, errors.toString());
    }

    private void confirmUnmanage(final ManagedFile file)
    {
        View view = LayoutInflater.from(this).inflate(R.layout.unmanage_confirm, null);
        ((TextView) view.findViewById(R.id.unmanage_confirm_message)).setText(getString(R.string.confirm_unmanage, file.getTitle()));
        final CheckBox delete = (CheckBox) view.findViewById(R.id.unmanage_confirm_delete);
        final ManagedFileBase base = this;
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.alert_unmanage_delete_title_file)
                .setView(view)
                .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        UsageChecker.action(base);
                        // The checkbox is read when yes is pressed, not when the dialog opens.
                        final boolean withDelete = delete.isChecked();
                        // The unmanage_decrypt text is used only when nothing is deleted and no
                        // decrypted copy exists yet. Every other case gets the plain unmanage
                        // text.
                        int msgRes = (withDelete || file.decryptedFileExists()) ? R.string.alert_progress_unmanage
                                : R.string.alert_progress_unmanage_decrypt;
                        runAction(file.getTitle(), getString(msgRes, file.getTitle()), file.getByteSize(), new FileAction()
                        {
                            @Override
                            public ResultAndInfo<String> perform(Handler handler, int blockSize)
                            {
                                return app.unManage(file, withDelete);
                            }
                        }, null, null);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_no, null)
                .show();
    }

    private void confirmUnmanageFolder(final ManagedFolder folder)
    {
        View view = LayoutInflater.from(this).inflate(R.layout.unmanage_folder_confirm, null);
        // The recursive message is used only when the folder has at least one sub folder.
        int msgRes = folder.getNumberOfSubFolders() > 0 ? R.string.confirm_unmanage_folder_recursive : R.string.confirm_unmanage_folder;
        ((TextView) view.findViewById(R.id.unmanage_confirm_folder_message)).setText(getString(msgRes, folder.getFilePath()));
        final CheckBox recursive = (CheckBox) view.findViewById(R.id.unmanage_confirm_folder_recursive);
        final CheckBox delete = (CheckBox) view.findViewById(R.id.unmanage_confirm_folder_delete);
        final ManagedFileBase base = this;
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.alert_unmanage_delete_title_folder)
                .setView(view)
                .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        UsageChecker.action(base);
                        // Both checkboxes are read when yes is pressed and handed to
                        // app.unManageFolder.
                        final boolean withRecursive = recursive.isChecked();
                        final boolean withDelete = delete.isChecked();
                        // The progress is sized by getTotalByteSizeRec, the total over the
                        // folder's tree.
                        runAction(folder.getFilePath(), getString(R.string.alert_progress_unmanage_folder, folder.getFilePath()),
                                folder.getTotalByteSizeRec(), new FileAction()
                                {
                                    @Override
                                    public ResultAndInfo<String> perform(Handler handler, int blockSize)
                                    {
                                        return app.unManageFolder(folder, withRecursive, withDelete);
                                    }
                                }, null, null);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_no, null)
                .show();
    }

    private void editTitle(final ManagedFile file)
    {
        final EditText input = new EditText(this);
        input.setText(file.getTitle());
        final ManagedFileBase base = this;
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.alert_dialog_edittitle_title)
                .setMessage(R.string.alert_dialog_edittitle_message)
                .setView(input)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        UsageChecker.action(base);
                        UiHelper.hideSoftkeyboard(base, input);
                        // The title is trimmed first, and a blank title is ignored without any
                        // change.
                        String title = input.getText().toString().trim();
                        if (title.length() > 0)
                        {
                            // The rename goes by _Id and runs on the main thread, without
                            // runAction. onSingleContentWasChanged then updates the view.
                            app.renameFileTitle(file.get_Id(), title);
                            onSingleContentWasChanged();
                        }
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .show();
    }

    /**
     * Change the path of an encrypted file, that has no decrypted copy.
     */
    private void editName(final ManagedFile file)
    {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Both fields start from the file's current directory and file name.
        final EditText dir = addLabeledInput(layout, R.string.alert_dialog_editname_dir, file.getDirName());
        final EditText name = addLabeledInput(layout, R.string.alert_dialog_editname_file, file.getFileName());
        final ManagedFileBase base = this;
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.alert_dialog_editname_title)
                .setMessage(R.string.alert_dialog_editname_message)
                .setView(layout)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        UsageChecker.action(base);
                        UiHelper.hideSoftkeyboard(base, name);
                        String newName = name.getText().toString().trim();
                        if (newName.length() > 0)
                        {
                            // dir is passed without trimming. When renameFilePath returns false, a
                            // toast shows alert_dialog_file_rename_exists with the new name.
                            if (app.renameFilePath(file, dir.getText().toString(), newName))
                                onSingleContentWasChanged();
                            else
                                Toast.makeText(base, String.format(getString(R.string.alert_dialog_file_rename_exists), newName), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .show();
    }

    /**
     * Adds a label and then an input to the layout, in that order, and returns the input so its
     * text can be read later.
     */
    private EditText addLabeledInput(LinearLayout layout, int labelRes, String text)
    {
        TextView label = new TextView(this);
        label.setText(labelRes);
        layout.addView(label);
        EditText input = new EditText(this);
        input.setText(text);
        layout.addView(input);
        return input;
    }

    /**
     * Choose other roots; a new encryption root moves the encrypted file.
     */
    private void editRoots(final ManagedFile file)
    {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView warning = new TextView(this);
        warning.setText(R.string.alert_dialog_setroot_warning);
        layout.addView(warning);
        final Spinner encRoot = new Spinner(this);
        final Spinner decRoot = new Spinner(this);
        layout.addView(encRoot);
        layout.addView(decRoot);
        // Fills both spinners with the root strings, and the positions below index into them.
        ManageNewFileSimple.initRootAdapters(this, encRoot, decRoot);
        int pos = FileIoHandling.getEncRootStringPos(file.getEncryptionRoot());
        // A root that is not in the list gives -1 and falls back to the first item.
        encRoot.setSelection((pos >= 0) ? pos : 0);
        pos = FileIoHandling.getDecRootStringPos(file.getDecryptionRoot());
        decRoot.setSelection((pos >= 0) ? pos : 0);
        final ManagedFileBase base = this;
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.alert_dialog_setroot_title)
                .setMessage(R.string.alert_dialog_setroot_message)
                .setView(layout)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        UsageChecker.action(base);
                        // The selected strings are taken when OK is pressed and passed as the new
                        // roots.
                        final String enc = (String) encRoot.getSelectedItem();
                        final String dec = (String) decRoot.getSelectedItem();
                        // The progress is sized with getByteSizeEnc.
                        runAction(file.getTitle(), getString(R.string.alert_progress_wait), file.getByteSizeEnc(), new FileAction()
                        {
                            @Override
                            public ResultAndInfo<String> perform(Handler handler, int blockSize)
                            {
                                return app.updateRoots(file, enc, dec);
                            }
                        }, null, null);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .show();
    }

    /*=============================================== multi-select =======*/

    protected void switchMultiSelect()
    {
        // Leaving multi-select resets the item to its multi-select title and icon. Entering it
        // switches to the single-select ones.
        if (multiSelectMode)
        {
            menuMultiSelect.setIcon(UiHelper.HOLO ? R.drawable.ic_menu_multi_holo : R.drawable.ic_menu_multi);
            menuMultiSelect.setTitle(R.string.menu_multiSelect);
            multiSelectMode = false;
            // Leaving multi-select drops the whole selection.
            clearSelection();
        }
        else
        {
            menuMultiSelect.setIcon(UiHelper.HOLO ? R.drawable.ic_menu_single_holo : R.drawable.ic_menu_single);
            menuMultiSelect.setTitle(R.string.menu_singleSelect);
            multiSelectMode = true;
        }
        // Called directly to swap the visible menu groups at once.
        onPrepareOptionsMenu(null);
    }

    /**
     * Adds currentManagedFile to the selection and redraws so the change shows.
     */
    protected void selectItem()
    {
        // Folders are never added to the selection.
        if (!currentManagedFile.isFolder())
        {
            multiSelectHelper.addSelection(currentManagedFile);
            refreshView();
        }
    }

    protected void deselectItem()
    {
        if (!currentManagedFile.isFolder())
        {
            multiSelectHelper.removeSelection(currentManagedFile);
            refreshView();
        }
    }

    protected void clearSelection()
    {
        multiSelectHelper.clearSelection();
        refreshView();
    }

    protected void selectAll()
    {
        // The select actions work only on the files currently shown, not on all managed files.
        multiSelectHelper.selectAll(getCurrentManagedFiles());
        refreshView();
    }

    protected void selectNone()
    {
        multiSelectHelper.selectNone(getCurrentManagedFiles());
        refreshView();
    }

    protected void selectInverse()
    {
        multiSelectHelper.selectInverse(getCurrentManagedFiles());
        refreshView();
    }

    /**
     * Select the shown files from the last selected one up to the current one.
     */
    protected void selectRange()
    {
        multiSelectHelper.selectRange(getCurrentManagedFiles(), currentManagedFile);
        refreshView();
    }

    protected void updateMenu2()
    {
        // null until the options menu has been created.
        if (menu2Encrypt != null)
        {
            // Encrypt is enabled when any selected file is decrypted. Decrypt is enabled when any
            // selected file is not decrypted but is encrypted with an existing encrypted file. For
            // example, selecting one file of each kind enables both.
            boolean anyDecrypted = false;
            boolean anyEncrypted = false;
            for (ManagedFile file : multiSelectHelper.getSelectedFiles())
            {
                if (file.isDecrypted())
                {
                    anyDecrypted = true;
                }
                else if (file.isEncrypted() && file.encExists())
                {
                    anyEncrypted = true;
                }
            }
            menu2Encrypt.setEnabled(anyDecrypted);
            menu2Decrypt.setEnabled(anyEncrypted);
        }
    }

    private void secureSelected()
    {
        // A HashSet copy of the selection drops duplicate entries, and secureFiles then keeps only
        // the decrypted files. The message counts all selected files.
        secureFiles(new HashSet<ManagedFile>(multiSelectHelper.getSelectedFiles()), R.string.alert_progress_secure_selected_title,
                getString(R.string.alert_progress_secure_selected, multiSelectHelper.size()));
    }

    private void decryptSelected()
    {
        // The decrypt title is used as the message, and decryptFiles picks out the files that need
        // decrypting.
        decryptFiles(new HashSet<ManagedFile>(multiSelectHelper.getSelectedFiles()), getString(R.string.alert_progress_decrypt_title));
    }

    /*=============================================== progress, boxes ====*/

    /**
     * Runs a file operation on a worker thread. From 20 KB on a progress dialog is shown, from
     * 200 KB with a wake lock. Afterwards the list is read again and an error is shown, else
     * onSuccess runs; onError runs after the error box.
     */
    private void runAction(String title, String message, long byteSize, final FileAction action,
                           final PostAction onSuccess, final PostAction onError)
    {
        int size = (int) byteSize;
        // The block size comes from the same int size that is compared with the thresholds.
        final int blockSize = FileIoHandling.getBlockSize(size);
        final Handler handler;
        // Below MAX_SIZE_WITHOUT_PROGRESS a plain Handler is created here, on the calling main
        // thread, and it only delivers onFinished.
        if (size < EncMan.MAX_SIZE_WITHOUT_PROGRESS)
        {
            handler = new Handler();
        }
        else
        {
            // The last argument turns the wake lock on from MAX_SIZE_WITHOUT_WAKE_LOCK upwards.
            progressDialog = EncMan.showDefaultProgressDialog(this, size, title, message,
                    size >= EncMan.MAX_SIZE_WITHOUT_WAKE_LOCK);
            handler = EncMan.getDefaultHandler(progressDialog);
        }

        // Runs on the main thread through handler after the worker ends, and reads the result the
        // worker wrote.
        final Runnable onFinished = new Runnable()
        {
            @Override
            public void run()
            {
                dismissProgressDialog();
                // The content is reloaded after both success and failure, without the exclude
                // list.
                onManagedContentWasChanged(false);
                // result stays null when perform threw, because the finally block posts this
                // runnable before the exception leaves the thread.
                if (result == null)
                {
                    String res = getResources().getString(R.string.alert_error_internal_text);
                    showErrorBox(String.format(res, "File operation failed!"), onError);
                }
                else if (!result.isOK())
                {
                    showErrorBox(result.getErrorTextForUser(getResources()), onError);
                }
                else if (onSuccess != null)
                {
                    onSuccess.perform();
                }
            }
        };

        // Cleared before the thread starts, so a null after the run means the action produced no
        // result.
        result = null;
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    result = action.perform(handler, blockSize);
                }
                finally
                {
                    // Posted in finally so the progress dialog is dismissed even when the work
                    // throws.
                    handler.post(onFinished);
                }
            }
        };
        t.start();
    }

    protected boolean isProgressDialogActive()
    {
        // True only while a dialog created by runAction is still showing.
        return progressDialog != null && progressDialog.isShowing();
    }

    private void dismissProgressDialog()
    {
        UsageChecker.action(this);
        if (progressDialog != null)
        {
            // An exception from dismiss is logged and ignored, and the field is cleared either
            // way.
            try
            {
                progressDialog.dismiss();
            }
            catch (Exception e)
            {
                Log.e("encmanlite.UI", "ManagedFileBase.dismissProgressDialog", e);
            }
            progressDialog = null;
        }
    }

    /**
     * A yes/no question; onYes runs on yes.
     */
    private void confirm(String message, final PostAction onYes)
    {
        final ManagedFileBase base = this;
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.alert_confirm_title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        UsageChecker.action(base);
                        // The No button has no listener and just closes the dialog.
                        onYes.perform();
                    }
                })
                .setNegativeButton(R.string.alert_dialog_no, null)
                .show();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Only DIALOG_ERROR is managed here, and any other id gets no dialog.
        return (id == DIALOG_ERROR) ? openErrorBox() : null;
    }

    protected void showErrorBox(String errorMsg, PostAction postAction)
    {
        // Stored in fields because onCreateDialog builds the dialog later from them.
        this.errorMessage = errorMsg;
        this.errorPostAction = postAction;
        // showDialog calls onCreateDialog only when no dialog for this id is kept. openErrorBox
        // removes the dialog on OK, so each error gets a fresh box.
        showDialog(DIALOG_ERROR);
    }

    protected AlertDialog openErrorBox()
    {
        // Without a message, no dialog is created.
        if (errorMessage == null)
        {
            return null;
        }
        final ManagedFileBase base = this;
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(errorMessage)
                .setNeutralButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                UsageChecker.action(base);
                                // Removing the dialog, not just closing it, makes the next
                                // showDialog rebuild it with the current message.
                                removeDialog(DIALOG_ERROR);
                                // The follow-up runs only after the user has confirmed the error.
                                if (errorPostAction != null)
                                {
                                    errorPostAction.perform();
                                }
                            }
                        })
                .create();
    }
}
