/*
 * Shows the managed files one folder at a time, with the sorted folders and files of the current
 * folder in the list and a clickable row of path pieces above it for jumping to an ancestor. Every
 * move (tap, up control, path piece, back key, browser result) sets currentShownFolder and then
 * showFolderContent, which refills the one list instance the adapter was built on, restores the
 * remembered scroll row and refreshes title and menu. initOnCreate sets up the views, the history
 * stack and the position map that later navigation relies on. initOnStart builds the adapter on
 * the first start, and the current path survives recreation through the saved instance state.
 */
package com.dalletra.encmanlite;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.ManagedFile;
import com.dalletra.encmanlite.persistence.ManagedFolder;
import com.dalletra.encmanlite.ui.ManagedTreeViewAdapter;
import com.dalletra.encmanlite.ui.UsageChecker;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * The click listener it implements serves the up icon and its text, both registered in
 * initOnCreate, and always opens the parent folder.
 */
public class ManagedFileFolder
	extends
		ManagedFileBase
	implements
		View.OnClickListener 
{
	// ---------------------------------------------------------------------------

	private static final String			STORED_lastShownPath		= "lastShownPath";

	/**
	 * Inflates the path-piece views added on demand in updateTopFolderNavigation.
	 */
	private LayoutInflater				layoutInflater;

	/**
	 * Null only before initOnCreate or initOnStart sets it; setCurrentShownFolder replaces a null
	 * lookup result with a fallback folder.
	 */
	private ManagedFolder				currentShownFolder;
	/**
	 * Folders left through a tap or the up control; each back press pops one, so it records single
	 * steps rather than a full route.
	 */
	private Stack<ManagedFolder>		history;
	/**
	 * First visible row per folder path, written by storePosition before a folder is left and read
	 * by restorePosition when it is shown again.
	 */
	private HashMap<String, Integer>	rememberedTopPositions;
	/**
	 * The same instance is handed to every adapter created here; showFolderContent clears and
	 * refills it in place so the adapter sees new rows after notifyDataSetChanged.
	 */
	private List<ManagedFile>			currentItemsOfFolder;

	// dynamic part of the UI
	private TextView					controlTopInfo;
	/**
	 * Holds one TextView per path piece; the pool only grows, and spare views are blanked and
	 * hidden.
	 */
	private LinearLayout				controlSplittedPath;
	private HorizontalScrollView		controlSplittedPathScroller;
	/**
	 * Up icon and up text, both hidden while the top level is shown.
	 */
	private View						controlFolderUp1;
	private View						controlFolderUp2;

	// ---------------------------------------------------------------------------
	/** Called when the activity is first created. */
	@Override
	protected void initOnCreate(Bundle savedInstanceState)
	{
		// Main, path-piece and list layouts are each chosen by app.fontSize: "large" picks the
		// large variant, any other value the medium one.
		setContentView(getMainLayout());
		initTitle2();
		ListView listView = getListView();
		listView.setOnCreateContextMenuListener(this);
		this.registerForContextMenu(listView);

		layoutInflater = LayoutInflater.from(this);

		controlTopInfo = (TextView) findViewById(R.id.control_browse_top_info);
		controlSplittedPath = (LinearLayout) findViewById(R.id.control_browse_splitted_path);
		controlSplittedPathScroller = (HorizontalScrollView) findViewById(R.id.control_browse_splitted_path_scroller);
		controlFolderUp1 = findViewById(R.id.folder_up_leftIcon);
		controlFolderUp2 = findViewById(R.id.folder_up_leftText1);

		// Created before any navigation, since openFolder and openParentFolder use both through
		// historyPutNew and storePosition.
		history = new Stack<ManagedFolder>();
		rememberedTopPositions = new HashMap<String, Integer>();

		ImageView controlUpViewIcon = (ImageView) findViewById(R.id.folder_up_leftIcon);
		TextView controlUpViewText1 = (TextView) findViewById(R.id.folder_up_leftText1);
		controlUpViewIcon.setOnClickListener(this);
		controlUpViewText1.setOnClickListener(this);

		// A saved path takes priority; the intent extra is read only on a fresh start, and an
		// unknown path ends in the fallback of setCurrentShownFolder.
		if (savedInstanceState != null)
		{
			String lastShownPath = savedInstanceState.getString(STORED_lastShownPath);
			if (lastShownPath != null)
			{
				prepareFolder(lastShownPath);
			}
		}
		else
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey(EncMan.EXTRA_OPEN_DIR_IN_MANAGER))
			{
				String requestedPath = extras.getString(EncMan.EXTRA_OPEN_DIR_IN_MANAGER);
				if (requestedPath != null)
				{
					prepareFolder(requestedPath);
				}
			}
		}
	}

	@Override
	protected void initOnStart()
	{
		ManagedTreeViewAdapter listAdapter = (ManagedTreeViewAdapter) getListAdapter();
		if (listAdapter == null)
		{
			// The adapter is null only on the first start, so the tree is fetched and the list
			// built just once here.
			ManagedFolder rootFolder = app.getRebuildedRootFolder(true);
			// A folder already restored in initOnCreate is kept; otherwise the first folder with
			// siblings becomes the start folder.
			if (currentShownFolder == null)
			{
				ManagedFolder firstWithSiblings = rootFolder.getFirstWithSiblings();
				setCurrentShownFolder(firstWithSiblings);
			}
			currentItemsOfFolder = currentShownFolder.getFoldersAndFilesSorted();
			listAdapter = new ManagedTreeViewAdapter(this, getListLayout(), currentItemsOfFolder);
			// Automatic change notification is off; refreshView notifies explicitly after the
			// shared list has been refilled.
			listAdapter.setNotifyOnChange(false);
			setListAdapter(listAdapter);
		}
		else
		{
			// On a later start with a changed font size the activity finishes and starts itself
			// again, so the main layout is inflated anew in the new size.
			boolean layoutChanged = checkForUpdatedListLayout(listAdapter);
			if (layoutChanged)
			{
				finish();
				Intent intent = new Intent();
				intent.setClass(this, ManagedFileFolder.class);
				startActivity(intent);
			}
		}
		setDynamicTitle();
	}

	@Override
	protected void initOnResume()
	{
		// Shows the folder from the tree already held, without a rebuild, and reapplies the
		// remembered scroll row.
		showFolderContent(false, false);
	}
	
	@Override protected void initOnPause() { }

	@Override
	public void onBackPressed()
	{
		// Back first returns to the last folder in history, rebuilding the tree to find it by
		// path; with an empty history it climbs to the parent without recording history, so
		// repeated presses keep walking up. At the root with an empty history this method does
		// nothing and does not call the base handler.
		UsageChecker.action(this);
		ManagedFolder last = historyGetLast();
		if (last != null)
		{
			openFolder(last, true, false);
		}
		else if (currentShownFolder != null && currentShownFolder.getParent() != null)
		{
			openParentFolder(false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (currentShownFolder != null)
		{
			// Only the path is stored; initOnCreate looks it up again in the root folder on
			// recreation.
			outState.putString(STORED_lastShownPath, currentShownFolder.getFilePath());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// after a layout change and if the progess dialog is active we must not change the listAdapter
		if (!isProgressDialogActive())
		{
			ListView list = getListView();
			ManagedTreeViewAdapter listAdapter = new ManagedTreeViewAdapter(this, getListLayout(), currentItemsOfFolder);
			listAdapter.setNotifyOnChange(false);
			setListAdapter(listAdapter);
			list.invalidate();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		int position;
		ManagedFile managedFile;

		// Only rows of the list get this menu; any other view, or a row whose item cannot be
		// found, falls through to the base handler.
		if (v.equals(getListView()))
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (info.id >= 0)
			{
				position = info.position;
				managedFile = getSelectedFile(position);
				if (managedFile != null)
				{
					String menuTitle;
					if (managedFile.isFolder())
					{
						menuTitle = String.format(getString(R.string.title_context_folder), managedFile.getTitle());
					}
					else
					{
						menuTitle = String.format(getString(R.string.title_context_file), managedFile.getTitle());
					}
					menu.setHeaderTitle(menuTitle);
					// Folders get details, one bulk action chosen by allAreSafe (decrypt all when
					// true, re-encrypt all otherwise) and unmanage all.
					if (managedFile.isFolder())
					{
						ManagedFolder folder = (ManagedFolder) managedFile;
						menu.add(0, 2, 1, R.string.menu_details);
						if (folder.allAreSafe())
						{
							menu.add(0, 17, 3, R.string.menu_decrypt_all);
						}
						else
						{
							menu.add(0, 16, 3, R.string.menu_reencrypt_all);
						}
						menu.add(0, 18, 4, R.string.menu_unmanage_all);
					}
					else
					{
						// In multi-select mode a file shows only select range, open, details and
						// send; the state-dependent actions below are left out.
						if (multiSelectMode)
						{
							menu.add(0, 19, 0, R.string.menu_selectRange);
						}
					
						menu.add(0, 1, 1, R.string.menu_open);
						menu.add(0, 2, 2, R.string.menu_details);
						menu.add(0, 12, 3, R.string.menu_send);
						if (!multiSelectMode)
						{
							// Encrypted files get items by what exists on disk: with the encrypted
							// and the decrypted copy present and the content unchanged, only
							// re-encrypt and delete original are offered, both at order 6.
							if (managedFile.isEncrypted())
							{
								if (managedFile.encExists())
								{
									if (managedFile.decryptedFileExists())
									{
										menu.add(0, 6, 6, R.string.menu_reencrypt);
										if (!managedFile.isActualUnchanged())
										{
											menu.add(0, 7, 7, R.string.menu_decrypt);
											menu.add(0, 8, 8, R.string.menu_delete_orig);
										}
										else
											menu.add(0, 8, 6, R.string.menu_delete_orig);
									}
									else
									{
										menu.add(0, 7, 6, R.string.menu_decrypt);
										menu.add(0, 13, 7, R.string.menu_rename);
									}
								}
								else
								{
									// No encrypted file !
									if (managedFile.decryptedFileExists())
									{
										menu.add(0, 5, 6, R.string.menu_encrypt);
										menu.add(0, 10, 7, R.string.menu_delete_orig_last);
									}
								}
								menu.add(0, 14, 8, R.string.menu_set_roots);
							}
							else
							{
								if (managedFile.decryptedFileExists())
								{
									menu.add(0, 5, 6, R.string.menu_encrypt);
									menu.add(0, 10, 7, R.string.menu_delete_orig_last);
								}
							}
							menu.add(0, 3, 10, R.string.menu_unmanage);
						}
					}
					// Returning here keeps the base class from adding its own items to a row menu.
					return;
				}
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

    // --------------------------------------------------------------------------
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// A tap on a folder always navigates and records history; a tap on a file toggles its
		// selection in multi-select mode and opens it otherwise.
		beforeEachAction(); // single entry action
		currentManagedFile = getSelectedFile(position);
		if (currentManagedFile == null)
		{
			return;
		}
		if (currentManagedFile.isFolder())
		{
			ManagedFolder currentManagedFolder = (ManagedFolder) currentManagedFile;
			openFolder(currentManagedFolder, false, true);
		}
		else
		{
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
	}
	
	@Override
	public void onClick(View view)
	{
		UsageChecker.action(this);
		// Records the folder being left, so back returns to it.
		openParentFolder(true);
	}

	// --------------------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case START_FOR_RESULT_BROWSER:		// returned from the file system browser
				if (data != null)
				{
					// The returned path is walked upwards until a managed folder is found or the
					// path relative to the base is "/"; with /a/b/c returned and only /a managed,
					// /a/b/c and /a/b miss and /a is opened.
					String lastBrowseFolder = data.getStringExtra(BrowseFileSystem.INTENT_LAST_FOLDER);
					if (lastBrowseFolder != null)
					{
						File wantedPath = new File(lastBrowseFolder);
						FileInfo wantedFileInfo = new FileInfo(wantedPath);
						wantedFileInfo.getFilePathWithoutBase();
						ManagedFolder root = app.getRebuildedRootFolder(true);
						ManagedFolder newFolder = root.findSubFolder(wantedFileInfo.getFilePath());
						while (newFolder == null && !"/".equals(wantedFileInfo.getFilePathWithoutBase()))
						{
							wantedFileInfo = wantedFileInfo.getParent(false);
							wantedFileInfo.getFilePathWithoutBase();
							newFolder = root.findSubFolder(wantedFileInfo.getFilePath());
						}
						if (newFolder != null)
						{
							prepareFolder(newFolder.getFilePath());
						}
						else if (currentShownFolder.getParent() == null)
						{
							// Path was not found - we are at the root
							ManagedFolder rootFolder = app.getRebuildedRootFolder(true);
							ManagedFolder firstWithSiblings = rootFolder.getFirstWithSiblings();
							if (firstWithSiblings != null)
							{
								setCurrentShownFolder(firstWithSiblings);
							}
						}
					}
				}
				// Both results reload from the rebuilt tree with the exclude list updated, which
				// also relocates the current folder by path.
				onManagedContentWasChanged(true);
				break;
			case START_FOR_RESULT_CHANGED:
				onManagedContentWasChanged(true);
				break;
		}
	}

	// --------------------------------------------------------------------------
	/**
	 * Store and restore the path, that was shown before. The history is needed only temporarily for
	 * one step (BACK-key). This is different from the top folder line, which prvoides a structured
	 * navigation.
	 */
	 private ManagedFolder historyGetLast()
	 {
	 	// Popping consumes the entry, so the same step is never returned twice.
	 	return history.isEmpty() ? null : history.pop();
	 }

	 private void historyPutNew(ManagedFolder folder)
	 {
	 	// don't push the same path
	 	String path = folder.getFilePath();
	 	// Only the top entry is checked, by path rather than identity, so repeats further down the
	 	// stack are kept.
	 	if (!history.isEmpty())
	 	{
	 		ManagedFolder last = history.peek();
	 		if (last.getFilePath().equals(path))
	 			return;
	 	}
	 	history.push(folder);
	 }
	// --------------------------------------------------------------------------
    // Handling folders
	// --------------------------------------------------------------------------
	/**
	 * Open the parent of the currently shown folder, if there is one.
	 */
	protected void openParentFolder(boolean updateHistory)
	{
		ManagedFolder parent = currentShownFolder.getParent();
		// At the top level there is no parent and nothing changes.
		if (parent != null)
		{
			// Stored before the switch, so the row is remembered for the folder being left.
			storePosition();
			if (updateHistory)
			{
				historyPutNew(currentShownFolder);
			}
			currentShownFolder = parent;
			clearSelection();
			showFolderContent(false, false);
		}
	}

	/**
	 * open the given folder.
	 */
	protected void openFolder(ManagedFolder folder, boolean fromDatabase, boolean updateHistory)
	{
		// Back passes fromDatabase true, so the popped folder is replaced by the folder with the
		// same path in a freshly rebuilt tree.
		storePosition();
		if (updateHistory)
		{
			historyPutNew(currentShownFolder);
		}
		currentShownFolder = folder;
		clearSelection();
		showFolderContent(fromDatabase, false);
	}

	@Override
	protected void openAddByBrowser()
	{
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setClass(this, BrowseFileSystem.class);
		// The browser opens at the current folder; its result arrives in onActivityResult under
		// START_FOR_RESULT_BROWSER.
		intent.putExtra(EncMan.EXTRA_OPEN_DIR_IN_BROWSER, currentShownFolder.getFilePath());
		startActivityForResult(intent, START_FOR_RESULT_BROWSER);
	}

	@Override
	protected void onManagedContentWasChanged(boolean updateExcludeList)
	{
		// Any change to the managed content reloads from the rebuilt tree; only this path may
		// update the exclude list.
		showFolderContent(true, updateExcludeList);
	}

	@Override
	protected void onSingleContentWasChanged()
	{
		showFolderContent(true, false);
	}

	@Override
	protected void refreshView()
	{
		setDynamicTitle();
		updateMenu2();
		ManagedTreeViewAdapter adapter = (ManagedTreeViewAdapter) getListAdapter();
		// Notifies after the refill, then turns automatic notification off again to keep the
		// manual mode set where the adapter is created.
		adapter.notifyDataSetChanged();
		adapter.setNotifyOnChange(false);
	}

	@Override
	protected List<ManagedFile> getCurrentManagedFiles()
	{
		// The base class works on exactly the rows currently listed.
		return currentItemsOfFolder;
	}

	// --------------------------------------------------------------------------

	@Override
	protected boolean checkSelectedContextMenuFile(MenuItem item)
	{
		int position;
		AdapterView.AdapterContextMenuInfo info;

		try
		{
			// A menuInfo of another type is logged and reported as false, so the base class skips
			// the action.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		}
		catch (ClassCastException e)
		{
			Log.e("encmanlite.UI", "ManagedFileFolder.onContextItemSelected: bad menuInfo", e);
			return false;
		}

		position = info.position;
		// Sets the file the base class action will work on.
		currentManagedFile = getSelectedFile(position);
		if (currentManagedFile == null)
		{
			Log.e("encmanlite.UI", "ManagedFileFolder.getSelectedFile returned null for position " + position);
			return false;
		}
		return true;
	}

	private ManagedFile getSelectedFile(int position)
	{
		ManagedTreeViewAdapter la = (ManagedTreeViewAdapter) this.getListAdapter();
		ManagedFile ret = la.getItem(position);
		if (ret == null)
		{
			Log.e("encmanlite.UI", "ManagedFileFolder.onListItemClick: item not found for position " + position);
			return null;
		}
		return ret;
	}

	// --------------------------------------------------------------------------

	protected int getMainLayout()
	{
		// Any font size other than "large" falls back to the medium layout.
		return "large".equals(app.fontSize) ? R.layout.managed_tree_main_large : R.layout.managed_tree_main_medium;
	}

	protected int getPartLayout()
	{
		return "large".equals(app.fontSize) ? R.layout.inc_tree_path_part_large : R.layout.inc_tree_path_part_medium;
	}

	protected int getListLayout()
	{
		return "large".equals(app.fontSize) ? R.layout.managed_tree_view_large : R.layout.managed_tree_view_medium;
	}

	protected boolean checkForUpdatedListLayout(ManagedTreeViewAdapter adapter)
	{
		// With no font size recorded yet it records app.fontSize, switches the adapter layout and
		// returns true, which makes initOnStart restart the activity.
		if (currentFontSize != null && app.fontSize.equals(currentFontSize))
		{
			return false;
		}
		else
		{
			currentFontSize = app.fontSize;
			adapter.setLayout(getListLayout());
			return true;
		}
	}

	// --------------------------------------------------------------------------

	private void showFolderContent(boolean fromDatabase, boolean updateExcludeList)
	{
		// With no current folder nothing is shown; the error is only logged.
		if (currentShownFolder == null)
		{
			Log.e("encmanlite.UI", "ManagedFileFolder.showFolderContent is null");
		}
		else
		{
			if (fromDatabase)
			{
				// The current path is looked up in the rebuilt tree and then climbed one parent at
				// a time: if /x/y/z is no longer managed but /x/y is, /x/y is shown; reaching "/"
				// without a match leaves null for the fallback.
				ManagedFolder root = app.getRebuildedRootFolder(updateExcludeList);
				File wantedPath = new File(currentShownFolder.getFilePath());
				ManagedFolder newFolder = root.findSubFolder(wantedPath.getAbsolutePath());
				while (newFolder == null && !"/".equals(wantedPath.getAbsolutePath()))
				{
					wantedPath = wantedPath.getParentFile();
					newFolder = root.findSubFolder(wantedPath.getAbsolutePath());
				}
				setCurrentShownFolder(newFolder);
			}
			updateTopFolderNavigation();
			// Refilled in place rather than replaced, because the adapter holds this list
			// instance.
			currentItemsOfFolder.clear();
			currentItemsOfFolder.addAll(currentShownFolder.getFoldersAndFilesSorted());
			if (multiSelectMode)
			{
				// Marks again the selected files that are among the new rows.
				multiSelectHelper.reSelect(currentItemsOfFolder);
			}
			// Position is restored before the refresh so the list redraws at the remembered row.
			restorePosition();
			refreshView();
		}
	}

	/**
	 * Disable secure all, if there are not unencrypted files.
	 * @see com.dalletra.encmanlite.ManagedFileBase#switchMultiSelect()
	 */
	@Override
	protected void switchMultiSelect()
	{
		super.switchMultiSelect();
		// Multi-select changes the subtitle, which counts selected files in that mode.
		setDynamicTitle();
	}

	private void setDynamicTitle()
	{
		if (multiSelectMode)
		{
			String res = getResources().getString(R.string.title2_managed_file_list_multi);
			setTitle2(String.format(res, multiSelectHelper.size()));
		}
		else
		{
			// Outside multi-select the subtitle shows the managed file count, plus the unencrypted
			// count when above zero; secure all is enabled only then, once the menu exists.
			int unencryptedCount = (app.getUnencryptedFiles() == null) ? 0 : app.getUnencryptedFiles().size();
			if (unencryptedCount > 0)
			{
				String res = getResources().getString(R.string.title2_managed_file_list_unsec);
				setTitle2(String.format(res, app.getManagedFileOnlyList().size(), unencryptedCount));
				if (menuSecureAll != null)
				{
					menuSecureAll.setEnabled(true);
				}
			}
			else
			{
				String res = getResources().getString(R.string.title2_managed_file_list);
				setTitle2(String.format(res, app.getManagedFileOnlyList().size()));
				if (menuSecureAll != null)
				{
					menuSecureAll.setEnabled(false);
				}
			}
		}
	}

	private void prepareFolder(String filePath)
	{
		// Uses the root folder already held, without rebuilding it.
		ManagedFolder root = app.getRootFolder();
		ManagedFolder managedFolder = root.findSubFolder(filePath);
		setCurrentShownFolder(managedFolder);
	}

	private void openFolderByPiece(int piece)
	{
		// The last piece is the current folder, so tapping it does nothing; with pieces sd, docs
		// and x, piece 1 builds /sd/docs. No history or scroll row is recorded for this jump.
		List<String> pieces = ManagedFolder.getPathPieces(currentShownFolder.getFilePath());
		if (piece < pieces.size() - 1)
		{
			StringBuilder selectedPath = new StringBuilder();
			for (int i = 0; i < piece + 1; i++)
			{
				selectedPath.append("/").append(pieces.get(i));
			}
			String selectedFolder = selectedPath.toString();
			setCurrentShownFolder(app.getRootFolder().findSubFolder(selectedFolder));
			clearSelection();
			showFolderContent(false, false);
		}
	}

	private void setCurrentShownFolder(ManagedFolder managedFolder)
	{
		// A null folder falls back to a new parentless folder for "/" when the start root is "/",
		// and to the rebuilt root otherwise.
		currentShownFolder = managedFolder;
		if (currentShownFolder == null)
		{
			// Not sure, if this is possible, but save the situation
			String startRoot = FileIoHandling.getStartRoot();
			if ("/".equals(startRoot))
				currentShownFolder = new ManagedFolder(new File(startRoot), null);
			else
				currentShownFolder = app.getRebuildedRootFolder(true);
		}
	}
	
	/**
	 * Handed to UsageChecker from inside the path-piece listener, where this refers to the
	 * listener.
	 */
	private ManagedFileFolder activity = this;

	private void updateTopFolderNavigation()
	{
		int count = app.getManagedFileOnlyList().size();
		// Top level, no folder or no managed files: the plain path text replaces the path pieces
		// and the up controls are hidden.
		if (currentShownFolder == null || currentShownFolder.getParent() == null || count == 0)
		{
			controlTopInfo.setVisibility(View.VISIBLE);
			controlTopInfo.setText(currentShownFolder == null ? "-" : currentShownFolder.getFilePath());
			controlSplittedPathScroller.setVisibility(View.INVISIBLE);
			controlFolderUp1.setVisibility(View.INVISIBLE);
			controlFolderUp2.setVisibility(View.INVISIBLE);
		}
		else
		{
			List<String> pieces = ManagedFolder.getPathPieces(currentShownFolder.getFilePath());
			int currentCount = controlSplittedPath.getChildCount();
			if (currentCount < pieces.size())
			{
				// Adds one view more than missing: 2 existing views and 4 pieces give 3 new ones,
				// 5 in all, the spare hidden below. Each listener keeps its fixed index piecePos.
				int delta = pieces.size() - currentCount + 1;
				for (int i = 0; i < delta; i++)
				{
					final int piecePos = currentCount + i;
					View newTextView = layoutInflater.inflate(getPartLayout(), null);
					controlSplittedPath.addView(newTextView);
					newTextView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							UsageChecker.action(activity);
							openFolderByPiece(piecePos);
						}
					});
				}
			}

			currentCount = controlSplittedPath.getChildCount();
			for (int i = 0; i < currentCount; i++)
			{
				TextView textView = (TextView)controlSplittedPath.getChildAt(i);
				if (i < pieces.size())
				{
					String pieceName = "/" + pieces.get(i) + " ";
					// Ancestor pieces are underlined as jump targets and the current folder is
					// bold; both spans leave out the trailing space.
					if (i < pieces.size() - 1)
					{
						SpannableString content = new SpannableString(pieceName);
						content.setSpan(new UnderlineSpan(), 0, content.length() - 1, 0);
						textView.setText(content);
					}
					else
					{
						SpannableString content = new SpannableString(pieceName);
						content.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, content.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						textView.setText(content);
					}
					textView.setVisibility(View.VISIBLE);
				}
				else
				{
					// Spare views are blanked and made invisible, keeping their layout space.
					textView.setText("");
					textView.setVisibility(View.INVISIBLE);
				}
			}
			controlTopInfo.setText(currentShownFolder.getFilePath());
			
			// Scrolls to the right end so the current folder's piece stays in view on deep paths.
			controlSplittedPathScroller.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			controlSplittedPathScroller.setVisibility(View.VISIBLE);
			controlTopInfo.setVisibility(View.INVISIBLE);
			controlFolderUp1.setVisibility(View.VISIBLE);
			controlFolderUp2.setVisibility(View.VISIBLE);
		}
	}

	private void storePosition()
	{
		ListView listView = getListView();
		int firstVisiblePos = listView.getFirstVisiblePosition();
		// Keyed by path, so a folder object rebuilt from the tree still finds its entry.
		rememberedTopPositions.put(currentShownFolder.getFilePath(), firstVisiblePos);
	}

	private void restorePosition()
	{
		// No entry exists for a folder that was never left, and then the scroll is untouched.
		Integer firstVisiblePosInt = rememberedTopPositions.get(currentShownFolder.getFilePath());
		if (firstVisiblePosInt != null)
		{
			int numItems = getListAdapter().getCount();
			// The remembered position is applied only when it is above 0 and a row of the new
			// content; otherwise the list keeps its own scroll.
			if (firstVisiblePosInt > 0 && firstVisiblePosInt < numItems)
			{
				// Puts the remembered row flush with the top; with 12 remembered and only 10 rows
				// now, this line is skipped.
				getListView().setSelectionFromTop(firstVisiblePosInt, 0);
			}
		}
	}
}
