/*
 * Lets the user browse the file system and pick one file or, in multi-select mode, a set of files,
 * then returns the absolute path or paths to the calling activity as an Intent extra. Opening a
 * folder, going up, tapping a path segment or pressing back changes currentShownFolder and calls
 * showFolderContent. That method lists and sorts the folder on a background thread and posts the
 * result back to the UI thread, which refills the shared list behind the adapter. A history stack
 * and a per-path map of scroll positions let back navigation return to earlier folders at the same
 * place. Subclasses supply file validation, titles and an onCreate hook.
 */
package com.dalletra.encmanlite.filedialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.encmanlite.R;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public abstract class FileDialog extends ListActivity implements
		View.OnClickListener {

	/**
	 * Joins several absolute paths into the single result string built by goBack(Set).
	 */
	public static final String FILES_SEP = "@|@";
	/**
	 * Regular-expression form of FILES_SEP, with each character in a class so that '|' is matched
	 * literally when a result string is split.
	 */
	public static final String FILES_SEP_REG = "[@][|][@]";
	public static final String TAG = "encmanlite.filedialog";
	public static final String EXTRA_INITIAL_DIR = "EXTRA_INITIAL_DIR";
	public static final String INTENT_RESULT = "result";

	private static final String STORED_lastShownPath = "lastShownPath";

	private static final int DIALOG_ERROR = 100;
	private static final int DIALOG_INFO = 101;

	/**
	 * Only the current state is tracked; list clicks are ignored while it is STATE_SCANNING.
	 */
	private static final int STATE_SCANNING = 0, STATE_SELECT = 1, STATE_ERROR = 2;

	/**
	 * These values index COMPARATORS, sortButton and the SortIconHelper icon arrays, so they must
	 * stay 0 to 3 in the same order.
	 */
	protected static final int SORT_NAME_UP = 0, SORT_NAME_DOWN = 1, SORT_DATE_UP = 2, SORT_DATE_DOWN = 3;

	/**
	 * Puts directories before files and orders each group by name ascending, for example dir "b",
	 * dir "c", file "a".
	 */
	private static final Comparator<File> COMPARATOR_NAME_UP = new Comparator<File>() {
		@Override
		public int compare(File lhs, File rhs) {
			if (lhs == null) {
				return -1;
			}
			if (rhs == null) {
				return 1;
			}
			if (lhs.isDirectory()) {
				if (rhs.isDirectory()) {
					return lhs.getName().compareTo(rhs.getName());
				} else {
					return -1;
				}
			} else {
				if (rhs.isDirectory()) {
					return 1;
				} else {
					return lhs.getName().compareTo(rhs.getName());
				}
			}
		}
	};

	/**
	 * Same grouping as COMPARATOR_NAME_UP, with directories still first, but names within each
	 * group are compared in reverse.
	 */
	private static final Comparator<File> COMPARATOR_NAME_DOWN = new Comparator<File>() {
		@Override
		public int compare(File lhs, File rhs) {
			if (lhs == null) {
				return -1;
			}
			if (rhs == null) {
				return 1;
			}
			if (lhs.isDirectory()) {
				if (rhs.isDirectory()) {
					return rhs.getName().compareTo(lhs.getName());
				} else {
					return -1;
				}
			} else {
				if (rhs.isDirectory()) {
					return 1;
				} else {
					return rhs.getName().compareTo(lhs.getName());
				}
			}
		}
	};

	/**
	 * Directories first, then each group by lastModified ascending, so the oldest entry of each
	 * group comes first.
	 */
	private static final Comparator<File> COMPARATOR_DATE_UP = new Comparator<File>() {
		@Override
		public int compare(File lhs, File rhs) {
			if (lhs == null) {
				return -1;
			}
			if (rhs == null) {
				return 1;
			}
			if (lhs.isDirectory()) {
				if (rhs.isDirectory()) {
					return Long.valueOf(lhs.lastModified()).compareTo(
							Long.valueOf(rhs.lastModified()));
				} else {
					return -1;
				}
			} else {
				if (rhs.isDirectory()) {
					return 1;
				} else {
					return Long.valueOf(lhs.lastModified()).compareTo(
							Long.valueOf(rhs.lastModified()));
				}
			}
		}
	};

	/**
	 * Directories first, then each group by lastModified descending, so the newest entry of each
	 * group comes first.
	 */
	private static final Comparator<File> COMPARATOR_DATE_DOWN = new Comparator<File>() {
		@Override
		public int compare(File lhs, File rhs) {
			if (lhs == null) {
				return -1;
			}
			if (rhs == null) {
				return 1;
			}
			if (lhs.isDirectory()) {
				if (rhs.isDirectory()) {
					return Long.valueOf(rhs.lastModified()).compareTo(
							Long.valueOf(lhs.lastModified()));
				} else {
					return -1;
				}
			} else {
				if (rhs.isDirectory()) {
					return 1;
				} else {
					return Long.valueOf(rhs.lastModified()).compareTo(
							Long.valueOf(lhs.lastModified()));
				}
			}
		}
	};

	private static final Comparator<File>[] COMPARATORS = new Comparator[4];

	static {
		COMPARATORS[SORT_NAME_UP] = COMPARATOR_NAME_UP;
		COMPARATORS[SORT_NAME_DOWN] = COMPARATOR_NAME_DOWN;
		COMPARATORS[SORT_DATE_UP] = COMPARATOR_DATE_UP;
		COMPARATORS[SORT_DATE_DOWN] = COMPARATOR_DATE_DOWN;
	}

	/**
	 * Written by the showState* methods and read by onListItemClick.
	 */
	private int currentState = STATE_SCANNING;

	protected File currentSelectedFile;
	/**
	 * A non-null set means multi-select mode; see isMultiSelect.
	 */
	protected Set<File> currentSelectedFiles;
	protected File currentShownFolder;

	/**
	 * Folders left by forward navigation, popped by onBackPressed.
	 */
	private Stack<File> history;
	/**
	 * First visible list row per absolute folder path, so returning to a folder restores its
	 * scroll position.
	 */
	private HashMap<String, Integer> rememberedTopPositions;

	/**
	 * Backing list owned by the adapter; it is only replaced in place, on the UI thread, so the
	 * adapter keeps seeing the same object.
	 */
	protected List<File> list;
	// message for the next dialog
	private String nextMessage;

	private LayoutInflater layoutInflater;
	protected EditText controlFileName;
    protected TextView controlFileLabel;
	protected TextView controlTopInfo;
	private LinearLayout controlSplittedPath;
	private HorizontalScrollView controlSplittedPathScroller;
	protected Button okButton;

	protected ImageButton [] sortButton;
	/**
	 * Index into COMPARATORS and sortButton; it starts at 0, which is SORT_NAME_UP.
	 */
	protected int sortOrder;

	// ========================================================================
	// The most important methods
	// ========================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UiHelper.setStyle(this, true);
		super.onCreate(savedInstanceState);
		// On re-creation, an inactivity timeout found by UsageChecker closes the activity before
		// any view is built.
		if (savedInstanceState != null) {
			if (inactivityCheck()) {
				return;
			}
		}
		if (UsageChecker.isOnTheWayBackToStart()) {
			Log.e(TAG, "FileDialog.onCreate.isOnTheWayBackToStart");
			UsageChecker.killThisActivity(this);
			return;
		}
		SortIconHelper.init(getResources());
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// While scanning, list taps are ignored until the first listing arrives.
		currentState = STATE_SCANNING;
		setContentView(getMainLayout());
		layoutInflater = LayoutInflater.from(this);
		controlTopInfo = (TextView) findViewById(R.id.control_browse_top_info);

		controlSplittedPath = (LinearLayout) findViewById(R.id.control_browse_splitted_path);
		controlSplittedPathScroller = (HorizontalScrollView) findViewById(R.id.control_browse_splitted_path_scroller);
		if (isMultiSelect()) {
			controlFileLabel = null;
			controlFileName = null;
		}
		sortButton = new ImageButton[4];
		sortButton[0] = (ImageButton)findViewById(R.id.fileopen_sortButton_0);
		sortButton[1] = (ImageButton)findViewById(R.id.fileopen_sortButton_1);
		sortButton[2] = (ImageButton)findViewById(R.id.fileopen_sortButton_2);
		sortButton[3] = (ImageButton)findViewById(R.id.fileopen_sortButton_3);
		// Each button captures its own index as the new sort order, swaps the icons of the old and
		// new active buttons, and rescans so that the new comparator is applied.
		for (int i=0; i<sortButton.length; i++) {
			final int newOrder = i;
			sortButton[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// old active button
					sortButton[sortOrder].setImageBitmap(SortIconHelper.OFF[sortOrder]);
					sortOrder = newOrder;
					// new active button
					sortButton[sortOrder].setImageBitmap(SortIconHelper.ON[sortOrder]);
					showFolderContent();
					refreshView();
				}
			});
		}
		ImageView browse_up_leftIcon = (ImageView) findViewById(R.id.browse_up_leftIcon);
		TextView browse_up_leftText1 = (TextView) findViewById(R.id.browse_up_leftText1);
		browse_up_leftIcon.setOnClickListener(this);
		browse_up_leftText1.setOnClickListener(this);
		// bottom action buttons
		okButton = (Button) findViewById(R.id.control_browse_okButton);
		okButton.setEnabled(false); // file is not selected for now
		Button cancelButton = (Button) findViewById(R.id.control_browse_cancelButton);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		history = new Stack<File>();
		rememberedTopPositions = new HashMap<String, Integer>();
		initTitle2();

		// A restored instance reopens the last shown folder; a fresh start uses EXTRA_INITIAL_DIR.
		// prepareFolderInfo ignores paths that are not readable directories.
		if (savedInstanceState != null) {
			String lastShownPath = savedInstanceState.getString(STORED_lastShownPath);
			if (lastShownPath != null) {
				prepareFolderInfo(lastShownPath);
			}
		} else {
			// initial folder requested by the Intent
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(EXTRA_INITIAL_DIR)) {
					String requestedPath = extras.getString(EXTRA_INITIAL_DIR);
					prepareFolderInfo(requestedPath);
				}
			}
		}
		onCreateHook();
		UiHelper.setHomeButtonAsBack(this, true);
		UiHelper.tryToHideFromRecentApp(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (UsageChecker.isOnTheWayBackToStart()) {
			Log.e(TAG, "FileDialog.onStart.isOnTheWayBackToStart");
			UsageChecker.killThisActivity(this);
			return;
		}
		// Create the Adapter, with a (currently empty) list.
		FileAdapter listAdapter = (FileAdapter) getListAdapter();
		// The adapter is created only once, so the same list and selection callbacks survive
		// stop/start cycles.
		if (listAdapter == null) {
			list = new ArrayList<File>();
			// The adapter asks these callbacks which rows can be selected and which are selected,
			// answering from the set in multi-select mode and from the single file otherwise.
			FileSelectListener fileSelectListener = new FileSelectListener() {
				@Override
				public boolean fileCanBeSelected(File file) {
					return fileIsValid(file);
				}
				@Override
				public boolean fileIsSelected(File file) {
					if (isMultiSelect()) {
						return currentSelectedFiles.contains(file);
					}
					return file.equals(currentSelectedFile);
				}
			};
			FileAdapter newListAdapter = new FileAdapter(this,
					getListLayout(), list, fileSelectListener);
			// Automatic notification is off; refreshView calls notifyDataSetChanged explicitly
			// after list changes.
			newListAdapter.setNotifyOnChange(false);
			setListAdapter(newListAdapter);
			// empty list for now
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume either closes the activity after inactivity or rescans the current folder,
		// so files changed while the app was away show up.
		if (UsageChecker.actionOnResume(this)) {
			UsageChecker.killThisActivity(this);
		} else {
			showFolderContent();
		}
	}

	@Override
	public void onBackPressed() {
		UsageChecker.action(this);
		// Back returns to the last existing folder in history without pushing the current one, so
		// repeated presses unwind the stack and finally cancel the dialog.
		File last = historyGetLast();
		if (last != null) {
			openFolder(last, false);
		} else {
			goBack();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the folder path is saved; the selection and history start empty after re-creation.
		if (currentShownFolder != null) {
			outState.putString(STORED_lastShownPath, currentShownFolder.getAbsolutePath());
		}
	}

	@Override
	public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
		return UiHelper.onCreateThumbnailOverwrite(outBitmap, canvas, getResources());
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		// Both dialogs show the text that showErrorBox or showInfoBox stored in nextMessage just
		// before calling showDialog.
		switch (id) {
		case DIALOG_ERROR: {
			dialog = openErrorBox(nextMessage);
			break;
		}
		case DIALOG_INFO: {
			dialog = openInfoBox(nextMessage);
			break;
		}
		default: {
		}
		}
		return dialog;
	}

	// ========================================================================
	// Basic Response
	// ========================================================================

	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		super.onListItemClick(l, v, pos, id);
		UsageChecker.action(this);
		File currentSelectFile = getSelectedFile(pos);
		if (currentSelectFile != null) {
			// Taps during a scan are dropped. A directory row opens that folder and records the
			// current one in history; a file row toggles or sets the selection.
			if (currentState != STATE_SCANNING) {
				if (currentSelectFile.isDirectory()) {
					openFolder(currentSelectFile, true);
				} else {
					selectFile(currentSelectFile);
				}
			}
		}
	}

	public void onClick(View v) {
		UsageChecker.action(this);
		switch (v.getId()) {
		case R.id.control_browse_okButton: {
			// The result is the whole selected set in multi-select mode and the single selected
			// file otherwise.
			if (isMultiSelect()) {
				goBack(getCurrentSelectedFiles());
			} else {
				goBack(getCurrentSelectedFile());
			}
			break;
		}
		case R.id.control_browse_cancelButton: {
			// user has cancelled
			goBack();
			break;
		}
		case R.id.browse_up_leftIcon:
        case R.id.browse_up_leftText1: {
            openParentFolder();
            break;
        }
		default: {
		}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		UsageChecker.action(this);
		final boolean ret;
		switch (item.getItemId()) {
		// ======== ActionBar only ========
		case android.R.id.home:
			finish();
			ret = true;
			break;
		// ======== General ========
		default: {
			ret = super.onOptionsItemSelected(item);
			break;
		}
		}
		return ret;
	}

	// ========================================================================
	// Features
	// ========================================================================

	protected int getMainLayout() {
		return R.layout.file_open;
	}

	protected int getListLayout() {
		return R.layout.file_item;
	}

	protected int getPartLayout() {
		return R.layout.file_path_part;
	}

	protected void setMultiSelect(boolean multisel) {
		if (multisel) {
			currentSelectedFiles = new HashSet<File>();
		} else {
			currentSelectedFiles = null;
		}
	}

	protected boolean isMultiSelect() {
		return currentSelectedFiles != null;
	}

	/**
	 * At the root getParentFile returns null, so nothing happens. Otherwise the current folder
	 * goes into history, so back returns to the child folder.
	 */
	protected void openParentFolder() {
		File parent = currentShownFolder.getParentFile();
		if (parent != null) {
			storePosition();
			historyPutNew(currentShownFolder);
			currentShownFolder = parent;
			showFolderContent();
		}
	}

	/**
	 * The scroll position is stored before the folder changes, because storePosition keys it by
	 * the current folder's path.
	 */
	protected void openFolder(File folder, boolean remember) {
		storePosition();
		if (remember) {
			historyPutNew(currentShownFolder);
		}
		currentShownFolder = folder;
		showFolderContent();
	}

	protected void selectFile(File file) {
		setCurrentSelectedFile(file);
		refreshView();
	}

	/**
	 * In multi-select mode a file toggles membership in the set and null clears the set, with OK
	 * enabled only while the set is non-empty. In single mode the file replaces the selection and
	 * null disables OK.
	 */
	protected void setCurrentSelectedFile(File file) {
		if (isMultiSelect()) {
			if (file != null) {
				if (currentSelectedFiles.contains(file)) {
					currentSelectedFiles.remove(file);
				} else {
					currentSelectedFiles.add(file);
				}
			} else {
				currentSelectedFiles.clear();
			}
			okButton.setEnabled(currentSelectedFiles.size() > 0);
			setDynamicTitle();
		} else {
			currentSelectedFile = file;
			if (currentSelectedFile != null) {
				okButton.setEnabled(true);
				if (controlFileName != null) controlFileName.setText(file.getName());
			} else {
				okButton.setEnabled(false);
			}
		}
	}

	protected File getCurrentSelectedFile() {
		return currentSelectedFile;
	}

	protected Set<File> getCurrentSelectedFiles() {
		return currentSelectedFiles;
	}

	/**
	 * Builds a File for the given name inside the shown folder, for example folder "/sdcard" and
	 * "a.txt" give "/sdcard/a.txt"; it returns null while no folder is shown.
	 */
	protected File getCurrentSelectedFile(String filename) {
		return getCurrentShownFolder() != null ? new File(
				getCurrentShownFolder().getAbsoluteFile()
						+ File.separator + filename) : null;
	}

	protected File getCurrentShownFolder() {
		return currentShownFolder;
	}

	protected void goBack() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * A null file cancels. A file rejected by fileIsValid leaves the activity open with no result
	 * set.
	 */
	protected void goBack(File resultFile) {
		if (resultFile == null) {
			goBack();
		} else if (fileIsValid(resultFile)) {
			Intent intent = new Intent();
			intent.putExtra(INTENT_RESULT, resultFile.getAbsolutePath());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Joins all paths with FILES_SEP in the set's iteration order; for example "/a/x" and "/a/y"
	 * give "/a/x@|@/a/y" or the reverse. A null or empty set cancels instead.
	 */
	protected void goBack(Set<File> resultFiles) {
		if (resultFiles == null || resultFiles.isEmpty()) {
			goBack();
		} else {
			Intent intent = new Intent();
			StringBuilder filePathes = null;
			for (File f : resultFiles) {
				if (filePathes == null) {
					filePathes = new StringBuilder();
					filePathes.append(f.getAbsolutePath());
				} else {
					filePathes.append(FILES_SEP);
					filePathes.append(f.getAbsolutePath());
				}
			}

			intent.putExtra(INTENT_RESULT, filePathes.toString());
			setResult(RESULT_OK, intent);
			finish();

		}
	}

	protected void showErrorBox(String text) {
		nextMessage = text;
		showDialog(DIALOG_ERROR);
	}

	protected void showInfoBox(String text) {
		nextMessage = text;
		showDialog(DIALOG_INFO);
	}

	protected AlertDialog openErrorBox(String text) {
		return openMessageBox(android.R.drawable.ic_dialog_alert, text);
	}

	protected AlertDialog openInfoBox(String text) {
		return openMessageBox(android.R.drawable.ic_dialog_info, text);
	}

	protected AlertDialog openMessageBox(int icon, String text) {
		final FileDialog activity = this;
		return new AlertDialog.Builder(this)
		.setIcon(icon)
		.setMessage(text)
		.setNeutralButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
			// After the message is dismissed the folder is rescanned, so the list reflects any
			// change that caused the message.
			public void onClick(DialogInterface dialog, int whichButton) {
				UsageChecker.action(activity);
				dialog.dismiss();
				// reload the folder content after the message
				showFolderContent();
			}
		})
		.create();
	}

	/**
	 * Pops entries until one still exists on disk, dropping deleted folders on the way; it returns
	 * null when the stack runs out.
	 */
	private File historyGetLast() {
		File ret;
		if (history.isEmpty()) {
			ret = null;
		} else {
			ret = history.pop();
			if (!ret.exists()) {
				ret = historyGetLast();
			}
		}
		return ret;
	}

	/**
	 * A folder equal by absolute path to the top of the stack is not pushed again, so back does
	 * not show the same folder twice in a row.
	 */
	private void historyPutNew(File file) {
		final String path = file.getAbsolutePath();
		if (!history.isEmpty()) {
			final File lastFile = history.peek();
			if (lastFile.getAbsolutePath().equals(path)) {
				return;
			}
		}
		history.push(file);
	}

	protected abstract boolean fileIsValid(File file);

	protected void initTitle2() {
		if (UiHelper.HOLO && getActionBar() != null) {
			setTitle(getMyTitle1());
			getActionBar().setSubtitle(getMyTitle2());
		}
	}

	/**
	 * Unlike initTitle2, this falls back to a single title when there is no Holo action bar.
	 */
	private void setDynamicTitle() {
		if (UiHelper.HOLO && getActionBar() != null) {
			setTitle(getMyTitle1());
			getActionBar().setSubtitle(getMyTitle2());
		} else {
			setTitle(getMyTitle());
		}
	}

	// ========================================================================
	// Browse related methods
	// ========================================================================

	abstract protected String getMyTitle();
	abstract protected String getMyTitle1();
	abstract protected String getMyTitle2();

	abstract protected void onCreateHook();

	/**
	 * Any exception from the adapter is logged and turned into null, which callers treat as "no
	 * item".
	 */
	private File getSelectedFile(int position) {
		final FileAdapter adapter = (FileAdapter) getListAdapter();
		File ret = null;
		try {
			ret = adapter.getItem(position);
		} catch (Exception e) {
			Log.e(TAG, "FileDialog.getSelectedFile :", e);
		}
		if (ret == null) {
			Log.e(TAG, "FileDialog.getSelectedFile: item not found for position " + position);
			ret = null;
		}
		return ret;
	}

	/**
	 * Hook run on the background scan thread for each listed entry; overrides can filter by not
	 * adding the file.
	 */
	protected void addFile(List<File> fileList, File file) {
		fileList.add(file);
	}

	/**
	 * Hook run on the background thread after all entries are added and before sorting, so an
	 * override can edit the list as a whole.
	 */
	protected void proveList(List<File> fileList) {
	}

	protected void showFolderContent() {
		final List<File> fileList = new ArrayList<File>();
		// The Handler is created on the calling UI thread, so both posted runnables run there and
		// only they touch the views and the adapter's list.
		final Handler handler = new Handler();
		// read complete file list
		final Runnable afterFileListScan = new Runnable() {
			@Override
			public void run() {
				showFolderWithNewContent(fileList);
			}
		};
		final Runnable errorDuringFileListScan = new Runnable() {
			@Override
			public void run() {
				showStateError("ERROR");
			}
		};
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// If no folder is set, this dereference throws inside the try, and the error
					// state is shown instead of a listing. A null array from listFiles just gives
					// an empty list.
					final File[] containedFiles = currentShownFolder.listFiles();
					if (containedFiles != null) {
						for (File f : containedFiles) {
							addFile(fileList, f);
						}
					}
					proveList(fileList);
					// sortOrder is read at scan time, so a sort button press after a scan starts
					// needs the new scan that its listener launches.
					Collections.sort(fileList, COMPARATORS[sortOrder]);
					handler.post(afterFileListScan);
				} catch (Exception e) {
					Log.e(TAG, "FileDialog.showFolderContent ERROR ", e);
					handler.post(errorDuringFileListScan);
				}
			}
		};
		// The scanning state is set before the thread starts, so taps are blocked before any
		// result can be posted.
		showStateScanning();
		t.start(); // done, wait for "afterFileListScan" or "errorDuringFileListScan" !
	}

	private void prepareFolderInfo(String path) {
		final File file = new File(path);
		if (file.isDirectory() && file.canRead()) {
			if (currentShownFolder != null) {
				historyPutNew(currentShownFolder);
			}
			currentShownFolder = file;
		}
	}

	/**
	 * Rebuilds the path from its first pieceNumber segments; for example "/sdcard/Download/x"
	 * splits into "", "sdcard", "Download", "x", and pieceNumber 2 gives "/sdcard/Download". The
	 * folder it left goes into history.
	 */
	private void openFolderByPiece(int pieceNumber) {
		String[] stringSegments = currentShownFolder.getAbsolutePath()
				.split("/");
		if (pieceNumber < stringSegments.length) {
			StringBuilder newPathString = new StringBuilder();
			for (int i = 0; i < pieceNumber; i++) {
				newPathString.append("/").append(stringSegments[i + 1]);
			}
			String newPath = newPathString.toString();
			prepareFolderInfo(newPath);
			showFolderContent();
		}
	}

	private void showFolderWithNewContent(List<File> fileList) {
		// OK is disabled on every new listing, even though the selection fields are not cleared
		// here.
		okButton.setEnabled(false);
		if (currentShownFolder == null) {
			Log.e(TAG, "FileDialog.showFolderWithNewContent " + currentShownFolder);
		} else if (fileList == null) {
			Log.e(TAG, "FileDialog.showFolderWithNewContent not initialized!");
		} else {
			showStateReady();
			// Refills the adapter's own list in place rather than swapping it, so the adapter
			// created in onStart keeps showing current data.
			list.clear();
			list.addAll(fileList);
			restorePosition();
			refreshView();
		}
	}

	/**
	 * The explicit notifyDataSetChanged redraws the list; notification is then turned off again so
	 * that later list edits wait for the next refresh.
	 */
	protected void refreshView() {
		setDynamicTitle();
		final FileAdapter adapter = (FileAdapter) getListAdapter();
		adapter.notifyDataSetChanged();
		adapter.setNotifyOnChange(false);
	}

	protected void showStateError(String text) {
		controlTopInfo.setText(text);
		controlTopInfo.setVisibility(View.VISIBLE);
		controlSplittedPathScroller.setVisibility(View.INVISIBLE);
		currentState = STATE_ERROR;
	}

	protected void showStateScanning() {
		controlTopInfo.setText(R.string.browse_state_scanning);
		controlTopInfo.setVisibility(View.VISIBLE);
		controlSplittedPathScroller.setVisibility(View.INVISIBLE);
		currentState = STATE_SCANNING;
	}

	/**
	 * Shows the path as one clickable view per segment, reusing views from earlier folders. For
	 * the root folder "/", which has no segments, a fixed text is shown instead.
	 */
	protected void showStateReady() {
		String path = currentShownFolder.getAbsolutePath();
		if ("/".equals(path)) {
			controlTopInfo.setText(R.string.browse_root_folders);
			controlTopInfo.setVisibility(View.VISIBLE);
			controlSplittedPathScroller.setVisibility(View.INVISIBLE);
		} else {
			String[] stringSegments = path.split("/");
			final int currentCount = controlSplittedPath.getChildCount();
			// New views get click positions that continue from the existing count. For "/a/b/c"
			// (segments "", "a", "b", "c") with no views yet, three are added with positions 1, 2
			// and 3.
			if (currentCount < stringSegments.length - 1) {
				for (int i = 1; i < stringSegments.length - currentCount; i++) {
					final int piecePos = currentCount + i;
					final View newTextView = layoutInflater.inflate(getPartLayout(), null);
					controlSplittedPath.addView(newTextView);
					newTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openFolderByPiece(piecePos);
						}
					});
				}
			}
			// fill text fields with stringSegments
			final int count = controlSplittedPath.getChildCount();
			for (int i = 0; i < count; i++) {
				TextView t = (TextView)controlSplittedPath.getChildAt(i);
				// Views past the current depth are blanked and hidden rather than removed, so a
				// deeper folder can reuse them later.
				if (i < stringSegments.length - 1) {
					String piece = "/" + stringSegments[i + 1] + " ";
					if (i < stringSegments.length - 2) {
						SpannableString content = new SpannableString(piece);
						// Every segment except the last is underlined to mark it as a link; the
						// span stops before the trailing space.
						content.setSpan(new UnderlineSpan(), 0, content.length() - 1, 0);
						t.setText(content);
					} else {
						// last segment is shown in bold
						SpannableString content = new SpannableString(piece);
						content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						t.setText(content);
					}
					t.setVisibility(View.VISIBLE);
				} else {
					t.setText("");
					t.setVisibility(View.INVISIBLE);
				}
			}
			controlTopInfo.setText(currentShownFolder.getAbsolutePath());
			// Scrolls to the right so the deepest folder name stays visible on long paths.
			controlSplittedPathScroller.fullScroll(View.FOCUS_RIGHT);
			controlSplittedPathScroller.setVisibility(View.VISIBLE);
			controlTopInfo.setVisibility(View.INVISIBLE);
		}
		currentState = STATE_SELECT;
	}

	/**
	 * Returns true, after closing the top activity, when UsageChecker reports that the inactivity
	 * limit has passed.
	 */
	protected boolean inactivityCheck() {
		boolean bCheck = UsageChecker.actionOnResume(this);
		if (bCheck) {
			UsageChecker.killThisTopActivity(this);
		}
		return bCheck;
	}

	// ========================================================================
	// Position tracking for lists in this app
	// ========================================================================

	private void storePosition() {
		// Called before currentShownFolder changes, so the row is filed under the folder being
		// left.
		int firstVisiblePos = getListView().getFirstVisiblePosition();
		rememberedTopPositions.put(currentShownFolder.getAbsolutePath(),
				firstVisiblePos);
	}

	private void restorePosition() {
		Integer firstVisiblePosInt = rememberedTopPositions.get(currentShownFolder.getAbsolutePath());
		if (firstVisiblePosInt != null) {
			int firstVisiblePos = firstVisiblePosInt.intValue();
			int numItems = getListAdapter().getCount();
			// Restores only a position past the top and within the new content.
			if (firstVisiblePos > 0 && firstVisiblePos < numItems) {
				getListView().setSelectionFromTop(firstVisiblePos, 0);
			}
		}
	}
}
