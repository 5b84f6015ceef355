/*
 * Lists storage folders and runs file actions on the shown entries: open, details, send, hand to
 * the manage screens, duplicate, rename, delete, move or copy, .nomedia toggling and media
 * rescans. Folder contents are scanned on worker threads through DiskScanner and copied into the
 * list field that backs BrowseFileSystemAdapter by showFolderWithNewContent, while currentState
 * blocks menus and clicks during a scan. Long actions share one pattern: show a ProgressDialog, do
 * the work on a new Thread that writes the shared result field, then post an onFinished Runnable
 * through a Handler made on the UI thread. When plain file I/O needs the storage access framework,
 * a SafTask is kept in currentTask, DIALOG_SAF_ROOT_INFO starts the root picker, and the picker's
 * answer returns through onActivityResult. Navigation keeps a history stack for Back and remembers
 * the top list row for each folder path.
 */
package com.dalletra.encmanlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.common.FolderInfo;
import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.common.TextUtil;
import com.dalletra.encmanlite.persistence.DiskScanner;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;
import com.dalletra.encmanlite.persistence.ImageHelper;
import com.dalletra.encmanlite.persistence.saf.SAFHelper;
import com.dalletra.encmanlite.persistence.saf.SafTask;
import com.dalletra.encmanlite.ui.BrowseFileSystemAdapter;
import com.dalletra.encmanlite.ui.MultiSelectHelper;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;

/**
 * Display file system.
 */
@SuppressWarnings("ConstantConditions")
public class BrowseFileSystem extends ListActivity implements View.OnClickListener {

    /**
     * Extra name under which goHome hands the path of the last shown folder back to the caller.
     */
    public static final String INTENT_LAST_FOLDER = "lastfolder";
    /**
     * Boolean extra read from a manage screen's reply; a reply without the extra counts as true,
     * which sets forceRescan so the next onResume rescans.
     */
    public static final String INTENT_RESULT = "result";

    /* Start for result codes */
    public static final int START_FOR_RESULT_NEW_MANAGE = 1;
    /**
     * Request code for FilterList; any reply to it resets the app's disk match and forces a
     * rescan, whatever the result code.
     */
    public static final int START_FOR_RESULT_FILTER = 2;

    /* Activity result codes */
    private final static int REQUEST_SAF_ROOT = 10;

    /* MENU ITEMS */
    private static final int MENU_ITEM_OPEN = Menu.FIRST;
    /**
     * Context-menu ids; together with the options-menu ids below they all have distinct values
     * from Menu.FIRST upward, so each handler can dispatch on getItemId alone.
     */
    private static final int MENU_ITEM_DETAILS = Menu.FIRST + 1;
    private static final int MENU_ITEM_MANAGE = Menu.FIRST + 2;
    private static final int MENU_ITEM_SEND = Menu.FIRST + 3;
    private static final int MENU_ITEM_DUPLICATE = Menu.FIRST + 4;
    private static final int MENU_ITEM_DUPLICATE_FOLDER = Menu.FIRST + 5;
    private static final int MENU_ITEM_RENAME = Menu.FIRST + 6;
    private static final int MENU_ITEM_DELETE_FILE = Menu.FIRST + 7;
    private static final int MENU_ITEM_DELETE_FOLDER = Menu.FIRST + 8;
    private static final int MENU_ITEM_CUT_COPY = Menu.FIRST + 9;
    private static final int MENU_ITEM_FOLDER_ADD_NOMEDIA = Menu.FIRST + 10;
    private static final int MENU_ITEM_FOLDER_REMOVE_NOMEDIA = Menu.FIRST + 11;
    private static final int MENU_ITEM_RETHUMB = Menu.FIRST + 12;
    private static final int MENU_ITEM_SORT_BY_DATE = Menu.FIRST + 13;
    /**
     * Added to a file's context menu only while multi-select is on; it hands the pressed file and
     * the folder's files to MultiSelectHelper.selectRange.
     */
    private static final int MENU_ITEM_RANGE = Menu.FIRST + 15;

    /* ADDITIONAL HOLO MENU ITEMS */
    private static final int MENU_ITEM_MULTISELECT = Menu.FIRST + 19;
    /**
     * Options-menu ids for the normal mode; onPrepareOptionsMenu hides most of them while
     * multi-select is on.
     */
    private static final int MENU_ITEM_MANAGE_FOLDER = Menu.FIRST + 20;
    private static final int MENU_ITEM_CREATE_FOLDER = Menu.FIRST + 21;
    private static final int MENU_ITEM_FILTER = Menu.FIRST + 22;
    private static final int MENU_ITEM_INFO = Menu.FIRST + 23;
    private static final int MENU_ITEM_MEDIA_RESCAN = Menu.FIRST + 24;
    private static final int MENU_ITEM_EXIT = Menu.FIRST + 25;

    /* ADDITIONAL MULTI-SELECT HOLO MENU ITEMS */
    private static final int MENU_ITEM2_MANAGE_SELECTED = Menu.FIRST + 30;
    /**
     * Ids for the selection actions; updateMenu2 decides whether manage, copy and delete are
     * enabled from the current selection.
     */
    private static final int MENU_ITEM2_DELETE_SELECTED = Menu.FIRST + 31;
    private static final int MENU_ITEM2_COPY_SELECTED = Menu.FIRST + 32;
    private static final int MENU_ITEM2_SELECT_ALL = Menu.FIRST + 33;
    private static final int MENU_ITEM2_SELECT_NONE = Menu.FIRST + 34;
    private static final int MENU_ITEM2_SELECT_INVERSE = Menu.FIRST + 35;

    /**
     * Bundle key under which onSaveInstanceState stores the shown folder's path and onCreate reads
     * it back.
     */
    private static final String STORED_lastShownPath = "lastShownPath";

    /*
    * ID for dialogs
    */
    private static final int DIALOG_DELETE_FILE = 1;
    /**
     * The single-file variant names the one selected file in its message; the plural variant shows
     * only the count of selected files.
     */
    private static final int DIALOG_DELETE_FILES_SELECTED1 = 2;
    private static final int DIALOG_DELETE_FILES_SELECTED = 3;
    private static final int DIALOG_DELETE_FOLDER = 4;
    private static final int DIALOG_RENAME_FILE = 5;
    private static final int DIALOG_RENAME_FOLDER = 6;
    /**
     * The too-large ids are shown when the item to manage is bigger than the app's warn limit;
     * confirming goes on to manageCurrentSelected.
     */
    private static final int DIALOG_FILE_TO_LARGE = 7;
    private static final int DIALOG_FOLDER_TO_LARGE = 8;
    /**
     * Shown when app.insertAllowed() reports that no more items may be managed; the message
     * includes EncMan.MAX_ITEMS.
     */
    private static final int DIALOG_MAX_REACHED = 9;
    private static final int DIALOG_HOW_TO_USE_IT = 10;
    private static final int DIALOG_CREATE_FOLDER = 11;
    /**
     * Its message names the root of the shown folder's file system, or "/" when that is not known.
     */
    private static final int DIALOG_NO_WRITE_ACCESS = 12;
    private static final int DIALOG_CONFIRM_DUPLICATE_FOLDER = 13;
    /**
     * Text for this dialog comes from errorMessage, which showErrorBox sets just before asking for
     * it.
     */
    private static final int DIALOG_ERROR = 14;
    /**
     * Built by SAFHelper from currentTask; its listener starts the root picker under
     * REQUEST_SAF_ROOT.
     */
    private static final int DIALOG_SAF_ROOT_INFO = 15;

    /*
    * STATEs
    */
    private static final int STATE_SCANNING = 0;
    /**
     * STATE_SCANNING is set while a worker scans, and the options-menu, context-menu and
     * list-click handlers ignore input in that state; STATE_SELECT marks a shown list and
     * STATE_ERROR a failed scan.
     */
    private static final int STATE_SELECT = 1;
    private static final int STATE_ERROR = 2;

    /*
     * SD-Card content;
     */
    private List<FileInfo> list;

    /**
     * Application object, set in onCreate and cleared in onDestroy; showFolderWithNewContent does
     * nothing once it is null.
     */
    private EncMan app;
    /**
     * Text for DIALOG_ERROR; written by showErrorBox and read by openErrorBox when the dialog is
     * built.
     */
    private String errorMessage;

    private LayoutInflater layoutInflater;

    /**
     * The top text line shows the scan state, an error, or the root label; for a folder below the
     * root it is hidden and controlSplittedPath, one clickable TextView per path piece inside the
     * horizontal scroller, is shown instead.
     */
    private TextView controlTopInfo;
    private LinearLayout controlSplittedPath;
    private HorizontalScrollView controlSplittedPathScroller;

    /**
     * Font size the layouts were inflated for; onStart compares it with app.fontSize to detect a
     * changed setting.
     */
    private String currentFontSize;

    /**
     * Folders to return to on Back; historyPutNew skips a path equal to the top entry and
     * historyGetLast skips folders that no longer exist.
     */
    private Stack<FolderInfo> history;
    private FolderInfo currentShownFolderInfo;

    /**
     * First visible list row per folder path, written by storePosition before leaving a folder or
     * starting an action, and read by restorePosition after each refresh.
     */
    private HashMap<String, Integer> rememberedTopPositions;

    /**
     * Move-here and copy-here buttons; visible while currentCutCopy holds items and enableCutCopy
     * accepts the shown folder as target.
     */
    private ImageView moveHereButton, copyHereButton;

    /**
     * Item targeted by the last list click or context-menu action; dialogs, their confirm handlers
     * and worker threads read it after the click.
     */
    private FileInfo currentSelectFile;

    /**
     * The one tracked progress dialog; dismissProgressDialog closes and clears it.
     */
    private ProgressDialog progressDialog;

    /**
     * Handles to the options-menu items, set in onCreateOptionsMenu; onPrepareOptionsMenu,
     * updateMenu2, switchMultiSelect and sortByDate change them directly.
     */
    protected MenuItem menuMultiSelect;
    protected MenuItem menu2ManageSelected;
    protected MenuItem menu2CopySelected;
    protected MenuItem menu2DeleteSelected;
    protected MenuItem menu2SelectAll;
    protected MenuItem menu2SelectInverse;
    protected MenuItem menu2SelectNone;
    protected MenuItem menuManageFolder;
    protected MenuItem menuCreateFolder;
    protected MenuItem menuFilter;
    protected MenuItem menuInfo;
    protected MenuItem menuSort;
    protected MenuItem menuMediaRescan;
    protected MenuItem menuExit;

    /**
     * While true, clicks on files toggle their selection instead of opening them, and the options
     * menu swaps to the selection actions.
     */
    protected boolean multiSelectMode = false;
    /**
     * Holds the selected files across redraws; showFolderWithNewContent re-applies it to freshly
     * scanned entries.
     */
    protected MultiSelectHelper<FileInfo> multiSelectHelper = new MultiSelectHelper<>();
    /**
     * Outcome handed from a worker thread to its onFinished runnable; for duplicate and delete,
     * null means there is nothing to report.
     */
    protected ResultAndInfo<String> result;

    /**
     * Starts in scanning state, so menu and click handlers do nothing until the first scan has
     * been shown.
     */
    private int currentState = STATE_SCANNING;
    /**
     * Items picked for move or copy; it survives folder changes so the user can walk to the target
     * folder, and it is set to null after a successful move or copy.
     */
    private HashSet<FileInfo> currentCutCopy = new HashSet<>();
    /**
     * Set by onActivityResult and consumed by the next onResume, which then rescans instead of
     * reusing cached folder content.
     */
    private boolean forceRescan = false;
    /**
     * Chosen order for the list; while true showFolderWithNewContent sorts each shown folder by
     * date.
     */
    private boolean sortByDate = false;

    /**
     * Pending storage-access-framework task; set when plain I/O needs the framework, used to build
     * DIALOG_SAF_ROOT_INFO, and cleared after the picker's reply has been handed to it.
     */
    private SafTask currentTask = null;

    /************************************************
     ************************************************ *
     * Activity events
     */

    /**
     * Called, when first created (no state saved). Initialize the fixed part of
     * the screen, which needs to be initialized only once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The style is applied before super.onCreate so the theme is in place for the window and
        // views created afterwards.
        UiHelper.setStyle(this, true);
        super.onCreate(savedInstanceState);
        // A restored instance first checks for inactivity; when inactivityCheck has killed the
        // activity, setup stops here.
        if (savedInstanceState != null) {
            if (inactivityCheck())
                return;
        }
        // While the app unwinds back to its start screen, this activity closes itself instead of
        // building its views.
        if (UsageChecker.isOnTheWayBackToStart()) {
            Log.e("encmanlite.UI", "BrowseFileSystem.onCreate.isOnTheWayBackToStart");
            UsageChecker.killThisActivity(this);
            return;
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        forceRescan = false;
        currentState = STATE_SCANNING;
        app = (EncMan) getApplication();
        // Remembered so onStart can compare it with app.fontSize and restart the screen when the
        // font setting changed.
        currentFontSize = app.fontSize;

        // The layout variant depends on app.fontSize, so app has to be set before this call.
        setContentView(getMainLayout());

        // This local ListView shadows the field list of FileInfo entries; only the view is
        // registered for context menus here.
        ListView list = getListView();
        list.setOnCreateContextMenuListener(this);
        registerForContextMenu(list);

        layoutInflater = LayoutInflater.from(this);

        controlTopInfo = (TextView) this
                .findViewById(R.id.control_browse_top_info);
        controlSplittedPath = (LinearLayout) this
                .findViewById(R.id.control_browse_splitted_path);
        controlSplittedPathScroller = (HorizontalScrollView) this
                .findViewById(R.id.control_browse_splitted_path_scroller);

        ImageView browse_top_homeIcon = (ImageView) this.findViewById(R.id.browse_top_homeIcon);
        ImageView browse_up_leftIcon = (ImageView) this.findViewById(R.id.browse_up_leftIcon);
        TextView browse_up_leftText1 = (TextView) this.findViewById(R.id.browse_up_leftText1);
        moveHereButton = (ImageView) this.findViewById(R.id.browse_up_moveHere);
        copyHereButton = (ImageView) this.findViewById(R.id.browse_up_copyHere);
        // All header controls share onClick of this activity, which dispatches by view.
        browse_top_homeIcon.setOnClickListener(this);
        browse_up_leftIcon.setOnClickListener(this);
        browse_up_leftText1.setOnClickListener(this);
        moveHereButton.setOnClickListener(this);
        copyHereButton.setOnClickListener(this);

        history = new Stack<FolderInfo>();
        rememberedTopPositions = new HashMap<String, Integer>();

        initTitle2();

        // A restored instance reopens the path it saved; otherwise an intent extra may name the
        // folder to open. prepareFolderInfo ignores paths that are not readable directories, and
        // with currentShownFolderInfo left null the first scan starts at DiskScanner.getTopFolder.
        if (savedInstanceState != null) {
            String lastShownPath = savedInstanceState.getString(STORED_lastShownPath);
            if (lastShownPath != null) {
                prepareFolderInfo(lastShownPath);
            }
        } else {
            // If we have an intent, we open specified path
            Intent intent = this.getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(EncMan.EXTRA_OPEN_DIR_IN_BROWSER)) {
                String requestedPath = extras.getString(EncMan.EXTRA_OPEN_DIR_IN_BROWSER);
                prepareFolderInfo(requestedPath);
            }
        }

        UiHelper.setHomeButtonAsBack(this, true);

        UiHelper.tryToHideFromRecentApp(this);
    }

    /**
     * Prepare the Screen's standard options menu to be displayed. This is
     * called right before the menu is shown, every time it is shown.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu parameter is not read; visibility is set on the stored MenuItem fields, so
        // onCreateOptionsMenu has to have run first, and switchMultiSelect can call this with
        // null. menuSort and menuExit are left visible in both modes.
        if (multiSelectMode) {
            menuManageFolder.setVisible(false);
            menuCreateFolder.setVisible(false);
            menuFilter.setVisible(false);
            menuInfo.setVisible(false);
            menuMediaRescan.setVisible(false);
            /* item (menu2) */
            menu2ManageSelected.setVisible(true);
            menu2CopySelected.setVisible(true);
            menu2DeleteSelected.setVisible(true);
            menu2SelectAll.setVisible(true);
            menu2SelectNone.setVisible(true);
            menu2SelectInverse.setVisible(true);
        } else {
            menu2ManageSelected.setVisible(false);
            menu2CopySelected.setVisible(false);
            menu2DeleteSelected.setVisible(false);
            menu2SelectAll.setVisible(false);
            menu2SelectNone.setVisible(false);
            menu2SelectInverse.setVisible(false);
            menuManageFolder.setVisible(true);
            menuCreateFolder.setVisible(true);
            menuFilter.setVisible(true);
            menuInfo.setVisible(true);
            menuMediaRescan.setVisible(true);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (UsageChecker.isOnTheWayBackToStart()) {
            Log.e("encmanlite.UI", "BrowseFileSystem.onStart.isOnTheWayBackToStart");
            UsageChecker.killThisActivity(this);
            return;
        }
        // The adapter is made once and wraps the list field, which showFolderWithNewContent
        // refills in place; automatic change notification is off so the list redraws through
        // refreshView.
        BrowseFileSystemAdapter adapter = (BrowseFileSystemAdapter) getListAdapter();
        if (adapter == null) {
            list = new ArrayList<FileInfo>();
            adapter = new BrowseFileSystemAdapter(this, getListLayout(), list);
            adapter.setNotifyOnChange(false);
            setListAdapter(adapter);
        } else {
            // When the font size changed since the layouts were inflated, the screen finishes and
            // starts a new instance so every layout is inflated for the new size.
            boolean layoutChanged = checkForUpdatedListLayout(adapter);
            if (layoutChanged) {
                finish();
                Intent intent = new Intent();
                intent.setClass(this, BrowseFileSystem.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (UsageChecker.actionOnResume(this)) {
            UsageChecker.killThisActivity(this);
        } else {
            // Both buttons are hidden first; showFolderWithNewContent calls enableCutCopy, which
            // shows them again when items are still picked and the shown folder accepts them.
            moveHereButton.setVisibility(View.INVISIBLE);
            copyHereButton.setVisibility(View.INVISIBLE);
            // A pending rescan from onActivityResult takes precedence; otherwise
            // showFolderContent(false) reuses scanned content and scans only when none exists yet.
            if (forceRescan) {
                forceRescan = false;
                showFolderContent(true);
            } else if (app.onFirstUsage()) {
                showFolderContent(false);
                showDialog(DIALOG_HOW_TO_USE_IT);
            } else {
                showFolderContent(false);
            }
            app.putOnStack(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so onFinished callbacks that arrive after destruction return from
        // showFolderWithNewContent without touching the list.
        app = null;
    }

    @Override
    public void onBackPressed() {
        UsageChecker.action(this);
        // Back walks the folder history first, opening the popped folder without pushing it again
        // so the stack shrinks; with no history left the screen returns to its caller through
        // goHome.
        FolderInfo last = historyGetLast();
        if (last != null) {
            openFolder(last, false);
        } else {
            goHome();
        }
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path is kept; history, selection and the move or copy pick are not saved.
        if (currentShownFolderInfo != null) {
            outState.putString(STORED_lastShownPath, currentShownFolderInfo.getFilePath());
        }
    }

    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        // The recents thumbnail is drawn by UiHelper instead of a screenshot of the list.
        return UiHelper.onCreateThumbnailOverwrite(outBitmap, canvas, getResources());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Both branches add the same fourteen items with the same ids; HOLO adds action-bar
        // placement and holo icons. Selection actions start disabled until updateMenu2 sees a
        // selection, and each group's visibility follows multiSelectMode at creation time.
        if (UiHelper.HOLO) {

            menuMultiSelect = (menu.add(Menu.NONE, MENU_ITEM_MULTISELECT, Menu.NONE, R.string.menu_multiSelect)
                    .setIcon(R.drawable.ic_menu_multi_holo));
            UiHelper.showAsActionAlways(menuMultiSelect, false);

            /* HOLO menu items (menu2) */
            menu2ManageSelected = (menu.add(Menu.NONE, MENU_ITEM2_MANAGE_SELECTED, 1, R.string.menu2_manage)
                    .setIcon(R.drawable.ic_menu_encrypt_selected_holo));
            menu2ManageSelected.setEnabled(false);
            UiHelper.showAsActionIfRoom(menu2ManageSelected, false);
            menu2ManageSelected.setVisible(multiSelectMode);

            menu2CopySelected = (menu.add(Menu.NONE, MENU_ITEM2_COPY_SELECTED, 1, R.string.menu2_copy)
                    .setIcon(R.drawable.ic_menu_copy_selected_holo));
            menu2CopySelected.setEnabled(false);
            UiHelper.showAsActionIfRoom(menu2CopySelected, false);
            menu2CopySelected.setVisible(multiSelectMode);

            menu2DeleteSelected = (menu.add(Menu.NONE, MENU_ITEM2_DELETE_SELECTED, 1, R.string.menu2_delete)
                    .setIcon(R.drawable.ic_menu_delete_selected_holo));
            menu2DeleteSelected.setEnabled(false);
            UiHelper.showAsActionIfRoom(menu2DeleteSelected, false);
            menu2DeleteSelected.setVisible(multiSelectMode);

            menu2SelectAll = (menu.add(Menu.NONE, MENU_ITEM2_SELECT_ALL, 2, R.string.menu2_selectAll)
                    .setIcon(R.drawable.ic_menu_select_all_holo));
            UiHelper.showAsActionIfRoom(menu2SelectAll, false);
            menu2SelectAll.setVisible(multiSelectMode);

            menu2SelectInverse = (menu.add(Menu.NONE, MENU_ITEM2_SELECT_INVERSE, 3, R.string.menu2_selectInverse)
                    .setIcon(R.drawable.ic_menu_select_inverse_holo));
            UiHelper.showAsActionIfRoom(menu2SelectInverse, false);
            menu2SelectInverse.setVisible(multiSelectMode);

            menu2SelectNone = (menu.add(Menu.NONE, MENU_ITEM2_SELECT_NONE, 4, R.string.menu2_selectNone)
                    .setIcon(R.drawable.ic_menu_select_none_holo));
            UiHelper.showAsActionIfRoom(menu2SelectNone, false);
            menu2SelectNone.setVisible(multiSelectMode);

            menuManageFolder = (menu.add(Menu.NONE, MENU_ITEM_MANAGE_FOLDER, 1, R.string.menu_manage_folder)
                    .setIcon(R.drawable.ic_menu_manage_folder_holo));
            UiHelper.showAsActionIfRoom(menuManageFolder, false);
            menuManageFolder.setVisible(!multiSelectMode);

            menuCreateFolder = (menu.add(Menu.NONE, MENU_ITEM_CREATE_FOLDER, 2, R.string.menu_create_folder)
                    .setIcon(R.drawable.ic_menu_folder_holo));
            UiHelper.showAsActionIfRoom(menuCreateFolder, false);
            menuCreateFolder.setVisible(!multiSelectMode);

            menuFilter = (menu.add(Menu.NONE, MENU_ITEM_FILTER, 4, R.string.menu_filter)
                    .setIcon(R.drawable.ic_menu_filter));
            UiHelper.showAsActionNever(menuFilter, true);
            menuFilter.setVisible(!multiSelectMode);

            menuInfo = (menu.add(Menu.NONE, MENU_ITEM_INFO, 5, R.string.menu_sdinfo)
                    .setIcon(R.drawable.ic_menu_info));
            UiHelper.showAsActionNever(menuInfo, true);
            menuInfo.setVisible(!multiSelectMode);

            // menuSort gets no visibility toggle, so it shows in both modes; sortByDate flips its
            // title between the two orders.
            menuSort = (menu.add(Menu.NONE, MENU_ITEM_SORT_BY_DATE, 6, R.string.menu_sort_by_date)
                    .setIcon(R.drawable.ic_menu_filter));
            UiHelper.showAsActionNever(menuSort, true);

            menuMediaRescan = (menu.add(Menu.NONE, MENU_ITEM_MEDIA_RESCAN, 7, R.string.menu_media_rescan)
                    .setIcon(android.R.drawable.ic_menu_gallery));
            UiHelper.showAsActionNever(menuMediaRescan, true);
            menuMediaRescan.setVisible(!multiSelectMode);

            menuExit = (menu.add(Menu.NONE, MENU_ITEM_EXIT, 7, R.string.menu_exit)
                    .setIcon(R.drawable.ic_menu_exit_holo));
            UiHelper.showAsActionIfRoom(menuExit, false);
        } else {
            menuMultiSelect = (menu.add(Menu.NONE, MENU_ITEM_MULTISELECT, Menu.NONE, R.string.menu_multiSelect)
                    .setIcon(R.drawable.ic_menu_multi));

            /* Gingerbread menu items */
            menu2ManageSelected = (menu.add(Menu.NONE, MENU_ITEM2_MANAGE_SELECTED, 1, R.string.menu2_manage)
                    .setIcon(R.drawable.ic_menu_manage_selected));
            menu2ManageSelected.setEnabled(false);
            menu2ManageSelected.setVisible(multiSelectMode);

            menu2CopySelected = (menu.add(Menu.NONE, MENU_ITEM2_COPY_SELECTED, 1, R.string.menu2_copy)
                    .setIcon(R.drawable.ic_menu_copy_selected));
            menu2CopySelected.setEnabled(false);
            menu2CopySelected.setVisible(multiSelectMode);

            menu2DeleteSelected = (menu.add(Menu.NONE, MENU_ITEM2_DELETE_SELECTED, 1, R.string.menu2_delete)
                    .setIcon(R.drawable.ic_menu_delete_selected));
            menu2DeleteSelected.setEnabled(false);
            menu2DeleteSelected.setVisible(multiSelectMode);

            menu2SelectAll = (menu.add(Menu.NONE, MENU_ITEM2_SELECT_ALL, 2, R.string.menu2_selectAll)
                    .setIcon(R.drawable.ic_menu_select_all));
            menu2SelectAll.setVisible(multiSelectMode);

            menu2SelectInverse = (menu.add(Menu.NONE, MENU_ITEM2_SELECT_INVERSE, 3, R.string.menu2_selectInverse)
                    .setIcon(R.drawable.ic_menu_select_inverse));
            menu2SelectInverse.setVisible(multiSelectMode);

            menu2SelectNone = (menu.add(Menu.NONE, MENU_ITEM2_SELECT_NONE, 4, R.string.menu2_selectNone)
                    .setIcon(R.drawable.ic_menu_select_none));
            menu2SelectNone.setVisible(multiSelectMode);

            menuManageFolder = (menu.add(Menu.NONE, MENU_ITEM_MANAGE_FOLDER, 1, R.string.menu_manage_folder)
                    .setIcon(R.drawable.ic_menu_manage_folder));
            menuManageFolder.setVisible(!multiSelectMode);

            menuCreateFolder = (menu.add(Menu.NONE, MENU_ITEM_CREATE_FOLDER, 2, R.string.menu_create_folder)
                    .setIcon(R.drawable.ic_menu_folder));
            menuCreateFolder.setVisible(!multiSelectMode);

            menuFilter = (menu.add(Menu.NONE, MENU_ITEM_FILTER, 3, R.string.menu_filter)
                    .setIcon(R.drawable.ic_menu_filter));
            menuFilter.setVisible(!multiSelectMode);

            menuInfo = (menu.add(Menu.NONE, MENU_ITEM_INFO, 4, R.string.menu_sdinfo)
                    .setIcon(R.drawable.ic_menu_info));
            menuInfo.setVisible(!multiSelectMode);

            menuSort = (menu.add(Menu.NONE, MENU_ITEM_SORT_BY_DATE, 5, R.string.menu_sort_by_date)
                    .setIcon(R.drawable.ic_menu_filter));

            menuMediaRescan = (menu.add(Menu.NONE, MENU_ITEM_MEDIA_RESCAN, 6, R.string.menu_media_rescan)
                    .setIcon(android.R.drawable.ic_menu_gallery));
            menuMediaRescan.setVisible(!multiSelectMode);

            menuExit = (menu.add(Menu.NONE, MENU_ITEM_EXIT, 6, R.string.menu_exit)
                    .setIcon(R.drawable.ic_menu_exit));
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Only list rows get a custom menu; other views, or a row whose data cannot be found, fall
        // through to the default handling at the end.
        if (v.equals(this.getListView())) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (info.id >= 0) {
                // The row id is used as an index into the list field that backs the adapter.
                FileInfo itemData = list.get((int) info.id);
                if (itemData != null) {
                    // canBeManaged decides whether manage, duplicate, rename and delete entries
                    // are enabled; disabled entries stay visible.
                    boolean canBeManaged = itemData.isCanBeManaged();
                    String menuTitle;
                    if (itemData.isFolder()) {
                        menuTitle = String.format(this.getString(R.string.title_context_folder), itemData.getFileName());
                    } else {
                        menuTitle = String.format(this.getString(R.string.title_context_file), itemData.getFileName());
                    }
                    menu.setHeaderTitle(menuTitle);
                    if (!itemData.isFolder()) {
                        if (multiSelectMode) {
                            menu.add(Menu.NONE, MENU_ITEM_RANGE, 0, R.string.menu_selectRange);
                        }
                        menu.add(Menu.NONE, MENU_ITEM_OPEN, 1, R.string.menu_open);
                    }
                    menu.add(Menu.NONE, MENU_ITEM_DETAILS, 2, R.string.menu_details);
                    MenuItem m = menu.add(Menu.NONE, MENU_ITEM_MANAGE, 3, R.string.menu_manage);
                    if (itemData.isFolder()) {
                        // For a folder the app's item cap is checked against the folder's file
                        // count; a file uses the no-argument check and is also refused when
                        // already managed.
                        if (!canBeManaged || !app.insertAllowed(((FolderInfo) itemData).getNumberOfFiles())) {
                            m.setEnabled(false);
                        }
                    } else {
                        // Cannot encrypt already encrypted files
                        if (itemData.isManaged() || !canBeManaged || !app.insertAllowed()) {
                            m.setEnabled(false);
                        }
                    }
                    if (!itemData.isFolder()) {
                        menu.add(Menu.NONE, MENU_ITEM_SEND, 4, R.string.menu_send);
                        menu.add(Menu.NONE, MENU_ITEM_DUPLICATE, 5, R.string.menu_duplicate)
                                .setEnabled(canBeManaged);
                    } else {
                        menu.add(Menu.NONE, MENU_ITEM_DUPLICATE_FOLDER, 5, R.string.menu_duplicate)
                                .setEnabled(canBeManaged);
                    }
                    m = menu.add(Menu.NONE, MENU_ITEM_RENAME, 6, R.string.menu_rename);
                    m.setEnabled(canBeManaged);
                    // A delete entry is added for files the FileInfo reports as deletable; the
                    // move-copy entry is labelled copy alone when the item cannot be deleted,
                    // since moving removes the source.
                    if (!itemData.isFolder()) {
                        if (itemData.isCanBeDeleted()) {
                            m = menu.add(Menu.NONE, MENU_ITEM_DELETE_FILE, 7, R.string.menu_delete);
                        }
                        m.setEnabled(canBeManaged);
                        if (itemData.isCanBeDeleted()) {
                            menu.add(Menu.NONE, MENU_ITEM_CUT_COPY, 8, R.string.menu_move_copy);
                        } else {
                            menu.add(Menu.NONE, MENU_ITEM_CUT_COPY, 8, R.string.menu_copy);
                        }

                        // Rethumb is offered for media files outside a .nomedia directory.
                        if (itemData.isMedia() && !itemData.isInNoMediaDir()) {
                            menu.add(Menu.NONE, MENU_ITEM_RETHUMB, 9, R.string.menu_media_rethumb);
                        }
                    } else {
                        FolderInfo folderInfo = (FolderInfo) itemData;
                        // Both labels map to the same delete id; the plain label is used for a
                        // deletable folder with no child nodes, the with-content label otherwise.
                        if (folderInfo.isCanBeDeleted() && folderInfo.getNumberOfChildNodes() == 0) {
                            menu.add(Menu.NONE, MENU_ITEM_DELETE_FOLDER, 7, R.string.menu_delete).setEnabled(canBeManaged);
                        } else {
                            menu.add(Menu.NONE, MENU_ITEM_DELETE_FOLDER, 7, R.string.menu_delete_with_content).setEnabled(canBeManaged);
                        }
                        if (folderInfo.isCanBeDeleted()) {
                            menu.add(Menu.NONE, MENU_ITEM_CUT_COPY, 8, R.string.menu_move_copy);
                        } else {
                            menu.add(Menu.NONE, MENU_ITEM_CUT_COPY, 8, R.string.menu_copy);
                        }
                        // .nomedia entries appear where the folder reports needing one and can be
                        // deleted; add or remove is chosen by whether the file already exists.
                        if (folderInfo.needsNoMediaFile() &&
                                folderInfo.isCanBeDeleted()) {
                            if (folderInfo.hasNoMediaFile()) {
                                menu.add(Menu.NONE, MENU_ITEM_FOLDER_REMOVE_NOMEDIA, 9, R.string.menu_folder_remove_nomedia);
                            } else {
                                menu.add(Menu.NONE, MENU_ITEM_FOLDER_ADD_NOMEDIA, 9, R.string.menu_folder_add_nomedia);
                            }
                        }
                    }
                    // Returning here keeps the default handler from adding its own entries.
                    return;
                }
            }
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Handle option selection from main menu. For general operations.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Menu actions are ignored during a scan, since the shown folder and list may be replaced
        // when it ends.
        if (currentState == STATE_SCANNING)
            return false;

        UsageChecker.action(this);
        // At the cap, the folder and the selection are held back as the context menu's Encrypt is.
        if ((item.getItemId() == MENU_ITEM_MANAGE_FOLDER || item.getItemId() == MENU_ITEM2_MANAGE_SELECTED) && !app.insertAllowed()) {
            showDialog(DIALOG_MAX_REACHED);
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                goHome();
                break;
            case MENU_ITEM_CREATE_FOLDER:
                showDialog(DIALOG_CREATE_FOLDER);
                break;
            case MENU_ITEM_MEDIA_RESCAN:
                mediaRescan();
                break;
            case MENU_ITEM_FILTER: {
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setClass(this, FilterList.class);
                this.startActivityForResult(intent, START_FOR_RESULT_FILTER);
                break;
            }
            case MENU_ITEM_INFO: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(this, SdInfoWindow.class);
                this.startActivity(intent);
                break;
            }
            case MENU_ITEM_EXIT:
                app.exit(this);
                break;
            case MENU_ITEM_MANAGE_FOLDER:
                manageCurrentFolder();
                break;
            case MENU_ITEM_MULTISELECT:
                switchMultiSelect();
                break;
            case MENU_ITEM2_MANAGE_SELECTED:
                manageSelectedFiles();
                break;
            case MENU_ITEM2_COPY_SELECTED:
                cutCopySelectedFiles();
                break;
            case MENU_ITEM2_DELETE_SELECTED:
                // Deleting the selection needs write access to the shown folder; the dialog
                // variant depends on whether one or several files are selected.
                if (!currentShownFolderInfo.isCanBeManaged()) {
                    showDialog(DIALOG_NO_WRITE_ACCESS);
                } else if (multiSelectHelper != null) {
                    if (multiSelectHelper.size() == 1) {
                        showDialog(DIALOG_DELETE_FILES_SELECTED1);
                    } else {
                        showDialog(DIALOG_DELETE_FILES_SELECTED);
                    }
                }
                break;
            case MENU_ITEM2_SELECT_ALL:
                selectAll();
                break;
            case MENU_ITEM2_SELECT_NONE:
                selectNone();
                break;
            case MENU_ITEM2_SELECT_INVERSE:
                selectInverse();
                break;
            case MENU_ITEM_SORT_BY_DATE:
                sortByDate();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return (handled);
    }

    /**
     * Allows to create special dialogs
     *
     * @param id Dialog ID
     * @return Dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // showDialog calls this the first time an id is shown; the activity keeps the built dialog
        // until removeDialog, which is why confirmation, rename and error dialogs remove
        // themselves after use. A null return means no dialog, as when currentSelectFile is unset
        // or getDialogBundle fails.
        switch (id) {
            case DIALOG_DELETE_FILE:
            case DIALOG_DELETE_FOLDER:
                if (currentSelectFile != null) {
                    dialog = confirmDialog(id);
                }
                break;
            case DIALOG_DELETE_FILES_SELECTED1:
            case DIALOG_DELETE_FILES_SELECTED:
                if (multiSelectHelper != null) {
                    if (multiSelectHelper.size() != 0) {
                        dialog = confirmDialog(id);
                    }
                }
                break;
            case DIALOG_RENAME_FILE:
            case DIALOG_RENAME_FOLDER:
                if (currentSelectFile != null) {
                    dialog = openEditorForRename(id);
                }
                break;
            case DIALOG_CREATE_FOLDER:
                dialog = openEditorForCreateFolder();
                break;
            case DIALOG_FILE_TO_LARGE:
            case DIALOG_FOLDER_TO_LARGE:
            case DIALOG_CONFIRM_DUPLICATE_FOLDER:
                if (currentSelectFile != null) {
                    dialog = confirmDialog(id);
                }
                break;
            case DIALOG_HOW_TO_USE_IT:
                dialog = openMessageBox(getResources().getString(R.string.alert_how_to_use_it));
                break;
            case DIALOG_MAX_REACHED:
                // This dialog appears after app.insertAllowed() turned false.
                String msg = String.format(getResources().getString(R.string.alert_max_items_reached), EncMan.MAX_ITEMS);
                dialog = openMessageBox(msg);
                break;
            case DIALOG_NO_WRITE_ACCESS:
                // Falls back to "/" when no folder or file-system info is available.
                String root = "/";
                if (currentShownFolderInfo != null) {
                    FileSystemInfo fs = currentShownFolderInfo.getBase();
                    if (fs != null) {
                        root = fs.getRoot();
                    }
                }
                msg = String.format(getResources().getString(R.string.alert_no_write_access), root);
                dialog = openMessageBox(msg);
                break;
            case DIALOG_ERROR:
                dialog = openErrorBox();
                break;
            case DIALOG_SAF_ROOT_INFO:
                // The listener starts the system picker under REQUEST_SAF_ROOT; onActivityResult
                // then hands the answer to currentTask.
                dialog = SAFHelper.getInfoDialog(this, currentTask, new SAFHelper.OnStartSelectSDCardRootListener() {
                    @Override
                    public void onStartSelectSDCardRoot(Intent selectRootIntent) {
                        startActivityForResult(selectRootIntent, REQUEST_SAF_ROOT);
                    }
                });
                break;
        }
        return dialog;
    }

    /************************************************
     ************************************************ *
     * Selection Events
     */

    /**
     * Handle clicks onto list items.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        UsageChecker.action(this);
        // The clicked item is stored even while scanning, but acted on only when the state allows.
        currentSelectFile = getSelectedFile(position);
        if (currentSelectFile != null && currentState != STATE_SCANNING) {
            // Folders open and push history in both modes; files toggle selection in multi-select
            // mode and open a viewer otherwise.
            if (currentSelectFile.isFolder()) {
                openFolder((FolderInfo) currentSelectFile, true);
            } else {
                if (multiSelectMode) {
                    if (currentSelectFile.isSelected()) {
                        deselectItem();
                    } else {
                        selectItem();
                    }
                } else {
                    openViewer(currentSelectFile);
                }
            }
        }
    }

    /**
     * Handle clicks onto buttons.
     */
    @Override
    public void onClick(View v) {
        UsageChecker.action(this);
        // The move and copy buttons act only while visible; other header clicks are dispatched by
        // view id below.
        if (currentCutCopy != null && v.getVisibility() == View.VISIBLE) {
            if (v == moveHereButton) {
                moveHere();
                return;
            } else if (v == copyHereButton) {
                copyHere();
                return;
            }
        }
        switch (v.getId()) {
            case R.id.browse_top_homeIcon:
                goHome();
                break;
            case R.id.browse_up_leftIcon:
            case R.id.browse_up_leftText1:
                openParentFolder();
                break;
        }
    }

    /**
     * Handle list item context menu selections.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        UsageChecker.action(this);

        if (currentState == STATE_SCANNING) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Casts the incoming data object into the type for AdapterView
            // objects.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            // If the menu object can't be cast, logs an error.
            Log.e("encmanlite.UI", "onContextItemSelected: bad menuInfo", e);
            return false;
        }
        // currentSelectFile is refreshed from the row the menu was opened on, so every branch
        // below and any dialog it opens act on that row.
        if (info == null || (currentSelectFile = getSelectedFile(info.position)) == null) {
            Log.e("encmanlite.UI", "getSelectedFile returned null for position " + (info == null ? -1 : info.position));
            return false;
        }
        switch (item.getItemId()) {
            case MENU_ITEM_OPEN:
                openViewer(currentSelectFile);
                return true;
            case MENU_ITEM_DETAILS:
                openDetails(currentSelectFile);
                return true;
            case MENU_ITEM_MANAGE:
                if (!currentSelectFile.isCanBeManaged()) {
                    showDialog(DIALOG_NO_WRITE_ACCESS);
                } else if (currentSelectFile.getByteSize() > app.warnLimitInKb * 1024) {
                    if (currentSelectFile.isFolder()) {
                        showDialog(DIALOG_FOLDER_TO_LARGE);
                    } else {
                        showDialog(DIALOG_FILE_TO_LARGE);
                    }
                } else {
                    manageCurrentSelected();
                }
                return true;
            case MENU_ITEM_SEND:
                send();
                return true;
            case MENU_ITEM_DUPLICATE:
                if (!currentSelectFile.isCanBeManaged()) {
                    showDialog(DIALOG_NO_WRITE_ACCESS);
                } else {
                    duplicateFile();
                }
                return true;
            case MENU_ITEM_DUPLICATE_FOLDER:
                if (!currentSelectFile.isCanBeManaged()) {
                    showDialog(DIALOG_NO_WRITE_ACCESS);
                } else {
                    showDialog(DIALOG_CONFIRM_DUPLICATE_FOLDER);
                }
                return true;
            case MENU_ITEM_RENAME:
                if (!currentSelectFile.isCanBeManaged()) {
                    showDialog(DIALOG_NO_WRITE_ACCESS);
                } else {
                    showDialog(currentSelectFile.isFolder() ? DIALOG_RENAME_FOLDER : DIALOG_RENAME_FILE);
                }
                return true;
            case MENU_ITEM_CUT_COPY:
                cutCopyFile();
                return true;
            case MENU_ITEM_DELETE_FILE:
                if (!currentSelectFile.isCanBeManaged()) {
                    showDialog(DIALOG_NO_WRITE_ACCESS);
                } else {
                    showDialog(DIALOG_DELETE_FILE);
                }
                return true;
            case MENU_ITEM_DELETE_FOLDER:
                if (!currentSelectFile.isCanBeManaged()) {
                    showDialog(DIALOG_NO_WRITE_ACCESS);
                } else {
                    showDialog(DIALOG_DELETE_FOLDER);
                }
                return true;
            case MENU_ITEM_FOLDER_ADD_NOMEDIA:
                // .nomedia changes run on the UI thread, report by toast and then rescan so the
                // list shows the new state.
                Toast.makeText(this, ((FolderInfo) currentSelectFile).createNoMediaFile()
                        ? R.string.alert_nomedia_add_ok : R.string.alert_nomedia_add_error, Toast.LENGTH_LONG).show();
                showFolderContent(true);
                return true;
            case MENU_ITEM_FOLDER_REMOVE_NOMEDIA:
                Toast.makeText(this, ((FolderInfo) currentSelectFile).removeNoMediaFile()
                        ? R.string.alert_nomedia_remove_ok : R.string.alert_nomedia_remove_error, Toast.LENGTH_LONG).show();
                showFolderContent(true);
                return true;
            case MENU_ITEM_RETHUMB:
                reThumb();
                return true;
            case MENU_ITEM_RANGE:
                selectRange();
                return true;
        }
        return false;
    }

    /************************************************
     ************************************************ *
     * Implementation
     */

    /**
     * Handle ActivityResults: FilterList, ManageNewFile
     *
     * @param requestCode My costumized request code
     * @param resultCode  Predefined result code.
     * @param data        Additional data from child activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The platform delivers this before onResume, which consumes forceRescan and performs the
        // rescan.
        if (requestCode == START_FOR_RESULT_NEW_MANAGE) {
            if (data != null && data.getBooleanExtra(INTENT_RESULT, true)) {
                // True, if we had not been cancelled
                forceRescan = true; // true, if a file has been managed
                // After a successful manage the cap may now be reached, so the user is told at
                // once.
                if (!app.insertAllowed()) {
                    showDialog(DIALOG_MAX_REACHED);
                }
            }
        } else if (requestCode == START_FOR_RESULT_FILTER) {
            app.resetDiskMatch();
            forceRescan = true;
        } else if (requestCode == REQUEST_SAF_ROOT && currentTask != null) {
            if (!TextUtil.isEmpty(currentTask.getDescription())) {
                progressDialog = ProgressDialog.show(this, getResources().getString(R.string.alert_progress_wait),
                        currentTask.getDescription(), true /* indeterminate */);
                final Handler handler = new Handler();
                @SuppressLint("HandlerLeak")  // done inside handler
                final Runnable onFinished = new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        currentTask = null;
                        showFolderContent(true);
                    }
                };
                final BrowseFileSystem system = this;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            currentTask.onPickerResult(system, resultCode, data);
                        } finally {
                            // Posted from finally so the progress dialog closes and the list
                            // refreshes even if the task throws.
                            handler.post(onFinished);
                        }
                    }
                });
                t.start();
            } else {
                currentTask.onPickerResult(this, resultCode, data);
                currentTask = null;
                showFolderContent(true);
            }
        }
    }

    /**
     * Get layout presets
     */
    @SuppressWarnings("UnusedDeclaration")
    protected int getMainLayout() {
        // Any font size other than "large", including null, selects the medium layout; the same
        // rule holds for the list and path-piece layouts below.
        return ("large".equals(app.fontSize)) ? R.layout.browse_main_large : R.layout.browse_main_medium;
    }

    protected int getListLayout() {
        return ("large".equals(app.fontSize)) ? R.layout.browse_filesystem_large : R.layout.browse_filesystem_medium;
    }

    protected int getPartLayout() {
        return "large".equals(app.fontSize) ? R.layout.inc_browse_path_part_large : R.layout.inc_browse_path_part_medium;
    }

    protected boolean checkForUpdatedListLayout(BrowseFileSystemAdapter adapter) {
        boolean changed = false;
        // A null remembered size counts as a change. The adapter's row layout is switched before
        // true is returned; onStart then restarts the screen.
        if (currentFontSize == null || !app.fontSize.equals(currentFontSize)) {
            currentFontSize = app.fontSize;
            adapter.setLayout(getListLayout());
            changed = true;
        }
        return changed;
    }

    /************************************************ *
     * Multi-Select (HOLO) and related menu items
     */

    protected void switchMultiSelect() {
        // Leaving multi-select clears the selection; entering keeps whatever the helper holds. The
        // title and menu visibility are then updated for the new mode.
        if (multiSelectMode) {
            if (UiHelper.HOLO) {
                menuMultiSelect.setIcon(R.drawable.ic_menu_multi_holo);
            } else {
                menuMultiSelect.setIcon(R.drawable.ic_menu_multi);
            }
            menuMultiSelect.setTitle(R.string.menu_multiSelect);
            multiSelectMode = false;
            clearSelection();
        } else {
            if (UiHelper.HOLO) {
                menuMultiSelect.setIcon(R.drawable.ic_menu_single_holo);
            } else {
                menuMultiSelect.setIcon(R.drawable.ic_menu_single);
            }
            menuMultiSelect.setTitle(R.string.menu_singleSelect);
            multiSelectMode = true;

        }
        setDynamicTitle();
        // Called with null because onPrepareOptionsMenu works only on the stored MenuItem fields.
        onPrepareOptionsMenu(null);
    }

    protected void selectItem() {
        // Folders cannot be selected; the redraw also updates the title count and the enabled
        // state of the selection actions.
        if (!currentSelectFile.isFolder()) {
            multiSelectHelper.addSelection(currentSelectFile);
            refreshView();
        }
    }

    protected void deselectItem() {
        if (!currentSelectFile.isFolder()) {
            multiSelectHelper.removeSelection(currentSelectFile);
            refreshView();
        }
    }

    protected void clearSelection() {
        multiSelectHelper.clearSelection();
        refreshView();
    }

    protected void selectAll() {
        // The helper is given only the files of the shown folder, so folders are left out of
        // select all, none and inverse.
        multiSelectHelper.selectAll(currentShownFolderInfo.getFilesOnly());
        refreshView();
    }

    protected void selectNone() {
        multiSelectHelper.selectNone(currentShownFolderInfo.getFilesOnly());
        refreshView();
    }

    protected void selectInverse() {
        multiSelectHelper.selectInverse(currentShownFolderInfo.getFilesOnly());
        refreshView();
    }

    /**
     * Select a range of the shown files based on the current selected file (currentSelectFile).
     */
    protected void selectRange() {
        // The helper receives the folder's files and the pressed file, and marks the span it
        // computes from them.
        multiSelectHelper.selectRange(currentShownFolderInfo.getFilesOnly(), currentSelectFile);
        refreshView();
    }

    protected void updateMenu2() {
        // Skipped until the options menu exists. Example: three selected files that are all
        // managed enable copy and delete but leave manage disabled; one unmanaged file among them
        // enables manage as well.
        if (menu2ManageSelected != null) {
            // Select selected is disabled, if no file is selected
            boolean ok = multiSelectHelper.size() > 0;
            if (ok) {
                // "manage selected" is only enabled, if at least one
                // selected file is not yet managed
                boolean anyUnmanaged = false;
                for (FileInfo fileInfo : multiSelectHelper.getSelectedFiles()) {
                    if (!fileInfo.isManaged()) {
                        anyUnmanaged = true;
                        break;
                    }
                }
                menu2ManageSelected.setEnabled(anyUnmanaged);
            } else {
                menu2ManageSelected.setEnabled(false);
            }
            menu2CopySelected.setEnabled(ok);
            menu2DeleteSelected.setEnabled(ok);
        }
    }

    /************************************************ *
     * Individual menu items (main menu) implementation
     */

    protected void goHome() {
        //return to main window
        Intent retIntent = new Intent();
        // The caller receives the shown path under INTENT_LAST_FOLDER; none while the first scan
        // has not set a folder yet.
        if (currentShownFolderInfo != null) {
            retIntent.putExtra(INTENT_LAST_FOLDER, currentShownFolderInfo.getFilePath());
        }
        // The caller gets RESULT_OK whether or not a path was attached.
        this.setResult(RESULT_OK, retIntent);
        this.finish();
    }

    /**
     * Open the parent folder of the current folder.
     */
    protected void openParentFolder() {
        // null at the top of the tree or before the first scan set a folder, and then nothing
        // happens.
        FolderInfo parent = currentShownFolderInfo == null ? null : currentShownFolderInfo.getParent(true);
        if (parent != null) {
            storePosition();
            historyPutNew(currentShownFolderInfo);
            currentShownFolderInfo = parent;
            showFolderContent(true);
        }
    }

    /**
     * Open a folder and optionally put the current folder onto the history stack.
     */
    protected void openFolder(FolderInfo folder, boolean updateHistory) {
        // The scroll position of the folder being left is stored under its path before the switch,
        // so coming back restores it. Back passes false so the popped folder is not pushed again.
        storePosition();
        if (updateHistory) {
            historyPutNew(currentShownFolderInfo);
        }
        currentShownFolderInfo = folder;
        showFolderContent(true);
    }

    protected void manageCurrentSelected() {
        manageSingleItem(currentSelectFile);
    }

    private void manageSingleItem(FileInfo fileInfo) {
        // Folders go to ManageNewFolder, files to ManageNewFileSimple or ManageNewFile depending
        // on app.useFolderView; the reply comes back under START_FOR_RESULT_NEW_MANAGE and
        // triggers a rescan.
        if (!fileInfo.isCanBeManaged()) {
            showDialog(DIALOG_NO_WRITE_ACCESS);
        } else {
            storePosition();
            Intent intent = new Intent();
            // Get target based on
            // selected file OR
            // folder. In both cases we
            // provide a file info!
            if (fileInfo.isFolder()) {
                intent.setClass(this, ManageNewFolder.class);
            } else if (app.useFolderView) {
                intent.setClass(this, ManageNewFileSimple.class);
            } else {
                intent.setClass(this, ManageNewFile.class);
            }
            intent.putExtra(EncMan.EXTRA_SELECT_FILE, fileInfo);
            startActivityForResult(intent, START_FOR_RESULT_NEW_MANAGE);
        }
    }

    /**
     * Manage the selected files of the current folder (multi select).
     */
    protected void manageSelectedFiles() {
        // A single selection takes the single-item path with its own write check; several files go
        // to ManageNewFiles together with the shown folder, provided that folder can be managed.
        if (multiSelectHelper.size() == 1) {
            manageSingleItem(multiSelectHelper.getFirst());
        } else {
            storePosition();
            if (currentShownFolderInfo.isCanBeManaged()) {
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setClass(this, ManageNewFiles.class);
                intent.putExtra(EncMan.EXTRA_SELECT_FILE, currentShownFolderInfo);
                intent.putExtra(EncMan.EXTRA_SELECT_MULTI_FILES, multiSelectHelper.getSelectedFiles());
                startActivityForResult(intent, START_FOR_RESULT_NEW_MANAGE);
            } else {
                showDialog(DIALOG_NO_WRITE_ACCESS);
            }
        }
    }

    /**
     * Manage the current folder.
     */
    protected void manageCurrentFolder() {
        // The whole shown folder goes to ManageNewFolder; without write access the no-write dialog
        // appears instead.
        storePosition();
        if (currentShownFolderInfo.isCanBeManaged()) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setClass(this, ManageNewFolder.class);
            intent.putExtra(EncMan.EXTRA_SELECT_FILE, currentShownFolderInfo);
            startActivityForResult(intent, START_FOR_RESULT_NEW_MANAGE);
        } else {
            showDialog(DIALOG_NO_WRITE_ACCESS);
        }
    }

    /************************************************ *
     * Implementation of general functions.
     */

    /**
     * Open a single file in a choosen viewer app.
     */
    protected void openViewer(FileInfo fileInfo) {
        // The scroll position is stored first so the list returns to the same rows after the
        // viewer closes.
        storePosition();
        UiHelper.openViewer(this, fileInfo.getFilePath(), fileInfo.getMimeType());
    }

    /**
     * Open the details activity of a file or folder.
     */
    protected void openDetails(FileInfo fileInfo) {
        storePosition();
        Intent intent = new Intent();
        // Folders and files open different detail screens, each given the FileInfo under
        // EXTRA_SELECT_FILE.
        if (fileInfo.isFolder()) {
            intent.setClass(this, SelectFolderDetails.class);
        } else {
            intent.setClass(this, SelectFileDetails.class);
        }
        intent.putExtra(EncMan.EXTRA_SELECT_FILE, fileInfo);
        this.startActivity(intent);
    }

    protected void send() {
        // Sends the context-menu file with its mime type through UiHelper.
        UiHelper.send(this, currentSelectFile.getFilePath(), currentSelectFile.getMimeType());
    }

    @SuppressLint("HandlerLeak")
    protected void rename(final String sourcePath, final String newName) {
        // The target sits beside the source: renaming /sdcard/a/x.jpg to y.jpg gives
        // /sdcard/a/y.jpg. Its base-stripped form is checked against already managed entries
        // first, and a match stops the rename with a toast before any thread starts.
        String newPath = FileIoHandling.getDirName(sourcePath) + "/" + newName;
        String checkPath = FileIoHandling.stripBase(newPath, false);
        if (app.isAlreadyManaged(checkPath)) {
            Toast.makeText(this, String.format(getResources().getString(R.string.alert_dialog_file_rename_already_managed), checkPath), Toast.LENGTH_LONG).show();
            return;
        }
        final BrowseFileSystem system = this;
        final Handler handler = new Handler();
        // Runs on the UI thread after the worker; name conflicts get their own messages, other
        // failures the generic user text, and the list is redrawn in every case.
        final Runnable onFinished = new Runnable() {
            @Override
            public void run() {
                if (result != null && !result.isOK()) {
                    if (result.getErrorCode() == FileIoHandling.ERR_FILE_RENAME_FAILED_EXISTS) {
                        Toast.makeText(system, String.format(getResources().getString(R.string.alert_dialog_file_rename_exists), newName),
                                Toast.LENGTH_LONG).show();
                    } else if (result.getErrorCode() == FileIoHandling.ERR_FOLDER_RENAME_FAILED_EXISTS) {
                        Toast.makeText(system, String.format(getResources().getString(R.string.alert_dialog_folder_rename_exists), newName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(system, result.getErrorTextForUser(getResources()), Toast.LENGTH_LONG).show();
                    }
                }
                showFolderWithNewContent();
            }
        };
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // The worker renames, falls back to a SafTask when plain I/O needs the
                    // framework, updates the media store and rescans the shown folder before
                    // posting onFinished.
                    result = FileIoHandling.rename(sourcePath, newPath, false);
                    // 27: the operation needs the storage access framework
                    if (result.getErrorCode() == FileIoHandling.ERR_NEED_SAF) {
                        ResultAndInfo<SafTask> taskResult = SafTask.rename(
                                system, new FileInfo(new File(sourcePath)), newName);
                        currentTask = taskResult.getValue();
                        if (currentTask != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    system.showDialog(DIALOG_SAF_ROOT_INFO);
                                }
                            });
                        }
                        // result now carries the task's outcome, so onFinished reports that.
                        result = new ResultAndInfo<String>(taskResult);
                    }
                    // For media outside .nomedia folders, the new path is announced when it is
                    // still media and the old entry is removed; currentSelectFile still describes
                    // the source here.
                    if (result.isOK() && currentSelectFile.isMedia() && !currentSelectFile.isInNoMediaDir()) {
                        FileInfo newFile = new FileInfo(new File(newPath));
                        if (newFile.isMedia() && !newFile.isInNoMediaDir()) {
                            ImageHelper.onMediaAdded(system, newPath);
                        }
                        ImageHelper.onMediaRemoved(system, currentSelectFile);
                    }
                    DiskScanner.scanFolder(currentShownFolderInfo);
                } finally {
                    handler.post(onFinished);
                }
            }
        };
        t.start();
    }

    protected void duplicateFile() {
        storePosition();
        // The same text serves the progress dialog and, if needed, the SafTask.
        final String msg = getString(R.string.alert_progress_duplicate_file, currentSelectFile.getFileName());
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.alert_progress_wait),
                msg, true /* indeterminate */);
        final Handler handler = new Handler();
        final BrowseFileSystem system = this;
        final Runnable onFinished = new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                if (result != null) {
                    Toast.makeText(system, result.getErrorTextForUser(getResources()), Toast.LENGTH_LONG).show();
                }
                showFolderWithNewContent();
            }
        };
        // Cleared before the thread starts, so onFinished shows a toast only for a failure
        // recorded by the worker; a source that no longer exists leaves it null and just
        // refreshes.
        result = null;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    if (currentSelectFile.exists()) {
                        String sourcePath = currentSelectFile.getFilePath();
                        // buildCopyPath supplies the duplicate's name beside the source.
                        File targetFile = FileIoHandling.buildCopyPath(currentSelectFile.getFile());
                        FileInfo targetFileInfo = new FileInfo(targetFile);
                        final String targetPath = targetFile.getAbsolutePath();
                        result = FileIoHandling.copy(sourcePath, targetPath);
                        // The framework fallback is tried for a failed copy on a Lollipop external
                        // SD card.
                        if (!result.isOK() && currentSelectFile.getFileSystemInfo().isLollipopExtSdCard()) {
                            ResultAndInfo<SafTask> taskResult = SafTask.copyFile(system, msg, currentSelectFile, targetFileInfo);
                            currentTask = taskResult.getValue();
                            if (currentTask != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        system.showDialog(DIALOG_SAF_ROOT_INFO);
                                    }
                                });
                            }
                            result = new ResultAndInfo<String>(taskResult);
                        }
                        // Success clears result so no toast appears, and a media copy outside
                        // .nomedia folders is announced.
                        if (result.isOK()) {
                            result = null;
                            if (targetFileInfo.isMedia() && !targetFileInfo.isInNoMediaDir()) {
                                ImageHelper.onMediaAdded(system, targetPath);
                            }
                        }
                        DiskScanner.scanFolder(currentShownFolderInfo);
                    }
                } finally {
                    handler.post(onFinished);
                }
            }
        };
        t.start();
    }

    protected void duplicateFolder() {
        storePosition();
        // The progress text names the folder; the copy itself runs on the worker below.
        final String msg = getString(R.string.alert_progress_duplicate_folder, currentSelectFile.getFileName());
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.alert_progress_wait),
                msg, true /* indeterminate */);
        final Handler handler = new Handler();
        final BrowseFileSystem system = this;
        final Runnable onFinished = new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                if (result != null) {
                    Toast.makeText(system, result.getErrorTextForUser(getResources()), Toast.LENGTH_LONG).show();
                }
                showFolderWithNewContent();
            }
        };
        result = null;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    if (currentSelectFile.exists()) {
                        File sourceFile = currentSelectFile.getFile();
                        File targetFile = FileIoHandling.buildCopyPath(sourceFile);
                        // copyFolder copies the whole tree to the path from buildCopyPath.
                        result = FileIoHandling.copyFolder(sourceFile, targetFile);
                        if (!result.isOK() && currentSelectFile.getFileSystemInfo().isLollipopExtSdCard()) {
                            ResultAndInfo<SafTask> taskResult;
                            // A folder copy through the framework is given the source's parent as
                            // target folder.
                            if (currentSelectFile.isFolder()) {
                                taskResult = SafTask.copyFolder(system, msg,
                                        (FolderInfo) currentSelectFile, currentSelectFile.getParent(false));
                            } else {
                                taskResult = SafTask.copyFile(system, msg, currentSelectFile, new FileInfo(targetFile));
                            }
                            currentTask = taskResult.getValue();
                            if (currentTask != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        system.showDialog(DIALOG_SAF_ROOT_INFO);
                                    }
                                });
                            }
                            result = new ResultAndInfo<String>(taskResult);
                        }
                        // The shown folder is rescanned before the result is checked; on success
                        // the shown folder is announced to the media store and result cleared.
                        DiskScanner.scanFolder(currentShownFolderInfo);
                        if (result.isOK()) {
                            result = null;
                            ImageHelper.onMediaAdded(system, currentShownFolderInfo);
                        }
                    }
                } finally {
                    handler.post(onFinished);
                }
            }
        };
        t.start();
    }

    protected void cutCopyFile() {
        // Replaces any earlier pick with this one item. The buttons are shown first and
        // enableCutCopy then hides the ones the shown folder does not allow.
        if (currentCutCopy == null) {
            currentCutCopy = new HashSet<FileInfo>();
        } else {
            currentCutCopy.clear();
        }
        currentCutCopy.add(currentSelectFile);
        moveHereButton.setVisibility(View.VISIBLE);
        copyHereButton.setVisibility(View.VISIBLE);
        enableCutCopy();
        Toast.makeText(this, getResources().getString(R.string.alert_move_copy_hint), Toast.LENGTH_SHORT).show();
    }

    protected void cutCopySelectedFiles() {
        // The selected files are copied into the pick set, so later selection changes do not alter
        // what will be moved or copied.
        if (currentCutCopy == null) {
            currentCutCopy = new HashSet<FileInfo>();
        } else {
            currentCutCopy.clear();
        }
        currentCutCopy.addAll(multiSelectHelper.getSelectedFiles());
        moveHereButton.setVisibility(View.VISIBLE);
        copyHereButton.setVisibility(View.VISIBLE);
        enableCutCopy();
        Toast.makeText(this, getResources().getString(R.string.alert_move_copy_hint), Toast.LENGTH_SHORT).show();
    }

    protected void enableCutCopy() {
        // A null set is replaced by an empty one; with nothing picked or no folder shown the
        // buttons keep their current visibility.
        if (currentCutCopy == null) {
            currentCutCopy = new HashSet<FileInfo>();
        }
        if (currentCutCopy.isEmpty() || currentShownFolderInfo == null) {
            return;
        }
        // Without write permission on the shown folder neither action is offered.
        if (!currentShownFolderInfo.getFile().canWrite()) {
            copyHereButton.setVisibility(View.INVISIBLE);
            moveHereButton.setVisibility(View.INVISIBLE);
        } else {
            // Moving is only allowed into another folder of the same file system;
            // neither moving nor copying is allowed into a descendant of a copied folder
            boolean noMove = false, noCopy = false;
            FileSystemInfo currentPathFileSystem = currentShownFolderInfo.getFileSystemInfo();
            if (currentPathFileSystem == null) {
                noMove = true;
            } else {
                String currentPath = currentShownFolderInfo.getFilePath();
                for (FileInfo fileInfo : currentCutCopy) {
                    File fileInfoFile = fileInfo.getFile();
                    // The first item that breaks a rule ends the check. Example: with folder /s/a
                    // picked, viewing /s/a/b hides both buttons; with file /s/a/x.txt picked,
                    // viewing /s/a hides only move; a folder on another file system also hides
                    // only move.
                    if (fileInfo.isFolder() && currentShownFolderInfo.isChildOf((FolderInfo) fileInfo)) {
                        // this folder (currentShownFolderInfo) is a descendent of fileInfo
                        noMove = noCopy = true;
                        break;
                    } else if (fileInfoFile.getParent().equals(currentPath)) {
                        // source and target are the same
                        noMove = true;
                        break;
                    } else if (!fileInfo.hasSameFileSystem(currentShownFolderInfo)) {
                        // source and target are on different file systems
                        noMove = true;
                        break;
                    }
                }
            }
            moveHereButton.setVisibility(noMove ? View.INVISIBLE : View.VISIBLE);
            copyHereButton.setVisibility(noCopy ? View.INVISIBLE : View.VISIBLE);
        }
    }

    protected void moveHere() {

        // Nothing to do without a pick or a shown folder.
        if (currentCutCopy == null) {
            currentCutCopy = new HashSet<FileInfo>();
        }
        if (currentCutCopy.isEmpty() || currentShownFolderInfo == null) {
            return;
        }
        final String msg;
        // The progress text names the single source and target, or the count and target for
        // several items.
        if (currentCutCopy.size() == 1) {
            msg = String.format(
                    getResources().getString(R.string.alert_progress_move_files_1),
                    currentCutCopy.iterator().next().getFilePath(),
                    currentShownFolderInfo.getFilePath());
        } else {
            msg = String.format(
                    getResources().getString(R.string.alert_progress_move_files_n),
                    currentCutCopy.size(),
                    currentShownFolderInfo.getFilePath());
        }
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.alert_progress_wait), msg, true /* indeterminate */);
        final Handler handler = new Handler();
        final BrowseFileSystem system = this;
        // On success the pick is dropped and the buttons hidden before rescanning; on failure a
        // toast is shown and the pick kept so the action can be repeated.
        final Runnable onFinished = new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                if (!result.isOK()) {
                    Toast.makeText(system, result.getErrorTextForUser(getResources()), Toast.LENGTH_LONG).show();
                } else {
                    system.currentCutCopy = null;
                    system.moveHereButton.setVisibility(View.INVISIBLE);
                    system.copyHereButton.setVisibility(View.INVISIBLE);
                    system.showFolderContent(true);
                }
            }
        };
        result = null;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    SafTask lastTask = null;
                    // Each item goes into the shown folder under its own name, or under
                    // buildCopyPath's alternative when that name exists; result is overwritten per
                    // item, so onFinished judges by the last item.
                    for (FileInfo srcFileInfo : currentCutCopy) {
                        File newFile = new File(currentShownFolderInfo.getFilePath() + "/" + srcFileInfo.getFileName());
                        if (newFile.exists()) {
                            newFile = FileIoHandling.buildCopyPath(newFile);
                        }
                        if (srcFileInfo.isFolder()) {
                            result = FileIoHandling.moveFolder(srcFileInfo.getFile(), newFile);
                            if (!result.isOK()) {
                                FileSystemInfo targetFileSystemInfo = new FileInfo(newFile).getFileSystemInfo();
                                FileSystemInfo sourceFileSystemInfo = srcFileInfo.getFileSystemInfo();
                                // When the plain move fails and either side is a Lollipop external
                                // SD card, a SafTask takes over; the first such task becomes
                                // currentTask, later ones are chained to it, and result is
                                // replaced by one holding an empty string.
                                if (sourceFileSystemInfo.isLollipopExtSdCard() || targetFileSystemInfo.isLollipopExtSdCard()) {
                                    ResultAndInfo<SafTask> taskResult = SafTask.moveFolder(system, msg, (FolderInfo) srcFileInfo, currentShownFolderInfo);
                                    if (taskResult.getValue() != null) {
                                        if (currentTask == null) {
                                            currentTask = taskResult.getValue();
                                        }
                                        lastTask = SafTask.chain(lastTask, taskResult.getValue());
                                    }
                                    result = new ResultAndInfo<String>("");
                                }
                            }
                        } else {
                            result = FileIoHandling.moveFile(srcFileInfo.getFile(), newFile);
                            if (!result.isOK()) {
                                FileSystemInfo targetFileSystemInfo = new FileInfo(newFile).getFileSystemInfo();
                                FileSystemInfo sourceFileSystemInfo = srcFileInfo.getFileSystemInfo();
                                if (sourceFileSystemInfo.isLollipopExtSdCard() || targetFileSystemInfo.isLollipopExtSdCard()) {
                                    ResultAndInfo<SafTask> taskResult = SafTask.moveFile(system, msg, srcFileInfo, new FileInfo(newFile));
                                    if (taskResult.getValue() != null) {
                                        if (currentTask == null) {
                                            currentTask = taskResult.getValue();
                                        }
                                        lastTask = SafTask.chain(lastTask, taskResult.getValue());
                                    }
                                    result = new ResultAndInfo<String>("");
                                }
                            }
                        }
                        // For files, the new path from the result value is announced to the media
                        // store and the source entry removed when each is media outside a .nomedia
                        // folder.
                        if (result.isOK() && !srcFileInfo.isFolder()) {
                            FileInfo newFileInfo = new FileInfo(new File(result.getValue()));
                            if (newFileInfo.isMedia() && !newFileInfo.isInNoMediaDir()) {
                                ImageHelper.onMediaAdded(system, newFileInfo.getFilePath());
                            }
                            if (srcFileInfo.isMedia() && !srcFileInfo.isInNoMediaDir()) {
                                ImageHelper.onMediaRemoved(system, srcFileInfo);
                            }
                        }
                    }
                    // One info dialog is posted after all items, covering the whole chain of
                    // framework tasks.
                    if (currentTask != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                system.showDialog(DIALOG_SAF_ROOT_INFO);
                            }
                        });
                    }
                } finally {
                    handler.post(onFinished);
                }
            }
        };
        t.start();
    }

    protected void copyHere() {

        // Same flow as moveHere, except sources are copied and kept, so only new entries are
        // announced to the media store.
        if (currentCutCopy == null) {
            currentCutCopy = new HashSet<FileInfo>();
        }
        if (currentCutCopy.isEmpty() || currentShownFolderInfo == null) {
            return;
        }
        final String msg;
        if (currentCutCopy.size() == 1) {
            msg = String.format(
                    getResources().getString(R.string.alert_progress_move_files_1),
                    currentCutCopy.iterator().next().getFilePath(),
                    currentShownFolderInfo.getFilePath());
        } else {
            msg = String.format(
                    getResources().getString(R.string.alert_progress_move_files_n),
                    currentCutCopy.size(),
                    currentShownFolderInfo.getFilePath());
        }
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.alert_progress_wait), msg, true /* indeterminate */);
        final Handler handler = new Handler();
        final BrowseFileSystem system = this;
        final Runnable onFinished = new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                if (!result.isOK()) {
                    Toast.makeText(system, result.getErrorTextForUser(getResources()), Toast.LENGTH_LONG).show();
                } else {
                    system.currentCutCopy = null;
                    system.moveHereButton.setVisibility(View.INVISIBLE);
                    system.copyHereButton.setVisibility(View.INVISIBLE);
                    system.showFolderContent(true);
                }
            }
        };
        result = null;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    SafTask lastTask = null;
                    for (FileInfo srcFileInfo : currentCutCopy) {
                        File newFile = new File(currentShownFolderInfo.getFilePath() + "/" + srcFileInfo.getFileName());
                        if (newFile.exists()) {
                            newFile = FileIoHandling.buildCopyPath(newFile);
                        }
                        if (srcFileInfo.isFolder()) {
                            result = FileIoHandling.copyFolder(srcFileInfo.getFile(), newFile);
                            if (!result.isOK()) {
                                FileSystemInfo targetFileSystemInfo = new FileInfo(newFile).getFileSystemInfo();
                                FileSystemInfo sourceFileSystemInfo = srcFileInfo.getFileSystemInfo();
                                if (sourceFileSystemInfo.isLollipopExtSdCard() || targetFileSystemInfo.isLollipopExtSdCard()) {
                                    ResultAndInfo<SafTask> taskResult = SafTask.copyFolder(system, msg, (FolderInfo) srcFileInfo, currentShownFolderInfo);
                                    if (taskResult.getValue() != null) {
                                        if (currentTask == null) {
                                            currentTask = taskResult.getValue();
                                        }
                                        lastTask = SafTask.chain(lastTask, taskResult.getValue());
                                    }
                                    result = new ResultAndInfo<String>("");
                                }
                            }
                        } else {
                            result = FileIoHandling.copyFile(srcFileInfo.getFile(), newFile);
                            if (!result.isOK()) {
                                FileSystemInfo targetFileSystemInfo = new FileInfo(newFile).getFileSystemInfo();
                                FileSystemInfo sourceFileSystemInfo = srcFileInfo.getFileSystemInfo();
                                if (sourceFileSystemInfo.isLollipopExtSdCard() || targetFileSystemInfo.isLollipopExtSdCard()) {
                                    ResultAndInfo<SafTask> taskResult = SafTask.copyFile(system, msg, srcFileInfo, new FileInfo(newFile));
                                    if (taskResult.getValue() != null) {
                                        if (currentTask == null) {
                                            currentTask = taskResult.getValue();
                                        }
                                        lastTask = SafTask.chain(lastTask, taskResult.getValue());
                                    }
                                    result = new ResultAndInfo<String>(taskResult);
                                }
                            }
                        }
                        // Media is announced only when the result carries a non-empty path.
                        if (result.isOK() && !TextUtil.isEmpty(result.getValue())) {
                            FileInfo newFileInfo = new FileInfo(new File(result.getValue()));
                            if (newFileInfo.isMedia() && !newFileInfo.isInNoMediaDir()) {
                                ImageHelper.onMediaAdded(system, newFileInfo.getFilePath());
                            }
                        }
                    }
                    if (currentTask != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                system.showDialog(DIALOG_SAF_ROOT_INFO);
                            }
                        });
                    }
                } finally {
                    handler.post(onFinished);
                }
            }
        };
        t.start();
    }

    /**
     * Delete the selected file, not a folder!
     */
    protected void deleteFile() {
        // Deletes the context-menu file through the shared single-file path.
        deleteFile(currentSelectFile);
    }

    @SuppressLint("HandlerLeak")
    private void deleteFile(final FileInfo fileInfo) {
        // The progress dialog is titled with the file name.
        progressDialog = ProgressDialog.show(this, fileInfo.getFileName(),
                getResources().getString(R.string.alert_progress_wait), true);
        final Handler handler = new Handler();
        final BrowseFileSystem system = this;
        final Runnable onFinished = new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                if (result != null) {
                    system.showErrorBox(result);
                }
                showFolderContent(true);
            }
        };
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    String path = fileInfo.getFilePath();
                    // wipeAndDelete returns 0 on success; ERR_NEED_SAF switches to a SafTask,
                    // whose error code then decides the outcome.
                    int ret = FileIoHandling.wipeAndDelete(path, EncMan.DEFAULT_WIPE);
                    if (ret == FileIoHandling.ERR_NEED_SAF) {
                        ResultAndInfo<SafTask> taskResult = SafTask.delete(
                                system, fileInfo.getFileName(), fileInfo);
                        currentTask = taskResult.getValue();
                        if (currentTask != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    system.showDialog(DIALOG_SAF_ROOT_INFO);
                                }
                            });
                        }
                        ret = taskResult.getErrorCode();
                    }
                    // On success the media store drops the file and result is cleared so
                    // onFinished shows no error box.
                    if (ret != 0) {
                        result = new ResultAndInfo<String>(ret, "Delete and wipe file \"" + path + "\" failed!");
                    } else {
                        ImageHelper.onMediaRemoved(system, fileInfo);
                        result = null;
                    }
                } finally {
                    handler.post(onFinished);
                }
            }
        };
        t.start();
    }

    /**
     * Delete the selected file(s), not a folder!
     */
    @SuppressLint("HandlerLeak")
    protected void deleteSelectedFiles() {
        // No selection does nothing; one file reuses deleteFile, several are removed in one
        // FileIoHandling.deleteFiles call on a worker thread.
        final HashSet<FileInfo> fileInfos = multiSelectHelper.getSelectedFiles();
        if (fileInfos.size() == 0) {
            return;
        }
        if (fileInfos.size() == 1) {
            deleteFile(multiSelectHelper.getFirst());
        } else {
            final String msg = String.format(
                    getResources().getString(R.string.alert_progress_delete_files),
                    fileInfos.size());
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.alert_progress_wait), msg, true /* indeterminate */);
            final Handler handler = new Handler();
            final BrowseFileSystem system = this;
            final Runnable onFinished = new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    if (result != null) {
                        system.showErrorBox(result);
                    }
                    showFolderContent(true);
                }
            };
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        List<File> files = new ArrayList<File>(fileInfos.size());
                        for (FileInfo fileInfo : fileInfos) {
                            files.add(fileInfo.getFile());
                        }
                        // Returns 0 on success; ERR_NEED_SAF hands the whole set to one SafTask.
                        int ret = FileIoHandling.deleteFiles(files, EncMan.DEFAULT_WIPE);
                        if (ret == FileIoHandling.ERR_NEED_SAF) {
                            ResultAndInfo<SafTask> taskResult = SafTask.delete(
                                    system, msg, fileInfos);
                            currentTask = taskResult.getValue();
                            if (currentTask != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        system.showDialog(DIALOG_SAF_ROOT_INFO);
                                    }
                                });
                            }
                            ret = taskResult.getErrorCode();
                        }
                        if (ret != 0) {
                            result = new ResultAndInfo<String>(ret, "Deletion of selected files failed!");
                        } else {
                            result = null;
                        }
                    } finally {
                        handler.post(onFinished);
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Delete the selected folder! It may be NOT empty.
     */
    @SuppressLint("HandlerLeak")
    protected void deleteFolder() {
        // The folder and its content are removed on a worker thread; a failure reaches the error
        // box with the folder path.
        progressDialog = ProgressDialog.show(this, currentSelectFile.getFileName(),
                getResources().getString(R.string.alert_progress_wait), true);
        final Handler handler = new Handler();
        final BrowseFileSystem system = this;
        final Runnable onFinished = new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                if (result != null) {
                    system.showErrorBox(result);
                }
                showFolderContent(true);
            }
        };
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    File file = currentSelectFile.getFile();
                    // Returns 0 on success; ERR_NEED_SAF switches to a framework delete of the
                    // folder.
                    int ret = FileIoHandling.deleteFolderWithContent(file);
                    if (ret == FileIoHandling.ERR_NEED_SAF) {
                        ResultAndInfo<SafTask> taskResult = SafTask.delete(
                                system, currentSelectFile.getFileName(), currentSelectFile);
                        currentTask = taskResult.getValue();
                        if (currentTask != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    system.showDialog(DIALOG_SAF_ROOT_INFO);
                                }
                            });
                        }
                        ret = taskResult.getErrorCode();
                    }
                    if (ret != 0) {
                        result = new ResultAndInfo<String>(ret, "Delete folder\n\n\"" + file.getAbsolutePath() + "\" with content failed!");
                    } else {
                        result = null;
                    }
                } finally {
                    handler.post(onFinished);
                }
            }
        };
        t.start();
    }

    /************************************************ *
     * Media technology - manage thumbnails
     */

    @SuppressLint("HandlerLeak")
    private void mediaRescan() {
        // Scans writeable roots one after another; each is announced with an ordered
        // ACTION_MEDIA_MOUNTED broadcast whose final receiver triggers the next. One progress
        // dialog covers the whole chain, and with no writeable roots nothing happens.
        List<FileSystemInfo> roots = FileIoHandling.getWriteableRootInfos();
        final List<FileSystemInfo> todo = new ArrayList<FileSystemInfo>(roots.size());
        todo.addAll(roots);
        if (todo.size() > 0) {
            progressDialog = ProgressDialog.show(this, "",
                    getResources().getString(R.string.alert_progress_media_scan), true);
            mediaRescan(todo);
        }
    }

    /**
     * Drops the finished root and starts the next; after the last, a worker sleeps three seconds
     * before the dialog is dismissed and the list redrawn.
     */
    private void nextMediaScan(final List<FileSystemInfo> todo) {
        todo.remove(0);
        if (todo.size() > 0) {
            mediaRescan(todo);
        } else {
            final Handler handler = new Handler();
            final Runnable onFinished = new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    showFolderWithNewContent();
                }
            };
            result = null;
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignore) {
                    } finally {
                        handler.post(onFinished);
                    }
                }
            };
            t.start();
        }
    }

    private void mediaRescan(final List<FileSystemInfo> todo) {
        String root = todo.get(0).getRoot();
        final Intent scanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + root));
        try {
            sendOrderedBroadcast(scanIntent,
                    null /*permission*/,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // The result receiver runs after the other receivers of the ordered
                            // broadcast, and moves the chain on to the next root.
                            nextMediaScan(todo);
                        }
                    },
                    null /*scheduler*/,
                    Activity.RESULT_OK,
                    null /*initialData*/,
                    null /*initialExtras*/);
        } catch (Exception exc) {
            // A failed send is logged and skipped so the remaining roots are still scanned.
            Log.e("encmanlite.UI", "Cannot perform media rescan for " + "\"" + root + "\"!", exc);
            nextMediaScan(todo);
        }
    }

    /**
     * Touch a single file and notify the media store about the change.
     */
    @SuppressLint("HandlerLeak")
    protected void reThumb() {
        // Touches the file, then notifies the media store and rescans even when touching failed,
        // which is only logged.
        progressDialog = ProgressDialog.show(this, currentSelectFile.getFileName(),
                getResources().getString(R.string.alert_progress_wait), true);
        final Handler handler = new Handler();
        final Runnable onFinished = new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                showFolderWithNewContent();
            }
        };
        result = null;
        final BrowseFileSystem system = this;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    ResultAndInfo<String> ret = FileIoHandling.touchFile(currentSelectFile.getFilePath());
                    if (!ret.isOK()) {
                        Log.e("encmanlite.UI", "Error touching file " + currentSelectFile.getFilePath()+" "+ret.getErrorText());
                    }
                    ImageHelper.onMediaChanged(system, currentSelectFile);
                    DiskScanner.scanFolder(currentShownFolderInfo);
                } finally {
                    handler.post(onFinished);
                }
            }
        };
        t.start();
    }

    /************************************************ *
     * Dialogs and popups implementation.
     */

    /**
     * Create all messages to display for the dialogs.
     */
    public Bundle getDialogBundle(int what) {

        // Builds dialog texts from the current state: "message" for each handled id, plus "text"
        // as editor prefill for rename and create folder. Unknown ids throw, and a failed folder
        // count returns null so the caller creates no dialog.
        Bundle ret = new Bundle();
        switch (what) {

            case DIALOG_DELETE_FILE:
                ret.putString("message", String.format(getResources().getString(R.string.confirm_delete_file),
                        currentSelectFile.getFilePath()));
                break;
            case DIALOG_DELETE_FILES_SELECTED1:
                ret.putString("message", String.format(getResources().getString(R.string.confirm_delete_file),
                        multiSelectHelper.getFirst().getFilePath()));
                break;
            case DIALOG_DELETE_FILES_SELECTED: {
                ret.putString("message", String.format(getResources().getString(R.string.confirm_delete_files),
                        multiSelectHelper.size()));
                break;
            }
            case DIALOG_DELETE_FOLDER: {
                FolderInfo folderInfo = (FolderInfo) currentSelectFile;
                // calculateFiles fills three slots; the first two are cast to int for the
                // message's counts and the third is formatted by TextUtil.sizeToString. A nonzero
                // return is treated as failure.
                long[] result = new long[3];
                try {
                    int ok = DiskScanner.calculateFiles(
                            folderInfo.getFile(), result);
                    if (ok != 0) {
                        return null;
                    }
                } catch (Exception ex) {
                    Log.e("encmanlite.UI", "BrowseFileSystem.getDialogBundle: Error calculateFiles", ex);
                    return null;
                }
                ret.putString("message", String.format(getResources().getString(R.string.confirm_delete_folder),
                        currentSelectFile.getFilePath(), (int) result[1], (int) result[0], TextUtil.sizeToString(result[2])));
                break;
            }
            case DIALOG_RENAME_FILE:
                ret.putString("message", String.format(getResources().getString(R.string.alert_dialog_file_rename_message),
                        currentSelectFile.getFilePath()));
                ret.putString("text", currentSelectFile.getFileName());
                break;
            case DIALOG_RENAME_FOLDER:
                ret.putString("message", String.format(getResources().getString(R.string.alert_dialog_folder_rename_message),
                        currentSelectFile.getFilePath()));
                ret.putString("text", currentSelectFile.getFileName());
                break;
            case DIALOG_FILE_TO_LARGE:
                ret.putString("message", String.format(getResources().getString(R.string.confirm_manage_file_to_large),
                        currentSelectFile.getStringSize()));
                break;
            case DIALOG_FOLDER_TO_LARGE:
                ret.putString("message", String.format(getResources().getString(R.string.confirm_manage_folder_to_large),
                        currentSelectFile.getStringSize()));
                break;
            case DIALOG_CREATE_FOLDER:
                ret.putString("message", String.format(getResources().getString(R.string.alert_dialog_createfolder_message),
                        currentShownFolderInfo.getFileName()));
                // A new folder's name field starts empty.
                ret.putString("text", "");
                break;
            case DIALOG_CONFIRM_DUPLICATE_FOLDER: {
                FolderInfo folderInfo = (FolderInfo) currentSelectFile;
                long[] result = new long[3];
                try {
                    int ok = DiskScanner.calculateFiles(
                            folderInfo.getFile(), result);
                    if (ok != 0) {
                        return null;
                    }
                } catch (Exception ex) {
                    Log.e("encmanlite.UI", "BrowseFileSystem.getDialogBundle: Error calculateFiles", ex);
                    return null;
                }
                ret.putString("message", String.format(getResources().getString(R.string.confirm_duplicate_folder),
                        currentSelectFile.getFilePath(), (int) result[1], (int) result[0], TextUtil.sizeToString(result[2])));
                break;
            }
            default:
                throw new IllegalArgumentException("getDialogBundle called with id " + what);
        }
        return ret;
    }

    /**
     * Dialog to show a notification.
     *
     * @return Dialog
     */
    protected AlertDialog openMessageBox(String msg) {
        final BrowseFileSystem system = this;
        // OK only dismisses, so the activity keeps this dialog cached and a later showDialog with
        // the same id shows it again as built.
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(msg)
                .setNeutralButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UsageChecker.action(system);
                                dialog.dismiss();
                            }
                        }).create();
    }

    protected void showErrorBox(String errorMsg) {
        // The text is stored before showDialog because openErrorBox reads errorMessage when the
        // dialog is built.
        errorMessage = errorMsg;
        showDialog(DIALOG_ERROR);
    }

    protected void showErrorBox(ResultAndInfo result) {
        // Uses the user-facing error text of the ResultAndInfo.
        showErrorBox(result.getErrorTextForUser(getResources()));
    }

    /**
     * Dialog to open the editor for a name.
     */
    @SuppressLint("HandlerLeak")
    protected AlertDialog openEditorForRename(final int id) {

        if (currentSelectFile == null) {
            return null;
        }

        Bundle bundle;
        // The scroll position is stored so the list stays in place after the rename rescan.
        storePosition();

        bundle = getDialogBundle(id);
        if (bundle == null) {
            return null;
        }
        String message = bundle.getString("message");
        String text = bundle.getString("text");

        final EditText input = new EditText(this);
        // The editor is prefilled with the current name.
        input.setText(text);
        final BrowseFileSystem system = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info);
        int titleRes = currentSelectFile.isFolder() ? R.string.alert_dialog_folder_rename_title : R.string.alert_dialog_file_rename_title;
        AlertDialog.Builder alert = builder
                .setTitle(titleRes)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UsageChecker.action(system);
                                // The path is read when OK is pressed, from currentSelectFile as
                                // it is then. Blank or whitespace-only input is ignored; otherwise
                                // rename starts its worker thread.
                                String sourcePath = currentSelectFile.getFilePath();
                                Editable eText = input.getText();
                                String newName = "";
                                if (eText != null) {
                                    newName = eText.toString().trim();
                                }
                                if (!newName.equals("")) {
                                    rename(sourcePath, newName);
                                }
                                UiHelper.hideSoftkeyboard(system, input);
                                // removeDialog discards the cached dialog so the next rename
                                // builds fresh text for its item.
                                removeDialog(id);
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UsageChecker.action(system);
                                UiHelper.hideSoftkeyboard(system, input);
                                removeDialog(id);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Removed on Back as well, so the next rename names its own file.
                        removeDialog(id);
                    }
                });
        alert.setView(input);
        return alert.create();
    }

    /**
     * Dialog to enter a new folder name.
     */
    protected AlertDialog openEditorForCreateFolder() {

        Bundle bundle;
        storePosition();

        bundle = getDialogBundle(DIALOG_CREATE_FOLDER);
        if (bundle == null) {
            return null;
        }
        String message = bundle.getString("message");
        String text = bundle.getString("text");
        final EditText input = new EditText(this);
        input.setText(text);
        final BrowseFileSystem system = this;
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.alert_dialog_createfolder_title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UsageChecker.action(system);
                                // The folder is created on the UI thread as parentPath/newName;
                                // typing docs in /sdcard gives /sdcard/docs. If plain creation
                                // needs the framework a SafTask is queued and its info dialog
                                // shown; an existing folder gets its own message, and success
                                // rescans.
                                String parentPath = currentShownFolderInfo.getFilePath();
                                Editable eText = input.getText();
                                String newName = "";
                                if (eText != null) {
                                    newName = eText.toString().trim();
                                }
                                if (!newName.equals("")) {
                                    String newPath = parentPath + "/" + newName;
                                    ResultAndInfo<String> ret = FileIoHandling.createFolder(newPath);
                                    if (ret.getErrorCode() == FileIoHandling.ERR_NEED_SAF) {
                                        ResultAndInfo<SafTask> taskResult = SafTask.createFolder(system, currentShownFolderInfo, newName);
                                        currentTask = taskResult.getValue();
                                        if (currentTask != null) {
                                            system.showDialog(DIALOG_SAF_ROOT_INFO);
                                        }
                                        ret = new ResultAndInfo<String>(taskResult);
                                    }
                                    if (!ret.isOK()) {
                                        if (ret.getErrorCode() == FileIoHandling.ERR_DIR_CREATE_FAILED_EXISTS) {
                                            Toast.makeText(system, String.format(getResources().getString(R.string.alert_dialog_createfolder_exists), newName),
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(system, ret.getErrorTextForUser(getResources()), Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        showFolderContent(true);
                                    }
                                }
                                UiHelper.hideSoftkeyboard(system, input);
                                // Removed so the next create-folder dialog names the folder shown
                                // then.
                                removeDialog(DIALOG_CREATE_FOLDER);
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UsageChecker.action(system);
                                UiHelper.hideSoftkeyboard(system, input);
                                removeDialog(DIALOG_CREATE_FOLDER);
                            }
                        });
        alert.setView(input);
        return alert.create();
    }

    /**
     * Simple confirmation dialog.
     */
    public Dialog confirmDialog(final int what) {
        // The scroll position is stored so the list returns to the same rows after the action
        // rescans.
        storePosition();

        Bundle bundle;
        bundle = getDialogBundle(what);
        if (bundle == null) {
            return null;
        }
        String message = bundle.getString("message");

        final BrowseFileSystem system = this;
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.alert_confirm_title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UsageChecker.action(system);
                                // Each branch removes the cached dialog before acting, so the next
                                // showDialog with that id rebuilds its message. Single-item
                                // deletes re-check that the item still exists; the
                                // single-selection delete re-checks that exactly one file is still
                                // selected.
                                switch (what) {
                                    case DIALOG_DELETE_FILE:
                                        removeDialog(what);
                                        if (currentSelectFile.exists()) {
                                            deleteFile();
                                        }
                                        break;
                                    case DIALOG_DELETE_FILES_SELECTED1:
                                        removeDialog(what);
                                        if (multiSelectHelper.size() == 1) {
                                            deleteFile(multiSelectHelper.getFirst());
                                        }
                                        break;
                                    case DIALOG_DELETE_FILES_SELECTED:
                                        removeDialog(what);
                                        deleteSelectedFiles();
                                        break;
                                    case DIALOG_DELETE_FOLDER:
                                        removeDialog(what);
                                        if (currentSelectFile.exists()) {
                                            deleteFolder();
                                        }
                                        break;
                                    case DIALOG_FILE_TO_LARGE:
                                    case DIALOG_FOLDER_TO_LARGE:
                                        removeDialog(what);
                                        // Confirming a too-large item goes to the manage screen
                                        // without a second size check.
                                        manageCurrentSelected();
                                        break;
                                    case DIALOG_CONFIRM_DUPLICATE_FOLDER:
                                        removeDialog(what);
                                        // The folder copy runs only after the user confirmed the
                                        // counts and size shown in the message.
                                        duplicateFolder();
                                        break;
                                }
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UsageChecker.action(system);
                                removeDialog(what);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Removed on Back as well, so the next confirmation names its own item.
                        removeDialog(what);
                    }
                }).create();
    }

    /**
     * Dialog to show the current error message.
     */
    protected AlertDialog openErrorBox() {
        // Without a stored message no dialog is built.
        if (errorMessage == null) {
            return null;
        }

        final BrowseFileSystem system = this;
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(errorMessage)
                .setNeutralButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UsageChecker.action(system);
                                // Removed so the next error builds a dialog with its own text.
                                removeDialog(DIALOG_ERROR);
                            }
                        }).create();
    }

    /************************************************ *
     * History
     */

    private FolderInfo historyGetLast() {
        FolderInfo ret;
        // Pops until it finds a folder that still exists, recursing past deleted ones; a found
        // folder that changed since its scan is rescanned here on the calling thread. Returns null
        // once the stack is empty.
        if (history.isEmpty()) {
            return null;
        }
        ret = history.pop();
        if (!ret.exists()) {
            ret = historyGetLast();
        } else if (ret.wasChanged()) {
            DiskScanner.scanFolder(ret);
        }
        return ret;
    }

    private void historyPutNew(FolderInfo folder) {
        // Example: pushing /a twice in a row leaves one /a on the stack, so a single Back leaves
        // it.
        String path = folder.getFilePath();
        if (!history.isEmpty()) {
            FolderInfo last = history.peek();
            if (last.getFilePath().equals(path)) {
                return;
            }
        }
        history.push(folder);
    }

    /*
     * Display
     */

    protected void initTitle2() {
        // Fixed title and subtitle are set only on HOLO with an action bar.
        if (UiHelper.HOLO && getActionBar() != null) {
            setTitle(R.string.title_browse_filesystem1);
            getActionBar().setSubtitle(R.string.title_browse_filesystem2);
        }
    }

    private void setDynamicTitle() {
        // In multi-select the count of selected files is formatted into the subtitle on HOLO with
        // an action bar, or into the title otherwise; outside it the fixed texts return.
        if (multiSelectMode) {
            if (UiHelper.HOLO && getActionBar() != null) {
                String res = getResources().getString(R.string.title_browse_filesystem2_multi);
                getActionBar().setSubtitle(String.format(res, multiSelectHelper.size()));
            } else {
                String res = getResources().getString(R.string.title_browse_filesystem_multi);
                setTitle(String.format(res, multiSelectHelper.size()));
            }
        } else {
            if (UiHelper.HOLO && getActionBar() != null) {
                getActionBar().setSubtitle(getResources().getString(R.string.title_browse_filesystem2));
            } else {
                setTitle(getResources().getString(R.string.title_browse_filesystem));
            }
        }
    }

    private FileInfo getSelectedFile(int position) {
        // Lookup errors such as a position outside the adapter are logged and turned into null,
        // which callers treat as nothing selected.
        BrowseFileSystemAdapter adapter = (BrowseFileSystemAdapter) getListAdapter();
        FileInfo ret = null;
        try {
            ret = adapter.getItem(position);
        } catch (Exception e) {
            Log.e("encmanlite.UI", "BrowseFileSystem.getSelectedFile :", e);
        }
        if (ret == null) {
            Log.e("encmanlite.UI", "BrowseFileSystem.getSelectedFile: item not found for position " + position);
            return null;
        }
        return ret;
    }

    @SuppressLint("HandlerLeak")
    private void showFolderContent(boolean rescan) {
        // Scans when asked, when no folder is set, or when the folder has not been scanned;
        // otherwise the cached content is shown at once.
        if (rescan || currentShownFolderInfo == null || currentShownFolderInfo.getFilesAndFolders() == null) {
            final Handler handler = new Handler();
            final Runnable onFinished = new Runnable() {
                @Override
                public void run() {
                    showFolderWithNewContent();
                }
            };
            final Runnable onError = new Runnable() {
                @Override
                public void run() {
                    showStateError("ERROR");
                }
            };
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        // Without a folder the scan starts at DiskScanner.getTopFolder; the field
                        // is set on this worker thread.
                        if (currentShownFolderInfo == null) {
                            currentShownFolderInfo = DiskScanner.getTopFolder();
                        }
                        DiskScanner.scanFolder(currentShownFolderInfo);
                    } catch (Exception ex) {
                        Log.e("encmanlite.UI", "BrowseFileSystem.showFolderContent ERROR ", ex);
                        // On failure onError is posted and then, from finally, onFinished; both
                        // run in that order on the UI thread, so the error text is shown before
                        // the redraw attempt, which leaves it in place when the folder still has
                        // no content.
                        handler.post(onError);
                    } finally {
                        handler.post(onFinished);
                    }
                }
            };
            // Scanning state is set before the thread starts, so input handlers are already
            // blocked when the scan begins.
            showStateScanning();
            t.start();
        } else {
            showFolderWithNewContent();
        }
    }

    /**
     * Create a new FolderInfo for a path, check it, and put the history, if we
     * really change.
     */
    private void prepareFolderInfo(String filePath) {
        // Paths that are not readable directories are ignored and the shown folder stays as it
        // was; a valid one pushes the current folder onto history first.
        File folderFile = new File(filePath);
        if (folderFile.isDirectory() && folderFile.canRead()) {
            if (currentShownFolderInfo != null) {
                historyPutNew(currentShownFolderInfo);
            }
            currentShownFolderInfo = new FolderInfo(folderFile);
        }
    }

    private void openFolderByPiece(int piece) {
        // piece counts path pieces from the root. For /storage/card/music the split gives "",
        // storage, card, music, and piece 2 builds /storage/card; piece 0 builds an empty path,
        // which prepareFolderInfo ignores before the rescan.
        String[] pieces = currentShownFolderInfo.getFilePath().split("/");
        if (piece < pieces.length) {
            StringBuilder selectedPath = new StringBuilder();
            for (int i = 0; i < piece; i++) {
                selectedPath.append("/").append(pieces[i + 1]);
            }
            String selectedFolder = selectedPath.toString();
            prepareFolderInfo(selectedFolder);
            showFolderContent(true);
        }
    }

    private void showFolderWithNewContent() {
        // Skipped once onDestroy has cleared app.
        if (app != null) {
            if (currentShownFolderInfo == null) {
                Log.e("encmanlite.UI", "BrowseFileSystem.showFolderWithNewContent is null");
            } else {
                List<FileInfo> files = currentShownFolderInfo.getFilesAndFolders();
                if (files == null) {
                    Log.e("encmanlite.UI", "BrowseFileSystem.showFolderWithNewContent not initialized!");
                } else {
                    // Order: ready state and path bar, optional date sort, refill of the shared
                    // list, re-applying the selection to the new entries, cut-copy buttons, scroll
                    // restore and finally the adapter notification.
                    showStateReady();
                    // The chosen order holds for each folder shown; a scan lists by name.
                    if (sortByDate) {
                        currentShownFolderInfo.sortByDate();
                    }
                    list.clear();
                    list.addAll(files);
                    if (multiSelectMode) {
                        // The selection is matched against the new entries so marks survive a
                        // rescan.
                        multiSelectHelper.reSelect(files);
                    }
                    enableCutCopy();
                    restorePosition();
                    refreshView();
                }
            }
        }
    }

    private void refreshView() {
        setDynamicTitle();
        updateMenu2();
        BrowseFileSystemAdapter adapter = (BrowseFileSystemAdapter) getListAdapter();
        // Notification is switched off again right after notifying, so edits to the shared list
        // appear only through this method.
        adapter.notifyDataSetChanged();
        adapter.setNotifyOnChange(false);
    }

    private void showStateError(String error) {
        // Error state hides the path bar and shows the text in the top line.
        controlTopInfo.setText(error);
        controlTopInfo.setVisibility(View.VISIBLE);
        controlSplittedPathScroller.setVisibility(View.INVISIBLE);
        currentState = STATE_ERROR;
    }

    private void showStateScanning() {
        controlTopInfo.setText(R.string.browse_state_scanning);
        controlTopInfo.setVisibility(View.VISIBLE);
        controlSplittedPathScroller.setVisibility(View.INVISIBLE);
        currentState = STATE_SCANNING;
    }

    private void showStateReady() {
        String path = currentShownFolderInfo.getFilePath();
        // The root itself gets a fixed label instead of a path bar.
        if ("/".equals(path)) {
            controlTopInfo.setText(R.string.browse_root_folders);
            controlTopInfo.setVisibility(View.VISIBLE);
            controlSplittedPathScroller.setVisibility(View.INVISIBLE);
        } else {
            String[] pieces = path.split("/");
            int currentCount = controlSplittedPath.getChildCount();
            // Path views are added but not removed, one per piece below the root, grown when a
            // deeper path needs more. Example: with 2 views and /a/b/c/d (5 pieces) two views are
            // added with click positions 3 and 4.
            if (currentCount < pieces.length - 1) {
                for (int i = 1; i < pieces.length - currentCount; i++) {
                    final int piecePos = currentCount + i;
                    View newTextView = layoutInflater.inflate(getPartLayout(), null);
                    if (newTextView != null) {
                        controlSplittedPath.addView(newTextView);
                        newTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openFolderByPiece(piecePos);
                            }
                        });

                    }
                }
            }
            currentCount = controlSplittedPath.getChildCount();
            // Views for ancestors are underlined and the last piece, the shown folder, is bold;
            // views beyond the path are blanked and hidden. Each span stops before the trailing
            // space.
            for (int i = 0; i < currentCount; i++) {
                TextView t = (TextView) controlSplittedPath.getChildAt(i);
                if (t != null) {
                    if (i < pieces.length - 1) {
                        final String pieceName = "/" + pieces[i + 1] + " ";
                        if (i < pieces.length - 2) {
                            SpannableString content = new SpannableString(pieceName);
                            content.setSpan(new UnderlineSpan(), 0, content.length() - 1, 0);
                            t.setText(content);
                        } else {
                            SpannableString content = new SpannableString(pieceName);
                            content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            t.setText(content);
                        }
                        t.setVisibility(View.VISIBLE);
                    } else {
                        t.setText("");
                        t.setVisibility(View.INVISIBLE);
                    }
                }
            }
            controlTopInfo.setText(currentShownFolderInfo.getFilePath());
            // Scrolled to the right end so the shown folder's piece is visible on deep paths.
            controlSplittedPathScroller.fullScroll(View.FOCUS_RIGHT);
            controlSplittedPathScroller.setVisibility(View.VISIBLE);
            controlTopInfo.setVisibility(View.INVISIBLE);
        }
        // Ready state lets the menu and click handlers act again.
        currentState = STATE_SELECT;
    }

    /**
     * Check the activity for timeout and kill it, if needed.
     */
    protected boolean inactivityCheck() {
        boolean handled = false;
        // Kills the activity when the app is not initialized or the resume check asks for it, and
        // returns true in that case so onCreate stops.
        if (!EncMan.isInitialized() || UsageChecker.actionOnResume(this)) {
            UsageChecker.killThisTopActivity(this);
            handled = true;
        }
        return handled;
    }

    private void storePosition() {
        // Keyed by the shown folder's path, so currentShownFolderInfo has to be set when this
        // runs.
        int firstVisiblePos = getListView().getFirstVisiblePosition();
        rememberedTopPositions.put(currentShownFolderInfo.getFilePath(), firstVisiblePos);
    }

    private void restorePosition() {
        Integer firstVisiblePosInt = rememberedTopPositions.get(currentShownFolderInfo.getFilePath());
        if (firstVisiblePosInt != null) {
            int firstVisiblePos = firstVisiblePosInt;
            int numItems = getListAdapter().getCount();
            // Only a saved row above zero and within the new content is restored. Example: saved
            // 12 with 30 rows puts row 12 at the top; saved 0 leaves the list unscrolled.
            if (firstVisiblePos > 0 && firstVisiblePos < numItems) {
                getListView().setSelectionFromTop(firstVisiblePos, 0);
            }
        }
    }

    private void dismissProgressDialog() {
        // Counts as user activity for the inactivity check. Exceptions from dismiss, for example
        // when the window is already gone, are logged, and the field is cleared either way.
        UsageChecker.action(this);
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                Log.e("encmanlite.UI", "BrowseFileSystem.dismissProgressDialog", ex);
            }
            progressDialog = null;
        }
    }

    private void sortByDate() {
        // Toggles between name and date order for the shown folder and retitles the menu item to
        // offer the other order; the flag makes later folders use date order as well.
        if (sortByDate) {
            currentShownFolderInfo.sortByName();
            sortByDate = false;
            menuSort.setTitle(R.string.menu_sort_by_date);
        } else {
            currentShownFolderInfo.sortByDate();
            sortByDate = true;
            menuSort.setTitle(R.string.menu_sort_by_name);
        }
        showFolderWithNewContent();
    }
}
